package com.mirario.insititute.token.server.security.domain.utils;

import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The TokenUser the current request is authenticated as (by its id token), or null.
 */
public class CurrentUserUtils {

	public static TokenUser currentTokenUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null && authentication.getPrincipal() instanceof TokenUser) {
			return (TokenUser) authentication.getPrincipal();
		}
		return null;
	}

	private CurrentUserUtils() {
	}

}
