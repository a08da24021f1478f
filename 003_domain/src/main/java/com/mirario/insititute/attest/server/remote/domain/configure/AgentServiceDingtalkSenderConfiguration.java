/*
 * Registers the DingTalk sender client for the agent service. It is built from the
 * agentServiceRestTemplate bean, the agent service base URL property and the DingTalk sender path
 * property, each with a default. @DependsOn makes Spring create agentServiceRemoteConfiguration
 * before this configuration.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import com.mirario.insititute.attest.server.remote.domain.agent.DingtalkSenderRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

@DependsOn("agentServiceRemoteConfiguration")
@Configuration("agentServiceDingtalkSenderConfiguration")
public class AgentServiceDingtalkSenderConfiguration {
	
	@Bean
	public DingtalkSenderRemote dingtalkSenderRemote(
			RestTemplate agentServiceRestTemplate, 
			@Value("${tpas-agent-service.server.url:http://localhost:8090}") String tpasAgentServiceServerUrl, 
			@Value("${tpas-agent-service.dingtalk.sender.path:/api/v1/tpas/dingtalk/custom/send}") String tpasAgentServiceFederationSenderPath
	) {
		return new DingtalkSenderRemote(
				agentServiceRestTemplate, 
				tpasAgentServiceServerUrl, 
				tpasAgentServiceFederationSenderPath);
	}
	
	
}
