/*
 * Wraps an OnlineLogModel as a Spring application event whose source is the model, so listeners
 * read it back through getModel.
 */
package com.mirario.insititute.token.server.security.domain.authx.log.event;

import com.mirario.insititute.token.server.security.domain.authx.log.model.OnlineLogModel;

import org.springframework.context.ApplicationEvent;

/**
 * A new online session to be written to the authx log.
 */
public class OnlineLogCreateEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public OnlineLogCreateEvent(final OnlineLogModel model) {
		// A null model is refused by EventObject's constructor with IllegalArgumentException.
		super(model);
	}

	public OnlineLogModel getModel() {
		// The cast holds because the constructor alone sets the source.
		return (OnlineLogModel) getSource();
	}

	@Override
	public String toString() {
		return "OnlineLogCreateEvent(model=" + getModel() + ")";
	}

}
