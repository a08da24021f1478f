/*
 * Builds a separate RabbitMQ connection factory, template, admin and listener container factory
 * from attest.rabbitmq.* properties, each under an "attest" bean name. Nothing here loads unless
 * the RabbitMQ client classes are on the classpath and attest.rabbitmq.enabled is exactly "true".
 * Each of the other beans takes the connection factory by qualifier, so they all use that one
 * broker connection setup.
 */
package com.mirario.insititute.token.server.security.domain.rabbitmq.attest.consumer.configuration;

import com.rabbitmq.client.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass({RabbitTemplate.class, Channel.class})
@ConditionalOnProperty(name = {"attest.rabbitmq.enabled"}, havingValue = "true", matchIfMissing = false)
public class AttestRabbitMQConfiguration {
	
	private static final Logger log = LoggerFactory.getLogger(AttestRabbitMQConfiguration.class);

	// Turns on @RabbitListener processing only when no listener annotation processor bean is
	// registered yet, so it is not registered twice.
	@Configuration
	@EnableRabbit
	@ConditionalOnMissingBean(name = "org.springframework.amqp.rabbit.config.internalRabbitListenerAnnotationProcessor")
	protected static class EnableRabbitConfiguration {}

	/**
	 * connection factory
	 */
	@Bean(name = "attestRabbitConnectionFactory")
	public CachingConnectionFactory attestRabbitConnectionFactory(
			@Value("${attest.rabbitmq.host:}") String host,
			@Value("${attest.rabbitmq.port:}") int port,
			@Value("${attest.rabbitmq.username:}") String username,
			@Value("${attest.rabbitmq.password:}") String password,
			@Value("${attest.rabbitmq.virtual-host:/}") String virtualHost,
			@Value("${attest.rabbitmq.connection-timeout:1500}") int connectionTimeout,
			@Value("${attest.rabbitmq.publisher-confirms:false}") Boolean publisherConfirms,
			@Value("${attest.rabbitmq.publisher-returns:false}") Boolean publisherReturns
			)
	{
		log.info("AttestRabbitMQConfiguration.attestRabbitConnectionFactory");
		CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
		
		connectionFactory.setHost(host);
		connectionFactory.setPort(port);
		connectionFactory.setUsername(username);
		connectionFactory.setPassword(password);
		connectionFactory.setVirtualHost(virtualHost);
		connectionFactory.setConnectionTimeout(connectionTimeout);
		// Confirms and returns must be enabled here for the template's confirm and return
		// callbacks to be called.
		connectionFactory.setPublisherConfirms(publisherConfirms);
		connectionFactory.setPublisherReturns(publisherReturns);
		
		return connectionFactory;
	}
	
	@Bean(name = "attestRabbitTemplate")
	public RabbitTemplate attestRabbitTemplate(
			@Qualifier("attestRabbitConnectionFactory") ConnectionFactory connectionFactory,
			@Value("${attest.rabbitmq.template.mandatory:false}") Boolean mandatory
			)
	{
		log.info("AttestRabbitMQConfiguration.attestRabbitTemplate");
        
        RabbitTemplate userRabbitTemplate = new RabbitTemplate(connectionFactory);
        // With mandatory true, a message the broker cannot route is returned to the return
        // callback instead of being dropped.
        userRabbitTemplate.setMandatory(mandatory);
        
        // Both callbacks have empty bodies, so any confirms and returns that arrive are received
        // without further action.
        userRabbitTemplate.setConfirmCallback((correlationData, ack, cause) -> {
        });

        userRabbitTemplate.setReturnCallback((message, replyCode, replyText, exchange, routingKey) -> {
        });
		
		return userRabbitTemplate;
	}
	
	@Bean(name = "attestRabbitAdmin")
	public RabbitAdmin attestRabbitAdmin(
			@Qualifier("attestRabbitConnectionFactory") ConnectionFactory connectionFactory
			)
	{
		RabbitAdmin rabbitAdmin = new RabbitAdmin(connectionFactory);
        // With auto-startup on, the admin declares the context's queue, exchange and binding beans
        // once a connection opens.
        rabbitAdmin.setAutoStartup(true);
		
		return rabbitAdmin;
	}

	@Bean(name = "attestRabbitContainerFactory")
	public SimpleRabbitListenerContainerFactory attestRabbitContainerFactory(
			@Qualifier("attestRabbitConnectionFactory") ConnectionFactory connectionFactory,
			@Value("${attest.rabbitmq.listener.simple.acknowledge-mode:manual}") String acknowledge,
			@Value("${attest.rabbitmq.listener.simple.prefetch:1}") Integer prefetch
			)
	{
		SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
		
		factory.setConnectionFactory(connectionFactory);
		// 设置消息确认模式
		factory.setAcknowledgeMode(AcknowledgeMode.valueOf(acknowledge.toUpperCase()));
		// A prefetch of 1 lets each consumer hold only one unacknowledged message at a time.
		factory.setPrefetchCount(prefetch);
		
		return factory;
	}

}
