/*
 * Turns authentication success and failure log events published inside the application into
 * outgoing messages for LocalAuthenticationEventSender. Each handler reads the log carried by its
 * event and maps the log's loginType text onto one of the authentication-way codes held in the
 * constants. It then copies the remaining log fields into an AuthenticationSucceeded or
 * AuthenticationFailed message and passes that message to the sender. The two handlers share no
 * mutable state, and both run on the same named executor.
 */
package com.mirario.insititute.token.server.security.domain.event.listener;

import com.mirario.insititute.token.server.core.rabbitmq.events.AuthenticationFailed;
import com.mirario.insititute.token.server.core.rabbitmq.events.AuthenticationSucceeded;
import com.mirario.insititute.token.server.security.domain.event.AuthenticationFailedLogEvent;
import com.mirario.insititute.token.server.security.domain.event.AuthenticationSucceededLogEvent;
import com.mirario.insititute.token.server.security.domain.event.model.AuthenticationFailedLog;
import com.mirario.insititute.token.server.security.domain.event.model.AuthenticationSucceededLog;
import com.mirario.insititute.token.server.security.domain.rabbitmq.sender.LocalAuthenticationEventSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class TokenServerRabbitMQSenderEventListener {
	
	private static final Logger log = LoggerFactory.getLogger(TokenServerRabbitMQSenderEventListener.class);
	
	/**
	 * Authentication-way codes written into outgoing messages; each handler picks exactly one per
	 * event, with ACCOUNT as the fallback.
	 */
	private static final String TOKEN_AUTHN_WAY_ACCOUNT = "ACCOUNT";
	private static final String TOKEN_AUTHN_WAY_SECURE_MOBILE = "SECURE_MOBILE";
	private static final String TOKEN_AUTHN_WAY_SECURE_EMAIL_ADDRESS = "SECURE_EMAIL_ADDRESS";
	private static final String TOKEN_AUTHN_WAY_CERTIFICATE_NUMBER = "CERTIFICATE_NUMBER";
	private static final String TOKEN_AUTHN_WAY_SMS_CODE = "SMS_CODE";
	private static final String TOKEN_AUTHN_WAY_FEDERATION = "FEDERATION";
	private static final String TOKEN_AUTHN_WAY_MINI_PROGRAM_QUICK = "QUICK";
	private static final String TOKEN_AUTHN_WAY_PHONE = "PHONE";
	private static final String TOKEN_AUTHN_WAY_FACE = "FACE";
	private static final String TOKEN_AUTHN_WAY_BIOMETRICS_TOUCH_ID = "TOUCH_ID";
	private static final String TOKEN_AUTHN_WAY_BIOMETRICS_FACE_ID = "FACE_ID";
	private static final String TOKEN_AUTHN_WAY_BIOMETRICS_FINGERPRINT = "FINGERPRINT";
	private static final String TOKEN_AUTHN_WAY_ONLINE = "ONLINE";
	
	/**
	 * This is the only outbound path: both handlers hand their built message to this sender and do
	 * nothing else with it.
	 */
	@Autowired
	private LocalAuthenticationEventSender localAuthenticationEventSender;
	
	/**
	 * Runs on the executor bean named tokenServerEventListenerExecutor when async processing is
	 * enabled, so the thread that published the event does not wait for the message to be sent.
	 */
	@Async("tokenServerEventListenerExecutor")
	@EventListener
	public void handleAuthenticationSucceededEvent(final AuthenticationSucceededLogEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("TokenServerRabbitMQSenderEventListener.handleAuthenticationSucceededEvent: {}", event);
		}
		
		// Without an injected sender the event is dropped quietly rather than failing.
		if (null == localAuthenticationEventSender) {
			return;
		}
		
		// Any exception from reading the log, building the message or sending is caught and
		// printed to standard error below, so it does not propagate back to the executor or the
		// publisher.
		try {
			AuthenticationSucceededLog authenticationSucceededLog = event.getAuthenticationSucceededLog();
			String loginType = authenticationSucceededLog.getLoginType();
			// Starts at ACCOUNT so that a null or unrecognised loginType falls through every
			// branch and keeps that value; the literal is on the left so null does not throw, and
			// matching is exact and case-sensitive, e.g. "PasswordlessToken" gives SMS_CODE while
			// "passwordlesstoken" stays ACCOUNT.
			String authnWay = TOKEN_AUTHN_WAY_ACCOUNT;
			if ("AccountName".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_ACCOUNT;
			} else if ("PhoneNumber".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_SECURE_MOBILE;
			} else if ("Email".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_SECURE_EMAIL_ADDRESS;
			} else if ("CertificateNumber".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_CERTIFICATE_NUMBER;
			} else if ("Federated".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_FEDERATION;
			} else if ("Quick".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_MINI_PROGRAM_QUICK;
			} else if ("PasswordlessToken".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_SMS_CODE;
			} else if ("Phone".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_PHONE;
			} else if ("Face".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_FACE;
			} else if ("TouchID".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_BIOMETRICS_TOUCH_ID;
			} else if ("FaceID".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_BIOMETRICS_FACE_ID;
			} else if ("Fingerprint".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_BIOMETRICS_FINGERPRINT;
			} else if ("Online".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_ONLINE;
			}
			
			// Arguments are positional and almost all Strings, so their order must match the
			// AuthenticationSucceeded constructor exactly; authnWay sits between authnTime and
			// accountName, and trustAgent is passed only in this success message.
			AuthenticationSucceeded authenticationSucceeded = new AuthenticationSucceeded(
					authenticationSucceededLog.getUserId(),
					authenticationSucceededLog.getLoginUsername(),
					authenticationSucceededLog.getAgentType(),
					authenticationSucceededLog.getAgentId(),
					authenticationSucceededLog.getTrustAgent(),
					authenticationSucceededLog.getIp(),
					authenticationSucceededLog.getUserAgent(),
					authenticationSucceededLog.getDeviceId(),
					authenticationSucceededLog.getGeoLocation(),
					authenticationSucceededLog.getAuthnTime(),
					authnWay,
					authenticationSucceededLog.getAccountName(),
					authenticationSucceededLog.getUserName(),
					authenticationSucceededLog.getIdentityTypeCode(),
					authenticationSucceededLog.getIdentityTypeName(),
					authenticationSucceededLog.getOrganizationCode(),
					authenticationSucceededLog.getOrganizationName());
			
			localAuthenticationEventSender.sendSucceeded(authenticationSucceeded);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Async("tokenServerEventListenerExecutor")
	@EventListener
	public void handleAuthenticationFailedEvent(final AuthenticationFailedLogEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("TokenServerRabbitMQSenderEventListener.handleAuthenticationFailedEvent: {}", event);
		}
		
		if (null == localAuthenticationEventSender) {
			return;
		}
		
		try {
			AuthenticationFailedLog authenticationFailedLog = event.getAuthenticationFailedLog();
			String loginType = authenticationFailedLog.getLoginType();
			// Same mapping as the success handler except that there is no "Online" branch, so an
			// "Online" loginType is sent as ACCOUNT here; changes to the codes must be made in
			// both chains.
			String authnWay = TOKEN_AUTHN_WAY_ACCOUNT;
			if ("AccountName".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_ACCOUNT;
			} else if ("PhoneNumber".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_SECURE_MOBILE;
			} else if ("Email".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_SECURE_EMAIL_ADDRESS;
			} else if ("CertificateNumber".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_CERTIFICATE_NUMBER;
			} else if ("Federated".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_FEDERATION;
			} else if ("Quick".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_MINI_PROGRAM_QUICK;
			} else if ("PasswordlessToken".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_SMS_CODE;
			} else if ("Phone".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_PHONE;
			} else if ("Face".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_FACE;
			} else if ("TouchID".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_BIOMETRICS_TOUCH_ID;
			} else if ("FaceID".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_BIOMETRICS_FACE_ID;
			} else if ("Fingerprint".equals(loginType)) {
				authnWay = TOKEN_AUTHN_WAY_BIOMETRICS_FINGERPRINT;
			}
			
			// Positional like the success message but with no trustAgent; authnFailReason comes
			// right after authnTime and before authnWay, so the two constructors' orders differ.
			AuthenticationFailed authenticationFailed = new AuthenticationFailed(
					authenticationFailedLog.getUserId(),
					authenticationFailedLog.getLoginUsername(),
					authenticationFailedLog.getAgentType(),
					authenticationFailedLog.getAgentId(),
					authenticationFailedLog.getIp(),
					authenticationFailedLog.getUserAgent(),
					authenticationFailedLog.getDeviceId(),
					authenticationFailedLog.getGeoLocation(),
					authenticationFailedLog.getAuthnTime(),
					authenticationFailedLog.getAuthnFailReason(),
					authnWay,
					authenticationFailedLog.getAccountName(),
					authenticationFailedLog.getUserName(),
					authenticationFailedLog.getIdentityTypeCode(),
					authenticationFailedLog.getIdentityTypeName(),
					authenticationFailedLog.getOrganizationCode(),
					authenticationFailedLog.getOrganizationName());
			
			localAuthenticationEventSender.sendFailed(authenticationFailed);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
