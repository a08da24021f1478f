/*
 * Declares the HuaweiID OAuth2 client factory bean from the injected ConfigRetriever, unless a
 * bean named huaweiIDOAuth2ClientFactory already exists.
 */
package com.mirario.insititute.token.server.huaweiid.domain.configure;

import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;
import com.mirario.insititute.token.server.huaweiid.domain.huaweiid.HuaweiIDOAuth2ClientFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("huaweiIdCoreConfigure")
public class HuaweiIDCoreConfigure {
	private static final Logger log = LoggerFactory.getLogger(HuaweiIDCoreConfigure.class);

	@Bean
	@ConditionalOnMissingBean(name = "huaweiIDOAuth2ClientFactory")
	public HuaweiIDOAuth2ClientFactory huaweiIDOAuth2ClientFactory(
			ConfigRetriever casServerSaApiConfigRetriever) {
		// The factory loads its settings itself through its @PostConstruct method, so the bean is
		// ready once Spring has initialized it.
		return new HuaweiIDOAuth2ClientFactory(casServerSaApiConfigRetriever);
	}
}
