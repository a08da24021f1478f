/*
 * Consumes queue messages carrying a username and callbackUrl and asks
 * OnlineUserService.processUserApppush to send that user a fixed title and content with message
 * type attest-apppush. Each delivery is decoded, parsed with fastjson, handed on, then
 * acknowledged by hand through the channel: success and unparseable bodies are acked, while any
 * other failure is nacked and requeued.
 */
package com.mirario.insititute.token.server.security.domain.rabbitmq.attest.consumer;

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

public class ApppushAttest2TokenRabbitReceiver {
	
	private static final Logger log = LoggerFactory.getLogger(ApppushAttest2TokenRabbitReceiver.class);
	
	@Autowired
	private OnlineUserService onlineUserService;

	/**
	 * The queue name must match the one declared in the attest configuration, and the delivery tag
	 * header identifies this message for the ack or nack below.
	 */
	@RabbitListener(queues = "attest.queue.apppush-attest-2-token.token.server", containerFactory = "attestRabbitContainerFactory")
    public void receiveApppushAttest2Token(Message message, Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
		String jsonString = new String(message.getBody()); 
		log.trace("receive message [{}]: {}", deliveryTag, jsonString); 
        try {
        	JSONObject jsonObject = JSONObject.parseObject(jsonString);
        	// A null parse result skips the push, but the delivery still reaches the ack.
        	if (jsonObject != null) {

        		String title = "身份验证";
        		String content = "您正在进行验证身份，请尽快完成验证。如有疑问，请联系管理员。";
        		String messageType = "attest-apppush";
        		// Missing keys come back as null and are passed on unchanged.
        		String username = jsonObject.getString("username");
        		String callbackUrl = jsonObject.getString("callbackUrl");
        		this.onlineUserService.processUserApppush(username, title, content, messageType, callbackUrl);
        		
        	}
        	
        } catch (JSONException e) {
    		e.printStackTrace();
        } catch (Exception e) {
    		log.error("handle apppush message [{}] failed", deliveryTag, e);
    		try {
    			// Requeue is true and multiple is false, so only this delivery goes back for
    			// another attempt; the return below keeps it from also being acked.
    			channel.basicNack(deliveryTag, false, true);
    		} catch (IOException ex) {
    			ex.printStackTrace();
    		}
    		return;
        }
        try {
			channel.basicAck(deliveryTag, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
}
