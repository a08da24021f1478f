package com.mirario.insititute.token.server.security.webapi.configure;

import com.mirario.insititute.token.server.security.domain.authentication.TokenAuthenticationEventPublisher;
import com.mirario.insititute.token.server.security.domain.web.authentication.UsernamePasswordLoginAuthenticationFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
@Order(100)
public class JWTLoginWebSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter {

  private static final Logger log = LoggerFactory.getLogger(JWTLoginWebSecurityConfigurerAdapter.class);

  @Autowired
  private MessageSourceAccessor messageSourceAccessor;

  @Autowired
  private TokenAuthenticationEventPublisher tokenAuthenticationEventPublisher;

  @Autowired
  private PasswordEncoder passwordEncoder;
  @Autowired
  private UserDetailsService userDetailsService;
  
  @Override
  protected void configure(HttpSecurity http) throws Exception {
    log.debug("JWTLoginWebSecurityConfigurerAdapter.configure(HttpSecurity)");
    
    
    // permitAll leaves every /jwt path open, including /jwt/publicKey and /jwt/token/logout. Login
    // credentials are checked by the filter, not by these access rules.
    http
    .antMatcher("/jwt/**") // 只对JWTLogin请求配置
    .authorizeRequests()
      .antMatchers(HttpMethod.OPTIONS, "/**").permitAll()
      .anyRequest()
      .permitAll();
    
    UsernamePasswordLoginAuthenticationFilter authenticationFilter = new UsernamePasswordLoginAuthenticationFilter("/jwt/token/login");
    authenticationFilter.setEventPublisher(tokenAuthenticationEventPublisher);
    authenticationFilter.setMessageSourceAccessor(messageSourceAccessor);
    // The first call to authenticationManager() runs the builder override below, so a
    // DaoAuthenticationProvider over the user service and encoder is in place before the filter
    // uses it.
    authenticationFilter.setAuthenticationManager(authenticationManager());
    
    http.addFilter(authenticationFilter);
    http.cors();
    http.csrf().disable();
    http.sessionManagement()
        .sessionCreationPolicy(SessionCreationPolicy.STATELESS);
  }
  

  @Override
  protected void configure(AuthenticationManagerBuilder auth) throws Exception {
    log.debug("userDetailsService is {}", userDetailsService);
    log.debug("passwordEncoder is {}", passwordEncoder);
    // Registers a DaoAuthenticationProvider that loads users through userDetailsService and
    // compares passwords with passwordEncoder.
    auth.userDetailsService(userDetailsService).passwordEncoder(passwordEncoder);
  }
  
}
