package com.fentatra.client.commandline;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.pattern.color.ForegroundCompositeConverterBase;

/**
 * Colorizes the message based on the current logging level:
 * Cyan for Trace, Dark Gray for Debug, Yellow for Warn, Red for Error
 * and the default color for everything else (bold green for successes).
 */
public class ColorizeCompositeConverter extends ForegroundCompositeConverterBase<ILoggingEvent> {
    @Override
    protected String getForegroundColorCode(ILoggingEvent event) {
        Level level = event.getLevel();
        // Codes are ANSI SGR parameters; the "1;" prefix selects bold.
        switch (level.toInt()) {
            case Level.TRACE_INT:
                return "36"; // Cyan
            case Level.DEBUG_INT:
                return "1;30"; // Dark Gray
            case Level.WARN_INT:
                return "1;33"; // Yellow
            case Level.ERROR_INT:
                return "1;31"; // Red
            default:
                // Green for successes, default color otherwise
                String message = event.getMessage();
                // Only INFO and other unlisted levels reach this check. getMessage is the raw
                // pattern before argument substitution, so "Successfully " must appear in the
                // logged text itself.
                if (message.contains("Successfully ")) {
                    return "1;32";
                }
                // 39 resets to the terminal's default foreground.
                return "39";
        }
    }
}
