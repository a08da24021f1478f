/*
 * Builds one RabbitMQ connection from spring.rabbitmq.* properties, each with a local fallback
 * (localhost:5672, guest/guest, virtual host "/"). That connection factory feeds the template, the
 * admin and the listener container factory, each tied to it by qualifier so none picks up another
 * broker's factory.
 */
package com.mirario.insititute.token.server.security.domain.configure;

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
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * The token server's own broker (spring.rabbitmq.*): the template that sends the authentication
 * events, the admin that declares EventConfiguration's exchanges and queues, and the listener
 * container factory of the kickout receivers, which ack by hand. Its connection factory is the
 * primary one, beside those of the authx-log, attest and user brokers.
 */
@Configuration("rabbitConfiguration")
@EnableRabbit
public class RabbitConfiguration {

	private static final Logger log = LoggerFactory.getLogger(RabbitConfiguration.class);

	/**
	 * Marked primary so that any injection point asking for a ConnectionFactory without a
	 * qualifier gets this one instead of failing on several candidates.
	 */
	@Primary
	@Bean(name = "tokenServerConnectionFactory")
	public CachingConnectionFactory tokenServerConnectionFactory(
			@Value("${spring.rabbitmq.host:localhost}") String host,
			@Value("${spring.rabbitmq.port:5672}") int port,
			@Value("${spring.rabbitmq.username:guest}") String username,
			@Value("${spring.rabbitmq.password:guest}") String password,
			@Value("${spring.rabbitmq.virtual-host:/}") String virtualHost) {
		// Only host, port and virtual host are logged, never the credentials; with the defaults
		// this prints "localhost:5672/".
		log.info("tokenServerConnectionFactory {}:{}{}", host, port, virtualHost);
		CachingConnectionFactory connectionFactory = new CachingConnectionFactory(host, port);
		connectionFactory.setUsername(username);
		connectionFactory.setPassword(password);
		connectionFactory.setVirtualHost(virtualHost);
		return connectionFactory;
	}

	@Bean(name = "tokenServerRabbitTemplate")
	public RabbitTemplate tokenServerRabbitTemplate(@Qualifier("tokenServerConnectionFactory") ConnectionFactory connectionFactory) {
		return new RabbitTemplate(connectionFactory);
	}

	@Bean(name = "tokenServerRabbitAdmin")
	public RabbitAdmin tokenServerRabbitAdmin(@Qualifier("tokenServerConnectionFactory") ConnectionFactory connectionFactory) {
		RabbitAdmin rabbitAdmin = new RabbitAdmin(connectionFactory);
		// With auto start-up the admin declares the context's exchanges, queues and bindings when
		// a connection to this broker is first opened.
		rabbitAdmin.setAutoStartup(true);
		return rabbitAdmin;
	}

	@Bean(name = "tokenServerContainerFactory")
	public SimpleRabbitListenerContainerFactory tokenServerContainerFactory(
			@Qualifier("tokenServerConnectionFactory") ConnectionFactory connectionFactory,
			@Value("${spring.rabbitmq.listener.simple.prefetch:1}") Integer prefetch) {
		SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
		factory.setConnectionFactory(connectionFactory);
		// In manual mode each listener must ack or nack every message itself; a message left
		// unacknowledged stays with the consumer.
		factory.setAcknowledgeMode(AcknowledgeMode.MANUAL);
		// The default prefetch of 1 gives each consumer one unacknowledged message at a time, so a
		// listener that never acks stops receiving.
		factory.setPrefetchCount(prefetch);
		return factory;
	}

}
