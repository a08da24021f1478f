/*
 * Copies graduate records from the ESB remote service into TMP_US_ACCOUNT_ORIGIN, then marks
 * pending TMP_US_ACCOUNT_TRANS rows for processing. On each scheduled run, handleScheduled calls
 * doJob and then triggerJob. doJob waits, deletes the existing S02 origin rows, reads and
 * batch-inserts pages starting at page 1, and finally updates the trans rows. Each database step
 * opens its own connection from the writer URL, the credentials and the databaseType setting.
 * triggerJob then publishes one JobTriggerEvent per configured event name, carrying the identity
 * type id as JSON.
 */
package com.mirario.insititute.jobs.server.job.nwpu;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.nwpu.esb.dto.Graduate;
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
 * <p>
 * nwpu的ESB接口数据，全量，更新账号。
 * </p>
 */
@ConditionalOnProperty(name = "graduateEsb2TransJob.enabled", havingValue = "true", matchIfMissing = false)
@Deprecated
@Component
public class GraduateEsb2TransScheduledJob implements ScheduledJob {
    private static final Logger log = LoggerFactory.getLogger(GraduateEsb2TransScheduledJob.class);

    /**
     * Used only by triggerJob to publish the follow-up events.
     */
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    // 固定的学生身份属性类型id
    private static final String IDENTITY_TYPE_ID = "S02";

    /**
     * The writer URL and credentials are used together by writerExecuteSql and writeDB, which open
     * a new connection on every call.
     */
    @Value("${graduateEsb2TransJob.writer.datasource.jdbcUrl}")
    private String writerJdbcUrl;
    @Value("${graduateEsb2TransJob.writer.datasource.username}")
    private String writerUsername;
    @Value("${graduateEsb2TransJob.writer.datasource.password}")
    private String writerPassword;

    /**
     * Sets the page size for the remote request and also detects the last page: a page shorter
     * than this ends paging. Defaults to 1000.
     */
    @Value("${graduateEsb2TransJob.pageSize:1000}")
    private int pageSize;

    /**
     * Comma-separated event names, empty by default.
     */
    @Value("${graduateEsb2TransJob.trigger.events:}")
    private String triggerEvents;

    @Autowired
    private UserESBRemote userEsbRemote;

    /**
     * Turned into a DataBaseType by getDatabaseType. Defaults to mysql8.
     */
    @Value("${datasource.databaseType:mysql8}")
    private String databaseType;

    /**
     * Runs by either cron or fixedDelay. The initialDelay expression gives the initialDelay value
     * (5000 ms by default) only when no cron is set, and an empty string otherwise, because an
     * initial delay cannot be combined with cron.
     */
    @Override
    @Async
    @Scheduled(
        cron = "${graduateEsb2TransJob.scheduled.cron:}",
        fixedDelayString = "${graduateEsb2TransJob.scheduled.fixedDelay:}",
        initialDelayString = "#{'${graduateEsb2TransJob.scheduled.cron:}' == '' ? '${graduateEsb2TransJob.scheduled.initialDelay:5000}' : ''}")
    public void handleScheduled() {
        // triggerJob runs only after doJob returns normally. A JobsException from preJob or
        // postJob propagates and skips it.
        this.doJob();

        this.triggerJob();
    }

