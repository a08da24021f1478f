/*
 * Pulls key/value settings from a remote CAS SA API source and forces licence-gated switches to
 * "false" when the licence does not grant their function. The values are then exposed in two ways.
 * load keeps a shared map of entity Config objects, which is filled at startup and refreshed on a
 * fixed delay, and getConfigs hands that map to callers. loginConfigs fetches again on each call
 * and folds the values into a LoginConfig made of priority, login-mode and login-page parts, then
 * applies overrides and default prompts. Both paths pass every remote value through
 * licensedConfigValue, which reads the static key-to-licence-function table.
 */
package com.mirario.insititute.token.server.config.domain.service;

import com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config;
import com.mirario.insititute.token.server.config.domain.entity.cas.sa.LoginConfig;
import com.mirario.insititute.token.server.config.domain.entity.cas.sa.LoginModeConfig;
import com.mirario.insititute.token.server.config.domain.entity.cas.sa.LoginPageConfig;
import com.mirario.insititute.token.server.config.domain.entity.cas.sa.PriorityLoginConfig;
import com.mirario.insititute.token.server.config.domain.remote.cas.sa.CasServerSaApiConfigRemote;
import com.mirario.insititute.token.server.core.env.EnvConfig;
import com.mirario.insititute.token.server.core.version.VersionInfo;
import com.mirario.institute.license.constants.LicenseConstant;
import com.mirario.institute.license.exception.AuthFailException;
import com.mirario.institute.license.service.LicenseControl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Meets ConfigRetriever through getConfigs alone; loginConfigs is a separate entry point that
 * neither reads nor writes the cached map.
 */
public class CasServerSaApiConfigService implements ConfigRetriever {
    private static final Logger log = LoggerFactory.getLogger(CasServerSaApiConfigService.class);
    /**
     * Maps a config key to the licence function id that gates it, and keys absent from this table
     * are never altered. Several keys share one id, so if A-02-05 is switched off, all ten
     * federation switches below come back as "false". The table is filled only in the static block
     * and only read afterwards.
     */
    private static final Map<String, String> mapConfig2LicenseSwitch = new HashMap<>();
    /**
     * Bound from token-server.authentication.account.enabled, default true. When false,
     * loginConfigs turns off account-name, mobile, email and identity-number login after the loop,
     * whatever the remote value or the licence says.
     */
    @Value("${token-server.authentication.account.enabled:true}")
	private boolean authenticationAccountEnabled;
    
    static {
        mapConfig2LicenseSwitch.put("login.federation.qq.enabled", "A-02-05");
        mapConfig2LicenseSwitch.put("login.federation.openweixin.enabled", "A-02-05");
        mapConfig2LicenseSwitch.put("login.federation.workweixin.enabled", "A-02-05");
        mapConfig2LicenseSwitch.put("login.federation.alipay.enabled", "A-02-05");
        mapConfig2LicenseSwitch.put("login.federation.dingtalk.enabled", "A-02-05");

        // These mobile variants are the keys the if-chain in loginConfigs reads. The
        // login.federation.* keys above act there only as vetoes after the loop.
        mapConfig2LicenseSwitch.put("tokenServer.federation.qqmobile.enabled", "A-02-05");
        mapConfig2LicenseSwitch.put("tokenServer.federation.openweixinmobile.enabled", "A-02-05");
        mapConfig2LicenseSwitch.put("tokenServer.federation.workweixinmobile.enabled", "A-02-05");
        mapConfig2LicenseSwitch.put("tokenServer.federation.alipaymobile.enabled", "A-02-05");
        mapConfig2LicenseSwitch.put("tokenServer.federation.dingtalkmobile.enabled", "A-02-05");

        // The four account-style modes share A-02-01, so they are licensed together. They are also
        // the four modes that authenticationAccountEnabled switches off.
        mapConfig2LicenseSwitch.put("casServer.authentication.accountName.enabled", "A-02-01");
        mapConfig2LicenseSwitch.put("casServer.authentication.mobile.enabled", "A-02-01");
        mapConfig2LicenseSwitch.put("casServer.authentication.emailAddress.enabled", "A-02-01");
        mapConfig2LicenseSwitch.put("casServer.authentication.identityNo.enabled", "A-02-01");
        mapConfig2LicenseSwitch.put("casServer.authentication.smsCode.enabled", "A-02-02");
        mapConfig2LicenseSwitch.put("casServer.authentication.qrCode.enabled", "A-02-03");
        mapConfig2LicenseSwitch.put("casServer.authentication.face.enabled", "A-02-06");
        // Mapped to null, so the key is listed but the blank-id check in licensedConfigValue skips
        // it and its remote value passes through unchanged.
        mapConfig2LicenseSwitch.put("casServer.authentication.openweixinBindMobile.enabled", null);
        mapConfig2LicenseSwitch.put("casServer.authentication.operateMobile.enabled", "A-02-04");
        
        // The same id also gates tokenServer.config.mfaEnabled below, so one licence switch
        // governs both MFA keys.
        mapConfig2LicenseSwitch.put("casServer.config.mfaEnabled", "A-03-04");
        mapConfig2LicenseSwitch.put("casServer.config.secEnabled", "A-03-05");
        mapConfig2LicenseSwitch.put("casServer.userCompleted.check.enabled", "A-03-03");
        mapConfig2LicenseSwitch.put("casServer.userPasswordDetect.enabled", "A-03-02");

        mapConfig2LicenseSwitch.put("tokenServer.config.mfaEnabled", "A-03-04");
    }
	
