package com.mirario.insititute.token.server.thirdparty.kmust.remote.safe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The KMUST safe API as SafeRemote calls it: the daily secret and the password encoding it sends,
 * and which reply codes mean success.
 */
class SafeRemoteTest {

	private static HttpServer server;

	private static SafeRemote safeRemote;

	private static volatile String reply;

	private static volatile String path;

	private static final Map<String, String> query = new HashMap<>();

	@BeforeAll
	static void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/safe/", exchange -> {
			path = exchange.getRequestURI().getPath();
			query.clear();
			for (String pair : exchange.getRequestURI().getQuery().split("&")) {
				query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		safeRemote = new SafeRemote("http://127.0.0.1:" + server.getAddress().getPort(), "app9");
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void checkPwdSendsTheDailySecretAndTheTwiceEncodedPassword() {
		reply = "{\"content\":{\"code\":\"0\"}}";
		assertTrue(safeRemote.checkPwd("lisi", "Km@2024lisi"));
		assertEquals("/safe/checkPwd", path);
		assertEquals("app9", query.get("appid"));
		assertEquals("lisi", query.get("username"));
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals(DigestUtils.md5Hex("lisi" + "app9" + today).toUpperCase(), query.get("secret"));
		// Base64(Base64("Km@2024lisi") + "app9")
		assertEquals("UzIxQU1qQXlOR3hwYzJrPWFwcDk=", query.get("password"));
	}

	@Test
	void onlyCodeZeroIsARightPasswordAndOnlyCodeOneAFoundUser() {
		reply = "{\"content\":{\"code\":\"1\"}}";
		assertFalse(safeRemote.checkPwd("lisi", "wrong"));
		reply = "{\"error\":\"no content\"}";
		assertFalse(safeRemote.checkPwd("lisi", "wrong"));

		reply = "{\"content\":{\"code\":\"1\",\"data\":{\"name\":\"李四\"}}}";
		assertEquals("李四", safeRemote.getUserInfo("lisi").getString("name"));
		assertEquals("/safe/getUserInfo", path);
		reply = "{\"content\":{\"code\":\"0\"}}";
		assertNull(safeRemote.getUserInfo("lisi"));
	}

	@Test
	void anUnreachableServerIsNoRightPassword() {
		SafeRemote down = new SafeRemote("http://127.0.0.1:1", "app9");
		assertFalse(down.checkPwd("lisi", "Km@2024lisi"));
		assertNull(down.getUserInfo("lisi"));
	}
}
