/*
 * Copies account rows from the staging table TMP_US_ACCOUNT_TRANS into a user data service over
 * HTTP and records each row's outcome back in that table. A run first marks pending rows whose
 * organization exists as ready (PROC_STATUS '1'). It then reads them page by page, posts adds and
 * changes to the service, logs deletes without calling it, and updates every row of the page in
 * one batch. Three further passes then retry rows left at PROC_STATUS '3'. Start, per-record
 * progress, detail and completion events go through the Spring event publisher so the task record
 * can be tracked, and afterPropertiesSet registers the job with the task service.
 */
package com.mirario.insititute.jobs.server.job.account;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.common.transmit.user.User;
import com.mirario.insititute.jobs.server.exception.JobsException;
import com.mirario.insititute.jobs.server.job.AbstractTaskJob;
import com.mirario.insititute.jobs.server.job.account.trans.AccountTrans;
import com.mirario.insititute.jobs.server.job.account.usersvc.AccountModel;
import com.mirario.insititute.jobs.server.task.event.TaskRecordCompleteEvent;
import com.mirario.insititute.jobs.server.task.event.TaskRecordDetailEvent;
import com.mirario.insititute.jobs.server.task.event.TaskRecordProcessEvent;
import com.mirario.insititute.jobs.server.task.event.TaskRecordStartEvent;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.model.TaskModel;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.service.TaskService;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Spring creates the bean only when accountTrans2UserSvcTaskJob.enabled is "true"; if the property
 * is absent, there is no bean.
 */
@ConditionalOnProperty(
	name = "accountTrans2UserSvcTaskJob.enabled",
	havingValue = "true",
	matchIfMissing = false)
@Component
public class AccountTrans2UserSvcTaskJob extends AbstractTaskJob {
	
	private static final Logger log = LoggerFactory.getLogger(AccountTrans2UserSvcTaskJob.class);
	
	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;
	@Autowired
	private TaskService taskService;
	
	/**
	 * Must be exactly mysql8, oracle, dameng or kingbase; any other value makes getDatabaseType
	 * throw on the first database call.
	 */
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;
	/**
	 * Connection settings for the staging database; each database method opens its own connection
	 * with them and closes it before returning.
	 */
	@Value("${accountTrans2UserSvcTaskJob.datasource.jdbcUrl:}")
	private String jdbcUrl;
	@Value("${accountTrans2UserSvcTaskJob.datasource.username:}")
	private String username;
	@Value("${accountTrans2UserSvcTaskJob.datasource.password:}")
	private String password;
	/**
	 * Base address only; saveOrUpdate appends /api/v1/trans/account.
	 */
	@Value("${accountTrans2UserSvcTaskJob.user-data-service.server.url:}")
	private String userDataServiceServerUrl;
	/**
	 * Rows per page; dealTrans also compares each page's row count with it to decide whether
	 * another page may follow.
	 */
	@Value("${accountTrans2UserSvcTaskJob.pageSize:1000}")
	private int pageSize;
	
	/**
	 * Sent as taskJobName in the registered task data and returned by getSupportTaskJobName, so
	 * the two always agree.
	 */
	@Value("${accountTrans2UserSvcTaskJob.supportTaskJobName:accountTrans2UserSvcTaskJob}")
	private String supportTaskJobName;
	
	/**
	 * Passed to TaskModel.createTask as the task's enabled flag; refreshFrequency below is passed
	 * the same way as its schedule.
	 */
	@Value("${accountTrans2UserSvcTaskJob.task.enable:false}")
	private boolean enable;
	@Value("${accountTrans2UserSvcTaskJob.task.refreshFrequency:20minute}")
	private String refreshFrequency;
	
	/**
	 * Counts retry passes; it is a field rather than a local, so it keeps its value until
	 * updateRetryDealTrans resets it to 0.
	 */
	int retry = 0;

