/*
 * Authenticates a biometric login as one step in the servlet filter chain. Requests that do not
 * match the configured POST path go straight on. For a match, doFilterInternal requires username
 * and deviceId, loads the user, checks that a device key is stored for that device, and validates
 * the status of a lone account. A missing parameter answers 400; each later failure publishes a
 * failure event, clears the SecurityContext and answers 401 without continuing the chain.
 * Collaborators come from setters, and afterPropertiesSet checks only the user details service and
 * the converter.
 */
package com.mirario.insititute.token.server.biometrics.domain.web.authentication;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.biometrics.domain.service.BiometricsService;
import com.mirario.insititute.token.server.security.domain.authentication.BiometricsLoginAuthenticationToken;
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

/**
 * Authenticates a POST carrying "username" and "deviceId" whose signature SecurityVerifySignFilter
 * has checked: the device's biometrics unlocked the key that signed it. The biometrics used is
 * named by the path (touchIdLogin, faceIdLogin, fingerprintLogin). On success the result is stored
 * in the SecurityContext and the chain continues.
 */
public class BiometricsLoginAuthenticationFilter extends GenericFilterBean {

    /**
     * Like messageSourceAccessor and accountStatusValidator, this must be set before the first
     * matching request, because afterPropertiesSet checks none of them.
     */
    private TokenAuthenticationEventPublisher eventPublisher;

    private MessageSourceAccessor messageSourceAccessor;

    private AccountStatusValidator accountStatusValidator;

    private final BiometricsService biometricsService;

    private UserDetailsService userDetailsService;

    private TokenUserConverter tokenUserConverter;

    /**
     * The constructor replaces this matcher with one built for its own URL.
     */
    private RequestMatcher requiresAuthenticationRequestMatcher = new AntPathRequestMatcher("/biometrics/**", "POST");

    /**
     * Only biometricsService is required at construction; the other collaborators come from
     * setters.
     */
    public BiometricsLoginAuthenticationFilter(BiometricsService biometricsService, String defaultFilterProcessesUrl) {
        setFilterProcessesUrl(defaultFilterProcessesUrl);
        this.biometricsService = biometricsService;
        Assert.notNull(this.biometricsService, "BiometricsService is required");
    }

