/*
 * Serves two JSON endpoints of a multi-factor login flow: detect decides whether a login attempt
 * must pass an extra check, and initByType starts that check. detect reads switches through the
 * config retriever, resolves the account, optionally verifies the password, then applies the
 * user-completion, whitelist and device-detector rules. Each response it returns carries a "state"
 * key made by saving an MfaState in mfaStateStore. initByType must be called afterwards with that
 * key: it loads the state, asks the guard matching the path type to start, and saves the state
 * back with the type and gid added. Both endpoints answer with code 0 on success; initByType
 * answers -1 when no guard produced a gid.
 */
package com.mirario.insititute.token.server.security.webapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config;
import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;
import com.mirario.insititute.token.server.core.request.ClientInfo;
import com.mirario.insititute.token.server.core.request.ClientInfoHolder;
import com.mirario.insititute.token.server.core.request.HttpRequestUtils;
import com.mirario.insititute.token.server.security.domain.attest.detect.Detector;
import com.mirario.insititute.token.server.security.domain.attest.guard.FaceVerifyGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.FedAuthGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.SecureEmailGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.SecurePhoneGuardRemote;
import com.mirario.insititute.token.server.security.domain.mfa.state.MfaState;
import com.mirario.insititute.token.server.security.domain.mfa.state.MfaStateStore;
import com.mirario.insititute.token.server.security.domain.passwordencoder.SecurityPasswordEncoder;
import com.mirario.insititute.token.server.security.domain.utils.RSAUtils;
import com.mirario.institute.license.LicenseControlSwitch;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("mfaController")
public class MfaController {
	
	private static final Logger log = LoggerFactory.getLogger(MfaController.class);

	/**
	 * Source of every configuration lookup here; each getConfigValue call fetches the whole config
	 * map again and picks one key.
	 */
	@Autowired
	private ConfigRetriever casServerSaApiConfigRetriever;
	
    @Autowired
    private AccountService accountService;
	
	/**
	 * Tried first in detect's password check; the Spring passwordEncoder below is only consulted
	 * when this one reports no match.
	 */
	@Autowired
	private SecurityPasswordEncoder securityPasswordEncoder;

    @Autowired
    private PasswordEncoder passwordEncoder;

	/**
	 * Used when deviceDetectorType is "loginDevice", which is also the default when the key is
	 * unset or blank.
	 */
	@Autowired
	@Qualifier("usernameLoginDeviceDetector")
	private Detector usernameLoginDeviceDetector;

	/**
	 * Used when deviceDetectorType is "recentDevice"; it alone receives the silence period as an
	 * extra argument.
	 */
	@Autowired
	@Qualifier("usernameRecentDeviceDetector")
	private Detector usernameRecentDeviceDetector;
	
	@Autowired
	private SecureEmailGuardRemote secureEmailGuardRemote;
	
	@Autowired
	private SecurePhoneGuardRemote securePhoneGuardRemote;
	
	@Autowired
	private FedAuthGuardRemote fedAuthGuardRemote;
	
	@Autowired
	private FaceVerifyGuardRemote faceVerifyGuardRemote;
	
	/**
	 * Shared between the two endpoints: detect creates states and initByType loads and renews them
	 * by the same key.
	 */
	@Autowired
	private MfaStateStore mfaStateStore;
	
    /**
     * A missing key or a blank value both fall back to the default, so an empty whitelist setting
     * behaves exactly like an absent one.
     */
    private String getConfigValue(String configKey, String defaultValue) {
    	Config config = casServerSaApiConfigRetriever.getConfigs().get(configKey);
    	if (config != null
    			&& StringUtils.isNotBlank(config.getConfigValue())) {
    		return config.getConfigValue();
    	}
    	return defaultValue;
    }
    
    /**
     * Boolean.valueOf does not throw and yields true only for "true" in any case, so a non-blank
     * value such as "yes" gives false rather than the default; the catch is never reached.
     */
    private Boolean getConfigValue(String configKey, Boolean defaultValue) {
    	Config config = casServerSaApiConfigRetriever.getConfigs().get(configKey);
    	if (config != null
    			&& StringUtils.isNotBlank(config.getConfigValue())) {
    		try {
    			return Boolean.valueOf(config.getConfigValue());
    		} catch (Exception e) {
    			return defaultValue;
    		}
    	}
    	return defaultValue;
    }
    
