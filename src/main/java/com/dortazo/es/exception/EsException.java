/*
 * Unchecked exception for failed ES operations, optionally carrying the underlying cause.
 */
package com.dortazo.es.exception;

/**
 * ES 操作异常
 */
public class EsException extends RuntimeException {

    public EsException(String message) {
        super(message);
    }

    public EsException(String message, Throwable cause) {
        super(message, cause);
    }
}
