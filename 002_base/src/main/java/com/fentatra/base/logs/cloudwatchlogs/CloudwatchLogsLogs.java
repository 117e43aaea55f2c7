package com.fentatra.base.logs.cloudwatchlogs;

import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.AsyncLogs;
import com.fentatra.base.logs.LogsListener;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.util.DateUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Logs read from a CloudWatch Logs group through FilterLogEvents (see filterLogEvents).
 * <p/>
 * Each event's message is either plain text or a JSON object with the fields message, level, app, image and
 * instance; the IMAGE and INSTANCE filters become a filter pattern on those fields, e.g.
 * <code>{ ($.image = "acme/shop:1.0") && ($.instance = "vb-0a1b2c3d") }</code>. The events are read page by page
 * (nextToken). Without tail, the logs stop after the last page; with tail, the query is repeated every second
 * from the time of the newest event, skipping the events already shown. Each event is printed with the
 * LogsLayout and passed to the listener by its level (INFO when it has none).
 */
public abstract class CloudwatchLogsLogs extends AsyncLogs {
    private static final long TAIL_INTERVAL_MILLIS = 1000;

    protected final EnvName env;
    protected final Map<LogsFieldName, Object> filters;
    protected String filterPattern;
    private final LogsLayout layout;

    private Long startTime;
    private String nextToken;
    private long newestTime;
    private final Set<Object> newestIds = new HashSet<Object>();

    protected CloudwatchLogsLogs(Owner owner, EnvName env, Map<LogsFieldName, Object> filters, LogsLayout layout) {
        super("CloudWatch Logs " + owner + " " + env);
        this.env = env;
        this.filters = filters;
        this.layout = layout;
    }

    /**
     * Asks for one page of events.
     *
     * @return The FilterLogEvents answer: events (each with timestamp, logStreamName, message, eventId) and,
     * when more pages follow, nextToken.
     */
    protected abstract Map<String, Object> filterLogEvents(Long startTime, Long endTime, Long limit, String nextToken) throws IOException;

    @Override
    protected void init(boolean tail, LogsListener logsListener) {
        // Built here, not in the constructor: the filters map is live and may change until the logs start.
        List<String> conditions = new ArrayList<String>();
        for (LogsFieldName field : new LogsFieldName[]{LogsFieldName.IMAGE, LogsFieldName.INSTANCE}) {
            if (filters.get(field) != null) {
                conditions.add("($." + field.getName() + " = \"" + filters.get(field) + "\")");
            }
        }
        filterPattern = conditions.isEmpty() ? null : "{ " + StringUtils.collectionToDelimitedString(conditions, " && ") + " }";
        startTime = null;
        nextToken = null;
        newestTime = Long.MIN_VALUE;
        newestIds.clear();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void poll(boolean tail, LogsListener logsListener) throws IOException {
        Map<String, Object> page = filterLogEvents(startTime, null, null, nextToken);
        List<Map<String, Object>> events = (List<Map<String, Object>>) page.get("events");
        for (Map<String, Object> event : events) {
            Object timestamp = event.get("timestamp");
            long time = timestamp instanceof Number ? ((Number) timestamp).longValue() : 0L;
            Object id = event.get("eventId");
            if (time == newestTime && id != null && newestIds.contains(id)) {
                continue;
            }
            if (time > newestTime) {
                newestTime = time;
                newestIds.clear();
            }
            if (time == newestTime) {
                newestIds.add(id);
            }
            dispatch(time, event, logsListener);
        }

        nextToken = (String) page.get("nextToken");
        if (nextToken == null) {
            if (!tail) {
                stop();
                return;
            }
            if (newestTime != Long.MIN_VALUE) {
                startTime = newestTime;
            }
            ThreadUtils.sleep(TAIL_INTERVAL_MILLIS);
        }
    }

    @Override
    protected void finish(boolean tail, LogsListener logsListener) {
    }

    @Override
    protected void cleanup(boolean tail, LogsListener logsListener) {
    }

    private void dispatch(long time, Map<String, Object> event, LogsListener logsListener) {
        String message = String.valueOf(event.get("message")).replaceFirst("[\r\n]+$", "");
        Map<String, String> fields = new HashMap<String, String>();
        if (message.startsWith("{")) {
            try {
                for (Map.Entry<String, Object> entry : JsonUtils.jsonToMap(message).entrySet()) {
                    fields.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
                }
            } catch (FentatraException notJson) {
                // plain text that starts with '{'
            }
        }
        if (!fields.containsKey("message")) {
            fields.put("message", message);
        }
        fields.put("time", DateUtils.toLocalDateTimeString(new Date(time)));
        fields.put("stream", (String) event.get("logStreamName"));

        String line = layout.format(fields);
        String level = fields.get("level") == null ? "" : fields.get("level").toUpperCase();
        if (level.equals("TRACE")) {
            logsListener.onTraceLine(line);
        } else if (level.equals("DEBUG")) {
            logsListener.onDebugLine(line);
        } else if (level.startsWith("WARN")) {
            logsListener.onWarnLine(line);
        } else if (level.equals("ERROR") || level.equals("FATAL")) {
            logsListener.onErrorLine(line);
        } else {
            logsListener.onInfoLine(line);
        }
    }
}
