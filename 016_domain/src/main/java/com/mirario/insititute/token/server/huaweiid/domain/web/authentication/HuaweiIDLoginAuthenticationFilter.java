/*
 * Servlet filter that completes a HuaweiID login posted to its configured URL. It takes the code
 * parameter and has HuaweiIDOAuth2Util fetch the user with the client from
 * HuaweiIDOAuth2ClientFactory, requiring a verified login mobile. The mobile is then looked up
 * through the UserDetailsService and converted to a TokenUser if needed. If the user has exactly
 * one account, AccountStatusValidator checks it. Failures answer 400 or 401 and stop the chain,
 * publishing a failure event once the user lookup stage is reached. Success publishes an event,
 * stores the authenticated token in the SecurityContextHolder and continues the chain.
 */
package com.mirario.insititute.token.server.huaweiid.domain.web.authentication;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.huaweiid.domain.huaweiid.HuaweiIDOAuth2Client;
import com.mirario.insititute.token.server.huaweiid.domain.huaweiid.HuaweiIDOAuth2ClientFactory;
import com.mirario.insititute.token.server.huaweiid.domain.huaweiid.HuaweiIDOAuth2Util;
import com.mirario.insititute.token.server.huaweiid.domain.huaweiid.HuaweiIDUser;
import com.mirario.insititute.token.server.security.domain.authentication.HuaweiIDLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.TokenAuthenticationEventPublisher;
import com.mirario.insititute.token.server.security.domain.authx.log.enums.AuthnFailReason;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUserConverter;
import com.mirario.insititute.token.server.security.domain.validator.AccountStatusValidator;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;

public class HuaweiIDLoginAuthenticationFilter extends GenericFilterBean {
	private static final Logger log = LoggerFactory.getLogger(HuaweiIDLoginAuthenticationFilter.class);

	private TokenAuthenticationEventPublisher eventPublisher;
	private MessageSourceAccessor messageSourceAccessor;
	private AccountStatusValidator accountStatusValidator;
	private UserDetailsService userDetailsService;
	private TokenUserConverter tokenUserConverter;
	private HuaweiIDOAuth2ClientFactory huaweiIDOAuth2ClientFactory;

	/**
	 * Only POST requests are matched; the constructor always replaces this default with the URL it
	 * is given.
	 */
	private RequestMatcher requiresAuthenticationRequestMatcher = new AntPathRequestMatcher(
			"/huaweiID/login", "POST");

	public HuaweiIDLoginAuthenticationFilter(String defaultFilterProcessesUrl) {
		setFilterProcessesUrl(defaultFilterProcessesUrl);
	}

