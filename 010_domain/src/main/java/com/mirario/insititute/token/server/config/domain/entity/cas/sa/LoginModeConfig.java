/*
 * Holds the on/off switches and a few text settings that decide which login methods are offered:
 * OAuth2 clients, federated sign-in through third-party providers, and casServer authentication
 * methods. Public string constants spell out configuration keys that match the fields, but nothing
 * in this class reads them, so whatever fills the object has to map each key to its setter. Every
 * field has a plain setter and getter with no validation and no checks between fields. Booleans
 * default to false, except account-name login, active-user and forgot-password, which start true.
 */
package com.mirario.insititute.token.server.config.domain.entity.cas.sa;

import java.io.Serializable;

/**
 * <p>Title:登录方式</p>
 */

public class LoginModeConfig implements Serializable {
	/**
	 * Kept fixed so older serialized instances still deserialize after compatible field additions;
	 * changing it breaks reading any previously serialized object.
	 */
	private static final long serialVersionUID = -2827911288814829358L;
	/**
	 * Keys for the two OAuth2 client switches, matching oauth2clientCasserverEnabled and
	 * oauth2clientIdswiseduEnabled below.
	 */
	public static final String TOKENSERVER_OAUTH2CLIENT_CASSERVER_ENABLED = "tokenServer.oauth2client.casserver.enabled";
    public static final String TOKENSERVER_OAUTH2CLIENT_IDSWISEDU_ENABLED = "tokenServer.oauth2client.idswisedu.enabled";

    /**
     * Each federated provider has two keys, one under login.federation and one under
     * tokenServer.federation, but only one boolean field. This class does not say how the two keys
     * are combined into that field.
     */
    public static final String LOGIN_FEDERATION_QQ_ENABLED = "login.federation.qq.enabled";
    /**
     * The key string names qqmobile, unlike the login.federation.qq key above; the same mobile
     * suffix appears on each tokenServer federation key.
     */
    public static final String TOKENSERVER_FEDERATION_QQ_ENABLED = "tokenServer.federation.qqmobile.enabled";
    public static final String LOGIN_FEDERATION_OPENWEIXIN_ENABLED = "login.federation.openweixin.enabled";
    public static final String TOKENSERVER_FEDERATION_OPENWEIXIN_ENABLED = "tokenServer.federation.openweixinmobile.enabled";
    public static final String LOGIN_FEDERATION_WORKWEIXIN_ENABLED = "login.federation.workweixin.enabled";
    public static final String TOKENSERVER_FEDERATION_WORKWEIXIN_ENABLED = "tokenServer.federation.workweixinmobile.enabled";
    public static final String LOGIN_FEDERATION_ALIPAY_ENABLED = "login.federation.alipay.enabled";
    public static final String TOKENSERVER_FEDERATION_ALIPAY_ENABLED = "tokenServer.federation.alipaymobile.enabled";
    public static final String LOGIN_FEDERATION_DINGTALK_ENABLED = "login.federation.dingtalk.enabled";
    public static final String TOKENSERVER_FEDERATION_DINGTALK_ENABLED = "tokenServer.federation.dingtalkmobile.enabled";

    /**
     * One key per casServer authentication method, each matching an authentication*Enabled field
     * below.
     */
    public static final String CASSERVER_AUTHENTICATION_FACE_ENABLED = "casServer.authentication.face.enabled";
    public static final String CASSERVER_AUTHENTICATION_QRCODE_ENABLED = "casServer.authentication.qrCode.enabled";
    public static final String CASSERVER_AUTHENTICATION_SMSCODE_ENABLED = "casServer.authentication.smsCode.enabled";
    public static final String CASSERVER_AUTHENTICATION_OPERATEMOBILE_ENABLED = "casServer.authentication.operateMobile.enabled";
    public static final String CASSERVER_AUTHENTICATION_OPENWEIXINBINDMOBILE_ENABLED = "casServer.authentication.openweixinBindMobile.enabled";
    public static final String CASSERVER_AUTHENTICATION_MOBILE_ENABLED = "casServer.authentication.mobile.enabled";
    public static final String CASSERVER_AUTHENTICATION_EMAILADDRESS_ENABLED = "casServer.authentication.emailAddress.enabled";
    public static final String CASSERVER_AUTHENTICATION_IDENTITYNO_ENABLED = "casServer.authentication.identityNo.enabled";
    public static final String CASSERVER_AUTHENTICATION_BIOMETRICS_ENABLED = "casServer.authentication.biometrics.enabled";
    /**
     * Its field authenticationAccountNameEnabled is declared further down and is the only
     * authentication switch that defaults to true.
     */
    public static final String CASSERVER_AUTHENTICATION_ACCOUNTNAME_ENABLED = "casServer.authentication.accountName.enabled";
    /**
     * Key for the Huawei ID switch held in huaweiIDLoginEnabled.
     */
    public static final String TOKENSERVER_HUAWEI_ID_LOGIN_ENABLED = "tokenServer.huaweiid.login.enabled";


