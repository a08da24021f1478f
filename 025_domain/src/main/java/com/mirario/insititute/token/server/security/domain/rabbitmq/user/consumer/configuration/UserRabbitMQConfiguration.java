/*
 * Spring configuration for a separate RabbitMQ connection used for user messages, active only when
 * user.rabbitmq.enabled is "true" and the RabbitMQ client and Spring AMQP classes are on the
 * classpath. One caching connection factory, built from user.rabbitmq.* properties, is injected by
 * qualifier into the template, the admin and the listener container factory, so all three share
 * the same broker, credentials and virtual host. The nested class turns on listener annotation
 * processing when nothing else has.
 */
package com.mirario.insititute.token.server.security.domain.rabbitmq.user.consumer.configuration;

import com.rabbitmq.client.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
* <p>Description: UserRabbitMQConfiguration </p>
*/

@Configuration
@ConditionalOnClass({ 
	RabbitTemplate.class, 
	Channel.class 
	})
@ConditionalOnProperty(name = "user.rabbitmq.enabled", havingValue = "true" , matchIfMissing = false)
public class UserRabbitMQConfiguration {
	private static final Logger log = LoggerFactory.getLogger(UserRabbitMQConfiguration.class);
	 
    // Each parameter falls back to the default after the colon when its property is absent, so the
    // virtual host becomes "/" and publisher confirms and returns stay off unless set.
    @Bean(name = "userRabbitConnectionFactory")
    public CachingConnectionFactory userRabbitConnectionFactory(
    		@Value("${user.rabbitmq.host:}") String host, 
    		@Value("${user.rabbitmq.port:}") int port, 
    		@Value("${user.rabbitmq.username:}") String username,
    		@Value("${user.rabbitmq.password:}") String password, 
    		@Value("${user.rabbitmq.virtual-host:/}") String virtualHost, 
    		@Value("${user.rabbitmq.publisher-confirms:false}") Boolean publisherConfirms,
    		@Value("${user.rabbitmq.publisher-returns:false}") Boolean publisherReturns) {
        log.info("UserRabbitMQConfiguration.userRabbitConnectionFactory");
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
        connectionFactory.setHost(host);
        connectionFactory.setPort(port);
        connectionFactory.setUsername(username);
        connectionFactory.setPassword(password);
        connectionFactory.setVirtualHost(virtualHost);
        connectionFactory.setPublisherConfirms(publisherConfirms);
        connectionFactory.setPublisherReturns(publisherReturns);
        return connectionFactory;
    }
    
    // Sending template on the shared connection; with mandatory true the broker hands unroutable
    // messages back to the return callback instead of dropping them.
    @Bean(name = "userRabbitTemplate")
    public RabbitTemplate userRabbitTemplate(@Qualifier("userRabbitConnectionFactory") ConnectionFactory connectionFactory, 
    		@Value("${user.rabbitmq.template.mandatory:false}") Boolean mandatory) {
    	log.info("UserRabbitMQConfiguration.userRabbitTemplate");
        RabbitTemplate userRabbitTemplate = new RabbitTemplate(connectionFactory);
        userRabbitTemplate.setMandatory(mandatory);
        
        userRabbitTemplate.setConfirmCallback(
        		(CorrelationData correlationData, boolean ack, String s) -> {});
        
        userRabbitTemplate.setReturnCallback(
        		(Message message, int replyCode, String replyText, String exchange, String routingKey) -> {});
        
        return userRabbitTemplate;
    }
    
    /**
     * 配置一个RabbitAdmin
     */
    @Bean(name = "userRabbitAdmin")
    public RabbitAdmin userRabbitAdmin(@Qualifier("userRabbitConnectionFactory") ConnectionFactory connectionFactory) {
        // RabbitAdmin declares the exchange, queue and binding beans in the context on the broker
        // once this connection opens, so those declarations need no manual setup.
        RabbitAdmin rabbitAdmin = new RabbitAdmin(connectionFactory);
        rabbitAdmin.setAutoStartup(true);
        return rabbitAdmin;
    }
    
    // Listener containers built from this factory, including those for the consumer configuration
    // that depends on this bean by name, inherit its connection, acknowledge mode and prefetch.
    @Bean(name = "userRabbitContainerFactory")
    public SimpleRabbitListenerContainerFactory userRabbitContainerFactory(
    		@Qualifier("userRabbitConnectionFactory") ConnectionFactory connectionFactory,
    		@Value("${user.rabbitmq.listener.simple.acknowledge-mode:manual}") String acknowledge,
    		@Value("${user.rabbitmq.listener.simple.prefetch:1}") Integer prefetch) {
        SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
        factory.setConnectionFactory(connectionFactory);
        // The property is upper-cased before the enum lookup, so "manual" maps to MANUAL; any name
        // outside the AcknowledgeMode constants throws IllegalArgumentException and stops bean
        // creation.
        factory.setAcknowledgeMode(AcknowledgeMode.valueOf(acknowledge.toUpperCase()));
        // With the default of 1, each consumer holds at most one unacknowledged message at a time.
        factory.setPrefetchCount(prefetch);
        return factory;
    }
	
	// Enables @RabbitListener processing only when the listener annotation processor bean is not
	// already registered, so it is never registered twice.
	@Configuration
	@EnableRabbit
	@ConditionalOnMissingBean(
		    name = "org.springframework.amqp.rabbit.config.internalRabbitListenerAnnotationProcessor")
	protected static class EnableRabbitConfiguration {

		
	}
	
}
