/*
 * Copies teacher records from the remote user service into TMP_US_ACCOUNT_ORIGIN, then flags
 * matching rows in TMP_US_ACCOUNT_TRANS and publishes trigger events. handleScheduled runs doJob
 * and then triggerJob. doJob waits five seconds, deletes this identity type's earlier origin rows,
 * fetches and batch-inserts one page at a time, and finally runs the status update. Every SQL step
 * opens its own connection from the writer datasource properties, using the configured database
 * type.
 */
package com.mirario.insititute.jobs.server.job.nwpu;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.nwpu.esb.dto.Teacher;
import com.mirario.insititute.jobs.nwpu.esb.repo.esb.UserESBRemote;
import com.mirario.insititute.jobs.server.event.JobTriggerEvent;
import com.mirario.insititute.jobs.server.exception.JobsException;
import com.mirario.insititute.jobs.server.job.ScheduledJob;
import com.mirario.insititute.jobs.server.util.DBUtil;
import com.mirario.insititute.jobs.server.util.DBUtilErrorCode;
import com.mirario.insititute.jobs.server.util.DataBaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The bean is created only when teacherEsb2TransJob.enabled is "true"; if the property is absent
 * or has any other value, the job does not exist.
 */
@Deprecated
@ConditionalOnProperty(name = "teacherEsb2TransJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class TeacherEsb2TransScheduledJob implements ScheduledJob {

	private static final Logger log = LoggerFactory.getLogger(TeacherEsb2TransScheduledJob.class);

	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;

	/**
	 * Scopes the delete, the update, every inserted row and the event payload, so each step
	 * touches only rows of this identity type.
	 */
	private static final String IDENTITY_TYPE_ID = "T01";
	
	// writer datasource
	@Value("${teacherEsb2TransJob.writer.datasource.jdbcUrl}")
	private String writerJdbcUrl;
	@Value("${teacherEsb2TransJob.writer.datasource.username}")
	private String writerUsername;
	@Value("${teacherEsb2TransJob.writer.datasource.password}")
	private String writerPassword;
	
	/**
	 * Sets how many records each remote call asks for, and it is also the count a page must reach
	 * before the next page is fetched.
	 */
	@Value("${teacherEsb2TransJob.pageSize:1000}")
	private int pageSize;
	
	/**
	 * A comma-separated list of event names. It is empty by default.
	 */
	@Value("${teacherEsb2TransJob.trigger.events:}")
	private String triggerEvents;

	@Autowired
	private UserESBRemote userEsbRemote;
	
	/**
	 * This must be mysql8, oracle or dameng; any other value makes getDatabaseType throw on the
	 * first database access.
	 */
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;
	
	@Override
	@Async
	@Scheduled(cron="${teacherEsb2TransJob.scheduled.cron:}", 
			fixedDelayString="${teacherEsb2TransJob.scheduled.fixedDelay:}", 
			initialDelayString="#{'${teacherEsb2TransJob.scheduled.cron:}' == '' ? '${teacherEsb2TransJob.scheduled.initialDelay:5000}' : ''}")
	public void handleScheduled() {
		// Events are published only after doJob returns normally; an exception from any SQL step
		// skips triggerJob.
		doJob();
		triggerJob();
	}	

	@Override
	public void doJob() {
		// 启动前固定 sleep 5 秒
		long randomSleepTime = 5L;
		
		try {
			log.info("doJob sleep {} seconds", randomSleepTime);
			
			Thread.sleep(Math.abs(randomSleepTime) * 1000);
		} catch (InterruptedException e) {
			// An interrupt is printed and the job carries on without the pause.
			e.printStackTrace();
		}
		
		log.info("doJob start at {}", System.currentTimeMillis());
		
		// Clearing this identity type's rows first means each run replaces the previous run's
		// origin rows instead of adding to them.
		preJob();
		
		doJobByPage(1, pageSize);
		postJob();
		
		log.info("doJob stop at {}", System.currentTimeMillis());
	}

	private void preJob() {
		String sql = "DELETE FROM TMP_US_ACCOUNT_ORIGIN WHERE IDENTITY_TYPE_ID='" + IDENTITY_TYPE_ID + "'";
		
		writerExecuteSql(sql);
	}
	
	/**
	 * Pages are walked recursively: a full page leads to a 500 ms pause and a call for the next
	 * page, and a shorter page ends the run. With pageSize 1000 and 2500 records, pages 1 and 2
	 * are full and page 3 holds 500 rows, so it stops after three calls. With exactly 2000
	 * records, page 3 comes back empty, an empty batch is written and the run stops.
	 */
	private void doJobByPage(int pageIndex, int pageSize) {
		log.debug("TeacherEsb2TransScheduledJob.doJobByPage, pageIndex={}, pageSize={}", pageIndex, pageSize);
		int currentItemCount = -1;
		List<Teacher> list = readList(pageIndex, pageSize);
		// A null result ends paging without writing anything for this page.
		if (list == null) {
			return;
		}
		currentItemCount = list.size();
		log.debug("TeacherEsb2TransScheduledJob.doJobByPage, currentItemCount={}", currentItemCount);

		writeDB(list);
		
		if (currentItemCount == pageSize) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			pageIndex++;
			doJobByPage(pageIndex, pageSize);
		}
	}

	private void postJob() {
		// Only rows with TRANS_STATUS '1', '2' or '3' that are still at PROC_STATUS '0' for this
		// identity type are changed; their PROC_TIME is cleared.
		String sql = "update TMP_US_ACCOUNT_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null" + 
				" where TRANS_STATUS in ('1', '2', '3') and PROC_STATUS in ('0') and IDENTITY_TYPE_ID='" + IDENTITY_TYPE_ID + "'";
		
		writerExecuteSql(sql);
	}
	
	@Override
	public void triggerJob() {
		// An empty triggerEvents splits into one empty string, so a single event with an empty
		// name is still published.
		for (String triggerEvent : triggerEvents.split(",")) {
			JSONObject eventData = new JSONObject();
			// Each event carries the payload {"identityTypeId":"T01"} as a JSON string.
			eventData.put("identityTypeId", IDENTITY_TYPE_ID);
			applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent, eventData.toJSONString()));
		}
	}

	/**
	 * 执行sql, SQLException 转为 JobsException 抛出
	 * @param sql
	 */
	private void writerExecuteSql(String sql) {
		// The connection belongs to this call and is closed in the finally block, whatever the
		// outcome.
		Connection connection = DBUtil.getConnection(getDatabaseType(), 
				writerJdbcUrl, writerUsername, writerPassword);
		PreparedStatement preparedStatement = null;
		
		try {
			// With auto-commit on, the DELETE or UPDATE takes effect without an explicit commit.
			connection.setAutoCommit(true);
			
			preparedStatement = connection.prepareStatement(sql);

			// SQL errors from the statement are logged and rethrown, so they become a JobsException
			// like connection or prepare failures.
			try {
				preparedStatement.execute();
			} catch (SQLException e) {
				log.debug(e.toString());
				throw e;
			}finally {
				preparedStatement.clearParameters();
			}
			
		} catch (Exception e) {
			// Connection, prepare and execute failures, including the SQLException rethrown above,
			// all reach the caller as a JobsException.
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			DBUtil.closeDBResources(preparedStatement, connection);
		}
	}

	private List<Teacher> readList(int pageIndex, int pageSize) {
		return userEsbRemote.teacherList(pageIndex, pageSize, null);
	}
	
	/**
	 * 写入DB
	 * @param list
	 */
	private void writeDB(List<Teacher> list) {
		Connection connection = DBUtil.getConnection(getDatabaseType()
				, writerJdbcUrl
				, writerUsername
				, writerPassword);
		PreparedStatement preparedStatement = null;
		
		try {
			// 批处理
			connection.setAutoCommit(false);
			
			preparedStatement = connection.prepareStatement("INSERT INTO TMP_US_ACCOUNT_ORIGIN (" + 
					"ID, UID_," +
					" NAME, NAME_SPELLING, FULL_NAME_SPELLING, CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER," +
					" PHONE_NUMBER," +
					" EMAIL, IMAGE_URL," +
					" GENDER_ID, NATION_ID, COUNTRY_ID, ADDRESS_ID," +
					" ACCOUNT_NAME, ACCOUNT_EXPIRY_DATE, ORGANIZATION_ID," +
					" IDENTITY_TYPE_ID, ACTIVATION, STATE, IS_DATA_CENTER)" + 
					" VALUES (?, ?," +
					" ?, ?, ?, ?, ?," +
					" ?," +
					" ?, ?," +
					" ?, ?, ?, ?," +
					" ?, ?, ?," +
					" ?, ?, ?, ?)");
			
			for (Teacher o : list) {
				int activation = 0;
				String state = "NORMAL";
				String identityTypeId = IDENTITY_TYPE_ID;
				
				String organizationId = o.getYxsh();
				// A record whose getYxsh value is null or blank is left out of the batch and never
				// inserted.
				if (organizationId == null || organizationId.trim().isEmpty()) {
					continue;
				}
				
				
				String genderId = o.getXbdm();
				String nationId = o.getMzdm();
				
				// 批处理
				preparedStatement.setString(1, o.getGh());
				preparedStatement.setString(2, o.getGh());
				
				preparedStatement.setString(3, o.getXm());
				// Both spelling columns and IMAGE_URL are written as empty strings.
				// CERTIFICATE_TYPE_ID is always the constant "20001".
				preparedStatement.setString(4, "");
				preparedStatement.setString(5, "");
				preparedStatement.setString(6, "20001");
				preparedStatement.setString(7, o.getZjhm());

				preparedStatement.setString(8, o.getYddh());

				preparedStatement.setString(9, o.getEmail());
				preparedStatement.setString(10, "");
				
				preparedStatement.setString(11, genderId);
				preparedStatement.setString(12, nationId);
				// COUNTRY_ID, ADDRESS_ID and ACCOUNT_EXPIRY_DATE are written as SQL NULL.
				preparedStatement.setString(13, null);
				preparedStatement.setString(14, null);
				

				preparedStatement.setString(15, o.getGh());
				preparedStatement.setDate(16, null);
				preparedStatement.setString(17, organizationId);

				preparedStatement.setString(18, identityTypeId);
				preparedStatement.setInt(19, activation);
				preparedStatement.setString(20, state);

				// IS_DATA_CENTER is set to 1 on every inserted row.
				preparedStatement.setInt(21, 1);

				preparedStatement.addBatch();
			}
			
			preparedStatement.executeBatch();
			connection.commit();
			
		} catch (SQLException e) {
			// A SQL failure rolls back only this page and returns without throwing, so doJobByPage
			// still goes on to the next page when this one was full.
			log.warn("回滚此次写入, 因为:" + e.getMessage());
			try {
				connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			return;
		} catch (Exception e) {
			// Any other exception, such as a RuntimeException from getDatabaseType, is wrapped and
			// stops the run.
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			DBUtil.closeDBResources(preparedStatement, connection);
		}
	}
	
	/**
	 * Matching is exact and case-sensitive, so "MySQL8" is rejected.
	 */
	private DataBaseType getDatabaseType() {
		if ("mysql8".equals(databaseType)) {
			return DataBaseType.MySql8;
		} else if ("oracle".equals(databaseType)) {
			return DataBaseType.Oracle;
		} else if ("dameng".equals(databaseType)) {
			return DataBaseType.Dameng;
		} else {
			throw new RuntimeException("not support databaseType: " + databaseType);
		}
	}
}
