/*
 * Servlet filter that completes an SMS-code login for POST requests to its configured path and
 * passes every other request straight down the chain. It reads nonce, mobile and smscode, then
 * loads the state stored under a fixed prefix and the nonce. It checks in order that the mobile
 * matches, the code was sent, fewer than five failures are recorded, and the code is at most five
 * minutes from now. It then resolves the user by mobile, compares the code and validates a sole
 * account. On success it expires the state, publishes a success event, stores the authentication
 * in the security context and continues the chain. Every failure ends the request with sendError;
 * the later ones, from user lookup on, also publish a failure event.
 */
package com.mirario.insititute.token.server.passwordless.domain.web.authentication;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.core.state.State;
import com.mirario.insititute.token.server.core.state.StateStore;
import com.mirario.insititute.token.server.security.domain.authentication.PasswordlessLoginAuthenticationToken;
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

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;

public class PasswordlessLoginAuthenticationFilter extends GenericFilterBean {

    /**
     * Namespace paired with the nonce on every load, error-count update and expiry of the login
     * state.
     */
    private static final String PASSWORDLESS_TOKEN_KEY_PREFIX = "PASSWORDLESS_TOKEN";

    private TokenAuthenticationEventPublisher eventPublisher;

    private MessageSourceAccessor messageSourceAccessor;
    private AccountStatusValidator accountStatusValidator;
    private StateStore redisStateStore;
    private UserDetailsService userDetailsService;
    private TokenUserConverter tokenUserConverter;

    /**
     * Default matcher; the constructor always replaces it with one for the given path, still POST
     * only.
     */
    private RequestMatcher requiresAuthenticationRequestMatcher = new AntPathRequestMatcher("/passwordless/smsLogin", "POST");

    public PasswordlessLoginAuthenticationFilter(String defaultFilterProcessesUrl) {
        this.setFilterProcessesUrl(defaultFilterProcessesUrl);
    }

