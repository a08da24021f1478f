/*
 * Builds the executor bean tokenServerEventListenerExecutor and registers the token event listener
 * and the RabbitMQ sender listener as beans, each created with its no-argument constructor.
 */
package com.mirario.insititute.token.server.security.domain.configure;

import com.mirario.insititute.token.server.security.domain.event.listener.TokenEventListener;
import com.mirario.insititute.token.server.security.domain.event.listener.TokenServerRabbitMQSenderEventListener;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class EventListenerConfigure {

	@Bean
	public Executor tokenServerEventListenerExecutor() {
		ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
		threadPoolTaskExecutor.setCorePoolSize(10); // 线程池创建时候初始化的线程数
		// Core threads may also time out when idle, so the pool can shrink below 10 threads after
		// quiet periods.
		threadPoolTaskExecutor.setAllowCoreThreadTimeOut(true);
		threadPoolTaskExecutor.setMaxPoolSize(100); // 线程池最大的线程数，只有在缓冲队列满了之后才会申请超过核心线程数的线程
		threadPoolTaskExecutor.setQueueCapacity(10000); // 用来缓冲执行任务的队列
		threadPoolTaskExecutor.setThreadNamePrefix("token-server-event-listener-thread-pool-"); // 线程池中产生的线程名字前缀
		// With AbortPolicy, once 100 threads are busy and 10000 tasks are queued, the submitter
		// gets a RejectedExecutionException and the task is not run.
		threadPoolTaskExecutor
				.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
		// Initializing here creates the underlying ThreadPoolExecutor before the bean is handed to
		// Spring, so it is usable at once.
		threadPoolTaskExecutor.initialize();
		return threadPoolTaskExecutor;
	}	
	
    @Bean
    public TokenEventListener tokenEventListener() {
    	return new TokenEventListener();
    }
    @Bean
    public TokenServerRabbitMQSenderEventListener tokenServerRabbitMQSenderEventListener() {
    	return new TokenServerRabbitMQSenderEventListener();
    }
	
}
