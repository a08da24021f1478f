/*
 * Pulls organization records from the ESB remote page by page, keeps the ones that pass a level
 * and parent test, and upserts each of them into TMP_US_ORGANIZATION_ORIGIN. After the last page
 * it resets processing flags in TMP_US_ORGANIZATION_TRANS and publishes the configured trigger
 * events. handleScheduled runs doJob and then triggerJob. doJob sets the window start and recurses
 * through doJobByPage, which pairs readList with writeDB for each page, and then calls postJob.
 * prevDateTime, currDateTime and readCount are instance state shared by these calls and kept
 * between runs, and every writeDB or executeSql call opens and closes its own connection.
 */
package com.mirario.insititute.jobs.server.job.nwpu;

import com.mirario.insititute.jobs.nwpu.esb.dto.Organize;
import com.mirario.insititute.jobs.nwpu.esb.repo.esb.OrganizeESBRemote;
import com.mirario.insititute.jobs.server.event.JobTriggerEvent;
import com.mirario.insititute.jobs.server.exception.JobsException;
import com.mirario.insititute.jobs.server.job.ScheduledJob;
import com.mirario.insititute.jobs.server.util.DBUtil;
import com.mirario.insititute.jobs.server.util.DBUtilErrorCode;
import com.mirario.insititute.jobs.server.util.DataBaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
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
 * The bean is created only when organizeEsb2TransJob.enabled is exactly "true"; if the property is
 * missing there is no bean and no schedule.
 */
@Deprecated
@ConditionalOnProperty(name="organizeEsb2TransJob.enabled", havingValue="true", matchIfMissing=false)
@Component
public class OrganizeEsb2TransScheduledJob implements ScheduledJob {

    final private static Logger log = LoggerFactory.getLogger(OrganizeEsb2TransScheduledJob.class);

	@Autowired
    private ApplicationEventPublisher applicationEventPublisher;

	@Value("${organizeEsb2TransJob.writer.datasource.jdbcUrl}")
	private String jdbcUrl;
	@Value("${organizeEsb2TransJob.writer.datasource.username}")
	private String username;
	@Value("${organizeEsb2TransJob.writer.datasource.password}")
	private String password;
	@Value("${organizeEsb2TransJob.pageSize:1000}")
	private int pageSize;
	/**
	 * Comma-separated event names for triggerJob; the default is an empty string.
	 */
	@Value("${organizeEsb2TransJob.trigger.events:}")
	private String triggerEvents;

	/**
	 * Start of the window sent to the remote as dateTime. It is null until the first doJob seeds
	 * it to seven days before now, and each finished run replaces it with that run's currDateTime.
	 * It is held only in memory, so a restart goes back to the seven-day default.
	 */
	private String prevDateTime;

	// rows of the last page the remote returned, before filtering
	private int readCount;
	/**
	 * Captured at the start of doJob, before any page is read, so rows changed while this run is
	 * paging fall inside the next run's window.
	 */
	private String currDateTime;
	
	@Autowired
	private OrganizeESBRemote organizeEsbRemote;
	
	/**
	 * Read by getDatabaseType each time a connection is opened.
	 */
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;

	/**
	 * The cron and fixedDelay placeholders default to empty, and the initial delay (5000 ms by
	 * default) is supplied only when no cron is set. triggerJob runs only if doJob returns without
	 * throwing.
	 */
	@Override
	@Async
	@Scheduled(cron="${organizeEsb2TransJob.scheduled.cron:}",
			fixedDelayString="${organizeEsb2TransJob.scheduled.fixedDelay:}",
			initialDelayString="#{'${organizeEsb2TransJob.scheduled.cron:}' == '' ? '${organizeEsb2TransJob.scheduled.initialDelay:5000}' : ''}")
	public void handleScheduled() {
		doJob();
		triggerJob();
	}

