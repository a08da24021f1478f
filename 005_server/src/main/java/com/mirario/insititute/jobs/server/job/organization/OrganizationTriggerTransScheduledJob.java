/*
 * Scheduled job that moves new organization staging rows in TMP_US_ORGANIZATION_TRANS from
 * PROC_STATUS '0' to ready '1', then publishes one JobTriggerEvent for each name in triggerEvents.
 * handleScheduled runs the two steps in that order, so the events go out only after the update has
 * returned. The update uses this job's own writer datasource properties.
 */
package com.mirario.insititute.jobs.server.job.organization;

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
 * The bean is only created when organizationTriggerTransJob.enabled is exactly "true".
 */
@ConditionalOnProperty(name = "organizationTriggerTransJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class OrganizationTriggerTransScheduledJob implements ScheduledJob {

	private static final Logger log = LoggerFactory.getLogger(OrganizationTriggerTransScheduledJob.class);
	
	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;
	
	/**
	 * No default: if these placeholders are missing while the bean is enabled, the application
	 * fails to start.
	 */
	@Value("${organizationTriggerTransJob.writer.datasource.jdbcUrl}")
	private String jdbcUrl;
	@Value("${organizationTriggerTransJob.writer.datasource.username}")
	private String username;
	@Value("${organizationTriggerTransJob.writer.datasource.password}")
	private String password;
	
	/**
	 * Comma-separated job names; they are split without trimming, so any spaces become part of a
	 * name.
	 */
	@Value("${organizationTriggerTransJob.trigger.events:organizationTrans2UserSvcJob}")
	private String triggerEvents;
	
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;

	/**
	 * cron is used when set; otherwise fixedDelay applies, with a default initial delay of 5000
	 * ms. The SpEL blanks initialDelay whenever a cron is set, because Spring rejects an initial
	 * delay combined with cron.
	 */
	@Override
	@Async
	@Scheduled(
			// 支持cron 调度方式
			cron = "${organizationTriggerTransJob.scheduled.cron:}", 
			// 支持各种延时调度参数，都是数字字符串，单位ms
			fixedDelayString = "${organizationTriggerTransJob.scheduled.fixedDelay:}",
			initialDelayString = "#{'${organizationTriggerTransJob.scheduled.cron:}' == '' ? '${organizationTriggerTransJob.scheduled.initialDelay:5000}' : ''}"
			)
	public void handleScheduled() {
		{
			this.doJob();
		}
		
		{
			this.triggerJob();
		}
	}

	@Override
	public void doJob() {
		log.info("doJob start at {}", System.currentTimeMillis());
		
		postJob();
		
		log.info("doJob stop at {}", System.currentTimeMillis());
	}

	private void postJob() {
		
		String sql = "";
		// Same ready-marking as the task job's first step; rows already at '1' are left alone, so
		// repeated runs do not disturb rows that are already queued.
		sql = "update TMP_US_ORGANIZATION_TRANS "
				+ "set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null "
				+ "where TRANS_STATUS in ('1', '2', '3') "
				+ "and PROC_STATUS='0'";
		this.executeSql(sql);
		
		return;
	}	
	private void executeSql(String sql) {
		Connection connection = DBUtil.getConnection(this.getDatabaseType(), this.jdbcUrl, this.username, this.password);
		
		PreparedStatement preparedStatement = null;
		try {
			connection.setAutoCommit(true);
			preparedStatement = connection.prepareStatement(sql);
			try {
				// A statement-level SQLException is logged at debug level and swallowed, so
				// triggerJob still runs. A connection or prepare failure throws a JobsException
				// out of handleScheduled, and triggering is skipped.
				preparedStatement.execute();
			} catch (SQLException e) {
				log.debug(e.toString());
			} finally {
				preparedStatement.clearParameters();
			}
		} catch (Exception e) {
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			DBUtil.closeDBResources(preparedStatement, connection);
		}
		
		return;
	}
	
	@Override
	public void triggerJob() {
		String[] triggerEventArray = this.triggerEvents.split(",");
		for(String triggerEvent: triggerEventArray) {
			// Each event carries only the job name; its listeners decide which job to start.
			applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent));
		}
	}
	
	/**
	 * An unknown databaseType throws a RuntimeException before any connection is opened.
	 */
	private DataBaseType getDatabaseType() {
		if ("mysql8".equals(this.databaseType)) {
			return DataBaseType.MySql8;
		} else if ("oracle".equals(this.databaseType)) {
			return DataBaseType.Oracle;
		} else if ("dameng".equals(this.databaseType)) {
			return DataBaseType.Dameng;
		} else if ("kingbase".equals(this.databaseType)) {
			return DataBaseType.Kingbase;
		}
		throw new RuntimeException("not support databaseType: " + this.databaseType);
	}

}
