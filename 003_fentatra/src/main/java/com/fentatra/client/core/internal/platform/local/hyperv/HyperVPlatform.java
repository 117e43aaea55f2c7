/*
 * Runs and tracks developer VMs on the local Windows Hyper-V hypervisor by sending PowerShell
 * commands and parsing their CSV output. startAndTagInstance gets or creates a shared virtual
 * switch bound to the physical adapter that has the host's MAC address. It then creates and
 * configures the VM, attaches an optional tmp disk and an ISO holding environment variables,
 * starts the VM, and polls the dev agent's local HTTP service until that service reports an IP.
 * The dev agent also copies the VM's serial-port named pipe into a log file for boot logs.
 * runningInstances rebuilds instances from Get-VM output, using the VM Notes field, which holds
 * the image coordinates written at launch.
 */
package com.fentatra.client.core.internal.platform.local.hyperv;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.env.EnvironmentScript;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.MacAddress;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.IdUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ServerUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.Template;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.client.core.internal.dev.DevAgent;
import com.fentatra.client.core.internal.diskimage.DiskImage;
import com.fentatra.client.core.internal.diskimage.Vhd;
import com.fentatra.client.core.internal.platform.BootLogsListener;
import com.fentatra.client.core.internal.platform.DevVM;
import com.fentatra.client.core.internal.platform.Instance;
import com.fentatra.client.core.internal.platform.LaunchSettings;
import com.fentatra.client.core.internal.platform.local.LocalPlatform;
import com.fentatra.client.core.internal.platform.local.LocalPlatformHealth;
import com.fentatra.client.core.internal.platform.local.NoOpLogs;
import com.fentatra.client.core.internal.platform.local.SerialPortFileLogs;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.LogsFilters;
import com.fentatra.generator.config.RamMB;
import com.fentatra.generator.image.Image;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.repository.Repository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hyper-V local platform for developers.
 */
public class HyperVPlatform extends LocalPlatform<HyperVInstance> {
    private static final Logger LOGGER = LoggerFactory.getLogger(HyperVPlatform.class);

    /**
     * Hint shown when Hyper-V is not supported on the current OS.
     */
    private static final String UNSUPPORTED_OS_MSG = "Ensure your are running Windows 10 Pro or higher";

    /**
     * The name of the Fentatra Hyper-V switch.
     */
    private static final String SWITCH_NAME = "Fentatra";

    /**
     * Retry messages for Hyper-V PowerShell commands.
     */
    private static final List<String> RETRY_OUTPUTS = Collections.singletonList("ObjectNotFound,Microsoft.HyperV.PowerShell.Commands.GetVM");

    /**
     * The current windows user.
     */
    private final String windowsUser;

    /**
     * The current windows password.
     */
    private final String windowsPassword;

    /**
     * The Fentatra Hyper-V switch, if already found or created, otherwise {@code null}.
     */
    private HyperVSwitch fentatraSwitch;

    /**
     * Creates a new Hyper-V platform.
     *
     * @param workDir        The directory for platform-specific files.
     * @param repository     The image repository to use.
     * @param devAgent       The development agent to use.
     * @param logsLayout     The logs layout to use.
     * @param windowsUser    the windows user.
     * @param windowsPassword the windows password.
     */
    public HyperVPlatform(File workDir, Repository repository, DevAgent devAgent, LogsLayout logsLayout, String windowsUser, String windowsPassword) {
        super(PlatformType.HYPERV, workDir, repository, devAgent, logsLayout, true);
        this.windowsUser = windowsUser;
        this.windowsPassword = windowsPassword;
    }

