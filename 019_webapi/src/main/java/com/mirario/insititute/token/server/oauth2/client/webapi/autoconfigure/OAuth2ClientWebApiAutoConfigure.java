/*
 * Makes the web API's controller and security configuration available by component-scanning its
 * package, unless the enabled property is set to a value other than true; a missing property
 * counts as enabled.
 */
package com.mirario.insititute.token.server.oauth2.client.webapi.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name="com.mirario.insititute.token.server.oauth2.client.webapi.autoconfigure.enabled",havingValue="true", matchIfMissing = true)
@ComponentScan(
		basePackages="com.mirario.insititute.token.server.oauth2.client.webapi"
)
public class OAuth2ClientWebApiAutoConfigure {

}
