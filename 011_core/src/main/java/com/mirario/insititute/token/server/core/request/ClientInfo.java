package com.mirario.insititute.token.server.core.request;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Who sent the current request: the client's IP address (the first X-Forwarded-For entry when a
 * proxy put one there, else the remote address).
 */
public class ClientInfo {

	public static final String X_FORWARDED_FOR = "X-Forwarded-For";

	private final String clientIpAddress;

	public ClientInfo(final HttpServletRequest request) {
		String forwardedFor = request.getHeader(X_FORWARDED_FOR);
		// Only the first X-Forwarded-For entry is kept, so a header "a , b" gives "a". A blank
		// header falls back to the remote address.
		this.clientIpAddress = StringUtils.isNotBlank(forwardedFor) ? forwardedFor.split(",")[0].trim() : request.getRemoteAddr();
	}

	public String getClientIpAddress() {
		return clientIpAddress;
	}

	@Override
	public String toString() {
		return "ClientInfo [clientIpAddress=" + clientIpAddress + "]";
	}

}
