/*
 * Registers every Spring component under the account domain package, including the account service
 * configuration, unless the enabled property under this prefix is set to something other than
 * true; a missing property counts as enabled.
 */
package com.mirario.insititute.token.server.account.domain.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(
	prefix = "com.mirario.insititute.token.server.account.domain.autoconfigure",
	name = {"enabled"},
	havingValue = "true",
	matchIfMissing = true
)
@ComponentScan(basePackages = {
		"com.mirario.insititute.token.server.account.domain"
})
public class AccountDomainAutoConfigure {
	
}
