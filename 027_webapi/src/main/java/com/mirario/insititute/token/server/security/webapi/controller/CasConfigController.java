/*
 * Serves the login configuration from CasServerSaApiConfigService on two equivalent GET paths,
 * wrapped in a small JSON envelope.
 */
package com.mirario.insititute.token.server.security.webapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.config.domain.entity.cas.sa.LoginConfig;
import com.mirario.insititute.token.server.config.domain.service.CasServerSaApiConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CasConfigController {

  @Autowired
  private CasServerSaApiConfigService casServerSaApiConfigService;

  @GetMapping({"/login/configs", "/loginConfigs"})
  public JSONObject load() {

    JSONObject resp = new JSONObject();
    LoginConfig loginConfig = casServerSaApiConfigService.loginConfigs();
    // Code 0 marks success, and the LoginConfig object is put unchanged under the data key.
    resp.put("code", 0);
    resp.put("data", loginConfig);
    return resp;
  }
  
}
