/*
 * Holds one app of the account: its app, database, logs and TLS types and its images, as a map
 * from version to fingerprint. All fields are final and set once by the constructor. The images
 * map is stored as passed in. toJson is the form Jackson writes, matching the Console's answer so
 * the offline cache reads back through the same parser. The coordinates are left out of toJson.
 */
package com.fentatra.generator.app;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.types.Version;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * An app of the account with its images (version -> fingerprint).
 */
public final class App {
    private final AppCoordinates coordinates;
    private final AppType appType;
    private final DbType dbType;
    private final LogsType logsType;
    private final TlsType tlsType;
    /**
     * Keyed by Version in sorted order, so toJson lists images in ascending Version order.
     */
    private final SortedMap<Version, Integer> images;

    public App(AppCoordinates coordinates, AppType appType, DbType dbType, LogsType logsType, TlsType tlsType, SortedMap<Version, Integer> images) {
        this.coordinates = coordinates;
        this.appType = appType;
        this.dbType = dbType;
        this.logsType = logsType;
        this.tlsType = tlsType;
        this.images = images;
    }

    public AppCoordinates getCoordinates() {
        return coordinates;
    }

    public AppType getAppType() {
        return appType;
    }

    public DbType getDbType() {
        return dbType;
    }

    public LogsType getLogsType() {
        return logsType;
    }

    public TlsType getTlsType() {
        return tlsType;
    }

    public SortedMap<Version, Integer> getImages() {
        return images;
    }

    /**
     * The shape of an app in the Console's answer, so the offline cache is read back by the same
     * parser. The coordinates are the key of the enclosing map.
     */
    @JsonValue
    Map<String, Object> toJson() {
        // A LinkedHashMap keeps insertion order, so the fields come out as apptype, dbtype,
        // logstype, tlstype and then images.
        Map<String, Object> json = new LinkedHashMap<>();
        // Writes the enum's getName() rather than the constant name. A null type field throws a
        // NullPointerException here.
        json.put("apptype", appType.getName());
        json.put("dbtype", dbType.getName());
        json.put("logstype", logsType.getName());
        json.put("tlstype", tlsType.getName());
        List<Map<String, Object>> imageList = new ArrayList<>();
        // Each map entry becomes an object with a version and a fingerprint field. For example,
        // the entry version 1.0 mapped to 7 gives one list element with version from getVersion()
        // and fingerprint 7.
        for (Map.Entry<Version, Integer> image : images.entrySet()) {
            Map<String, Object> imageJson = new LinkedHashMap<>();
            imageJson.put("version", image.getKey().getVersion());
            imageJson.put("fingerprint", image.getValue());
            imageList.add(imageJson);
        }
        json.put("images", imageList);
        return json;
    }
}
