/*
 * Contract for jobs chosen by task job name. Extending InitializingBean makes Spring call
 * afterPropertiesSet on each implementing bean once its properties are set.
 */
package com.mirario.insititute.jobs.server.job;

import com.mirario.insititute.jobs.server.event.TaskJobEvent;

import org.springframework.beans.factory.InitializingBean;

/**
 * 支持任务作业接口
 *
 */
public interface TaskJob extends Job, InitializingBean {
	public static final String BIZ_TYPE = "jobsServerTaskJob";//业务名称
	/**
	 * 获取对应任务作业名称
	 */
	String getSupportTaskJobName();

	/**
	 * 处理任务作业事件
	 */
	void handleTaskJobEvent(TaskJobEvent event);
}
