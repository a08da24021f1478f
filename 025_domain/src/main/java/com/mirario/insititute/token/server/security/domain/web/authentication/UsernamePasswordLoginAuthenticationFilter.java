/*
 * Authenticates a login request by reading the username and password from request parameters,
 * RSA-decrypting values that carry a marker prefix, and passing a trimmed token to the
 * authentication manager. On success it publishes a success event, stores the result in the
 * security context and continues the filter chain. On failure it rebuilds the token from the
 * request, publishes a failure event classed as account-expired or login-failed, clears the
 * context, tells remember-me services, and answers with an HTTP error status. The event publisher
 * and message source accessor must be set before any request.
 */
package com.mirario.insititute.token.server.security.domain.web.authentication;

import com.mirario.insititute.token.server.config.domain.utils.ConfigUtils;
import com.mirario.insititute.token.server.security.domain.authentication.NonActivtedException;
import com.mirario.insititute.token.server.security.domain.authentication.TokenAuthenticationEventPublisher;
import com.mirario.insititute.token.server.security.domain.authx.log.enums.AuthnFailReason;
import com.mirario.insititute.token.server.security.domain.utils.RSAUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.util.Assert;

/**
 * <ul>
 * <li>登录验证</li>
 * </ul>
 */
public class UsernamePasswordLoginAuthenticationFilter extends UsernamePasswordAuthenticationFilter {

    public static final String SPRING_SECURITY_FORM_USERNAME_KEY = "username";

    public static final String SPRING_SECURITY_FORM_PASSWORD_KEY = "password";

    private String usernameParameter = SPRING_SECURITY_FORM_USERNAME_KEY;

    private String passwordParameter = SPRING_SECURITY_FORM_PASSWORD_KEY;

    /**
     * When true, any request whose method is not exactly "POST" is rejected before credentials are
     * read.
     */
    private boolean postOnly = true;

    /**
     * Both the success and failure handlers call this without a null check, so it must be set
     * through its setter.
     */
    private TokenAuthenticationEventPublisher eventPublisher;

    /**
     * Turns a failure message, used as a message code, into localized text; initialization fails
     * without it.
     */
    private MessageSourceAccessor messageSourceAccessor;

    public UsernamePasswordLoginAuthenticationFilter(String defaultFilterProcessesUrl) {
        super();
        // 使用传入的登录路径，而非Spring Security默认的登录路径
        this.setFilterProcessesUrl(defaultFilterProcessesUrl);
    }

    @Override
    public void afterPropertiesSet() {
        super.afterPropertiesSet();
        // Only the accessor is checked here; a missing event publisher shows up later, on the
        // first login.
        Assert.notNull(this.messageSourceAccessor, "An MessageSourceAccessor is required");
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        // The comparison is case-sensitive, so "post" or "GET" throws, and the base filter routes
        // that exception to unsuccessfulAuthentication.
        if (this.postOnly && !request.getMethod().equals("POST")) {
            throw new AuthenticationServiceException("Authentication method not supported: " + request.getMethod());
        }

        UsernamePasswordAuthenticationToken authRequest = this.buildAuthenticationToken(request);

        authRequest.setDetails(this.authenticationDetailsSource.buildDetails(request));

        // A returned result leads to successfulAuthentication; a thrown AuthenticationException
        // leads to unsuccessfulAuthentication.
        return this.getAuthenticationManager().authenticate(authRequest);
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain, Authentication authResult)
            throws IOException, ServletException {

        this.eventPublisher.publishAuthenticationSuccess(authResult, request);

        // 内存会话
        SecurityContextHolder.getContext().setAuthentication(authResult);

        // The request continues down the chain, so a later filter or handler produces the response
        // for the login URL.
        chain.doFilter(request, response);

    }