    @Override
    public void doJob() {
        {
            //固定延迟180秒
            try {
                // Fixed 180-second wait before any work, converted to 180000 ms for Thread.sleep.
                long randomSleepTime = 180;
                log.info("doJob sleep {} seconds", randomSleepTime);
                Thread.sleep(Math.abs(randomSleepTime) * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        log.info("doJob start at {}", System.currentTimeMillis());

        // Order matters: clearing the S02 origin rows first makes the new pages replace the
        // previous data instead of adding to it. The trans update runs only after every page has
        // been written.
        preJob();

        doJobByPage(1, pageSize);

        postJob();

        log.info("doJob stop at {}", System.currentTimeMillis());
    }

    /**
     * Deletes only rows of identity type S02 and leaves the origin rows of other identity types in
     * place.
     */
    private void preJob() {
        // 删除本身份类型的原始数据

        writerExecuteSql("DELETE FROM TMP_US_ACCOUNT_ORIGIN WHERE IDENTITY_TYPE_ID='" + IDENTITY_TYPE_ID + "'");
    }

    /**
     * Reads and writes one page, then calls itself with the next index while pages come back full.
     * Example with pageSize 1000 and 2500 records: pages 1 and 2 return 1000 rows each and
     * recurse, and page 3 returns 500 and stops. With exactly 2000 records, page 3 comes back
     * empty or null and ends the paging.
     */
    private void doJobByPage(int pageIndex, int pageSize) {
        log.debug("GraduateEsb2TransScheduledJob.doJobByPage, pageIndex={}, pageSize={}", pageIndex, pageSize);

        int currentItemCount = -1;

        List<Graduate> list = readList(pageIndex, pageSize);

        // A null result ends paging at once without calling writeDB, on the first page or any
        // later one.
        if (list == null) {
            // 本来就没有数据，直接退出任务
            return;
        }

        currentItemCount = list.size();
        log.debug("GraduateEsb2TransScheduledJob.doJobByPage, currentItemCount={}", currentItemCount);

        // 写入数据库
        writeDB(list);

        if (currentItemCount == pageSize) {
            // 本页已满，说明可能后续还有数据
            try {
                // Half-second pause between page requests to the remote service.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 读取下一页
            pageIndex++;
            doJobByPage(pageIndex, pageSize);
        }
    }

    /**
     * The update is limited to S02, so trans rows of other identity types keep their status.
     */
    private void postJob() {
        // 将变动状态为1、2、3且处理状态为0的记录的处理状态(proc_status)设为1，并重置处理结果和处理时间
        writerExecuteSql("update TMP_US_ACCOUNT_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null where TRANS_STATUS in ('1', '2', '3') and PROC_STATUS in ('0') and IDENTITY_TYPE_ID='" + IDENTITY_TYPE_ID + "'");
    }

    @Override
    public void triggerJob() {
        // With the empty default, split yields a single empty string, so one event with an empty
        // name is still published.
        for (String triggerEvent : triggerEvents.split(",")) {
            JSONObject eventData = new JSONObject();
            // Every event carries the same payload, {"identityTypeId":"S02"}.
            eventData.put("identityTypeId", IDENTITY_TYPE_ID);
            applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent, eventData.toJSONString()));
        }
    }

    /**
     * Runs one statement on its own auto-commit connection. Connection, prepare and execute
     * failures all surface as a JobsException with WRITE_DATA_ERROR.
     */
    private void writerExecuteSql(String sql) {

        Connection connection = DBUtil.getConnection(this.getDatabaseType(), writerJdbcUrl, writerUsername, writerPassword);

        PreparedStatement preparedStatement = null;
        try {
            // Auto-commit lets the DELETE or UPDATE take effect without an explicit commit.
            connection.setAutoCommit(true);
            preparedStatement = connection.prepareStatement(sql);
            try {
                // SQL errors from the statement itself are logged and rethrown, so they raise
                // JobsException like connection or prepare failures.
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
            // Statement and connection are closed whether the statement succeeded or failed.
            DBUtil.closeDBResources(preparedStatement, connection);
        }
    }

    private List<Graduate> readList(int pageIndex, int pageSize) {
        // The third argument is passed as null. A null return is treated by doJobByPage as "no
        // more data".
        return userEsbRemote.graduateList(pageIndex, pageSize, null);
    }

    /**
     * Inserts one page as a single batch in one transaction, so the page's rows commit together.
     * An SQLException rolls the page back and is logged but not rethrown, so paging goes on with
     * the next page. Any other exception becomes a JobsException.
     */
    private void writeDB(List<Graduate> list) {

        Connection connection = DBUtil.getConnection(this.getDatabaseType(), writerJdbcUrl, writerUsername, writerPassword);

        PreparedStatement preparedStatement = null;
        try {

            // Manual commit makes the batch all-or-nothing per page.
            connection.setAutoCommit(false);
            preparedStatement = connection.prepareStatement("INSERT INTO TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, NAME_SPELLING, FULL_NAME_SPELLING, CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER, PHONE_NUMBER, EMAIL, IMAGE_URL, GENDER_ID, NATION_ID, COUNTRY_ID, ADDRESS_ID, ACCOUNT_NAME, ACCOUNT_EXPIRY_DATE, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, STATE, IS_DATA_CENTER) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            for (Graduate o : list) {
                int activation = 0;
                String state = "NORMAL";
                String identityTypeId = IDENTITY_TYPE_ID;
                String organizationId = o.getYxsh();

                // A value that is only whitespace also counts as blank, because of the trim.
                if (organizationId == null || organizationId.trim().isEmpty()) {
                    // 跳过没有所属组织的账号数据
                    continue;
                }

                String genderId = o.getXbdm();
                String nationId = o.getMzdm();

                // getXh fills ID, UID_ and ACCOUNT_NAME (parameters 1, 2 and 15).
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
                // Country, address and expiry date are written as SQL NULL, while the two spelling
                // fields and the image field get empty strings.
                preparedStatement.setString(13, null);
                preparedStatement.setString(14, null);
                preparedStatement.setString(15, o.getXh());
                preparedStatement.setDate(16, null);
                preparedStatement.setString(17, organizationId);
                preparedStatement.setString(18, identityTypeId);
                // Every inserted row gets activation 0, state NORMAL, identity type S02 and
                // IS_DATA_CENTER 1.
                preparedStatement.setInt(19, activation);
                preparedStatement.setString(20, state);
                preparedStatement.setInt(21, 1);

                preparedStatement.addBatch();
            }

            // If every record on the page was skipped, the batch is empty and the commit writes
            // nothing.
            preparedStatement.executeBatch();
            connection.commit();
        } catch (SQLException e) {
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
     * Matches the setting case-sensitively against three values. Any other value throws a
     * RuntimeException. It is evaluated before each connection is opened, outside the try blocks,
     * so the exception propagates unwrapped instead of as a JobsException.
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
