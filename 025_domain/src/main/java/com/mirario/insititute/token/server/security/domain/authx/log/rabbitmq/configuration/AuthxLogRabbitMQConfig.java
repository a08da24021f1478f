/*
 * Builds a dedicated RabbitMQ connection factory, RabbitTemplate and RabbitAdmin for
 * authentication logs, separate from any other broker setup. The template and admin pick up this
 * factory by qualifier, so Spring creates the factory first. All connection and publishing options
 * come from authx-log.rabbitmq.* properties.
 */
package com.mirario.insititute.token.server.security.domain.authx.log.rabbitmq.configuration;

import com.rabbitmq.client.Channel;

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Nothing here is created unless the Rabbit client classes are on the classpath and
 * authx-log.enabled is "true"; a missing property counts as off.
 */
@ConditionalOnClass({RabbitTemplate.class, Channel.class})
@ConditionalOnProperty(
	name = "authx-log.enabled",
	havingValue = "true",
	matchIfMissing = false
)
@Configuration
public class AuthxLogRabbitMQConfig {
	
	// Host, username and password default to empty strings, the virtual host to "/" and the
	// connection timeout to 1500 milliseconds.
	@Bean(name = "authxLogConnectionFactory")
	public CachingConnectionFactory authxLogConnectionFactory(
		@Value("${authx-log.rabbitmq.host:}") String host,
		@Value("${authx-log.rabbitmq.port:}") int port,
		@Value("${authx-log.rabbitmq.username:}") String username,
		@Value("${authx-log.rabbitmq.password:}") String password,
		@Value("${authx-log.rabbitmq.virtual-host:/}") String virtualHost,
		@Value("${authx-log.rabbitmq.connection-timeout:1500}") int connectionTimeout,
		@Value("${authx-log.rabbitmq.publisher-confirms:false}") Boolean publisherConfirms,
		@Value("${authx-log.rabbitmq.publisher-returns:false}") Boolean publisherReturns
	) {
		CachingConnectionFactory connectionFactory = new CachingConnectionFactory();

		connectionFactory.setHost(host);
		connectionFactory.setPort(port);
		connectionFactory.setUsername(username);
		connectionFactory.setPassword(password);
		connectionFactory.setVirtualHost(virtualHost);

		connectionFactory.setConnectionTimeout(connectionTimeout);
		
		// Confirms and returns must be enabled here for the template callbacks below to receive
		// any broker acknowledgements or returned messages.
		connectionFactory.setPublisherConfirms(publisherConfirms);
		connectionFactory.setPublisherReturns(publisherReturns);

		return connectionFactory;
	}
	
	@Bean(name = "authxLogRabbitTemplate")
	public RabbitTemplate authxLogRabbitTemplate(
		@Qualifier("authxLogConnectionFactory") ConnectionFactory connectionFactory,
		@Value("${authx-log.rabbitmq.template.mandatory:false}") Boolean mandatory
	) {
		RabbitTemplate authxLogRabbitTemplate = new RabbitTemplate(connectionFactory);
		
		// With mandatory true, the broker hands unroutable messages back to the return callback
		// instead of dropping them, but only if publisher-returns is on.
		authxLogRabbitTemplate.setMandatory(mandatory);
		
		// Both callbacks have empty bodies, so acknowledgements and returned messages arrive
		// without further handling.
		authxLogRabbitTemplate.setConfirmCallback((correlationData, ack, cause) -> {
			
		});
		authxLogRabbitTemplate.setReturnCallback((message, code, cause, exchange, routingKey) -> {
			
		});
		
		return authxLogRabbitTemplate;
	}
	
	@Bean(name = "authxLogRabbitAdmin")
	public RabbitAdmin authxLogRabbitAdmin(
		@Qualifier("authxLogConnectionFactory") ConnectionFactory connectionFactory
	) {
		RabbitAdmin rabbitAdmin =  new RabbitAdmin(connectionFactory);
		// With auto-startup on, the admin declares the context's queue, exchange and binding beans
		// through this factory when it opens a connection.
		rabbitAdmin.setAutoStartup(true);
		return rabbitAdmin;
	}
}
