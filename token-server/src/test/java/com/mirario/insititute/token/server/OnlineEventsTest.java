/*
 * Drives the token server's session side end to end: logins go over HTTP, and their outcome events
 * are read back off RabbitMQ queues. Login history is checked in Redis, and sessions are checked
 * as rows of TB_ONLINE_USER. Kickouts and password resets are injected by publishing JSON to
 * fanout exchanges; the test then waits for the server's listeners to stamp KICKOUT_TIME or
 * LOGOUT_TIME on the matching rows and reads the app pushes recorded at the stubs app. The receive
 * helper parks messages for other devices in the per-queue taken map, so events that arrive in any
 * order can still be matched by device id. After each test, clean removes the rows, Redis history
 * keys and log queue the tests create.
 */
package com.mirario.insititute.token.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.security.domain.attest.detect.Detector;
import com.mirario.insititute.token.server.security.domain.login.service.LoginHistoryService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Authentication events, login history and online users, kickout, password change
 * and the POA API.
 */
class OnlineEventsTest extends OnlineTestBase {

	/**
	 * Declared and bound by eachLoginOutcomeIsSentToTheBrokers itself, and deleted again in clean,
	 * so each test that needs it starts from an empty queue.
	 */
	private static final String AUTHX_LOG_QUEUE = "test.authx-log.token-server";

	/**
	 * The test expects this detector to answer false for a device found in the login history and
	 * true for a device that is not there.
	 */
	@Autowired
	@Qualifier("usernameLoginDeviceDetector")
	private Detector usernameLoginDeviceDetector;

	/**
	 * Lets a test write history entries directly, without an HTTP login, including a call with no
	 * device id.
	 */
	@Autowired
	private LoginHistoryService loginHistoryService;

	@AfterEach
	void clean() {
		// Covers every username the tests log in or insert, so online rows from one test never
		// match another test's kickout or push queries.
		jdbcTemplate.update("delete from TB_ONLINE_USER where USERNAME in ('lisi', 'kick-a', 'kick-b', 'kick-c', 'pw-user', 'pw-other', 'push-user')");
		// Both of lisi's history hashes are cleared, so the detector in a later test knows none of
		// the devices used here.
		redis.delete(List.of("TOKEN_SERVER:ACCOUNT_LOGIN_HISTORY_MAP:username:lisi", "TOKEN_SERVER:ACCOUNT_LOGIN_HISTORY_MAP:username_dvid:lisi"));
		// Deleting the queue also drops any unread authx messages and its binding; the
		// login-outcome test declares both again.
		rabbitAdmin.deleteQueue(AUTHX_LOG_QUEUE);
	}

	/** Messages taken off a queue for another device than the one looked for, by queue. */
	private final Map<String, List<JSONObject>> taken = new HashMap<>();

	/** The next message on the queue about this device (the fields, unwrapped from the authx log's "json"). */
	private JSONObject receive(String queue, String deviceId) {
		// Messages already pulled off this queue but not yet claimed, shared across calls so a
		// later call can claim an earlier arrival.
		List<JSONObject> kept = taken.computeIfAbsent(queue, q -> new ArrayList<>());
		// First scan what was parked, then pull one more message and scan again, until a match or
		// a timeout.
		while (true) {
			for (JSONObject fields : kept) {
				if (deviceId.equals(fields.getString("deviceId"))) {
					// Removing during the for-each is fine only because the method returns
					// straight after, before the iterator advances.
					kept.remove(fields);
					return fields;
				}
			}
			// Waits up to 5000 ms; a null result means nothing arrived in that time.
			Message message = rabbitTemplate.receive(queue, 5000);
			if (message == null) {
				throw new AssertionError("no message on " + queue + " for " + deviceId);
			}
			JSONObject body = JSONObject.parseObject(new String(message.getBody(), StandardCharsets.UTF_8));
			// Authx log bodies wrap their fields in a "json" member while the other queues carry
			// them at top level; unwrapping stores both forms with deviceId at the top, e.g.
			// {"json":{"deviceId":"dev-t11"}} is kept as {"deviceId":"dev-t11"}.
			kept.add(body.containsKey("json") ? body.getJSONObject("json") : body);
		}
	}

	/**
	 * The User-Agent header is sent with the form; the test below expects a Windows agent to be
	 * logged as PC and an iPhone superapp agent as APP.
	 */
	private ResponseEntity<String> login(String username, String password, String deviceId, String userAgent) {
		return postForm("/password/passwordLogin", form("username", username, "password", password, "appId", "app1", "deviceId", deviceId),
				"User-Agent", userAgent);
	}

