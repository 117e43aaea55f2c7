package com.fentatra.generator.initrd;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.env.EnvironmentScript;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Pair;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.Template;
import com.fentatra.generator.image.PropertiesConfig;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.component.Component;
import com.fentatra.generator.component.ComponentFactory;
import com.fentatra.generator.image.healthcheck.HealthcheckChecker;
import com.fentatra.generator.initrd.context.FentatraContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the initrd archive for one payload. configure() fills in defaults before writeInitrd()
 * writes the archive. Subclasses supply the payload-specific files, the launch script and the data
 * directory.
 */
public abstract class InitrdBuilder<P extends InitrdPayload> {
    private static final Logger log = LoggerFactory.getLogger(InitrdBuilder.class);

    /**
     * Order matters: the first name present in the port map is chosen, so HTTPS beats HTTP.
     */
    private static final List<PortName> webPortNames = Arrays.asList(PortName.HTTPS, PortName.HTTP);
    /**
     * Admin ports are tried before the public web ports, each with HTTPS first.
     */
    private static final List<PortName> healthPortNames = Arrays.asList(PortName.ADMIN_HTTPS, PortName.ADMIN_HTTP, PortName.HTTPS, PortName.HTTP);


    private String imageId;

    protected PayloadWriter archive;
    protected final PropertiesConfig config;
    protected final P payload;
    protected final Collection<Component> components = new ArrayList<Component>();
    protected boolean initialized;

    private ComponentFactory componentFactory;

    private final Component glibc;
    private final Component libgcc;
    private final Component busybox;
    private final Component cacerts;
    private final Component vboxsf;
    private final Component strace;

    private Component newRelicSysmond;

    public InitrdBuilder(FentatraContext context, ComponentFactory componentFactory, PropertiesConfig config, Collection<Component> components) {
        this.componentFactory = componentFactory;
        this.config = config;
        // Unchecked cast: the config's payload must really be of type P, or the mismatch surfaces
        // only when a subclass uses it.
        this.payload = (P) config.payload;
        this.components.addAll(components);

        glibc = createComponent(ComponentId.GLIBC);
        libgcc = createComponent(ComponentId.LIBGCC);
        busybox = createComponent(ComponentId.BUSYBOX);
        cacerts = createComponent(ComponentId.CACERTS);
        vboxsf = createComponent(ComponentId.VBOXSF);

        // These components are always bundled; strace and NewRelic are added only when enabled.
        this.components.addAll(Arrays.asList(glibc, libgcc, busybox, cacerts, vboxsf));

        // When this property is false, strace stays null. writeInitrd reads the same property
        // again and dereferences strace, so the property must not change between construction and
        // writing.
        if (config.getBooleanProperty("strace", false)) {
            strace = createComponent(ComponentId.STRACE);
            this.components.add(strace);
        } else {
            strace = null;
        }
    }

    /**
     * Looks up the component for this {@link ComponentId}: with the configured version if configured, via a configured
     * {@link ComponentId} overriding it if found, or with the default version otherwise.
     */
    protected final Component createComponent(ComponentId id) {
        // An exact id match wins over any override. Among overriding entries, the first one met in
        // the map's iteration order is used. If nothing matches, a null version selects the
        // default.
        if (config.getComponents().containsKey(id)) {
            return componentFactory.create(id, config.getComponents().get(id));
        }
        for (Map.Entry<ComponentId, Version> entry : config.getComponents().entrySet()) {
            if (entry.getKey().getOverridenComponents().contains(id)) {
                return componentFactory.create(entry.getKey(), entry.getValue());
            }
        }
        return componentFactory.create(id, null);
    }

    public final Collection<Component> getComponents() {
        return components;
    }