    /**
     * The deprecated keys below match the deprecated fields and accessors at the end of the class.
     * They are still public, so removing any of them can break code that refers to them.
     */
    @Deprecated
    public static final String CASSERVER_CONFIG_INPUTMESSAGE = "casServer.config.inputMessage";
    @Deprecated
    public static final String CASSERVER_CONFIG_PASSWORDINPUTMESSAGE = "casServer.config.passwordInputMessage";
    @Deprecated
    public static final String CASSERVER_USERCOMPLETED_CHECK_ENABLED = "casServer.userCompleted.check.enabled";
    @Deprecated
    public static final String CASSERVER_USERPASSWORD_DETECT_ENABLED = "casServer.userPasswordDetect.enabled";
    /**
     * The constant name says casServer, but the key string lies under tokenServer.config; the
     * string is what any lookup would use.
     */
    @Deprecated
    public static final String CASSERVER_CONFIG_NOTICECONTENT = "tokenServer.config.noticeContent";
    @Deprecated
    public static final String TOKENSERVER_CONFIG_ACTIVEUSER_ENABLED = "tokenServer.config.activeUser.enabled";
    @Deprecated
    public static final String TOKENSERVER_CONFIG_FORGOTPASSWORD_ENABLED = "tokenServer.config.forgotPassword.enabled";
    /**
     * The temporary switch and its URL are two separate keys, and nothing here requires the URL to
     * be present when the switch is on.
     */
    @Deprecated
    public static final String TOKENSERVER_CONFIG_TEMPORARY_ENABLED = "tokenServer.config.temporary.enabled";
    @Deprecated
    public static final String TOKENSERVER_CONFIG_TEMPORARY_URL = "tokenServer.config.temporary.url";


    /**
     * Primitive booleans, so they start false and can never be null; a missing key therefore reads
     * as disabled unless the code filling the object says otherwise.
     */
    private boolean oauth2clientCasserverEnabled;
    private boolean oauth2clientIdswiseduEnabled;

    /**
     * One switch per federated provider, each standing for the pair of keys declared above.
     */
    private boolean federationQqEnabled ;
    private boolean federationOpenweixinEnabled ;
    private boolean federationWorkweixinEnabled ;
    private boolean federationAlipayEnabled ;
    private boolean federationDingtalkEnabled ;

    /**
     * All authentication switches in this group start false, so each method stays off until its
     * setter is called with true.
     */
    private boolean authenticationFaceEnabled;
    private boolean authenticationQrCodeEnabled;
    private boolean authenticationSmsCodeEnabled;
    private boolean authenticationOperateMobileEnabled;
    private boolean authenticationOpenweixinBindMobileEnabled;
    private boolean authenticationMobileEnabled;
    private boolean authenticationEmailAddressEnabled;
    private boolean authenticationIdentityNoEnabled;
    private boolean authenticationBiometricsEnabled;


    /**
     * The setters take a primitive boolean, so boxed null values cannot be passed in; unboxing a
     * null Boolean at the call site throws NullPointerException before the setter runs.
     */
    public void setOauth2clientCasserverEnabled(boolean oauth2clientCasserverEnabled) {
        this.oauth2clientCasserverEnabled = oauth2clientCasserverEnabled;
    }
    public boolean isOauth2clientCasserverEnabled() {
        return oauth2clientCasserverEnabled;
    }

    public void setOauth2clientIdswiseduEnabled(boolean oauth2clientIdswiseduEnabled) {
        this.oauth2clientIdswiseduEnabled = oauth2clientIdswiseduEnabled;
    }
    public boolean isOauth2clientIdswiseduEnabled() {
        return oauth2clientIdswiseduEnabled;
    }

    public void setFederationQqEnabled(boolean federationQqEnabled) {
        this.federationQqEnabled = federationQqEnabled;
    }
    public boolean isFederationQqEnabled() {
        return federationQqEnabled;
    }

