/*
 * Completes a login that follows a federated sign-in step. On a matching POST it reads a nonce,
 * loads the saved state and the federated user info stored in it, and looks up a linked federation
 * record. It then loads the local user, optionally narrows it to one account, and checks that
 * account's status. Each outcome publishes a success or failure event. On success it stores the
 * authenticated token in SecurityContextHolder and continues the chain. Collaborators are injected
 * through setters, and afterPropertiesSet asserts five of them before use.
 */
package com.mirario.insititute.token.server.federation.domain.web.authentication;

import com.alibaba.fastjson.JSON;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.core.state.State;
import com.mirario.insititute.token.server.core.state.StateStore;
import com.mirario.insititute.token.server.federation.domain.entity.Federation;
import com.mirario.insititute.token.server.federation.domain.federated.FederatedUserinfo;
import com.mirario.insititute.token.server.federation.domain.service.FederationRetriever;
import com.mirario.insititute.token.server.security.domain.authentication.FederationLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.TokenAuthenticationEventPublisher;
import com.mirario.insititute.token.server.security.domain.authx.log.enums.AuthnFailReason;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUserConverter;
import com.mirario.insititute.token.server.security.domain.validator.AccountStatusValidator;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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

public class FederationLoginAuthenticationFilter extends GenericFilterBean {

    /**
     * Passed together with the nonce as the two parts of the state lookup, so only state loaded
     * under this prefix and that nonce is found.
     */
    private static final String FEDERATED_STATE_KEY_PREFIX = "FEDERATED_STATE";

    private TokenAuthenticationEventPublisher eventPublisher;
    private MessageSourceAccessor messageSourceAccessor;
    private AccountStatusValidator accountStatusValidator;
    /**
     * Source of the per-login state; the filter reads appId, deviceId and federatedUserInfo from
     * it.
     */
    private StateStore redisStateStore;
    private UserDetailsService userDetailsService;
    private TokenUserConverter tokenUserConverter;
    /**
     * Queried first for the federation record; remoteFederationRetriever is consulted only when
     * this one returns null.
     */
    private FederationRetriever redisFederationRetriever;
    private FederationRetriever remoteFederationRetriever;

    /**
     * Default matcher; the constructor always replaces it through setFilterProcessesUrl.
     */
    private RequestMatcher requiresAuthenticationRequestMatcher = new AntPathRequestMatcher("/federation/federatedLogin", "POST");

    /**
     * The given URL becomes a POST-only matcher, so a GET to the same path passes through
     * untouched.
     */
    public FederationLoginAuthenticationFilter(String defaultFilterProcessesUrl) {
        setFilterProcessesUrl(defaultFilterProcessesUrl);
    }

    /**
     * Sets the URL that determines if authentication is required
     */
    public void setFilterProcessesUrl(String filterProcessesUrl) {
        setRequiresAuthenticationRequestMatcher(
                new AntPathRequestMatcher(filterProcessesUrl, "POST"));
    }

    public final void setRequiresAuthenticationRequestMatcher(
            RequestMatcher requestMatcher) {
        // Null is rejected here so that requiresAuthentication can call matches without a null
        // check.
        Assert.notNull(requestMatcher, "requestMatcher cannot be null");
        this.requiresAuthenticationRequestMatcher = requestMatcher;
    }

