/*
 * Builds a Spring Security filter chain for requests under /oauth2client/. URL rules permit
 * everything, so requests are handled by two custom filters. The login filter is bound to the
 * login path and given six injected collaborators, including the shared state store and user
 * converter. The id-token filter uses this adapter's authentication manager. CORS stays on, CSRF
 * is off, and no session is kept, so any authentication a filter sets lasts only for its own
 * request.
 */
package com.mirario.insititute.token.server.oauth2.client.webapi.configure;

import com.mirario.insititute.token.server.core.state.StateStore;
import com.mirario.insititute.token.server.oauth2.client.domain.web.authentication.OAuth2ClientLoginAuthenticationFilter;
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
 * Spring orders several WebSecurityConfigurerAdapter beans by this value, lower first, so 996 sets
 * where this chain sits among the others.
 */
@Configuration
@Order(996)
public class OAuth2ClientApiWebSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter {
	
	private static final Logger log = LoggerFactory.getLogger(OAuth2ClientApiWebSecurityConfigurerAdapter.class);
	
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
    
    @Override
    protected void configure(HttpSecurity http) throws Exception {
    	log.debug("OAuth2ClientApiWebSecurityConfigurerAdapter.configure(HttpSecurity)");
    	
    	// The antMatcher limits this whole chain to the /oauth2client/ prefix. Inside it, both the
    	// OPTIONS rule and anyRequest permit all, so URL authorization rejects nothing here.
    	http.antMatcher("/oauth2client/**")
    		.authorizeRequests()
    	.antMatchers(HttpMethod.OPTIONS, "/**")
    	    .permitAll()
    	.anyRequest().permitAll();
    	
    	// This path must stay equal to OAuth2ClientController.LOGIN_ENDPOINT. The controller's
    	// login method reads the authentication from the security context on that same request.
    	OAuth2ClientLoginAuthenticationFilter filter = new OAuth2ClientLoginAuthenticationFilter("/oauth2client/oauth2clientLogin");
    	filter.setEventPublisher(tokenAuthenticationEventPublisher);
    	filter.setMessageSourceAccessor(messageSourceAccessor);
    	filter.setAccountStatusValidator(accountStatusValidator);
    	filter.setRedisStateStore(redisStateStore);
    	filter.setUserDetailsService(userDetailsService);
    	filter.setTokenUserConverter(tokenUserConverter);
    	
    	// Placing the filter before the username/password filter lets it run ahead of form-login
    	// processing in this chain.
    	http.addFilterBefore(filter, UsernamePasswordAuthenticationFilter.class);
    	
    	// authenticationManager() is the manager this adapter builds, so the id-token filter
    	// authenticates through this adapter's configuration.
    	IdTokenAuthenticationFilter idTokenfilter = new IdTokenAuthenticationFilter(authenticationManager());
    	idTokenfilter.setMessageSourceAccessor(messageSourceAccessor);
    	idTokenfilter.setTokenUserConverter(tokenUserConverter);
    	
    	// addFilter positions a filter by the built-in Spring Security filter type it extends, and
    	// it fails at startup for a class it cannot place.
    	http.addFilter(idTokenfilter);
    	http.cors();

        http.csrf().disable();
        
        // STATELESS means Spring Security creates no HttpSession, so authentication is not carried
        // from one request to the next.
        http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);

    }
}
