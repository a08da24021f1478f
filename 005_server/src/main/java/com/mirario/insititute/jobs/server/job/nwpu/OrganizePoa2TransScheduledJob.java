/*
 * Pulls organization records from the POA remote page by page, starting from a window kept in the
 * bean, and writes them into TMP_US_ORGANIZATION_ORIGIN. Records with scbj "1" are always kept and
 * are deleted by ID. The other records must pass a level and parent test, and each one that passes
 * is updated or else inserted. handleScheduled runs doJob and then triggerJob. doJob recurses
 * through doJobByPage, which pairs readList with writeDB for each page, and then runs postJob's
 * status reset on TMP_US_ORGANIZATION_TRANS. prevDateTime, currDateTime and readCount are instance
 * state shared by these calls and kept between runs.
 */
package com.mirario.insititute.jobs.server.job.nwpu;

import com.mirario.insititute.jobs.nwpu.esb.dto.Organize;
import com.mirario.insititute.jobs.nwpu.esb.repo.poa.OrganizePOARemote;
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
 * The bean exists only when organizePoa2TransJob.enabled is exactly "true"; a missing property
 * means no bean and no schedule.
 */
@ConditionalOnProperty(name="organizePoa2TransJob.enabled", havingValue="true", matchIfMissing=false)
@Component
public class OrganizePoa2TransScheduledJob implements ScheduledJob {

    final private static Logger log = LoggerFactory.getLogger(OrganizePoa2TransScheduledJob.class);
	
	@Autowired
    private ApplicationEventPublisher applicationEventPublisher;

	@Value("${organizePoa2TransJob.writer.datasource.jdbcUrl}")
	private String jdbcUrl;
	@Value("${organizePoa2TransJob.writer.datasource.username}")
	private String username;
	@Value("${organizePoa2TransJob.writer.datasource.password}")
	private String password;
	@Value("${organizePoa2TransJob.pageSize:1000}")
	private int pageSize;
	/**
	 * Comma-separated event names for triggerJob; the default is an empty string.
	 */
	@Value("${organizePoa2TransJob.trigger.events:}")
	private String triggerEvents;

	/**
	 * Window start passed to the POA remote. The first doJob seeds it to seven days before now,
	 * and each finished run sets it to that run's currDateTime. It lives only in memory, so a
	 * restart reverts to the seven-day default.
	 */
	private String prevDateTime;

	// rows of the last page the remote returned, before filtering
	private int readCount;
	/**
	 * Taken before the first page is read, so changes made during paging are picked up by the next
	 * run rather than lost.
	 */
	private String currDateTime;
	
	@Autowired
	private OrganizePOARemote organizePoaRemote;

	/**
	 * Consulted by getDatabaseType whenever writeDB or executeSql opens a connection.
	 */
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;

	/**
	 * The initial delay (5000 ms by default) applies only when no cron expression is set. If doJob
	 * throws, triggerJob is not reached and no events go out.
	 */
	@Override
	@Async
	@Scheduled(cron="${organizePoa2TransJob.scheduled.cron:}",
			fixedDelayString="${organizePoa2TransJob.scheduled.fixedDelay:}",
			initialDelayString="#{'${organizePoa2TransJob.scheduled.cron:}' == '' ? '${organizePoa2TransJob.scheduled.initialDelay:5000}' : ''}")
	public void handleScheduled() {
		doJob();
		triggerJob();
	}

	@Override
	public void doJob() {
		log.info("doJob start at {}", System.currentTimeMillis());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Calendar cNow = Calendar.getInstance();
		// Same yyyy-MM-dd HH:mm:ss form as prevDateTime.
		currDateTime = sdf.format(cNow.getTime());
		
		if(prevDateTime == null || prevDateTime.isEmpty()) {
			cNow.add(Calendar.DATE, -7); // 第一次默认7天
			prevDateTime = sdf.format(cNow.getTime());
		}

		// Paging always restarts at page 1, and every page uses the same window start.
		doJobByPage(1, pageSize, prevDateTime);
		postJob();

		// The window advances only when every page's write was attempted.
		prevDateTime = currDateTime;

		log.info("doJob stop at {}", System.currentTimeMillis());
	}

