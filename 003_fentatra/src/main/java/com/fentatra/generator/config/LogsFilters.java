package com.fentatra.generator.config;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;

import java.util.HashMap;
import java.util.Map;

/**
 * Log filters by field: APP holds AppCoordinates, IMAGE ImageCoordinates, INSTANCE an InstanceId.
 * getFilters() is the live map, which callers add to directly.
 */
public class LogsFilters {
    private final Owner owner;
    private final Map<LogsFieldName, Object> filters = new HashMap<>();

    public LogsFilters(Owner owner) {
        this.owner = owner;
    }

    /**
     * Converts the configured text into the field's value type, completing coordinates with the
     * owner.
     */
    public void addFilter(LogsFieldName field, String value) {
        switch (field) {
            case APP:
                filters.put(field, AppCoordinates.of(value, owner));
                break;
            case IMAGE:
                filters.put(field, ImageCoordinates.of(value, owner));
                break;
            case INSTANCE:
                filters.put(field, new InstanceId(value));
                break;
        }
    }

    /**
     * A null app adds nothing.
     */
    public void addAppFilter(AppCoordinates app) {
        if (app != null) {
            filters.put(LogsFieldName.APP, app);
        }
    }

    public void addInstanceFilter(InstanceId id) {
        filters.put(LogsFieldName.INSTANCE, id);
    }

    public Map<LogsFieldName, Object> getFilters() {
        return filters;
    }
}
