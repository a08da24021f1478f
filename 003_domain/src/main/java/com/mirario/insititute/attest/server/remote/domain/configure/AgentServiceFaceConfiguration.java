/*
 * Builds the face-verification remote client by passing it the agent-service RestTemplate, the
 * agent server base URL and the verify path, the latter two read from properties.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import com.mirario.insititute.attest.server.remote.domain.agent.FaceRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

@DependsOn("agentServiceRemoteConfiguration")
@Configuration("agentServiceFaceConfiguration")
public class AgentServiceFaceConfiguration {
	
	/**
	 * Without configured properties the client targets localhost port 8090, and the verify path
	 * defaults to an empty string.
	 */
	@Bean
	public FaceRemote faceRemote(RestTemplate agentServiceRestTemplate, @Value("${tpas-agent-service.server.url:http://localhost:8090}") String tpasAgentServiceServerUrl,
				@Value("${tpas-agent-service.face.faceverify.path:}") String tpasAgentServiceFaceVerifyPath
				) {
		return new FaceRemote(agentServiceRestTemplate, tpasAgentServiceServerUrl, tpasAgentServiceFaceVerifyPath);
	}

}
