/*
 * Resolves sign-in names to accounts through a remote account service, with each lookup route
 * gated by runtime configuration. loadAccountsByUsername tries the routes in a fixed order and
 * stops at the first non-empty result. The mobile and email routes first check the input against
 * configurable regexes and skip the remote call when it does not fit. Guest registration needs
 * both a runtime config entry and a local property to be true.
 */
package com.mirario.insititute.token.server.account.domain.service;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.entity.PasswordDetectVO;
import com.mirario.insititute.token.server.account.domain.remote.user.sa.UserSaSecurityAccountRemote;
import com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config;
import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
public class UserSaAccountService implements AccountService {

	/**
	 * Supplies runtime switches keyed by the AccountService constants; isConfigEnabled reads it
	 * afresh on every check.
	 */
	private final ConfigRetriever casServerSaApiConfigRetriever;
	private final UserSaSecurityAccountRemote userSaSecurityAccountRemote;

	/**
	 * Pattern.matches anchors the whole string, so this default accepts exactly eleven digits:
	 * "12345678901" passes, "+12345678901" does not.
	 */
	@Value("${token-server.username.regex.mobile:\\d{11}$}")
	private String mobileRegex;

	@Value("${token-server.username.regex.emailAddress:\\w+\\.?\\w+@\\w+\\.[a-z]+(\\.[a-z]+)?}")
	private String emailAddressRegex;

	/**
	 * Local gate that must also be true, beside the runtime config entry, before guest
	 * registration is allowed.
	 */
	@Value("${token-server.auto.register.guest.account.by.mobile.enabled:false}")
	private boolean autoRegisterGuestAccountByMobileEnabled;
	
	/**
	 * A missing entry yields defaultValue. An entry that exists but has a null value yields false,
	 * even when defaultValue is true.
	 */
	private boolean isConfigEnabled(String configKey, boolean defaultValue) {
		Config config = this.casServerSaApiConfigRetriever.getConfigs().get(configKey);
		if (config == null) {
			return defaultValue;
		}
		String configValue = config.getConfigValue();
		// Boolean.valueOf ignores case, so "TRUE" gives true while "yes" or "1" give false.
		return configValue != null && Boolean.valueOf(configValue);
	}

	private boolean isMobile(String mobile) {
		try {
			// A null input or an invalid configured regex throws; the exception is logged and the
			// input is treated as not a mobile number.
			return Pattern.matches(this.mobileRegex, mobile);
		} catch (Exception e) {
			log.error("{}", e.getMessage());
		}
		return false;
	}

	private boolean isEmailAddress(String emailAddress) {
		try {
			return Pattern.matches(this.emailAddressRegex, emailAddress);
		} catch (Exception e) {
			log.error("{}", e.getMessage());
		}
		return false;
	}

	private boolean isIdentityNo(String identityNo) {
		return true;
	}

	@Override
	public List<Account> loadAccountsByUsername(String username) {
		// An exact account-name match wins outright and is wrapped in a one-element list.
		Account account = this.loadAccountByUsername(username);
		if(account != null) {
			List<Account> accounts = new ArrayList<>();
			accounts.add(account);
			return accounts;
		}
		// The mobile route runs if either the mobile switch (default on) or the SMS-code switch
		// (default off) is enabled.
		if(isConfigEnabled(CAS_SERVER_AUTHN_MOBILE_ENABLED, true)
    			|| isConfigEnabled(CAS_SERVER_AUTHN_SMS_CODE_ENABLED, false)) {
			log.debug("loadByMobile is enabled");
			List<Account> accounts = this.loadAccountsByMobile(username);
			// A null result, such as a rejected format, falls through to the next route just like
			// an empty one.
			if(accounts != null && !accounts.isEmpty() && accounts.size() > 0) {
				return accounts;
			}
		}
		if(isConfigEnabled(CAS_SERVER_AUTHN_EMAIL_ADDRESS_ENABLED, true)) {
			log.debug("loadByEmailAddress is enabled");
			List<Account> accounts = this.loadAccountsByEmailAddress(username);
			if(accounts != null && !accounts.isEmpty() && accounts.size() > 0) {
				return accounts;
			}
		}
		if(isConfigEnabled(CAS_SERVER_AUTHN_IDENTITY_NO_ENABLED, true)) {
			log.debug("loadByIdentityTypeNo is enabled");
			List<Account> accounts = this.loadAccountsByIdentityNo(username);
			if(accounts != null && !accounts.isEmpty() && accounts.size() > 0) {
				return accounts;
			}
		}
		// Lookup by user id is the last route and runs only when face or biometric sign-in is
		// switched on.
		if(isConfigEnabled(CAS_SERVER_AUTHN_FACE_ENABLED, false)
				|| isConfigEnabled(CAS_SERVER_AUTHN_BIOMETRICS_ENABLED, false)) {
			log.debug("face or biometrics is enabled, loadByUserId");
			List<Account> accounts = this.loadAccountsByUserId(username);
			if(accounts != null && !accounts.isEmpty() && accounts.size() > 0) {
				return accounts;
			}
		}
		// Null, not an empty list, means no route found anything or every route was switched off.
		return null;
	}

