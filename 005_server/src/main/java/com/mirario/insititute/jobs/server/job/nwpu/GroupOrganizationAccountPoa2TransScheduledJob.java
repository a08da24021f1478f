/*
 * Rebuilds the staging table TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN from group, organization and
 * account role records fetched page by page from PostPOARemote, then publishes the configured
 * trigger events. doJob runs preJob, which clears the table and the two merge maps, then fetches
 * each page and lets writeDB insert one row per recognized role while filling the maps. After
 * every page is read, the merged map entries are inserted, and postJob flags pending rows in
 * TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS for processing. The maps are instance state shared across
 * these steps, so the merged writes must come after the last page.
 */
package com.mirario.insititute.jobs.server.job.nwpu;

import com.mirario.insititute.jobs.nwpu.esb.dto.GroupOrganizationAccount;
import com.mirario.insititute.jobs.nwpu.esb.repo.poa.PostPOARemote;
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
 * The bean is created only when the property is exactly "true"; a missing property leaves the job
 * disabled.
 */
@ConditionalOnProperty(name="groupOrganizationAccountPoa2TransJob.enabled", havingValue="true", matchIfMissing=false)
@Component
public class GroupOrganizationAccountPoa2TransScheduledJob implements ScheduledJob {

	private static final Logger log = LoggerFactory.getLogger(GroupOrganizationAccountPoa2TransScheduledJob.class);

	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;

	@Value("${groupOrganizationAccountPoa2TransJob.writer.datasource.jdbcUrl}")
	private String jdbcUrl;

	@Value("${groupOrganizationAccountPoa2TransJob.writer.datasource.username}")
	private String username;

	@Value("${groupOrganizationAccountPoa2TransJob.writer.datasource.password}")
	private String password;

	/**
	 * A page that returns exactly this many records makes doJobByPage request the next page.
	 */
	@Value("${groupOrganizationAccountPoa2TransJob.pageSize:1000}")
	private int pageSize;

	/**
	 * Comma-separated event names that triggerJob publishes after each scheduled run.
	 */
	@Value("${groupOrganizationAccountPoa2TransJob.trigger.events:}")
	private String triggerEvents;

	private String prevDateTime;

	private String currDateTime;

	@Autowired
	private PostPOARemote postPOARemote;

	@Override
	@Async
	@Scheduled(cron="${groupOrganizationAccountPoa2TransJob.scheduled.cron:}",
			fixedDelayString="${groupOrganizationAccountPoa2TransJob.scheduled.fixedDelay:}",
			initialDelayString="#{'${groupOrganizationAccountPoa2TransJob.scheduled.cron:}' == '' ? '${groupOrganizationAccountPoa2TransJob.scheduled.initialDelay:25000}' : ''}")
	public void handleScheduled() {
		// Trigger events go out only after doJob returns, so listeners run after the staging
		// writes.
		doJob();

		triggerJob();
	}

	@Override
	public synchronized void doJob() {
		log.info("doJob start at {}", System.currentTimeMillis());

		preJob();
		doJobByPage(1, pageSize, prevDateTime);
		writeDB_DWZCJLD();
		writeDB_DWCJLD();
		postJob();

		log.info("doJob stop at {}", System.currentTimeMillis());
	}

	private void preJob() {
		mapDWZCJLD = new LinkedHashMap<>();
		mapDWCJLD = new LinkedHashMap<>();

		// Runs with autocommit, so the old rows are gone before any page is written.
		executeSql("DELETE FROM TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN");
	}

