/*
 * Registers the password-sync receiver and its single queue, binding the queue to the jobs direct
 * exchange under a routing key identical to the queue name. It is gated by the same property as
 * the receiver, so the queue and the listener appear or vanish together.
 */
package com.mirario.insititute.jobs.server.rabbitmq.account.configuration;

import com.mirario.insititute.jobs.server.rabbitmq.account.AccountUserSvc2JobsSyncPasswordRabbitReceiver;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnProperty(name="accountUserSvc2JobsSyncPassword.enabled", havingValue="true", matchIfMissing=false)
@Configuration
public class AccountUserSvc2JobsSyncPasswordConfiguration {
	@Bean
	public AccountUserSvc2JobsSyncPasswordRabbitReceiver accountUserSvc2JobsSyncPasswordRabbitReceiver() {
		return new AccountUserSvc2JobsSyncPasswordRabbitReceiver();
	}

	@Bean
	public Queue accountUserSvc2JobsSyncPasswordQueue() {
		return new Queue("account-userSvc-2-jobs-sync-password");
	}

	@Bean
	Binding bindingAccountUserSvc2JobsSyncPasswordQueueDirect(Queue accountUserSvc2JobsSyncPasswordQueue, DirectExchange jobsDirectExchange) {
		return BindingBuilder
				.bind(accountUserSvc2JobsSyncPasswordQueue)
				.to(jobsDirectExchange)
				.with("account-userSvc-2-jobs-sync-password");
	}
}
