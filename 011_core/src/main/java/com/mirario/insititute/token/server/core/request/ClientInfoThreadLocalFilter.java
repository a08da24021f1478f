/*
 * Builds a ClientInfo from each HTTP request and shares it through ClientInfoHolder, so code
 * further down the filter chain reads the client details from the holder rather than from the
 * request. The holder is set before the chain call and cleared after it.
 */
package com.mirario.insititute.token.server.core.request;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;

/**
 * Puts the ClientInfo of each request in ClientInfoHolder for the whole chain and clears it
 * afterwards. Runs right after HttpServletRequestThreadLocalFilter.
 */
public class ClientInfoThreadLocalFilter implements Filter, Ordered {

	private static final Logger log = LoggerFactory.getLogger(ClientInfoThreadLocalFilter.class);

	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain filterChain)
			throws IOException, ServletException {
		try {
			// The cast needs an HTTP request: any other ServletRequest throws here before the
			// holder is set, and the finally block still runs.
			ClientInfo clientInfo = new ClientInfo((HttpServletRequest) request);
			ClientInfoHolder.setClientInfo(clientInfo);
			log.debug("clientInfo is {}", clientInfo);
			filterChain.doFilter(request, response);
		} finally {
			// Runs even when the chain throws, so a value left by this request does not carry over
			// to the next request on the same pooled thread.
			ClientInfoHolder.clear();
		}
	}

	@Override
	public int getOrder() {
		// Spring puts lower values first, so -99 runs this filter ahead of filters with a larger
		// order.
		return -99;
	}

}
