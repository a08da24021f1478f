package com.mirario.insititute.jobs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The V4 polls send the password of a recently changed T_ACCOUNT row to the user data service;
 * accountV4Password2UserSvcJobForCdlg also clears the row's change time. Their twin ...Job2 reads
 * with Oracle's to_date: only Oracle runs it.
 */
class V4PollTest extends JobsServerTestBase {

	@Test
	void recentPasswordChangesAreSentOnce() {
		// Both tests use account name v4user, so each one deletes it first.
		sql("delete from T_ACCOUNT where ID like 'j8%' or ACCOUNT_NAME='v4user'");
		// j8old was changed two hours ago, outside the poll's window. It must keep its change
		// time.
		sql("insert into T_ACCOUNT (ID, ACCOUNT_NAME, PASSWORD, ENCODED_PASSWORD, NAME, LAST_UPDATE_TIME) values"
				+ " ('j8a', 'v4user', 'Plain@1', '{SSHA}encoded', 'V4 用户', now()),"
				+ " ('j8old', 'v4old', 'Old@1', '', 'old', now() - interval 2 hour)");

		runScheduled("accountV4Password2UserSvcScheduledJobcdlg");

		await("change time cleared", 15, () -> rows("select LAST_UPDATE_TIME from T_ACCOUNT where ID='j8a'").get(0).get("LAST_UPDATE_TIME") == null);
		// The encoded password is sent, not the plain one.
		assertEquals("{SSHA}encoded", stubItem("/api/v1/trans/accounts", "accountName", "v4user").getString("password"));
		assertEquals(1, rows("select ID from T_ACCOUNT where ID='j8old' and LAST_UPDATE_TIME is not null").size());
	}

	@Test
	void theJobPollsWithItsDefaultDatabaseType() {
		sql("delete from T_ACCOUNT where ID like 'j8%' or ACCOUNT_NAME='v4user'");
		sql("insert into T_ACCOUNT (ID, ACCOUNT_NAME, PASSWORD, ENCODED_PASSWORD, NAME, LAST_UPDATE_TIME) values"
				+ " ('j8b', 'v4user', 'Plain@2', '{SSHA}job', 'V4 用户', now())");

		runScheduled("accountV4Password2UserSvcScheduledJob");

		await("password sent", 15, () -> "{SSHA}job".equals(stubItem("/api/v1/trans/accounts", "accountName", "v4user").getString("password")));
	}
}
