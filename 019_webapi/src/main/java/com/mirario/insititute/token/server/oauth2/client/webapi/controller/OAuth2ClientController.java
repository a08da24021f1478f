/*
 * Serves a nonce-keyed third-party login flow in three steps, backed by the shared state store.
 * The first endpoint saves the caller's appId, deviceId, redirectUri and state. It then redirects
 * to the named client's authorization URL, or returns that URL as JSON. The callback loads the
 * state by nonce, asks the client's service for user info, adds it to the state and saves again,
 * which yields the nonce that login expects. Login reads the stored info and the user from the
 * security context, then answers with an error code, a multi-account choice or tokens.
 */
package com.mirario.insititute.token.server.oauth2.client.webapi.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.core.exception.DefaultErrorException;
import com.mirario.insititute.token.server.core.state.State;
import com.mirario.insititute.token.server.core.state.StateStore;
import com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.OAuth2ClientFactory;
import com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.OAuth2ClientUserinfo;
import com.mirario.insititute.token.server.security.domain.authentication.OAuth2ClientLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.service.AuthService;
import com.mirario.insititute.token.server.security.domain.service.TokenService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class OAuth2ClientController {

    private static final Logger log = LoggerFactory.getLogger(OAuth2ClientController.class);
    
    public static final String OAUTH2_CLIENT_ENDPOINT         = "/oauth2client/oauth2client";
    public static final String REDIRECT_URI_ENDPOINT     	  = "/oauth2client/oauth2clientRedirectUri";
    public static final String CALLBACK_ENDPOINT  		      = "/oauth2client/oauth2clientCallback";
    public static final String USERINFO_ENDPOINT   		  	  = "/oauth2client/oauth2clientUserInfo";
    /**
     * Must match the path the security configuration gives the login filter, or the filter and
     * this handler see different requests.
     */
    public static final String LOGIN_ENDPOINT     		= "/oauth2client/oauth2clientLogin";
    
    /**
     * Every saveState, loadState and expireState call uses this same prefix, so a nonce issued by
     * one step resolves in the next.
     */
    private static final String OAUTH2_CLIENT_STATE_KEY_PREFIX = "OAUTH2_CLIENT_STATE";

	@Autowired
	private MessageSourceAccessor messageSourceAccessor;

    @Autowired
    private StateStore                           redisStateStore;

	@Autowired
	OAuth2ClientFactory oauth2ClientFactory;
    
    @Autowired
    protected AuthService authService;

    @Autowired
    protected TokenService tokenService;
    
	@RequestMapping(method= {RequestMethod.GET}, path=OAUTH2_CLIENT_ENDPOINT + "/{clientName}")
	public void oauth2client(
			@PathVariable(name = "clientName") final String clientName,
			@RequestParam(name = "appId") String appId, 
			@RequestParam(name = "deviceId") String deviceId, 
			@RequestParam(name = "redirectUri", required = false) String redirectUri,
			@RequestParam(name = "state") String state, 
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		
        // redirectUri may be null here because it is optional. The callback's auto-redirect branch
        // later rejects a blank or missing value.
        State stateData = new State();
        stateData.put("appId", appId);
        stateData.put("deviceId", deviceId);
        stateData.put("redirectUri", redirectUri);
        stateData.put("state", state);
        
        // The key returned by saveState is the nonce. It is passed through the authorization URL
        // and must come back on the callback to find this data.
        String nonce = redisStateStore.saveState(OAUTH2_CLIENT_STATE_KEY_PREFIX, stateData);
        
    	// clientName is looked up directly in the factory's client map. A name with no entry ends
    	// in the error below.
    	OAuth2ClientFactory.OAuth2Client client = oauth2ClientFactory.getClients().get(clientName);

    	if (client != null) {
    		String callbackUri = client.getCallbackUri();

    		// Builds the authorization URL from the client config, the caller's redirectUri and
    		// the nonce. The client's service decides how the nonce is embedded.
    		String url = client.getService().getAuthzUrl(client, redirectUri, nonce);
    		
    		// With auto-redirect the browser goes straight to the provider. Otherwise the caller
    		// gets JSON {code:0, data:{nonce, authorizeUrl, callbackUri, authzInfo?}} and must
    		// open the URL itself.
    		if (client.isAutoRedirect()) {
	    		response.sendRedirect(url);
    		} else {
    			JSONObject result = new JSONObject();
    			JSONObject data = new JSONObject();
    			
    			data.put("nonce", nonce);
    			data.put("authorizeUrl", url);
    			data.put("callbackUri", callbackUri);
    			
    			String authzInfo = client.getService().getAuthzInfo(client, nonce);
    			// authzInfo is added only when the service returns one, so clients must treat the
    			// field as optional.
    			if (authzInfo != null) {
    				data.put("authzInfo", authzInfo);
    			}

    			result.put("code", 0);
    			result.put("data", data);
    			
    			log.debug("result: {}", result.toJSONString());

    			// 返回JSON数据
        		response.setContentType("application/json;charset=UTF-8");
        		response.getWriter().write(result.toJSONString());
    		}
    	} else {
			// The string passed here is a message key, not display text.
			throw new DefaultErrorException(500, "exception.oauth2client.client.invalid");
    	}
        
	}
	
	/**
	 * Copies the incoming query string, unchanged, onto a fixed custom-scheme URI. For example, a
	 * query of code=c1&state=n1 becomes that URI followed by ?code=c1&state=n1. A request with no
	 * query string gets the text null appended.
	 */
	@RequestMapping(method= {RequestMethod.GET,RequestMethod.POST}, path=REDIRECT_URI_ENDPOINT +"/{clientName}")
	public void oauth2clientRedirectUri(
			@PathVariable(name = "clientName") final String clientName,
			HttpServletRequest request, HttpServletResponse response) throws IOException {

		String queryString = request.getQueryString();
		
		String redirect = "superapp://oauth2client?" + queryString;
		
		response.sendRedirect(redirect);

	}
	
	@RequestMapping(method= {RequestMethod.GET,RequestMethod.POST}, path=CALLBACK_ENDPOINT + "/{clientName}")
	public void oauth2clientCallback(
			@PathVariable(name = "clientName") final String clientName,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		// Providers differ in which parameter echoes the value. With ?state=n1 and no nonce
		// parameter, n1 becomes the lookup key.
		String nonce = request.getParameter("nonce");
		if (nonce == null || nonce.isEmpty()) {
			nonce = request.getParameter("state");
		}

		if (nonce == null || nonce.isEmpty()) {
			throw new DefaultErrorException(500, "exception.oauth2client.callback.parameter.error");
		}
		
        State stateData = redisStateStore.loadState(OAUTH2_CLIENT_STATE_KEY_PREFIX, nonce);
        if (stateData == null) {
			throw new DefaultErrorException(500, "exception.oauth2client.callback.state.invalid");
        }
        
        log.debug("oauth2clientCallback.stateData is {}", JSON.toJSONString(stateData.getStateData()));
        
        // This is the caller's original state from the first step, not the nonce. It is sent back
        // to the caller so they can match the response to their request.
        String state = String.valueOf(stateData.get("state"));

    	OAuth2ClientFactory.OAuth2Client client = oauth2ClientFactory.getClients().get(clientName);
    	if (client == null) {
			throw new DefaultErrorException(500, "exception.oauth2client.client.invalid");
    	}
    	
        //获取用户信息
        OAuth2ClientUserinfo oauth2clientUserInfo = 
        		client.getService().getUserinfo(client, request, response);
    	
        if (oauth2clientUserInfo == null) {
			throw new DefaultErrorException(500, "exception.oauth2client.callback.code.invalid, or oauth2clientClient error");
        }
        
        // The user info is stored as a JSON string so login can parse it back with toJavaObject.
        stateData.put("oauth2clientUserInfo", JSONObject.toJSONString(oauth2clientUserInfo));
        // Saving again returns a fresh nonce, and that value, not the incoming one, is what the
        // caller must pass to login.
        nonce = redisStateStore.saveState(OAUTH2_CLIENT_STATE_KEY_PREFIX, stateData);
        
        if (client.isAutoRedirect()) {
        	
	        Object redirectUriValue = stateData.get("redirectUri");
	        if (redirectUriValue == null || String.valueOf(redirectUriValue).trim().isEmpty()) {
	        	throw new DefaultErrorException(500, "state data error, redirectUri is null");
	        }
	        String redirectUri = String.valueOf(redirectUriValue);

	        String url = redirectUri;
	        url += (url.indexOf("?") <= 0 ? "?" : "&");
	        url += "state=" + state;
	        url += "&nonce=" + nonce;
	        
	        response.sendRedirect(url);
	        
        } else {
        	// The non-redirect branch returns the same state and nonce as JSON, with code 0.
        	JSONObject result = new JSONObject();
        	JSONObject data = new JSONObject();
        	
        	data.put("state", state);
        	data.put("nonce", nonce);

			result.put("code", 0);
			result.put("data", data);
			
			log.debug("result: {}", result.toJSONString());

			// 返回JSON数据
    		response.setContentType("application/json;charset=UTF-8");
    		response.getWriter().write(result.toJSONString());
        }
	}
	
	/**
	 * The caller sends the nonce issued by the callback. appId and deviceId are optional and are
	 * passed as given to cid building and token generation.
	 */
	@RequestMapping(method= RequestMethod.POST, path=LOGIN_ENDPOINT, produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String oauth2clientLogin(
			@RequestParam(name = "appId", required = false) 	  String  	 appId, 
			@RequestParam(name = "deviceId", required = false) 	  String  	 deviceId, 
			@RequestParam(name = "nonce")                         String       nonce, 
	        HttpServletRequest  request, 
	        HttpServletResponse response) {
		
		if (nonce == null || nonce.isEmpty()) {
			throw new DefaultErrorException(500, "exception.oauth2client.login.parameter.error");
		}
		
        State stateData = redisStateStore.loadState(OAUTH2_CLIENT_STATE_KEY_PREFIX, nonce);
        
        if (stateData == null) {
			throw new DefaultErrorException(500, "exception.oauth2client.login.state.invalid");
        }
        
        log.debug("oauth2clientLogin.stateData is {}", JSON.toJSONString(stateData.getStateData()));
        
        // A state saved only by the first step has no user info yet. This check rejects a nonce
        // from the first step that is used before the callback.
        if (!stateData.containsKey("oauth2clientUserInfo")) {
			throw new DefaultErrorException(500, "exception.oauth2client.login.state.error");
        }
        
    	String oauth2clientUserInfoJSON = stateData.getString("oauth2clientUserInfo");
    	if (oauth2clientUserInfoJSON == null) {
			throw new DefaultErrorException(500, "state data error, oauth2clientUserInfo is null");
    	}
    	
    	OAuth2ClientUserinfo oauth2clientUserInfo = JSON.parseObject(oauth2clientUserInfoJSON).toJavaObject(OAuth2ClientUserinfo.class);
    	if (oauth2clientUserInfo == null) {
			throw new DefaultErrorException(500, "state data error, oauth2clientUserInfo is null");
    	}
    	
        TokenUser tokenUser = null;
        
        // The user comes only from the security context. It counts only if it is an authenticated
        // OAuth2ClientLoginAuthenticationToken whose principal is a TokenUser; anything else
        // leaves tokenUser null.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof OAuth2ClientLoginAuthenticationToken) {
        	OAuth2ClientLoginAuthenticationToken token = (OAuth2ClientLoginAuthenticationToken) authentication;
            if (token.isAuthenticated() && 
            		token.getPrincipal() instanceof TokenUser) {
            	tokenUser = (TokenUser) token.getPrincipal();
            }
        }
        
        // Code 1001 is returned as normal JSON, not as an exception, and it echoes the nonce. The
        // state is not expired on this path.
        if (tokenUser == null) {
            JSONObject data = new JSONObject();
            data.put("nonce", nonce);
            data.put("message", "oauth2client error, oauth2clientId not bind any user");

            JSONObject result = new JSONObject();
            result.put("code", 1001);
            result.put("data", data);
            
            log.debug("result: {}", result.toJSONString());
            
            // 返回JSON数据
            return result.toJSONString();
        }
        
        // The request parameters used for cid building and token generation come from the stored
        // state, not from this request.
        Map<String,String> requestParamters = authService.getRequestParamter(stateData);
        
        /*
         * 校验多账户
         */
        List<Account> accounts = tokenUser.getAccounts();
        if (accounts == null || accounts.isEmpty()) {
    		throw new DefaultErrorException(500, "username error, username not exist any account");
        }
        
        // With two or more accounts, the reply is code 100000 with a cid and the account list, for
        // the caller to pick one. The state is not expired on this path either.
        if (accounts != null && accounts.size() > 1) {
            String cid = authService.buildCid(appId, deviceId, accounts, requestParamters);

            JSONArray arrAccounts = convertAccounts(accounts);
            
            JSONObject data = new JSONObject();
            data.put("cid", cid);
            data.put("accounts", arrAccounts);

            JSONObject result = new JSONObject();
            result.put("code", 100000);
            result.put("message", messageSourceAccessor.getMessage("multi.account.choose", "select one account from accounts"));
            result.put("data", data);
            
            // 返回JSON数据
            return result.toJSONString();
        }
        
        // Exactly one account exists at this point, so index 0 is that account.
        Account account = accounts.get(0);

        // The state is expired only on this single-account path. It happens before token
        // generation, so a failure there still consumes the nonce.
        redisStateStore.expireState(OAUTH2_CLIENT_STATE_KEY_PREFIX, nonce);

        JSONObject data = new JSONObject();
        // A non-activated account gets code 0 without idToken or refreshToken. The caller must
        // read userNonActivated to tell this case apart.
        if (!account.getUserNonActivated()) {
	        JSONObject token = tokenService.generateToken(appId, deviceId, tokenUser, requestParamters);
	        
	        String idToken = token.getString("idToken");
	        String refreshToken = token.getString("refreshToken");
	        
	        data.put("idToken", idToken);
	        data.put("refreshToken", refreshToken);
        }

        data.put("userNonActivated", account.getUserNonActivated());
        data.put("userNonCompleted", account.getUserNonCompleted());
        // passwordStatus is always 0 in this response.
        data.put("passwordStatus", 0);
        
        // 返回JSON数据
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("data", data);
        
        log.debug("result: {}", result.toJSONString());

        return result.toJSONString();
	
	}
	
	/**
	 * Produces one JSON object per account, in list order, with six fields: id, username, name,
	 * identityTypeName, organizationName and normal.
	 */
	private JSONArray  convertAccounts(List<Account> accounts) {
        JSONArray arrAccounts = new JSONArray();

		for (Account a : accounts) {
			
            JSONObject objAccount = new JSONObject();
            objAccount.put("id",                a.getId());
            objAccount.put("username",          a.getUsername());
            objAccount.put("name",              a.getName());
            objAccount.put("identityTypeName",  a.getIdentityTypeName());
            objAccount.put("organizationName",  a.getOrganizationName());
            objAccount.put("normal",            a.isNormal());
            
            arrAccounts.add(objAccount);
			
		}

		return arrAccounts;
	}

}
