/*
 * Receives the four task-record events published in the Spring context and writes them through the
 * admin services. Start, process and complete events each update the task record identified by
 * taskRecordId, using a model built by the matching TaskRecordModel factory. Process and detail
 * events also append a detail row through TaskRecordDetailService. Each handler wraps its work in
 * its own try block, so an exception is printed and not thrown back to the publisher.
 */
package com.mirario.insititute.jobs.server.task.event.listener;

import com.mirario.insititute.jobs.server.task.event.TaskRecordCompleteEvent;
import com.mirario.insititute.jobs.server.task.event.TaskRecordDetailEvent;
import com.mirario.insititute.jobs.server.task.event.TaskRecordProcessEvent;
import com.mirario.insititute.jobs.server.task.event.TaskRecordStartEvent;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.model.TaskRecordDetailModel;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.model.TaskRecordModel;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.service.TaskRecordDetailService;
import com.mirario.insititute.jobs.server.task.remote.jobs.server.admin.service.TaskRecordService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 任务管理
 *
 */
@Component
public class TaskRecordEventListener {

	private static final Logger log = LoggerFactory.getLogger(TaskRecordEventListener.class);

	@Autowired
	private TaskRecordService taskRecordService;
	
	@Autowired
	private TaskRecordDetailService taskRecordDetailService;	
	
	// 开始任务
	@EventListener
	public void handleTaskRecordStartEvent(final TaskRecordStartEvent event) {
		try {
			// The record is updated, not created, so it must already exist under
			// event.getTaskRecordId().
			TaskRecordModel taskRecordModel = TaskRecordModel.start(event.getTaskId(), event.getBatchNo(), event.getDealStatus(), event.getProgress(), 
					event.getTotalCount(), event.getCurrentCount(), event.getFailureCount());
			taskRecordService.update(event.getTaskRecordId(), taskRecordModel);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// 处理过程
	@EventListener
	public void handleTaskRecordProcessEvent(final TaskRecordProcessEvent event) {
		try {
			// 更新任务
			TaskRecordModel taskRecordModel = TaskRecordModel.process(event.getTaskId(), event.getBatchNo(), event.getDealStatus(), event.getProgress(), 
					event.getTotalCount(), event.getCurrentCount(), event.getFailureCount(), 0, 0, 0);
			// The record update runs before the detail insert inside the same try block, so if the
			// update throws, no detail row is written for this event. The three trailing zeros
			// passed to TaskRecordModel.process are fixed arguments, not values taken from the
			// event.
			taskRecordService.update(event.getTaskRecordId(), taskRecordModel);
			
			// 任务详情
			TaskRecordDetailModel taskRecordDetailModel = TaskRecordDetailModel.bizDetail(event.getBatchNo(), event.getContent(), (event.getContentDetail() != null ? event.getContentDetail() : null), event.getProcessTime(), event.getProcessResult(), 
					event.getBizDataType(), event.getBizDataPk(), event.getBizDataProcess());
			// A new detail row is created for every process event, so publishing the same event
			// twice yields two rows.
			taskRecordDetailService.create(taskRecordDetailModel);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// 结束任务
	@EventListener
	public void handleTaskRecordCompleteEvent(final TaskRecordCompleteEvent event) {
		try {
			// The complete event carries no counters, so only the task id, batch and status reach
			// TaskRecordModel.complete.
			TaskRecordModel taskRecordModel = TaskRecordModel.complete(event.getTaskId(), event.getBatchNo(), event.getDealStatus());
			taskRecordService.update(event.getTaskRecordId(), taskRecordModel);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// 详情
	@EventListener
	public void handleTaskRecordDetailEvent(final TaskRecordDetailEvent event) {
		try {
			// Unlike the process handler, this one builds the row with execDetail, without a
			// result or business data, and leaves the task record unchanged.
			TaskRecordDetailModel taskRecordDetailModel = TaskRecordDetailModel.execDetail(event.getBatchNo(), event.getContent(), (event.getContentDetail() != null ? event.getContentDetail() : null), event.getProcessTime());
			taskRecordDetailService.create(taskRecordDetailModel);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
