/*
 * Declares the RabbitMQ topology for task execution together with the consumer bean. It applies
 * only when the RabbitMQ client classes are on the classpath and jobs.rabbitmq.enabled is set to
 * true. A fanout exchange is bound to this server's queue, so every message published to that
 * exchange is copied into the queue regardless of routing key.
 */
package com.mirario.insititute.jobs.server.task.rabbitmq.configuration;

import com.rabbitmq.client.Channel;
import com.mirario.insititute.jobs.server.task.rabbitmq.consumer.JobsRabbitMQTaskConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * With matchIfMissing = false, an absent property disables the whole configuration, so by default
 * none of the exchange, queue, binding or consumer beans exist.
 */
@ConditionalOnClass(value = { RabbitTemplate.class, Channel.class })
@ConditionalOnProperty(name = "jobs.rabbitmq.enabled", havingValue = "true", matchIfMissing = false)
@Configuration("jobsRabbitMQTaskConsumerConfiguration")
public class JobsRabbitMQTaskConsumerConfiguration {

	private static final Logger log = LoggerFactory.getLogger(JobsRabbitMQTaskConsumerConfiguration.class);

    @Bean("jobsFanoutExchangeTaskExecute")
    public FanoutExchange jobsFanoutExchangeTaskExecute() {
        // The single-argument constructor makes a durable exchange that is not auto-deleted. Other
        // queues bound to the same name each receive their own copy of every message.
        return new FanoutExchange("jobs.fanout.exchange.task-execute");
    }

    /**
     * 队列
     */
    @Bean("taskExecuteQueue")
    public Queue taskExecuteQueue() {
        // The single-argument constructor makes a durable, non-exclusive queue that is not
        // auto-deleted.
        return new Queue("jobs-server.queue.task-execute");
    }

    /**
     * 将队列绑定到exchange上
     */
    private Binding bindingQueueToFanoutExchange(Queue queue, FanoutExchange exchange) {
        return BindingBuilder.bind(queue).to(exchange);
    }

    /**
     * 绑定taskExecuteQueue到fanoutExchange
     */
    @Bean
    public Binding taskExecuteBinding(@Qualifier("taskExecuteQueue") Queue taskExecuteQueue,
                                      @Qualifier("jobsFanoutExchangeTaskExecute") FanoutExchange jobsFanoutExchangeTaskExecute) {
        // The qualifiers select both beans by name, so the binding still resolves if other Queue
        // or FanoutExchange beans exist in the context.
        return bindingQueueToFanoutExchange(taskExecuteQueue, jobsFanoutExchangeTaskExecute);
    }

    @Bean
    public JobsRabbitMQTaskConsumer jobsRabbitMQConsumer() {
        // The consumer is created with new and registered as a bean here, so it exists only under
        // the same conditions as the rest of this configuration.
        JobsRabbitMQTaskConsumer jobsRabbitMQConsumer = new JobsRabbitMQTaskConsumer();
        log.info("JobsRabbitMQConsumerConfiguration.jobsRabbitMQConsumer is {}",jobsRabbitMQConsumer);
        return jobsRabbitMQConsumer;
    }

}