    /**
     * A non-numeric value makes Integer.valueOf throw and the default is returned, e.g. "30d" for
     * the silence-days key gives 30.
     */
    private Integer getConfigValue(String configKey, Integer defaultValue) {
    	Config config = casServerSaApiConfigRetriever.getConfigs().get(configKey);
    	if (config != null
    			&& StringUtils.isNotBlank(config.getConfigValue())) {
    		try {
    			return Integer.valueOf(config.getConfigValue());
    		} catch (Exception e) {
    			return defaultValue;
    		}
    	}
    	return defaultValue;
    }

	/**
	 * Decides whether the current login needs MFA and stores the result in a new state.
	 */
	@PostMapping(path = "/mfa/detect")
	@ResponseBody
	public JSONObject detect(
			@RequestParam(name = "username") String username,
			@RequestParam(name = "password", required = false) String password,
			@RequestParam(name = "deviceId") String deviceId,
			final HttpServletRequest request,
			final HttpServletResponse response) {
		
		// Any non-blank debug parameter forces the full check path even when mfaEnabled is false.
		boolean isDebug = StringUtils.isNotBlank(request.getParameter("debug"));

		JSONObject resp = new JSONObject();
		JSONObject data = new JSONObject();

        // The overload is chosen by the default's type (false picks the Boolean one), and the
        // result is unboxed; the flags go into data before any early return, so every response
        // echoes them.
        boolean mfaEnabled = getConfigValue("tokenServer.config.mfaEnabled", false);
        data.put("mfaEnabled", mfaEnabled);

        boolean mfaTypeSecurePhone = getConfigValue("tokenServer.config.mfaTypeSecurePhone", false);
        boolean mfaTypeSecureEmail = getConfigValue("tokenServer.config.mfaTypeSecureEmail", false);
        boolean mfaTypeFaceVerify = getConfigValue("tokenServer.config.mfaTypeFaceVerify", false);
        boolean mfaTypeFedAuth = getConfigValue("tokenServer.config.mfaTypeFedAuth", false);
		data.put("mfaTypeSecurePhone", mfaTypeSecurePhone);
		data.put("mfaTypeSecureEmail", mfaTypeSecureEmail);
		data.put("mfaTypeFaceVerify", mfaTypeFaceVerify);
		data.put("mfaTypeFedAuth", mfaTypeFedAuth);

        //当前登录不需要mfa验证
		if (!mfaEnabled && !isDebug) {
			
			boolean mfaNeeded = false;
			
			// This state holds only mfaNeeded=false, with no username or encrypted values.
			MfaState stateData = new MfaState();
			stateData.setMfaNeeded(mfaNeeded);
			// Every createState and renewState call in this class passes the same 60 * 60
			// lifetime.
			String stateKey = mfaStateStore.createState(stateData, 60 * 60);
			
			data.put("state", stateKey);
			data.put("need", mfaNeeded);
			
			resp.put("code", 0);
			resp.put("data", data);
			
			return resp;
		}
		
		//当前登录需要MFA验证
		
		//RSA加密的用户名解密
		if (username.startsWith("__RSA__")) {
			// The prefix is seven characters, so substring(7) strips it; e.g. "__RSA__xyz" leaves
			// "xyz" to be decrypted. The decrypted name is what gets looked up, logged, passed to
			// the detectors and stored.
			username = RSAUtils.privateDecrypt(username.substring(7), RSAUtils.instance().getPrivateKey());
		}
		
		//校验用户名是否存在
		List<Account> accounts = accountService.loadAccountsByUsername(username);
		// An unknown user receives the same code 0 and need=false shape as the MFA-disabled case.
		if (accounts == null
				|| accounts.size() <= 0
				) {
			
			log.error("MfaController.detect username[{}] not found.", username);

			boolean mfaNeeded = false;
			
			MfaState stateData = new MfaState();
			stateData.setMfaNeeded(mfaNeeded);
			String stateKey = mfaStateStore.createState(stateData, 60 * 60);
			
			data.put("state", stateKey);
			data.put("need", mfaNeeded);
			
			resp.put("code", 0);
			resp.put("data", data);
			
			return resp;
		}
		
        // Only the first account is used for the password and completion checks, while the
        // whitelists below scan all accounts.
        Account account = accounts.get(0);
		
		//校验用户名和密码是否匹配
		if (StringUtils.isNotBlank(password)) {
			// With encryptEnabled the first seven characters are dropped and the rest decrypted
			// whether or not the prefix is present; otherwise only a prefixed password is
			// decrypted.
			Boolean encryptEnabled = getConfigValue("tokenServer.config.encryptEnabled", false);
			if (encryptEnabled
					|| password.startsWith("__RSA__")) {
				password = RSAUtils.privateDecrypt(password.substring(7), RSAUtils.instance().getPrivateKey());
			}
			
			//校验用户名和密码是否匹配 
			boolean passwordMatches = false;
            // The first encoder checks against the account, the second against its stored hash; an
            // exception from either leaves passwordMatches false, which is treated as a mismatch.
            try {
  				passwordMatches = securityPasswordEncoder.matches(password, account) 
                    || this.passwordEncoder.matches(password, account.getPassword());
            } catch (Exception e) {
            	e.printStackTrace();
			}
			if (!passwordMatches) {
				
				log.error("MfaController.detect username[{}] password not matches.", username);

				boolean mfaNeeded = false;
				
				MfaState stateData = new MfaState();
				stateData.setMfaNeeded(mfaNeeded);
				String stateKey = mfaStateStore.createState(stateData, 60 * 60);
				
				data.put("state", stateKey);
				data.put("need", mfaNeeded);
				
				resp.put("code", 0);
				resp.put("data", data);
				
				return resp;
			}
		}
		
		//当前用户在存量用户未完善状态下是否永远跳过mfa验证
		boolean mfaUserNonCompletedSkip = getConfigValue("tokenServer.config.mfaStrategyDynamic.userNonCompletedSkip", true);
		// Skipping applies only when both switches are on; a null userNonCompleted counts as
		// completed, so such accounts continue to the whitelist checks.
		boolean userCompletedCheckEnabled = getConfigValue("casServer.userCompleted.check.enabled", false);
		if (userCompletedCheckEnabled
				&& mfaUserNonCompletedSkip) {
			boolean userNonCompleted = account.getUserNonCompleted() == null ? false : account.getUserNonCompleted();
			
			if (userNonCompleted) {
				//当前用户在存量用户未完善状态下永远跳过mfa验证
				boolean mfaNeeded = false;
				
				MfaState stateData = new MfaState();
				stateData.setMfaNeeded(mfaNeeded);
				// the login's MfaVerifyFilter compares its username with this one
				stateData.setUsernameEncrypt(request.getParameter("username"));
				String stateKey = mfaStateStore.createState(stateData, 60 * 60);
				
				data.put("state", stateKey);
				data.put("need", mfaNeeded);
				
				resp.put("code", 0);
				resp.put("data", data);
				
				return resp;
			}
		}
		
		ClientInfo clientInfo = ClientInfoHolder.getClientInfo();
		String agent = HttpRequestUtils.getHttpServletRequestUserAgent();
		// Falls back to "unknown.ip" when no ClientInfo is held for the current request.
		String remoteIp = clientInfo != null ? clientInfo.getClientIpAddress() : "unknown.ip";
		String userAgent = agent;
		
		String mfaStrategyWhitelist = getConfigValue("casServer.config.mfaStrategyWhitelist", "");
		String mfaStrategyWhitelistGroup = getConfigValue("casServer.config.mfaStrategyWhitelistGroup", "");
		// The login.* keys win when non-blank; otherwise the casServer.* values are used, e.g. a
		// blank login.mfa.whitelist with casServer.config.mfaStrategyWhitelist "u1,u2" yields
		// "u1,u2".
		String loginMfaWhitelist = getConfigValue("login.mfa.whitelist", mfaStrategyWhitelist);
		String loginMfaWhitelistGroup = getConfigValue("login.mfa.whitelistGroup", mfaStrategyWhitelistGroup);
		
		boolean mfaStrategyDynamic = getConfigValue("tokenServer.config.mfaStrategyDynamic", true);
		String mfaDeviceDetectorType = getConfigValue("tokenServer.config.mfaStrategyDynamic.deviceDetectorType", "loginDevice");
		int mfaRecentDeviceSilenceInDays = getConfigValue("tokenServer.config.mfaStrategyDynamic.recentDeviceSilenceInDays", 30);
		
		//MFA验证白名单
		boolean isWhite = false;
		if (!isWhite
				&& StringUtils.isNotBlank(loginMfaWhitelist)) {
			List<String> whiteAccounts = null;
			try {
				// Entries are split on commas without trimming and compared exactly with each
				// account's username, so in "u1, u2" the second entry is " u2" and matches only
				// that exact text.
				whiteAccounts = Arrays.asList(loginMfaWhitelist.split(","));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			for (Account a : accounts) {
				if (whiteAccounts.contains(a.getUsername())) {
					isWhite = true;
					break;
				}
			}
		}
		
		//MFA验证白名单
		if (!isWhite
				&& StringUtils.isNotBlank(loginMfaWhitelistGroup)) {
			List<String> whiteGroups = null;
			try {
				whiteGroups = Arrays.asList(loginMfaWhitelistGroup.split(","));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Any listed group found on any account whitelists the login; the inner break leaves
			// only the group loop, and isWhite stays true for the remaining accounts.
			if (whiteGroups != null) {
				for (Account a : accounts) {
					List<String> accountGroups = a.getGroupIds();
					for (String group : whiteGroups) {
						if (accountGroups.contains(group)) {
							isWhite = true;
							break;
						}
					}
				}
			}
		}
		
		// A whitelisted login stores need=false with the posted username only, like the
		// non-completed case.
		if (isWhite) {
			//当前登录跳过mfa
			boolean mfaNeeded = false;
			
			MfaState stateData = new MfaState();
			stateData.setMfaNeeded(mfaNeeded);
			// the login's MfaVerifyFilter compares its username with this one
			stateData.setUsernameEncrypt(request.getParameter("username"));
			String stateKey = mfaStateStore.createState(stateData, 60 * 60);
			
			data.put("state", stateKey);
			data.put("need", mfaNeeded);
			
			resp.put("code", 0);
			resp.put("data", data);
			
			return resp;
		}

        // Stays true when the detector returns null or when deviceDetectorType is neither
        // "recentDevice" nor "loginDevice", so MFA is then required.
        boolean mfaNeeded = true;
		if (mfaStrategyDynamic) {
			if ("recentDevice".equals(mfaDeviceDetectorType)) {
				// The silence period is passed as text, e.g. the default 30 becomes "30".
				Boolean usernameRecentDeviceDetect = usernameRecentDeviceDetector.detect(new String[] {username, remoteIp, userAgent, deviceId, String.valueOf(mfaRecentDeviceSilenceInDays)});
				if (usernameRecentDeviceDetect != null) {
					mfaNeeded = usernameRecentDeviceDetect;
				}
			} else 
			if ("loginDevice".equals(mfaDeviceDetectorType)) {
				Boolean usernameLoginDeviceDetect = usernameLoginDeviceDetector.detect(new String[] {username, remoteIp, userAgent, deviceId});
				if (usernameLoginDeviceDetect != null) {
					mfaNeeded = usernameLoginDeviceDetect;
				}
			}
		} else {
			mfaNeeded = false;//不使用动态mfa策略情况下，直接跳过mfa
		}
		
		// Only this path stores the decrypted username, IP, agent and device id that initByType
		// later reads; states from the early returns leave them unset.
		MfaState stateData = new MfaState();
		stateData.setMfaNeeded(mfaNeeded);
		stateData.setUsername(username);
		// as posted (RSA-encrypted or not): MfaVerifyFilter decrypts them and compares the login's with them
		stateData.setUsernameEncrypt(request.getParameter("username"));
		// The raw posted password is stored, which is null when the request omitted it.
		stateData.setPasswordEncrypt(request.getParameter("password"));
		stateData.setRemoteIp(remoteIp);
		stateData.setUserAgent(userAgent);
		stateData.setDeviceId(deviceId);
		
		log.debug("detect, stateData {}", stateData);
		
		String stateKey = mfaStateStore.createState(stateData, 60 * 60);
		
		data.put("state", stateKey);
		data.put("need", mfaNeeded);
		
		resp.put("code", 0);
		resp.put("data", data);
		
		return resp;
	}
	
	/**
	 * Starts the MFA attestation of the given type and records it in the state.
	 */
	@GetMapping(path = "/mfa/initByType/{type}")
	@ResponseBody
	@LicenseControlSwitch(funcs = "A-03-04")
	public JSONObject initByType(
			@PathVariable(name = "type") String type,
			@RequestParam(name = "state") String state,
			final HttpServletRequest request,
			final HttpServletResponse response) {
		
		JSONObject resp = new JSONObject();
		JSONObject data = new JSONObject();
		
		// The key comes from detect's response; username, IP, agent and device id are read back
		// from it rather than taken from this request.
		MfaState stateData = mfaStateStore.loadState(state);
		
		String username = stateData.getUsername();
		String remoteIp = stateData.getRemoteIp();
		String userAgent = stateData.getUserAgent();
		String deviceId = stateData.getDeviceId();
		// Every guard receives null claims.
		Map<String, Object> claims = null;
		
		// Both stay null unless the chosen guard returns JSON; each guard adds its own extra field
		// to data, such as the masked contact or fedAuth object.
		String attestServerUrl = null;
		String gid = null;
		
		//安全邮箱
		if ("secureemail".equals(type)) {
			JSONObject jsonData = secureEmailGuardRemote.init(username, remoteIp, userAgent, deviceId, state, claims);
			if (jsonData != null) {
            	attestServerUrl = jsonData.getString("attestServerUrl");
            	gid = jsonData.getString("gid");
            	String secureEmail = jsonData.getString("secureEmail");
            	data.put("secureEmail", secureEmail);
			}
		} else 
		//安全手机号
		if ("securephone".equals(type)) {
			JSONObject jsonData = securePhoneGuardRemote.init(username, remoteIp, userAgent, deviceId, state, claims);
			if (jsonData != null) {
            	attestServerUrl = jsonData.getString("attestServerUrl");
            	gid = jsonData.getString("gid");
            	String securePhone = jsonData.getString("securePhone");
            	data.put("securePhone", securePhone);
			}
		} else 
		//联合认证
		if ("fedauth".equals(type)) {
			JSONObject jsonData = fedAuthGuardRemote.init(username, remoteIp, userAgent, deviceId, state, claims);
			if (jsonData != null) {
            	attestServerUrl = jsonData.getString("attestServerUrl");
            	gid = jsonData.getString("gid");
            	JSONObject fedAuth = jsonData.getJSONObject("fedAuth");
            	data.put("fedAuth", fedAuth);
			}
		} else 
		//人脸识别
		if ("faceverify".equals(type)) {
			JSONObject jsonData = faceVerifyGuardRemote.init(username, remoteIp, userAgent, deviceId, state, claims);
			if (jsonData != null) {
            	attestServerUrl = jsonData.getString("attestServerUrl");
            	gid = jsonData.getString("gid");
			}
		}
		
		// A blank gid covers an unknown type, a guard returning null, and a guard reply without
		// gid; the state is then not updated.
		if (StringUtils.isBlank(gid)) {
	    	resp.put("code", -1);
	    	resp.put("error", "not support");
			return resp;
		}
		
		// The loaded state is saved back under the same key with type and gid added, passing a
		// fresh 60 * 60 lifetime.
		stateData.setType(type);
		stateData.setGid(gid);
		
		//更新redis中的state，增加新数据
		mfaStateStore.renewState(state, stateData, 60 * 60);
		
		log.debug("renew stateData {} to redis with stateKey {}", stateData, state);
		
		// The client receives the guard's server URL and gid alongside any type-specific field
		// added above.
		data.put("attestServerUrl", attestServerUrl);
		data.put("gid", gid);
		
		resp.put("code", 0);
		resp.put("data", data);
		
		return resp;
	}
}
