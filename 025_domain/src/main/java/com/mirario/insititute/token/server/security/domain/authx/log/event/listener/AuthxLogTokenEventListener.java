/*
 * Turns authentication success and failure events into authentication log records and republishes
 * them as AuthenticationLogCreateEvent through the Spring event publisher. Both handlers take the
 * same path. They read the client IP from ClientInfoHolder and the user agent from
 * HttpRequestUtils, map the Authentication subtype to an authentication-way label, resolve a
 * single Account from the principal, then fill an AuthenticationLogModel and publish it. When no
 * Account can be resolved, nothing is published. Success records may carry an IP_ABNORMAL reason
 * from the injected detector, while failure records carry the exception message from the event.
 */
package com.mirario.insititute.token.server.security.domain.authx.log.event.listener;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.core.events.authentication.TokenAuthenticationFailureEvent;
import com.mirario.insititute.token.server.core.events.authentication.TokenAuthenticationSuccessEvent;
import com.mirario.insititute.token.server.core.request.ClientInfo;
import com.mirario.insititute.token.server.core.request.ClientInfoHolder;
import com.mirario.insititute.token.server.core.request.HttpRequestUtils;
import com.mirario.insititute.token.server.security.domain.attest.detect.Detector;
import com.mirario.insititute.token.server.security.domain.authentication.BiometricsLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.FaceLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.PasswordlessLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authentication.PhoneNumberLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.authx.log.enums.AuthnFailReason;
import com.mirario.insititute.token.server.security.domain.authx.log.event.AuthenticationLogCreateEvent;
import com.mirario.insititute.token.server.security.domain.authx.log.model.AuthenticationLogModel;
import com.mirario.insititute.token.server.security.domain.authx.log.utils.CheckUseDevice;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

@Deprecated
public class AuthxLogTokenEventListener {

    private static final Logger log = LoggerFactory.getLogger(AuthxLogTokenEventListener.class);

    /**
     * Fixed codes written into every record: entry point "2" marks the Token entry, and the source
     * names this server.
     */
    private static final String AUTHX_LOG_ENTRY_POINT = "2";
    private static final String AUTHX_LOG_SOURCE = "token-server";
    /**
     * Labels stored as the model's authnWay. Which one is chosen depends on the Authentication
     * subtype and, for biometrics, on its biometrics type string.
     */
    private static final String AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD = "ACCOUNT_PASSWORD";
    private static final String AUTHX_LOG_AUTHN_WAY_SMS_CODE = "SMS_CODE";
    private static final String AUTHX_LOG_AUTHN_WAY_FEDERATION = "FEDERATION";
    private static final String AUTHX_LOG_AUTHN_WAY_PHONE = "PHONE";
    private static final String AUTHX_LOG_AUTHN_WAY_FACE = "FACE";
    private static final String AUTHX_LOG_AUTHN_WAY_BIOMETRICS_TOUCH_ID = "TOUCH_ID";
    private static final String AUTHX_LOG_AUTHN_WAY_BIOMETRICS_FACE_ID = "FACE_ID";
    private static final String AUTHX_LOG_AUTHN_WAY_BIOMETRICS_FINGERPRINT = "FINGERPRINT";

    /**
     * Result codes following the model's convention, 1 for success and 2 for failure. The success
     * handler always writes the first and the failure handler always writes the second.
     */
    private static final String AUTHX_LOG_AUTHN_RESULT_SUCCESS = "1";
    private static final String AUTHX_LOG_AUTHN_RESULT_FAILURE = "2";

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Used only by the failure handler, to reload the user for a username/password attempt,
     * because that handler treats the failed token's principal as a String username rather than a
     * TokenUser.
     */
    @Autowired
    private UserDetailsService userDetailsService;

    @Value("${cas-server-site.username.regex.mobile:\\d{11}$}")
    private String mobileRegex;

    @Value("${cas-server-site.username.regex.emailAddress:\\w+\\.?\\w+@\\w+\\.[a-z]+(\\.[a-z]+)?}")
    private String emailAddressRegex;

    /**
     * Decides from account name, IP and user agent whether a login is abnormal; only the success
     * handler consults it.
     */
    @Autowired
    @Qualifier("usernameLoginIpDetector")
    private Detector usernameLoginIpDetector;

    /**
     * Resolves the log's Account from a principal. Only a TokenUser holding exactly one account
     * yields a result. Any other principal type, or a TokenUser with zero or several accounts,
     * gives null, and both handlers then skip logging. For example, a TokenUser with accounts [a]
     * returns a, while one with [a, b] returns null.
     */
    private Account getAccountFromPrincipal(final Object principal) {

        log.debug("getAccountFromPrincipal principal is {}", principal);

        if (principal instanceof TokenUser) {

            TokenUser tokenUser = (TokenUser) principal;
            
            log.debug("getAccountFromPrincipal tokenUser.accounts is {}", tokenUser.getAccounts());

            if (tokenUser.getAccounts().size() == 1) {
                return tokenUser.getAccounts().get(0);
            }
        }

        return null;
    }

