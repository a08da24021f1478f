/*
 * Tests OAuth2-client login against two providers served at STUBS_URL, after pointing their
 * settings there with setConfig and waiting until OAuth2ClientFactory shows the reloaded values.
 * signIn starts a sign-in, follows the authorize URL with a user parameter to the provider, which
 * calls back to this server, and returns the callback's nonce. login posts that nonce, plus any
 * extra form fields, to the login endpoint. The tests cover a known and an unknown user, a
 * provider user with several accounts, and a provider disabled by config.
 */
package com.mirario.insititute.token.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.OAuth2ClientFactory;

import java.net.URI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;

/**
 * OAuth2-client login against the casserver and idswisedu stand-ins, whose client settings
 * the token server reloads on schedule from the config stand-in.
 */
class OAuth2ClientLoginTest extends TokenServerTestBase {

	private static final String DEVICE = "dev-oauth2client";

	@Autowired
	private OAuth2ClientFactory oauth2ClientFactory;

	/**
	 * Prefixes every key, so config("casserver.enabled", v) writes
	 * tokenServer.oauth2client.casserver.enabled.
	 */
	private void config(String key, String value) {
		setConfig("tokenServer.oauth2client." + key, value);
	}

	/** Both providers at the stand-ins, calling back to this server. */
	@BeforeEach
	void pointTheClientsHere() throws Exception {
		// Each row holds the client name, then the authorize, access-token and profile paths, in
		// the order the loop writes them.
		String[][] paths = {{"casserver", "/casserver/oauth2/authorize", "/casserver/oauth2/accessToken", "/casserver/oauth2/profile"},
				{"idswisedu", "/idswisedu/oauth2/authorize", "/idswisedu/oauth2/token", "/idswisedu/oauth2/user/profile"}};
		for (String[] client : paths) {
			config(client[0] + ".enabled", "true");
			// The redirect URI points at this server's own callback for the client, which is the
			// URL the provider calls back.
			config(client[0] + ".redirect_uri", url("/oauth2client/oauth2clientCallback/" + client[0]));
			config(client[0] + ".authorize_url", STUBS_URL + client[1]);
			config(client[0] + ".access_token_url", STUBS_URL + client[2]);
			config(client[0] + ".profile_url", STUBS_URL + client[3]);
		}
		// Waits until idswisedu is present with a profile URL at STUBS_URL and casserver's
		// redirect URI is this server's callback, so both clients carry the new settings before a
		// test starts.
		await(() -> oauth2ClientFactory.getClients().containsKey("idswisedu")
				&& oauth2ClientFactory.getClients().get("idswisedu").getProfileUrl().startsWith(STUBS_URL)
				&& oauth2ClientFactory.getClients().get("casserver").getRedirectUri().equals(url("/oauth2client/oauth2clientCallback/casserver")));
	}

	@AfterEach
	void cleanRows() {
		jdbcTemplate.update("delete from TB_ONLINE_USER where DEVICE_ID = ?", DEVICE);
	}

	/** The nonce of a sign-in at the provider as user, after the provider called back. */
	private String signIn(String client, String user) {
		JSONObject start = json(get("/oauth2client/oauth2client/" + client + "?appId=app1&deviceId=" + DEVICE + "&state=s1"));
		// Code 0 means the start succeeded, and its data carries the authorizeUrl followed below.
		assertEquals(0, start.getIntValue("code"), start.toJSONString());
		// the provider's sign-in page redirects to the callback, which answers the state and a new nonce
		JSONObject callback = json(rest.getForEntity(URI.create(start.getJSONObject("data").getString("authorizeUrl") + "&user=" + user), String.class));
		// The callback has to echo s1, the state signIn sent at the start.
		assertEquals("s1", callback.getJSONObject("data").getString("state"), callback.toJSONString());
		return callback.getJSONObject("data").getString("nonce");
	}

	private ResponseEntity<String> login(String nonce, String... more) {
		MultiValueMap<String, String> form = form("nonce", nonce, "appId", "app1", "deviceId", DEVICE);
		// setAll replaces values, so a name given in more overrides the default of the same name;
		// with more empty, the form is unchanged.
		form.setAll(form(more).toSingleValueMap());
		return postForm("/oauth2client/oauth2clientLogin", form);
	}

	@Test
	void aBoundUserGetsTokensAndAnUnknownOneIsRefused() throws Exception {
		JSONObject tokens = json(login(signIn("casserver", "lisi")));
		assertEquals(0, tokens.getIntValue("code"), tokens.toJSONString());
		String idToken = tokens.getJSONObject("data").getString("idToken");
		assertEquals("lisi", json(get("/api/user", "X-Id-Token", idToken)).getString("username"));
		awaitOnlineRow(idToken);

		ResponseEntity<String> unknown = login(signIn("casserver", "nobody"));
		// An unknown provider user gets 401 with the message User not found, and a nonce no
		// sign-in produced gets 400.
		assertEquals(401, unknown.getStatusCodeValue());
		assertEquals("User not found", json(unknown).getString("message"));
		assertEquals(400, login("no-such-nonce").getStatusCodeValue());
	}

	@Test
	void severalAccountsAreOfferedUnlessOneIsChosen() throws Exception {
		// This provider user maps to two accounts, so without accountId login answers code 100000
		// listing both; a new sign-in sent with accountId a1002 logs in as zs2.
		JSONObject several = json(login(signIn("idswisedu", "13800000001")));
		assertEquals(100000, several.getIntValue("code"));
		assertEquals(2, several.getJSONObject("data").getJSONArray("accounts").size());

		JSONObject chosen = json(login(signIn("idswisedu", "13800000001"), "accountId", "a1002"));
		String idToken = chosen.getJSONObject("data").getString("idToken");
		assertEquals("zs2", json(get("/api/user", "X-Id-Token", idToken)).getString("username"));
		awaitOnlineRow(idToken);
	}

	@Test
	void aDisabledClientLeavesOnTheNextReload() throws Exception {
		// pointTheClientsHere sets enabled back to true before each test, so this disable does not
		// carry into other tests.
		config("idswisedu.enabled", "false");
		await(() -> !oauth2ClientFactory.getClients().containsKey("idswisedu"));
		// Once the client has left the factory, starting its sign-in fails with 500, while
		// casserver still starts with code 0.
		assertEquals(500, get("/oauth2client/oauth2client/idswisedu?appId=app1&deviceId=" + DEVICE + "&state=s1").getStatusCodeValue());
		assertEquals(0, json(get("/oauth2client/oauth2client/casserver?appId=app1&deviceId=" + DEVICE + "&state=s1")).getIntValue("code"));
	}
}
