/*
 * Registers the Work Weixin sender client for the agent service. It is built from the
 * agentServiceRestTemplate bean, the shared base URL property and the workweixin sender path
 * property, each with a default. @DependsOn makes Spring create agentServiceRemoteConfiguration
 * before this configuration is processed.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import com.mirario.insititute.attest.server.remote.domain.agent.WorkweixinSenderRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

@DependsOn("agentServiceRemoteConfiguration")
@Configuration("agentServiceWorkweixinSenderConfiguration")
public class AgentServiceWorkweixinSenderConfiguration {
	
	@Bean
	public WorkweixinSenderRemote workweixinSenderRemote(
			RestTemplate agentServiceRestTemplate, 
			@Value("${tpas-agent-service.server.url:http://localhost:8090}") String tpasAgentServiceServerUrl, 
			@Value("${tpas-agent-service.workweixin.sender.path:/api/v1/tpas/workweixin/custom/send}") String tpasAgentServiceFederationSenderPath
	) {
		return new WorkweixinSenderRemote(
				agentServiceRestTemplate, 
				tpasAgentServiceServerUrl, 
				tpasAgentServiceFederationSenderPath);
	}
	
	
}
