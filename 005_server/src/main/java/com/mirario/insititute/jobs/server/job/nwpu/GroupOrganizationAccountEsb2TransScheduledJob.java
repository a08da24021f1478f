/*
 * Copies organization-account role assignments from a remote ESB service into the
 * TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN staging table, one row per role plus two kinds of summary
 * rows. A scheduled run goes handleScheduled → doJob → triggerJob. doJob clears the staging table
 * and both summary maps, then loads every page through writeDB. It then writes the two summary
 * maps and finally marks pending rows in TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS as processed. The
 * maps are instance state that writeDB fills across all pages and the writeDB_DWZCJLD /
 * writeDB_DWCJLD methods read afterwards, so that order of calls must hold.
 */
package com.mirario.insititute.jobs.server.job.nwpu;

import com.mirario.insititute.jobs.nwpu.esb.dto.GroupOrganizationAccount;
import com.mirario.insititute.jobs.nwpu.esb.repo.esb.PostESBRemote;
import com.mirario.insititute.jobs.server.event.JobTriggerEvent;
import com.mirario.insititute.jobs.server.exception.JobsException;
import com.mirario.insititute.jobs.server.job.ScheduledJob;
import com.mirario.insititute.jobs.server.util.DBUtil;
import com.mirario.insititute.jobs.server.util.DBUtilErrorCode;
import com.mirario.insititute.jobs.server.util.DataBaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
 * 通过ESB远程服务读取组织账号角色信息
 * 转换成TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN的脏数据保存
 */
