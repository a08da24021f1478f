/*
 * Consumes organization save and delete events. Each JSON body is converted to an OrganizationDTO
 * and passed to MulticasterService.publishOrganization, and the delivery is then acked or nacked
 * on the channel according to a processed flag. The delete handler sets the deleted mark before
 * publishing, so saves and deletes go out through the same call. The flag starts false and becomes
 * true only after a successful publish or when parsing yields null.
 */
package com.mirario.insititute.jobs.server.dk.rabbitmq.user.consumer.organization;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.mirario.insititute.jobs.server.dk.domain.service.MulticasterService;
import com.mirario.insititute.jobs.server.dk.dto.OrganizationDTO;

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
 * Receives organization save and delete events from the user service and republishes them through
 * the multicaster. Messages are acknowledged after successful handling; ones that fail to parse
 * or publish are requeued once and then rejected.
 */
public class OrganizationUserRabbitMQConsumer {
    private static final Logger log = LoggerFactory.getLogger(OrganizationUserRabbitMQConsumer.class);

    /**
     * Injected only because this class is registered as a bean; otherwise it stays null, and each
     * message that parses to an object is nacked.
     */
    @Autowired
    private MulticasterService multicasterService;

    @RabbitListener(queues = "jobs.queue.organization-userSvc-2-jobs-save.jobs-server-dk")
    public void receiveOrganizationUserSvc2JobsSave(Message message, Channel channel, @Header(value = AmqpHeaders.DELIVERY_TAG) long deliveryTag) {

        String json = new String(message.getBody(), StandardCharsets.UTF_8);
        log.trace("receiveOrganizationUserSvc2JobsSave, receive message [{}]: {}", deliveryTag, json);

        boolean processed = false;
        try {
            // Any exception from here through publishing is caught below and leaves processed
            // false.
            JSONObject jsonObject = JSONObject.parseObject(json);
            if (jsonObject != null) {
                OrganizationDTO organizationDto = OrganizationDTO.convertFromRabbitMQData(jsonObject);
                // The boolean result decides the ack; false is treated like a failure.
                processed = multicasterService.publishOrganization(organizationDto);
            } else {
                // A null parse result has nothing to publish, so it is acked and not retried.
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
                // With redelivered false the message goes back to the queue; with redelivered true
                // it is nacked without requeue.
                channel.basicNack(deliveryTag, false, !message.getMessageProperties().isRedelivered());
            }
        } catch (IOException e) {
            // Settlement errors are only printed; nothing retries the ack or nack.
            e.printStackTrace();
        }
    }

    @RabbitListener(queues = "jobs.queue.organization-userSvc-2-jobs-delete.jobs-server-dk")
    public void receiveOrganizationUserSvc2JobsDelete(Message message, Channel channel, @Header(value = AmqpHeaders.DELIVERY_TAG) long deliveryTag) {

        String json = new String(message.getBody(), StandardCharsets.UTF_8);
        log.trace("receiveOrganizationUserSvc2JobsDelete, receive message [{}]: {}", deliveryTag, json);

        boolean processed = false;
        try {
            JSONObject jsonObject = JSONObject.parseObject(json);
            if (jsonObject != null) {
                OrganizationDTO organizationDto = OrganizationDTO.convertFromRabbitMQData(jsonObject);
                // Marks the DTO as a deletion before it is published; the same publish method
                // serves both handlers.
                organizationDto.setDeleted(true);
                processed = multicasterService.publishOrganization(organizationDto);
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
                // Same settlement rule as the save handler: requeue only when the message has not
                // been redelivered.
                channel.basicNack(deliveryTag, false, !message.getMessageProperties().isRedelivered());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
