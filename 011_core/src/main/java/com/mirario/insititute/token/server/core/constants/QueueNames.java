/*
 * Queue names for messages reporting a local authentication that succeeded or failed.
 */
package com.mirario.insititute.token.server.core.constants;

public class QueueNames {

    public final static String QUEUE_NAME_LOCAL_AUTHN_SUCCEEDED = "local-authentication-succeeded";
    public final static String QUEUE_NAME_LOCAL_AUTHN_FAILED = "local-authentication-failed";
    
}
