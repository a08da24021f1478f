/*
 * Returns the PEM text of the JWT public key from JWTTokenUtil on GET /jwt/publicKey, a path the
 * /jwt chain leaves open to every request.
 */
package com.mirario.insititute.token.server.security.webapi.controller;

import com.mirario.insititute.token.server.security.domain.utils.JWTTokenUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class JWTKeyController {

  @Autowired
  private JWTTokenUtil jwtTokenUtil;
  
  @GetMapping({"/jwt/publicKey"})
  public String publicKey() {

    return this.jwtTokenUtil.getPublicKeyPem();
  }
  
}
