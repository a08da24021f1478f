/*
 * Completes a federated OAuth2 client login: a POST carrying a nonce is matched, the nonce is used
 * to fetch previously stored state, and that state must hold the client's user info as a JSON
 * string. The username from that user info is resolved through the UserDetailsService into a
 * TokenUser, and its accounts are then filtered by status validation. Every failure stops the
 * chain with a 400 or 401 error; failures after the state is loaded also publish a failure event
 * and clear the security context. On success a success event is published, the authenticated token
 * is stored in the SecurityContextHolder, and the request continues down the chain.
 */
package com.mirario.insititute.token.server.oauth2.client.domain.web.authentication;

import com.alibaba.fastjson.JSON;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.core.state.State;
import com.mirario.insititute.token.server.core.state.StateStore;
import com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.OAuth2ClientUserinfo;
import com.mirario.insititute.token.server.security.domain.authentication.OAuth2ClientLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.TokenAuthenticationEventPublisher;
import com.mirario.insititute.token.server.security.domain.authx.log.enums.AuthnFailReason;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUserConverter;
import com.mirario.insititute.token.server.security.domain.validator.AccountStatusValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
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
 * @描述 OAuth2 客户端登录认证处理, 过滤校验nonce及parge返回值
 */
public class OAuth2ClientLoginAuthenticationFilter extends GenericFilterBean {
	/**
	 * Namespace passed with the nonce to the state store, so the nonce is looked up only among
	 * OAuth2 client login entries.
	 */
	private static final String OAUTH2_CLIENT_STATE_KEY_PREFIX = "OAUTH2_CLIENT_STATE";

	private TokenAuthenticationEventPublisher eventPublisher;
	private MessageSourceAccessor messageSourceAccessor;
	private AccountStatusValidator accountStatusValidator;

	private StateStore redisStateStore;
	private UserDetailsService userDetailsService;
	private TokenUserConverter tokenUserConverter;

	/**
	 * Initial matcher only; the constructor replaces it with one built from the URL it is given.
	 */
	private RequestMatcher requiresAuthenticationRequestMatcher = new AntPathRequestMatcher(
			"/federation/federatedLogin", "POST");

	public OAuth2ClientLoginAuthenticationFilter(String defaultFilterProcessesUrl) {
		setFilterProcessesUrl(defaultFilterProcessesUrl);
	}

