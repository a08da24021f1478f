/*
 * Authenticates POST requests to a configurable path using the "token" and "gyuid" parameters, and
 * lets every other request through unchanged. For a matching request, doFilterInternal exchanges
 * the two parameters for a mobile number through PhoneNumberService. It then loads the user under
 * a "{MOBILE}"-prefixed key and turns the result into a TokenUser. If the user has exactly one
 * account, that account's status is checked. Any failure sends an error response and stops the
 * chain; success publishes an event, stores the authenticated token in the SecurityContextHolder,
 * and continues the chain.
 */
package com.mirario.insititute.token.server.phonenumber.domain.web.authentication;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.phonenumber.domain.service.PhoneNumberService;
import com.mirario.insititute.token.server.security.domain.authentication.PhoneNumberLoginAuthenticationToken;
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

/**
 * 移动电话号码登录认证过滤器
 *
 */
public class PhoneNumberLoginAuthenticationFilter extends GenericFilterBean {
	/**
	 * SLF4J logger used only for the mobile debug line; doFilter logs through the commons-logging
	 * logger inherited from GenericFilterBean.
	 */
	private static final Logger log = LoggerFactory.getLogger(PhoneNumberLoginAuthenticationFilter.class);
	
	private TokenAuthenticationEventPublisher eventPublisher;

	private MessageSourceAccessor messageSourceAccessor; // 国际化

	private AccountStatusValidator accountStatusValidator;
	
	private PhoneNumberService phoneNumberService;
	
	private UserDetailsService userDetailsService;

	private TokenUserConverter tokenUserConverter;

	// ~ Instance fields
	// ================================================================================================

	private RequestMatcher requiresAuthenticationRequestMatcher =
			new AntPathRequestMatcher("/phoneNumber/login", "POST");

	// ~ Constructors
	// ===================================================================================================

	public PhoneNumberLoginAuthenticationFilter(String defaultFilterProcessesUrl) {
		// Replaces the field's default "/phoneNumber/login" matcher, so only POST requests to the
		// given path are authenticated; for example, "/sms/login" makes POST /sms/login match
		// while GET /sms/login passes through.
		setFilterProcessesUrl(defaultFilterProcessesUrl);
	}

	// ~ Methods
	// ========================================================================================================

