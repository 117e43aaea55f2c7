/*
 * Builds an image configuration from a flat string map of settings. The constructor resolves, in a
 * fixed order, the live flag and platforms, the payload, the image coordinates, then ports,
 * payload and healthcheck settings, environment variables and the NewRelic key, and stores them in
 * public fields. Debug flags, timeouts, tmp size, components and JVM options are not stored; they
 * are reread from the map each time their getter runs, so an invalid value throws when that getter
 * runs. Equality and hashing depend on the raw map alone.
 */
package com.fentatra.generator.image;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.port.Restriction;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.CollectionUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.payload.Payload;
import com.fentatra.generator.payload.PayloadFactory;
import com.fentatra.generator.image.config.ImageConfig;
import com.fentatra.generator.image.config.JvmConfig;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesConfig implements ImageConfig {
    private static final Logger log = LoggerFactory.getLogger(PropertiesConfig.class);

    public final PlatformType[] platforms;

    private final Map<String, String> properties;
    public final Payload payload;

    public final boolean live;

    public final Map<PortName, Port> ports = new HashMap<PortName, Port>();
    public PortName payloadPort;
    public String payloadPath;
    public boolean healthcheckEnabled;
    public PortName healthcheckPort;
    public String healthcheckPath;
    public final Map<EnvVarName, EnvVarValue> envVars = new TreeMap<EnvVarName, EnvVarValue>();

    public NewRelicKey newRelicKey;
    public DbType dbType;
    public LogsType logsType;
    public TlsType tlsType;
    public ImageCoordinates image;

    public PropertiesConfig(Owner org, Map<String, String> properties) {
        // Boolean.parseBoolean gives false for a missing key or for any text other than a
        // case-insensitive "true". getBooleanProperty, by contrast, rejects unknown values.
        this.live = Boolean.parseBoolean(properties.get("live"));
        // Live images get VIRTUALBOX only, and all others get VIRTUALBOX and AWS.
        this.platforms = (live ? new PlatformType[] { PlatformType.VIRTUALBOX } : new PlatformType[] { PlatformType.VIRTUALBOX, PlatformType.AWS });

        // Payload
        String payloadString = properties.get("payload");
        // An explicit payload setting wins. Otherwise the directory from payloadSearchDir is
        // searched, or the working directory when that setting is absent too.
        if (payloadString != null) {
            log.debug("Using Payload: " + payloadString);
            payload = PayloadFactory.fromPath(payloadString, live);
        } else {
            String payloadSearchDir = properties.get("payloadSearchDir");
            if (payloadSearchDir == null)
                payloadSearchDir = System.getProperty("user.dir");
            payload = PayloadFactory.findInDir(new File(payloadSearchDir), live);

            if (payload == null) {
                String imageString = properties.get("image");
                // Which of the two errors is thrown depends only on whether the image setting is
                // valid coordinates for this owner. Either way, construction stops here.
                if (ImageCoordinates.validate(imageString, org))
                    // Image string given, but no payload found for it
                    throw new FentatraException("Unknown image: " + imageString + " => use ls to list available ones");
                else
                    // Payload not found in toplevel dir
                    throw new FentatraException("No payload specified and no payloads found in the current directory\n" +
                            "=> ensure it contains at least one of these payloads types: " +
                            StringUtils.arrayToDelimitedString(PayloadType.values(), ", ") + "\n" +
                            "=> alternatively specify the payload explicitly" + (live ? "\n=> ensure the live payload is a directory or fuse a regular image instead" : ""));
            }
        }

        // Image Coordinates
        String imageStr = properties.get("image");
        // A non-empty image setting overrides everything else. Otherwise the app setting names the
        // app if it validates, else the payload's app name does, and the version always comes from
        // the payload.
        if (StringUtils.hasLength(imageStr))
            image = new ImageCoordinates(imageStr, org);
        else {
            AppCoordinates appCoords;

            String appStr = properties.get("app");
            if (AppCoordinates.validate(appStr, org))
                appCoords = new AppCoordinates(appStr, org);
            else
                appCoords = new AppCoordinates(org, payload.getAppName());

            Version imgVersion = payload.getVersion(false);
            image = new ImageCoordinates(appCoords, imgVersion);
        }

        // Config
        this.properties = properties;

        // dbType stays null when dbtype is absent.
        if (properties.containsKey("dbtype")) {
            dbType = DbType.fromName(properties.get("dbtype"));
        }

        // This call must come after the properties field is assigned just above. It reads debug
        // and jvm.jmx through that field, by way of getBooleanProperty and getJvmConfig.
        loadPorts();

        // A missing key leaves payloadPort null. Both exception types from PortName.of are
        // rethrown as one FentatraException naming the setting.
        try {
            String payloadPortValue = properties.get("payload.port");
            if (payloadPortValue != null)
                payloadPort = PortName.of(payloadPortValue);
        } catch (FentatraException|IllegalArgumentException e) {
            throw new FentatraException("Invalid payload port name: " + e.getMessage());
        }

        // For example, payload.path=api is stored as "/api", and a missing key leaves the field
        // null.
        setPayloadPath(properties.get("payload.path"));

        // Healthcheck options
        healthcheckEnabled = getBooleanProperty("healthcheck", true);
        // The healthcheck defaults to enabled, and a value other than true or false throws. A
        // missing healthcheck.port leaves the field null, as with the payload port.
        try {
            String healthPortValue = properties.get("healthcheck.port");
            if (healthPortValue != null)
                healthcheckPort = PortName.of(healthPortValue);
        } catch (FentatraException|IllegalArgumentException e) {
            throw new FentatraException("Invalid healthcheck port name: " + e.getMessage());
        }
        setHealthcheckPath(properties.get("healthcheck.path"));

        loadEnvVars();

        // NewRelic
        String keyString = properties.get("newrelic.licensekey");
        // The key is only set when newrelic.licensekey is present; otherwise the field is null.
        newRelicKey = keyString == null ? null : new NewRelicKey(keyString);
    }

    private void loadEnvVars() {
		// For example, envvars.JAVA_OPTS=-Xmx1g yields the name JAVA_OPTS with that value. The
		// TreeMap keeps names in EnvVarName's order.
		for (String key : properties.keySet()) {
			if (key.startsWith("envvars.")) {
				envVars.put(EnvVarName.of(key.substring("envvars.".length())),
						EnvVarValue.flexi(properties.get(key)));
			}
        }
	}

	private void loadPorts() {
        // Ports
        for (String key : properties.keySet()) {
            // For example, ports.http=8080 parses "http" into a PortName, whose protocol then
            // becomes the Port's protocol. A bare "ports." key leaves an empty name and is
            // skipped.
            if (key.startsWith("ports.")) {
                String humanPortName = key.substring("ports.".length());
                String portNumber = properties.get(key);
                if (StringUtils.hasLength(humanPortName)) {
                    PortName portName;
                    try {
                        portName = PortName.of(humanPortName);
                    } catch (IllegalArgumentException e) {
                        // Only IllegalArgumentException is wrapped here; a FentatraException from
                        // PortName.of passes through unchanged.
                        throw new FentatraException("Invalid port name: " + e.getMessage());
                    }

                    Protocol protocol = portName.getProtocol();
                    Port port = Port.of(portNumber, protocol);
                    ports.put(portName, port);
                }
            }
        }

        // Debug port, unless already defined
        if (getBooleanProperty("debug", false) && !ports.containsKey(PortName.DEBUG)) {
            // A configured DEBUG port is never replaced; 5005, limited to OWN_IP, is only the
            // default. A debug value other than true or false throws here, during construction.
            ports.put(PortName.DEBUG, Port.of(5005, Protocol.TCP, Restriction.OWN_IP));
        }

        // JMX port when JMX is enabled, unless already defined
        if (getJvmConfig().isJmx() && !ports.containsKey(PortName.JMX)) {
            // JMX follows the same rule with 1099. The jvm.jmx flag is read through getJvmConfig,
            // which needs the properties field already set.
            ports.put(PortName.JMX, Port.of(1099, Protocol.TCP, Restriction.OWN_IP));
        }

        // This check runs after the defaults are added, so the debug and JMX ports take part in it
        // as well. Only the first reported entry is named in the error.
        Map<?, ?> duplicates = CollectionUtils.findDuplicateValues(ports);
        if (!duplicates.isEmpty()) {
            Map.Entry<?, ?> entry = duplicates.entrySet().iterator().next();
            throw new FentatraException("Multiple ports defined for " + entry.getKey() + ": " + StringUtils.collectionToDelimitedString((Collection) entry.getValue(), ", "));
        }
    }

    @Override
    public final ImageCoordinates getCoordinates() {
        return image;
    }

    @Override
    public final PlatformType[] getPlatforms() {
        return platforms;
    }

    @Override
    public final boolean isLive() {
        return live;
    }

    @Override
    public final Payload getPayload() {
        return payload;
    }

    @Override
    public final String getPayloadPath() {
        return payloadPath;
    }

    @Override
    public final PortName getPayloadPort() {
        return payloadPort;
    }

    @Override
    public final boolean isDebug() {
        return getBooleanProperty("debug", false);
    }

    @Override
    public final boolean isDebugWait() {
        return getBooleanProperty("debug.wait", false);
    }

    @Override
    public final Map<PortName, Port> getPorts() {
        return ports;
    }

    @Override
    public final boolean isHealthcheckEnabled() {
        return healthcheckEnabled;
    }

    /**
     * The comparison ignores case, so "TRUE" gives true, "yes" throws, and an absent key gives the
     * default.
     */
    public boolean getBooleanProperty(String property, boolean defaultValue) {
        String value = properties.get(property);

        // Use default value if property is unset
        if (value == null)
            return defaultValue;

        if (value.equalsIgnoreCase("true"))
            return true;
        else if (value.equalsIgnoreCase("false"))
            return false;
        else
            throw new FentatraException("Invalid value for " + property + ": " + value + " => must be either true or false");
    }

    private int getIntProperty(String property, int defaultValue, String unit, int min, int max) {
        String value = properties.get(property);

        // Set to default value if property is unset
        if (value == null)
            return defaultValue;

        try {
            // Parse errors and range failures both land in the catch below, which rethrows with
            // the same message. For example, tmp=abc and tmp=20000 both report "must be between 0
            // and 16384".
            int typedValue = Integer.valueOf(value);
            if (typedValue >= min && typedValue <= max)
                return typedValue;
            else
                throw new FentatraException("Invalid value for " + property + " (" + unit + "): " + value + " => must be between " + min + " and " + max);
        } catch (Exception e) {
            throw new FentatraException("Invalid value for " + property + " (" + unit + "): " + value + " => must be between " + min + " and " + max);
        }
    }

    @Override
    public final PortName getHealthcheckPort() {
        return healthcheckPort;
    }

    @Override
    public final String getHealthcheckPath() {
        return healthcheckPath;
    }

    /**
     * Defaults to 300 seconds, and the accepted range is 1 to 3600.
     */
    @Override
    public final int getHealthcheckTimeout() {
        // Returns the healthcheck timeout property or the default healthcheck timeout if not set
        return getIntProperty("healthcheck.timeout", 300, "seconds", 1, 3600);
    }

    @Override
    public final Map<ComponentId, Version> getComponents() {
        // The map is rebuilt on each call from components.* keys, and a key whose value is null is
        // skipped.
        Map<ComponentId, Version> components = new HashMap<ComponentId, Version>();

        for (String key : properties.keySet()) {
            if (key.startsWith("components.")) {
                String componentValue = properties.get(key);
                if (componentValue != null) {
                    ComponentId componentId = ComponentId.of(key.substring("components.".length()), true);
                    // Removal only affects components already put by earlier keys, so the result
                    // depends on the iteration order of the supplied map.
                    for (ComponentId overridenComponentId : componentId.getOverridenComponents()) {
                        // Remove overriden components
                        components.remove(overridenComponentId);
                    }

                    components.put(componentId, new Version(componentValue, true));
                }
            }
        }

        return components;
    }

    @Override
    public final JvmConfig getJvmConfig() {
        // The jvm.* settings are read on each call, and isJmx throws on a value other than true or
        // false.
        return new JvmConfigBase() {
            @Override
            public final String getJvmArgs() {
                return properties.get("jvm.args");
            }

            @Override
            public final String getJvmMainClass() {
                return properties.get("jvm.main.class");
            }

            @Override
            public final String getJvmMainArgs() {
                return properties.get("jvm.main.args");
            }

            @Override
            public final boolean isJmx() {
                return getBooleanProperty("jvm.jmx", false);
            }
        };
    }

    @Override
    public final int getTmpGb() {
        // Defaults to 1 GB, and the accepted range is 0 to 16384 GB (16 * 1024).
        return getIntProperty("tmp", 1, "GB", 0, 16 * 1024);
    }

    @Override
    public final boolean isStrace() {
        return getBooleanProperty("strace", false);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(payload).append(", debug: ").append(getBooleanProperty("debug", false)).append(", ports: ").append(StringUtils.mapToDelimitedString(getPorts(), ", "));
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof accepts subclasses. Only the raw properties map is compared, not derived
        // values or public fields changed after construction.
        if (!(o instanceof PropertiesConfig)) return false;

        PropertiesConfig that = (PropertiesConfig) o;
        return this.properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }

    public final void setPayloadPath(String payloadPath) {
        // For example, "health" becomes "/health". Null and empty strings are stored unchanged.
        if (StringUtils.hasLength(payloadPath) && !payloadPath.startsWith("/"))
            payloadPath = "/" + payloadPath;

        this.payloadPath = payloadPath;
    }

    public final void setHealthcheckPath(String healthcheckPath) {
        // Follows the same rule as setPayloadPath, so "status" is stored as "/status".
        if (StringUtils.hasLength(healthcheckPath) && !healthcheckPath.startsWith("/"))
            healthcheckPath = "/" + healthcheckPath;

        this.healthcheckPath = healthcheckPath;
    }

    @Override
    public final DbType getDbType() {
        return dbType;
    }

    @Override
    public final LogsType getLogsType() {
        return logsType;
    }

    @Override
    public final String getLinuxArgs() {
        String value = properties.get("linux.args");
        // A null or empty linux.args falls back to "quiet".
        if (StringUtils.hasLength(value)) {
            return value;
        } else {
            return "quiet";
        }
    }

    public final String getCmd() {
        return properties.get("cmd");
    }
}
