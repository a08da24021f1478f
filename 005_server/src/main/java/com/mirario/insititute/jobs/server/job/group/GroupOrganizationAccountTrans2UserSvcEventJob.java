/*
 * Pushes pending rows from the TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS staging table to a user data
 * service over HTTP, then records each outcome back in the table. doJob reads up to pageSize rows
 * with TRANS_STATUS '1'–'3' and PROC_STATUS '1'. It posts each row to a saveOrUpdate or remove
 * endpoint, then batch-updates every row's status in one transaction. Since updated rows leave the
 * query's filter, it keeps rereading the first page while full pages come back. triggerJob starts
 * retryJob, which puts failed rows (PROC_STATUS '3') back to '1' and reruns doJob; its attempt
 * counter is an instance field kept between calls.
 */
package com.mirario.insititute.jobs.server.job.group;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.common.transmit.user.User;
import com.mirario.insititute.jobs.server.exception.JobsException;
import com.mirario.insititute.jobs.server.job.AbstractEventJob;
import com.mirario.insititute.jobs.server.job.group.trans.GroupOrganizationAccountTrans;
import com.mirario.insititute.jobs.server.job.group.usersvc.GroupOrganizationAccountModel;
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
 * The bean is only created when the property is exactly "true"; if the property is absent, the job
 * does not exist.
 */
@ConditionalOnProperty(value = { "groupOrganizationAccountTrans2UserSvcJob.enabled" }, havingValue = "true", matchIfMissing = false)
@Component
public class GroupOrganizationAccountTrans2UserSvcEventJob extends AbstractEventJob {
	private static final Logger log = LoggerFactory.getLogger(GroupOrganizationAccountTrans2UserSvcEventJob.class);

	@Value("${groupOrganizationAccountTrans2UserSvcJob.reader.datasource.jdbcUrl}")
	private String readerJdbcUrl;
	@Value("${groupOrganizationAccountTrans2UserSvcJob.reader.datasource.username}")
	private String readerUsername;
	@Value("${groupOrganizationAccountTrans2UserSvcJob.reader.datasource.password}")
	private String readerPassword;
	
	@Value("${groupOrganizationAccountTrans2UserSvcJob.writer.user-data-service.server.url}")
	private String writerUserDataServiceServerUrl;

	// Default 1000; it caps each read and is also the page-full test that decides whether
	// doJobByPage reads again.
	@Value("${groupOrganizationAccountTrans2UserSvcJob.pageSize:1000}")
	private int pageSize;

	@Value("${groupOrganizationAccountTrans2UserSvcJob.trigger.event.listener:groupOrganizationAccountTrans2UserSvcJob}")
	private String triggerEventListener;

	// Counts attempts within the current retry run; retryJob resets it to 0 only after it passes
	// 3.
	int retry = 0;
	
	// Mapped by getDatabaseType, which also picks the SQL paging syntax in read.
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;

	@Override
	public void doJob() {
		log.info("doJob start at {}", System.currentTimeMillis());
		
		preJob();
		
		// Page index 0 is enough, because rows already handled no longer match the read query.
		doJobByPage(0, pageSize);
		
		postJob();
		
		log.info("doJob stop at {}", System.currentTimeMillis());
	}

	@Override
	public void triggerJob() {
		// 用于执行失败的重试
		retryJob();
	}
	
	private void preJob() {
		// 预置操作
	}
	
