/*
 * Checks that the colorize converter, used through a Logback pattern layout, wraps a message in
 * ANSI escape codes chosen by its level and text. An ERROR gets bold red, a success INFO gets bold
 * green and a plain INFO gets the default color, each followed by the same reset.
 */
package com.fentatra.client.commandline;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ColorizeCompositeConverterTest {
    private static String layout(Level level, String message) {
        LoggerContext context = new LoggerContext();
        PatternLayout layout = new PatternLayout();
        layout.setContext(context);
        // Registering the converter under the colorize keyword is what lets the pattern below
        // resolve %colorize.
        layout.getInstanceConverterMap().put("colorize", ColorizeCompositeConverter.class.getName());
        layout.setPattern("%colorize(%msg)");
        layout.start();
        // The event has no arguments and no throwable, so %msg is exactly the given message.
        return layout.doLayout(new LoggingEvent("test", context.getLogger("test"), level, message, null, null));
    }

    @Test
    void colorsByLevelAndSuccess() {
        assertEquals("\u001b[1;31mfailed\u001b[0;39m", layout(Level.ERROR, "failed"));
        assertEquals("\u001b[1;32mSuccessfully fused\u001b[0;39m", layout(Level.INFO, "Successfully fused"));
        assertEquals("\u001b[39mfused\u001b[0;39m", layout(Level.INFO, "fused"));
    }
}