    @Override
    public void afterPropertiesSet() throws ServletException {
        super.afterPropertiesSet();

        // Only these five collaborators are asserted; eventPublisher, messageSourceAccessor and
        // accountStatusValidator are not checked here, although the request path uses them.
        Assert.notNull(redisStateStore, "A StateStore is required");
        Assert.notNull(userDetailsService, "A UserDetailsService is required");
        Assert.notNull(tokenUserConverter, "An TokenUserConverter is required");
        Assert.notNull(redisFederationRetriever, "A RedisFederationRetriever is required");
        Assert.notNull(remoteFederationRetriever, "A RemoteFederationRetriever is required");
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // Requests that do not match go down the chain with no state lookup and no change to the
        // security context.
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

    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        // The nonce is the only key to the saved state, so a missing or empty value ends the
        // request with 400 before any store access.
        String nonce = request.getParameter("nonce");
        if (nonce == null || nonce.isEmpty()) {
            response.sendError(HttpStatus.BAD_REQUEST.value(), messageSourceAccessor.getMessage("request.parameter.error"));
            return;
        }

        // Null means nothing is stored under this prefix and nonce; the request stops with 400.
        State stateData = redisStateStore.loadState(FEDERATED_STATE_KEY_PREFIX, nonce);
        if (stateData == null) {
            String msg = messageSourceAccessor.getMessage("FederationLoginAuthenticationFilter.state.error.empty", "Bad request");
            response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
            return;
        }

        logger.debug("federatedLogin.stateData is " + JSON.toJSONString(stateData.getStateData()));

        // Request parameters win over stored values. A blank value such as "  " falls back to the
        // state, so appId=" " with state appId "app1" yields "app1".
        String appId = request.getParameter("appId");
        String deviceId = request.getParameter("deviceId");

        if (StringUtils.isBlank(appId)) {
            appId = stateData.getString("appId");
        }

        if (StringUtils.isBlank(deviceId)) {
            deviceId = stateData.getString("deviceId");
        }

        // A missing key and a key holding null are reported with different message keys, although
        // both return 400.
        if (!stateData.containsKey("federatedUserInfo")) {
            String msg = messageSourceAccessor.getMessage("FederationLoginAuthenticationFilter.state.error.userinfo.not.exist", "Bad request");
            response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
            return;
        }

        String federatedUserInfoJSON = stateData.getString("federatedUserInfo");
        if (federatedUserInfoJSON == null) {
            String msg = messageSourceAccessor.getMessage("FederationLoginAuthenticationFilter.state.error.userinfo.is.null", "Bad request");
            response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
            return;
        }

        // The stored text is parsed to a JSON object and then bound to FederatedUserinfo; a null
        // result is answered with 400.
        FederatedUserinfo federatedUserInfo = JSON.parseObject(federatedUserInfoJSON).toJavaObject(FederatedUserinfo.class);
        if (federatedUserInfo == null) {
            String msg = messageSourceAccessor.getMessage("FederationLoginAuthenticationFilter.state.error.userinfo.parsejson.error", "Bad request");
            response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
            return;
        }

        Map<String, Object> externalInfo = federatedUserInfo.getExternalInfo();
        String federatedType = federatedUserInfo.getFederatedType();
        String federatedId = federatedUserInfo.getFederatedId();
        federatedUserInfo.getName();
        federatedUserInfo.getLogo();

        String wxType  = null;
        String openid  = null;

        // Each of the two values is set only when its key is present; the openid later serves as a
        // fallback federated id.
        if (externalInfo != null && !externalInfo.isEmpty()) {
            if (externalInfo.containsKey("wxType")) {
                wxType = String.valueOf(externalInfo.get("wxType"));
            }

            if (externalInfo.containsKey("openid")) {
                openid = String.valueOf(externalInfo.get("openid"));
            }
        }

        Federation federation = null;

        // Lookup order, for example with federatedId "abc" and openid "xyz": first retriever with
        // "abc", then remote with "abc", then remote with "xyz". The last call happens only when
        // openid is not blank.
        if (redisFederationRetriever != null) {
            federation = redisFederationRetriever.loadByFederatedTypeId(federatedType, federatedId);
        }

        if (federation == null && remoteFederationRetriever != null) {
            federation = remoteFederationRetriever.loadByFederatedTypeId(federatedType, federatedId);

            if (federation == null && StringUtils.isNotBlank(openid)) {
                federation = remoteFederationRetriever.loadByFederatedTypeId(federatedType, openid);
            }
        }

        // With no linked federation the chain continues unauthenticated: no error response, no
        // event, and the context is not cleared.
        if (federation == null) {
            logger.debug("federation is null");
            chain.doFilter(request, response);
            return;
        }

        logger.debug("federation is " + federation.toString());
        // The userId is used as the principal name, or the userNo when the userId is blank.
        String user = federation.getUserId();
        if (StringUtils.isBlank(user)) {
            user = federation.getUserNo();
        }

        // Built without user details; it is only used as the subject of failure events below.
        FederationLoginAuthenticationToken authentication = new FederationLoginAuthenticationToken(
                federatedType,
                federatedId,
                user);

        TokenUser tokenUser = null;

        try {
            String username = null;
            UserDetails userDetails = null;

            // The same blank test as above picks the field, so username always equals user. The
            // prefix tells loadUserByUsername which of the two fields the value came from.
            username = federation.getUserId();
            if (StringUtils.isBlank(username)) {
                username = federation.getUserNo();
                userDetails = userDetailsService.loadUserByUsername("{USERNO}" + username); // federation.userNo
            } else {
                userDetails = userDetailsService.loadUserByUsername("{USERID}" + username); // federation.userId
            }

            // Turned into an exception so that the not-found catch below handles a null result the
            // same way as a thrown one.
            if (userDetails == null) {
                throw new UsernameNotFoundException(String.format("%s not found", username));
            }

            // TokenUser instances are used directly; any other UserDetails is converted.
            if (userDetails instanceof TokenUser) {
                tokenUser = (TokenUser)userDetails;
            } else {
                tokenUser = tokenUserConverter.convertFromUserDetails(userDetails);
            }

            logger.debug("loadUserByUsername, tokenUser is " + JSON.toJSONString(tokenUser));

            // An accountId narrows the user to that account. For accounts [a1, a2] and accountId
            // "a2", tokenUser is rebuilt from a2 with its credentials erased, and its account list
            // becomes [a2]. If no id matches, tokenUser stays as loaded.
            String accountId = request.getParameter("accountId");
            if (accountId != null && !accountId.isEmpty()) {
                logger.debug("accountId is " + accountId);

                for (Account a : tokenUser.getAccounts()) {
                    if (accountId.equals(a.getId())) {
                        tokenUser = tokenUserConverter.convertFromAccountEraseCredentials(a);
                        tokenUser.setAccounts(Arrays.asList(a));
                        break;
                    }
                }
            }

            logger.debug("tokenUser is " + JSON.toJSONString(tokenUser));
        } catch (UsernameNotFoundException notFound) {
            String msg = messageSourceAccessor.getMessage("PasswordlessLoginAuthenticationFilter.userNotFound", "User not found");

            eventPublisher.publishAuthenticationFailure(
                    new UsernameNotFoundException(AuthnFailReason.LOGIN_FAILED.name()),
                    authentication,
                    appId, deviceId);

            SecurityContextHolder.clearContext();

            response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);
            return;
        } catch (AuthenticationException failed) {
            eventPublisher.publishAuthenticationFailure(failed, authentication, appId, deviceId);

            SecurityContextHolder.clearContext();

            response.sendError(HttpStatus.UNAUTHORIZED.value(), failed.getMessage());
            return;
        }

