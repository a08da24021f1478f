/*
 * Copies person records of five identity kinds (T01, P01, S01, S02, S03) from the ESB user service
 * into the staging table TMP_US_ACCOUNT_ORIGIN of a writer database whose connection settings come
 * from configuration. A scheduled run calls doJob and then triggerJob. doJob fixes a time window
 * starting at prevDateTime and calls sync once per kind in a fixed order. sync pages through
 * doJobByPage, which sends each page to a readList/writeDB pair; every writeDB method updates a
 * matching row by ID and IDENTITY_TYPE_ID and inserts one when nothing was updated. postJob then
 * changes status flags in TMP_US_ACCOUNT_TRANS, and prevDateTime carries the window start from one
 * run to the next.
 */
package com.mirario.insititute.jobs.server.job.nwpu;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.nwpu.esb.dto.Graduate;
import com.mirario.insititute.jobs.nwpu.esb.dto.NonAcademic;
import com.mirario.insititute.jobs.nwpu.esb.dto.PyTeacher;
import com.mirario.insititute.jobs.nwpu.esb.dto.Student;
import com.mirario.insititute.jobs.nwpu.esb.dto.Teacher;
import com.mirario.insititute.jobs.nwpu.esb.repo.esb.UserESBRemote;
import com.mirario.insititute.jobs.server.event.JobTriggerEvent;
import com.mirario.insititute.jobs.server.exception.JobsException;
import com.mirario.insititute.jobs.server.job.ScheduledJob;
import com.mirario.insititute.jobs.server.util.DBUtil;
import com.mirario.insititute.jobs.server.util.DBUtilErrorCode;
import com.mirario.insititute.jobs.server.util.DataBaseType;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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

/*
读出 ESB user 数据，临时放入 TMP_US_ACCOUNT_ORIGIN
 * */
