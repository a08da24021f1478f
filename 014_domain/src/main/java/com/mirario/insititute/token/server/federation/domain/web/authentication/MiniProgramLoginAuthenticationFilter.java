/*
 * Authenticates a POST to the mini-program login path by loading a login state saved under the
 * request's nonce and reading the federated user info stored in it. It resolves that info to a
 * local federation record, trying a Redis retriever first and a remote retriever second. It then
 * loads the linked user, optionally narrows it to one account, and checks account status. On
 * success it places the authentication in the SecurityContext before the chain continues.
 * Rejections send a 400 or 401 error and stop the chain, except a missing federation, which lets
 * the request through unauthenticated. Authentication failures and success are reported to the
 * event publisher with the app and device ids.
 */
package com.mirario.insititute.token.server.federation.domain.web.authentication;

import com.alibaba.fastjson.JSON;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.core.state.State;
import com.mirario.insititute.token.server.core.state.StateStore;
import com.mirario.insititute.token.server.federation.domain.entity.Federation;
import com.mirario.insititute.token.server.federation.domain.federated.FederatedUserinfo;
import com.mirario.insititute.token.server.federation.domain.service.FederationRetriever;
import com.mirario.insititute.token.server.security.domain.authentication.MiniProgramLoginAuthenticationToken;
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

//小程序登录filter
//处理：/miniprogram/miniProgramLogin
public class MiniProgramLoginAuthenticationFilter extends GenericFilterBean {

    /**
     * Prefix passed with the nonce to StateStore.loadState to select the stored mini-program login
     * state.
     */
    private final static String MINI_PROGRAM_STATE_KEY_PREFIX = "MINI_PROGRAM_STATE";	

    private TokenAuthenticationEventPublisher eventPublisher;
    private MessageSourceAccessor messageSourceAccessor;
    private AccountStatusValidator accountStatusValidator;

    /**
     * Source of the login state; a nonce with no stored state ends the request with 400.
     */
    private StateStore redisStateStore;
    private UserDetailsService userDetailsService;
    private TokenUserConverter tokenUserConverter;
    /**
     * The Redis retriever is tried first, and the remote retriever below only when the Redis
     * lookup returns null.
     */
    private FederationRetriever redisFederationRetriever;
    private FederationRetriever remoteFederationRetriever;

    /**
     * Decides which requests this filter handles; any request it does not match passes straight
     * down the chain.
     */
    private RequestMatcher requiresAuthenticationRequestMatcher;

    /**
     * The matcher built here is replaced at once by setFilterProcessesUrl, so the given URL, POST
     * only, is what takes effect.
     */
    public MiniProgramLoginAuthenticationFilter(String defaultFilterProcessesUrl) {
        this.requiresAuthenticationRequestMatcher =
                new AntPathRequestMatcher("/miniprogram/miniProgramLogin", "POST");
        this.setFilterProcessesUrl(defaultFilterProcessesUrl);
    }

