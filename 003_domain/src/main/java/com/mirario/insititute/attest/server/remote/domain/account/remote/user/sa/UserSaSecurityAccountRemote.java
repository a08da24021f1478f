/*
 * Looks up accounts in a remote account service over HTTP and checks account passwords there,
 * turning the service's JSON replies into Account objects. Each lookup sends a GET to the base URL
 * plus a fixed path ending in the raw argument. The reply must be an envelope with code 0 and a
 * data object holding an accounts array, and each entry is mapped by convertFromJSONObject. Any
 * failed check or thrown exception makes a lookup return null, and the password check return
 * false. The only state is the client and base URL, set once in the constructor and shared by
 * every call.
 */
package com.mirario.insititute.attest.server.remote.domain.account.remote.user.sa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.remote.domain.account.entity.Account;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

// 统一帐号UserSa基于账号的用户信息远程调用
public class UserSaSecurityAccountRemote {
	private final static Logger log = LoggerFactory.getLogger(UserSaSecurityAccountRemote.class);
		
	/**
	 * Client used for every GET and POST; the class keeps no state between calls.
	 */
	private final RestTemplate restTemplate;
	/**
	 * Base address that each fixed path is appended to; every path starts with a slash, so a
	 * trailing slash here would give a double slash.
	 */
	private final String userDataServiceSaApiServerUrl;
	
