package com.mirario.insititute.attest.server.remote.domain.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain HTTP calls to the sign-in providers over one shared, pooled HttpClient. The caller reads
 * the entity and must pass the response to close, which hands the connection back to the pool.
 */
public class HttpUtils {

	private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

	/**
	 * Connecting and leasing a pooled connection may each take up to 5 s, and a silent socket up
	 * to 10 s. A hung provider then fails the call instead of holding the thread.
	 */
	private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
			.setConnectTimeout(5000)
			.setConnectionRequestTimeout(5000)
			.setSocketTimeout(10000)
			.build();

	/**
	 * At most 20 connections per host and 100 in all. A 21st concurrent call to one provider waits
	 * up to the 5 s connection-request timeout.
	 */
	private static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom()
			.setDefaultRequestConfig(REQUEST_CONFIG)
			.setMaxConnTotal(100)
			.setMaxConnPerRoute(20)
			.build();

	/**
	 * The response is returned whatever its status code; the URL is not logged because it may
	 * carry a secret.
	 */
	public static HttpResponse executeGet(String url) throws Exception {
		// The caller must pass the response to close, or its connection stays leased from the
		// pool.
		return HTTP_CLIENT.execute(new HttpGet(url));
	}

	/**
	 * POSTs jsonBody as application/json in UTF-8.
	 */
	public static HttpResponse executePost(String url, String jsonBody) throws Exception {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
		return HTTP_CLIENT.execute(httpPost);
	}

	/**
	 * GETs url when jsonBody is null, else POSTs it, and returns the JSON reply. Null on an
	 * exception, an empty or non-JSON body, or a non-zero errcode (how the WeChat and DingTalk APIs
	 * answer errors). what names the call in the log; the URL is not logged.
	 */
	public static JSONObject executeForJson(String url, String jsonBody, String what) {
		HttpResponse httpResponse = null;
		try {
			httpResponse = jsonBody == null ? executeGet(url) : executePost(url, jsonBody);
			// The whole body is read before the finally block closes the response. fastjson gives
			// null for an empty text and throws on non-JSON, and the catch turns that into null.
			JSONObject resultJsonObject = JSONObject.parseObject(EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8));
			if (resultJsonObject == null) {
				log.info("Get {}: empty reply", what);
				return null;
			}
			// getIntValue gives 0 when errcode is absent, so a reply without errcode counts as
			// success.
			if (resultJsonObject.getIntValue("errcode") != 0) {
				log.info("Get {} fail: errcode [{}], errmsg [{}]", what,
						resultJsonObject.get("errcode"), resultJsonObject.getString("errmsg"));
				return null;
			}
			return resultJsonObject;
		} catch (Exception e) {
			log.info("Get {} exception: ", what, e);
			return null;
		} finally {
			// Runs on every path, so the connection goes back to the pool even after a parse
			// failure.
			close(httpResponse);
		}
	}

	/**
	 * Null-safe and never throws.
	 */
	public static void close(HttpResponse httpResponse) {
		if (httpResponse == null) {
			return;
		}
		try {
			// Reading any rest of the body first lets the pool reuse the connection.
			EntityUtils.consumeQuietly(httpResponse.getEntity());
			// Only a CloseableHttpResponse has a close; for any other response, consuming the
			// entity is all that is done.
			if (httpResponse instanceof CloseableHttpResponse) {
				((CloseableHttpResponse) httpResponse).close();
			}
		} catch (IOException e) {
			log.debug("Close http response exception: {}", e.toString());
		}
	}

}