    @Override
    public List<Instance> runningInstances() {
        final List<Instance> runningInstances = new ArrayList<Instance>();
        // The column order Name, Notes, ProcessorCount, MemoryAssigned is what the
        // record.get(0..3) indices below rely on. Only VMs in the Running state are listed.
        final String vms = execHyperVPowerShellCommand("Get-VM | Where-Object {$_.State -eq 'Running'} | Select-Object -Property Name,Notes,ProcessorCount,MemoryAssigned | ConvertTo-Csv -NoTypeInformation");
        try {
            boolean first = true;
            for (CSVRecord record : CSVParser.parse(vms, CSVFormat.DEFAULT)) {
                // ConvertTo-Csv writes a header row first, so the first record is skipped; the
                // same pattern recurs in every CSV loop of this class.
                if (first) {
                    first = false;
                } else {
                    final String vmName = record.get(0);
                    // VMs whose names are not valid instance ids, such as ones the user created by
                    // hand, are ignored.
                    if (InstanceId.isValid(vmName)) {
                        // Notes carries the image coordinates that startAndTagInstance stored with
                        // Set-VM -Notes.
                        final ImageCoordinates coordinates = ImageCoordinates.of(record.get(1), null);
                        final Image image = repository.findLocally(coordinates);
                        // A VM whose image is no longer in the local repository is silently left
                        // out of the result.
                        if (image != null) {
                            final InstanceId instanceId = new InstanceId(vmName);
                            final File instanceDir = getInstanceDir(instanceId);
                            final Logs bootLogs = getBootLogs(instanceId, instanceDir, true);
                            final Logs appLogs = getAppLogs(image, new LogsFilters(image.getMetadata().owner));
                            // Get-VM output gives no launch time, so the time of this query is
                            // used instead.
                            final Date launchTime = new Date();
                            final CpuCount cpuCount = CpuCount.of(record.get(2));
                            // MemoryAssigned is in bytes, and dividing by 1048576 (1024 × 1024)
                            // gives MB; for example, 2147483648 becomes 2048.
                            final RamMB ramMB = RamMB.of(Long.valueOf(record.get(3)) / 1048576);
                            // getIp may return null here if the dev agent does not know the VM,
                            // and no payload path is passed.
                            runningInstances.add(new HyperVInstance(this, image, createOrGetDiskImage(image, instanceDir), instanceId, cpuCount, ramMB,
                                    launchTime, getIp(instanceId), bootLogs, appLogs, instanceDir, image.getPorts(), null));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The raw PowerShell output goes into the message, and the IOException is not kept as
            // the cause.
            throw new FentatraException("Unable to parse list of running instances: " + vms);
        }
        return runningInstances;
    }

    @Override
    public List<Instance> getInstances(Collection<InstanceId> instanceIds) {
        // Each call queries Hyper-V afresh through runningInstances, so a requested id whose VM is
        // stopped never appears in the result.
        final List<Instance> instances = runningInstances();
        final List<Instance> result = new ArrayList<Instance>();
        for (Instance instance : instances) {
            if (instanceIds.contains(instance.getId())) {
                result.add(instance);
            }
        }
        return result;
    }

    @Override
    public boolean supportsDevVM() {
        return false;
    }

    @Override
    public DevVM getDevVM(Component devHddComponent, AppCoordinates appCoordinates, DbType dbType) {
        throw new FentatraException("Local database testing is not supported on Hyper-V yet. Switch to VirtualBox instead.");
    }

    @Override
    protected HyperVInstance startAndTagInstance(InstanceId instanceId, File instanceDir, Image image, DiskImage diskImage,
                                                 LaunchSettings launchSettings, Map<PortName, Port> ports, Map<EnvVarName, EnvVarValue> envVars, Logs appLogs, Date launchTime) {
        // The switch is resolved outside the try block, so a switch failure surfaces without the
        // "Unable to create Hyper-V VM" prefix, and no VM has been created yet.
        final HyperVSwitch fentatraSwitch = getHyperVSwitch();
        try {
            // Paths are wrapped in single quotes with escapeQuotes applied, while the instance id
            // and switch name go in unquoted. RAM is written with an MB suffix, for example
            // 2048MB.
            execHyperVPowerShellCommand("New-VM -Name " + instanceId + " -Path '" + escapeQuotes(instanceDir.getAbsolutePath()) + "'" +
                    " -MemoryStartupBytes " + launchSettings.getRamInMB().getValue() + "MB" +
                    " -VHDPath '" + escapeQuotes(diskImage.getMainFile().getAbsolutePath()) + "'" +
                    " -BootDevice IDE" +
                    " -SwitchName " + fentatraSwitch.getName());

            // The image coordinates are stored in Notes so that runningInstances can later map
            // this VM back to its image.
            execHyperVPowerShellCommand("Set-VM " + instanceId +
                    " -CheckpointType Disabled" +
                    " -StaticMemory" +
                    " -ProcessorCount " + launchSettings.getCpus().getValue() +
                    " -Notes " + image.getCoordinates());

            execHyperVPowerShellCommand("Set-VMBios " + instanceId + " -EnableNumLock");

            try {
                execHyperVPowerShellCommand("Disable-VMIntegrationService -Name 'Time Synchronization' -VMName " + instanceId);
            } catch (Exception e) {
                // do not treat this case as a start failure
                LOGGER.warn("Unable to disable HyperV Time Synchronization for " + instanceId + ": " + "VM timezone will probably be incorrect", e);
            }

            // A tmp size in the launch settings overrides the image's own size. A value of 0 skips
            // the tmp disk, while 4 produces "-SizeBytes 4GB" followed by attaching that VHD.
            final TmpGB effectiveTmp = (launchSettings.getTmp() == null) ? image.getTmp() : launchSettings.getTmp();
            if (effectiveTmp.getValue() > 0) {
                final File tmpDiskFile = getTmpDiskFile(instanceDir);
                final int tmpInGB = effectiveTmp.getValue();
                execHyperVPowerShellCommand("New-VHD -Path '" + escapeQuotes(tmpDiskFile.getAbsolutePath()) + "' -SizeBytes " + tmpInGB + "GB");
                execHyperVPowerShellCommand("Add-VMHardDiskDrive -VMName " + instanceId + " -Path '" + escapeQuotes(tmpDiskFile.getAbsolutePath()) + "'");
            }

            // live image volume serving (requires installation of live script)
            if (image.isLive()) {
                // extractLiveScript writes this directory's absolute path into the install script.
                final File liveDir = new File(workDir, "Live");
                if (!liveDir.exists()) {
                    ShellUtils.mkdir(liveDir);
                }
                // Live images need an SMB share named Fentatra. Without one, the setup script is
                // written out and the launch stops with a hint to run it.
                if (!hasFentatraShare()) {
                    final File hyperVInstallScript = extractLiveScript(liveDir);
                    throw new FentatraException("Fentatra Live Image support for Hyper-V is not set up yet => Execute powershell \"" + hyperVInstallScript + "\" to fix");
                }

                // link the payload into the shared live directory
                ShellUtils.createDirHardLink(new File(liveDir, instanceId.getId()), image.getPayload().getFile());
                // pass the current Windows credentials to the instance
                envVars.put(EnvVarName.FENTATRA_WINDOWS_USER, EnvVarValue.asIs(windowsUser));
                envVars.put(EnvVarName.FENTATRA_WINDOWS_PASSWORD, EnvVarValue.asIs(windowsPassword));
            }

            // This is the offset of the host zone at this moment, in hours and any minutes. For
            // example, 7200000 ms becomes "UTC+2" and 5 hours 30 minutes "UTC+5:30". A negative
            // offset keeps its minus sign, as in "UTC-5". POSIX TZ counts west of UTC, so the VM,
            // whose clock follows the host's local time while time synchronization is off, shows UTC.
            final int offsetMinutes = TimeZone.getDefault().getOffset(new Date().getTime()) / (1000 * 60);
            final int absMinutes = Math.abs(offsetMinutes);
            envVars.put(EnvVarName.of("TZ"), EnvVarValue.asIs("UTC" + (offsetMinutes >= 0 ? "+" : "-") + (absMinutes / 60)
                    + (absMinutes % 60 == 0 ? "" : ":" + absMinutes % 60)));
            // The ISO is built from envVars at this moment, so the live credentials and TZ must
            // already be in the map; anything added later would not reach the VM.
            final File environmentIso = createEnvironmentIso(instanceDir, new EnvironmentScript(envVars));
            // The environment ISO is mounted in the VM's DVD drive, where the guest can read it at
            // boot.
            execHyperVPowerShellCommand("Set-VMDvdDrive -VMName " + instanceId + " -Path '" + escapeQuotes(environmentIso.getAbsolutePath()) + "'");

            // Boot logs are wired up before Start-VM, so the COM port is redirected to the named
            // pipe before the guest writes its first serial output.
            final Logs bootLogs = getBootLogs(instanceId, instanceDir, launchSettings.isLogsBoot());
            if (launchSettings.isLogsAuto()) {
                // With auto logs on, the boot log is streamed through a BootLogsListener for this
                // instance as soon as it starts.
                bootLogs.start(true, new BootLogsListener(instanceId));
            }

            startVM(instanceId.getId());

            // The loop checks getIp every 500 ms and ends only when it returns a non-null address.
            // A null means the dev agent has no IP yet, or the request failed.
            IpAddress ip;
            do {
                ThreadUtils.sleep(500L);
            } while ((ip = getIp(instanceId)) == null);

            // CPU and RAM come from the launch settings rather than being read back from Hyper-V,
            // and the payload path comes from the image metadata.
            final HyperVInstance instance = new HyperVInstance(this, image, diskImage, instanceId, launchSettings.getCpus(),
                    launchSettings.getRamInMB(), launchTime, ip, bootLogs, appLogs, instanceDir, ports, image.getMetadata().payload.path);
            return instance;
        } catch (Exception e) {
            // Every failure is wrapped here, including the live-share FentatraException, and its
            // message gets this prefix.
            throw new FentatraException("Unable to create Hyper-V VM: " + e.getMessage(), e);
        }
    }

    private boolean hasFentatraShare() {
        // Lists only share names. A share counts as present when a row equals "Fentatra" exactly,
        // with case mattering.
        final String shares = execHyperVPowerShellCommand("Get-SmbShare | Select-Object -Property Name | ConvertTo-Csv -NoTypeInformation");
        try {
            boolean first = true;
            for (CSVRecord record : CSVParser.parse(shares, CSVFormat.DEFAULT)) {
                if (first) {
                    first = false;
                } else {
                    final String shareName = record.get(0);
                    if ("Fentatra".equals(shareName)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            // do not throw an exception here, report the share as missing instead
            LOGGER.warn("Unable to parse list of network shares: " + shares);
        }
        // Also reached when the output cannot be parsed, so a parse failure reads as a missing
        // share.
        return false;
    }

    private String startVM(String vmName) {
        // Returns the raw command output, which startAndTagInstance does not use.
        return execHyperVPowerShellCommand("Start-VM -Name " + vmName);
    }

    private static String escapeQuotes(String path) {
        // PowerShell writes a literal quote inside a single-quoted string by doubling it, so
        // C:\it's becomes C:\it''s inside the quotes.
        return path.replace("'", "''");
    }

    /**
     * The switch is looked up or created at most once per platform object and cached in
     * fentatraSwitch.
     */
    private HyperVSwitch getHyperVSwitch() {
        // An existing switch is preferred. createSwitch is called only when findSwitch finds no
        // switch by that name.
        if (fentatraSwitch == null) {
            fentatraSwitch = findSwitch(SWITCH_NAME);
            if (fentatraSwitch == null) {
                fentatraSwitch = createSwitch(SWITCH_NAME);
            }
        }
        return fentatraSwitch;
    }

    private Logs getBootLogs(InstanceId instanceId, File instanceDir, boolean logsBoot) {
        // When boot logging is off, no COM port or pipe is set up and NoOpLogs is returned.
        if (logsBoot) {
            // The dev agent must be running, because it is the process that reads the named pipe
            // and writes to the log file.
            devAgent.start();

            // The same pipe path is used for Set-VMComPort and in the request to the agent, so
            // COM1 output goes to the file the agent writes.
            final String namedPipe = "\\\\.\\pipe\\boxfuse_" + instanceId;
            execHyperVPowerShellCommand("Set-VMComPort " + instanceId + " 1 " + namedPipe);
            final SerialPortFileLogs serialPortFileLogs = SerialPortFileLogs.createInDir(instanceDir, instanceId);
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                // The body is {"destination": log file path, "namedPipe": pipe path}, and the
                // TreeMap keeps these keys in sorted order.
                final HttpPost request = new HttpPost("http://localhost:" + devAgent.getPort() + "/namedpipes");
                final Map<String, Object> json = new TreeMap<String, Object>();
                json.put("namedPipe", namedPipe);
                json.put("destination", serialPortFileLogs.getLogsFilePath());
                request.setEntity(new StringEntity(JsonUtils.mapToJson(json), ContentType.APPLICATION_JSON));
                final CloseableHttpResponse response = httpClient.execute(request);
                try {
                    int statusCode = response.getStatusLine().getStatusCode();
                    // Any status other than 200 falls back to NoOpLogs, even though COM port 1 has
                    // already been redirected.
                    if (statusCode != 200) {
                        LOGGER.warn("Unable to obtain instance boot logs for " + instanceId + " (HTTP " + statusCode + ")");
                        return NoOpLogs.INSTANCE;
                    }
                } finally {
                    response.close();
                }
                // The file-backed logs are returned only after the agent accepts the pipe with a
                // 200 response.
                return serialPortFileLogs;
            } catch (IOException e) {
                // Connection or I/O errors are logged, and the method falls through to NoOpLogs.
                LOGGER.warn("Unable to obtain instance boot logs for " + instanceId + " (" + e.getMessage() + ")");
            }
        }

        return NoOpLogs.INSTANCE;
    }

    private IpAddress getIp(InstanceId instanceId) {
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // Asks the dev agent for the instance's address; on a 200 response, the whole body is
            // parsed as the IP.
            final HttpGet request = new HttpGet("http://localhost:" + devAgent.getPort() + "/ips?q=" + instanceId);
            final CloseableHttpResponse response = httpClient.execute(request);
            try {
                // A non-200 status, like an I/O error below, yields null, which the polling loop
                // in startAndTagInstance treats as "not known yet".
                if (response.getStatusLine().getStatusCode() != 200) {
                    return null;
                }
                return IpAddress.of(IOUtils.copyToString(response.getEntity().getContent()));
            } finally {
                response.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    static HyperVSwitch createSwitch(String name) {
        // The adapter is found before New-VMSwitch runs, so a host with no matching adapter fails
        // without creating a switch.
        final String adapterName = getAdapterNameForSwitch();
        try {
            execHyperVPowerShellCommand("New-VMSwitch -Name " + name + " -NetAdapterName '" + adapterName + "'");
        } catch (Exception e) {
            // Only the message of the underlying error is kept, not the exception itself.
            throw new FentatraException("Unable to create Hyper-V Switch: " + e.getMessage());
        }
        LOGGER.debug("Created Hyper-V Switch " + name + " on " + adapterName);
        return new HyperVSwitch(name);
    }

    static String execHyperVPowerShellCommand(String cmd) {
        // Every Hyper-V command goes through here. It runs powershell with an empty environment
        // map, a limit of 3, and RETRY_OUTPUTS, whose single entry is the Get-VM ObjectNotFound
        // error identifier.
        return ShellUtils.execCommandWithRetries(3, RETRY_OUTPUTS, new HashMap<>(), "powershell", cmd);
    }

    private static String getAdapterNameForSwitch() {
        // The switch is bound to the physical adapter whose MAC equals the one ServerUtils reports
        // for this host. The Status column is fetched but not read.
        final MacAddress preferredMacAddress = ServerUtils.getMacAddress();
        final String adapters = execHyperVPowerShellCommand("Get-NetAdapter -Physical | Select-Object -Property Name,MacAddress,Status | ConvertTo-Csv -NoTypeInformation");
        try {
            boolean first = true;
            for (CSVRecord record : CSVParser.parse(adapters, CSVFormat.DEFAULT)) {
                if (first) {
                    first = false;
                } else {
                    final MacAddress macAddress = MacAddress.of(record.get(1));
                    if (preferredMacAddress.equals(macAddress)) {
                        return record.get(0);
                    }
                }
            }
        } catch (Exception e) {
            throw new FentatraException("Unable to parse list of network adapters: " + adapters);
        }
        // Reached when no adapter row matches; the message includes the full adapter list.
        throw new FentatraException("Unable to detect network adapter with MAC address " + preferredMacAddress + ": " + adapters);
    }

    static HyperVSwitch findSwitch(String name) {
        // Existence is a substring test on the whole Get-VMSwitch text, not a comparison of parsed
        // switch names.
        final boolean exists = execHyperVPowerShellCommand("Get-VMSwitch").contains(name);
        if (exists) {
            LOGGER.debug("Found Hyper-V Switch " + name);
            return new HyperVSwitch(name);
        }
        return null;
    }

    @Override
    protected File getTmpDiskFile(File instanceDir) {
        // tmp.vhd inside the instance directory is the file that startAndTagInstance creates with
        // New-VHD and attaches to the VM.
        return new File(instanceDir.getAbsolutePath() + "/tmp.vhd");
    }

    @Override
    protected DiskImage createOrGetDiskImage(Image image, File instanceDir) {
        // Builds a new Vhd for the image in the instance directory on every call, including from
        // runningInstances.
        return new Vhd(image, instanceDir);
    }

    @Override
    protected InstanceId generateInstanceId() {
        // Ids carry the prefix "hv". Hyper-V names each VM after its id, which is how
        // runningInstances and vmExists find it again.
        return new InstanceId(IdUtils.generateLocallyUniqueId("hv"));
    }

    @Override
    public boolean isHealthy() {
        // Only LocalPlatformHealth.OK counts as healthy; every other state reported by
        // HyperVInstallation returns false.
        return HyperVInstallation.get().getHealth().equals(LocalPlatformHealth.OK);
    }

    @Override
    public void ensureHealthy() {
        final HyperVInstallation installationDetails = HyperVInstallation.get();
        // OK, and any state without a case here, returns without throwing. Each failure case
        // writes out a fix script and names its path in the message.
        switch (installationDetails.getHealth()) {
            case UNSUPPORTED_OS:
                throw new FentatraException("Hyper-V is not supported on your OS => " + UNSUPPORTED_OS_MSG);
            case NOT_INSTALLED:
                throw new FentatraException("Hyper-V is not installed => Execute powershell \"" + extractInstallScript().getAbsolutePath() + "\" to fix");
            case NOT_ADMIN:
                throw new FentatraException("You are currently not an authorized Hyper-V administrator => Execute powershell \"" + extractAdminScript().getAbsolutePath() + "\" to fix");
        }
    }

    @Override
    public boolean needsDevAgent() {
        return true;
    }

    private File extractAdminScript() {
        final File adminScript = new File(workDir, "becomeHyperVAdmin.ps1");
        // Writes the bundled hyperv/becomeHyperVAdmin.ps1 content into workDir on every call, so
        // the path in the message points at a real file.
        IOUtils.copy(IOUtils.copyToByteArray("hyperv/becomeHyperVAdmin.ps1"), adminScript);
        return adminScript;
    }

    private File extractInstallScript() {
        final File installScript = new File(workDir, "installHyperV.ps1");
        // Writes the bundled Hyper-V install script into workDir on every call, in the same way as
        // the admin script.
        IOUtils.copy(IOUtils.copyToByteArray("hyperv/installHyperV.ps1"), installScript);
        return installScript;
    }

    private File extractLiveScript(File liveDir) {
        final File installScript = new File(workDir, "installHyperVLiveImageSupport.ps1");
        // Unlike the other scripts, this one is produced from a template filled with the live
        // directory's absolute path.
        IOUtils.copy(Template.process("hyperv/installHyperVLiveImageSupport.ps1.template", liveDir.getAbsolutePath()), installScript);
        return installScript;
    }

    @Override
    protected boolean vmExists(String vmName) {
        // Lists VMs in any state, unlike runningInstances, and compares names exactly.
        final String vms = execHyperVPowerShellCommand("Get-VM | Select-Object -Property Name | ConvertTo-Csv -NoTypeInformation");
        try {
            boolean first = true;
            for (CSVRecord record : CSVParser.parse(vms, CSVFormat.DEFAULT)) {
                if (first) {
                    first = false;
                } else {
                    final String recordVMName = record.get(0);
                    if (vmName.equals(recordVMName)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            // Uses the same message as runningInstances, and the IOException is not kept as the
            // cause.
            throw new FentatraException("Unable to parse list of running instances: " + vms);
        }
        return false;
    }
}
