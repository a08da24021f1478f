package com.mirario.insititute.jobs.nwpu.esb.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The jobs server's HTTP helper (the dk and server HttpUtil extend it): one request through a
 * shared pooled client. parameters go to the query string, headers to the request, entity is sent
 * as the UTF-8 body; a failed call is logged and gives null. The caller closes the response with
 * close(HttpResponse).
 */
public class HttpUtils {

	private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

	/**
	 * useSystemProperties makes the client follow the JVM's proxy and TLS system properties. The
	 * pool allows 20 connections per host and 50 in all.
	 */
	private static final CloseableHttpClient CLIENT = HttpClients.custom().useSystemProperties()
			.setMaxConnPerRoute(20).setMaxConnTotal(50).build();

	public static HttpResponse execute(String url, String method, String username, String password,
			Map<String, Object> parameters, Map<String, Object> headers, String entity) {
		// A timeout of 0 keeps the client's default timeouts.
		return execute(url, method, username, password, parameters, headers, entity, 0);
	}

	/**
	 * username and password, when given, go as HTTP basic authentication; timeout is in
	 * milliseconds, 0 keeps the client's default.
	 */
	public static HttpResponse execute(String url, String method, String username, String password,
			Map<String, Object> parameters, Map<String, Object> headers, String entity, int timeout) {
		try {
			URIBuilder uri = new URIBuilder(url);
			if (parameters != null) {
				// addParameter appends, so the URL's own query is kept and a name may repeat. A
				// null value is sent as the text "null".
				parameters.forEach((name, value) -> uri.addParameter(name, String.valueOf(value)));
			}
			RequestBuilder request = RequestBuilder.create(method).setUri(uri.build());
			if (headers != null) {
				headers.forEach((name, value) -> request.addHeader(name, String.valueOf(value)));
			}
			if (username != null) {
				// A null password is sent as empty: user "u" gives "u:", so the header is "Basic
				// dTo=".
				String credentials = username + ":" + (password == null ? "" : password);
				request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			if (entity != null) {
				// Unless the caller's headers carry a Content-Type, the entity's text/plain;
				// charset=UTF-8 is sent.
				request.setEntity(new StringEntity(entity, StandardCharsets.UTF_8));
			}
			if (timeout > 0) {
				// This per-request config replaces the client's defaults for this call, with one
				// value for both the connect and the socket timeout.
				request.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
			}
			return CLIENT.execute(request.build());
		} catch (Exception e) {
			// Any failure, a malformed URL or method included, is logged with the URL and gives
			// null, so callers must check.
			log.warn("{} {} failed: {}", method, url, e.toString());
			return null;
		}
	}

	public static void close(HttpResponse response) {
		if (response == null) {
			return;
		}
		try {
			EntityUtils.consumeQuietly(response.getEntity());
			if (response instanceof CloseableHttpResponse) {
				((CloseableHttpResponse) response).close();
			}
		} catch (Exception e) {
			log.debug("close failed: {}", e.toString());
		}
	}
}
