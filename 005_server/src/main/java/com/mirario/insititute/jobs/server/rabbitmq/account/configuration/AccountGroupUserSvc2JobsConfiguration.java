/*
 * Registers the group receiver and declares its two queues, binding each to the shared direct
 * exchange with a routing key equal to the queue name. All of these beans exist only when the
 * receiver's enabling property is "true".
 */
package com.mirario.insititute.jobs.server.rabbitmq.account.configuration;

import com.mirario.insititute.jobs.server.rabbitmq.account.AccountGroupUserSvc2JobsRabbitReceiver;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnProperty(name="accountGroupUserSvc2JobsRabbitReceiver.enabled", havingValue="true", matchIfMissing=false)
@Configuration
public class AccountGroupUserSvc2JobsConfiguration {
	@Bean
	public AccountGroupUserSvc2JobsRabbitReceiver accountGroupUserSvc2JobsRabbitReceiver() {
		return new AccountGroupUserSvc2JobsRabbitReceiver();
	}
	
	@Bean
	public Queue accountGroupUserSvc2JobsAddQueue() {
		// This queue name must match the one in the receiver's @RabbitListener, or the listener
		// and the bound queue diverge.
		return new Queue("account-group-userSvc-2-jobs-add");
	}

	@Bean
	public Queue accountGroupUserSvc2JobsDelQueue() {
		return new Queue("account-group-userSvc-2-jobs-del");
	}

	@Bean
	Binding bindingAccountGroupUserSvc2JobsAddQueueDirect(Queue accountGroupUserSvc2JobsAddQueue, DirectExchange jobsDirectExchange) {
		return BindingBuilder
				.bind(accountGroupUserSvc2JobsAddQueue)
				.to(jobsDirectExchange)
				.with("account-group-userSvc-2-jobs-add");
	}

	@Bean
	Binding bindingAccountGroupUserSvc2JobsDelQueueDirect(Queue accountGroupUserSvc2JobsDelQueue, DirectExchange jobsDirectExchange) {
		return BindingBuilder
				.bind(accountGroupUserSvc2JobsDelQueue)
				.to(jobsDirectExchange)
				.with("account-group-userSvc-2-jobs-del");
	}
}
