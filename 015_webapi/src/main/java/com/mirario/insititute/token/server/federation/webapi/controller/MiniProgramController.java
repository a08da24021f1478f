/*
 * Runs a mini-program federated sign-in over several HTTP steps that share one entry in the state
 * store, kept under MINI_PROGRAM_STATE_KEY_PREFIX and keyed by a nonce. The init step saves the
 * caller's parameters, and the callback step adds the provider's user info as a JSON string. The
 * user-info step then looks up an existing federation binding and either lists the bound accounts
 * or issues a short-lived MFA state for binding. The login step picks an account from an
 * already-authenticated principal, binds it, expires the state and issues tokens. The binding step
 * attaches the federated identity to a user who signed in with a password. Clients must call init,
 * then callback, then userinfo, then login or binding, carrying the nonce returned by callback.
 */
package com.mirario.insititute.token.server.federation.webapi.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.core.exception.DefaultErrorException;
import com.mirario.insititute.token.server.core.state.State;
import com.mirario.insititute.token.server.core.state.StateStore;
import com.mirario.insititute.token.server.federation.domain.entity.Federation;
import com.mirario.insititute.token.server.federation.domain.federated.FederatedClientFactory;
import com.mirario.insititute.token.server.federation.domain.federated.FederatedUserinfo;
import com.mirario.insititute.token.server.federation.domain.service.FederationManager;
import com.mirario.insititute.token.server.federation.domain.service.FederationRetriever;
import com.mirario.insititute.token.server.security.domain.authentication.MiniProgramLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.mfa.state.MfaState;
import com.mirario.insititute.token.server.security.domain.mfa.state.MfaStateStore;
import com.mirario.insititute.token.server.security.domain.service.AuthService;
import com.mirario.insititute.token.server.security.domain.service.TokenService;
import com.mirario.insititute.token.server.security.domain.validator.AccountStatusValidator;
import com.mirario.institute.license.LicenseControlSwitch;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * JSON handlers reply with a numeric code field. It is 0 on success, 1001 when login finds no
 * authenticated mini-program principal, and -1 when login picks no account or binding finds no
 * user. Hard failures are thrown as DefaultErrorException instead of being returned.
 */
@Controller
@LicenseControlSwitch(funcs = "A-02-05")
public class MiniProgramController {
    private static final Logger log = LoggerFactory.getLogger(MiniProgramController.class);
    
    /**
     * Init and callback are mapped with a trailing federatedName segment, which selects the client
     * from federatedClientFactory.getClients(). Userinfo, login and binding take no path variable
     * and rely only on the nonce.
     */
    public static final String INIT_ENDPOINT = "/miniprogram/miniprogramInit";
    public static final String CALLBACK_ENDPOINT = "/miniprogram/miniprogramCallback";
    public static final String USERINFO_ENDPOINT = "/miniprogram/miniprogramUserInfo";
    public static final String LOGIN_ENDPOINT = "/miniprogram/miniprogramLogin";
    public static final String BINDING_ENDPOINT = "/miniprogram/miniprogramBinding";
    /**
     * Every saveState, loadState and expireState call passes this prefix, so all steps read and
     * write the same namespace.
     */
    private static final String MINI_PROGRAM_STATE_KEY_PREFIX = "MINI_PROGRAM_STATE";
    
    @Autowired
    private MessageSourceAccessor messageSourceAccessor;
    
	@Autowired
	private AccountStatusValidator accountStatusValidator;

	/**
	 * Holds each flow's State between requests. Init stores appId, deviceId, redirectUri and state
	 * in it, and the callback adds federatedUserInfo.
	 */
	@Autowired
	private StateStore redisStateStore;
    /**
     * Only used by miniprogramUserinfo, to hand an unbound user a state key for the later
     * bind-and-login path.
     */
    @Autowired
    private MfaStateStore mfaStateStore;
    
    @Autowired
    FederatedClientFactory federatedClientFactory;
    
    @Autowired
    private AccountService accountService;
    @Autowired
    protected AuthService authService;
    @Autowired
    protected TokenService tokenService;
    
