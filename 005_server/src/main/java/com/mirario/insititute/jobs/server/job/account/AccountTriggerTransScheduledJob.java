/*
 * Sets PROC_STATUS to '1' and PROC_RESULT to '0', and clears PROC_TIME, on TMP_US_ACCOUNT_TRANS
 * rows that match all three conditions: TRANS_STATUS is '1', '2' or '3'; PROC_STATUS is '0'; and
 * ORGANIZATION_ID equals an ID or a CODE in TB_B_ORGANIZATION. It then publishes one
 * JobTriggerEvent for each configured name. Each run calls doJob before triggerJob, so events are
 * published only after the update call returns. The update uses its own connection, opened for
 * each call from the writer settings with auto-commit on.
 */
package com.mirario.insititute.jobs.server.job.account;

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
 * 该JOB的逻辑是：将TMP_US_ACCOUNT_TRANS表的部分数据位置状态为未处理，再触发accountTrans2UserSvcJob任务；
 * 
 * 该JOB需要与accountTrans2UserSvcJob任务一起使用；
 */
@ConditionalOnProperty(name = "accountTriggerTransJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class AccountTriggerTransScheduledJob implements ScheduledJob {

    private static final Logger log = LoggerFactory.getLogger(AccountTriggerTransScheduledJob.class);

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Value("${accountTriggerTransJob.writer.datasource.jdbcUrl}")
    private String writerJdbcUrl;
    @Value("${accountTriggerTransJob.writer.datasource.username}")
    private String writerUsername;
    @Value("${accountTriggerTransJob.writer.datasource.password}")
    private String writerPassword;

    /**
     * Comma-separated event names; the default publishes exactly one event, named
     * accountTrans2UserSvcJob.
     */
    @Value("${accountTriggerTransJob.trigger.events:accountTrans2UserSvcJob}")
    private String triggerEvents;

    /**
     * getDatabaseType compares this value case-sensitively, so only mysql8, oracle, dameng and
     * kingbase are accepted.
     */
    @Value("${datasource.databaseType:mysql8}")
    private String databaseType;

    /**
     * Without a cron the run uses fixedDelay, starting after initialDelay (15000 ms by default);
     * with a cron the expression yields an empty initialDelay, since Spring rejects an initial
     * delay on cron triggers.
     */
    @Override
    @Async
    @Scheduled(
        cron = "${accountTriggerTransJob.scheduled.cron:}",
        fixedDelayString = "${accountTriggerTransJob.scheduled.fixedDelay:}",
        initialDelayString = "#{'${accountTriggerTransJob.scheduled.cron:}' == '' ? '${accountTriggerTransJob.scheduled.initialDelay:15000}' : ''}"
    )
    public void handleScheduled() {
        doJob();
        // Reached only if doJob did not throw, so a failure to connect or to prepare the statement
        // publishes no events.
        triggerJob();
    }

    @Override
    public void doJob() {
        log.info("doJob start at {}", System.currentTimeMillis());

        postJob();

        log.info("doJob stop at {}", System.currentTimeMillis());
    }

    private void postJob() {

        //将组织机构已经同步成功的账号交易，设置为未处理，以重新触发accountTrans2UserSvcJob任务
        writerExecuteSql(
            "update TMP_US_ACCOUNT_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null " + 
            " where TRANS_STATUS in ('1', '2', '3') " +
            "   and PROC_STATUS='0' " +
            "   and (ORGANIZATION_ID in (select ID from TB_B_ORGANIZATION) OR ORGANIZATION_ID in (select CODE from TB_B_ORGANIZATION))"
        );

    }

    @Override
    public void triggerJob() {
        // The split does not trim, so "a, b" yields " b" with a leading space, and an empty
        // property still publishes one event with an empty name.
        for (String triggerEvent : triggerEvents.split(",")) {
            applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent));
        }
    }

    private void writerExecuteSql(String sql) {

        // getDatabaseType runs before the connection is opened, so an unsupported type fails
        // first; this call is outside the try, so its exceptions are not wrapped in JobsException.
        Connection connection = DBUtil.getConnection(getDatabaseType(), writerJdbcUrl, writerUsername, writerPassword);
        PreparedStatement preparedStatement = null;

        try {
            connection.setAutoCommit(true);

            preparedStatement = connection.prepareStatement(sql);

            try {
                // An SQLException from the update itself is only logged at debug level, so
                // handleScheduled still goes on to publish the trigger events.
                preparedStatement.execute();
            } catch (SQLException e) {
                log.debug(e.toString());

            } finally {
                preparedStatement.clearParameters();
            }

        } catch (Exception e) {
            // Failures of setAutoCommit or prepareStatement surface as WRITE_DATA_ERROR.
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        } finally {
            DBUtil.closeDBResources(preparedStatement, connection);
        }
    }

    private DataBaseType getDatabaseType() {

        if ("mysql8".equals(databaseType)) {

            return DataBaseType.MySql8;

        } else if ("oracle".equals(databaseType)) {

            return DataBaseType.Oracle;

        } else if ("dameng".equals(databaseType)) {

            return DataBaseType.Dameng;

        } else if ("kingbase".equals(databaseType)) {

            return DataBaseType.Kingbase;

        } else {
            // Any other value, including a different case such as MySql8, fails the run here.
            throw new RuntimeException("not support databaseType: " + databaseType);
        }

    }

}
