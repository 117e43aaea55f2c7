/*
 * Turns a flat map of string properties into deployment settings held in public fields. The map
 * constructor calls load once. For each known key that is present, load parses it into a field; an
 * absent key leaves the default, or null for the wrapper-typed fields, which therefore means "not
 * set". Port entries are read from "ports." keys, and the debug and JMX ports are added afterwards
 * if they are enabled and not already given. "portsmap." keys fill a second map, which is rejected
 * if the duplicate check finds anything. Environment variables come from "env." and "envvars."
 * keys.
 */
package com.fentatra.client.core.settings;

import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.port.Restriction;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.util.CollectionUtils;
import com.fentatra.base.util.ProcessorUtils;
import com.fentatra.base.util.StringUtils;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployConfig {

    private static final Logger log = LoggerFactory.getLogger(DeployConfig.class);

    /**
     * Leaves every field at its declared default, because no property map is read.
     */
    public DeployConfig() {
    }

    /**
     * props must not be null, since load calls props.get on it straight away.
     */
    public DeployConfig(Map<String, String> props) {
        load(props);
    }

    /**
     * A TreeMap, so entries are iterated in PortName order rather than insertion order.
     */
    public final Map<PortName, Port> ports = new TreeMap<PortName, Port>();

    /**
     * Null in these wrapper fields means the key was absent, which is kept apart from an explicit
     * false or 0.
     */
    public Boolean healthcheckEnabled;
    public PortName healthcheckPort;
    public String healthcheckPath;
    public Integer healthcheckTimeout;
    public Boolean debug;
    public Boolean debugWait;
    public Integer tmpSize;
    public String jvmArgs;
    public String jvmMainClass;
    public String jvmMainArgs;
    public Boolean jvmJmx;
    public boolean logsBoot = true;
    public boolean logsAuto = true;
    public boolean logsTail;
    public String logsDir;
    /**
     * Computed when the object is built, giving the same value that "cpus=auto" sets.
     */
    public int cpus = ProcessorUtils.getNumberOfPhysicalProcessorCores();
    /**
     * The amount is in MB, as the RAM warning and error messages say.
     */
    public int ram = 1024;
    public final Map<PortName, Port> portsMap = new TreeMap<PortName, Port>();
    public EnvName env = EnvName.DEV;
    public final Map<EnvVarName, EnvVarValue> envVars = new TreeMap<EnvVarName, EnvVarValue>();

    private void addEnvVar(String name, String value) {
        envVars.put(EnvVarName.of(name), EnvVarValue.flexi(value));
    }

    private void load(Map<String, String> props) {
        if (props.get("healthcheck") != null) {
            // Boolean.parseBoolean yields true only for "true" in any case, so a typo such as
            // "yes" quietly becomes false.
            healthcheckEnabled = Boolean.parseBoolean(props.get("healthcheck"));
        }
        if (props.get("healthcheck.port") != null) {
            healthcheckPort = PortName.of(props.get("healthcheck.port"));
        }
        if (props.get("healthcheck.path") != null) {
            String path = props.get("healthcheck.path");
            // For example, "health/" becomes "/health/" here and then "/health" below, while "/"
            // stays "/".
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            // Strip a trailing slash, but keep the root path as is
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            healthcheckPath = path;
        }
        if (props.get("healthcheck.timeout") != null) {
            // Unlike the "ram" key, a non-numeric value here is not caught, so
            // NumberFormatException reaches the caller.
            healthcheckTimeout = Integer.parseInt(props.get("healthcheck.timeout"));
        }
        if (props.get("jvm.args") != null) {
            jvmArgs = props.get("jvm.args");
        }
        if (props.get("jvm.main.class") != null) {
            jvmMainClass = props.get("jvm.main.class");
        }
        if (props.get("jvm.main.args") != null) {
            jvmMainArgs = props.get("jvm.main.args");
        }
        if (props.get("jvm.jmx") != null) {
            jvmJmx = Boolean.parseBoolean(props.get("jvm.jmx"));
        }
        if (props.get("debug") != null) {
            debug = Boolean.parseBoolean(props.get("debug"));
        }
        if (props.get("debug.wait") != null) {
            debugWait = Boolean.parseBoolean(props.get("debug.wait"));
        }
        if (props.get("logs.boot") != null) {
            logsBoot = Boolean.parseBoolean(props.get("logs.boot"));
        }
        if (props.get("logs.auto") != null) {
            logsAuto = Boolean.parseBoolean(props.get("logs.auto"));
        }
        if (props.get("logs.tail") != null) {
            logsTail = Boolean.parseBoolean(props.get("logs.tail"));
        }
        if (props.get("logs.dir") != null) {
            logsDir = props.get("logs.dir");
        }
        if (props.get("cpus") != null) {
            String str = props.get("cpus");
            // "auto" recomputes the core count, and any other value must parse as an int.
            if ("auto".equals(str)) {
                cpus = ProcessorUtils.getNumberOfPhysicalProcessorCores();
            } else {
                cpus = Integer.parseInt(str);
            }
        }
        String str = props.get("ram");
        if (str != null) {
            try {
                int value = Integer.parseInt(str);
                // A value of 128 is raised to 256 with a warning. Any non-numeric value is
                // rejected with a FentatraException.
                if (value < 256) {
                    log.warn("Instance RAM (" + value + " MB) is set too low and has automatically been increased to the required minimum (256 MB)");
                    value = 256;
                }
                ram = value;
            } catch (NumberFormatException e) {
                throw new FentatraException("Invalid amount of RAM in MB (must be a number): " + str);
            }
        }
        if (props.get("tmp") != null) {
            tmpSize = Integer.parseInt(props.get("tmp"));
        }
        if (props.get("env") != null) {
            env = EnvName.of(props.get("env"));
        }
        for (String key : props.keySet()) {
            if (key.startsWith("ports.")) {
                // Strips the six-character "ports." prefix, so "ports.http" gives the name "http".
                // A key with nothing after the prefix is skipped.
                String name = key.substring(6);
                String value = props.get(key);
                if (StringUtils.hasLength(name)) {
                    PortName portName = PortName.of(name);
                    if (StringUtils.hasLength(value)) {
                        ports.put(portName, Port.of(value));
                    } else {
                        // An empty value stores no entry for that name.
                        ports.remove(portName);
                    }
                }
            }
        }
        // This runs after the "ports." loop, so an explicit debug port entry takes precedence over
        // the default 5005 TCP entry.
        if (Boolean.TRUE.equals(debug) && !ports.containsKey(PortName.DEBUG)) {
            ports.put(PortName.DEBUG, Port.of(5005, Protocol.TCP, Restriction.OWN_IP));
        }
        if (Boolean.TRUE.equals(jvmJmx) && !ports.containsKey(PortName.JMX)) {
            ports.put(PortName.JMX, Port.of(1099, Protocol.TCP, Restriction.OWN_IP));
        }
        for (String key : props.keySet()) {
            if (key.startsWith("portsmap.")) {
                String name = key.substring(9);
                String value = props.get(key);
                if (StringUtils.hasLength(name)) {
                    PortName portName = PortName.of(name);
                    if (StringUtils.hasLength(value)) {
                        portsMap.put(portName, Port.of(value));
                    } else {
                        portsMap.remove(portName);
                    }
                }
            }
        }
        // Only portsMap is checked, and only after it is fully built. The first reported duplicate
        // becomes the error message.
        Map<?, ? extends Collection<?>> duplicates = CollectionUtils.findDuplicateValues(portsMap);
        if (!duplicates.isEmpty()) {
            Map.Entry<?, ? extends Collection<?>> entry = duplicates.entrySet().iterator().next();
            throw new FentatraException("Multiple ports mapped to " + entry.getKey() + ": " + StringUtils.collectionToDelimitedString(entry.getValue(), ", "));
        }
        for (String key : props.keySet()) {
            // "envvars." keys never match "env." because the fourth character differs, so each key
            // is handled by only one branch. A warning is logged for every "env." key.
            if (key.startsWith("env.")) {
                addEnvVar(key.substring(4), props.get(key));
                log.warn("Support for defining environment variables using env.NAME=VALUE is deprecated and will be removed in Fentatra Client 1.3.\nUse envvars.NAME=VALUE instead.");
            }
            if (key.startsWith("envvars.")) {
                // Both prefixes write into the same envVars map, so if a name appears under both,
                // whichever key is iterated last wins.
                addEnvVar(key.substring(8), props.get(key));
            }
        }
    }
}
