/*
 * Forwards password-sync messages from one queue to Spring application events without altering
 * them. The handler passes the raw payload straight to triggerJob, which publishes one
 * JobTriggerEvent per configured name. The handler then acknowledges the delivery.
 */
package com.mirario.insititute.jobs.server.rabbitmq.account;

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

@ConditionalOnProperty(name="accountUserSvc2JobsSyncPassword.enabled", havingValue="true", matchIfMissing=false)
public class AccountUserSvc2JobsSyncPasswordRabbitReceiver {

	private static final Logger log = LoggerFactory.getLogger(AccountUserSvc2JobsSyncPasswordRabbitReceiver.class);

	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;

	/**
	 * Unlike the other account receivers, this property has a non-empty default name. Enabling the
	 * receiver without setting the property still publishes one event per message.
	 */
	@Value("${accountUserSvc2JobsSyncPassword.trigger.events:accountJobsSyncPassword2JciDrCOMEventJob}")
	private String triggerEvents;

	@RabbitListener(queues = "account-userSvc-2-jobs-sync-password")
	@RabbitHandler
	public void handlerAccountUserSvc2JobsSyncPassword(String data , Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
		log.debug("AccountUserSvc2JobsSyncPasswordRabbitReceiver.handlerAccountUserSvc2JobsSyncPassword.data is [{}]", data);

		// The payload is not wrapped with an operation field, so listeners get the message text
		// exactly as it was received.
		triggerJob(data);

  	try {
    	// Acks this delivery only; it is skipped if triggerJob throws.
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
