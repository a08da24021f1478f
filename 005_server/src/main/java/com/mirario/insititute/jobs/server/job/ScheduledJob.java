package com.mirario.insititute.jobs.server.job;

/**
 * 时间/日期作业接口
 *
 */
public interface ScheduledJob extends Job {
	/**
	 * 处理定时作业事件
	 */
	void handleScheduled();
}
