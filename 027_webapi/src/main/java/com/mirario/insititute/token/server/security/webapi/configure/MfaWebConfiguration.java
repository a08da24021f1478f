/*
 * Registers a fallback MfaController bean named mfaController, and creates it only when no bean of
 * that name is already defined.
 */
package com.mirario.insititute.token.server.security.webapi.configure;

import com.mirario.insititute.token.server.security.webapi.controller.MfaController;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("mfaWebConfiguration")
public class MfaWebConfiguration {
  
  /**
   * Steps aside when the scanned @Controller("mfaController") is already registered.
   */
  @Bean
  @ConditionalOnMissingBean(name = "mfaController")
  public MfaController mfaController() {
    // The returned object becomes a managed bean, so any @Autowired members of MfaController are
    // still injected.
    return new MfaController();
  }

}
