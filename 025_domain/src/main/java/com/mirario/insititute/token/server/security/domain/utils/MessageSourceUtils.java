/*
 * Exposes a Spring-injected MessageSourceAccessor through a static lookup, along with string keys
 * that name authentication failure messages. Spring calls the instance setter when it creates the
 * component, which fills the shared static field; getMessage works only after that.
 */
package com.mirario.insititute.token.server.security.domain.utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

@Component
public class MessageSourceUtils {
    
    private static MessageSourceAccessor messageSourceAccessor;

    @Autowired
    public void setMessageSourceAccessor(MessageSourceAccessor messageSourceAccessor) {
        MessageSourceUtils.messageSourceAccessor = messageSourceAccessor;
    }

    /**
     * Resolves the code through the shared accessor; if called before Spring has created the
     * component, the static field is still null and this throws NullPointerException.
     */
    public static String getMessage(String code) {
        return messageSourceAccessor.getMessage(code);
    }

    public static final String AUTHENTICATION_EXCEPTION_ACCOUNT_EXPIRED = "AUTHENTICATION_EXCEPTION_ACCOUNT_EXPIRED";

    public static final String AUTHENTICATION_EXCEPTION_CREDENTIALS_EXPIRED = "AUTHENTICATION_EXCEPTION_CREDENTIALS_EXPIRED";

    public static final String AUTHENTICATION_EXCEPTION_LOCKED = "AUTHENTICATION_EXCEPTION_LOCKED";
    
    public static final String AUTHENTICATION_EXCEPTION_DISABLED = "AUTHENTICATION_EXCEPTION_DISABLED";
    
    public static final String AUTHENTICATION_EXCEPTION_ACCOUNT_NON_ACTIVATED = "AUTHENTICATION_EXCEPTION_ACCOUNT_NON_ACTIVATED";
}
