/*
 * Loads S01 records from the remote user service into TMP_US_ACCOUNT_ORIGIN and then marks
 * matching pending TMP_US_ACCOUNT_TRANS rows as processed. Each scheduled run waits 30 seconds and
 * clears the old S01 staging rows. It then pulls pages starting at 1, writing each as one
 * committed batch, and stops when a page is null or shorter or longer than pageSize. Finally it
 * updates the status rows and publishes the configured trigger events. Every database step opens
 * and closes its own connection built from the writer settings.
 */
package com.mirario.insititute.jobs.server.job.nwpu;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.nwpu.esb.dto.Student;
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
 * Registered only when studentEsb2TransJob.enabled equals "true".
 */
@Deprecated
@ConditionalOnProperty(name = "studentEsb2TransJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class StudentEsb2TransScheduledJob implements ScheduledJob {
	
	private static final Logger log = LoggerFactory.getLogger(StudentEsb2TransScheduledJob.class);
	
	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;
	
	/**
	 * Used in the delete, the update, each inserted row and every event payload, so this job
	 * touches only S01 rows.
	 */
	private static final String IDENTITY_TYPE_ID = "S01";

	@Value("${studentEsb2TransJob.writer.datasource.jdbcUrl}")
	private String writerJdbcUrl;

	@Value("${studentEsb2TransJob.writer.datasource.username}")
	private String writerUsername;

	@Value("${studentEsb2TransJob.writer.datasource.password}")
	private String writerPassword;
	
	/**
	 * Page size for the remote call, and the length a page must have for another page to be
	 * fetched.
	 */
	@Value("${studentEsb2TransJob.pageSize:1000}")
	private int pageSize;
	
	/**
	 * An empty default still yields one event, because "".split(",") returns a single empty
	 * element.
	 */
	@Value("${studentEsb2TransJob.trigger.events:}")
	private String triggerEvents;
	
	@Autowired
	private UserESBRemote userEsbRemote;
	
	/**
	 * Unsupported values fail in getDatabaseType at the first database step.
	 */
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;

	/**
	 * When the cron property is blank, the SpEL expression supplies initialDelay, 5000 ms by
	 * default; when cron is set, it supplies an empty delay.
	 */
	@Override
	@Async
	@Scheduled(cron = "${studentEsb2TransJob.scheduled.cron:}", 
			fixedDelayString = "${studentEsb2TransJob.scheduled.fixedDelay:}", 
			initialDelayString = "#{'${studentEsb2TransJob.scheduled.cron:}' == '' ? '${studentEsb2TransJob.scheduled.initialDelay:5000}' : ''}")
	public void handleScheduled() {
		// Events are published only after doJob returns normally.
		doJob();
		
		triggerJob();
	}

	@Override
	public void doJob() {
		try {
			// Always 30 seconds; an interruption is printed and the run continues.
			long randomSleepTime = 30;
			log.info("doJob sleep {} seconds", randomSleepTime);
			Thread.sleep(Math.abs(randomSleepTime)*1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		log.info("doJob start at {}", System.currentTimeMillis());
		
		preJob();

		// The staging delete must finish before this, or rows from earlier runs would remain next
		// to the new ones.
		doJobByPage(1, pageSize);

		postJob();
		log.info("doJob stop at {}", System.currentTimeMillis());
	}

	private void preJob() {
		// A failing delete ends the run with a JobsException before any page is loaded.
		writerExecuteSql("DELETE FROM TMP_US_ACCOUNT_ORIGIN WHERE IDENTITY_TYPE_ID='" + IDENTITY_TYPE_ID + "'");
	}

	/**
	 * Recurses once per full page. Example with pageSize 1000: sizes 1000, 1000 and 40 give three
	 * fetches, and a final size of 0 or null also stops the loop.
	 */
	private void doJobByPage(int pageIndex, int pageSize) {
		log.debug("StudentEsb2TransScheduledJob.doJobByPage, pageIndex={}, pageSize={}", pageIndex, pageSize);
		
		int currentItemCount = -1;
		List<Student> list = null;

		list = readList(pageIndex, pageSize);

		if (list == null) {
			return;
		}

		// The size of the fetched list, not of the rows actually inserted.
		currentItemCount = list.size();
		
		log.debug("StudentEsb2TransScheduledJob.doJobByPage, currentItemCount={}", currentItemCount);
		
		writeDB(list);

		// 检查是否循环读取
		boolean recursive = (currentItemCount == pageSize);

		if (recursive == true) {
			try {
				// A half-second gap before the next page request.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			pageIndex = pageIndex + 1;
			doJobByPage(pageIndex, pageSize);
		}
	}
	

	/**
	 * Runs once after every page, including pages whose batch was rolled back.
	 */
	private void postJob() {
		writerExecuteSql("update TMP_US_ACCOUNT_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null where TRANS_STATUS in ('1', '2', '3') and PROC_STATUS in ('0') and IDENTITY_TYPE_ID='" + IDENTITY_TYPE_ID + "'");
		
	}
	
	@Override
	public void triggerJob() {
		// Each name gets its own JobTriggerEvent carrying {"identityTypeId":"S01"}.
		for(String triggerEvent : this.triggerEvents.split(",")) {
			JSONObject eventData = new JSONObject();
			eventData.put("identityTypeId", IDENTITY_TYPE_ID);
			applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent, eventData.toJSONString()));
		}
	}

	/**
	 * A single statement in auto-commit. Its SQL errors, connection or prepare
	 * failures become JobsException.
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
				// logged, then passed on
				log.warn(e.toString());
				throw e;
			} finally {
				preparedStatement.clearParameters();
			}
		} catch (Exception e) {
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			// Runs on both the normal path and the exception path.
			DBUtil.closeDBResources(preparedStatement, connection);
		}
	}
	
	/**
	 * Page index and size are passed through unchanged, with null as the third argument.
	 */
	private List<Student> readList(int pageIndex, int pageSize) {
		return userEsbRemote.studentList(pageIndex, pageSize, null);
	}
	
	/**
	 * One transaction per page: an SQLException rolls back and logs, and paging continues without
	 * that page; other exceptions are wrapped as JobsException.
	 */
	private void writeDB(List<Student> list) {
		Connection connection = DBUtil.getConnection(this.getDatabaseType(),
				writerJdbcUrl, writerUsername, writerPassword);
		PreparedStatement preparedStatement = null;
		try {
			connection.setAutoCommit(false);

			preparedStatement = connection.prepareStatement(("INSERT INTO TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, NAME_SPELLING, FULL_NAME_SPELLING, CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER, PHONE_NUMBER, EMAIL, IMAGE_URL, GENDER_ID, NATION_ID, COUNTRY_ID, ADDRESS_ID, ACCOUNT_NAME, ACCOUNT_EXPIRY_DATE, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, STATE, IS_DATA_CENTER) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"));
			
			for (final Student o : list) {
				final int activation = 0;
				final String state = "NORMAL";
				final String identityTypeId = IDENTITY_TYPE_ID;
				
				String organizationId = o.getYxsh();
				// A null or whitespace-only organization skips the record.
				if (organizationId == null || organizationId.trim().isEmpty()) {
					// 跳过没有院系的记录
					continue;
				}
				
				String genderId = o.getXbdm();
				// Unlike the P01 job, NATION_ID comes from the record instead of an empty string.
				String nationId = o.getMzdm();
				
				// getXh fills ID, UID_ and ACCOUNT_NAME, and certificate type is fixed at 20001.
				preparedStatement.setString(1, o.getXh());
				preparedStatement.setString(2, o.getXh());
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
				preparedStatement.setString(15, o.getXh());
				preparedStatement.setDate(16, null);
				preparedStatement.setString(17, organizationId);
				preparedStatement.setString(18, identityTypeId);
				preparedStatement.setInt(19, activation);
				preparedStatement.setString(20, state);
				preparedStatement.setInt(21, 1);

				preparedStatement.addBatch();
			}

			// The batch runs and commits as a unit, so a failing row discards the whole page.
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
	 * Maps mysql8, oracle and dameng to DataBaseType; anything else throws a RuntimeException.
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
