/*
 * Registers a ClientInfoThreadLocalFilter as a Spring Boot servlet filter bean that covers every
 * URL.
 */
package com.mirario.insititute.attest.server.core.request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ClientInfoThreadLocalFilterConfiguration {
  private static final Logger log = LoggerFactory.getLogger(ClientInfoThreadLocalFilterConfiguration.class);

  @Bean
  public FilterRegistrationBean<ClientInfoThreadLocalFilter> clientInfoThreadLocalFilter() {
    log.debug("-----ClientInfoThreadLocalFilter");
    ClientInfoThreadLocalFilter clientInfoThreadLocalFilter = new ClientInfoThreadLocalFilter();
    FilterRegistrationBean<ClientInfoThreadLocalFilter> filterBean = new FilterRegistrationBean<>();
    filterBean.setFilter(clientInfoThreadLocalFilter);
    filterBean.addUrlPatterns("/*");
    filterBean.setName("clientInfoThreadLocalFilter");
    // The chain position comes from the filter instance's own getOrder, so the registration and
    // the filter cannot disagree about order.
    filterBean.setOrder(clientInfoThreadLocalFilter.getOrder());

    return filterBean;
  }

}
