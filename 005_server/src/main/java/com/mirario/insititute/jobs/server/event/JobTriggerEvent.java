/*
 * A Spring application event whose source is a trigger name string, also returned by
 * getTriggerEvent. It carries an optional data string, which is null when the one-argument
 * constructor is used.
 */
package com.mirario.insititute.jobs.server.event;

import org.springframework.context.ApplicationEvent;

public class JobTriggerEvent extends ApplicationEvent {

	private static final long serialVersionUID = 3149146326997284736L;

	private String triggerEvent;
	
	private String data;
	
	public JobTriggerEvent(String source) {
		super(source);
		this.triggerEvent = source;
		data = null;
	}
	
	public JobTriggerEvent(String source, String data) {
		super(source);
		this.triggerEvent = source;
		this.data = data;
	}

	public String getTriggerEvent() {
		return triggerEvent;
	}

	public String getData() {
		return data;
	}

}
