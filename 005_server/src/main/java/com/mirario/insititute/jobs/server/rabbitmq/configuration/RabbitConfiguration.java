/*
 * Registers a single direct exchange bean, jobsDirectExchange, which the group and organization
 * binding beans receive as their jobsDirectExchange parameter.
 */
package com.mirario.insititute.jobs.server.rabbitmq.configuration;

import org.springframework.amqp.core.DirectExchange;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RabbitConfiguration {

    @Bean(name = "jobsDirectExchange")
    public DirectExchange jobsDirectExchange() {
        return new DirectExchange("jobs.direct.exchange");
    }

}
