/*
 * Runs the ESB load jobs through the shared base by calling each job's scheduler entry method,
 * then polls the ORIGIN tables until they hold the rows the stubs app serves. Organizations load
 * first, then the accounts and role rows under E110. A second test seeds a stale teacher row and
 * checks that a teacher load drops it, which the database records as a TRANS row with status 3.
 */
package com.mirario.insititute.jobs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The NWPU ESB loads fill the ORIGIN tables from the ESB stand-in; a per-type load replaces
 * all accounts of its type.
 */
class EsbLoadsTest extends JobsServerTestBase {

	@Test
	void organizationsAccountsAndRolesAreLoaded() {
		runScheduled("organizeEsb2TransScheduledJob");
		// ids sorts its values, so the expected text is in sorted order whatever order the load
		// inserts rows in; await polls every 200 ms up to the 20 second limit.
		await("organizations", 20, () -> ids("select ID from TMP_US_ORGANIZATION_ORIGIN where ID like 'E1%'").equals("E100,E110"));
		assertEquals("2:0", ids("select concat(STATE, ':', ENABLE) from TMP_US_ORGANIZATION_ORIGIN where ID='E110'"));

		runScheduled("accountEsb2TransScheduledJob");
		await("accounts", 30, () -> ids("select concat(ID, ':', IDENTITY_TYPE_ID) from TMP_US_ACCOUNT_ORIGIN where ORGANIZATION_ID='E110'")
				.equals("2021300901:S01,2022200901:S02,2023400901:S03,EP4001:P01,ET3001:T01"));

		runScheduled("groupOrganizationAccountEsb2TransScheduledJob");
		await("roles", 20, () -> ids("select ID from TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN where ORGANIZATION_CODE='E110'")
				.equals("TY_DWCJLD__E110__ET3001,dwzcjld__E110__ET3001,e1_xzzzld,e2_bgszr"));
	}

	@Test
	void aPerTypeLoadReplacesTheAccountsOfItsType() {
		// Deleting first makes the insert repeatable when an earlier run left ESTALE behind.
		sql("delete from TMP_US_ACCOUNT_ORIGIN where ID='ESTALE'");
		sql("insert into TMP_US_ACCOUNT_ORIGIN (ID, ACCOUNT_NAME, ORGANIZATION_ID, IDENTITY_TYPE_ID) values ('ESTALE', 'ESTALE', 'E110', 'T01')");

		runScheduled("teacherEsb2TransScheduledJob");
		await("teachers reloaded", 20, () -> ids("select ID from TMP_US_ACCOUNT_ORIGIN where IDENTITY_TYPE_ID='T01'").equals("ET3001"));
		assertTrue(rows("select ID from TMP_US_ACCOUNT_TRANS where ID='ESTALE' and TRANS_STATUS='3'").size() == 1);

		runScheduled("pyTeacherEsb2TransScheduledJob");
		runScheduled("studentEsb2TransScheduledJob");
		runScheduled("graduateEsb2TransScheduledJob");
		await("other types reloaded", 30, () -> ids("select concat(ID, ':', IDENTITY_TYPE_ID) from TMP_US_ACCOUNT_ORIGIN where IDENTITY_TYPE_ID in ('P01', 'S01', 'S02')")
				.equals("2021300901:S01,2022200901:S02,EP4001:P01"));
	}
}