	@Override
	public void doJob() {
		log.info("doJob start at {}", System.currentTimeMillis());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Calendar cNow = Calendar.getInstance();
		// Uses the same yyyy-MM-dd HH:mm:ss form that prevDateTime is sent in.
		currDateTime = sdf.format(cNow.getTime());
		
		if(prevDateTime == null || prevDateTime.isEmpty()) {
			cNow.add(Calendar.DATE, -7); // 第一次默认7天
			prevDateTime = sdf.format(cNow.getTime());
		}

		// Every run starts at page 1 and sends the same window start with each page.
		doJobByPage(1, pageSize, prevDateTime);
		// postJob runs only after every page has been written; an exception from any page skips
		// it.
		postJob();
		
		// The window advances even when writeDB skipped a failed row, so that row is not
		// retried.
		prevDateTime = currDateTime;
		
		log.info("doJob stop at {}", System.currentTimeMillis());
	}

	private void preJob() {
		// 若有需要，可在此处做一些准备工作
	}
	/**
	 * Reads one page, writes the rows that were kept, and recurses while the raw page was full.
	 * With pageSize 1000, remote pages of 1000, 1000 and 250 rows make three calls, and the third
	 * stops because 250 != 1000. Each full page adds one stack frame and a 500 ms pause.
	 */
	private void doJobByPage(int pageIndex, int pageSize, String dateTime) {
        log.debug("OrganizeEsb2MysqlJob.doJobByPage, pageIndex={}, pageSize={}, dateTime={}",
        		pageIndex, pageSize, dateTime);
        // The page is full when the remote returned pageSize rows, before readList drops any.
        int currentItemCount = -1;

        List<Organize> list = readList(pageIndex, pageSize, dateTime);
        // readCount is set by readList as a side effect, so it must be copied here, before the
        // next page's call overwrites it.
        currentItemCount = readCount;
        log.debug("doJobByPage, currentItemCount={}", currentItemCount);
        // A JobsException from writeDB leaves the whole recursion, so later pages are not read and
        // doJob keeps the old prevDateTime.
        writeDB(list);

        // 本页已满时继续翻页采集
        if(currentItemCount == pageSize) {
        	// sleep 0.5s
        	try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	pageIndex++;
        	doJobByPage(pageIndex, pageSize, dateTime);
        }
	}
	/**
	 * A failure of this statement is only logged by executeSql, so doJob still moves the window
	 * forward after it.
	 */
	private void postJob() {
		// 若有需要，可在此处做一些扫尾工作
		
		// 将本轮已经处理完成的数据置为新数据
		executeSql("update TMP_US_ORGANIZATION_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null where TRANS_STATUS in ('1', '2', '3') and PROC_STATUS in ('0')");

	}
	/**
	 * Publishes one JobTriggerEvent for each comma-separated name, in the listed order. Names are
	 * not trimmed, so "a, b" publishes "a" and " b".
	 */
	@Override
	public void triggerJob() {
		// 若有需要，可在此处触发其他事件
		
		for(String triggerEvent : triggerEvents.split(",")) {
			applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent));
		}
	}

    /**
     * Runs one statement on a new connection with auto-commit on. An SQLException from execute is
     * only logged at debug level. Failures in setAutoCommit or prepareStatement are wrapped as
     * WRITE_DATA_ERROR, and a failure in getConnection happens before the try, so it propagates
     * unwrapped.
     */
    private void executeSql(String sql) {
    	Connection connection = DBUtil.getConnection(this.getDatabaseType(), jdbcUrl, username, password);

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
		}
		catch(Exception e) {
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		}
		finally {
			// Runs whether or not execution failed; preparedStatement is still null here if
			// prepareStatement threw.
			DBUtil.closeDBResources(preparedStatement, connection);
		}
    }
	
	/**
	 * 读数据
	 * @return 满足条件的组织列表
	 */
	private List<Organize> readList(int pageIndex, int pageSize, String dateTime){

		List<Organize> organizeList = new ArrayList<>();
		// Asks the remote for the same window with a page index that starts at 1.
		List<Organize> organizes = organizeEsbRemote.list(pageIndex, pageSize, dateTime);
		readCount = organizes.size();

        // 判断满足进入统一组织字典条件
        for (Organize organize : organizes) {
        	// 仅保留 dwcj 为 1 或 2 的单位，且 dwcj 不为 1 时须有上级单位
        	if (StringUtils.isBlank(organize.getLsdwh()) && !"1".equals(organize.getDwcj()) || 
        			!"1".equals(organize.getDwcj()) && !"2".equals(organize.getDwcj())) {
                // This is reached, for example, for dwcj 2 with a blank lsdwh, or for dwcj 3 or
                // null whatever lsdwh holds. dwcj 1 passes even when lsdwh is blank.
                continue;
            }
            organizeList.add(organize);
        }
        
        return organizeList;
	}
	
	/**
	 * 格式转换并保存中间表
	 * @param list
	 */
	private void writeDB(List<Organize> list){
		// Upserts each row. It first tries an update by ID and inserts only if the update threw or
		// matched no row. Errors in a row's update-then-insert are logged and that row is skipped.
		// Other exceptions in the try, such as a failed statement preparation, leave the method
		// wrapped as WRITE_DATA_ERROR. The whole page uses one connection and two prepared
		// statements.
		Connection connection = DBUtil.getConnection(this.getDatabaseType(), jdbcUrl, username, password);

		PreparedStatement preparedStatementInsert = null;
		PreparedStatement preparedStatementUpdate = null;

		try {

			// insert sql
			String insertSql = "INSERT INTO TMP_US_ORGANIZATION_ORIGIN (ID, DELETED, PARENT_ORGANIZATION_ID, CODE, NAME, " +
					"DESCRIPTION, TYPE_ID, STATE, ENABLE, IS_DATA_CENTER, ORIGIN_CODE" +
					") " +
					"VALUES (" +
					"?, ?, ?, ?, ?, " +
					"?, ?, ?, ?, ?, ?" +
					")"
					;
			preparedStatementInsert = connection.prepareStatement(insertSql);

			// update sql
			String updateSql = "update TMP_US_ORGANIZATION_ORIGIN " +
					"set " +
					"ID=?, DELETED=?, PARENT_ORGANIZATION_ID=?, CODE=?, NAME=?, " +
					"DESCRIPTION=?, TYPE_ID=?, STATE=?, ENABLE=?, IS_DATA_CENTER=?, ORIGIN_CODE=? " +
					"where ID=?"
					;
			preparedStatementUpdate = connection.prepareStatement(updateSql);
			
            for (Organize organize : list) {
                // A dwyxbs of "1" gives STATE 0 and ENABLE 1; any other value, null included,
                // gives STATE 2 and ENABLE 0.
                int state = 0;
                int enable = 1;
                if(!"1".equals(organize.getDwyxbs())) {
                	state = 2;
                	enable = 0;
                }

                // A null or blank lsdwh is stored as parent "0", so dwcj 1 units without a parent
                // get "0".
                String parentOrganizationId = organize.getLsdwh();
                if (parentOrganizationId == null || StringUtils.isBlank(parentOrganizationId)) {
                    parentOrganizationId = "0";
                }

    			// Only a null or empty dwlbm falls back to "10002"; a blank value such as " " is
    			// kept as it is, unlike the parent check above.
    			String typeId = organize.getDwlbm();
    			if (typeId == null || typeId.isEmpty()) {
    				typeId = "10002";
    			}

				// Starts true and is cleared by any exception in the update block, including the
				// one thrown on purpose when no row matched.
				boolean updateOk = true;

    			try {
    				// update
        			preparedStatementUpdate.setString(1, organize.getDwh());
        			preparedStatementUpdate.setInt(2, 0);
        			preparedStatementUpdate.setString(3, parentOrganizationId);
        			preparedStatementUpdate.setString(4, organize.getDwh());
        			preparedStatementUpdate.setString(5, organize.getDwmc());
        			preparedStatementUpdate.setString(6, "");
        			preparedStatementUpdate.setString(7, typeId);
        			preparedStatementUpdate.setInt(8, state);
        			preparedStatementUpdate.setInt(9, enable);
        			preparedStatementUpdate.setInt(10, 1);
        			// ORIGIN_CODE is set from ydwdm on both update and insert.
        			preparedStatementUpdate.setString(11, organize.getYdwdm());

        			// Parameter 12 is the WHERE key, so the update matches a row only if its ID
        			// already equals dwh.
        			preparedStatementUpdate.setString(12, organize.getDwh());

    				int exec = preparedStatementUpdate.executeUpdate();
    				log.debug("{}, {} update exexute, {}", organize.getDwh(), organize.getDwmc(), exec);
    				// Zero matched rows becomes an exception so that the catch below sends the row
    				// to the insert path.
    				if (exec == 0) {
    					throw new Exception("no rows updated");
    				}
    			} catch (Exception e) {
        	        log.warn("{}, {} update Organize error, try insert", organize.getDwh(), organize.getDwmc());
        	        updateOk = false;
    			}
    			
    			if (!updateOk) {
    				// Binds the same eleven values as the update, in the same column order,
    				// without the WHERE key.
    				try {
    	    			// insert
						preparedStatementInsert.setString(1, organize.getDwh());
						preparedStatementInsert.setInt(2, 0);
						preparedStatementInsert.setString(3, parentOrganizationId);
						preparedStatementInsert.setString(4, organize.getDwh());
						preparedStatementInsert.setString(5, organize.getDwmc());
						preparedStatementInsert.setString(6, "");
						preparedStatementInsert.setString(7, typeId);
						preparedStatementInsert.setInt(8, state);
						preparedStatementInsert.setInt(9, enable);
						preparedStatementInsert.setInt(10, 1);
						preparedStatementInsert.setString(11, organize.getYdwdm());
	
						int exec = preparedStatementInsert.executeUpdate();
	    				log.debug("{}, {} insert exexute, {}", organize.getDwh(), organize.getDwmc(), exec);
    				} catch (Exception e) {
    	    	        // A failed insert is only logged, so this row is not stored in this run
    	    	        // and the loop moves on to the next organization.
    	    	        log.warn("{}, {} insert Organize error, skip", organize.getDwh(), organize.getDwmc());
    	    	        e.printStackTrace();
    				}
    			}

            }
		} catch (SQLException e) {
			// 因某种原因数据提交到数据库失败。抛出异常，以便下次运行重新采集
	        log.warn("回滚此次写入, 因为:" + e.getMessage());
			// An SQLException while preparing a statement aborts the job, so the change window
			// does not advance. Other exceptions abort the job too.
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} catch(Exception e) {
			// Wraps any other exception the same way, so doJob stops before it moves prevDateTime.
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		}
		finally {
			// 释放本批数据资源
			DBUtil.closeDBResources(preparedStatementUpdate, null);
			DBUtil.closeDBResources(preparedStatementInsert, null);
			// The statements are closed before the connection, one resource per call.
			DBUtil.closeDBResources(null, connection);
		}

	}
	
	/**
	 * Maps databaseType by exact, case-sensitive match. "MySQL8" or an empty value throws a
	 * RuntimeException, which shows up at the first connection a run opens.
	 */
	private DataBaseType getDatabaseType() {
		if("mysql8".equals(this.databaseType)) {
			return DataBaseType.MySql8;
		}
		else if("oracle".equals(this.databaseType)) {
			return DataBaseType.Oracle;
		}
		else if("dameng".equals(this.databaseType)) {
			return DataBaseType.Dameng;
		}
		else {
			throw new RuntimeException("not support databaseType: " + this.databaseType);
		}
	}

}
