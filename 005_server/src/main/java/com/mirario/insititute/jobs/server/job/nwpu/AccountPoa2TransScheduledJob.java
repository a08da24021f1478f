/*
 * Copies person records changed since the last run from the remote user service into the
 * TMP_US_ACCOUNT_ORIGIN table, handling up to five identity types (T01, P01, S01, S02, S03), each
 * switched on by its own property. Each scheduled run computes a time window, then for each
 * enabled type fetches pages from UserPOARemote and upserts every record by trying an UPDATE keyed
 * on ID and IDENTITY_TYPE_ID, falling back to an INSERT when no row matched. After all types are
 * processed, one SQL update marks pending rows in TMP_US_ACCOUNT_TRANS, and then one
 * JobTriggerEvent is published for each configured event name. The window start is kept in an
 * instance field between runs and moves forward only when a whole run returns normally. Every
 * database write opens its own connection from the writer properties, using the dialect chosen by
 * the databaseType property.
 */
package com.mirario.insititute.jobs.server.job.nwpu;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.nwpu.esb.dto.Graduate;
import com.mirario.insititute.jobs.nwpu.esb.dto.NonAcademic;
import com.mirario.insititute.jobs.nwpu.esb.dto.PyTeacher;
import com.mirario.insititute.jobs.nwpu.esb.dto.Student;
import com.mirario.insititute.jobs.nwpu.esb.dto.Teacher;
import com.mirario.insititute.jobs.nwpu.esb.repo.poa.UserPOARemote;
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

/**
 * 
 * 使用 UserPOARemote 同步账号到 TMP_US_ACCOUNT_ORIGIN 中
 *
 */
@ConditionalOnProperty(
        name = "accountPoa2TransJob.enabled",
        havingValue = "true",
        matchIfMissing = false)
@Component
public class AccountPoa2TransScheduledJob implements ScheduledJob {

    private static final Logger log = LoggerFactory.getLogger(AccountPoa2TransScheduledJob.class);
    
    /**
     * Used only by triggerJob, which publishes one JobTriggerEvent per name listed in
     * triggerEvents.
     */
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    
    /**
     * Connection settings for the target database; writerExecuteSql and every writeDB method open
     * a fresh connection with these three values through DBUtil, once per call.
     */
    @Value("${accountPoa2TransJob.writer.datasource.jdbcUrl}")
    private String writerJdbcUrl;
    
    @Value("${accountPoa2TransJob.writer.datasource.username}")
    private String writerUsername;

    @Value("${accountPoa2TransJob.writer.datasource.password}")
    private String writerPassword;
    
    /**
     * Page size sent to the remote service, and also the stop test in sync: paging continues only
     * while a page comes back with exactly this many records. Defaults to 1000 when the property
     * is absent.
     */
    @Value("${accountPoa2TransJob.pageSize:1000}")
    private int pageSize;
    
    /**
     * Switches the T01 pass on; like the four flags below it, it defaults to false, so a type is
     * synced only when its property is set to true.
     */
    @Value("${accountPoa2TransJob.jzg.sync.enabled:false}")
    private boolean jzgSyncEnabled;
    
    /**
     * Switches the P01 pass on; when false, sync logs a warning and returns without calling the
     * remote service.
     */
    @Value("${accountPoa2TransJob.py.sync.enabled:false}")
    private boolean pySyncEnabled;
    
    /**
     * Switches the S01 pass on.
     */
    @Value("${accountPoa2TransJob.bks.sync.enabled:false}")
    private boolean bksSyncEnabled;
    
    /**
     * Switches the S02 pass on.
     */
    @Value("${accountPoa2TransJob.yjs.sync.enabled:false}")
    private boolean yjsSyncEnabled;
    
    /**
     * Switches the S03 pass on.
     */
    @Value("${accountPoa2TransJob.lxs.sync.enabled:false}")
    private boolean lxsSyncEnabled;

    /**
     * Comma-separated event names read by triggerJob; defaults to an empty string.
     */
    @Value("${accountPoa2TransJob.trigger.events:}")
    private String triggerEvents;
    
    /**
     * Start of the incremental window, formatted as yyyy-MM-dd HH:mm:ss and passed to every remote
     * list call. It lives only in this bean, so it is null on the first run after startup, which
     * makes doJob look back seven days.
     */
    private String prevDateTime;
    
    /**
     * Time at which the current run started; it becomes prevDateTime once the run completes, so
     * consecutive windows join up with no gap.
     */
    private String currDateTime;
    
    @Autowired
    private UserPOARemote userPoaRemote;

    /**
     * Mapped to a DataBaseType by getDatabaseType each time a connection is opened; defaults to
     * mysql8.
     */
    @Value("${datasource.databaseType:mysql8}")
    private String databaseType;
    
    /**
     * Runs asynchronously on either the cron or the fixed-delay property. The initialDelay
     * expression is empty whenever a cron expression is set, because Spring does not accept an
     * initial delay on a cron trigger; without cron, the first run waits initialDelay, 15000 ms by
     * default.
     */
    @Override
    @Async
    @Scheduled(
            cron = "${accountPoa2TransJob.scheduled.cron:}",
            fixedDelayString = "${accountPoa2TransJob.scheduled.fixedDelay:}",
            initialDelayString = "#{'${accountPoa2TransJob.scheduled.cron:}' == '' ? '${accountPoa2TransJob.scheduled.initialDelay:15000}' : ''}")
    public void handleScheduled() {
        // doJob must finish before triggerJob so that downstream jobs start only after the rows
        // are written and postJob has run; if doJob throws, no events are published for this run.
        this.doJob();
        this.triggerJob();
    }

