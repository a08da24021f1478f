/*
 * Builds the FaceRemote bean from a RestTemplate bean and two property values, the agent server
 * URL and the face verify path, each with a localhost default. The DependsOn annotation makes the
 * named remote configuration initialize before this one.
 */
package com.mirario.insititute.token.server.face.domain.configure;

import com.mirario.insititute.token.server.face.domain.remote.agent.FaceRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

@Configuration("agentFaceServiceConfiguration")
@DependsOn(value = {"agentServiceRemoteConfiguration"})
public class AgentFaceServiceConfiguration {

    @Bean
    public FaceRemote faceRemote(
            final RestTemplate agentServiceRestTemplate,
            @Value("${tpas-agent-service.server.url:http://localhost:8090}")
            final String tpasAgentServiceServerUrl,
            @Value("${tpas-agent-service.face.faceverify.path:/api/v1/tpas/face/aipface/faceverify}") final String tpasAgentServiceFaceVerifyPath
    ) {
        // FaceRemote later joins URL and path by plain concatenation, so the path default keeps
        // its leading slash to form a valid address.
        return new FaceRemote(agentServiceRestTemplate, tpasAgentServiceServerUrl, tpasAgentServiceFaceVerifyPath);
    }

}