	/**
	 * Builds the task data JSON and registers a TaskModel carrying it, with refreshFrequency and
	 * enable, through the task service.
	 */
	public void afterPropertiesSet() throws Exception {
		// 任务数据，JSON，包括
		// 	taskType、taskJobName
		JSONObject taskData = new JSONObject();
		taskData.put("taskType", "jobsServerTaskJob");
		taskData.put("taskJobName", supportTaskJobName);
		
		TaskModel task = TaskModel.createTask("账号数据同步任务", null, refreshFrequency, taskData.toJSONString(), enable, "jobsServerTaskJob", "数据同步任务", "accountTrans2UserSvcTaskJob");
		taskService.registered(task);
	}
	
	@Override
	public void doJob() {
		// taskData is inherited from AbstractTaskJob and must hold these keys before doJob runs; a
		// missing key gives null here.
		String taskRecordId = this.taskData.getString("taskRecordId");
		String taskId = this.taskData.getString("taskId");
		String batchNo = this.taskData.getString("batchNo");
		// Left null, so read adds no IDENTITY_TYPE_ID filter and every ready row is processed.
		String identityTypeId = null; // null 或空时全量处理
		
		log.debug("AccountTrans2UserSvcTaskJob.doJob, {taskRecordId: {}, taskId: {}, batchNo: {}, identityTypeId: {}", taskRecordId, taskId, batchNo, identityTypeId);
		
		try {
			this.sleep(500);
			
			// 正在执行任务
			String dealStatus = "1";
			// The totals are not known before reading, so the start event reports -1 counts with
			// progress 1.
			int totalCount = -1;
			int currentCount = -1;
			int failureCount = -1;
			int progress = 1;
	        this.applicationEventPublisher.publishEvent(
					new TaskRecordStartEvent(taskRecordId, taskId, batchNo, dealStatus, progress, totalCount, currentCount, failureCount));
	        
	       
	        // read and write failures are caught inside dealTrans, so the failure branch is
	        // reached by errors thrown from executeSql or getDatabaseType, such as an unsupported
	        // databaseType.
	        dealAccountTrans(taskRecordId, taskId, batchNo, identityTypeId);
	        
	        this.sleep(500);

	        // 任务成功完成
	        String dealStatusSuccess = "2";
			// Status "2" is published only after the main pass and all retry passes have returned.
			this.applicationEventPublisher.publishEvent(
					new TaskRecordCompleteEvent(taskRecordId, taskId, batchNo, dealStatusSuccess));
		} catch (Exception e) {
			e.printStackTrace();
			
			this.sleep(500);

			// 任务失败完成
	        String exportStatusFailure = "3";
			// Status "3" closes the task record after any exception that escapes dealAccountTrans.
			this.applicationEventPublisher.publishEvent(
					new TaskRecordCompleteEvent(taskRecordId, taskId, batchNo, exportStatusFailure));
		}
	}
	
	@Override
	public void triggerJob() {
		
	}
	
	/**
	 * The order matters: rows must be marked ready before dealTrans reads PROC_STATUS '1', and the
	 * retry step depends on write having set failed rows to PROC_STATUS '3'.
	 */
	private void dealAccountTrans(String taskRecordId, String taskId, String batchNo, String identityTypeId) {
		this.updateDealTrans(batchNo);
		this.dealTrans(taskRecordId, taskId, batchNo, identityTypeId);
		this.updateRetryDealTrans(taskRecordId, taskId, batchNo, identityTypeId);
	}

	/**
	 * Moves rows at PROC_STATUS '0' with TRANS_STATUS 1 to 3 to PROC_STATUS '1' when
	 * ORGANIZATION_ID matches either an ID or a CODE in TB_B_ORGANIZATION; rows with no matching
	 * organization stay at '0' and are skipped this run.
	 */
	private void updateDealTrans(String batchNo) {
		StringBuilder sqlSb = new StringBuilder();

		// 取所有存在组织机构的账号-准备
		sqlSb.append("update TMP_US_ACCOUNT_TRANS")
				.append(" set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null ")
				.append(" where TRANS_STATUS in ('1', '2', '3') ")
				.append("   and PROC_STATUS='0' ")
				.append("   and (ORGANIZATION_ID in (select ID from TB_B_ORGANIZATION)")
				.append(" OR ORGANIZATION_ID in (select CODE from TB_B_ORGANIZATION))")
		;
		
		this.executeSql(sqlSb.toString());
		
		applicationEventPublisher.publishEvent(new TaskRecordDetailEvent(
				batchNo,
				UUID.randomUUID().toString(),
				null,
				String.format("处理数据同步【%s】，源头数据，准备，更新为可处理状态", "账号"),
				new Date()
			));
	}
	
