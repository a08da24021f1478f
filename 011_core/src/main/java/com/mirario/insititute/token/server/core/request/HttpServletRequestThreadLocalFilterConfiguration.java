package com.mirario.insititute.token.server.core.request;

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
	    log.debug("-----HttpServletRequestThreadLocalFilter");

	    HttpServletRequestThreadLocalFilter httpServletRequestThreadLocalFilter = new HttpServletRequestThreadLocalFilter();
		
	    FilterRegistrationBean<HttpServletRequestThreadLocalFilter> filterBean = new FilterRegistrationBean<>();
	    filterBean.setFilter(httpServletRequestThreadLocalFilter);
	    filterBean.addUrlPatterns("/*");
	    filterBean.setName("httpServletRequestThreadLocalFilter");
		// The order is read from the filter itself, not fixed here, so its position relative to
		// ClientInfoThreadLocalFilter is decided by the two filter classes; Spring runs lower
		// values first.
		filterBean.setOrder(httpServletRequestThreadLocalFilter.getOrder());
		
        return filterBean;
	}

}
