/*
 * Wires authentication-log beans: it imports two RabbitMQ configuration classes and registers two
 * event-listener beans and a bounded thread-pool executor named authxLogEventListenerExecutor.
 */
package com.mirario.insititute.token.server.security.domain.authx.log.configuration;

import com.mirario.insititute.token.server.security.domain.authx.log.event.listener.AuthxLogRabbitMQSenderEventListener;
import com.mirario.insititute.token.server.security.domain.authx.log.event.listener.AuthxLogTokenEventListener;
import com.mirario.insititute.token.server.security.domain.authx.log.rabbitmq.configuration.AuthxLogRabbitMQConfig;
import com.mirario.insititute.token.server.security.domain.authx.log.rabbitmq.configuration.AuthxLogRabbitMQProducerConfiguration;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration("authxLogConfiguration")
@Import(value = { AuthxLogRabbitMQConfig.class, AuthxLogRabbitMQProducerConfiguration.class })
public class AuthxLogConfiguration {

	@Bean
	public Executor authxLogEventListenerExecutor() {

		ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();

		// Up to 10 threads are started first, and these may also exit when idle because core
		// timeout is allowed.
		threadPoolTaskExecutor.setCorePoolSize(10);
		threadPoolTaskExecutor.setAllowCoreThreadTimeOut(true);

		// Extra threads beyond 10, up to 100, are created only once the 10000-slot queue is full.
		threadPoolTaskExecutor.setMaxPoolSize(100);
		threadPoolTaskExecutor.setQueueCapacity(10000);

		threadPoolTaskExecutor.setThreadNamePrefix("event-listener-thread-pool-authx-log-");
		// With 100 busy threads and 10000 queued tasks, another submission is rejected with an
		// exception rather than run or dropped.
		threadPoolTaskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());

		// Builds the underlying pool now so the executor can accept tasks as soon as it is
		// returned.
		threadPoolTaskExecutor.initialize();

		return threadPoolTaskExecutor;
	}

	/*
	 * 监听器
	 */
	@Bean
	public AuthxLogTokenEventListener authxLogCasEventListener() {
		return new AuthxLogTokenEventListener();
	}
	
	@Bean
	public AuthxLogRabbitMQSenderEventListener authxLogRabbitMQSenderEventListener() {
		return new AuthxLogRabbitMQSenderEventListener();
	}

}