	/** Failure and success, of either login filter, reach direct-exchange and the authx log. */
	@Test
	void eachLoginOutcomeIsSentToTheBrokers() {
		// Purged first so stale events from earlier runs with the same device id cannot be claimed
		// by receive.
		rabbitAdmin.purgeQueue("local-authentication-failed");
		rabbitAdmin.purgeQueue("local-authentication-succeeded");
		// A non-durable test queue, bound with routing key authentication-log-create so it gets a
		// copy of each authx log message.
		Queue authxLog = new Queue(AUTHX_LOG_QUEUE, false);
		rabbitAdmin.declareQueue(authxLog);
		// Declaring the exchange makes the binding possible even if the server has not declared it
		// yet.
		rabbitAdmin.declareExchange(new DirectExchange("authx.log.direct.exchange"));
		rabbitAdmin.declareBinding(BindingBuilder.bind(authxLog).to(new DirectExchange("authx.log.direct.exchange")).with("authentication-log-create"));

		// A wrong password is refused with 401 and produces a failure event.
		assertEquals(401, login("lisi", "wrong", "dev-t11", "Mozilla/5.0 (Windows NT 10.0)").getStatusCodeValue());
		// The right password passes the filter and only then meets the licence gate's 403, so a
		// success event is still sent.
		assertEquals(403, login("lisi", "Ls@123456", "dev-t11", "Mozilla/5.0 (iPhone) superapp").getStatusCodeValue());
		// A distinct device id lets the JWT filter's success event be told apart from the password
		// filter's; the response itself is not checked.
		postForm("/jwt/token/login", form("username", "lisi", "password", "Ls@123456", "appId", "app1", "deviceId", "dev-t11-jwt"));

		JSONObject failed = receive("local-authentication-failed", "dev-t11");
		assertEquals("u1002", failed.getString("userId"));
		assertEquals("lisi", failed.getString("username"));
		assertEquals("ACCOUNT", failed.getString("authnWay"));
		// Only the prefix is fixed: the reason starts with the exception's simple name.
		assertTrue(failed.getString("authnFailReason").startsWith("BadCredentialsException: "), failed.toJSONString());
		JSONObject succeeded = receive("local-authentication-succeeded", "dev-t11");
		assertEquals("lisi", succeeded.getString("accountName"));
		assertEquals("李四", succeeded.getString("name"));
		assertEquals("student", succeeded.getString("identityTypeCode"));
		assertEquals("Mozilla/5.0 (iPhone) superapp", succeeded.getString("userAgent"));
		// The device id is carried in agentId in this event.
		assertEquals("dev-t11", succeeded.getString("agentId"));
		assertNotNull(succeeded.getString("ip"));
		assertEquals("lisi", receive("local-authentication-succeeded", "dev-t11-jwt").getString("username"));

		Map<String, JSONObject> authx = new HashMap<>();
		// dev-t11 produced exactly two authx messages, one failure and one success; keying them by
		// authnResult ("2" and "1" below) keeps the check independent of which arrives first.
		for (int i = 0; i < 2; i++) {
			JSONObject log = receive(AUTHX_LOG_QUEUE, "dev-t11");
			authx.put(log.getString("authnResult"), log);
		}
		// The failed attempt used the Windows agent, hence PC.
		assertEquals("PC", authx.get("2").getString("authnType"));
		assertEquals("lisi", authx.get("2").getString("loginName"));
		JSONObject authxSucceeded = authx.get("1");
		assertEquals("APP", authxSucceeded.getString("authnType"));
		assertEquals("ACCOUNT_PASSWORD", authxSucceeded.getString("authnWay"));
		assertEquals("token-server", authxSucceeded.getString("source"));
	}

