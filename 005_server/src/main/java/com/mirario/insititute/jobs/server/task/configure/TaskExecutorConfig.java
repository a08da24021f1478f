/*
 * Builds the executor bean taskEventListenerExecutor: ten core threads that may time out when
 * idle, named with a fixed prefix, and set to reject excess work with an exception.
 */
package com.mirario.insititute.jobs.server.task.configure;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class TaskExecutorConfig {

	@Bean
	public Executor taskEventListenerExecutor() {
		ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();

		// Maximum size and queue capacity keep ThreadPoolTaskExecutor defaults, whose queue is
		// effectively unbounded, so extra tasks wait rather than being rejected.
		threadPoolTaskExecutor.setCorePoolSize(10);
		//启用核心线程超时
		threadPoolTaskExecutor.setAllowCoreThreadTimeOut(true);
		threadPoolTaskExecutor.setThreadNamePrefix("task-event-listener-thread-pool-");
		threadPoolTaskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());

		// Creates the underlying pool from the settings above, so every setter must run first.
		threadPoolTaskExecutor.initialize();

		return threadPoolTaskExecutor;
	}
}
