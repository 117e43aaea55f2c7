/*
 * Tests CloudwatchLogsLogs by overriding its FilterLogEvents call with prepared pages, checking
 * the requests it makes (start time, next token, filter pattern), the lines each event becomes
 * under a layout, tailing without repeats, and layout and field-name validation.
 */
package com.fentatra.base.logs.cloudwatchlogs;

import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.LogsListener;
import com.fentatra.base.types.EnvName;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CloudwatchLogsLogsTest {
    /**
     * Answers each FilterLogEvents request with the next prepared page and records the requests; once the
     * pages are used up it stops the logs.
     */
    static class PagedLogs extends CloudwatchLogsLogs {
        /**
         * Each entry is startTime/nextToken/filterPattern as seen at the request, so paging and
         * the pattern built from the filters compare as text.
         */
        final List<String> requests = new ArrayList<>();
        private final List<Map<String, Object>> pages;

        PagedLogs(Map<LogsFieldName, Object> filters, LogsLayout layout, List<Map<String, Object>> pages) {
            super(new Owner("acme"), EnvName.DEV, filters, layout);
            this.pages = pages;
        }

        @Override
        protected Map<String, Object> filterLogEvents(Long startTime, Long endTime, Long limit, String nextToken) {
            requests.add(startTime + "/" + nextToken + "/" + filterPattern);
            // One request past the prepared pages ends the test: stop and answer an empty page
            // with no token.
            if (requests.size() > pages.size()) {
                stop();
                return page(null);
            }
            return pages.get(requests.size() - 1);
        }
    }

    /**
     * nextToken is set only when given, so a page built with null offers no further page.
     */
    private static Map<String, Object> page(String nextToken, Map<?, ?>... events) {
        Map<String, Object> page = new HashMap<>();
        page.put("events", Arrays.asList(events));
        if (nextToken != null) {
            page.put("nextToken", nextToken);
        }
        return page;
    }

    private static Map<String, Object> event(String id, long time, String message) {
        Map<String, Object> event = new HashMap<>();
        event.put("eventId", id);
        event.put("timestamp", time);
        event.put("logStreamName", "acme/shop");
        event.put("message", message);
        return event;
    }

    static class Lines implements LogsListener {
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

        public void onTraceLine(String line) {
            lines.add("TRACE " + line);
        }

        public void onDebugLine(String line) {
            lines.add("DEBUG " + line);
        }

        public void onInfoLine(String line) {
            lines.add("INFO " + line);
        }

        public void onWarnLine(String line) {
            lines.add("WARN " + line);
        }

        public void onErrorLine(String line) {
            lines.add("ERROR " + line);
        }

        public void onException(Exception e) {
            lines.add("EXCEPTION " + e);
        }
    }

    @Test
    void readsAllPagesFilteredByImageAndInstanceThenStops() {
        Map<LogsFieldName, Object> filters = new EnumMap<>(LogsFieldName.class);
        filters.put(LogsFieldName.APP, "acme/shop");
        // Two pages: the first has token t1, a plain-text event and a JSON one; the second has a
        // JSON error.
        PagedLogs logs = new PagedLogs(filters, LogsLayout.of("{stream} {level}: {message}"), Arrays.asList(
                page("t1", event("1", 1000, "started\n"), event("2", 2000, "{\"level\":\"warn\",\"message\":\"slow\"}")),
                page(null, event("3", 3000, "{\"level\":\"ERROR\",\"message\":\"failed\",\"instance\":\"vb-1\"}"))));
        // the filters are read when the logs start
        filters.put(LogsFieldName.IMAGE, ImageCoordinates.of("acme/shop:1.0", null));
        filters.put(LogsFieldName.INSTANCE, "vb-0a1b2c3d");
        Lines lines = new Lines();
        logs.start(false, lines);
        logs.waitForStop();

        // Image and instance join with && in one JSON pattern; the APP entry does not appear in
        // it.
        String pattern = "{ ($.image = \"acme/shop:1.0\") && ($.instance = \"vb-0a1b2c3d\") }";
        // The first request has no token, the second passes t1; the second page has none, so
        // without tail only two requests are made.
        assertEquals(Arrays.asList("null/null/" + pattern, "null/t1/" + pattern), logs.requests);
        // Plain text becomes INFO with an empty level and no trailing newline; JSON supplies level
        // and message, the level shown as written, and its instance is not in the layout.
        assertEquals(Arrays.asList("INFO acme/shop : started", "WARN acme/shop warn: slow", "ERROR acme/shop ERROR: failed"), lines.lines);
    }

    @Test
    void tailRepeatsFromTheNewestEventWithoutRepeatingIt() {
        PagedLogs logs = new PagedLogs(new HashMap<LogsFieldName, Object>(), LogsLayout.DEFAULT, Arrays.asList(
                page(null, event("1", 1000, "a"), event("2", 2000, "b")),
                page(null, event("2", 2000, "b"), event("3", 2000, "c"), event("4", 2500, "d"))));
        Lines lines = new Lines();
        logs.start(true, lines);
        logs.waitForStop();

        // Tailing restarts at the newest timestamp seen, 2000 then 2500; the third request exceeds
        // the two pages and stops the logs.
        assertEquals(Arrays.asList("null/null/null", "2000/null/null", "2500/null/null"), logs.requests);
        // Event 2 returns in the second page since it sits at the start time, but is shown once,
        // giving four lines.
        assertEquals(4, lines.lines.size());
        // Each line ends with its message letter, so a to d arrive once and in order.
        assertEquals(Arrays.asList("a", "b", "c", "d"), Arrays.asList(lines.lines.stream().map(l -> l.substring(l.length() - 1)).toArray()));
    }

    @Test
    void layoutNamesOnlyKnownFields() {
        assertNull(LogsLayout.of(null));
        // {msg} is not a known field, so the layout is refused.
        assertThrows(FentatraException.class, () -> LogsLayout.of("{time} {msg}"));
        // Filter names map to fields; an unknown one throws.
        assertThrows(FentatraException.class, () -> LogsFieldName.fromFilterName("host"));
        assertEquals(LogsFieldName.INSTANCE, LogsFieldName.fromFilterName("instance"));
    }
}
