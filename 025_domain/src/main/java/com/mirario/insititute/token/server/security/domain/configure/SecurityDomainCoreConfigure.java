package com.mirario.insititute.token.server.security.domain.configure;

import com.mirario.insititute.token.server.security.domain.authentication.CustomDaoAuthenticationProvider;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUserConverter;
import com.mirario.insititute.token.server.security.domain.core.userdetails.UserSaUserDetailsService;
import com.mirario.insititute.token.server.security.domain.passwordencoder.CustomPasswordEncoderFactories;
import com.mirario.insititute.token.server.security.domain.passwordencoder.SecurityPasswordEncoder;
import com.mirario.insititute.token.server.security.domain.utils.RSAUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableWebSecurity
public class SecurityDomainCoreConfigure {
	
	private static final Logger logger = LoggerFactory.getLogger(SecurityDomainCoreConfigure.class);
	
	@Bean
	public RSAUtils rsaUtils() {
		return new RSAUtils();
	}
	
	@Bean
	public SecurityPasswordEncoder securityPasswordEncoder() {
		return new SecurityPasswordEncoder();
	}
   
	/**
	 * The delegating encoder picks the algorithm from a {id} prefix on the stored hash. With
	 * NoOpPasswordEncoder as the default for matches, a hash with no known prefix is compared as
	 * plain text instead of causing an exception. The cast is applied only when the factory
	 * actually returns a DelegatingPasswordEncoder.
	 */
	@Bean
	public PasswordEncoder passwordEncoder() {
		PasswordEncoder passwordEncoder = CustomPasswordEncoderFactories.createDelegatingPasswordEncoder();
		if (passwordEncoder instanceof DelegatingPasswordEncoder) {
			((DelegatingPasswordEncoder)passwordEncoder).setDefaultPasswordEncoderForMatches(NoOpPasswordEncoder.getInstance());
		}
		logger.debug("PasswordEncoder passwordEncoder is {}", passwordEncoder);
		return passwordEncoder;
	}
	
	@Bean
	public UserDetailsService userDetailsService() {
		return new UserSaUserDetailsService();
	}
	
	@Bean
	public CustomDaoAuthenticationProvider customDaoAuthenticationProvider() {
		// Inside a @Configuration class these method calls go through the Spring proxy, so the
		// provider gets the same singleton user details service and encoder beans rather than new
		// copies.
		CustomDaoAuthenticationProvider customDaoAuthenticationProvider = new CustomDaoAuthenticationProvider();
		customDaoAuthenticationProvider.setUserDetailsService(userDetailsService());
		customDaoAuthenticationProvider.setPasswordEncoder(passwordEncoder());
		return customDaoAuthenticationProvider;
	}
	
	@Bean
	public TokenUserConverter tokenUserConverter() {
		TokenUserConverter tokenUserConverter = new TokenUserConverter();
		logger.debug("SecurityDomainCoreConfigure tokenUserConverter is {}", tokenUserConverter);
		return tokenUserConverter;
	} 
	
	/**
	 * Order -100 puts this security filter chain ahead of adapters with a higher order value.
	 */
	@Configuration
	@Order(-100)
	public static class TokenServerSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter {
		
		private static final Logger logger = LoggerFactory.getLogger(TokenServerSecurityConfigurerAdapter.class);
		 
	    @Autowired
	    private PasswordEncoder passwordEncoder;
	    
		@Autowired
		private UserDetailsService userDetailsService;
		
		@Autowired
		private CustomDaoAuthenticationProvider customDaoAuthenticationProvider;
		
		/**
		 * Publishes the manager built from configure(AuthenticationManagerBuilder) under the name
		 * authenticationManager, so other beans can inject it.
		 */
		@Bean(name = "authenticationManager")
		@Override
		public AuthenticationManager authenticationManagerBean() throws Exception {
			return super.authenticationManagerBean();
		}
	    
		@Override
		protected void configure(HttpSecurity http) throws Exception {
			
			logger.debug("TokenServerSecurityConfigurerAdapter.configure(HttpSecurity)");

			http.antMatcher("/token/**").authorizeRequests()
		    .antMatchers(HttpMethod.OPTIONS, "/**").permitAll() // 全局预检请求
            .anyRequest().permitAll();
			
			http.cors();
			
			http.csrf().disable();

			// STATELESS stops Spring Security from creating or reading an HttpSession, so no
			// security context carries over between requests.
			http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);
		}
		
		@Override
		protected void configure(AuthenticationManagerBuilder auth) throws Exception {
			
			logger.debug("userDetailsService is {}", userDetailsService);
			logger.debug("passwordEncoder is {}", passwordEncoder);
			
			// Only the custom provider is registered. The injected service and encoder are just
			// logged here; they reach authentication through the provider's own setters.
			auth.authenticationProvider(customDaoAuthenticationProvider);
		}
	}
}
