package com.mirario.insititute.token.server.federation.webapi.configure;

import com.mirario.insititute.token.server.core.state.StateStore;
import com.mirario.insititute.token.server.federation.domain.service.FederationRetriever;
import com.mirario.insititute.token.server.federation.domain.web.authentication.MiniProgramLoginAuthenticationFilter;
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
 * Order 991 places this chain right after the federation chain at 990. Their path patterns don't
 * overlap, so the value matters only against other chains, such as a catch-all one.
 */
@Configuration
@Order(991)
public class MiniProgramWebSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter {

	private static final Logger log = LoggerFactory.getLogger(MiniProgramWebSecurityConfigurerAdapter.class);
	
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
	/**
	 * When several beans share this type, injection falls back to the field name, so these names
	 * select the Redis-backed and remote retrievers.
	 */
	@Autowired
	private FederationRetriever redisFederationRetriever;
	@Autowired
	private FederationRetriever remoteFederationRetriever;

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		log.debug("MiniProgramWebSecurityConfigurerAdapter.configure(HttpSecurity)");
		// The OPTIONS rule comes first so preflight requests to the binding endpoint are not
		// blocked by the authenticated rule below it.
		http
			.antMatcher("/miniprogram/**")
			.authorizeRequests()
			.antMatchers(HttpMethod.OPTIONS, "/**").permitAll()
			.antMatchers("/miniprogram/miniprogramBinding")							//绑定接口需已认证
			.authenticated()
			.anyRequest().permitAll();
		// This filter reacts only to /miniprogram/miniprogramLogin and gets the same collaborators
		// as the federation login filter, set manually because Spring does not build it.
		MiniProgramLoginAuthenticationFilter filter = new MiniProgramLoginAuthenticationFilter("/miniprogram/miniprogramLogin");
		filter.setEventPublisher(this.tokenAuthenticationEventPublisher);
		filter.setMessageSourceAccessor(this.messageSourceAccessor);
		filter.setAccountStatusValidator(this.accountStatusValidator);
		filter.setRedisStateStore(this.redisStateStore);
		filter.setUserDetailsService(this.userDetailsService);
		filter.setTokenUserConverter(this.tokenUserConverter);
		filter.setRedisFederationRetriever(this.redisFederationRetriever);
		filter.setRemoteFederationRetriever(this.remoteFederationRetriever);

		http.addFilterBefore(filter, UsernamePasswordAuthenticationFilter.class);

		// Calling authenticationManager() here ties the filter to this adapter's manager, so token
		// checks use that manager's providers.
		IdTokenAuthenticationFilter idTokenfilter = new IdTokenAuthenticationFilter(authenticationManager());
		idTokenfilter.setMessageSourceAccessor(this.messageSourceAccessor);
		idTokenfilter.setTokenUserConverter(this.tokenUserConverter);
		http.addFilter(idTokenfilter);
		
		http.cors();
		// CSRF protection is switched off for this chain, and cors() turns on Spring's CORS
		// handling for cross-origin callers.
		http.csrf().disable();

		// No session is created or reused, so a caller of miniprogramBinding must authenticate on
		// each request, for example with an id token.
		http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);
	}

}
