/*
 * Carries one execution log line for a batch as a Spring application event.
 * TaskRecordEventListener stores it as a new detail row through TaskRecordDetailModel.execDetail,
 * and unlike the process event it leaves the task record itself unchanged.
 */
package com.mirario.insititute.jobs.server.task.event;

import java.util.Date;

import org.springframework.context.ApplicationEvent;

/**
 * 增加任务执行 - 过程
 *
 */
public class TaskRecordDetailEvent extends ApplicationEvent {

	private static final long serialVersionUID = 7440531983043924417L;
	
	private String	batchNo;
	private String	detailId;
	private String	content;
	private String	contentDetail;
	private Date	processTime;

	public TaskRecordDetailEvent(String batchNo, String detailId, String content, String contentDetail, Date processTime) {
		// detailId is the event source and must be non-null, because the base event constructor
		// rejects a null source.
		super(detailId);
		
		this.batchNo = batchNo;
		this.detailId = detailId;
		this.content = content;
		this.contentDetail = contentDetail;
		this.processTime = processTime;
		
	}
	
	public String getBatchNo() {
		return batchNo;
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
	
}
