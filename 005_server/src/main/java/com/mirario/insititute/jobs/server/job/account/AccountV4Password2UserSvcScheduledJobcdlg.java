/*
 * Finds accounts in T_ACCOUNT that changed during the last hour and pushes each password to the
 * user data service over REST, with no LDAP step. A scheduled run goes handleScheduled → doJob →
 * doJobByPage → read and then write, and write calls updatePassword for each row. A success
 * response sets the row's LAST_UPDATE_TIME to NULL, which keeps it out of later reads.
 * getDatabaseType derives the database dialect from datasource.databaseType; the dialect is used
 * both for connections and for error reporting. The bean exists only when
 * accountV4Password2UserSvcJobForCdlg.enabled is true.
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
import java.sql.PreparedStatement;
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
 * account password变动, 发送user-data-service的job
 */

@Deprecated
@ConditionalOnProperty(name = "accountV4Password2UserSvcJobForCdlg.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class AccountV4Password2UserSvcScheduledJobcdlg implements ScheduledJob {
	
	private static final Logger log = LoggerFactory.getLogger(AccountV4Password2UserSvcScheduledJobcdlg.class);


	/**
	 * Connection settings for T_ACCOUNT. They are used both for reading and for clearing
	 * LAST_UPDATE_TIME after a push.
	 */
	@Value("${accountV4Password2UserSvcJobForCdlg.reader.datasource.jdbcUrl:}")
	private String readerJdbcUrl;

	@Value("${accountV4Password2UserSvcJobForCdlg.reader.datasource.username:}")
	private String readerUsername;

	@Value("${accountV4Password2UserSvcJobForCdlg.reader.datasource.password:}")
	private String readerPassword;

	@Value("${accountTrans2UserSvcJob.reader.pageSize:1000}")
	private int pageSize;

	/**
	 * Base URL of the user data service. It has no default, so the placeholder must resolve or the
	 * bean cannot be created.
	 */
	@Value("${accountV4Password2UserSvcJobForCdlg.writer.user-data-service.server.url}")
	private String writerUserDataServiceServerUrl;

	/**
	 * Selects the dialect for getDatabaseType; it is mysql8 unless configured otherwise.
	 */
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;

	@Override
	@Async
	@Scheduled(fixedDelayString = "${accountV4Password2UserSvcJobForCdlg.scheduled.fixedDelay:5000}",
			initialDelayString = "${accountV4Password2UserSvcJobForCdlg.scheduled.initialDelay:5000}")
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
		
		// Exceptions from read or write are printed and dropped, including the one thrown for an
		// unsupported databaseType. Rows that were not cleared are read again on the next run.
		try {
			List<Map<String, String>> list = read();
			if (list == null) {
				// 读不到数据，和读到0个item是不一样的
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
	
	/**
	 * Same one-hour window as the other account job, but without the NAME column and with a
	 * standard TIMESTAMP literal for the date comparison.
	 */
	private List<Map<String, String>> read() {
		Calendar calNow = Calendar.getInstance(); 
        // One hour before the local clock: a run at 10:30:00 reads rows with LAST_UPDATE_TIME at
        // 09:30:00 or later.
        calNow.add(Calendar.HOUR_OF_DAY, -1);
        String d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calNow.getTime());

		Connection connection = DBUtil.getConnection(getDatabaseType(), readerJdbcUrl, readerUsername, readerPassword);

		final String[] columnLabels = new String[]{"ID", "ACCOUNT_NAME", "PASSWORD", "ENCODED_PASSWORD"};
		String querySql = "select " + StringUtils.join(columnLabels, ",") + " from T_ACCOUNT where LAST_UPDATE_TIME is not null ";
		querySql += "  and LAST_UPDATE_TIME >= TIMESTAMP '" + d + "' ";
		querySql += "order by LAST_UPDATE_TIME desc ";
		String table = "T_ACCOUNT";
		
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> o = null;
		ResultSet rs = null;
		try {
			rs = DBUtil.query(connection, querySql);
			while (rs.next()) {
				JSONObject jsonObject = new JSONObject(); // 注意：必须在循环体内！
				for (String columnLabel : columnLabels) {
					// Values pass through a JSONObject to become strings. A SQL NULL stays null.
					jsonObject.put(columnLabel, rs.getObject(columnLabel));
				}

				log.debug("accountV4Password2UserSvcJob.read, accountName={}", jsonObject.getString("ACCOUNT_NAME"));

                // accountName, password, encodedPassword
                o = new HashMap<String, String>();
				o.put("accountName", jsonObject.getString("ACCOUNT_NAME"));
				o.put("password", jsonObject.getString("PASSWORD"));
				o.put("encodedPassword", jsonObject.getString("ENCODED_PASSWORD"));
				log.debug("accountV4Password2UserSvcJob.read, accountName={}", o.get("accountName"));

                list.add(o);
			}

			// An empty result gives an empty list, never null.
			return list;
		} catch (Exception e) {
			// Failures are rethrown as RdbmsException with the SQL, the table and the user. The
			// finally block still closes the result set and the connection.
			throw RdbmsException.asQueryException(getDatabaseType(), e, querySql, table, readerUsername);
		} finally {
			DBUtil.closeDBResources(rs, null, connection);
		}
	}
	
	private void write(List<Map<String, String>> list) {
		for (Map<String, String> m : list) {
			log.debug("accountV4Password2UserSvcJob.write, accountName={}", m.get("accountName"));
			
			String accountName = m.get("accountName");
			// A non-empty encodedPassword wins; otherwise the plain PASSWORD column is used.
			// ENCODED_PASSWORD null with PASSWORD abc sends abc.
			String password = m.get("encodedPassword");
			if (password == null || password.length() == 0) {
				password = m.get("password");
			}
			
			updatePassword(accountName, password);

			log.info("accountV4Password2UserSvcJob.write, updatePassword accountName={}", accountName);
		}
	}

	// user-data-service RESTful client
	private boolean updatePassword(String accountName, String password) {
		// The account name forms one path segment of the endpoint.
		String url = writerUserDataServiceServerUrl + "/api/v1/trans/account/"+accountName+"/updatePassword";
		
		Map<String, Object> headers = new HashMap<String, Object>();
		Map<String, Object> paramters = new HashMap<String, Object>();

		JSONObject requestBody = new JSONObject();
		requestBody.put("password", password);
		String entity = requestBody.toJSONString();
		
		// X-FORWARD-USER
        try {
        	// The header value is the JSON of User.TRANS in URL-safe Base64 without padding. If
        	// building it fails, the request is sent without the header.
        	String jsonUser = JSONObject.toJSONString(User.TRANS);
            String headerValue = Base64.encodeBase64URLSafeString(jsonUser.getBytes("UTF-8"));
            headers.put("X-FORWARD-USER", headerValue);
        } catch (Exception e) {
        }
		
		JSONObject result = RestUtil.post(url, headers, paramters, entity);
		log.info("result: " + (result != null && result.containsKey("success")));

		// A response counts as accepted only when its "success" value is true.
		if(result != null && result.getBooleanValue("success")){
			
			// NULL fails read's "LAST_UPDATE_TIME is not null" test, so the account is skipped
			// until that column is set again.
			String updateSql = "update T_ACCOUNT set LAST_UPDATE_TIME=NULL where ACCOUNT_NAME=?";
			PreparedStatement ps = null;
			Connection connection = DBUtil.getConnection(getDatabaseType(), readerJdbcUrl, readerUsername, readerPassword);
			try {
				ps = connection.prepareStatement(updateSql);
				ps.setString(1, accountName);
				// If this update throws, it is only printed and true is still returned. The row
				// keeps its timestamp and stays in read's window.
				ps.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBUtil.closeDBResources(null, ps, connection);
			}
			
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Matches the configured string exactly, case included, against mysql8, oracle or dameng. Any
	 * other value, including null, throws a RuntimeException.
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
