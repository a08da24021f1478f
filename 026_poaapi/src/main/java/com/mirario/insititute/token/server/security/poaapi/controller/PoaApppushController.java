/*
 * Exposes a JSON endpoint that forwards a push message for one user to the online-user service.
 * The caller must name itself in the X-Poa-Client-Name header; otherwise the request is rejected
 * with status 400 before any service call. The path variables and the request body's title,
 * content and callback URL are passed through unchanged. The outcome is returned as a JSON string
 * with a numeric code, a message and either data or error.
 */
package com.mirario.insititute.token.server.security.poaapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.security.domain.online.service.OnlineUserService;
import com.mirario.insititute.token.server.security.poaapi.vo.request.ApppushRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PoaApppushController {

    private static final Logger log = LoggerFactory.getLogger(PoaApppushController.class);

    @Autowired
    private OnlineUserService onlineUserService;

    @RequestMapping(method = RequestMethod.POST, path = "/v1/apppush/{username}/{messageType}", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    public String apppush(@PathVariable(name = "username") String username, 
            @PathVariable(name = "messageType") String messageType, 
            @RequestBody ApppushRequest apppushRequest,
            HttpServletRequest request,
            HttpServletResponse response
            ) {
        
        log.debug("apppush ApppushRequest is {}", apppushRequest);
        
        String appId = null;
        // The header value is only checked for presence here; it is not passed on to the service.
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
        
        
        JSONObject result = new JSONObject();
        
        // Starts at -1 so that, if the service call throws, the reply keeps -1 together with the
        // exception message; only a completed call sets 0 and ok.
        int code = -1;
        String message = null;
        
        try {
            JSONObject data = new JSONObject();
            
            String title = apppushRequest.getTitle();
            String content = apppushRequest.getContent();
            String callbackUrl = apppushRequest.getCallbackUrl();
            
            onlineUserService.processUserApppush(username, title, content, messageType, callbackUrl);
            
            code = 0;
            message = "ok";
            
            // On success data is an empty object, so callers get no payload beyond code and
            // message.
            result.put("data", data);
            
        } catch (Exception e) {
            // Failures are reported in the body only; the HTTP status is left as it was, unlike
            // the missing-header branch.
            e.printStackTrace();
            JSONObject error = new JSONObject();
            error.put("error", e.getMessage());
            message = e.getMessage();
            result.put("error", error);
        }
        result.put("code", code);
        result.put("message", message);
        
        return result.toJSONString();
    }
    
}
