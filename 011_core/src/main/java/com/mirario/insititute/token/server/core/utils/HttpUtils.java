package com.mirario.insititute.token.server.core.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.util.Base64Utils;

/**
 * Plain HTTP calls to outside servers over one shared, pooled HttpClient. The response is returned
 * whatever its status code; the caller reads the entity and must pass the response to close,
 * which hands the connection back to the pool. Parameters go into the URL query, except for a POST
 * without an entity, where they are the URL-encoded form body.
 */
public class HttpUtils {

	private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

	/**
	 * Opening a connection and getting one from the pool each fail after 5 s. The 15 s socket
	 * timeout applies to each wait for data, not to the whole reply.
	 */
	private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
			.setConnectTimeout(5000)
			.setConnectionRequestTimeout(5000)
			.setSocketTimeout(15000)
			.build();

	/**
	 * One client serves the whole process, with at most 200 open connections and 50 per route.
	 * Responses that are never closed use these up, and later calls then wait out the 5 s pool
	 * timeout.
	 */
	private static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom()
			.setDefaultRequestConfig(REQUEST_CONFIG)
			.setMaxConnTotal(200)
			.setMaxConnPerRoute(50)
			.build();

	public static HttpResponse executeGet(String url) throws Exception {
		return executeGet(url, null);
	}

	public static HttpResponse executeGet(String url, Map<String, Object> parameters) throws Exception {
		// Null parameters add nothing to the query.
		return HTTP_CLIENT.execute(new HttpGet(withQuery(url, parameters).build()));
	}

	public static HttpResponse executePost(String url, String entity, Map<String, Object> parameters) throws Exception {
		return executePost(url, null, null, entity, parameters, ContentType.APPLICATION_JSON);
	}

	/**
	 * Sends Basic authentication when basicAuthUser is given, and entity (if any) as the body in
	 * contentType.
	 */
	public static HttpResponse executePost(String url, String basicAuthUser, String basicAuthPassword, String entity,
			Map<String, Object> parameters, ContentType contentType) throws Exception {
		HttpPost httpPost;
		// With an entity, the parameters go in the query. Without one, they become the form body
		// and the URL is used as given. An entity of "" still counts as an entity.
		if (entity != null) {
			httpPost = new HttpPost(withQuery(url, parameters).build());
			// The charset is always UTF-8, whatever contentType carries.
			httpPost.setEntity(new StringEntity(entity, contentType.withCharset(StandardCharsets.UTF_8)));
		} else {
			httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs(parameters), StandardCharsets.UTF_8));
		}
		if (StringUtils.isNotBlank(basicAuthUser)) {
			// A null password is sent as empty, giving "user:" before encoding.
			String credentials = basicAuthUser + ":" + StringUtils.defaultString(basicAuthPassword);
			httpPost.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64Utils.encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return HTTP_CLIENT.execute(httpPost);
	}

	/**
	 * GETs url when jsonBody is null, else POSTs it as JSON, and returns the JSON reply. Null on an
	 * exception, an empty or non-JSON body, or a non-zero errcode (how the WeChat and DingTalk APIs
	 * answer errors). what names the call in the log; the URL is not logged, it may carry a secret.
	 */
	public static JSONObject executeForJson(String url, String jsonBody, String what) {
		HttpResponse httpResponse = null;
		try {
			// Only a null jsonBody means GET; an empty string is POSTed.
			httpResponse = jsonBody == null ? executeGet(url)
					: executePost(url, null, null, jsonBody, null, ContentType.APPLICATION_JSON);
			// parseObject gives null for an empty body, handled below. A body that is not JSON
			// throws and ends in the catch.
			JSONObject resultJsonObject = JSONObject.parseObject(EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8));
			if (resultJsonObject == null) {
				log.info("Get {}: empty reply", what);
				return null;
			}
			// getIntValue reads a missing errcode as 0, so a reply with no errcode counts as
			// success.
			if (resultJsonObject.getIntValue("errcode") != 0) {
				log.info("Get {} fail: errcode [{}], errmsg [{}]", what, resultJsonObject.get("errcode"), resultJsonObject.getString("errmsg"));
				return null;
			}
			return resultJsonObject;
		} catch (Exception e) {
			log.info("Get {} exception: {}", what, e.toString());
			return null;
		} finally {
			// Closing in finally returns the connection to the pool on every path, including a
			// failed read.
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
			// Only a CloseableHttpResponse has a connection to release; other responses are only
			// drained.
			if (httpResponse instanceof CloseableHttpResponse) {
				((CloseableHttpResponse) httpResponse).close();
			}
		} catch (IOException e) {
			log.debug("Close http response exception: {}", e.toString());
		}
	}

	private static URIBuilder withQuery(String url, Map<String, Object> parameters) throws Exception {
		URIBuilder uriBuilder = new URIBuilder(url);
		uriBuilder.addParameters(nameValuePairs(parameters));
		return uriBuilder;
	}

	/** A null value is sent as an empty one. */
	private static List<NameValuePair> nameValuePairs(Map<String, Object> parameters) {
		List<NameValuePair> pairs = new ArrayList<>();
		if (parameters != null) {
			// Pairs keep the map's iteration order.
			parameters.forEach((name, value) -> pairs.add(new BasicNameValuePair(name, value == null ? "" : String.valueOf(value))));
		}
		return pairs;
	}

}
