package com.mirario.insititute.token.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * The token server with the message centre, the authx log and the user and attest brokers switched
 * on, and the attest server's URL on a port kept for BothServersTest, which starts it there.
 */
@TestPropertySource(properties = {"messagecenter.enabled=true", "authx-log.enabled=true",
		"user.rabbitmq.enabled=true", "user.rabbitmq.consumer.enabled=true",
		"attest.rabbitmq.enabled=true", "attest.rabbitmq.apppushAttest2TokenRabbitReceiver.enabled=true"})
abstract class OnlineTestBase extends TokenServerTestBase {

	// Static, so the port is chosen once when the class loads and every subclass and
	// BothServersTest share it.
	static final int ATTEST_PORT = freePort();

	@Autowired
	@Qualifier("tokenServerRabbitTemplate")
	protected RabbitTemplate rabbitTemplate;

	@Autowired
	@Qualifier("tokenServerRabbitAdmin")
	protected RabbitAdmin rabbitAdmin;

	@Autowired
	protected StringRedisTemplate redis;

	private static int freePort() {
		// Port 0 lets the system pick a free port; the socket is closed on return, leaving the
		// port open for the attest server to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@DynamicPropertySource
	static void attestServer(DynamicPropertyRegistry registry) {
		registry.add("attest.server.url", () -> "http://localhost:" + ATTEST_PORT + "/attest");
		// the configs a test hands over behind the licence gate are not reloaded under it
		registry.add("cas-server-sa-api.config.schedule.repeatInterval", () -> "3600000");
	}

	/** A password login behind the licence gate (as the base's) that also names the device's push client id. */
	protected String loginWithClientId(String username, String password, String deviceId, String clientId) {
		return passwordLoginBehindGate(username, password, "app1", deviceId, "clientId", clientId).getJSONObject("data").getString("idToken");
	}

	/** The app messages the message centre stand-in keeps for a device's client id. */
	protected List<JSONObject> pushes(String clientId) {
		JSONArray items = JSONObject.parseObject(rest.getForObject(STUBS_URL + "/v1/message/app/messages?clientId=" + clientId, String.class))
				.getJSONObject("data").getJSONArray("items");
		return items.toJavaList(JSONObject.class);
	}

	protected JSONObject awaitPush(String clientId) throws InterruptedException {
		// The first message is enough; await keeps polling while the list is empty.
		return await(() -> pushes(clientId).stream().findFirst().orElse(null));
	}

	protected static JSONObject handleKey(JSONObject push) {
		// handleKey is a JSON string inside data, so it is parsed a second time.
		return JSONObject.parseObject(push.getJSONObject("data").getString("handleKey"));
	}

	protected void insertOnline(String id, String username, String deviceId, String clientId, String idToken, String userAgent) {
		// LOGOUT_TIME is left null, which marks the row as online; now(3) stores milliseconds.
		jdbcTemplate.update("insert into TB_ONLINE_USER (ID, USERNAME, DEVICE_ID, CLIENT_ID, ID_TOKEN, USER_AGENT, LOGIN_TIME) values (?, ?, ?, ?, ?, ?, now(3))",
				id, username, deviceId, clientId, idToken, userAgent);
	}

	protected Map<String, Object> row(String id) {
		return jdbcTemplate.queryForMap("select * from TB_ONLINE_USER where ID = ?", id);
	}

	/** A call of the POA API; clientName null leaves the X-Poa-Client-Name header out. */
	protected ResponseEntity<String> poa(String path, String contentType, Object body, String clientName) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-Type", contentType);
		if (clientName != null) {
			headers.set("X-Poa-Client-Name", clientName);
		}
		return rest.exchange(url(path), HttpMethod.POST, new HttpEntity<>(body, headers), String.class);
	}

	protected String directCreate(String accountName) {
		// Uses the "portal" client name, which the POA API accepts in these tests.
		return json(poa("/v1/idtoken/directCreate", MediaType.APPLICATION_FORM_URLENCODED_VALUE, form("accountName", accountName), "portal"))
				.getJSONObject("data").getString("idToken");
	}
}
