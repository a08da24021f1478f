/*
 * Consumes account save and delete events from two queues. Each JSON body becomes an AccountDTO,
 * which is passed to MulticasterService.publishAccount, and the delivery is then settled on the
 * channel by hand. Each handler works in two steps: a processing block that only sets the
 * processed flag, then a settling block that acks or nacks according to that flag.
 */
package com.mirario.insititute.jobs.server.dk.rabbitmq.user.consumer.account;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.mirario.insititute.jobs.server.dk.domain.service.MulticasterService;
import com.mirario.insititute.jobs.server.dk.dto.AccountDTO;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.support.AmqpHeaders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.Header;

/**
 * Receives account save and delete events from the user service and republishes them through the
 * multicaster. Messages are acknowledged after successful handling; ones that fail to parse
 * or publish are requeued once and then rejected.
 */
public class AccountUserRabbitMQConsumer {
    private static final Logger log = LoggerFactory.getLogger(AccountUserRabbitMQConsumer.class);

    /**
     * Filled by Spring because the configuration registers this class as a bean; in an instance
     * created any other way it stays null, so each message that parses to an object throws in the
     * processing block and is nacked.
     */
    @Autowired
    private MulticasterService multicasterService;

    @RabbitListener(queues = "jobs.queue.account-userSvc-2-jobs-save.jobs-server-dk")
    public void receiveAccountUserSvc2JobsSave(Message message, Channel channel, @Header(value = AmqpHeaders.DELIVERY_TAG) long deliveryTag) {

        // The body is decoded as UTF-8 whatever content type the message declares.
        String json = new String(message.getBody(), StandardCharsets.UTF_8);
        log.trace("receiveAccountUserSvc2JobsSave, receive message [{}]: {}", deliveryTag, json);

        // Starts false so that an exception from parsing, conversion or publishing leaves it false
        // and leads to a nack.
        boolean processed = false;
        try {
            JSONObject jsonObject = JSONObject.parseObject(json);
            if (jsonObject != null) {
                AccountDTO accountDto = AccountDTO.convertFromRabbitMQData(jsonObject);
                // A false return from publishAccount is settled the same way as an exception.
                processed = multicasterService.publishAccount(accountDto);
            } else {
                // A body that parses to null carries no account, so it counts as done and is acked
                // instead of being redelivered.
                processed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Settles only this delivery tag, not earlier ones; it runs after the processing
        // block whatever its outcome.
        try {
            if (processed) {
                channel.basicAck(deliveryTag, false);
            } else {
                // The requeue argument is the negated redelivered flag: a first failure
                // (redelivered false) passes true, a failure on a redelivered copy passes false.
                channel.basicNack(deliveryTag, false, !message.getMessageProperties().isRedelivered());
            }
        } catch (IOException e) {
            // A failed ack or nack is only printed, and the handler returns normally.
            e.printStackTrace();
        }
    }

    @RabbitListener(queues = "jobs.queue.account-userSvc-2-jobs-delete.jobs-server-dk")
    public void receiveAccountUserSvc2JobsDelete(Message message, Channel channel, @Header(value = AmqpHeaders.DELIVERY_TAG) long deliveryTag) {

        String json = new String(message.getBody(), StandardCharsets.UTF_8);
        log.trace("receiveAccountUserSvc2JobsDelete, receive message [{}]: {}", deliveryTag, json);

        boolean processed = false;
        try {
            JSONObject jsonObject = JSONObject.parseObject(json);
            if (jsonObject != null) {
                AccountDTO accountDto = AccountDTO.convertFromRabbitMQData(jsonObject);
                // Set before the publish call so the DTO handed on carries the deletion mark.
                accountDto.setDeleted(true);
                processed = multicasterService.publishAccount(accountDto);
            } else {
                processed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (processed) {
                channel.basicAck(deliveryTag, false);
            } else {
                channel.basicNack(deliveryTag, false, !message.getMessageProperties().isRedelivered());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