    /**
     * Autoconfigures some properties in the configuration if they weren't configured explicitly. Note that user
     * configuration always overrides auto-configured properties.
     */
    public final void configure() {
        // Perform some generic validations
        checkConfig();

        // Auto-configure DB if not configured explicitly
        if (config.dbType == null) {
            // Subclasses decide the database type; the base class answers NONE.
            DbType dbType = detectDbType();
            config.dbType = dbType;

            // initialized only silences the debug output on repeated calls.
            if (DbType.NONE != dbType && !initialized) {
                log.debug("Auto-configured database to " + dbType.getName());
            }
        }

        // Auto-configure payload port if not configured explicitly
        Map<PortName, Port> ports = config.getPorts();
        if (config.payloadPort == null) {
            PortName payloadPort = findPayloadPort(ports);
            if (payloadPort != null) {
                config.payloadPort = payloadPort;
                if (!initialized) {
                    log.debug("Auto-configured payload port to " + payloadPort);
                }
            }
        }
        // Runs for explicit and auto-detected values alike, so a misspelled port name fails here
        // and the message lists the valid ones.
        if (config.payloadPort != null && !ports.containsKey(config.payloadPort)) {
            throw new FentatraException("Unknown payload port: " + config.payloadPort + " (Should be one of: " + StringUtils.collectionToDelimitedString(ports.keySet(), ", ") + ")");
        }

        // Default the payload path to / if not set
        if (!StringUtils.hasLength(config.payloadPath)) {
            // An empty or missing path becomes "/".
            config.setPayloadPath("/");
        }

        // Auto-configure healthcheck port if not configured explicitly
        if (config.healthcheckPort == null) {
            PortName healthcheckPort = findHealthcheckPort(ports);
            if (healthcheckPort != null) {
                config.healthcheckPort = healthcheckPort;
                if (!initialized) {
                    log.debug("Auto-configured healthcheck port to " + healthcheckPort);
                }
            }
        }
        // A missing healthcheck port only disables the healthcheck with a warning, while a present
        // one must pass the checker or configuration fails.
        if (config.healthcheckPort != null) {
            new HealthcheckChecker(config).check(config.healthcheckPort);
        } else if (config.healthcheckEnabled) {
            log.warn("Disabling healthcheck as no suitable healthcheck port was found");
            config.healthcheckEnabled = false;
        }

        // Default the healthcheck path to / if not set
        if (!StringUtils.hasLength(config.healthcheckPath)) {
            config.setHealthcheckPath("/");
        }

        if (config.newRelicKey != null) {
            newRelicSysmond = createComponent(ComponentId.NEWRELIC_SYSMOND);
            components.add(newRelicSysmond);
        }

        // Marks configuration as done so later calls run quietly.
        initialized = true;
    }

