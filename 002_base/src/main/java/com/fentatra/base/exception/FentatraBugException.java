package com.fentatra.base.exception;

/**
 * An internal error of Fentatra itself (not caused by the user's input). Unchecked.
 */
public class FentatraBugException extends RuntimeException {
    public FentatraBugException(String message) {
        super(message);
    }

    public FentatraBugException(String message, Throwable cause) {
        super(message, cause);
    }
}
