package com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.service;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.model.TaskRecordModel;

/** Task records (one run of a task) of the jobs-server admin; TaskRecordRemoteClient calls its API. */
public interface TaskRecordService {

	/**
	 * Updates the record taskRecordId from model; the admin's answer comes back as JSON.
	 */
	JSONObject update(String taskRecordId, TaskRecordModel model);
}
