/*
 * Spring event listeners that turn login and session events into JSON messages for a RabbitMQ
 * producer. Each handler runs on the "authxLogEventListenerExecutor" pool, so it does not block
 * the thread that published the event. The two authentication handlers map a log record to an
 * AuthenticationLogModel and send it as an authentication-log create message. For successes, they
 * also ask an IP detector whether the address is abnormal. The two online-log handlers forward the
 * event's model unchanged as create and update messages. In every handler, a missing producer ends
 * the call after logging, and any exception is caught and printed so it never reaches the
 * publisher.
 */
package com.mirario.insititute.token.server.security.domain.authx.log.event.listener;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.security.domain.attest.detect.Detector;
import com.mirario.insititute.token.server.security.domain.authx.log.enums.AuthnFailReason;
import com.mirario.insititute.token.server.security.domain.authx.log.event.OnlineLogCreateEvent;
import com.mirario.insititute.token.server.security.domain.authx.log.event.OnlineLogUpdateEvent;
import com.mirario.insititute.token.server.security.domain.authx.log.model.AuthenticationLogModel;
import com.mirario.insititute.token.server.security.domain.authx.log.model.OnlineLogModel;
import com.mirario.insititute.token.server.security.domain.authx.log.rabbitmq.producer.AuthxLogRabbitMQProducer;
import com.mirario.insititute.token.server.security.domain.authx.log.utils.CheckUseDevice;
import com.mirario.insititute.token.server.security.domain.event.AuthenticationFailedLogEvent;
import com.mirario.insititute.token.server.security.domain.event.AuthenticationSucceededLogEvent;
import com.mirario.insititute.token.server.security.domain.event.model.AuthenticationFailedLog;
import com.mirario.insititute.token.server.security.domain.event.model.AuthenticationSucceededLog;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

/**
 * <pre>
 * 
 * 认证日志 RabbitMQ 消息发送事件监听器
 * 
 * </pre>
 *
 */
@Slf4j
public class AuthxLogRabbitMQSenderEventListener {

    private static final String AUTHX_LOG_ENTRY_POINT = "2";
    /**
     * Written as the source of every authentication log model built here.
     */
    private static final String AUTHX_LOG_SOURCE = "token-server";
    /**
     * Values stored as authnWay; the handlers pick one from the event's login type.
     */
    private static final String AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD = "ACCOUNT_PASSWORD";
    private static final String AUTHX_LOG_AUTHN_WAY_SMS_CODE = "SMS_CODE";
    private static final String AUTHX_LOG_AUTHN_WAY_FEDERATION = "FEDERATION";
    private static final String AUTHX_LOG_AUTHN_WAY_MINI_PROGRAM_QUICK = "QUICK";
    private static final String AUTHX_LOG_AUTHN_WAY_PHONE = "PHONE";
    private static final String AUTHX_LOG_AUTHN_WAY_FACE = "FACE";
    private static final String AUTHX_LOG_AUTHN_WAY_BIOMETRICS_TOUCH_ID = "TOUCH_ID";
    private static final String AUTHX_LOG_AUTHN_WAY_BIOMETRICS_FACE_ID = "FACE_ID";
    private static final String AUTHX_LOG_AUTHN_WAY_BIOMETRICS_FINGERPRINT = "FINGERPRINT";
    /**
     * Written as authnResult, one for each of the two authentication handlers.
     */
    private static final String AUTHX_LOG_AUTHN_RESULT_SUCCESS = "1";
    private static final String AUTHX_LOG_AUTHN_RESULT_FAILURE = "2";

    /**
     * Optional: if no producer bean exists, all four handlers return right after their log line
     * and nothing is sent.
     */
    @Autowired(required = false)
    private AuthxLogRabbitMQProducer authxLogRabbitMQProducer;

    /**
     * Returns a Boolean for a login name, IP and user agent; only an explicit true marks the login
     * as abnormal.
     */
    @Autowired
    @Qualifier("usernameLoginIpDetector")
    private Detector usernameLoginIpDetector;

