package com.fentatra.base.logs.cloudwatchlogs;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * How a log event is printed (config key logs.layout): a text in which each {field} is replaced by that field
 * of the event. Fields: time (local yyyy-MM-dd HH:mm:ss), stream, level, app, image, instance, message.
 */
public final class LogsLayout {
    private static final List<String> FIELDS = Arrays.asList("time", "stream", "level", "app", "image", "instance", "message");
    private static final Pattern FIELD = Pattern.compile("\\{([^}]*)}");

    public static final LogsLayout DEFAULT = of("{time} {message}");

    private final String spec;

    private LogsLayout(String spec) {
        this.spec = spec;
    }

    /**
     * Null yields null.
     */
    public static LogsLayout of(String spec) {
        if (spec == null) {
            return null;
        }
        Matcher matcher = FIELD.matcher(spec);
        while (matcher.find()) {
            if (!FIELDS.contains(matcher.group(1))) {
                throw new FentatraException("Unknown logs layout field: {" + matcher.group(1) + "} (possible choices: " + StringUtils.collectionToDelimitedString(FIELDS, ", ") + ")");
            }
        }
        return new LogsLayout(spec);
    }

    public String getSpec() {
        return spec;
    }

    /**
     * @param fields The event's fields by name; a missing one prints as nothing.
     */
    public String format(Map<String, String> fields) {
        Matcher matcher = FIELD.matcher(spec);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String value = fields.get(matcher.group(1));
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        return matcher.appendTail(sb).toString();
    }
}
