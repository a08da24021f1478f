package com.mirario.insititute.attest.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestTemplate;

import stubs.servers.StubsApplication;

/**
 * Starts the attest server on a random port against the real Redis and the stubs app, which runs
 * once per JVM on its own random port.
 */
@SpringBootTest(classes = AttestServerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = {
				"attest-server.fedauth.workweixin.enabled=true",
				"attest-server.fedauth.dingtalk.enabled=true",
				"cas-server-sa-api.config.schedule.startDelay=1000",
				"cas-server-sa-api.config.schedule.repeatInterval=1000"})
abstract class AttestServerTestBase {

	// This is static, so the stubs app starts once per JVM when the first test class loads, and
	// every subclass shares it. Port 0 lets it take a free port.
	static final ConfigurableApplicationContext STUBS = StubsApplication.start("--server.port=0");

	// This is the actual port, which is known only after the stubs server has started.
	static final String STUBS_URL = "http://localhost:" + STUBS.getEnvironment().getProperty("local.server.port");

	final RestTemplate rest = new RestTemplate();

	@LocalServerPort
	int port;

	@DynamicPropertySource
	static void outsideServices(DynamicPropertyRegistry registry) {
		// Every outside service the attest server calls is pointed at the stubs app.
		for (String key : new String[] {"user-data-service-sa-api.server.url", "tpas-agent-service.server.url",
				"cas-server-sa-api.server.url", "cas-server-site.server.url", "attest-server.weixin.api-url",
				"attest-server.workweixin.api-url", "attest-server.dingtalk.api-url"}) {
			registry.add(key, () -> STUBS_URL);
		}
	}

	JSONObject post(String path, Object body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// The attest server answers under the /attest context path.
		return rest.postForObject("http://localhost:" + port + "/attest" + path,
				new HttpEntity<>(JSONObject.toJSONString(body), headers), JSONObject.class);
	}

	JSONObject body(Object... keyValues) {
		JSONObject body = new JSONObject();
		// Arguments alternate key and value; an odd count fails on the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			body.put((String) keyValues[i], keyValues[i + 1]);
		}
		return body;
	}

	/** The code in the last message that the agent stand-in got for this address. */
	String lastCodeSentTo(String to) {
		JSONArray items = rest.getForObject(STUBS_URL + "/api/v1/tpas/messages?to={to}", JSONObject.class, to)
				.getJSONObject("data").getJSONArray("items");
		// This takes the first four-digit run of the newest message, so codes sent earlier are
		// ignored. With no message at all the index is -1 and the call throws.
		Matcher matcher = Pattern.compile("\\d{4}").matcher(items.getJSONObject(items.size() - 1).getString("message"));
		return matcher.find() ? matcher.group() : null;
	}
}
