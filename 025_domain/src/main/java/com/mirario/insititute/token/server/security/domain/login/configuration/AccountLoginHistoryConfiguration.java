/*
 * Wires the login-history feature as Spring beans: two REST clients for a remote account API, a
 * bounded thread pool for asynchronous login listeners, two Redis templates that store keys as
 * plain strings and values as JSON, the Redis stores built on those templates, and the service and
 * listener that tie them together. Spring resolves each bean method's parameters from the beans
 * defined here, so the service receives these stores and clients. The listener finds its executor
 * through the bean name loginEventListenerExecutor. The two Redis stores are wired differently:
 * one gets its template by field injection after construction, the other through its constructor.
 */
package com.mirario.insititute.token.server.security.domain.login.configuration;

import com.alibaba.fastjson.support.spring.FastJsonRedisSerializer;
import com.mirario.insititute.token.server.security.domain.login.AccountLoginHistory;
import com.mirario.insititute.token.server.security.domain.login.AccountUsedAgent;
import com.mirario.insititute.token.server.security.domain.login.event.listener.LoginTokenEventListener;
import com.mirario.insititute.token.server.security.domain.login.redis.AccountLoginHistoryRedis;
import com.mirario.insititute.token.server.security.domain.login.redis.AccountTrustAgentRedisRepository;
import com.mirario.insititute.token.server.security.domain.login.remote.CasServerSaApiAccountUsedAgentRemote;
import com.mirario.insititute.token.server.security.domain.login.remote.CasServerSaApiAccountUsedIpRemote;
import com.mirario.insititute.token.server.security.domain.login.service.LoginHistoryService;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;

@Configuration("accountLoginHistoryConfiguration")
public class AccountLoginHistoryConfiguration {

    private static final Logger log = LoggerFactory.getLogger(AccountLoginHistoryConfiguration.class);

    /**
     * Takes the shared RestTemplate and a base URL property that falls back to localhost on port
     * 8080 when unset; the used-IP client below reads the same property, so both clients call the
     * same server.
     */
    @Bean(name = "casServerSaApiAccountUsedAgentRemote")
    public CasServerSaApiAccountUsedAgentRemote casServerSaApiAccountUsedAgentRemote(
            RestTemplate casServerSaApiRestTemplate,
            @Value("${cas-server-sa-api.server.url:http://localhost:8080}")
            String casServerSaApiServerUrl) {
        return new CasServerSaApiAccountUsedAgentRemote(casServerSaApiRestTemplate, casServerSaApiServerUrl);
    }

    @Bean(name = "casServerSaApiAccountUsedIpRemote")
    public CasServerSaApiAccountUsedIpRemote casServerSaApiAccountUsedIpRemote(
            RestTemplate casServerSaApiRestTemplate,
            @Value("${cas-server-sa-api.server.url:http://localhost:8080}")
                    String casServerSaApiServerUrl) {
        return new CasServerSaApiAccountUsedIpRemote(casServerSaApiRestTemplate, casServerSaApiServerUrl);
    }

    @Bean
    public Executor loginEventListenerExecutor() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        threadPoolTaskExecutor.setCorePoolSize(10);
        // Lets even the 10 core threads end when idle, so the pool can shrink to zero between
        // bursts of logins.
        threadPoolTaskExecutor.setAllowCoreThreadTimeOut(true);
        threadPoolTaskExecutor.setMaxPoolSize(100);
        threadPoolTaskExecutor.setQueueCapacity(10000);
        threadPoolTaskExecutor.setThreadNamePrefix("event-listener-thread-pool-login-");
        threadPoolTaskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        // Builds the underlying executor now, so the returned object can accept tasks as soon as
        // it is handed out.
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

    // accountLoginHistory

    @Bean
    public RedisTemplate<String, AccountLoginHistory> accountLoginHistoryRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        log.info("accountLoginHistoryRedisTemplate");

        // Keys and hash fields go through StringRedisSerializer, while values and hash values are
        // stored as JSON by fastjson and read back as AccountLoginHistory; the template reaches
        // Redis only through the connection factory set below.
        RedisTemplate<String, AccountLoginHistory> template = new RedisTemplate<>();
        // define instance of template serializer
        RedisSerializer<String> string = new StringRedisSerializer();
        FastJsonRedisSerializer<AccountLoginHistory> fj = new FastJsonRedisSerializer<AccountLoginHistory>(AccountLoginHistory.class);
        // set key serialization as StringRedisSerializer
        template.setKeySerializer(string);
        // set values serialization as FastJsonRedisSerializer
        template.setValueSerializer(fj);
        // set hash key as StringRedisSerializer
        template.setHashKeySerializer(string);
        // set hash value serialization as FastJsonRedisSerializer
        template.setHashValueSerializer(fj);

        template.setConnectionFactory(redisConnectionFactory);
        return template;
    }

    @ConditionalOnMissingBean(name = "accountLoginHistoryRedis")
    @Bean
    public AccountLoginHistoryRedis accountLoginHistoryRedis() {
        return new AccountLoginHistoryRedis();
    }

    // AccountTrustAgent
    @Bean
    public RedisTemplate<String, AccountUsedAgent> accountTrustAgentRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        log.info("accountTrustAgentRedisTemplate");
        // Same serializer setup as the login-history template, but JSON values are read back as
        // AccountUsedAgent.
        RedisTemplate<String, AccountUsedAgent> template = new RedisTemplate<>();
        // define instance of template serializer
        RedisSerializer<String> string = new StringRedisSerializer();
        FastJsonRedisSerializer<AccountUsedAgent> fj = new FastJsonRedisSerializer<>(AccountUsedAgent.class);
        // set key serialization as StringRedisSerializer
        template.setKeySerializer(string);
        // set values serialization as FastJsonRedisSerializer
        template.setValueSerializer(fj);
        // set hash key as StringRedisSerializer
        template.setHashKeySerializer(string);
        // set hash value serialization as FastJsonRedisSerializer
        template.setHashValueSerializer(fj);

        template.setConnectionFactory(redisConnectionFactory);
        return template;
    }

    /**
     * Replaceable by another bean named accountTrustAgentRedisRepository; unlike the login-history
     * store, this one receives its template through the constructor, so it is usable from the
     * moment it is built.
     */
    @ConditionalOnMissingBean(name = "accountTrustAgentRedisRepository")
    @Bean
    public AccountTrustAgentRedisRepository accountTrustAgentRedisRepository(
            RedisTemplate<String, AccountUsedAgent> accountTrustAgentRedisTemplate) {
        return new AccountTrustAgentRedisRepository(accountTrustAgentRedisTemplate);
    }

    /**
     * Joins the login-history store, both remote clients and the trust-agent store in one service;
     * the listener below calls its loginSuccess once for each successful authentication.
     */
    @Bean
    public LoginHistoryService loginHistoryService(
            AccountLoginHistoryRedis accountLoginHistoryRedis,
            CasServerSaApiAccountUsedAgentRemote casServerSaApiAccountUsedAgentRemote,
            CasServerSaApiAccountUsedIpRemote casServerSaApiAccountUsedIpRemote,
            AccountTrustAgentRedisRepository accountTrustAgentRedisRepository) {
        return new LoginHistoryService(
                accountLoginHistoryRedis,
                casServerSaApiAccountUsedAgentRemote,
                casServerSaApiAccountUsedIpRemote,
                accountTrustAgentRedisRepository);
    }

    @Bean
    public LoginTokenEventListener loginCasEventListener() {
        return new LoginTokenEventListener();
    }
}
