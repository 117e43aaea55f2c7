/*
 * Turns a FentatraConfig into the spec of the image to fuse. The constructor first settles the
 * payload: the configured location, else the first supported entry of the search directory. It
 * then derives the coordinates from the config or from the payload's name and version. Finally it
 * copies config values and adds default debug and JMX ports. toPayload and toDirectoryPayload try
 * payload kinds in a fixed order, and the first match wins. Fields with setters are completed
 * later by other code. Getters without a field read the config on every call.
 */
package com.fentatra.generator.image;

import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.port.Restriction;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.CollectionUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.builder.ramdisk.RamDiskPayload;
import com.fentatra.generator.builder.ramdisk.generic.GenericELF64Payload;
import com.fentatra.generator.builder.ramdisk.generic.GenericTarGzPayload;
import com.fentatra.generator.builder.ramdisk.generic.go.revel.RevelTarGzPayload;
import com.fentatra.generator.builder.ramdisk.jvm.jar.JarDirectoyPayload;
import com.fentatra.generator.builder.ramdisk.jvm.jar.JarJarPayload;
import com.fentatra.generator.builder.ramdisk.jvm.jar.dropwizard.DropwizardDirectoryPayload;
import com.fentatra.generator.builder.ramdisk.jvm.jar.dropwizard.DropwizardJarPayload;
import com.fentatra.generator.builder.ramdisk.jvm.jar.springboot.SpringBootDirectoryPayload;
import com.fentatra.generator.builder.ramdisk.jvm.jar.springboot.SpringBootJarWarPayload;
import com.fentatra.generator.builder.ramdisk.jvm.play.PlayDirectoryPayload;
import com.fentatra.generator.builder.ramdisk.jvm.play.PlayZipPayload;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatDirectoryPayload;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatWarPayload;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.tomee.TomeeDirectoryPayload;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.tomee.TomeeWarPayload;
import com.fentatra.generator.builder.ramdisk.nodejs.NodeJsDirectoryPayload;
import com.fentatra.generator.builder.ramdisk.nodejs.NodeJsTgzPayload;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.image.spec.ImageSpec;
import com.fentatra.generator.image.spec.JvmSpec;
import com.fentatra.generator.newrelic.NewRelicLicenseKey;
import com.fentatra.generator.payload.Payload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The spec of the image to fuse, taken from a config. The payload is the configured one, else the
 * first one found in the payload search directory. Values the config leaves open stay null for
 * Fentatra and the ramdisk builders to fill in.
 */
public class ImageSpecImpl implements ImageSpec {
    /**
     * Kept as a reference. isLive, getComponents, getJvm and the other field-less getters read it
     * on each call.
     */
    private final FentatraConfig config;
    private final RamDiskPayload payload;
    /**
     * A TreeMap copy of the configured ports, so entries added here and through getPorts leave
     * config.ports as it was.
     */
    private final Map<PortName, Port> ports;
    private ImageCoordinates coordinates;
    private AppType appType;
    private DbType dbType;
    private LogsType logsType;
    private TlsType tlsType;
    private PortName payloadPort;
    private Path payloadPath;
    private boolean healthcheck;
    private PortName healthcheckPort;
    private Path healthcheckPath;
    private NewRelicLicenseKey newRelicLicenseKey;

    public ImageSpecImpl(Owner owner, FentatraConfig config) {
        this.config = config;
        boolean live = config.live.get();
        // The payload is resolved before the coordinates because they may be derived from it.
        // loadPayload and findPayload throw instead of returning null, so payload is never null
        // after this line.
        payload = config.payload.location.isSet() ? loadPayload(config.payload.location.get(), live) : findPayload(config, live);

        if (config.image.isSet()) {
            coordinates = config.image.get();
        } else {
            Version version = payload.extractVersion(false);
            // When no image is configured, configured app coordinates take precedence and only the
            // version comes from the payload. Otherwise the owner is combined with the app name
            // taken from the payload.
            coordinates = config.app.isSet() ? new ImageCoordinates(config.app.get(), version) : new ImageCoordinates(owner, payload.extractAppName(), version);
        }

        // Left null unless configured: Fentatra and the builders fill them in
        appType = config.appType.getConfigured();
        dbType = config.dbType.getConfigured();
        payloadPort = config.payload.port.getConfigured();
        payloadPath = config.payload.path.getConfigured();
        healthcheckPort = config.healthcheck.port.getConfigured();
        healthcheckPath = config.healthcheck.path.getConfigured();

        // get() applies the property defaults here, unlike the getConfigured() values above, which
        // stay null when unset.
        logsType = config.logs.type.get();
        tlsType = config.tlsType.get();
        healthcheck = config.healthcheck.enabled.get();
        newRelicLicenseKey = config.newrelicLicensekey.get();

        // Open the default debug and JMX ports to the own IP when enabled and not configured explicitly
        ports = new TreeMap<>(config.ports);
        // An explicitly configured DEBUG or JMX port is kept. Otherwise the default is added,
        // restricted to the own IP.
        if (isDebug() && !ports.containsKey(PortName.DEBUG)) {
            ports.put(PortName.DEBUG, Port.of(5005, Protocol.TCP, Restriction.OWN_IP));
        }
        if (config.jvm.jmx.get() && !ports.containsKey(PortName.JMX)) {
            ports.put(PortName.JMX, Port.of(1099, Protocol.TCP, Restriction.OWN_IP));
        }
    }

