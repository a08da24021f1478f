/*
 * Registers a fixed group of imported configuration classes into the Spring context in one step,
 * and only while the enabling property allows it. The class has no members and carries nothing but
 * its annotations. Each imported class contributes its own beans, so the whole security domain can
 * be switched on or off here.
 */
package com.mirario.insititute.token.server.security.domain.autoconfigure;

import com.mirario.insititute.token.server.security.domain.attest.configuration.AttestServerConfiguration;
import com.mirario.insititute.token.server.security.domain.authx.log.configuration.AuthxLogConfiguration;
import com.mirario.insititute.token.server.security.domain.configure.EventConfiguration;
import com.mirario.insititute.token.server.security.domain.configure.EventListenerConfigure;
import com.mirario.insititute.token.server.security.domain.configure.OnlineConfigure;
import com.mirario.insititute.token.server.security.domain.configure.RabbitConfiguration;
import com.mirario.insititute.token.server.security.domain.configure.SecurityDomainCoreConfigure;
import com.mirario.insititute.token.server.security.domain.configure.SecurityKeyConfigure;
import com.mirario.insititute.token.server.security.domain.configure.SecurityPasswordRemoteConfiguration;
import com.mirario.insititute.token.server.security.domain.configure.TokenAuthenticationEventPublisherConfigure;
import com.mirario.insititute.token.server.security.domain.configure.TokenServiceConfigure;
import com.mirario.insititute.token.server.security.domain.configure.ValidatorConfigure;
import com.mirario.insititute.token.server.security.domain.ipaddr.configuration.IPAddrRemoteConfiguration;
import com.mirario.insititute.token.server.security.domain.login.configuration.AccountLoginHistoryConfiguration;
import com.mirario.insititute.token.server.security.domain.mfa.configuration.MfaConfiguration;
import com.mirario.insititute.token.server.security.domain.rabbitmq.attest.consumer.configuration.ApppushAttest2TokenRabbitReceiverConfiguration;
import com.mirario.insititute.token.server.security.domain.rabbitmq.attest.consumer.configuration.AttestRabbitMQConfiguration;
import com.mirario.insititute.token.server.security.domain.rabbitmq.user.consumer.configuration.UserRabbitMQConfiguration;
import com.mirario.insititute.token.server.security.domain.rabbitmq.user.consumer.configuration.UserRabbitMQConsumerConfiguration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * With matchIfMissing = true, the imports load when the property is absent. They also load when it
 * is exactly "true". Any other value, such as "false", leaves every listed configuration and its
 * beans out of the context.
 */
@Configuration
@ConditionalOnProperty(name = "com.mirario.insititute.token.server.security.domain.autoconfigure.enabled", havingValue = "true", matchIfMissing = true)
@Import({
    // A configuration added to this list is registered only under the condition above. A
    // configuration removed from it stops contributing beans, unless something else imports it.
    // Beans in other classes that inject those beans would then fail to resolve at startup.
    IPAddrRemoteConfiguration.class,
    AccountLoginHistoryConfiguration.class,
    AttestServerConfiguration.class,
    MfaConfiguration.class,
    TokenServiceConfigure.class,
    SecurityPasswordRemoteConfiguration.class,
    SecurityDomainCoreConfigure.class,
    SecurityKeyConfigure.class,
    OnlineConfigure.class,
    ValidatorConfigure.class,
    TokenAuthenticationEventPublisherConfigure.class,
    RabbitConfiguration.class,
    EventConfiguration.class,
    EventListenerConfigure.class,
    AuthxLogConfiguration.class,
    UserRabbitMQConfiguration.class,
	UserRabbitMQConsumerConfiguration.class,
	AttestRabbitMQConfiguration.class,
	ApppushAttest2TokenRabbitReceiverConfiguration.class
    })
public class SecurityDomainAutoConfigure {

}
