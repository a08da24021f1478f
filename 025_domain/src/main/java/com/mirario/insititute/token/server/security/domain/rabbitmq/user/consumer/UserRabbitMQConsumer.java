/*
 * Consumes queue messages carrying an accountName and passes that name to
 * OnlineUserService.processUserPasswordChanged. Each delivery is parsed with fastjson and
 * acknowledged by hand through the channel. Success is acked, an unparseable body is nacked
 * without requeue, and any other failure is nacked and requeued.
 */
package com.mirario.insititute.token.server.security.domain.rabbitmq.user.consumer;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.mirario.insititute.token.server.security.domain.online.service.OnlineUserService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.support.AmqpHeaders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.Header;

/**
 * 基于rabbit注解消费消息者
 */
public class UserRabbitMQConsumer {
	
	private static final Logger log = LoggerFactory.getLogger(UserRabbitMQConsumer.class);
	
	@Autowired
	private OnlineUserService onlineUserService;

	@RabbitListener(queues = "jobs.queue.account-userSvc-2-jobs-reset-password.token.server", containerFactory = "userRabbitContainerFactory")
    public void receiveAccountUserSvc2JobsResetPassword(Message message, Channel channel, @Header(AmqpHeaders.DELIVERY_TAG ) long deliveryTag) {
		String jsonString = new String(message.getBody()); 
		log.trace("receive message [{}]: {}", deliveryTag, jsonString); 
        try {
        	JSONObject jsonObject = JSONObject.parseObject(jsonString);
        	if (jsonObject != null) {
        		// A missing accountName arrives as null and is passed on as is. A null parse
        		// result skips the call but is still acked below.
        		String accountName = jsonObject.getString("accountName");
        		this.onlineUserService.processUserPasswordChanged(accountName);
        	}
        	
        } catch (Exception e) {
    		log.error("failed to process message [{}]: {}", deliveryTag, jsonString, e);
    		try {
    			// Requeue for processing errors; reject unparseable bodies without requeue.
    			channel.basicNack(deliveryTag, false, !(e instanceof JSONException));
    		} catch (IOException ioe) {
    			log.error("failed to nack message [{}]", deliveryTag, ioe);
    		}
    		// Returning here keeps the handler from also acking a delivery it has just nacked.
    		return;
        }
        
        try {
			// Multiple is false, so only this delivery is acknowledged.
			channel.basicAck(deliveryTag, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
}
