/*
 * Runs each trigger job by hand and follows rows from the ORIGIN tables to the user data service
 * in the stubs app. The order is organization, then accounts, then group rows, since each later
 * kind refers to one before it. Status 4/2 marks a row as sent and 1/3 one as refused. An account
 * under an organization the service does not know is refused until the test posts that
 * organization directly, after which a retry sends it. The last step deletes the group rows and
 * expects both deletes to end as 4/2.
 */
package com.mirario.insititute.jobs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * The release jobs free pending TRANS rows and trigger their event jobs, which post each row
 * to the user data service and write its status back; refused rows are retried.
 */
class TransEventJobsTest extends JobsServerTestBase {

	@BeforeEach
	void clean() {
		// Only the J2 prefix is cleared, so rows that other tests or the shared setup wrote stay
		// in place.
		for (String table : new String[] {"TMP_US_ORGANIZATION", "TMP_US_ACCOUNT", "TMP_GROUP_ORGANIZATION_ACCOUNT"}) {
			sql("delete from " + table + "_ORIGIN where ID like 'J2%'");
			sql("delete from " + table + "_TRANS where ID like 'J2%'");
		}
		sql("delete from TB_B_ORGANIZATION where ID like 'J2%'");
	}

	@Test
	void organizationThenAccountsThenGroupsReachTheUserDataService() {
		sql("insert into TMP_US_ORGANIZATION_ORIGIN (ID, DELETED, PARENT_ORGANIZATION_ID, CODE, NAME, STATE, ENABLE, IS_DATA_CENTER) values"
				+ " ('J2O1', 0, '1000', 'J2O1', '事件部门', 0, 1, 1)");
		runScheduled("organizationTriggerTransScheduledJob");
		await("organization posted", 20, () -> "4/2".equals(status("TMP_US_ORGANIZATION_TRANS", "J2O1")));

		// Both organizations exist in TB_B_ORGANIZATION, but only J2O1 has been posted to the user
		// data service, so J2A2 under J2LATE is refused.
		sql("insert into TB_B_ORGANIZATION (ID, CODE) values ('J2O1', 'J2O1'), ('J2LATE', 'J2LATE')");
		sql("insert into TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, ACCOUNT_NAME, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, STATE, IS_DATA_CENTER) values"
				+ " ('J2A1', 'J2A1', '丁', 'J2A1', 'J2O1', 'S01', 0, 'NORMAL', 1), ('J2A2', 'J2A2', '戊', 'J2A2', 'J2LATE', 'S01', 0, 'NORMAL', 1)");
		runScheduled("accountTriggerTransScheduledJob");
		await("accounts posted or refused", 20, () -> "4/2".equals(status("TMP_US_ACCOUNT_TRANS", "J2A1"))
				&& "1/3".equals(status("TMP_US_ACCOUNT_TRANS", "J2A2")));

		// the user data service learns the organization; the retry that follows sends the account again
		postToUserDataService("/api/v1/trans/organization", "{\"code\":\"J2LATE\",\"name\":\"后到部门\",\"parentOrganizationCode\":\"1000\"}");
		// No job is run here; the retry of the refused row has to happen within the wait without
		// the test starting it.
		await("refused account retried", 20, () -> "4/2".equals(status("TMP_US_ACCOUNT_TRANS", "J2A2")));
		assertEquals("J2LATE", stubItem("/api/v1/trans/accounts", "accountName", "J2A2").getString("organizationCode"));

		sql("insert into TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN (ID, DELETED, JSLX, GROUP_CODE, ORGANIZATION_CODE, ACCOUNT_NAME) values"
				+ " ('J2G1', 0, '1', 'dwzzld', 'J2O1', 'J2A1'), ('J2G2', 0, '1', 'dwzzld', 'J2NOORG', 'J2A1')");
		runScheduled("groupOrganizationAccountTriggerTransScheduledJob");
		await("group rows posted", 20, () -> "4/2".equals(status("TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS", "J2G1")));
		await("group row of an unknown organization refused", 20, () -> "1/3".equals(status("TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS", "J2G2")));
		assertEquals("dwzzld", stubItem("/api/v1/trans/goas", "id", "J2G1").getString("groupCode"));

		// a deleted row is removed; one whose organization the service doesn't know counts as removed
		sql("delete from TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN where ID like 'J2G%'");
		// The delete trigger sets 3/0 at once, before any job runs.
		assertEquals("3/0", status("TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS", "J2G1"));
		runScheduled("groupOrganizationAccountTriggerTransScheduledJob");
		await("group rows removed", 30, () -> "4/2".equals(status("TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS", "J2G1"))
				&& "4/2".equals(status("TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS", "J2G2")));
		assertNull(stubItem("/api/v1/trans/goas", "id", "J2G1"));
	}

	private static void postToUserDataService(String path, String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// The X-FORWARD-USER header carries URL-safe Base64 of a small JSON object that names the
		// user.
		headers.set("X-FORWARD-USER", Base64.getUrlEncoder().encodeToString("{\"username\":\"tester\"}".getBytes(StandardCharsets.UTF_8)));
		JSONObject reply = REST.postForObject(STUBS_URL + path, new HttpEntity<>(body, headers), JSONObject.class);
		// A reply without success set to true fails the test here, before the wait for the retry
		// begins.
		assertEquals(true, reply.getBoolean("success"));
	}
}