    @Override
    protected void unsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, AuthenticationException failed)
            throws IOException, ServletException {

        // The failure exception carries no request token, so the credentials are parsed again,
        // repeating any decryption, so the event can name the attempted username.
        UsernamePasswordAuthenticationToken authRequest = this.buildAuthenticationToken(request);

        // 事件通知（区分场景）
        if (failed instanceof AccountExpiredException) {
            // The listener gets a new exception whose message is the reason name, not the
            // original, so every failure other than an expired account, including
            // NonActivtedException, is reported as LOGIN_FAILED.
            this.eventPublisher.publishAuthenticationFailure(new AccountExpiredException(AuthnFailReason.ACCOUNT_EXPIRED.name()), authRequest, request);
        } else {
            this.eventPublisher.publishAuthenticationFailure(new BadCredentialsException(AuthnFailReason.LOGIN_FAILED.name()), authRequest, request);
        }

        SecurityContextHolder.clearContext();

        if (this.logger.isDebugEnabled()) {
            this.logger.debug("Authentication request failed: " + failed.toString(), failed);
            this.logger.debug("Updated SecurityContextHolder to contain null Authentication");
        }

        // 记住我功能 - 发生异常时标记
        this.getRememberMeServices().loginFail(request, response);

        // 登录失败时不跳转，直接返回错误信息
        Boolean throwNonActivtedException = ConfigUtils.instance().getConfigValue("tokenServer.config.throwNonActivtedException", false);
        // Only when the config flag is true and the account is not activated is the answer 400
        // with the raw message; every other failure ends with 401 below.
        if (throwNonActivtedException && failed instanceof NonActivtedException) {
            response.sendError(HttpStatus.BAD_REQUEST.value(), failed.getMessage());
            return;
        }

        // 优先返回国际化后的错误信息，取不到时返回原始信息
        try {
            // The exception message serves as the message code; if no entry exists, the accessor
            // throws and the raw message is sent, e.g. "Bad credentials" with no matching key
            // gives 401 "Bad credentials".
            response.sendError(HttpStatus.UNAUTHORIZED.value(), this.messageSourceAccessor.getMessage(failed.getMessage()));
        } catch (Exception e) {
            response.sendError(HttpStatus.UNAUTHORIZED.value(), failed.getMessage());
        }

    }

    /**
     * Null parameters become empty strings and only the username is trimmed, so " alice " becomes
     * "alice" while the password keeps its spaces.
     */
    private UsernamePasswordAuthenticationToken buildAuthenticationToken(HttpServletRequest request) {
        String username = this.obtainUsername(request);
        String password = this.obtainPassword(request);

        if (this.logger.isDebugEnabled()) {
            this.logger.debug(String.format("UsernamePasswordLoginAuthenticationFilter.buildAuthenticationToken(request): username=%s, password=***", username));
        }

        if (username == null) {
            username = "";
        }

        if (password == null) {
            password = "";
        }

        // Trimming follows decryption, so whitespace inside a decrypted username is removed as
        // well.
        username = username.trim();

        if (this.logger.isTraceEnabled()) {
            this.logger.trace("buildAuthenticationToken from request, password is [***]");
        }

        UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(username, password);

        if (this.logger.isTraceEnabled()) {
            this.logger.trace("buildAuthenticationToken from request, credentials is [***]");
        }

        return authRequest;
    }

    @Override
    protected String obtainUsername(HttpServletRequest request) {
        String username = super.obtainUsername(request);
        if (this.logger.isTraceEnabled()) {
            this.logger.trace("obtainUsername from request is [" + username + "]");
        }
        // The marker is seven characters, which substring(7) strips before decrypting; any
        // decryption error is logged and rethrown unchanged.
        if (username != null && username.startsWith("__RSA__")) {
            try {
                return RSAUtils.privateDecrypt(username.substring(7), RSAUtils.instance().getPrivateKey());

            } catch (Exception e) {
                this.logger.error("decrypt username error: " + e.getMessage());
                throw e;
            }
        }
        return username;
    }

    @Override
    protected String obtainPassword(HttpServletRequest request) {
        String password = super.obtainPassword(request);
        if (this.logger.isTraceEnabled()) {
            this.logger.trace("obtainPassword from request is [***]");
        }

        Boolean encryptEnabled = ConfigUtils.instance().getConfigValue("tokenServer.config.encryptEnabled", false);
        // With encryption disabled, only a password starting with the marker is decrypted and
        // "secret" is returned as is; with encryption enabled every non-null password loses its
        // first seven characters and is decrypted, marker or not.
        if (password == null || (!encryptEnabled && !password.startsWith("__RSA__"))) {
            return password;
        }

        try {
            return RSAUtils.privateDecrypt(password.substring(7), RSAUtils.instance().getPrivateKey());
        } catch (Exception e) {
            this.logger.error("decrypt password error: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Must be called before the filter handles a request, since both outcome handlers publish
     * through it.
     */
    public void setEventPublisher(TokenAuthenticationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Must be called before afterPropertiesSet, which rejects a missing accessor.
     */
    public void setMessageSourceAccessor(MessageSourceAccessor messageSourceAccessor) {
        this.messageSourceAccessor = messageSourceAccessor;
    }

}
