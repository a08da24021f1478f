package com.mirario.insititute.token.server.security.domain.authx.log.event;

import com.mirario.insititute.token.server.security.domain.authx.log.model.OnlineLogModel;

import org.springframework.context.ApplicationEvent;

/**
 * A change of an online session (token refreshed, logged out) to be written to the authx log.
 */
public class OnlineLogUpdateEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public OnlineLogUpdateEvent(final OnlineLogModel model) {
		// The model is kept as the event source, and a null model fails here, because EventObject
		// rejects a null source.
		super(model);
	}

	public OnlineLogModel getModel() {
		return (OnlineLogModel) getSource();
	}

	@Override
	public String toString() {
		return "OnlineLogUpdateEvent(model=" + getModel() + ")";
	}

}
