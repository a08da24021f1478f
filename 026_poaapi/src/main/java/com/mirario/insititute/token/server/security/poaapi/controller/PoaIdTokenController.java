/*
 * Issues an ID token for a named account on behalf of a calling client and returns it inside a
 * JSON string. The client identifies itself through the X-Poa-Client-Name header; a missing or
 * blank value yields status 400 and code -1. Otherwise the account is loaded through the user
 * details service and handed, together with the client name, to the token service.
 */
package com.mirario.insititute.token.server.security.poaapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.service.TokenService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PoaIdTokenController {

    private static final Logger log = LoggerFactory.getLogger(PoaIdTokenController.class);

    @Autowired
    private UserDetailsService userDetailsService;
    
    @Autowired
    protected TokenService tokenService;
    
    @RequestMapping(path = "/v1/idtoken/directCreate", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public String directCreate(@RequestParam(name="accountName", required=true) 
            String accountName,
            HttpServletRequest request,
            HttpServletResponse response) {
        
        String appId = null;
        appId = request.getHeader("X-Poa-Client-Name");

        if (appId == null 
                || StringUtils.isBlank(appId)) {
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            
            JSONObject error = new JSONObject();
            error.put("error", HttpStatus.BAD_REQUEST.getReasonPhrase());
            
            JSONObject result = new JSONObject();
            result.put("code", -1);
            result.put("message", "创建失败");
            result.put("error", error);
            
            return result.toJSONString();
        }
        
        TokenUser tokenUser = null;
        
        UserDetails userDetails = userDetailsService.loadUserByUsername(accountName);
        
        // Only a TokenUser is forwarded; any other UserDetails implementation leaves tokenUser
        // null, and that null is what the token service receives.
        if (userDetails instanceof TokenUser) {
            tokenUser = (TokenUser)userDetails;
        }
        
        // The header value is passed as the first argument and the second is always null here; the
        // resulting string is returned without further checks.
        String idToken = tokenService.generateIdTokenSimple(appId,
                null,
                tokenUser);
        
        JSONObject data = new JSONObject();
        data.put("idToken", idToken);
        
        // Success carries code 0 and the token under data.idToken; there is no failure branch
        // after the header check, so exceptions from loading the user or generating the token
        // propagate out of this method.
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("message", "创建成功");
        result.put("data", data);
        
        return result.toJSONString();
    }
}
