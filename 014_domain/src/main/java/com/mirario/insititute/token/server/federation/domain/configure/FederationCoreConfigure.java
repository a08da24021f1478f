/*
 * Defines the federation storage and lookup beans: a Redis template that stores Federation values
 * as fastjson JSON under plain string keys, plus remote and Redis-backed manager and retriever
 * beans. The remote beans are created after the userSaSecurityFederationRemote bean, and the Redis
 * retriever after the template.
 */
package com.mirario.insititute.token.server.federation.domain.configure;

import com.alibaba.fastjson.support.spring.FastJsonRedisSerializer;
import com.mirario.insititute.token.server.federation.domain.entity.Federation;
import com.mirario.insititute.token.server.federation.domain.service.FederationManager;
import com.mirario.insititute.token.server.federation.domain.service.FederationRetriever;
import com.mirario.insititute.token.server.federation.domain.service.RedisFederationRetriever;
import com.mirario.insititute.token.server.federation.domain.service.RemoteFederationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration("FederationCoreConfigure")
public class FederationCoreConfigure {
	private static final Logger log = LoggerFactory.getLogger(FederationCoreConfigure.class);
	
    /**
     * Keys and hash keys are written as plain strings, and values and hash values as Federation
     * JSON, so stored entries decode back into Federation objects.
     */
    @Bean
    public RedisTemplate<String, Federation> federationRedisTemplate(
	    	final RedisConnectionFactory redisConnectionFactory
    	) {
		log.info("federationRedisTemplate");
        RedisTemplate<String, Federation> template = new RedisTemplate<String, Federation>();
        //使用fastjson序列化    
        @SuppressWarnings({ "rawtypes", "unchecked" })
		FastJsonRedisSerializer<Federation> fastJsonRedisSerializer = new FastJsonRedisSerializer(Federation.class);  
        RedisSerializer<String> stringRedisSerializer = new StringRedisSerializer();  
          
        // 设置值（value）的序列化采用FastJsonRedisSerializer。     
        template.setKeySerializer(stringRedisSerializer);  
        template.setValueSerializer(fastJsonRedisSerializer);          
        // 设置键（key）的序列化采用StringRedisSerializer。   
        template.setHashKeySerializer(stringRedisSerializer);  
        template.setHashValueSerializer(fastJsonRedisSerializer);  
        // The container runs the template's afterPropertiesSet because the template is returned as
        // a bean, so no explicit initialisation call is needed here.
        template.setConnectionFactory(redisConnectionFactory);  
        return template;
    }
    
    /**
     * Each bean method builds its own RemoteFederationService, so the manager and the retriever
     * are distinct objects; both wait for the userSaSecurityFederationRemote bean to exist.
     */
    @DependsOn({
    	"userSaSecurityFederationRemote"
    })
    @Bean(name = "remoteFederationManager")
    public FederationManager remoteFederationManager() {
    	return new RemoteFederationService();
    }
    
    @DependsOn({
    	"userSaSecurityFederationRemote"
    })
    @Bean(name = "remoteFederationRetriever")
    public FederationRetriever remoteFederationRetriever() {
    	return new RemoteFederationService();
    }
    
    /**
     * Created after the federationRedisTemplate bean; RedisFederationRetriever is built with its
     * no-argument constructor.
     */
    @DependsOn("federationRedisTemplate")
    @Bean(name = "redisFederationRetriever")
    public FederationRetriever redisFederationRetriever(
    		RedisTemplate<String, Federation> federationRedisTemplate
    	) {
    	return new RedisFederationRetriever();
    }
    
}
