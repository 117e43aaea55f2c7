package com.fentatra.base.util;

/**
 * Utility for basic variable substitution in templates.
 */
public class Template {
    /**
     * Performs variable substitution in the specified resource template using String.format. Variables are defined
     * by %&lt;index&gt;$s where index is the argument index starting at 1.
     *
     * @param resource The resource to open.
     * @param args     The arguments to substitute, in the correct order.
     * @return The content of the rendered template.
     * @throws java.util.IllegalFormatException If there is an invalid format string.
     */
    public static String process(String resource, Object... args) {
        // The template goes through String.format, so a literal % must be written %%. E.g.
        // "%1$s-%2$s" with ("a", "b") renders "a-b".
        return String.format(IOUtils.copyToString(resource), args);
    }
}
