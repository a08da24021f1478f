package com.mirario.insititute.attest.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The attest server. Its parts come in through their autoconfigure classes (META-INF/spring.factories);
 * only the request filters of core.request, which have none, are scanned here.
 */
@SpringBootApplication(scanBasePackages = "com.mirario.insititute.attest.server.core.request")
@EnableScheduling
public class AttestServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(AttestServerApplication.class, args);
	}
}