	/**
	 * Maps one entry of the accounts array to an Account, deriving the enabled, expiry and lock
	 * flags from raw fields; returns null if anything throws, which the list lookups use to skip
	 * that entry.
	 */
	private Account convertFromJSONObject(JSONObject jsonObject) {
		try {
			String warning = jsonObject.getString("warning");// 告警消息
			Date accountExpiryDate = null;
			// The date is parsed only when the key is present and not null, and only in the form
			// yyyy-MM-dd HH:mm:ss; any other form throws, so the whole entry converts to null.
			if((jsonObject.containsKey("accountExpiryDate")) && (jsonObject.getString("accountExpiryDate") != null)) {
				accountExpiryDate = DateUtils.parseDate(jsonObject.getString("accountExpiryDate"), 
						new String[] {"yyyy-MM-dd HH:mm:ss"});
			}
			boolean accountLocked = false;
			// A missing accountLocked key leaves the account unlocked.
			if(jsonObject.containsKey("accountLocked")) {
				accountLocked = jsonObject.getBooleanValue("accountLocked");
			}	
			Integer passwordState = jsonObject.getInteger("passwordState");			
			
			
			String id = jsonObject.getString("id");// 帐号
			String username = jsonObject.getString("accountName");// 帐号
			String password = jsonObject.getString("password");// 密码
			String description = "";// 描述
			// Only the exact state NORMAL counts as enabled; a missing or differently cased state
			// gives false.
			Boolean enabled = "NORMAL".equals(jsonObject.getString("state"));// 是否启用(有效)
			// No expiry date means never expired; otherwise the date must be later than now, so
			// 2030-01-01 00:00:00 is not expired today, while any past date is expired.
			Boolean accountNonExpired = accountExpiryDate == null ? true : accountExpiryDate.after(new Date()); //是否过期
			Boolean accountNonLocked = !accountLocked; //帐号锁定
			// Always true here; password status travels separately in passwordStatus.
			Boolean credentialsNonExpired = true; // 密码过期
			// getBooleanValue gives false when the key is missing, so an entry without activation
			// counts as not activated.
			Boolean activation = jsonObject.getBooleanValue("activation"); // 账号激活
			
			// Reads the same key as identityTypeName, so both fields always hold the same value;
			// organization and organizationName below work the same way.
			String identity = jsonObject.getString("identityTypeName"); // 身份
			String identityTypeId = jsonObject.getString("identityTypeId"); // 帐号类型
			String identityTypeCode = jsonObject.getString("identityTypeCode"); // 帐号类型
			String identityTypeName = jsonObject.getString("identityTypeName"); // 帐号类型
			String organization = jsonObject.getString("organizationName"); // 单位名称
			String organizationId = jsonObject.getString("organizationId");
			String organizationCode = jsonObject.getString("organizationCode"); // 单位代码
			String organizationName = jsonObject.getString("organizationName");
		    
		    String defaultAccountName = jsonObject.getString("defaultAccountName");
		    String userId = jsonObject.getString("userId");
		    String userNo = jsonObject.getString("uid"); // 工号或学号
		    String name = jsonObject.getString("name"); // 姓名
		    String mobile = jsonObject.getString("phoneNumber"); // 手机号码
		    String emailAddress = jsonObject.getString("email"); // Email地址
		    String identityType = jsonObject.getString("certificateTypeName"); // 证件类型
		    String identityNo = jsonObject.getString("certificateNumber"); // 证件号码
		    
		    String securePhone = jsonObject.getString("securePhone"); // 安全手机号码
		    String secureEmail = jsonObject.getString("secureEmail"); // 安全Email地址
		    
		    String otpSecret = jsonObject.getString("otpSecret"); // OTP密钥
		    // The inverse of activation, so a missing activation key gives true.
		    Boolean userNonActived = !jsonObject.getBooleanValue("activation"); // 账号激活
		    // Only a present completed key can mark the information as incomplete; without the key
		    // the user counts as complete.
		    Boolean userNonCompleted = jsonObject.containsKey("completed") ? !jsonObject.getBooleanValue("completed") : false; // 信息填写
		    Integer passwordStatus = jsonObject.getInteger("passwordStatus"); // 密码状态
		    
		    // The constructor arguments are positional, so their order must match Account's
		    // constructor exactly.
		    Account localAccount = new Account(id, 
		    				username, 
		    				password, 
		    				description, 
		    				enabled, 
		    				accountNonExpired, 
		    				accountNonLocked, 
		    				credentialsNonExpired, 
		    				activation, 
		    				identity, 
		    				identityTypeId,
		    				identityTypeCode,
		    				identityTypeName,
		    				organization,		    
		    				organizationId,
		    				organizationCode,
		    				organizationName, 
		    				defaultAccountName,
		    				userId,
		    				userNo,
		    				name,
		    				mobile,
		    				emailAddress,
		    				identityType,
		    				identityNo,
		    				securePhone,
		    				secureEmail,
		    				otpSecret,
		    				userNonActived,
		    				userNonCompleted,
		    				warning,
		    				passwordStatus);
			return localAccount;
		} catch(Exception e) {
			// Returning null instead of throwing lets the list lookups drop this entry and keep
			// the rest.
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 根据账号名称加载用户资料
	 * @param accountName
	 * @return null: 加载失败
	 */
	public Account loadUserInfoByAccountName(String accountName) {
		// Any exception in the request or parsing, including an HTTP error status raised by
		// RestTemplate, is caught below and turned into null.
		try {
			// The account name is appended to the path unchanged.
			String url = userDataServiceSaApiServerUrl + "/api/v1/security/accounts/accountName/" + accountName;

			// A null body makes toJSONString throw on the next line; the catch then returns null.
			JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
			log.debug("loadUserInfoByAccountName, {}", jsonObject.toJSONString());
			// Envelope check shared by every call here: code must be present and equal 0, then
			// data must be present.
			if(!jsonObject.containsKey("code")) {
				return null;
			} else if(jsonObject.getIntValue("code") != 0) {
				return null;
			}
			
			if(!jsonObject.containsKey("data")) {
				return null;
			}
			JSONObject dataJson =  jsonObject.getJSONObject("data");
			if(dataJson == null) return null;
			
			JSONArray accountsJsonArray =  dataJson.getJSONArray("accounts");
			// A missing or empty accounts array means no such account.
			if(accountsJsonArray == null || accountsJsonArray.isEmpty()) {
				return null;
			}
			// Only the first entry is used, even if the service returns several.
			return convertFromJSONObject(accountsJsonArray.getJSONObject(0));
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 根据手机号码加载用户资料
	 * @param phoneNumber
	 * @return null: 加载失败
	 */
	public List<Account> loadUserInfoByPhoneNumber(String phoneNumber) {
		try {
			// Same envelope handling as the account-name lookup, but every convertible entry is
			// returned.
			String url = userDataServiceSaApiServerUrl + "/api/v1/security/accounts/phoneNumber/" + phoneNumber;

			JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
			log.debug("loadUserInfoByPhoneNumber, {}", jsonObject.toJSONString());
			if(!jsonObject.containsKey("code")) {
				return null;
			} else if(jsonObject.getIntValue("code") != 0) {
				return null;
			}
			
			if(!jsonObject.containsKey("data")) {
				return null;
			}
			
			// Created before data is checked, so a missing data object still returns null rather
			// than an empty list.
			List<Account> accountList = new ArrayList<Account>();
			
			JSONObject dataJson =  jsonObject.getJSONObject("data");
			if(dataJson == null) return null;
			
			JSONArray accountsJsonArray =  dataJson.getJSONArray("accounts");
			// A missing accounts array throws here and returns null through the catch; an empty
			// array returns an empty list.
			for(int i = 0 ; i < accountsJsonArray.size() ; i++) {
				Account remoteAccount = convertFromJSONObject(accountsJsonArray.getJSONObject(i));
				
				// Entries that fail to convert are skipped, so the list can be shorter than the
				// array.
				if(remoteAccount == null) continue;
				
				accountList.add(remoteAccount);
			}
			
			return accountList;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 根据Email加载用户资料
	 * @param email
	 * @return null: 加载失败
	 */
	public List<Account> loadUserInfoByEmail(String email) {
		try {
			// Same flow as the phone-number lookup, with the email appended to the path.
			String url = userDataServiceSaApiServerUrl + "/api/v1/security/accounts/email/" + email;

			JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
			log.debug("loadUserInfoByEmail, {}", jsonObject.toJSONString());
			if(!jsonObject.containsKey("code")) {
				return null;
			} else if(jsonObject.getIntValue("code") != 0) {
				return null;
			}
			
			if(!jsonObject.containsKey("data")) {
				return null;
			}
			
			List<Account> accountList = new ArrayList<Account>();
			
			JSONObject dataJson =  jsonObject.getJSONObject("data");
			if(dataJson == null) return null;
			
			JSONArray accountsJsonArray =  dataJson.getJSONArray("accounts");
			// Missing array gives null through the catch; an empty array gives an empty list.
			for(int i = 0 ; i < accountsJsonArray.size() ; i++) {
				Account remoteAccount = convertFromJSONObject(accountsJsonArray.getJSONObject(i));
				
				if(remoteAccount == null) continue;
				
				accountList.add(remoteAccount);
			}
			
			return accountList;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 根据证件号码加载用户资料
	 * @param certificateNumber
	 * @return null: 加载失败
	 */
	public List<Account> loadUserInfoByCertificateNumber(String certificateNumber) {
		try {
			// Same flow as the phone-number lookup, keyed by certificate number.
			String url = userDataServiceSaApiServerUrl + "/api/v1/security/accounts/certificateNumber/" + certificateNumber;

			JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
			log.debug("loadUserInfoByCertificateNumber, {}", jsonObject.toJSONString());
			if(!jsonObject.containsKey("code")) {
				return null;
			} else if(jsonObject.getIntValue("code") != 0) {
				return null;
			}
			
			if(!jsonObject.containsKey("data")) {
				return null;
			}
			
			List<Account> accountList = new ArrayList<Account>();
			
			JSONObject dataJson =  jsonObject.getJSONObject("data");
			if(dataJson == null) return null;
			
			JSONArray accountsJsonArray =  dataJson.getJSONArray("accounts");
			// Missing array gives null through the catch; an empty array gives an empty list.
			for(int i = 0 ; i < accountsJsonArray.size() ; i++) {
				Account remoteAccount = convertFromJSONObject(accountsJsonArray.getJSONObject(i));
				
				if(remoteAccount == null) continue;
				
				accountList.add(remoteAccount);
			}
			
			return accountList;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 根据工号或者学号加载用户资料
	 * @param uid
	 * @return null: 加载失败
	 */
	public List<Account> loadUserInfoByUid(String uid) {
		try {
			// Same flow as the phone-number lookup, keyed by uid.
			String url = userDataServiceSaApiServerUrl + "/api/v1/security/accounts/uid/" + uid;

			JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
			log.debug("loadUserInfoByUid, {}", jsonObject.toJSONString());
			if(!jsonObject.containsKey("code")) {
				return null;
			} else if(jsonObject.getIntValue("code") != 0) {
				return null;
			}
			
			if(!jsonObject.containsKey("data")) {
				return null;
			}
			
			List<Account> accountList = new ArrayList<Account>();
			
			JSONObject dataJson =  jsonObject.getJSONObject("data");
			if(dataJson == null) return null;
			
			JSONArray accountsJsonArray =  dataJson.getJSONArray("accounts");
			// Missing array gives null through the catch; an empty array gives an empty list.
			for(int i = 0 ; i < accountsJsonArray.size() ; i++) {
				Account remoteAccount = convertFromJSONObject(accountsJsonArray.getJSONObject(i));
				
				if(remoteAccount == null) continue;
				
				accountList.add(remoteAccount);
			}
			
			return accountList;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 根据用户id加载用户资料
	 * @param userId
	 * @return null: 加载失败
	 */
	public List<Account> loadUserInfoByUserId(String userId) {
		try {
			String url = userDataServiceSaApiServerUrl + "/api/v1/security/accounts/userId/" + userId;

			JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
			// Logs the whole envelope; the data object is logged again below.
			log.debug("{}", jsonObject.toJSONString());
			if(!jsonObject.containsKey("code")) {
				return null;
			} else if(jsonObject.getIntValue("code") != 0) {
				return null;
			}
			
			if(!jsonObject.containsKey("data")) {
				return null;
			}
			
			
			JSONObject dataJson =  jsonObject.getJSONObject("data");
			if(dataJson == null) return null;
			log.debug("{}", dataJson.toJSONString());
			
			JSONArray accountsJsonArray =  dataJson.getJSONArray("accounts");
			// Unlike the other list lookups, an empty or missing accounts array gives null here,
			// not an empty list.
			if(accountsJsonArray == null || accountsJsonArray.size() <= 0) {
				return null;
			}
			List<Account> accountList = new ArrayList<Account>();
			
			for(int i = 0 ; i < accountsJsonArray.size() ; i++ ) {
				Account localAccount = convertFromJSONObject(accountsJsonArray.getJSONObject(i));
				
				// Unconvertible entries are skipped, as in the other list lookups.
				if(localAccount == null) continue;
				
				accountList.add(localAccount);
			}
						
			return accountList;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 验证用户账号密码
	 * @param accountName
	 * @param rawPassword
	 * @return
	 */
	public boolean verifyUserAccountPassword(String accountName, String rawPassword) {
		try {
			// Unlike the lookups, this is a POST and the credentials go in the body, not the path.
			String url = userDataServiceSaApiServerUrl + "/api/v1/security/accounts/verifyAccountPassword";
			
			JSONObject request = new JSONObject();
			request.put("accountName", accountName);
			request.put("rawPassword", rawPassword);
			// No body counts as a failed check.
			JSONObject passwordVerifyResultJson = restTemplate.postForObject(url, request, JSONObject.class);
			if(null == passwordVerifyResultJson) {
				return false;
			}
			
			// The log line holds the account name and the reply, but not the password.
			log.debug("{}: accountName password verify result is: {}", accountName, passwordVerifyResultJson.toJSONString());
			
			// The envelope must carry code 0 and a data object before the result is read.
			if(!passwordVerifyResultJson.containsKey("code")) {
				return false;
			} else if(passwordVerifyResultJson.getIntValue("code") != 0) {
				return false;
			}
			
			if(!passwordVerifyResultJson.containsKey("data")) {
				return false;
			}
			
			JSONObject dataJson = passwordVerifyResultJson.getJSONObject("data");
			if(dataJson == null) return false;
			
			// A missing result key gives false, so only an explicit true passes.
			return dataJson.getBooleanValue("result");
		} catch(Exception e) {
			// A network error and a wrong password both return false, so callers cannot tell them
			// apart.
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * 构造函数
	 * @param restTemplate
	 * @param userDataServiceSaApiServerUrl
	 */
	public UserSaSecurityAccountRemote(final RestTemplate restTemplate, final String userDataServiceSaApiServerUrl
			) {
		// Both values are kept as given and used by every later call.
		this.restTemplate = restTemplate;
		this.userDataServiceSaApiServerUrl = userDataServiceSaApiServerUrl;
	}

}
