package com.fentatra.base.enums;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.port.Restriction;
import com.fentatra.base.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * The database an app uses. Payload detection walks values() in this order and skips NONE; it
 * looks for the driver class in fat jars and for a jar file name matching the regex in lib dirs.
 */
public enum DbType {
    NONE("none", "None", null, null, null, null),
    MYSQL("mysql", "MySQL", "mysql", "com.mysql.jdbc.Driver", "mysql-connector-j(ava)?-[^/]*\\.jar", 3306),
    POSTGRESQL("postgresql", "PostgreSQL", "psql", "org.postgresql.Driver", "postgresql-[^/]*\\.jar", 5432);

    private final String name;
    private final String description;
    private final String executable;
    private final String jdbcDriverClass;
    private final String jdbcDriverJarRegex;
    private final Port port;

    DbType(String name, String description, String executable, String jdbcDriverClass, String jdbcDriverJarRegex, Integer port) {
        this.name = name;
        this.description = description;
        this.executable = executable;
        this.jdbcDriverClass = jdbcDriverClass;
        this.jdbcDriverJarRegex = jdbcDriverJarRegex;
        this.port = port == null ? null : Port.of(port, Protocol.TCP, Restriction.NONE);
    }

    /**
     * Config values: null yields null.
     */
    public static DbType of(String name) {
        return name == null ? null : fromName(name);
    }

    /**
     * Names from the Console: anything unknown, null included, throws.
     */
    public static DbType fromName(String name) {
        for (DbType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new FentatraException("Unknown database type: " + name + " (possible choices: " + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
    }

    @JsonValue
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The command-line client, looked up on the PATH.
     */
    public String getExecutable() {
        return executable;
    }

    public String getJdbcDriverClass() {
        return jdbcDriverClass;
    }

    /**
     * Matches the bare file name of the driver jar.
     */
    public String getJdbcDriverJarRegex() {
        return jdbcDriverJarRegex;
    }

    /**
     * The server's port inside the dev database VM; null for NONE.
     */
    public Port getPort() {
        return port;
    }

    @Override
    public String toString() {
        return name;
    }
}