    public void setFilterProcessesUrl(String filterProcessesUrl) {
        // Only a POST to the pattern triggers authentication, so a GET to the same URL passes
        // through.
        setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher(filterProcessesUrl, "POST"));
    }

    public final void setRequiresAuthenticationRequestMatcher(RequestMatcher requestMatcher) {
        Assert.notNull(requestMatcher, "requestMatcher cannot be null");
        this.requiresAuthenticationRequestMatcher = requestMatcher;
    }

    @Override
    public void afterPropertiesSet() throws ServletException {
        super.afterPropertiesSet();
        Assert.notNull(userDetailsService, "An UserDetailsService is required");
        Assert.notNull(tokenUserConverter, "A TokenUserConverter is required");
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // A non-matching request continues with the SecurityContext left unchanged.
        if (!requiresAuthenticationRequestMatcher.matches(request)) {
            chain.doFilter(request, response);
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Request is to process authentication");
        }

        doFilterInternal(request, response, chain);
    }

    /**
     * TouchID, FaceID or Fingerprint, from the login path; null for any other path.
     */
    protected String obtainBiometricsType(HttpServletRequest request) {
        // Matched by suffix, so /biometrics/faceIdLogin gives FaceID. A path the matcher accepts
        // but that ends in none of these suffixes yields null, and the login still proceeds with a
        // null type.
        String requestURI = request.getRequestURI();
        if (requestURI.endsWith("/touchIdLogin")) {
            return "TouchID";
        } else if (requestURI.endsWith("/faceIdLogin")) {
            return "FaceID";
        } else if (requestURI.endsWith("/fingerprintLogin")) {
            return "Fingerprint";
        }
        return null;
    }

    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {

        String username = request.getParameter("username");
        String deviceId = request.getParameter("deviceId");

        // This check rejects null and empty values but lets whitespace-only values through, and
        // unlike the later failures it publishes no event.
        if (username == null || username.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            response.sendError(HttpStatus.BAD_REQUEST.value(), messageSourceAccessor.getMessage("request.parameter.error"));
            return;
        }

        String biometricsType = obtainBiometricsType(request);
        // This token, with no user attached, identifies the attempt in failure events raised
        // before the user is known.
        BiometricsLoginAuthenticationToken authentication = new BiometricsLoginAuthenticationToken(username, biometricsType);

        TokenUser tokenUser = null;
        try {
            // A UserDetails that is not a TokenUser is converted, so that the account list is
            // available further down.
            UserDetails userDetails = this.userDetailsService.loadUserByUsername(username);
            if (userDetails instanceof TokenUser)
                tokenUser = (TokenUser) userDetails;
            else
                tokenUser = tokenUserConverter.convertFromUserDetails(userDetails);
        } catch (UsernameNotFoundException notFound) {
            // An unknown user is not answered here; it falls to the null check below, which
            // reports ACCOUNT_NOT_FOUND with a localized message.
            tokenUser = null;
        } catch (AuthenticationException failed) {
            this.eventPublisher.publishAuthenticationFailure(failed, authentication, request);
            SecurityContextHolder.clearContext();
            // Other lookup failures answer with the exception's own message rather than a
            // localized one.
            response.sendError(HttpStatus.UNAUTHORIZED.value(), failed.getMessage());
            return;
        }

        if (tokenUser == null) {
            String msg = messageSourceAccessor.getMessage("BiometricsLoginAuthenticationFilter.userNotFound",
                "User account not found");
            this.eventPublisher.publishAuthenticationFailure(
                    new UsernameNotFoundException(AuthnFailReason.ACCOUNT_NOT_FOUND.name()), authentication, request);
            SecurityContextHolder.clearContext();
            response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);
            return;
        }

        // This runs after the user is loaded, so the failure event carries the loaded TokenUser.
        if (!biometricsService.biometricsverify(username, deviceId)) {
            String msg = messageSourceAccessor.getMessage("BiometricsLoginAuthenticationFilter.biometricsNotVerify", "Biometrics error");
            BiometricsLoginAuthenticationToken authResult = new BiometricsLoginAuthenticationToken(username, biometricsType, tokenUser, null);
            this.eventPublisher.publishAuthenticationFailure(
                    new BadCredentialsException(AuthnFailReason.LOGIN_FAILED.name()), authResult, request);
            SecurityContextHolder.clearContext();
            response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);
            return;
        }

        try {
            // A user with no accounts or with several accounts skips the status check here.
            List<Account> accounts = tokenUser.getAccounts();
            // As in the other login filters, only a single account is checked here; several
            // accounts are offered for choice by the controller.
            if (accounts != null && accounts.size() == 1) {
                this.accountStatusValidator.validate(accounts.get(0));
            }
        } catch (AuthenticationException failed) {
            BiometricsLoginAuthenticationToken authResult = new BiometricsLoginAuthenticationToken(username, biometricsType, tokenUser, null);
            this.eventPublisher.publishAuthenticationFailure(failed, authResult, request);
            SecurityContextHolder.clearContext();
            // The exception message is treated as a message key and resolved through the message
            // source.
            response.sendError(HttpStatus.UNAUTHORIZED.value(), messageSourceAccessor.getMessage(failed.getMessage()));
            return;
        }

        // Only this final token carries the user's authorities.
        BiometricsLoginAuthenticationToken authResult = new BiometricsLoginAuthenticationToken(username, biometricsType,
                tokenUser, null, tokenUser.getAuthorities());

        this.eventPublisher.publishAuthenticationSuccess(authResult, request);

        // The authentication is stored before the chain continues, so later filters and the
        // handler see the authenticated user.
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
     * Checked, together with the converter, in afterPropertiesSet.
     */
    public void setUserDetailsService(final UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    public void setTokenUserConverter(final TokenUserConverter tokenUserConverter) {
        this.tokenUserConverter = tokenUserConverter;
    }

}