	/**
	 * Source of the raw key/value list. Both load and loginConfigs call its load method, so every
	 * loginConfigs call is a separate remote fetch.
	 */
	@Autowired
	private CasServerSaApiConfigRemote casServerSaApiConfigRemote;

    /**
     * Cache filled by load and returned as-is by getConfigs. As a ConcurrentHashMap it can be read
     * while a scheduled reload writes to it, so a reader during a reload may see some keys with
     * new values and others still old. Entries are only added or replaced, never removed, so a key
     * the remote stops returning keeps its last value.
     */
    private Map<String, com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config> configs = new ConcurrentHashMap<>();
	
	@Scheduled(initialDelayString = "${cas-server-sa-api.config.schedule.startDelay:20000}", fixedDelayString = "${cas-server-sa-api.config.schedule.repeatInterval:60000}")
	@PostConstruct
	public void load() {
		log.debug("Loading configs from [{}]", casServerSaApiConfigRemote);

        // A null list leaves the cache untouched, so the earlier values stay in force until a
        // later run returns a list.
        List<com.mirario.insititute.token.server.config.domain.remote.cas.sa.Config> remoteConfigs = casServerSaApiConfigRemote.load();

        if (remoteConfigs != null) {
            for (com.mirario.insititute.token.server.config.domain.remote.cas.sa.Config remoteConfig : remoteConfigs) {

                String configKey = remoteConfig.getConfigKey();
                String configValue = remoteConfig.getConfigValue();

                // The licence filter runs before caching, so a gated key whose function is off is
                // stored as "false" instead of the remote value.
                configValue = licensedConfigValue(configKey, configValue);

                // A new entity Config is built for each key instead of keeping the remote object,
                // and it replaces any earlier entry under that key. If the list holds a key twice,
                // the later one wins.
                Config config = new Config();
                config.setConfigKey(configKey);
                config.setConfigValue(configValue);

                configs.put(configKey, config);
            }
        }

		// The count covers the whole map, including keys kept from earlier loads, not just this
		// batch.
		log.info("Loaded [{}] config(s) from [{}].", configs.size(), casServerSaApiConfigRemote);
	}

