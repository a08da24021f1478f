package com.mirario.insititute.jobs.server.job;

import com.mirario.insititute.jobs.server.event.JobTriggerEvent;

/**
 * 事件作业接口
 *
 */
public interface EventJob extends Job {
	/**
	 * 获取事件作业触发事件(event)
	 */
	String getTriggerEventListener();

	/**
	 * 事件作业触发事件(event)监听处理
	 */
	void handleEvent(JobTriggerEvent event);

}
