/*
 * Drives the portal jobs only through RabbitMQ messages and reads the outcome from the stubs app's
 * /api/axis/portal listing, which portal searches by one field of its users or organizations
 * array. A user is created, updated with a new email and deleted, and the update must keep the
 * same userId. An organization is then saved under a parent whose SEQ_ID is seeded in
 * TB_B_ORGANIZATION, and deleted again.
 */
package com.mirario.insititute.jobs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * Account and organization messages reach the SUST portal (the Liferay SOAP stand-in) through
 * the Liferay client: users under "cas." + account name, organizations under the SEQ_ID of their
 * parent in TB_B_ORGANIZATION.
 */
class PortalJobsTest extends JobsServerTestBase {

	/**
	 * Returns the first entry of data.<kind> whose key equals value, or null when none does; the
	 * listing is fetched anew on each call, so await can poll it.
	 */
	private static JSONObject portal(String kind, String key, String value) {
		for (Object item : JSONObject.parseObject(REST.getForObject(STUBS_URL + "/api/axis/portal", String.class))
				.getJSONObject("data").getJSONArray(kind)) {
			if (value.equals(((JSONObject) item).getString(key))) {
				return (JSONObject) item;
			}
		}
		return null;
	}

	/**
	 * Builds the account message by string concatenation, inserting accountName and email without
	 * escaping, so neither may contain quotes.
	 */
	private static String account(String accountName, String email) {
		return "{\"accountName\":\"" + accountName + "\",\"state\":\"NORMAL\",\"identityType\":{\"code\":\"T01\"},"
				+ "\"organization\":{\"id\":\"J9C\",\"code\":\"J9C\",\"name\":\"门户部门\"},"
				+ "\"user\":{\"uid\":\"9001\",\"name\":\"门户用户\",\"accountName\":\"" + accountName + "\",\"email\":\"" + email + "\",\"gender\":{\"code\":\"1\"}}}";
	}

	@Test
	void usersAndOrganizationsAreSavedAndDeleted() {
		String accountName = "j9" + RUN;
		Supplier<JSONObject> user = () -> portal("users", "screenName", "cas." + accountName);
		publish("jobs.direct.exchange", "account-userSvc-2-jobs-save", account(accountName, "a@example.com"));
		await("portal user", 20, () -> user.get() != null);
		long userId = user.get().getLongValue("userId");
		assertEquals("a@example.com", user.get().getString("emailAddress"));
		assertEquals("门户用户", user.get().getString("firstName"));

		publish("jobs.direct.exchange", "account-userSvc-2-jobs-save", account(accountName, "b@example.com"));
		await("portal user updated", 20, () -> "b@example.com".equals(user.get().getString("emailAddress")));
		assertEquals(userId, user.get().getLongValue("userId"));

		publish("jobs.direct.exchange", "account-userSvc-2-jobs-delete", account(accountName, "b@example.com"));
		await("portal user deleted", 20, () -> user.get() == null);

		String name = "门户部门" + RUN;
		// The upsert keeps SEQ_ID at 901 even when J9P already exists from an earlier run, and the
		// saved organization's parentOrganizationId must equal that value.
		sql("insert into TB_B_ORGANIZATION (ID, CODE, SEQ_ID) values ('J9P', 'J9P', 901) on duplicate key update SEQ_ID=901");
		publish("jobs.direct.exchange", "organization-userSvc-2-jobs-save",
				"{\"id\":\"J9C\",\"code\":\"J9C\",\"name\":\"" + name + "\",\"parentOrganization\":{\"id\":\"J9P\"}}");
		await("portal organization", 20, () -> portal("organizations", "name", name) != null);
		assertEquals(901, portal("organizations", "name", name).getIntValue("parentOrganizationId"));

		publish("jobs.direct.exchange", "organization-userSvc-2-jobs-delete", "{\"id\":\"J9C\",\"code\":\"J9C\",\"name\":\"" + name + "\"}");
		await("portal organization deleted", 20, () -> portal("organizations", "name", name) == null);
		assertNull(portal("organizations", "name", name));
	}
}
