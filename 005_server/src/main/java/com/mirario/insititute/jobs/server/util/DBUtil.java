package com.mirario.insititute.jobs.server.util;

import com.mirario.insititute.jobs.server.exception.JobsException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain JDBC for the jobs: each job opens a connection with its own URL and account, runs its
 * statements and closes it again.
 */
public final class DBUtil {

	private static final Logger log = LoggerFactory.getLogger(DBUtil.class);

	private DBUtil() {
	}

	/** A live connection, or a JobsException (CONN_DB_ERROR). */
	public static Connection getConnection(DataBaseType dataBaseType, String jdbcUrl, String username, String password) {
		try {
			// DriverManager picks the driver from the URL; dataBaseType is used only in the
			// message.
			return DriverManager.getConnection(jdbcUrl, username, password);
		} catch (SQLException e) {
			throw new JobsException(DBUtilErrorCode.CONN_DB_ERROR,
					String.format("%s connection to [%s] as [%s] failed: %s", dataBaseType, jdbcUrl, username, e.getMessage()), e);
		}
	}

	/**
	 * Runs a read-only, forward-only query that fetches and returns at most fetchSize rows (the
	 * page limit for the statements that have none in their SQL).
	 */
	public static ResultSet query(Connection conn, String sql, int fetchSize) throws SQLException {
		// The statement stays open with its result set; callers close it through closeDBResources,
		// e.g. with rs.getStatement().
		Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		stmt.setFetchSize(fetchSize);
		// setFetchSize is only a hint to the driver. setMaxRows is the cap, and rows beyond it are
		// dropped without notice.
		stmt.setMaxRows(fetchSize);
		return stmt.executeQuery(sql);
	}

	public static ResultSet query(Connection conn, String sql) throws SQLException {
		Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		return stmt.executeQuery(sql);
	}

	/** Closes what is given (any may be null), result set first; a failing close is only logged. */
	public static void closeDBResources(ResultSet rs, Statement stmt, Connection conn) {
		// Closed in reverse order of opening. A failing close is only logged at debug, so the
		// later ones still run.
		close(rs);
		close(stmt);
		close(conn);
	}

	public static void closeDBResources(Statement stmt, Connection conn) {
		closeDBResources(null, stmt, conn);
	}

	private static void close(AutoCloseable resource) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		} catch (Exception e) {
			log.debug("close failed: {}", e.toString());
		}
	}
}
