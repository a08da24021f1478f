/*
 * Two login endpoints that turn an already-authenticated request into tokens. Neither checks the
 * password itself: each reads the SecurityContext, expects an authenticated
 * UsernamePasswordAuthenticationToken whose principal is a TokenUser, and throws
 * UsernameNotFoundException otherwise. Both then pass the parsed request parameters, with appId
 * and deviceId, to TokenService.generateToken. jwtTokenLogin negotiates text or JSON from the
 * Accept header and returns only the id token. passwordLogin always answers in JSON and may
 * instead return a cid and account list when the user has several accounts.
 */
package com.mirario.insititute.token.server.security.webapi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.service.AuthService;
import com.mirario.insititute.token.server.security.domain.service.TokenService;
import com.mirario.institute.license.LicenseControlSwitch;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.InvalidMimeTypeException;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@LicenseControlSwitch(funcs = {"A-02-01"})
public class PasswordLoginController {

  private static final Logger log = LoggerFactory.getLogger(PasswordLoginController.class);

  @Autowired protected AuthService authService;
  @Autowired protected TokenService tokenService;

  @PostMapping(
      value = "/jwt/token/login",
      params = {"username", "password"},
      produces = {"text/plain", "application/json;charset=UTF-8"})
  public String jwtTokenLogin(
      @RequestHeader(name = "accept") String accept,
      @RequestParam(name = "username", required = true) String username,
      @RequestParam(name = "password", required = true) String password,
      @RequestParam(name = "appId", required = true) String appId,
      @RequestParam(name = "deviceId", required = true) String deviceId,
      HttpServletRequest request,
      HttpServletResponse response) {

    List<MediaType> acceptTypes = MediaType.parseMediaTypes(accept);
    MediaType.sortBySpecificityAndQuality(acceptTypes);
    MediaType mediaType = acceptTypes.isEmpty() ? MediaType.ALL : acceptTypes.get(0);
    for (MediaType acceptType : acceptTypes) {
      if (acceptType.isCompatibleWith(MediaType.TEXT_PLAIN)) {
        mediaType = MediaType.TEXT_PLAIN;
        break;
      }
      if (acceptType.isCompatibleWith(MediaType.APPLICATION_JSON)) {
        mediaType = MediaType.APPLICATION_JSON_UTF8;
        break;
      }
    }

    // An unsupported type such as "text/html" survives the loop unchanged. It is still set as the
    // content type here and is only rejected by the final else branch, after a token has been
    // generated.
    response.setContentType(mediaType.toString());

    TokenUser tokenUser = null;
    // The username request parameter appears only in the error message; the identity always comes
    // from the authentication already stored in the context.
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (authentication instanceof UsernamePasswordAuthenticationToken) {
      UsernamePasswordAuthenticationToken token =
          (UsernamePasswordAuthenticationToken) authentication;
      if (token.isAuthenticated() && token.getPrincipal() instanceof TokenUser) {
        tokenUser = (TokenUser) token.getPrincipal();
      }
    }
    if (tokenUser == null) {
      throw new UsernameNotFoundException(String.format("%s not found", username));
    }

    // These extra request parameters are handed to token generation alongside appId and deviceId.
    Map<String, String> requestParamters = authService.parseRequestParamter(request);

    // Generate token
    log.debug("generateToken for tokenUser {}, start  at {}", tokenUser.getUsername(), System.currentTimeMillis());
    JSONObject token =
        tokenService.generateToken(appId, deviceId, tokenUser, requestParamters);
    // Only idToken is read from the generated token object, so this endpoint never returns a
    // refresh token.
    String idToken = token.getString("idToken");
    log.debug("generateToken for tokenUser {}, finish at {}", tokenUser.getUsername(), System.currentTimeMillis());

    if (mediaType.equals(MediaType.TEXT_PLAIN)) {
      return idToken;
    } else if (mediaType.equals(MediaType.APPLICATION_JSON_UTF8)) {
      JSONObject data = new JSONObject();
      data.put("idToken", idToken);

      JSONObject result = new JSONObject();
      // A code of 0 marks success, in contrast to the 100000 used by passwordLogin for account
      // selection.
      result.put("code", 0);
      result.put("data", data);

      return result.toJSONString();
    } else {
      throw new InvalidMimeTypeException(
          mediaType.toString(),
          "not supported, only support \"accept: text/plain\" and \"accept: application/json;charset=UTF-8\".");
    }
  }

  @PostMapping(
      value = "/password/passwordLogin",
      params = {"username", "password", "appId", "deviceId"},
      produces = "application/json;charset=UTF-8")
  public String passwordLogin(
      @RequestParam(name = "appId", required = true) String appId,
      @RequestParam(name = "deviceId", required = true) String deviceId,
      HttpServletRequest request,
      HttpServletResponse response) {

    // This is the same context lookup as in jwtTokenLogin, but without a username parameter, so
    // the error message is generic.
    TokenUser tokenUser = null;
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (authentication instanceof UsernamePasswordAuthenticationToken) {
      UsernamePasswordAuthenticationToken token =
          (UsernamePasswordAuthenticationToken) authentication;
      if (token.isAuthenticated() && token.getPrincipal() instanceof TokenUser) {
        tokenUser = (TokenUser) token.getPrincipal();
      }
    }
    if (tokenUser == null) {
      throw new UsernameNotFoundException("user not found");
    }

    Map<String, String> requestParamters = authService.parseRequestParamter(request);

    List<Account> accounts = tokenUser.getAccounts();
    // 多个帐号需要选择登录的帐号
    if (accounts != null && accounts.size() > 1) {
      // With two or more accounts no login is completed. The authentication is removed and the
      // context cleared, so the request does not stay logged in. The client receives code 100000,
      // a cid built from appId, deviceId, the accounts and the request parameters, and the
      // converted account list to choose from.
      SecurityContextHolder.getContext().setAuthentication(null);
      SecurityContextHolder.clearContext();

      String cid = authService.buildCid(appId, deviceId, accounts, requestParamters);

      JSONArray arrAccounts = authService.convertAccounts(accounts);

      JSONObject data = new JSONObject();
      data.put("cid", cid);
      data.put("accounts", arrAccounts);

      JSONObject result = new JSONObject();
      result.put("code", 100000);
      result.put("message", "select one account from accounts");
      result.put("data", data);

      return result.toJSONString();
    }

    // Code from here on assumes a non-null list with at least one entry. The check above only
    // diverts lists of two or more.
    Account account = accounts.get(0);

    JSONObject data = new JSONObject();

    // 只对已激活用户返回 token
    if (!account.getUserNonActivated()) {
      JSONObject token =
          tokenService.generateToken(appId, deviceId, tokenUser, requestParamters);
      String idToken = token.getString("idToken");
      String refreshToken = token.getString("refreshToken");

      data.put("idToken", idToken);
      data.put("refreshToken", refreshToken);
    }

    // 返回是否 userNonActivated & userNonCompleted & passwordStatus
    data.put("userNonActivated", account.getUserNonActivated());
    data.put("userNonCompleted", account.getUserNonCompleted());
    data.put("passwordStatus", account.getPasswordStatus());

    JSONObject result = new JSONObject();
    result.put("code", 0);
    result.put("data", data);

    return result.toJSONString();
  }
}