@Deprecated
@ConditionalOnProperty(name = "accountEsb2TransJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class AccountEsb2TransScheduledJob implements ScheduledJob {

    private static final Logger log = LoggerFactory.getLogger(AccountEsb2TransScheduledJob.class);

    /**
     * Used only by triggerJob, which publishes one JobTriggerEvent per configured event name after
     * each run.
     */
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * With the username and password below, this URL is passed to DBUtil.getConnection each time a
     * page is written or writerExecuteSql runs, so every page write opens its own connection.
     */
    @Value("${accountEsb2TransJob.writer.datasource.jdbcUrl}")
    private String writerJdbcUrl;

    @Value("${accountEsb2TransJob.writer.datasource.username}")
    private String writerUsername;

    @Value("${accountEsb2TransJob.writer.datasource.password}")
    private String writerPassword;

    /**
     * Used both as the page size requested from the ESB and as sync's stop test: paging continues
     * only while a page comes back with exactly this many items. Defaults to 1000.
     */
    @Value("${accountEsb2TransJob.pageSize:1000}")
    private int pageSize;

    /**
     * Comma-separated event names read by triggerJob. Entries are used exactly as split, with no
     * trimming, so a space after a comma becomes part of the next name.
     */
    @Value("${accountEsb2TransJob.trigger.events:}")
    private String triggerEvents;

    /**
     * Start of the change window passed to every ESB list call, in yyyy-MM-dd HH:mm:ss form. It is
     * null until the first run sets it, and doJob replaces it with currDateTime only after all
     * five kinds and postJob have finished.
     */
    private String prevDateTime;

    /**
     * Time taken at the start of doJob, after its initial pause; its only use is to become the
     * next run's prevDateTime.
     */
    private String currDateTime;

    /**
     * Remote ESB client; each readListXX method is a thin pass-through to one of its list methods.
     */
    @Autowired
    private UserESBRemote userEsbRemote;

    /**
     * Mapped to a DataBaseType by getDatabaseType; the default is mysql8.
     */
    @Value("${datasource.databaseType:mysql8}")
    private String databaseType;

    /**
     * Runs on Spring's async executor, driven by the cron property if it is set and otherwise by
     * fixedDelay. The SpEL expression yields the configured initialDelay (default 5000 ms) only
     * when cron is empty and yields an empty string otherwise, so the initial delay applies only
     * to fixed-delay scheduling.
     */
    @Override
    // 非阻塞调用
    @Async
    @Scheduled(
            cron = "${accountEsb2TransJob.scheduled.cron:}",
            // 相对于本次结束时刻，之后过多久开始下次执行
            fixedDelayString = "${accountEsb2TransJob.scheduled.fixedDelay:}",
            initialDelayString = "#{'${accountEsb2TransJob.scheduled.cron:}' == '' ? '${accountEsb2TransJob.scheduled.initialDelay:5000}' : ''}"
    )
    public void handleScheduled() {
        // doJob runs before triggerJob, so downstream jobs are signalled only after the staging
        // table has been written. If doJob throws, for example a JobsException from a page write,
        // triggerJob is not reached and no events are published for that run.
        doJob();
        // 执行完成后，触发后续任务
        triggerJob();
    }

    /**
     * Runs one full pass over the five identity kinds for the current window, then moves the
     * window forward.
     */
    @Override
    public void doJob() {
        // Fixed pause of 5 seconds before every run. If the sleep is interrupted, the stack trace
        // is printed and the run continues.
        long randomSleepTime = 5;
        try {
            log.info("doJob sleep {} seconds", randomSleepTime);
            Thread.sleep(Math.abs(randomSleepTime) * 1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        log.info("doJob start at {}", System.currentTimeMillis());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The current time is captured before any fetch. The next window then starts at this
        // moment, so records changed while this run is still paging fall into the next run's
        // window.
        Calendar cNow = Calendar.getInstance();
        currDateTime = sdf.format(cNow.getTime());

        // First run in this process: with no previous window start, the run looks back seven days.
        // For example, a run at 10:00 on day D reads changes since 10:00 on day D-7.
        if (prevDateTime == null || prevDateTime.isEmpty()) {
            // cNow is moved back only after currDateTime has been formatted, so currDateTime keeps
            // the real current time.
            cNow.add(Calendar.DATE, -7);
            prevDateTime = sdf.format(cNow.getTime());
        }

        // All five kinds use the same window start and are processed in this order. An exception
        // in any of them skips the remaining kinds, postJob and the window advance, so the next
        // run retries the same window.
        sync("T01", prevDateTime);
        sync("P01", prevDateTime);
        sync("S01", prevDateTime);
        sync("S02", prevDateTime);
        sync("S03", prevDateTime);

        // Runs once, after every kind has been written for this window.
        postJob();

        // The window advances only after a run completes without an exception.
        prevDateTime = currDateTime;

        log.info("doJob stop at {}", System.currentTimeMillis());
    }

    /**
     * Requests pages from 1 upward, pausing 500 ms between requests. With pageSize 1000 and 2500
     * matching records, pages return 1000, 1000 and 500 items and paging stops after page 3. With
     * exactly 2000 records, a fourth request is needed: page 3 returns 0 items (or null, which
     * counts as 0) and the loop ends.
     */
    private void sync(String identityTypeId, String dateTime) {
        int pageIndex = 1;
        int currentItemCount = doJobByPage(identityTypeId, pageIndex, pageSize, dateTime);
        // A short page, an empty page, a null list (returned as 0) or an unknown kind (returned as
        // -1) ends paging for this kind.
        while (currentItemCount == pageSize) {
            try {
                // If this pause is interrupted, the stack trace is printed and paging continues
                // with the next page.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            pageIndex++;
            currentItemCount = doJobByPage(identityTypeId, pageIndex, pageSize, dateTime);
        }
    }

    private void preJob(String identityTypeId) {

    }

    /**
     * Returns the number of items the ESB returned for the page, not the number of rows written,
     * because records skipped inside writeDB still count. The result is 0 when the remote returns
     * null and -1 when identityTypeId matches none of the five kinds. Any exception from a writeDB
     * method propagates to sync and doJob.
     */
    private int doJobByPage(String identityTypeId, int pageIndex, int pageSize, String dateTime) {
        log.debug("AccountEsb2TransScheduledJob.doJobByPage, {}, pageIndex={}, pageSize={}, dateTime={}", identityTypeId, pageIndex, pageSize, dateTime);

        // Stays -1 only when no branch matches, which sync treats as a short page.
        int currentItemCount = -1;

        if ("T01".equals(identityTypeId)) {
            // 教师
            List<Teacher> list = readListT01(pageIndex, pageSize, dateTime);
            // A null page is treated like an empty one, so sync stops and writeDBT01 is not
            // called.
            if (list == null) {
                return 0;
            }

            // The size is taken before writing, so the paging decision follows the ESB page size
            // even when some records are skipped.
            currentItemCount = list.size();
            log.debug("AccountEsb2TransScheduledJob.doJobByPage, {}, currentItemCount={}", identityTypeId, currentItemCount);

            writeDBT01(list);
        } else if ("P01".equals(identityTypeId)) {
            // 外聘师资
            List<PyTeacher> list = readListP01(pageIndex, pageSize, dateTime);
            if (list == null) {
                return 0;
            }

            currentItemCount = list.size();
            log.debug("AccountEsb2TransScheduledJob.doJobByPage, {}, currentItemCount={}", identityTypeId, currentItemCount);

            writeDBP01(list);
        } else if ("S01".equals(identityTypeId)) {
            // 学生
            List<Student> list = readListS01(pageIndex, pageSize, dateTime);
            if (list == null) {
                return 0;
            }

            currentItemCount = list.size();
            log.debug("AccountEsb2TransScheduledJob.doJobByPage, {}, currentItemCount={}", identityTypeId, currentItemCount);

            writeDBS01(list);
        } else if ("S02".equals(identityTypeId)) {
            // 研究生
            List<Graduate> list = readListS02(pageIndex, pageSize, dateTime);
            if (list == null) {
                return 0;
            }

            currentItemCount = list.size();
            log.debug("AccountEsb2TransScheduledJob.doJobByPage, {}, currentItemCount={}", identityTypeId, currentItemCount);

            writeDBS02(list);
        } else if ("S03".equals(identityTypeId)) {
            // Uses the same read, count and write steps as the other kinds. Its write method also
            // filters records by their getXh value.
            List<NonAcademic> list = readListS03(pageIndex, pageSize, dateTime);
            if (list == null) {
                return 0;
            }

            currentItemCount = list.size();
            log.debug("AccountEsb2TransScheduledJob.doJobByPage, {}, currentItemCount={}", identityTypeId, currentItemCount);

            writeDBS03(list);
        }

        return currentItemCount;
    }

    /**
     * Sets PROC_STATUS to '1' and PROC_RESULT to '0' and clears PROC_TIME. This affects only
     * TMP_US_ACCOUNT_TRANS rows whose TRANS_STATUS is '1', '2' or '3' and whose PROC_STATUS is
     * '0'. This is a different table from the one the writeDB methods fill.
     */
    private void postJob() {
        String deleteSql = "update TMP_US_ACCOUNT_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null where TRANS_STATUS in ('1', '2', '3') and PROC_STATUS in ('0')";
        writerExecuteSql(deleteSql);
    }

    /**
     * Publishes one JobTriggerEvent for each comma-separated entry in the configuration. Each
     * event carries the JSON text of an empty fastjson JSONObject, "{}", as its data.
     */
    @Override
    public void triggerJob() {
        String[] triggerEvents = this.triggerEvents.split(",");
        for (String event : triggerEvents) {
            JSONObject eventData = new JSONObject();

            applicationEventPublisher.publishEvent(new JobTriggerEvent(event, eventData.toJSONString()));
        }
    }

    /**
     * Opens a dedicated auto-commit connection, so the statement commits on its own. If the
     * statement fails during execution, the error is logged at debug level and the job continues.
     * Failures while opening or preparing are wrapped in a JobsException with WRITE_DATA_ERROR.
     * The statement and connection are closed in every case.
     */
    private void writerExecuteSql(String sql) {
        Connection connection = DBUtil.getConnection(getDatabaseType(), writerJdbcUrl, writerUsername, writerPassword);
        PreparedStatement preparedStatement = null;

        try {
            connection.setAutoCommit(true);
            preparedStatement = connection.prepareStatement(sql);
            try {
                preparedStatement.execute();
            } catch (SQLException e) {
                log.debug(e.toString());
            } finally {
                // Runs whether or not execute failed. prepareStatement has already succeeded by
                // this point, so preparedStatement is not null here.
                preparedStatement.clearParameters();
            }
        } catch (Exception e) {
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        } finally {
            DBUtil.closeDBResources(preparedStatement, connection);
        }
    }

    /**
     * Binds the 22 column values at positions 1 to 22, in the column order that the INSERT column
     * list and the UPDATE SET list share. The argument order must therefore match both SQL texts
     * exactly. For the update, positions 23 and 24 fill the WHERE clause with ID and
     * IDENTITY_TYPE_ID.
     */
    private void makePreparedStatement(PreparedStatement preparedStatement,
                                       String id, String uid,
                                       String name, String nameSpelling, String fullNameSpelling,
                                       String certificateTypeId, String certificateNumber,
                                       String phoneNumber, String email,
                                       String imageUrl,
                                       String genderId,
                                       String nationId,
                                       String countryId,
                                       String addressId,
                                       String accountName,
                                       Date accountExpiryDate,
                                       String organizationId,
                                       String identityTypeId,
                                       int activation,
                                       String state,
                                       int isDataCenter,
                                       String originAccountName,
                                       String whereId, String whereIdentityTypeId) throws SQLException {
        preparedStatement.setString(1, id);
        preparedStatement.setString(2, uid);
        preparedStatement.setString(3, name);
        preparedStatement.setString(4, nameSpelling);
        preparedStatement.setString(5, fullNameSpelling);
        preparedStatement.setString(6, certificateTypeId);
        preparedStatement.setString(7, certificateNumber);
        preparedStatement.setString(8, phoneNumber);
        preparedStatement.setString(9, email);
        preparedStatement.setString(10, imageUrl);
        preparedStatement.setString(11, genderId);
        preparedStatement.setString(12, nationId);
        preparedStatement.setString(13, countryId);
        preparedStatement.setString(14, addressId);
        preparedStatement.setString(15, accountName);
        preparedStatement.setDate(16, accountExpiryDate);
        preparedStatement.setString(17, organizationId);
        preparedStatement.setString(18, identityTypeId);
        preparedStatement.setInt(19, activation);
        preparedStatement.setString(20, state);
        preparedStatement.setInt(21, isDataCenter);
        preparedStatement.setString(22, originAccountName);

        // The insert callers pass null for both WHERE values. Positions 23 and 24, which exist
        // only in the UPDATE text, are then left unbound, and the INSERT's 22 placeholders are all
        // that get set.
        if (whereIdentityTypeId != null) {
            //where
            preparedStatement.setString(23, whereId);
        }
        if (whereIdentityTypeId != null) {
            //where
            preparedStatement.setString(24, whereIdentityTypeId);
        }
    }

    /**
     * Fetches one page of T01 records, passing the window start through unchanged; the result may
     * be null.
     */
    private List<Teacher> readListT01(int pageIndex, int pageSize, String dateTime) {
        return userEsbRemote.teacherList(pageIndex, pageSize, dateTime);
    }

    /**
     * Writes one page of T01 records, updating an existing row or inserting a new one for each
     * record.
     */
    private void writeDBT01(List<Teacher> list) {
        // The column order here matches the SET order of updateSql, which lets one
        // makePreparedStatement call fill either statement.
        final String sql = "INSERT INTO TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, NAME_SPELLING, FULL_NAME_SPELLING, " +
                "CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER, PHONE_NUMBER, EMAIL, IMAGE_URL, " +
                "GENDER_ID, NATION_ID, COUNTRY_ID, ADDRESS_ID, " +
                "ACCOUNT_NAME, ACCOUNT_EXPIRY_DATE, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, " +
                "STATE, IS_DATA_CENTER,ORIGIN_ACCOUNT_NAME) " +
                "VALUES (?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, " +
                "?, ?, ?)";
        // The WHERE clause matches on ID and IDENTITY_TYPE_ID together, so the same ID under two
        // identity types is stored as two separate rows.
        final String updateSql = "update TMP_US_ACCOUNT_ORIGIN set ID=?, UID_=?, NAME=?, NAME_SPELLING=?, FULL_NAME_SPELLING=?, " +
                "CERTIFICATE_TYPE_ID=?, CERTIFICATE_NUMBER=?, PHONE_NUMBER=?, EMAIL=?, IMAGE_URL=?, " +
                "GENDER_ID=?, NATION_ID=?, COUNTRY_ID=?, ADDRESS_ID=?, " +
                "ACCOUNT_NAME=?, ACCOUNT_EXPIRY_DATE=?, ORGANIZATION_ID=?, IDENTITY_TYPE_ID=?, ACTIVATION=?, " +
                "STATE=?, IS_DATA_CENTER=?, ORIGIN_ACCOUNT_NAME=? where ID=? and IDENTITY_TYPE_ID=?";

        // One connection per page. Both statements are prepared once and reused for every record
        // in the page, with parameters rebound for each record.
        Connection connection = DBUtil.getConnection(getDatabaseType(), writerJdbcUrl, writerUsername, writerPassword);
        PreparedStatement preparedStatementInsert = null;
        PreparedStatement preparedStatementUpdate = null;

        try {
            preparedStatementInsert = connection.prepareStatement(sql);
            preparedStatementUpdate = connection.prepareStatement(updateSql);

            for (Teacher o : list) {

                int deleted = (o.getScbj() != null && !o.getScbj().trim().isEmpty()) ? 1 : 0;
                // Every T01 row is written with activation 0, state NORMAL and identity type T01.
                int activation = 0;
                String state = "NORMAL";
                String identityTypeId = "T01";
                String organizationId = o.getYxsh();
                // Records with a missing or blank getYxsh value are skipped without a log line,
                // but they still count toward the page size that doJobByPage returns.
                if (organizationId == null || organizationId.trim().isEmpty()) {
                    continue;
                }

                //取常指
                String genderId = o.getXbdm();
                String nationId = o.getMzdm();

                // getGh supplies ID, UID_, ACCOUNT_NAME and the WHERE ID. Both spelling fields and
                // IMAGE_URL are empty strings, while COUNTRY_ID, ADDRESS_ID, ACCOUNT_EXPIRY_DATE
                // and ORIGIN_ACCOUNT_NAME are null. IS_DATA_CENTER is 1.
                makePreparedStatement(preparedStatementUpdate,
                        o.getGh(), o.getGh(),
                        o.getXm(), "", "",
                        "20001", o.getZjhm(),
                        o.getYddh(), o.getEmail(),
                        "",
                        genderId,
                        nationId,
                        null,
                        null,
                        o.getGh(),
                        null,
                        organizationId,
                        identityTypeId,
                        activation,
                        state,
                        1,
                        null,
                        o.getGh(), identityTypeId);
                // An update count of 0 means no existing row matched. It is turned into an
                // exception so that this case and a failed update both take the same catch path,
                // which tries the insert.
                try {
                    int i = preparedStatementUpdate.executeUpdate();
                    log.debug("{}, {} update exexute, {}", identityTypeId, o.getGh(), i);

                    if (i == 0) {
                        throw new Exception("no rows updated");
                    }
                } catch (Exception e) {
                    log.warn("{}, {} update error, try insert", identityTypeId, o.getGh());
                    e.printStackTrace();

                    // The insert binds the same 22 values as the update and passes null for both
                    // WHERE values.
                    makePreparedStatement(preparedStatementInsert,
                            o.getGh(), o.getGh(),
                            o.getXm(), "", "",
                            "20001", o.getZjhm(),
                            o.getYddh(), o.getEmail(),
                            "",
                            genderId,
                            nationId,
                            null,
                            null,
                            o.getGh(),
                            null,
                            organizationId,
                            identityTypeId,
                            activation,
                            state,
                            1,
                            null,
                            null, null);
                    // If the insert fails, that record is logged and skipped, and the loop moves
                    // on to the next record in the page.
                    try {
                        int i = preparedStatementInsert.executeUpdate();
                        log.debug("{}, {} insert exexute, {}", identityTypeId, o.getGh(), i);
                    } catch (Exception e2) {
                        log.warn("{}, {} insert error, skip", identityTypeId, o.getGh());
                        e2.printStackTrace();
                    }
                }
            }
        } catch (SQLException e) {
            // An SQLException reaches this block when preparing a statement fails, or when binding
            // fails outside the inner try blocks, such as while binding the fallback insert. The
            // connection is rolled back, and the error is rethrown as a JobsException, which ends
            // the run.
            log.warn("回滚此次写入, 因为:" + e.getMessage());
            try {
                connection.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        } catch (Exception e) {
            // Any other exception, such as a RuntimeException from getDatabaseType, is wrapped the
            // same way but without a rollback.
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        } finally {
            // Both statements are closed before the connection, and each close passes null for the
            // resource it does not handle.
            DBUtil.closeDBResources(preparedStatementUpdate, null);
            DBUtil.closeDBResources(preparedStatementInsert, null);
            DBUtil.closeDBResources(null, connection);
        }
    }

    /**
     * Fetches one page of P01 records for the window start; the result may be null.
     */
    private List<PyTeacher> readListP01(int pageIndex, int pageSize, String dateTime) {
        return userEsbRemote.pyTeacherList(pageIndex, pageSize, dateTime);
    }

    /**
     * Writes P01 records with the same update-then-insert steps as writeDBT01. Here the identity
     * type comes from each record, the phone number comes from getSjhm, NATION_ID is an empty
     * string, and an account expiry date is parsed when one is present.
     */
    private void writeDBP01(List<PyTeacher> list) {
        final String sql = "INSERT INTO TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, NAME_SPELLING, FULL_NAME_SPELLING, " +
                "CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER, PHONE_NUMBER, EMAIL, IMAGE_URL, " +
                "GENDER_ID, NATION_ID, COUNTRY_ID, ADDRESS_ID, " +
                "ACCOUNT_NAME, ACCOUNT_EXPIRY_DATE, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, " +
                "STATE, IS_DATA_CENTER, ORIGIN_ACCOUNT_NAME) " +
                "VALUES (?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, " +
                "?, ?, ?)";
        final String updateSql = "update TMP_US_ACCOUNT_ORIGIN set ID=?, UID_=?, NAME=?, NAME_SPELLING=?, FULL_NAME_SPELLING=?, " +
                "CERTIFICATE_TYPE_ID=?, CERTIFICATE_NUMBER=?, PHONE_NUMBER=?, EMAIL=?, IMAGE_URL=?, " +
                "GENDER_ID=?, NATION_ID=?, COUNTRY_ID=?, ADDRESS_ID=?, " +
                "ACCOUNT_NAME=?, ACCOUNT_EXPIRY_DATE=?, ORGANIZATION_ID=?, IDENTITY_TYPE_ID=?, ACTIVATION=?, " +
                "STATE=?, IS_DATA_CENTER=?, ORIGIN_ACCOUNT_NAME=? where ID=? and IDENTITY_TYPE_ID=?";

        Connection connection = DBUtil.getConnection(getDatabaseType(), writerJdbcUrl, writerUsername, writerPassword);
        PreparedStatement preparedStatementInsert = null;
        PreparedStatement preparedStatementUpdate = null;

        try {
            preparedStatementInsert = connection.prepareStatement(sql);
            preparedStatementUpdate = connection.prepareStatement(updateSql);

            for (PyTeacher o : list) {

                int deleted = (o.getScbj() != null && !o.getScbj().trim().isEmpty()) ? 1 : 0;
                int activation = 0;
                String state = "NORMAL";
                // The identity type is taken from the record rather than fixed, so it becomes both
                // the stored IDENTITY_TYPE_ID and the WHERE value that decides which row is
                // updated.
                String identityTypeId = o.getIdentitytype();
                // Clears the update statement's previous bindings before this record's values are
                // bound.
                preparedStatementUpdate.clearParameters();
                String organizationId = o.getYxsh();
                if (organizationId == null || organizationId.trim().isEmpty()) {
                    continue;
                }

                //取常指
                String genderId = o.getXbdm();
                String nationId = "";
                Date accountExpiryDate = null;
                // Only a non-blank getSxrq value is parsed. A value in yyyy-MM-dd form becomes a
                // java.sql.Date at local midnight. Text that fails to parse leaves the expiry date
                // null, and the record is still written.
                if (o.getSxrq() != null && !o.getSxrq().trim().isEmpty()) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        accountExpiryDate = new Date(sdf.parse(o.getSxrq()).getTime());
                    } catch (Exception e) {

                    }
                }

                makePreparedStatement(preparedStatementUpdate,
                        o.getGh(), o.getGh(),
                        o.getXm(), "", "",
                        "20001", o.getZjhm(),
                        o.getSjhm(), o.getEmail(),
                        "",
                        genderId,
                        nationId,
                        null,
                        null,
                        o.getGh(),
                        accountExpiryDate,
                        organizationId,
                        identityTypeId,
                        activation,
                        state,
                        1,
                        null,
                        o.getGh(), identityTypeId);
                try {
                    // As in writeDBT01, both an update count of 0 and a failed update lead to an
                    // insert attempt.
                    int i = preparedStatementUpdate.executeUpdate();
                    log.debug("{}, {} update exexute, {}", identityTypeId, o.getGh(), i);

                    if (i == 0) {
                        throw new Exception("no rows updated");
                    }
                } catch (Exception e) {
                    log.warn("{}, {} update error, try insert", identityTypeId, o.getGh());
                    e.printStackTrace();

                    makePreparedStatement(preparedStatementInsert,
                            o.getGh(), o.getGh(),
                            o.getXm(), "", "",
                            "20001", o.getZjhm(),
                            o.getSjhm(), o.getEmail(),
                            "",
                            genderId,
                            nationId,
                            null,
                            null,
                            o.getGh(),
                            accountExpiryDate,
                            organizationId,
                            identityTypeId,
                            activation,
                            state,
                            1,
                            null,
                            null, null);
                    try {
                        int i = preparedStatementInsert.executeUpdate();
                        log.debug("{}, {} insert exexute, {}", identityTypeId, o.getGh(), i);
                    } catch (Exception e2) {
                        log.warn("{}, {} insert error, skip", identityTypeId, o.getGh());
                        e2.printStackTrace();
                    }
                }
            }
        } catch (SQLException e) {
            // A statement-level SQLException rolls back the connection and aborts the run with a
            // JobsException.
            log.warn("回滚此次写入, 因为:" + e.getMessage());
            try {
                connection.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        } catch (Exception e) {
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        } finally {
            // Closes the insert statement, then the update statement, then the connection.
            DBUtil.closeDBResources(preparedStatementInsert, null);
            DBUtil.closeDBResources(preparedStatementUpdate, null);
            DBUtil.closeDBResources(null, connection);
        }
    }

    /**
     * Fetches one page of S01 records for the window start; the result may be null.
     */
    private List<Student> readListS01(int pageIndex, int pageSize, String dateTime) {
        return userEsbRemote.studentList(pageIndex, pageSize, dateTime);
    }

    /**
     * Writes S01 records with the same update-then-insert steps, using getXh as ID, UID_,
     * ACCOUNT_NAME and WHERE ID, and S01 as the identity type.
     */
    private void writeDBS01(List<Student> list) {
        final String sql = "INSERT INTO TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, NAME_SPELLING, FULL_NAME_SPELLING, " +
                "CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER, PHONE_NUMBER, EMAIL, IMAGE_URL, " +
                "GENDER_ID, NATION_ID, COUNTRY_ID, ADDRESS_ID, " +
                "ACCOUNT_NAME, ACCOUNT_EXPIRY_DATE, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, " +
                "STATE, IS_DATA_CENTER, ORIGIN_ACCOUNT_NAME) " +
                "VALUES (?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, " +
                "?, ?, ?)";
        final String updateSql = "update TMP_US_ACCOUNT_ORIGIN set ID=?, UID_=?, NAME=?, NAME_SPELLING=?, FULL_NAME_SPELLING=?, " +
                "CERTIFICATE_TYPE_ID=?, CERTIFICATE_NUMBER=?, PHONE_NUMBER=?, EMAIL=?, IMAGE_URL=?, " +
                "GENDER_ID=?, NATION_ID=?, COUNTRY_ID=?, ADDRESS_ID=?, " +
                "ACCOUNT_NAME=?, ACCOUNT_EXPIRY_DATE=?, ORGANIZATION_ID=?, IDENTITY_TYPE_ID=?, ACTIVATION=?, " +
                "STATE=?, IS_DATA_CENTER=?, ORIGIN_ACCOUNT_NAME=? where ID=? and IDENTITY_TYPE_ID=?";

        Connection connection = DBUtil.getConnection(getDatabaseType(), writerJdbcUrl, writerUsername, writerPassword);
        PreparedStatement preparedStatementInsert = null;
        PreparedStatement preparedStatementUpdate = null;

        try {
            preparedStatementInsert = connection.prepareStatement(sql);
            preparedStatementUpdate = connection.prepareStatement(updateSql);

            for (Student o : list) {

                int deleted = (o.getScbj() != null && !o.getScbj().trim().isEmpty()) ? 1 : 0;
                int activation = 0;
                String state = "NORMAL";
                String identityTypeId = "S01";
                String organizationId = o.getYxsh();
                // A missing or blank getYxsh value skips the record, which still counts toward the
                // returned page size.
                if (organizationId == null || organizationId.trim().isEmpty()) {
                    continue;
                }

                //取常指
                String genderId = o.getXbdm();
                String nationId = o.getMzdm();

                // Values match the T01 layout except that the key comes from getXh and the phone
                // number from getSjhm. ACCOUNT_EXPIRY_DATE stays null.
                makePreparedStatement(preparedStatementUpdate,
                        o.getXh(), o.getXh(),
                        o.getXm(), "", "",
                        "20001", o.getZjhm(),
                        o.getSjhm(), o.getEmail(),
                        "",
                        genderId,
                        nationId,
                        null,
                        null,
                        o.getXh(),
                        null,
                        organizationId,
                        identityTypeId,
                        activation,
                        state,
                        1,
                        null,
                        o.getXh(), identityTypeId);
                // An update count of 0 or a failed update leads to the insert below. If the insert
                // also fails, only that record is skipped.
                try {
                    int i = preparedStatementUpdate.executeUpdate();
                    log.debug("{}, {} update exexute, {}", identityTypeId, o.getXh(), i);

                    if (i == 0) {
                        throw new Exception("no rows updated");
                    }
                } catch (Exception e) {
                    log.warn("{}, {} update error, try insert", identityTypeId, o.getXh());
                    e.printStackTrace();

                    makePreparedStatement(preparedStatementInsert,
                            o.getXh(), o.getXh(),
                            o.getXm(), "", "",
                            "20001", o.getZjhm(),
                            o.getSjhm(), o.getEmail(),
                            "",
                            genderId,
                            nationId,
                            null,
                            null,
                            o.getXh(),
                            null,
                            organizationId,
                            identityTypeId,
                            activation,
                            state,
                            1,
                            null,
                            null, null);
                    try {
                        int i = preparedStatementInsert.executeUpdate();
                        log.debug("{}, {} insert exexute, {}", identityTypeId, o.getXh(), i);
                    } catch (Exception e2) {
                        log.warn("{}, {} insert error, skip", identityTypeId, o.getXh());
                        e2.printStackTrace();
                    }
                }
            }
        } catch (SQLException e) {
            // Rolls back and rethrows, which stops the remaining kinds and leaves prevDateTime
            // unchanged.
            log.warn("回滚此次写入, 因为:" + e.getMessage());
            try {
                connection.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        } catch (Exception e) {
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        } finally {
            DBUtil.closeDBResources(preparedStatementInsert, null);
            DBUtil.closeDBResources(preparedStatementUpdate, null);
            DBUtil.closeDBResources(null, connection);
        }
    }

    /**
     * Fetches one page of S02 records for the window start; the result may be null.
     */
    private List<Graduate> readListS02(int pageIndex, int pageSize, String dateTime) {
        return userEsbRemote.graduateList(pageIndex, pageSize, dateTime);
    }

    /**
     * Writes S02 records exactly as writeDBS01 writes S01 records, except that the identity type
     * is S02.
     */
    private void writeDBS02(List<Graduate> list) {
        final String sql = "INSERT INTO TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, NAME_SPELLING, FULL_NAME_SPELLING, " +
                "CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER, PHONE_NUMBER, EMAIL, IMAGE_URL, " +
                "GENDER_ID, NATION_ID, COUNTRY_ID, ADDRESS_ID, " +
                "ACCOUNT_NAME, ACCOUNT_EXPIRY_DATE, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, " +
                "STATE, IS_DATA_CENTER, ORIGIN_ACCOUNT_NAME) " +
                "VALUES (?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, " +
                "?, ?, ?)";
        final String updateSql = "update TMP_US_ACCOUNT_ORIGIN set ID=?, UID_=?, NAME=?, NAME_SPELLING=?, FULL_NAME_SPELLING=?, " +
                "CERTIFICATE_TYPE_ID=?, CERTIFICATE_NUMBER=?, PHONE_NUMBER=?, EMAIL=?, IMAGE_URL=?, " +
                "GENDER_ID=?, NATION_ID=?, COUNTRY_ID=?, ADDRESS_ID=?, " +
                "ACCOUNT_NAME=?, ACCOUNT_EXPIRY_DATE=?, ORGANIZATION_ID=?, IDENTITY_TYPE_ID=?, ACTIVATION=?, " +
                "STATE=?, IS_DATA_CENTER=?, ORIGIN_ACCOUNT_NAME=? where ID=? and IDENTITY_TYPE_ID=?";

        Connection connection = DBUtil.getConnection(getDatabaseType(), writerJdbcUrl, writerUsername, writerPassword);
        PreparedStatement preparedStatementInsert = null;
        PreparedStatement preparedStatementUpdate = null;

        try {
            preparedStatementInsert = connection.prepareStatement(sql);
            preparedStatementUpdate = connection.prepareStatement(updateSql);

            for (Graduate o : list) {

                int deleted = (o.getScbj() != null && !o.getScbj().trim().isEmpty()) ? 1 : 0;
                int activation = 0;
                String state = "NORMAL";
                String identityTypeId = "S02";
                String organizationId = o.getYxsh();
                // A missing or blank getYxsh value skips the record, which still counts toward the
                // returned page size.
                if (organizationId == null || organizationId.trim().isEmpty()) {
                    continue;
                }

                //取常指
                String genderId = o.getXbdm();
                String nationId = o.getMzdm();

                makePreparedStatement(preparedStatementUpdate,
                        o.getXh(), o.getXh(),
                        o.getXm(), "", "",
                        "20001", o.getZjhm(),
                        o.getSjhm(), o.getEmail(),
                        "",
                        genderId,
                        nationId,
                        null,
                        null,
                        o.getXh(),
                        null,
                        organizationId,
                        identityTypeId,
                        activation,
                        state,
                        1,
                        null,
                        o.getXh(), identityTypeId);
                // An update count of 0 or a failed update leads to the insert below. If the insert
                // also fails, only that record is skipped.
                try {
                    int i = preparedStatementUpdate.executeUpdate();
                    log.debug("{}, {} update exexute, {}", identityTypeId, o.getXh(), i);

                    if (i == 0) {
                        throw new Exception("no rows updated");
                    }
                } catch (Exception e) {
                    log.warn("{}, {} update error, try insert", identityTypeId, o.getXh());
                    e.printStackTrace();

                    makePreparedStatement(preparedStatementInsert,
                            o.getXh(), o.getXh(),
                            o.getXm(), "", "",
                            "20001", o.getZjhm(),
                            o.getSjhm(), o.getEmail(),
                            "",
                            genderId,
                            nationId,
                            null,
                            null,
                            o.getXh(),
                            null,
                            organizationId,
                            identityTypeId,
                            activation,
                            state,
                            1,
                            null,
                            null, null);
                    try {
                        int i = preparedStatementInsert.executeUpdate();
                        log.debug("{}, {} insert exexute, {}", identityTypeId, o.getXh(), i);
                    } catch (Exception e2) {
                        log.warn("{}, {} insert error, skip", identityTypeId, o.getXh());
                        e2.printStackTrace();
                    }
                }
            }
        } catch (SQLException e) {
            // Rolls back and rethrows as a JobsException, ending this run before postJob.
            log.warn("回滚此次写入, 因为:" + e.getMessage());
            try {
                connection.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        } catch (Exception e) {
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        } finally {
            DBUtil.closeDBResources(preparedStatementInsert, null);
            DBUtil.closeDBResources(preparedStatementUpdate, null);
            DBUtil.closeDBResources(null, connection);
        }
    }

    /**
     * Fetches one page of S03 records for the window start; the result may be null.
     */
    private List<NonAcademic> readListS03(int pageIndex, int pageSize, String dateTime) {
        return userEsbRemote.nonAcademicList(pageIndex, pageSize, dateTime);
    }

    /**
     * Writes S03 records with the same update-then-insert steps. Records are first filtered on
     * getXh. The organization comes from getYxdm, gender from getXb, the certificate number from
     * getHzhm and the email from getDzyx, and the certificate type is 2000A.
     */
    private void writeDBS03(List<NonAcademic> list) {
        final String sql = "INSERT INTO TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, NAME_SPELLING, FULL_NAME_SPELLING, " +
                "CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER, PHONE_NUMBER, EMAIL, IMAGE_URL, " +
                "GENDER_ID, NATION_ID, COUNTRY_ID, ADDRESS_ID, " +
                "ACCOUNT_NAME, ACCOUNT_EXPIRY_DATE, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, " +
                "STATE, IS_DATA_CENTER, ORIGIN_ACCOUNT_NAME) " +
                "VALUES (?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, " +
                "?, ?, ?)";
        final String updateSql = "update TMP_US_ACCOUNT_ORIGIN set ID=?, UID_=?, NAME=?, NAME_SPELLING=?, FULL_NAME_SPELLING=?, " +
                "CERTIFICATE_TYPE_ID=?, CERTIFICATE_NUMBER=?, PHONE_NUMBER=?, EMAIL=?, IMAGE_URL=?, " +
                "GENDER_ID=?, NATION_ID=?, COUNTRY_ID=?, ADDRESS_ID=?, " +
                "ACCOUNT_NAME=?, ACCOUNT_EXPIRY_DATE=?, ORGANIZATION_ID=?, IDENTITY_TYPE_ID=?, ACTIVATION=?, " +
                "STATE=?, IS_DATA_CENTER=?, ORIGIN_ACCOUNT_NAME=? where ID=? and IDENTITY_TYPE_ID=?";

        Connection connection = DBUtil.getConnection(getDatabaseType(), writerJdbcUrl, writerUsername, writerPassword);
        PreparedStatement preparedStatementInsert = null;
        PreparedStatement preparedStatementUpdate = null;

        try {
            preparedStatementInsert = connection.prepareStatement(sql);
            preparedStatementUpdate = connection.prepareStatement(updateSql);

            for (NonAcademic o : list) {

                String xh = o.getXh();
                // Keeps only records whose getXh has at least 5 characters with '4' in the fifth
                // position. For example, "12340" passes, while "12345" and "1234" are logged and
                // skipped. Skipped records still count toward the page size.
                if (xh == null || xh.length() < 5 || !"4".equals(xh.substring(4, 5))) {
                    log.warn("学号 {}, 第5位 不是 4，不处理", xh);
                    continue;
                }

                int deleted = (o.getScbj() != null && !o.getScbj().trim().isEmpty()) ? 1 : 0;
                int activation = 0;
                String state = "NORMAL";
                String identityTypeId = "S03";
                String organizationId = o.getYxdm();
                // This check runs after the getXh filter, and unlike that filter it skips records
                // without logging.
                if (organizationId == null || organizationId.trim().isEmpty()) {
                    continue;
                }

                //取常指
                String genderId = o.getXb();
                // NATION_ID is always an empty string for S03.
                String nationId = "";

                // Both key columns and ACCOUNT_NAME use getXh, and the WHERE clause pairs it with
                // S03.
                makePreparedStatement(preparedStatementUpdate,
                        o.getXh(), o.getXh(),
                        o.getXm(), "", "",
                        "2000A", o.getHzhm(),
                        o.getSjhm(), o.getDzyx(),
                        "",
                        genderId,
                        nationId,
                        null,
                        null,
                        o.getXh(),
                        null,
                        organizationId,
                        identityTypeId,
                        activation,
                        state,
                        1,
                        null,
                        o.getXh(), identityTypeId);
                // An update count of 0 or a failed update leads to the insert below. If the insert
                // also fails, only that record is skipped.
                try {
                    int i = preparedStatementUpdate.executeUpdate();
                    log.debug("{}, {} update exexute, {}", identityTypeId, o.getXh(), i);

                    if (i == 0) {
                        throw new Exception("no rows updated");
                    }
                } catch (Exception e) {
                    log.warn("{}, {} update error, try insert", identityTypeId, o.getXh());
                    e.printStackTrace();

                    makePreparedStatement(preparedStatementInsert,
                            o.getXh(), o.getXh(),
                            o.getXm(), "", "",
                            "2000A", o.getHzhm(),
                            o.getSjhm(), o.getDzyx(),
                            "",
                            genderId,
                            nationId,
                            null,
                            null,
                            o.getXh(),
                            null,
                            organizationId,
                            identityTypeId,
                            activation,
                            state,
                            1,
                            null,
                            null, null);
                    try {
                        int i = preparedStatementInsert.executeUpdate();
                        log.debug("{}, {} insert exexute, {}", identityTypeId, o.getXh(), i);
                    } catch (Exception e2) {
                        log.warn("{}, {} insert error, skip", identityTypeId, o.getXh());
                        e2.printStackTrace();
                    }
                }
            }
        } catch (SQLException e) {
            // Rolls back and rethrows as a JobsException, ending the run with the window
            // unchanged.
            log.warn("回滚此次写入, 因为:" + e.getMessage());
            try {
                connection.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        } catch (Exception e) {
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        } finally {
            DBUtil.closeDBResources(preparedStatementInsert, null);
            DBUtil.closeDBResources(preparedStatementUpdate, null);
            DBUtil.closeDBResources(null, connection);
        }
    }

    /**
     * Maps databaseType to a DataBaseType by exact, case-sensitive comparison. This runs every
     * time a connection is opened, so an unsupported value is reported as a RuntimeException at
     * the first database write of a run, not at startup.
     */
    private DataBaseType getDatabaseType() {
        if ("mysql8".equals(databaseType)) {
            return DataBaseType.MySql8;
        }
        else if ("oracle".equals(databaseType)) {
            return DataBaseType.Oracle;
        }
        else if ("dameng".equals(databaseType)) {
            return DataBaseType.Dameng;
        }
        else {
            throw new RuntimeException("not support databaseType: " + databaseType);
        }
    }

}