	/**
	 * A login is kept in the history that the MFA device detector reads; each issued token
	 * is an online row, and a login on another device ends the earlier session and tells its device.
	 */
	@Test
	void aLoginIsRecordedInTheHistoryAndAsTheOnlineSession() throws Exception {
		// Ends at the licence gate, but the history is written anyway because authentication
		// succeeded.
		login("lisi", "Ls@123456", "dev-t12-a", "Mozilla/5.0");
		// Waits for the per-device entry to appear before reading the username hash, which the
		// same login fills.
		await(() -> redis.opsForHash().get("TOKEN_SERVER:ACCOUNT_LOGIN_HISTORY_MAP:username_dvid:lisi", "dev-t12-a"));
		assertNotNull(redis.opsForHash().get("TOKEN_SERVER:ACCOUNT_LOGIN_HISTORY_MAP:username:lisi", "dev-t12-a"));
		// dev-t12-a is now in the history, so it is not flagged; dev-t12-b has never logged in, so
		// it is.
		assertFalse(usernameLoginDeviceDetector.detect("lisi", "127.0.0.1", "Mozilla/5.0", "dev-t12-a"));
		assertTrue(usernameLoginDeviceDetector.detect("lisi", "127.0.0.1", "Mozilla/5.0", "dev-t12-b"));

		// Goes behind the gate so that tokens are issued and an online row exists; the client id
		// ties that session to a push target.
		String first = loginWithClientId("lisi", "Ls@123456", "dev-t12-a", "client-t12-a");
		Map<String, Object> firstRow = awaitOnlineRow(first);
		assertEquals("client-t12-a", firstRow.get("CLIENT_ID"));
		assertNull(firstRow.get("LOGOUT_TIME"));

		String second = loginWithClientId("lisi", "Ls@123456", "dev-t12-b", "client-t12-b");
		assertEquals("dev-t12-b", awaitOnlineRow(second).get("DEVICE_ID"));
		// Polls for at most 50 × 100 ms = 5 s until the earlier session is marked logged out by
		// the second login.
		for (int i = 0; i < 50 && awaitOnlineRow(first).get("LOGOUT_TIME") == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(awaitOnlineRow(first).get("LOGOUT_TIME"));
		// The displaced device is told which device took over, through handleKey's deviceId.
		JSONObject push = awaitPush("client-t12-a");
		assertEquals("APP_LOGIN", push.getString("messageTypeCode"));
		assertEquals("login", handleKey(push).getString("messageType"));
		assertEquals("dev-t12-b", handleKey(push).getString("deviceId"));
		// The newly logged-in device gets no push about its own login.
		assertTrue(pushes("client-t12-b").isEmpty());
	}

	/** A login that names no device is still kept, by its IP, beside the user's device history. */
	@Test
	void aLoginWithoutDeviceIdIsRecordedBesideTheDeviceHistory() {
		loginHistoryService.loginSuccess("lisi", "127.0.0.1", "Mozilla/5.0", "dev-t12-c", new Date());
		loginHistoryService.loginSuccess("lisi", "10.0.0.12", "Mozilla/5.0", null, new Date());
		assertNotNull(redis.opsForHash().get("TOKEN_SERVER:ACCOUNT_LOGIN_HISTORY_MAP:username:lisi", "10.0.0.12"));
		assertNotNull(redis.opsForHash().get("TOKEN_SERVER:ACCOUNT_LOGIN_HISTORY_MAP:username:lisi", "dev-t12-c"));
	}

	/** Admin kickouts by id token, by username and device, by client type and by username; abnormal ones are taken and acked. */
	@Test
	void adminKickoutsEndTheMatchingSessionsAndRevokeTheirTokens() throws Exception {
		// Real tokens minted through the POA API; they serve only as ID_TOKEN values of the
		// inserted rows, so revocation can be checked against /api/user.
		List<String> tokens = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			tokens.add(directCreate("zhangsan"));
		}
		// Layout: kick-a has one session; kick-b has devices d1 and d2; kick-c has an app agent on
		// d1 and a PC agent on d2. The kickouts below should end kick-1, kick-3 and kick-4 only.
		insertOnline("kick-1", "kick-a", "d1", "c-kick-1", tokens.get(0), null);
		insertOnline("kick-2", "kick-b", "d1", null, tokens.get(1), null);
		insertOnline("kick-3", "kick-b", "d2", null, tokens.get(2), null);
		insertOnline("kick-4", "kick-c", "d1", null, tokens.get(3), "Mozilla/5.0 (iPhone) superapp");
		insertOnline("kick-5", "kick-c", "d2", null, tokens.get(4), "Mozilla/5.0 (Windows NT 10.0)");

		// Sent to the abnormal-kickout exchange; its only check is that its queue is drained at
		// the end.
		rabbitTemplate.convertAndSend("fanout-exchange.abnormal-kickout", "", "{\"abnormalType\":\"IP\",\"abnormalObj\":\"kick-a\",\"userAgent\":\"Mozilla/5.0\"}");
		rabbitTemplate.convertAndSend("fanout-exchange.admin-kickout", "", "{\"kickoutBy\":\"BY_ID_TOKEN\",\"idToken\":\"" + tokens.get(0) + "\"}");
		rabbitTemplate.convertAndSend("fanout-exchange.admin-kickout", "", "{\"kickoutBy\":\"BY_USERNAME_DEVICE_ID\",\"username\":\"kick-b\",\"deviceId\":\"d2\"}");
		rabbitTemplate.convertAndSend("fanout-exchange.admin-kickout", "", "{\"kickoutBy\":\"BY_USERNAME_CLIENT_TYPE\",\"username\":\"kick-c\",\"clientType\":\"APP\"}");
		// KICKOUT_TIME is awaited first, then LOGOUT_TIME is expected to be set along with it.
		for (String id : new String[] {"kick-1", "kick-3", "kick-4"}) {
			await(() -> row(id).get("KICKOUT_TIME"));
			assertNotNull(row(id).get("LOGOUT_TIME"));
		}
		// kick-2 is on d1, not d2, and kick-5 has a PC agent, not APP, so neither matches.
		assertNull(row("kick-2").get("LOGOUT_TIME"));
		assertNull(row("kick-5").get("LOGOUT_TIME"));
		// The token of the session ended by id is now refused, while kick-2's token still works.
		assertEquals(401, get("/api/user", "X-Id-Token", tokens.get(0)).getStatusCodeValue());
		assertEquals(200, get("/api/user", "X-Id-Token", tokens.get(1)).getStatusCodeValue());

		// Kicking out by username alone ends kick-b's remaining session on d1.
		rabbitTemplate.convertAndSend("fanout-exchange.admin-kickout", "", "{\"kickoutBy\":\"BY_USERNAME\",\"username\":\"kick-b\"}");
		await(() -> row("kick-2").get("KICKOUT_TIME"));
		assertEquals(401, get("/api/user", "X-Id-Token", tokens.get(1)).getStatusCodeValue());
		// Zero messages left means the abnormal kickout was consumed and acknowledged, not left on
		// the queue or requeued.
		assertEquals(0, (int) rabbitAdmin.getQueueInfo("queue.abnormal-kickout.token-server").getMessageCount());
	}

