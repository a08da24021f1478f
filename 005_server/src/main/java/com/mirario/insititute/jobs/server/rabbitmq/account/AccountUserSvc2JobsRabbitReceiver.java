/*
 * Listens on three queues for account save, delete and password-reset messages and forwards each
 * one as Spring application events. Every handler builds a JSON object holding an operation tag
 * and the raw payload string, hands its text to triggerJob, and acknowledges the delivery once
 * publishing returns. triggerJob publishes one JobTriggerEvent for each name in a comma-separated
 * property, so one message can start several jobs, all receiving the same text. The class carries
 * no @Component annotation. It is registered by the matching configuration, which also declares
 * the queues.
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

/**
 * The receiver and its configuration share this property, so both are active only when it is
 * exactly "true". If the property is absent, neither is created.
 */
@ConditionalOnProperty(name="accountUserSvc2JobsRabbitReceiver.enabled", havingValue="true", matchIfMissing=false)
public class AccountUserSvc2JobsRabbitReceiver {

	private static final Logger log = LoggerFactory.getLogger(AccountUserSvc2JobsRabbitReceiver.class);

	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;

	@Value("${accountUserSvc2JobsRabbitReceiver.trigger.events:}")
	private String triggerEvents;

	@RabbitListener(queues = "account-userSvc-2-jobs-save")
	@RabbitHandler
	public void handlerAccountUserSvc2JobsSave(String data , Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
		log.debug("AccountUserSvc2JobsRabbitReceiver.handlerAccountUserSvc2JobsSave.data is [{}]", data);

		JSONObject eventData = new JSONObject();
		eventData.put("operation", "account-save");
		eventData.put("data", data);
		triggerJob(eventData.toJSONString());

  	try {
    	// multiple=false acknowledges only this tag, leaving other unacked tags on the channel.
    	channel.basicAck(deliveryTag, false);
		} catch (IOException e) {
    	e.printStackTrace();
		}
	}

	@RabbitListener(queues = "account-userSvc-2-jobs-delete")
	@RabbitHandler
	public void handlerAccountUserSvc2JobsDelete(String data , Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
		log.debug("AccountUserSvc2JobsRabbitReceiver.handlerAccountUserSvc2JobsDelete.data is [{}]", data);

		JSONObject eventData = new JSONObject();
		eventData.put("operation", "account-delete");
		eventData.put("data", data);
		triggerJob(eventData.toJSONString());

  	try {
    	channel.basicAck(deliveryTag, false);
		} catch (IOException e) {
    	e.printStackTrace();
		}
	}

	@RabbitListener(queues = "account-userSvc-2-jobs-reset-password")
	@RabbitHandler
	public void handlerAccountUserSvc2JobsResetPassword(String data , Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
		log.debug("AccountUserSvc2JobsRabbitReceiver.handlerAccountUserSvc2JobsResetPassword.data is [{}]", data);

		JSONObject eventData = new JSONObject();
		// The handlers differ only in this tag, which lets listeners of the shared events tell
		// save, delete and reset-password apart.
		eventData.put("operation", "account-reset-password");
		eventData.put("data", data);
		triggerJob(eventData.toJSONString());

  	try {
    	channel.basicAck(deliveryTag, false);
		} catch (IOException e) {
    	e.printStackTrace();
		}
	}

	/**
	 * Example: with the property set to "jobA,jobB", each message publishes two events carrying
	 * identical data, in list order.
	 */
	public void triggerJob(String data) {
        for (String triggerEvent : this.triggerEvents.split(",")) {
			applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent, data));
		}
	}

}
