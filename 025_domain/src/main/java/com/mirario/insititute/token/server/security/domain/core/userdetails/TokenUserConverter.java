/*
 * Builds TokenUser objects from three sources: an account entity, a signed token, or an existing
 * UserDetails. Only the token path uses the injected token utility. The utility arrives by field
 * injection, so that path works only when the converter is a Spring-managed bean. Every path
 * starts with an empty authority list, and only the account and token paths fill the attribute
 * map.
 */
package com.mirario.insititute.token.server.security.domain.core.userdetails;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.security.domain.utils.JWTTokenUtil;

import io.jsonwebtoken.Claims;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class TokenUserConverter {

	@Autowired
	private JWTTokenUtil jwtTokenUtil;


	/**
	 * Copies identity and status flags from the account and leaves authorities empty. Some
	 * attributes repeat the same value under two keys: "uid" and "userNo" both hold the user
	 * number, and "name" and "userName" both hold the name.
	 */
	public TokenUser convertFromAccount(Account account) {
		TokenUser userDetails = null;

		String username = account.getUsername();
		String password = account.getPassword();
		List<GrantedAuthority> authorities = new ArrayList<>();
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("uid", account.getUserNo());
		attributes.put("name", account.getName());
		attributes.put("accountId", account.getId());
		attributes.put("accountName", account.getUsername());
		attributes.put("userId", account.getUserId());
		attributes.put("userNo", account.getUserNo());
		attributes.put("userName", account.getName());
		attributes.put("identityTypeId", account.getIdentityTypeId());
		attributes.put("identityTypeCode", account.getIdentityTypeCode());
		attributes.put("identityTypeName", account.getIdentityTypeName());
		attributes.put("organizationId", account.getOrganizationId());
		attributes.put("organizationCode", account.getOrganizationCode());
		attributes.put("organizationName", account.getOrganizationName());

		boolean enabled = account.getEnabled();
		boolean accountNonExpired = account.getAccountNonExpired();
		boolean credentialsNonExpired = account.getCredentialsNonExpired();
		boolean accountNonLocked = account.getAccountNonLocked();

		userDetails = new TokenUser(
				username,
				password,
				enabled,
				accountNonExpired,
				credentialsNonExpired,
				accountNonLocked,
				authorities,
				attributes);

		return userDetails;
	}

	/**
	 * Same as convertFromAccount, but it calls eraseCredentials on the result. The returned user
	 * can then be stored or sent without the account password.
	 */
	public TokenUser convertFromAccountEraseCredentials(Account account) {
		TokenUser userDetails = convertFromAccount(account);
		userDetails.eraseCredentials();
		return userDetails;
	}

	/**
	 * Returns null, not an exception, when the token is expired, so callers must check for null. A
	 * token that is not expired but yields no claims throws BadCredentialsException.
	 */
	public TokenUser convertFromTokenEraseCredentials(String token) {
		TokenUser userDetails = null;

		if (!jwtTokenUtil.isTokenExpired(token)) {
			Claims claims = jwtTokenUtil.getClaimsFromToken(token);
			if(claims == null) {
				throw new BadCredentialsException("token invalid");
			}

			String username = claims.getSubject();
			List<GrantedAuthority> authorities = new ArrayList<>();
			Map<String, Object> attributes = new HashMap<>();

			// claims prefixed with "ATTR_" carry user attributes
			for(String key : claims.keySet()) {
				if(key.startsWith("ATTR_")) {
					Object o = claims.get(key);
					// substring(5) drops the five-character prefix, so the claim "ATTR_orgCode"
					// becomes the attribute "orgCode". Claims without the prefix, such as the
					// subject, are not copied.
					attributes.put(key.substring(5), o);
				}
			}

			// The subject fills both the username and the password slot. eraseCredentials then
			// clears the password straight away.
			userDetails = new TokenUser(
					username,
					username,
					authorities,
					attributes);
			userDetails.eraseCredentials();
			String deviceId = null;

			if (claims.containsKey("deviceId")) {
				// The cast throws ClassCastException if the claim holds a non-String value. When
				// the claim is absent, the device id is set to null.
				deviceId = (String) claims.get("deviceId");
			}
			userDetails.setDeviceId(deviceId);
		}

        return userDetails;
    }

	/**
	 * Keeps the source's password and authorities but gives an empty attribute map. The result has
	 * no uid, organization or other account attributes.
	 */
	public TokenUser convertFromUserDetails(UserDetails userDetails) {
		TokenUser tokenUser = null;

		Map<String, Object> attributes = new HashMap<>();

		tokenUser = new TokenUser(
				userDetails.getUsername(),
				userDetails.getPassword(),
				userDetails.getAuthorities(),
				attributes);

		return tokenUser;
	}

}