    /**
     * Called by Spring for each published TokenAuthenticationSuccessEvent. Builds a success
     * record, and publishes nothing when the Authentication is of a subtype not matched below or
     * its principal does not resolve to one Account.
     */
    @EventListener
    public void handleTokenAuthenticationSuccessEvent(final TokenAuthenticationSuccessEvent event) {

        log.info("handleTokenAuthenticationSuccessEvent, {}", event);

        // Client info and the user agent come from static helpers rather than from the event; a
        // null ClientInfo later becomes the IP "unknown.ip".
        ClientInfo clientInfo = ClientInfoHolder.getClientInfo();
        String agent = HttpRequestUtils.getHttpServletRequestUserAgent();
        Authentication authentication = event.getAuthentication();
        Account account = null;
        String authnWay = "";
        if (authentication instanceof UsernamePasswordAuthenticationToken) {
            UsernamePasswordAuthenticationToken t = (UsernamePasswordAuthenticationToken) authentication;

            account = getAccountFromPrincipal(t.getPrincipal());
            // Set before the account check, so the way defaults to ACCOUNT_PASSWORD; each
            // loginType tested below, and any other value, ends with this same label.
            authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
            if (account != null) {
                if ("AccountName".equals(account.getLoginType())) {
                    authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
                } else if ("PhoneNumber".equals(account.getLoginType())) {
                    authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
                } else if ("Email".equals(account.getLoginType())) {
                    authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
                } else if ("CertificateNumber".equals(account.getLoginType())) {
                    authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
                }
            }
        } else if (authentication instanceof PasswordlessLoginAuthenticationToken) {
            PasswordlessLoginAuthenticationToken t = (PasswordlessLoginAuthenticationToken) authentication;

            account = getAccountFromPrincipal(t.getPrincipal());
            authnWay = AUTHX_LOG_AUTHN_WAY_SMS_CODE;
        } else if (authentication instanceof PhoneNumberLoginAuthenticationToken) {
            PhoneNumberLoginAuthenticationToken t = (PhoneNumberLoginAuthenticationToken) authentication;

            account = getAccountFromPrincipal(t.getPrincipal());
            authnWay = AUTHX_LOG_AUTHN_WAY_PHONE;

        } else if (authentication instanceof FaceLoginAuthenticationToken) {
            FaceLoginAuthenticationToken t = (FaceLoginAuthenticationToken) authentication;

            account = getAccountFromPrincipal(t.getPrincipal());
            authnWay = AUTHX_LOG_AUTHN_WAY_FACE;

        } else if (authentication instanceof BiometricsLoginAuthenticationToken) {
            BiometricsLoginAuthenticationToken t = (BiometricsLoginAuthenticationToken) authentication;

            account = getAccountFromPrincipal(t.getPrincipal());

            // A biometrics type other than TouchID, FaceID or Fingerprint leaves authnWay as the
            // empty string, and the record is still published with it.
            if ("TouchID".equals(t.getBiometricsType())) {
                authnWay = AUTHX_LOG_AUTHN_WAY_BIOMETRICS_TOUCH_ID;
            } else if ("FaceID".equals(t.getBiometricsType())) {
                authnWay = AUTHX_LOG_AUTHN_WAY_BIOMETRICS_FACE_ID;
            } else if ("Fingerprint".equals(t.getBiometricsType())) {
                authnWay = AUTHX_LOG_AUTHN_WAY_BIOMETRICS_FINGERPRINT;
            }

        }

        // Covers an unmatched Authentication subtype as well as an unresolved principal, since
        // account starts as null; unlike the failure handler, this return logs nothing.
        if (account == null) {
            return;
        }

        // 登录稳定账号
        String loginName = account.getLoginName();
        // 源IP地址
        String ip = clientInfo != null ? clientInfo.getClientIpAddress() : "unknown.ip";
        // 源客户端设备指纹
        String userAgent = agent;
        // 认证发起时间
        Date authnTime = new Date(event.getTimestamp());
        // 源终端ID
        String deviceId = event.getDeviceId();

        // Identity and organization fields are copied straight from the Account with no null
        // checks or defaults.
        String accountName = account.getUsername(); // 用户账号
        String userName = account.getName(); // 用户姓名

        String identityTypeCode = account.getIdentityTypeCode(); // 账号类型代码
        String identityTypeName = account.getIdentityTypeName(); // 账号类型名称

        String organizationCode = account.getOrganizationCode(); // 所属机构代码
        String organizationName = account.getOrganizationName(); // 所属机构名称

        // Derives the device type stored as authnType from the user agent string alone.
        String authnType = CheckUseDevice.check(userAgent);

        AuthenticationLogModel model = new AuthenticationLogModel();
        // 登录名（所有登录都有个统一的稳定账号）
        model.setLoginName(loginName);
        model.setAccountName(accountName);
        model.setUserName(userName);
        model.setIdentityTypeCode(identityTypeCode);
        model.setIdentityTypeName(identityTypeName);
        model.setOrganizationCode(organizationCode);
        model.setOrganizationName(organizationName);
        // 源IP
        model.setIp(ip);
        // 源客户端设备指纹
        model.setUserAgent(userAgent);
        // 源终端ID
        model.setDeviceId(deviceId);
        // 认证的设备类型
        model.setAuthnType(authnType);
        // 认证方式
        model.setAuthnWay(authnWay);
        // 认证发起时间
        model.setAuthnTime(authnTime);
        // 认证结果(1:成功， 2:失败）
        model.setAuthnResult(AUTHX_LOG_AUTHN_RESULT_SUCCESS);
        // 登录IP异常时记录原因
        boolean detect = usernameLoginIpDetector.detect(accountName, ip, userAgent);
        // A successful login flagged by the detector keeps result 1 but gets IP_ABNORMAL as its
        // fail reason, so readers of the log must check both fields; an unflagged success leaves
        // the reason unset.
        if (detect) {
            model.setAuthnFailReason(AuthnFailReason.IP_ABNORMAL.name());
        }
        // 认证入口（2：Token）
        model.setEntryPoint(AUTHX_LOG_ENTRY_POINT);
        // 地理位置（IP地址解析出来的位置信息）
        model.setGeoLocation(null);
        // 日志来源
        model.setSource(AUTHX_LOG_SOURCE);

        // The model is wrapped and handed to the publisher, so whatever listens for
        // AuthenticationLogCreateEvent does the storing; this class keeps no reference to it.
        AuthenticationLogCreateEvent authxLogEvent = new AuthenticationLogCreateEvent(model);

        applicationEventPublisher.publishEvent(authxLogEvent);

    }

