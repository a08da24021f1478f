/*
 * Starts a small HTTP provider on a loopback port, points a real IdswiseduOAuth2ClientService at
 * it and runs one callback through getUserinfo. The token, refresh and profile endpoints are
 * stubs. The profile stub answers error_code 20003 for its first expiredAnswers calls and then
 * serves a profile, and counters record how often profile and refresh are hit. Each test sets
 * expiredAnswers before calling userinfo() and then checks the counts.
 */
package com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.idswisedu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;

import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;
import com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.OAuth2ClientFactory;
import com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.OAuth2ClientUserinfo;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * An access token the provider calls expired (error_code 20003) is refreshed, and a provider that
 * keeps calling it expired is given up after three attempts.
 */
class IdswiseduProfileRefreshTest {

	private HttpServer provider;

	/**
	 * The handlers run on the server's threads while the test thread reads the counts, hence
	 * AtomicInteger. JUnit makes a new instance for each test, so both start at zero.
	 */
	private final AtomicInteger profileCalls = new AtomicInteger();

	private final AtomicInteger refreshCalls = new AtomicInteger();

	/** How many profile calls answer 20003 before the profile is served. */
	private int expiredAnswers;

	@BeforeEach
	void startProvider() throws IOException {
		// Port 0 lets the OS pick a free port, which userinfo() reads back. The JDK server sends
		// each request to the longest matching context, so /ids/token/refresh is not caught by
		// /ids/token.
		provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		provider.createContext("/ids/token", exchange -> answer(exchange, "{\"access_token\":\"at-1\",\"refresh_token\":\"rt-1\"}"));
		provider.createContext("/ids/token/refresh", exchange -> {
			refreshCalls.incrementAndGet();
			answer(exchange, "{\"access_token\":\"at-2\",\"refresh_token\":\"rt-2\"}");
		});
		// The counter is bumped before the compare. With expiredAnswers 1, call 1 gets 1 <= 1 and
		// answers 20003, and call 2 gets 2 > 1 and serves the profile.
		provider.createContext("/ids/user/profile", exchange -> answer(exchange, profileCalls.incrementAndGet() <= expiredAnswers
				? "{\"error_code\":20003,\"error\":\"expired\"}" : "{\"id\":\"zhangsan\"}"));
		provider.start();
	}

	@AfterEach
	void stopProvider() {
		provider.stop(0);
	}

	private static void answer(com.sun.net.httpserver.HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		// Giving the exact length sends a fixed-length body, and closing the stream below ends the
		// exchange.
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private OAuth2ClientUserinfo userinfo() {
		String base = "http://127.0.0.1:" + provider.getAddress().getPort() + "/ids";
		OAuth2ClientFactory factory = new OAuth2ClientFactory(mock(ConfigRetriever.class));
		IdswiseduOAuth2ClientService service = new IdswiseduOAuth2ClientService();
		// An inner-class instance needs the factory instance. The authorize, token and profile
		// URLs all lead to the stub provider.
		OAuth2ClientFactory.OAuth2Client client = factory.new OAuth2Client(service, "ids", "idswisedu", "cid", "secret",
				base + "/authorize", base + "/token", base + "/user/profile", false, "http://localhost/callback", "http://localhost/callback");
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/oauth2client/oauth2clientCallback/idswisedu");
		request.addParameter("code", "c-1");
		return service.getUserinfo(client, request, new MockHttpServletResponse());
	}

	@Test
	void anExpiredAccessTokenIsRefreshedOnce() {
		// One expired answer should cost exactly one refresh before the profile with id zhangsan
		// comes back.
		expiredAnswers = 1;
		assertEquals("zhangsan", userinfo().getUsername());
		assertEquals(1, refreshCalls.get());
	}

	@Test
	void aProviderThatKeepsAnswering20003IsGivenUpAfterThreeAttempts() {
		// Every profile call answers 20003, so the service has to stop on its own: it returns null
		// after exactly three profile calls.
		expiredAnswers = Integer.MAX_VALUE;
		assertNull(userinfo());
		assertEquals(3, profileCalls.get());
	}
}