    /**
     * Runs asynchronously on the named executor, so exceptions and delays here never affect the
     * login response.
     */
    @Async("authxLogEventListenerExecutor")
    @EventListener
    public void handleAuthenticationSucceededLogEvent(final AuthenticationSucceededLogEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("handleAuthenticationSucceededLogEvent: {}", event);
        }
        // The event is still logged at debug level above, but nothing is published.
        if (authxLogRabbitMQProducer == null) {//记录日志，但不发送
            return;
        }
        try {
            AuthenticationSucceededLog authenticationSucceededLog = event.getAuthenticationSucceededLog();
            // The device category comes only from the user-agent string.
            String authnType = CheckUseDevice.check(authenticationSucceededLog.getUserAgent());
            String loginType = authenticationSucceededLog.getLoginType();
            // The default also covers unknown or null login types; for example, "AccountName",
            // "PhoneNumber", "Email" and "CertificateNumber" all give ACCOUNT_PASSWORD,
            // "PasswordlessToken" gives SMS_CODE, and an unlisted "Wechat" falls back to
            // ACCOUNT_PASSWORD.
            String authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
            if ("AccountName".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
            } else if ("PhoneNumber".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
            } else if ("Email".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
            } else if ("CertificateNumber".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
            } else if ("Federated".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_FEDERATION;
            } else if ("Quick".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_MINI_PROGRAM_QUICK;
            } else if ("PasswordlessToken".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_SMS_CODE;
            } else if ("Phone".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_PHONE;
            } else if ("Face".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_FACE;
            } else if ("TouchID".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_BIOMETRICS_TOUCH_ID;
            } else if ("FaceID".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_BIOMETRICS_FACE_ID;
            } else if ("Fingerprint".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_BIOMETRICS_FINGERPRINT;
            }
            // The fields are copied one-to-one from the log record, except authnType, authnWay,
            // result and source, which are set here.
            AuthenticationLogModel model = new AuthenticationLogModel();
            model.setLoginName(authenticationSucceededLog.getLoginUsername());
            model.setAccountName(authenticationSucceededLog.getAccountName());
            model.setUserId(authenticationSucceededLog.getUserId());
            model.setUserName(authenticationSucceededLog.getUserName());
            model.setIdentityTypeCode(authenticationSucceededLog.getIdentityTypeCode());
            model.setIdentityTypeName(authenticationSucceededLog.getIdentityTypeName());
            model.setOrganizationCode(authenticationSucceededLog.getOrganizationCode());
            model.setOrganizationName(authenticationSucceededLog.getOrganizationName());
            model.setIp(authenticationSucceededLog.getIp());
            model.setUserAgent(authenticationSucceededLog.getUserAgent());
            model.setDeviceId(authenticationSucceededLog.getDeviceId());
            model.setAuthnType(authnType);
            model.setAuthnWay(authnWay);
            model.setAuthnTime(authenticationSucceededLog.getAuthnTime());
            model.setAuthnResult(AUTHX_LOG_AUTHN_RESULT_SUCCESS);
            // A successful login can still carry a fail reason: when the detector returns true,
            // IP_ABNORMAL is recorded while the result stays success.
            Boolean detect = usernameLoginIpDetector.detect(authenticationSucceededLog.getLoginUsername(), authenticationSucceededLog.getIp(), authenticationSucceededLog.getUserAgent());
            // A null answer from the detector counts as not abnormal, so no fail reason is set.
            if (detect != null && detect) {
                model.setAuthnFailReason(AuthnFailReason.IP_ABNORMAL.name());
            }
            model.setEntryPoint(authenticationSucceededLog.getEntryPoint());
            model.setGeoLocation(authenticationSucceededLog.getGeoLocation());
            model.setSource(AUTHX_LOG_SOURCE);
            // The consumer receives the model wrapped under the single key "json".
            JSONObject body = new JSONObject();
            body.put("json", model);
            authxLogRabbitMQProducer.sendAuthenticationLogCreate(body);
        } catch (Exception ex) {
            // Errors from mapping, detection or sending are printed and dropped, so a lost message
            // is not retried.
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors the success handler but does not call the IP detector, and takes the fail reason
     * from the event.
     */
    @Async("authxLogEventListenerExecutor")
    @EventListener
    public void handleAuthenticationFailedLogEvent(final AuthenticationFailedLogEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("handleAuthenticationFailedLogEvent: {}", event);
        }

        if (authxLogRabbitMQProducer == null) {
            return;
        }
        try {
            AuthenticationFailedLog authenticationFailedLog = event.getAuthenticationFailedLog();
            String authnType = CheckUseDevice.check(authenticationFailedLog.getUserAgent());
            String loginType = authenticationFailedLog.getLoginType();
            // Uses the same login-type mapping as the success handler, so a new login type must be
            // added in both places to be labelled the same way.
            String authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
            if ("AccountName".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
            } else if ("PhoneNumber".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
            } else if ("Email".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
            } else if ("CertificateNumber".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
            } else if ("Federated".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_FEDERATION;
            } else if ("Quick".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_MINI_PROGRAM_QUICK;
            } else if ("PasswordlessToken".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_SMS_CODE;
            } else if ("Phone".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_PHONE;
            } else if ("Face".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_FACE;
            } else if ("TouchID".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_BIOMETRICS_TOUCH_ID;
            } else if ("FaceID".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_BIOMETRICS_FACE_ID;
            } else if ("Fingerprint".equals(loginType)) {
                authnWay = AUTHX_LOG_AUTHN_WAY_BIOMETRICS_FINGERPRINT;
            }
            AuthenticationLogModel model = new AuthenticationLogModel();
            model.setLoginName(authenticationFailedLog.getLoginUsername());
            model.setAccountName(authenticationFailedLog.getAccountName());
            model.setUserId(authenticationFailedLog.getUserId());
            model.setUserName(authenticationFailedLog.getUserName());
            model.setIdentityTypeCode(authenticationFailedLog.getIdentityTypeCode());
            model.setIdentityTypeName(authenticationFailedLog.getIdentityTypeName());
            model.setOrganizationCode(authenticationFailedLog.getOrganizationCode());
            model.setOrganizationName(authenticationFailedLog.getOrganizationName());
            model.setIp(authenticationFailedLog.getIp());
            model.setUserAgent(authenticationFailedLog.getUserAgent());
            model.setDeviceId(authenticationFailedLog.getDeviceId());
            model.setAuthnType(authnType);
            model.setAuthnWay(authnWay);
            model.setAuthnTime(authenticationFailedLog.getAuthnTime());
            // Marks the record with the failure result, and the fail reason below is copied as
            // given by the publisher.
            model.setAuthnResult(AUTHX_LOG_AUTHN_RESULT_FAILURE);
            model.setAuthnFailReason(authenticationFailedLog.getAuthnFailReason());
            model.setEntryPoint(authenticationFailedLog.getEntryPoint());
            model.setGeoLocation(authenticationFailedLog.getGeoLocation());
            model.setSource(AUTHX_LOG_SOURCE);
            JSONObject body = new JSONObject();
            body.put("json", model);
            authxLogRabbitMQProducer.sendAuthenticationLogCreate(body);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forwards the event's online-log model as a create message without changing it.
     */
    @Async("authxLogEventListenerExecutor")
    @EventListener
    public void handleOnlineLogCreateEvent(final OnlineLogCreateEvent event) {
        // Logged at info level, unlike the authentication handlers, so every online-log event is
        // logged even when no producer exists.
        log.info("handleOnlineLogCreateEvent: {}", event);

        if (authxLogRabbitMQProducer == null) {//记录日志，但不发送
            return;
        }
        try {
            OnlineLogModel model = event.getModel();
            JSONObject body = new JSONObject();
            body.put("json", model);
            authxLogRabbitMQProducer.sendOnlineLogCreate(body);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as the create handler but sends through the producer's update method, so consumers can
     * tell a new online record from a change to one.
     */
    @Async("authxLogEventListenerExecutor")
    @EventListener
    public void handleOnlineLogUpdateEvent(final OnlineLogUpdateEvent event) {
        log.info("handleOnlineLogUpdateEvent: {}", event);

        if (authxLogRabbitMQProducer == null) {//记录日志，但不发送
            return;
        }
        try {
            OnlineLogModel model = event.getModel();
            JSONObject body = new JSONObject();
            body.put("json", model);
            // The update uses the same "json" wrapper as the create message.
            authxLogRabbitMQProducer.sendOnlineLogUpdate(body);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