	public void setFilterProcessesUrl(String filterProcessesUrl) {
		setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher(
				filterProcessesUrl, "POST"));
	}

	/**
	 * Final, so a subclass cannot skip the null check when installing its own matcher.
	 */
	public final void setRequiresAuthenticationRequestMatcher(
			RequestMatcher requestMatcher) {
		Assert.notNull(requestMatcher, "requestMatcher cannot be null");
		this.requiresAuthenticationRequestMatcher = requestMatcher;
	}

	/**
	 * Checks only userDetailsService and tokenUserConverter; the event publisher, message
	 * accessor, account validator and phone number service must also be set before the first
	 * matching request reaches doFilterInternal.
	 */
	@Override
	public void afterPropertiesSet() throws ServletException {
		super.afterPropertiesSet();
		Assert.notNull(this.userDetailsService, "A UserDetailsService is required");
		Assert.notNull(this.tokenUserConverter, "An TokenUserConverter is required");
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		// Both casts assume an HTTP servlet container.
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		// The early return keeps non-matching requests from being authenticated; they go down the
		// chain untouched.
		if (!requiresAuthentication(request, response)) {
			chain.doFilter(request, response);

			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Request is to process authentication");
		}
		
		// From here on, doFilterInternal alone decides whether the chain continues.
		doFilterInternal(request, response, chain);
	}

	/**
	 * Indicates whether this filter should attempt to process a login request for the
	 * current invocation.
	 * <p>
	 * Subclasses may override for a more sophisticated matcher.
	 *
	 * @param request to query
	 * @return <code>true</code> if a login is attempted
	 */
	protected boolean requiresAuthentication(
			HttpServletRequest request, HttpServletResponse response) {
		// True only when both the Ant path pattern and the POST method match.
		return requiresAuthenticationRequestMatcher.matches(request);
	}

	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		// getParameter reads both values from either the query string or a form-encoded body.
		String token = request.getParameter("token");
		String gyuid = request.getParameter("gyuid");

		// A missing or empty token gets 400 with the localized "request.parameter.error" message,
		// and the chain stops.
		if (token == null || token.isEmpty()) {
			response.sendError(HttpStatus.BAD_REQUEST.value(), messageSourceAccessor.getMessage("request.parameter.error"));

			return;
		}

		if (gyuid == null || gyuid.isEmpty()) {
			response.sendError(HttpStatus.BAD_REQUEST.value(), messageSourceAccessor.getMessage("request.parameter.error"));

			return;
		}

		// A null result means the pair could not be resolved to a number.
		String mobile = phoneNumberService.getPhoneNumber(token, gyuid);

		log.debug("mobile is [{}]", mobile);

		if (mobile == null) {
			// The second argument is the fallback text, used when the message key is not defined.
			response.sendError(HttpStatus.BAD_REQUEST.value(), messageSourceAccessor.getMessage("PhoneNumberLoginAuthenticationFilter.mobile.error", "Mobile error"));

			return;
		}

		// This token is not authenticated and serves only as the subject of the failure events
		// below.
		PhoneNumberLoginAuthenticationToken authentication = new PhoneNumberLoginAuthenticationToken(token, gyuid, mobile);

		TokenUser tokenUser = null;

		try {
			// The lookup key is the mobile number with a "{MOBILE}" prefix, for example
			// "{MOBILE}13800000000". Any AuthenticationException thrown here, including
			// UsernameNotFoundException, ends in the catch below.
			UserDetails userDetails = userDetailsService.loadUserByUsername("{MOBILE}" + mobile);

			// A result that is already a TokenUser is used as is; anything else, including null,
			// goes through the converter.
			if (userDetails instanceof TokenUser) {
				tokenUser = (TokenUser) userDetails;
			} else {
				tokenUser = tokenUserConverter.convertFromUserDetails(userDetails);
			}
		} catch (AuthenticationException failed) {
			// The event carries a generic LOGIN_FAILED reason rather than the caught exception,
			// and the client gets 401 with the "mobileNotFound" message.
			eventPublisher.publishAuthenticationFailure(
					new UsernameNotFoundException(AuthnFailReason.LOGIN_FAILED.name()), authentication, request);
			SecurityContextHolder.clearContext();

			response.sendError(HttpStatus.UNAUTHORIZED.value(),  messageSourceAccessor.getMessage("PhoneNumberLoginAuthenticationFilter.mobileNotFound", "Mobile not found"));

			return;
		}

		// Covers a converter that returns null; the response is the same as for a failed lookup.
		if (tokenUser == null) {
			eventPublisher.publishAuthenticationFailure(
					new UsernameNotFoundException(AuthnFailReason.LOGIN_FAILED.name()), authentication, request);
			SecurityContextHolder.clearContext();

			response.sendError(HttpStatus.UNAUTHORIZED.value(),  messageSourceAccessor.getMessage("PhoneNumberLoginAuthenticationFilter.mobileNotFound", "Mobile not found"));

			return;
		}

		try {
			List<Account> accounts = tokenUser.getAccounts();

			// Status is checked only when there is exactly one account; with a null list, zero
			// accounts, or two accounts, validation is skipped and login proceeds.
			if (accounts != null && accounts.size() == 1) {
				accountStatusValidator.validate(accounts.get(0));
			}
		} catch (AuthenticationException failed) {
			// Unlike the lookup failures, this event passes on the validator's own exception and a
			// token that already holds the TokenUser, and the 401 body is that exception's
			// message.
			eventPublisher.publishAuthenticationFailure(failed,
					new PhoneNumberLoginAuthenticationToken(token, gyuid, mobile, tokenUser, null), request);
			SecurityContextHolder.clearContext();

			response.sendError(HttpStatus.UNAUTHORIZED.value(), failed.getMessage());

			return;
		}

		// The constructor with authorities marks the token as authenticated; credentials are null
		// because the phone-number token has already been consumed.
		PhoneNumberLoginAuthenticationToken authResult =
				new PhoneNumberLoginAuthenticationToken(token, gyuid, mobile, tokenUser, null, tokenUser.getAuthorities());

		// The success event is published before the context is populated.
		eventPublisher.publishAuthenticationSuccess(authResult, request);

		// Downstream filters and handlers in this thread see the authenticated user because the
		// context is set before the chain continues.
		SecurityContextHolder.getContext().setAuthentication(authResult);
		
		chain.doFilter(request, response);
	}

	/**
	 * The setters are the only way collaborators are injected; the constructor takes just the
	 * path.
	 */
	public void setEventPublisher(final TokenAuthenticationEventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	public void setMessageSourceAccessor(final MessageSourceAccessor messageSourceAccessor) {
		this.messageSourceAccessor = messageSourceAccessor;
	}

	public void setAccountStatusValidator(final AccountStatusValidator accountStatusValidator) {
		this.accountStatusValidator = accountStatusValidator;
	}

	public void setPhoneNumberService(final PhoneNumberService phoneNumberService) {
		this.phoneNumberService = phoneNumberService;
	}

	public void setUserDetailsService(final UserDetailsService userDetailsService) {
		this.userDetailsService = userDetailsService;
	}

	public void setTokenUserConverter(final TokenUserConverter tokenUserConverter) {
		this.tokenUserConverter = tokenUserConverter;
	}

}