    private static RamDiskPayload loadPayload(String location, boolean live) {
        // Absolute and normalized, so a relative location or one with ".." segments resolves
        // against the working directory before existence is checked.
        File file = new File(location).getAbsoluteFile().toPath().normalize().toFile();
        if (!file.exists()) {
            throw new FentatraException("Unable to find payload: " + location + " => ensure it exists");
        }
        RamDiskPayload payload = toPayload(file, live);
        if (payload == null) {
            throw new FentatraException("Unsupported payload: " + location + "\n=> ensure it is one of these payload types: " + supportedTypes(live));
        }
        return payload;
    }

    /**
     * The files of the search directory in name order, then the directory itself.
     */
    private static RamDiskPayload findPayload(FentatraConfig config, boolean live) {
        File dir = new File(config.payload.searchDir.get()).getAbsoluteFile().toPath().normalize().toFile();
        // listFiles returns null when the path is not a readable directory. In that case the
        // search is skipped and only the errors below remain.
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorting by path makes the choice repeatable: with a.jar and b.war both supported,
            // a.jar wins.
            Arrays.sort(files);
            for (File file : files) {
                // Subdirectories are never probed. Only the search directory itself is tried as a
                // directory payload, and only after no file matched.
                RamDiskPayload payload = file.isFile() ? toPayload(file, live) : null;
                if (payload != null) {
                    return payload;
                }
            }
            RamDiskPayload payload = toPayload(dir, live);
            if (payload != null) {
                return payload;
            }
        }
        // When an image was named and nothing was found, the error reports the image as unknown
        // instead of listing payload types.
        if (config.image.isSet()) {
            throw new FentatraException("Unknown image: " + config.image.get() + " => use ls to list available ones");
        }
        throw new FentatraException("No payload specified and no payloads found in " + dir + "\n=> ensure it contains at least one of these payload types: " + supportedTypes(live)
                + "\n=> alternatively specify the payload explicitly");
    }

    private static String supportedTypes(boolean live) {
        // Lists every PayloadType. In live mode it adds a hint that a live payload must be a
        // directory.
        return StringUtils.arrayToDelimitedString(PayloadType.values(), ", ") + (live ? "\n=> ensure the live payload is a directory or fuse a regular image instead" : "");
    }

    /**
     * Tries the most specific kind first. Null when the file is no supported payload.
     */
    private static RamDiskPayload toPayload(File file, boolean live) {
        PayloadFormat format;
        try {
            // An IOException from detection aborts the whole search instead of skipping the file.
            // A null format means the file is unrecognised, so the caller moves on.
            format = PayloadFormat.detect(file);
        } catch (IOException e) {
            throw new FentatraException("Unable to read payload: " + file + " (" + e.getMessage() + ")", e);
        }
        if (format == null) {
            return null;
        }
        if (format == PayloadFormat.DIRECTORY) {
            return toDirectoryPayload(file, live);
        }

        String name = file.getName();
        // The whole file is read into memory. Its entries are listed once and shared by every
        // supports check and by the chosen payload.
        byte[] bytes = IOUtils.copyToByteArray(file);
        Map<String, PayloadEntry> entries = format == PayloadFormat.ZIP ? ZipUtils.listEntries(bytes)
                : format == PayloadFormat.TARGZ ? ZipUtils.listTarGzEntries(bytes) : new TreeMap<String, PayloadEntry>();
        // Order decides which class wins when several accept a file. The entry-based Dropwizard
        // and Spring Boot checks run before JarJarPayload, whose check uses only name, format and
        // live. TomEE runs before Tomcat. The generic tar.gz and ELF64 checks run last.
        if (DropwizardJarPayload.supports(name, format, entries, live)) {
            return new DropwizardJarPayload(file, bytes, entries);
        }
        if (SpringBootJarWarPayload.supports(name, format, bytes, entries, live)) {
            return new SpringBootJarWarPayload(file, bytes, entries);
        }
        if (JarJarPayload.supports(name, format, live)) {
            return new JarJarPayload(file, bytes, entries);
        }
        if (TomeeWarPayload.supports(name, format, entries, live)) {
            return new TomeeWarPayload(file, bytes, entries);
        }
        if (TomcatWarPayload.supports(name, format, live)) {
            return new TomcatWarPayload(file, bytes, entries);
        }
        if (PlayZipPayload.supports(name, format, entries, live)) {
            return new PlayZipPayload(file, bytes, entries);
        }
        if (NodeJsTgzPayload.supports(name, format, entries, live)) {
            return new NodeJsTgzPayload(file, bytes, entries);
        }
        if (RevelTarGzPayload.supports(name, format, entries, live)) {
            return new RevelTarGzPayload(file, bytes, entries);
        }
        if (GenericTarGzPayload.supports(format, entries, live)) {
            return new GenericTarGzPayload(file, bytes, entries);
        }
        if (GenericELF64Payload.supports(format, live)) {
            return new GenericELF64Payload(file, bytes, entries);
        }
        return null;
    }

    private static RamDiskPayload toDirectoryPayload(File dir, boolean live) {
        Map<String, PayloadEntry> entries = new TreeMap<>();
        // One recursive walk collects the entries and the total size, which all directory checks
        // and constructors share.
        long size = listFiles(dir, "", entries);
        PayloadFormat format = PayloadFormat.DIRECTORY;
        // The Dropwizard check receives the entry names as a list in sorted order, since TreeMap
        // keys are sorted. Directory payloads get live through their constructor, unlike file
        // payloads.
        if (DropwizardDirectoryPayload.supports(format, new ArrayList<>(entries.keySet()))) {
            return new DropwizardDirectoryPayload(dir, size, entries, live);
        }
        if (SpringBootDirectoryPayload.supports(format, entries)) {
            return new SpringBootDirectoryPayload(dir, size, entries, live);
        }
        if (TomeeDirectoryPayload.supports(format, entries)) {
            return new TomeeDirectoryPayload(dir, size, entries, live);
        }
        if (TomcatDirectoryPayload.supports(format, entries)) {
            return new TomcatDirectoryPayload(dir, size, entries, live);
        }
        if (PlayDirectoryPayload.supports(format, entries)) {
            return new PlayDirectoryPayload(dir, size, entries, live);
        }
        if (JarDirectoyPayload.supports(format, entries)) {
            return new JarDirectoyPayload(dir, size, entries, live);
        }
        // Only the Node.js check also receives the directory itself.
        if (NodeJsDirectoryPayload.supports(format, dir, entries)) {
            return new NodeJsDirectoryPayload(dir, size, entries, live);
        }
        return null;
    }

    /**
     * Adds the files below dir as entries named by their relative path, returns their total size.
     */
    private static long listFiles(File dir, String prefix, Map<String, PayloadEntry> entries) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Names use "/" at every level. For example, lib/a.jar below dir becomes
                // "lib/a.jar".
                String name = prefix + file.getName();
                if (file.isDirectory()) {
                    size += listFiles(file, name + "/", entries);
                } else {
                    // Each file records whether it is executable. Directories add neither an entry
                    // nor size.
                    entries.put(name, new PayloadEntry(name, file.canExecute()));
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * No port number may be used under two names.
     */
    public void validate() {
        // Maps each port name to its number so findDuplicateValues can group names that share a
        // number. For example, two names both on 8080 give a failure that names 8080 and both port
        // names.
        Map<PortName, Integer> numbers = new TreeMap<>();
        for (Map.Entry<PortName, Port> entry : ports.entrySet()) {
            numbers.put(entry.getKey(), entry.getValue().getNumber());
        }
        Map<Integer, List<PortName>> duplicates = CollectionUtils.findDuplicateValues(numbers);
        if (!duplicates.isEmpty()) {
            // Only the first duplicate group is reported.
            Map.Entry<Integer, List<PortName>> duplicate = duplicates.entrySet().iterator().next();
            throw new FentatraException("Multiple ports defined for " + duplicate.getKey() + ": " + StringUtils.collectionToDelimitedString(duplicate.getValue(), ", "));
        }
    }

    @Override
    public ImageCoordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(ImageCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * Live images only run on the local platforms, which mount the payload.
     */
    @Override
    public PlatformType[] getPlatforms() {
        // Live images leave out AWS.
        return isLive() ? new PlatformType[]{PlatformType.VIRTUALBOX, PlatformType.HYPERV}
                : new PlatformType[]{PlatformType.VIRTUALBOX, PlatformType.HYPERV, PlatformType.AWS};
    }

    @Override
    public boolean isLive() {
        // Reads the same config.live that the constructor used to choose the payload.
        return config.live.get();
    }

    @Override
    public Payload getPayload() {
        return payload;
    }

    @Override
    public Path getPayloadPath() {
        return payloadPath;
    }

    public void setPayloadPath(Path payloadPath) {
        this.payloadPath = payloadPath;
    }

    @Override
    public PortName getPayloadPort() {
        return payloadPort;
    }

    public void setPayloadPort(PortName payloadPort) {
        this.payloadPort = payloadPort;
    }

    @Override
    public AppType getAppType() {
        return appType;
    }

    public void setAppType(AppType appType) {
        this.appType = appType;
    }

    @Override
    public DbType getDbType() {
        return dbType;
    }

    public void setDbType(DbType dbType) {
        this.dbType = dbType;
    }

    @Override
    public LogsType getLogsType() {
        return logsType;
    }

    public void setLogsType(LogsType logsType) {
        this.logsType = logsType;
    }

    public TlsType getTlsType() {
        return tlsType;
    }

    public void setTlsType(TlsType tlsType) {
        this.tlsType = tlsType;
    }

    /**
     * Mutable: the builders add the ports their payload listens on.
     */
    @Override
    public Map<PortName, Port> getPorts() {
        return ports;
    }

    @Override
    public boolean isHealthcheck() {
        return healthcheck;
    }

    public void setHealthcheck(boolean healthcheck) {
        this.healthcheck = healthcheck;
    }

    @Override
    public Path getHealthcheckPath() {
        return healthcheckPath;
    }

    public void setHealthcheckPath(Path healthcheckPath) {
        this.healthcheckPath = healthcheckPath;
    }

    @Override
    public PortName getHealthcheckPort() {
        return healthcheckPort;
    }

    public void setHealthcheckPort(PortName healthcheckPort) {
        this.healthcheckPort = healthcheckPort;
    }

    @Override
    public HealthcheckTimeout getHealthcheckTimeout() {
        return config.healthcheck.timeout.get();
    }

    @Override
    public boolean isDebug() {
        return config.debug.enabled.get();
    }

    @Override
    public boolean isDebugWait() {
        return config.debug.wait.get();
    }

    @Override
    public boolean isStrace() {
        return config.strace.get();
    }

    @Override
    public Map<ComponentId, Version> getComponents() {
        return config.components;
    }

    @Override
    public String getLinuxArgs() {
        return config.linuxArgs.get();
    }

    @Override
    public JvmSpec getJvm() {
        // Each call returns a new object that reads config.jvm live. AbstractJvmSpec gives it
        // value equality, so results of two calls compare equal.
        return new AbstractJvmSpec() {
            @Override
            public String getJvmArgs() {
                return config.jvm.args.get();
            }

            @Override
            public String getMainClass() {
                return config.jvm.mainClass.get();
            }

            @Override
            public String getMainArgs() {
                return config.jvm.mainArgs.get();
            }

            @Override
            public boolean isJmx() {
                return config.jvm.jmx.get();
            }
        };
    }

    @Override
    public TmpGB getTmp() {
        return config.tmp.get();
    }

    public NewRelicLicenseKey getNewRelicLicenseKey() {
        return newRelicLicenseKey;
    }

    public void setNewRelicLicenseKey(NewRelicLicenseKey newRelicLicenseKey) {
        this.newRelicLicenseKey = newRelicLicenseKey;
    }

    /**
     * Applied last in the image, over every other variable.
     */
    public Map<EnvVarName, EnvVarValue> getEnvVars() {
        // The config's own map is returned, so changes made through it alter the config.
        return config.envvars;
    }

    /**
     * Null runs the payload's own command.
     */
    public String getCmd() {
        // Reads config.cmd on each call, so a later change to the config shows up here.
        return config.cmd.get();
    }
}
