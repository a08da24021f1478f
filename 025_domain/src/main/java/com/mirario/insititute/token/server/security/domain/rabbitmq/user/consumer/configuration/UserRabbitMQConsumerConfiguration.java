/*
 * Declares the broker objects for receiving password-reset messages and registers the consumer
 * bean. It loads only when user.rabbitmq.consumer.enabled is "true" and the user container factory
 * bean already exists, and it is created after that factory. The exchange, queue and binding beans
 * are declared on the broker by the RabbitAdmin in the user configuration.
 */
package com.mirario.insititute.token.server.security.domain.rabbitmq.user.consumer.configuration;

import com.rabbitmq.client.Channel;
import com.mirario.insititute.token.server.security.domain.rabbitmq.user.consumer.UserRabbitMQConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
* <p>Description: UserRabbitMQConsumerConfiguration </p>
*/

@ConditionalOnClass({ 
	RabbitTemplate.class, 
	Channel.class 
	})
@ConditionalOnProperty(name = "user.rabbitmq.consumer.enabled", havingValue = "true" , matchIfMissing = false)
@Configuration("userRabbitMQConsumerConfiguration")
@ConditionalOnBean(name = {"userRabbitContainerFactory"})
@DependsOn({"userRabbitContainerFactory"})
public class UserRabbitMQConsumerConfiguration {
	private static final Logger log = LoggerFactory.getLogger(UserRabbitMQConsumerConfiguration.class);
	
	// A fanout exchange ignores routing keys and copies every message to each bound queue.
	@Bean(value = "jobsFanoutExchangeAccountUserSvc2JobsResetPassword")
	public FanoutExchange jobsFanoutExchangeAccountUserSvc2JobsResetPassword() {
		return new FanoutExchange("jobs.fanout.exchange.account-userSvc-2-jobs-reset-password");
	}
	
	// The queue name carries its own suffix, so this service reads from its own copy of each
	// broadcast and does not compete with other subscribers; the one-argument constructor makes it
	// durable, non-exclusive and not auto-deleted.
	@Bean(value = "accountUserSvc2JobsResetPasswordQueue")
	public Queue accountUserSvc2JobsResetPasswordQueue() {
		return new Queue("jobs.queue.account-userSvc-2-jobs-reset-password.token.server");
	}
	
	// The qualifiers select these exact beans by name, so other Queue or FanoutExchange beans in
	// the context cannot be bound here by type.
	@Bean
	public Binding accountUserSvc2JobsResetPasswordBinding(
			@Qualifier(value = "accountUserSvc2JobsResetPasswordQueue") Queue accountUserSvc2JobsResetPasswordQueue, 
			@Qualifier(value = "jobsFanoutExchangeAccountUserSvc2JobsResetPassword") FanoutExchange jobsFanoutExchangeAccountUserSvc2JobsResetPassword) {
	       return BindingBuilder.bind(accountUserSvc2JobsResetPasswordQueue).to(jobsFanoutExchangeAccountUserSvc2JobsResetPassword);
	}
	
	@Bean
	public UserRabbitMQConsumer userRabbitMQConsumer() {
		 UserRabbitMQConsumer userRabbitMQConsumer = new UserRabbitMQConsumer();
		 log.info("UserRabbitMQConsumerConfiguration.userRabbitMQConsumer is {}", userRabbitMQConsumer);
		 return userRabbitMQConsumer;
	}
}