	private void preJob() {
		// 若有需要，可在此处做一些准备工作
	}
	/**
	 * Handles one page and recurses while the remote filled it. With pageSize 1000, pages of 1000
	 * and then 40 rows make two calls, even if filtering kept only a few rows of the first. Each
	 * extra page adds one stack frame and waits 500 ms first.
	 */
	private void doJobByPage(int pageIndex, int pageSize, String dateTime) {
        log.debug("OrganizePoa2TransScheduledJob.doJobByPage, pageIndex={}, pageSize={}, dateTime={}",
        		pageIndex, pageSize, dateTime);
        // The page is full when the remote returned pageSize rows, before readList drops any.
        int currentItemCount = -1;

        List<Organize> list = readList(pageIndex, pageSize, dateTime);
        // readList leaves the raw page size in readCount; it has to be copied before the recursive
        // call reads the next page.
        currentItemCount = readCount;
        log.debug("OrganizePoa2TransScheduledJob.doJobByPage, currentItemCount={}", currentItemCount);
        // If writeDB throws, the recursion unwinds without reading later pages, and postJob and
        // the window update in doJob are skipped.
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
	 * executeSql only logs an SQLException from this update, so a failed reset does not stop doJob
	 * from moving the window.
	 */
	private void postJob() {
		// 若有需要，可在此处做一些扫尾工作
		
		// 将本轮已经处理完成的数据置为新数据
		executeSql("update TMP_US_ORGANIZATION_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null where TRANS_STATUS in ('1', '2', '3') and PROC_STATUS in ('0')");

	}
	/**
	 * One JobTriggerEvent is published per comma-separated name, in order and untrimmed; for "x,y"
	 * the events are "x" and then "y".
	 */
	@Override
	public void triggerJob() {
		// 若有需要，可在此处触发其他事件
		
		for(String triggerEvent : triggerEvents.split(",")) {
			applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent));
		}
	}

    /**
     * Executes one statement on a fresh auto-commit connection. Errors from execute are logged at
     * debug level and dropped. Errors from setAutoCommit or prepareStatement become
     * WRITE_DATA_ERROR, while a getConnection failure happens outside the try and propagates as it
     * is.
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
			// preparedStatement may still be null here if preparation failed; the connection is
			// closed in every case.
			DBUtil.closeDBResources(preparedStatement, connection);
		}
    }
	
	/**
	 * 读数据
	 * @return 满足条件的组织列表
	 */
	private List<Organize> readList(int pageIndex, int pageSize, String dateTime){

		List<Organize> organizeList = new ArrayList<>();
		// Page indexes start at 1; readCount records the raw size before any filtering.
		List<Organize> organizes = organizePoaRemote.list(pageIndex, pageSize, dateTime);
		readCount = organizes.size();

        // 判断满足进入统一组织字典条件
        for (Organize organize : organizes) {
        	// 作废标志为1的直接保留，写入时删除
			if("1".equals(organize.getScbj())) {
				// Deletion-flagged rows skip the level and parent test below; for example, scbj
				// "1" with dwcj 3 is still passed to writeDB.
				organizeList.add(organize);
				continue;
			}
        	
        	// 仅保留 dwcj 为 1 或 2 的单位，且 dwcj 不为 1 时须有上级单位
        	if (StringUtils.isBlank(organize.getLsdwh()) && !"1".equals(organize.getDwcj()) || 
        			!"1".equals(organize.getDwcj()) && !"2".equals(organize.getDwcj())) {
                // Dropped, for example, when dwcj is 2 and lsdwh is blank, or when dwcj is 3 or
                // null. dwcj 1 survives with or without lsdwh.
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
		// Applies one page to the ORIGIN table. scbj "1" rows are deleted, and the others are
		// updated by ID or, failing that, inserted. A row's delete, or its update-then-insert, is
		// logged on failure and that row is skipped. Other exceptions in the try, such as
		// statement preparation failing, are wrapped as WRITE_DATA_ERROR. One connection and three
		// prepared statements serve the whole page.
		Connection connection = DBUtil.getConnection(this.getDatabaseType(), jdbcUrl, username, password);

		PreparedStatement preparedStatementInsert = null;
		PreparedStatement preparedStatementUpdate = null;
		PreparedStatement preparedStatementDelete = null;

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

			// delete sql
			String deleteSql = "DELETE FROM TMP_US_ORGANIZATION_ORIGIN where ID=?";
			// Prepared for every page, even one with no scbj "1" rows.
			preparedStatementDelete = connection.prepareStatement(deleteSql);

            for (Organize organize : list) {
				// 如果作废标志为1，直接物理删除
				if("1".equals(organize.getScbj())) {
					try {
						// Only dwh is used, and no field mapping is done for a deleted row.
						preparedStatementDelete.setString(1, organize.getDwh());
	
						// A count of 0, when no row has that ID, is logged and not treated as an
						// error.
						int exec = preparedStatementDelete.executeUpdate();
	    				log.debug("{}, {} delete exexute, {}", organize.getDwh(), organize.getDwmc(), exec);
					} catch (Exception e) {
	    	    		log.warn("{}, {} delete Organize error, skip", organize.getDwh(), organize.getDwmc());
	    	    		e.printStackTrace();
					}
					
					// Skips the upsert; without this, the update would match nothing and the
					// insert fallback would recreate the row just deleted.
					continue;
				}
            	
                // A dwyxbs of "1" gives STATE 0 and ENABLE 1; anything else, null included, gives
                // STATE 2 and ENABLE 0.
                int state = 0;
                int enable = 1;
                if(!"1".equals(organize.getDwyxbs())) {
                	state = 2;
                	enable = 0;
                }

                // A null or blank lsdwh is stored as parent "0", which covers dwcj 1 units that
                // have no parent.
                String parentOrganizationId = organize.getLsdwh();
                if (parentOrganizationId == null || StringUtils.isBlank(parentOrganizationId)) {
                    parentOrganizationId = "0";
                }

    			// Only null or empty falls back to "10002"; a whitespace-only dwlbm is kept,
    			// unlike lsdwh above.
    			String typeId = organize.getDwlbm();
    			if (typeId == null || typeId.isEmpty()) {
    				typeId = "10002";
    			}

				// Cleared by any exception in the update block, including the deliberate one for
				// zero matched rows.
				boolean updateOk = true;

    			// ID and CODE both take dwh, and DELETED 0, an empty DESCRIPTION and
    			// IS_DATA_CENTER 1 are fixed for every row.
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
        			// Update fills ORIGIN_CODE from ydwdm, as insert does.
        			preparedStatementUpdate.setString(11, organize.getYdwdm());

        			// WHERE key: the update finds a row only if its ID already equals dwh.
        			preparedStatementUpdate.setString(12, organize.getDwh());

    				int exec = preparedStatementUpdate.executeUpdate();
    				log.debug("{}, {} update exexute, {}", organize.getDwh(), organize.getDwmc(), exec);
    				// Turning zero matched rows into an exception sends this organization to the
    				// insert path below.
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
						// ORIGIN_CODE is filled from ydwdm.
						preparedStatementInsert.setString(11, organize.getYdwdm());
	
						int exec = preparedStatementInsert.executeUpdate();
	    				log.debug("{}, {} insert exexute, {}", organize.getDwh(), organize.getDwmc(), exec);
    				} catch (Exception e) {
    	    	        // The row is only logged and left unwritten for this run; the loop
    	    	        // continues with the next organization.
    	    	        log.warn("{}, {} insert Organize error, skip", organize.getDwh(), organize.getDwmc());
    	    	        e.printStackTrace();
    				}
    			}

            }
		} catch (SQLException e) {
			// 因某种原因数据提交到数据库失败。抛出异常，本轮时间窗口不前移
	        log.warn("回滚此次写入, 因为:" + e.getMessage());
			// Only SQLExceptions from statement preparation reach here, because per-row errors are
			// caught inside the loop. The run is aborted so the page is read again next time.
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} catch(Exception e) {
			// Any other failure is wrapped the same way, so doJob keeps the old prevDateTime.
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		}
		finally {
			// 释放本批数据资源
			DBUtil.closeDBResources(preparedStatementUpdate, null);
			DBUtil.closeDBResources(preparedStatementInsert, null);
			DBUtil.closeDBResources(preparedStatementDelete, null);
			// The connection is closed last, after all three statements.
			DBUtil.closeDBResources(null, connection);
		}

	}
	
	/**
	 * Maps databaseType by exact, case-sensitive match; any other value, "Oracle" for instance,
	 * throws a RuntimeException when the first connection is opened.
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
