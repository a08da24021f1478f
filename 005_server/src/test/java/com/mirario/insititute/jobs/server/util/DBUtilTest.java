/*
 * Checks DBUtil against a local MySQL 8 database. A query given a fetch size returns at most that
 * many rows, and the same query without one returns every row. Closing a result set and connection
 * also closes the result set's statement, and a close call with only nulls must not throw. A
 * refused connection must surface as the unchecked JobsException.
 */
package com.mirario.insititute.jobs.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirario.insititute.jobs.server.exception.JobsException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The JDBC rules the jobs rest on: a query's page limit, closing what is given, unchecked failures. */
class DBUtilTest {

	private static Connection connect() {
		// Each call opens a new connection; the test that uses it releases it through
		// DBUtil.closeDBResources.
		return DBUtil.getConnection(DataBaseType.MySql8, "jdbc:mysql://127.0.0.1:3306/test?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
	}

	@Test
	void aQueryReturnsAtMostItsFetchSizeAndClosingReleasesEverything() throws SQLException {
		Connection connection = connect();
		// The union yields three rows, so with a limit of 2 the count below must be 2, while the
		// unlimited query that follows must give all 3.
		ResultSet rs = DBUtil.query(connection, "select 1 union select 2 union select 3", 2);
		// The statement is taken before closing, since the assertion below checks that closing the
		// result set and connection also closed the statement DBUtil created.
		Statement statement = rs.getStatement();
		assertEquals(2, count(rs));
		assertEquals(3, count(DBUtil.query(connection, "select 1 union select 2 union select 3")));

		DBUtil.closeDBResources(rs, null, connection);
		assertTrue(rs.isClosed() && connection.isClosed() && statement.isClosed());
		// Passes only by not throwing when there is nothing to close.
		DBUtil.closeDBResources(null, null);
	}

	@Test
	void aRefusedConnectionIsAnUncheckedJobsException() {
		// Nothing is expected to listen on port 1, so the refusal must arrive wrapped in
		// JobsException rather than as a checked SQLException.
		assertThrows(JobsException.class, () -> DBUtil.getConnection(DataBaseType.MySql8, "jdbc:mysql://127.0.0.1:1/none", "root", ""));
	}

	/**
	 * Counts rows by advancing the cursor to the end, which leaves the result set exhausted.
	 */
	private static int count(ResultSet rs) throws SQLException {
		int rows = 0;
		while (rs.next()) {
			rows++;
		}
		return rows;
	}
}
