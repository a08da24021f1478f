/*
 * Sends POSTs to the AIFACE server, either as a URL-encoded form built from a JSON object or as a
 * multipart body from a prepared builder. Both forms meet in one private post step that sets the
 * headers, runs the call and reads the reply as UTF-8 text. Each call opens its own default
 * HttpClient and closes it along with the response, so no connection is kept between calls.
 */
package com.mirario.insititute.token.server.face.domain.aiface.utils;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Form and multipart POSTs to the AIFACE server, each header given as a JSON field. Returns the
 * reply body, or null when the call fails.
 */
public class HttpReqUtils {

	private static final Logger log = LoggerFactory.getLogger(HttpReqUtils.class);

	public static String httpPostForm(String url, JSONObject formParams, JSONObject headers) {
		List<NameValuePair> pairs = new ArrayList<>();
		if (formParams != null) {
			for (Map.Entry<String, Object> param : formParams.entrySet()) {
				// A null value is sent as an empty string and others through String.valueOf. For
				// example, {"a":1,"b":null} gives the body a=1&b=.
				pairs.add(new BasicNameValuePair(param.getKey(), param.getValue() == null ? "" : String.valueOf(param.getValue())));
			}
		}
		return post(url, new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8), headers);
	}

	public static String httpPostForm(String url, MultipartEntityBuilder body, JSONObject headers) {
		// build() runs here, outside post's try, so a null builder throws to the caller instead of
		// giving null.
		return post(url, body.build(), headers);
	}

	private static String post(String url, HttpEntity entity, JSONObject headers) {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(entity);
		if (headers != null) {
			for (Map.Entry<String, Object> header : headers.entrySet()) {
				// Null header values are sent as empty headers rather than skipped.
				httpPost.setHeader(header.getKey(), header.getValue() == null ? "" : String.valueOf(header.getValue()));
			}
		}
		// Try-with-resources closes the response and then the client, even when reading fails. A
		// non-2xx reply is not an error here: its body is returned like any other.
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(httpPost)) {
			// A reply with no entity makes toString throw, which ends in the catch.
			return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Only the exception text is logged, not the request body or headers.
			log.error("post to {} error: {}", url, e.toString());
			return null;
		}
	}

}
