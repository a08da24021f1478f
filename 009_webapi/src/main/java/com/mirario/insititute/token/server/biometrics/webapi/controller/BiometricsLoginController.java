/*
 * Serves three POST login endpoints, for touch ID, face ID and fingerprint, that run identical
 * logic on a caller already authenticated by the biometric filter. Each reads the token user from
 * SecurityContextHolder, collects request parameters through AuthService, then branches on the
 * user's account count. With several accounts it returns a cid and the account list under code
 * 100000 so the client can pick one. Otherwise it reports the first account's flags under code 0,
 * adding id and refresh tokens from TokenService when that account is activated. Responses are
 * fastjson objects returned as JSON strings.
 */
package com.mirario.insititute.token.server.biometrics.webapi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.security.domain.authentication.BiometricsLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.service.AuthService;
import com.mirario.insititute.token.server.security.domain.service.TokenService;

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
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class BiometricsLoginController {

    private static final Logger log = LoggerFactory.getLogger(BiometricsLoginController.class);
    
    @Autowired
    private MessageSourceAccessor messageSourceAccessor;
    
    @Autowired
    protected AuthService authService;
    
    @Autowired
    protected TokenService tokenService;
    
    @RequestMapping(method = { RequestMethod.POST }, path = { "/biometrics/touchIdLogin" }, produces = { "application/json;charset=UTF-8" })
    @ResponseBody
    public String touchIdLogin(
            @RequestParam(name = "appId", required = true) String appId, 
            @RequestParam(name = "deviceId", required = true) String deviceId, 
            HttpServletRequest request, 
            HttpServletResponse response
            ) {
        
        // The principal is taken only from an authenticated BiometricsLoginAuthenticationToken
        // whose principal is a TokenUser; any other authentication, including an anonymous one,
        // leaves tokenUser null.
        TokenUser tokenUser = null;
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if( authentication instanceof BiometricsLoginAuthenticationToken ) {
            BiometricsLoginAuthenticationToken token = (BiometricsLoginAuthenticationToken)authentication;
            if(token.isAuthenticated() && (token.getPrincipal() instanceof TokenUser)) {
                tokenUser = (TokenUser)token.getPrincipal();
            }
        }
        
        if(tokenUser==null) {
            // Thrown when no authenticated biometric login is present, so no token is issued for a
            // request the filter did not authenticate.
            throw new UsernameNotFoundException("user not found");
        }

        // Parsed once and used by both branches, either for the cid or for token generation.
        Map<String, String> requestParamters = authService.parseRequestParamter(request);
        
        List<Account> accounts = tokenUser.getAccounts();
        // Two or more accounts mean the client must choose: a user with 3 accounts gets code
        // 100000, a cid built from appId, deviceId, the accounts and the parameters, and the
        // converted account list, with no tokens.
        if(accounts != null && accounts.size() > 1) {
            
            String cid = authService.buildCid(appId, deviceId, accounts, requestParamters);
            JSONArray arrAccounts = authService.convertAccounts(accounts);
            
            JSONObject data = new JSONObject();
            data.put("cid", cid);
            data.put("accounts", arrAccounts);
            
            JSONObject result = new JSONObject();
            result.put("code", 100000);
            // Looks up the multi.account.choose message, falling back to the given English text
            // when the key has no message.
            result.put("message", messageSourceAccessor.getMessage("multi.account.choose", "select one account from accounts"));
            result.put("data", data);
            return result.toJSONString();
            
        } else {
            
            // The first account supplies the activation and completion flags reported to the
            // client.
            Account account = accounts.get(0);
            JSONObject data = new JSONObject();
            
            // Tokens are issued only for an activated account; for example, userNonActivated true
            // yields data without idToken or refreshToken.
            if(!account.getUserNonActivated()) {
                // Only idToken and refreshToken are copied from the generated token object into
                // the response.
                JSONObject token = tokenService.generateToken(appId, deviceId, tokenUser, requestParamters);
                String idToken = token.getString("idToken");
                String refreshToken = token.getString("refreshToken");
                
                data.put("idToken", idToken);
                data.put("refreshToken", refreshToken);
            }
            
            // These flags are reported whether or not tokens were added above.
            data.put("userNonActivated", account.getUserNonActivated());
            data.put("userNonCompleted", account.getUserNonCompleted());
            // Always reported as 0 on this path, whatever the account.
            data.put("passwordStatus", 0);
            
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("data", data);
            
            // Logs only the code, so the tokens do not appear in debug output.
            log.debug("result code: {}", result.get("code"));
            
            return result.toJSONString();
        }
        
    }
    
    /**
     * Same steps and responses as touchIdLogin, differing only in the mapped path; a change to one
     * endpoint's logic has to be repeated in the other two.
     */
    @RequestMapping(method = { RequestMethod.POST }, path = { "/biometrics/faceIdLogin" }, produces = { "application/json;charset=UTF-8" })
    @ResponseBody
    public String faceIdLogin(
            @RequestParam(name = "appId", required = true) String appId, 
            @RequestParam(name = "deviceId", required = true) String deviceId, 
            HttpServletRequest request, 
            HttpServletResponse response
            ) {
        
        TokenUser tokenUser = null;
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if( authentication instanceof BiometricsLoginAuthenticationToken ) {
            BiometricsLoginAuthenticationToken token = (BiometricsLoginAuthenticationToken)authentication;
            if(token.isAuthenticated() && (token.getPrincipal() instanceof TokenUser)) {
                tokenUser = (TokenUser)token.getPrincipal();
            }
        }
        
        if(tokenUser==null) {
            throw new UsernameNotFoundException("user not found");
        }

        Map<String, String> requestParamters = authService.parseRequestParamter(request);
        
        List<Account> accounts = tokenUser.getAccounts();
        // Same threshold as touchIdLogin: more than one account returns the choice list instead of
        // tokens.
        if(accounts != null && accounts.size() > 1) {
            
            String cid = authService.buildCid(appId, deviceId, accounts, requestParamters);
            JSONArray arrAccounts = authService.convertAccounts(accounts);
            
            JSONObject data = new JSONObject();
            data.put("cid", cid);
            data.put("accounts", arrAccounts);
            
            JSONObject result = new JSONObject();
            result.put("code", 100000);
            result.put("message", messageSourceAccessor.getMessage("multi.account.choose", "select one account from accounts"));
            result.put("data", data);
            return result.toJSONString();
            
        } else {
            
            Account account = accounts.get(0);
            JSONObject data = new JSONObject();
            
            if(!account.getUserNonActivated()) {
                JSONObject token = tokenService.generateToken(appId, deviceId, tokenUser, requestParamters);
                String idToken = token.getString("idToken");
                String refreshToken = token.getString("refreshToken");
                
                data.put("idToken", idToken);
                data.put("refreshToken", refreshToken);
            }
            
            data.put("userNonActivated", account.getUserNonActivated());
            data.put("userNonCompleted", account.getUserNonCompleted());
            data.put("passwordStatus", 0);
            
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("data", data);
            
            log.debug("result code: {}", result.get("code"));
            
            return result.toJSONString();
        }
        
    }
    
    /**
     * Third copy of the same flow, for the fingerprint path; branches, codes and response fields
     * match touchIdLogin exactly.
     */
    @RequestMapping(method = { RequestMethod.POST }, path = { "/biometrics/fingerprintLogin" }, produces = { "application/json;charset=UTF-8" })
    @ResponseBody
    public String fingerprintLogin(
            @RequestParam(name = "appId", required = true) String appId, 
            @RequestParam(name = "deviceId", required = true) String deviceId, 
            HttpServletRequest request, 
            HttpServletResponse response
            ) {
        
        TokenUser tokenUser = null;
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if( authentication instanceof BiometricsLoginAuthenticationToken ) {
            BiometricsLoginAuthenticationToken token = (BiometricsLoginAuthenticationToken)authentication;
            if(token.isAuthenticated() && (token.getPrincipal() instanceof TokenUser)) {
                tokenUser = (TokenUser)token.getPrincipal();
            }
        }
        
        if(tokenUser==null) {
            throw new UsernameNotFoundException("user not found");
        }

        // As in the other endpoints, these parameters feed either the cid or token generation.
        Map<String, String> requestParamters = authService.parseRequestParamter(request);
        
        List<Account> accounts = tokenUser.getAccounts();
        if(accounts != null && accounts.size() > 1) {
            
            String cid = authService.buildCid(appId, deviceId, accounts, requestParamters);
            JSONArray arrAccounts = authService.convertAccounts(accounts);
            
            JSONObject data = new JSONObject();
            data.put("cid", cid);
            data.put("accounts", arrAccounts);
            
            JSONObject result = new JSONObject();
            result.put("code", 100000);
            result.put("message", messageSourceAccessor.getMessage("multi.account.choose", "select one account from accounts"));
            result.put("data", data);
            return result.toJSONString();
            
        } else {
            
            Account account = accounts.get(0);
            JSONObject data = new JSONObject();
            
            // As in touchIdLogin, a non-activated account receives its flags but no tokens.
            if(!account.getUserNonActivated()) {
                JSONObject token = tokenService.generateToken(appId, deviceId, tokenUser, requestParamters);
                String idToken = token.getString("idToken");
                String refreshToken = token.getString("refreshToken");
                
                data.put("idToken", idToken);
                data.put("refreshToken", refreshToken);
            }
            
            data.put("userNonActivated", account.getUserNonActivated());
            data.put("userNonCompleted", account.getUserNonCompleted());
            data.put("passwordStatus", 0);
            
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("data", data);
            
            log.debug("result code: {}", result.get("code"));
            
            return result.toJSONString();
        }
        
    }

}
