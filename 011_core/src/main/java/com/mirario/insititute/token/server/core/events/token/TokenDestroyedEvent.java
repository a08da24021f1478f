/*
 * Event marking a destroyed token; the source may be any non-null object the publisher chooses.
 */
package com.mirario.insititute.token.server.core.events.token;

import com.mirario.insititute.token.server.core.events.AbstractTokenEvent;

import lombok.ToString;

@ToString(callSuper = true)
public class TokenDestroyedEvent extends AbstractTokenEvent {

	private static final long serialVersionUID = 6496508191080369077L;

	public TokenDestroyedEvent(Object source) {
		super(source);
	}

}
