package com.mirario.insititute.token.server.security.domain.authx.log.rabbitmq.configuration;

import com.mirario.insititute.token.server.security.domain.authx.log.rabbitmq.producer.AuthxLogRabbitMQProducer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The authx-log producer, on the authx-log broker of AuthxLogRabbitMQConfig; on with the same
 * switch (authx-log.enabled=true).
 */
@ConditionalOnProperty(name = "authx-log.enabled", havingValue = "true", matchIfMissing = false)
@Configuration
public class AuthxLogRabbitMQProducerConfiguration {

	/**
	 * If the property is missing or set to anything but "true", this bean is never created, and
	 * code that injects the producer finds none.
	 */
	@Bean
	public AuthxLogRabbitMQProducer authxLogRabbitMQProducer() {
		return new AuthxLogRabbitMQProducer();
	}

}
