/*
 * Runs a task job when a TaskJobEvent arrives. Every implementing bean receives each event, and
 * only the bean whose supported name equals the "taskJobName" in the event's taskContent acts.
 * That bean packs the event's ids and content into taskData, then calls doJob and triggerJob.
 */
package com.mirario.insititute.jobs.server.job;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.event.TaskJobEvent;

import org.springframework.context.event.EventListener;

/**
 * 任务作业基类
 *
 */

public abstract class AbstractTaskJob implements TaskJob {
	protected JSONObject taskData;

	/**
	 * 触发任务作业事件
	 */
	@EventListener
	@Override
	public void handleTaskJobEvent(TaskJobEvent event) {
		JSONObject taskContent = event.getTaskContent();
		String taskJobName = taskContent.getString("taskJobName");
		// A missing "taskJobName" leaves the name null, and a null name matches no job.
		if (taskJobName != null && this.getSupportTaskJobName().equals(taskJobName)) {
			JSONObject taskDataJson = new JSONObject();
			taskDataJson.put("taskId", event.getTaskId());
			taskDataJson.put("taskRecordId", event.getTaskRecordId());
			taskDataJson.put("batchNo", event.getBatchNo());
			taskDataJson.put("taskContent", event.getTaskContent());
			// 获取事件携带数据
			synchronized (this) {
				// Holding this bean's monitor keeps taskData fixed from assignment through doJob
				// and triggerJob, so events for the same bean run one after another.
				this.taskData = taskDataJson;
				this.doJob();
				this.triggerJob();
			}
		}
	}

}
