/*
 * Names an instance environment variable and ensures it is a shell identifier. of(String) checks
 * the pattern, and the PortName and ComponentId overloads build a name from those ids and then
 * pass it through the same check. The fixed names are shared constants created without that check.
 * Equality, hashing and ordering go by the name, so names can key sorted or hashed maps, and quote
 * turns a name into a shell reference for command lines.
 */
package com.fentatra.base.env;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;

import java.util.Locale;

/**
 * The name of an environment variable of an instance: a shell identifier. Each constant's name
 * is its variable's name.
 */
public final class EnvVarName implements Comparable<EnvVarName> {
    /**
     * These constants bypass the check in of, so their text must already be a shell identifier,
     * and each one shown matches [A-Za-z_][A-Za-z0-9_]*. Because equality goes by the name, a name
     * that of builds with the same text equals the constant.
     */
    public static final EnvVarName FENTATRA_ACCOUNT = new EnvVarName("FENTATRA_ACCOUNT");
    public static final EnvVarName FENTATRA_APP = new EnvVarName("FENTATRA_APP");
    public static final EnvVarName FENTATRA_CLOUDWATCHLOGS_ENDPOINT = new EnvVarName("FENTATRA_CLOUDWATCHLOGS_ENDPOINT");
    public static final EnvVarName FENTATRA_DATABASE_HOST = new EnvVarName("FENTATRA_DATABASE_HOST");
    public static final EnvVarName FENTATRA_DATABASE_NAME = new EnvVarName("FENTATRA_DATABASE_NAME");
    public static final EnvVarName FENTATRA_DATABASE_PASSWORD = new EnvVarName("FENTATRA_DATABASE_PASSWORD");
    public static final EnvVarName FENTATRA_DATABASE_PORT = new EnvVarName("FENTATRA_DATABASE_PORT");
    public static final EnvVarName FENTATRA_DATABASE_URL = new EnvVarName("FENTATRA_DATABASE_URL");
    public static final EnvVarName FENTATRA_DATABASE_USER = new EnvVarName("FENTATRA_DATABASE_USER");
    public static final EnvVarName FENTATRA_DEBUG = new EnvVarName("FENTATRA_DEBUG");
    public static final EnvVarName FENTATRA_DEBUG_WAIT = new EnvVarName("FENTATRA_DEBUG_WAIT");
    public static final EnvVarName FENTATRA_DEVAGENT = new EnvVarName("FENTATRA_DEVAGENT");
    public static final EnvVarName FENTATRA_ENV = new EnvVarName("FENTATRA_ENV");
    public static final EnvVarName FENTATRA_HOST_IP = new EnvVarName("FENTATRA_HOST_IP");
    public static final EnvVarName FENTATRA_IMAGE_COORDINATES = new EnvVarName("FENTATRA_IMAGE_COORDINATES");
    public static final EnvVarName FENTATRA_IMAGE_ID = new EnvVarName("FENTATRA_IMAGE_ID");
    public static final EnvVarName FENTATRA_IMAGE_VERSION = new EnvVarName("FENTATRA_IMAGE_VERSION");
    public static final EnvVarName FENTATRA_INSTANCE_ID = new EnvVarName("FENTATRA_INSTANCE_ID");
    public static final EnvVarName FENTATRA_INSTANCE_IP = new EnvVarName("FENTATRA_INSTANCE_IP");
    public static final EnvVarName FENTATRA_JVM_ARGS = new EnvVarName("FENTATRA_JVM_ARGS");
    public static final EnvVarName FENTATRA_JVM_JMX = new EnvVarName("FENTATRA_JVM_JMX");
    public static final EnvVarName FENTATRA_JVM_MAIN_ARGS = new EnvVarName("FENTATRA_JVM_MAIN_ARGS");
    public static final EnvVarName FENTATRA_JVM_MAIN_CLASS = new EnvVarName("FENTATRA_JVM_MAIN_CLASS");
    public static final EnvVarName FENTATRA_LIVE = new EnvVarName("FENTATRA_LIVE");
    public static final EnvVarName FENTATRA_PAYLOAD_NAME = new EnvVarName("FENTATRA_PAYLOAD_NAME");
    public static final EnvVarName FENTATRA_PORTS_ADMIN_HTTPS__REDIRECT = new EnvVarName("FENTATRA_PORTS_ADMIN_HTTPS__REDIRECT");
    public static final EnvVarName FENTATRA_PORTS_HTTPS__REDIRECT = new EnvVarName("FENTATRA_PORTS_HTTPS__REDIRECT");
    public static final EnvVarName FENTATRA_TMP = new EnvVarName("FENTATRA_TMP");
    public static final EnvVarName FENTATRA_VERSION = new EnvVarName("FENTATRA_VERSION");
    public static final EnvVarName FENTATRA_WINDOWS_PASSWORD = new EnvVarName("FENTATRA_WINDOWS_PASSWORD");
    public static final EnvVarName FENTATRA_WINDOWS_USER = new EnvVarName("FENTATRA_WINDOWS_USER");

    private final String name;

    private EnvVarName(String name) {
        this.name = name;
    }

    public static EnvVarName of(String name) {
        // Null and empty text both throw. For example, 2FA and MY-VAR fail, while _TMP and Path1
        // pass.
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new FentatraException("Invalid environment variable name: " + name + " (use letters, digits and '_', not starting with a digit)");
        }
        return new EnvVarName(name);
    }

    /**
     * FENTATRA_PORTS_&lt;NAME&gt; holding the port's number, e.g. FENTATRA_PORTS_ADMIN_HTTP.
     */
    public static EnvVarName of(PortName port) {
        // The port name admin-http becomes FENTATRA_PORTS_ADMIN_HTTP. The result is still
        // validated, so a port name with characters other than letters, digits, '-' and '_' makes
        // this throw.
        return of("FENTATRA_PORTS_" + toIdentifier(port.getName()));
    }

    /**
     * FENTATRA_COMPONENTS_&lt;ID&gt; holding the component's version, e.g.
     * FENTATRA_COMPONENTS_OPENJDK_COMPACT3.
     */
    public static EnvVarName of(ComponentId component) {
        // The component id openjdk-compact3 gives FENTATRA_COMPONENTS_OPENJDK_COMPACT3, and the
        // same validation applies.
        return of("FENTATRA_COMPONENTS_" + toIdentifier(component.getId()));
    }

    private static String toIdentifier(String text) {
        return text.toUpperCase(Locale.ENGLISH).replace('-', '_');
    }

    public String getName() {
        return name;
    }

    /**
     * A reference to the variable for a shell command line, ${NAME}. It is left unquoted, like the
     * other ${...} parts of the java command, so the launch script splits the value into words.
     */
    public String quote() {
        // For FENTATRA_JVM_ARGS this gives ${FENTATRA_JVM_ARGS}. Because the reference is
        // unquoted, an empty value expands to no word at all.
        return "${" + name + "}";
    }

    @Override
    public int compareTo(EnvVarName o) {
        // Plain String order, so any upper-case name sorts before a lower-case one: Z comes before
        // a.
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EnvVarName && name.equals(((EnvVarName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
