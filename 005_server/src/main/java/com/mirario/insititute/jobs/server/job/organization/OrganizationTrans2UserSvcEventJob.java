/*
 * Copies organization change rows from the staging table TMP_US_ORGANIZATION_TRANS into a user
 * data service over REST, and records each row's outcome back in the table. A run reads rows with
 * TRANS_STATUS 1, 2 or 3 and PROC_STATUS '1', posts or deletes each one remotely, then
 * batch-updates their status columns in one transaction, repeating while pages come back full.
 * Rows that succeed move to TRANS_STATUS '4' and PROC_STATUS '2'. Rows that fail are parked at
 * PROC_STATUS '3'. A triggered run resets parked rows to '1' and reruns the whole job up to three
 * times with growing delays.
 */
package com.mirario.insititute.jobs.server.job.organization;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.common.transmit.user.User;
import com.mirario.insititute.jobs.server.exception.JobsException;
import com.mirario.insititute.jobs.server.job.AbstractEventJob;
import com.mirario.insititute.jobs.server.job.organization.trans.OrganizationTrans;
import com.mirario.insititute.jobs.server.job.organization.usersvc.OrganizationModel;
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
 * The bean exists only when organizationTrans2UserSvcJob.enabled is exactly "true"; if the
 * property is absent, the job is not registered at all.
 */
@ConditionalOnProperty(
    name = {"organizationTrans2UserSvcJob.enabled"},
    havingValue = "true",
    matchIfMissing = false
)
@Component
public class OrganizationTrans2UserSvcEventJob extends AbstractEventJob {
	private static final Logger log = LoggerFactory.getLogger(OrganizationTrans2UserSvcEventJob.class);

    @Value("${organizationTrans2UserSvcJob.reader.datasource.jdbcUrl}")
    private String readerJdbcUrl;
    
    @Value("${organizationTrans2UserSvcJob.reader.datasource.username}")
    private String readerUsername;
    
    @Value("${organizationTrans2UserSvcJob.reader.datasource.password}")
    private String readerPassword;
    
    @Value("${organizationTrans2UserSvcJob.writer.user-data-service.server.url}")
    private String writerUserDataServiceServerUrl;
    
    // Page size passed to each read and used to decide whether another page follows; defaults to
    // 1000.
    @Value("${organizationTrans2UserSvcJob.pageSize:1000}")
    private int pageSize;
    
    @Value("${organizationTrans2UserSvcJob.trigger.event.listener:organizationTrans2UserSvcJob}")
    private String triggerEventListener;
    
    // Attempt counter shared across the nested retryJob calls of one trigger; it goes back to 0
    // once the attempts are used up.
    int retry = 0;
    
    @Override
    public void doJob() {
    	log.info("doJob start at {}", System.currentTimeMillis());
    	
    	preJob();
    	
    	// 从第0页开始, 每页pageSize条
    	doJobByPage(0, pageSize);
    	
    	postJob();
    	
    	log.info("doJob stop at {}", System.currentTimeMillis());
    }

    private void preJob() {
    }
    