    /**
     * Used only by bind(), which writes the federation record.
     */
    @Autowired
    private FederationManager remoteFederationManager;
    /**
     * Userinfo queries redisFederationRetriever first and falls back to this one, including the
     * openid lookup.
     */
    @Autowired
    private FederationRetriever remoteFederationRetriever;
    @Autowired
    private FederationRetriever redisFederationRetriever;
    
	/**
	 * 微信小程序第一步：初始化
	 */
	@RequestMapping(method = {RequestMethod.GET}, path = {INIT_ENDPOINT+"/{federatedName}"})
	public void miniprogramInit(
			@PathVariable(name = "federatedName") final String federatedName,
			@RequestParam(name = "appId") String appId,
			@RequestParam(name = "deviceId") String deviceId,
			@RequestParam(name = "redirectUri", required = false) String redirectUri,
			@RequestParam(name = "state") String state,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
	    
		// redirectUri is optional and may be stored as null. The callback rejects a blank one only
		// when the client auto-redirects.
		State stateData = new State();
		stateData.put("appId", appId);
		stateData.put("deviceId", deviceId);
		stateData.put("redirectUri", redirectUri);
		stateData.put("state", state);

		// The key returned here becomes the nonce. It is passed to the provider and handed back to
		// the caller so the callback can find this State.
		String nonce = redisStateStore.saveState(MINI_PROGRAM_STATE_KEY_PREFIX, stateData);

		// An unknown federatedName leaves client null. The state is already saved at that point,
		// but nothing is written to the response.
		FederatedClientFactory.FederatedClient client = federatedClientFactory.getClients().get(federatedName);
		/* 配置的完整调用入口地址，如：https://demo.example/federation/callback/wechat */
		String callbackUri = client != null ? client.getCallbackUri() : null;

		if (client != null) {
            // Auto-redirect clients send the browser straight to the provider's authorization URL,
            // built from the callback URI and the nonce. Other clients get JSON so the
            // mini-program can start authorization itself.
            if (client.isAutoRedirect()) {
                String url = client.getService().getAuthzUrl(client, callbackUri, nonce);

                response.sendRedirect(url);
            } else {
                JSONObject result = new JSONObject();
                JSONObject data = new JSONObject();

                data.put("nonce", nonce);
                data.put("callbackUri", callbackUri);
                
                // authzInfo is added only when the service returns one, so the data object may
                // lack that key.
                String authzInfo = client.getService().getAuthzInfo(client, nonce);
                if (authzInfo != null) {
                    //认证信息
                    data.put("authzInfo", authzInfo);
                }
                
                // Example body:
                // {"code":0,"data":{"nonce":"n1","callbackUri":"…","authzInfo":"…"}}.
                result.put("code", 0);
                result.put("data", data);

                log.debug("result: {}", result.toJSONString());

                // The handler returns void and has no @ResponseBody, so the content type and body
                // are written by hand.
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write(result.toJSONString());
            }
        }
	}
    
