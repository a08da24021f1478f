/*
 * Authentication failure raised when a passwordless login hits an invalid state, with a message
 * and optionally a cause.
 */
package com.mirario.insititute.token.server.security.domain.authentication;

import org.springframework.security.core.AuthenticationException;

/**
 * 无密码登录时状态异常
 */
public class PasswordlessLoginStateException extends AuthenticationException {
    private static final long serialVersionUID = 600776960998820502L;

    public PasswordlessLoginStateException(String msg) {
        super(msg);
    }

    public PasswordlessLoginStateException(String msg, Throwable t) {
        super(msg, t);
    }
}