    /**
     * Tries to figure out which port to mark as "payload" port. A port named "http" or "https" is a pretty good
     * candidate :-)
     *
     * @return The payload port.
     */
    private static PortName findPayloadPort(Map<PortName, Port> ports) {
        // Preference order: a port named https, then http, then any port speaking HTTPS, then any
        // speaking HTTP. Within one protocol, the map's iteration order decides. Returns null when
        // no port speaks HTTP or HTTPS, which leaves the payload port unset.
        for (PortName webPortName : webPortNames) {
            if (ports.containsKey(webPortName)) {
                return webPortName;
            }
        }
        for (Map.Entry<PortName, Port> portEntry : ports.entrySet()) {
            if (portEntry.getValue().getProtocol().equals(Protocol.HTTPS)) {
                return portEntry.getKey();
            }
        }
        for (Map.Entry<PortName, Port> portEntry : ports.entrySet()) {
            if (portEntry.getValue().getProtocol().equals(Protocol.HTTP)) {
                return portEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Tries to figure out which port to mark as "healthcheck" port. A port named "admin-http" or "admin-https" is a pretty
     * good candidate :-)
     *
     * @return The healthcheck port.
     */
    private static PortName findHealthcheckPort(Map<PortName, Port> ports) {
        // Same search as findPayloadPort, but the admin names come first. With no admin ports the
        // payload port's name wins, so the two ports can be the same.
        for (PortName healthPortName : healthPortNames) {
            if (ports.containsKey(healthPortName)) {
                return healthPortName;
            }
        }
        for (Map.Entry<PortName, Port> portEntry : ports.entrySet()) {
            if (portEntry.getValue().getProtocol().equals(Protocol.HTTPS)) {
                return portEntry.getKey();
            }
        }
        for (Map.Entry<PortName, Port> portEntry : ports.entrySet()) {
            if (portEntry.getValue().getProtocol().equals(Protocol.HTTP)) {
                return portEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Build an initrd image for the app and write it out.
     *
     * @param imageId The image ID to add to environment.
     * @param creationTime The creation time to be used in initrd
     */
    public final void writeInitrd(String imageId, Date creationTime, OutputStream output) {
        // Kept in a field because putEnvironment reads it later in this call.
        this.imageId = imageId;

        try {
            // A fresh writer per call, so each writeInitrd produces a complete archive on its own.
            archive = new PayloadWriter(output, creationTime);

            // Create directories
            archive.addDirectory("environment");
            archive.addDirectory("proc");
            archive.addDirectory("sys");
            archive.addDirectory("tmp");
            // The xvd block devices below use minor numbers in steps of 16, one per disk letter:
            // xvdb is 16 and xvdp is 240.
            archive.addDirectory("dev");

            // Write dev files
            // /dev/null (with major number 1 and minor number 3)
            archive.addCharDevice("dev/null", 1, 3);
            // /dev/random (with major number 1 and minor number 8)
            archive.addCharDevice("dev/random", 1, 8);
            // /dev/urandom (with major number 1 and minor number 9)
            archive.addCharDevice("dev/urandom", 1, 9);
            // /dev/tty0 (with major number 4 and minor number 0)
            archive.addCharDevice("dev/tty0", 4, 0);
            // /dev/tty (with major number 5 and minor number 0)
            archive.addCharDevice("dev/tty", 5, 0);
            // /dev/console (with major number 5 and minor number 1)
            archive.addCharDevice("dev/console", 5, 1);
            // /dev/scd0 (with major number 11 and minor number 0)
            archive.addBlockDevice("dev/scd0", 11, 0);
            // /dev/sdb (with major number 8 and minor number 16, block device)
            archive.addBlockDevice("dev/sdb", 8, 16);
            // /dev/xvdb (with major number 202 and minor number 16, block device)
            archive.addBlockDevice("dev/xvdb", 202, 16);
            // /dev/xvdc (with major number 202 and minor number 32, block device)
            archive.addBlockDevice("dev/xvdc", 202, 32);
            // /dev/xvdd (with major number 202 and minor number 48, block device)
            archive.addBlockDevice("dev/xvdd", 202, 48);
            // /dev/xvde (with major number 202 and minor number 64, block device)
            archive.addBlockDevice("dev/xvde", 202, 64);
            // /dev/xvdf (with major number 202 and minor number 80, block device)
            archive.addBlockDevice("dev/xvdf", 202, 80);
            // /dev/xvdg (with major number 202 and minor number 96, block device)
            archive.addBlockDevice("dev/xvdg", 202, 96);
            // /dev/xvdh (with major number 202 and minor number 112, block device)
            archive.addBlockDevice("dev/xvdh", 202, 112);
            // /dev/xvdi (with major number 202 and minor number 128, block device)
            archive.addBlockDevice("dev/xvdi", 202, 128);
            // /dev/xvdj (with major number 202 and minor number 144, block device)
            archive.addBlockDevice("dev/xvdj", 202, 144);
            // /dev/xvdk (with major number 202 and minor number 160, block device)
            archive.addBlockDevice("dev/xvdk", 202, 160);
            // /dev/xvdl (with major number 202 and minor number 176, block device)
            archive.addBlockDevice("dev/xvdl", 202, 176);
            // /dev/xvdm (with major number 202 and minor number 192, block device)
            archive.addBlockDevice("dev/xvdm", 202, 192);
            // /dev/xvdn (with major number 202 and minor number 208, block device)
            archive.addBlockDevice("dev/xvdn", 202, 208);
            // /dev/xvdo (with major number 202 and minor number 224, block device)
            archive.addBlockDevice("dev/xvdo", 202, 224);
            // /dev/xvdp (with major number 202 and minor number 240, block device)
            archive.addBlockDevice("dev/xvdp", 202, 240);
            // /dev/input
            archive.addDirectory("dev/input");
            // /dev/input/event0 (with major number 13 and minor number 64)
            archive.addCharDevice("dev/input/event0", 13, 64);
            // /dev/input/event1 (with major number 13 and minor number 65)
            archive.addCharDevice("dev/input/event1", 13, 65);

            // Write configs and mock dynamic files
            archive.addTextFile("etc/passwd", false, "root:x:0:0:root:/:/bin/sh");
            archive.addTextFile("etc/group", false, "root:x:0:");
            archive.addFile("etc/nsswitch.conf", false, IOUtils.copyToByteArray("generator/busybox/nsswitch.conf"));
            archive.addFile("etc/mime.types", false, IOUtils.copyToByteArray("generator/busybox/mime.types"));
            archive.addSymlink("etc/mtab", "/proc/mounts");
            archive.addSymlink("etc/fstab", "/proc/mounts");

            // Add the sysctl configuration if available
            Pair<String, byte[]> sysctl = payload.getSysctl();
            // Three cases: no sysctl gives an empty file so the path always exists, a file name
            // gives a symlink into the data directory, and inline content is written directly.
            if (sysctl == null) {
                archive.addFile("etc/sysctl.conf", false, new byte[0]);
            } else if (sysctl.getLeft() != null) {
                // If it's a file link to it in the data directory
                archive.addSymlink("etc/sysctl.conf", getDataDirectory() + '/' + sysctl.getLeft());
            } else {
                // If it's content then write it out as a RAM disk file
                archive.addFile("etc/sysctl.conf", false, sysctl.getRight());
            }

            archive.addTextFile("etc/host.conf", false, "order hosts,bind\nmulti on");
            archive.addTextFile("etc/services", false, "https 443/tcp\nhttps 443/udp");

            // Copy GlibC
            archive.extractArchive(IOUtils.copyToByteArray(glibc.path), "");

            // Copy GCC libraries
            archive.extractArchive(IOUtils.copyToByteArray(libgcc.path), "");

            // Copy BusyBox
            archive.extractArchive(IOUtils.copyToByteArray(busybox.path), "busybox/");
            // BusyBox picks the applet from the name it was invoked by, so one binary serves as
            // init, as the shell and as every tool linked below.
            archive.addSymlink("init", "/busybox/busybox");
            archive.addSymlink("bin/sh", "/busybox/busybox"); // For shell scripts

            // Create aliases for some system tools
            archive.addSymlink("bin/acpid", "/busybox/busybox");
            archive.addSymlink("bin/free", "/busybox/busybox");
            archive.addSymlink("bin/sort", "/busybox/busybox");
            archive.addSymlink("bin/grep", "/busybox/busybox");
            archive.addSymlink("bin/cut", "/busybox/busybox");
            archive.addSymlink("bin/tr", "/busybox/busybox");
            archive.addSymlink("bin/expr", "/busybox/busybox");
            archive.addSymlink("bin/cat", "/busybox/busybox");
            archive.addSymlink("bin/date", "/busybox/busybox");
            archive.addSymlink("bin/mke2fs", "/busybox/busybox");
            archive.addSymlink("bin/mkfifo", "/busybox/busybox");
            archive.addSymlink("bin/mknod", "/busybox/busybox");
            archive.addSymlink("bin/mount", "/busybox/busybox");
            archive.addSymlink("bin/pwd", "/busybox/busybox");
            archive.addSymlink("bin/kill", "/busybox/busybox");
            archive.addSymlink("bin/killall", "/busybox/busybox");
            archive.addSymlink("bin/killall5", "/busybox/busybox");
            archive.addSymlink("bin/ntpd", "/busybox/busybox");
            archive.addSymlink("bin/wget", "/busybox/busybox");
            archive.addSymlink("bin/hostname", "/busybox/busybox");
            archive.addSymlink("bin/udhcpc", "/busybox/busybox");
            archive.addFile("bin/udhcpc.script", true, IOUtils.copyToByteArray("generator/busybox/udhcpc.script"));
            archive.addSymlink("sbin/ifconfig", "/busybox/busybox");
            archive.addSymlink("sbin/route", "/busybox/busybox");
            archive.addSymlink("sbin/poweroff", "/busybox/busybox");
            archive.addSymlink("sbin/reboot", "/busybox/busybox");
            archive.addSymlink("sbin/sysctl", "/busybox/busybox");
            archive.addSymlink("sbin/insmod", "/busybox/busybox");
            archive.addSymlink("usr/bin/dirname", "/busybox/busybox");
            archive.addSymlink("usr/bin/env", "/busybox/busybox");

            // Maps the ACPI power-button events to the poweroff and reboot symlinks created just
            // below.
            archive.addTextFile("etc/acpid.conf", false, "PWRF poweroff\nPWRB reboot\n");
            archive.addSymlink("etc/acpi/poweroff", "/sbin/poweroff");
            archive.addSymlink("etc/acpi/reboot", "/sbin/reboot");

            addCacerts();

            // Copy Strace if enabled
            if (config.getBooleanProperty("strace", false)) {
                archive.extractArchive(IOUtils.copyToByteArray(strace.path), "strace");
            }

            // Copy VBoxSF support (VirtualBox Shared Folders)
            archive.extractArchive(IOUtils.copyToByteArray(vboxsf.path), "vboxsf");
            // Symlink mount.vboxsf binary from VBoxSF
            archive.addSymlink("sbin/mount.vboxsf", "/vboxsf/mount.vboxsf");

            // Add IPs dir
            archive.addDirectory(".IPs");

            // Create live directory
            if (config.live) {
                archive.addDirectory("/live");
            }

            //  Add cloudwatchlogs-agent if Cloudwatch Logs are enabled
            if (LogsType.CLOUDWATCH_LOGS == config.logsType) {
                archive.addFile("cloudwatchlogs-agent/cloudwatchlogs-agent", true, IOUtils.copyToByteArray("generator/cloudwatchlogs-agent/cloudwatchlogs-agent"));
                archive.addFile("cloudwatchlogs-agent/LICENSE", true, IOUtils.copyToByteArray("generator/cloudwatchlogs-agent/LICENSE"));
            }

            // Add NewRelic if enabled
            if (config.newRelicKey != null) {
                // nrsysmond is started with -c pointing at this file, so the two paths must stay
                // in step.
                archive.addTextFile("newrelic/nrsysmond.cfg", false, "license_key=" + config.newRelicKey + "\n");
                archive.extractArchive(IOUtils.copyToByteArray(newRelicSysmond.path), "newrelic/");
            }

            // Subclass hooks run in this fixed order, after all built-in files.
            writeCustomFiles();
            writeExtraFiles();
            writeExtraScripts();

            String infoText = Template.process(
                "generator/info.template",
                config.payload.getName(),
                config.payload.getDescription(),
                (config.live) ? "Live Mount  : " + config.payload.getLocation().getAbsolutePath() : "Checksum    : " + StringUtils.intToHex(config.payload.getChecksum()),
                imageId,
                config.image,
                config.getBooleanProperty("debug", false),
                config.getBooleanProperty("strace", false),
                StringUtils.mapToDelimitedString(config.getPorts(), ", ")
            );

            archive.addTextFile("info.txt", false, "\n" + infoText + "\n");

            // Write init scripts
            Map<EnvVarName, EnvVarValue> environment = new TreeMap<EnvVarName, EnvVarValue>();
            putEnvironment(environment);
            addEnvironment(environment);
            environment.putAll(config.envVars); // Add environment variables from the configuration
            Map<EnvVarName, EnvVarValue> envVars = environment;

            // Empty when strace is disabled, so the launch script runs the app without a wrapper.
            String stracePrefix = (config.getBooleanProperty("strace", false)) ? "/strace/strace -ftx" : "";

            List<String> startupCommands = new ArrayList<String>();

            // Start Newrelic agent if enabled
            if (config.newRelicKey != null) {
                // The glob matches the versioned directory from the extracted archive. The
                // trailing & keeps the agent from blocking the rest of startup.
                startupCommands.add("/newrelic/newrelic-sysmond-*/daemon/nrsysmond.x64 -c /newrelic/nrsysmond.cfg &");
            }

            // Subclass commands run after the NewRelic agent has been started.
            addStartupCommands(startupCommands);

            // Lower-cased, space-separated platform names, e.g. "aws virtualbox".
            String platforms = StringUtils.arrayToDelimitedString(config.platforms, " ").toLowerCase();
            String launchScript = buildLaunchScript(stracePrefix, envVars);
            String environmentScript = new EnvironmentScript(envVars).getScript();
            String startupCommandsString = StringUtils.collectionToDelimitedString(startupCommands, "\n");

            String launchCommand;

            if (LogsType.CLOUDWATCH_LOGS == config.logsType) {
                // Swaps streams so that the app's stdout goes to the plain agent and its stderr
                // goes to the agent started with -stderr. Inside the braces, launch.sh sends
                // stderr into the inner pipe and stdout to fd 3, which the outer 3>&1 points at
                // the outer pipe. The inner agent's own output goes to the original stderr.
                launchCommand = "{ /launch.sh 2>&1 1>&3 3>&- | /cloudwatchlogs-agent/cloudwatchlogs-agent -stderr; } 3>&1 1>&2 | "
                    + "/cloudwatchlogs-agent/cloudwatchlogs-agent";
            } else {
                launchCommand = "/launch.sh";
            }

            String initScript = Template.process(
                "generator/init.template",

                environmentScript,
                platforms,
                startupCommandsString,
                launchCommand
            );

            archive.addFile("etc/inittab", false, IOUtils.copyToByteArray("generator/busybox/inittab"));
            archive.addDirectory("etc/init.d");
            archive.addTextFile("etc/init.d/rcS", true, initScript);
            archive.addTextFile("launch.sh", true, launchScript);
        }
        catch (IOException e) {
            // An IOException while building the archive is reported as a bug rather than a user
            // error.
            throw new FentatraBugException("Unable to create initrd", e);
        }
        finally {
            // The stream is closed on every path, including failures. Only IOException is wrapped;
            // runtime exceptions pass through after the close.
            IOUtils.close(output);
        }
    }

    public void writeExtraFiles() throws IOException {
        // Do not write extra files by default
    }

    public void writeExtraScripts() throws IOException {
        // Do not write extra scripts by default
    }

    public void checkConfig() {
        // Do not perform basic startup validations by default
    }

    public DbType detectDbType() {
        // Disable database by default
        return DbType.NONE;
    }

    private void putEnvironment(Map<EnvVarName, EnvVarValue> environment) {
        // Boolean properties are passed as the strings "true" or "false".
        environment.put(EnvVarName.FENTATRA_DEBUG, EnvVarValue.asIs(String.valueOf(config.getBooleanProperty("debug", false))));
        environment.put(EnvVarName.FENTATRA_DEBUG_WAIT, EnvVarValue.asIs(String.valueOf(config.getBooleanProperty("debug.wait", false))));
        environment.put(EnvVarName.FENTATRA_LIVE, EnvVarValue.asIs(String.valueOf(config.live)));

        // Add component versions
        for (Component component : components) {
            // One variable per component id; components sharing an id overwrite each other's
            // version.
            environment.put(EnvVarName.of(component.id), EnvVarValue.asIs(component.version.getVersion()));
        }

        // Add ports
        Map<PortName, Port> ports = config.getPorts();
        for (Map.Entry<PortName, Port> portEntry : ports.entrySet()) {
            Port port = portEntry.getValue();
            // One variable per port name, holding the port number.
            environment.put(EnvVarName.of(portEntry.getKey()), EnvVarValue.asIs(String.valueOf(port.getNumber())));
        }

        // Add port redirects
        if (ports.containsKey(PortName.HTTP) && ports.containsKey(PortName.HTTPS)) {
            environment.put(EnvVarName.FENTATRA_PORTS_HTTPS__REDIRECT, EnvVarValue.asIs(String.valueOf(ports.get(PortName.HTTPS).getNumber())));
        }

        if (ports.containsKey(PortName.ADMIN_HTTP) && ports.containsKey(PortName.ADMIN_HTTPS)) {
            environment.put(EnvVarName.FENTATRA_PORTS_ADMIN_HTTPS__REDIRECT, EnvVarValue.asIs(String.valueOf(ports.get(PortName.ADMIN_HTTPS).getNumber())));
        }

        environment.put(EnvVarName.FENTATRA_VERSION, EnvVarValue.asIs(FentatraConfig.VERSION.getVersion()));
        environment.put(EnvVarName.FENTATRA_ACCOUNT, EnvVarValue.asIs(config.image.getOwner().getOwner()));
        environment.put(EnvVarName.FENTATRA_APP, EnvVarValue.asIs(config.image.getName().getName()));
        environment.put(EnvVarName.FENTATRA_IMAGE_ID, EnvVarValue.asIs(imageId));
        environment.put(EnvVarName.FENTATRA_IMAGE_COORDINATES, EnvVarValue.asIs(config.image.toString()));
        environment.put(EnvVarName.FENTATRA_IMAGE_VERSION, EnvVarValue.asIs(config.image.getVersion().getVersion()));
        environment.put(EnvVarName.FENTATRA_TMP, EnvVarValue.asIs(String.valueOf(config.getTmpGb())));
        environment.put(EnvVarName.FENTATRA_PAYLOAD_NAME, EnvVarValue.asIs(config.payload.getName()));
        // Suffixes are appended without a separator, so an override of getLibraryPathSuffix or
        // getPathSuffix must begin with ':' itself, e.g. ":/app/lib".
        environment.put(EnvVarName.of("LD_LIBRARY_PATH"), EnvVarValue.asIs("/lib/x86_64-linux-gnu:/usr/lib/x86_64-linux-gnu" + getLibraryPathSuffix()));
        environment.put(EnvVarName.of("PATH"), EnvVarValue.asIs("/sbin:/bin:/usr/bin" + getPathSuffix()));
    }

    public String getPathSuffix() {
        return "";
    }

    public String getLibraryPathSuffix() {
        return "";
    }

    public void addEnvironment(Map<EnvVarName, EnvVarValue> environment) {
        // Do not add extra environment by default
    }

    /**
     * Adds only ports the user has not configured, so explicit ports always win. Repeat calls
     * leave existing entries untouched.
     */
    protected final void addDefaultPorts(Map<PortName, Port> defaultPorts) {
        for (Map.Entry<PortName, Port> portEntry : defaultPorts.entrySet()) {
            if (!config.ports.containsKey(portEntry.getKey())) {
                config.ports.put(portEntry.getKey(), portEntry.getValue());

                if (!initialized) {
                    log.debug("Auto-configured " + portEntry.getKey().getName() + " port to " + portEntry.getValue());
                }
            }
        }
    }

    public abstract void writeCustomFiles() throws IOException;

    /**
     * @param stracePrefix The prefix for strace to be used
     * @param environment  The environment variables that are going to be defined for the application
     * @return The content for the application launch script
     */
    public abstract String buildLaunchScript(String stracePrefix, Map<EnvVarName, EnvVarValue> environment);

    /**
     * @param startupCommands A list of startup commands configuring agents that should be started before the app
     */
    public void addStartupCommands(List<String> startupCommands) {

    }

    /**
     * @return The directory where application data files are placed on the RAM disk
     */
    public abstract String getDataDirectory();

    /**
     * Overridable; the symlink places the bundle at the standard path where TLS clients look for
     * it.
     */
    public void addCacerts() throws IOException {
        // Copy CaCerts
        archive.extractArchive(IOUtils.copyToByteArray(cacerts.path), "cacerts/");
        // Symlink CaCerts to the default location
        archive.addSymlink("etc/ssl/certs/ca-certificates.crt", "/cacerts/ca-certificates.crt");
    }
}
