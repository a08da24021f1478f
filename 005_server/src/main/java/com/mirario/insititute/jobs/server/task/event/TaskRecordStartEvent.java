/*
 * Carries the opening status and counters of a task run as a Spring application event.
 * TaskRecordEventListener builds a TaskRecordModel.start from it and updates the existing record
 * named by taskRecordId rather than inserting a new one.
 */
package com.mirario.insititute.jobs.server.task.event;

import org.springframework.context.ApplicationEvent;

/**
 * 增加任务 - 入口
 *
 */
public class TaskRecordStartEvent extends ApplicationEvent {

	private static final long serialVersionUID = 2466000660772894112L;

	private String	taskRecordId;
	private String	taskId;
	private String	batchNo;
	private String	dealStatus;
	/**
	 * These are boxed counters passed unchanged to TaskRecordModel.start, so a null value is
	 * carried through rather than replaced by zero.
	 */
	private Integer	progress;
	private Integer	totalCount;
	private Integer	currentCount;
	private Integer	failureCount;
	
	public TaskRecordStartEvent(String taskRecordId, String taskId, String batchNo, String dealStatus, 
			Integer progress, Integer totalCount, Integer currentCount, Integer failureCount) {
		// taskRecordId is both the event source and the update key, so a null value fails here,
		// before any listener runs.
		super(taskRecordId);
		
		this.taskRecordId = taskRecordId;
		this.taskId = taskId;
		this.batchNo = batchNo;
		this.dealStatus = dealStatus;
		this.progress = progress;
		this.totalCount = totalCount;
		this.currentCount = currentCount;
		this.failureCount = failureCount;
		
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

	public Integer getProgress() {
		return progress;
	}

	public Integer getTotalCount() {
		return totalCount;
	}

	public Integer getCurrentCount() {
		return currentCount;
	}

	public Integer getFailureCount() {
		return failureCount;
	}
}