    public void setFilterProcessesUrl(String filterProcessesUrl) {
        this.setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher(filterProcessesUrl, "POST"));
    }

    public final void setRequiresAuthenticationRequestMatcher(RequestMatcher requestMatcher) {
        Assert.notNull(requestMatcher, "requestMatcher cannot be null");
        this.requiresAuthenticationRequestMatcher = requestMatcher;
    }

    /**
     * Fails startup if the state store, user details service or converter is unset.
     */
    @Override
    public void afterPropertiesSet() throws ServletException {
        super.afterPropertiesSet();
        Assert.notNull(this.redisStateStore, "A StateStore is required");
        Assert.notNull(this.userDetailsService, "A UserDetailsService is required");
        Assert.notNull(this.tokenUserConverter, "An TokenUserConverter is required");
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // Anything other than a POST to the configured path is passed on untouched, without
        // reading parameters or state.
        if (!this.requiresAuthentication(request, response)) {
            chain.doFilter(request, response);
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Request is to process authentication");
        }

        this.doFilterInternal(request, response, chain);
    }

    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        return this.requiresAuthenticationRequestMatcher.matches(request);
    }

    /**
     * Each check below either returns right after sendError or falls through; the chain continues
     * only at the very end, after a successful login.
     */
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String nonce = request.getParameter("nonce");
        String mobile = request.getParameter("mobile");
        String smscode = request.getParameter("smscode");
        // Absent and empty parameters are both rejected with the same generic message, before any
        // state lookup.
        if (nonce == null || nonce.isEmpty()) {
            response.sendError(HttpStatus.BAD_REQUEST.value(), this.messageSourceAccessor.getMessage("request.parameter.error"));
            return;
        }
        if (mobile == null || mobile.isEmpty()) {
            response.sendError(HttpStatus.BAD_REQUEST.value(), this.messageSourceAccessor.getMessage("request.parameter.error"));
            return;
        }
        if (smscode == null || smscode.isEmpty()) {
            response.sendError(HttpStatus.BAD_REQUEST.value(), this.messageSourceAccessor.getMessage("request.parameter.error"));
            return;
        }

        // The state is keyed by the nonce alone; the mobile check below ties it to the mobile
        // recorded in that state.
        State stateData = this.redisStateStore.loadState(PASSWORDLESS_TOKEN_KEY_PREFIX, nonce);
        if (stateData == null) {
            // 未找到state可能是被删除了，或者过期了，也可能没有请求验证码
            String msg = this.messageSourceAccessor.getMessage("PasswordlessLoginAuthenticationFilter.state.error.empty", "Bad request");
            response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
            return;
        }

        String originMobile = stateData.getString("mobile");
        // mobile is non-null here, so a state without a mobile entry also fails this check.
        if (!mobile.equals(originMobile)) {
            response.sendError(HttpStatus.BAD_REQUEST.value(), this.messageSourceAccessor.getMessage("PasswordlessLoginAuthenticationFilter.state.error.mobile.not.equals", "Mobile not matched"));
            return;
        }

        // 验证码须已发送成功
        if (!stateData.containsKey("smsSend") || !stateData.getBoolean("smsSend")) {
            String msg = this.messageSourceAccessor.getMessage("PasswordlessLoginAuthenticationFilter.state.error.smscode.not.sent", "Sms Code not sent");
            response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
            return;
        }

        // 失败达到5次，验证码失效
        int errorCount = stateData.getErrorCount();
        // Counts 0 to 4 pass, and a negative count or a count of 5 or more expires the state so
        // the nonce cannot be tried again. Example: after five wrong codes the count is 5, and the
        // next attempt is rejected here even with the right code.
        if (errorCount < 0 || errorCount >= 5) {
            this.redisStateStore.expireState(PASSWORDLESS_TOKEN_KEY_PREFIX, nonce);
            response.sendError(HttpStatus.BAD_REQUEST.value(), this.messageSourceAccessor.getMessage("PasswordlessLoginAuthenticationFilter.state.error.count.gt.5", "Bad request"));
            return;
        }

        // With no token entry, the timestamp stays 0 and originToken stays null, so the age test
        // below expires the state.
        long timestamp = 0;
        String originToken = null;
        if (stateData.containsKey("token")) {
            JSONObject tokenObject = JSONObject.parseObject(stateData.getString("token"));
            timestamp = tokenObject.getLongValue("timestamp");
            originToken = tokenObject.getString("token");
        }
        // 验证码5分钟过期
        long now = System.currentTimeMillis();
        // Accepts a token stamped within 300000 ms either side of now. Example: stamped at T, a
        // request at T plus 6 minutes is 360000 ms old, so the state is expired and the request
        // rejected.
        if (!(now - timestamp >= -5 * 60 * 1000 && now - timestamp <= 5 * 60 * 1000)) {
            this.redisStateStore.expireState(PASSWORDLESS_TOKEN_KEY_PREFIX, nonce);
            String msg = this.messageSourceAccessor.getMessage("PasswordlessLoginAuthenticationFilter.state.error.smscode.not.expire", "Sms Code expire");
            response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
            return;
        }

        // Unauthenticated token carrying the raw mobile and code, used as the subject of failure
        // events during user lookup.
        PasswordlessLoginAuthenticationToken authentication = new PasswordlessLoginAuthenticationToken(mobile, smscode);
        TokenUser tokenUser = null;
        try {
            // Looks the user up by a prefixed key, so mobile 13800000000 becomes
            // {MOBILE}13800000000; a result that is not already a TokenUser is converted.
            UserDetails userDetails = this.userDetailsService.loadUserByUsername("{MOBILE}" + mobile);
            if (userDetails instanceof TokenUser) {
                tokenUser = (TokenUser) userDetails;
            } else {
                tokenUser = this.tokenUserConverter.convertFromUserDetails(userDetails);
            }
        } catch (UsernameNotFoundException notFound) {
            final String msg = this.messageSourceAccessor.getMessage("PasswordlessLoginAuthenticationFilter.mobileNotFound", "Mobile not found");
            eventPublisher.publishAuthenticationFailure(
                    new UsernameNotFoundException(AuthnFailReason.LOGIN_FAILED.name()),
                    authentication, request);
            SecurityContextHolder.clearContext();
            response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);
            return;
        } catch (AuthenticationException failed) {
            eventPublisher.publishAuthenticationFailure(failed, authentication, request);
            SecurityContextHolder.clearContext();
            response.sendError(HttpStatus.UNAUTHORIZED.value(), failed.getMessage());
            return;
        }
        // A converter that returns null is handled the same way as an unknown mobile.
        if (tokenUser == null) {
            final String msg = this.messageSourceAccessor.getMessage("PasswordlessLoginAuthenticationFilter.mobileNotFound", "Mobile not found");
            eventPublisher.publishAuthenticationFailure(
                    new UsernameNotFoundException(AuthnFailReason.LOGIN_FAILED.name()),
                    authentication, request);
            SecurityContextHolder.clearContext();
            response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);
            return;
        }

        // Exact, case-sensitive match against the stored code, done only after the user is known
        // so the failure event can name that user.
        boolean verify = smscode.equals(originToken);
        if (!verify) {
            // 验证码error计数器+1
            errorCount += 1;
            // The incremented count is written back, so the five-failure limit above applies
            // across requests on the same nonce.
            this.redisStateStore.updateStateErrorCount(PASSWORDLESS_TOKEN_KEY_PREFIX, nonce, errorCount);

            final String msg = this.messageSourceAccessor.getMessage("PasswordlessLoginAuthenticationFilter.smscodeNotVerify", "Sms Code error");
            PasswordlessLoginAuthenticationToken authResult = new PasswordlessLoginAuthenticationToken(mobile, smscode, tokenUser, null);
            eventPublisher.publishAuthenticationFailure(
                    new BadCredentialsException(AuthnFailReason.LOGIN_FAILED.name()),
                    authResult, request);
            response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);
            return;
        }

        // 验证码verify通过
        try {
            List<Account> accounts = tokenUser.getAccounts();
            // Status is validated only when the user has exactly one account; a null list, zero
            // accounts or several accounts skip the check.
            if (accounts != null && accounts.size() == 1) {
                this.accountStatusValidator.validate(accounts.get(0));
            }
        } catch (AuthenticationException failed) {
            PasswordlessLoginAuthenticationToken authResult = new PasswordlessLoginAuthenticationToken(mobile, smscode, tokenUser, null);
            eventPublisher.publishAuthenticationFailure(failed, authResult, request);
            SecurityContextHolder.clearContext();
            // The validator's exception message is looked up as a message key to build the
            // response text.
            response.sendError(HttpStatus.UNAUTHORIZED.value(), this.messageSourceAccessor.getMessage(failed.getMessage()));
            return;
        }

        // 登录成功后，删除data
        this.redisStateStore.expireState(PASSWORDLESS_TOKEN_KEY_PREFIX, nonce);

        // The success token carries the user's authorities; it is published and placed in the
        // security context before the chain continues, so later filters see an authenticated
        // request.
        PasswordlessLoginAuthenticationToken authResult = new PasswordlessLoginAuthenticationToken(mobile, smscode, tokenUser, null, tokenUser.getAuthorities());
        eventPublisher.publishAuthenticationSuccess(authResult, request);

        SecurityContextHolder.getContext().setAuthentication(authResult);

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
     * Must be set before use; afterPropertiesSet rejects a null store.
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