    public void setFederationOpenweixinEnabled(boolean federationOpenweixinEnabled) {
        this.federationOpenweixinEnabled = federationOpenweixinEnabled;
    }
    public boolean isFederationOpenweixinEnabled() {
        return federationOpenweixinEnabled;
    }

    public void setFederationWorkweixinEnabled(boolean federationWorkweixinEnabled) {
        this.federationWorkweixinEnabled = federationWorkweixinEnabled;
    }
    public boolean isFederationWorkweixinEnabled() {
        return federationWorkweixinEnabled;
    }

    public void setFederationAlipayEnabled(boolean federationAlipayEnabled) {
        this.federationAlipayEnabled = federationAlipayEnabled;
    }
    public boolean isFederationAlipayEnabled() {
        return federationAlipayEnabled;
    }

    public void setFederationDingtalkEnabled(boolean federationDingtalkEnabled) {
        this.federationDingtalkEnabled = federationDingtalkEnabled;
    }

    public boolean isFederationDingtalkEnabled() {
        return federationDingtalkEnabled;
    }

    /**
     * Each authentication setter only stores its value, so enabling one method leaves the others
     * unchanged.
     */
    public void setAuthenticationFaceEnabled(boolean authenticationFaceEnabled) {
        this.authenticationFaceEnabled = authenticationFaceEnabled;
    }
    public boolean isAuthenticationFaceEnabled() {
        return authenticationFaceEnabled;
    }

    public void setAuthenticationQrCodeEnabled(boolean authenticationQrCodeEnabled) {
        this.authenticationQrCodeEnabled = authenticationQrCodeEnabled;
    }
    public boolean isAuthenticationQrCodeEnabled() {
        return authenticationQrCodeEnabled;
    }

    public void setAuthenticationSmsCodeEnabled(boolean authenticationSmsCodeEnabled) {
        this.authenticationSmsCodeEnabled = authenticationSmsCodeEnabled;
    }
    public boolean isAuthenticationSmsCodeEnabled() {
        return authenticationSmsCodeEnabled;
    }

    public void setAuthenticationOperateMobileEnabled(boolean authenticationOperateMobileEnabled) {
        this.authenticationOperateMobileEnabled = authenticationOperateMobileEnabled;
    }
    public boolean isAuthenticationOperateMobileEnabled() {
        return authenticationOperateMobileEnabled;
    }

    public void setAuthenticationOpenweixinBindMobileEnabled(boolean authenticationOpenweixinBindMobileEnabled) {
        this.authenticationOpenweixinBindMobileEnabled = authenticationOpenweixinBindMobileEnabled;
    }
    public boolean isAuthenticationOpenweixinBindMobileEnabled() {
        return authenticationOpenweixinBindMobileEnabled;
    }

    public void setAuthenticationMobileEnabled(boolean authenticationMobileEnabled) {
        this.authenticationMobileEnabled = authenticationMobileEnabled;
    }
    public boolean isAuthenticationMobileEnabled() {
        return authenticationMobileEnabled;
    }

    public void setAuthenticationEmailAddressEnabled(boolean authenticationEmailAddressEnabled) {
        this.authenticationEmailAddressEnabled = authenticationEmailAddressEnabled;
    }
    public boolean isAuthenticationEmailAddressEnabled() {
        return authenticationEmailAddressEnabled;
    }

    public void setAuthenticationIdentityNoEnabled(boolean authenticationIdentityNoEnabled) {
        this.authenticationIdentityNoEnabled = authenticationIdentityNoEnabled;
    }
    public boolean isAuthenticationIdentityNoEnabled() {
        return authenticationIdentityNoEnabled;
    }

    public void setAuthenticationBiometricsEnabled(boolean authenticationBiometricsEnabled) {
        this.authenticationBiometricsEnabled = authenticationBiometricsEnabled;
    }
    public boolean isAuthenticationBiometricsEnabled() {
        return authenticationBiometricsEnabled;
    }

    /**
     * The true default applies to objects built with new. Java deserialization does not run field
     * initializers of a Serializable class, so reading back a serialized form that lacks this
     * field leaves it false.
     */
    private boolean authenticationAccountNameEnabled = true;
    /**
     * Starts false like the other primitive switches; its accessors below use the IDLogin
     * spelling.
     */
    private boolean huaweiIDLoginEnabled;

