/*
 * Round-trips a map of App objects through JsonUtils.mapToJson and jsonToMap. It then reads the
 * key names and value names back with AppType.of and the fromName parsers that the Console's
 * answer uses.
 */
package com.fentatra.generator.app;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.JsonUtils;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AppTest {

    /**
     * The offline cache stores the apps as JSON and reads them back with the parser of the
     * Console's answer, which needs these keys and names.
     */
    @Test
    void serialisesInTheConsoleShape() {
        // One image, version 1.2 with fingerprint 42, held in a version-sorted map.
        SortedMap<Version, Integer> images = new TreeMap<>();
        images.put(new Version("1.2"), 42);
        Map<AppCoordinates, App> apps = new TreeMap<>();
        // The JSON keys this app by the coordinate's string form "acme/shop".
        AppCoordinates coordinates = new AppCoordinates("acme/shop", null);
        apps.put(coordinates, new App(coordinates, AppType.LOAD_BALANCED, DbType.POSTGRESQL, LogsType.CLOUDWATCH_LOGS, TlsType.ACM, images));
        Map<String, Object> cache = new HashMap<>();
        cache.put("apps", apps);

        Map<String, Object> app = (Map<String, Object>) ((Map<String, Object>) JsonUtils.jsonToMap(JsonUtils.mapToJson(cache)).get("apps")).get("acme/shop");

        assertEquals(AppType.LOAD_BALANCED, AppType.of((String) app.get("apptype")));
        assertEquals(DbType.POSTGRESQL, DbType.fromName((String) app.get("dbtype")));
        assertEquals(LogsType.CLOUDWATCH_LOGS, LogsType.fromName((String) app.get("logstype")));
        assertEquals(TlsType.ACM, TlsType.fromName((String) app.get("tlstype")));
        // Images are written as a list of objects with version and fingerprint fields, not as a
        // map keyed by version.
        Map<String, Object> image = ((List<Map<String, Object>>) app.get("images")).get(0);
        assertEquals("1.2", image.get("version"));
        // The small number reads back as an Integer, so it equals the boxed 42.
        assertEquals(42, image.get("fingerprint"));
    }
}
