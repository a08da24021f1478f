package com.mirario.insititute.token.server.biometrics.webapi.configure;

import com.mirario.insititute.token.server.biometrics.domain.service.BiometricsService;
import com.mirario.insititute.token.server.biometrics.domain.web.authentication.BiometricsLoginAuthenticationFilter;
import com.mirario.insititute.token.server.security.domain.authentication.TokenAuthenticationEventPublisher;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUserConverter;
import com.mirario.insititute.token.server.security.domain.securitykey.filter.SecurityVerifySignFilter;
import com.mirario.insititute.token.server.security.domain.securitykey.service.SecurityKeyService;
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
import org.springframework.security.web.authentication.logout.LogoutFilter;

@Configuration
@Order(100 + 11)
public class BiometricsLoginWebSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter {

    private static final Logger log = LoggerFactory.getLogger(BiometricsLoginWebSecurityConfigurerAdapter.class);
    
    @Autowired
    private TokenAuthenticationEventPublisher tokenAuthenticationEventPublisher;
    
    @Autowired
    private MessageSourceAccessor messageSourceAccessor;
    
    @Autowired
    private AccountStatusValidator accountStatusValidator;
    
    @Autowired
    private SecurityKeyService securityKeyService;
    
    @Autowired
    private BiometricsService biometricsService;

    @Autowired
    private UserDetailsService userDetailsService;

    @Autowired
    private TokenUserConverter tokenUserConverter;
    
    @Override
    protected void configure(HttpSecurity http) throws Exception {
        
        log.debug("FaceLoginWebSecurityConfigurerAdapter.configure(HttpSecurity)");
        
        // Every request is permitted here, so access depends on the filters below, and the
        // controller itself checks for an authenticated biometric token.
        http.antMatcher("/biometrics/**")
            .authorizeRequests()
            .antMatchers(HttpMethod.OPTIONS, "/**").permitAll()
            .anyRequest().permitAll()
        ;
        
        SecurityVerifySignFilter securityVerifySignFilter = new SecurityVerifySignFilter(securityKeyService);
        // LogoutFilter precedes UsernamePasswordAuthenticationFilter in Spring Security's standard
        // order, so the signature check runs before biometric authentication.
        http.addFilterAfter(securityVerifySignFilter, LogoutFilter.class);
        
        BiometricsLoginAuthenticationFilter filter = new BiometricsLoginAuthenticationFilter(biometricsService, "/biometrics/**");
        filter.setEventPublisher(tokenAuthenticationEventPublisher);
        filter.setMessageSourceAccessor(messageSourceAccessor);
        filter.setAccountStatusValidator(accountStatusValidator);
        filter.setUserDetailsService(userDetailsService);
        filter.setTokenUserConverter(tokenUserConverter);
        http.addFilterBefore(filter, UsernamePasswordAuthenticationFilter.class);

        http.cors();
        http.csrf().disable();
        // With no session, the filter's authentication lives only for the current request, which
        // the controller reads through SecurityContextHolder during that same call.
        http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);
    }
}
