package com.fentatra.base.util;

/**
 * Exception-related utilities.
 */
public class ExceptionUtils {
    private ExceptionUtils() {
    }

    /**
     * @return The innermost cause of this throwable, or the throwable itself when it has no cause.
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
