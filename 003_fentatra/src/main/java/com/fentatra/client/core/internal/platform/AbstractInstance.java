/*
 * Holds the state shared by every instance on a platform and turns it into URLs and a startup
 * check. The announced ports drive URL building: HTTPS is preferred over HTTP for the base URL,
 * which is then used by both the payload URL and the healthcheck. waitForPayloadToStart resolves
 * each healthcheck, debug and JMX setting from the launch settings first, falling back to the
 * image metadata. It may stream boot and app logs to the logger, then polls the healthcheck URL
 * and throws FentatraException with troubleshooting hints on timeout or a non-200 answer.
 * Equality, hashing and ordering are defined on the platform, id, image, working directory and
 * launch time.
 */
package com.fentatra.client.core.internal.platform;

import com.fentatra.base.enums.AppType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.LogsListener;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.Path;
import com.fentatra.base.util.ServerUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StopWatch;
import com.fentatra.base.util.TimeFormat;
import com.fentatra.client.core.internal.diskimage.DiskImage;
import com.fentatra.client.core.internal.platform.local.NoOpLogs;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.RamMB;
import com.fentatra.generator.image.Image;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * H is typed as the concrete platform so subclasses can reach platform-specific members through
 * the platform field without casting.
 */
public abstract class AbstractInstance<H extends AbstractPlatform> implements Instance {

    /**
     * The Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractInstance.class);

    /**
     * The platform.
     */
    protected final H platform;

    /**
     * The image.
     */
    protected final Image image;

    /**
     * The disk image.
     */
    protected final DiskImage diskImage;

    /**
     * The Instance ID.
     */
    protected final InstanceId id;

    /**
     * The type.
     */
    private final String type;

    /**
     * The Launch date.
     */
    private final Date launchTime;

    /**
     * The boot logs.
     */
    private final Logs bootLogs;

    /**
     * The appLogs.
     */
    private final Logs appLogs;

    /**
     * The working directory.
     */
    protected final File workDir;

    /**
     * The Ports.
     */
    private final Map<PortName, Port> ports;

    /**
     * The payload path.
     */
    private final Path payloadPath;

    /**
     * Creates a new Instance attached to the given platform.
     *
     * @param platform The platform.
     * @param image The image used.
     * @param diskImage The disk image used.
     * @param id The instance id.
     * @param cpus The CPU count.
     * @param ram The RAM size (in MB).
     * @param launchTime The Launch date.
     * @param bootLogs The boot logs.
     * @param appLogs The app logs.
     * @param workDir The working directory.
     * @param ports The ports.
     * @param payloadPath The payload path.
     */
    public AbstractInstance(H platform, Image image, DiskImage diskImage, InstanceId id, CpuCount cpus, RamMB ram, Date launchTime, Logs bootLogs, Logs appLogs, File workDir, Map<PortName, Port> ports, Path payloadPath) {
        this.platform = platform;
        this.image = image;
        this.diskImage = diskImage;
        this.id = id;
        // The type label is built once from the string forms of cpus and ram, and getType returns
        // it unchanged.
        this.type = cpus + " CPU / " + ram + " MB RAM";
        this.launchTime = launchTime;
        this.bootLogs = bootLogs;
        this.appLogs = appLogs;
        this.workDir = workDir;
        // The map is kept as passed in, and getPorts returns this same reference, so every URL
        // builder reads whatever it holds.
        this.ports = ports;
        this.payloadPath = payloadPath;
    }

    /**
     * @return The announced ports.
     */
    protected Map<PortName, Port> getPorts() {
        return ports;
    }

    @Override
    public InstanceId getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Date getLaunchTime() {
        return launchTime;
    }

    @Override
    public Logs bootLogs() {
        return bootLogs;
    }

    /**
     * Retrieves the base URL of the Instance.
     *
     * @return The base URL.
     */
    private String getBaseUrl() {
        // HTTPS is checked before HTTP, so an instance announcing both gets an https base URL;
        // with neither announced the result is null.
        Port port = getPorts().get(PortName.HTTPS);
        if (port != null) {
            return getUrl(PortName.HTTPS, port);
        }

        port = getPorts().get(PortName.HTTP);
        if (port != null) {
            return getUrl(PortName.HTTP, port);
        }

        return null;
    }

