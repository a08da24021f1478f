/*
 * Declares the face verification service beans and orders this configuration after the agent
 * configuration, so the FaceRemote bean exists when FaceAgentService is autowired.
 */
package com.mirario.insititute.token.server.face.domain.configure;

import com.mirario.insititute.token.server.face.domain.service.FaceAgentService;
import com.mirario.insititute.token.server.face.domain.service.FaceService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration("faceServiceConfiguration")
@DependsOn(value = {"agentFaceServiceConfiguration"})
public class FaceServiceConfiguration {

    // FaceService is created only when the agent flag is false or unset, so setting it to true
    // leaves this bean out of the context.
    @ConditionalOnProperty(
            name = "token-server.face.agent.enabled",
            havingValue = "false",
            matchIfMissing = true
    )
    @Bean
    public FaceService faceService() {
        return new FaceService();
    }

    // Registered whatever the agent flag says; its FaceRemote field is filled later by autowiring,
    // not by this method.
    @Bean
    public FaceAgentService faceAgentService() {
        return new FaceAgentService();
    }

}