	public void setFilterProcessesUrl(String filterProcessesUrl) {
		setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher(filterProcessesUrl, "POST"));
	}

	public final void setRequiresAuthenticationRequestMatcher(
			RequestMatcher requestMatcher) {
		Assert.notNull(requestMatcher, "requestMatcher cannot be null");
		this.requiresAuthenticationRequestMatcher = requestMatcher;
	}

	@Override
	public void afterPropertiesSet() throws ServletException {
		super.afterPropertiesSet();
		Assert.notNull(this.userDetailsService, "An UserDetailsService is required");
		Assert.notNull(this.tokenUserConverter, "A TokenUserConverter is required");
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		// Requests that do not match are passed straight on, untouched.
		if (!requiresAuthentication(request, response)) {
			chain.doFilter(req, res);
			return;
		}

		// Uses the logger inherited from GenericFilterBean, not the class's own log.
		if (logger.isDebugEnabled()) {
			logger.debug("Request is to process authentication");
		}

		doFilterInternal(request, response, chain);
	}

	protected boolean requiresAuthentication(HttpServletRequest request,
			HttpServletResponse response) {
		return requiresAuthenticationRequestMatcher.matches(request);
	}

	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws ServletException, IOException {
		String code = request.getParameter("code");
		// A missing or empty code is rejected with 400 before any remote call.
		if (code == null || code.isEmpty()) {
			response.sendError(HttpStatus.BAD_REQUEST.value(), messageSourceAccessor.getMessage("request.parameter.error"));
			return;
		}
		log.debug("code is [{}]", code);

		HuaweiIDOAuth2Client client = huaweiIDOAuth2ClientFactory.getClient();
		log.debug("client is [{}]", client);

		// A null client, which the factory sets when the configuration leaves the login disabled,
		// is reported the same way as a failed lookup.
		HuaweiIDUser user = client == null ? null : HuaweiIDOAuth2Util.getHuaweiIDUser(client, code);
		// Only a loginMobileValid of exactly 1 passes; null, 0 or any other value gives 400 Mobile
		// invalid.
		if(user == null || user.getLoginMobileValid() == null || user.getLoginMobileValid() != 1) {
			String msg = messageSourceAccessor.getMessage("HuaweiIDLoginAuthenticationFilter.mobile.invalid", "Mobile invalid");
			response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
			return;
		}

		String mobile = user.getLoginMobileNumber();
		log.debug("mobile is [{}]", mobile);
		// A verified flag with no number is reported as a separate 400 Mobile error.
		if(mobile == null) {
			String msg = messageSourceAccessor.getMessage("HuaweiIDLoginAuthenticationFilter.mobile.error", "Mobile error");
			response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
			return;
		}

		// Unauthenticated token used only as the subject of failure events.
		HuaweiIDLoginAuthenticationToken authentication = new HuaweiIDLoginAuthenticationToken(code, mobile);
		TokenUser tokenUser = null;
		try {
			// The lookup key is the mobile prefixed with {MOBILE}, e.g. {MOBILE}123 for mobile
			// 123.
			UserDetails userDetails = userDetailsService.loadUserByUsername("{MOBILE}" + mobile);
			// UserDetails that are not already TokenUser instances go through the converter.
			if(userDetails instanceof TokenUser) {
				tokenUser = (TokenUser) userDetails;
			} else {
				tokenUser = tokenUserConverter.convertFromUserDetails(userDetails);
			}
		} catch (UsernameNotFoundException notFound) {
			String msg = messageSourceAccessor.getMessage("HuaweiIDLoginAuthenticationFilter.mobileNotFound", "Mobile not found");

			// Publishes a fresh exception carrying the LOGIN_FAILED name rather than the caught
			// one.
			eventPublisher.publishAuthenticationFailure(new UsernameNotFoundException(AuthnFailReason.LOGIN_FAILED.name()), authentication, request);
			// Clears any authentication already on the thread before sending the 401.
			SecurityContextHolder.clearContext();
			response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);
			return;
		} catch (AuthenticationException failed) {
			// 认证失败的事件发布
			eventPublisher.publishAuthenticationFailure(failed, authentication, request);
			// 清理 SecurityContextHolder
			SecurityContextHolder.clearContext();
			// The exception's message is sent as is here, unlike the account check below, which
			// resolves it as a message key.
			response.sendError(HttpStatus.UNAUTHORIZED.value(), failed.getMessage());
			return;
		}

		// A null result from the service or the converter is handled like an unknown mobile.
		if(tokenUser == null) {
			String msg = messageSourceAccessor.getMessage("HuaweiIDLoginAuthenticationFilter.mobileNotFound", "Mobile not found");

			eventPublisher.publishAuthenticationFailure(new UsernameNotFoundException(AuthnFailReason.LOGIN_FAILED.name()), authentication, request);
			SecurityContextHolder.clearContext();
			response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);
			return;
		}

		try {
			List<Account> accounts = tokenUser.getAccounts();

			// Status is validated only when there is exactly one account; with none or several,
			// the check is skipped.
			if(accounts != null && accounts.size() == 1) {
				final Account account = accounts.get(0);

				// 校验账户状态
				accountStatusValidator.validate(account);
			}
		} catch (AuthenticationException failed) {
			// This failure token carries the TokenUser but no authorities.
			HuaweiIDLoginAuthenticationToken authResult = new HuaweiIDLoginAuthenticationToken(code, mobile, tokenUser, null);
			// 认证失败的事件发布
			eventPublisher.publishAuthenticationFailure(failed, authResult, request);
			// 清理 SecurityContextHolder
			SecurityContextHolder.clearContext();
			response.sendError(HttpStatus.UNAUTHORIZED.value(), messageSourceAccessor.getMessage(failed.getMessage()));
			return;
		}

		// Unlike the failure tokens, this one is given the user's authorities.
		HuaweiIDLoginAuthenticationToken authResult = new HuaweiIDLoginAuthenticationToken(code, mobile, tokenUser, null, tokenUser.getAuthorities());

		//发布认证成功的事件
		eventPublisher.publishAuthenticationSuccess(authResult, request);

		SecurityContextHolder.getContext().setAuthentication(authResult);

		// Only the success path continues the chain; every failure above has already written an
		// error response and returned.
		chain.doFilter(request, response);
	}

	public void setEventPublisher(final TokenAuthenticationEventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	public void setMessageSourceAccessor(final MessageSourceAccessor messageSourceAccessor) {
		this.messageSourceAccessor = messageSourceAccessor;
	}

	public void setAccountStatusValidator(final AccountStatusValidator accountStatusValidator) {
		this.accountStatusValidator = accountStatusValidator;
	}

	public void setUserDetailsService(final UserDetailsService userDetailsService) {
		this.userDetailsService = userDetailsService;
	}

	public void setTokenUserConverter(final TokenUserConverter tokenUserConverter) {
		this.tokenUserConverter = tokenUserConverter;
	}

	public void setHuaweiIDOAuth2ClientFactory(final HuaweiIDOAuth2ClientFactory huaweiIDOAuth2ClientFactory) {
		this.huaweiIDOAuth2ClientFactory = huaweiIDOAuth2ClientFactory;
	}
}