    /**
     * Runs one incremental sync: it fixes the window, runs the five identity passes in a fixed
     * order, marks the transfer table, and then advances the window.
     */
    @Override
    public void doJob() {
        // 先休息一段时间再开始
        try {
            // A fixed 5-second pause before every run; if the sleep is interrupted, the stack
            // trace is printed and the run goes on.
            long randomSleepTime = 5;
            log.info("doJob sleep {} seconds", randomSleepTime);
            // 5 seconds times 1000 gives a 5000 ms sleep; Math.abs keeps the argument non-negative
            // if the value is ever changed to a negative number.
            Thread.sleep(Math.abs(randomSleepTime) * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        log.info("doJob start at {}", System.currentTimeMillis());
        
        // 增量时间期
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        // This Calendar supplies the end of the window, and only on a first run is it moved back
        // to supply the start as well.
        Calendar cNow = Calendar.getInstance();
        
        // Captured before any reads, so the next window begins at the moment this run started
        // reading.
        this.currDateTime = sdf.format(cNow.getTime());
        
        // Only on the first run after startup, when nothing is remembered yet: the window starts
        // at the same clock time seven days earlier, and Calendar rolls the month and year back as
        // needed.
        if (this.prevDateTime == null || this.prevDateTime.isEmpty())
        {
            // 回退一周
            cNow.add(Calendar.DAY_OF_MONTH, -7);
            this.prevDateTime = sdf.format(cNow.getTime());
        }
        
        // Every pass uses the same prevDateTime, and they run one after another in this order; a
        // disabled pass only logs a warning. A JobsException from any pass stops the rest of
        // doJob.
        this.sync("T01", this.prevDateTime, this.jzgSyncEnabled);
        this.sync("P01", this.prevDateTime, this.pySyncEnabled);
        this.sync("S01", this.prevDateTime, this.bksSyncEnabled);
        this.sync("S02", this.prevDateTime, this.yjsSyncEnabled);
        this.sync("S03", this.prevDateTime, this.lxsSyncEnabled);

        // Runs after all passes, whether or not any pass was enabled.
        this.postJob();
        
        // The window moves forward only when every pass and postJob returned normally; an
        // exception leaves prevDateTime unchanged, so the next run asks for the same window again.
        this.prevDateTime = this.currDateTime;
        
        log.info("doJob stop at {}", System.currentTimeMillis());
    }

    /**
     * Reads pages from 1 upward and stops at the first page shorter than pageSize. With pageSize
     * 1000 and 2350 changed records, pages 1 and 2 return 1000 each, and page 3 returns 350 and
     * ends the loop after three calls. With exactly 2000 records, page 3 returns 0 and ends it. A
     * null page counts as 0.
     */
    private void sync(String identityTypeId, String dateTime, boolean enabled) {
        if (!enabled) {
            log.warn("{} sync disabled, skip", identityTypeId);
            return;
        }
        
        int pageIndex = 1;
        
        int currentItemCount = this.doJobByPage(identityTypeId, pageIndex, pageSize, dateTime);
        
        // The count compared here is the size of the page the remote service returned, before
        // writeDB drops any rows, so skipped records never end paging early. A return of -1 for an
        // unknown type also ends the loop.
        while (currentItemCount == pageSize)
        {
            try {
                // A 500 ms pause between page requests; an interrupt is only printed.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Pages are numbered from 1, so the second request asks for page 2.
            pageIndex++;
            currentItemCount = this.doJobByPage(identityTypeId, pageIndex, pageSize, dateTime);
        }
    }

    private void preJob(String identityTypeId)
    {
    }
    
    /**
     * Dispatches on the identity code to the matching read and write pair. It returns the number
     * of records the remote service returned, not the number written: 0 when the service gives
     * null, and -1 when the code matches none of the five branches.
     */
    private int doJobByPage(String identityTypeId, int pageIndex, int pageSize, String dateTime) {
        
        log.debug("AccountPoa2TransScheduledJob.doJobByPage, {}, pageIndex={}, pageSize={}, dateTime={}",identityTypeId,  pageIndex, pageSize, dateTime);
        
        // Stays -1 only when no branch below matches identityTypeId.
        int currentItemCount = -1;
        
        if ("T01".equals(identityTypeId))
        {
            List<Teacher> list = this.readListT01(pageIndex, pageSize, dateTime);
            
            if (list == null)
            {
                // A null page is treated as an empty page, which ends paging in sync; nothing is
                // written.
                return 0;
            }

            // Taken before writeDBT01 filters rows, so records without an organization still count
            // toward a full page.
            currentItemCount = list.size();
            
            log.debug("AccountPoa2TransScheduledJob.doJobByPage, {}, currentItemCount={}",  identityTypeId, currentItemCount);
            
            // 写入数据到数据库
            int processCount = this.writeDBT01(list);

            // processCount is only logged; it also counts records whose insert failed.
            log.debug("AccountPoa2TransScheduledJob.doJobByPage, {}, processCount={}",  identityTypeId, processCount);
        }
        else if ("P01".equals(identityTypeId))
        {
            // Same flow as the T01 branch, for the P01 list.
            List<PyTeacher> list = this.readListP01(pageIndex, pageSize, dateTime);
            
            if (list == null)
            {
                return 0;
            }

            currentItemCount = list.size();
            
            log.debug("AccountPoa2TransScheduledJob.doJobByPage, {}, currentItemCount={}",  identityTypeId, currentItemCount);
            
            // 写入数据到数据库
            int processCount = this.writeDBP01(list);

            log.debug("AccountPoa2TransScheduledJob.doJobByPage, {}, processCount={}",  identityTypeId, processCount);
        }
        else if ("S01".equals(identityTypeId))
        {
            // Same flow, for the S01 list.
            List<Student> list = this.readListS01(pageIndex, pageSize, dateTime);
            
            if (list == null)
            {
                return 0;
            }

            currentItemCount = list.size();
            
            log.debug("AccountPoa2TransScheduledJob.doJobByPage, {}, currentItemCount={}",  identityTypeId, currentItemCount);
            
            // 写入数据到数据库
            int processCount = this.writeDBS01(list);

            log.debug("AccountPoa2TransScheduledJob.doJobByPage, {}, processCount={}",  identityTypeId, processCount);
        }
        else if ("S02".equals(identityTypeId))
        {
            // Same flow, for the S02 list.
            List<Graduate> list = this.readListS02(pageIndex, pageSize, dateTime);
            
            if (list == null)
            {
                return 0;
            }

            currentItemCount = list.size();
            
            log.debug("AccountPoa2TransScheduledJob.doJobByPage, {}, currentItemCount={}",  identityTypeId, currentItemCount);
            
            // 写入数据到数据库
            int processCount = this.writeDBS02(list);

            log.debug("AccountPoa2TransScheduledJob.doJobByPage, {}, processCount={}",  identityTypeId, processCount);
        }
        else if ("S03".equals(identityTypeId))
        {
            // Same flow, for the S03 list; writeDBS03 drops more rows than the other writers, but
            // the page size used for paging is still the full size of the returned list.
            List<NonAcademic> list = this.readListS03(pageIndex, pageSize, dateTime);
            
            if (list == null)
            {
                return 0;
            }

            currentItemCount = list.size();
            
            log.debug("AccountPoa2TransScheduledJob.doJobByPage, {}, currentItemCount={}",  identityTypeId, currentItemCount);
            
            // 写入数据到数据库
            int processCount = this.writeDBS03(list);

            log.debug("AccountPoa2TransScheduledJob.doJobByPage, {}, processCount={}",  identityTypeId, processCount);
        }

        return currentItemCount;
    }
    
    private void postJob()
    {
        // Moves every TMP_US_ACCOUNT_TRANS row with TRANS_STATUS 1, 2 or 3 and PROC_STATUS '0' to
        // PROC_STATUS '1' and PROC_RESULT '0', and clears PROC_TIME; it runs once per doJob and
        // does not depend on which types were synced.
        String sql = "update TMP_US_ACCOUNT_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null"
                + " where TRANS_STATUS in ('1', '2', '3') and PROC_STATUS in ('0')";

        // A failure of the statement itself is only logged at debug level inside writerExecuteSql,
        // so postJob does not abort the run.
        this.writerExecuteSql(sql);
    }

    // 发布事件
    @Override
    public void triggerJob() {
        // split is applied to the raw property, so names are not trimmed ("a, b" yields "a" and "
        // b"), and the empty default yields one empty string, which still publishes one event with
        // an empty name.
        for (String triggerEvent : this.triggerEvents.split(",")) {
            // The payload is always an empty JSON object, serialized as "{}".
            JSONObject eventData = new JSONObject();
            applicationEventPublisher.publishEvent(
                    new JobTriggerEvent(triggerEvent, eventData.toJSONString()));
        }
    }

    /**
     * Executes one parameterless statement on a new auto-commit connection. An SQLException from
     * execute is logged at debug level and swallowed; failures while setting up, such as
     * setAutoCommit or prepareStatement, are wrapped in a JobsException with WRITE_DATA_ERROR.
     * getDatabaseType and getConnection run before the try, so their exceptions propagate as they
     * are.
     */
    private void writerExecuteSql(String sql)
    {
        Connection connection = DBUtil.getConnection(this.getDatabaseType(),
                writerJdbcUrl, writerUsername,
                writerPassword);
        
        PreparedStatement preparedStatement = null;
        
        try
        {
            // Auto-commit makes the update persist without an explicit commit before the
            // connection is closed.
            connection.setAutoCommit(true);
            preparedStatement = connection.prepareStatement(sql);
            
            try 
            {
                preparedStatement.execute();
            }
            catch (SQLException e)
            {
                // Logged only at debug level, so a failing postJob statement does not stop the
                // run.
                log.debug(e.toString());
            }
            finally 
            {
                preparedStatement.clearParameters();
            }
        }
        catch (Exception e)
        {
            // Any other exception, including one from the inner finally, ends up here wrapped as
            // WRITE_DATA_ERROR after the outer finally has closed the resources.
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        }
        finally 
        {
            // Closes the statement and the connection on every path out of the method.
            DBUtil.closeDBResources(preparedStatement, connection);
        }
    }
    
    /**
     * Binds the 22 column values in the order shared by the INSERT column list and the UPDATE SET
     * list, then positions 23 and 24 for the UPDATE's WHERE ID and IDENTITY_TYPE_ID. Both WHERE
     * values are bound only when whereIdentityTypeId is non-null; the insert path passes null for
     * both, because the INSERT has only 22 placeholders. Every argument is positional, so
     * reordering parameters here requires changing every SQL text and call site together.
     */
    private void makePreparedStatement(PreparedStatement preparedStatement,
            String id, String uid, String name, String nameSpelling, String fullNameSpelling,
            String certificateTypeId, String certificateNumber, String phoneNumber, String email, String imageUrl,
            String genderId, String nationId, String countryId, String addressId,
            String accountName, Date accountExpiryDate, String organizationId,
            String identityTypeId, int activation, String state, int isDataCenter, String originAccountName,
            String whereId, String whereIdentityTypeId)
                    throws SQLException {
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
        // Position 16 is ACCOUNT_EXPIRY_DATE; only the P01 writer passes a non-null value.
        preparedStatement.setDate(16, accountExpiryDate);
        preparedStatement.setString(17, organizationId);      
        preparedStatement.setString(18, identityTypeId);
        // ACTIVATION and IS_DATA_CENTER are bound as integers; every other value except the expiry
        // date is bound as a string.
        preparedStatement.setInt(19, activation);
        preparedStatement.setString(20, state);
        preparedStatement.setInt(21, isDataCenter);
        preparedStatement.setString(22, originAccountName);
        
        // Controls position 23 as well, so whereId on its own does not cause a bind.
        if (whereIdentityTypeId != null) {
            preparedStatement.setString(23, whereId);
        }
        
        if (whereIdentityTypeId != null) {
            preparedStatement.setString(24, whereIdentityTypeId);
        }
    }

    /**
     * Fetches one page of T01 records changed since dateTime.
     */
    private List<Teacher> readListT01(int pageIndex, int pageSize, String dateTime) {
        return userPoaRemote.teacherList(pageIndex, pageSize, dateTime);
    }

    /**
     * Writes one page of teacher records on a single connection, preparing the INSERT and UPDATE
     * statements once and reusing them for each row. Each record is updated by ID and
     * IDENTITY_TYPE_ID, and inserted when the update affected no rows or threw. A failed insert is
     * logged and the record skipped. The count returned includes every record not dropped for
     * lacking an organization. Failures while preparing or binding statements abort the page with
     * a JobsException.
     */
    private int writeDBT01(List<Teacher> list)
    {
        Connection connection = DBUtil.getConnection(this.getDatabaseType(), 
                this.writerJdbcUrl,
                this.writerUsername,
                this.writerPassword);
        
        PreparedStatement preparedStatementInsert = null;
        PreparedStatement preparedStatementUpdate = null;
        
        try
        {
            // Twenty-two columns against 4 x 5 + 2 = 22 placeholders, in the exact order
            // makePreparedStatement binds them.
            preparedStatementInsert = connection.prepareStatement("INSERT INTO TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, NAME_SPELLING, FULL_NAME_SPELLING, CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER, PHONE_NUMBER, EMAIL, IMAGE_URL, GENDER_ID, NATION_ID, COUNTRY_ID, ADDRESS_ID, ACCOUNT_NAME, ACCOUNT_EXPIRY_DATE, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, STATE, IS_DATA_CENTER,ORIGIN_ACCOUNT_NAME) VALUES (?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?)");
            
            // Sets the same 22 columns, including ID and IDENTITY_TYPE_ID with the values they are
            // matched on, and adds two WHERE placeholders at positions 23 and 24.
            preparedStatementUpdate = connection.prepareStatement("update TMP_US_ACCOUNT_ORIGIN"
                    + " set ID=?, UID_=?, NAME=?, NAME_SPELLING=?,"
                    + " FULL_NAME_SPELLING=?, CERTIFICATE_TYPE_ID=?, CERTIFICATE_NUMBER=?, PHONE_NUMBER=?,"
                    + " EMAIL=?, IMAGE_URL=?, GENDER_ID=?, NATION_ID=?,"
                    + " COUNTRY_ID=?, ADDRESS_ID=?, ACCOUNT_NAME=?, ACCOUNT_EXPIRY_DATE=?,"
                    + " ORGANIZATION_ID=?, IDENTITY_TYPE_ID=?, ACTIVATION=?, STATE=?,"
                    + " IS_DATA_CENTER=?, ORIGIN_ACCOUNT_NAME=? where ID=? and IDENTITY_TYPE_ID=?");
        
            int processCount = 0;
            
            for (Teacher o : list) {
                int isDataCenterDelFlag;
                
                if (o.getScbj() != null && !o.getScbj().trim().isEmpty())
                {
                    isDataCenterDelFlag = 1;
                }
                else
                {
                    isDataCenterDelFlag = 0;
                }

                // Every written row gets ACTIVATION 0, STATE NORMAL, and IS_DATA_CENTER 1, since
                // the call below passes the literal 1.
                int activation = 0;
                String state = "NORMAL";
                String identityTypeId = "T01";
                
                // The organization comes from getYxsh; a record whose value is null or only
                // whitespace is skipped, is not counted in processCount, and is logged at debug
                // level.
                String organizationId = o.getYxsh();
                
                if (organizationId== null || organizationId.trim().isEmpty())
                {
                    log.debug("{}, {} skip, org empty", identityTypeId, o.getGh());
                    continue;
                }

                String genderId = o.getXbdm();
                String nationId = o.getMzdm();
                
                // getGh supplies ID, UID_, ACCOUNT_NAME and the WHERE ID, and getYddh supplies the
                // phone number. Both name spellings and IMAGE_URL are empty strings, the
                // certificate type is the fixed code "20001", and COUNTRY_ID, ADDRESS_ID, the
                // expiry date and ORIGIN_ACCOUNT_NAME are null. A bind failure here is outside the
                // inner try and aborts the whole page.
                this.makePreparedStatement(preparedStatementUpdate, o.getGh(), o.getGh(), o.getXm(), "", "", 
                        "20001", o.getZjhm(), o.getYddh(), o.getEmail(), "",
                        genderId, nationId, null, null,
                        o.getGh(), null, organizationId, identityTypeId,
                        activation, state, 1, null,
                        o.getGh(), identityTypeId);
                
                try 
                {
                    int i = preparedStatementUpdate.executeUpdate();
                    log.debug("{}, {} update exexute, {}", identityTypeId, o.getGh(),i);
                    
                    // An update that matched no row is turned into an exception, so that "no
                    // existing row" and an SQL error both take the same insert path below.
                    if (i == 0)
                    {
                        throw new Exception("no rows updated");
                    }
                }
                catch (Exception e)
                {
                    // This warning and the stack trace also appear for every record that is simply
                    // new, not only for real errors.
                    log.warn("{}, {} update error, try insert", identityTypeId, o.getGh());
                    e.printStackTrace();
                    
                    // Binds the same values as the update, but with null WHERE arguments so that
                    // only the 22 INSERT parameters are set; a bind failure here aborts the page.
                    this.makePreparedStatement(preparedStatementInsert, o.getGh(), o.getGh(), o.getXm(), "", "", 
                            "20001", o.getZjhm(), o.getYddh(), o.getEmail(), "",
                            genderId, nationId, null, null,
                            o.getGh(), null, organizationId, identityTypeId,
                            activation, state, 1, null,
                            null, null);

                    try 
                    {
                        // executeUpdate returns the number of inserted rows, which is only logged.
                        int i = preparedStatementInsert.executeUpdate();
                        log.debug("{}, {} insert exexute, {}", identityTypeId, o.getGh(), i);
                    }
                    catch (Exception e2)
                    {
                        // An insert failure drops only this record; the loop continues, and the
                        // record still counts in processCount.
                        log.warn("{}, {} insert error, skip",identityTypeId,  o.getGh());
                        e2.printStackTrace();
                    }
                }
                
                // Counts updated records, inserted records, and records whose insert failed.
                processCount++;
            }
            
            return processCount;
        }
        catch (SQLException e)
        {
            // Reached by SQLExceptions from prepareStatement or from makePreparedStatement,
            // because per-row execute errors are caught inside the loop; the page stops at the
            // current record.
            log.warn("回滚此次写入, 因为:" + e.getMessage());

            try 
            {
                connection.rollback();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }
            
            // Wrapping as WRITE_DATA_ERROR propagates through doJobByPage, sync and doJob, so
            // prevDateTime is not advanced.
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        }
        catch (Exception e)
        {
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        }
        finally 
        {
            // Each statement and then the connection is closed in a separate call, whichever way
            // the method exits.
            DBUtil.closeDBResources(preparedStatementUpdate, null);
            DBUtil.closeDBResources(preparedStatementInsert, null);
            DBUtil.closeDBResources(null, connection);
        }
    }

    /**
     * Fetches one page of P01 records changed since dateTime.
     */
    private List<PyTeacher> readListP01(int pageIndex, int pageSize, String dateTime) {
        return userPoaRemote.pyTeacherList(pageIndex, pageSize, dateTime);
    }

    /**
     * Same update-then-insert flow as writeDBT01, with three differences: the identity type is
     * read from each record instead of being fixed, an expiry date is parsed from getSxrq, and
     * NATION_ID is always an empty string.
     */
    private int writeDBP01(List<PyTeacher> list)
    {
        Connection connection = DBUtil.getConnection(this.getDatabaseType(), 
                this.writerJdbcUrl,
                this.writerUsername,
                this.writerPassword);
        
        PreparedStatement preparedStatementInsert = null;
        PreparedStatement preparedStatementUpdate = null;
        
        try
        {
            preparedStatementInsert = connection.prepareStatement("INSERT INTO TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, NAME_SPELLING, FULL_NAME_SPELLING, CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER, PHONE_NUMBER, EMAIL, IMAGE_URL, GENDER_ID, NATION_ID, COUNTRY_ID, ADDRESS_ID, ACCOUNT_NAME,"
                    + " ACCOUNT_EXPIRY_DATE, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, STATE, IS_DATA_CENTER, ORIGIN_ACCOUNT_NAME) VALUES (?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?)");
            
            preparedStatementUpdate = connection.prepareStatement("update TMP_US_ACCOUNT_ORIGIN"
                    + " set ID=?, UID_=?, NAME=?, NAME_SPELLING=?,"
                    + " FULL_NAME_SPELLING=?, CERTIFICATE_TYPE_ID=?, CERTIFICATE_NUMBER=?, PHONE_NUMBER=?,"
                    + " EMAIL=?, IMAGE_URL=?, GENDER_ID=?, NATION_ID=?,"
                    + " COUNTRY_ID=?, ADDRESS_ID=?, ACCOUNT_NAME=?, ACCOUNT_EXPIRY_DATE=?,"
                    + " ORGANIZATION_ID=?, IDENTITY_TYPE_ID=?, ACTIVATION=?, STATE=?,"
                    + " IS_DATA_CENTER=?, ORIGIN_ACCOUNT_NAME=? where ID=? and IDENTITY_TYPE_ID=?");
        
            int processCount = 0;
            
            for (PyTeacher o : list) {
                int isDataCenterDelFlag;
                
                if (o.getScbj() != null && !o.getScbj().trim().isEmpty())
                {
                    isDataCenterDelFlag = 1;
                }
                else
                {
                    isDataCenterDelFlag = 0;
                }

                int activation = 0;
                String state = "NORMAL";
                // The identity type is taken per record, so both the IDENTITY_TYPE_ID column and
                // the WHERE match use the record's own value rather than "P01".
                String identityTypeId = o.getIdentitytype();
                // Clears the previous record's values; when a record's identity type is null,
                // makePreparedStatement leaves positions 23 and 24 unbound, and clearing stops the
                // last record's WHERE values from being reused.
                preparedStatementUpdate.clearParameters();
                
                String organizationId = o.getYxsh();
                
                // Records without an organization from getYxsh are skipped silently and not
                // counted.
                if (organizationId== null || organizationId.trim().isEmpty())
                {
                    continue;
                }

                String genderId = o.getXbdm();
                String nationId = "";
                java.sql.Date accountExpiryDate = null;
                
                // The date is parsed only when getSxrq holds non-blank text; otherwise
                // ACCOUNT_EXPIRY_DATE is bound as null.
                if (o.getSxrq() != null && !o.getSxrq().trim().isEmpty())
                {
                    try
                    {
                        // parse(String) reads from the start of the text and ignores anything
                        // after the matched date, so a value with a trailing time of day becomes
                        // midnight of that day in the JVM time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        // java.sql.Date built from the parsed millisecond value.
                        accountExpiryDate = new java.sql.Date(sdf.parse(o.getSxrq()).getTime());
                    }
                    catch (Exception e)
                    {
                        // An unparseable date is only printed; the record is still written, with a
                        // null expiry date.
                        e.printStackTrace();
                    }
                }
                
                // The phone number comes from getSjhm, and the expiry date is bound at position 16
                // on both the update and the insert.
                this.makePreparedStatement(preparedStatementUpdate, o.getGh(), o.getGh(), o.getXm(), "", "", 
                        "20001", o.getZjhm(), o.getSjhm(), o.getEmail(), "",
                        genderId, nationId, null, null,
                        o.getGh(), accountExpiryDate, organizationId, identityTypeId,
                        activation, state, 1, null,
                        o.getGh(), identityTypeId);
                
                try 
                {
                    int i = preparedStatementUpdate.executeUpdate();
                    log.debug("{}, {} update exexute, {}", identityTypeId, o.getGh(),i);
                    
                    if (i == 0)
                    {
                        throw new Exception("no rows updated");
                    }
                }
                catch (Exception e)
                {
                    log.warn("{}, {} update error, try insert", identityTypeId, o.getGh());
                    e.printStackTrace();
                    
                    this.makePreparedStatement(preparedStatementInsert, o.getGh(), o.getGh(), o.getXm(), "", "", 
                            "20001", o.getZjhm(), o.getSjhm(), o.getEmail(), "",
                            genderId, nationId, null, null,
                            o.getGh(), accountExpiryDate, organizationId, identityTypeId,
                            activation, state, 1, null,
                            null, null);

                    try 
                    {
                        int i = preparedStatementInsert.executeUpdate();
                        log.debug("{}, {} insert exexute, {}", identityTypeId, o.getGh(), i);
                    }
                    catch (Exception e2)
                    {
                        log.warn("{}, {} insert error, skip",identityTypeId,  o.getGh());
                        e2.printStackTrace();
                    }
                }
                
                processCount++;
            }
            
            return processCount;
        }
        catch (SQLException e)
        {
            log.warn("回滚此次写入, 因为:" + e.getMessage());

            try 
            {
                connection.rollback();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }
            
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        }
        catch (Exception e)
        {
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        }
        finally 
        {
            DBUtil.closeDBResources(preparedStatementInsert, null);
            DBUtil.closeDBResources(preparedStatementUpdate, null);
            DBUtil.closeDBResources(null, connection);
        }
    }

    /**
     * Fetches one page of S01 records changed since dateTime.
     */
    private List<Student> readListS01(int pageIndex, int pageSize, String dateTime) {
        return userPoaRemote.studentList(pageIndex, pageSize, dateTime);
    }

    /**
     * Same update-then-insert flow as writeDBT01 for S01 records: getXh supplies the ID, UID_,
     * ACCOUNT_NAME and WHERE ID; getSjhm supplies the phone number; and the identity type is
     * always "S01".
     */
    private int writeDBS01(List<Student> list)
    {
        Connection connection = DBUtil.getConnection(this.getDatabaseType(), 
                this.writerJdbcUrl,
                this.writerUsername,
                this.writerPassword);
        
        PreparedStatement preparedStatementInsert = null;
        PreparedStatement preparedStatementUpdate = null;
        
        try
        {
            preparedStatementInsert = connection.prepareStatement("INSERT INTO TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, NAME_SPELLING, FULL_NAME_SPELLING, CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER, PHONE_NUMBER, EMAIL, IMAGE_URL, GENDER_ID, NATION_ID, COUNTRY_ID, ADDRESS_ID, ACCOUNT_NAME,"
                    + " ACCOUNT_EXPIRY_DATE, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, STATE, IS_DATA_CENTER, ORIGIN_ACCOUNT_NAME) VALUES (?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?)");
            
            preparedStatementUpdate = connection.prepareStatement("update TMP_US_ACCOUNT_ORIGIN"
                    + " set ID=?, UID_=?, NAME=?, NAME_SPELLING=?,"
                    + " FULL_NAME_SPELLING=?, CERTIFICATE_TYPE_ID=?, CERTIFICATE_NUMBER=?, PHONE_NUMBER=?,"
                    + " EMAIL=?, IMAGE_URL=?, GENDER_ID=?, NATION_ID=?,"
                    + " COUNTRY_ID=?, ADDRESS_ID=?, ACCOUNT_NAME=?, ACCOUNT_EXPIRY_DATE=?,"
                    + " ORGANIZATION_ID=?, IDENTITY_TYPE_ID=?, ACTIVATION=?, STATE=?,"
                    + " IS_DATA_CENTER=?, ORIGIN_ACCOUNT_NAME=? where ID=? and IDENTITY_TYPE_ID=?");
        
            int processCount = 0;
            
            for (Student o : list) {
                int  isDataCenterDelFlag;
                
                if (o.getScbj() != null && !o.getScbj().trim().isEmpty())
                {
                    isDataCenterDelFlag = 1;
                }
                else
                {
                    isDataCenterDelFlag = 0;
                }

                int activation = 0;
                String state = "NORMAL";
                String identityTypeId = "S01";
                
                String organizationId = o.getYxsh();
                
                // Records without an organization from getYxsh are skipped without a log line and
                // not counted.
                if (organizationId== null || organizationId.trim().isEmpty())
                {
                    continue;
                }

                String genderId = o.getXbdm();
                String nationId = o.getMzdm();
                
                // The certificate type is the fixed "20001", and the nation code comes from
                // getMzdm.
                this.makePreparedStatement(preparedStatementUpdate, o.getXh(), o.getXh(), o.getXm(), "", "", 
                        "20001", o.getZjhm(), o.getSjhm(), o.getEmail(), "",
                        genderId, nationId, null, null,
                        o.getXh(), null, organizationId, identityTypeId,
                        activation, state, 1, null,
                        o.getXh(), identityTypeId);
                
                try 
                {
                    int i = preparedStatementUpdate.executeUpdate();
                    log.debug("{}, {} update exexute, {}", identityTypeId, o.getXh(),i);
                    
                    // Zero updated rows sends the record to the insert path, as in the other
                    // writers.
                    if (i == 0)
                    {
                        throw new Exception("no rows updated");
                    }
                }
                catch (Exception e)
                {
                    log.warn("{}, {} update error, try insert", identityTypeId, o.getXh());
                    e.printStackTrace();
                    
                    this.makePreparedStatement(preparedStatementInsert, o.getXh(), o.getXh(), o.getXm(), "", "", 
                            "20001", o.getZjhm(), o.getSjhm(), o.getEmail(), "",
                            genderId, nationId, null, null,
                            o.getXh(), null, organizationId, identityTypeId,
                            activation, state, 1, null,
                            null, null);

                    try 
                    {
                        int i = preparedStatementInsert.executeUpdate();
                        log.debug("{}, {} insert exexute, {}", identityTypeId, o.getXh(), i);
                    }
                    catch (Exception e2)
                    {
                        // A failed insert drops only this record, which is still counted.
                        log.warn("{}, {} insert error, skip",identityTypeId,  o.getXh());
                        e2.printStackTrace();
                    }
                }
                
                processCount++;
            }
            
            return processCount;
        }
        catch (SQLException e)
        {
            // Failures while preparing or binding end the page; the JobsException below stops
            // doJob before the window moves.
            log.warn("回滚此次写入, 因为:" + e.getMessage());

            try 
            {
                connection.rollback();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }
            
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        }
        catch (Exception e)
        {
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        }
        finally 
        {
            DBUtil.closeDBResources(preparedStatementInsert, null);
            DBUtil.closeDBResources(preparedStatementUpdate, null);
            DBUtil.closeDBResources(null, connection);
        }
    }
    
    /**
     * Fetches one page of S02 records changed since dateTime.
     */
    private List<Graduate> readListS02(int pageIndex, int pageSize, String dateTime) {
        return userPoaRemote.graduateList(pageIndex, pageSize, dateTime);
    }

    /**
     * Same update-then-insert flow as writeDBS01, but every row is written with identity type
     * "S02", so an S01 and an S02 record with the same getXh are stored as separate rows.
     */
    private int writeDBS02(List<Graduate> list)
    {
        Connection connection = DBUtil.getConnection(this.getDatabaseType(), 
                this.writerJdbcUrl,
                this.writerUsername,
                this.writerPassword);
        
        PreparedStatement preparedStatementInsert = null;
        PreparedStatement preparedStatementUpdate = null;
        
        try
        {
            preparedStatementInsert = connection.prepareStatement("INSERT INTO TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, NAME_SPELLING, FULL_NAME_SPELLING, CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER, PHONE_NUMBER, EMAIL, IMAGE_URL, GENDER_ID, NATION_ID, COUNTRY_ID, ADDRESS_ID, ACCOUNT_NAME,"
                    + " ACCOUNT_EXPIRY_DATE, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, STATE, IS_DATA_CENTER, ORIGIN_ACCOUNT_NAME) VALUES (?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?)");
            
            preparedStatementUpdate = connection.prepareStatement("update TMP_US_ACCOUNT_ORIGIN"
                    + " set ID=?, UID_=?, NAME=?, NAME_SPELLING=?,"
                    + " FULL_NAME_SPELLING=?, CERTIFICATE_TYPE_ID=?, CERTIFICATE_NUMBER=?, PHONE_NUMBER=?,"
                    + " EMAIL=?, IMAGE_URL=?, GENDER_ID=?, NATION_ID=?,"
                    + " COUNTRY_ID=?, ADDRESS_ID=?, ACCOUNT_NAME=?, ACCOUNT_EXPIRY_DATE=?,"
                    + " ORGANIZATION_ID=?, IDENTITY_TYPE_ID=?, ACTIVATION=?, STATE=?,"
                    + " IS_DATA_CENTER=?, ORIGIN_ACCOUNT_NAME=? where ID=? and IDENTITY_TYPE_ID=?");
        
            int processCount = 0;
            
            for (Graduate o : list) {
                int  isDataCenterDelFlag;
                
                if (o.getScbj() != null && !o.getScbj().trim().isEmpty())
                {
                    isDataCenterDelFlag = 1;
                }
                else
                {
                    isDataCenterDelFlag = 0;
                }

                int activation = 0;
                String state = "NORMAL";
                String identityTypeId = "S02";
                
                String organizationId = o.getYxsh();
                
                // Records without an organization from getYxsh are skipped and not counted.
                if (organizationId== null || organizationId.trim().isEmpty())
                {
                    continue;
                }

                String genderId = o.getXbdm();
                String nationId = o.getMzdm();
                
                // Values are mapped exactly as in writeDBS01, apart from the identity type.
                this.makePreparedStatement(preparedStatementUpdate, o.getXh(), o.getXh(), o.getXm(), "", "", 
                        "20001", o.getZjhm(), o.getSjhm(), o.getEmail(), "",
                        genderId, nationId, null, null,
                        o.getXh(), null, organizationId, identityTypeId,
                        activation, state, 1, null,
                        o.getXh(), identityTypeId);
                
                try 
                {
                    int i = preparedStatementUpdate.executeUpdate();
                    log.debug("{}, {} update exexute, {}", identityTypeId, o.getXh(),i);
                    
                    if (i == 0)
                    {
                        throw new Exception("no rows updated");
                    }
                }
                catch (Exception e)
                {
                    log.warn("{}, {} update error, try insert", identityTypeId, o.getXh());
                    e.printStackTrace();
                    
                    this.makePreparedStatement(preparedStatementInsert, o.getXh(), o.getXh(), o.getXm(), "", "", 
                            "20001", o.getZjhm(), o.getSjhm(), o.getEmail(), "",
                            genderId, nationId, null, null,
                            o.getXh(), null, organizationId, identityTypeId,
                            activation, state, 1, null,
                            null, null);

                    try 
                    {
                        int i = preparedStatementInsert.executeUpdate();
                        log.debug("{}, {} insert exexute, {}", identityTypeId, o.getXh(), i);
                    }
                    catch (Exception e2)
                    {
                        // A failed insert drops only this record; processCount still counts it.
                        log.warn("{}, {} insert error, skip",identityTypeId,  o.getXh());
                        e2.printStackTrace();
                    }
                }
                
                processCount++;
            }
            
            return processCount;
        }
        catch (SQLException e)
        {
            // Failures while preparing or binding end the page and propagate as a JobsException.
            log.warn("回滚此次写入, 因为:" + e.getMessage());

            try 
            {
                connection.rollback();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }
            
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        }
        catch (Exception e)
        {
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        }
        finally 
        {
            DBUtil.closeDBResources(preparedStatementInsert, null);
            DBUtil.closeDBResources(preparedStatementUpdate, null);
            DBUtil.closeDBResources(null, connection);
        }
    }

    /**
     * Fetches one page of S03 records changed since dateTime.
     */
    private List<NonAcademic> readListS03(int pageIndex, int pageSize, String dateTime) {
        return userPoaRemote.nonAcademicList(pageIndex, pageSize, dateTime);
    }

    /**
     * Same update-then-insert flow for S03 records, with an extra filter on the student number and
     * different source fields: organization from getYxdm, gender from getXb, certificate number
     * from getHzhm, email from getDzyx, and certificate type "2000A".
     */
    private int writeDBS03(List<NonAcademic> list)
    {
        Connection connection = DBUtil.getConnection(this.getDatabaseType(), 
                this.writerJdbcUrl,
                this.writerUsername,
                this.writerPassword);
        
        PreparedStatement preparedStatementInsert = null;
        PreparedStatement preparedStatementUpdate = null;
        
        try
        {
            preparedStatementInsert = connection.prepareStatement("INSERT INTO TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, NAME_SPELLING, FULL_NAME_SPELLING, CERTIFICATE_TYPE_ID, CERTIFICATE_NUMBER, PHONE_NUMBER, EMAIL, IMAGE_URL, GENDER_ID, NATION_ID, COUNTRY_ID, ADDRESS_ID, ACCOUNT_NAME,"
                    + " ACCOUNT_EXPIRY_DATE, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, STATE, IS_DATA_CENTER, ORIGIN_ACCOUNT_NAME) VALUES (?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?, ?, ?,"
                    + " ?, ?)");
            
            preparedStatementUpdate = connection.prepareStatement("update TMP_US_ACCOUNT_ORIGIN"
                    + " set ID=?, UID_=?, NAME=?, NAME_SPELLING=?,"
                    + " FULL_NAME_SPELLING=?, CERTIFICATE_TYPE_ID=?, CERTIFICATE_NUMBER=?, PHONE_NUMBER=?,"
                    + " EMAIL=?, IMAGE_URL=?, GENDER_ID=?, NATION_ID=?,"
                    + " COUNTRY_ID=?, ADDRESS_ID=?, ACCOUNT_NAME=?, ACCOUNT_EXPIRY_DATE=?,"
                    + " ORGANIZATION_ID=?, IDENTITY_TYPE_ID=?, ACTIVATION=?, STATE=?,"
                    + " IS_DATA_CENTER=?, ORIGIN_ACCOUNT_NAME=? where ID=? and IDENTITY_TYPE_ID=?");
        
            int processCount = 0;
            
            for (NonAcademic o : list) {
                String code = o.getXh();
                
                // A record is kept only if getXh has at least five characters and the character at
                // index 4 is "4". For example, "12344xyz" is kept, while "12345" and "123" are
                // skipped. The length test comes first so that substring(4, 5) cannot throw.
                // Skipped records still count toward the page size used for paging.
                if (code == null || code.length() < 5 || !"4".equals(code.substring(4, 5)))
                {
                    log.warn("学号 {}, 第5位 不是 4，不处理", code);
                    continue;
                }
                
                int  isDataCenterDelFlag;
                
                if (o.getScbj() != null && !o.getScbj().trim().isEmpty())
                {
                    isDataCenterDelFlag = 1;
                }
                else
                {
                    isDataCenterDelFlag = 0;
                }

                int activation = 0;
                String state = "NORMAL";
                String identityTypeId = "S03";
                
                // The organization comes from getYxdm here rather than getYxsh; records where it
                // is null or blank are skipped and not counted.
                String organizationId = o.getYxdm();
                
                if (organizationId== null || organizationId.trim().isEmpty())
                {
                    continue;
                }

                String genderId = o.getXb();
                // NATION_ID is always an empty string for S03.
                String nationId = "";
                
                // Binds S03 values positionally; the certificate number comes from getHzhm, and
                // the email from getDzyx.
                this.makePreparedStatement(preparedStatementUpdate, o.getXh(), o.getXh(), o.getXm(), "", "", 
                        "2000A", o.getHzhm(), o.getSjhm(), o.getDzyx(), "",
                        genderId, nationId, null, null,
                        o.getXh(), null, organizationId, identityTypeId,
                        activation, state, 1, null,
                        o.getXh(), identityTypeId);
                
                try 
                {
                    int i = preparedStatementUpdate.executeUpdate();
                    log.debug("{}, {} update exexute, {}", identityTypeId, o.getXh(),i);
                    
                    // Zero updated rows sends the record to the insert path.
                    if (i == 0)
                    {
                        throw new Exception("no rows updated");
                    }
                }
                catch (Exception e)
                {
                    log.warn("{}, {} update error, try insert", identityTypeId, o.getXh());
                    e.printStackTrace();
                    
                    this.makePreparedStatement(preparedStatementInsert, o.getXh(), o.getXh(), o.getXm(), "", "", 
                            "2000A", o.getHzhm(), o.getSjhm(), o.getDzyx(), "",
                            genderId, nationId, null, null,
                            o.getXh(), null, organizationId, identityTypeId,
                            activation, state, 1, null,
                            null, null);

                    try 
                    {
                        int i = preparedStatementInsert.executeUpdate();
                        log.debug("{}, {} insert exexute, {}", identityTypeId, o.getXh(), i);
                    }
                    catch (Exception e2)
                    {
                        // A failed insert drops only this record, which is still counted in
                        // processCount.
                        log.warn("{}, {} insert error, skip",identityTypeId,  o.getXh());
                        e2.printStackTrace();
                    }
                }
                
                processCount++;
            }
            
            return processCount;
        }
        catch (SQLException e)
        {
            // Failures while preparing or binding end the page and propagate as a JobsException.
            log.warn("回滚此次写入, 因为:" + e.getMessage());

            try 
            {
                connection.rollback();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }
            
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        }
        catch (Exception e)
        {
            throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
        }
        finally 
        {
            DBUtil.closeDBResources(preparedStatementInsert, null);
            DBUtil.closeDBResources(preparedStatementUpdate, null);
            DBUtil.closeDBResources(null, connection);
        }
    }

    /**
     * Matches the property exactly and case-sensitively: "mysql8", "oracle" and "dameng" map to
     * their DataBaseType, and anything else, such as "MySQL8", throws a RuntimeException. It is
     * called before every connection is opened and outside each method's try block, so that
     * exception reaches doJob unwrapped before any database work is done.
     */
    private DataBaseType getDatabaseType()
    {
        if ("mysql8".equals(this.databaseType))
        {
            return DataBaseType.MySql8;
        }
        else if ("oracle".equals(this.databaseType))
        {
            return DataBaseType.Oracle;
        }
        else if ("dameng".equals(this.databaseType))
        {
            return DataBaseType.Dameng;
        }
        else
        {
            throw new RuntimeException("not support databaseType: " + this.databaseType);
        }
    }
}
