/*
 * Drives VirtualBox through its VBoxManage command-line tool to create, start, inspect, stop and
 * remove local VMs that serve as instances of this platform. startAndTagInstance builds a VM step
 * by step: createVM, an optional payload share and serial log, the storage controller and disks,
 * the environment ISO, and metadata stored as VM extradata. It then calls startVM and adds port
 * forwards. doGetInstance later rebuilds an instance from that extradata alone. Each command runs
 * through ShellUtils.execCommandWithRetries with three attempts and the shared retry list. The
 * natNetwork flag, fixed in the constructor, switches between per-VM NAT with natpf1 rules and one
 * shared NAT network whose forwarding rules and guest IP files need extra bookkeeping.
 */
package com.fentatra.client.core.internal.platform.local.virtualbox;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.env.EnvironmentScript;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.DateUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.IdUtils;
import com.fentatra.base.util.ServerUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.client.core.internal.cloudwatchlogs.CloudwatchLogsMockLogs;
import com.fentatra.client.core.internal.dev.DevAgent;
import com.fentatra.client.core.internal.diskimage.DiskImage;
import com.fentatra.client.core.internal.diskimage.Vmdk;
import com.fentatra.client.core.internal.platform.DevVM;
import com.fentatra.client.core.internal.platform.Instance;
import com.fentatra.client.core.internal.platform.InstanceMetadata;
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
import com.fentatra.generator.image.MetadataImage;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.repository.Repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VM names are the generated instance ids, so every VBoxManage call addresses a VM by its
 * InstanceId string.
 */
