/*
 * Publishes local authentication outcomes to RabbitMQ through the template qualified as
 * tokenServerRabbitTemplate. Each method serializes its event to a JSON string with fastjson and
 * sends it to the exchange named direct-exchange. Only the routing key tells success from failure.
 */
package com.mirario.insititute.token.server.security.domain.rabbitmq.sender;

import com.alibaba.fastjson.JSON;
import com.mirario.insititute.token.server.core.rabbitmq.events.AuthenticationFailed;
import com.mirario.insititute.token.server.core.rabbitmq.events.AuthenticationSucceeded;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class LocalAuthenticationEventSender {
	
	private static final Logger log = LoggerFactory.getLogger(LocalAuthenticationEventSender.class);
	
	@Autowired
	@Qualifier("tokenServerRabbitTemplate")
	private RabbitTemplate tokenServerRabbitTemplate;

	public void sendSucceeded(AuthenticationSucceeded authenticationSucceeded) {
		log.debug("LocalAuthenticationEventSender.sendSucceeded authenticationSucceeded is [{}]", 
				JSON.toJSONString(authenticationSucceeded));
		// The payload is a JSON string serialized again here rather than reused from the log call.
		// Consumers receive it only through routing key local.authentication.succeeded.
		this.tokenServerRabbitTemplate.convertAndSend("direct-exchange", "local.authentication.succeeded", JSON.toJSONString(authenticationSucceeded));
	}
	
	public void sendFailed(AuthenticationFailed authenticationFailed) {
		log.debug("LocalAuthenticationEventSender.sendFailed authenticationFailed is [{}]", 
				JSON.toJSONString(authenticationFailed));
		// Same exchange and payload form as sendSucceeded; only the routing key
		// local.authentication.failed differs.
		this.tokenServerRabbitTemplate.convertAndSend("direct-exchange", "local.authentication.failed", JSON.toJSONString(authenticationFailed));
	}

}
