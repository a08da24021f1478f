package com.mirario.insititute.token.server.config.domain.entity.cas.sa;

import java.io.Serializable;

/**
 * cas登录页面配置信息实体
 * 
 *
 */
public class LoginPageConfig implements Serializable {

    
    public static final String CASSERVER_CONFIG_SCHEMECOLOR = "casServer.config.schemeColor";	//cas服务配置，主题色 
    public static final String CASSERVER_CONFIG_CAPTCHASKIPN = "casServer.config.captchaSkipN";	//cas服务配置，登录跳过验证码 
    public static final String CASSERVER_CONFIG_REMEMBERME_TIMETOKILLINSECONDS = "casServer.config.rememberMe.timeToKillInSeconds";	//cas服务配置，记住我时间
    public static final String CASSERVER_CONFIG_LOGOUTRETURNURL = "casServer.config.logoutReturnUrl";	//cas服务配置，登出后返回地址
    public static final String CASSERVER_CONFIG_SUCCESSREDIRECTURL = "casServer.config.successRedirectUrl";	//cas服务配置，登录成功后的重定向地址
    public static final String CASSERVER_CONFIG_LOGOM = "casServer.config.logoM";	//cas服务配置，手机版logo
    public static final String CASSERVER_CONFIG_LOGO = "casServer.config.logo";	//cas服务配置，PC版logo
    public static final String CASSERVER_CONFIG_BGM = "casServer.config.bgM";	//cas服务配置，手机版背景
    public static final String CASSERVER_CONFIG_BG = "casServer.config.bg";	//cas服务配置，PC版背景
    public static final String CASSERVER_CONFIG_WEBFAVICON = "casServer.config.webFavicon";	//cas服务配置，网站收藏图标
    public static final String CASSERVER_CONFIG_WEBTITLE = "casServer.config.webTitle";	//cas服务配置，网页标题
    public static final String CASSERVER_CONFIG_ICONIMAGEURL = "casServer.config.iconImageUrl";     // cas服务配置, 用于显示在登录页面的应用程序图标的网址
    public static final String CASSERVER_CONFIG_SUPERAPPDOWNLOADURL = "casServer.config.superappDownloadUrl";	//cas服务配置，一站式应用下载地址 
    public static final String CASSERVER_CONFIG_FORGOTPASSWORDREDIRECTURL = "casServer.config.forgotPasswordRedirectUrl";	//cas服务配置，忘记密码重定向地址
    public static final String CASSERVER_CONFIG_ACTIVEACCOUNTREDIRECTURL = "casServer.config.activeAccountRedirectUrl";	//cas服务配置，激活用户重定向地址
    public static final String CASSERVER_CONFIG_COPYRIGHTCONTENTM = "casServer.config.copyrightContentM";	//cas服务配置，手机端版权内容 
    public static final String CASSERVER_CONFIG_COPYRIGHTCONTENT = "casServer.config.copyrightContent";	//cas服务配置，PC端版权内容 
    
    
    /**
     * Four numbered name and URL pairs. The key with index N in Name and the key with index N in
     * Url map to configCustomEntryLinkNName and configCustomEntryLinkNUrl, so adding a fifth pair
     * needs a new pair of constants, fields and accessors.
     */
    public static final String TOKENSERVER_CONFIG_CUSTOMENTRYLINK1NAME = "tokenServer.config.customEntryLink1Name";	//统一认证中心配置，自定义入口名称1
    public static final String TOKENSERVER_CONFIG_CUSTOMENTRYLINK1URL = "tokenServer.config.customEntryLink1Url";	//统一认证中心配置，自定义入口地址1
    public static final String TOKENSERVER_CONFIG_CUSTOMENTRYLINK2NAME = "tokenServer.config.customEntryLink2Name";	//统一认证中心配置，自定义入口名称2
    public static final String TOKENSERVER_CONFIG_CUSTOMENTRYLINK2URL = "tokenServer.config.customEntryLink2Url";	//统一认证中心配置，自定义入口地址2
    public static final String TOKENSERVER_CONFIG_CUSTOMENTRYLINK3NAME = "tokenServer.config.customEntryLink3Name";	//统一认证中心配置，自定义入口名称3
    public static final String TOKENSERVER_CONFIG_CUSTOMENTRYLINK3URL = "tokenServer.config.customEntryLink3Url";	//统一认证中心配置，自定义入口地址3
    public static final String TOKENSERVER_CONFIG_CUSTOMENTRYLINK4NAME = "tokenServer.config.customEntryLink4Name";	//统一认证中心配置，自定义入口名称4
    public static final String TOKENSERVER_CONFIG_CUSTOMENTRYLINK4URL = "tokenServer.config.customEntryLink4Url";	//统一认证中心配置，自定义入口地址4
    
    
    /**
     * The input-message keys map to configInputmessage and configPasswordInputMessage, though the
     * field names differ in case from the key text.
     */
    public static final String CASSERVER_CONFIG_INPUTMESSAGE = "casServer.config.inputMessage";	//cas服务配置，用户录入框提示消息
    public static final String CASSERVER_CONFIG_PASSWORDINPUTMESSAGE = "casServer.config.passwordInputMessage";	//cas服务配置，密码录入框提示消息
    /**
     * These two keys leave out the config. segment (casServer.userCompleted... and
     * casServer.userPasswordDetect...), so any code that builds keys from the casServer.config.
     * prefix will not produce them.
     */
    public static final String CASSERVER_USERCOMPLETED_CHECK_ENABLED = "casServer.userCompleted.check.enabled";	//用户信息完整度检查是否开启
    public static final String CASSERVER_USERPASSWORD_DETECT_ENABLED = "casServer.userPasswordDetect.enabled";	//用户密码强度检测是否开启
    /**
     * Maps to configNoticeContent, a free-text string that has no default and stays null until it
     * is set.
     */
    public static final String TOKENSERVER_CONFIG_NOTICECONTENT = "tokenServer.config.noticeContent";	//统一认证中心配置，公告通知内容

