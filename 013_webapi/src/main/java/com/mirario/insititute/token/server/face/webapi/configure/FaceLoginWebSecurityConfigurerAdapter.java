/*
 * Configures a Spring Security filter chain that applies only to requests under /face/. Every
 * request there passes the authorization rules, so checks come from two custom filters: a
 * signature-verification filter placed after logout handling, then a face-login authentication
 * filter placed before the username/password filter. The face-login filter is built from the
 * injected services and given its collaborators through setters before it joins the chain. The
 * chain also enables CORS, disables CSRF and keeps no HTTP session.
 */
package com.mirario.insititute.token.server.face.webapi.configure;

import com.mirario.insititute.token.server.face.domain.service.FaceAgentService;
import com.mirario.insititute.token.server.face.domain.service.FaceService;
import com.mirario.insititute.token.server.face.domain.web.authentication.FaceLoginAuthenticationFilter;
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
@Order(110)
public class FaceLoginWebSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter {
    private static final Logger log = LoggerFactory.getLogger(FaceLoginWebSecurityConfigurerAdapter.class);

    @Autowired
    private TokenAuthenticationEventPublisher tokenAuthenticationEventPublisher;
    @Autowired
    private MessageSourceAccessor messageSourceAccessor;
    @Autowired
    private AccountStatusValidator accountStatusValidator;
    @Autowired
    private SecurityKeyService securityKeyService;

    // present only while token-server.face.agent.enabled is not true (FaceServiceConfiguration)
    @Autowired(required = false)
    private FaceService faceService;
    /**
     * Unlike faceService this injection is required, so startup fails without a FaceAgentService
     * bean.
     */
    @Autowired
    private FaceAgentService faceAgentService;
    @Autowired
    private UserDetailsService userDetailsService;
    @Autowired
    private TokenUserConverter tokenUserConverter;

    @Override
    @SuppressWarnings("lgtm[java/spring-disabled-csrf-protection]")
    protected void configure(HttpSecurity http) throws Exception {
        log.debug("FaceLoginWebSecurityConfigurerAdapter.configure(HttpSecurity)");
        // Both matchers permit everything, including CORS preflight OPTIONS requests, so
        // authorization never rejects a /face/ request here.
        http.antMatcher("/face/**")
                .authorizeRequests().antMatchers(HttpMethod.OPTIONS, "/**").permitAll().anyRequest().permitAll();

        // signature check
        SecurityVerifySignFilter securityVerifySignFilter = new SecurityVerifySignFilter(securityKeyService);
        http.addFilterAfter(securityVerifySignFilter, LogoutFilter.class);
        
        // faceService is passed as it is, so it can be null here when no FaceService bean exists.
        FaceLoginAuthenticationFilter filter = new FaceLoginAuthenticationFilter(faceService, faceAgentService, "/face/faceLogin");
        filter.setEventPublisher(tokenAuthenticationEventPublisher);
        filter.setMessageSourceAccessor(messageSourceAccessor);
        filter.setAccountStatusValidator(accountStatusValidator);
        filter.setUserDetailsService(userDetailsService);
        filter.setTokenUserConverter(tokenUserConverter);
        
        
        // Spring's default filter order puts LogoutFilter ahead of
        // UsernamePasswordAuthenticationFilter, so the signature check runs before this login
        // filter.
        http.addFilterBefore(filter, UsernamePasswordAuthenticationFilter.class);
        
        http.cors();
        http.csrf().disable();

        // STATELESS means Spring Security neither creates nor reads a session for the security
        // context, so nothing carries over between requests.
        http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);
    }

}