@Deprecated
@ConditionalOnProperty(name = "groupOrganizationAccountEsb2TransJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class GroupOrganizationAccountEsb2TransScheduledJob implements ScheduledJob {
	private static final Logger log = LoggerFactory.getLogger(GroupOrganizationAccountEsb2TransScheduledJob.class);

	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;

	@Value("${groupOrganizationAccountEsb2TransJob.writer.datasource.jdbcUrl}")
	private String jdbcUrl;

	@Value("${groupOrganizationAccountEsb2TransJob.writer.datasource.username}")
	private String username;

	@Value("${groupOrganizationAccountEsb2TransJob.writer.datasource.password}")
	private String password;

	/**
	 * Rows requested per ESB page; a page that returns exactly this many rows is also the signal
	 * to fetch the next page.
	 */
	@Value("${groupOrganizationAccountEsb2TransJob.pageSize:1000}")
	private int pageSize;

	/**
	 * Comma-separated event names published after each run; with no property set this is an empty
	 * string.
	 */
	@Value("${groupOrganizationAccountEsb2TransJob.trigger.events:}")
	private String triggerEvents;
	
	/**
	 * Passed unchanged as the dateTime filter on every page request of a run.
	 */
	private String prevDateTime;
	private String currDateTime;

	@Autowired
	private PostESBRemote postESBRemote;

	/**
	 * The initialDelay expression is empty when a cron is configured; otherwise it defaults to
	 * 5000 ms before the first fixed-delay run.
	 */
	@Override
	@Async
	@Scheduled(cron = "${groupOrganizationAccountEsb2TransJob.scheduled.cron:}",
			fixedDelayString = "${groupOrganizationAccountEsb2TransJob.scheduled.fixedDelay:}",
			initialDelayString = "#{'${groupOrganizationAccountEsb2TransJob.scheduled.cron:}' == '' ? '${groupOrganizationAccountEsb2TransJob.scheduled.initialDelay:5000}' : ''}")
	public void handleScheduled() {
		doJob();
		
		// Events are published only after doJob returns, so listeners run after the staging table
		// has been fully written.
		triggerJob();
	}

	/**
	 * Synchronized because the two summary maps are instance fields that a second concurrent run
	 * would reset and refill mid-run.
	 */
	@Override
	public synchronized void doJob() {
		log.info("doJob start at {}", System.currentTimeMillis());
		
		preJob();
		
		// Paging starts at page 1 and recurses until a short page is returned.
		doJobByPage(1, pageSize, prevDateTime);
		
		// Summary rows are written only after all pages have been read, because one key can
		// collect records spread over several pages.
		writeDB_DWZCJLD();
		writeDB_DWCJLD();
		
		postJob();
		
		log.info("doJob stop at {}", System.currentTimeMillis());
	}

	/**
	 * 执行前置任务
	 */
	private void preJob() {
		//准备前删除已存在的记录
		mapDWZCJLD = new LinkedHashMap<>();
		// Reset before the first writeDB call so that summaries from the previous run are not
		// written again.
		mapDWCJLD = new LinkedHashMap<>();
		// Runs with autocommit. If the DELETE itself fails, executeSql only logs the error and the
		// run continues.
		executeSql("DELETE FROM TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN");
	}

	private void doJobByPage(int pageIndex, int pageSize, String dateTime) {
		log.debug("GroupOrganizationAccountEsb2TransScheduledJob.doJobByPage, pageIndex={}, pageSize={}, dateTime={}",
				pageIndex, pageSize, dateTime);
		
		int currentItemCount = -1;
		
		//1.查询
		List<GroupOrganizationAccount> list = readList(pageIndex, pageSize, dateTime);
		currentItemCount = list.size();
		
		log.debug("doJobByPage, currentItemCount={}", currentItemCount);
		writeDB(list);

		// Any page with fewer rows than pageSize, including an empty one, ends the chain. For
		// example, with pageSize 1000 and 2500 source rows, the job reads pages 1, 2 and 3 with
		// 1000, 1000 and 500 rows. With exactly 2000 rows it reads a third, empty page. Each full
		// page adds one stack frame.
		if (currentItemCount == pageSize) {
			//继续
			try {
				// Pauses 500 ms between consecutive ESB page requests.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			//循环
			pageIndex++;
			doJobByPage(pageIndex, pageSize, dateTime);
		}
	}

	/**
	 * 执行后置任务
	 */
	private void postJob() {
		//将转换状态为1、2、3且未处理的记录标记为已处理
		executeSql("update TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null where TRANS_STATUS in ('1', '2', '3') and PROC_STATUS in ('0')");
	}
	
	/**
	 * Each comma-separated name becomes one JobTriggerEvent. Names are not trimmed, so "a, b"
	 * publishes "a" and " b".
	 */
	@Override
	public void triggerJob() {
		//多个事件之间，使用逗号进行分隔
		for (String triggerEvent : this.triggerEvents.split(",")) {
			applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent));
		}
	}

	/**
	 * A SQLException from execute is logged and swallowed, so the caller carries on. Failures in
	 * setAutoCommit or prepareStatement are rethrown as JobsException with WRITE_DATA_ERROR. The
	 * connection is opened per call and closed in finally.
	 */
	private void executeSql(String sql) {
		PreparedStatement preparedStatement = null;

		Connection connection = DBUtil.getConnection(getDatabaseType(), jdbcUrl, username, password);
		try {
			connection.setAutoCommit(true);

			preparedStatement = connection.prepareStatement(sql);

			try {
				preparedStatement.execute();
			} catch (SQLException e) {
				//如果执行失败，不再进行处理，忽略掉
				log.error(e.getMessage());
			} finally {
				preparedStatement.clearParameters();
			}

		} catch (Exception e) {
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			DBUtil.closeDBResources(preparedStatement, connection);
		}
	}

	//读取(远程服务调用)
	private List<GroupOrganizationAccount> readList(int pageIndex, int pageSize, String dateTime) {
		// The fourth argument is always null here.
		return postESBRemote.listGroupOrganizationAccount(pageIndex, pageSize, dateTime, null);
	}

	//写入远程数据库表
	private void writeDB(List<GroupOrganizationAccount> list) {

		//2.插入
		PreparedStatement preparedStatement = null;

		// One connection and one transaction per page.
		Connection connection = DBUtil.getConnection(getDatabaseType(), jdbcUrl, username, password);
		try {
			// Autocommit is off, so a page's whole batch is committed or rolled back together.
			connection.setAutoCommit(false);

			preparedStatement = connection.prepareStatement(
					"INSERT INTO TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN (ID, DELETED, JSLX, GROUP_CODE, ORGANIZATION_CODE, ACCOUNT_NAME ) VALUES (?, ?, ?, ?, ?, ?)"
			);

			//ESB_GROUP_ORGANIZATION_ACCOUNT视图的字段到[TMP]GROUP_ORGANIZATION_ACCOUNT_ORIGIN的字段映射如下：
			//ESB_GROUP_ORGANIZATION_ACCOUNT.ID
			//如果ESB_GROUP_ORGANIZATION_ACCOUNT.SCBJ字段不为空，则对应的为GROUP_ORGANIZATION_ACCOUNT_ORIGIN.DELETED=1
			//否则，GROUP_ORGANIZATION_ACCOUNT_ORIGIN.DELETED=0
			//GROUP按ESB_GROUP_ORGANIZATION_ACCOUNT.JSLX取对应角色组，部门取的是ESB_GROUP_ORGANIZATION_ACCOUNT.DWH
			for (GroupOrganizationAccount goa : list) {
				if (log.isTraceEnabled()) {
					log.trace("goa is {}", goa);
				}

				//1.返回结果插入到本地数据库表
				String id = goa.getId();
				// A non-blank SCBJ means deleted (1). A null, empty or whitespace-only SCBJ means
				// 0.
				int deleted = (goa.getScbj() != null && !goa.getScbj().trim().isEmpty()) ? 1 : 0;
				// JSLX values 1 to 6 each map to one GROUP_CODE, which is also appended to the ID.
				// For example, ID "A7" with JSLX "3" becomes "A7_dwfzld" with GROUP_CODE dwfzld.
				// Any other JSLX adds no row and feeds no summary.
				String jslx = goa.getJslx();
				String organizationCode = goa.getDwh();
				String accountName = goa.getJzggh();

				//处理角色类型
				if ("1".equals(jslx)) {
					//id 需要改为唯一的,采用直接后面加字符串
					preparedStatement.setString(1, id + "_dwzzld");
					preparedStatement.setInt(2, deleted);
					preparedStatement.setString(3, jslx);
					preparedStatement.setString(4, "dwzzld");
					preparedStatement.setString(5, organizationCode);
					preparedStatement.setString(6, accountName);
					preparedStatement.addBatch();
				} else if ("2".equals(jslx)) {
					//id 需要改为唯一的,采用直接后面加字符串
					preparedStatement.setString(1, id + "_xzzzld");
					preparedStatement.setInt(2, deleted);
					preparedStatement.setString(3, jslx);
					preparedStatement.setString(4, "xzzzld");
					preparedStatement.setString(5, organizationCode);
					preparedStatement.setString(6, accountName);
					preparedStatement.addBatch();
				} else if ("3".equals(jslx)) {
					//id 需要改为唯一的,采用直接后面加字符串
					preparedStatement.setString(1, id + "_dwfzld");
					preparedStatement.setInt(2, deleted);
					preparedStatement.setString(3, jslx);
					preparedStatement.setString(4, "dwfzld");
					preparedStatement.setString(5, organizationCode);
					preparedStatement.setString(6, accountName);
					preparedStatement.addBatch();
				}

				// A separate if chain, but its codes 4 to 6 never overlap with 1 to 3, so each
				// record adds at most one per-role row.
				if ("4".equals(jslx)) {
					//id 需要改为唯一的,采用直接后面加字符串
					preparedStatement.setString(1, id + "_xzfzld");
					preparedStatement.setInt(2, deleted);
					preparedStatement.setString(3, jslx);
					preparedStatement.setString(4, "xzfzld");
					preparedStatement.setString(5, organizationCode);
					preparedStatement.setString(6, accountName);
					preparedStatement.addBatch();
				} else if ("5".equals(jslx)) {
					//id 需要改为唯一的,采用直接后面加字符串
					preparedStatement.setString(1, id + "_bgszr");
					preparedStatement.setInt(2, deleted);
					preparedStatement.setString(3, jslx);
					preparedStatement.setString(4, "bgszr");
					preparedStatement.setString(5, organizationCode);
					preparedStatement.setString(6, accountName);
					preparedStatement.addBatch();
				} else if ("6".equals(jslx)) {
					//id 需要改为唯一的,采用直接后面加字符串
					preparedStatement.setString(1, id + "_REMS");
					preparedStatement.setInt(2, deleted);
					preparedStatement.setString(3, jslx);
					preparedStatement.setString(4, "REMS");
					preparedStatement.setString(5, organizationCode);
					preparedStatement.setString(6, accountName);
					preparedStatement.addBatch();
				}

				// JSLX 1 to 4 also feed the TY_DWCJLD summary keyed by organization and account.
				// For example, organization "D01" with account "T9" gives key
				// "TY_DWCJLD__D01__T9".
				if ("1".equals(jslx) || "2".equals(jslx) || "3".equals(jslx) || "4".equals(jslx)) {
					//处理汇总
					String key = String.format("%s__%s__%s", "TY_DWCJLD", organizationCode, accountName);

					// An existing summary can only have its SCBJ cleared, never set. So it ends up
					// deleted only if every contributing record was deleted. Its DWH, DWMC and
					// JZGGH stay as taken from the first record.
					if (mapDWCJLD.containsKey(key)) {
						GroupOrganizationAccount value = mapDWCJLD.get(key);
						//只要有一条未删除，汇总记录即为未删除
						if (goa.getScbj() == null || goa.getScbj().trim().isEmpty()) {
							//脏表上需要是空
							value.setScbj(null);
						}
						
					} else {
						// A new summary gets JSLX "1234". It copies SCBJ only when SCBJ is
						// non-blank, and a blank value is stored as null.
						GroupOrganizationAccount value = new GroupOrganizationAccount();
						value.setId(key);
						value.setJslx("1234");
						value.setDwh(goa.getDwh());
						value.setDwmc(goa.getDwmc());
						value.setJzggh(goa.getJzggh());
						if (goa.getScbj() == null || goa.getScbj().trim().isEmpty()) {
							//脏表上需要是空
							value.setScbj(null);
						} else {
							value.setScbj(goa.getScbj());
						}
						mapDWCJLD.put(key, value);
					}

				}

				//特殊处理,JSLX=1、2处理
				if ("1".equals(jslx) || "2".equals(jslx)) {
					//添加到Map中,再待写入最终表
					String key = String.format("%s__%s__%s", "dwzcjld", organizationCode, accountName);

					// Same merge for JSLX 1 and 2 under the dwzcjld prefix. For example, a deleted
					// JSLX 1 record followed by a live JSLX 2 record for the same organization and
					// account clears SCBJ, so the summary is written with DELETED 0.
					if (mapDWZCJLD.containsKey(key)) {
						GroupOrganizationAccount value = mapDWZCJLD.get(key);
						//只要有一条未删除，汇总记录即为未删除
						if (goa.getScbj() == null || goa.getScbj().trim().isEmpty()) {
							//脏表上需要是空
							value.setScbj(null);
						}
					} else {
						GroupOrganizationAccount value = new GroupOrganizationAccount();
						value.setId(key);
						value.setJslx("12");
						value.setDwh(goa.getDwh());
						value.setDwmc(goa.getDwmc());
						value.setJzggh(goa.getJzggh());
						if (goa.getScbj() == null || goa.getScbj().trim().isEmpty()) {
							//脏表上需要是空
							value.setScbj(null);
						} else {
							value.setScbj(goa.getScbj());
						}
						mapDWZCJLD.put(key, value);
					}

				}
				
			}

			// With an empty page, this runs an empty batch and commits nothing.
			preparedStatement.executeBatch();
			connection.commit();
			
		} catch (SQLException e) {
			// The rollback undoes only this page's inserts. The exception is not rethrown, so the
			// next page is still fetched, and map entries added while reading this page are kept
			// and still written as summaries.
			log.warn("回滚此次写入, 因为:" + e.getMessage());
			try {
				connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			// Non-SQL failures, for example a null list, abort the run as JobsException.
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			DBUtil.closeDBResources(preparedStatement, connection);
		}

	}

	/**
	 * Keys are prefix__organization__account. LinkedHashMap keeps first-seen order, so summary
	 * rows are inserted in the order they were read.
	 */
	private Map<String, GroupOrganizationAccount> mapDWZCJLD = new LinkedHashMap<>();
	private Map<String, GroupOrganizationAccount> mapDWCJLD = new LinkedHashMap<>();

	/**
	 * Read by getDatabaseType; defaults to mysql8.
	 */
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;
	//写入远程数据库表
	private void writeDB_DWZCJLD() {
		// The summaries gathered from all pages, written in one batch and one transaction.
		List<GroupOrganizationAccount> list = new ArrayList<>(mapDWZCJLD.values());

		//2.插入
		PreparedStatement preparedStatement = null;

		Connection connection = DBUtil.getConnection(getDatabaseType(), jdbcUrl, username, password);
		try {
			connection.setAutoCommit(false);

			preparedStatement = connection.prepareStatement(
					"INSERT INTO TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN (ID, DELETED, JSLX, GROUP_CODE, ORGANIZATION_CODE, ACCOUNT_NAME ) VALUES (?, ?, ?, ?, ?, ?)"
			);

			//如果SCBJ字段不为空，则对应的为GROUP_ORGANIZATION_ACCOUNT_ORIGIN.DELETED=1
			//否则，GROUP_ORGANIZATION_ACCOUNT_ORIGIN.DELETED=0
			for (GroupOrganizationAccount goa : list) {
				if (log.isTraceEnabled()) {
					log.trace("goa is {}", goa);
				}

				//1.返回结果插入到本地数据库表
				String id = goa.getId();
				int deleted = (goa.getScbj() != null && !goa.getScbj().trim().isEmpty()) ? 1 : 0;
				String jslx = goa.getJslx();
				String organizationCode = goa.getDwh();
				String accountName = goa.getJzggh();

				// The ID is the map key, for example "dwzcjld__D01__T9", so it is distinct from
				// every other row within this map.
				preparedStatement.setString(1, id); //已经为唯一时无需重新设置
				preparedStatement.setInt(2, deleted);
				// Always "12" here, as set when the summary was created in writeDB.
				preparedStatement.setString(3, jslx);
				preparedStatement.setString(4, "dwzcjld");
				preparedStatement.setString(5, organizationCode);
				preparedStatement.setString(6, accountName);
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
		} catch (Exception e) {
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			DBUtil.closeDBResources(preparedStatement, connection);
		}
	}

	//写入远程数据库表
	private void writeDB_DWCJLD() {
		List<GroupOrganizationAccount> list = new ArrayList<>(mapDWCJLD.values());

		//2.插入
		PreparedStatement preparedStatement = null;

		Connection connection = DBUtil.getConnection(getDatabaseType(), jdbcUrl, username, password);
		try {
			connection.setAutoCommit(false);

			preparedStatement = connection.prepareStatement(
					"INSERT INTO TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN (ID, DELETED, JSLX, GROUP_CODE, ORGANIZATION_CODE, ACCOUNT_NAME ) VALUES (?, ?, ?, ?, ?, ?)"
			);

			//如果SCBJ字段不为空，则对应的为GROUP_ORGANIZATION_ACCOUNT_ORIGIN.DELETED=1
			//否则，GROUP_ORGANIZATION_ACCOUNT_ORIGIN.DELETED=0
			for (GroupOrganizationAccount goa : list) {
				if (log.isTraceEnabled()) {
					log.trace("goa is {}", goa);
				}

				//1.返回结果插入到本地数据库表
				String id = goa.getId();
				int deleted = (goa.getScbj() != null && !goa.getScbj().trim().isEmpty()) ? 1 : 0;
				String jslx = goa.getJslx();
				String organizationCode = goa.getDwh();
				String accountName = goa.getJzggh();

				preparedStatement.setString(1, id); //已经为唯一时无需重新设置
				preparedStatement.setInt(2, deleted);
				preparedStatement.setString(3, jslx);
				// These rows carry JSLX "1234" and group code TY_DWCJLD.
				preparedStatement.setString(4, "TY_DWCJLD");
				preparedStatement.setString(5, organizationCode);
				preparedStatement.setString(6, accountName);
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
		} catch (Exception e) {
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			DBUtil.closeDBResources(preparedStatement, connection);
		}
	}

	/**
	 * Called before every connection is opened. An unsupported value therefore throws a
	 * RuntimeException at preJob's DELETE, before any data is read.
	 */
	private DataBaseType getDatabaseType() {
		//支持mysql8,oracle,dameng
		if ("mysql8".equals(databaseType)) {
			return DataBaseType.MySql8;
		} else if ("oracle".equals(databaseType)) {
			return DataBaseType.Oracle;
		} else if ("dameng".equals(databaseType)) {
			return DataBaseType.Dameng;
		} else {
			throw new RuntimeException("not support databaseType: " + this.databaseType);
		}
	}
}
