/*
 * Registers the fanout exchange that the sender publishes to, and the sender itself, when
 * attest.rabbitmq.enabled is "true". The sender additionally needs its own property set to "true".
 * @DependsOn has Spring create attestRabbitTemplate before this configuration, and the sender
 * method takes that same bean by qualifier.
 */
package com.mirario.insititute.attest.server.remote.domain.attest.rabbitmq.configuration;

import com.mirario.insititute.attest.server.remote.domain.attest.rabbitmq.ApppushAttest2TokenRabbitSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * On with the attest RabbitMQ configuration that registers attestRabbitTemplate (the same switch:
 * a condition on that bean held only when the scan happened to find that class first).
 */
@Configuration
@ConditionalOnProperty(name = "attest.rabbitmq.enabled", havingValue = "true", matchIfMissing = false)
@DependsOn(value = {"attestRabbitTemplate"})
public class ApppushAttest2TokenRabbitSenderConfiguration {

    private final static Logger log = LoggerFactory.getLogger(ApppushAttest2TokenRabbitSenderConfiguration.class);

    // The exchange name must match the literal the sender publishes to; a RabbitAdmin on the same
    // connection factory, such as attestRabbitAdmin, declares Exchange beans like this one on the
    // broker when it connects.
    @Bean(value = { "attestFanoutExchangeApppushAttest2Token" })
    public FanoutExchange attestFanoutExchangeApppushAttest2Token() {
        return new FanoutExchange("attest.fanout.exchange.apppush-attest-2-token");
    }

    // Both switches must read exactly "true"; with either one off, no sender bean exists in the
    // context.
    @ConditionalOnProperty(name = "attest.rabbitmq.apppushAttest2TokenRabbitSender.enabled", havingValue = "true", matchIfMissing = false) // [attest.rabbitmq.apppushAttest2TokenRabbitSender.enabled] property is: false default
    @Bean
    public ApppushAttest2TokenRabbitSender apppushAttest2TokenRabbitSender(@Qualifier("attestRabbitTemplate") RabbitTemplate attestRabbitTemplate) {
        return new ApppushAttest2TokenRabbitSender(attestRabbitTemplate);
    }
}
