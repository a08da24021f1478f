package com.mirario.insititute.jobs.nwpu.esb.utils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls one service of the NWPU ESB data center: POST {baseUrl}/{serviceName} with the client id
 * in the clientId header and the service's parameters as the JSON body. Gives the reply text, or
 * null when the call fails.
 */
public class HttpClientUtils {

	private static final Logger log = LoggerFactory.getLogger(HttpClientUtils.class);

	public static String getData(String baseUrl, String clientId, String serviceName, String paramsJson) {
		Map<String, Object> headers = new LinkedHashMap<>();
		headers.put("clientId", clientId);
		headers.put("Content-Type", "application/json;charset=UTF-8");
		// No basic auth, no query parameters and the client's default timeout; the service
		// parameters travel only in the body.
		HttpResponse response = HttpUtils.execute(baseUrl + "/" + serviceName, "POST", null, null, null, headers, paramsJson);
		try {
			// The body is read whatever the HTTP status, so an error reply comes back as text too.
			return response == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			log.warn("ESB {} reply unreadable: {}", serviceName, e.toString());
			return null;
		} finally {
			// Runs also when reading fails, returning the connection to the pool.
			HttpUtils.close(response);
		}
	}
}