    /**
     * The enabled, temporary, notice, exception and encrypt keys in this group map to fields
     * declared lower in the class, each with an explicit initial value.
     */
    public static final String TOKENSERVER_CONFIG_ACTIVEUSER_ENABLED = "tokenServer.config.activeUser.enabled";	//用户激活是否开启
    public static final String TOKENSERVER_CONFIG_FORGOTPASSWORD_ENABLED = "tokenServer.config.forgotPassword.enabled";	//忘记密码是否开启
    public static final String TOKENSERVER_CONFIG_TEMPORARY_ENABLED = "tokenServer.config.temporary.enabled";	//临时功能是否开启
    public static final String TOKENSERVER_CONFIG_TEMPORARY_URL = "tokenServer.config.temporary.url";	//临时功能地址
    /**
     * A single, unnumbered entry name that is separate from the four numbered custom-entry pairs
     * above.
     */
    public static final String TOKENSERVER_CONFIG_CUSTOMENTRYNAME = "tokenServer.config.customEntryName";	//统一认证中心配置，自定义入口名称
    /**
     * Quick-entry links come in three pairs, one fewer than the custom-entry links, and follow the
     * same index pairing of Name to Url.
     */
    public static final String TOKENSERVER_CONFIG_QUICKENTRYLINK1NAME = "tokenServer.config.quickEntryLink1Name";	//统一认证中心配置，快捷操作入口名称1
    public static final String TOKENSERVER_CONFIG_QUICKENTRYLINK1URL = "tokenServer.config.quickEntryLink1Url";	//统一认证中心配置，快捷操作入口地址1
    public static final String TOKENSERVER_CONFIG_QUICKENTRYLINK2NAME = "tokenServer.config.quickEntryLink2Name";	//统一认证中心配置，快捷操作入口名称2
    public static final String TOKENSERVER_CONFIG_QUICKENTRYLINK2URL = "tokenServer.config.quickEntryLink2Url";	//统一认证中心配置，快捷操作入口地址2
    public static final String TOKENSERVER_CONFIG_QUICKENTRYLINK3NAME = "tokenServer.config.quickEntryLink3Name";	//统一认证中心配置，快捷操作入口名称3
    public static final String TOKENSERVER_CONFIG_QUICKENTRYLINK3URL = "tokenServer.config.quickEntryLink3Url";	//统一认证中心配置，快捷操作入口地址3
    public static final String TOKENSERVER_CONFIG_NOTICEACTIVEACCOUNT = "tokenServer.config.noticeActiveAccount";	//统一认证中心配置，激活用户提示内容
    public static final String TOKENSERVER_CONFIG_THROWNONACTIVTEDEXCEPTION = "tokenServer.config.throwNonActivtedException";	//是否抛出NonActivtedException异常
    public static final String TOKENSERVER_CONFIG_ENCRYPT_ENABLED = "tokenServer.config.encryptEnabled";	//是否开启加密
	
	
	/**
	 * Pinned so serialized instances stay compatible across recompiles; changing it makes streams
	 * written with the old value fail to deserialize with InvalidClassException. All instance
	 * fields are String or boolean, so default serialization covers the whole object, while the
	 * static key constants are not written.
	 */
	private static final long serialVersionUID = -4890915259571434071L;
	
