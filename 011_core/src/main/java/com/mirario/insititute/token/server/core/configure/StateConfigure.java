/*
 * Builds the Redis template that stores State objects and wraps it in the StateStore bean that the
 * rest of the core uses. Keys are written as plain strings and values as fastjson JSON, so a
 * stored entry is readable text in Redis and loads back as a State.
 */
package com.mirario.insititute.token.server.core.configure;

import com.alibaba.fastjson.support.spring.FastJsonRedisSerializer;
import com.mirario.insititute.token.server.core.state.RedisStateStore;
import com.mirario.insititute.token.server.core.state.State;
import com.mirario.insititute.token.server.core.state.StateStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration("stateConfigure")
public class StateConfigure {
	private static final Logger log = LoggerFactory.getLogger(StateConfigure.class);
	
	@Bean
	public RedisTemplate<String, State> stateRedisTemplate(
			RedisConnectionFactory redisConnectionFactory) {
		 log.info("stateRedisTemplate");
		RedisTemplate<String, State> template = new RedisTemplate<>();
		RedisSerializer<String> string = new StringRedisSerializer();
		// Deserialization always targets the State class, so any JSON found under these keys is
		// read back as a State.
		FastJsonRedisSerializer<State> fj = new FastJsonRedisSerializer<State>(State.class);
		template.setKeySerializer(string);
		template.setValueSerializer(fj);
		// Hash fields and hash values get the same serializers, so hash operations on this
		// template also use string fields and JSON State values.
		template.setHashKeySerializer(string);
		template.setHashValueSerializer(fj);
		template.setConnectionFactory(redisConnectionFactory);
		return template;
	}
	
	/**
	 * Forces the template bean to be created first; the parameter is then filled with that bean,
	 * matched by type and name.
	 */
	@DependsOn("stateRedisTemplate")
	@Bean
	public StateStore redisStateStore(
	        RedisTemplate<String, State> stateRedisTemplate) {
		return new RedisStateStore(stateRedisTemplate);
	}
}
