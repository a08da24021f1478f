package com.mirario.insititute.token.server.security.webapi.configure;

import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUserConverter;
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

@Configuration
@Order(999)
public class ApiWebSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter {

  private static final Logger log = LoggerFactory.getLogger(ApiWebSecurityConfigurerAdapter.class);

  @Autowired
  private MessageSourceAccessor messageSourceAccessor;
  @Autowired
  private TokenUserConverter tokenUserConverter;
  
  @Override
  protected void configure(HttpSecurity http) throws Exception {
    log.debug("ApiWebSecurityConfigurerAdapter.configure(HttpSecurity)");
    
    
    // Rules are tried top to bottom. For example, /api/v2/open/info matches the second open
    // pattern, /api/v2/admin/open/info matches the third, and /api/user falls through to
    // anyRequest and needs authentication.
    http
    .antMatcher("/api/**")
    .authorizeRequests()
      .antMatchers(HttpMethod.OPTIONS, "/**").permitAll()
      .antMatchers("/api/public/**", "/api/open/**")  // 不认证可以访问
        .permitAll()
      .antMatchers("/api/v*/public/**", "/api/v*/open/**")  // 不认证可以访问
        .permitAll()
      .antMatchers("/api/v*/*/public/**", "/api/v*/*/open/**")  // 不认证可以访问
      .permitAll()
      .anyRequest()  //其他路径需要认证
      .authenticated();
    
    
    // There is no configure(AuthenticationManagerBuilder) override in this class, so
    // authenticationManager() resolves to the globally configured manager.
    IdTokenAuthenticationFilter authenticationFilter = new IdTokenAuthenticationFilter(authenticationManager());
    authenticationFilter.setMessageSourceAccessor(messageSourceAccessor);
    authenticationFilter.setTokenUserConverter(tokenUserConverter);
    
    http.addFilter(authenticationFilter);
    http.cors();
    http.csrf().disable();
    
    
    http.sessionManagement()
        .sessionCreationPolicy(SessionCreationPolicy.STATELESS);
  }
  

}
