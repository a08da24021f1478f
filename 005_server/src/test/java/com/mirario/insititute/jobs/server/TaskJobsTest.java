/*
 * Starts the two task jobs by publishing a task-execute message on the fanout exchange, then
 * follows their runs through the task records and details the stubs app stores. clean removes the
 * J1 and j1 rows before each test, so a test sees only the rows it inserts plus what the shared
 * setup left. Each test waits until its record reaches dealStatus 2, then checks the TRANS
 * statuses written back and what the user data endpoints received. The server's page size of 1
 * makes even two rows span several pages.
 */
package com.mirario.insititute.jobs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A task-execute message runs the task job it names; pending TRANS rows go to the user data
 * service a page at a time, and the run's progress and details reach the jobs-server admin.
 */
class TaskJobsTest extends JobsServerTestBase {

	@BeforeEach
	void clean() {
		sql("delete from TMP_US_ORGANIZATION_ORIGIN where ID like 'J1%'");
		sql("delete from TMP_US_ORGANIZATION_TRANS where ID like 'J1%'");
		sql("delete from TMP_US_ACCOUNT_ORIGIN where ID like 'j1%'");
		sql("delete from TMP_US_ACCOUNT_TRANS where ID like 'j1%'");
		sql("delete from TB_B_ORGANIZATION where ID like 'J1%'");
	}

	/**
	 * The job name is wrapped twice, since taskContent is itself JSON text inside the json object;
	 * the record id also yields the batch number batch-<id> that the details are filtered by.
	 */
	private static void execute(String taskJobName, String taskRecordId) {
		JSONObject content = new JSONObject();
		content.put("taskType", "jobsServerTaskJob");
		content.put("taskJobName", taskJobName);
		JSONObject json = new JSONObject();
		json.put("taskId", "task-" + taskJobName);
		json.put("taskRecordId", taskRecordId);
		json.put("batchNo", "batch-" + taskRecordId);
		json.put("taskContent", content.toJSONString());
		JSONObject message = new JSONObject();
		message.put("json", json);
		publish("jobs.fanout.exchange.task-execute", "", message.toJSONString());
	}

	private static JSONObject record(String taskRecordId) {
		return stubItem("/api/v1/biz/taskRecords", "id", taskRecordId);
	}

	@Test
	void bothTaskJobsRegisterTheirTaskAtStart() {
		for (String job : new String[] {"accountTrans2UserSvcTaskJob", "organizationTrans2UserSvcTaskJob"}) {
			JSONObject task = stubItem("/api/v1/biz/tasks", "bizId", job);
			assertNotNull(task, job);
			assertEquals(job, JSONObject.parseObject(task.getString("content")).getString("taskJobName"));
		}
	}

	@Test
	void organizationTaskPushesEveryPageAndCompletesItsRecord() {
		sql("insert into TMP_US_ORGANIZATION_ORIGIN (ID, DELETED, PARENT_ORGANIZATION_ID, CODE, NAME, STATE, ENABLE, IS_DATA_CENTER) values"
				+ " ('J1O1', 0, '1000', 'J1O1', '任务部门一', 0, 1, 1), ('J1O2', 0, '1000', 'J1O2', '任务部门二', 0, 1, 1)");

		String recordId = "j1-org-" + RUN;
		execute("organizationTrans2UserSvcTaskJob", recordId);

		// The record is fetched twice per poll, and the first check keeps getString off a null
		// while the record does not exist yet.
		await("organization task record done", 30, () -> record(recordId) != null && "2".equals(record(recordId).getString("dealStatus")));
		assertEquals("4/2", status("TMP_US_ORGANIZATION_TRANS", "J1O1"));
		assertEquals("4/2", status("TMP_US_ORGANIZATION_TRANS", "J1O2"));
		assertTrue(stubItem("/api/v1/trans/organizations", "code", "J1O2").getBooleanValue("dataCenter"));
		assertEquals("task-organizationTrans2UserSvcTaskJob", record(recordId).getString("taskId"));
		// The check only asks for at least four details in the batch, not an exact count.
		assertTrue(stubItems("/api/v1/biz/taskRecordDetails?batchNo=batch-" + recordId).size() >= 4);
	}

	@Test
	void accountTaskSendsReleasedAccountsAndMarksRefusalsFailed() {
		// j1a3 sits under J1NOORG, which exists in TB_B_ORGANIZATION yet is refused by the user
		// data service, so its TRANS row must stay at status 1 with PROC_STATUS 3 and its detail
		// must carry processResult 0.
		sql("insert into TB_B_ORGANIZATION (ID, CODE) values ('J1NOORG', 'J1NOORG')");
		sql("insert into TMP_US_ACCOUNT_ORIGIN (ID, UID_, NAME, ACCOUNT_NAME, ORGANIZATION_ID, IDENTITY_TYPE_ID, ACTIVATION, STATE, IS_DATA_CENTER) values"
				+ " ('j1a1', 'j1a1', '甲', 'j1a1', '1000', 'T01', 0, 'NORMAL', 1),"
				+ " ('j1a2', 'j1a2', '乙', 'j1a2', '1000', 'T01', 0, 'NORMAL', 1),"
				+ " ('j1a3', 'j1a3', '丙', 'j1a3', 'J1NOORG', 'T01', 0, 'NORMAL', 1)");
		sql("insert into TB_B_ORGANIZATION (ID, CODE) values ('J1ORG', '1000') on duplicate key update CODE='1000'");

		String recordId = "j1-acc-" + RUN;
		execute("accountTrans2UserSvcTaskJob", recordId);

		await("account task record done", 40, () -> record(recordId) != null && "2".equals(record(recordId).getString("dealStatus")));
		assertEquals("4/2", status("TMP_US_ACCOUNT_TRANS", "j1a1"));
		assertEquals("4/2", status("TMP_US_ACCOUNT_TRANS", "j1a2"));
		assertEquals("1/3", status("TMP_US_ACCOUNT_TRANS", "j1a3"));
		assertEquals("trans", stubItem("/api/v1/trans/accounts", "accountName", "j1a2").getString("updatedBy"));
		JSONObject detail = stubItem("/api/v1/biz/taskRecordDetails?batchNo=batch-" + recordId, "bizDataPk", "j1a3");
		assertEquals("0", detail.getString("processResult"));
	}
}
