/*
 * A marker application event with no payload beyond its source; listeners react to its type alone.
 */
package com.mirario.insititute.jobs.server.event;

import org.springframework.context.ApplicationEvent;

public class TriggerOrganizationSync2UserSvcEvent extends ApplicationEvent {

	private static final long serialVersionUID = 3526055237135921446L;

	public TriggerOrganizationSync2UserSvcEvent(Object source) {
		super(source);
	}

}