	/**
	 * Each of the three passes resets rows at PROC_STATUS '3' back to '1' and runs dealTrans
	 * again; a row that fails every pass ends at '3'.
	 */
	private void updateRetryDealTrans(String taskRecordId, String taskId, String batchNo, String identityTypeId) {
		StringBuilder sqlSb = new StringBuilder();

		// The wait grows as the square of the attempt: 1 s, then 4 s, then 9 s; retry starts
		// again at 0 for the next task run.
		while(retry<3) {
			retry += 1;
			log.debug("retry: {}, after {} second(s)", retry, retry * retry);
			try {
				Thread.sleep(retry * retry * 1000);
			} catch (Exception e) {
				
			}

			// 取所有存在组织机构的账号-重试
			sqlSb.setLength(0);
			sqlSb.append("update TMP_US_ACCOUNT_TRANS")
				.append(" set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null ")
				.append(" where TRANS_STATUS in ('1', '2', '3') ")
				.append("   and PROC_STATUS='3' ")
				.append("   and (ORGANIZATION_ID in (select CODE from TB_B_ORGANIZATION)")
				.append(" or ORGANIZATION_ID in (select ID from TB_B_ORGANIZATION))")
			;
			
			// Result messages and statement errors are not returned here, so the pass continues
			// even if this update did nothing.
			this.executeSql(sqlSb.toString());
			
			applicationEventPublisher.publishEvent(new TaskRecordDetailEvent(
					batchNo,
					UUID.randomUUID().toString(),
					null,
					String.format("处理数据同步【%s】，源头数据，重试，更新为可处理状态", "账号"),
					new Date()
				));
		
			this.dealTrans(taskRecordId, taskId, batchNo, identityTypeId);
		}
		// Resetting here gives the next run its full three passes.
		retry = 0;
		
		log.debug("stop retry");
	}
	
	/**
	 * Every page reads from offset 0, because rows that are written back leave the PROC_STATUS='1'
	 * selection. An exception on a page is printed and ends the pass.
	 */
	private void dealTrans(String taskRecordId, String taskId, String batchNo, String identityTypeId) {
		// pageIndex is passed to read but is not used there for an offset; it only labels log
		// lines and detail events.
		int pageIndex = 0;
		
		while(true) {
			log.info("AccountTransTaskExecuteEventListener.dealTrans, pageIndex={}, pageSize={}", pageIndex, pageSize);
			
			int currentItemCount = -1;
			
			try {
				List<AccountTrans> list = this.read(pageIndex, pageSize, identityTypeId);
				if(list==null) {
					break;
				}
				applicationEventPublisher.publishEvent(new TaskRecordDetailEvent(
						batchNo,
						UUID.randomUUID().toString(),
						null,
						String.format("处理数据同步【%s】，源头数据 pageIndex=%s，size=%s 处理开始", "账号", pageIndex, list.size()),
						new Date()
					));
				
				// Set only after read succeeds; an empty page gives 0, which differs from pageSize
				// and ends the loop. With pageSize 1000 and 2500 ready rows, pages hold 1000, 1000
				// and 500 rows, and the 500-row page stops the pass.
				currentItemCount = list.size();
				log.info("AccountTransTaskExecuteEventListener.dealTrans, currentItemCount={}", list.size());
				
				this.write(list, taskRecordId, taskId, batchNo);
				
				applicationEventPublisher.publishEvent(new TaskRecordDetailEvent(
						batchNo,
						UUID.randomUUID().toString(),
						null,
						String.format("处理数据同步【%s】，源头数据 pageIndex=%s，size=%s 处理完成", "账号", pageIndex, list.size()),
						new Date()
					));
			}catch(Exception e) {
				e.printStackTrace();
				// -1 can never equal a positive pageSize, so a page that throws ends the pass.
				currentItemCount = -1;
			}
			pageIndex++;
			// A full page means another page may follow; a short or failed page ends the pass.
			if(currentItemCount!=this.pageSize) {
				break;
			}
			this.sleep(500);
		}
	}
	
