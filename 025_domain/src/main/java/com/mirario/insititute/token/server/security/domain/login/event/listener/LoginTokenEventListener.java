/*
 * Listens for successful-authentication events and records each login through the login-history
 * service on a separate pool thread. The handler copies the login name, IP, user agent, device id
 * and authentication time out of the event's log record and passes them on in that order. Any
 * exception is caught and printed, so a failed record never surfaces as an error of the event.
 */
package com.mirario.insititute.token.server.security.domain.login.event.listener;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.event.AuthenticationSucceededLogEvent;
import com.mirario.insititute.token.server.security.domain.event.model.AuthenticationSucceededLog;
import com.mirario.insititute.token.server.security.domain.login.service.LoginHistoryService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

public class LoginTokenEventListener {

    private static final Logger log = LoggerFactory.getLogger(LoginTokenEventListener.class);

    @Autowired
    private LoginHistoryService loginHistoryService;

    /**
     * Yields the account only when the principal is a TokenUser holding exactly one account; any
     * other principal type, or zero or several accounts, gives null.
     */
    private Account getAccountFromPrincipal(final Object principal) {
        if (principal instanceof TokenUser) {
            TokenUser tokenUser = (TokenUser) principal;
            if (tokenUser.getAccounts().size() == 1) {
                return tokenUser.getAccounts().get(0);
            }
        }
        return null;
    }

    /**
     * Runs on the loginEventListenerExecutor pool, so the thread that published the event does not
     * wait for the remote and Redis calls.
     */
    @Async("loginEventListenerExecutor")
    @EventListener
    public void handleAuthenticationSucceededEvent(final AuthenticationSucceededLogEvent event) {
        log.info("LoginTokenEventListener handleTokenAuthenticationSuccessEvent: {}", event);
        try {
            AuthenticationSucceededLog authenticationSucceededLog = event.getAuthenticationSucceededLog();
            String loginName = authenticationSucceededLog.getLoginUsername();

            String ip = authenticationSucceededLog.getIp();
            String userAgent = authenticationSucceededLog.getUserAgent();
            Date loginTime = authenticationSucceededLog.getAuthnTime();
            String deviceId = authenticationSucceededLog.getDeviceId();
            loginHistoryService.loginSuccess(loginName, ip, userAgent, deviceId, loginTime);

        } catch (Exception e) {
            // @NOTE 异常捕获避免回调错误
            e.printStackTrace();
        }

    }

}
