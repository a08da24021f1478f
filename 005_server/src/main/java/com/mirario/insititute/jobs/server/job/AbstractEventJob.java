package com.mirario.insititute.jobs.server.job;

import com.mirario.insititute.jobs.server.event.JobTriggerEvent;

import org.springframework.context.event.EventListener;

/**
 * Base for jobs started by a JobTriggerEvent. Every subclass bean receives every event, and only
 * the one whose listener name matches runs. A job handles one event at a time: eventData holds the
 * data of the event being handled.
 */
public abstract class AbstractEventJob implements EventJob {
	protected String eventData;

	/**
	 * 触发类作业事件
	 */
	@EventListener
	@Override
	public void handleEvent(JobTriggerEvent event) {
		String eventTriggerEvent = event.getTriggerEvent();
		// A null trigger name never matches. getTriggerEventListener() must not return null, or
		// equals throws.
		if (eventTriggerEvent != null && this.getTriggerEventListener().equals(eventTriggerEvent)) {
			synchronized (this) {
				// 获取事件携带数据
				this.eventData = event.getData();
				this.doJob();
				// This runs only after doJob returns, on the same thread, so it sees the results of
				// doJob.
				this.triggerJob();
			}
		}
	}

}
