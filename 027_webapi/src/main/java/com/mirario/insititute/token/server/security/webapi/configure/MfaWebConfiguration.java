package com.mirario.insititute.token.server.security.webapi.configure;

import com.mirario.insititute.token.server.security.webapi.controller.MfaController;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The bean name is fixed so it can be referred to as mfaWebConfiguration.
 */
@Configuration("mfaWebConfiguration")
public class MfaWebConfiguration {
  
  @Bean
  public MfaController mfaController() {
    return new MfaController();
  }

}
