/*
 * On each account event, encrypts the supplied password and stores it against the account name in
 * table t_net_data of a separately configured database. If a row for the account already exists it
 * is updated; otherwise a new row is inserted. doJob parses eventData, exists() runs the lookup
 * and writerExecuteSql runs the write. Each of those two helpers opens and closes its own
 * connection through DBUtil. getDatabaseType turns a configuration string into the DataBaseType
 * that DBUtil needs.
 */
package com.mirario.insititute.jobs.server.job.qhu;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.exception.JobsException;
import com.mirario.insititute.jobs.server.job.AbstractEventJob;
import com.mirario.insititute.jobs.server.job.qhu.util.QhuAESEncryptUtil;
import com.mirario.insititute.jobs.server.util.DBUtil;
import com.mirario.insititute.jobs.server.util.DBUtilErrorCode;
import com.mirario.insititute.jobs.server.util.DataBaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean is created only when the property equals "true"; if the property is missing, the job is
 * disabled.
 */
@ConditionalOnProperty(name = "accountJobsSyncPassword2QhuKXEventJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class AccountJobsSyncPassword2QhuKXEventJob extends AbstractEventJob {

	private static final Logger log = LoggerFactory.getLogger(AccountJobsSyncPassword2QhuKXEventJob.class);
	
	/**
	 * Connection settings for the database that holds t_net_data; the defaults apply only when no
	 * property is set.
	 */
	@Value("${accountJobsSyncPassword2QhuKXEventJob.writer.datasource.jdbcUrl:jdbc:oracle://203.0.113.10:1521/datahub.example}")
	private String writerJdbcUrl;

	@Value("${accountJobsSyncPassword2QhuKXEventJob.writer.datasource.username:example_user}")
	private String writerUsername;

	@Value("${accountJobsSyncPassword2QhuKXEventJob.writer.datasource.password:CHANGE_ME}")
	private String writerPassword;
	
	/**
	 * Listener name returned by getTriggerEventListener.
	 */
	@Value("${accountJobsSyncPassword2QhuKXEventJob.trigger.event.listener:accountJobsSyncPassword2QhuKXEventJob}")
	private String triggerEventListener;
	
	/**
	 * Only the values mysql8, oracle and dameng are accepted. Any other value makes
	 * getDatabaseType throw a RuntimeException on every database call.
	 */
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;
	
	@Override
	public void doJob() {
		log.info("doJob start at {}", System.currentTimeMillis());
		
		if (eventData != null) {
			// eventData carries the plain password, so it is not logged
			log.debug("AccountJobsSyncPassword2QhuKXEventJob.doJob.eventData received");
		
			// Expected shape: {"account":{"accountName":"u1","activation":true},"password":"p"}.
			JSONObject jsonData = JSONObject.parseObject(eventData);
			
			JSONObject jsonAccount = jsonData.getJSONObject("account");
			String password = jsonData.getString("password");
			
			String accountName = jsonAccount.getString("accountName");
			// The password is encrypted before any database access, so only the encoded value
			// reaches NET_PARAM.
			String newParam = QhuAESEncryptUtil.aesEncode(password);
			Boolean activation = jsonAccount.getBoolean("activation");
			try {
				// Only activated accounts are written; for an inactive account the table is not
				// touched at all.
				if (activation) {
					// exists() catches its own errors and then returns false, so a failed lookup
					// leads to the insert branch.
					if(exists(accountName)) {
						String updateSql = "update t_net_data set "
								+ "NET_PARAM=?, "
								+ "UPDATE_TIME=sysdate "
								+ "where ACCOUNT_NAME=?";
						writerExecuteSql(updateSql, newParam, accountName);
					}else {
						String id = UUID.randomUUID().toString();
						String insertSql =  "insert into t_net_data "
								+ "(ID, ACCOUNT_NAME, NET_PARAM, CREATE_TIME) "
								+ "values (?, ?, ?, sysdate)";
						writerExecuteSql(insertSql, id, accountName, newParam);
					}
				}
			} catch (JobsException e) {
				e.printStackTrace();
			}
			
		}
		
		log.info("doJob stop at {}", System.currentTimeMillis());
	}
	
	/**
	 * Returns true when at least one row has this ACCOUNT_NAME. With duplicate rows it still
	 * returns true, and the later update then changes all of them.
	 */
	private boolean exists(String accountName) {
		boolean isExists = false;
		
		Connection connection = DBUtil.getConnection(getDatabaseType(), writerJdbcUrl, writerUsername, writerPassword);
		String selectSql = "select ID from t_net_data where ACCOUNT_NAME=?";
		
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try {
			preparedStatement = connection.prepareStatement(selectSql);
			preparedStatement.setString(1, accountName);
			rs = preparedStatement.executeQuery();
			isExists = rs.next();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether the query succeeded or not, releasing the result set, the statement and
			// the connection.
			DBUtil.closeDBResources(rs, preparedStatement, connection);
		}
		
		return isExists;
	}
	
	/**
	 * Binds the params by position: params[0] goes to placeholder 1. For the update, (newParam,
	 * accountName) fill NET_PARAM and then ACCOUNT_NAME.
	 */
	private void writerExecuteSql(String sql, Object... params) {
		Connection connection = DBUtil.getConnection(getDatabaseType(), writerJdbcUrl, writerUsername, writerPassword);
		PreparedStatement preparedStatement = null;
		try {
			// With auto-commit on, each statement commits as soon as it runs, and no explicit
			// commit is needed.
			connection.setAutoCommit(true);
			preparedStatement = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				preparedStatement.setObject(i + 1, params[i]);
			}
			
	        // SQL errors from execute reach the caller as a JobsException, like connection or
	        // prepare errors.
	        try {
	        	preparedStatement.execute();
			} catch (SQLException e) {
				log.error(e.toString());
				throw e;
			} finally {
				// Runs before the outer finally closes the statement, whether execute succeeded or
				// threw.
				preparedStatement.clearParameters();	
	        }
		} catch (Exception e) {
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			// The connection is released even when the JobsException is on its way out.
			DBUtil.closeDBResources(preparedStatement, connection);
		}
	}
	
	/**
	 * Left empty; all work happens in doJob.
	 */
	@Override
	public void triggerJob() {

	}

	/**
	 * Matching is exact and case-sensitive, so "Oracle" is rejected.
	 */
	private DataBaseType getDatabaseType() {
		if ("mysql8".equals(databaseType))
			return DataBaseType.MySql8;
		else if ("oracle".equals(databaseType))
			return DataBaseType.Oracle;
		else if ("dameng".equals(databaseType))
			return DataBaseType.Dameng;

		throw new RuntimeException("not support databaseType: " + databaseType);
	}
	
	@Override
	public String getTriggerEventListener() {
		return triggerEventListener;
	}

}
