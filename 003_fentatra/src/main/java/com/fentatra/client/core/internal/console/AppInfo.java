package com.fentatra.client.core.internal.console;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.port.Port;

import java.util.Map;

/**
 * Information about an app and its database.
 */
public class AppInfo {

    private final AppCoordinates coordinates;
    private final String url;
    private final String dbStatus;
    private final String dbHost;
    private final Port dbPort;
    private final String dbDatabase;
    private final String dbUser;
    private final String dbPassword;

    /**
     * Creates an Application Info using explicit values.
     *
     * @param coordinates The coordinates.
     * @param url The URL.
     * @param dbStatus The Database status.
     * @param dbHost The Database host.
     * @param dbPort The Database port.
     * @param dbDatabase The name of Database.
     * @param dbUser The Database user.
     * @param dbPassword The Database user password.
     */
    public AppInfo(AppCoordinates coordinates, String url, String dbStatus, String dbHost, Port dbPort, String dbDatabase, String dbUser, String dbPassword) {
        this.coordinates = coordinates;
        this.url = url;
        this.dbStatus = dbStatus;
        this.dbHost = dbHost;
        this.dbPort = dbPort;
        this.dbDatabase = dbDatabase;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
    }

    /**
     * Creates an Application Info using a Map of values.<br/>
     * It assumes the presence of the coordinates.
     * In case of missing db object, db related fields are set to null.
     *
     * @param info A Map containing the following fields: coordinates, url, db.
     */
    public AppInfo(Map<String, Object> info) {
        // A missing "coordinates" entry throws NullPointerException; any object is accepted
        // through its string form.
        this.coordinates = new AppCoordinates(info.get("coordinates").toString(), null);
        // Null when absent; a non-String value throws ClassCastException.
        this.url = (String)info.get("url");

        // Unchecked cast: a "db" value that is not a Map throws ClassCastException.
        Map<String, Object> db = (Map<String, Object>)info.get("db");
        // Without a db entry all six db fields stay null, so every db getter may return null.
        if (db == null) {
            dbStatus = null;
            dbHost = null;
            dbPort = null;
            dbDatabase = null;
            dbUser = null;
            dbPassword = null;
        } else {
            dbStatus = (String) db.get("status");
            dbHost = (String) db.get("host");
            // The port must arrive as an Integer; another number type such as Long throws
            // ClassCastException.
            dbPort = db.get("port") == null ? null : Port.getUnrestrictedTcpPort((Integer) db.get("port"));
            dbDatabase = (String) db.get("database");
            dbUser = (String) db.get("user");
            dbPassword = (String) db.get("password");
        }
    }

    public AppCoordinates getCoordinates() { return coordinates; }
    public String getUrl() { return url; }
    public String getDbStatus() { return dbStatus; }
    public String getDbHost() { return dbHost; }
    public Port getDbPort() { return dbPort; }
    public String getDbDatabase() { return dbDatabase; }
    public String getDbUser() { return dbUser; }
    public String getDbPassword() { return dbPassword; }
}
