package com.mirario.insititute.jobs.server.util;

import com.mirario.insititute.jobs.server.exception.JobsException;

/** A failed read of a table, with the statement, table and user it was made with. */
public class RdbmsException extends JobsException {

	private static final long serialVersionUID = -7438187003566372946L;

	public RdbmsException(String message, Throwable cause) {
		super(DBUtilErrorCode.SQL_QUERY_ERROR, message, cause);
	}

	/**
	 * The message puts the cause's toString ahead of the statement, so a long statement comes
	 * last. The exception is also kept as the cause.
	 */
	public static RdbmsException asQueryException(DataBaseType dataBaseType, Exception e, String querySql, String table, String userName) {
		return new RdbmsException(String.format("%s query of table [%s] as user [%s] failed: %s; sql: %s",
				dataBaseType, table, userName, e, querySql), e);
	}
}
