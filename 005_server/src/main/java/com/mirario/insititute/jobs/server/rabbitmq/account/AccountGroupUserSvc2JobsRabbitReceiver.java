/*
 * Consumes raw string messages from two queues, one for group additions and one for group
 * deletions, and turns each one into Spring application events. Each handler wraps the payload in
 * a JSON object tagged with an operation name and passes its text to triggerJob. triggerJob
 * publishes one JobTriggerEvent for each configured event name. Only after that does the handler
 * acknowledge the delivery on the channel. Both handlers share the event names, which come from
 * one comma-separated property.
 */
package com.mirario.insititute.jobs.server.rabbitmq.account;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.mirario.insititute.jobs.server.event.JobTriggerEvent;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.support.AmqpHeaders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.messaging.handler.annotation.Header;

@ConditionalOnProperty(name="accountGroupUserSvc2JobsRabbitReceiver.enabled", havingValue="true", matchIfMissing=false)
public class AccountGroupUserSvc2JobsRabbitReceiver {

	private static final Logger log = LoggerFactory.getLogger(AccountGroupUserSvc2JobsRabbitReceiver.class);

	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;

	/**
	 * Comma-separated event names, each of which yields one published event per message. The parts
	 * are not trimmed, so "a, b" gives "a" and " b".
	 */
	@Value("${accountGroupUserSvc2JobsRabbitReceiver.trigger.events:}")
	private String triggerEvents;

	@RabbitListener(queues = "account-group-userSvc-2-jobs-add")
	@RabbitHandler
	public void handlerAccountGroupUserSvc2JobsAdd(String data, Channel channel,
			@Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
		log.debug("AccountGroupUserSvc2JobsRabbitReceiver.handlerAccountGroupUserSvc2JobsAdd.data is [{}]", data);

		// The raw payload is stored as a string value and is not parsed. A message {"id":1} is
		// therefore carried under data as the escaped text "{\"id\":1}".
		JSONObject eventData = new JSONObject();
		eventData.put("operation", "account-group-add");
		eventData.put("data", data);
		triggerJob(eventData.toJSONString());

		// The acknowledgement comes after publishing, so if triggerJob throws, the delivery stays
		// unacknowledged.
		try {
			// multiple=false acks only this delivery, not earlier unacked ones on this channel.
			channel.basicAck(deliveryTag, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@RabbitListener(queues = "account-group-userSvc-2-jobs-del")
	@RabbitHandler
	public void handlerAccountGroupUserSvc2JobsDel(String data, Channel channel,
			@Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
		log.debug("AccountGroupUserSvc2JobsRabbitReceiver.handlerAccountGroupUserSvc2JobsDel.data is [{}]", data);

		JSONObject eventData = new JSONObject();
		eventData.put("operation", "account-group-del");
		eventData.put("data", data);
		triggerJob(eventData.toJSONString());

		try {
			channel.basicAck(deliveryTag, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void triggerJob(String data) {
        for (String triggerEvent : this.triggerEvents.split(",")) {
			applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent, data));
		}
	}
}
