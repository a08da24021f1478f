/*
 * Runs one organization sync task. Rows in TMP_US_ORGANIZATION_TRANS are marked ready, read in
 * pages, sent one by one to the user data service over REST, and each outcome is written back to
 * the same table. doJob wraps the work in start and complete events. dealOrganizationTrans runs
 * the steps in a fixed order: ready-marking, the page loop, then a retry pass. dealTrans
 * alternates read and write until a page comes back short, and per-row progress and detail go out
 * as application events keyed by taskRecordId, taskId and batchNo. Each database step opens its
 * own connection from the configured jdbcUrl and credentials.
 */
package com.mirario.insititute.jobs.server.job.organization;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.common.transmit.user.User;
import com.mirario.insititute.jobs.server.exception.JobsException;
import com.mirario.insititute.jobs.server.job.AbstractTaskJob;
import com.mirario.insititute.jobs.server.job.organization.trans.OrganizationTrans;
import com.mirario.insititute.jobs.server.job.organization.usersvc.OrganizationModel;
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
 * The bean is only created when organizationTrans2UserSvcTaskJob.enabled is exactly "true"; if the
 * property is missing, the bean is left out.
 */
@ConditionalOnProperty(name = "organizationTrans2UserSvcTaskJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class OrganizationTrans2UserSvcTaskJob extends AbstractTaskJob {

	private static final Logger log = LoggerFactory.getLogger(OrganizationTrans2UserSvcTaskJob.class);
	
	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;

	@Autowired
	private TaskService taskService;

	/**
	 * Read by getDatabaseType each time a connection is opened; only mysql8, oracle, dameng and
	 * kingbase are accepted.
	 */
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;

	/**
	 * The three datasource properties default to empty strings and feed every DBUtil.getConnection
	 * call in this class.
	 */
	@Value("${organizationTrans2UserSvcTaskJob.datasource.jdbcUrl:}")
	private String jdbcUrl;
	@Value("${organizationTrans2UserSvcTaskJob.datasource.username:}")
	private String username;
	@Value("${organizationTrans2UserSvcTaskJob.datasource.password:}")
	private String password;

	/**
	 * Base URL to which saveOrUpdate and remove append their /api/v1/trans/organization paths.
	 */
	@Value("${organizationTrans2UserSvcTaskJob.user-data-service.server.url:}")
	private String userDataServiceServerUrl;

	/**
	 * Row limit for each read; a page of exactly this many rows makes dealTrans fetch another
	 * page.
	 */
	@Value("${organizationTrans2UserSvcTaskJob.pageSize:1000}")
	private int pageSize;

	/**
	 * Returned by getSupportTaskJobName and stored as taskJobName in the content of the registered
	 * task.
	 */
	@Value("${organizationTrans2UserSvcTaskJob.supportTaskJobName:organizationTrans2UserSvcTaskJob}")
	private String supportTaskJobName;
	/**
	 * enable and refreshFrequency are passed unchanged into the registered TaskModel.
	 */
	@Value("${organizationTrans2UserSvcTaskJob.task.enable:false}")
	private boolean enable;
	@Value("${organizationTrans2UserSvcTaskJob.task.refreshFrequency:20minute}")
	private String refreshFrequency;

	/**
	 * Builds a task definition whose JSON content is {taskType: jobsServerTaskJob, taskJobName:
	 * supportTaskJobName}, together with the refresh frequency and enable flag, and hands it to
	 * TaskService.registered.
	 */
	public void afterPropertiesSet() throws Exception {
		final JSONObject content = new JSONObject();
		content.put("taskType", "jobsServerTaskJob");
		content.put("taskJobName", supportTaskJobName);
		TaskModel model = TaskModel.createTask("组织机构数据同步任务", null,
				refreshFrequency, content.toJSONString(), enable,
				"jobsServerTaskJob", "数据同步任务", "organizationTrans2UserSvcTaskJob");
		taskService.registered(model);
	}

	@Override
	public String getSupportTaskJobName() {
		return supportTaskJobName;
	}

	/**
	 * Has no body, so nothing is triggered after this job.
	 */
	@Override
	public void triggerJob() {
		// do nothing
	}

	@Override
	public void doJob() {
		// taskData must carry these three keys; they tag every event this run publishes.
		String taskRecordId = taskData.getString("taskRecordId");
		String taskId = taskData.getString("taskId");
		String batchNo = taskData.getString("batchNo");
		
		log.debug("OrganizationTrans2UserSvcTaskJob.doJob, {taskRecordId: {}, taskId: {}, batchNo: {}", taskRecordId, taskId, batchNo);
		
		try {
			sleep(500);
			{
				// Start event: status "1", progress 1, and counts of -1 because the row total is
				// not known yet.
				String dealStatus = "1";
				int totalCount = -1;
				int currentCount = -1;
				int failureCount = -1;
				int progress = 1;
				applicationEventPublisher
						.publishEvent(new TaskRecordStartEvent(taskRecordId, taskId, batchNo, dealStatus, progress,
								totalCount, currentCount, failureCount));
			}
			// Any exception from this call, such as a wrapped SQL failure, is caught below and
			// completes the record with status "3".
			dealOrganizationTrans(taskRecordId, taskId, batchNo);
			sleep(500);
			{
				// Status "2" only means no exception escaped; rows that failed remotely still end
				// here.
				String dealStatus = "2";
				applicationEventPublisher.publishEvent(new TaskRecordCompleteEvent(taskRecordId, taskId, batchNo, dealStatus));
			}
		} catch (Exception e) {
			e.printStackTrace();
			sleep(500);
			{
				String dealStatus = "3";
				applicationEventPublisher.publishEvent(new TaskRecordCompleteEvent(taskRecordId, taskId, batchNo, dealStatus));
			}
		}

	}
	
	/**
	 * Order matters: the page loop only reads PROC_STATUS '1' rows, so ready-marking must come
	 * first, and the retry pass runs last.
	 */
	private void dealOrganizationTrans(String taskRecordId, String taskId, String batchNo) {
		
		this.updateDealTrans(batchNo);
		
		this.dealTrans(taskRecordId, taskId, batchNo, 0);
		
		this.updateRetryDealTrans(taskRecordId, taskId, batchNo);
		
	}
	
	
	/**
	 * 更新数据同步，源头数据，准备的，可处理状态
	 * @param batchNo
	 */
	private void updateDealTrans(String batchNo) {
		
		String sql = "";
		// Moves new rows (PROC_STATUS '0') whose TRANS_STATUS is '1', '2' or '3' to ready '1' and
		// clears the old result and time. With autocommit on, the change is committed before
		// reading starts.
		sql = "update TMP_US_ORGANIZATION_TRANS "
				+ "set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null "
				+ "where TRANS_STATUS in ('1', '2', '3') "
				+ "and PROC_STATUS='0'";
		this.executeSql(sql);
		
		
		TaskRecordDetailEvent taskRecordDetailEvent = new TaskRecordDetailEvent(batchNo, UUID.randomUUID().toString(), null, 
				String.format("处理数据同步【%s】，源头数据，准备，更新为可处理状态", "组织机构"), new Date());
		applicationEventPublisher.publishEvent(taskRecordDetailEvent);
		
		
		return;
	}
	
	/**
	 * 更新数据同步，源头数据，重试的。
	 * @param taskRecordId
	 * @param taskId
	 * @param batchNo
	 * 
	 * 数据同步失败账号，检查其依赖的组织机构是否已存在，存在再重试
	 */
	private void updateRetryDealTrans(String taskRecordId, String taskId, String batchNo) {
		
		String sql = "";
		// Resets failed account rows (PROC_STATUS '3') to ready when their ORGANIZATION_ID now
		// matches either the CODE or the ID of a row in TB_B_ORGANIZATION.
		sql = "update TMP_US_ACCOUNT_TRANS "
				+ "set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null "
				+ " where "
				+ "TRANS_STATUS in ('1', '2', '3') "
				+ "   and PROC_STATUS='3' "
				+ "   and (ORGANIZATION_ID in (select CODE from TB_B_ORGANIZATION) or ORGANIZATION_ID in (select ID from TB_B_ORGANIZATION))";
		this.executeSql(sql);
		
		TaskRecordDetailEvent taskRecordDetailEvent = new TaskRecordDetailEvent(batchNo, UUID.randomUUID().toString(), null, 
				String.format("处理数据同步【%s】，源头数据，重试，更新为可处理状态", "组织机构"), new Date());
		applicationEventPublisher.publishEvent(taskRecordDetailEvent);
		
		// Runs one more organization page loop from page 0, which picks up any
		// TMP_US_ORGANIZATION_TRANS rows still at PROC_STATUS '1'.
		this.dealTrans(taskRecordId, taskId, batchNo, 0);
		
		
		return;
	}
	
	/**
	 * Reads one page of at most pageSize rows with PROC_STATUS '1', pushes each to the user data
	 * service, then records the outcome. A full page goes on with the next page.
	 */
	private void dealTrans(String taskRecordId, String taskId, String batchNo, int pageIndex) {
		
		int currentItemCount = -1;
		// read takes the first pageSize ready rows, not an offset page; rows written in the
		// previous round have left PROC_STATUS '1', so each call sees the next unprocessed rows.
		// read never returns null, and an empty list means no ready rows remain.
		List<OrganizationTrans> list = this.read(pageSize);
		if(list == null) {
			return;
		}
		currentItemCount = list.size();
		// pageIndex only labels these detail messages; it plays no part in which rows are read.
		TaskRecordDetailEvent taskRecordDetailEvent = new TaskRecordDetailEvent(batchNo, UUID.randomUUID().toString(), null, 
				String.format("处理数据同步【%s】，源头数据 pageIndex=%s，size=%s 处理开始", "组织机构", pageIndex, list.size()), new Date());
		applicationEventPublisher.publishEvent(taskRecordDetailEvent);
		
		
		
		log.debug("OrganizationTrans2UserSvcJob.doJobByPage, currentItemCount={}", list.size());
		this.write(list, taskRecordId, taskId, batchNo);
		
		
		taskRecordDetailEvent = new TaskRecordDetailEvent(batchNo, UUID.randomUUID().toString(), null, 
				String.format("处理数据同步【%s】，源头数据 pageIndex=%s，size=%s 处理完成", "组织机构", pageIndex, list.size()), new Date());
		applicationEventPublisher.publishEvent(taskRecordDetailEvent);
		
		
		
		// Example: pageSize 1000 and 2500 ready rows give pages of 1000, 1000 and 500; the third
		// page is short and ends the recursion. Each extra page adds a stack frame.
		if(currentItemCount == pageSize) {
			pageIndex++;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.dealTrans(taskRecordId, taskId, batchNo, pageIndex);
		}
	}
	
	private void executeSql(String sql) {
		// Opens a fresh connection for each statement with autocommit on, so the update is
		// committed immediately.
		Connection connection = DBUtil.getConnection(this.getDatabaseType(), this.jdbcUrl, this.username, this.password);
		
		PreparedStatement preparedStatement = null;
		try {
			connection.setAutoCommit(true);
			preparedStatement = connection.prepareStatement(sql);
			try {
				// An SQLException from the statement itself is only logged at debug level and the
				// method returns normally. Failures before that point, such as in setAutoCommit or
				// prepareStatement, are rethrown as a JobsException with WRITE_DATA_ERROR.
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
	
	/**
	 * Any value other than these four, including one in a different letter case, throws a
	 * RuntimeException.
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
	
	private List<OrganizationTrans> read(int pageSize) {
		Connection connection = DBUtil.getConnection(this.getDatabaseType(), this.jdbcUrl, this.username, this.password);
		
		// These labels serve both as the selected columns and as the JSON keys passed to
		// OrganizationTrans.convertFromJSONObject.
		final String[] columnLabels = {"TRANS_STATUS", "TRANS_TIME", "PROC_STATUS",
				"PROC_RESULT", "PROC_TIME", "ID", "DELETED", "PARENT_ORGANIZATION_ID", 
				"CODE", "NAME", "DESCRIPTION", "TYPE_ID", "STATE", "ENABLE", "IS_DATA_CENTER", "ORIGIN_CODE"};
		// Rows are sorted by PARENT_ORGANIZATION_ID, then CODE; the row limit is applied through
		// DBUtil.query rather than in this SQL.
		final String querySql = "select " + StringUtils.join(columnLabels, ",") + " from TMP_US_ORGANIZATION_TRANS "
				+ "where TRANS_STATUS in ('1', '2', '3') "
				+ " "
				+ " and PROC_STATUS='1' "
				+ "order by PARENT_ORGANIZATION_ID, CODE ";
		
		final String table = "TMP_US_ORGANIZATION_TRANS";
		final String username = this.username;
		
		List<OrganizationTrans> list = new ArrayList<OrganizationTrans>();
		OrganizationTrans o = null;
		
		ResultSet rs = null;
		try {
			rs = DBUtil.query(connection, querySql, pageSize);
			while (rs.next()) {
				JSONObject jsonObject = new JSONObject();
				for(String columnLabel: columnLabels) {
					jsonObject.put(columnLabel, rs.getObject(columnLabel));
				}
				log.debug("OrganizationTransTaskExecuteEventListener.read, jsonObject={}", jsonObject.toJSONString());
				o = OrganizationTrans.convertFromJSONObject(jsonObject);
				log.debug("OrganizationTransTaskExecuteEventListener.read, OrganizationTrans={}", o);
				list.add(o);
			}
		} catch (Exception e) {
			// Query failures are rethrown together with the SQL, the table and the user name.
			throw RdbmsException.asQueryException(this.getDatabaseType(), e, querySql, table, username);
		} finally {
			DBUtil.closeDBResources(rs, null, connection);
		}
		
		return list;
	}
	
	/**
	 * Works in two phases: one remote call per row in list order, then one batched status update
	 * for the whole list.
	 */
	private void write(List<OrganizationTrans> list, String taskRecordId, String taskId, String batchNo) {
		for (int i = 0; i < list.size(); i++) {
			
			String contentString = null;
			String contentDetail = null;
			// Defaults that stay as they are if TRANS_STATUS matches none of the branches below;
			// read only returns '1', '2' and '3'.
			String bizDataType = "OrganizationTrans";
			String bizDataPk = null;
			String bizDataProcess = "insert";
			
			OrganizationTrans o = list.get(i);
			
			OrganizationModel organizationModel = new OrganizationModel();
			// The staging row's parent ID and type ID are sent as parentOrganizationCode and
			// typeCode.
			organizationModel.setParentOrganizationCode(o.getParentOrganizationId());
			organizationModel.setCode(o.getCode());
			organizationModel.setName(o.getName());
			organizationModel.setDescription(o.getDescription());
			organizationModel.setTypeCode(o.getTypeId());
			organizationModel.setState(o.getState());
			organizationModel.setEnable(o.isEnable());
			organizationModel.setOriginCode(o.getOriginCode());
			organizationModel.setDataCenter(o.isDataCenter());
			
			boolean result = false;
			// TRANS_STATUS '1' and '2' both POST through saveOrUpdate and differ only in
			// operationType ("0" versus "2") and the recorded process; '3' sends a DELETE by code
			// with operationType "1".
			if("1".equals(o.getTransStatus())) {
				result = this.saveOrUpdate(organizationModel);
			
				Map<String, String> content = new HashMap<String, String>();
				content.put("organizationCode", o.getCode());
				content.put("operationType", "0");
				contentString = JSONObject.toJSONString(content);
				
				contentDetail = String.format("数据同步【%s】，新增组织机构【%s】、代码【%s】", "组织机构", o.getName(), o.getCode());
				bizDataPk = o.getCode();
				bizDataProcess = "insert";
			} else if("2".equals(o.getTransStatus())) {
				result = this.saveOrUpdate(organizationModel);
			
				Map<String, String> content = new HashMap<String, String>();
				content.put("organizationCode", o.getCode());
				content.put("operationType", "2");
				contentString = JSONObject.toJSONString(content);
				
				contentDetail = String.format("数据同步【%s】，修改组织机构【%s】、代码【%s】", "组织机构", o.getName(), o.getCode());
				bizDataPk = o.getCode();
				bizDataProcess = "update";
			} else if("3".equals(o.getTransStatus())) {
				result = this.remove(o.getCode());
				
				log.warn("OrganizationTransTaskExecuteEventListener.write, remove OrganizationTrans={}", o);
				
				Map<String, String> content = new HashMap<String, String>();
				content.put("organizationCode", o.getCode());
				content.put("operationType", "1");
				contentString = JSONObject.toJSONString(content);
				
				contentDetail = String.format("数据同步【%s】，删除组织机构【%s】、代码【%s】", "组织机构", o.getName(), o.getCode());
				bizDataPk = o.getCode();
				bizDataProcess = "delete";
			}
			
			// "1" marks a successful remote call and "2" a failed one; the batch update below
			// reads this value back.
			o.setProcResult(result ? "1" : "2");
			
			o.setProcTime(Calendar.getInstance().getTime());
			log.debug("OrganizationTransTaskExecuteEventListener.write, OrganizationTrans={}", o);
			
			{

				String dealStatus = "1";
				int totalCount = list.size();
				// failureCount is per row, so it is 0 or 1 rather than a running total.
				int currentCount = (i + 1);
				int failureCount = 0;
				if (!result) {
					failureCount++;
				}
				
				// Truncated integer percentage of rows handled in this page: 250 of 1000 gives 25,
				// and 1 of 3 gives 33.
				int progress = (int) (((currentCount + 0.0) / totalCount) * 100);
				
				applicationEventPublisher.publishEvent(
						new TaskRecordProcessEvent(taskRecordId, taskId, batchNo, dealStatus, progress, totalCount,
								currentCount, failureCount, UUID.randomUUID().toString(), contentString, contentDetail,
								new Date(), result ? "1" : "0", bizDataType, bizDataPk, bizDataProcess));
			}
			
		}
		
		// Status is written back in one transaction after all remote calls. On an SQLException the
		// whole batch is rolled back and the job fails, so those rows stay at PROC_STATUS '1' and
		// are read again on the next run even though the remote changes were already applied.
		Connection connection = DBUtil.getConnection(this.getDatabaseType(), this.jdbcUrl, this.username, this.password);
		
		PreparedStatement preparedStatement = null;
		try {
			// Autocommit is off so that the whole batch commits or rolls back together.
			connection.setAutoCommit(false);
			preparedStatement = connection.prepareStatement("update TMP_US_ORGANIZATION_TRANS set TRANS_STATUS=?, PROC_STATUS=?, PROC_RESULT=?, PROC_TIME=? where ID=?");
			for (OrganizationTrans o : list) {
				// Success sets TRANS_STATUS to '4', outside the ('1','2','3') filter, so the row
				// is not read again. Failure keeps its TRANS_STATUS and sets PROC_STATUS '3',
				// which the ready-marking step (it only moves '0') does not reset for this table.
				if ("1".equals(o.getProcResult())) {
					preparedStatement.setString(1, "4"); // 如果写入成功，把状态变更为已处理
					preparedStatement.setString(2, "2"); // 如果写入成功，把状态变更为已处理
				} else {
					preparedStatement.setString(1, o.getTransStatus());
					preparedStatement.setString(2, "3"); // 如果没有写入成功，把状态变更为处理失败
				}
				preparedStatement.setString(3, o.getProcResult());
				// procTime was set for every row in the loop above, so it is non-null here.
				preparedStatement.setTimestamp(4, new Timestamp(o.getProcTime().getTime()));
				preparedStatement.setString(5, o.getId());
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			connection.commit();
		} catch (SQLException e) {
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
			DBUtil.closeDBResources(preparedStatement, connection);
		}
	}
	
	/**
	 * Counts as success only when the response is non-null and its "success" value is true.
	 */
	private boolean saveOrUpdate(OrganizationModel organizationModel) {
		// Sends the model as JSON to the create-or-update endpoint.
		String url = this.userDataServiceServerUrl + "/api/v1/trans/organization";
		Map<String, Object> headers = new HashMap<>();
		Map<String, Object> paramters = new HashMap<>();
		String entity = JSONObject.toJSONString(organizationModel);
		try {
			// X-FORWARD-USER carries the JSON of User.TRANS as URL-safe Base64; if encoding
			// throws, the request goes out without the header.
			String jsonUser = JSONObject.toJSONString(User.TRANS);
			String headerValue = Base64.encodeBase64URLSafeString(jsonUser.getBytes("UTF-8"));
			headers.put("X-FORWARD-USER", headerValue);
		} catch (Exception e) {
		}
		JSONObject result = RestUtil.post(url, headers, paramters, entity);
		if(result == null) {
			return false;
		}
		// fastjson's getBooleanValue returns false when "success" is absent, so such a response
		// counts as a failure.
		if(result.getBooleanValue("success")) {
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Uses the same header and success rules as saveOrUpdate, with the organization code appended
	 * to the path.
	 */
	private boolean remove(String primaryKey) {
		String url = this.userDataServiceServerUrl + "/api/v1/trans/organization/" + primaryKey;
		Map<String, Object> headers = new HashMap<>();
		Map<String, Object> paramters = new HashMap<>();
		try {
			String jsonUser = JSONObject.toJSONString(User.TRANS);
			String headerValue = Base64.encodeBase64URLSafeString(jsonUser.getBytes("UTF-8"));
			headers.put("X-FORWARD-USER", headerValue);
		} catch (Exception e) {
		}
		JSONObject result = RestUtil.delete(url, headers, paramters);
		if(result == null) {
			return false;
		}
		if(result.getBooleanValue("success")) {
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * An interruption only prints its stack trace, and the method returns early.
	 */
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
}