	/**
	 * Auto-commit makes each update take effect at once. A SQLException from execute is only
	 * logged at debug level, while any other exception becomes a JobsException with
	 * WRITE_DATA_ERROR; the statement and connection are closed in every case.
	 */
	private void executeSql(String sql) {
		Connection connection = DBUtil.getConnection(this.getDatabaseType(), this.jdbcUrl, this.username, this.password);
		PreparedStatement preparedStatement = null;
		
		try {
			connection.setAutoCommit(true);
			
			preparedStatement = connection.prepareStatement(sql);
			
			try {
				preparedStatement.execute();
			}catch(SQLException e) {
				log.debug(e.toString());
			}finally {
				preparedStatement.clearParameters();
			}
		}catch(Exception e) {
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		}finally {
			DBUtil.closeDBResources(preparedStatement, connection);
		}
	}
	
	/**
	 * The match is exact and case-sensitive, so "MySQL8" or "Oracle" throws.
	 */
	private DataBaseType getDatabaseType() {
		if("mysql8".equals(this.databaseType)){
			return DataBaseType.MySql8;
		}
		
		if("oracle".equals(this.databaseType)) {
			return DataBaseType.Oracle;
		}
		
		if("dameng".equals(this.databaseType)) {
			return DataBaseType.Dameng;
		}
		
		if("kingbase".equals(this.databaseType)) {
			return DataBaseType.Kingbase;
		}
		
		throw new RuntimeException("not support databaseType: " + this.databaseType);
	}
	
