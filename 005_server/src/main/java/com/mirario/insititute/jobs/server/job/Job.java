package com.mirario.insititute.jobs.server.job;

/**
 * 作业接口
 *
 */
public interface Job {
	/**
	 * 处理作业
	 */
	void doJob();

	/**
	 * 触发作业
	 * <p>
	 * doJob执行相应的数据处理后调用
	 */
	void triggerJob();
}