    /**
     * Only POST requests matching the Ant pattern are handled; a GET to the same path goes down
     * the chain untouched.
     */
    public void setFilterProcessesUrl(String filterProcessesUrl) {
        this.setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher(filterProcessesUrl, "POST"));
    }

    public final void setRequiresAuthenticationRequestMatcher(RequestMatcher requestMatcher) {
        Assert.notNull(requestMatcher, "requestMatcher cannot be null");
        this.requiresAuthenticationRequestMatcher = requestMatcher;
    }
    
    /**
     * Fails bean start-up if a lookup collaborator is missing. eventPublisher,
     * messageSourceAccessor and accountStatusValidator are not checked here and must be set before
     * the first matching request.
     */
    @Override
    public void afterPropertiesSet() throws ServletException {
        super.afterPropertiesSet();

        Assert.notNull(this.redisStateStore, "A StateStore is required");
        Assert.notNull(this.userDetailsService, "A UserDetailsService is required");
        Assert.notNull(this.tokenUserConverter, "An TokenUserConverter is required");
        Assert.notNull(this.redisFederationRetriever, "A RedisFederationRetriever is required");
        Assert.notNull(this.remoteFederationRetriever, "A RemoteFederationRetriever is required");
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        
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

    /**
     * Steps run in a fixed order: nonce, stored state, federated user info, federation record,
     * user, optional account narrowing, account status. Each failing step returns after writing an
     * error, except a missing federation, which continues the chain without setting an
     * authentication.
     */
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {

        // A missing or empty nonce is rejected with 400 before the state store is touched.
        String nonce = request.getParameter("nonce");
        if (null == nonce || nonce.isEmpty()) {
            response.sendError(HttpStatus.BAD_REQUEST.value(), messageSourceAccessor.getMessage("request.parameter.error"));
            return;
        }

        State stateData = this.redisStateStore.loadState(MINI_PROGRAM_STATE_KEY_PREFIX, nonce);
        if (stateData == null) {
            String msg = messageSourceAccessor.getMessage("MiniProgramLoginAuthenticationFilter.state.error.empty", "Bad request");
            response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
            return;
        }

        logger.debug("federatedLogin.stateData is " + JSON.toJSONString(stateData.getStateData()));

        // Non-blank request parameters win over the values saved in the state, and blank ones fall
        // back to the state. Both values are used here only to tag published events.
        String appId = request.getParameter("appId");
        String deviceId = request.getParameter("deviceId");

        if(StringUtils.isBlank(appId)){
            appId = stateData.getString("appId");
        }

        if(StringUtils.isBlank(deviceId)){
            deviceId = stateData.getString("deviceId");
        }

        // A key that is absent and a key present with no value give different error messages, so
        // the two cases can be told apart in the response.
        if (!stateData.containsKey("federatedUserInfo")) {
            String msg = messageSourceAccessor.getMessage("MiniProgramLoginAuthenticationFilter.state.error.userinfo.not.exist", "Bad request");
            response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
            return;
        }

        String federatedUserInfoJSON = stateData.getString("federatedUserInfo");
        if (federatedUserInfoJSON == null) {
            String msg = messageSourceAccessor.getMessage("MiniProgramLoginAuthenticationFilter.state.error.userinfo.is.null", "Bad request");
            response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
            return;
        }

        // The stored text is parsed as a fastjson object and then bound to FederatedUserinfo.
        FederatedUserinfo federatedUserInfo = JSON.parseObject(federatedUserInfoJSON).toJavaObject(FederatedUserinfo.class);
        if (federatedUserInfo == null) {
            String msg = messageSourceAccessor.getMessage("MiniProgramLoginAuthenticationFilter.state.error.userinfo.parsejson.error", "Bad request");
            response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
            return;
        }

        Map<String, Object> externalInfo = federatedUserInfo.getExternalInfo();
        String federatedType = federatedUserInfo.getFederatedType();
        String federatedId = federatedUserInfo.getFederatedId();
        String name = federatedUserInfo.getName();
        String logo = federatedUserInfo.getLogo();

        String wxType = null;
        String openid = null;

        // Both values stay null when externalInfo is null, empty or lacks the key. Present values
        // are converted with String.valueOf whatever their type; for example, a numeric openid
        // becomes its decimal text.
        if (externalInfo != null && !externalInfo.isEmpty()) {
            if (externalInfo.containsKey("wxType")) {
                wxType = String.valueOf(externalInfo.get("wxType"));
            }
            if (externalInfo.containsKey("openid")) {
                openid = String.valueOf(externalInfo.get("openid"));
            }
        }
        

        Federation federation = null;
        if (this.redisFederationRetriever != null) {
            federation = this.redisFederationRetriever.loadByFederatedTypeId(federatedType, federatedId);
        }
        // The openid fallback queries only the remote retriever, and only after its federatedId
        // lookup returns null. A Redis miss, a remote miss and a non-blank openid lead to a third
        // lookup with the openid in place of the federated id.
        if (federation == null && this.remoteFederationRetriever != null) {
            federation = this.remoteFederationRetriever.loadByFederatedTypeId(federatedType, federatedId);

            // 按federatedId查不到时，再通过openid查询
            if (federation == null && StringUtils.isNotBlank(openid)) {
                federation = this.remoteFederationRetriever.loadByFederatedTypeId(federatedType, openid);
            }
        }

        // No linked local account: the request continues unauthenticated and no failure event is
        // published.
        if (federation == null) {
            logger.debug("federation is null");

            chain.doFilter(request, response);
            return;
        }

        logger.debug("federation is " + federation.toString());

        // The user id is preferred, and the user number is used only when the id is blank. The
        // same choice picks the loadUserByUsername prefix below.
        String user = federation.getUserId();
        if (StringUtils.isBlank(user)) {
            user = federation.getUserNo();
        }

        // Unauthenticated token that serves only as the subject of failure events raised while the
        // user is loaded.
        MiniProgramLoginAuthenticationToken authentication = new MiniProgramLoginAuthenticationToken(federatedType, federatedId, user);

        TokenUser tokenUser = null;
        try {
            UserDetails userDetails = null;
            String username = federation.getUserId();
            // The prefix tells the UserDetailsService which field the value holds: {USERNO} with
            // the user number, {USERID} with the user id.
            if (StringUtils.isBlank(username)) {
                username = federation.getUserNo();
                userDetails = userDetailsService.loadUserByUsername("{USERNO}" + username);
            } else {
                userDetails = userDetailsService.loadUserByUsername("{USERID}" + username);
            }

            // A null from the service becomes a UsernameNotFoundException, so it takes the same
            // 401 path as a thrown one.
            if (userDetails == null) {
                throw new UsernameNotFoundException(String.format("%s not found", username));
            }

            // A TokenUser is used as is; any other UserDetails is converted so that accounts and
            // authorities are available below.
            if (userDetails instanceof TokenUser) {
                tokenUser = (TokenUser) userDetails;
            } else {
                tokenUser = tokenUserConverter.convertFromUserDetails(userDetails);
            }

            logger.debug("loadUserByUsername, tokenUser is " + JSON.toJSONString(tokenUser));

            // When accountId matches one of the user's accounts, tokenUser is rebuilt from that
            // account with credentials erased and given a one-element account list. With no match,
            // the loaded user and all its accounts are kept.
            String accountId = request.getParameter("accountId");
            if (accountId != null && !accountId.isEmpty()) {
                logger.debug("accountId is " + accountId);
                // 切换账号，只返回用户自身和给定Id的账号信息
                for (Account a : tokenUser.getAccounts()) {
                    if (accountId.equals(a.getId())) {
                        tokenUser = tokenUserConverter.convertFromAccountEraseCredentials(a);
                        tokenUser.setAccounts(Arrays.asList(new Account[]{a}));
                        break;
                    }
                }
            }

            logger.debug("tokenUser is " + JSON.toJSONString(tokenUser));
        } catch (UsernameNotFoundException notFound) {
            String msg = messageSourceAccessor.getMessage("MiniProgramLoginAuthenticationFilter.userNotFound", "User not found");
            eventPublisher.publishAuthenticationFailure(new UsernameNotFoundException(AuthnFailReason.LOGIN_FAILED.name()), authentication, appId, deviceId);

            SecurityContextHolder.clearContext();
            response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);
            return;
        } catch (AuthenticationException failed) {
            eventPublisher.publishAuthenticationFailure(failed, authentication, appId, deviceId);

            SecurityContextHolder.clearContext();
            response.sendError(HttpStatus.UNAUTHORIZED.value(), failed.getMessage());
            return;
        }

        // Reached when the converter returned null; this is treated exactly like an unknown user.
        if (null == tokenUser) {
            String msg = messageSourceAccessor.getMessage("MiniProgramLoginAuthenticationFilter.userNotFound", "User not found");
            eventPublisher.publishAuthenticationFailure(new UsernameNotFoundException(AuthnFailReason.LOGIN_FAILED.name()), authentication, appId, deviceId);
            SecurityContextHolder.clearContext();
            response.sendError(HttpStatus.UNAUTHORIZED.value(), msg);
            return;
        }

        // 校验账号状态
        try {
            // Status is validated only when exactly one account is attached, as after accountId
            // narrowing. A user with three accounts and no accountId skips the check, and so does
            // an empty or null list.
            List<Account> accounts = tokenUser.getAccounts();
            if (accounts != null && accounts.size() == 1) {
                accountStatusValidator.validate(accounts.get(0));
            }
        } catch (AuthenticationException failed) {
            // This failure token carries the loaded user, so the event records who was rejected.
            // The exception message is resolved as a message key for the 401 text.
            MiniProgramLoginAuthenticationToken authResult = new MiniProgramLoginAuthenticationToken(federatedType, federatedId, user, tokenUser, null);
            eventPublisher.publishAuthenticationFailure(failed, authResult, appId, deviceId);
            SecurityContextHolder.clearContext();
            response.sendError(HttpStatus.UNAUTHORIZED.value(), messageSourceAccessor.getMessage(failed.getMessage()));
            return;
        }

        // The authenticated token carries the user's authorities. It is stored in the context
        // before the chain runs, so downstream filters and handlers see the logged-in user.
        MiniProgramLoginAuthenticationToken authResult = new MiniProgramLoginAuthenticationToken(federatedType, federatedId, user, tokenUser, null, tokenUser.getAuthorities());
        eventPublisher.publishAuthenticationSuccess(authResult, appId, deviceId);

        SecurityContextHolder.getContext().setAuthentication(authResult);
        chain.doFilter(request, response);
    }

    /**
     * Collaborators are supplied only through these setters, and none of the setters checks for
     * null.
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

    public void setRedisStateStore(final StateStore redisStateStore) {
        this.redisStateStore = redisStateStore;
    }

    public void setUserDetailsService(final UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    public void setTokenUserConverter(final TokenUserConverter tokenUserConverter) {
        this.tokenUserConverter = tokenUserConverter;
    }

    public void setRedisFederationRetriever(final FederationRetriever redisFederationRetriever){
        this.redisFederationRetriever = redisFederationRetriever;
    }

    public void setRemoteFederationRetriever(final FederationRetriever remoteFederationRetriever){
        this.remoteFederationRetriever = remoteFederationRetriever;
    }
}