	/**
	 * Recurses while a page comes back full, e.g. with pageSize 1000 and 2500 records: page 1
	 * (1000), page 2 (1000), page 3 (500) stops; with exactly 2000 records, a third call returns 0
	 * rows and ends.
	 */
	private void doJobByPage(int pageIndex, int pageSize, String dateTime) {
		log.debug("GroupOrganizationAccountPoa2TransScheduledJob.doJobByPage, pageIndex={}, pageSize={}, dateTime={}", pageIndex, pageSize, dateTime);

		int currentItemCount = -1;

		List<GroupOrganizationAccount> list = readList(pageIndex, pageSize, dateTime);

		currentItemCount = list.size();
		log.debug("doJobByPage, currentItemCount={}", currentItemCount);

		writeDB(list);

		if (currentItemCount == pageSize) {
			try {
				// Waits 500 ms between page requests.
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			pageIndex++;
			doJobByPage(pageIndex, pageSize, dateTime);
		}
	}

	private void postJob() {
		// Moves TRANS rows in status 1, 2 or 3 with PROC_STATUS '0' to PROC_STATUS '1', setting
		// PROC_RESULT '0' and clearing PROC_TIME.
		executeSql("update TMP_GROUP_ORGANIZATION_ACCOUNT_TRANS set PROC_STATUS='1', PROC_RESULT='0', PROC_TIME=null where TRANS_STATUS in ('1', '2', '3') and PROC_STATUS in ('0')");
	}

	@Override
	public void triggerJob() {
		// Each comma-separated name becomes one JobTriggerEvent.
		for (String triggerEvent : triggerEvents.split(",")) {
			applicationEventPublisher.publishEvent(new JobTriggerEvent(triggerEvent));
		}
	}

	private void executeSql(String sql) {
		// Opens a new connection per statement; getDatabaseType throws before the try if the type
		// is unknown.
		Connection connection = DBUtil.getConnection(getDatabaseType(), jdbcUrl, username, password);
		PreparedStatement preparedStatement = null;

		try {
			connection.setAutoCommit(true);

			preparedStatement = connection.prepareStatement(sql);

			try {
				// A SQLException from the statement itself is only logged, so doJob continues;
				// other failures are wrapped in JobsException.
				preparedStatement.execute();
			} catch (SQLException e) {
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

	private List<GroupOrganizationAccount> readList(int pageIndex, int pageSize, String dateTime) {
		return postPOARemote.listGroupOrganizationAccount(pageIndex, pageSize, dateTime, null);
	}

	// Writes one row per role record and collects the merged DWCJLD / DWZCJLD entries
	private void writeDB(List<GroupOrganizationAccount> list) {
		// Autocommit is off so each page's batch commits or rolls back as one transaction.
		Connection connection = DBUtil.getConnection(getDatabaseType(), jdbcUrl, username, password);
		PreparedStatement preparedStatement = null;

		try {
			connection.setAutoCommit(false);

			preparedStatement = connection.prepareStatement("INSERT INTO TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN (ID, DELETED, JSLX, GROUP_CODE, ORGANIZATION_CODE, ACCOUNT_NAME ) VALUES (?, ?, ?, ?, ?, ?)");

			for (GroupOrganizationAccount goa : list) {
				if (log.isTraceEnabled()) {
					log.trace("goa is {}", goa);
				}

				String id = goa.getId();
				// A record counts as deleted (1) when scbj is non-blank; null or whitespace gives
				// 0.
				int deleted = goa.getScbj() != null && !goa.getScbj().trim().isEmpty() ? 1 : 0;
				String jslx = goa.getJslx();
				String organizationCode = goa.getDwh();
				String accountName = goa.getJzggh();

				// The two if-chains test distinct jslx values, so a record yields at most one row;
				// jslx outside 1–6 writes none. Example: id "A", jslx "3" gives ID "A_dwfzld" with
				// GROUP_CODE "dwfzld".
				if ("1".equals(jslx)) {
					preparedStatement.setString(1, id + "_dwzzld");
					preparedStatement.setInt(2, deleted);
					preparedStatement.setString(3, jslx);
					preparedStatement.setString(4, "dwzzld");
					preparedStatement.setString(5, organizationCode);
					preparedStatement.setString(6, accountName);
					preparedStatement.addBatch();
				} else if ("2".equals(jslx)) {
					preparedStatement.setString(1, id + "_xzzzld");
					preparedStatement.setInt(2, deleted);
					preparedStatement.setString(3, jslx);
					preparedStatement.setString(4, "xzzzld");
					preparedStatement.setString(5, organizationCode);
					preparedStatement.setString(6, accountName);
					preparedStatement.addBatch();
				} else if ("3".equals(jslx)) {
					preparedStatement.setString(1, id + "_dwfzld");
					preparedStatement.setInt(2, deleted);
					preparedStatement.setString(3, jslx);
					preparedStatement.setString(4, "dwfzld");
					preparedStatement.setString(5, organizationCode);
					preparedStatement.setString(6, accountName);
					preparedStatement.addBatch();
				}
				if ("4".equals(jslx)) {
					preparedStatement.setString(1, id + "_xzfzld");
					preparedStatement.setInt(2, deleted);
					preparedStatement.setString(3, jslx);
					preparedStatement.setString(4, "xzfzld");
					preparedStatement.setString(5, organizationCode);
					preparedStatement.setString(6, accountName);
					preparedStatement.addBatch();
				} else if ("5".equals(jslx)) {
					preparedStatement.setString(1, id + "_bgszr");
					preparedStatement.setInt(2, deleted);
					preparedStatement.setString(3, jslx);
					preparedStatement.setString(4, "bgszr");
					preparedStatement.setString(5, organizationCode);
					preparedStatement.setString(6, accountName);
					preparedStatement.addBatch();
				} else if ("6".equals(jslx)) {
					preparedStatement.setString(1, id + "_REMS");
					preparedStatement.setInt(2, deleted);
					preparedStatement.setString(3, jslx);
					preparedStatement.setString(4, "REMS");
					preparedStatement.setString(5, organizationCode);
					preparedStatement.setString(6, accountName);
					preparedStatement.addBatch();
				}

				// Roles 1–4 merge into one entry per organization and account, e.g. dwh "D1",
				// jzggh "u1" gives key "TY_DWCJLD__D1__u1"; the first record supplies dwmc, and
				// any later non-deleted record clears scbj, so the entry stays deleted only if
				// every contributing record is.
				if ("1".equals(jslx) || "2".equals(jslx) || "3".equals(jslx) || "4".equals(jslx)) {
					String key = String.format("%s__%s__%s", "TY_DWCJLD", organizationCode, accountName);
					if (mapDWCJLD.containsKey(key)) {
						GroupOrganizationAccount value = mapDWCJLD.get(key);
						if (goa.getScbj() == null || goa.getScbj().trim().isEmpty()) {
							value.setScbj(null);
						}
					} else {
						GroupOrganizationAccount value = new GroupOrganizationAccount();
						value.setId(key);
						value.setJslx("1234");
						value.setDwh(goa.getDwh());
						value.setDwmc(goa.getDwmc());
						value.setJzggh(goa.getJzggh());
						if (goa.getScbj() != null && !goa.getScbj().trim().isEmpty()) {
							value.setScbj(goa.getScbj());
						} else {
							value.setScbj(null);
						}
						mapDWCJLD.put(key, value);
					}
				}

				// Roles 1 and 2 merge the same way into the "dwzcjld" keyed map with jslx "12".
				if ("1".equals(jslx) || "2".equals(jslx)) {
					String key = String.format("%s__%s__%s", "dwzcjld", organizationCode, accountName);
					if (mapDWZCJLD.containsKey(key)) {
						GroupOrganizationAccount value = mapDWZCJLD.get(key);
						if (goa.getScbj() == null || goa.getScbj().trim().isEmpty()) {
							value.setScbj(null);
						}
					} else {
						GroupOrganizationAccount value = new GroupOrganizationAccount();
						value.setId(key);
						value.setJslx("12");
						value.setDwh(goa.getDwh());
						value.setDwmc(goa.getDwmc());
						value.setJzggh(goa.getJzggh());
						if (goa.getScbj() != null && !goa.getScbj().trim().isEmpty()) {
							value.setScbj(goa.getScbj());
						} else {
							value.setScbj(null);
						}
						mapDWZCJLD.put(key, value);
					}
				}
			}

			// On SQLException the page is rolled back and the method returns without rethrowing;
			// map entries built from that page remain and are still written by the merged-write
			// methods.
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
	 * Keyed by "dwzcjld__<dwh>__<jzggh>"; LinkedHashMap keeps first-seen order, which becomes
	 * batch order.
	 */
	private Map<String, GroupOrganizationAccount> mapDWZCJLD = new LinkedHashMap<>();

	/**
	 * Keyed by "TY_DWCJLD__<dwh>__<jzggh>", filled from roles 1–4.
	 */
	private Map<String, GroupOrganizationAccount> mapDWCJLD = new LinkedHashMap<>();

	/**
	 * Selects the JDBC dialect through getDatabaseType; defaults to mysql8.
	 */
	@Value("${datasource.databaseType:mysql8}")
	private String databaseType;

	/**
	 * Inserts each merged entry with its map key as ID and GROUP_CODE "dwzcjld". Example: two
	 * records for D1/u1, one with scbj "1" and one blank, give a single row with DELETED 0.
	 */
	private void writeDB_DWZCJLD() {
		List<GroupOrganizationAccount> list = new ArrayList<>(mapDWZCJLD.values());

		Connection connection = DBUtil.getConnection(getDatabaseType(), jdbcUrl, username, password);
		PreparedStatement preparedStatement = null;

		try {
			connection.setAutoCommit(false);

			preparedStatement = connection.prepareStatement("INSERT INTO TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN (ID, DELETED, JSLX, GROUP_CODE, ORGANIZATION_CODE, ACCOUNT_NAME ) VALUES (?, ?, ?, ?, ?, ?)");

			for (GroupOrganizationAccount goa : list) {
				if (log.isTraceEnabled()) {
					log.trace("goa is {}", goa);
				}

				String id = goa.getId();
				int deleted = goa.getScbj() != null && !goa.getScbj().trim().isEmpty() ? 1 : 0;
				String jslx = goa.getJslx();
				String organizationCode = goa.getDwh();
				String accountName = goa.getJzggh();

				preparedStatement.setString(1, id);
				preparedStatement.setInt(2, deleted);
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

	/**
	 * Same as writeDB_DWZCJLD for the role 1–4 entries, writing jslx "1234" and GROUP_CODE
	 * "TY_DWCJLD".
	 */
	private void writeDB_DWCJLD() {
		List<GroupOrganizationAccount> list = new ArrayList<>(mapDWCJLD.values());

		Connection connection = DBUtil.getConnection(getDatabaseType(), jdbcUrl, username, password);
		PreparedStatement preparedStatement = null;

		try {
			connection.setAutoCommit(false);

			preparedStatement = connection.prepareStatement("INSERT INTO TMP_GROUP_ORGANIZATION_ACCOUNT_ORIGIN (ID, DELETED, JSLX, GROUP_CODE, ORGANIZATION_CODE, ACCOUNT_NAME ) VALUES (?, ?, ?, ?, ?, ?)");

			for (GroupOrganizationAccount goa : list) {
				if (log.isTraceEnabled()) {
					log.trace("goa is {}", goa);
				}

				String id = goa.getId();
				int deleted = goa.getScbj() != null && !goa.getScbj().trim().isEmpty() ? 1 : 0;
				String jslx = goa.getJslx();
				String organizationCode = goa.getDwh();
				String accountName = goa.getJzggh();

				preparedStatement.setString(1, id);
				preparedStatement.setInt(2, deleted);
				preparedStatement.setString(3, jslx);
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
	 * Only "mysql8", "oracle" and "dameng" are accepted; anything else throws RuntimeException.
	 */
	private DataBaseType getDatabaseType() {
		if ("mysql8".equals(databaseType)) {
			return DataBaseType.MySql8;
		}
		if ("oracle".equals(databaseType)) {
			return DataBaseType.Oracle;
		}
		if ("dameng".equals(databaseType)) {
			return DataBaseType.Dameng;
		}

		throw new RuntimeException("not support databaseType: " + databaseType);
	}
}
