package com.mirario.insititute.token.server;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The token server. Its parts come in through their autoconfigure classes (META-INF/spring.factories);
 * the packages that have none are scanned here: the message service (017), the federation web API (015),
 * the face and SMS-code login web parts (013, 021), the biometrics service (009) and the phone-number
 * service (022).
 */
@SpringBootApplication(scanBasePackages = {
		"com.mirario.insititute.token.server.message.domain",
		"com.mirario.insititute.token.server.federation.webapi",
		"com.mirario.insititute.token.server.face.webapi",
		"com.mirario.insititute.token.server.passwordless.webapi",
		"com.mirario.insititute.token.server.biometrics.domain",
		"com.mirario.insititute.token.server.phonenumber.domain"})
@EnableScheduling
@EnableAsync
public class TokenServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(TokenServerApplication.class, args);
	}

	/**
	 * Resolves the message keys of the login filters and controllers (messages.properties).
	 */
	@Bean
	public MessageSourceAccessor messageSourceAccessor(MessageSource messageSource) {
		return new MessageSourceAccessor(messageSource);
	}

	/**
	 * Runs the token listeners that record online users (@Async("asyncServiceExecutor")).
	 */
	@Bean
	public Executor asyncServiceExecutor() {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		// The pool grows past 10 threads only once 10000 tasks are queued, so under normal load at
		// most 10 listeners run at a time.
		executor.setCorePoolSize(10);
		executor.setMaxPoolSize(100);
		executor.setQueueCapacity(10000);
		executor.setThreadNamePrefix("async-service-");
		// When 100 threads are busy and the queue is full, the publishing thread runs the listener
		// itself, so no online record is dropped but the login slows.
		executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		executor.initialize();
		return executor;
	}
}
