/*
 * Empty marker class with no fields or behaviour, annotated as deprecated.
 */
package com.mirario.insititute.token.server.security.domain.event;

@Deprecated
public class LoginSuccessEvent {
}
