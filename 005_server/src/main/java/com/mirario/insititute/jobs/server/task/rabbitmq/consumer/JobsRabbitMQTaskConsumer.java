/*
 * Takes task-execute messages off a RabbitMQ queue and decodes each body as UTF-8 JSON. The body
 * must hold a "json" object whose "taskContent" is itself JSON text. Only when that inner object
 * has taskType "jobsServerTaskJob" does the consumer publish a TaskJobEvent inside the Spring
 * application. A message that is unreadable or lacks "json" is skipped, and the channel
 * acknowledges it by hand like any other.
 */
package com.mirario.insititute.jobs.server.task.rabbitmq.consumer;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.mirario.insititute.jobs.server.event.TaskJobEvent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.support.AmqpHeaders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.messaging.handler.annotation.Header;

public class JobsRabbitMQTaskConsumer {
  
  private static final Logger log = LoggerFactory.getLogger(JobsRabbitMQTaskConsumer.class);
  
  /**
   * Hands events to in-process listeners, so the task work runs in whatever listener handles
   * TaskJobEvent rather than here.
   */
  @Autowired
  private ApplicationEventPublisher applicationEventPublisher;
  
  /**
   * The delivery tag identifies this message on the channel and is needed for the ack at the end.
   */
  @RabbitListener(queues = "jobs-server.queue.task-execute")
  public void receiveTaskExecute(Message message, Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
    
    String jsonString = null;
    try {
      jsonString = new String(message.getBody(), "utf-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    log.trace("receive message [{}]: {}", deliveryTag, jsonString);
    
    JSONObject jsonObject = null;
    try {
      jsonObject = JSONObject.parseObject(jsonString);
      // A body that parses but has no "json" object is treated like an unreadable one: it is
      // nulled so it is skipped but still acked.
      if (jsonObject != null && jsonObject.getJSONObject("json") == null) {
        jsonObject = null;
      }
    } catch (RuntimeException e) {
      // Parse failures are logged and swallowed so control still reaches the ack instead of
      // leaving the message unacknowledged.
      log.warn("skip unreadable message [{}]", deliveryTag, e);
    }
    
    if (jsonObject == null) {
      // ignore
    } else {
      // A message without a "json" object was set aside above, so json is not null here and the
      // ack is reached.
      JSONObject json = jsonObject.getJSONObject("json");
      log.info("task-execute : {}", json);
      // String.valueOf turns a missing key into the text "null", so a body without batchNo yields
      // batchNo "null", not a null reference.
      String taskId = String.valueOf(json.get("taskId"));
      String taskRecordId = String.valueOf(json.get("taskRecordId"));
      String batchNo = String.valueOf(json.get("batchNo"));
      String taskContent = String.valueOf(json.get("taskContent"));
      String bizType = String.valueOf(json.get("bizType"));
      String bizId = String.valueOf(json.get("bizId"));
      
      JSONObject jsonObjectTaskContent = JSONObject.parseObject(taskContent);
      if (jsonObjectTaskContent != null) {
        // Any other taskType, or a taskContent that parses to null, raises no event, and the
        // message is still acked below.
        if ("jobsServerTaskJob".equals(jsonObjectTaskContent.getString("taskType"))) {
          applicationEventPublisher.publishEvent(
            new TaskJobEvent(taskId, taskRecordId, batchNo, jsonObjectTaskContent)
          );
        }
      }
    }
    
    try {
      // multiple=false acknowledges only this delivery tag, not earlier unacknowledged ones on the
      // channel.
      channel.basicAck(deliveryTag, false);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
}