	/**
	 * 微信小程序第二步：处理回调请求，根据code读取OpenId和userInfo，并完成重定向回小程序指定地址
	 */
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, path = {CALLBACK_ENDPOINT+"/{federatedName}"})
	public void miniprogramCallback(
			@PathVariable(name = "federatedName") final String federatedName,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
	    
		// The key is accepted either as a nonce parameter or, when that is absent or empty, as a
		// state parameter. The init step handed the nonce to the provider's authorization URL.
		String nonce = request.getParameter("nonce");
		if (nonce == null || nonce.isEmpty()) {
		    nonce = request.getParameter("state");
		}
		
		if (nonce != null && !nonce.isEmpty()) {
			// A key that was never saved, or is no longer present, yields null and ends the flow
			// with a 500.
			State stateData = redisStateStore.loadState(MINI_PROGRAM_STATE_KEY_PREFIX, nonce);
			if (stateData == null) {
				throw new DefaultErrorException(500, "exception.miniprogram.callback.state.invalid");
			}
			log.debug("miniprogramCallback.stateData is {}", JSON.toJSONString(stateData.getStateData()));
	        
			// federatedName must name a configured client here, because the client is dereferenced
			// without a null check.
			FederatedClientFactory.FederatedClient client = federatedClientFactory.getClients().get(federatedName);
	        // The client's service reads the provider's response from the request and returns null
	        // when it cannot resolve a user.
	        FederatedUserinfo federatedUserInfo = client.getService().getUserinfo(client, request, response);
	        if (federatedUserInfo == null) {
				throw new DefaultErrorException(500, "exception.miniprogram.callback.code.invalid, or federatedClient error");
	        }

	        // The user info is stored as a JSON string, which userinfo, login and binding parse
	        // back with JSON.parseObject.
	        stateData.put("federatedUserInfo", JSONObject.toJSONString(federatedUserInfo));

	        // The key returned by this save replaces the incoming nonce. Only this new key, sent
	        // back to the caller below, is valid for the later steps.
	        nonce = redisStateStore.saveState(MINI_PROGRAM_STATE_KEY_PREFIX, stateData);

			// String.valueOf turns a missing state value into the text "null", which is then sent
			// back as is.
			String state = String.valueOf(stateData.get("state"));
			
			if (client.isAutoRedirect()) {
				Object redirectUriValue = stateData.get("redirectUri");
				if (redirectUriValue == null || StringUtils.isBlank(String.valueOf(redirectUriValue))) {
					throw new DefaultErrorException(500, "state data error, redirectUri is null");
				}
				String redirectUri = String.valueOf(redirectUriValue);
	
				String url = redirectUri;
				// A '?' after index 0 switches to '&'. For example, "/page" becomes
				// "/page?state=s1&nonce=n1", and "/page?x=1" becomes
				// "/page?x=1&state=s1&nonce=n1". The values are appended without URL encoding.
				url += (url.indexOf("?") > 0 ? "&" : "?");
				url += "state=" + state; 
				url += "&nonce=" + nonce;
				
				response.sendRedirect(url);
			} else {
				// Without auto-redirect, the caller receives state and the new nonce as JSON and
				// must pass that nonce to the user-info step.
				JSONObject result = new JSONObject();
				JSONObject data = new JSONObject();
				
				data.put("state", state);
				data.put("nonce", nonce);

				result.put("code", 0);
				result.put("data", data);

				log.debug("result: {}", result.toJSONString());
				
				response.setContentType("application/json;charset=UTF-8");
				response.getWriter().write(result.toJSONString());
			}
		} else {
			// Reached when neither nonce nor state was supplied.
			throw new DefaultErrorException(500, "exception.miniprogram.callback.parameter.error");
		}
	}
	
	/**
	 * 微信小程序第三步：根据nonce获取微信的用户信息，如果已经完成绑定，则返回账户列表
	 */
    @RequestMapping(method = {RequestMethod.GET}, path = {USERINFO_ENDPOINT}, produces = "application/json;charset=UTF-8")
    @ResponseBody
	public String miniprogramUserinfo(
	        @RequestParam(name = "nonce") String nonce,        
			HttpServletRequest request, HttpServletResponse response) {
    
        // The nonce must be the one returned by the callback. A key from init alone has no
        // federatedUserInfo and fails the check below.
        State stateData = redisStateStore.loadState(MINI_PROGRAM_STATE_KEY_PREFIX, nonce);
        if (stateData == null) {
            throw new DefaultErrorException(500, "exception.miniprogram.userinfo.state.invalid");
        }
        
        log.debug("miniprogramUserinfo.stateData is {}", JSON.toJSONString(stateData.getStateData()));
        
        if ( !stateData.containsKey("federatedUserInfo")) {
            throw new DefaultErrorException(500, "exception.miniprogram.userinfo.state.error");
        }

        String federatedUserInfoJSON = stateData.getString("federatedUserInfo");
        if (federatedUserInfoJSON == null) {
            throw new DefaultErrorException(500, "exception.miniprogram.userinfo.state.data.error, federatedUserInfo is null");
        }
        
        // Rebuilds the FederatedUserinfo that the callback serialized into the state.
        FederatedUserinfo federatedUserInfo = JSON.parseObject(federatedUserInfoJSON).toJavaObject(FederatedUserinfo.class);
        if (federatedUserInfo == null) {
            throw new DefaultErrorException(500, "exception.miniprogram.userinfo.state.data.error, federatedUserInfo is null");
        }
        
        Federation federation = null;
        
        Map<String, Object> externalInfo = federatedUserInfo.getExternalInfo();
        
        String federatedType = federatedUserInfo.getFederatedType();
        String federatedId = federatedUserInfo.getFederatedId();
        String name = federatedUserInfo.getName();
        String logo = federatedUserInfo.getLogo();
        String openid = null;
        
        // The openid is taken from externalInfo only as a fallback key for the remote binding
        // lookup.
        if (externalInfo != null) {
            if (externalInfo.containsKey("openid")) {
                openid = String.valueOf(externalInfo.get("openid"));
            }
        }
        
        //在本地检索federation
        if (redisFederationRetriever != null) {
            // Lookup order is the Redis retriever by (type, federatedId), then the remote
            // retriever by the same pair, then the remote retriever by (type, openid). A Redis hit
            // skips both remote calls.
            federation = redisFederationRetriever.loadByFederatedTypeId(federatedType, federatedId);
        }
        
        //或者 在远程检索federation
        if (federation == null && remoteFederationRetriever != null) {
            federation = remoteFederationRetriever.loadByFederatedTypeId(federatedType, federatedId);
          //当未检索到绑定关系时，通过openid检索绑定关系
            if (federation == null && StringUtils.isNotBlank(openid)) {
                federation  = remoteFederationRetriever.loadByFederatedTypeId(federatedType, openid);
            }
        }
        
        //federatedUserInfo
        JSONObject objFederatedUserInfo = new JSONObject();
        objFederatedUserInfo.put("name", name);
        objFederatedUserInfo.put("logo", logo);
        if (externalInfo != null) {
            objFederatedUserInfo.put("externalInfo", externalInfo);
        }

        JSONObject data = new JSONObject();
        data.put("nonce", nonce);
        data.put("federatedUserInfo", objFederatedUserInfo);
        
        boolean federatedBindStatus = false;
        // A binding alone is not enough. If it resolves to no accounts, federatedBindStatus is
        // reset to false and the caller is treated as unbound.
        if (federation != null) {
            federatedBindStatus = true;
            
            List<Account> accounts = null;
            
            // userNo takes precedence, and userId is used only when userNo is blank.
            String userNo = federation.getUserNo();
            if (StringUtils.isNotBlank(userNo)) {
                accounts = accountService.loadAccountsByUserNo(userNo);
            } else {
                String userId = federation.getUserId();
                accounts = accountService.loadAccountsByUserId(userId);
            }
            
            if (accounts != null && !accounts.isEmpty()) {
                JSONArray arrAccounts = authService.convertAccounts(accounts);
                
                log.debug("accounts: {}", arrAccounts.toJSONString());
                
                data.put("accounts", arrAccounts);
            } else {
                federatedBindStatus = false;
            }
        }
        data.put("federatedBindStatus", federatedBindStatus);
        
        boolean need = false;
        
        // Unbound callers get an MfaState with mfaNeeded false and usernameEncrypt set to the
        // marker "BIND_LOGIN". The state is created with a lifetime argument of 180 (3 * 60L), and
        // its key is returned as "state" with need always false.
        if (!federatedBindStatus) {
            MfaState mfaStateData = new MfaState();

            mfaStateData.setMfaNeeded(false);
            mfaStateData.setUsernameEncrypt("BIND_LOGIN");

            String mfaStateKey = mfaStateStore.createState(mfaStateData, 3 * 60L);

            data.put("state", mfaStateKey);
            data.put("need", need);
        }
        
        JSONObject result = new JSONObject();
        
        result.put("code", 0);
        result.put("data", data);
        
        log.debug("result: {}", result.toJSONString());
        
        // Example for a bound user:
        // {"code":0,"data":{"nonce":"n1","federatedUserInfo":{…},"federatedBindStatus":true,"accounts":[…]}}.
        return result.toJSONString();
    }
    
	/**
	 * 微信小程序第四步：处理登录提交，如果已经完成绑定，则返回idToken和refreshToken
	 */
    @RequestMapping(method = {RequestMethod.POST}, path = {LOGIN_ENDPOINT}, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String miniprogramLogin(
            @RequestParam(name = "nonce") String nonce,
            @RequestParam(name = "accountId", required=false) String accountId,
            HttpServletRequest request, HttpServletResponse response) {
    
        // The parameter is required, but an empty string would still pass the binding, so it is
        // rejected explicitly.
        if (nonce == null || nonce.isEmpty()) {
            throw new DefaultErrorException(500, "exception.miniprogram.login.parameter.error");
        }
        
        // Same nonce as userinfo. The state stays readable until a successful login expires it
        // below.
        State stateData = redisStateStore.loadState(MINI_PROGRAM_STATE_KEY_PREFIX, nonce);
        if (stateData == null) {
            throw new DefaultErrorException(500, "exception.miniprogram.login.state.invalid");
        }
        
        log.debug("miniprogramLogin.stateData is {}", JSON.toJSONString(stateData.getStateData()));
        
        if ( !stateData.containsKey("federatedUserInfo")) {
            throw new DefaultErrorException(500, "exception.miniprogram.login.state.error");
        }
    
        String federatedUserInfoJSON = stateData.getString("federatedUserInfo");
        if (federatedUserInfoJSON == null) {
            throw new DefaultErrorException(500, "exception.miniprogram.login.state.data.error, federatedUserInfo is null");
        }
        
        FederatedUserinfo federatedUserInfo = JSON.parseObject(federatedUserInfoJSON).toJavaObject(FederatedUserinfo.class);
        if (federatedUserInfo == null) {
            throw new DefaultErrorException(500, "exception.miniprogram.login.state.data.error, federatedUserInfo is null");
        }

        //登陆
        TokenUser tokenUser = null;
        
        // The handler does no authentication itself. It only reads the security context and
        // requires an authenticated MiniProgramLoginAuthenticationToken whose principal is a
        // TokenUser.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof MiniProgramLoginAuthenticationToken) {
            MiniProgramLoginAuthenticationToken token = (MiniProgramLoginAuthenticationToken) authentication;
            if (token.isAuthenticated() && token.getPrincipal() instanceof TokenUser) {
                tokenUser = (TokenUser) token.getPrincipal();
            }
        }
        
        // Without such a principal, code 1001 is returned with the nonce, so the caller can go on
        // to bind the identity.
        if (tokenUser == null) {
            JSONObject data = new JSONObject();

            data.put("nonce", nonce);
            data.put("message", "federation error, federatedId not bind any user");

            JSONObject result = new JSONObject();

            result.put("code", 1001);
            result.put("data", data);

            log.debug("result: {}", result.toJSONString());

            return result.toJSONString();
        }
        log.debug("tokenUser is "+JSON.toJSONString(tokenUser));
        
        Account account = null;
        
        //账户选择
        List<Account> accounts = tokenUser.getAccounts();
        // An authenticated user with no accounts is a hard error, not a client-facing code.
        if (accounts == null || accounts.isEmpty()) {
            throw new DefaultErrorException(500, "userNo error, userNo not exist any account");
        }
        
        // Account choice works as follows. A single account is used directly. With several
        // accounts and an accountId, the match by id is used, and no match falls through to the -1
        // reply. With several accounts and no accountId, the list is returned with code 0 and no
        // tokens, and the state is left unexpired so the caller can retry with an accountId.
        if (accounts.size() == 1) {
            account = accounts.get(0);
        } else if (accountId != null && !accountId.isEmpty()) {
            for (Account act : accounts) {
                if (accountId.equals(act.getId())) {
                    account = act;
                    break;
                }
            }
        } else {
            JSONArray arrAccounts = authService.convertAccounts(accounts);
            
            JSONObject data = new JSONObject();
            data.put("nonce", nonce);
            data.put("accounts", arrAccounts);

            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("data", data);

            log.debug("result: {}", result.toJSONString());

            return result.toJSONString();
        }
        
        if (account != null) {
            try {
                // The validator's AuthenticationException message is resolved as a message key and
                // reported with HTTP 401.
                accountStatusValidator.validate(account);
            } catch (AuthenticationException failed) {
                throw new DefaultErrorException(HttpStatus.UNAUTHORIZED.value(), messageSourceAccessor.getMessage(failed.getMessage()));
            }
            
            Map<String, Object> externalInfo = federatedUserInfo.getExternalInfo();
            
            String federatedType = federatedUserInfo.getFederatedType();
            String federatedId = federatedUserInfo.getFederatedId();
            String name = federatedUserInfo.getName();
            String logo = federatedUserInfo.getLogo();
            
            String wxType = null;
            String openid = null;

            // wxType and openid are optional extras from the provider and are forwarded to the
            // bind call only when present.
            if (externalInfo != null && !externalInfo.isEmpty()) {
                if (externalInfo.containsKey("wxType")) {
                    wxType = String.valueOf(externalInfo.get("wxType"));
                }
                if (externalInfo.containsKey("openid")) {
                    openid = String.valueOf(externalInfo.get("openid"));
                }
            }
            
            String userNo = account.getUserNo();
            
            // The binding is written on every successful login, including when one already
            // existed.
            bind(userNo, federatedType, federatedId, name, logo, wxType, openid);
            
            String appId = stateData.getString("appId");
            String deviceId = stateData.getString("deviceId");
            // Token request parameters are derived from the stored State, so they reflect what the
            // caller sent at init.
            Map<String, String> requestParamters = authService.getRequestParamter(stateData);
            
            // The state is expired before tokens are issued, which makes the nonce single-use for
            // login. Any later step with it fails with state.invalid.
            redisStateStore.expireState(MINI_PROGRAM_STATE_KEY_PREFIX, nonce);

            JSONObject data = new JSONObject();
            
            // Accounts that are not activated get no idToken or refreshToken, only the status
            // flags below.
            if (!account.getUserNonActivated()) {
                JSONObject token = tokenService.generateToken(appId, deviceId, tokenUser, requestParamters);
                
                String idToken = token.getString("idToken");
                String refreshToken = token.getString("refreshToken");
                
                data.put("idToken", idToken);
                data.put("refreshToken", refreshToken);
            }
            
            data.put("userNonActivated", account.getUserNonActivated());
            data.put("userNonCompleted", account.getUserNonCompleted());
            // passwordStatus is always reported as 0 for federated logins.
            data.put("passwordStatus", 0);
            
            JSONObject result = new JSONObject();
            
            result.put("code", 0);
            result.put("data", data);
            
            log.debug("result: {}", result.toJSONString());
            
            return result.toJSONString();
        } else {
            // Reached only when several accounts exist and accountId matched none of them.
            JSONObject error = new JSONObject();
            error.put("message", "federated login error");
            
            JSONObject result = new JSONObject();
            
            result.put("code", -1);
            result.put("error", error);

            log.debug("result: {}", result.toJSONString());
            
            return result.toJSONString();
        }
        
    }
    
    /**
     * 微信小程序绑定过程，通过state获取绑定信息进行绑定
     */
    @RequestMapping(method = {RequestMethod.POST}, path = {BINDING_ENDPOINT}, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String miniprogramBinding(
            @RequestParam(name = "nonce") String nonce, 
            HttpServletRequest request, HttpServletResponse response) {
        
        TokenUser tokenUser = null;
        
        // Binding requires a user authenticated with a UsernamePasswordAuthenticationToken whose
        // principal is a TokenUser. Any other authentication ends in a RuntimeException.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof UsernamePasswordAuthenticationToken) {
            UsernamePasswordAuthenticationToken token = (UsernamePasswordAuthenticationToken) authentication;
            if (token.isAuthenticated() && token.getPrincipal() instanceof TokenUser) {
                tokenUser = (TokenUser) token.getPrincipal();
            }
        }
        
        if (tokenUser == null) {
            throw new RuntimeException("Authentication is error.");
        }
        
        // The nonce must come from the callback step, because the federatedUserInfo check below
        // rejects an init-only state.
        State stateData = redisStateStore.loadState(MINI_PROGRAM_STATE_KEY_PREFIX, nonce);
        if (stateData == null) {
            throw new DefaultErrorException(500, "exception.miniprogram.binding.state.invalid");
        }
        
        log.debug("miniprogramBinding.stateData is {}", JSON.toJSONString(stateData.getStateData()));
        
        // Unlike userinfo and login, this also rejects a key that is present but mapped to null.
        if (!stateData.containsKey("federatedUserInfo") || stateData.get("federatedUserInfo") == null) {
            throw new DefaultErrorException(500, "exception.miniprogram.binding.state.error");
        }
        
        String federatedUserInfoJSON = stateData.getString("federatedUserInfo");
        if (federatedUserInfoJSON == null) {
            throw new DefaultErrorException(500, "exception.miniprogram.binding.state.data.error, federatedUserInfo is null");
        }
        
        FederatedUserinfo federatedUserInfo = JSON.parseObject(federatedUserInfoJSON).toJavaObject(FederatedUserinfo.class);
        if (federatedUserInfo == null) {
            throw new DefaultErrorException(500, "exception.miniprogram.binding.state.data.error, federatedUserInfo is null");
        }
    
        String userNo = null;
        if (tokenUser != null) {
            // userNo comes from the principal's attributes when present and is cast to String.
            // Otherwise the account is loaded by username, and a missing account leaves userNo
            // null.
            if (tokenUser.getAttributes().containsKey("userNo")) {
                userNo = (String) tokenUser.getAttributes().get("userNo");
            } else {
                String username = tokenUser.getUsername();
                Account account = accountService.loadAccountByUsername(username);
                if (account != null) {
                    userNo = account.getUserNo();
                }
            }
        }
        
        // An unresolved user produces code -1 instead of an exception.
        if (userNo == null) {
            JSONObject error = new JSONObject();
            error.put("message", "user not exist");
            
            JSONObject result = new JSONObject();
            
            result.put("code", -1);
            result.put("error", error);

            log.debug("result: {}", result.toJSONString());
            
            return result.toJSONString();
        }
        
        Map<String, Object> externalInfo = federatedUserInfo.getExternalInfo();
        String federatedType = federatedUserInfo.getFederatedType();
        String federatedId = federatedUserInfo.getFederatedId();
        String name = federatedUserInfo.getName();
        String logo = federatedUserInfo.getLogo();
        String wxType = null;
        String openid = null;
        
        if (externalInfo != null && !externalInfo.isEmpty()) {
            if (externalInfo.containsKey("wxType")) {
                wxType = String.valueOf(externalInfo.get("wxType"));
            }
            if (externalInfo.containsKey("openid")) {
                openid = String.valueOf(externalInfo.get("openid"));
            }
        }
        
        // The state is not expired after binding, so the same nonce can still be used with
        // miniprogramLogin.
        bind(userNo, federatedType, federatedId, name, logo, wxType, openid);
    
        JSONObject data = new JSONObject();
        data.put("nonce", nonce);
        data.put("success", true);
    
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("data", data);
    
        log.debug("result: {}", result.toJSONString());
    
        return result.toJSONString();
    }
    
    /**
     * Builds the record from the federated identity. The display name is stored as federatedInfo
     * and the logo as federatedLogo, and no userId is set. wxType and openid go to the manager as
     * separate arguments, and either may be null.
     */
    private void bind(String userNo, String federatedType, String federatedId, String name, String logo, String wxType, String openid) {
        Federation federation = new Federation();
        federation.setUserNo(userNo);
        federation.setFederatedType(federatedType);
        federation.setFederatedId(federatedId);
        federation.setFederatedInfo(name);
        federation.setFederatedLogo(logo);
        
        remoteFederationManager.bind(federation, wxType, openid);
    }

}
