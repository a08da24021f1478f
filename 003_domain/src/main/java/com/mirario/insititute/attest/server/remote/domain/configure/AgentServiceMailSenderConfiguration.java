/*
 * Registers the mail sender client for the agent service. It combines the agentServiceRestTemplate
 * bean with the shared agent service base URL and the mail sender path property, both of which
 * have defaults. @DependsOn makes Spring create agentServiceRemoteConfiguration before this
 * configuration.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import com.mirario.insititute.attest.server.remote.domain.agent.MailSenderRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

@DependsOn("agentServiceRemoteConfiguration")
@Configuration("agentServiceMailSenderConfiguration")
public class AgentServiceMailSenderConfiguration {
	
	@Bean
	public MailSenderRemote mailSenderRemote(
			RestTemplate agentServiceRestTemplate, 
			@Value("${tpas-agent-service.server.url:http://localhost:8090}") String tpasAgentServiceServerUrl, 
			@Value("${tpas-agent-service.mail.sender.path:/api/v1/tpas/console/mail/send}") String tpasAgentServiceMailSenderPath
	) {
		return new MailSenderRemote(
				agentServiceRestTemplate, 
				tpasAgentServiceServerUrl, 
				tpasAgentServiceMailSenderPath);
	}
	
	
}
