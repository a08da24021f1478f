/*
 * Copies account rows from the TMP_US_ACCOUNT_TRANS staging table to the user data service and
 * writes each row's outcome back to that table. On a matching trigger event, doJob reads pages of
 * rows with PROC_STATUS '1', optionally filtered by an identityTypeId taken from the event JSON.
 * It maps each row to an AccountModel, posts rows with TRANS_STATUS '1' or '2', and batch-updates
 * their status columns. triggerJob then runs retryJob, which resets failed rows (PROC_STATUS '3')
 * to '1' and reruns doJob three times. The static isRunning flag makes doJob and retryJob return
 * at once while a run is in progress.
 */
package com.mirario.insititute.jobs.server.job.account;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.common.transmit.user.User;
import com.mirario.insititute.jobs.server.exception.JobsException;
import com.mirario.insititute.jobs.server.job.AbstractEventJob;
import com.mirario.insititute.jobs.server.job.account.trans.AccountTrans;
import com.mirario.insititute.jobs.server.job.account.usersvc.AccountModel;
import com.mirario.insititute.jobs.server.util.DBUtil;
import com.mirario.insititute.jobs.server.util.DBUtilErrorCode;
import com.mirario.insititute.jobs.server.util.DataBaseType;
import com.mirario.insititute.jobs.server.util.RdbmsException;
import com.mirario.insititute.jobs.server.util.RestUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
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
import org.springframework.stereotype.Component;

/**
 * 处理账户的中间表与User-Svc的处理(事件触发)
 */
@ConditionalOnProperty(name = {"accountTrans2UserSvcJob.enabled", }, havingValue = "true", matchIfMissing = false)
@Component
public class AccountTrans2UserSvcEventJob extends AbstractEventJob {
	private static final Logger log = LoggerFactory.getLogger(AccountTrans2UserSvcEventJob.class);

	// Static, so one flag is shared by every instance. Volatile, so a change made on one thread is
	// seen on others. preJob sets it and postJob clears it.
	private volatile static boolean isRunning = false;

	// This placeholder and the next three have no default. Once the job is enabled, the bean
	// cannot be created unless all four properties are set.
	@Value("${accountTrans2UserSvcJob.reader.datasource.jdbcUrl}")
	private String readerJdbcUrl;

	@Value("${accountTrans2UserSvcJob.reader.datasource.username}")
	private String readerUsername;

	@Value("${accountTrans2UserSvcJob.reader.datasource.password}")
	private String readerPassword;


	@Value("${accountTrans2UserSvcJob.writer.user-data-service.server.url}")
	private String writerUserDataServiceServerUrl;

	// Sets both the row limit per read and the stop test. Example: with 1000 and 2,350 pending
	// rows, the reads return 1000, 1000 and 350, and the loop stops after the third.
	@Value("${accountTrans2UserSvcJob.pageSize:1000}")
	private int pageSize;

	@Value("${accountTrans2UserSvcJob.trigger.event.listener:accountTrans2UserSvcJob}")
	private String triggerEventListener; // 触发事件标识


	// Retries of the current trigger; reset once its three retries are spent.
	int retry = 0;

	// getDatabaseType maps this on every use. A value outside the four listed makes that call
	// throw.
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType; // mysql8, oracle, dameng, kingbase