    // The SQL does not page by offset. Each write moves its rows out of PROC_STATUS '1', so the
    // same query run again returns the rows not yet handled; pageIndex is only logged.
    private void doJobByPage(int pageIndex, int pageSize) {
    	log.debug("OrganizationTrans2UserSvcJob.doJobByPage, pageIndex={}, pageSize={}", pageIndex, pageSize);
    	
    	int currentItemCount = -1;
    	
    	// 读缓存数据库
    	List<OrganizationTrans> list = read(pageIndex, pageSize);
    	if(list == null) {
    		return;
    	}
    	currentItemCount = list.size();
    	log.debug("OrganizationTrans2UserSvcJob.doJobByPage, currentItemCount={}", currentItemCount);
    	
    	// 写用户数据服务
    	write(list);
    	
    	// A full page means more rows may be waiting, so after a 500 ms pause the method recurses;
    	// a short page ends the run.
    	if(currentItemCount == pageSize) {
	    	// 拉取缓存数据库中下一页数据
    		try {
    			Thread.sleep(500);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
	    	pageIndex++;
	    	doJobByPage(pageIndex, pageSize);
    	}
    }    
    
    private void postJob() {
    }
    
    // Each call sleeps retry squared seconds: 1 s, then 4 s, then 9 s. It then resets parked rows,
    // runs doJob and calls itself again. On the fourth call retry is 4, so the counter is cleared
    // and the chain stops, giving three reruns per trigger.
    private void retryJob() {
    	retry++;
    	
    	// 最多重试3次
    	if(retry <= 3) {
    		log.debug("retry: {}, after {} second(s)", retry, retry * retry);
    		
    		// 阶梯式延后执行
    		try {
				Thread.sleep(retry * retry * 1000);
			} catch (Exception ignored) {
			}
        	
    		// Puts rows that failed earlier (PROC_STATUS '3') back into the pending state read
    		// looks for, and clears their result and time.
    		String sql = "" 
    		+ "update TMP_US_ORGANIZATION_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null where TRANS_STATUS in ('1', '2', '3') "
			+ "  and PROC_STATUS='3'";
    		executeSql(sql);
    		
    		doJob();
    		
    		retryJob();
    	}else {
    		retry = 0;
    		log.debug("stop retry");
    	}
    	
    }

	@Override
	public void triggerJob() {
		// An external trigger goes straight into the retry cycle, so it rewinds failed rows first
		// rather than running a single plain pass.
		retryJob();
	}
	
    // Runs one statement with auto-commit on. A SQLException from execute is only logged at debug
    // level and the caller carries on. Failures in getting the connection or preparing the
    // statement are wrapped as a JobsException.
    private void executeSql(String sql) {
        Connection connection = DBUtil.getConnection(getDatabaseType(), readerJdbcUrl, readerUsername, readerPassword);
        PreparedStatement preparedStatement = null;

        try {
            connection.setAutoCommit(true);
            preparedStatement = connection
                    .prepareStatement(sql);
            
        		try {
					preparedStatement.execute();
				} catch (SQLException e) {
					log.debug(e.toString());
				}finally {
					preparedStatement.clearParameters();
				}
        } catch (Exception e) {
            throw JobsException.asJobsException(
                    DBUtilErrorCode.WRITE_DATA_ERROR, e);
        } finally {
            DBUtil.closeDBResources(preparedStatement, connection);
        }
    }	
	
    private List<OrganizationTrans> read(int pageIndex, int pageSize) {
        Connection connection = DBUtil.getConnection(getDatabaseType(), readerJdbcUrl, readerUsername, readerPassword);

        // The same labels form the select list and the keys of the JSON object handed to
        // OrganizationTrans.convertFromJSONObject, so a column added here reaches the converter
        // under its column name.
        String[] columnLabels = new String[] {"TRANS_STATUS", "TRANS_TIME", "PROC_STATUS", "PROC_RESULT", "PROC_TIME",
        		"ID", "DELETED", "PARENT_ORGANIZATION_ID", "CODE", "NAME", "DESCRIPTION", "TYPE_ID", "STATE", "ENABLE", "IS_DATA_CENTER", "ORIGIN_CODE"};
        
        String querySql = ""
                + "select " + StringUtils.join(columnLabels, ",") + " from TMP_US_ORGANIZATION_TRANS where TRANS_STATUS in ('1', '2', '3') "
                + "  and PROC_STATUS='1' "
                + "order by PARENT_ORGANIZATION_ID, CODE ";

        String table = "TMP_US_ORGANIZATION_TRANS";

        List<OrganizationTrans> list = new ArrayList<OrganizationTrans>();
        OrganizationTrans o = null;
        ResultSet rs = null;
        try {
			// pageSize is handed to DBUtil.query; the SQL itself carries no row limit.
			rs = DBUtil.query(connection, querySql, pageSize);

			while (rs.next()) {
			    JSONObject jsonObject = new JSONObject();
			    
			    for(String columnLabel : columnLabels) {
			        jsonObject.put(columnLabel, rs.getObject(columnLabel));
			    }
			    log.debug("OrganizationTrans2UserSvcJob.read, jsonObject={}", jsonObject.toJSONString());
			    
			    o = OrganizationTrans.convertFromJSONObject(jsonObject);
			    log.debug("OrganizationTrans2UserSvcJob.read, OrganizationTrans={}", o);
			    
			    list.add(o);
			}
        } catch (Exception e) {            
            // Any read or conversion error becomes a query exception carrying the SQL, table and
            // user name. The connection is closed in the finally block.
            throw RdbmsException.asQueryException(
                    this.getDatabaseType(), e, querySql, table,
                    readerUsername);
		} finally {          
            DBUtil.closeDBResources(rs, null, connection);
        }
        
        return list;
    }
    
    // Works in two phases. All remote calls happen first, and only then is the table updated. A
    // row's remote change is therefore already applied even if the later batch update fails.
    private void write(List<OrganizationTrans> list) {
    	// trans写入用户数据服务
    	for(OrganizationTrans o : list) {
    		OrganizationModel organizationModel = new OrganizationModel();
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
    		// Add and update both go to the same POST endpoint. Only '3' deletes, by organization
    		// code. Any other status leaves result false and the row is marked failed.
    		if("1".equals(o.getTransStatus())) {
        		// add
    			result = saveOrUpdate(organizationModel);
    		}else if("2".equals(o.getTransStatus())) {
        		// update
    			result = saveOrUpdate(organizationModel);
    		}else if("3".equals(o.getTransStatus())) {
        		// delete
    			result = remove(o.getCode());
        		log.warn("OrganizationTrans2UserSvcJob.write, remove OrganizationTrans={}", o);
    		}
    		// 直接记录操作结果
    		o.setProcResult(result ? "1" : "2");
    		o.setProcTime(Calendar.getInstance().getTime());
    		
    		log.debug("OrganizationTrans2UserSvcJob.write, OrganizationTrans={}", o);
    	}
    	
        Connection connection = DBUtil.getConnection(getDatabaseType(), readerJdbcUrl, readerUsername, readerPassword);
        PreparedStatement preparedStatement = null;

        try {
        	// Auto-commit is off so the whole page's status updates commit or roll back together.
        	connection.setAutoCommit(false);
        	preparedStatement = connection.prepareStatement("update TMP_US_ORGANIZATION_TRANS set TRANS_STATUS=?, PROC_STATUS=?, PROC_RESULT=?, PROC_TIME=? where ID=?");
        	for(OrganizationTrans o : list) {
        		// Success closes the row out with TRANS_STATUS '4', which the read query never
        		// selects again.
        		if("1".equals(o.getProcResult())) {
        			// 恢复正常状态
        			preparedStatement.setString(1, "4");
        			preparedStatement.setString(2, "2");
        		}else {
        			// 确保再次经过中间处理过程
        			preparedStatement.setString(1, o.getTransStatus());
        			preparedStatement.setString(2, "3");
        		}
        		
        		preparedStatement.setString(3, o.getProcResult());
        		// procTime is always set in the first loop, so it is non-null here.
        		preparedStatement.setTimestamp(4, new Timestamp(o.getProcTime().getTime()));
        		// Rows are matched by ID, while the remote calls identify organizations by code.
        		preparedStatement.setString(5, o.getId());
        		
        		preparedStatement.addBatch();
        	}
        	preparedStatement.executeBatch();
            connection.commit();
        } catch (SQLException e) {  
            // If the batch fails, the whole page is rolled back and rows stay at PROC_STATUS '1'.
            // Paging then stops, because the next query would return the same rows again.
            log.warn("回滚此次写入, 因为:" + e.getMessage());              
            try {
            	connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
            throw JobsException.asJobsException(
                    DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} catch (Exception e) {
            throw JobsException.asJobsException(
                    DBUtilErrorCode.WRITE_DATA_ERROR, e);
        } finally {
            DBUtil.closeDBResources(preparedStatement, connection);
        }
    }

    // The parent is sent as a code, taken from the row's PARENT_ORGANIZATION_ID, and the type as a
    // code taken from TYPE_ID.
    private boolean saveOrUpdate(OrganizationModel organizationModel){
        String url = writerUserDataServiceServerUrl + "/api/v1/trans/organization";
        Map<String, Object> headers = new HashMap<String, Object>();
        Map<String, Object> paramters = new HashMap<String, Object>();
        
        String entity = JSONObject.toJSONString(organizationModel);
    	try {
    		// The X-FORWARD-USER header is User.TRANS as JSON in UTF-8, encoded as URL-safe Base64
    		// without padding. If building it throws, the request is sent without the header.
    		String jsonUser = JSONObject.toJSONString(User.TRANS);
    		String headerValue = Base64.encodeBase64URLSafeString(jsonUser.getBytes("UTF-8"));
    		headers.put("X-FORWARD-USER", headerValue);
    	} catch (Exception ignored) {
    	}
        
        JSONObject result = RestUtil.post(url,headers,paramters,entity);
        // Only a response whose "success" value is true counts as success; a null response
        // counts as failure.
        if(null!=result&&result.getBooleanValue("success"))return true;
        return false;
    }

    private boolean remove(String primaryKey){
        String url = writerUserDataServiceServerUrl + "/api/v1/trans/organization/" + primaryKey;
        Map<String, Object> headers = new HashMap<String, Object>();
        Map<String, Object> paramters = new HashMap<String, Object>();
        
    	try {
    		String jsonUser = JSONObject.toJSONString(User.TRANS);
    		String headerValue = Base64.encodeBase64URLSafeString(jsonUser.getBytes("UTF-8"));
    		headers.put("X-FORWARD-USER", headerValue);
    	} catch (Exception ignored) {
    	}

        // Unlike saveOrUpdate, any response that has a "success" key counts as removed, whatever
        // its value; only a null response or one without the key counts as failure.
        JSONObject result = RestUtil.delete(url,headers,paramters);
        if(null!=result&&result.containsKey("success"))return true;
        return false;
    }
    
    @Value("${datasource.databaseType:mysql8}")
    private String databaseType;
    
    // The setting is resolved on every connection request, so an unsupported value fails at the
    // first database access, not at startup; the default "mysql8" maps to MySql8.
    private DataBaseType getDatabaseType(){
    	if("mysql8".equals(databaseType)) {
    		return DataBaseType.MySql8;
    	}else if("oracle".equals(databaseType)) {
    		return DataBaseType.Oracle;
    	}else if("dameng".equals(databaseType)) {
    		return DataBaseType.Dameng;
    	}else if("kingbase".equals(databaseType)) {
    		return DataBaseType.Kingbase;
    	}else {
    		throw new RuntimeException("not support databaseType: " + databaseType);
    	}
    }

	@Override
	public String getTriggerEventListener() {
		// Name of the event listener that triggerJob is bound to; defaults to
		// organizationTrans2UserSvcJob.
		return triggerEventListener;
	}
    
}