	@Override
	public Account loadAccountByUsername(String username) {
		return this.userSaSecurityAccountRemote.loadUserInfoByAccountName(username);
	}

	@Override
	public List<Account> loadAccountsByMobile(String mobile) {
		// Input that does not fit the mobile regex returns null without contacting the remote
		// service.
		if (!this.isMobile(mobile)) {
			return null;
		}

		return this.userSaSecurityAccountRemote.loadUserInfoByPhoneNumber(mobile);
	}

	@Override
	public List<Account> loadAccountsByEmailAddress(String emailAddress) {
		if (!this.isEmailAddress(emailAddress)) {
			return null;
		}

		return this.userSaSecurityAccountRemote.loadUserInfoByEmail(emailAddress);
	}

	@Override
	public List<Account> loadAccountsByIdentityNo(String identityNo) {
		if (!this.isIdentityNo(identityNo)) {
			return null;
		}

		return this.userSaSecurityAccountRemote.loadUserInfoByCertificateNumber(identityNo);
	}

	@Override
	public List<Account> loadAccountsByUserNo(String userNo) {
		return this.userSaSecurityAccountRemote.loadUserInfoByUid(userNo);
	}
	
	@Override
	public List<Account> loadAccountsByUserId(String userId) {
		return this.userSaSecurityAccountRemote.loadUserInfoByUserId(userId);
	}

	@Override
	public boolean autoRegisterGuestAccountByMobileEnabled() {
		// Both the runtime config entry (default off when missing) and the local property must be
		// true.
		return isConfigEnabled(AUTO_REGISTER_GUEST_ACCOUNT_BY_MOBILE_ENABLED, false) && this.autoRegisterGuestAccountByMobileEnabled;
	}

	@Override
	public List<Account> registerGuest(String mobile) {
		// The same double gate as autoRegisterGuestAccountByMobileEnabled is repeated here, so a
		// direct call cannot bypass it.
		if (!isConfigEnabled(AUTO_REGISTER_GUEST_ACCOUNT_BY_MOBILE_ENABLED, false) || !this.autoRegisterGuestAccountByMobileEnabled) {
			return null;
		}
		// Only a well-formed mobile number is sent for registration; anything else returns null.
		if (!this.isMobile(mobile)) {
			return null;
		}
		return this.userSaSecurityAccountRemote.autoRegisterGuestAccountByMobile(mobile);
	}
	
	@Override
	public PasswordDetectVO detectPassword(String accountName, String rawPassword) {
		return this.userSaSecurityAccountRemote.detectPassword(accountName, rawPassword);
	}
	
	public UserSaAccountService(
			final ConfigRetriever casServerSaApiConfigRetriever,
			final UserSaSecurityAccountRemote userSaSecurityAccountRemote
	) {
		this.casServerSaApiConfigRetriever = casServerSaApiConfigRetriever;
		this.userSaSecurityAccountRemote = userSaSecurityAccountRemote;
	}
}
