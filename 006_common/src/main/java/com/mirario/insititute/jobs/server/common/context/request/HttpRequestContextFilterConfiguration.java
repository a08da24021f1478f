/*
 * Spring configuration that builds the HttpRequestContextFilter bean and logs at debug level each
 * time the factory method runs; EnableHttpRequestContext pulls it in through @Import.
 */
package com.mirario.insititute.jobs.server.common.context.request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HttpRequestContextFilterConfiguration {
    private static final Logger log = LoggerFactory.getLogger(HttpRequestContextFilterConfiguration.class);

    @Bean
    public HttpRequestContextFilter httpRequestContextFilter() {
    	log.debug("-----HttpRequestContextFilter");
    	
        return new HttpRequestContextFilter();
    }

}
