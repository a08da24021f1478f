/*
 * Builds a separate Spring Security filter chain that applies only to requests under
 * /phoneNumber/, lets every such request through authorization, and inserts a phone-number login
 * filter wired with the injected services. The filter is bound to /phoneNumber/login; its
 * collaborators are field-injected beans set onto it before it is added to the chain. The chain
 * keeps no HTTP session and does not check CSRF tokens.
 */
package com.mirario.insititute.token.server.phonenumber.webapi.configure;

import com.mirario.insititute.token.server.phonenumber.domain.service.PhoneNumberService;
import com.mirario.insititute.token.server.phonenumber.domain.web.authentication.PhoneNumberLoginAuthenticationFilter;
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

@Configuration
@Order(115)
public class PhoneNumberLoginWebSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter {
	
	private static final Logger log = LoggerFactory.getLogger(PhoneNumberLoginWebSecurityConfigurerAdapter.class);
	
	@Autowired
	private TokenAuthenticationEventPublisher tokenAuthenticationEventPublisher;
	
	@Autowired
	private MessageSourceAccessor messageSourceAccessor;
	
	@Autowired
	private AccountStatusValidator accountStatusValidator;
	
	@Autowired
	private PhoneNumberService phoneNumberService;
	
	@Autowired
	private UserDetailsService userDetailsService;
	
	@Autowired
	private TokenUserConverter tokenUserConverter;

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		
		log.debug("FaceLoginWebSecurityConfigurerAdapter.configure(HttpSecurity)");
		
		// Scoping the chain with antMatcher keeps these open rules from reaching paths outside
		// /phoneNumber/.
		http.antMatcher("/phoneNumber/**").
		authorizeRequests().
		antMatchers(HttpMethod.OPTIONS, "/**").permitAll().anyRequest().permitAll();
		
		PhoneNumberLoginAuthenticationFilter filter = new PhoneNumberLoginAuthenticationFilter("/phoneNumber/login");
		filter.setEventPublisher(tokenAuthenticationEventPublisher);
		filter.setMessageSourceAccessor(messageSourceAccessor);
		filter.setAccountStatusValidator(accountStatusValidator);
		filter.setPhoneNumberService(phoneNumberService);
		filter.setUserDetailsService(userDetailsService);
		filter.setTokenUserConverter(tokenUserConverter);
		// Placing the filter before UsernamePasswordAuthenticationFilter lets it act on the login
		// path first.
		http.addFilterBefore(filter, UsernamePasswordAuthenticationFilter.class);
		
		http.cors();
		http.csrf().disable();
		// STATELESS tells Spring Security never to create an HTTP session for this chain.
		http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);
	}
	
}
