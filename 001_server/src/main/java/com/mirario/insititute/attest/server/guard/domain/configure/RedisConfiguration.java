/*
 * Defines three RedisTemplate beans that differ only in value type: Long counters, GuardToken
 * objects and raw fastjson JSONObject values. Each one writes keys and hash keys as plain strings
 * and writes values and hash values as fastjson JSON, and each is bound to the application's
 * RedisConnectionFactory. The whole class applies only when RedisConnectionFactory is on the
 * classpath.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.support.spring.FastJsonRedisSerializer;
import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@ConditionalOnClass(RedisConnectionFactory.class)
@Configuration
public class RedisConfiguration {
    private static final Logger log = LoggerFactory.getLogger(RedisConfiguration.class);

    /**
     * Values are written as fastjson text and read back as Long.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
	@Bean
    public RedisTemplate<String, Long> sendFrequenceRedisTemplate(RedisConnectionFactory redisConnectionFactory) {

    	log.info("sendFrequenceRedisTemplate");

    	RedisTemplate<String, Long> template = new RedisTemplate<>();

        // Keys are stored as UTF-8 bytes, so they can be read with ordinary Redis tools.
        RedisSerializer<String> string = new StringRedisSerializer();
        FastJsonRedisSerializer<Long> fj = new FastJsonRedisSerializer<Long>(Long.class);

        template.setKeySerializer(string);
        template.setValueSerializer(fj);
        template.setHashKeySerializer(string);
        template.setHashValueSerializer(fj);

        // Spring calls afterPropertiesSet on the returned template, and that call requires the
        // connection factory set here.
        template.setConnectionFactory(redisConnectionFactory);

        return template;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
	@Bean
    public RedisTemplate<String, GuardToken> guardTokenRedisTemplate(RedisConnectionFactory redisConnectionFactory) {

    	log.info("guardTokenRedisTemplate");

    	RedisTemplate<String, GuardToken> template = new RedisTemplate<>();

        RedisSerializer<String> string = new StringRedisSerializer();
        // Tokens are written as fastjson JSON text, and reading them back targets the GuardToken
        // type given here.
        FastJsonRedisSerializer<GuardToken> fj = new FastJsonRedisSerializer<GuardToken>(GuardToken.class);

        template.setKeySerializer(string);
        template.setValueSerializer(fj);
        template.setHashKeySerializer(string);
        template.setHashValueSerializer(fj);

        template.setConnectionFactory(redisConnectionFactory);

        return template;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Bean
    public RedisTemplate<String, JSONObject> jsonGuardTokenRedisTemplate(RedisConnectionFactory redisConnectionFactory){
        log.info("jsonGuardTokenRedisTemplate");

        RedisTemplate<String, JSONObject> template = new RedisTemplate<>();

        RedisSerializer<String> string = new StringRedisSerializer();
        // JSONObject values let callers read a stored entry as a generic JSON map without binding
        // it to a token class.
        FastJsonRedisSerializer<JSONObject> fj = new FastJsonRedisSerializer<JSONObject>(JSONObject.class);
        template.setKeySerializer(string);
        template.setValueSerializer(fj);
        template.setHashKeySerializer(string);
        template.setHashValueSerializer(fj);

        // Each template is bound to the same connection factory, so all three share one Redis
        // connection setup.
        template.setConnectionFactory(redisConnectionFactory);

        return template;
    }

}