	// Recurses after a 500 ms pause while a read returns exactly pageSize rows. With pageSize 1000
	// and 2500 pending rows, it reads 1000, 1000 and 500, then stops. An empty read gives a count
	// of 0 and also stops.
	private void doJobByPage(int pageIndex, int pageSize) {
		
		log.info("GroupOrganizationAccountTrans2UserSvcJob.doJobByPage, pageIndex={}, pageSize={}", pageIndex, pageSize);
		
		int currentItemCount = -1;
		
		try {
			List<GroupOrganizationAccountTrans> list = this.read(pageIndex, pageSize);
			if (list == null) {
				//没有需要同步的数据
				return;
			}
			currentItemCount = list.size();
			
			log.info("GroupOrganizationAccountTrans2UserSvcJob.doJobByPage, currentItemCount={}", currentItemCount);
			
			this.write(list);
			
		} catch (Exception e) {
			// A failed read or write stops the paging; the exception is printed, not rethrown, so
			// doJob still reaches postJob.
			currentItemCount = -1;
			e.printStackTrace();
		}
		
		// 已处理的记录不再满足查询条件，因此始终读取第一页
		 if (currentItemCount == pageSize) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			 doJobByPage(pageIndex, pageSize);
		 }
	}
	
	private void postJob() {
		// 结束后的后续工作
	}

	// Retries up to 3 times, with waits of 1, 4 and 9 seconds (retry squared); the count starts
	// again for the next trigger.
	private void retryJob() {
		// One trigger always runs the reset and doJob three times, whether or not any failed rows
		// remain; the fourth call only resets the counter.
		retry += 1;
		if (retry <= 3) {
			log.debug("retry: {}, after {} second(s)", retry, retry*retry);
			try {
				// Any exception, including interruption, is ignored, so the wait may end early and
				// the retry still goes on.
				Thread.sleep(retry*retry*1000);
			} catch (Exception e) {
			}
			
			//1、重试trans job
			// 把 PROC_STATUS=3 的还原为PROC_STATUS=1
			// 更新时，同时也要设置 PROC_RESULT=0,PROC_TIME=null
			executeSql("update TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null where TRANS_STATUS in ('1', '2', '3')   and PROC_STATUS='3'");
			//2、执行一次 doJob()，重新操作
			doJob();
			//3、递归调用 retryJob()
			retryJob();
		} else {
			retry = 0;
			log.debug("stop retry");
		}
	}
	
	// Runs one statement in autocommit on the reader datasource. An SQLException from execute is
	// only logged at debug level, so a failed reset does not stop the retry; failures outside
	// execute are wrapped in a JobsException.
	private void executeSql(String sql) {
		Connection connection = DBUtil.getConnection(getDatabaseType(), readerJdbcUrl, readerUsername, readerPassword);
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
	
	/** 限定条件:
	 * 	TRANS_STATUS in ('1', '2', '3')
	 * 	PROC_STATUS='1'
	 * 
	 * @param pageIndex
	 * @param pageSize
	 * @return
	 */
	private List<GroupOrganizationAccountTrans> read(int pageIndex, int pageSize) {
		
		Connection connection = DBUtil.getConnection(getDatabaseType(), readerJdbcUrl, readerUsername, readerPassword);
		String[] columnLabels = {
				"TRANS_STATUS", "TRANS_TIME", "PROC_STATUS", "PROC_RESULT", "PROC_TIME",
				"ID", "DELETED", 
				"JSLX", "GROUP_CODE", "ORGANIZATION_CODE", "ACCOUNT_NAME" };
		
		
		// Only rows ready for processing are selected; write moves each row out of this filter by
		// setting PROC_STATUS to '2' or '3'.
		String querySql = "select " + StringUtils.join(columnLabels, ",") + " from TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS where TRANS_STATUS in ('1', '2', '3')   and PROC_STATUS='1' ";
		// On Oracle, rownum is applied before the order by, so the page is the first pageSize
		// matches, sorted afterwards. MySQL uses limit after sorting; for Dameng and Kingbase the
		// SQL itself sets no row cap.
		if (DataBaseType.Oracle.equals(this.getDatabaseType())) {
			querySql += " and rownum<=" + pageSize + " ";
		}
		// TRANS_STATUS desc puts '3' (remove) rows ahead of '2' and '1', and deleted rows come
		// first within each status.
		querySql += "order by TRANS_STATUS desc, DELETED desc, JSLX, GROUP_CODE, ORGANIZATION_CODE, ACCOUNT_NAME ";
		if (DataBaseType.MySql8.equals(this.getDatabaseType())) {
			querySql += "limit 0, " + pageSize;
		}
		
		String table = "TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS";
		
		List<GroupOrganizationAccountTrans> list = new ArrayList<>();
		GroupOrganizationAccountTrans o = null;
		
		ResultSet rs = null;
		
		try {
			// Each row is copied column by column into a JSONObject, which is then converted to
			// the transfer type.
			rs = DBUtil.query(connection, querySql, pageSize);
			while (rs.next()) {
				JSONObject jsonObject = new JSONObject();
				for (String columnLabel : columnLabels) {
					jsonObject.put(columnLabel, rs.getObject(columnLabel));
				}
				log.debug("GroupOrganizationAccountTrans2UserSvcJob.read, jsonObject={}", jsonObject.toJSONString());
				o = GroupOrganizationAccountTrans.convertFromJSONObject(jsonObject);
				
				log.debug("GroupOrganizationAccountTrans2UserSvcJob.read, GroupOrganizationAccountTrans={}", o);
				list.add(o);
			}
			
			return list;
			
		} catch (Exception e) {
			// Any failure, including one during conversion, is rethrown with the SQL, table and
			// user name attached.
			throw RdbmsException.asQueryException(this.getDatabaseType(), e, querySql, table, readerUsername);
		} finally {
			DBUtil.closeDBResources(rs, null, connection);
		}
	}
	
	// Works in two phases: one HTTP call per row, then one batched status update for the whole
	// list. A failed batch does not undo HTTP calls that already succeeded.
	private void write(List<GroupOrganizationAccountTrans> list) {
		
		for (GroupOrganizationAccountTrans trans : list) {
			GroupOrganizationAccountModel model = new GroupOrganizationAccountModel();
			model.setId(trans.getId());
			model.setGroupCode(trans.getGroupCode());
			model.setOrganizationCode(trans.getOrganizationCode());
			model.setAccountName(trans.getAccountName());
			
			boolean result = false;
			// The deleted flag wins over TRANS_STATUS: a row with TRANS_STATUS '1' and DELETED
			// true is removed. Any TRANS_STATUS outside '1'–'3' leaves result false, so the row is
			// recorded as failed.
			if (trans.getDeleted() != null && trans.getDeleted()) {
				// 先判断是否已逻辑删除
				result = this.remove(model);
			} else if ("1".equals(trans.getTransStatus())) {
				// 再检查状态
				result = this.saveOrUpdate(model);
				
			} else if ("2".equals(trans.getTransStatus())) {
				result = this.saveOrUpdate(model);
				
			} else if ("3".equals(trans.getTransStatus())) {
				result = this.remove(model);
			}
			// "1" means the call succeeded and "2" means it failed; the update loop below branches
			// on this value.
			trans.setProcResult(result?"1":"2");
			trans.setProcTime(Calendar.getInstance().getTime());	//注意：这里设置的是java.util.Date
			
			log.debug("GroupOrganizationAccountTrans2UserSvcJob.write, AccountTrans={}", trans);
		}
		
		// The status is written back through the same reader credentials used for the read.
		Connection connection = DBUtil.getConnection(getDatabaseType(), readerJdbcUrl, readerUsername, readerPassword);
		PreparedStatement preparedStatement = null;
		
		try {
			
			// With autocommit off, the batch is committed or rolled back as a whole.
			connection.setAutoCommit(false);
			
			preparedStatement = connection.prepareStatement("update TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS set TRANS_STATUS=?, PROC_STATUS=?, PROC_RESULT=?, PROC_TIME=? where ID=?");
			
			for (GroupOrganizationAccountTrans o : list) {
				log.debug("GroupOrganizationAccountTrans2UserSvcJob.update, GroupOrganizationAccountTrans={}", o);
				// Success moves the row to TRANS_STATUS '4' and PROC_STATUS '2'. Failure keeps its
				// TRANS_STATUS and sets PROC_STATUS '3', the state retryJob resets.
				if ("1".equals(o.getProcResult())) {
					//执行成功
					preparedStatement.setString(1, "4");
					preparedStatement.setString(2, "2");
				} else {
					//执行失败
					preparedStatement.setString(1, o.getTransStatus());
					preparedStatement.setString(2, "3");
				}
				preparedStatement.setString(3, o.getProcResult());
				preparedStatement.setTimestamp(4, new Timestamp(o.getProcTime().getTime()));
				preparedStatement.setString(5, o.getId());
				
				// 添加到 Batch
				preparedStatement.addBatch();
				
			}
			
			preparedStatement.executeBatch();
			connection.commit();
		} catch (SQLException e) {
			// After a rollback the rows keep PROC_STATUS '1' and are read again on the next run;
			// the rethrown exception ends the current paging in doJobByPage.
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
	
	// Posts the model as a JSON body. The X-FORWARD-USER header carries User.TRANS as JSON encoded
	// in URL-safe Base64 without padding; if encoding fails, the request is sent without the
	// header.
	private boolean saveOrUpdate(GroupOrganizationAccountModel groupOrganizationAccountModel) {
		String url = writerUserDataServiceServerUrl + "/api/v1/trans/post/goa/saveOrUpdate";
		Map<String, Object> headers = new HashMap<>();
		Map<String, Object> paramters = new HashMap<>();
		
		String entity = JSONObject.toJSONString(groupOrganizationAccountModel);
		
		try {
			String jsonUser = JSONObject.toJSONString(User.TRANS);
			String headerValue = Base64.encodeBase64URLSafeString(jsonUser.getBytes("UTF-8"));
			headers.put("X-FORWARD-USER", headerValue);
			
		} catch (Exception e) {
		}

		JSONObject result = RestUtil.post(url, headers, paramters, entity);
		
		// Only a response whose "success" value is true counts as written. A null response
		// counts as a failure.
		if (result != null && result.getBooleanValue("success")) {
			// 代表数据写入ok
			return true;
		}
		
		return false;
	}
	
	// Same request shape as saveOrUpdate. A response whose message is "Organization not exist"
	// also counts as success, so removing an already-absent record is not retried.
	private boolean remove(GroupOrganizationAccountModel groupOrganizationAccountModel) {
		String url = writerUserDataServiceServerUrl + "/api/v1/trans/post/goa/remove";
		Map<String, Object> headers = new HashMap<>();
		Map<String, Object> paramters = new HashMap<>();
		
		String entity = JSONObject.toJSONString(groupOrganizationAccountModel);
		
		try {
			String jsonUser = JSONObject.toJSONString(User.TRANS);
			String headerValue = Base64.encodeBase64URLSafeString(jsonUser.getBytes("UTF-8"));
			headers.put("X-FORWARD-USER", headerValue);
			
		} catch (Exception e) {
		}

		JSONObject result = RestUtil.post(url, headers, paramters, entity);
		
		if (result != null && result.getBooleanValue("success")) {
			// 代表数据写入ok
			return true;
			
		} else if (result != null && result.containsKey("message")) {
			if ("Organization not exist".equals(result.getString("message"))) {
				// 代表数据写入ok
				return true;
			}
		}
		
		return false;
	}
	
	// The match is case-sensitive; an unknown value throws on the first database access, not at
	// startup.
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

	// The default name is the same as the default trigger event published by the scheduled trigger
	// job.
	@Override
	public String getTriggerEventListener() {
		return this.triggerEventListener;
	}
	
}
