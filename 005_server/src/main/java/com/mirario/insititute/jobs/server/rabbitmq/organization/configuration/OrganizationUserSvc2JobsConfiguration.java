/*
 * Creates the organization receiver bean, its two durable queues and their bindings to the shared
 * direct exchange, all under the receiver's enabled property. Each queue's binding key equals its
 * own name. A message published to jobs.direct.exchange with key
 * organization-userSvc-2-jobs-delete therefore lands only in the delete queue.
 */
package com.mirario.insititute.jobs.server.rabbitmq.organization.configuration;

import com.mirario.insititute.jobs.server.rabbitmq.organization.OrganizationUserSvc2JobsRabbitReceiver;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnProperty(name={"organizationUserSvc2JobsRabbitReceiver.enabled"}, havingValue="true", matchIfMissing = false)
@Configuration
public class OrganizationUserSvc2JobsConfiguration {

    @Bean
    public OrganizationUserSvc2JobsRabbitReceiver organizationUserSvc2JobsRabbitReceiver() {
        // OrganizationUserSvc2JobsRabbitReceiver has no component annotation, so this method is
        // what places it in the context.
        return new OrganizationUserSvc2JobsRabbitReceiver();
    }

    @Bean
    public Queue organizationUserSvc2JobsSaveQueue() {
        return new Queue("organization-userSvc-2-jobs-save");
    }

    @Bean
    public Queue organizationUserSvc2JobsDeleteQueue() {
        return new Queue("organization-userSvc-2-jobs-delete");
    }

    @Bean
    Binding bindingOrganizationUserSvc2JobsSaveQueueDirect(Queue organizationUserSvc2JobsSaveQueue, DirectExchange jobsDirectExchange) {
        return BindingBuilder.bind(organizationUserSvc2JobsSaveQueue).to(jobsDirectExchange).with("organization-userSvc-2-jobs-save");
    }

    @Bean
    Binding bindingOrganizationUserSvc2JobsDeleteQueueDirect(Queue organizationUserSvc2JobsDeleteQueue, DirectExchange jobsDirectExchange) {
        // If a queue's binding key and its name drift apart, producers that use the queue name as
        // routing key stop reaching it.
        return BindingBuilder.bind(organizationUserSvc2JobsDeleteQueue).to(jobsDirectExchange).with("organization-userSvc-2-jobs-delete");
    }

}
