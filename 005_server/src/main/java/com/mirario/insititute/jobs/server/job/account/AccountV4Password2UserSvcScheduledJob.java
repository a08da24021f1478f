/*
 * Selects T_ACCOUNT rows whose LAST_UPDATE_TIME lies within the last hour, newest first, and posts
 * each account's password to the user data service's updatePassword endpoint, one HTTP call per
 * account. read gathers the whole result into memory on a connection it opens and closes itself,
 * then write walks that list in order. By default a run repeats every few seconds while the window
 * is an hour wide, so an account changed once is sent again on every run for up to an hour.
 */
package com.mirario.insititute.jobs.server.job.account;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.common.transmit.user.User;
import com.mirario.insititute.jobs.server.job.ScheduledJob;
import com.mirario.insititute.jobs.server.util.DBUtil;
import com.mirario.insititute.jobs.server.util.DataBaseType;
import com.mirario.insititute.jobs.server.util.RdbmsException;
import com.mirario.insititute.jobs.server.util.RestUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 该JOB的逻辑是：读取最近一小时内更新的账号密码，同步给用户数据服务；
 * 
 */
@Deprecated
@ConditionalOnProperty(name = "accountV4Password2UserSvcJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class AccountV4Password2UserSvcScheduledJob implements ScheduledJob {

    private static final Logger log = LoggerFactory.getLogger(AccountV4Password2UserSvcScheduledJob.class);

    /**
     * Empty defaults let the bean be created without reader settings; a connection is attempted
     * only when a run reads.
     */
    @Value("${accountV4Password2UserSvcJob.reader.datasource.jdbcUrl:}")
    private String readerJdbcUrl;
    @Value("${accountV4Password2UserSvcJob.reader.datasource.username:}")
    private String readerUsername;
    @Value("${accountV4Password2UserSvcJob.reader.datasource.password:}")
    private String readerPassword;

    @Value("${accountTrans2UserSvcJob.reader.pageSize:1000}")
    private int pageSize;

    @Value("${accountV4Password2UserSvcJob.writer.user-data-service.server.url}")
    private String writerUserDataServiceServerUrl;

    @Value("${datasource.databaseType:mysql8}")
    private String databaseType;

    @Override
    @Async
    @Scheduled(
        fixedDelayString = "${accountV4Password2UserSvcJob.scheduled.fixedDelay:5000}",
        initialDelayString = "${accountV4Password2UserSvcJob.scheduled.initialDelay:5000}"
    )
    public void handleScheduled() {
        doJob();
        triggerJob();
    }

    @Override
    public void doJob() {
        log.info("doJob start at {}", System.currentTimeMillis());

        doJobByPage();

        log.info("doJob stop at {}", System.currentTimeMillis());
    }

    private void doJobByPage() {

        log.info("accountV4Password2UserSvcJob.doJobByPage");

        int currentItemCount = -1;

        // Any exception from read or write, including the RdbmsException built in read, is printed
        // and not rethrown, so it ends only this run.
        try {
            List<Map<String, String>> list = read();
            if (list == null) {
                return;
            }

            currentItemCount = list.size();
            log.info("accountV4Password2UserSvcJob.doJobByPage, currentItemCount={}", currentItemCount);

            write(list);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void triggerJob() {
    }

    private List<Map<String, String>> read() {

        // The cutoff is one hour before now in the JVM's default time zone; Calendar rolls the
        // date back, so 00:30:00 becomes 23:30:00 of the previous day.
        Calendar calNow = Calendar.getInstance();
        calNow.add(Calendar.HOUR_OF_DAY, -1);
        String lastUpdateTimeText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calNow.getTime());

        //获取数据库连接
        Connection connection = DBUtil.getConnection(getDatabaseType(), //
            readerJdbcUrl, readerUsername, readerPassword);

        // ID is selected but not copied into the output maps.
        String[] columnLabels = {
                "ID",
                "ACCOUNT_NAME",
                "PASSWORD",
                "ENCODED_PASSWORD"
        };

        //检索最近一小时内更新的账号
        String querySql = "select " + StringUtils.join(columnLabels, ",")   + " from T_ACCOUNT where LAST_UPDATE_TIME is not null ";
        // to_date is Oracle/Dameng syntax; MySQL compares the datetime literal directly.
        String lastUpdateTimeExpr = getDatabaseType() == DataBaseType.MySql8 ? "'" + lastUpdateTimeText + "'"
                : "to_date('" + lastUpdateTimeText + "', 'YYYY-MM-DD HH24:MI:SS')";
        // The cutoff is concatenated into the SQL rather than bound; its text comes only from the
        // formatter above.
        querySql += "  and LAST_UPDATE_TIME >= " + lastUpdateTimeExpr + " "
                 +  "order by LAST_UPDATE_TIME desc ";

        String table = "T_ACCOUNT";

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map = null;

        ResultSet rs = null;
        try {
            rs = DBUtil.query(connection, querySql);

            while (rs.next()) {

                // Passing each row through a JSONObject lets getString turn column values of any
                // type into strings, with SQL NULL staying null.
                JSONObject jsonObject = new JSONObject();
                for (String columnLabel : columnLabels) {
                    jsonObject.put(columnLabel, rs.getObject(columnLabel));
                }

                log.debug("accountV4Password2UserSvcJob.read, accountName={}", jsonObject.getString("ACCOUNT_NAME"));

                map = new HashMap<String, String>();

                map.put("accountName", jsonObject.getString("ACCOUNT_NAME"));
                map.put("password", jsonObject.getString("PASSWORD"));
                map.put("encodedPassword", jsonObject.getString("ENCODED_PASSWORD"));

                log.debug("accountV4Password2UserSvcJob.read, map accountName={}", map.get("accountName"));

                list.add(map);
            }

        } catch (Exception e) {
            // Query and row-read failures are rethrown through RdbmsException.asQueryException,
            // which receives the SQL, the table name and the reader username.
            throw RdbmsException.asQueryException(this.getDatabaseType(), e, querySql, table, readerUsername);

        } finally {
            // The result set and connection are closed on every path; the statement argument is
            // passed as null.
            DBUtil.closeDBResources(rs, null, connection);
        }

        return list;
    }

    private void write(List<Map<String, String>> list) {
        for (Map<String, String> map : list) {

            log.debug("accountV4Password2UserSvcJob.write, accountName={}", map.get("accountName"));
            String accountName = map.get("accountName");
            // A non-empty encodedPassword is preferred; otherwise the plain password is sent, so
            // encodedPassword "" with password "p1" sends "p1", and if both are null, null is
            // sent.
            String password = map.get("encodedPassword"); 
            if (password == null || password.length() == 0) {
                password = map.get("password");
            }

            // The boolean result is ignored, so an update the service does not confirm neither
            // stops the loop nor is retried.
            updatePassword(accountName, password);

            log.debug("accountV4Password2UserSvcJob.write, updatePassword accountName={}", accountName);

        }

    }

    private boolean updatePassword(String accountName, String password) {

        // URL
        String url = writerUserDataServiceServerUrl + "/api/v1/trans/account/" + accountName + "/updatePassword";

        // header
        Map<String, Object> headers = new HashMap<String, Object>();

        // paramters
        Map<String, Object> paramters = new HashMap<String, Object>();

        // requestBody
        JSONObject requestBody = new JSONObject();
        requestBody.put("password", password);

        String entity = requestBody.toJSONString();

        try {
            // 以TRANS用户身份调用，放入X-FORWARD-USER请求头
            String jsonUser = JSONObject.toJSONString(User.TRANS);
            // User.TRANS is serialised to JSON, encoded as UTF-8 and then as URL-safe Base64
            // without padding; if this throws, the request goes out without the header.
            final String headerValue = Base64.encodeBase64URLSafeString(jsonUser.getBytes("UTF-8"));
            headers.put("X-FORWARD-USER", headerValue);
        } catch (Exception e) {
            // do nothing
        }

        JSONObject result = RestUtil.post(url, headers, paramters, entity);

        // Confirmation needs only a non-null response that contains a success key; the key's value
        // is not examined.
        if (result != null && result.containsKey("success")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Accepts only mysql8, oracle and dameng, so unlike the mapping in
     * AccountTriggerTransScheduledJob, kingbase fails here.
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