	/**
	 * Each String field starts as null, so a getter called before its setter returns null and
	 * callers must handle that. An empty string is stored as given and stays distinct from null.
	 */
	private String configCustomEntryLink1Name;
	private String configCustomEntryLink1Url;
	private String configCustomEntryLink2Name;
	private String configCustomEntryLink2Url;
	private String configCustomEntryLink3Name;
	private String configCustomEntryLink3Url;
	private String configCustomEntryLink4Name;
	private String configCustomEntryLink4Url;
	private String configCustomEntryName;
	private String configQuickEntryLink1Name;
	private String configQuickEntryLink1Url;
	private String configQuickEntryLink2Name;
	private String configQuickEntryLink2Url;
	private String configQuickEntryLink3Name;
	private String configQuickEntryLink3Url;
	/**
	 * The lowercase m makes the JavaBeans property name configInputmessage, unlike
	 * configPasswordInputMessage. Anything that binds by property name must use that exact case.
	 */
	private String configInputmessage;
	private String configNoticeContent;
	private String configPasswordInputMessage;
	/**
	 * These two flags have no initializer, so they default to false and the checks they gate start
	 * off until set true.
	 */
	private boolean userCompletedCheckEnabled;
	private boolean userPasswordDetectEnabled;

	/**
	 * Setters assign the reference directly, with no trimming, null check or URL validation, and
	 * getters return the same reference.
	 */
	public void setConfigCustomEntryLink1Name(String configCustomEntryLink1Name) {
		this.configCustomEntryLink1Name = configCustomEntryLink1Name;
	}
	public String getConfigCustomEntryLink1Name() {
		return this.configCustomEntryLink1Name;
	}
	public void setConfigCustomEntryLink1Url(String configCustomEntryLink1Url) {
		this.configCustomEntryLink1Url = configCustomEntryLink1Url;
	}
	public String getConfigCustomEntryLink1Url() {
		return this.configCustomEntryLink1Url;
	}
	public void setConfigCustomEntryLink2Name(String configCustomEntryLink2Name) {
		this.configCustomEntryLink2Name = configCustomEntryLink2Name;
	}
	public String getConfigCustomEntryLink2Name() {
		return this.configCustomEntryLink2Name;
	}
	public void setConfigCustomEntryLink2Url(String configCustomEntryLink2Url) {
		this.configCustomEntryLink2Url = configCustomEntryLink2Url;
	}
	public String getConfigCustomEntryLink2Url() {
		return this.configCustomEntryLink2Url;
	}
	public void setConfigCustomEntryLink3Name(String configCustomEntryLink3Name) {
		this.configCustomEntryLink3Name = configCustomEntryLink3Name;
	}
	public String getConfigCustomEntryLink3Name() {
		return this.configCustomEntryLink3Name;
	}
	public void setConfigCustomEntryLink3Url(String configCustomEntryLink3Url) {
		this.configCustomEntryLink3Url = configCustomEntryLink3Url;
	}
	public String getConfigCustomEntryLink3Url() {
		return this.configCustomEntryLink3Url;
	}
	public void setConfigCustomEntryLink4Name(String configCustomEntryLink4Name) {
		this.configCustomEntryLink4Name = configCustomEntryLink4Name;
	}
	public String getConfigCustomEntryLink4Name() {
		return this.configCustomEntryLink4Name;
	}
	public void setConfigCustomEntryLink4Url(String configCustomEntryLink4Url) {
		this.configCustomEntryLink4Url = configCustomEntryLink4Url;
	}
	public String getConfigCustomEntryLink4Url() {
		return this.configCustomEntryLink4Url;
	}
	/**
	 * Stands alone beside the numbered custom-entry pairs and has a single setter and getter.
	 */
	public void setConfigCustomEntryName(String configCustomEntryName) {
		this.configCustomEntryName = configCustomEntryName;
	}
	public String getConfigCustomEntryName() {
		return this.configCustomEntryName;
	}
	public void setConfigQuickEntryLink1Name(String configQuickEntryLink1Name) {
		this.configQuickEntryLink1Name = configQuickEntryLink1Name;
	}
	public String getConfigQuickEntryLink1Name() {
		return this.configQuickEntryLink1Name;
	}
	public void setConfigQuickEntryLink1Url(String configQuickEntryLink1Url) {
		this.configQuickEntryLink1Url = configQuickEntryLink1Url;
	}
	public String getConfigQuickEntryLink1Url() {
		return this.configQuickEntryLink1Url;
	}
	public void setConfigQuickEntryLink2Name(String configQuickEntryLink2Name) {
		this.configQuickEntryLink2Name = configQuickEntryLink2Name;
	}
	public String getConfigQuickEntryLink2Name() {
		return this.configQuickEntryLink2Name;
	}
	public void setConfigQuickEntryLink2Url(String configQuickEntryLink2Url) {
		this.configQuickEntryLink2Url = configQuickEntryLink2Url;
	}
	public String getConfigQuickEntryLink2Url() {
		return this.configQuickEntryLink2Url;
	}
	public void setConfigQuickEntryLink3Name(String configQuickEntryLink3Name) {
		this.configQuickEntryLink3Name = configQuickEntryLink3Name;
	}
	public String getConfigQuickEntryLink3Name() {
		return this.configQuickEntryLink3Name;
	}
	public void setConfigQuickEntryLink3Url(String configQuickEntryLink3Url) {
		this.configQuickEntryLink3Url = configQuickEntryLink3Url;
	}
	public String getConfigQuickEntryLink3Url() {
		return this.configQuickEntryLink3Url;
	}
	public void setConfigInputmessage(String configInputmessage) {
		this.configInputmessage = configInputmessage;
	}
	public String getConfigInputmessage() {
		return this.configInputmessage;
	}
	public void setConfigNoticeContent(String configNoticeContent) {
		this.configNoticeContent = configNoticeContent;
	}
	public String getConfigNoticeContent() {
		return this.configNoticeContent;
	}
	public void setConfigPasswordInputMessage(String configPasswordInputMessage) {
		this.configPasswordInputMessage = configPasswordInputMessage;
	}
	public String getConfigPasswordInputMessage() {
		return this.configPasswordInputMessage;
	}
	/**
	 * Boolean accessors use the is prefix, so bean introspection exposes the property as
	 * userCompletedCheckEnabled. The same holds for every boolean below.
	 */
	public void setUserCompletedCheckEnabled(boolean userCompletedCheckEnabled) {
		this.userCompletedCheckEnabled = userCompletedCheckEnabled;
	}
	public boolean isUserCompletedCheckEnabled() {
		return this.userCompletedCheckEnabled;
	}
	public void setUserPasswordDetectEnabled(boolean userPasswordDetectEnabled) {
		this.userPasswordDetectEnabled = userPasswordDetectEnabled;
	}
	public boolean isUserPasswordDetectEnabled() {
		return this.userPasswordDetectEnabled;
	}
	/**
	 * Starts as true, so a freshly built instance reports activation as enabled unless
	 * setActiveUserEnabled(false) is called. The opposite holds for the flags declared without an
	 * initializer.
	 */
	private boolean activeUserEnabled = true;
	public void setActiveUserEnabled(boolean activeUserEnabled) {
		this.activeUserEnabled = activeUserEnabled;
	}
	public boolean isActiveUserEnabled() {
		return this.activeUserEnabled;
	}
	/**
	 * Also starts as true. Leaving it unset keeps the forgot-password flag on, which differs from
	 * userCompletedCheckEnabled and userPasswordDetectEnabled, which start false.
	 */
	private boolean forgotPasswordEnabled = true;
	public void setForgotPasswordEnabled(boolean forgotPasswordEnabled) {
		this.forgotPasswordEnabled = forgotPasswordEnabled;
	}
	public boolean isForgotPasswordEnabled() {
		return this.forgotPasswordEnabled;
	}
	/**
	 * The explicit false matches the Java default. temporaryUrl keeps its own null default, and no
	 * code in this class ties the two together, so either can be set without the other.
	 */
	private boolean temporaryEnabled = false;
	private String temporaryUrl;
	/**
	 * Holds the value for the noticeActiveAccount key; as a String it is null until set.
	 */
	private String configNoticeActiveAccount;
	public void setTemporaryEnabled(boolean temporaryEnabled) {
		this.temporaryEnabled = temporaryEnabled;
	}
	public boolean isTemporaryEnabled() {
		return this.temporaryEnabled;
	}
	public void setTemporaryUrl(String temporaryUrl) {
		this.temporaryUrl = temporaryUrl;
	}
	public String getTemporaryUrl() {
		return this.temporaryUrl;
	}
	public void setConfigNoticeActiveAccount(String configNoticeActiveAccount) {
		this.configNoticeActiveAccount = configNoticeActiveAccount;
	}
	public String getConfigNoticeActiveAccount() {
		return this.configNoticeActiveAccount;
	}
	/**
	 * Starts as false. The constant, key text, field and accessors all share this exact spelling,
	 * so a search under a differently spelled name finds nothing.
	 */
	private boolean throwNonActivtedException = false;
	public void setThrowNonActivtedException(boolean throwNonActivtedException) {
		this.throwNonActivtedException = throwNonActivtedException;
	}
	public boolean isThrowNonActivtedException() {
		return this.throwNonActivtedException;
	}
	/**
	 * Starts as false, so an instance reports encryption as off until setEncryptEnabled(true) is
	 * called.
	 */
	private boolean encryptEnabled = false;
	public void setEncryptEnabled(boolean encryptEnabled) {
		this.encryptEnabled = encryptEnabled;
	}
	public boolean isEncryptEnabled() {
		return this.encryptEnabled;
	}
}