	/** A password change from the user data service ends the account's sessions and tells its devices. */
	@Test
	void aPasswordChangeEndsTheSessionsOfThatAccount() throws Exception {
		// pw-user has two sessions, only pw-1 with a push client id; pw-other must stay untouched.
		insertOnline("pw-1", "pw-user", "d1", "client-pw-1", "t-pw-1", null);
		insertOnline("pw-2", "pw-user", "d2", null, "t-pw-2", null);
		insertOnline("pw-3", "pw-other", "d1", "client-pw-3", "t-pw-3", null);

		// The reset message names the account only; every session of that account is expected to
		// end.
		rabbitTemplate.convertAndSend("jobs.fanout.exchange.account-userSvc-2-jobs-reset-password", "", "{\"accountName\":\"pw-user\"}");
		await(() -> row("pw-1").get("LOGOUT_TIME"));
		await(() -> row("pw-2").get("LOGOUT_TIME"));
		assertNull(row("pw-3").get("LOGOUT_TIME"));
		JSONObject push = awaitPush("client-pw-1");
		assertEquals("PASSWORD", push.getString("messageTypeCode"));
		// handleKey's userId carries the account name here.
		assertEquals("pw-user", handleKey(push).getString("userId"));
		assertTrue(pushes("client-pw-3").isEmpty());
	}

	/** The POA API mints an id token for an account and pushes to the user's online devices; both need the client header. */
	@Test
	void thePoaApiCreatesIdTokensAndPushesToOnlineDevices() throws Exception {
		// Without the client header (clientName null) directCreate is refused with 400.
		assertEquals(400, poa("/v1/idtoken/directCreate", MediaType.APPLICATION_FORM_URLENCODED_VALUE, form("accountName", "lisi"), null).getStatusCodeValue());
		String idToken = directCreate("lisi");
		assertEquals("lisi", json(get("/api/user", "X-Id-Token", idToken)).getString("username"));

		insertOnline("push-1", "push-user", "d1", "client-push-1", "t-push-1", null);
		insertOnline("push-2", "push-user", "d2", "client-push-2", "t-push-2", null);
		// push-2 is logged out, so it no longer counts as online and must receive nothing.
		jdbcTemplate.update("update TB_ONLINE_USER set LOGOUT_TIME = now(3) where ID = 'push-2'");
		String body = "{\"title\":\"待办\",\"content\":\"请审批\",\"callbackUrl\":\"http://portal.example/cb?id=1\"}";
		// The push endpoint likewise refuses a call without the client header.
		assertEquals(400, poa("/v1/apppush/push-user/notice", "application/json;charset=UTF-8", body, null).getStatusCodeValue());
		JSONObject reply = json(poa("/v1/apppush/push-user/notice", "application/json;charset=UTF-8", body, "portal"));
		assertEquals(0, reply.getIntValue("code"));

		JSONObject push = awaitPush("client-push-1");
		assertEquals("APPPUSH", push.getString("messageTypeCode"));
		assertEquals("待办", push.getJSONObject("data").getString("title"));
		// The title sits directly in data, while the content is nested under paramValueJson.
		assertEquals("请审批", push.getJSONObject("data").getJSONObject("paramValueJson").getString("content"));
		assertEquals("notice", handleKey(push).getString("messageType"));
		assertEquals("http://portal.example/cb?id=1", handleKey(push).getString("callbackUrl"));
		// The push names the device of the one online session, d1.
		assertEquals("d1", handleKey(push).getString("deviceId"));
		assertTrue(pushes("client-push-2").isEmpty());
	}
}
