package com.fentatra.client.core.api.command;

/**
 * Holds the JDBC URL and credentials of the database from a run result.
 */
public class DbResult {
    private final String url;
    private final String user;
    private final String password;

    public DbResult(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
