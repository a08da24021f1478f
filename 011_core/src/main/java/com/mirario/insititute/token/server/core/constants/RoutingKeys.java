/*
 * Dot-separated routing keys for local authentication success and failure messages, matching the
 * like-named queues.
 */
package com.mirario.insititute.token.server.core.constants;

public class RoutingKeys {

    public static final String ROUTING_KEY_LOCAL_AUTHN_SUCCEEDED = "local.authentication.succeeded";
    public static final String ROUTING_KEY_LOCAL_AUTHN_FAILED = "local.authentication.failed";
    
}
