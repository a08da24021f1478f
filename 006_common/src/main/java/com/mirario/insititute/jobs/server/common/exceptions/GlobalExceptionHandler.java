/*
 * Converts exceptions thrown from controllers into an ErrorResponse body with HTTP status 500.
 * Spring chooses the closest matching handler, so a BaseException or subclass keeps its own code
 * and message, while any other exception is reported with code -1 and its message.
 */
package com.mirario.insititute.jobs.server.common.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {

    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(value = Exception.class)
    public ErrorResponse DefaultExceptionHandler(Exception e) {
        return ErrorResponse.of(-1, e.getMessage());
    }

    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(value = BaseException.class)
    public ErrorResponse BaseExceptionHandler(BaseException e) {
        return ErrorResponse.of(e.getCode(), e.getMessage());
    }


}
