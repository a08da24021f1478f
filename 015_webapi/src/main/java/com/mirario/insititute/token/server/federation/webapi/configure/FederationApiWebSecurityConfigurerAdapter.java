package com.mirario.insititute.token.server.federation.webapi.configure;

import com.mirario.insititute.token.server.core.state.StateStore;
import com.mirario.insititute.token.server.federation.domain.service.FederationRetriever;
import com.mirario.insititute.token.server.federation.domain.web.authentication.FederationLoginAuthenticationFilter;
import com.mirario.insititute.token.server.security.domain.authentication.TokenAuthenticationEventPublisher;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUserConverter;
import com.mirario.insititute.token.server.security.domain.validator.AccountStatusValidator;
import com.mirario.insititute.token.server.security.domain.web.authentication.IdTokenAuthenticationFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * 联合登录接口（/federation/**）的安全配置
 */
@Configuration
@Order(990)
public class FederationApiWebSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter {
	private static final Logger log = LoggerFactory.getLogger(FederationApiWebSecurityConfigurerAdapter.class);
	
	@Autowired
	private TokenAuthenticationEventPublisher tokenAuthenticationEventPublisher;
	@Autowired
	private MessageSourceAccessor messageSourceAccessor;
	@Autowired
	private AccountStatusValidator accountStatusValidator;
	@Autowired
	private StateStore redisStateStore;
	@Autowired
	private UserDetailsService userDetailsService;
	@Autowired
	private TokenUserConverter tokenUserConverter;
	@Autowired
	private FederationRetriever redisFederationRetriever;
	@Autowired
	private FederationRetriever remoteFederationRetriever;
	
	@Override
	protected void configure(HttpSecurity http) throws Exception {
		log.debug("FederationApiWebSecurityConfigurerAdapter.configure(HttpSecurity)");
		
		// Matchers are checked in order and the first match wins. Preflight OPTIONS requests pass
		// unauthenticated, the two listed endpoints require a logged-in caller, and every other
		// federation path is open.
		http
		.antMatcher("/federation/**")
		.authorizeRequests()
		        .antMatchers(HttpMethod.OPTIONS, "/**").permitAll()
		.antMatchers("/federation/federatedBinding")																//绑定接口需已认证
		.authenticated()
		.antMatchers("/federation/federatedIdWXOpenid")
		.authenticated()
		.anyRequest().permitAll();
		
		// The filter is created with new rather than by Spring, so each collaborator must be set
		// by hand; a missing setter leaves that dependency unset.
		FederationLoginAuthenticationFilter filter = new FederationLoginAuthenticationFilter("/federation/federatedLogin");
		filter.setEventPublisher(this.tokenAuthenticationEventPublisher);
		filter.setMessageSourceAccessor(this.messageSourceAccessor);
		filter.setAccountStatusValidator(this.accountStatusValidator);
		filter.setRedisStateStore(this.redisStateStore);
		filter.setUserDetailsService(this.userDetailsService);
		filter.setTokenUserConverter(this.tokenUserConverter);
		filter.setRedisFederationRetriever(this.redisFederationRetriever);
		filter.setRemoteFederationRetriever(this.remoteFederationRetriever);
		
		// Sits just before the username/password filter's slot, so login requests are handled
		// early in the chain.
		http.addFilterBefore(filter, UsernamePasswordAuthenticationFilter.class);
		
		// Authenticates through this adapter's AuthenticationManager, so it uses whatever
		// providers that manager holds.
		IdTokenAuthenticationFilter idTokenfilter = new IdTokenAuthenticationFilter(authenticationManager());
		idTokenfilter.setMessageSourceAccessor(this.messageSourceAccessor);
		idTokenfilter.setTokenUserConverter(this.tokenUserConverter);
		http.addFilter(idTokenfilter);
		
		http.cors();
		http.csrf().disable();
		
		// With STATELESS no HTTP session stores the security context, so an authenticated endpoint
		// such as federatedBinding needs credentials, for example an id token, on every request.
		http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);

	}

}
