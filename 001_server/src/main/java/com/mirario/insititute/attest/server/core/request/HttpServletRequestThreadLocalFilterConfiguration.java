/*
 * Registers an HttpServletRequestThreadLocalFilter as a Spring Boot servlet filter bean for every
 * URL, with a fixed name and with its order taken from the filter.
 */
package com.mirario.insititute.attest.server.core.request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HttpServletRequestThreadLocalFilterConfiguration {
  private static final Logger log = LoggerFactory.getLogger(HttpServletRequestThreadLocalFilterConfiguration.class);

  @Bean
  public FilterRegistrationBean<HttpServletRequestThreadLocalFilter> httpServletRequestThreadLocalFilter() {
    // This runs once, when Spring creates the bean, not on each request.
    log.debug("-----HttpServletRequestThreadLocalFilter");
    HttpServletRequestThreadLocalFilter httpServletRequestThreadLocalFilter = new HttpServletRequestThreadLocalFilter();
    FilterRegistrationBean<HttpServletRequestThreadLocalFilter> filterBean = new FilterRegistrationBean<>();
    filterBean.setFilter(httpServletRequestThreadLocalFilter);
    filterBean.addUrlPatterns("/*");
    filterBean.setName("httpServletRequestThreadLocalFilter");
    // The order is read from the filter instance, so its place relative to other filters, such as
    // the client-info one, follows both filters' getOrder values.
    filterBean.setOrder(httpServletRequestThreadLocalFilter.getOrder());

    return filterBean;
  }

}
