/*
 * Spring configuration that registers a new ClientInfoThreadLocalFilter on every URL pattern
 * through a FilterRegistrationBean.
 */
package com.mirario.insititute.token.server.core.request;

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
	    // The registration order comes from the filter's own getOrder(), so its place among other
	    // filters, such as HttpServletRequestThreadLocalFilter, is set by the filter class; Spring
	    // runs lower values earlier.
	    filterBean.setOrder(clientInfoThreadLocalFilter.getOrder());
	    
	    return filterBean;
	}

}
