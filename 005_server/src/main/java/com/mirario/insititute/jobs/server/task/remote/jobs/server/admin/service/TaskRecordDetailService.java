package com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.service;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.model.TaskRecordDetailModel;

/** Details of a task record of the jobs-server admin; TaskRecordDetailRemoteClient calls its API. */
public interface TaskRecordDetailService {

	/**
	 * Creates a detail from model; the admin's answer comes back as JSON.
	 */
	JSONObject create(TaskRecordDetailModel model);
}
