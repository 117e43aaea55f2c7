package com.fentatra.base.exception;

/**
 * A user-facing error: its message is shown to the user as is. Unchecked.
 */
public class FentatraException extends RuntimeException {
    public FentatraException(String message) {
        super(message);
    }

    public FentatraException(String message, Throwable cause) {
        super(message, cause);
    }
}
