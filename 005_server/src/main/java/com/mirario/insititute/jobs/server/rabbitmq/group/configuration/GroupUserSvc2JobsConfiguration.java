/*
 * Creates the group receiver bean, its two durable queues and their bindings to the shared direct
 * exchange, all under the receiver's enabled property. Each queue is bound with a routing key
 * equal to its own name. A message sent to jobs.direct.exchange with key group-userSvc-2-jobs-save
 * therefore reaches only the save queue.
 */
package com.mirario.insititute.jobs.server.rabbitmq.group.configuration;

import com.mirario.insititute.jobs.server.rabbitmq.group.GroupUserSvc2JobsRabbitReceiver;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnProperty(name={"groupUserSvc2JobsRabbitReceiver.enabled"}, havingValue="true", matchIfMissing = false)
@Configuration
public class GroupUserSvc2JobsConfiguration {

    @Bean
    public GroupUserSvc2JobsRabbitReceiver groupUserSvc2JobsRabbitReceiver() {
        // The receiver class has no component annotation, so it becomes a bean only through this
        // method.
        return new GroupUserSvc2JobsRabbitReceiver();
    }

    @Bean
    public Queue groupUserSvc2JobsSaveQueue() {
        return new Queue("group-userSvc-2-jobs-save");
    }

    @Bean
    public Queue groupUserSvc2JobsDeleteQueue() {
        return new Queue("group-userSvc-2-jobs-delete");
    }

    @Bean
    Binding bindingGroupUserSvc2JobsSaveQueueDirect(Queue groupUserSvc2JobsSaveQueue, DirectExchange jobsDirectExchange) {
        return BindingBuilder.bind(groupUserSvc2JobsSaveQueue).to(jobsDirectExchange).with("group-userSvc-2-jobs-save");
    }

    @Bean
    Binding bindingGroupUserSvc2JobsDeleteQueueDirect(Queue groupUserSvc2JobsDeleteQueue, DirectExchange jobsDirectExchange) {
        return BindingBuilder.bind(groupUserSvc2JobsDeleteQueue).to(jobsDirectExchange).with("group-userSvc-2-jobs-delete");
    }

}
