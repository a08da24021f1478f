/*
 * A Spring application event carrying a scheduled task's identifiers and its JSON payload, with
 * the batch number doubling as the event source. All fields are final and set only by the
 * constructor.
 */
package com.mirario.insititute.jobs.server.event;

import com.alibaba.fastjson.JSONObject;

import org.springframework.context.ApplicationEvent;

/**
 * 用于处理定时任务的事件
 */
public class TaskJobEvent extends ApplicationEvent {

	private static final long serialVersionUID = -2192952263288415360L;
	
	private final String taskId;
	private final String taskRecordId;
	private final String batchNo;
	
	//具体的同步内容(Data)
	private final JSONObject taskContent;

	public TaskJobEvent(String taskId, String taskRecordId, String batchNo, JSONObject taskContent) {
		// ApplicationEvent rejects a null source, so batchNo must be non-null.
		super(batchNo);
		
		this.taskId = taskId;
		this.taskRecordId = taskRecordId;
		this.batchNo = batchNo;
		this.taskContent = taskContent;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getTaskRecordId() {
		return taskRecordId;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public JSONObject getTaskContent() {
		return taskContent;
	}
	
}
