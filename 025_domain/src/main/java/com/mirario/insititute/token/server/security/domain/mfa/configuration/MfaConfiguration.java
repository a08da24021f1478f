/*
 * Wires Redis storage for MFA state: one bean builds a RedisTemplate that keeps string keys and
 * JSON-encoded MfaState values, and a second hands that template to MfaStateStore.
 */
package com.mirario.insititute.token.server.security.domain.mfa.configuration;

import com.alibaba.fastjson.support.spring.FastJsonRedisSerializer;
import com.mirario.insititute.token.server.security.domain.mfa.state.MfaState;
import com.mirario.insititute.token.server.security.domain.mfa.state.MfaStateStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration("mfaConfiguration")
public class MfaConfiguration {
	
	private static final Logger log = LoggerFactory.getLogger(MfaConfiguration.class);
	
    @Bean
    public RedisTemplate<String, MfaState> mfaStateRedisTemplate(RedisConnectionFactory redisConnectionFactory){
		log.info("mfaStateRedisTemplate");

        RedisTemplate<String, MfaState> template = new RedisTemplate<>();

        RedisSerializer<String> string = new StringRedisSerializer();
        // The serializer is bound to MfaState.class, so stored JSON is read back as MfaState
        // objects.
        FastJsonRedisSerializer<MfaState> fj = new FastJsonRedisSerializer<MfaState>(MfaState.class);

        template.setKeySerializer(string);
        template.setValueSerializer(fj);
        // Hash keys and values get the same serializers as plain entries, so hash operations on
        // this template encode data the same way.
        template.setHashKeySerializer(string);
        template.setHashValueSerializer(fj);

        // Spring calls afterPropertiesSet on the returned bean, which needs this connection
        // factory already set.
        template.setConnectionFactory(redisConnectionFactory);

        return template;
    }
    
    @Bean
    public MfaStateStore mfaStateStore(RedisTemplate<String, MfaState> mfaStateRedisTemplate){
    	return new MfaStateStore(mfaStateRedisTemplate);
    }

}
