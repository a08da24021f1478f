package com.mirario.insititute.token.server.core.request;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for reading the current request, as HttpServletRequestHolder publishes it.
 * Request-less callers get null rather than an exception.
 */
public class HttpRequestUtils {

	/**
	 * Servlet header lookup ignores case, so this lower-case name also matches "User-Agent".
	 */
	public static final String USER_AGENT_HEADER = "user-agent";

	/**
	 * The client marks the device it logs in from as trusted with this request parameter (or
	 * header of the same name).
	 */
	public static final String TRUST_AGENT_PARAMETER = "trustAgent";

	public static String getHttpServletRequestUserAgent() {
		HttpServletRequest request = HttpServletRequestHolder.getHttpServletRequest();
		if (request == null) {
			return null;
		}
		return request.getHeader(USER_AGENT_HEADER);
	}

	/**
	 * Whether the client asked to trust this device: null when the request says nothing, else
	 * true only for "true" in any case.
	 */
	public static Boolean getHttpServletRequestTrustAgent() {
		HttpServletRequest request = HttpServletRequestHolder.getHttpServletRequest();
		if (request == null) {
			return null;
		}
		String trustAgent = request.getParameter(TRUST_AGENT_PARAMETER);
		// The parameter wins over the header. The header is read only when the parameter is
		// missing or blank.
		if (StringUtils.isBlank(trustAgent)) {
			trustAgent = request.getHeader(TRUST_AGENT_PARAMETER);
		}
		// Boolean.valueOf gives false for anything but "true" (any case), so "yes" or "1" read as
		// false, not null.
		return StringUtils.isBlank(trustAgent) ? null : Boolean.valueOf(trustAgent.trim());
	}

}
