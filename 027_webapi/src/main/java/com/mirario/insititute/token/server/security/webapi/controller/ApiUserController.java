/*
 * Returns the current principal as JSON for GET /api/user, a path that falls under the
 * authenticated /api chain.
 */
package com.mirario.insititute.token.server.security.webapi.controller;

import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ApiUserController {

  private static final Logger log = LoggerFactory.getLogger(ApiUserController.class);

  @RequestMapping(path = "/api/user", 
      method = RequestMethod.GET, 
      produces = "application/json;charset=UTF-8")
  @ResponseBody
  public TokenUser current(Authentication authentication) {
    log.debug("ApiUserController.current(Authentication) is {}", authentication);
    
    // Spring injects the request's Authentication, which can be null when none is present; that
    // case gets its own exception text.
    if (authentication==null) {
      
      throw new RuntimeException("exception.authentication.is.null");
    }
    if (authentication.isAuthenticated()) {
      // The cast assumes the principal is a TokenUser; any other principal type throws
      // ClassCastException instead of reaching the final throw.
      TokenUser user = (TokenUser) authentication.getPrincipal();
      if (user != null) {
        return user;
      }
    }
    // Reached when the authentication is not authenticated or its principal is null.
    throw new RuntimeException("exception.principal.not.correct");
  }
  
}
