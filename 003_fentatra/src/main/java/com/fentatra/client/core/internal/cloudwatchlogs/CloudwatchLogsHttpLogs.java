/*
 * Base for CloudWatch Logs readers that query FilterLogEvents over HTTP. init() creates the HTTP
 * client before the shared reader starts. filterLogEvents() builds the query for the log group
 * "fentatra/<env>" and takes the request from a subclass's createRequest(). It retries with
 * doubling waits until a reply holds "events" or an attempt limit is hit. stop() closes the client
 * in the background once the reader has stopped.
 */
package com.fentatra.client.core.internal.cloudwatchlogs;

import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.LogsListener;
import com.fentatra.base.logs.cloudwatchlogs.CloudwatchLogsLogs;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.util.HttpUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.generator.config.LogsFilters;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CloudwatchLogsHttpLogs extends CloudwatchLogsLogs {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudwatchLogsHttpLogs.class);

    private final Proxy proxy;
    private final boolean insecure;
    private CloseableHttpClient httpClient;

    CloudwatchLogsHttpLogs(Owner owner, EnvName env, LogsFilters filters, LogsLayout layout, Proxy proxy, boolean insecure) {
        super(owner, env, filters.getFilters(), layout);
        this.proxy = proxy;
        this.insecure = insecure;
    }

    @Override
    protected void init(boolean tail, LogsListener logsListener) {
        // The client is created before super.init() so that it exists for any filterLogEvents()
        // call the reader makes.
        this.httpClient = HttpUtils.createHttpClient(proxy, insecure, true);
        super.init(tail, logsListener);
    }

    @Override
    protected Map<String, Object> filterLogEvents(Long startTime, Long endTime, Long limit, String nextToken) throws IOException {
        String logGroupName = "fentatra/" + env;

        int retries = 0;
        while (true) {
            // Exponential backoff: 1 sec => 2 sec => 4 sec => 8 sec ...
            int maxRetrySeconds = 1 << retries++;

            final String json;

            // The parameter map is rebuilt on every attempt, so entries added by createRequest()
            // do not carry over into the next attempt.
            Map<String, Object> data = new HashMap<>();
            data.put("logGroupName", logGroupName);
            if (startTime != null) data.put("startTime", startTime);
            if (endTime != null) data.put("endTime", endTime);
            if (limit != null) data.put("limit", limit);
            if (nextToken != null) data.put("nextToken", nextToken);
            if (filterPattern != null) data.put("filterPattern", filterPattern);
            data.put("interleaved", true);

            try {
                HttpPost request = createRequest(data);
                try (CloseableHttpResponse response = httpClient.execute(request)) {
                    json = EntityUtils.toString(response.getEntity());
                }
            } catch (Exception e) {
                // One counter serves all failure kinds; if every attempt fails here, the seventh
                // is rethrown after waits of 1+2+4+8+16+32 = 63 s.
                if (retries > 6) throw e;
                LOGGER.debug("Unable to connect to AWS CloudWatch Logs (" + e.getMessage() + ") => retrying in " + maxRetrySeconds + " sec ...");
                ThreadUtils.sleep(1000 * maxRetrySeconds);
                continue;
            }

            Map<String, Object> map;
            try {
                map = JsonUtils.jsonToMap(json);
            } catch (Exception e) {
                String message = "Unable to retrieve logs (" + e.getMessage() + "): " + json;
                // Unparseable and error replies are retried through the tenth attempt; an eleventh
                // failure throws, after up to 1023 s of waits (1 to 512 s).
                if (retries > 10) {
                    throw new FentatraException(message);
                }
                LOGGER.warn(message + " => retrying in " + maxRetrySeconds + " sec ...");
                ThreadUtils.sleep(1000 * maxRetrySeconds);
                continue;
            }

            // Only a reply containing "events" counts as success and is returned whole; any other
            // reply is read as an error object keyed by "__type".
            if (map.containsKey("events")) {
                return map;
            }

            boolean throttling = "ThrottlingException".equals(map.get("__type"));
            boolean accessDenied = "AccessDeniedException".equals(map.get("__type"));
            boolean notFound = "ResourceNotFoundException".equals(map.get("__type"));
            // Throttling gets a fixed text, access-denied and not-found errors show the service's
            // "Message", and any other reply appears as raw JSON.
            String details = throttling ? ("AWS request rate exceeded") : ((accessDenied || notFound) ? (String) map.get("Message") : json);
            String message = "Unable to retrieve logs from Log Group " + logGroupName + " : " + details;

            if (retries > 10) {
                throw new FentatraException(message);
            }

            LOGGER.warn(message + " => retrying in " + maxRetrySeconds + " sec ...");
            ThreadUtils.sleep(1000 * maxRetrySeconds);
        }
    }

    /**
     * Builds the POST for one attempt from the query parameters; it is called again on each retry.
     */
    protected abstract HttpPost createRequest(Map<String, Object> data);

    @Override
    public void stop() {
        super.stop();

        // Closing is handed to a daemon thread that first blocks in waitForStop(), so stop()
        // returns at once and the thread does not keep the JVM alive.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                waitForStop();
                IOUtils.close((Closeable) httpClient);
            }
        });

        thread.setDaemon(true);
        thread.start();
    }
}
