/*
 * Wires the remote client, a service built on it and a login filter into the Spring context. The
 * client's base URL comes from thirdparty.mauth.server.url, with a built-in default. The filter is
 * built from the account service, the MAuth service and the thirdparty.mauth.debugMode flag
 * (default false), and is registered only on the login endpoints.
 */
package com.mirario.insititute.token.server.thirdparty.mauth.configure;

import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.thirdparty.mauth.remote.MAuthServerRemote;
import com.mirario.insititute.token.server.thirdparty.mauth.service.MAuthServerService;
import com.mirario.insititute.token.server.thirdparty.mauth.sign.MAuthSignVerifyFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 自动化配置
 * 
 *
 */
@Configuration("thirdpartyMAuthConfiguration")
public class ThirdpartyMAuthConfiguration {
    private static final Logger log = LoggerFactory.getLogger(ThirdpartyMAuthConfiguration.class);
    
    @Bean
    public MAuthServerRemote mAuthServerRemote(@Value("${thirdparty.mauth.server.url:http://10.0.99.156:20080/MAuthServer}") String mAuthServerUrl) {
        return new MAuthServerRemote(mAuthServerUrl);
    }
    
    @Bean
    public MAuthServerService mAuthServerService(MAuthServerRemote mAuthServerRemote) {
        return new MAuthServerService(mAuthServerRemote);
    }
    
    @Bean
    public FilterRegistrationBean<MAuthSignVerifyFilter> mAuthSignVerifyFilter(AccountService accountService, MAuthServerService mAuthServerService, @Value("${thirdparty.mauth.debugMode:false}") boolean mAuthDebugMode) {
        log.debug("-----MAuthSignVerifyFilter");
        
        MAuthSignVerifyFilter mAuthSignVerifyFilter = new MAuthSignVerifyFilter(accountService, mAuthServerService, mAuthDebugMode);
        FilterRegistrationBean<MAuthSignVerifyFilter> filterBean = new FilterRegistrationBean<MAuthSignVerifyFilter>();
        filterBean.setFilter(mAuthSignVerifyFilter);
        // The filter runs only on these seven login paths, so a new login endpoint is not checked
        // unless its path is added here.
        filterBean.addUrlPatterns("/jwt/token/login", "/password/passwordLogin", "/passwordless/smsLogin", "/face/faceLogin", "/biometrics/touchIdLogin", "/biometrics/faceIdLogin", "/biometrics/fingerprintLogin");
        filterBean.setName("mAuthSignVerifyFilter");
        // The filter's place in the chain comes from the filter's own getOrder, so a change of
        // order is made in the filter class.
        filterBean.setOrder(mAuthSignVerifyFilter.getOrder());
        return filterBean;
    }
    
}
