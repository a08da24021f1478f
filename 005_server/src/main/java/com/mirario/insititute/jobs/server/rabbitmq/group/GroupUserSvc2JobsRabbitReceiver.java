/*
 * Consumes group save and delete messages from two queues and turns each one into job-trigger
 * events published inside the application. Each handler wraps the raw message text in a JSON
 * object with an operation name, publishes one JobTriggerEvent per configured trigger name, then
 * acknowledges the delivery by hand. The trigger names come from a comma-separated property.
 */
package com.mirario.insititute.jobs.server.rabbitmq.group;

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
 * With matchIfMissing false, an absent property disables the receiver just as false does;
 * GroupUserSvc2JobsConfiguration, which creates this bean, carries the same condition.
 */
@ConditionalOnProperty(name={"groupUserSvc2JobsRabbitReceiver.enabled"}, havingValue="true", matchIfMissing = false)
public class GroupUserSvc2JobsRabbitReceiver {

    private final static Logger log = LoggerFactory.getLogger(GroupUserSvc2JobsRabbitReceiver.class);

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    // Defaults to an empty string, and "".split(",") yields one empty element, so each message
    // still publishes one event with an empty name.
    @Value("${groupUserSvc2JobsRabbitReceiver.trigger.events:}")
    private String triggerEvents;

    /**
     * group-userSvc-2-jobs-save 队列的消息处理
     * @param data  接收的消息数据
     * @param channel 通道
     * @param deliveryTag 消息传递标签
     */
    @RabbitListener(queues = {"group-userSvc-2-jobs-save"})
    @RabbitHandler
    public void handlerGroupUserSvc2JobsSave(String data, Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
        log.debug("GroupUserSvc2JobsRabbitReceiver.handlerGroupUserSvc2JobsSave.data is [{}]", data);
        JSONObject eventData = new JSONObject();
        eventData.put("operation", OperationConstants.OPERATION_GROUP_SAVE);
        // The message text is stored as a string field, escaped as a JSON string rather than
        // nested as an object.
        eventData.put("data", data);
        //发布任务触发事件
        this.triggerJob(eventData.toJSONString());
        try {
            // The ack runs only after triggerJob returns; if publishing throws, this line is
            // skipped and the delivery stays unacknowledged. Passing false acknowledges this one
            // tag, not every earlier one.
            channel.basicAck(deliveryTag, false);
        } catch (IOException e) {
            // A failed ack is only printed, so the handler still returns normally.
            e.printStackTrace();
        }
    }

    /**
     * group-userSvc-2-jobs-delete 队列的消息处理
     * @param data  接收的消息数据
     * @param channel 通道
     * @param deliveryTag 消息传递标签
     */
    @RabbitListener(queues = {"group-userSvc-2-jobs-delete"})
    @RabbitHandler
    public void handlerGroupUserSvc2JobsDelete(String data, Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
        // Same flow as the save handler, except the payload is tagged group-delete.
        log.debug("GroupUserSvc2JobsRabbitReceiver.handlerGroupUserSvc2JobsDelete.data is [{}]", data);
        JSONObject eventData = new JSONObject();
        eventData.put("operation", OperationConstants.OPERATION_GROUP_DELETE);
        eventData.put("data", data);
        //发布任务触发事件
        this.triggerJob(eventData.toJSONString());
        try {
            channel.basicAck(deliveryTag, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Publishes the same JSON string once per comma-separated name, in order: trigger.events=a,b
    // yields two events, a then b, with identical data. Names are not trimmed, so "a, b" gives a
    // second name that starts with a space.
    public void triggerJob(String data){
        for(String triggerEvent : triggerEvents.split(",")){
            applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent, data));
        }
    }

}
