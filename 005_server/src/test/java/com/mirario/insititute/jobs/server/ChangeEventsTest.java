/*
 * Integration tests that publish user-service messages to RabbitMQ exchanges and poll HTTP stubs
 * until the outgoing calls appear. Messages on the direct exchange must become events posted to
 * the REST target, and the operation name follows from the routing key. Messages on the dk fanout
 * exchanges must become multicaster publishes, with one code per entity type. Every name carries
 * the RUN suffix, and matching compares against the suffixed value.
 */
package com.mirario.insititute.jobs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/**
 * User-service change messages reach the REST fan-out target (through JobTriggerEvents)
 * and, on the dk fanouts, the DK multicaster.
 */
class ChangeEventsTest extends JobsServerTestBase {

	/**
	 * Builds an account message with an organization, an identity type and a user whose passWord
	 * the save test expects the REST event to leave out.
	 */
	private static String account(String accountName) {
		return "{\"id\":\"" + accountName + "\",\"accountName\":\"" + accountName + "\",\"state\":\"NORMAL\",\"identityType\":{\"code\":\"T01\"},"
				+ "\"organization\":{\"id\":\"1000\",\"code\":\"1000\",\"name\":\"西北工业大学\"},"
				+ "\"user\":{\"uid\":\"u" + accountName + "\",\"name\":\"测试\",\"passWord\":\"secret\",\"gender\":{\"code\":\"1\"}}}";
	}

	/** The REST target's event of this operation whose entity has key = value. */
	private static JSONObject restEvent(String operation, String entity, String key, String value) {
		// Matches on the operation and on the key of the named nested object; an event without
		// that object is skipped, not failed.
		Predicate<JSONObject> match = e -> operation.equals(e.getString("operation")) && e.getJSONObject(entity) != null
				&& value.equals(e.getJSONObject(entity).getString(key));
		// await polls until a match exists, with a limit of 15, and the item is then fetched again
		// to return it.
		await(operation + " of " + value, 15, () -> stubItem("/rest-target/events", match) != null);
		return stubItem("/rest-target/events", match);
	}

	@Test
	void directExchangeMessagesArePostedToTheRestTarget() {
		// Routing keys map to operations by dropping "-userSvc-2-jobs", e.g.
		// account-userSvc-2-jobs-save becomes account-save and account-group-userSvc-2-jobs-del
		// becomes account-group-del.
		publish("jobs.direct.exchange", "account-userSvc-2-jobs-save", account("j4save" + RUN));
		publish("jobs.direct.exchange", "account-userSvc-2-jobs-delete", account("j4del" + RUN));
		publish("jobs.direct.exchange", "organization-userSvc-2-jobs-delete", "{\"id\":\"j4o\",\"code\":\"J4ORG" + RUN + "\",\"name\":\"旧部门\"}");
		publish("jobs.direct.exchange", "group-userSvc-2-jobs-save", "{\"id\":\"j4g\",\"code\":\"J4GRP" + RUN + "\",\"name\":\"组\"}");
		// The group code in this membership message has no RUN suffix, so its assertion compares
		// plain J4GRP.
		publish("jobs.direct.exchange", "account-group-userSvc-2-jobs-del", "{\"account\":" + account("j4member" + RUN) + ",\"group\":{\"code\":\"J4GRP\"}}");

		JSONObject saved = restEvent("account-save", "account", "accountName", "j4save" + RUN).getJSONObject("account");
		assertFalse(saved.getBooleanValue("deleted"));
		assertEquals("1000", saved.getString("organizationCode"));
		assertEquals("T01", saved.getString("identityTypeCode"));
		// The nested organization and identityType become flat code fields, and passWord must not
		// reach the REST target although the message had one.
		assertFalse(saved.containsKey("passWord"));
		assertTrue(restEvent("account-delete", "account", "accountName", "j4del" + RUN).getJSONObject("account").getBooleanValue("deleted"));
		assertTrue(restEvent("organization-delete", "organization", "code", "J4ORG" + RUN).getJSONObject("organization").getBooleanValue("deleted"));
		assertEquals("组", restEvent("group-save", "group", "code", "J4GRP" + RUN).getJSONObject("group").getString("name"));
		assertEquals("J4GRP", restEvent("account-group-del", "account", "accountName", "j4member" + RUN).getJSONObject("group").getString("code"));
	}

	@Test
	void dkFanoutMessagesArePublishedToTheMulticaster() {
		// Fanout exchanges ignore the routing key, hence the empty string.
		publish("jobs.fanout.exchange.account-userSvc-2-jobs-save", "", account("j5save" + RUN));
		publish("jobs.fanout.exchange.account-userSvc-2-jobs-delete", "", account("j5del" + RUN));
		publish("jobs.fanout.exchange.organization-userSvc-2-jobs-save", "", "{\"id\":\"j5o\",\"code\":\"J5ORG" + RUN + "\",\"name\":\"多播部门\"}");

		// Each row holds the multicaster code, the publisher field to match, the name without RUN,
		// and the expected deleted flag as text; accounts use sw1001 and organizations sw1000.
		for (String[] expected : new String[][] {{"sw1001", "accountName", "j5save", "false"}, {"sw1001", "accountName", "j5del", "true"},
				{"sw1000", "code", "J5ORG", "false"}}) {
			Predicate<JSONObject> match = p -> expected[0].equals(p.getString("code"))
					&& (expected[2] + RUN).equals(p.getJSONArray("publisher").getJSONObject(0).getString(expected[1]));
			await("multicaster publish of " + expected[2], 15, () -> stubItem("/multicaster/publisher", match) != null);
			JSONObject published = stubItem("/multicaster/publisher", match);
			assertEquals(expected[3], published.getJSONArray("publisher").getJSONObject(0).getString("deleted"));
			// The txdate of every publish must be exactly 14 characters long.
			assertEquals(14, published.getString("txdate").length());
		}
	}
}
