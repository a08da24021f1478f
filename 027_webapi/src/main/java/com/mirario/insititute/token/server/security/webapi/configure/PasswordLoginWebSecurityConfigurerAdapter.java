package com.mirario.insititute.token.server.security.webapi.configure;

import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;
import com.mirario.insititute.token.server.security.domain.attest.guard.FaceVerifyGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.FedAuthGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.SecureEmailGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.SecurePhoneGuardRemote;
import com.mirario.insititute.token.server.security.domain.authentication.CustomDaoAuthenticationProvider;
import com.mirario.insititute.token.server.security.domain.authentication.TokenAuthenticationEventPublisher;
import com.mirario.insititute.token.server.security.domain.mfa.filter.MfaVerifyFilter;
import com.mirario.insititute.token.server.security.domain.mfa.state.MfaStateStore;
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
import org.springframework.security.web.authentication.logout.LogoutFilter;

@Configuration
@Order(101)
public class PasswordLoginWebSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter {

  private static final Logger log = LoggerFactory.getLogger(PasswordLoginWebSecurityConfigurerAdapter.class);

  @Autowired
  private TokenAuthenticationEventPublisher tokenAuthenticationEventPublisher;
  @Autowired
  private MessageSourceAccessor messageSourceAccessor;

  @Autowired
  private PasswordEncoder passwordEncoder;
  @Autowired
  private UserDetailsService userDetailsService;

  @Autowired
  private CustomDaoAuthenticationProvider customDaoAuthenticationProvider;

  /**
   * If several ConfigRetriever beans exist, Spring falls back to the bean whose name equals this
   * field name, so renaming the field can break injection.
   */
  @Autowired
  private ConfigRetriever casServerSaApiConfigRetriever;
  @Autowired
  private SecureEmailGuardRemote secureEmailGuardRemote;
  @Autowired
  private SecurePhoneGuardRemote securePhoneGuardRemote;
  @Autowired
  private FedAuthGuardRemote fedAuthGuardRemote;
  @Autowired
  private FaceVerifyGuardRemote faceVerifyGuardRemote;
  @Autowired
  private MfaStateStore mfaStateStore;

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    log.debug("PasswordLoginWebSecurityConfigurerAdapter.configure(HttpSecurity)");


    http
            .antMatcher("/password/**") // 只对密码登录请求配置
            .authorizeRequests()
            .antMatchers(HttpMethod.OPTIONS, "/**").permitAll()
            .anyRequest()
            .permitAll();

    // A plain object built on each configure call, not a Spring bean, so Spring Boot does not also
    // register it as a servlet filter.
    MfaVerifyFilter mfaVerifyFilter = new MfaVerifyFilter(
            casServerSaApiConfigRetriever, secureEmailGuardRemote,
            securePhoneGuardRemote, fedAuthGuardRemote, faceVerifyGuardRemote, mfaStateStore);

    // Placed immediately after LogoutFilter in this chain. Where it falls relative to the login
    // filter depends on where Spring Security ranks that filter's class.
    http.addFilterAfter(mfaVerifyFilter, LogoutFilter.class);

    // The filter is bound to /password/passwordLogin; it publishes authentication events.
    UsernamePasswordLoginAuthenticationFilter authenticationFilter = new UsernamePasswordLoginAuthenticationFilter(
            "/password/passwordLogin");
    authenticationFilter.setEventPublisher(tokenAuthenticationEventPublisher);
    authenticationFilter.setMessageSourceAccessor(messageSourceAccessor);
    // authenticationManager() runs the builder override below on first use, so the manager already
    // holds customDaoAuthenticationProvider when the filter receives it.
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
    // Adds the injected provider to this chain's local builder, unlike the /jwt chain, which sets
    // a user service and encoder directly.
    auth.authenticationProvider(customDaoAuthenticationProvider);
  }

}
