/*
 * Registers the SMS sender client for the agent service. It combines the agentServiceRestTemplate
 * bean with the shared agent service base URL and the SMS sender path property, both of which have
 * defaults. @DependsOn makes Spring create agentServiceRemoteConfiguration before this
 * configuration.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import com.mirario.insititute.attest.server.remote.domain.agent.SmsSenderRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

@DependsOn("agentServiceRemoteConfiguration")
@Configuration("agentServiceSmsSenderConfiguration")
public class AgentServiceSmsSenderConfiguration {
	
	@Bean
	public SmsSenderRemote smsSenderRemote(
			RestTemplate agentServiceRestTemplate, 
			@Value("${tpas-agent-service.server.url:http://localhost:8090}") String tpasAgentServiceServerUrl, 
			@Value("${tpas-agent-service.sms.sender.path:/api/v1/tpas/console/sms/send}") String tpasAgentServiceSmsSenderPath
	) {
		return new SmsSenderRemote(
				agentServiceRestTemplate, 
				tpasAgentServiceServerUrl, 
				tpasAgentServiceSmsSenderPath);
	}
	
	
}
