/*
 * Exposes four JSON POST endpoints that drive a federated-login guard session keyed by a gid. init
 * creates the guard token for a username and reports which federation types are enabled and which
 * of them the user has bound. send records the chosen type on the token and issues a callback code
 * unless the token has expired. valid turns the provider's auth code into an external id, maps
 * that id to local usernames and passes them to the guard service. verify returns the final
 * status. valid reads the federated type that send stored, and every response is a {code, message,
 * data} envelope in which code 0 means the call completed and -1 means it did not.
 */
package com.mirario.insititute.attest.server.guard.webapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.utils.dingtalk.DingTalkUtils;
import com.mirario.insititute.attest.server.guard.domain.core.utils.openweixin.OpenWeixinUtils;
import com.mirario.insititute.attest.server.guard.domain.core.utils.workweixin.WorkWeixinUtils;
import com.mirario.insititute.attest.server.guard.domain.fedauth.FedAuthGuardToken;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.FedAuthGuardInitRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.FedAuthGuardSendRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.FedAuthGuardValidRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.FedAuthGuardVerifyRequest;
import com.mirario.insititute.attest.server.remote.domain.account.entity.Account;
import com.mirario.insititute.attest.server.remote.domain.account.service.AccountService;
import com.mirario.insititute.attest.server.remote.domain.federation.entity.Federation;
import com.mirario.insititute.attest.server.remote.domain.federation.service.UserSaFederationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping(path = "/api/guard/fedauth")
@Controller
public class FedAuthGuardController {

	private static final Logger log = LoggerFactory.getLogger(FedAuthGuardController.class);

	/**
	 * Returned to every init caller as attestServerUrl, including failed calls; the default points
	 * at a local server.
	 */
	@Value("${attest-server.prefix:http://localhost:8071/attest}")
	private String attestServerPrefix;
	
	/**
	 * Holds the guard tokens that init creates and that send, valid and verify load, update and
	 * check by gid.
	 */
	@Autowired
	@Qualifier("fedAuthGuardService")
	private GuardService fedAuthGuardService;
	
	@Autowired
	private AccountService userSaAccountService;

	@Autowired
	private UserSaFederationService userSaFederationService;
	
	/**
	 * Each enabled flag both adds its type to the lists init returns and gates its matching
	 * do*Auth helper, which returns null when the flag is off; only openweixin is on by default.
	 */
	@Value("${attest-server.fedauth.openweixin.enabled:true}")
	private boolean fedauthOpenweixinEnabled;
	
	/**
	 * Provider credentials default to empty, and a blank value makes the matching helper return
	 * null without calling the provider.
	 */
	@Value("${attest-server.fedauth.openweixin.appid:}")
	private String fedauthOpenweixinAppId;
	
	@Value("${attest-server.fedauth.openweixin.appsecret:}")
	private String fedauthOpenweixinAppSecret;
	
	@Value("${attest-server.fedauth.workweixin.enabled:false}")
	private boolean fedauthWorkweixinEnabled;
	
	@Value("${attest-server.fedauth.workweixin.corpid:}")
	private String fedauthWorkweixinCorpId;
	
	@Value("${attest-server.fedauth.workweixin.secret:}")
	private String fedauthWorkweixinSecret;
	
	@Value("${attest-server.fedauth.dingtalk.enabled:false}")
	private boolean fedauthDingtalkEnabled;
	
	@Value("${attest-server.fedauth.dingtalk.appid:}")
	private String fedauthDingtalkAppId;
	
	@Value("${attest-server.fedauth.dingtalk.appsecret:}")
	private String fedauthDingtalkAppSecret;
	
