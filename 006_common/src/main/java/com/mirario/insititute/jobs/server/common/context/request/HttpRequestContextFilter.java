package com.mirario.insititute.jobs.server.common.context.request;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Binds each request's client address to HttpRequestContext for the time of the request; the
 * first address of X-Forwarded-For wins over the peer's.
 */
public class HttpRequestContextFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String clientIp = request.getRemoteAddr();
		if (request instanceof HttpServletRequest) {
			String forwardedFor = ((HttpServletRequest) request).getHeader("X-Forwarded-For");
			if (forwardedFor != null && !forwardedFor.trim().isEmpty()) {
				clientIp = forwardedFor.split(",")[0].trim();
			}
		}
		HttpRequestContext.setRequest(new HttpRequest(clientIp));
		try {
			chain.doFilter(request, response);
		} finally {
			// Cleared in finally, even when the chain throws, so a reused thread does not carry
			// this address into the next request.
			HttpRequestContext.setRequest(null);
		}
	}
}
