/*
 * Copies records from the remote user service into the TMP_US_ACCOUNT_ORIGIN staging table, then
 * flags pending TMP_US_ACCOUNT_TRANS rows, with everything scoped to identity type P01. A run
 * waits 20 seconds and deletes the earlier P01 staging rows. It then fetches pages from index 1,
 * inserting each page in its own transaction, until a page is null or not exactly pageSize long.
 * After that it runs the status update and publishes one JobTriggerEvent per configured name. The
 * delete must come first and the update last, because each page only appends rows.
 */
package com.mirario.insititute.jobs.server.job.nwpu;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.nwpu.esb.dto.PyTeacher;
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
 * The bean exists only when pyteacherEsb2TransJob.enabled is "true"; if the property is absent,
 * the job is not registered.
 */
@Deprecated
@ConditionalOnProperty(name = "pyteacherEsb2TransJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class PyTeacherEsb2TransScheduledJob implements ScheduledJob {
	
	private static final Logger log = LoggerFactory.getLogger(PyTeacherEsb2TransScheduledJob.class);
	
	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;
	
	/**
	 * Scopes the staging delete, the status update, every inserted row and each event payload to
	 * this job's records.
	 */
	private static final String IDENTITY_TYPE_ID = "P01";

	@Value("${pyteacherEsb2TransJob.writer.datasource.jdbcUrl}")
	private String writerJdbcUrl;

	@Value("${pyteacherEsb2TransJob.writer.datasource.username}")
	private String writerUsername;

	@Value("${pyteacherEsb2TransJob.writer.datasource.password}")
	private String writerPassword;
	
	/**
	 * Rows requested per page. It is also the full-page test in doJobByPage, so paging continues
	 * only while the remote side returns exactly this many.
	 */
	@Value("${pyteacherEsb2TransJob.pageSize:1000}")
	private int pageSize;
	
	/**
	 * Comma-separated event names for triggerJob; the default is an empty string.
	 */
	@Value("${pyteacherEsb2TransJob.trigger.events:}")
	private String triggerEvents;
	
	
	@Autowired
	private UserESBRemote userEsbRemote;
	
	/**
	 * Read by getDatabaseType on every connection; the default is mysql8.
	 */
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;

	/**
	 * Cron and fixed delay default to empty. The SpEL initialDelay gives the configured
	 * initialDelay (5000 ms by default) only when no cron is set, and an empty string otherwise.
	 */
	@Override
	@Async
	@Scheduled(cron = "${pyteacherEsb2TransJob.scheduled.cron:}",
			fixedDelayString = "${pyteacherEsb2TransJob.scheduled.fixedDelay:}",
			initialDelayString = "#{'${pyteacherEsb2TransJob.scheduled.cron:}' == '' ? '${pyteacherEsb2TransJob.scheduled.initialDelay:5000}' : ''}")
	public void handleScheduled() {
		// If doJob throws a JobsException, triggerJob is never reached, so no events follow a
		// failed run.
		doJob();
		
		triggerJob();
	}

	@Override
	public void doJob() {
		try {
			// A fixed 20-second wait before each run. An interrupt is only printed and the run
			// goes on.
			long randomSleepTime = 20;
			log.info("doJob sleep {} seconds", randomSleepTime);
			Thread.sleep(Math.abs(randomSleepTime)*1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		log.info("doJob start at {}", System.currentTimeMillis());
		
		preJob();

		// Paging starts at index 1 and advances by one for each full page.
		doJobByPage(1, pageSize);

		postJob();
		log.info("doJob stop at {}", System.currentTimeMillis());
	}

	private void preJob() {
		// A failed delete ends the run with a JobsException before any page is loaded.
		writerExecuteSql("DELETE FROM TMP_US_ACCOUNT_ORIGIN WHERE IDENTITY_TYPE_ID='" + IDENTITY_TYPE_ID + "'");
	}

	/**
	 * Fetches one page, writes it, and recurses with the next index while the fetched page is
	 * exactly pageSize long, so stack depth grows by one per page. Example with pageSize 1000 and
	 * 2350 source rows: pages 1 and 2 return 1000 rows and recurse, and page 3 returns 350 rows
	 * and stops. With exactly 2000 rows, page 3 comes back empty and ends the loop.
	 */
	private void doJobByPage(int pageIndex, int pageSize) {
		log.debug("PyTeacherEsb2TransScheduledJob.doJobByPage, pageIndex={}, pageSize={}", pageIndex, pageSize);
		
		int currentItemCount = -1;
		List<PyTeacher> list = null;

		list = readList(pageIndex, pageSize);

		if (list == null) {
			return;
		}

		// Counts fetched records, including any that writeDB skips for a blank organization, so
		// skipped rows do not end paging early.
		currentItemCount = list.size();
		
		log.debug("PyTeacherEsb2TransScheduledJob.doJobByPage, currentItemCount={}", currentItemCount);
		
		writeDB(list);

		// 检查是否循环读取
		boolean recursive = (currentItemCount == pageSize);

		if (recursive == true) {
			try {
				// A 500 ms pause between page requests; an interrupt is printed and paging
				// continues.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			pageIndex = pageIndex + 1;
			doJobByPage(pageIndex, pageSize);
		}
	}
	

	/**
	 * Sets PROC_STATUS 1 and PROC_RESULT 0, and clears PROC_TIME, on rows with TRANS_STATUS 1, 2
	 * or 3 that are still at PROC_STATUS 0 for this identity type. It runs after all pages, even
	 * if a page was rolled back.
	 */
	private void postJob() {
		writerExecuteSql("update TMP_US_ACCOUNT_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null where TRANS_STATUS in ('1', '2', '3') and PROC_STATUS in ('0') and IDENTITY_TYPE_ID='" + IDENTITY_TYPE_ID + "'");
	}
	
	@Override
	public void triggerJob() {
		// With the empty default, split returns one empty string, so one event with an empty name
		// is still published. Each event carries {"identityTypeId":"P01"} as its JSON data.
		for(String triggerEvent : this.triggerEvents.split(",")) {
			JSONObject eventData = new JSONObject();
			eventData.put("identityTypeId", IDENTITY_TYPE_ID);
			applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent, eventData.toJSONString()));
		}
	}

	/**
	 * Runs a single statement in auto-commit mode. SQL errors from execute, and failures getting
	 * or preparing the connection, are raised as JobsException.
	 */
	private void writerExecuteSql(String sql) {
		Connection connection = DBUtil.getConnection(this.getDatabaseType(),
				writerJdbcUrl, writerUsername, writerPassword);
		PreparedStatement preparedStatement = null;

		try {
			connection.setAutoCommit(true);
			
			preparedStatement = connection.prepareStatement(sql);
			try {
				preparedStatement.execute();
			} catch (SQLException e) {
				log.debug(e.toString());
				throw e;
			} finally {
				preparedStatement.clearParameters();
			}
		} catch (Exception e) {
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			// Statement and connection are closed after both success and failure.
			DBUtil.closeDBResources(preparedStatement, connection);
		}
	}
	
	/**
	 * A null result ends paging in doJobByPage.
	 */
	private List<PyTeacher> readList(int pageIndex, int pageSize) {
		return userEsbRemote.pyTeacherList(pageIndex, pageSize, null);
	}
	
	/**
	 * Inserts one page as a single batch in one transaction on a new connection. An SQLException
	 * rolls back the whole page and is only logged, so the run continues and that page's rows are
	 * missing from staging. Any other exception becomes a JobsException and ends the run.
	 */
	private void writeDB(List<PyTeacher> list) {
		Connection connection = DBUtil.getConnection(this.getDatabaseType(),
				writerJdbcUrl, writerUsername, writerPassword);
		PreparedStatement preparedStatement = null;
		try {
			connection.setAutoCommit(false);

			preparedStatement = connection.prepareStatement(("INSERT INTO TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, NAME_SPELLING, FULL_NAME_SPELLING, CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER, PHONE_NUMBER, EMAIL, IMAGE_URL, GENDER_ID, NATION_ID, COUNTRY_ID, ADDRESS_ID, ACCOUNT_NAME, ACCOUNT_EXPIRY_DATE, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, STATE, IS_DATA_CENTER) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"));
			
			for (final PyTeacher o : list) {
				final int activation = 0;
				final String state = "NORMAL";
				// Every row carries the job's fixed IDENTITY_TYPE_ID, so the cleanup delete finds it.
				String identityTypeId = IDENTITY_TYPE_ID;
				
				// Records without an organization are dropped before any parameter is set, so they
				// never enter the batch.
				String organizationId = o.getYxsh();
				if (organizationId == null || organizationId.trim().isEmpty()) {
					// 跳过没有院系的记录
					continue;
				}
				
				String genderId = o.getXbdm();
				String nationId = "";
				
				// getGh fills ID, UID_ and ACCOUNT_NAME. Certificate type is fixed at 20001 and
				// NATION_ID is empty. COUNTRY_ID, ADDRESS_ID and ACCOUNT_EXPIRY_DATE are null, and
				// IS_DATA_CENTER is 1.
				preparedStatement.setString(1, o.getGh());
				preparedStatement.setString(2, o.getGh());
				preparedStatement.setString(3, o.getXm());
				preparedStatement.setString(4, "");
				preparedStatement.setString(5, "");
				preparedStatement.setString(6, "20001");
				preparedStatement.setString(7, o.getZjhm());
				preparedStatement.setString(8, o.getSjhm());
				preparedStatement.setString(9, o.getEmail());
				preparedStatement.setString(10, "");
				preparedStatement.setString(11, genderId);
				preparedStatement.setString(12, nationId);
				preparedStatement.setString(13, null);
				preparedStatement.setString(14, null);
				preparedStatement.setString(15, o.getGh());
				preparedStatement.setDate(16, null);
				preparedStatement.setString(17, organizationId);
				preparedStatement.setString(18, identityTypeId);
				preparedStatement.setInt(19, activation);
				preparedStatement.setString(20, state);
				preparedStatement.setInt(21, 1);

				preparedStatement.addBatch();
			}

			// All rows of the page go in one executeBatch and one commit; an empty page still
			// commits.
			preparedStatement.executeBatch();
			connection.commit();
		} catch (final SQLException e) {
			log.warn("回滚此次写入, 因为:" + e.getMessage());
			try {
				connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			DBUtil.closeDBResources(preparedStatement, connection);
		}
	}
	

	/**
	 * Any value other than mysql8, oracle or dameng throws a RuntimeException. preJob reaches this
	 * first, so a bad setting stops the run before data is read.
	 */
	private DataBaseType getDatabaseType() {
		if("mysql8".equals(this.databaseType)) {
			return DataBaseType.MySql8;
		} else if ("oracle".equals(this.databaseType)) {
			return DataBaseType.Oracle;
		} else if ("dameng".equals(this.databaseType)) {
			return DataBaseType.Dameng;
		} else {
			throw new RuntimeException("not support databaseType: " + this.databaseType);
		}
	}
	
}
