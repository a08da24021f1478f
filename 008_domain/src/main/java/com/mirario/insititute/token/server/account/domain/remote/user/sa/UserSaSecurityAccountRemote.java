/*
 * Queries a remote account service over HTTP and turns its JSON replies into Account objects for
 * each kind of login key, plus guest auto-registration, group lookup and a password check. Every
 * public method builds a URI from the shared base URL, calls the RestTemplate, and accepts a reply
 * only when it carries code 0 and a data object. Any other reply, and any exception, comes back as
 * null rather than an error. Each account converted also triggers a second request for that
 * account's group ids.
 */
package com.mirario.insititute.token.server.account.domain.remote.user.sa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.entity.PasswordDetectVO;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class UserSaSecurityAccountRemote {

	private static final Logger log = LoggerFactory.getLogger(UserSaSecurityAccountRemote.class);

	/**
	 * Shared by every call; it must be able to read a response body into a fastjson JSONObject,
	 * since all methods request that type.
	 */
	private final RestTemplate restTemplate;
	/**
	 * Base URL that every request path is appended to; detectPassword concatenates it as a string,
	 * while the others go through UriComponentsBuilder.
	 */
	private final String userDataServiceSaApiServerUrl;

	/**
	 * Appends the fixed path and then the caller's value as one extra path segment, then
	 * percent-encodes; for example the email path with the value a b ends in /email/a%20b. The
	 * value is never sent as a query parameter.
	 */
	private URI buildAccountsUri(String path, String segment) {
		return UriComponentsBuilder.fromUriString(userDataServiceSaApiServerUrl)
				.path(path)
				.pathSegment(segment)
				.build()
				.encode()
				.toUri();
	}

	/**
	 * Maps one account element of a reply to an Account, tagged with the login type and the key
	 * the caller searched by. Absent keys give null strings and integers, and false from
	 * getBooleanValue. Any failure is printed and yields null, which the list methods skip.
	 */
	private Account convertFromJSONObject(String loginType, String loginName, JSONObject jsonObject) {
		try {
			String warning = jsonObject.getString("warning");

			Date accountExpiryDate = null;
			// The expiry text must match yyyy-MM-dd HH:mm:ss or parseDate throws and the whole
			// account is dropped; a missing or null value means no expiry.
			if(jsonObject.containsKey("accountExpiryDate") && jsonObject.getString("accountExpiryDate") != null) {
				accountExpiryDate = DateUtils.parseDate(jsonObject.getString("accountExpiryDate"), "yyyy-MM-dd HH:mm:ss");
			}

			boolean accountLocked = false;
			if(jsonObject.containsKey("accountLocked")) {
				accountLocked = jsonObject.getBooleanValue("accountLocked");
			}

			Integer passwordState = jsonObject.getInteger("passwordState");

			String id = jsonObject.getString("id"); // 账号id
			String username = jsonObject.getString("accountName"); // 用户登入账号名
			String password = jsonObject.getString("password"); // 密码
			String description = ""; // 描述

			// Only the exact state NORMAL enables the account; any other state, or none, disables
			// it.
			Boolean enabled = "NORMAL".equals(jsonObject.getString("state"));
			// An expiry later than the current clock keeps the account valid; one at or before it
			// marks the account expired at conversion time.
			Boolean accountNonExpired = accountExpiryDate == null ? true : accountExpiryDate.after(new Date());
			Boolean accountNonLocked = !accountLocked;
			// Credentials are always reported as not expired here, whatever the reply holds.
			Boolean credentialsNonExpired = true;
			Boolean activation = jsonObject.getBooleanValue("activation");

			// The identity field and identityTypeName both read identityTypeName, and organization
			// and organizationName both read organizationName, so each pair holds the same value.
			String identity = jsonObject.getString("identityTypeName");
			String identityTypeId = jsonObject.getString("identityTypeId");
			String identityTypeCode = jsonObject.getString("identityTypeCode");
			String identityTypeName = jsonObject.getString("identityTypeName");

			String organization = jsonObject.getString("organizationName");
			String organizationId = jsonObject.getString("organizationId");
			String organizationCode = jsonObject.getString("organizationCode");
			String organizationName = jsonObject.getString("organizationName");

			String defaultAccountName = jsonObject.getString("defaultAccountName");

			String userId = jsonObject.getString("userId");
			String userNo = jsonObject.getString("uid");
			String name = jsonObject.getString("name");
			String mobile = jsonObject.getString("phoneNumber");
			String emailAddress = jsonObject.getString("email");

			String identityType = jsonObject.getString("certificateTypeName");
			String identityNo = jsonObject.getString("certificateNumber");
			
			String securePhone = jsonObject.getString("securePhone");
			String secureEmail = jsonObject.getString("secureEmail");

			// Comes from the same activation key as activation above, so activation true gives
			// userNonActived false.
			Boolean userNonActived = !jsonObject.getBooleanValue("activation");
			// Without a completed key the user counts as completed; with completed false,
			// userNonCompleted becomes true.
			Boolean userNonCompleted = jsonObject.containsKey("completed") ? !jsonObject.getBooleanValue("completed") : false;

			// Makes a second HTTP request per account; groupIds is null when that request fails or
			// finds no groups, and the Account receives that null.
			List<String> groupIds = this.loadAccountGroupIdsByAccountId(id);

			Integer passwordStatus = jsonObject.getInteger("passwordStatus");
			
			Account account = new Account(id, username, password, description, enabled, accountNonExpired, accountNonLocked, credentialsNonExpired, activation,
					identity, identityTypeId, identityTypeCode, identityTypeName,
					organization, organizationId, organizationCode, organizationName,
					defaultAccountName,
					userId, userNo, name, mobile, emailAddress, identityType, identityNo, securePhone, secureEmail,
					userNonActived, userNonCompleted,
					warning, groupIds, passwordStatus, loginType, loginName);
			return account;
		}
		catch (Exception e) {
			// Errors go to standard error rather than the logger, and the null return tells
			// callers this element could not be converted.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns only the first account of the reply even when several match; null when the reply is
	 * rejected, has no data, or lists no accounts.
	 */
	public Account loadUserInfoByAccountName(String accountName) {
		try {
			URI url = buildAccountsUri("/api/v1/security/accounts/accountName", accountName);
			JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
			log.debug("loadUserInfoByAccountName, {}", jsonObject.toJSONString());
			// The same acceptance test appears in every call: any non-zero code, or a missing code
			// or data key, gives null. A null body makes toJSONString throw first, and the catch
			// returns null.
			if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
				return null;
			}

			JSONObject data = jsonObject.getJSONObject("data");
			if(data == null) {
				return null;
			}
			
			JSONArray accounts = data.getJSONArray("accounts");
			if(accounts == null || accounts.isEmpty()) {
				return null;
			}
			
			return convertFromJSONObject("AccountName", accountName, accounts.getJSONObject(0));
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns every convertible account for the phone number; an empty accounts array gives an
	 * empty list, while a missing one makes the loop throw and the catch return null.
	 */
	public List<Account> loadUserInfoByPhoneNumber(String phoneNumber) {
		try {
			URI url = buildAccountsUri("/api/v1/security/accounts/phoneNumber", phoneNumber);
			JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
			log.debug("loadUserInfoByPhoneNumber, {}", jsonObject.toJSONString());
			if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
				return null;
			}

			List<Account> accountList = new ArrayList<Account>();

			JSONObject data = jsonObject.getJSONObject("data");
			if(data == null) {
				return null;
			}
			
			JSONArray accounts = data.getJSONArray("accounts");
			// Elements that fail conversion are skipped, so the list can be shorter than the
			// array: three elements with one bad expiry date give two accounts.
			for (int i = 0; i < accounts.size(); ++i) {
				Account account = convertFromJSONObject("PhoneNumber", phoneNumber, accounts.getJSONObject(i));
				if(account == null) {
					continue;
				}
				accountList.add(account);
			}

			return accountList;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same flow as the phone lookup, keyed by email and tagged Email.
	 */
	public List<Account> loadUserInfoByEmail(String email) {
		try {
			URI url = buildAccountsUri("/api/v1/security/accounts/email", email);
			JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
			log.debug("loadUserInfoByEmail, {}", jsonObject.toJSONString());
			if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
				return null;
			}

			List<Account> accountList = new ArrayList<Account>();

			JSONObject data = jsonObject.getJSONObject("data");
			if(data == null) {
				return null;
			}
			
			JSONArray accounts = data.getJSONArray("accounts");
			for (int i = 0; i < accounts.size(); ++i) {
				Account account = convertFromJSONObject("Email", email, accounts.getJSONObject(i));
				if(account == null) {
					continue;
				}
				accountList.add(account);
			}

			return accountList;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same flow as the phone lookup, keyed by certificate number and tagged CertificateNumber.
	 */
	public List<Account> loadUserInfoByCertificateNumber(String certificateNumber) {
		try {
			URI url = buildAccountsUri("/api/v1/security/accounts/certificateNumber", certificateNumber);
			JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
			log.debug("loadUserInfoByCertificateNumber, {}", jsonObject.toJSONString());
			if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
				return null;
			}

			List<Account> accountList = new ArrayList<Account>();

			JSONObject data = jsonObject.getJSONObject("data");
			if(data == null) {
				return null;
			}
			
			JSONArray accounts = data.getJSONArray("accounts");
			for (int i = 0; i < accounts.size(); ++i) {
				Account account = convertFromJSONObject("CertificateNumber", certificateNumber, accounts.getJSONObject(i));
				if(account == null) {
					continue;
				}
				accountList.add(account);
			}

			return accountList;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same flow as the phone lookup, keyed by uid and tagged Uid.
	 */
	public List<Account> loadUserInfoByUid(String uid) {
		try {
			URI url = buildAccountsUri("/api/v1/security/accounts/uid", uid);
			JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
			log.debug("loadUserInfoByUid, {}", jsonObject.toJSONString());
			if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
				return null;
			}

			List<Account> accountList = new ArrayList<Account>();

			JSONObject data = jsonObject.getJSONObject("data");
			if(data == null) {
				return null;
			}
			
			JSONArray accounts = data.getJSONArray("accounts");
			for (int i = 0; i < accounts.size(); ++i) {
				Account account = convertFromJSONObject("Uid", uid, accounts.getJSONObject(i));
				if(account == null) {
					continue;
				}
				accountList.add(account);
			}

			return accountList;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same flow as the phone lookup, except that a missing or empty accounts array returns null
	 * instead of an empty list; it still returns an empty list if every element fails conversion.
	 */
	public List<Account> loadUserInfoByUserId(String userId) {
		try {
			URI url = buildAccountsUri("/api/v1/security/accounts/userId", userId);
			JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
			log.debug("{}", jsonObject.toJSONString());
			if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
				return null;
			}

			List<Account> accountList = new ArrayList<Account>();

			JSONObject data = jsonObject.getJSONObject("data");
			if(data == null) {
				return null;
			}
			log.debug("{}", data.toJSONString());
			
			JSONArray accounts = data.getJSONArray("accounts");
			if(accounts == null || accounts.size() <= 0) {
				return null;
			}
			
			for (int i = 0; i < accounts.size(); ++i) {
				Account account = convertFromJSONObject("UserId", userId, accounts.getJSONObject(i));
				if(account == null) {
					continue;
				}
				accountList.add(account);
			}
			
			return accountList;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Fetches the group ids for one account and is called from convertFromJSONObject for each
	 * account converted. Returns null, not an empty list, when there are no groups, so callers
	 * must treat null as none.
	 */
	public List<String> loadAccountGroupIdsByAccountId(String accountId) {
		try {
			URI url = buildAccountsUri("/api/v1/security/accounts/accountGroupIds", accountId);
			JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class);
			log.debug("{}", jsonObject.toJSONString());
			if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
				return null;
			}

			JSONObject data = jsonObject.getJSONObject("data");
			if(data == null) {
				return null;
			}
			log.debug("{}", data.toJSONString());
			
			JSONArray groupIds = data.getJSONArray("groupIds");
			if(groupIds == null || groupIds.isEmpty()) {
				return null;
			}

			return groupIds.toJavaList(String.class);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Asks the remote service to register guest accounts for a mobile number and converts the
	 * returned accounts like the phone lookup, tagged Guest with the mobile as login name.
	 */
	public List<Account> autoRegisterGuestAccountByMobile(String mobile) {
		try {
			URI url = buildAccountsUri("/api/v1/security/accounts/guest/autoRegister", mobile);
			
			// The POST sends no body; the mobile travels only in the URI path.
			Object request = null;
			JSONObject jsonObject = restTemplate.postForObject(url, request, JSONObject.class);
			log.debug("autoRegisterGuestAccountByMobile, {}", jsonObject.toJSONString());
			if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
				return null;
			}

			List<Account> accountList = new ArrayList<Account>();

			JSONObject data = jsonObject.getJSONObject("data");
			if(data == null) {
				return null;
			}
			
			JSONArray accounts = data.getJSONArray("accounts");
			for (int i = 0; i < accounts.size(); ++i) {
				Account account = convertFromJSONObject("Guest", mobile, accounts.getJSONObject(i));
				if(account == null) {
					continue;
				}
				accountList.add(account);
			}

			return accountList;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sends an account name and raw password to the remote check and maps its data object onto
	 * PasswordDetectVO; null when the reply is rejected or the call fails.
	 */
	public PasswordDetectVO detectPassword(String accountName, String rawPassword) {
		try {
			// Built by string concatenation with a trailing slash rather than buildAccountsUri, so
			// the base URL is used as given and nothing is encoded.
			String url = userDataServiceSaApiServerUrl + "/api/v1/security/accounts/detectPassword/";
			
			JSONObject requestBody = new JSONObject();
			requestBody.put("accountName", accountName);
			requestBody.put("rawPassword", rawPassword);

			HttpHeaders headers = new HttpHeaders();
			// The body goes out as an already serialized JSON string, so the content type is set
			// explicitly to JSON with UTF-8.
			headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
			HttpEntity<String> entity = new HttpEntity<String>(requestBody.toJSONString(), headers);

			JSONObject jsonObject = restTemplate.postForObject(url, entity, JSONObject.class);
			log.debug("{}", jsonObject.toJSONString());
			if (!jsonObject.containsKey("code") || jsonObject.getIntValue("code") != 0 || !jsonObject.containsKey("data")) {
				return null;
			}

			JSONObject data = jsonObject.getJSONObject("data");
			if(data == null) {
				return null;
			}
			log.debug("{}", data.toJSONString());
			
			// fastjson fills passwordStatus and warning by name; missing keys leave the defaults 0
			// and null.
			return data.toJavaObject(PasswordDetectVO.class);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Takes the RestTemplate and base URL, which the configuration class supplies; both stay fixed
	 * for the life of the object.
	 */
	public UserSaSecurityAccountRemote(final RestTemplate restTemplate,
			final String userDataServiceSaApiServerUrl) {
		this.restTemplate = restTemplate;
		this.userDataServiceSaApiServerUrl = userDataServiceSaApiServerUrl;
	}

}
