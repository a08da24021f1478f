/*
 * Turns the outcomes of token authentication into Spring application events: a success event
 * carries the Authentication with appId and deviceId, and a failure event also carries the
 * exception. The request-based overloads read appId and deviceId from request parameters and
 * delegate to the string overloads. Events are published only once a publisher has been given,
 * either through the constructor or by Spring's ApplicationEventPublisherAware callback.
 */
package com.mirario.insititute.token.server.security.domain.authentication;

import com.mirario.insititute.token.server.core.events.authentication.TokenAuthenticationFailureEvent;
import com.mirario.insititute.token.server.core.events.authentication.TokenAuthenticationSuccessEvent;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * TokenAuthentication Event Publisher
 */
public class TokenAuthenticationEventPublisher implements ApplicationEventPublisherAware {
    
    /**
     * Stays null after the no-argument constructor until Spring calls
     * setApplicationEventPublisher, and while it is null every publish call does nothing.
     */
    private ApplicationEventPublisher applicationEventPublisher;
    
    
    public TokenAuthenticationEventPublisher() {
        this(null);
    }
    
    public TokenAuthenticationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }
    
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    public void publishAuthenticationSuccess(Authentication authentication, HttpServletRequest request) {
        // getParameter returns null for a missing parameter, so the event then carries a null
        // appId or deviceId.
        publishAuthenticationSuccess(authentication, request.getParameter("appId"), request.getParameter("deviceId"));
    }

    /**
     * For filters that take appId and deviceId from a stored state rather than the request.
     */
    public void publishAuthenticationSuccess(Authentication authentication, String appId, String deviceId) {
        // Without a publisher the event is silently dropped rather than throwing.
        if (applicationEventPublisher != null) {
            applicationEventPublisher.publishEvent(new TokenAuthenticationSuccessEvent(authentication, appId, deviceId));
        }
    }
    
    public void publishAuthenticationFailure(AuthenticationException exception, Authentication authentication, HttpServletRequest request) {
        publishAuthenticationFailure(exception, authentication, request.getParameter("appId"), request.getParameter("deviceId"));
    }

    public void publishAuthenticationFailure(AuthenticationException exception, Authentication authentication, String appId, String deviceId) {
        if (applicationEventPublisher != null) {
            applicationEventPublisher.publishEvent(new TokenAuthenticationFailureEvent(authentication, appId, deviceId, exception));
        }
    }

}
