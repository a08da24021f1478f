/*
 * Wraps an AuthenticationLogModel as a Spring application event whose source is the model itself,
 * so listeners read it back through getModel rather than a separate field.
 */
package com.mirario.insititute.token.server.security.domain.authx.log.event;

import com.mirario.insititute.token.server.security.domain.authx.log.model.AuthenticationLogModel;

import org.springframework.context.ApplicationEvent;

/**
 * An authentication to be written to the authx log.
 */
public class AuthenticationLogCreateEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public AuthenticationLogCreateEvent(final AuthenticationLogModel model) {
		// EventObject rejects a null source with IllegalArgumentException, so every event carries
		// a model.
		super(model);
	}

	public AuthenticationLogModel getModel() {
		// The cast cannot fail, because the constructor is the only place the source is set.
		return (AuthenticationLogModel) getSource();
	}

	@Override
	public String toString() {
		return "AuthenticationLogCreateEvent(model=" + getModel() + ")";
	}

}
