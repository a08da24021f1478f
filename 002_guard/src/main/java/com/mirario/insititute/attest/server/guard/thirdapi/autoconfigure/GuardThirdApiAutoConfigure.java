package com.mirario.insititute.attest.server.guard.thirdapi.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

// 保护器自动装载
@Configuration
@ConditionalOnProperty(
		name="com.mirario.insititute.attest.server.guard.thirdapi.autoconfigure.enabled",
		havingValue="true",
		matchIfMissing=true)
@ComponentScan(basePackages = {"com.mirario.insititute.attest.server.guard.thirdapi"})
public class GuardThirdApiAutoConfigure {
}