    /**
     * Called by Spring for each published TokenAuthenticationFailureEvent. Mirrors the success
     * handler, but recovers the Account differently for username/password attempts and records the
     * exception message instead of running the IP detector.
     */
    @EventListener
    public void handleTokenAuthenticationFailureEvent(final TokenAuthenticationFailureEvent event) {

        log.info("handleTokenAuthenticationFailureEvent, {}", event);

        ClientInfo clientInfo = ClientInfoHolder.getClientInfo();
        String agent = HttpRequestUtils.getHttpServletRequestUserAgent();
        Authentication authentication = event.getAuthentication();
        Account account = null;
        String authnWay = "";
        if (authentication instanceof UsernamePasswordAuthenticationToken) {

            UsernamePasswordAuthenticationToken t = (UsernamePasswordAuthenticationToken) authentication;
            // The principal of a failed username/password token is cast to String and treated as
            // the submitted username.
            String username = (String) t.getPrincipal();

            UserDetails userDetails = null;
            // Any exception from the lookup, such as for an unknown username, is discarded and
            // leaves userDetails null, so the attempt is dropped with only a warning and no
            // record.
            try {
                userDetails = userDetailsService.loadUserByUsername(username);
            } catch (Exception e) {
            }

            if (userDetails == null) {
                log.warn("userDetails is null");
                return;
            }

            // The loaded UserDetails passes through the same single-account rule, so a user who is
            // found but is not a TokenUser with exactly one account still yields no record.
            account = getAccountFromPrincipal(userDetails);
            authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;

            if (account != null) {
                if ("AccountName".equals(account.getLoginType())) {
                    authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
                } else if ("PhoneNumber".equals(account.getLoginType())) {
                    authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
                } else if ("Email".equals(account.getLoginType())) {
                    authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
                } else if ("CertificateNumber".equals(account.getLoginType())) {
                    authnWay = AUTHX_LOG_AUTHN_WAY_ACCOUNT_PASSWORD;
                }
            }
        } else if (authentication instanceof PasswordlessLoginAuthenticationToken) {
            // The remaining subtypes read the Account from the token's own principal just as on
            // success, so their failures are logged only when that principal is already a
            // single-account TokenUser.
            PasswordlessLoginAuthenticationToken t = (PasswordlessLoginAuthenticationToken) authentication;

            account = getAccountFromPrincipal(t.getPrincipal());
            authnWay = AUTHX_LOG_AUTHN_WAY_SMS_CODE;
        } else if (authentication instanceof PhoneNumberLoginAuthenticationToken) {
            PhoneNumberLoginAuthenticationToken t = (PhoneNumberLoginAuthenticationToken) authentication;

            account = getAccountFromPrincipal(t.getPrincipal());
            authnWay = AUTHX_LOG_AUTHN_WAY_PHONE;

        } else if (authentication instanceof FaceLoginAuthenticationToken) {
            FaceLoginAuthenticationToken t = (FaceLoginAuthenticationToken) authentication;

            account = getAccountFromPrincipal(t.getPrincipal());
            authnWay = AUTHX_LOG_AUTHN_WAY_FACE;

        } else if (authentication instanceof BiometricsLoginAuthenticationToken) {
            BiometricsLoginAuthenticationToken t = (BiometricsLoginAuthenticationToken) authentication;

            account = getAccountFromPrincipal(t.getPrincipal());

            if ("TouchID".equals(t.getBiometricsType())) {
                authnWay = AUTHX_LOG_AUTHN_WAY_BIOMETRICS_TOUCH_ID;
            } else if ("FaceID".equals(t.getBiometricsType())) {
                authnWay = AUTHX_LOG_AUTHN_WAY_BIOMETRICS_FACE_ID;
            } else if ("Fingerprint".equals(t.getBiometricsType())) {
                authnWay = AUTHX_LOG_AUTHN_WAY_BIOMETRICS_FINGERPRINT;
            }

        }

        // Reached for unmatched Authentication subtypes and unresolved principals alike; the
        // warning is the only trace of a skipped failure.
        if (account == null) {
            log.warn("account is null");
            return;
        }

        // 登录稳定账号
        String loginName = account.getLoginName();
        // 源IP地址
        String ip = clientInfo != null ? clientInfo.getClientIpAddress() : "unknown.ip";
        // 源客户端设备指纹
        String userAgent = agent;
        // 认证发起时间
        Date authnTime = new Date(event.getTimestamp());
        // 源终端ID
        String deviceId = event.getDeviceId();

        String accountName = account.getUsername(); // 用户账号
        String userName = account.getName(); // 用户姓名

        String identityTypeCode = account.getIdentityTypeCode(); // 账号类型代码
        String identityTypeName = account.getIdentityTypeName(); // 账号类型名称

        String organizationCode = account.getOrganizationCode(); // 所属机构代码
        String organizationName = account.getOrganizationName(); // 所属机构名称

        String authnType = CheckUseDevice.check(userAgent);

        // Starts empty but is replaced by the exception message below, which may be null if the
        // exception carries no message.
        String authnFailReason = "";

        // The handler expects the event to carry the exception that ended the attempt; its message
        // is stored word for word as the fail reason.
        Throwable e = event.getException();
        authnFailReason = e.getMessage();

        AuthenticationLogModel model = new AuthenticationLogModel();
        // 登录名（所有登录都有个统一的稳定账号）
        model.setLoginName(loginName);
        model.setAccountName(accountName);
        model.setUserName(userName);
        model.setIdentityTypeCode(identityTypeCode);
        model.setIdentityTypeName(identityTypeName);
        model.setOrganizationCode(organizationCode);
        model.setOrganizationName(organizationName);
        // 源IP
        model.setIp(ip);
        // 源客户端设备指纹
        model.setUserAgent(userAgent);
        // 源终端ID
        model.setDeviceId(deviceId);
        // 认证的设备类型
        model.setAuthnType(authnType);
        // 认证方式
        model.setAuthnWay(authnWay);
        // 认证发起时间
        model.setAuthnTime(authnTime);
        // 认证结果(1:成功， 2:失败）
        model.setAuthnResult(AUTHX_LOG_AUTHN_RESULT_FAILURE);
        // 失败原因(认证结果为失败时填写）
        model.setAuthnFailReason(authnFailReason);
        // 认证入口（2：Token）
        model.setEntryPoint(AUTHX_LOG_ENTRY_POINT);
        // 地理位置（IP地址解析出来的位置信息）
        model.setGeoLocation(null);
        // 日志来源
        model.setSource(AUTHX_LOG_SOURCE);

        // Published the same way as in the success handler, so both outcomes reach the same
        // AuthenticationLogCreateEvent listeners and differ only in authnResult, authnFailReason
        // and the detector check.
        AuthenticationLogCreateEvent authxLogEvent = new AuthenticationLogCreateEvent(model);

        applicationEventPublisher.publishEvent(authxLogEvent);

    }

}
