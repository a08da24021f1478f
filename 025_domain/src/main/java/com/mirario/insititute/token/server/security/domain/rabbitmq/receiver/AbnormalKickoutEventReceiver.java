/*
 * Listens for abnormal-kickout events and decodes the JSON body into an AbnormalKickout. It reads
 * the user agent and passes it to the online user service. The message is then acknowledged by
 * hand.
 */
package com.mirario.insititute.token.server.security.domain.rabbitmq.receiver;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.mirario.insititute.token.server.core.rabbitmq.events.AbnormalKickout;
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
*@description:异常踢出事件接收
*/
public class AbnormalKickoutEventReceiver {

    private static final Logger log = LoggerFactory.getLogger(AbnormalKickoutEventReceiver.class);

    @Autowired
    private OnlineUserService onlineUserService;

    @RabbitListener(queues = "queue.abnormal-kickout.token-server", containerFactory = "tokenServerContainerFactory")
    public void receiveAbnormalKickout(Message message, Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
        String jsonString = new String(message.getBody());
        log.debug("receive message [{}]: {}", deliveryTag, jsonString);

        try {
            JSONObject jsonObject = JSONObject.parseObject(jsonString);
            // Bodies that parse to null are skipped and still acknowledged.
            if (jsonObject != null) {
                AbnormalKickout abnormalKickout = jsonObject.toJavaObject(AbnormalKickout.class);

                abnormalKickout.getAbnormalType();
                String userAgent = abnormalKickout.getUserAgent();

                onlineUserService.getClientType(userAgent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The ack runs whether or not handling succeeded, so a failed message is not
            // redelivered.
            channel.basicAck(deliveryTag, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
