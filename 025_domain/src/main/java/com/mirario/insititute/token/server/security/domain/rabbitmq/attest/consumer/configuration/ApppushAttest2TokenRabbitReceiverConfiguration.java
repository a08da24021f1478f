/*
 * Registers the RabbitMQ topology and listener bean for the attest app-push receiver. All of these
 * conditions must hold: the enabled property is "true", with a missing property counting as off;
 * the RabbitTemplate and Channel classes are present; and the attestRabbitContainerFactory bean
 * exists. A fanout exchange is bound to a queue whose name matches the receiver's listener, so
 * every message published to that exchange reaches the receiver whatever its routing key.
 */
package com.mirario.insititute.token.server.security.domain.rabbitmq.attest.consumer.configuration;

import com.rabbitmq.client.Channel;
import com.mirario.insititute.token.server.security.domain.rabbitmq.attest.consumer.ApppushAttest2TokenRabbitReceiver;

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

@ConditionalOnClass({
	RabbitTemplate.class, 
	Channel.class })
@ConditionalOnProperty(
		name = "attest.rabbitmq.apppushAttest2TokenRabbitReceiver.enabled", 
		havingValue = "true", 
		matchIfMissing = false)
@Configuration("apppushAttest2TokenRabbitReceiverConfiguration")
@ConditionalOnBean(name = {
		"attestRabbitContainerFactory"
	})
@DependsOn("attestRabbitContainerFactory")
public class ApppushAttest2TokenRabbitReceiverConfiguration {
	
	private static final Logger log = LoggerFactory.getLogger(ApppushAttest2TokenRabbitReceiverConfiguration.class);

	@Bean("attestFanoutExchangeApppushAttest2Token")
	public FanoutExchange attestFanoutExchangeApppushAttest2Token() {
	    return new FanoutExchange("attest.fanout.exchange.apppush-attest-2-token");
	}
	
	@Bean("apppushAttest2TokenQueue")
	public Queue apppushAttest2TokenQueue() {
	    // Built from the name alone, so Spring AMQP makes it durable, non-exclusive and not
	    // auto-deleted. Renaming it also requires changing the receiver's listener queue.
	    return new Queue("attest.queue.apppush-attest-2-token.token.server");
	}
	
	@Bean
	public Binding attestApppushBinding(
			@Qualifier("apppushAttest2TokenQueue") Queue apppushAttest2TokenQueue,
			@Qualifier("attestFanoutExchangeApppushAttest2Token") FanoutExchange attestFanoutExchangeApppushAttest2Token) {
	    // A fanout binding takes no routing key.
	    return BindingBuilder.bind(apppushAttest2TokenQueue).to(attestFanoutExchangeApppushAttest2Token);
	}
	
	@Bean
	public ApppushAttest2TokenRabbitReceiver attestRabbitMQConsumer() {
		// The receiver has no stereotype annotation, so this method is what registers it. Spring
		// still injects its OnlineUserService field and picks up its listener method.
		ApppushAttest2TokenRabbitReceiver attestRabbitMQConsumer = new ApppushAttest2TokenRabbitReceiver();
		log.info("AttestRabbitMQConsumerConfiguration.attestRabbitMQConsumer is {}", attestRabbitMQConsumer);
		return attestRabbitMQConsumer;
	}

}
