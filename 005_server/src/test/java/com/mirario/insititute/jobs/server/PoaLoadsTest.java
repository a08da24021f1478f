package com.mirario.insititute.jobs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;


import com.mirario.insititute.jobs.server.job.ScheduledJob;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The NWPU POA loads read the POA stand-in page by page (page size 1 here) into the ORIGIN
 * tables; the TRANS rows that follow are released and their event jobs send them on.
 */
class PoaLoadsTest extends JobsServerTestBase {

	@Test
	void organizationsAccountsAndRolesAreLoadedAndSentOn() {
		runScheduled("organizePoa2TransScheduledJob");
		// "4/2" is the status this test waits for as the sign that a row was sent. Organization
		// 1010 stands for the whole load.
		await("organizations loaded and sent", 30, () -> "4/2".equals(status("TMP_US_ORGANIZATION_TRANS", "1010")));
		// level 3 units are not kept; the root gets parent 0 and keeps its source code
		assertEquals("1000,1010", ids("select ID from TMP_US_ORGANIZATION_ORIGIN where ID in ('1000', '1010', '1011') order by ID"));
		Map<String, Object> root = rows("select PARENT_ORGANIZATION_ID, ORIGIN_CODE, STATE, ENABLE from TMP_US_ORGANIZATION_ORIGIN where ID='1000'").get(0);
		assertEquals("0", root.get("PARENT_ORGANIZATION_ID"));
		assertEquals("X1000", root.get("ORIGIN_CODE"));
		// a second load takes the update path and keeps it
		JOBS.getBean("organizePoa2TransScheduledJob", ScheduledJob.class).doJob();
		assertEquals("X1000", rows("select ORIGIN_CODE from TMP_US_ORGANIZATION_ORIGIN where ID='1000'").get(0).get("ORIGIN_CODE"));

		// the token the organizations were read with is no longer good: the next load gets a new one
		REST.postForObject(STUBS_URL + "/nwpu-poa/oauth/revoke", null, String.class);
		runScheduled("accountPoa2TransScheduledJob");
		// The wait is longer because accounts come one per page and the load must first get a new
		// token.
		await("accounts loaded and sent", 60, () -> "4/2".equals(status("TMP_US_ACCOUNT_TRANS", "2023400001")));
		assertEquals("2021300001:S01,2022200001:S02,2023400001:S03,P2001:P01,T1001:T01,T1002:T01",
				ids("select concat(ID, ':', IDENTITY_TYPE_ID) from TMP_US_ACCOUNT_ORIGIN where ORGANIZATION_ID='1010' order by ID"));
		Map<String, Object> exchange = rows("select CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER, NAME from TMP_US_ACCOUNT_ORIGIN where ID='2023400001'").get(0);
		assertEquals("2000A", exchange.get("CERTIFICATE_TYPE_ID"));
		assertEquals("E12345678", exchange.get("CERTIFICATE_NUMBER"));
		assertEquals("John Smith", exchange.get("NAME"));
		assertEquals("2030-06-30", String.valueOf(rows("select ACCOUNT_EXPIRY_DATE from TMP_US_ACCOUNT_ORIGIN where ID='P2001'").get(0).get("ACCOUNT_EXPIRY_DATE")));
		assertEquals("13900000001", rows("select PHONE_NUMBER from TMP_US_ACCOUNT_ORIGIN where ID='T1001'").get(0).get("PHONE_NUMBER"));

		runScheduled("groupOrganizationAccountPoa2TransScheduledJob");
		await("roles loaded and sent", 30, () -> "4/2".equals(status("TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS", "TY_DWCJLD__1010__T1002")));
		assertEquals("TY_DWCJLD__1010__T1001,TY_DWCJLD__1010__T1002,dwzcjld__1010__T1001,g1_dwzzld,g2_dwfzld",
				ids("select ID from TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN order by ID"));
		// Once the load is done, no TRANS row of a role still in ORIGIN may be left with
		// PROC_STATUS 0.
		List<Map<String, Object>> pending = rows("select ID from TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS where PROC_STATUS='0' and ID in "
				+ "(select ID from TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN)");
		assertFalse(pending.size() > 0, "released: " + pending);
	}
}