	@PostMapping(path = "/init", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseBody
	public JSONObject init(@RequestBody FedAuthGuardInitRequest initRequest) {
		log.debug("FedAuthGuardInitRequest is {}", initRequest);
		
		int code = -1;
		String message = null;
		JSONObject data = new JSONObject();
		// Put before the try block so the URL is present even when the response reports a failure.
		data.put("attestServerUrl", attestServerPrefix);
		
		try {
			String username = initRequest.getUsername();
			String state = initRequest.getState();
			
			List<Account> accounts = this.userSaAccountService.loadAccountsByUsername(username);
			if (accounts == null || accounts.size() == 0) {
				throw new Exception("Account [" + username + "] is not exist");
			}
			// When several accounts share the username, only the first one's federations are
			// consulted.
			Account account = accounts.get(0);
			
			Map<String, Federation> userFederations = this.userSaFederationService.loadByUserId(account.getUserId());
			
			// The returned gid is the key that every later request must send back.
			String gid = this.fedAuthGuardService.init(username, state, initRequest.getAllClaims());
			data.put("gid", gid);
			
			JSONObject fedAuth = new JSONObject();
			
			fedAuth.put("openweixinEnabled", this.fedauthOpenweixinEnabled);
			fedAuth.put("workweixinEnabled", this.fedauthWorkweixinEnabled);
			fedAuth.put("dingtalkEnabled", this.fedauthDingtalkEnabled);
			// federatedTypes lists the enabled types, and userFederatedTypes the subset the user
			// has bound. For example, with openweixin and dingtalk enabled and only dingtalk
			// bound, the results are ["openweixin","dingtalk"] and ["dingtalk"]. The order of the
			// checks fixes the list order.
			List<String> federatedTypes = new ArrayList<>();
			List<String> userFederatedTypes = new ArrayList<>();
			
			if (this.fedauthOpenweixinEnabled) {
				federatedTypes.add("openweixin");
				if (userFederations.containsKey("openweixin")) {
					userFederatedTypes.add("openweixin");
				}
			}
			if (this.fedauthWorkweixinEnabled) {
				federatedTypes.add("workweixin");
				if (userFederations.containsKey("workweixin")) {
					userFederatedTypes.add("workweixin");
				}
			}
			if (this.fedauthDingtalkEnabled) {
				federatedTypes.add("dingtalk");
				if (userFederations.containsKey("dingtalk")) {
					userFederatedTypes.add("dingtalk");
				}
			}
			fedAuth.put("federatedTypes", federatedTypes);
			fedAuth.put("userFederatedTypes", userFederatedTypes);
			
			data.put("fedAuth", fedAuth);
			code = 0;
		} catch (Exception e) {
			// Any failure leaves code at -1 and exposes the exception message; data may still hold
			// fields put before the failure.
			log.error(e.getMessage());
			e.printStackTrace();
			message = e.getMessage();
		}
		
		JSONObject result = new JSONObject();
		
		result.put("code", code);
		result.put("message", message);
		result.put("data", data);
		
		return result;
	}
	
	@PostMapping(path = "/send", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseBody
	public JSONObject send(@RequestBody FedAuthGuardSendRequest sendRequest, HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) {

		int code = -1;
		String message = null;
		JSONObject data = new JSONObject();
		
		try {
			String ip = httpRequest.getRemoteAddr();
			String userAgent = httpRequest.getHeader("user-agent");
			String deviceId = httpRequest.getHeader("X-Attest-Device-Id");
			String gid = sendRequest.getGid();
			
			FedAuthGuardToken guardToken = this.fedAuthGuardService.load(gid, FedAuthGuardToken.class);
			// The type is saved only when the token exists; the status check below runs either
			// way.
			if (guardToken != null) {
				guardToken.setFederatedType(sendRequest.getFederatedType());
				// Storing is what lets valid, which reloads the token, see the chosen type.
				this.fedAuthGuardService.store(guardToken);
			}
			
			GuardTokenStatus status = this.fedAuthGuardService.status(gid);
			// An expired token yields result "expired" with code -1 and a null message; any other
			// status goes on to issue a callback code.
			if (GuardTokenStatus.EXPIRED.equals(status)) {
				data.put("result", "expired");
				code = -1;
			} else {
				String callbackCode = this.fedAuthGuardService.send(gid);
				data.put("result", "ok");
				data.put("callbackCode", callbackCode);
				code = 0;
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
			message = e.getMessage();
		}
		
		JSONObject result = new JSONObject();
		
		result.put("code", code);
		result.put("message", message);
		result.put("data", data);
		
		return result;
	}
	
	@PostMapping(path = "/valid", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseBody
	public JSONObject valid(@RequestBody FedAuthGuardValidRequest validRequest, HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) {

		int code = -1;
		String message = null;
		JSONObject data = new JSONObject();

		try {
			String ip = httpRequest.getRemoteAddr();
			String userAgent = httpRequest.getHeader("user-agent");
			String deviceId = httpRequest.getHeader("X-Attest-Device-Id");
			
			String gid = validRequest.getGid();
			String codeRaw = validRequest.getCallbackCode();
			
			FedAuthGuardToken guardToken = this.fedAuthGuardService.load(gid, FedAuthGuardToken.class);
			// A missing token is reported as code -1 with a message, without throwing.
			if (guardToken == null) {
				log.error("FedAuthGuardToken 为空.");
				code = -1;
				message = "FedAuthGuardToken 为空";
			} else {
				GuardTokenStatus status = guardToken.getStatus();
				String username = guardToken.getUsername();
				
				List<Account> accounts = this.userSaAccountService.loadAccountsByUsername(username);
				if (accounts == null || accounts.size() == 0) {
					throw new Exception("Account [" + username + "] is not exist");
				}
				Account account = accounts.get(0);

				Map<String, Federation> userFederations = this.userSaFederationService.loadByUserId(account.getUserId());
				
				// If the user has no binding for the chosen type, the token is marked
				// FEDERATION_NON_BIND and stored, and no provider call is made. The response still
				// has code 0 and carries that status.
				if (!userFederations.containsKey(guardToken.getFederatedType())) {
				    guardToken.setStatus(GuardTokenStatus.FEDERATION_NON_BIND);
				    this.fedAuthGuardService.store(guardToken);
				    status = guardToken.getStatus();
				}else {
				    List<String> usernameRaws = new ArrayList<>();
				    
    				String federatedType = guardToken.getFederatedType();
    				String fedAuthCode = validRequest.getFedAuthCode();
    				
    				// A type matching none of the three leaves usernameRaws as an empty list; the
    				// helpers return null on any of their failures, and that value is passed on
    				// as-is.
    				if ("openweixin".equals(federatedType)) {
    					usernameRaws = doWechatAuth(gid, codeRaw, federatedType, fedAuthCode, httpRequest, httpResponse);
    				} else if ("workweixin".equals(federatedType)) {
    					usernameRaws = doWorkweixinAuth(gid, codeRaw, federatedType, fedAuthCode, httpRequest, httpResponse);
    				} else if ("dingtalk".equals(federatedType)) {
    					usernameRaws = doDingtalkAuth(gid, codeRaw, federatedType, fedAuthCode, httpRequest, httpResponse);
    				}
    				
    				// The service receives every local username linked to the external identity,
    				// and its returned status replaces the token's.
    				status = this.fedAuthGuardService.validBatch(gid, codeRaw, usernameRaws, null);
				}

				// Code 0 only means the check ran; the outcome is carried by the status value.
				data.put("status", status.getStatus());
				data.put("result", "ok");
				code = 0;
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
			code = -1;
			message = e.getMessage();
		}

		JSONObject result = new JSONObject();

		result.put("code", code);
		result.put("message", message);
		result.put("data", data);

		return result;
	}
	
	/**
	 * Resolves an openweixin auth code to an external id, then to the usernames of the local user
	 * bound to it. It returns null when the feature is off, credentials are blank, the token is
	 * missing, the provider call fails or the id is unbound. It returns an empty list when the
	 * binding exists but the user has no accounts.
	 */
	private List<String> doWechatAuth(String gid, String codeRaw, String federatedType, String fedAuthCode, HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			 {
		if (!this.fedauthOpenweixinEnabled) {
			return null;
		}
		String appId = this.fedauthOpenweixinAppId;
		String appSecret = this.fedauthOpenweixinAppSecret;
		if (StringUtils.isBlank(appId)) {
			return null;
		}
		if (StringUtils.isBlank(appSecret)) {
			return null;
		}
		// The token is loaded only to confirm the gid is still known.
		FedAuthGuardToken guardToken = this.fedAuthGuardService.load(gid, FedAuthGuardToken.class);
		if (guardToken == null) {
			log.error("doWechatAuth, FedAuthGuardToken 为空.");
			return null;
		}
		String code = fedAuthCode;
		String federatedId = null;
		 try {
			if (StringUtils.isNotBlank(code)) {
				String jsonString = OpenWeixinUtils.getUserinfo(appId, appSecret, fedAuthCode);
				if (StringUtils.isNotBlank(jsonString)) {
					log.debug("user from open weixin: {}", jsonString);
					JSONObject jsonObject = JSONObject.parseObject(jsonString);
					String openid = jsonObject.getString("openid");
					String unionid = jsonObject.getString("unionid");
					// unionid wins over openid when it is non-blank. A reply with openid "o1" and
					// unionid "u1" yields "u1"; a reply with only openid yields "o1".
					federatedId = openid;
					if (StringUtils.isNotBlank(unionid)) {
						federatedId = unionid;
					}
				}
			}
			// A blank code or empty provider reply leaves federatedId null; the exception thrown
			// here is caught just below and becomes a null return.
			if (federatedId == null) {
				throw new IllegalArgumentException(
						"Unable to determine federated userinfo from the context with client " + federatedType);
			}
		 } catch(Exception e) {
			 e.printStackTrace();
			 log.error("微信登录异常");
			 return null;
		 }
		
		// 在attest-server中查询到AttestUser
		Federation federation = this.userSaFederationService.loadByFederatedTypeId(federatedType, federatedId);
		// The binding is found by the pair of type and external id; no binding means the external
		// identity is not linked to a local user.
		if (federation == null) {
			log.error("当前的微信号尚未绑定认证账号，请先在电脑端登录页面进行绑定");
			return null;
		}
		List<Account> accounts = null;
		String userId = federation.getUserId();
		accounts = this.userSaAccountService.loadAccountsByUserId(userId);
		List<String> usernameRaws = new ArrayList<>();
		// Every account of the bound user contributes its username, so one external identity can
		// yield several usernames.
		if (accounts != null && accounts.size() > 0) {
			for (Account account : accounts) {
				String usernameRaw = account.getUsername();
				usernameRaws.add(usernameRaw);
			}
		}
		
		return usernameRaws;
	}
	
	/**
	 * Follows the same steps as doWechatAuth, except that the external id is the user id returned
	 * by WorkWeixinUtils.getUserId.
	 */
	private List<String> doWorkweixinAuth(String gid, String codeRaw, String federatedType, String fedAuthCode, HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			 {
		if (!this.fedauthWorkweixinEnabled) {
			return null;
		}
		String corpId = this.fedauthWorkweixinCorpId;
		String corpSecret = this.fedauthWorkweixinSecret;
		// Both the corp id and the secret must be non-blank.
		if (StringUtils.isBlank(corpId) || StringUtils.isBlank(corpSecret)) {
			return null;
		}
		
		FedAuthGuardToken guardToken = this.fedAuthGuardService.load(gid, FedAuthGuardToken.class);
		if (guardToken == null) {
			log.error("doWorkweixinAuth, FedAuthGuardToken 为空.");
			return null;
		}
		String code = fedAuthCode;
		String federatedId = null;
		 try {
			if (StringUtils.isNotBlank(code)) {
				// This userId is the provider's id; the local userId taken from the federation
				// further down is a different value.
				String userId = WorkWeixinUtils.getUserId(corpId, corpSecret, code);
				if (StringUtils.isNotBlank(userId)) {
					federatedId = userId;
				}
			}

			if (federatedId == null) {
				throw new IllegalArgumentException(
						"Unable to determine federated userinfo from the context with client " + federatedType);
			}
		 } catch(Exception e) {
			 e.printStackTrace();
			 log.error("企业微信登录异常");
			 return null;
		 }
		
		// 在attest-server中查询到AttestUser
		Federation federation = this.userSaFederationService.loadByFederatedTypeId(federatedType, federatedId);
		if (federation == null) {
			log.error("当前的企业微信帐号尚未绑定认证账号，请先在电脑端登录页面进行绑定");
			return null;
		}
		List<Account> accounts = null;
		String userId = federation.getUserId();
		accounts = this.userSaAccountService.loadAccountsByUserId(userId);
		List<String> usernameRaws = new ArrayList<>();
		if (accounts != null && accounts.size() > 0) {
			for (Account account : accounts) {
				String usernameRaw = account.getUsername();
				usernameRaws.add(usernameRaw);
			}
		}
		
		return usernameRaws;
	}

	/**
	 * Needs two provider calls: the temporary code gives user info carrying a unionid, and the
	 * unionid gives the userid used as the external id.
	 */
	private List<String> doDingtalkAuth(String gid, String codeRaw, String federatedType, String fedAuthCode, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		if (!this.fedauthDingtalkEnabled) {
			return null;
		}
		String appKey = this.fedauthDingtalkAppId;
		String appSecret = this.fedauthDingtalkAppSecret;
		
		
		if (StringUtils.isBlank(appKey) || StringUtils.isBlank(appSecret)) {
			return null;
		}
		
		FedAuthGuardToken guardToken = this.fedAuthGuardService.load(gid, FedAuthGuardToken.class);
		if (guardToken == null) {
			log.error("doDingtalkAuth, FedAuthGuardToken 为空.");
			return null;
		}
		String tmpAuthCode = fedAuthCode;
		String federatedId = null;
		 try {
			if (StringUtils.isNotBlank(tmpAuthCode)) {
				JSONObject jsonObjectUserinfo = DingTalkUtils.getUserinfoByCode(appKey, appSecret, tmpAuthCode);
				if (jsonObjectUserinfo != null) {
					log.info("user from dingtalk: {}", jsonObjectUserinfo.toJSONString());
					String unionid = jsonObjectUserinfo.getString("unionid");
					// The unionid is passed even if the first reply lacks it; if this second call
					// returns null, federatedId stays null and the method returns null.
					JSONObject jsonObjectUserid = DingTalkUtils.getUseridByUnionid(appKey, appSecret, unionid);
					if (jsonObjectUserid != null) {
						String userid = jsonObjectUserid.getString("userid");
						federatedId = userid;
					}
				}
			}

			if (federatedId == null) {
				throw new IllegalArgumentException(
						"Unable to determine federated userinfo from the context with client " + federatedType);
			}
		 } catch(Exception e) {
			 e.printStackTrace();
			 log.error("钉钉登录异常");
			 return null;
		 }
		
		// 在attest-server中查询到AttestUser
		Federation federation = this.userSaFederationService.loadByFederatedTypeId(federatedType, federatedId);
		if (federation == null) {
			log.error("当前的钉钉号尚未绑定认证账号，请先在电脑端登录页面进行绑定");
			return null;
		}
		List<Account> accounts = null;
		String userId = federation.getUserId();
		accounts = this.userSaAccountService.loadAccountsByUserId(userId);
		List<String> usernameRaws = new ArrayList<>();
		// As in the other helpers, a null or empty account list yields an empty list rather than
		// null.
		if (accounts != null && accounts.size() > 0) {
			for (Account account : accounts) {
				String usernameRaw = account.getUsername();
				usernameRaws.add(usernameRaw);
			}
		}
		
		return usernameRaws;
	}
	
	@PostMapping(path = "/verify", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseBody
	public JSONObject verify(@RequestBody FedAuthGuardVerifyRequest verifyRequest, HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) {

		int code = -1;
		String message = null;
		JSONObject data = new JSONObject();

		try {
			String username = verifyRequest.getUsername();
			String state = verifyRequest.getState();
			String gid = verifyRequest.getGid();
			
			GuardTokenStatus status = this.fedAuthGuardService.verify(gid, username, state, verifyRequest.getAllClaims());
			data.put("status", status.getStatus());
			code = 0;
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
			message = e.getMessage();
		}

		JSONObject result = new JSONObject();

		result.put("code", code);
		result.put("message", message);
		result.put("data", data);

		return result;
	}

}
