/*
 * Builds one dedicated RabbitMQ stack from attest.rabbitmq.* properties: a caching connection
 * factory, a template that publishes through it, and an admin that declares broker objects through
 * it. The three beans are linked by name through @Qualifier, so other connection factories or
 * templates in the context are not picked up. Nothing is registered unless the RabbitMQ client
 * classes are present and attest.rabbitmq.enabled is "true".
 */
package com.mirario.insititute.attest.server.remote.domain.attest.rabbitmq.configuration;

import com.rabbitmq.client.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Both the Spring AMQP template and the RabbitMQ client Channel must be on the classpath,
 * otherwise the class is skipped before the property is checked.
 */
@ConditionalOnClass(value={RabbitTemplate.class, Channel.class})
@Configuration
@ConditionalOnProperty(name = "attest.rabbitmq.enabled", havingValue = "true", matchIfMissing = false) // [attest.rabbitmq.enabled] property is: false default
public class AttestRabbitMQConfiguration {

    private final static Logger log = LoggerFactory.getLogger(AttestRabbitMQConfiguration.class);

    // Host, username and password fall back to empty strings, but port is bound to an int, so
    // attest.rabbitmq.port must be set to a number; the virtual host defaults to "/" and the
    // connection timeout to 1500 milliseconds.
    @Bean(name = "attestRabbitConnectionFactory")
    public CachingConnectionFactory attestRabbitConnectionFactory(@Value("${attest.rabbitmq.host:}") String host,
                                                                        @Value("${attest.rabbitmq.port:}") int port,
                                                                        @Value("${attest.rabbitmq.username:}") String username,
                                                                        @Value("${attest.rabbitmq.password:}") String password,
                                                                        @Value("${attest.rabbitmq.virtual-host:/}") String virtualHost,
                                                                        @Value("${attest.rabbitmq.connection-timeout:1500}") int connectionTimeout,
                                                                        @Value("${attest.rabbitmq.publisher-confirms:false}") Boolean publisherConfirms,
                                                                        @Value("${attest.rabbitmq.publisher-returns:false}") Boolean publisherReturns) {
        log.info( "AttestRabbitMQConfiguration.attestRabbitConnectionFactory" );

        CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
        connectionFactory.setHost(host);
        connectionFactory.setPort(port);
        connectionFactory.setUsername(username);
        connectionFactory.setPassword(password);
        connectionFactory.setVirtualHost(virtualHost);
        connectionFactory.setConnectionTimeout(connectionTimeout);
        // Confirms and returns stay off by default; without them the broker sends no acks or
        // returned messages, so the template callbacks below never fire.
        connectionFactory.setPublisherConfirms(publisherConfirms);
        connectionFactory.setPublisherReturns(publisherReturns);

        return connectionFactory;
    }

    // The template publishes through the attest connection factory and is the bean that the sender
    // configuration injects by this name.
    @Bean(name = "attestRabbitTemplate")
    public RabbitTemplate attestRabbitTemplate(@Qualifier("attestRabbitConnectionFactory") ConnectionFactory connectionFactory,
                                               @Value("${attest.rabbitmq.template.mandatory:false}") Boolean mandatory) {
        log.info( "AttestRabbitMQConfiguration.attestRabbitTemplate" );

        RabbitTemplate userRabbitTemplate = new RabbitTemplate(connectionFactory);

        // With mandatory true and publisher returns on, a message that no queue accepts comes back
        // to the return callback instead of being dropped by the broker.
        userRabbitTemplate.setMandatory(mandatory);

        // Both callbacks are empty, so acks, nacks and returns are received and ignored; a
        // RabbitTemplate accepts only one confirm callback and one return callback, so other code
        // cannot register its own on this bean.
        userRabbitTemplate.setConfirmCallback((correlationData, ack, s) -> {
        });

        userRabbitTemplate.setReturnCallback((message, code, s, exchange, routingKey) -> {
        });

        return userRabbitTemplate;
    }

    // The admin shares the attest connection factory, so the exchanges, queues and bindings it
    // declares go to the same broker and virtual host that the template publishes to.
    @Bean(name = "attestRabbitAdmin")
    public RabbitAdmin attestRabbitAdmin(@Qualifier("attestRabbitConnectionFactory") ConnectionFactory connectionFactory) {
        RabbitAdmin rabbitAdmin = new RabbitAdmin(connectionFactory);
        rabbitAdmin.setAutoStartup(true); // declare exchanges, queues and bindings on startup
        return rabbitAdmin;
    }

}
