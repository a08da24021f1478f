package com.mirario.insititute.jobs.server.common.context.request;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** What a request leaves for the code it calls: the client's address. */
@Getter
@AllArgsConstructor
public class HttpRequest {

	/**
	 * Either the first X-Forwarded-For entry or the peer address, as chosen by
	 * HttpRequestContextFilter.
	 */
	private final String clientIp;
}
