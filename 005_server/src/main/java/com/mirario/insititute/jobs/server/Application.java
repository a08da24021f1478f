/*
 * Starts the jobs server as a Spring Boot process with no web server, with scheduled and
 * asynchronous methods enabled. Once the context is ready, run logs VM details when they are
 * available and then blocks for good.
 */
package com.mirario.insititute.jobs.server;

import com.mirario.insititute.jobs.server.statistics.VMInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableAsync
public class Application implements ApplicationRunner {

	private static final Logger log = LoggerFactory.getLogger(Application.class);
	
	public static void main(String[] args) {
		new SpringApplicationBuilder(Application.class)
        	.web(WebApplicationType.NONE)
        	.run(args);
	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
		
		VMInfo vmInfo = VMInfo.getVmInfo();
		if (vmInfo != null) {
			log.info(vmInfo.toString());
		}
		
		// Joining the current thread waits for that same thread to end, so this blocks forever and
		// run never returns normally.
		Thread.currentThread().join();
	}

}