    /**
     * Sets the URL that determines if authentication is required
     *
     * @param filterProcessesUrl
     */
    public void setFilterProcessesUrl(String filterProcessesUrl) {
    	// Only POST requests to this URL are handled; a GET to the same path is passed straight
    	// through.
    	setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher(
                filterProcessesUrl, "POST"));
    }

    public final void setRequiresAuthenticationRequestMatcher(RequestMatcher requestMatcher) {
        Assert.notNull(requestMatcher, "requestMatcher cannot be null");
        this.requiresAuthenticationRequestMatcher = requestMatcher;
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.web.filter.GenericFilterBean#
	 * afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws ServletException {
		// The state store, user details service and converter must be injected before the filter
		// is initialised, or startup fails here.
		super.afterPropertiesSet();
		Assert.notNull(redisStateStore, "A StateStore is required");
		Assert.notNull(userDetailsService, "A UserDetailsService is required");
		Assert.notNull(tokenUserConverter, "An TokenUserConverter is required");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		// Requests outside the configured URL and method skip all login processing.
		if (!requiresAuthentication(request, response)) {
			chain.doFilter(req, res);
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Request is to process authentication");
		}
		
		doFilterInternal(request, response, chain);
	}

	
    protected boolean requiresAuthentication(HttpServletRequest request,
			HttpServletResponse response) {
		return requiresAuthenticationRequestMatcher.matches(request);
	}

	protected void doFilterInternal(
			HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws ServletException, IOException {


		// The nonce is the only link to the state saved earlier in the login flow; without it
		// nothing can be looked up.
		String nonce = request.getParameter("nonce");

		if (nonce == null || nonce.isEmpty()) {
			response.sendError(HttpStatus.BAD_REQUEST.value(), messageSourceAccessor.getMessage("request.parameter.error"));
			return;
		}

		//load state form redis and validate nonce
		State stateData = redisStateStore.loadState(OAUTH2_CLIENT_STATE_KEY_PREFIX, nonce);

		// A null result means no state exists under this nonce, so the request is rejected before
		// any user lookup.
		if (stateData == null) {
			String msg = messageSourceAccessor.getMessage(
					"OAuth2ClientLoginAuthenticationFilter.state.error.empty", "Bad request");

			response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
			return;
		}

		logger.debug("oauth2clientLogin.stateData is "
				+ JSON.toJSONString(stateData.getStateData()));

		String appId = request.getParameter("appId");
		String deviceId = request.getParameter("deviceId");

		// Request parameters win and state values are the fallback, so appId " " from the request
		// becomes the stored appId; the two values are used only for event publishing.
		if (StringUtils.isBlank(appId))
			appId = stateData.getString("appId");
		if (StringUtils.isBlank(deviceId))
			deviceId = stateData.getString("deviceId");

		// A missing key and a key holding null are reported with different message codes so each
		// can be told apart.
		if (!stateData.containsKey("oauth2clientUserInfo")) {
			String msg = messageSourceAccessor.getMessage(
					"OAuth2ClientLoginAuthenticationFilter.state.error.userinfo.not.exist", 
					"Bad request");

			response.sendError(HttpStatus.BAD_REQUEST.value(), msg);	
			return;
		}

		String oauth2ClientUserinfoJSON = stateData.getString("oauth2clientUserInfo");

		if (oauth2ClientUserinfoJSON == null) {
			String msg = messageSourceAccessor.getMessage(
					"OAuth2ClientLoginAuthenticationFilter.state.error.userinfo.is.null", 
					"Bad request");

			response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
			return;
		}

		// The stored value is a JSON string that is first parsed to an object and then mapped onto
		// OAuth2ClientUserinfo.
		OAuth2ClientUserinfo oauth2ClientUserinfo = JSON.parseObject(
				oauth2ClientUserinfoJSON).toJavaObject(
				OAuth2ClientUserinfo.class);
		if (oauth2ClientUserinfo == null) {
			String msg = messageSourceAccessor.getMessage(
					"OAuth2ClientLoginAuthenticationFilter.state.error.userinfo.parsejson.error", 
					"Bad request");

			response.sendError(HttpStatus.BAD_REQUEST.value(), msg);	
			return;
		}

		// The client type and username from the stored state, not from the request, identify the
		// user.
		String clientType = oauth2ClientUserinfo.getClientType();
		String username = oauth2ClientUserinfo.getUsername();

		//prepare token authentication
		OAuth2ClientLoginAuthenticationToken authentication = new OAuth2ClientLoginAuthenticationToken(
				clientType, username);

		TokenUser tokenUser = null;
		try {
			UserDetails userDetails = userDetailsService
					.loadUserByUsername(username);

			// TokenUser返回的userDetails为TokenUser
			if (userDetails == null) {
				// A null result is turned into the same exception a missing user raises, so the
				// catch below handles both cases alike.
				throw new UsernameNotFoundException(username + " not found");
			} else {
				if (userDetails instanceof TokenUser) {
					tokenUser = (TokenUser) userDetails;
				} else {
					// Any other UserDetails implementation is converted so the rest of the method
					// can rely on TokenUser accessors.
					tokenUser = tokenUserConverter.convertFromUserDetails(userDetails);
				}
			}
		} catch (UsernameNotFoundException notFound) {	
			String msg = messageSourceAccessor.getMessage(
					"OAuth2ClientLoginAuthenticationFilter.userNotFound", 
					"User not found");
			// The event carries a new exception named after the generic login-failed reason
			// instead of the lookup's own message.
			eventPublisher.publishAuthenticationFailure(
					new UsernameNotFoundException(AuthnFailReason.LOGIN_FAILED.name()),
					authentication, 
					appId, 
					deviceId);
			SecurityContextHolder.clearContext();
			response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);	
			return;
		}catch (AuthenticationException failed) {
			eventPublisher.publishAuthenticationFailure(failed, authentication, appId, deviceId);
			SecurityContextHolder.clearContext();
			response.sendError(HttpStatus.UNAUTHORIZED.value(), failed.getMessage());
			return;
		}

		// Catches a converter that returns null, which would otherwise fail later when the
		// accounts are read.
		if(null == tokenUser){
			String msg = messageSourceAccessor.getMessage(
					"OAuth2ClientLoginAuthenticationFilter.userNotFound", 
					"User not found");
			eventPublisher.publishAuthenticationFailure(
					new UsernameNotFoundException(AuthnFailReason.LOGIN_FAILED.name()),
					authentication, 
					appId, 
					deviceId);
			SecurityContextHolder.clearContext();
			response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);	
			return;
		}
		
		// Account验证(多账号验证失败不支持交互选择)
		try {
			List<Account> accounts = tokenUser.getAccounts();
			// With exactly one account, its status must validate or the whole login fails; a null
			// list skips validation entirely.
			if (accounts != null && accounts.size() == 1) {
				this.accountStatusValidator.validate(accounts.get(0));
			} else if (accounts != null) {
				// With several accounts, an optional accountId parameter picks one by exact id
				// match.
				String accountId = request.getParameter("accountId");
				Account selected = null;
				if (accountId != null && !accountId.isEmpty()) {
					for (Account account : accounts) {
						if (accountId.equals(account.getId())) {
							selected = account;
							break;
						}
					}
				}
				if (selected != null) {
					// Once an account is chosen, the user becomes that one account before it is
					// validated, so the session and its tokens carry only the selected account.
					tokenUser = tokenUserConverter.convertFromAccountEraseCredentials(selected);
					// The list holds only the selected account, so later code sees a single
					// account.
					tokenUser.setAccounts(Arrays.asList(selected));
					this.accountStatusValidator.validate(selected);
				} else {
					// With no selection, each account is validated on its own: for three accounts
					// where two fail, the user keeps the one valid account and the login succeeds.
					List<Account> validAccounts = new ArrayList<>();
					AuthenticationException lastFailure = null;
					for (Account account : accounts) {
						try {
							this.accountStatusValidator.validate(account);
							validAccounts.add(account);
						} catch (AuthenticationException e) {
							lastFailure = e;
						}
					}
					// The last failure is thrown only when every account failed; an empty list
					// leaves lastFailure null, so login continues with no accounts.
					if (validAccounts.isEmpty() && lastFailure != null) {
						throw lastFailure;
					}
					// Accounts that failed validation are dropped from the user that is
					// authenticated.
					tokenUser.setAccounts(validAccounts);
				}
			}
		} catch (AuthenticationException failed) {
			// The failure event includes the resolved user, unlike earlier failures, which only
			// had the username.
			OAuth2ClientLoginAuthenticationToken authResult = new OAuth2ClientLoginAuthenticationToken(
					clientType, 
					username,
					tokenUser,
					null
			);
			
			this.eventPublisher.publishAuthenticationFailure(
					failed, 
					authResult, 
					appId, 
					deviceId);
			
			SecurityContextHolder.clearContext();
			// The exception message is used as a message code and resolved to localized text.
			response.sendError(HttpStatus.UNAUTHORIZED.value(), 
					this.messageSourceAccessor.getMessage(failed.getMessage()));
			return;
		}
		
		//token保存授权范围
		OAuth2ClientLoginAuthenticationToken authResult = new OAuth2ClientLoginAuthenticationToken(
				clientType,
				username, 
				tokenUser,
				null,
				tokenUser.getAuthorities());
		
		// The success event is published before the context is set and before the rest of the
		// chain runs.
		eventPublisher.publishAuthenticationSuccess(authResult, appId, deviceId);

		// Filters later in the chain see this request as authenticated with the user's
		// authorities.
		SecurityContextHolder.getContext().setAuthentication(authResult);

		// Unlike a failure, success continues the chain, so the target endpoint still handles the
		// request.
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

	/**
	 * This store must be the one that wrote the login state, under the same prefix, or every nonce
	 * lookup returns nothing.
	 */
	public void setRedisStateStore(final StateStore redisStateStore) {
		this.redisStateStore = redisStateStore;
	}

	public void setUserDetailsService(final UserDetailsService userDetailsService) {
		this.userDetailsService = userDetailsService;
	}

	public void setTokenUserConverter(final TokenUserConverter tokenUserConverter) {
		this.tokenUserConverter = tokenUserConverter;
	}
}
