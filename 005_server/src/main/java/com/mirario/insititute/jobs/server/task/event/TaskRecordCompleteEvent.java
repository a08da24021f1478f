/*
 * Carries the identifiers and final deal status of a finished task run as a Spring application
 * event, which TaskRecordEventListener turns into a TaskRecordModel.complete update of the record
 * named by taskRecordId.
 */
package com.mirario.insititute.jobs.server.task.event;

import org.springframework.context.ApplicationEvent;

/**
 * 
 *   修改任务 - 结束
 *
 */
public class TaskRecordCompleteEvent extends ApplicationEvent {

	private static final long serialVersionUID = -2310137154019264875L;

	private String	taskRecordId;
	private String	taskId;
	private String	batchNo;
	private String	dealStatus;
	
	public TaskRecordCompleteEvent(String taskRecordId, String taskId, String batchNo, String dealStatus) {
		// The record id doubles as the event source, so a null taskRecordId makes this constructor
		// throw.
		super(taskRecordId);
		
		this.taskId = taskId;
		this.taskRecordId = taskRecordId;
		this.batchNo = batchNo;
		this.dealStatus = dealStatus;
	}

	public String getTaskRecordId() {
		return taskRecordId;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public String getDealStatus() {
		return dealStatus;
	}
}