	/**
	 * Returns at most one page of rows still at PROC_STATUS '1', as AccountTrans objects. The SQL
	 * carries a row limit only for Oracle and MySql8; for Dameng and Kingbase the statement itself
	 * has none.
	 */
	private List<AccountTrans> read(int pageIndex, int pageSize, String identityTypeId) {
		Connection connection = DBUtil.getConnection(this.getDatabaseType(), this.jdbcUrl, this.username, this.password);
		
		String[] columns = new String[] {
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
		// The same column array builds the select list and is used below to copy each row into a
		// JSONObject keyed by column name, which AccountTrans.convertFromJSONObject converts.
		String sql = "select " + StringUtils.join(columns, ",") + " from TMP_US_ACCOUNT_TRANS where TRANS_STATUS in ('1', '2', '3')   and PROC_STATUS='1' ";
		
		if(identityTypeId!=null && !identityTypeId.isEmpty()) {
			sql += "  and IDENTITY_TYPE_ID='" + identityTypeId + "' ";
		}
		
		// Oracle's rownum belongs in the where clause, so it is added before ORDER BY, while
		// MySQL's LIMIT must follow ORDER BY.
		if (DataBaseType.Oracle.equals(this.getDatabaseType())) {
			sql += " and rownum<=" + pageSize + " ";
		}
		
		sql += "order by CERTIFICATE_NUMBER, ACCOUNT_NAME ";
		
		if (DataBaseType.MySql8.equals(this.getDatabaseType())) {
			sql += "limit 0, " + this.pageSize;
		}
		
		
		String table = "TMP_US_ACCOUNT_TRANS";
		
		List<AccountTrans> list = new ArrayList<>();
		
		AccountTrans o = null;
		ResultSet rs = null;
		try {
			rs = DBUtil.query(connection, sql, this.pageSize);
			while(rs.next()) {
				JSONObject jsonObject = new JSONObject();
				for(String column: columns) {
					jsonObject.put(column, rs.getObject(column));
				}
				
				log.debug("AccountTransTaskExecuteEventListener.read, jsonObject={}", jsonObject.toJSONString());
				
				o = AccountTrans.convertFromJSONObject(jsonObject);
				
				log.debug("AccountTransTaskExecuteEventListener.read, AccountTrans={}", o);
				
				list.add(o);
			}
		} catch (Exception e) {
			// Any read failure is wrapped with the SQL, table and user name, and the connection is
			// still closed in finally.
			throw RdbmsException.asQueryException(this.getDatabaseType(), e, sql, table, this.username);
		} finally {
			DBUtil.closeDBResources(rs, null, connection);
		}
		
		return list;
	}

	/**
	 * Works in two phases: for each row it calls the service and publishes a progress event, then
	 * it writes every row's new status in one transaction.
	 */
	private void write(List<AccountTrans> list, String taskRecordId, String taskId, String batchNo) {

		for(int i=0;i<list.size();i++) {
			String contentString = null;
			String contentDetail = null;
			String bizDataType = "AccountTrans";
			String bizDataPk = null;
			String bizDataProcess = "insert";
			
			AccountTrans o = list.get(i);
			
			AccountModel accountModel = new AccountModel();
			
			accountModel.setUid(o.getUid());
			// A null or blank UID_ falls back to ACCOUNT_NAME, so the service always receives the
			// account name or a uid.
			if(o.getUid()==null||o.getUid().trim().isEmpty()) {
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
			// The expiry date is sent as epoch milliseconds only when present; otherwise the field
			// is left unset.
			if(o.getAccountExpiryDate()!=null) {
				accountModel.setAccountExpiryDateMillis(o.getAccountExpiryDate().getTime());
			}
			accountModel.setOrganizationCode(o.getOrganizationId());
			accountModel.setIdentityTypeCode(o.getIdentityTypeId());
			accountModel.setActivation(o.isActivation());
			accountModel.setState(o.getState());
			accountModel.setDataCenter(o.isDataCenter());
			accountModel.setOriginAccountName(o.getOriginAccountName());
			
			log.debug("AccountTransTaskExecuteEventListener.write, AccountModel={}", accountModel);
			
			boolean result = false;
			// TRANS_STATUS '1' (add) and '2' (change) both go to the same saveOrUpdate endpoint
			// and differ only in the recorded operation type and process name.
			if("1".equals(o.getTransStatus())) {
				// 新增
				result = this.saveOrUpdate(accountModel);
				
				Map<String, String> content = new HashMap<>();
				content.put("accountName", o.getAccountName());
				content.put("operationType", "0"); // 0: 新增；1: 删除，2: 修改
				
				contentString = JSONObject.toJSONString(content);
				
				contentDetail = String.format("数据同步【%s】，新增账号【%s】、姓名【%s】", "账号", o.getAccountName(), o.getName());
				
				bizDataPk = o.getAccountName();
				bizDataProcess = "insert";
			} else if ("2".equals(o.getTransStatus())) {
				// 修改
				result = this.saveOrUpdate(accountModel);
				
				Map<String, String> content = new HashMap<>();
				content.put("accountName", o.getAccountName());
				content.put("operationType", "2"); // 0: 新增；1: 删除，2: 修改
				
				contentString = JSONObject.toJSONString(content);
				
				contentDetail = String.format("数据同步【%s】，修改账号【%s】、姓名【%s】", "账号", o.getAccountName(), o.getName());
				
				bizDataPk = o.getAccountName();
				bizDataProcess = "update";
			} else if ("3".equals(o.getTransStatus())) {
				// TB_B_USER不执行删除！
				// 删除
				log.warn("AccountTransTaskExecuteEventListener.write, remove AccountTrans={}", o);
				
				// Deletes never call the service and always count as success, so these rows end
				// with TRANS_STATUS '4' and PROC_STATUS '2' like successful adds.
				result = true;
				
				Map<String, String> content = new HashMap<>();
				content.put("accountName", o.getAccountName());
				content.put("operationType", "1"); // 0: 新增；1: 删除，2: 修改
				
				contentString = JSONObject.toJSONString(content);
				
				contentDetail = String.format("数据同步【%s】，删除账号【%s】、姓名【%s】", "账号", o.getAccountName(), o.getName());
				
				bizDataPk = o.getAccountName();
				bizDataProcess = "delete";
			}
			
			// PROC_RESULT '1' means success and '2' failure; the batch update below branches on
			// this value.
			o.setProcResult(result?"1":"2");
			o.setProcTime(Calendar.getInstance().getTime());
			
			log.debug("AccountTransTaskExecuteEventListener.write, AccountTrans={}", o);

			
			String dealStatus = "1";
			int totalCount = list.size();
			int currentCount = i + 1;
			int failureCount = 0;
			if(!result) {
				failureCount++;
			}
			// Integer truncation: record 3 of 8 gives 3 / 8 * 100 = 37.5, reported as 37, and the
			// last record always gives 100.
			int progress = (int)(currentCount * 1.0d / totalCount * 100);
			
			// The event carries result "1" or "0" and uses the account name as the business key,
			// with insert, update or delete as the process.
			this.applicationEventPublisher.publishEvent(
					new TaskRecordProcessEvent(taskRecordId, taskId, batchNo, dealStatus, progress, totalCount, currentCount, failureCount,
							UUID.randomUUID().toString(),
							contentString,
							contentDetail,
							new Date(),
							(result?"1":"0"),
							bizDataType,
							bizDataPk,
							bizDataProcess
					));
			
			
		}
		
		// One connection and one batch cover the whole page, so the status rows are written only
		// after every service call for the page has finished.
		Connection connection = DBUtil.getConnection(this.getDatabaseType(), this.jdbcUrl, this.username, this.password);
		PreparedStatement preparedStatement = null;
		try {
			connection.setAutoCommit(false);
			
			preparedStatement = connection.prepareStatement("update TMP_US_ACCOUNT_TRANS set TRANS_STATUS=?, PROC_STATUS=?, PROC_RESULT=?, PROC_TIME=? where ID=?");
			
			for(AccountTrans o : list) {
				log.debug("AccountTransTaskExecuteEventListener.update, AccountTrans={}", o);
				
				// Success moves the row to TRANS_STATUS '4' and PROC_STATUS '2'; failure keeps
				// TRANS_STATUS and sets PROC_STATUS '3', which updateRetryDealTrans selects.
				if("1".equals(o.getProcResult())) {
					preparedStatement.setString(1, "4");
					preparedStatement.setString(2, "2");
				} else {
					preparedStatement.setString(1, o.getTransStatus());
					preparedStatement.setString(2, "3");
				}
				
				preparedStatement.setString(3, o.getProcResult());
				// procTime is set for every row in the loop above, so getTime is never called on
				// null here.
				preparedStatement.setTimestamp(4, new Timestamp(o.getProcTime().getTime()));
				preparedStatement.setString(5, o.getId());
				
				preparedStatement.addBatch();
			}
			
			// On a SQLException the whole batch is rolled back, so no row of the page gets a new
			// status and all stay at PROC_STATUS '1'.
			preparedStatement.executeBatch();
			connection.commit();
		}catch(SQLException e) {
			log.warn("回滚此次写入, 因为:" + e.getMessage());
			try {
				connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		}catch(Exception e) {
			log.warn(e.getMessage());
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			DBUtil.closeDBResources(preparedStatement, connection);
		}
	}
	
	/**
	 * The call counts as a success only when the response is not null and its "success" value is
	 * true.
	 */
	private boolean saveOrUpdate(AccountModel accountModel) {
		// The query parameter map stays empty; the account travels only as the JSON entity.
		String url = userDataServiceServerUrl + "/api/v1/trans/account";
		
		Map<String, Object> headers = new HashMap<>();
		Map<String, Object> paramters = new HashMap<>();
		
		String entity = JSONObject.toJSONString(accountModel);
		
		try {
			// The X-FORWARD-USER header is the URL-safe Base64 of User.TRANS as JSON; if encoding
			// throws, the header is omitted and the request is still sent.
			String jsonUser = JSONObject.toJSONString(User.TRANS);
			
			String headerValue = Base64.encodeBase64URLSafeString(jsonUser.getBytes("UTF-8"));
			headers.put("X-FORWARD-USER", headerValue);
		}catch(Exception e) {
			
		}
		
		JSONObject result = RestUtil.post(url, headers, paramters, entity);
		if(result!=null && result.getBooleanValue("success")) {
			return true;
		}
		return false;
	}
	
    /**
     * An interrupt is printed and swallowed, so the job keeps going, and Thread.sleep has already
     * cleared the thread's interrupt flag.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the same configured name that afterPropertiesSet puts in the registered task data.
     */
    @Override
    public String getSupportTaskJobName() {
    	return this.supportTaskJobName;
    }

}