    /**
     * The deprecated text settings start null and stay null until their setters are called, so
     * callers of their getters must handle null.
     */
    @Deprecated
    private String configInputmessage;
    @Deprecated
    private String configNoticeContent;
    @Deprecated
    private String configPasswordInputMessage;
    /**
     * These two deprecated checks start false and have no matching non-deprecated replacement in
     * this class.
     */
    @Deprecated
    private boolean userCompletedCheckEnabled;
    @Deprecated
    private boolean userPasswordDetectEnabled;

    public void setAuthenticationAccountNameEnabled(boolean authenticationAccountNameEnabled) {
        this.authenticationAccountNameEnabled = authenticationAccountNameEnabled;
    }

    public boolean isAuthenticationAccountNameEnabled() {
        return authenticationAccountNameEnabled;
    }

    public void setHuaweiIDLoginEnabled(boolean huaweiIDLoginEnabled) {
        this.huaweiIDLoginEnabled = huaweiIDLoginEnabled;
    }

    public boolean isHuaweiIDLoginEnabled() {
        return huaweiIDLoginEnabled;
    }

    /**
     * Deprecated accessors still read and write their fields normally; the annotation only makes
     * callers get compiler warnings.
     */
    @Deprecated
    public void setConfigInputmessage(String configInputmessage) {
        this.configInputmessage = configInputmessage;
    }
    @Deprecated
    public String getConfigInputmessage() {
        return configInputmessage;
    }


    @Deprecated
    public void setConfigNoticeContent(String configNoticeContent) {
        this.configNoticeContent = configNoticeContent;
    }
    @Deprecated
    public String getConfigNoticeContent() {
        return configNoticeContent;
    }

    @Deprecated
    public void setConfigPasswordInputMessage(String configPasswordInputMessage) {
        this.configPasswordInputMessage = configPasswordInputMessage;
    }
    @Deprecated
    public String getConfigPasswordInputMessage() {
        return configPasswordInputMessage;
    }

    @Deprecated
    public void setUserCompletedCheckEnabled(boolean userCompletedCheckEnabled) {
        this.userCompletedCheckEnabled = userCompletedCheckEnabled;
    }
    @Deprecated
    public boolean isUserCompletedCheckEnabled() {
        return userCompletedCheckEnabled;
    }

    @Deprecated
    public void setUserPasswordDetectEnabled(boolean userPasswordDetectEnabled) {
        this.userPasswordDetectEnabled = userPasswordDetectEnabled;
    }
    @Deprecated
    public boolean isUserPasswordDetectEnabled() {
        return userPasswordDetectEnabled;
    }

    /**
     * Starts true, so active-user stays on unless it is set off. The same deserialization rule as
     * for account-name login applies to this initializer.
     */
    @Deprecated
    private boolean activeUserEnabled = true;
    @Deprecated
    public void setActiveUserEnabled(boolean activeUserEnabled) {
        this.activeUserEnabled = activeUserEnabled;
    }
    @Deprecated
    public boolean isActiveUserEnabled() {
        return activeUserEnabled;
    }

    /**
     * Also defaults to true and behaves as activeUserEnabled does when created or deserialized.
     */
    @Deprecated
    private boolean forgotPasswordEnabled = true;
    @Deprecated
    public void setForgotPasswordEnabled(boolean forgotPasswordEnabled) {
        this.forgotPasswordEnabled = forgotPasswordEnabled;
    }
    @Deprecated
    public boolean isForgotPasswordEnabled() {
        return forgotPasswordEnabled;
    }

    /**
     * The explicit false matches the default a primitive boolean would get anyway.
     */
    @Deprecated
    private boolean temporaryEnabled = false;
    /**
     * Stays null until set; setting temporaryEnabled to true does not fill it in.
     */
    @Deprecated
    private String temporaryUrl;
    @Deprecated
    public void setTemporaryEnabled(boolean temporaryEnabled) {
        this.temporaryEnabled = temporaryEnabled;
    }
    @Deprecated
    public boolean isTemporaryEnabled() {
        return temporaryEnabled;
    }
    /**
     * Stored as given, with no format check and nothing tying it to temporaryEnabled.
     */
    @Deprecated
    public void setTemporaryUrl(String temporaryUrl) {
        this.temporaryUrl = temporaryUrl;
    }
    @Deprecated
    public String getTemporaryUrl() {
        return temporaryUrl;
    }

}
