/*
 * Registers the token services: a JWT helper, the default TokenService, an AuthService, and a
 * RedisJWTTokenStore built on the Redis connection factory. The store is registered only when
 * Redis is on the classpath, and every bean but the store is built with a no-argument constructor.
 */
package com.mirario.insititute.token.server.security.domain.configure;

import com.mirario.insititute.token.server.security.domain.service.AuthService;
import com.mirario.insititute.token.server.security.domain.service.DefaultTokenService;
import com.mirario.insititute.token.server.security.domain.service.TokenService;
import com.mirario.insititute.token.server.security.domain.token.store.RedisJWTTokenStore;
import com.mirario.insititute.token.server.security.domain.utils.JWTTokenUtil;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;

@Configuration
public class TokenServiceConfigure {
	
    /**
     * The nested class is loaded only when RedisConnectionFactory is on the classpath. Once
     * active, it needs a RedisConnectionFactory bean to build the store.
     */
    @ConditionalOnClass(RedisConnectionFactory.class)
    @Configuration
    public static class RedisStoreConfiguration {

        @Bean
        public RedisJWTTokenStore redisJWTTokenStore(RedisConnectionFactory connectionFactory) {
            return new RedisJWTTokenStore(connectionFactory);
        }
    }
    
    @Bean
    public JWTTokenUtil jwtTokenUtil() {
        return new JWTTokenUtil();
    }
	
    /**
     * The bean is named defaultTokenService but is exposed as TokenService.
     */
    @Bean
    public TokenService defaultTokenService() {
    	return new DefaultTokenService();
    }
    
    @Bean
    public AuthService authService() {
    	return new AuthService();
    }

}