public class VirtualBoxPlatform extends LocalPlatform<VirtualBoxInstance> {
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualBoxPlatform.class);

    /**
     * Error texts that execCommandWithRetries treats as worth another attempt. The same list is
     * used by every call in this class, destroyVM included.
     */
    private static final List<String> RETRY_OUTPUTS = Arrays.asList(new String[]{"CO_E_SERVER_EXEC_FAILURE (0x80080005)", "E_ACCESSDENIED (0x80070005)", "E_FAIL (0x80004005)", "E_INVALIDARG (0x80070057)", "NS_ERROR_ABORT (0x80004004)", "NS_ERROR_FAILURE (0x80004005)", "NS_ERROR_FACTORY_NOT_REGISTERED (0x80040154)", "NS_BASE_STREAM_WOULD_BLOCK (0x80470007)", "REGDB_E_CLASSNOTREG (0x80040154)", "RPC_E_DISCONNECTED (0x80010108)", "RPC_S_CALL_CANCELLED 0x8007071A", "RPC_S_CALL_FAILED 0x800706BE", "RPC_S_SERVER_UNAVAILABLE 0x800706BA", "RPC_S_UNKNOWN_IF 0x800706B5", "VBOX_E_OBJECT_NOT_FOUND (0x80bb0001)", "VBOX_E_VM_ERROR (0x80bb0003)", "VBOX_E_FILE_ERROR (0x80bb0004)", "VBOX_E_INVALID_OBJECT_STATE (0x80bb0007)", "VERR_VD_IMAGE_READ_ONLY"});

    /**
     * Outputs the shell helper is told not to treat as failures, each with an integer that
     * ShellUtils interprets. killVM copies this map and adds an entry, while destroyVM builds its
     * own map instead.
     */
    private static final Map<String, Integer> NOT_FAILED_OUTPUTS = new HashMap<String, Integer>();
    static {
        NOT_FAILED_OUTPUTS.put("has been successfully started.", 1);
        NOT_FAILED_OUTPUTS.put("NATNetwork server already exists", 2);
        NOT_FAILED_OUTPUTS.put("RemovePortForwardRule", 2);
    }

    /**
     * Name of the single NAT network that all VMs join when natNetwork is on. Forwarding rules are
     * added to and deleted from it by this name.
     */
    private static final String NATNETWORK = "FentatraNetwork";

    /**
     * Resolved once from the installation. Every command runs this executable, and equals and
     * hashCode use it.
     */
    private final String vboxManagePath;
    /**
     * Host folder shared writable into each VM as "fentatra-IPs". In NAT network mode, startVM
     * polls <vm>.ip inside it.
     */
    private final File ipFolder;
    /**
     * Fixed at construction. It selects NAT network or plain NAT for VM creation, port forwarding
     * and IP discovery throughout the class.
     */
    private final boolean natNetwork;

    public VirtualBoxPlatform(File workDir, Repository repository, DevAgent devAgent, LogsLayout logsLayout, boolean virtualBoxOK, boolean useNatNetwork) {
        super(PlatformType.VIRTUALBOX, workDir, repository, devAgent, logsLayout, virtualBoxOK);

        vboxManagePath = VirtualBoxInstallation.getVboxManage();

        VirtualBoxInstallation virtualBoxInstallation = VirtualBoxInstallation.get();
        // Boolean.TRUE.equals on the autoboxed flag is just useNatNetwork. For example, a request
        // on VirtualBox 5.0 compares below 5.1, so the flag falls back to false with a warning.
        if (Boolean.TRUE.equals(useNatNetwork) && virtualBoxInstallation.getVersion().compareTo(new Version("5.1")) < 0) {
            LOGGER.warn("fentatra.natnetwork requires VirtualBox 5.1 or newer. Reverted to NAT networking.");
            natNetwork = false;
        } else {
            natNetwork = useNatNetwork;
        }

        ipFolder = new File(this.workDir, "IPs");
        // The IPs folder is only created when the installation is healthy. createVM later shares
        // this folder into every VM.
        if (virtualBoxInstallation.getHealth() == LocalPlatformHealth.OK) {
            ShellUtils.mkdir(ipFolder);
        }
    }

    @Override
    public void ensureHealthy() {
        VirtualBoxInstallation installationDetails = VirtualBoxInstallation.get();
        switch (installationDetails.getHealth()) {
            case NOT_INSTALLED:
                throw new FentatraException("VirtualBox is not installed (Unable to find " + VirtualBoxInstallation.EXECUTABLE + ") => download and install the latest version from https://www.virtualbox.org/");
            case BROKEN:
                throw new FentatraException("VirtualBox is installed but seems to have a problem" + (installationDetails.getRawVersion() == null ? ". " : ":\n" + installationDetails.getRawVersion() + "\n") + "Download and reinstall the latest version from https://www.virtualbox.org/");
            case OUTDATED:
                throw new FentatraException("Your VirtualBox installation is outdated (" + installationDetails.getRawVersion() + "). Fentatra only supports VirtualBox " + VirtualBoxInstallation.MINIMUM_SUPPORTED_VERSION + " or newer. Download and install the latest version from https://www.virtualbox.org/");
        }
    }

    @Override
    public boolean needsDevAgent() {
        return false;
    }

    boolean isNatNetwork() {
        return natNetwork;
    }

    @Override
    protected DiskImage createOrGetDiskImage(Image image, File instanceDir) {
        // Returns a fresh Vmdk for the image and instance directory on each call. doGetInstance
        // builds its Vmdk the same way.
        return new Vmdk(image, instanceDir);
    }

    @Override
    protected InstanceId generateInstanceId() {
        // The id becomes the VM name for all VBoxManage calls. runningInstances later keeps only
        // VM names that pass InstanceId.isValid.
        return new InstanceId(IdUtils.generateLocallyUniqueId("vb"));
    }

    @Override
    public boolean isHealthy() {
        // Only the OK state counts as healthy.
        return VirtualBoxInstallation.get().getHealth().equals(LocalPlatformHealth.OK);
    }

    /**
     * Order matters. The VM, its storage and its metadata must exist before startVM. NAT network
     * forwarding rules need the guest IP that only startVM returns, so forwarding comes last.
     * Local ports are chosen before start so they can be recorded in the metadata.
     */
    @Override
    protected VirtualBoxInstance startAndTagInstance(InstanceId instanceId, File instanceDir, Image image, DiskImage diskImage, LaunchSettings launchSettings, Map<PortName, Port> ports, Map<EnvVarName, EnvVarValue> envVars, Logs appLogs, Date launchTime) {
        // Only images built by a Fentatra version strictly between 1 and 1.21 are rejected. Version
        // 1 itself passes.
        if (natNetwork && image.getFentatraVersion().compareTo(new Version("1")) > 0 && image.getFentatraVersion().compareTo(new Version("1.21")) < 0) {
            throw new FentatraException("Unable to run " + image.getCoordinates() + " as it was generated with an older version of Fentatra that did not support VirtualBox NAT Networks\n" +
                    "=> regenerate the image with this version of Fentatra\n" +
                    "=> or set virtualbox.natnetwork to false");
        }

        String vmDescription = image.getCoordinates().toString();
        // virtioNic is true when the image's Linux component is older than 4.0: older kernels get
        // the virtio NIC, newer ones the emulated Intel 82545EM.
        boolean virtioNic = image.getComponents().get(ComponentId.LINUX).compareTo(new Version("4.0")) < 0;
        // createVM also prepares the NAT network when enabled, and it shares the IPs folder.
        createVM(instanceId.getId(), vmDescription, launchSettings.getCpus(), launchSettings.getRamInMB(), virtioNic);

        if (image.isLive()) {
            // Live images get their payload mounted read-only under the share name "fentatra".
            createSharedFolder(instanceId.getId(), "fentatra", image.getPayload().getFile(), true);
        }

        Logs bootLogs;
        // With boot logs on, the guest's first serial port writes to a file in the logs dir, or in
        // the instance dir if none is set. doGetInstance recreates the same SerialPortFileLogs
        // from the stored logs and logsDir.
        if (launchSettings.isLogsBoot()) {
            File logDir = launchSettings.getLogsDir() == null ? instanceDir : new File(launchSettings.getLogsDir());
            SerialPortFileLogs serialPortFileLogs = SerialPortFileLogs.createInDir(logDir, instanceId);
            executeVBoxManageCommand("modifyvm", instanceId.getId(), "--uart1", "0x3F8", "4", "--uartmode1", "file", serialPortFileLogs.getLogsFilePath());
            bootLogs = serialPortFileLogs;
        } else {
            bootLogs = NoOpLogs.INSTANCE;
        }

        // desiredLocalPorts holds user overrides by port name. localPorts is sorted by PortName
        // and portsMapMetaData by name string, so the stored metadata comes out in a stable order.
        Map<PortName, Port> desiredLocalPorts = launchSettings.getPortsMap();
        Map<PortName, Port> localPorts = new TreeMap<PortName, Port>();
        SortedMap<String, Integer> portsMapMetaData = new TreeMap<String, Integer>();

        // In NAT network mode all VMs share one forwarding table, so host ports already used by
        // any rule are excluded. In plain NAT mode the set starts empty and only collects ports
        // picked in this loop.
        Set<Port> unusablePorts = new HashSet<Port>();
        if (natNetwork) {
            unusablePorts = getUnusableLocalPorts();
        }

        for (PortName portName : ports.keySet()) {
            Port port = ports.get(portName);

            Port desiredLocalPort;
            if (desiredLocalPorts.keySet().contains(portName)) {
                desiredLocalPort = desiredLocalPorts.get(portName);
            } else if (!(ShellUtils.runningOnWindows() || ShellUtils.isRoot()) && port.getNumber() < 1024) {
                desiredLocalPort = Port.of((10000 + port.getNumber()) + "/" + port.getProtocol());
            } else {
                desiredLocalPort = port;
            }

            // The search starts at the desired number, uses the guest port's protocol, and avoids
            // unusablePorts. Adding each pick to that set keeps two ports of this instance off the
            // same host port.
            Port localPort = Port.findFreePort(desiredLocalPort.getNumber(), port.getProtocol(), unusablePorts);

            localPorts.put(portName, localPort);
            unusablePorts.add(localPort);
            // The metadata keeps only the host port number per name, not the protocol.
            portsMapMetaData.put(portName.getName(), localPort.getNumber());
        }

        // When both HTTP and HTTPS are forwarded, the guest learns the host-side HTTPS port
        // through this variable. For example, 443 shifted to 10443 is passed as "10443".
        if (localPorts.containsKey(PortName.HTTP) && localPorts.containsKey(PortName.HTTPS)) {
            envVars.put(EnvVarName.FENTATRA_PORTS_HTTPS__REDIRECT, EnvVarValue.asIs("" + localPorts.get(PortName.HTTPS).getNumber()));
        }

        String storageCtlName = computeStorageCtlName(instanceId.getId());
        // Three SATA ports are used: 0 for the main disk, 1 for the optional tmp disk and 2 for
        // the environment DVD.
        createStorageController(instanceId.getId(), 3);

        attachHdd(instanceId.getId(), storageCtlName, diskImage.getMainFile(), 0);

        TmpGB effectiveTmp = launchSettings.getTmp() == null ? image.getTmp() : launchSettings.getTmp();
        // A tmp size in the launch settings overrides the image's, and a size of 0 attaches no tmp
        // disk. Gigabytes are converted to megabytes, so 2 GB gives createhd --size 2048.
        if (effectiveTmp.getValue() > 0) {
            File tmpDiskFile = getTmpDiskFile(instanceDir);
            int tmpInMB = effectiveTmp.getValue() * 1024;
            createHdd(tmpDiskFile, tmpInMB);
            attachHdd(instanceId.getId(), storageCtlName, tmpDiskFile, 1);
        }

        // The environment variables, including the HTTPS redirect set above, go onto an ISO
        // attached as a DVD on port 2. closeAndDeleteDvd later empties that same port.
        File environmentIso = createEnvironmentIso(instanceDir, new EnvironmentScript(envVars));
        executeVBoxManageCommand("storageattach", instanceId.getId(), "--storagectl", storageCtlName, "--type", "dvddrive", "--medium", environmentIso.getAbsolutePath(), "--port", "2", "--device", "0");

        // Holds everything doGetInstance needs to rebuild the instance: image metadata, CPU and
        // RAM, log settings, the UTC launch time and the host port numbers.
        InstanceMetadata metadata = new InstanceMetadata();
        metadata.image = image.getMetadata();
        metadata.cpus = launchSettings.getCpus();
        metadata.ram = launchSettings.getRamInMB();
        metadata.logs = launchSettings.isLogsBoot();
        metadata.logsDir = launchSettings.getLogsDir();
        metadata.launchTime = DateUtils.toUtcDateTimeString(launchTime);
        metadata.portsMap = portsMapMetaData;
        // doGetInstance reads this "fentatra" extradata back. A running VM without it is not
        // treated as an instance.
        executeVBoxManageCommand("setextradata", instanceId.getId(), "fentatra", encodeMetadata(metadata));

        // waitForIp is true, so in NAT network mode this blocks until the guest has written its IP
        // file. In plain NAT mode it returns the fixed address.
        IpAddress ip = startVM(instanceId.getId(), true);
        if (natNetwork) {
            // This runs after start, so the new VM already appears among the running VMs. Rules of
            // VMs no longer running are removed before this VM's rules are added.
            discardObsoleteNatNetworkPortForwardingRules();
        }

        for (PortName portName : ports.keySet()) {
            Port port = ports.get(portName);
            Port localPort = localPorts.get(portName);

            LOGGER.info("Forwarding " + portName + " port localhost:" + localPort + " -> " + instanceId + ":" + port.getNumber());

            // NAT network rules target the guest IP on the shared network. Plain NAT rules belong
            // to the VM and need no IP.
            if (natNetwork) {
                forwardNatNetworkPort(instanceId.getId(), portName.getName(), ip, port, localPort);
            } else {
                forwardNatPort(instanceId.getId(), portName.getName(), port, localPort);
            }
        }

        // The second argument is true for plain NAT. The instance also receives the chosen local
        // ports and the payload path from the metadata.
        return new VirtualBoxInstance(this, !natNetwork, image, diskImage, instanceId, launchSettings.getCpus(), launchSettings.getRamInMB(), launchTime, bootLogs, appLogs, instanceDir, localPorts, metadata.image.payload.path);
    }

    /**
     * Host ports already claimed by any forwarding rule in the current NAT network listing.
     */
    Set<Port> getUnusableLocalPorts() {
        return extractUnusablePorts(listNatNetworks());
    }

    void forwardNatNetworkPort(String vmName, String portName, IpAddress ip, Port port, Port localPort) {
        executeVBoxManageCommand("natnetwork", "modify", "--netname", NATNETWORK, "--port-forward-4", createVirtualBoxForwardingRule(vmName, portName, ip, port, localPort));
    }

    static String createVirtualBoxForwardingRule(String vmName, String portName, IpAddress ip, Port port, Port localPort) {
        return vmName + "_" + portName + ":" + (port.getProtocol().isTcp() ? "tcp" : "udp") + ":[]:" + localPort.getNumber() + ":[" + ip + "]:" + port.getNumber();
    }

    @Override
    protected File getTmpDiskFile(File instanceDir) {
        // The tmp disk always lives at this fixed path, so it can be found from the instance
        // directory alone.
        return new File(instanceDir.getAbsolutePath() + "/tmp.disk");
    }

    private void createHdd(File hddFile, int sizeInMB) {
        // createhd takes its size in megabytes.
        executeVBoxManageCommand("createhd", "--filename", hddFile.getAbsolutePath(), "--size", "" + sizeInMB);
    }

    /**
     * Frees the host ports of forwarding rules whose VM is no longer running by deleting those
     * rules from the shared network.
     */
    void discardObsoleteNatNetworkPortForwardingRules() {
        List<String> runningVMs = getRunningVMs();
        List<String> rules = extractNatNetworkPortForwardingRuleNames(listNatNetworks());

        for (String rule : rules) {
            // A rule is named <vm>_<port>, and both names may hold "_": it is kept while a running
            // VM's name followed by "_" starts it. Rules without "_" are never deleted.
            boolean obsolete = rule.contains("_");
            for (String vm : runningVMs) {
                obsolete &= !rule.startsWith(vm + "_");
            }
            if (obsolete) {
                LOGGER.debug("Discarding obsolete port forwarding rule " + rule + " ...");
                executeVBoxManageCommand("natnetwork", "modify", "--netname", NATNETWORK, "--port-forward-4", "delete", rule);
            }
        }
    }

    private String listNatNetworks() {
        return executeVBoxManageCommand("list", "natnets");
    }

    private String listDhcpServers() {
        return executeVBoxManageCommand("list", "dhcpservers");
    }

    static List<String> extractNatNetworkPortForwardingRuleNames(String listNatnetsOutput) {
        List<String> result = new ArrayList<String>();

        for (String line : StringUtils.tokenizeToStringArray(listNatnetsOutput, "\n")) {
            if (line.matches(".*:[tcudp]{3}:.*:.*:.*:.*")) {
                result.add(line.substring(0, line.indexOf(":")));
            }
        }

        return result;
    }

    static Set<Port> extractUnusablePorts(String listNatnetsOutput) {
        Set<Port> result = new HashSet<Port>();

        for (String line : StringUtils.tokenizeToStringArray(listNatnetsOutput, "\n")) {
            if (line.matches(".*:[tcudp]{3}:.*:.*:.*:.*")) {
                // After splitting on ":", field 1 is the protocol and field 3 the host port. The
                // rule above gives 10080/tcp.
                String[] parts = StringUtils.tokenizeToStringArray(line, ":");
                result.add(Port.of(parts[3] + "/" + parts[1]));
            }
        }

        return result;
    }

    static Port extractForwardedPort(String listNatnetsOutput, IpAddress ip, Port port) {
        for (String line : StringUtils.tokenizeToStringArray(listNatnetsOutput, "\n")) {
            // Finds the rule whose guest side is this IP and port under the port's protocol, and
            // returns its host port. Pattern.quote keeps the dots and brackets of "[ip]" literal.
            // Returns null when no rule forwards the port.
            if (line.matches(".*:" + Pattern.quote(port.getProtocol().toString()) + ":.*:.*:" + Pattern.quote("[" + ip + "]") + ":" + Pattern.quote("" + port.getNumber()))) {
                String[] parts = StringUtils.tokenizeToStringArray(line, ":");
                return Port.of(parts[3] + "/" + (port.getProtocol().isTcp() ? "tcp" : "udp"));
            }
        }

        return null;
    }

    /**
     * Reads the live listing on each call. A null result means the guest port is not forwarded.
     */
    Port getNatNetworkForwardedPort(IpAddress ip, Port port) {
        return extractForwardedPort(listNatNetworks(), ip, port);
    }

    private void createSharedFolder(String vmName, String sharedFolderName, File hostPath, boolean readonly) {
        // The list is built as a mutable ArrayList so that --readonly can be appended.
        List<String> params = new ArrayList<String>(Arrays.asList(new String[]{"sharedfolder", "add", vmName, "--name", sharedFolderName, "--hostpath", hostPath.getAbsolutePath()}));
        if (readonly) {
            params.add("--readonly");
        }
        executeVBoxManageCommand(params);
    }

    /**
     * Ports index the SATA controller made by createStorageController, always on device 0.
     */
    void attachHdd(String instanceId, String storageCtlName, File hddFile, int sataPortNum) {
        executeVBoxManageCommand("storageattach", instanceId, "--storagectl", storageCtlName, "--type", "hdd", "--medium", hddFile.getAbsolutePath(), "--port", "" + sataPortNum, "--device", "0");
    }

    private void detachHdd(String instanceId, String storageCtlName, int sataPortNum) {
        // Medium "none" empties the port, so the disk is no longer attached when closeAndDeleteHdd
        // deletes it.
        executeVBoxManageCommand("storageattach", instanceId, "--storagectl", storageCtlName, "--type", "hdd", "--medium", "none", "--port", "" + sataPortNum, "--device", "0");
    }

    private void detachDvd(String instanceId, String storageCtlName, int sataPortNum) {
        // "emptydrive" removes the ISO but keeps the DVD drive on the port.
        executeVBoxManageCommand("storageattach", instanceId, "--storagectl", storageCtlName, "--type", "dvddrive", "--medium", "emptydrive", "--port", "" + sataPortNum, "--device", "0");
    }

    void clearNatForwardedPort(String vmName, String portName) {
        // Deletes a plain NAT rule by name, which is the port name used in createNatRule.
        executeVBoxManageCommand("modifyvm", vmName, "--natpf1", "delete", portName);
    }

    /**
     * checkEnvironment runs first, so nothing in VirtualBox changes when the host is itself a
     * VirtualBox guest. In NAT network mode, the network and its DHCP server are modified when
     * listed and added otherwise, so repeated calls reach the same state.
     */
    void createVM(String vmName, String vmDescription, CpuCount cpus, RamMB ramInMB, boolean virtioNic) {
        checkEnvironment();

        if (natNetwork) {
            // Any occurrence of the name anywhere in the listing text counts as existing.
            if (listNatNetworks().contains(NATNETWORK)) {
                executeVBoxManageCommand("natnetwork", "modify", "--netname", NATNETWORK, "--enable", "--dhcp", "on", "--ipv6", "off");
            } else {
                executeVBoxManageCommand("natnetwork", "add", "--netname", NATNETWORK, "--network", "192.168.15.0/24", "--enable", "--dhcp", "on", "--ipv6", "off");
            }
            if (listDhcpServers().contains(NATNETWORK)) {
                executeVBoxManageCommand("dhcpserver", "modify", "--netname", NATNETWORK, "--enable", "--ip", "192.168.15.3", "-netmask", "255.255.255.0", "--lowerip", "192.168.15.4", "--upperip", "192.168.15.254");
            } else {
                executeVBoxManageCommand("dhcpserver", "add", "--netname", NATNETWORK, "--enable", "--ip", "192.168.15.3", "-netmask", "255.255.255.0", "--lowerip", "192.168.15.4", "--upperip", "192.168.15.254");
            }
            // The network is started on every VM creation, not only when it was just added.
            executeVBoxManageCommand("natnetwork", "start", "--netname", NATNETWORK);
        }

        // --basefolder makes VirtualBox create the VM folder as workDir/<vmName>, the directory
        // that computeHddFile assumes.
        executeVBoxManageCommand("createvm", "--name", vmName, "--register", "--basefolder", workDir.getAbsolutePath());
        List<String> modifyVmParams = new ArrayList<String>();
        modifyVmParams.addAll(Arrays.asList(new String[]{"modifyvm", vmName}));
        modifyVmParams.addAll(getModifyVmDescriptionParams(vmDescription));
        // The NIC type follows the mode, and disk is the only boot device, so the environment ISO
        // on the DVD drive is never booted.
        modifyVmParams.addAll(Arrays.asList("--ostype", "Linux26_64", "--cpus", cpus + "", "--memory", ramInMB + "", "--vram", "20",
                "--rtcuseutc", "on", "--acpi", "on", "--ioapic", "on", "--audio", "none", "--vrde", "off", "--nic1", (!natNetwork ? "nat" : "natnetwork"), "--nictype1", virtioNic ? "virtio" : "82545EM", "--cableconnected1", "on", "--boot1", "disk", "--boot2", "none", "--boot3", "none", "--boot4", "none",
                "--hwvirtex", "on", "--nestedpaging", "on", "--vtxvpid", "on", "--largepages", "on", "--bioslogodisplaytime", "1"));
        // A natnetwork NIC must also name the network it joins.
        if (natNetwork) {
            modifyVmParams.addAll(Arrays.asList("--nat-network1", NATNETWORK));
        }
        executeVBoxManageCommand(modifyVmParams);

        // A stale <vm>.ip left by an earlier VM of the same name would otherwise satisfy startVM's
        // wait at once with an old address.
        File ipFile = getIpFile(vmName);
        if (ipFile.exists()) {
            ShellUtils.deleteFile(ipFile);
        }
        // This share is writable, unlike the payload share, because the guest writes its IP file
        // into it.
        createSharedFolder(vmName, "fentatra-IPs", ipFolder, false);
    }

    /**
     * A failure to make the file writable is only logged. sethduuid then gives the disk a new UUID
     * so VirtualBox can register it alongside other copies of the same image.
     */
    void updateHddUuid(File hdd) {
        if (!hdd.setWritable(true)) {
            LOGGER.warn("Unable to make Dev VM HDD writable");
        }
        executeVBoxManageCommand("internalcommands", "sethduuid", hdd.getAbsolutePath());
    }

    private File getIpFile(String vmName) {
        return new File(ipFolder, vmName + ".ip");
    }

    /**
     * A failed start is rewritten into setup advice only when isPlatformOK reports a problem.
     * Otherwise the original exception propagates unchanged.
     */
    IpAddress startVM(String vmName, boolean waitForIp) {
        try {
            executeVBoxManageCommand("startvm", vmName, "--type", "headless");
        } catch (FentatraException e) {
            if (!isPlatformOK()) {
                String message = "Unable to start VirtualBox instance " + vmName;
                message += "\n=> ensure VirtualBox is working correctly" +
                        "\n=> ensure hardware virtualization (VT-x or AMD-V) is enabled on your machine and check by running \"" + vboxManagePath + " list hostinfo\"";
                if (ShellUtils.runningOnWindows()) {
                    message += "\n=> ensure Hyper-V is disabled";
                }
                LOGGER.debug(e.getMessage());
                throw new FentatraException(message);
            } else {
                throw e;
            }
        }

        if (natNetwork && waitForIp) {
            // The guest writes its IP into the shared IPs folder once it is up
            File ipFile = getIpFile(vmName);
            // The loop polls every 500 ms, with no upper limit, until the file exists, is readable
            // and has content.
            String ip = IOUtils.copyToString(ipFile);
            while (!ipFile.isFile() || !ipFile.canRead() || !StringUtils.hasLength(ip)) {
                ThreadUtils.sleep(500L);
                ip = IOUtils.copyToString(ipFile);
            }

            return IpAddress.of(ip);
        } else {
            // Covers plain NAT, or a caller that does not wait. It returns the fixed guest address
            // that checkEnvironment also looks for on the host.
            return IpAddress.of("10.0.2.15");
        }
    }

    private void checkEnvironment() {
        // A host whose own IP equals that guest address is taken to be a VirtualBox VM itself, and
        // creating VMs on it is refused.
        if ("10.0.2.15".equals(ServerUtils.getHostIpAddress().toString())) {
            throw new FentatraException("Unable to run VirtualBox inside a VirtualBox VM due to VirtualBox limitations (https://www.virtualbox.org/ticket/4032) => run Fentatra on your host OS instead.");
        }
    }

    @Override
    public List<Instance> runningInstances() {
        // Starts from running VMs only. Names failing InstanceId.isValid and VMs without usable
        // metadata are skipped, and the result is sorted.
        List<Instance> instances = new ArrayList<Instance>();
        List<String> vmNames = getRunningVMs();
        for (String vmName : vmNames) {
            if (InstanceId.isValid(vmName)) {
                Instance instance = doGetInstance(new InstanceId(vmName));
                if (instance != null) {
                    instances.add(instance);
                }
            }
        }
        Collections.sort(instances);
        return instances;
    }

    @Override
    public List<Instance> getInstances(Collection<InstanceId> instanceIds) {
        List<Instance> result = new ArrayList<Instance>();
        List<String> runningInstanceIds = getRunningVMs();
        for (InstanceId instanceId : instanceIds) {
            if (runningInstanceIds.contains(instanceId.getId())) {
                Instance instance = doGetInstance(instanceId);
                if (instance == null) {
                    throw new FentatraException("Instance with id '" + instanceId + "' is not a fentatra Instance!");
                }
                result.add(instance);
            } else {
                throw new FentatraException("No Instance with id '" + instanceId + "' found in the dev environment => ensure the instance id and the environment are correct");
            }
        }
        return result;
    }

    private Instance doGetInstance(InstanceId instanceId) {
        // Only output starting with "Value: " carries the stored metadata. Any other output makes
        // the VM count as a non-instance.
        String extraData = executeVBoxManageCommand("getextradata", instanceId.getId(), "fentatra");
        if (!(extraData.startsWith("Value: "))) {
            return null;
        }
        String encodedTags = extraData.substring("Value: ".length());
        InstanceMetadata metadata = decodeMetadata(encodedTags);
        if (metadata == null) {
            LOGGER.warn("Unable to decode metadata for " + instanceId);
            return null;
        }
        // Without an owner the image coordinates cannot be built, so the metadata is rejected.
        if (metadata.image.owner == null) {
            LOGGER.warn("Invalid metadata for " + instanceId);
            LOGGER.trace("Metadata: " + encodedTags);
            return null;
        }

        // Prefers the locally stored image and falls back to one built from the stored metadata,
        // so instances whose image is no longer in the repository still load.
        Image image = repository.findLocally(new ImageCoordinates(metadata.image.owner, metadata.image.name, metadata.image.version));
        if (image == null) {
            image = new MetadataImage(metadata.image);
        }

        File instanceDir = getInstanceDir(instanceId);
        Logs bootLogs;
        if (metadata.logs) {
            File logDir = metadata.logsDir == null ? instanceDir : new File(metadata.logsDir);
            bootLogs = SerialPortFileLogs.createInDir(logDir, instanceId);
        } else {
            bootLogs = NoOpLogs.INSTANCE;
        }

        Map<PortName, Port> localPorts = new HashMap<PortName, Port>();
        // Ports are rebuilt from the stored numbers alone, as unrestricted TCP ports.
        for (String localPort : metadata.portsMap.keySet()) {
            localPorts.put(PortName.of(localPort), Port.getUnrestrictedTcpPort(metadata.portsMap.get(localPort)));
        }

        Logs appLogs;
        // CloudWatch Logs images get mock logs filtered to this app and instance under the
        // repository owner. Other images get no app logs.
        if (LogsType.CLOUDWATCH_LOGS == image.getLogsType()) {
            LogsFilters filters = new LogsFilters(repository.getOwner());
            filters.addAppFilter(image.getCoordinates().getAppCoordinates());
            filters.addInstanceFilter(instanceId);
            appLogs = new CloudwatchLogsMockLogs(repository.getOwner(), devAgent, EnvName.DEV, filters, logsLayout);
        } else {
            appLogs = NoOpLogs.INSTANCE;
        }

        DiskImage diskImage = new Vmdk(image, instanceDir);

        return new VirtualBoxInstance(this, !natNetwork, image, diskImage, instanceId, metadata.cpus, metadata.ram, DateUtils.toUtcDateTime(metadata.launchTime), bootLogs, appLogs, instanceDir, localPorts, metadata.image.payload.path);
    }

    /**
     * Collects each double-quoted text. For example, the line "vm1" {uuid} gives vm1. The greedy
     * .+ runs from the first to the last quote on a line, since . does not cross line breaks.
     */
    static List<String> extractInstanceIds(String listCommandOutput) {
        List<String> ids = new ArrayList<String>();
        if (StringUtils.hasLength(listCommandOutput)) {
            Pattern pattern = Pattern.compile("\"(.+)\"");
            Matcher matcher = pattern.matcher(listCommandOutput);
            while (matcher.find()) {
                ids.add(matcher.group(1));
            }
        }
        return ids;
    }

    private String executeVBoxManageCommand(List<String> args) {
        return executeVBoxManageCommand(args.toArray(new String[args.size()]));
    }

    /**
     * Returns the command output, which callers parse, after up to three attempts under the shared
     * retry and not-failed lists.
     */
    String executeVBoxManageCommand(String... args) {
        return ShellUtils.execCommandWithRetries(3, RETRY_OUTPUTS, NOT_FAILED_OUTPUTS, vboxManagePath, args);
    }

    /**
     * Same as above but with a caller-supplied not-failed map, as killVM needs.
     */
    private String executeVBoxManageCommand(Map<String, Integer> notFailedOUtputs, String... args) {
        return ShellUtils.execCommandWithRetries(3, RETRY_OUTPUTS, notFailedOUtputs, vboxManagePath, args);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VirtualBoxPlatform that = (VirtualBoxPlatform) o;

        // Equality depends only on the VBoxManage path, so platforms with different work dirs or
        // network modes compare equal.
        return vboxManagePath.equals(that.vboxManagePath);
    }

    @Override
    public int hashCode() {
        return vboxManagePath.hashCode();
    }

    List<String> getRunningVMs() {
        // Includes every running VM on the host, not just those this platform created.
        return extractInstanceIds(executeVBoxManageCommand("list", "runningvms"));
    }

    VirtualBoxVmInfo getVMInfo(String vmName) {
        // Passes the machine-readable key=value output to VirtualBoxVmInfo for parsing.
        return new VirtualBoxVmInfo(executeVBoxManageCommand("showvminfo", vmName, "--machinereadable"));
    }

    File computeHddFile(String vmName) {
        // Points to workDir/<vmName>/disk.vmdk, inside the folder createvm made under workDir.
        File vmDir = new File(workDir, vmName);
        return new File(vmDir, "disk.vmdk");
    }

    String computeStorageCtlName(String vmName) {
        // The name is derived from the VM name alone, so any caller can address the controller
        // without stored state.
        return vmName + "-StorageCtl";
    }

    String forwardNatPort(String vmName, String portName, Port port, Port localPort) {
        // Uses controlvm, so the VM must already be running when the rule is added.
        return executeVBoxManageCommand("controlvm", vmName, "natpf1", createNatRule(portName, port, localPort));
    }

    static String createNatRule(String portName, Port port, Port localPort) {
        // Leaves the host IP and guest IP fields empty. For example, "http", guest 80/tcp and host
        // 10080 give "http,tcp,,10080,,80".
        return portName + "," + (port.getProtocol().isTcp() ? "tcp" : "udp") + ",," + localPort.getNumber() + ",," + port.getNumber();
    }

    @Override
    public boolean supportsDevVM() {
        return true;
    }

    @Override
    public DevVM getDevVM(Component devHddComponent, AppCoordinates appCoordinates, DbType dbType) {
        return new VirtualBoxDevVM(this, devHddComponent, appCoordinates, dbType);
    }

    IpAddress getVmIpUsingGuestProperty(String vmName) {
        // Reads the guest property that VirtualBox guest additions publish for the first NIC's
        // IPv4 address.
        String output = executeVBoxManageCommand("guestproperty", "get", vmName, "/VirtualBox/GuestInfo/Net/0/V4/IP");

        if (!output.startsWith("Value: ")) {
            throw new FentatraException("Unable to determine Dev VM IP address: " + output + "\n" +
                    "=> check VirtualBox and ensure the " + vmName + " VM came up correctly");
        }
        return IpAddress.of(output.substring("Value: ".length()).trim());
    }

    private List<String> getModifyVmDescriptionParams(String description) {
        return Arrays.asList("--description", description);
    }

    void destroyVM(String vmName) {
        // These outputs count as success, so unregistervm on a half-deleted or already removed VM
        // does not throw.
        Map<String, Integer> notFailedOutputs = new HashMap<String, Integer>();
        notFailedOutputs.put("VERR_PATH_NOT_FOUND", 1);
        notFailedOutputs.put("Machine delete failed", 1);
        notFailedOutputs.put("Could not find a registered machine named", 1);

        // Repeats, with one second between attempts and no upper bound, until list vms no longer
        // names the VM.
        while (vmExists(vmName)) {
            ShellUtils.execCommandWithRetries(3, RETRY_OUTPUTS, notFailedOutputs, vboxManagePath, "unregistervm", vmName, "--delete");
            ThreadUtils.sleep(1000L);
        }
        deleteVmDir(vmName);
    }

    @Override
    protected boolean vmExists(String vmName) {
        // Matches the exact name against all registered VMs, running or not.
        return extractInstanceIds(executeVBoxManageCommand("list", "vms")).contains(vmName);
    }

    /**
     * Best effort: failures are logged and swallowed so teardown can continue. A missing file
     * means nothing is done.
     */
    void closeAndDeleteHdd(String vmName, String storageCtlName, File diskFile, int port) {
        try {
            if (diskFile.exists()) {
                detachHdd(vmName, storageCtlName, port);
                deleteHdd(diskFile);
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to delete disk for " + vmName);
            LOGGER.debug("VirtualBox Error: " + e.getMessage());
        }
    }

    void closeAndDeleteDvd(String vmName, String storageCtlName, File dvdFile) {
        try {
            if (dvdFile.exists()) {
                // The environment DVD is always attached on port 2, as in startAndTagInstance.
                detachDvd(vmName, storageCtlName, 2);
                deleteDvd(dvdFile);
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to delete envvars disc for " + vmName);
            LOGGER.debug("VirtualBox Error: " + e.getMessage());
        }
    }

    private void deleteHdd(File diskFile) {
        executeVBoxManageCommand("closemedium", "disk", diskFile.getAbsolutePath(), "--delete");
    }

    private void deleteDvd(File dvdFile) {
        executeVBoxManageCommand("closemedium", "dvd", dvdFile.getAbsolutePath(), "--delete");
    }

    void killVM(String vmName) {
        // The ACPI power button lets the guest shut down on its own. If it is still up after about
        // 15 s, a hard poweroff follows.
        executeVBoxManageCommand("controlvm", vmName, "acpipowerbutton");

        if (waitForPoweroff(vmName)) {
            return;
        }
        LOGGER.warn("Timeout waiting for " + vmName + " to terminate. Current state: " + getState(getVmInfo(vmName)) + " => retrying with direct poweroff ...");

        // The shared map is copied so the extra entry does not leak into other commands. The entry
        // tolerates a VM that stopped in the meantime.
        Map<String, Integer> notFailed = new HashMap<String, Integer>(NOT_FAILED_OUTPUTS);
        notFailed.put("not currently running", 1);

        executeVBoxManageCommand(notFailed, "controlvm", vmName, "poweroff");

        if (waitForPoweroff(vmName)) {
            return;
        }
        // Reached after both waits have expired, roughly 30 s in all.
        throw new FentatraException("Timeout waiting for " + vmName + " to power off. Current state: " + getState(getVmInfo(vmName)));
    }

    private boolean waitForPoweroff(String vmName) {
        // Polls VMState once a second and gives up once more than 15 s have passed. For example, a
        // VM still running at 15.5 s makes it return false.
        long start = System.currentTimeMillis();
        while (!"poweroff".equals(getState(getVmInfo(vmName)))) {
            if (System.currentTimeMillis() - 15000L > start) {
                return false;
            }
            ThreadUtils.sleep(1000L);
        }
        return true;
    }

    static String getState(String vmInfo) {
        // Extracts the lowercase word in VMState="..." from showvminfo --machinereadable, e.g.
        // VMState="poweroff" gives poweroff. A missing state throws a bug exception.
        Matcher matcher = Pattern.compile(".*VMState=\"([a-z]+)\".*").matcher(vmInfo);
        if (!matcher.find()) {
            throw new FentatraBugException("Unable to parse VirtualBox VM info: " + vmInfo);
        }
        return matcher.group(1);
    }

    private String getVmInfo(String vmName) {
        return executeVBoxManageCommand("showvminfo", vmName, "--machinereadable");
    }

    void createStorageController(String instanceId, int portCount) {
        String storageCtlName = computeStorageCtlName(instanceId);
        // Adds a bootable SATA controller with host I/O cache, named from the VM so attachHdd and
        // the detach methods can find it.
        executeVBoxManageCommand("storagectl", instanceId, "--name", storageCtlName, "--add", "sata", "--controller", "IntelAHCI", "--portcount", "" + portCount, "--hostiocache", "on", "--bootable", "on");
    }
}
