/*
 * Publishes authx log records to RabbitMQ as JSON text through the RabbitTemplate qualified as
 * authxLogRabbitTemplate. The three named senders fix the exchange to authx.log.direct.exchange,
 * choose a routing key, and delegate to send.
 */
package com.mirario.insititute.token.server.security.domain.authx.log.rabbitmq.producer;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class AuthxLogRabbitMQProducer {
	
	private static final Logger log = LoggerFactory.getLogger(AuthxLogRabbitMQProducer.class);
	
	@Autowired
	@Qualifier("authxLogRabbitTemplate")
	private RabbitTemplate authxLogRabbitTemplate;

	/**
	 * The JSONObject is serialized with toJSONString before sending, so the broker receives a
	 * string body. A null json fails with NullPointerException before anything is sent.
	 */
	public void send(String exchange, String routingKey, JSONObject json) {
		authxLogRabbitTemplate.convertAndSend(exchange, routingKey, json.toJSONString());
		log.trace("send message [{}]: {}", routingKey, json.toJSONString());
	}
	
	public void sendAuthenticationLogCreate(JSONObject json) {
		send("authx.log.direct.exchange", "authentication-log-create", json);
	}
	
	public void sendOnlineLogCreate(JSONObject json) {
		send("authx.log.direct.exchange", "online-log-create", json);
	}
	
	public void sendOnlineLogUpdate(JSONObject json) {
		send("authx.log.direct.exchange", "online-log-update", json);
	}

}
