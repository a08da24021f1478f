/*
 * Consumes organization save and delete messages from two queues and republishes each one as
 * job-trigger events inside the application. A handler builds a JSON object holding an operation
 * name and the raw message text. It then publishes one JobTriggerEvent per name in a
 * comma-separated property and acknowledges the delivery manually. The bean exists only when
 * organizationUserSvc2JobsRabbitReceiver.enabled is true.
 */
package com.mirario.insititute.jobs.server.rabbitmq.organization;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.mirario.insititute.jobs.server.event.JobTriggerEvent;
import com.mirario.insititute.jobs.server.rabbitmq.constants.OperationConstants;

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
 * An absent property counts as disabled; OrganizationUserSvc2JobsConfiguration, which creates this
 * bean, carries the same condition.
 */
@ConditionalOnProperty(name={"organizationUserSvc2JobsRabbitReceiver.enabled"}, havingValue="true", matchIfMissing = false)
public class OrganizationUserSvc2JobsRabbitReceiver {
    private final static Logger log = LoggerFactory.getLogger(OrganizationUserSvc2JobsRabbitReceiver.class);

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    // Empty by default, which still splits into one empty name, so each message then publishes one
    // event whose trigger name is empty.
    @Value("${organizationUserSvc2JobsRabbitReceiver.trigger.events:}")
    private String triggerEvents;

    /**
     * organization-userSvc-2-jobs-save 队列的消息处理
     * @param data 接收的消息数据
     * @param channel 通道
     * @param deliveryTag 消息传递标签
     */
    @RabbitListener(queues = {"organization-userSvc-2-jobs-save"})
    @RabbitHandler
    public void handlerOrganizationUserSvc2JobsSave(String data, Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
        log.debug("OrganizationUserSvc2JobsRabbitReceiver.handlerOrganizationUserSvc2JobsSave.data is [{}]", data);
        JSONObject eventData = new JSONObject();
        eventData.put("operation", OperationConstants.OPERATION_ORGANIZATION_SAVE);
        // The data goes in as a string, so the published payload carries the original text escaped
        // inside a JSON string, next to operation organization-save.
        eventData.put("data", data);
        //发布任务触发事件
        this.triggerJob(eventData.toJSONString());
        try {
            // The ack comes after every event has been published; if triggerJob throws, the
            // message is left unacknowledged. false limits the ack to this single delivery tag.
            channel.basicAck(deliveryTag, false);
        } catch (IOException e) {
            // An IOException from the ack is printed and swallowed, so the listener method still
            // completes.
            e.printStackTrace();
        }
    }

    /**
     * organization-userSvc-2-jobs-delete 队列的消息处理
     * @param data 接收的消息数据
     * @param channel 通道
     * @param deliveryTag 消息传递标签
     */
    @RabbitListener(queues = {"organization-userSvc-2-jobs-delete"})
    @RabbitHandler
    public void handlerOrganizationUserSvc2JobsDelete(String data, Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
        // Mirrors the save handler but marks the payload organization-delete.
        log.debug("OrganizationUserSvc2JobsRabbitReceiver.handlerOrganizationUserSvc2JobsDelete.data is [{}]", data);
        JSONObject eventData = new JSONObject();
        eventData.put("operation", OperationConstants.OPERATION_ORGANIZATION_DELETE);
        eventData.put("data", data);
        //发布任务触发事件
        this.triggerJob(eventData.toJSONString());
        try {
            channel.basicAck(deliveryTag, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void triggerJob(String data){
        // Each comma-separated name gets its own event with the same data, in the order
        // configured: "x,y" gives two events, x then y. Whitespace around names is kept as part of
        // the name.
        for(String triggerEvent : triggerEvents.split(",")){
            applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent, data));
        }
    }

}
