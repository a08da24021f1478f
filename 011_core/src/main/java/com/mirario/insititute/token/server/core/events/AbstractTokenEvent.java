/*
 * Base for the token events sent through Spring's application event mechanism; the superclass
 * keeps the source and a creation timestamp and rejects a null source.
 */
package com.mirario.insititute.token.server.core.events;

import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

@ToString(callSuper = true)
public abstract class AbstractTokenEvent extends ApplicationEvent {

    private final static Logger log = LoggerFactory.getLogger(AbstractTokenEvent.class);
	
	private static final long serialVersionUID = -1357160350888927607L;

    public AbstractTokenEvent(Object source) {
        super(source);
    }
}
