/*
 * Ends a client's token through two endpoints that read the id token from the X-Id-Token header or
 * the idToken parameter, with the header checked first. GET /jwt/token/logout passes the token to
 * tokenService.expireToken and answers with plain text. POST /logout also requires appId and
 * deviceId, passes them with the token and the parsed request parameters to
 * tokenService.logoutToken, and answers with a JSON envelope. A blank token on either path stops
 * before the token service is called.
 */
package com.mirario.insititute.token.server.security.webapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.security.domain.service.AuthService;
import com.mirario.insititute.token.server.security.domain.service.TokenService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LogoutController {
  
  private static final Logger log = LoggerFactory.getLogger(LogoutController.class);

  @Autowired
  protected AuthService authService;

  @Autowired
  protected TokenService tokenService;
  
  @GetMapping(path = {"/jwt/token/logout"})
  public String expireToken(
      @RequestHeader(name = "X-Id-Token", required = false) String idTokenInHeader,
      @RequestParam(name = "idToken", required = false) String idTokenInQuery,
      HttpServletRequest request, HttpServletResponse response) {
    String idToken = null;
    // A non-blank header wins, and a blank header falls through to the query. For example, header
    // "  " with idToken=abc gives "abc".
    if (idToken==null && StringUtils.isNotBlank(idTokenInHeader)) {
      idToken = idTokenInHeader;
    }
    if (idToken==null && StringUtils.isNotBlank(idTokenInQuery)) {
      idToken = idTokenInQuery;
    }
    if(StringUtils.isBlank(idToken)) {
      log.error("Id-Token 为空.");
      // A missing token is returned as an ordinary response body with the default status, not as
      // an HTTP error.
      return "authorization error";
    }
    
    this.tokenService.expireToken(idToken);

    return "success";
  }
  
  /**
   * The params attribute makes this mapping match only when both appId and deviceId are present;
   * without them this handler is not selected.
   */
  @PostMapping(
      value = "/logout", 
      params = {"appId", "deviceId"}, 
      produces = "application/json;charset=UTF-8")
  public String logout(
      @RequestHeader(name = "X-Id-Token", required = false) String idTokenInHeader,
      @RequestParam(name = "idToken", required = false) String idTokenInQuery,
      @RequestParam(name = "appId", required = true) String appId,
      @RequestParam(name = "deviceId", required = true) String deviceId,
      HttpServletRequest request, HttpServletResponse response) {

    JSONObject result = new JSONObject();
    int code = -1;
    JSONObject data = new JSONObject();
    
    String idToken = null;
    if (idToken==null && StringUtils.isNotBlank(idTokenInHeader)) {
      idToken = idTokenInHeader;
    }
    if (idToken==null && StringUtils.isNotBlank(idTokenInQuery)) {
      idToken = idTokenInQuery;
    }
    if(StringUtils.isBlank(idToken)) {
      log.error("Id-Token 为空.");
      // 10000 signals a missing token and success uses 0, so the initial -1 is never returned.
      code = 10000;
      
      JSONObject error = new JSONObject();
      error.put("error", "Id-Token 为空.");
      
      result.put("code", code);
      result.put("error", error);
      return result.toJSONString();
    }
    
    
    Map<String, String> requestParamters = this.authService.parseRequestParamter(request);

    this.tokenService.logoutToken(appId, deviceId, idToken, requestParamters);
    
    code = 0;
    data.put("message", "logout.success");
    
    result.put("code", code);
    // The success message appears both at the top level and under data.
    result.put("message", "logout.success");
    result.put("data", data);

    return result.toJSONString();
  }
  
}
