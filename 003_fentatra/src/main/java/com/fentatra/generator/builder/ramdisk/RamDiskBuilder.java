/*
 * Assembles the initial RAM disk of an image from an image spec and writes it to a stream, with
 * subclasses supplying the payload, the start directory and the launch script. Use runs in two
 * phases. First, adjustSpecBasedOnConfig fills defaults into the shared spec (database type,
 * payload and healthcheck ports and paths) and adds optional components. Then build writes
 * directories, device nodes, config files, libraries, shell tools, certificates, optional agents,
 * the payload, an info file and the init scripts. The component list feeds both the archive and
 * the environment variables baked into the init script.
 */
package com.fentatra.generator.builder.ramdisk;

import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.env.EnvironmentScript;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Pair;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.Template;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.image.spec.ImageSpecValidator;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;
import com.fentatra.generator.payload.Payload;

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
 * P is the payload type a subclass handles; the constructor casts the spec's payload to it without
 * a check against the subclass's type.
 */
public abstract class RamDiskBuilder<P extends RamDiskPayload> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RamDiskBuilder.class);

    private static final String ETC_SYSCTL_CONF = "etc/sysctl.conf";
    /**
     * Order matters: detectPayloadPort returns the first of these names present in the spec's
     * ports, so HTTPS wins over HTTP when both exist.
     */
    private static final List<PortName> PREFERRED_PAYLOAD_PORT_NAMES = Arrays.asList(PortName.HTTPS, PortName.HTTP);
    /**
     * Admin ports are tried before the public ones. With both HTTP and ADMIN_HTTP configured, the
     * payload port becomes HTTP and the healthcheck port ADMIN_HTTP.
     */
    private static final List<PortName> PREFERRED_HEALTHCHECK_PORT_NAMES = Arrays.asList(PortName.ADMIN_HTTPS, PortName.ADMIN_HTTP, PortName.HTTPS, PortName.HTTP);

    /**
     * Set only at the start of build. generateEnvVars reads it for the image id variable, so it is
     * null before build runs.
     */
    private String id;
    protected final ImageSpecImpl spec;
    /**
     * Replaced on each build call with a RamDisk over that call's stream; the install helpers use
     * it and assume build has created it.
     */
    protected RamDisk ramDisk;

    private final Component glibc;
    private final Component libgcc;
    private final Component busybox;
    private final Component cacerts;
    /**
     * Holds null unless the spec enables strace; build reads it only under the same
     * spec.isStrace() check.
     */
    private final Component strace;
    private final Component vboxsf;
    /**
     * Not set by the constructor. adjustSpecBasedOnConfig assigns it when a license key is
     * present, so that method must run before build or installNewRelicSysmond reads null.
     */
    private Component newrelic_sysmond;

    /**
     * Starts with the virtual disk components and the base components. Later it gains strace, the
     * sysmond component and whatever subclasses add. Every entry becomes a version environment
     * variable in generateEnvVars.
     */
    protected final Collection<Component> components = new ArrayList<Component>();
    protected final CertificateManager certificateManager;
    protected final Inventory inventory;
    protected final P payload;
    /**
     * Becomes true at the end of the first adjustSpecBasedOnConfig call; later calls then skip the
     * auto-configuration debug messages.
     */
    protected boolean messagesDisplayed;

    public RamDiskBuilder(CertificateManager certificateManager, Inventory inventory, ImageSpecImpl spec, Collection<Component> virtualDiskComponents) {
        this.certificateManager = certificateManager;
        this.inventory = inventory;
        this.spec = spec;
        // Unchecked cast: the payload is taken from the spec rather than passed in, so the spec
        // decides P's actual object.
        this.payload = (P) spec.getPayload();

        components.addAll(virtualDiskComponents);
        glibc = getComponent(ComponentId.GLIBC);
        libgcc = getComponent(ComponentId.LIBGCC);
        busybox = getComponent(ComponentId.BUSYBOX);
        cacerts = getComponent(ComponentId.CACERTS);
        vboxsf = getComponent(ComponentId.VBOXSF);

        // Added after the virtual disk components, so those come first when generateEnvVars walks
        // the list.
        components.addAll(Arrays.asList(glibc, libgcc, busybox, cacerts, vboxsf));
        if (spec.isStrace()) {
            strace = getComponent(ComponentId.STRACE);
            components.add(strace);
        } else {
            strace = null;
        }
    }

    /**
     * Retrieves a component from the inventory, using the version given in the spec
     * for this component or for a component overriding it, if any.
     *
     * @return located component
     */
    protected final Component getComponent(ComponentId componentId) {
        // Lookup order is an exact entry in the spec, then any spec component that declares this
        // id among the ones it overrides, then the inventory with a null version.
        if (spec.getComponents().containsKey(componentId)) {
            return inventory.get(componentId, spec.getComponents().get(componentId));
        } else {
            // Check for possible override
            for (Map.Entry<ComponentId, Version> entry : spec.getComponents().entrySet()) {
                // The overriding component is returned under its own id and version. For example,
                // if the spec lists component X at 2.0 and X overrides BUSYBOX, asking for BUSYBOX
                // yields X 2.0. The first match in the map's iteration order wins.
                if (entry.getKey().getOverridenComponents().contains(componentId)) {
                    return inventory.get(entry.getKey(), entry.getValue());
                }
            }
            return inventory.get(componentId, null);
        }
    }

    public final String getId() {
        return id;
    }

    public final Collection<Component> getComponents() {
        return components;
    }

    /**
     * Must run before build, because build and its env vars rely on the defaults and components
     * set here.
     */
    public final void adjustSpecBasedOnConfig() {
        // Post-adjust spec
        doAdjustSpecBasedOnConfig();

        // Auto-configure DB
        if (spec.getDbType() == null) {
            DbType dbType = detectDbType();
            spec.setDbType(dbType);
            // The debug message is skipped for NONE and on repeat calls; the detected value is
            // stored either way.
            if (DbType.NONE != dbType && !messagesDisplayed) {
                LOGGER.debug("Auto-configured database to " + dbType.getName());
            }
        }

        // Auto-configure payload port
        Map<PortName, Port> ports = spec.getPorts();
        if (spec.getPayloadPort() == null) {
            PortName payloadPort = detectPayloadPort(ports);
            if (payloadPort != null) {
                spec.setPayloadPort(payloadPort);
                if (!messagesDisplayed) {
                    LOGGER.debug("Auto-configured payload port to " + payloadPort);
                }
            }
        }
        // Checks an explicitly set port as well as a detected one. A name not among the configured
        // ports fails, and the message lists the valid names.
        if (spec.getPayloadPort() != null && !ports.containsKey(spec.getPayloadPort())) {
            throw new FentatraException("Unknown payload port: " + spec.getPayloadPort() + " (Should be one of: " + StringUtils.collectionToDelimitedString(ports.keySet(), ", ") + ")");
        }

        // Auto-configure payload path
        if (spec.getPayloadPath() == null) {
            spec.setPayloadPath(Path.of("/"));
        }

        // Automatically configure healthcheck port
        if (spec.getHealthcheckPort() == null) {
            PortName healthcheckPort = detectHealthcheckPort(ports);
            if (healthcheckPort != null) {
                spec.setHealthcheckPort(healthcheckPort);
                if (!messagesDisplayed) {
                    LOGGER.debug("Auto-configured healthcheck port to " + healthcheckPort);
                }
            }
        }
        PortName healthcheckPort = spec.getHealthcheckPort();
        // With no port set or found, healthcheck is turned off only if it was on; a port that was
        // found or given is checked by ImageSpecValidator, which may reject it.
        if (healthcheckPort != null) {
            new ImageSpecValidator(spec).validateHealthcheckPort(healthcheckPort);
        } else {
            if (spec.isHealthcheck()) {
                LOGGER.warn("Disabling healthcheck as no suitable healthcheck port was found");
                spec.setHealthcheck(false);
            }
        }

        // Automatically configure healthcheck path
        if (spec.getHealthcheckPath() == null) {
            spec.setHealthcheckPath(Path.of("/"));
        }

        // Install NewRelic stuff
        if (spec.getNewRelicLicenseKey() != null) {
            // Resolved through getComponent, so a spec entry that overrides it is honoured; its
            // bytes are installed later by installNewRelicSysmond.
            newrelic_sysmond = getComponent(ComponentId.NEWRELIC_SYSMOND);
            components.add(newrelic_sysmond);
        }

        messagesDisplayed = true;
    }

    /**
     * Falls back to the first port whose protocol is HTTPS, then the first with HTTP, in the map's
     * iteration order. For example, a spec with only ADMIN_HTTPS gets it as payload port. Returns
     * null when no port speaks HTTP or HTTPS.
     */
    private PortName detectPayloadPort(Map<PortName, Port> ports) {
        // Choose port by preselected name
        for (PortName portName : PREFERRED_PAYLOAD_PORT_NAMES) {
            if (ports.containsKey(portName)) {
                return portName;
            }
        }

        // Choose first port by protocol
        for (Map.Entry<PortName, Port> entry : ports.entrySet()) {
            if (entry.getValue().getProtocol().equals(Protocol.HTTPS)) {
                return entry.getKey();
            }
        }
        for (Map.Entry<PortName, Port> entry : ports.entrySet()) {
            if (entry.getValue().getProtocol().equals(Protocol.HTTP)) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Same three-stage search as detectPayloadPort, but with a preferred-name list that puts admin
     * ports first; null when nothing fits.
     */
    private PortName detectHealthcheckPort(Map<PortName, Port> ports) {
        // Choose port by preselected name
        for (PortName portName : PREFERRED_HEALTHCHECK_PORT_NAMES) {
            if (ports.containsKey(portName)) {
                return portName;
            }
        }

        // Choose first port by protocol
        for (Map.Entry<PortName, Port> entry : ports.entrySet()) {
            if (entry.getValue().getProtocol().equals(Protocol.HTTPS)) {
                return entry.getKey();
            }
        }
        for (Map.Entry<PortName, Port> entry : ports.entrySet()) {
            if (entry.getValue().getProtocol().equals(Protocol.HTTP)) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * The output stream is closed on every path by try-with-resources. IOExceptions are wrapped in
     * a FentatraException.
     */
    public final void build(String id, Date generationTime, OutputStream output) {
        // Assigned before anything else because generateEnvVars and installInfo both read the id.
        this.id = id;
        try (OutputStream os = output) {
            ramDisk = new RamDisk(os, generationTime);
            installMountPoints();
            installDevices();
            installConfig();
            // glibc and libgcc are unpacked at the archive root with an empty prefix, unlike the
            // tool archives that get their own directory.
            ramDisk.installTarGzArchive(glibc.getBytes(), "");
            ramDisk.installTarGzArchive(libgcc.getBytes(), "");
            installBusyBox();
            installCacerts();
            if (spec.isStrace()) {
                ramDisk.installTarGzArchive(strace.getBytes(), "strace");
            }
            ramDisk.installTarGzArchive(vboxsf.getBytes(), "vboxsf");
            // Points the mount helper under sbin at the binary unpacked from the vboxsf archive
            // just above.
            ramDisk.createSymLink("sbin/mount.vboxsf", "/vboxsf/mount.vboxsf");
            ramDisk.createDir(".IPs");

            // Live app
            if (spec.isLive()) {
                ramDisk.createDir("/live");
            }

            // CloudWatch Logs Agent
            if (LogsType.CLOUDWATCH_LOGS == spec.getLogsType()) {
                // The agent binary and its licence are copied from classpath resources and marked
                // executable; installInit pipes the launch script's output through this binary.
                ramDisk.createFile("cloudwatchlogs-agent/cloudwatchlogs-agent", true,
                        IOUtils.copyToByteArray("generator/cloudwatchlogs-agent/cloudwatchlogs-agent"));
                ramDisk.createFile("cloudwatchlogs-agent/LICENSE", true,
                        IOUtils.copyToByteArray("generator/cloudwatchlogs-agent/LICENSE"));
            }

            // NewRelic sysmond
            if (spec.getNewRelicLicenseKey() != null) {
                installNewRelicSysmond();
            }

            // The payload goes in after the base system; doBuild and installNativeBinariesAndLibs
            // then let subclasses add files on top.
            installPayloadWithDependencies();
            doBuild();
            installNativeBinariesAndLibs();
            installInfo(id);

            // A TreeMap keeps the variables sorted by name, giving the generated exports a stable
            // order.
            Map<EnvVarName, EnvVarValue> envVars = new TreeMap<EnvVarName, EnvVarValue>();
            generateEnvVars(envVars);
            doGenerateEnvVars(envVars);
            // Later writes win: subclass values replace the base ones, and spec-supplied variables
            // replace both.
            envVars.putAll(spec.getEnvVars());

            // Runs only after the variable map is final, because the launch script and init script
            // embed it.
            installInit(envVars);
            ramDisk.finish();
        } catch (IOException e) {
            throw new FentatraException("Unable to create initrd: " + e.getMessage(), e);
        }
    }

    private void installNewRelicSysmond() throws IOException {
        // The license key is written into the config file in plain text, ahead of unpacking the
        // daemon archive into the same directory.
        ramDisk.createFile("newrelic/nrsysmond.cfg", false, "license_key=" + spec.getNewRelicLicenseKey() + "\n");
        ramDisk.installTarGzArchive(newrelic_sysmond.getBytes(), "newrelic/");
    }

    protected void doBuild() throws IOException {
        // NOP
    }

    protected void installNativeBinariesAndLibs() throws IOException {
        // NOP
    }

    protected void doAdjustSpecBasedOnConfig() {
        // NOP
    }

    protected DbType detectDbType() {
        return DbType.NONE;
    }

    /**
     * Fills the base variables: debug and live flags, one version per component, one number per
     * port, redirect targets, image identity, temp setting, payload name and search paths.
     */
    private void generateEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
        envVars.put(EnvVarName.FENTATRA_DEBUG, EnvVarValue.asIs("" + spec.isDebug()));
        envVars.put(EnvVarName.FENTATRA_DEBUG_WAIT, EnvVarValue.asIs("" + spec.isDebugWait()));
        envVars.put(EnvVarName.FENTATRA_LIVE, EnvVarValue.asIs("" + spec.isLive()));
        for (Component component : getComponents()) {
            envVars.put(EnvVarName.of(component.getId()), EnvVarValue.asIs(component.getVersion().getVersion()));
        }
        Map<PortName, Port> ports = spec.getPorts();
        for (Map.Entry<PortName, Port> portEntry : ports.entrySet()) {
            Port port = portEntry.getValue();
            envVars.put(EnvVarName.of(portEntry.getKey()), EnvVarValue.asIs("" + port.getNumber()));
        }
        // The redirect variable is set only when both the plain and the TLS port exist, and holds
        // the TLS number. For example, HTTP 80 with HTTPS 443 gives "443".
        if (ports.containsKey(PortName.HTTP) && ports.containsKey(PortName.HTTPS)) {
            envVars.put(EnvVarName.FENTATRA_PORTS_HTTPS__REDIRECT, EnvVarValue.asIs("" + ports.get(PortName.HTTPS).getNumber()));
        }
        if (ports.containsKey(PortName.ADMIN_HTTP) && ports.containsKey(PortName.ADMIN_HTTPS)) {
            envVars.put(EnvVarName.FENTATRA_PORTS_ADMIN_HTTPS__REDIRECT, EnvVarValue.asIs("" + ports.get(PortName.ADMIN_HTTPS).getNumber()));
        }
        envVars.put(EnvVarName.FENTATRA_VERSION, EnvVarValue.asIs(FentatraConfig.VERSION.getVersion()));
        envVars.put(EnvVarName.FENTATRA_ACCOUNT, EnvVarValue.asIs(spec.getCoordinates().getOwner().getOwner()));
        envVars.put(EnvVarName.FENTATRA_APP, EnvVarValue.asIs(spec.getCoordinates().getName().getName()));
        envVars.put(EnvVarName.FENTATRA_IMAGE_ID, EnvVarValue.asIs(id));
        envVars.put(EnvVarName.FENTATRA_IMAGE_COORDINATES, EnvVarValue.asIs(spec.getCoordinates().toString()));
        envVars.put(EnvVarName.FENTATRA_IMAGE_VERSION, EnvVarValue.asIs(spec.getCoordinates().getVersion().getVersion()));
        envVars.put(EnvVarName.FENTATRA_TMP, EnvVarValue.asIs("" + spec.getTmp()));
        envVars.put(EnvVarName.FENTATRA_PAYLOAD_NAME, EnvVarValue.asIs(spec.getPayload().getName()));
        // The subclass hook's result is appended with no separator, so it must start with a colon.
        // For example, ":/opt/lib" extends the base list to end in
        // ":/usr/lib/x86_64-linux-gnu:/opt/lib".
        envVars.put(EnvVarName.of("LD_LIBRARY_PATH"), EnvVarValue.asIs("/lib/x86_64-linux-gnu:/usr/lib/x86_64-linux-gnu" + extraLdLibraryPathDirs()));
        envVars.put(EnvVarName.of("PATH"), EnvVarValue.asIs("/sbin:/bin:/usr/bin" + extraPathDirs()));
    }

    protected String extraPathDirs() {
        return "";
    }

    protected String extraLdLibraryPathDirs() {
        return "";
    }

    protected void doGenerateEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
        // NOP
    }

    /**
     * Adds only names the spec does not already have, so user-configured ports always take
     * precedence. It writes straight into the spec's own port map.
     */
    protected final void autoConfigurePorts(Map<PortName, Port> ports) {
        for (Map.Entry<PortName, Port> portEntry : ports.entrySet()) {
            if (!spec.getPorts().containsKey(portEntry.getKey())) {
                spec.getPorts().put(portEntry.getKey(), portEntry.getValue());
                if (!messagesDisplayed) {
                    LOGGER.debug("Auto-configured " + portEntry.getKey().getName() + " port to " + portEntry.getValue());
                }
            }
        }
    }

    protected abstract void installPayloadWithDependencies() throws IOException;

    private void installMountPoints() throws IOException {
        // Empty directories that serve as targets for filesystems mounted at run time; the
        // /dev/std* links need /proc mounted to resolve.
        ramDisk.createDir("environment");
        ramDisk.createDir("proc");
        ramDisk.createDir("sys");
        ramDisk.createDir("tmp");
    }

    private void installConfig() throws IOException {
        // A single root account whose shell is /bin/sh, which installBusyBox links to the shared
        // tool binary.
        ramDisk.createFile("etc/passwd", false, "root:x:0:0:root:/:/bin/sh");
        ramDisk.createFile("etc/group", false, "root:x:0:");
        ramDisk.createFile("etc/nsswitch.conf", false, IOUtils.copyToByteArray("generator/busybox/nsswitch.conf"));
        ramDisk.createFile("etc/mime.types", false, IOUtils.copyToByteArray("generator/busybox/mime.types"));
        // Both files point at the kernel's live mount table rather than static content.
        ramDisk.createSymLink("etc/mtab", "/proc/mounts");
        ramDisk.createSymLink("etc/fstab", "/proc/mounts");
        createSysCtlConf();
        ramDisk.createFile("etc/host.conf", false, "order hosts,bind\nmulti on");
        ramDisk.createFile("etc/services", false, "https 443/tcp\nhttps 443/udp");
    }

    private void createSysCtlConf() throws IOException {
        Pair<String, byte[]> sysCtlConf = payload.getSysCtlConf();
        // Three cases: no sysctl data gives an empty file; a name gives a symlink into the
        // payload's start directory; otherwise the given bytes are written.
        if (sysCtlConf == null) {
            ramDisk.createFile(ETC_SYSCTL_CONF, false, new byte[0]);
        } else {
            if (sysCtlConf.getLeft() != null) {
                // This runs during installConfig, before the payload is installed, so a subclass's
                // getStartDir must already return a valid path at that point.
                ramDisk.createSymLink(ETC_SYSCTL_CONF, getStartDir() + "/" + sysCtlConf.getLeft());
            } else {
                ramDisk.createFile(ETC_SYSCTL_CONF, false, sysCtlConf.getRight());
            }
        }
    }

    private void installInit(Map<EnvVarName, EnvVarValue> envVars) throws IOException {
        String straceCmd = "";
        // This prefix is handed to createLaunchScript; it is empty when strace is off.
        if (spec.isStrace()) {
            straceCmd = "/strace/strace -ftx";
        }
        installLaunchScript(envVars, straceCmd);

        List<String> preCmds = new ArrayList<String>();
        if (spec.getNewRelicLicenseKey() != null) {
            // The trailing ampersand runs the daemon in the background so that later init steps
            // are not blocked.
            preCmds.add("/newrelic/newrelic-sysmond-*/daemon/nrsysmond.x64 -c /newrelic/nrsysmond.cfg &");
        }
        addAdditionalPreCmds(preCmds);
        String preCmdsStr = StringUtils.collectionToDelimitedString(preCmds, "\n");

        // Platform names are joined with spaces and lowercased before going into the init
        // template.
        String supportedPlatforms = StringUtils.arrayToDelimitedString(spec.getPlatforms(), " ").toLowerCase();
        String exports = new EnvironmentScript(envVars).getScript();

        String launchCmd;
        if (LogsType.CLOUDWATCH_LOGS == spec.getLogsType()) {
            // The launch script's stderr is piped into the agent started with -stderr, and its
            // stdout into the second agent instance. File descriptor 3 carries stdout around the
            // inner pipe and is closed for launch.sh itself.
            launchCmd = "{ /launch.sh 2>&1 1>&3 3>&- | /cloudwatchlogs-agent/cloudwatchlogs-agent -stderr; } 3>&1 1>&2 | /cloudwatchlogs-agent/cloudwatchlogs-agent";
        } else {
            launchCmd = "/launch.sh";
        }

        // Values are passed in a fixed order; reordering them changes what the template receives
        // at each position.
        String initScript = Template.process(
                "generator/init.template",
                exports,
                supportedPlatforms,
                preCmdsStr,
                launchCmd);

        // Install inittab
        ramDisk.createFile("etc/inittab", false, IOUtils.copyToByteArray("generator/busybox/inittab"));

        // Install rcS
        ramDisk.createDir("etc/init.d");
        // Written executable; the busybox inittab copied above is expected to run it at boot.
        ramDisk.createFile("etc/init.d/rcS", true, initScript);
    }

    private void installLaunchScript(Map<EnvVarName, EnvVarValue> envVars, String straceCmd) throws IOException {
        String launchScript = createLaunchScript(straceCmd, envVars);

        // Whatever the launch script does, the VM then halts: one-off apps power off after 15
        // seconds and all other types reboot after 15 seconds.
        if (spec.getAppType() == AppType.ONE_OFF) {
            launchScript += "\n" +
                    "echo \"Poweroff in 15 seconds ...\"\n" +
                    "poweroff -d 15\n";
        } else {
            launchScript += "\n" +
                    "echo \"Rebooting in 15 seconds ...\"\n" +
                    "reboot -d 15\n";
        }
        ramDisk.createFile("launch.sh", true, launchScript);
    }

    protected abstract String createLaunchScript(String straceCmd, Map<EnvVarName, EnvVarValue> envVars);

    protected void addAdditionalPreCmds(List<String> preCmds) {
        // NOP
    }

    /**
     * A key mapped to a null value counts as absent and is overwritten too.
     */
    protected void putIfAbsent(Map<EnvVarName, EnvVarValue> envVars, EnvVarName key, EnvVarValue value) {
        if (envVars.get(key) == null) {
            envVars.put(key, value);
        }
    }

    /**
     * jobId is the image id build received. Live images show the mounted payload's absolute path;
     * others show its checksum in hex.
     */
    private void installInfo(String jobId) throws IOException {
        Payload payload = spec.getPayload();
        String payloadDetails;
        if (spec.isLive()) {
            payloadDetails = "Live Mount  : " + payload.getFile().getAbsolutePath();
        } else {
            payloadDetails = "Checksum    : " + StringUtils.intToHex(payload.getChecksum());
        }
        String infoTxt = Template.process(
                "generator/info.template",
                payload.getName(),
                payload.getType(),
                payloadDetails,
                jobId,
                spec.getCoordinates(),
                spec.isDebug(),
                spec.isStrace(),
                StringUtils.mapToDelimitedString(spec.getPorts(), ", "));
        // The rendered text is padded with a leading and trailing newline.
        ramDisk.createFile("info.txt", false, "\n" + infoTxt + "\n");
    }

    protected abstract String getStartDir();

    /**
     * Overridable. The certificates are unpacked under cacerts/ and exposed at the usual system
     * bundle path through a symlink.
     */
    protected void installCacerts() throws IOException {
        ramDisk.installTarGzArchive(cacerts.getBytes(), "cacerts/");
        ramDisk.createSymLink("etc/ssl/certs/ca-certificates.crt", "/cacerts/ca-certificates.crt");
    }

    private void installBusyBox() throws IOException {
        // Each tool below is a symlink to the one busybox binary, which picks its applet from the
        // name it was invoked under; the init link makes that binary the boot process.
        ramDisk.installTarGzArchive(busybox.getBytes(), "busybox/");

        String destination = "/busybox/busybox";
        ramDisk.createSymLink("init", destination);
        ramDisk.createSymLink("bin/acpid", destination);
        ramDisk.createSymLink("bin/bash", destination);
        ramDisk.createSymLink("bin/cat", destination);
        ramDisk.createSymLink("bin/cut", destination);
        ramDisk.createSymLink("bin/date", destination);
        ramDisk.createSymLink("bin/expr", destination);
        ramDisk.createSymLink("bin/free", destination);
        ramDisk.createSymLink("bin/grep", destination);
        ramDisk.createSymLink("bin/hostname", destination);
        ramDisk.createSymLink("bin/kill", destination);
        ramDisk.createSymLink("bin/killall", destination);
        ramDisk.createSymLink("bin/killall5", destination);
        ramDisk.createSymLink("bin/mdev", destination);
        ramDisk.createSymLink("bin/mke2fs", destination);
        ramDisk.createSymLink("bin/ls", destination);
        ramDisk.createSymLink("bin/mkfifo", destination);
        ramDisk.createSymLink("bin/mknod", destination);
        ramDisk.createSymLink("bin/mount", destination);
        ramDisk.createSymLink("bin/ntpd", destination);
        ramDisk.createSymLink("bin/pwd", destination);
        ramDisk.createSymLink("bin/sh", destination);
        ramDisk.createSymLink("bin/sleep", destination);
        ramDisk.createSymLink("bin/sort", destination);
        ramDisk.createSymLink("bin/tr", destination);
        ramDisk.createSymLink("bin/udhcpc", destination);
        // Unlike its neighbours this is a real executable file copied from resources, not a link
        // to the shared binary.
        ramDisk.createFile("bin/udhcpc.script", true, IOUtils.copyToByteArray("generator/busybox/udhcpc.script"));
        ramDisk.createSymLink("bin/uname", destination);
        ramDisk.createSymLink("bin/wget", destination);
        ramDisk.createSymLink("sbin/ifconfig", destination);
        ramDisk.createSymLink("sbin/insmod", destination);
        ramDisk.createSymLink("sbin/poweroff", destination);
        ramDisk.createSymLink("sbin/route", destination);
        ramDisk.createSymLink("sbin/reboot", destination);
        ramDisk.createSymLink("sbin/sysctl", destination);
        ramDisk.createSymLink("usr/bin/dirname", destination);
        ramDisk.createSymLink("usr/bin/env", destination);

        // Maps the power-button events to shutdown and reboot; the acpi links below point at the
        // same busybox-backed commands.
        ramDisk.createFile("etc/acpid.conf", false, "PWRF poweroff\nPWRB reboot\n");
        ramDisk.createSymLink("etc/acpi/poweroff", "/sbin/poweroff");
        ramDisk.createSymLink("etc/acpi/reboot", "/sbin/reboot");
    }

    private void installDevices() throws IOException {
        // Device nodes are written straight into the archive with fixed major and minor numbers
        // rather than created at run time.
        ramDisk.createDir("dev");
        // Character devices
        ramDisk.createCharacterDevice("dev/null", 1, 3);
        ramDisk.createCharacterDevice("dev/random", 1, 8);
        ramDisk.createCharacterDevice("dev/urandom", 1, 9);
        ramDisk.createCharacterDevice("dev/tty0", 4, 0);
        ramDisk.createCharacterDevice("dev/tty", 5, 0);
        ramDisk.createCharacterDevice("dev/console", 5, 1);
        // Block devices
        ramDisk.createBlockDevice("dev/hdb", 3, 64);
        ramDisk.createBlockDevice("dev/hdc", 22, 0);
        ramDisk.createBlockDevice("dev/scd0", 11, 0);
        ramDisk.createBlockDevice("dev/sdb", 8, 16);

        ramDisk.createSymLink("dev/stdin", "/proc/self/fd/0");
        ramDisk.createSymLink("dev/stdout", "/proc/self/fd/1");
        ramDisk.createSymLink("dev/stderr", "/proc/self/fd/2");
        // The xvd nodes share one major number and step the minor by 16 per letter, from 16 for
        // xvdb up to 240 for xvdp.
        ramDisk.createBlockDevice("dev/xvdb", 202, 16);
        ramDisk.createBlockDevice("dev/xvdc", 202, 32);
        ramDisk.createBlockDevice("dev/xvdd", 202, 48);
        ramDisk.createBlockDevice("dev/xvde", 202, 64);
        ramDisk.createBlockDevice("dev/xvdf", 202, 80);
        ramDisk.createBlockDevice("dev/xvdg", 202, 96);
        ramDisk.createBlockDevice("dev/xvdh", 202, 112);
        ramDisk.createBlockDevice("dev/xvdi", 202, 128);
        ramDisk.createBlockDevice("dev/xvdj", 202, 144);
        ramDisk.createBlockDevice("dev/xvdk", 202, 160);
        ramDisk.createBlockDevice("dev/xvdl", 202, 176);
        ramDisk.createBlockDevice("dev/xvdm", 202, 192);
        ramDisk.createBlockDevice("dev/xvdn", 202, 208);
        ramDisk.createBlockDevice("dev/xvdo", 202, 224);
        ramDisk.createBlockDevice("dev/xvdp", 202, 240);

        // INPUT devices
        ramDisk.createDir("dev/input");
        ramDisk.createCharacterDevice("dev/input/event0", 13, 64);
        ramDisk.createCharacterDevice("dev/input/event1", 13, 65);
    }
}
