/*
 * Carries two things for the same batch in one Spring application event: a progress snapshot of a
 * task record and one business-level detail line. TaskRecordEventListener first uses the status
 * and counter fields to update the record with taskRecordId. It then builds a detail row from
 * batchNo, the content fields, process time, result and the three bizData fields. Every field is
 * set once in the constructor and only read afterwards.
 */
package com.mirario.insititute.jobs.server.task.event;

import java.util.Date;

import org.springframework.context.ApplicationEvent;

/**
 * 增加任务执行 - 过程
 *
 */
public class TaskRecordProcessEvent extends ApplicationEvent {

	private static final long serialVersionUID = 7440531983043924417L;
	
	private String	taskRecordId;
	private String	taskId;
	private String	batchNo;
	private String	dealStatus;
	/**
	 * The counters are boxed Integers, so callers may pass null, and the listener hands them
	 * unchanged to TaskRecordModel.process.
	 */
	private Integer	progress;
	private Integer	totalCount;
	private Integer	currentCount;
	private Integer	failureCount;
	private String	detailId;
	private String	content;
	private String	contentDetail;
	private Date	processTime;
	private String	processResult;
	
	/**
	 * These three identify the business object the step worked on; the listener puts them only
	 * into the detail row, not into the task record.
	 */
	private String	bizDataType;
	private String	bizDataPk;
	private String	bizDataProcess;
	
	public TaskRecordProcessEvent(String taskRecordId, String taskId, String batchNo, String dealStatus,
			Integer progress, Integer	totalCount,	Integer	currentCount, Integer	failureCount, 
			String detailId, String content, String contentDetail, Date processTime, String processResult,
			String bizDataType,	String bizDataPk,	String bizDataProcess) {
		
		// The detail id, not the record id, is the event source, so detailId must be non-null even
		// though taskRecordId is the key the listener updates.
		super(detailId);
		
		this.taskRecordId = taskRecordId;
		this.taskId = taskId;
		this.batchNo = batchNo;
		this.dealStatus = dealStatus;
		this.progress = progress;
		this.totalCount = totalCount;
		this.currentCount = currentCount;
		this.failureCount = failureCount;
		this.detailId = detailId;
		this.content = content;
		this.contentDetail = contentDetail;
		this.processTime = processTime;
		this.processResult = processResult;
		
		this.bizDataType = bizDataType;
		this.bizDataPk = bizDataPk;
		this.bizDataProcess = bizDataProcess;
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
	
	public String getDetailId() {
		return detailId;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getContentDetail() {
		return contentDetail;
	}
	
	public Date getProcessTime() {
		return processTime;
	}
	
	public String getProcessResult() {
		return processResult;
	}

	public String getBizDataType() {
		return bizDataType;
	}

	public String getBizDataPk() {
		return bizDataPk;
	}

	public String getBizDataProcess() {
		return bizDataProcess;
	}

}
