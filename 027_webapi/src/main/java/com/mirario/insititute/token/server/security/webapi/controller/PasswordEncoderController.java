/*
 * Exposes the injected Spring PasswordEncoder over two POST endpoints. One hashes a raw password.
 * The other checks a raw password against an encoded one and answers with the text "true" or
 * "false".
 */
package com.mirario.insititute.token.server.security.webapi.controller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PasswordEncoderController {
  @Autowired
  private PasswordEncoder passwordEncoder;

  @PostMapping("/passwordEncoder/encode")
  public String encode(@RequestParam(name = "rawPassword") String rawPassword) {
    return passwordEncoder.encode(rawPassword);
  }

  @PostMapping("/passwordEncoder/matches")
  public String matches(@RequestParam(name = "rawPassword") String rawPassword,
                        @RequestParam(name = "encodedPassword") String encodedPassword) {
    // The boolean from matches is turned into a plain string body rather than JSON.
    return String.valueOf(passwordEncoder.matches(rawPassword, encodedPassword));
  }

}
