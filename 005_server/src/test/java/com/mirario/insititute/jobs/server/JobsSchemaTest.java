/*
 * Checks the triggers of db/jobs-schema.sql directly over JDBC, with no server started; each
 * helper opens its own connection, runs one statement and closes it. The schema script runs once
 * before the tests, and the SCHEMA1 and schema1 rows are removed so the inserts below don't clash
 * with rows an earlier run left. One test walks a single organization through insert, no-op
 * update, change, delete and re-insert. The other shows that the same account ID under two
 * identity types yields two TRANS rows.
 */
package com.mirario.insititute.jobs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * The database's part of the sync (db/jobs-schema.sql): an ORIGIN row that is inserted, changed or
 * deleted gives its TRANS row status 1, 2 or 3 with PROC_STATUS 0; an unchanged update gives none.
 */
class JobsSchemaTest {

	private static Connection connection() throws Exception {
		return DriverManager.getConnection(JobsServerTestBase.JDBC_URL, "root", "");
	}

	private static void sql(String sql) throws Exception {
		try (Connection connection = connection(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	/**
	 * Renders a TRANS row as status/proc-status and name, for example 1/0 a, or none when no row
	 * has that ID; the table name is concatenated into the query, and both callers pass a fixed
	 * name.
	 */
	private static String trans(String table, String id) throws Exception {
		try (Connection connection = connection();
				PreparedStatement statement = connection.prepareStatement("select TRANS_STATUS, PROC_STATUS, NAME from " + table + " where ID=?")) {
			statement.setString(1, id);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? rs.getString(1) + "/" + rs.getString(2) + " " + rs.getString(3) : "none";
			}
		}
	}

	@BeforeAll
	static void schema() throws Exception {
		try (Connection connection = connection()) {
			ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/jobs-schema.sql"));
		}
		sql("delete from TMP_US_ORGANIZATION_ORIGIN where ID='SCHEMA1'");
		sql("delete from TMP_US_ORGANIZATION_TRANS where ID='SCHEMA1'");
		sql("delete from TMP_US_ACCOUNT_ORIGIN where ID='schema1'");
		sql("delete from TMP_US_ACCOUNT_TRANS where ID='schema1'");
	}

	@Test
	void originChangesBecomePendingTransRows() throws Exception {
		String table = "TMP_US_ORGANIZATION_TRANS";
		sql("insert into TMP_US_ORGANIZATION_ORIGIN (ID, CODE, NAME) values ('SCHEMA1', 'SCHEMA1', 'a')");
		assertEquals("1/0 a", trans(table, "SCHEMA1"));

		// Marking the TRANS row as processed (4/2) first lets the next step show that setting NAME
		// to its current value leaves the row untouched.
		sql("update " + table + " set TRANS_STATUS='4', PROC_STATUS='2' where ID='SCHEMA1'");
		sql("update TMP_US_ORGANIZATION_ORIGIN set NAME='a' where ID='SCHEMA1'");
		assertEquals("4/2 a", trans(table, "SCHEMA1"));

		sql("update TMP_US_ORGANIZATION_ORIGIN set NAME='b' where ID='SCHEMA1'");
		assertEquals("2/0 b", trans(table, "SCHEMA1"));

		sql("delete from TMP_US_ORGANIZATION_ORIGIN where ID='SCHEMA1'");
		assertEquals("3/0 b", trans(table, "SCHEMA1"));

		// The re-insert after the delete finds the TRANS row still present and gives it status 2,
		// not 1.
		sql("insert into TMP_US_ORGANIZATION_ORIGIN (ID, CODE, NAME) values ('SCHEMA1', 'SCHEMA1', 'c')");
		assertEquals("2/0 c", trans(table, "SCHEMA1"));
	}

	@Test
	void accountsAreKeptPerIdentityType() throws Exception {
		sql("insert into TMP_US_ACCOUNT_ORIGIN (ID, IDENTITY_TYPE_ID, NAME) values ('schema1', 'T01', 'x'), ('schema1', 'P01', 'y')");
		try (Connection connection = connection(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("select count(*) from TMP_US_ACCOUNT_TRANS where ID='schema1' and TRANS_STATUS='1'")) {
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}
}
