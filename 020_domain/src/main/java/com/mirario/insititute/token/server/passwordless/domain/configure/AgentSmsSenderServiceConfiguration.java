/*
 * Builds the SMS sender remote as a bean from the agent-service RestTemplate and two configured
 * strings, the server URL and the send path, falling back to built-in defaults when either
 * property is unset.
 */
package com.mirario.insititute.token.server.passwordless.domain.configure;

import com.mirario.insititute.token.server.passwordless.domain.remote.agent.SmsSenderRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

/**
 * Requires the bean named agentServiceRemoteConfiguration to be created before this configuration.
 */
@DependsOn("agentServiceRemoteConfiguration")
@Configuration("agentSmsSenderServiceConfiguration")
public class AgentSmsSenderServiceConfiguration {
    @Bean
    public SmsSenderRemote smsSenderRemote(
            RestTemplate agentServiceRestTemplate,
            @Value("${tpas-agent-service.server.url:http://localhost:8090}") String tpasAgentServiceServerUrl,
            @Value("${tpas-agent-service.sms.sender.path:/api/v1/tpas/console/sms/send}") String tpasAgentServiceSmsSenderPath
    ) {
        // The URL and path are concatenated with no separator, so the path must start with a slash
        // and the URL must not end with one.
        return new SmsSenderRemote(agentServiceRestTemplate, tpasAgentServiceServerUrl, tpasAgentServiceSmsSenderPath);
    }
}