        // Reached when the converter returned null; it is treated exactly like a user that was not
        // found.
        if (tokenUser == null) {
            String msg = messageSourceAccessor.getMessage("PasswordlessLoginAuthenticationFilter.userNotFound", "User not found");

            eventPublisher.publishAuthenticationFailure(
                    new UsernameNotFoundException(AuthnFailReason.LOGIN_FAILED.name()),
                    authentication,
                    appId, deviceId);

            SecurityContextHolder.clearContext();

            response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);
            return;
        }

        // Status is checked only when exactly one account is present, for example after accountId
        // narrowing. With zero or several accounts, or a null list, no check runs.
        try {
            List<Account> accounts = tokenUser.getAccounts();

            if (accounts != null && accounts.size() == 1) {
                accountStatusValidator.validate(accounts.get(0));
            }
        } catch (AuthenticationException failed) {
            // Unlike the earlier failure token, this one carries the loaded tokenUser, so the
            // event names the user whose account failed validation.
            FederationLoginAuthenticationToken authResult = new FederationLoginAuthenticationToken(
                    federatedType,
                    federatedId,
                    user,
                    tokenUser,
                    null);

            eventPublisher.publishAuthenticationFailure(failed, authResult, appId, deviceId);

            SecurityContextHolder.clearContext();

            // The exception message is used as a message key, which is resolved through
            // messageSourceAccessor before it is sent with 401.
            response.sendError(HttpStatus.UNAUTHORIZED.value(), messageSourceAccessor.getMessage(failed.getMessage()));
            return;
        }

        //Success
        FederationLoginAuthenticationToken authResult = new FederationLoginAuthenticationToken(
                federatedType,
                federatedId,
                user,
                tokenUser,
                null,
                tokenUser.getAuthorities());

        // The event is published before the token is placed in the security context.
        eventPublisher.publishAuthenticationSuccess(authResult, appId, deviceId);

        SecurityContextHolder.getContext().setAuthentication(authResult);

        // After success the chain continues, so later filters or the endpoint produce the response
        // with the authentication in place.
        chain.doFilter(request, response);
    }

    /**
     * Used on every success and failure path after the federation lookup, so it must be set before
     * requests arrive.
     */
    public void setEventPublisher(final TokenAuthenticationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Resolves every error text, including the key taken from a validator's exception message.
     */
    public void setMessageSourceAccessor(final MessageSourceAccessor messageSourceAccessor) {
        this.messageSourceAccessor = messageSourceAccessor;
    }

    /**
     * Invoked only when the user ends up with exactly one account.
     */
    public void setAccountStatusValidator(final AccountStatusValidator accountStatusValidator) {
        this.accountStatusValidator = accountStatusValidator;
    }

    public void setRedisStateStore(final StateStore redisStateStore) {
        this.redisStateStore = redisStateStore;
    }

    public void setUserDetailsService(final UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    public void setTokenUserConverter(final TokenUserConverter tokenUserConverter) {
        this.tokenUserConverter = tokenUserConverter;
    }

    public void setRedisFederationRetriever(final FederationRetriever redisFederationRetriever) {
        this.redisFederationRetriever = redisFederationRetriever;
    }

    /**
     * Also performs the second lookup by openid when the lookup by federated id finds nothing.
     */
    public void setRemoteFederationRetriever(final FederationRetriever remoteFederationRetriever) {
        this.remoteFederationRetriever = remoteFederationRetriever;
    }
}
