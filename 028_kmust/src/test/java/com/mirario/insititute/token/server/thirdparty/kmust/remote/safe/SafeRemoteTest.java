package com.mirario.insititute.token.server.thirdparty.kmust.remote.safe;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The KMUST password check's failures (ThirdpartyTest checks a right and a wrong password, with the
 * secret and password encodings, at the safe API's stand-in): a reply without content, and a server
 * that cannot be reached, are no right password.
 */
class SafeRemoteTest {

	@Test
	void aReplyWithoutContentOrNoReplyIsNoRightPassword() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/safe/", exchange -> {
			byte[] body = "{\"error\":\"no content\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			assertFalse(new SafeRemote("http://127.0.0.1:" + server.getAddress().getPort(), "app9").checkPwd("lisi", "Km@2024lisi"));
		} finally {
			server.stop(0);
		}
		assertFalse(new SafeRemote("http://127.0.0.1:1", "app9").checkPwd("lisi", "Km@2024lisi"));
	}
}
