package com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.service;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.model.TaskModel;

/** Tasks of the jobs-server admin; TaskRemoteClient calls its API. */
public interface TaskService {

	/**
	 * Registers the task described by model; the answer comes as JSON.
	 */
	JSONObject registered(TaskModel model);
}
