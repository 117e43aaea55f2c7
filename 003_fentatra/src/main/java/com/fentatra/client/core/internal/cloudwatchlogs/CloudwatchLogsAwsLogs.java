/*
 * Fetches CloudWatch Logs events by letting the console describe each HTTP request, then sending
 * it with the client owned by CloudwatchLogsHttpLogs. On every attempt the base class hands the
 * query parameters to createRequest(). That method forwards them, together with the environment
 * and the app-coordinates filter, to Console.cloudwatchlogs(), then rebuilds the returned URI,
 * headers and base64 body into an HttpPost.
 */
package com.fentatra.client.core.internal.cloudwatchlogs;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.util.ByteArrayUtils;
import com.fentatra.base.util.HttpUtils;
import com.fentatra.client.core.internal.console.Console;
import com.fentatra.generator.config.LogsFilters;

import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

public class CloudwatchLogsAwsLogs extends CloudwatchLogsHttpLogs {
    protected final Console console;

    public CloudwatchLogsAwsLogs(Console console, EnvName environmentName, LogsFilters filters, LogsLayout layout, Proxy proxy, boolean insecure) {
        super(console.getOwner(), environmentName, filters, layout, proxy, insecure);
        this.console = console;
    }

    @Override
    protected HttpPost createRequest(Map<String, Object> data) {
        Map<String, Object> result = console.cloudwatchlogs(env, (AppCoordinates) filters.get(LogsFieldName.APP), data);

        // The console's reply supplies the target URI, the body as base64 text and the headers to
        // send.
        String uri = (String) result.get("uri");
        String contentBase64 = (String) result.get("content");
        Map<String, String> headers = (Map<String, String>) result.get("headers");

        HttpPost post = new HttpPost(uri);
        // Waits at most 2 s to connect and 30 s for data on the socket.
        post.setConfig(HttpUtils.createRequestConfigBuilder(null).setConnectTimeout(2000).setSocketTimeout(30000).build());

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String headerName = entry.getKey();
            // Content-Length is skipped because HttpClient derives it from the entity and rejects
            // a request that already carries one.
            if (!"Content-Length".equals(headerName)) {
                post.addHeader(new BasicHeader(headerName, entry.getValue()));
            }
        }

        post.setEntity(new ByteArrayEntity(ByteArrayUtils.fromBase64(contentBase64), ContentType.create("application/x-amz-json-1.1")));

        return post;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two instances are equal only when the base-class state matches and they use equal
        // consoles; hashCode() mixes in the console the same way.
        if (!super.equals(o)) return false;

        CloudwatchLogsAwsLogs that = (CloudwatchLogsAwsLogs) o;
        return console.equals(that.console);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + console.hashCode();
        return result;
    }
}