    private String getUrl(PortName portName, Port port) {
        Protocol protocol = portName.getProtocol();
        boolean isOnDefaultPort = new Integer(port.getNumber()).equals(portName.getDefaultPortNumber());
        return protocol + "://" + getIpAddress() + (isOnDefaultPort ? "" : ":" + port.getNumber());
    }

    private String getDebugUrl() {
        // Builds a tcp URL from the DEBUG port entry, for the debug-related log messages in
        // waitForPayloadToStart.
        return "tcp://" + getIpAddress() + ":" + getPorts().get(PortName.DEBUG).getNumber();
    }

    @Override
    public Image getImage() {
        return image;
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }

    /**
     * Waits for the instance to start the payload.<br/>
     * It only applies if healthcheck is turned on both in the image metadata and the launch settings.<br/>
     * Logs and the healthcheck time are shown and the instance's logs are streamed in the console.
     * <p>
     * If the timeout is reached, the launch is considered failed.
     * </p>
     *
     * @param appType The app type.
     * @param launchSettings The platform launch settings.
     */
    void waitForPayloadToStart(AppType appType, LaunchSettings launchSettings) {
        // Only an explicit false in the launch settings, or an image without healthcheck, skips
        // the check; a null launch setting falls through to the image value.
        if (Boolean.FALSE == launchSettings.getHealthcheck() || !image.isHealthcheck()) {
            return;
        }

        // A null launch setting means the image value applies, and the same rule is used for
        // debugWait.
        boolean debug = launchSettings.getDebug() == null ? image.isDebug() : launchSettings.getDebug();
        boolean debugWait = launchSettings.getDebugWait() == null? image.isDebugWait() : launchSettings.getDebugWait();

        // A payload suspended until a debugger attaches cannot answer HTTP, so the healthcheck is
        // skipped and only the debug URL is logged.
        if (debug && debugWait) {
            LOGGER.info("Payload waiting for remote debugger: " + getDebugUrl());
            return;
        }

        // Without any image ports there is no URL to poll, so the check is skipped with a warning
        // instead of failing.
        if (image.getPorts().isEmpty()) {
            LOGGER.warn("Skipping healthcheck for " + image.getCoordinates() + " as it has no ports");
            return;
        }

        // The port comes from the launch settings, then the image; if both are null, the base URL
        // falls back to the HTTPS-then-HTTP preference.
        PortName effectivePort = launchSettings.getHealthcheckPort() != null ? launchSettings.getHealthcheckPort() : image.getHealthcheckPort();
        String baseUrl = effectivePort == null? getBaseUrl() : getUrl(effectivePort, getPorts().get(effectivePort));
        Path effectivePath = launchSettings.getHealthcheckPath() != null ? launchSettings.getHealthcheckPath() : image.getHealthcheckPath();
        HealthcheckTimeout effectiveTimeout = launchSettings.getHealthcheckTimeout() != null ? launchSettings.getHealthcheckTimeout() : image.getHealthcheckTimeout();

        LOGGER.info("Waiting for payload to start on " + this + ":" + image.getPorts().get(effectivePort) + " (expecting HTTP 200 at " + effectivePath + " within " + effectiveTimeout + "s) ...");

        // Log streaming is started only in auto mode; each app log line is relayed at its own
        // level, prefixed with the instance id, while listener exceptions are logged only at
        // debug.
        if (launchSettings.isLogsAuto()) {
            bootLogs.start(true, new BootLogsListener(id));

            appLogs.start(true, new LogsListener() {
                @Override
                public void onTraceLine(String line) {
                    LOGGER.trace(getId() + " => " + line);
                }

                @Override
                public void onDebugLine(String line) {
                    LOGGER.debug(getId() + " => " + line);
                }

                @Override
                public void onInfoLine(String line) {
                    LOGGER.info(getId() + " => " + line);
                }

                @Override
                public void onWarnLine(String line) {
                    LOGGER.warn(getId() + " => " + line);
                }

                @Override
                public void onErrorLine(String line) {
                    LOGGER.error(getId() + " => " + line);
                }

                @Override
                public void onException(Exception e) {
                    LOGGER.debug(getId() + " ERROR => " + e.getMessage());
                }
            });
        }

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        String checkUrl = baseUrl + effectivePath;
        // The URL is polled until it answers or the timeout in seconds runs out; a result of -1 is
        // handled below as a timeout.
        int httpCode = ServerUtils.checkHttpCode(checkUrl, effectiveTimeout.getValue(), 200);
        // Hints accumulate into one string appended to whichever exception is thrown; the
        // boot-logs hint appears only when boot logs are the no-op instance.
        String resolutions = "\n=> check the app logs for " + id;
        if (NoOpLogs.INSTANCE == bootLogs) {
            resolutions += "\n=> set logs.boot to true and check the boot logs for " + id;
        }

        resolutions += "\n=> ensure " + checkUrl + " returns HTTP 200" +
                "\n=> ensure healthcheck.path, healthcheck.port and healthcheck.timeout are configured correctly";

        if (-1 == httpCode) {
            // The VirtualBox and virtualization hints are added only when the platform reports
            // itself not OK, and the Hyper-V hint only on Windows.
            if (!platform.isPlatformOK()) {
                resolutions += "\n=> ensure VirtualBox is working correctly" +
                        "\n=> ensure hardware virtualization (VT-x or AMD-V) is enabled on your machine";

                if (ShellUtils.runningOnWindows()) {
                    resolutions += "\n=> ensure Hyper-V is disabled";
                }
            }

            throw new FentatraException("Time out: Payload of Instance " + this + " failed to come up within " + effectiveTimeout + " seconds at " + checkUrl + resolutions);
        }
        if (200 != httpCode) {
            throw new FentatraException("Payload of Instance " + this + " came up at " + checkUrl + " with HTTP " + httpCode + " (expected 200)" + resolutions);
        }

        stopWatch.stop();

        // After a successful start, streaming stops unless tailing was requested, in which case
        // logs keep flowing after this method returns.
        if (launchSettings.isLogsAuto() && !launchSettings.isLogsTail()) {
            bootLogs.stop();
            appLogs.stop();
        }

        if (debug) {
            LOGGER.info("Ready to accept remote debugger connections -> " + getDebugUrl());
        }

        // JMX follows the same override rule: the launch setting wins, otherwise the image's JVM
        // configuration decides.
        boolean jmx = launchSettings.getJvmJmx() == null? image.getJvm().isJmx() : launchSettings.getJvmJmx();
        if (jmx) {
            LOGGER.info("Ready to accept JMX connections -> " + getIpAddress() + ":" + getPorts().get(PortName.JMX).getNumber() + " (user: fentatra / password: fentatra)");
        }

        String msg = "Successfully started payload in " + TimeFormat.format(stopWatch.getTotalTimeMillis());
        // Only the SINGLE_INSTANCE and LOAD_BALANCED app types get the payload URL appended to the
        // success message.
        if (appType == AppType.SINGLE_INSTANCE || appType == AppType.LOAD_BALANCED) {
            msg += " -> " + getPayloadUrl();
        }
        LOGGER.info(msg);
    }

    @Override
    public String getPayloadUrl() {
        String base = getBaseUrl();
        if ((payloadPath == null) || (Path.of("/").equals(payloadPath))) {
            return base;
        }
        return base + payloadPath;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AbstractInstance that = (AbstractInstance)o;

        if (!platform.equals(that.platform)) return false;
        if (!id.equals(that.id)) return false;
        if (!image.equals(that.image)) return false;
        // Equality needs the same class, platform, id, image and working directory; hashCode uses
        // only the id, which equal instances always share.
        return workDir != null ? workDir.equals(that.workDir) : that.workDir == null;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // The id string is what appears wherever an instance is concatenated into log and
        // exception messages.
        return id.getId();
    }

    @Override
    public int compareTo(Instance o) {
        // Instances sort by launch time, earliest first; two instances launched at the same time
        // compare as 0.
        return launchTime.compareTo(o.getLaunchTime());
    }
}