	/**
	 * 处理作业
	 */
	@Override
	public void doJob() {
		log.info("AccountTrans2UserSvcJob.doJob start at {}", System.currentTimeMillis());
		// Returns without reading while another run holds the flag.
		if (isRunning) {
			return;
		}
		String identityTypeId = null;
		if (this.eventData != null) {
			log.debug("AccountTrans2UserSvcJob.doJob.eventData is [{}]", this.eventData);
			JSONObject jsonEventData = JSONObject.parseObject(this.eventData);
			if (jsonEventData != null) {
				// A null or empty identityTypeId leaves the read unfiltered.
				identityTypeId = jsonEventData.getString("identityTypeId");
			}
		}
		preJob(); // 任务开始
		// 分页处理
		int pageIndex = 0;
		// Only a page of exactly pageSize rows continues the loop. A short page, an empty page, or
		// a failed page (-1) ends it.
		while (true) {
			int currentItemCount = doJobByPage(pageIndex, pageSize, identityTypeId);
			pageIndex++;
			if (currentItemCount != pageSize) {
				break;
			} else {
				// Sleep
				try {
					// Waits 500 ms between full pages.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// doJobByPage catches every Exception, so this is reached and isRunning is cleared even
		// when a page fails.
		postJob(); // 任务结束
		log.info("AccountTrans2UserSvcJob.doJob stop at {}", System.currentTimeMillis());
	}

	private void preJob() {
		isRunning = true;
	}

	// Returns the number of rows read and written, or -1 when read or write throws.
	private int doJobByPage(int pageIndex, int pageSize, String identityTypeId) {
		log.info("AccountTrans2UserSvcJob.doJobByPage, pageIndex={}, pageSize={}", pageIndex, pageSize);
		int currentItemCount = -1;
		try {
			List<AccountTrans> list = this.read(pageIndex, pageSize, identityTypeId);
			if (list == null) {
				return currentItemCount;
			}
			currentItemCount = list.size();
			log.info("AccountTrans2UserSvcJob.doJobByPage, currentItemCount={}", currentItemCount);
			// write makes all remote calls first, then one database update for the page. A failure
			// of that update still yields -1 here.
			this.write(list);
		} catch (Exception e) {
			e.printStackTrace();
			currentItemCount = -1;
		}
		return currentItemCount;
	}

	private void postJob() {
		isRunning = false;
	}

	// Runs three rounds. Each round sleeps, resets failed rows to pending, and calls doJob.
	private void retryJob() {
		if (isRunning) {
			return;
		}
		// retry is reset only after the loop, so each trigger gets all three rounds. The waits are
		// retry squared seconds: 1, 4 and 9.
		while (retry < 3) {
			retry++;
			log.debug("retry: {}, after {} second(s)", retry, retry * retry);
			try {
				Thread.sleep((retry * retry) * 1000);
			} catch (Exception e) {
			}
			// 将处理失败的记录重置为待处理
			readerExecuteSql("update TMP_US_ACCOUNT_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null  where TRANS_STATUS in ('1', '2', '3')    and PROC_STATUS='3'    and (ORGANIZATION_ID in (select CODE from TB_B_ORGANIZATION) or ORGANIZATION_ID in (select ID from TB_B_ORGANIZATION))");

			// The reset above touches only failed rows whose ORGANIZATION_ID matches a CODE or ID
			// in TB_B_ORGANIZATION. Rows that fail again go back to PROC_STATUS '3' for the next
			// round.
			doJob();
		}
		retry = 0;
		log.debug("stop retry");
	}

	/**
	 * 触发作业
	 * 
	 * 对处理失败的记录进行重试
	 */
	@Override
	public void triggerJob() {
		retryJob();
	}

	// Runs one statement with autocommit on. An SQLException from execute is only logged at debug
	// level. Failures while preparing the statement or clearing parameters are rethrown as
	// JobsException with WRITE_DATA_ERROR.
	private void readerExecuteSql(String sql) {
		Connection connection = DBUtil.getConnection(this.getDatabaseType(), readerJdbcUrl, readerUsername, readerPassword);
		PreparedStatement preparedStatement = null;
		try {
			connection.setAutoCommit(true);
			preparedStatement = connection.prepareStatement(sql);

			try {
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
	}

	// Builds the select list from columnLabels, so the SQL columns and the JSON keys stay
	// identical. Each row becomes a JSONObject keyed by column label and is then converted to
	// AccountTrans. A failure is rethrown through RdbmsException.asQueryException with the SQL,
	// table and user. The result set, statement and connection are closed in finally.
	private List<AccountTrans> read(int pageIndex, int pageSize, String identityTypeId) {
		Connection connection = DBUtil.getConnection(this.getDatabaseType(), readerJdbcUrl, readerUsername, readerPassword);
		String[] columnLabels = new String[] {
			"TRANS_STATUS",
			"TRANS_TIME",
			"PROC_STATUS",
			"PROC_RESULT",
			"PROC_TIME",
			"ID",
			"UID_",
			"PASSWORD",
			"NAME",
			"NAME_SPELLING",
			"FULL_NAME_SPELLING",
			"CERTIFICATE_TYPE_ID",
			"CERTIFICATE_NUMBER",
			"PHONE_NUMBER",
			"EMAIL",
			"IMAGE_URL",
			"GENDER_ID",
			"NATION_ID",
			"COUNTRY_ID",
			"ADDRESS_ID",
			"ACCOUNT_NAME",
			"ACCOUNT_EXPIRY_DATE",
			"ORGANIZATION_ID",
			"IDENTITY_TYPE_ID",
			"ACTIVATION",
			"STATE",
			"IS_DATA_CENTER",
			"ORIGIN_ACCOUNT_NAME",
			};
		String querySql = "select " + StringUtils.join(columnLabels, ",") +" from TMP_US_ACCOUNT_TRANS where TRANS_STATUS in ('1', '2', '3') " + "  and PROC_STATUS='1' ";

		// The identity type is bound as a parameter, not concatenated into the SQL.
		boolean filterIdentityType = identityTypeId != null && !identityTypeId.isEmpty();
		if (filterIdentityType) {
			querySql += "  and IDENTITY_TYPE_ID=? ";
		}
		// Oracle limits the row count with rownum in the WHERE clause. Dameng and Kingbase get no
		// limit, so one read returns every matching row.
		if (DataBaseType.Oracle.equals(this.getDatabaseType())) {
			querySql += " and rownum<=" + pageSize + " ";
		}
		querySql += "order by CERTIFICATE_NUMBER, ACCOUNT_NAME ";
		// 按分页参数配置
		if (DataBaseType.MySql8.equals(this.getDatabaseType())) {
			// The offset stays 0 on every page. write moves each row it reads out of PROC_STATUS
			// '1', so the next query starts with rows not yet processed.
			querySql += "limit " + 0 + ", " + pageSize;
		}

		String table = "TMP_US_ACCOUNT_TRANS";

		List<AccountTrans> list = new ArrayList<AccountTrans>();

		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		AccountTrans o = null;
		try {
			preparedStatement = connection.prepareStatement(querySql);
			// Sets the fetch size to match the page size.
			preparedStatement.setFetchSize(pageSize);
			if (filterIdentityType) {
				preparedStatement.setString(1, identityTypeId);
			}
			rs = preparedStatement.executeQuery();
			while (rs.next()) {
				JSONObject jsonObject = new JSONObject();
				for (String columnLabel : columnLabels) {
					jsonObject.put(columnLabel, rs.getObject(columnLabel));
				}
				// 日志中不输出密码
				JSONObject logObject = new JSONObject(jsonObject);
				logObject.remove("PASSWORD");
				log.debug("AccountTrans2UserSvcJob.read, jsonObject={}", logObject.toJSONString());
				o = AccountTrans.convertFromJSONObject(jsonObject);
				log.debug("AccountTrans2UserSvcJob.read, AccountTrans={}", o);
				list.add(o);
			}
			return list;
		} catch (Exception e) {
			throw RdbmsException.asQueryException(this.getDatabaseType(), e, querySql, table, readerUsername);
		} finally {
			DBUtil.closeDBResources(rs, preparedStatement, connection);
		}

	}

	// Works in two phases. First it makes the remote calls row by row and records PROC_RESULT '1'
	// or '2' plus the time. Then it writes all rows of the page in one batch inside one
	// transaction.
	private void write(List<AccountTrans> list) {
		for (AccountTrans o : list) {
			AccountModel accountModel = new AccountModel();

			accountModel.setUid(o.getUid());
			// A blank or null uid falls back to the account name.
			if (o.getUid() == null || o.getUid().trim().isEmpty()) {
				accountModel.setUid(o.getAccountName());
			}
			accountModel.setPassWord(o.getPassWord());
			accountModel.setName(o.getName());
			accountModel.setNameSpelling(o.getNameSpelling());
			accountModel.setFullNameSpelling(o.getFullNameSpelling());
			accountModel.setCertificateTypeCode(o.getCertificateTypeId());
			accountModel.setCertificateNumber(o.getCertificateNumber());
			accountModel.setPhoneNumber(o.getPhoneNumber());
			accountModel.setEmail(o.getEmail());
			accountModel.setImageUrl(o.getImageUrl());
			accountModel.setGenderCode(o.getGenderId());
			accountModel.setNationCode(o.getNationId());
			accountModel.setCountryCode(o.getCountryId());
			accountModel.setAddressCode(o.getAddressId());
			accountModel.setAccountName(o.getAccountName());
			// The expiry date is sent as epoch milliseconds and only when it is present.
			if (o.getAccountExpiryDate() != null) {
				accountModel.setAccountExpiryDateMillis(o.getAccountExpiryDate().getTime());
			}
			accountModel.setOrganizationCode(o.getOrganizationId());
			accountModel.setIdentityTypeCode(o.getIdentityTypeId());
			accountModel.setActivation(o.isActivation());
			accountModel.setState(o.getState());
			accountModel.setDataCenter(o.isDataCenter());
			accountModel.setOriginAccountName(o.getOriginAccountName());

			log.debug("AccountTrans2UserSvcJob.write, AccountModel={}", accountModel);

			boolean result = false;
			// Status '1' and '2' rows are posted the same way. Status '3' rows are only logged and
			// count as success, with no remote call.
			if ("1".equals(o.getTransStatus())) {
				result = saveOrUpdate(accountModel);
			} else if ("2".equals(o.getTransStatus())) {
				result = saveOrUpdate(accountModel);
			} else if ("3".equals(o.getTransStatus())) {
				log.warn("AccountTrans2UserSvcJob.write, remove AccountTrans={}", o);
				result = true;
			}
			o.setProcResult(result ? "1" : "2");
			o.setProcTime(Calendar.getInstance().getTime());
			log.debug("AccountTrans2UserSvcJob.write, AccountTrans={}", o);
		}

		Connection connection = DBUtil.getConnection(this.getDatabaseType(), readerJdbcUrl, readerUsername, readerPassword);
		PreparedStatement preparedStatement = null;
		try {
			// Autocommit is off, so the whole batch is committed together or rolled back together.
			connection.setAutoCommit(false);
			preparedStatement =connection.prepareStatement(
					"update TMP_US_ACCOUNT_TRANS set " +
						"TRANS_STATUS=?, " +
						"PROC_STATUS=?, " +
						"PROC_RESULT=?, " +
						"PROC_TIME=? " +
						"where ID=?"
					);
			for (AccountTrans o : list) {
				log.debug("AccountTrans2UserSvcJob.update, AccountTrans={}", o);
				// A success sets TRANS_STATUS to '4' and PROC_STATUS to '2'. A failure keeps
				// TRANS_STATUS and sets PROC_STATUS to '3', which retryJob later resets.
				if ("1".equals(o.getProcResult())) {
					preparedStatement.setString(1, "4");
					preparedStatement.setString(2, "2"); // 成功
				} else {
					preparedStatement.setString(1, o.getTransStatus());
					preparedStatement.setString(2, "3"); // 失败
				}
				preparedStatement.setString(3, o.getProcResult());
				// The first loop sets procTime on every row, so it is never null here.
				preparedStatement.setTimestamp(4, new Timestamp(o.getProcTime().getTime()));
				preparedStatement.setString(5, o.getId());

				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			connection.commit();
		} catch (SQLException e) {
			// After a rollback the rows stay at PROC_STATUS='1', and the page fails so paging
			// ends.
			log.warn("回滚此次写入, 因为:" + e.getMessage());
			try {
				connection.rollback();
             } catch (SQLException e1) {
                   e1.printStackTrace();
             }
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} catch (Exception e) {
			log.warn(e.getMessage());
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			DBUtil.closeDBResources(preparedStatement, connection);
		}
	}

	// POSTs the AccountModel as JSON to the service's /api/v1/trans/account. The X-FORWARD-USER
	// header carries URL-safe Base64 of User.TRANS serialised as JSON. If encoding fails, the
	// request is sent without that header.
	private boolean saveOrUpdate(AccountModel accountModel) {
		String url = writerUserDataServiceServerUrl +"/api/v1/trans/account";
		Map<String, Object> headers = new HashMap<String, Object>();
		Map<String, Object> paramters = new HashMap<String, Object>();
		String entity = JSONObject.toJSONString(accountModel);
		try {
			String jsonUser = JSONObject.toJSONString(User.TRANS);
			String headerValue = Base64.encodeBase64URLSafeString(jsonUser.getBytes("UTF-8"));
			headers.put("X-FORWARD-USER", headerValue);
		} catch (Exception e) {
		}
		JSONObject result = RestUtil.post(url, headers, paramters, entity);
		// Success requires the "success" value to be true.
		if (result != null && result.getBooleanValue("success")) {
			return true;
		}
		return false;
	}

	private boolean remove(String primaryKey) {
		String url = writerUserDataServiceServerUrl +"/api/v1/trans/account/" + primaryKey;
		Map<String, Object> headers = new HashMap<String, Object>();
		Map<String, Object> paramters = new HashMap<String, Object>();
		try {
			String jsonUser = JSONObject.toJSONString(User.TRANS);
			String headerValue = Base64.encodeBase64URLSafeString(jsonUser.getBytes("UTF-8"));
			headers.put("X-FORWARD-USER", headerValue);
		} catch (Exception e) {
		}
		JSONObject result = RestUtil.delete(url, headers, paramters);
		if (result != null && result.containsKey("success")) {
			return true;
		}
		return false;
	}

	// The match is case-sensitive. For example, "Oracle" with a capital O reaches the else branch
	// and throws RuntimeException.
	private DataBaseType getDatabaseType() {
		if ("mysql8".equals(this.databaseType)) {
			return DataBaseType.MySql8;
		} else if ("oracle".equals(this.databaseType)) {
			return DataBaseType.Oracle;
		} else if ("dameng".equals(this.databaseType)) {
			return DataBaseType.Dameng;
		} else if ("kingbase".equals(this.databaseType)) {
			return DataBaseType.Kingbase;
		} else {
			throw new RuntimeException("not support databaseType: " + this.databaseType);
		}
	}


	// AbstractEventJob.handleEvent compares this against the event's trigger name. The default is
	// accountTrans2UserSvcJob.
	@Override
	public String getTriggerEventListener() {
		return this.triggerEventListener;
	}

}
