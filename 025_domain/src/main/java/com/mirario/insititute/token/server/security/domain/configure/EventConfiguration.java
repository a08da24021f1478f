/*
 * Declares RabbitMQ topology with Spring AMQP. Two local-authentication queues are bound to a
 * direct exchange by exact routing keys. Two kick-out queues are each bound to their own fanout
 * exchange. The class also creates the sender and the two receiver objects as plain beans. Because
 * several Queue and FanoutExchange beans share a type, each binding method must pick its arguments
 * by bean name or qualifier.
 */
package com.mirario.insititute.token.server.security.domain.configure;

import com.mirario.insititute.token.server.security.domain.rabbitmq.receiver.AbnormalKickoutEventReceiver;
import com.mirario.insititute.token.server.security.domain.rabbitmq.receiver.AdminKickoutEventReceiver;
import com.mirario.insititute.token.server.security.domain.rabbitmq.sender.LocalAuthenticationEventSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.HeadersExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("eventConfiguration")
public class EventConfiguration {

    private static final Logger log = LoggerFactory.getLogger(EventConfiguration.class);

	@Bean
	public Queue localAuthenticationSucceededQueue() {
		// A Queue built from just a name is durable, non-exclusive and not auto-deleted under
		// Spring AMQP defaults.
		return new Queue("local-authentication-succeeded");
	}

	@Bean
	public Queue localAuthenticationFailedQueue() {
		return new Queue("local-authentication-failed");
	}

	/**
	 * The fanout, topic and headers exchanges declared here are not bound to any queue in this
	 * class.
	 */
	@Bean
	public FanoutExchange fanoutExchange() {
		return new FanoutExchange("fanout-exchange");
	}

	@Bean
	public DirectExchange directExchange() {
		return new DirectExchange("direct-exchange");
	}

	@Bean
	public TopicExchange topicExchange() {
		return new TopicExchange("topic-exchange");
	}

	@Bean
	public HeadersExchange headersExchange() {
		return new HeadersExchange("headers-exchange");
	}

	@Bean
	Binding bindingLocalAuthenticationSucceededQueueDirect(Queue localAuthenticationSucceededQueue, DirectExchange directExchange) {

		return BindingBuilder
				.bind(localAuthenticationSucceededQueue)
				.to(directExchange)
				.with("local.authentication.succeeded");
	}

	@Bean
	Binding bindingLocalAuthenticationFailedQueueDirect(Queue localAuthenticationFailedQueue, DirectExchange directExchange) {

		return BindingBuilder
				.bind(localAuthenticationFailedQueue)
				.to(directExchange)
				.with("local.authentication.failed");
	}

	@Bean
	public LocalAuthenticationEventSender localAuthenticationEventSender() {
		log.info("localAuthenticationEventSender");
		// Created with its no-arg constructor. The log line only marks when the bean is built.
		return new LocalAuthenticationEventSender();
	}

	@Bean("fanoutExchangeAbnormalKickout")
	public FanoutExchange fanoutExchangeAbnormalKickout() {
		return new FanoutExchange("fanout-exchange.abnormal-kickout");
	}

	@Bean
	public Queue abnormalKickoutQueue() {
		// A queue bound to a fanout exchange gets its own copy of every message. Consumers reading
		// from other queues on the same exchange do not take messages away from this one.
		return new Queue("queue.abnormal-kickout.token-server");
	}

	@Bean
	Binding bindingAbnormalKickoutQueueDirect(@Qualifier("abnormalKickoutQueue") Queue abnormalKickoutQueue, @Qualifier("fanoutExchangeAbnormalKickout") FanoutExchange fanoutExchangeAbnormalKickout) {
		return BindingBuilder
				.bind(abnormalKickoutQueue)
				.to(fanoutExchangeAbnormalKickout);
	}

	@Bean
	public AbnormalKickoutEventReceiver abnormalKickoutEventReceiver() {
		log.info("abnormalKickoutEventReceiver");
		return new AbnormalKickoutEventReceiver();
	}

    @Bean("fanoutExchangeAdminKickout")
    public FanoutExchange fanoutExchangeAdminKickout() {
        return new FanoutExchange("fanout-exchange.admin-kickout");
    }

    @Bean
    public Queue adminKickoutQueue() {
        return new Queue("queue.admin-kickout.token-server");
    }

    @Bean
    Binding bindingAdminKickoutQueueFanout(@Qualifier("adminKickoutQueue") Queue adminKickoutQueue, @Qualifier("fanoutExchangeAdminKickout") FanoutExchange fanoutExchangeAdminKickout) {

        return BindingBuilder
                .bind(adminKickoutQueue)
                .to(fanoutExchangeAdminKickout);
    }

    @Bean
    public AdminKickoutEventReceiver adminKickoutEventReceiver() {
        log.info("adminKickoutEventReceiver");
        return new AdminKickoutEventReceiver();
    }

}
