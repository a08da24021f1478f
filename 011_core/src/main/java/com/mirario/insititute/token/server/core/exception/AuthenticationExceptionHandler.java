/*
 * Turns any AuthenticationException, subclasses included, thrown while a controller handles a
 * request into an HTTP 403 reply whose body holds that status code and the exception message.
 */
package com.mirario.insititute.token.server.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class AuthenticationExceptionHandler {

    @ExceptionHandler(AuthenticationException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public ErrorResponse BaseExceptionHandler(AuthenticationException e) {
        // A null exception message is passed on unchanged.
        return ErrorResponse.of(HttpStatus.FORBIDDEN.value(),e.getMessage());
    }
}
