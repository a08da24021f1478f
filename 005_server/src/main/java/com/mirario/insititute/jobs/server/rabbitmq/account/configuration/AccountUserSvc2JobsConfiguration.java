/*
 * Registers the account receiver, declares its save, delete and reset-password queues, and binds
 * each one to the jobs direct exchange. A direct exchange delivers a message only to queues whose
 * binding key equals the message's routing key, so publishers must use these exact names.
 * Everything here is skipped unless the receiver's enabling property is "true".
 */
package com.mirario.insititute.jobs.server.rabbitmq.account.configuration;

import com.mirario.insititute.jobs.server.rabbitmq.account.AccountUserSvc2JobsRabbitReceiver;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnProperty(name="accountUserSvc2JobsRabbitReceiver.enabled", havingValue="true", matchIfMissing=false)
@Configuration
public class AccountUserSvc2JobsConfiguration {
	@Bean
	public AccountUserSvc2JobsRabbitReceiver accountUserSvc2JobsRabbitReceiver() {
		return new AccountUserSvc2JobsRabbitReceiver();
	}

	@Bean
	public Queue accountUserSvc2JobsSaveQueue() {
		// new Queue(name) declares a durable, non-exclusive, non-auto-delete queue, so the queue
		// survives broker restarts.
		return new Queue("account-userSvc-2-jobs-save");
	}

	@Bean
	public Queue accountUserSvc2JobsDeleteQueue() {
		return new Queue("account-userSvc-2-jobs-delete");
	}

	@Bean
	public Queue accountUserSvc2JobsResetPasswordQueue() {
		return new Queue("account-userSvc-2-jobs-reset-password");
	}

	@Bean
	Binding bindingAccountUserSvc2JobsSaveQueueDirect(Queue accountUserSvc2JobsSaveQueue, DirectExchange jobsDirectExchange) {
		return BindingBuilder
				.bind(accountUserSvc2JobsSaveQueue)
				.to(jobsDirectExchange)
				.with("account-userSvc-2-jobs-save");
	}

	@Bean
	Binding bindingAccountUserSvc2JobsDeleteQueueDirect(Queue accountUserSvc2JobsDeleteQueue, DirectExchange jobsDirectExchange) {
		return BindingBuilder
				.bind(accountUserSvc2JobsDeleteQueue)
				.to(jobsDirectExchange)
				.with("account-userSvc-2-jobs-delete");
	}

	@Bean
	Binding bindingAccountUserSvc2JobsResetPasswordQueueDirect(Queue accountUserSvc2JobsResetPasswordQueue, DirectExchange jobsDirectExchange) {
		return BindingBuilder
				.bind(accountUserSvc2JobsResetPasswordQueue)
				.to(jobsDirectExchange)
				.with("account-userSvc-2-jobs-reset-password");
	}
}
