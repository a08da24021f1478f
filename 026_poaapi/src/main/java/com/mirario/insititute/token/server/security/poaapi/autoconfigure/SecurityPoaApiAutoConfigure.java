/*
 * Registers every Spring component under the poaapi package, including both controllers, unless
 * the enabled property is set to something other than true; leaving the property unset also turns
 * scanning on.
 */
package com.mirario.insititute.token.server.security.poaapi.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name="com.mirario.insititute.token.server.security.poaapi.autoconfigure.enabled", havingValue="true", matchIfMissing=true)
@ComponentScan(basePackages = {
        "com.mirario.insititute.token.server.security.poaapi"
})
public class SecurityPoaApiAutoConfigure {

}
