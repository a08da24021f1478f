package com.mirario.insititute.token.server.passwordless.webapi.configure;

import com.mirario.insititute.token.server.core.state.StateStore;
import com.mirario.insititute.token.server.passwordless.domain.web.authentication.PasswordlessLoginAuthenticationFilter;
import com.mirario.insititute.token.server.security.domain.authentication.TokenAuthenticationEventPublisher;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUserConverter;
import com.mirario.insititute.token.server.security.domain.validator.AccountStatusValidator;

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
 * The chain of the SMS-code login: /passwordless/smsLogin is authenticated by
 * PasswordlessLoginAuthenticationFilter before PasswordlessLoginController reads the result.
 */
@Configuration
@Order(112)
public class PasswordlessLoginWebSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter {

	private static final Logger log = LoggerFactory.getLogger(PasswordlessLoginWebSecurityConfigurerAdapter.class);

	@Autowired
	private TokenAuthenticationEventPublisher tokenAuthenticationEventPublisher;

	@Autowired
	private MessageSourceAccessor messageSourceAccessor;

	@Autowired
	private AccountStatusValidator accountStatusValidator;

	/**
	 * This is injected by type. If several StateStore beans exist, Spring falls back to the field
	 * name to choose one, so renaming this field can change which store the filter gets.
	 */
	@Autowired
	private StateStore redisStateStore;

	@Autowired
	private UserDetailsService userDetailsService;

	@Autowired
	private TokenUserConverter tokenUserConverter;

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		log.debug("PasswordlessLoginWebSecurityConfigurerAdapter.configure(HttpSecurity)");

		http.antMatcher("/passwordless/**")
			.authorizeRequests()
			.antMatchers(HttpMethod.OPTIONS, "/**").permitAll()
			.anyRequest().permitAll();

		// The filter is created with new, so Spring does not inject it. Each collaborator it needs
		// is set by hand before the filter joins the chain.
		PasswordlessLoginAuthenticationFilter filter = new PasswordlessLoginAuthenticationFilter("/passwordless/smsLogin");
		filter.setEventPublisher(tokenAuthenticationEventPublisher);
		filter.setMessageSourceAccessor(messageSourceAccessor);
		filter.setAccountStatusValidator(accountStatusValidator);
		filter.setRedisStateStore(redisStateStore);
		filter.setUserDetailsService(userDetailsService);
		filter.setTokenUserConverter(tokenUserConverter);
		// Placing it before UsernamePasswordAuthenticationFilter has the SMS login handled at that
		// point in the chain.
		http.addFilterBefore(filter, UsernamePasswordAuthenticationFilter.class);

		http.cors();
		http.csrf().disable();
		// STATELESS means Spring Security neither creates nor reads an HttpSession to keep the
		// authentication, so each request stands alone.
		http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);
	}
}
