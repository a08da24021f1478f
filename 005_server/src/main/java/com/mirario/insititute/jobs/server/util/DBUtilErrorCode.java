/*
 * Error kinds of the jobs' database access, for connecting, querying and writing, each with a code
 * and a Chinese description; toString gives "Code:[DBUtil-01], Description:[...]", which
 * JobsException puts before its message.
 */
package com.mirario.insititute.jobs.server.util;

import com.mirario.insititute.jobs.server.exception.ErrorCode;

public enum DBUtilErrorCode implements ErrorCode {
	CONN_DB_ERROR("DBUtil-01", "数据库连接失败"),
	SQL_QUERY_ERROR("DBUtil-02", "数据库查询失败"),
	WRITE_DATA_ERROR("DBUtil-03", "数据库写入失败");

	private final String code;
	private final String description;

	DBUtilErrorCode(String code, String description) {
		this.code = code;
		this.description = description;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return String.format("Code:[%s], Description:[%s]", code, description);
	}
}