    /**
     * The value a config key may have under the licence: a key the licence gates reads "false"
     * when its function is not licensed (or the licence check fails), else the remote value.
     */
    static String licensedConfigValue(String configKey, String configValue) {
        // An ungated key returns its remote value unchanged, even when that value is null.
        if(mapConfig2LicenseSwitch.containsKey(configKey)) {
            String licenseFuncId = mapConfig2LicenseSwitch.get(configKey);
            // A null or blank id, as for openweixinBindMobile, means no licence check is made.
            if(StringUtils.isNotBlank(licenseFuncId)) {
            	// An id missing from funcMap gives null here, and the value is left as it is, so
            	// only a known function that is switched off changes anything.
            	final LicenseConstant.Func func = (LicenseConstant.Func) LicenseConstant.funcMap.get(licenseFuncId);
                if(func != null) {
                    // 如果授权码不授权该功能，则强制设置该配置项为false
                    try {
                        // This path can only lower a value to "false" and never turns a remote
                        // "false" into "true". Example: smsCode.enabled arrives as "true" and
                        // A-02-02 is not switched on, so "false" is returned.
                        boolean isSwitchOn = LicenseControl.switchFunc(func);
                        if(!isSwitchOn) {
                            log.warn("不支持{}", func.getFuncName());
                            configValue = "false";
                        }
                    } catch (AuthFailException e) {
                        log.warn("不支持{}，{}", func.getFuncName(), e.getMessage());
                        configValue = "false";
                    }
                }
            }
        }
        return configValue;
    }

