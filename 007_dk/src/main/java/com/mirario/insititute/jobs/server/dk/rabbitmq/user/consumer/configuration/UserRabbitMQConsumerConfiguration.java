/*
 * Declares the broker objects this server uses to receive user-service events. There are four
 * fanout exchanges, one queue per exchange named for this server, a binding for each pair, and the
 * two consumer beans that listen on those queues. Account and organization each get a save path
 * and a delete path built the same way. Bindings get their queue and exchange by qualifier name,
 * and the consumers rely on the queue names matching their listener annotations.
 */
package com.mirario.insititute.jobs.server.dk.rabbitmq.user.consumer.configuration;

import com.rabbitmq.client.Channel;
import com.mirario.insititute.jobs.server.dk.rabbitmq.user.consumer.account.AccountUserRabbitMQConsumer;
import com.mirario.insititute.jobs.server.dk.rabbitmq.user.consumer.organization.OrganizationUserRabbitMQConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The whole configuration, consumers and listeners included, is skipped unless both RabbitTemplate
 * and the RabbitMQ client Channel class are on the classpath.
 */
@ConditionalOnClass({RabbitTemplate.class, Channel.class})
@Configuration("userRabbitMQConsumerConfiguration")
public class UserRabbitMQConsumerConfiguration {
    private static final Logger log = LoggerFactory.getLogger(UserRabbitMQConsumerConfiguration.class);

    // A fanout exchange ignores routing keys and copies each message to every bound queue, so each
    // subscriber needs a queue of its own.
    @Bean("jobsFanoutExchangeAccountUserSvc2JobsSave")
    public FanoutExchange jobsFanoutExchangeAccountUserSvc2JobsSave() {
        return new FanoutExchange("jobs.fanout.exchange.account-userSvc-2-jobs-save");
    }

    @Bean("jobsFanoutExchangeAccountUserSvc2JobsDelete")
    public FanoutExchange jobsFanoutExchangeAccountUserSvc2JobsDelete() {
        return new FanoutExchange("jobs.fanout.exchange.account-userSvc-2-jobs-delete");
    }

    // The queue name ends with this server's suffix so it gets its own copy of each fanout
    // message; the name must match the one in the listener's @RabbitListener annotation exactly.
    // The bean names carry "dk" so they don't clash with the jobs server's direct-exchange queues.
    @Bean("dkAccountUserSvc2JobsSaveQueue")
    public Queue accountUserSvc2JobsSaveQueue() {
        // The one-argument constructor makes a durable, non-exclusive, non-auto-delete queue, so
        // it survives broker restarts and this server disconnecting.
        return new Queue("jobs.queue.account-userSvc-2-jobs-save.jobs-server-dk");
    }

    @Bean("dkAccountUserSvc2JobsDeleteQueue")
    public Queue accountUserSvc2JobsDeleteQueue() {
        return new Queue("jobs.queue.account-userSvc-2-jobs-delete.jobs-server-dk");
    }

    // Several Queue and FanoutExchange beans exist, so without the qualifiers Spring could not
    // pick one and startup would fail. Qualifiers name beans, not methods: this queue's method is
    // accountUserSvc2JobsSaveQueue, but its bean is dkAccountUserSvc2JobsSaveQueue.
    @Bean
    public Binding accountUserSvc2JobsSaveBinding(@Qualifier("dkAccountUserSvc2JobsSaveQueue")Queue accountUserSvc2JobsSaveQueue,
                                                  @Qualifier("jobsFanoutExchangeAccountUserSvc2JobsSave")FanoutExchange jobsFanoutExchangeAccountUserSvc2JobsSave) {
        return BindingBuilder.bind(accountUserSvc2JobsSaveQueue).to(jobsFanoutExchangeAccountUserSvc2JobsSave);
    }

    @Bean
    public Binding accountUserSvc2JobsDeleteBinding(@Qualifier("dkAccountUserSvc2JobsDeleteQueue")Queue accountUserSvc2JobsDeleteQueue,
                                                    @Qualifier("jobsFanoutExchangeAccountUserSvc2JobsDelete")FanoutExchange jobsFanoutExchangeAccountUserSvc2JobsDelete) {
        return BindingBuilder.bind(accountUserSvc2JobsDeleteQueue).to(jobsFanoutExchangeAccountUserSvc2JobsDelete);
    }

    // It is built with new, but because it is returned from a bean method, Spring still injects
    // its MulticasterService and registers its listener methods.
    @Bean
    public AccountUserRabbitMQConsumer accountUserRabbitMQConsumer() {
        AccountUserRabbitMQConsumer accountUserRabbitMQConsumer = new AccountUserRabbitMQConsumer();
        log.info("UserRabbitMQConsumerConfiguration.accountUserRabbitMQConsumer is {}", accountUserRabbitMQConsumer);
        return accountUserRabbitMQConsumer;
    }

    // The organization exchanges repeat the account pattern; their names have to match the
    // exchanges the user service publishes organization events to.
    @Bean("jobsFanoutExchangeOrganizationUserSvc2JobsSave")
    public FanoutExchange jobsFanoutExchangeOrganizationUserSvc2JobsSave() {
        return new FanoutExchange("jobs.fanout.exchange.organization-userSvc-2-jobs-save");
    }

    @Bean("jobsFanoutExchangeOrganizationUserSvc2JobsDelete")
    public FanoutExchange jobsFanoutExchangeOrganizationUserSvc2JobsDelete() {
        return new FanoutExchange("jobs.fanout.exchange.organization-userSvc-2-jobs-delete");
    }

    // Unlike the account queues, these bean names and method names are the same.
    @Bean("dkOrganizationUserSvc2JobsSaveQueue")
    public Queue dkOrganizationUserSvc2JobsSaveQueue() {
        return new Queue("jobs.queue.organization-userSvc-2-jobs-save.jobs-server-dk");
    }

    @Bean("dkOrganizationUserSvc2JobsDeleteQueue")
    public Queue dkOrganizationUserSvc2JobsDeleteQueue() {
        return new Queue("jobs.queue.organization-userSvc-2-jobs-delete.jobs-server-dk");
    }

    // The parameter names are generic, so only the qualifiers decide which queue is bound to which
    // exchange; swapping them would send delete events to the save listener.
    @Bean
    public Binding organizationUserSvc2JobsSaveBinding(@Qualifier("dkOrganizationUserSvc2JobsSaveQueue") Queue queue,
                                                       @Qualifier("jobsFanoutExchangeOrganizationUserSvc2JobsSave") FanoutExchange exchange) {
        return BindingBuilder.bind(queue).to(exchange);
    }

    @Bean
    public Binding organizationUserSvc2JobsDeleteBinding(@Qualifier("dkOrganizationUserSvc2JobsDeleteQueue") Queue queue,
                                                         @Qualifier("jobsFanoutExchangeOrganizationUserSvc2JobsDelete") FanoutExchange exchange) {
        return BindingBuilder.bind(queue).to(exchange);
    }

    // Like the account consumer, this one depends on being registered as a bean, both for
    // injection and for its two listeners to start.
    @Bean
    public OrganizationUserRabbitMQConsumer organizationUserRabbitMQConsumer() {
        OrganizationUserRabbitMQConsumer organizationUserRabbitMQConsumer = new OrganizationUserRabbitMQConsumer();
        log.info("UserRabbitMQConsumerConfiguration.organizationUserRabbitMQConsumer is {}", organizationUserRabbitMQConsumer);
        return organizationUserRabbitMQConsumer;
    }
}
