/*
 * Defines four named thread-pool executors as Spring beans. Each has 10 core threads, its own
 * thread-name prefix and the abort rejection policy, and each is initialized before it is
 * returned. Only the first keeps idle core threads alive; the other three let them time out. No
 * max pool size or queue capacity is set, so Spring's defaults apply: the queue is effectively
 * unbounded, and tasks wait behind the 10 core threads rather than adding threads.
 */
package com.mirario.insititute.jobs.server.configuration;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class AsyncEventExecutorConfiguration {
	
	/**
	 * Core thread timeout is disabled here, so all 10 threads stay alive once started, even with
	 * no work queued.
	 */
	@Bean
    public Executor organizationJobs2WorkWeixinEventJobExecutor() {
    	ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
    	taskExecutor.setCorePoolSize(10);
        //核心线程数大于0时，核心线程可以在指定时间内超时退出，没有任务时，不会阻塞KeepAliveTime指定的时间
    	taskExecutor.setAllowCoreThreadTimeOut(false);
    	taskExecutor.setThreadNamePrefix("org-jobs-2-work-weixin-event-job-thread-pool-");
    	// AbortPolicy throws RejectedExecutionException back to the submitter. With the default
    	// unbounded queue, this mainly happens once the executor has been shut down.
    	taskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
    	/**
    	 * 拒绝策略：
    	 * AbortPolicy：丢弃新任务，并抛出异常。
    	 * DiscardPolicy：丢弃新任务，不会抛出异常。
    	 * DiscardOldestPolicy：丢弃最老的一个请求，也就是即将被执行的一个任务，不会抛出异常。
    	 * CallerRunsPolicy：使用调用线程来执行该任务。
    	 */
    	taskExecutor.initialize();
		return taskExecutor;
	}
	
	/**
	 * Same sizing as the first pool, but idle core threads may exit after the keep-alive period.
	 * The pool can therefore shrink to zero threads between bursts of events.
	 */
	@Bean
    public Executor organizationTransEventListenerExecutor() {
    	ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
    	taskExecutor.setCorePoolSize(10);
        //核心线程数大于0时，核心线程可以在指定时间内超时退出，没有任务时，不会阻塞KeepAliveTime指定的时间
    	taskExecutor.setAllowCoreThreadTimeOut(true);
    	taskExecutor.setThreadNamePrefix("jobs-task-organization-trans-listener-thread-pool-");
    	taskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
    	/**
    	 * 拒绝策略：
    	 * AbortPolicy：丢弃新任务，并抛出异常。
    	 * DiscardPolicy：丢弃新任务，不会抛出异常。
    	 * DiscardOldestPolicy：丢弃最老的一个请求，也就是即将被执行的一个任务，不会抛出异常。
    	 * CallerRunsPolicy：使用调用线程来执行该任务。
    	 */
    	taskExecutor.initialize();
		return taskExecutor;
	}
	
	/**
	 * Configured the same as the previous pool. Only the thread-name prefix differs, which keeps
	 * its threads distinguishable in thread dumps and logs.
	 */
	@Bean
    public Executor groupOrganizationAccountTransEventListenerExecutor() {
    	ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
    	taskExecutor.setCorePoolSize(10);
        //核心线程数大于0时，核心线程可以在指定时间内超时退出，没有任务时，不会阻塞KeepAliveTime指定的时间
    	taskExecutor.setAllowCoreThreadTimeOut(true);
    	taskExecutor.setThreadNamePrefix("jobs-task-group-organization-account-trans-listener-thread-pool-");
    	taskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
    	/**
    	 * 拒绝策略：
    	 * AbortPolicy：丢弃新任务，并抛出异常。
    	 * DiscardPolicy：丢弃新任务，不会抛出异常。
    	 * DiscardOldestPolicy：丢弃最老的一个请求，也就是即将被执行的一个任务，不会抛出异常。
    	 * CallerRunsPolicy：使用调用线程来执行该任务。
    	 */
    	taskExecutor.initialize();
		return taskExecutor;
	}
	
	/**
	 * Same configuration again, with timeouts on core threads and its own name prefix.
	 */
	@Bean
    public Executor accountTransEventListenerExecutor() {
    	ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
    	taskExecutor.setCorePoolSize(10);
        //核心线程数大于0时，核心线程可以在指定时间内超时退出，没有任务时，不会阻塞KeepAliveTime指定的时间
    	taskExecutor.setAllowCoreThreadTimeOut(true);
    	taskExecutor.setThreadNamePrefix("jobs-task-account-trans-listener-thread-pool-");
    	taskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
    	/**
    	 * 拒绝策略：
    	 * AbortPolicy：丢弃新任务，并抛出异常。
    	 * DiscardPolicy：丢弃新任务，不会抛出异常。
    	 * DiscardOldestPolicy：丢弃最老的一个请求，也就是即将被执行的一个任务，不会抛出异常。
    	 * CallerRunsPolicy：使用调用线程来执行该任务。
    	 */
    	taskExecutor.initialize();
		return taskExecutor;
	}

}
