/*
 * Accepts CloudWatch Logs JSON requests over HTTP, keeps posted events in one process-wide list
 * and answers filter queries from that list by group, stream, time range and filter pattern,
 * paging by list offset.
 */
package com.fentatra.devagent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dev agent stand-in: NOT the real Fentatra dev agent. DevAgent extracts this jar as
 * fentatra-dev-agent.jar and starts it with "java -jar" and no arguments. It writes its pid and
 * port files beside its jar, then serves POST /cloudwatchlogs on all interfaces in the CloudWatch
 * Logs JSON protocol (operation in the X-Amz-Target header): PutLogEvents, which a guest's log
 * shipper sends to FENTATRA_CLOUDWATCHLOGS_ENDPOINT, stores events in memory, and FilterLogEvents
 * answers from them. It writes nothing to stdout/stderr and runs until killed.
 */
public class DevAgentStub {
    private static final List<Event> EVENTS = new ArrayList<>();
    private static long lastEventId;

    public static void main(String[] args) throws Exception {
        File dir = new File(DevAgentStub.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        // Requests are served without checking any AWS Signature Version 4 authorization, which
        // the real CloudWatch Logs service requires on every call.
        server.createContext("/cloudwatchlogs", DevAgentStub::handle);
        server.start();
        // The port goes first: DevAgent treats a live pid with an unreadable port file as broken
        write(new File(dir, "fentatra-dev-agent.port"), "" + server.getAddress().getPort());
        write(new File(dir, "fentatra-dev-agent.pid"), ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
    }

    private static void write(File file, String text) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        String operation = target == null ? "" : target.substring(target.indexOf('.') + 1);
        int status = 200;
        Object answer;
        try {
            Object request = new Json(read(exchange.getRequestBody())).parse();
            if (!"POST".equals(exchange.getRequestMethod()) || !(request instanceof Map)) {
                throw new IllegalArgumentException("Expected a POST of a JSON object");
            } else if ("PutLogEvents".equals(operation)) {
                answer = put((Map<?, ?>) request);
            } else if ("FilterLogEvents".equals(operation)) {
                answer = filter((Map<?, ?>) request);
            } else if ("CreateLogGroup".equals(operation) || "CreateLogStream".equals(operation)) {
                // CloudWatch Logs creates the group or stream and returns
                // ResourceAlreadyExistsException for a duplicate; this stub records nothing and
                // answers every such call with an empty object.
                answer = new LinkedHashMap<>();
            } else {
                status = 400;
                answer = error("UnknownOperationException", "Unsupported operation: " + target);
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error("SerializationException", e.toString());
        }
        byte[] bytes = toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> error(String type, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("__type", type);
        error.put("Message", message);
        return error;
    }

    /**
     * Events are stored under any group and stream name, even ones never created, whereas
     * CloudWatch Logs returns ResourceNotFoundException for a missing group or stream.
     */
    private static synchronized Map<String, Object> put(Map<?, ?> request) {
        String group = (String) request.get("logGroupName");
        String stream = (String) request.get("logStreamName");
        for (Object item : (List<?>) request.get("logEvents")) {
            Map<?, ?> event = (Map<?, ?>) item;
            EVENTS.add(new Event(group, stream, ((Number) event.get("timestamp")).longValue(), (String) event.get("message"), ++lastEventId));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("nextSequenceToken", "" + lastEventId);
        return answer;
    }

    private static synchronized Map<String, Object> filter(Map<?, ?> request) {
        // Only logStreamNames narrows the streams here; a logStreamNamePrefix in the request is
        // ignored, unlike CloudWatch Logs, which filters on it.
        Collection<?> streams = (Collection<?>) request.get("logStreamNames");
        long start = number(request.get("startTime"), Long.MIN_VALUE);
        long end = number(request.get("endTime"), Long.MAX_VALUE);
        int from = request.get("nextToken") == null ? 0 : Integer.parseInt((String) request.get("nextToken"));
        int limit = (int) number(request.get("limit"), 10000);
        List<Event> found = new ArrayList<>();
        for (Event event : EVENTS) {
            if (event.group.equals(request.get("logGroupName")) && (streams == null || streams.contains(event.stream))
                    && event.timestamp >= start && event.timestamp <= end && matches((String) request.get("filterPattern"), event.message)) {
                found.add(event);
            }
        }
        found.sort(Comparator.comparingLong(e -> e.timestamp));
        List<Object> events = new ArrayList<>();
        for (Event event : found.subList(Math.min(from, found.size()), Math.min(from + limit, found.size()))) {
            events.add(event.toMap());
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("events", events);
        if (from + limit < found.size()) {
            answer.put("nextToken", "" + (from + limit));
        }
        return answer;
    }

    private static long number(Object value, long defaultValue) {
        return value == null ? defaultValue : ((Number) value).longValue();
    }

    /**
     * CloudWatch Logs filter patterns: terms that must all occur ("quoted phrases" too), ?terms of
     * which one must occur, -terms that must not occur, or a JSON pattern such as
     * { $.level = "ERROR" && $.instance = "vb-1" } (&&, ||, = and !=, a trailing * as prefix match).
     */
    private static boolean matches(String pattern, String message) {
        pattern = pattern == null ? "" : pattern.trim();
        if (pattern.startsWith("{") && pattern.endsWith("}")) {
            return matchesJson(pattern.substring(1, pattern.length() - 1), message);
        }
        Matcher term = Pattern.compile("([?-]?)(\"[^\"]*\"|\\S+)").matcher(pattern);
        boolean optional = false;
        boolean optionalFound = false;
        while (term.find()) {
            boolean found = message.contains(term.group(2).replaceAll("^\"|\"$", ""));
            if ("-".equals(term.group(1)) && found || "".equals(term.group(1)) && !found) {
                return false;
            }
            optional |= "?".equals(term.group(1));
            optionalFound |= "?".equals(term.group(1)) && found;
        }
        return !optional || optionalFound;
    }

    private static boolean matchesJson(String pattern, String message) {
        Object json;
        try {
            json = new Json(message).parse();
        } catch (RuntimeException e) {
            return false;
        }
        Pattern clausePattern = Pattern.compile("[\\s(]*\\$\\.([\\w.]+)\\s*(!?=)\\s*\"?(.*?)\"?[\\s)]*");
        for (String alternative : pattern.split("\\|\\|")) {
            boolean all = true;
            for (String clause : alternative.split("&&")) {
                Matcher m = clausePattern.matcher(clause);
                if (!m.matches()) {
                    throw new IllegalArgumentException("Unsupported filter pattern: " + pattern);
                }
                Object value = json;
                for (String key : m.group(1).split("\\.")) {
                    value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
                }
                String expected = m.group(3);
                boolean equal = value != null && (expected.endsWith("*")
                        ? value.toString().startsWith(expected.substring(0, expected.length() - 1)) : value.toString().equals(expected));
                all &= "=".equals(m.group(2)) == equal;
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String toJson(Object value) {
        if (value instanceof String) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
            }
            return b.append('"').toString();
        }
        if (value instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<?, ?> entry = it.next();
                b.append(toJson(entry.getKey().toString())).append(':').append(toJson(entry.getValue())).append(it.hasNext() ? "," : "");
            }
            return b.append('}').toString();
        }
        if (value instanceof Collection) {
            StringBuilder b = new StringBuilder("[");
            for (Iterator<?> it = ((Collection<?>) value).iterator(); it.hasNext(); ) {
                b.append(toJson(it.next())).append(it.hasNext() ? "," : "");
            }
            return b.append(']').toString();
        }
        return String.valueOf(value);
    }

    private static final class Event {
        final String group;
        final String stream;
        final long timestamp;
        final String message;
        final long ingestionTime = System.currentTimeMillis();
        final long id;

        Event(String group, String stream, long timestamp, String message, long id) {
            this.group = group;
            this.stream = stream;
            this.timestamp = timestamp;
            this.message = message;
            this.id = id;
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("logStreamName", stream);
            map.put("timestamp", timestamp);
            map.put("message", message);
            map.put("ingestionTime", ingestionTime);
            map.put("eventId", "" + id);
            return map;
        }
    }

    /**
     * A minimal JSON reader: objects (as maps), arrays (as lists), strings, numbers (Long or
     * Double), true, false and null.
     */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object value = value();
            ws();
            if (i != s.length()) {
                throw error();
            }
            return value;
        }

        private Object value() {
            ws();
            char c = at();
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (skip('}')) {
                    return map;
                }
                do {
                    ws();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (skip(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                if (skip(']')) {
                    return list;
                }
                do {
                    list.add(value());
                } while (skip(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return "null".equals(word) ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            if (number.isEmpty()) {
                throw error();
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
        }

        private String string() {
            if (at() != '"') {
                throw error();
            }
            i++;
            StringBuilder b = new StringBuilder();
            char c;
            while ((c = at()) != '"') {
                i++;
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                c = at();
                i++;
                if (c == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i, Math.min(i + 4, s.length())), 16));
                    i += 4;
                } else {
                    int escape = "bfnrt".indexOf(c);
                    b.append(escape < 0 ? c : "\b\f\n\r\t".charAt(escape));
                }
            }
            i++;
            return b.toString();
        }

        private boolean skip(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!skip(c)) {
                throw error();
            }
        }

        private char at() {
            if (i >= s.length()) {
                throw error();
            }
            return s.charAt(i);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("Invalid JSON at offset " + i);
        }
    }
}
