/*
 * On a schedule, releases new staging rows (PROC_STATUS '0') to the sync job by setting them to
 * '1', then publishes one JobTriggerEvent per configured name. handleScheduled does the update
 * before publishing, so listeners woken by the events find the released rows.
 */
package com.mirario.insititute.jobs.server.job.group;

import com.mirario.insititute.jobs.server.event.JobTriggerEvent;
import com.mirario.insititute.jobs.server.exception.JobsException;
import com.mirario.insititute.jobs.server.job.ScheduledJob;
import com.mirario.insititute.jobs.server.util.DBUtil;
import com.mirario.insititute.jobs.server.util.DBUtilErrorCode;
import com.mirario.insititute.jobs.server.util.DataBaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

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
 * The bean is only created when the property is exactly "true"; if the property is absent, the job
 * does not exist.
 */
@ConditionalOnProperty(value = { "groupOrganizationAccountTriggerTransJob.enabled" }, havingValue = "true", matchIfMissing = false)
@Component
public class GroupOrganizationAccountTriggerTransScheduledJob implements ScheduledJob {
	private static final Logger log = LoggerFactory.getLogger(GroupOrganizationAccountTriggerTransScheduledJob.class);
	
	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;
	
	@Value("${groupOrganizationAccountTriggerTransJob.writer.datasource.jdbcUrl}")
	private String writerJdbcUrl;
	@Value("${groupOrganizationAccountTriggerTransJob.writer.datasource.username}")
	private String writerUsername;
	@Value("${groupOrganizationAccountTriggerTransJob.writer.datasource.password}")
	private String writerPassword;
	
	// A comma-separated list; the default name is the same as the sync job's default listener
	// name.
	@Value("${groupOrganizationAccountTriggerTransJob.trigger.events:groupOrganizationAccountTrans2UserSvcJob}")
	private String triggerEvents;
	
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;
	
	// When a cron expression is set, the expression leaves initialDelay blank. Otherwise the job
	// runs on fixedDelay, starting after an initialDelay of 25000 ms by default. @Async runs each
	// firing off the scheduler thread.
	@Override
	@Async
	@Scheduled(
			cron = "${groupOrganizationAccountTriggerTransJob.scheduled.cron:}",
			fixedDelayString = "${groupOrganizationAccountTriggerTransJob.scheduled.fixedDelay:}",
			initialDelayString = "#{'${groupOrganizationAccountTriggerTransJob.scheduled.cron:}' == '' ? '${groupOrganizationAccountTriggerTransJob.scheduled.initialDelay:25000}' : ''}")
	public void handleScheduled() {
		doJob();
		triggerJob();
	}

	@Override
	public void doJob() {
		log.info("doJob start at {}", System.currentTimeMillis());
		
		postJob();
		
		log.info("doJob stop at {}", System.currentTimeMillis());
	}

	// PROC_RESULT and PROC_TIME are cleared so that released rows look like new work to the sync
	// job's read.
	private void postJob() {
		// 把 PROC_STATUS='0' 的记录置为 PROC_STATUS='1'，同时重置 PROC_RESULT、PROC_TIME，交由 trans job 处理
		writerExecuteSql("update TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null where TRANS_STATUS in ('1', '2', '3') and PROC_STATUS='0'");
	}
	
	@Override
	public void triggerJob() {
		// for events
		for (String triggerEvent : triggerEvents.split(",")) {
			applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent));
		}
	}
	
	// An SQLException from execute is only logged, so triggerJob still publishes events even when
	// no rows were released; other failures are wrapped in a JobsException.
	private void writerExecuteSql(String sql) {
		Connection connection = DBUtil.getConnection(getDatabaseType(), writerJdbcUrl, writerUsername, writerPassword);
		PreparedStatement preparedStatement = null;
		
		try {
			connection.setAutoCommit(true);
			preparedStatement = connection.prepareStatement(sql);
			try {
				
				preparedStatement.execute();
				
			} catch (SQLException e) {
				log.error(e.getMessage());
			} finally {
				preparedStatement.clearParameters();
			}
			
		} catch (Exception e) {
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			DBUtil.closeDBResources(preparedStatement, connection);
		}
	}

	// The same case-sensitive mapping as in the sync job; an unknown value throws on the first
	// database access.
	private DataBaseType getDatabaseType() {
		if ("mysql8".equals(databaseType)) {
			return DataBaseType.MySql8;
		} else if ("oracle".equals(databaseType)) {
			return DataBaseType.Oracle;
		} else if ("dameng".equals(databaseType)) {
			return DataBaseType.Dameng;
		} else if ("kingbase".equals(databaseType)) {
			return DataBaseType.Kingbase;
		}
		
		throw new RuntimeException("not support databaseType: " + databaseType);
	}

}
