/*
 * Records a user's login as online whenever a token-generated event is published, passing the
 * event's username, device, client and id token to the online user service without blocking the
 * publisher.
 */
package com.mirario.insititute.token.server.security.domain.event.listener;

import com.mirario.insititute.token.server.security.domain.event.TokenGeneratedEvent;
import com.mirario.insititute.token.server.security.domain.online.service.OnlineUserService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class TokenGeneratedEventListener {

    private final static Logger log = LoggerFactory.getLogger(TokenGeneratedEventListener.class);

    @Autowired
    private OnlineUserService onlineUserService;


    /**
     * Runs on the executor bean named asyncServiceExecutor, so the publisher returns before the
     * login is saved, and any exception thrown here never reaches the publisher.
     */
    @Async("asyncServiceExecutor")
    @EventListener
    public void handleTokenGeneratedEvent(TokenGeneratedEvent event) {
        log.debug("TokenGeneratedEventListener.handleTokenGeneratedEvent event is [{}]", event);
        String username = event.getUsername();
        String deviceId = event.getDeviceId();
        String clientId = event.getClientId();
        String idToken = event.getIdToken();
        onlineUserService.saveUserLogin(username, deviceId, clientId, idToken);
    }
}
