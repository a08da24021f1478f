/*
 * Spring configuration that chooses the guard token store from the property
 * attest-server.guard-token-store.impl and builds the third-party guard service on top of it. The
 * value default, or no property at all, registers DefaultGuardTokenStore, and redis registers
 * RedisGuardTokenStore. Any other value registers neither, leaving no GuardTokenStore for the
 * guard services that inject one.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

import com.mirario.insititute.attest.server.guard.domain.core.DefaultGuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.core.RedisGuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.third.ThirdGuardService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("guardDomainCoreConfiguration")
public class GuardDomainCoreConfiguration {
    
    private static final Logger log = LoggerFactory.getLogger(GuardDomainCoreConfiguration.class);
    
    @ConditionalOnProperty(name = "attest-server.guard-token-store.impl", havingValue = "default", matchIfMissing = true)
    @Bean
    public GuardTokenStore defaultGuardTokenStore() {
        
        log.info("GuardDomainCoreConfiguration, defaultGuardTokenStore");
        
        return new DefaultGuardTokenStore();
        
    }
    
    /**
     * With matchIfMissing false, this store is used only when the property says redis; the two
     * conditions cannot both hold, so at most one store bean exists.
     */
    @ConditionalOnProperty(name = "attest-server.guard-token-store.impl", havingValue = "redis", matchIfMissing = false)
    @Bean
    public GuardTokenStore redisGuardTokenStore() {
        
        log.info("GuardDomainCoreConfiguration, redisGuardTokenStore");
        
        return new RedisGuardTokenStore();
        
    }
    
    /**
     * The prefix falls back to the localhost URL when attest-server.prefix is unset; every guard
     * configuration repeats the same default, so change it in all of them together.
     */
    @Bean(name="thirdGuardService")
    public GuardService thirdGuardService(@Value("${attest-server.prefix:http://localhost:8071/attest}") String attestServerPrefix,
            GuardTokenStore guardTokenStore) {
        
        return new ThirdGuardService(attestServerPrefix, guardTokenStore);
        
    }
    
}