    /**
     * Fetches from the remote again and builds a fresh LoginConfig on every call. It does not read
     * the cached map; the license switch mapping is applied to these values as in load.
     */
    @PostConstruct
    public LoginConfig loginConfigs() {

        log.debug("Loading configs from [{}]", casServerSaApiConfigRemote);

        // Version and environment info are set before the fetch, so they are present even when the
        // remote returns null. In that case the priority, mode and page parts are never attached
        // to the result.
        LoginConfig loginConfig = new LoginConfig();

        // #version
        loginConfig.setVersionInfo(VersionInfo.versionInfo());
        loginConfig.setEnvConfig(EnvConfig.envConfig());

        List<com.mirario.insititute.token.server.config.domain.remote.cas.sa.Config> remoteConfigs = casServerSaApiConfigRemote.load();

        if (remoteConfigs != null) {

            // 映射便于获取授权配置项信息
            Map<String, com.mirario.insititute.token.server.config.domain.remote.cas.sa.Config> mapConfigs = new HashMap<>();

            // 认证方式优先级
            PriorityLoginConfig priorityLoginConfig = new PriorityLoginConfig();
            // 可使用的登录方式
            LoginModeConfig loginModeConfig = new LoginModeConfig();
            // 登录页面功能参数
            LoginPageConfig loginPageConfig = new LoginPageConfig();

            for (com.mirario.insititute.token.server.config.domain.remote.cas.sa.Config remoteConfig : remoteConfigs) {

                String configKey = remoteConfig.getConfigKey();
                // Writes the licensed value back into the remote object itself. Every later
                // getConfigValue read in this pass, and every lookup through mapConfigs, therefore
                // sees the filtered value.
                remoteConfig.setConfigValue(licensedConfigValue(configKey, remoteConfig.getConfigValue()));

                mapConfigs.put(configKey, remoteConfig);

                // #登录方式优先级
                // 整个登录方式优先级
                if ("casServer.priority.pc.way".equals(configKey)) {
                    // Priority values are kept as raw strings. None of the priority keys is in the
                    // licence table, so they pass through exactly as the remote gives them.
                    priorityLoginConfig.setPriorityPcWay(remoteConfig.getConfigValue());
                    continue;
                }
                if ("casServer.priority.app.way".equals(configKey)) {
                    priorityLoginConfig.setPriorityAppWay(remoteConfig.getConfigValue());
                    continue;
                }
                if ("casServer.priority.applet.way".equals(configKey)) {
                    priorityLoginConfig.setPriorityAppletWay(remoteConfig.getConfigValue());
                    continue;
                }

                // #授权登录方式
                if ("tokenServer.oauth2client.casserver.enabled".equals(configKey)) {
                    // Boolean.valueOf yields true only for "true" in any letter case; null, blank
                    // or any other text gives false. A licence-forced "false" and a missing value
                    // both therefore disable the mode.
                    loginModeConfig.setOauth2clientCasserverEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("tokenServer.oauth2client.idswisedu.enabled".equals(configKey)) {
                    loginModeConfig.setOauth2clientIdswiseduEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                // 第三方授权登录方式
                if ("tokenServer.federation.qqmobile.enabled".equals(configKey)) {
                    loginModeConfig.setFederationQqEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("tokenServer.federation.openweixinmobile.enabled".equals(configKey)) {
                    loginModeConfig.setFederationOpenweixinEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("tokenServer.federation.workweixinmobile.enabled".equals(configKey)) {
                    loginModeConfig.setFederationWorkweixinEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("tokenServer.federation.alipaymobile.enabled".equals(configKey)) {
                    loginModeConfig.setFederationAlipayEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("tokenServer.federation.dingtalkmobile.enabled".equals(configKey)) {
                    loginModeConfig.setFederationDingtalkEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                // #认证登录方式
                if ("casServer.authentication.face.enabled".equals(configKey)) {
                    loginModeConfig.setAuthenticationFaceEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("casServer.authentication.qrCode.enabled".equals(configKey)) {
                    loginModeConfig.setAuthenticationQrCodeEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("casServer.authentication.smsCode.enabled".equals(configKey)) {
                    loginModeConfig.setAuthenticationSmsCodeEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("casServer.authentication.operateMobile.enabled".equals(configKey)) {
                    loginModeConfig.setAuthenticationOperateMobileEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("casServer.authentication.openweixinBindMobile.enabled".equals(configKey)) {
                    loginModeConfig.setAuthenticationOpenweixinBindMobileEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("casServer.authentication.mobile.enabled".equals(configKey)) {
                    loginModeConfig.setAuthenticationMobileEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("casServer.authentication.emailAddress.enabled".equals(configKey)) {
                    loginModeConfig.setAuthenticationEmailAddressEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("casServer.authentication.identityNo.enabled".equals(configKey)) {
                    loginModeConfig.setAuthenticationIdentityNoEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                // Biometrics, like the oauth2client and Huawei ID keys, is not in the licence
                // table, so only the remote value decides it.
                if ("casServer.authentication.biometrics.enabled".equals(configKey)) {
                    loginModeConfig.setAuthenticationBiometricsEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("casServer.authentication.accountName.enabled".equals(configKey)) {
                    loginModeConfig.setAuthenticationAccountNameEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                // 华为ID登录
                if ("tokenServer.huaweiid.login.enabled".equals(configKey)) {
                    loginModeConfig.setHuaweiIDLoginEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                // #功能参数
                if ("casServer.config.inputMessage".equals(configKey)) {
                    // Prompt texts go to both the mode and page parts so the two stay in step. The
                    // blank-check defaults after the loop also write both.
                    loginModeConfig.setConfigInputmessage(remoteConfig.getConfigValue());
                    loginPageConfig.setConfigInputmessage(remoteConfig.getConfigValue());
                    continue;
                }
                if ("casServer.config.passwordInputMessage".equals(configKey)) {
                    loginModeConfig.setConfigPasswordInputMessage(remoteConfig.getConfigValue());
                    loginPageConfig.setConfigPasswordInputMessage(remoteConfig.getConfigValue());
                    continue;
                }
                // Gated by A-03-03, so an unlicensed function arrives here as "false" and both
                // parts get false.
                if ("casServer.userCompleted.check.enabled".equals(configKey)) {
                    loginModeConfig.setUserCompletedCheckEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    loginPageConfig.setUserCompletedCheckEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("casServer.userPasswordDetect.enabled".equals(configKey)) {
                    loginModeConfig.setUserPasswordDetectEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    loginPageConfig.setUserPasswordDetectEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("tokenServer.config.noticeContent".equals(configKey)) {
                    loginModeConfig.setConfigNoticeContent(remoteConfig.getConfigValue());
                    loginPageConfig.setConfigNoticeContent(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.activeUser.enabled".equals(configKey)) {
                    loginModeConfig.setActiveUserEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    loginPageConfig.setActiveUserEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("tokenServer.config.forgotPassword.enabled".equals(configKey)) {
                    loginModeConfig.setForgotPasswordEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    loginPageConfig.setForgotPasswordEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("tokenServer.config.temporary.enabled".equals(configKey)) {
                    loginModeConfig.setTemporaryEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    loginPageConfig.setTemporaryEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                if ("tokenServer.config.temporary.url".equals(configKey)) {
                    loginModeConfig.setTemporaryUrl(remoteConfig.getConfigValue());
                    loginPageConfig.setTemporaryUrl(remoteConfig.getConfigValue());
                    continue;
                }
                // #自定义入口配置参数
                if ("tokenServer.config.customEntryLink1Name".equals(configKey)) {
                    loginPageConfig.setConfigCustomEntryLink1Name(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.customEntryLink1Url".equals(configKey)) {
                    loginPageConfig.setConfigCustomEntryLink1Url(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.customEntryLink2Name".equals(configKey)) {
                    loginPageConfig.setConfigCustomEntryLink2Name(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.customEntryLink2Url".equals(configKey)) {
                    loginPageConfig.setConfigCustomEntryLink2Url(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.customEntryLink3Name".equals(configKey)) {
                    loginPageConfig.setConfigCustomEntryLink3Name(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.customEntryLink3Url".equals(configKey)) {
                    loginPageConfig.setConfigCustomEntryLink3Url(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.customEntryLink4Name".equals(configKey)) {
                    loginPageConfig.setConfigCustomEntryLink4Name(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.customEntryLink4Url".equals(configKey)) {
                    loginPageConfig.setConfigCustomEntryLink4Url(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.customEntryName".equals(configKey)) {
                    loginPageConfig.setConfigCustomEntryName(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.quickEntryLink1Name".equals(configKey)) {
                    loginPageConfig.setConfigQuickEntryLink1Name(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.quickEntryLink1Url".equals(configKey)) {
                    loginPageConfig.setConfigQuickEntryLink1Url(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.quickEntryLink2Name".equals(configKey)) {
                    loginPageConfig.setConfigQuickEntryLink2Name(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.quickEntryLink2Url".equals(configKey)) {
                    loginPageConfig.setConfigQuickEntryLink2Url(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.quickEntryLink3Name".equals(configKey)) {
                    loginPageConfig.setConfigQuickEntryLink3Name(remoteConfig.getConfigValue());
                    continue;
                }
                if ("tokenServer.config.quickEntryLink3Url".equals(configKey)) {
                    loginPageConfig.setConfigQuickEntryLink3Url(remoteConfig.getConfigValue());
                    continue;
                }
                // #激活账号提示
                if ("tokenServer.config.noticeActiveAccount".equals(configKey)) {
                    loginPageConfig.setConfigNoticeActiveAccount(remoteConfig.getConfigValue());
                    continue;
                }
                // #激活账号时，是否提示账号已经激活
                if ("tokenServer.config.throwNonActivtedException".equals(configKey)) {
                    loginPageConfig.setThrowNonActivtedException(Boolean.valueOf(remoteConfig.getConfigValue()));
                    continue;
                }
                // 加密开启
                if ("tokenServer.config.encryptEnabled".equals(configKey)) {
                    // Last branch in the chain, so it needs no continue.
                    loginPageConfig.setEncryptEnabled(Boolean.valueOf(remoteConfig.getConfigValue()));
                }
            }

            // The login.federation.* switches can only veto. A mobile federation mode stays on
            // only if its tokenServer key is "true" and its login key is missing or "true".
            // Example: qqmobile "true" with qq "false" disables QQ, while qqmobile "true" with no
            // qq key leaves it enabled.
            if (mapConfigs.containsKey("login.federation.qq.enabled")) {
                com.mirario.insititute.token.server.config.domain.remote.cas.sa.Config config = mapConfigs.get("login.federation.qq.enabled");
                if (config != null && !Boolean.valueOf(config.getConfigValue())) {
                    loginModeConfig.setFederationQqEnabled(false);
                }
            }

            if (mapConfigs.containsKey("login.federation.openweixin.enabled")) {
                com.mirario.insititute.token.server.config.domain.remote.cas.sa.Config config = mapConfigs.get("login.federation.openweixin.enabled");
                if (config != null && !Boolean.valueOf(config.getConfigValue())) {
                    loginModeConfig.setFederationOpenweixinEnabled(false);
                }
            }

            if (mapConfigs.containsKey("login.federation.workweixin.enabled")) {
                com.mirario.insititute.token.server.config.domain.remote.cas.sa.Config config = mapConfigs.get("login.federation.workweixin.enabled");
                if (config != null && !Boolean.valueOf(config.getConfigValue())) {
                    loginModeConfig.setFederationWorkweixinEnabled(false);
                }
            }

            if (mapConfigs.containsKey("login.federation.alipay.enabled")) {
                com.mirario.insititute.token.server.config.domain.remote.cas.sa.Config config = mapConfigs.get("login.federation.alipay.enabled");
                if (config != null && !Boolean.valueOf(config.getConfigValue())) {
                    loginModeConfig.setFederationAlipayEnabled(false);
                }
            }

            if (mapConfigs.containsKey("login.federation.dingtalk.enabled")) {
                com.mirario.insititute.token.server.config.domain.remote.cas.sa.Config config = mapConfigs.get("login.federation.dingtalk.enabled");
                if (config != null && !Boolean.valueOf(config.getConfigValue())) {
                    loginModeConfig.setFederationDingtalkEnabled(false);
                }
            }
            
            // 账号等禁用，配置项自动禁用
            if(!authenticationAccountEnabled) {
				loginModeConfig.setAuthenticationAccountNameEnabled(false);
				loginModeConfig.setAuthenticationMobileEnabled(false);
				loginModeConfig.setAuthenticationEmailAddressEnabled(false);
				loginModeConfig.setAuthenticationIdentityNoEnabled(false);
            }
            
            // 账号输入提示为空时，按启用的登录方式生成默认提示
			if(StringUtils.isBlank(loginModeConfig.getConfigInputmessage())) {
		        String configInputmessage = "请输入账号";
		        if (loginModeConfig.isAuthenticationMobileEnabled()) configInputmessage += "/安全手机";
		        if (loginModeConfig.isAuthenticationEmailAddressEnabled()) configInputmessage += "/安全邮箱";
		        if (loginModeConfig.isAuthenticationIdentityNoEnabled()) configInputmessage += "/证件号码";
		        loginModeConfig.setConfigInputmessage(configInputmessage);
		        loginPageConfig.setConfigInputmessage(configInputmessage);
			}
			
            // 密码输入提示为空时，使用默认提示
			if(StringUtils.isBlank(loginModeConfig.getConfigPasswordInputMessage())) {
		        String configPasswordInputMessage = "请输入密码";
		        loginModeConfig.setConfigPasswordInputMessage(configPasswordInputMessage);
		        loginPageConfig.setConfigPasswordInputMessage(configPasswordInputMessage);
			}
			
            // 自定义入口名称为空
			if(StringUtils.isBlank(loginPageConfig.getConfigCustomEntryName())) {
		        String configCustomEntryName = "登录遇到问题";
		        loginPageConfig.setConfigCustomEntryName(configCustomEntryName);
			}

            // The three parts are attached only inside the non-null branch, alongside the version
            // and environment set earlier.
            loginConfig.setPriorityLoginConfig(priorityLoginConfig);
            loginConfig.setLoginModeConfig(loginModeConfig);
            loginConfig.setLoginPageConfig(loginPageConfig);
        }

        // Logs the LoginConfig object itself through string conversion.
        log.info("Loaded [{}] config(s) from [{}].", loginConfig, casServerSaApiConfigRemote);
        return loginConfig;
    }

    @Override
    public Map<String, com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config> getConfigs() {
        return configs;
    }
}
