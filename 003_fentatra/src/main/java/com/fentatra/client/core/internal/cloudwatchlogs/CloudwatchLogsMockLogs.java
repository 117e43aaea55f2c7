/*
 * Reads log events from the local dev agent instead of AWS, reusing the retry loop of
 * CloudwatchLogsHttpLogs. Each createRequest() call posts the query as JSON to the agent's
 * /cloudwatchlogs endpoint on localhost, with the FilterLogEvents target header. When an app
 * filter is present, the query is narrowed to that app's log stream.
 */
package com.fentatra.client.core.internal.cloudwatchlogs;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.util.HttpUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.client.core.internal.dev.DevAgent;
import com.fentatra.generator.config.LogsFilters;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

public class CloudwatchLogsMockLogs extends CloudwatchLogsHttpLogs {
    private final DevAgent devAgent;

    public CloudwatchLogsMockLogs(Owner owner, DevAgent devAgent, EnvName environmentName, LogsFilters filters, LogsLayout layout) {
        // Passes no proxy and insecure set to false; requests from this class only go to
        // localhost.
        super(owner, environmentName, filters, layout, null, false);
        this.devAgent = devAgent;
    }

    @Override
    protected HttpPost createRequest(Map<String, Object> data) {
        AppCoordinates appCoordinates = (AppCoordinates) filters.get(LogsFieldName.APP);
        if (appCoordinates != null) {
            // The app coordinates' string form becomes the only log stream name in the query.
            data.put("logStreamNames", Collections.singletonList(appCoordinates.toString()));
        }

        HttpPost post = new HttpPost("http://localhost:" + devAgent.getPort().getNumber() + "/cloudwatchlogs");
        // Shorter timeouts than the AWS variant: 1 s to connect and 5 s to read.
        post.setConfig(HttpUtils.createRequestConfigBuilder(null).setConnectTimeout(1000).setSocketTimeout(5000).build());

        post.addHeader(new BasicHeader("X-Amz-Target", "Logs_20140328.FilterLogEvents"));

        post.setEntity(new ByteArrayEntity(JsonUtils.mapToJson(data).getBytes(StandardCharsets.UTF_8), ContentType.create("application/x-amz-json-1.1")));

        return post;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality also requires an equal dev agent, and hashCode() mixes the agent in the same
        // way.
        if (!super.equals(o)) return false;

        CloudwatchLogsMockLogs that = (CloudwatchLogsMockLogs) o;
        return devAgent.equals(that.devAgent);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + devAgent.hashCode();
        return result;
    }
}
