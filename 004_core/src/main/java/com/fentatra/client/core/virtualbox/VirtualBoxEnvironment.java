/*
 * Runs development instances as headless VirtualBox VMs by driving the VBoxManage-style
 * command-line tool at vboxPath through run(), which retries each call up to three times. launch()
 * builds a VM in order: it creates and configures the VM, attaches shared folders, a serial log,
 * disks and an environment DVD, stores JSON-like metadata as extra data, boots it, then forwards
 * host ports. readInstance() later rebuilds instances from that extra data. With natNetwork set,
 * every VM joins one shared NAT network and reports its IP through a file in ipDir. Without it,
 * each VM uses plain NAT and is reached through localhost port forwards.
 */
package com.fentatra.client.core.virtualbox;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.env.EnvironmentScript;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;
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
import com.fentatra.client.core.runtime.aws.ShellContext;
import com.fentatra.client.core.runtime.aws.CloudWatchLogs;
import com.fentatra.client.core.runtime.dev.AppInstance;
import com.fentatra.client.core.runtime.dev.AppRunConfig;
import com.fentatra.client.core.runtime.dev.DbPortForward;
import com.fentatra.client.core.runtime.dev.DevInstance;
import com.fentatra.client.core.runtime.dev.InstanceMetadata;
import com.fentatra.client.core.runtime.dev.local.EnvironmentBase;
import com.fentatra.client.core.runtime.dev.local.SerialLogs;
import com.fentatra.generator.image.GeneratorImage;
import com.fentatra.generator.image.GeneratedImageInfo;
import com.fentatra.generator.request.ImageRequest;
import com.fentatra.generator.context.GeneratorContext;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.LogsFilters;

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

abstract class VirtualBoxEnvironment extends EnvironmentBase {
	static final Logger LOG = LoggerFactory.getLogger(VirtualBoxEnvironment.class);

	/**
	 * Output fragments handed, together with a retry map, to ShellUtils.execCommandWithRetries by
	 * run(), deleteVm() and powerOff().
	 */
	private static final List<String> ERROR_PATTERNS = Arrays.asList(
		"CO_E_SERVER_EXEC_FAILURE (0x80080005)",
		"E_ACCESSDENIED (0x80070005)",
		"E_FAIL (0x80004005)",
		"E_INVALIDARG (0x80070057)",
		"NS_ERROR_ABORT (0x80004004)",
		"NS_ERROR_FAILURE (0x80004005)",
		"NS_ERROR_FACTORY_NOT_REGISTERED (0x80040154)",
		"NS_BASE_STREAM_WOULD_BLOCK (0x80470007)",
		"REGDB_E_CLASSNOTREG (0x80040154)",
		"RPC_E_DISCONNECTED (0x80010108)",
		"RPC_S_CALL_CANCELLED 0x8007071A",
		"RPC_S_CALL_FAILED 0x800706BE",
		"RPC_S_SERVER_UNAVAILABLE 0x800706BA",
		"RPC_S_UNKNOWN_IF 0x800706B5",
		"VBOX_E_OBJECT_NOT_FOUND (0x80bb0001)",
		"VBOX_E_VM_ERROR (0x80bb0003)",
		"VBOX_E_FILE_ERROR (0x80bb0004)",
		"VBOX_E_INVALID_OBJECT_STATE (0x80bb0007)",
		"VERR_VD_IMAGE_READ_ONLY"
	);

	/**
	 * Default retry map for run(): output fragments paired with numbers that are passed unchanged
	 * to ShellUtils; deleteVm() and powerOff() use their own maps instead.
	 */
	private static final Map<String, Integer> RETRY_ERRORS = new HashMap<String, Integer>();
	static {
		RETRY_ERRORS.put("has been successfully started.",  1);
		RETRY_ERRORS.put("NATNetwork server already exists",  2);
		RETRY_ERRORS.put("RemovePortForwardRule",  2);
	}

	private final String vboxPath;
	private final LogsLayout logsLayout;
	/**
	 * Host folder baseDir/IPs, shared into every VM as "fentatra-IPs" so the guest can write its
	 * address to <vm>.ip for startVm() to read.
	 */
	private final File ipDir;
	/**
	 * Chooses between the shared NAT network with natnetwork rules and plain per-VM NAT with
	 * natpf1 rules; launch(), createVm(), startVm() and readInstance() all branch on it.
	 */
	final boolean natNetwork;

	VirtualBoxEnvironment(File dir, String vboxPath, GeneratorContext generatorContext, ShellContext shellContext, LogsLayout logsLayout, boolean retain, boolean natNetwork) {
		super("VirtualBox", dir, generatorContext, shellContext, retain);
		this.vboxPath = vboxPath;
		this.logsLayout = logsLayout;
		this.ipDir = new File(this.baseDir, "IPs");
		// Created up front because createVm() shares this folder into each VM and startVm() polls
		// files inside it.
		ShellUtils.mkdir(ipDir);
		this.natNetwork = natNetwork;
	}

	@Override
	protected final InstanceId generateInstanceId() {
		// The "vb" prefix plus a locally unique part becomes both the instance id and the
		// VirtualBox VM name.
		return new InstanceId(IdUtils.generateLocallyUniqueId("vb"));
	}

	/**
	 * Subclass arguments are inserted right after "modifyvm <vm>", ahead of the fixed settings in
	 * createVm().
	 */
	protected abstract List<String> extraModifyVmArgs(String coordinates);

	/**
	 * Collects the host ports already claimed by NAT network rules, so launch() can pass them to
	 * Port.findFreePort as taken.
	 */
	final Set<Port> usedNatPorts() {
		String natnets = listNatNetworks();
		Set<Port> usedNatPorts = new HashSet<Port>();
		for (String line : StringUtils.tokenizeToStringArray(natnets, "\n")) {
			// Ruleex:tcp:[]:1234:[192.168.15.4]:22
			if (line.matches(".*:[tcudp]{3}:.*:.*:.*:.*")) {
				String[] parts = StringUtils.tokenizeToStringArray(line, ":");
				usedNatPorts.add(Port.of(parts[3] + "/" + parts[1]));
			}
		}
		return usedNatPorts;
	}

	/**
	 * The rule name is "<vm id>_<port name>". removeObsoletePortForwards() relies on this prefix
	 * before "_" to find rules whose VM is gone.
	 */
	final void addNatNetworkPortForward(String uuid, String portName, IpAddress vmIp, Port guestPort, Port hostPort) {
		// Forward host port hostPort to guest port guestPort
		run("natnetwork", "modify", "--netname", "FentatraNetwork", "--port-forward-4",
			uuid + "_" + portName + ":" + guestPort.getProtocol() + ":[]:" + hostPort.getNumber() + ":[" + vmIp + "]:" + guestPort.getNumber());
	}

	/**
	 * Deletes every NAT network rule whose name has an "_" and whose prefix before it is not a
	 * running VM's name. Rules without "_" are left alone.
	 */
	final void removeObsoletePortForwards() {
		List<String> runningVms = listRunningVms();
		String natnets = listNatNetworks();
		List<String> forwards = new ArrayList<String>();
		for (String line : StringUtils.tokenizeToStringArray(natnets, "\n")) {
			// Ruleex:tcp:[]:1234:[192.168.15.4]:22
			if (line.matches(".*:[tcudp]{3}:.*:.*:.*:.*")) {
				// Keeps only the rule name, the text before the first colon.
				forwards.add(line.substring(0,  line.indexOf(":")));
			}
		}
		for (String forward : forwards) {
			if (forward.contains("_") && !runningVms.contains(forward.substring(0, forward.indexOf("_")))) {
				LOG.debug("Discarding obsolete port forwarding rule " + forward +" ...");
                run("natnetwork", "modify", "--netname", "FentatraNetwork", "--port-forward-4", "delete", forward);
			}
		}
	}

	private String listNatNetworks() {
		return run("list", "natnets");
	}

	/**
	 * Returns the host port of the first rule matching the guest protocol, VM IP and guest port,
	 * or null when none matches.
	 */
	final Port findNatForwardedPort(IpAddress vmIp, Port guestPort) {
		String natnets = listNatNetworks();

		for (String line : StringUtils.tokenizeToStringArray(natnets, "\n")) {
			// Rule:tcp:[]:15161:[192.168.15.4]:80
			if (line.matches(".*:" + Pattern.quote(guestPort.getProtocol().toString()) + ":.*:.*:" + Pattern.quote("[" + vmIp + "]") + ":" + Pattern.quote("" + guestPort.getNumber()))) {
				String[] parts = StringUtils.tokenizeToStringArray(line, ":");
				return Port.of(parts[3] + "/" + (guestPort.getProtocol().isTcp() ? "tcp" : "udp"));
			}
		}
		return null;
	}

	/**
	 * The shared folder is writable unless readonly is set. The IP folder is writable; the app
	 * config folder is read-only.
	 */
	private void addSharedFolder(String vm, String name, File path, boolean readonly) {
		List<String> command = new ArrayList<String>(Arrays.asList("sharedfolder", "add", vm, "--name", name, "--hostpath", path.getAbsolutePath()));

		if (readonly) {
			command.add("--readonly");
		}
		run(command);
	}

	final void attachDisk(String vm, String controller, File disk, int port) {
		// The medium is always attached as device 0 on the given controller port. launch() uses
		// port 0 for the main disk and port 1 for the tmp disk.
		run("storageattach", vm, "--storagectl", controller, "--type", "hdd", "--medium", disk.getAbsolutePath(), "--port", port + "", "--device", "0");
	}

	final void deleteVmDir(String vm) {
		// Delete generated resources
		File vmDir = new File(baseDir, vm);
		if (vmDir.exists()) {
			ShellUtils.deleteDir(vmDir);
		}
	}

	final void createVm(String vm, String coordinates, int cpus, int memory, boolean virtioNic) {
		// Ensure we're not running on a VirtualBox VM
		if ("10.0.2.15".equals(ServerUtils.getHostIpAddress().toString())) {
			throw new FentatraException("Unable to run VirtualBox inside a VirtualBox VM due to VirtualBox limitations (https://www.virtualbox.org/ticket/4032) => run Fentatra on your host OS instead.");
		}

		// Create local NAT network "FentatraNetwork"
		if (natNetwork) {
			if (listNatNetworks().contains("FentatraNetwork")) {
				run("natnetwork", "modify", "--netname", "FentatraNetwork", "--enable", "--dhcp", "on", "--ipv6", "off");
			} else {
				run("natnetwork", "add", "--netname", "FentatraNetwork", "--network", "192.168.15.0/24", "--enable", "--dhcp", "on", "--ipv6", "off");
			}
			if (run("list", "dhcpservers").contains("FentatraNetwork")) {
				run("dhcpserver", "modify", "--netname", "FentatraNetwork", "--enable", "--ip", "192.168.15.3", "-netmask", "255.255.255.0", "--lowerip", "192.168.15.4", "--upperip", "192.168.15.254");
			} else {
				run("dhcpserver", "add", "--netname", "FentatraNetwork", "--enable", "--ip", "192.168.15.3", "-netmask", "255.255.255.0", "--lowerip", "192.168.15.4", "--upperip", "192.168.15.254");
			}

			run("natnetwork", "start", "--netname", "FentatraNetwork");
		}

		// Create VM
		run("createvm", "--name", vm, "--register", "--basefolder", baseDir.getAbsolutePath());

		List<String> command = new ArrayList<String>();
		command.addAll(Arrays.asList("modifyvm", vm));
		command.addAll(extraModifyVmArgs(coordinates));
		command.addAll(Arrays.asList(
			"--ostype", "Linux26_64",
			"--cpus", cpus + "",
			"--memory", memory + "",
			"--vram", "20",
			"--rtcuseutc", "on",
			"--acpi", "on",
			"--ioapic", "on",
			"--audio", "none",
			"--vrde", "off",
			"--nic1", !natNetwork ? "nat" : "natnetwork",
			"--nictype1", virtioNic ? "virtio" : "82545EM",
			"--cableconnected1", "on",
			"--boot1", "disk",
			"--boot2", "none",
			"--boot3", "none",
			"--boot4", "none",
			"--hwvirtex", "on",
			"--nestedpaging", "on",
			"--vtxvpid", "on",
			"--largepages", "on",
			"--bioslogodisplaytime", "1"
		));

		if (natNetwork) {
			// Needed only in NAT network mode, naming which network nic1 joins.
			command.addAll(Arrays.asList("--nat-network1", "FentatraNetwork"));
		}

		run(command);

		// Create shared folder for returning guest IP to host
		File localIpFile = ipFile(vm);
		if (localIpFile.exists()) {
			// A stale IP file from an earlier VM with this name would make startVm() return an old
			// address at once.
			ShellUtils.deleteFile(localIpFile);
		}
		addSharedFolder(vm, "fentatra-IPs", ipDir, false);
	}

	private File ipFile(String vm) {
		return new File(ipDir, vm + ".ip");
	}

	/**
	 * Boots the VM headless and returns the address the host should use. That is the DHCP address
	 * read from the IP file when natNetwork and internal are both set, otherwise the fixed
	 * plain-NAT guest address.
	 */
	final IpAddress startVm(String vm, boolean internal) {
		// Start VM
		try {
			run("startvm", vm, "--type", "headless");
		} catch (FentatraException e) {
			// Outside debug mode the raw tool output goes to the debug log and the user gets a
			// message with setup hints; in debug mode the original exception propagates.
			if (!debug) {
				String msg = "Unable to start VirtualBox instance " + vm +
						"\n=> ensure VirtualBox is working correctly" +
						"\n=> ensure hardware virtualization (VT-x or AMD-V) is enabled on your machine and check by running \"" + vboxPath + " list hostinfo\"";
				if (ShellUtils.runningOnWindows()) {
					msg += "\n=> ensure Hyper-V is disabled";
				}
				LOG.debug(e.getMessage());
				throw new FentatraException(msg);
			}
			throw e;
		}

		// Retrieve IP
		if (natNetwork && internal) {
			// NAT Network => determine the Instance Internal IP and return it
			File localIpFile = ipFile(vm);
			String ip = IOUtils.copyToString(localIpFile);
			// Polls every 500 ms, with no upper limit, until the guest has written a non-empty IP
			// into the shared folder.
			while (!localIpFile.isFile() || !localIpFile.canRead() || !StringUtils.hasLength(ip)) {
				ThreadUtils.sleep(500);
				ip = IOUtils.copyToString(localIpFile);
			}
			return IpAddress.of(ip);
		} else {
			// Return the Machine Internal IP
			return IpAddress.of("10.0.2.15");
		}
	}

	/**
	 * launch() calls this with portCount 3 before attaching anything to the controller named by
	 * storageControllerName().
	 */
	protected abstract void createStorageController(String vm,  int portCount);

	@Override
	public List<DevInstance> listInstances() {
		List<DevInstance> instances = new ArrayList<DevInstance>();
		List<String> runningVms = listRunningVms();
		for (String vm : runningVms) {
			if (InstanceId.isValid(vm)) {
				DevInstance instance = readInstance(new InstanceId(vm));
				if (instance != null) {
					instances.add(instance);
				}
			}
		}
		Collections.sort(instances);
		return instances;
	}

	@Override
	public List<DevInstance> getInstances(Collection<InstanceId> ids) {
		List<DevInstance> instances = new ArrayList<DevInstance>();
		List<String> runningVms = listRunningVms();
		for (InstanceId id : ids) {
			if (!runningVms.contains(id.getId())) {
				throw new FentatraException("No Instance with id '" + id + "' found in the dev environment => ensure the instance id and the environment are correct");
			} else {
				DevInstance instance = readInstance(id);
				if (instance == null) {
					throw new FentatraException("Instance with id '" + id + "' is not a fentatra Instance!");
				} else {
					instances.add(instance);
				}
			}
		}
		return instances;
	}

	/**
	 * Returns null for VMs without "fentatra" extra data, so listInstances skips them and
	 * getInstances reports them as foreign. "Value: " is 7 characters, hence substring(7).
	 */
	private DevInstance readInstance(InstanceId id) {
		// Load metadata
		String extraData = run("getextradata", id.getId(), "fentatra");
		if (!extraData.startsWith("Value: ")) {
			return null;
		}
		String metadata = extraData.substring(7);

		// Parse metadata
		InstanceMetadata instanceMetadata = parseMetadata(metadata);
		if (instanceMetadata == null) {
			LOG.warn("Unable to decode metadata for " + id);
			return null;
		}
		// Metadata that decodes but lacks an image owner cannot yield image coordinates, so the VM
		// is skipped with a warning.
		if (instanceMetadata.image.owner == null) {
			LOG.warn("Invalid metadata for " + id);
			LOG.trace("Metadata: " + metadata);
			return null;
		}

		// Determine Image
		GeneratorImage image = generatorContext.findImage(new ImageCoordinates(instanceMetadata.image.owner, instanceMetadata.image.name, instanceMetadata.image.version));
		if (image == null) {
			// When the image is not known locally, the image info embedded in the metadata stands
			// in, so instances remain listable.
			image = new GeneratedImageInfo(instanceMetadata.image);
		}

		// Create AppInstance
		File dir = instanceDir(id);
		// Serial logs are reopened from the instance directory only if launch() recorded that
		// serial logging was on.
		Logs outputLogs = instanceMetadata.serialLogs ? SerialLogs.create(dir, id) : NoLogs.INSTANCE;

		Map<PortName, Port> ports = new HashMap<PortName, Port>();
		for (String portName : instanceMetadata.ports.keySet()) {
			// Metadata stores ports as name to number; each becomes an unrestricted TCP port here,
			// whatever its original protocol was.
			ports.put(PortName.of(portName), Port.getUnrestrictedTcpPort(instanceMetadata.ports.get(portName)));
		}

		Logs auditLogs;
		if (LogsType.CLOUDWATCH_LOGS == image.getLogsType()) {
			// Filters by app and instance id; launch() additionally filters by image coordinates.
			LogsFilters logsFilters = new LogsFilters(generatorContext.account);
			logsFilters.addAppFilter(image.getCoordinates().getAppCoordinates());
			logsFilters.addInstanceFilter(id);
			auditLogs = new CloudWatchLogs(generatorContext.account, shellContext, EnvName.DEV, logsFilters, logsLayout);
		} else {
			auditLogs = NoLogs.INSTANCE;
		}
		return new VirtualBoxInstance(this, !natNetwork, image, id, instanceMetadata.cpus, instanceMetadata.memory,
			DateUtils.toUtcDateTime(instanceMetadata.startedAt), outputLogs, auditLogs, dir, ports,
			instanceMetadata.image.payload.path
		);
	}

	/**
	 * Extracts the text between the first and last double quote on each output line, e.g. the VM
	 * name in a line like "name" {uuid}. Null or empty output gives an empty list.
	 */
	private static List<String> parseVmList(String vmListOutput) {
		List<String> vms = new ArrayList<String>();
		if (StringUtils.hasLength(vmListOutput)) {
			Pattern p = Pattern.compile("\"(.+)\"");
			Matcher m = p.matcher(vmListOutput);
			while (m.find()) {
				vms.add(m.group(1));
			}
		}
		return vms;
	}

	private String run(List<String> command) {
		return run(command.toArray(new String[command.size()]));
	}

	final String run(String... command) {
		// Every VirtualBox call in this class goes through here with three attempts and the shared
		// error and retry lists; deleteVm() and powerOff() call ShellUtils directly to use other
		// retry maps.
		return ShellUtils.execCommandWithRetries(3, ERROR_PATTERNS, RETRY_ERRORS, vboxPath, command);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Two environments are equal only when they are of the same concrete class and use the
		// same tool path; directory and contexts are ignored.
		if (o == null || getClass() != o.getClass()) return false;

		VirtualBoxEnvironment that = (VirtualBoxEnvironment) o;

		return vboxPath.equals(that.vboxPath);

	}

	@Override
	public int hashCode() {
		return vboxPath.hashCode();
	}

	final List<String> listRunningVms() {
		return parseVmList(run("list", "runningvms"));
	}

	final VmInfo vmInfo(String vm) {
		return new VmInfo(run("showvminfo", vm, "--machinereadable"));
	}

	final File diskFile(String vm) {
		File vmDir = new File(this.baseDir, vm);
		// The main disk of a VM lives in baseDir/<vm>, the directory deleteVmDir() removes.
		return new File(vmDir, "disk.vmdk");
	}

	static String storageControllerName(String vm) {
		// launch() builds the controller with this name and attaches its disks and DVD through it,
		// so both sides must use this helper.
		return vm + "-StorageCtl";
	}

	final String controlNatPortForward(String vm, String portName, Port guestPort, Port hostPort) {
		return run("controlvm", vm, "natpf1",
			portName + "," + (guestPort.getProtocol().isTcp() ? "tcp" : "udp") + ",," + hostPort.getNumber() + ",," + guestPort.getNumber()
		);
	}

	final void deleteVm(String instanceId) {
		// Output fragments for this method only, replacing the default retry map during deletion.
		Map<String, Integer> retryErrors = new HashMap<String, Integer>();
		retryErrors.put("VERR_PATH_NOT_FOUND", 1);
		retryErrors.put("Machine delete failed", 1);
		retryErrors.put("Could not find a registered machine named", 1);

		// Repeats unregister-and-delete, pausing one second, until the VM no longer appears in
		// "list vms". The directory is removed afterwards because files can remain.
		while (vmExists(instanceId)) {
			ShellUtils.execCommandWithRetries(3, ERROR_PATTERNS, retryErrors, vboxPath, "unregistervm", instanceId, "--delete");
			ThreadUtils.sleep(1000);
		}
		deleteVmDir(instanceId);
	}

	final boolean vmExists(String vm) {
		return parseVmList(run("list", "vms")).contains(vm);
	}

	final void detachAndDeleteDisk(String vm, String controller, File disk, int port) {
		try {
			// A missing disk file means nothing to detach. Any failure is logged and swallowed so
			// cleanup can go on.
			if (disk.exists()) {
				// Setting the medium to "none" frees the controller port before closemedium
				// deletes the file.
				run("storageattach", vm, "--storagectl", controller, "--type", "hdd", "--medium", "none", "--port", port + "", "--device", "0");
				run("closemedium", "disk", disk.getAbsolutePath(), "--delete");
			}
		} catch (Exception e) {
			LOG.warn("Unable to delete disk for " + vm);
			LOG.debug("VirtualBox Error: " + e.getMessage());
		}
	}

	/**
	 * Tries a graceful ACPI shutdown first, waits up to about 15 seconds, then forces a poweroff
	 * and waits again before failing.
	 */
	final void powerOff(String vm) {
		// Power off VM
		run("controlvm", vm, "acpipowerbutton");
		if (waitForPoweroff(vm)) {
			return;
		}

		// Retry with poweroff if acpipowerbutton didn't succeed in
		LOG.warn("Timeout waiting for " + vm + " to terminate. Current state: " + parseVmState(showVmInfo(vm)) + " => retrying with direct poweroff ...");

		// Add silent failure handling for currently powered-off VMs
		Map<String, Integer> newRetryErrors = new HashMap<String, Integer>(RETRY_ERRORS);
		newRetryErrors.put("not currently running", 1);

		ShellUtils.execCommandWithRetries(3, ERROR_PATTERNS, newRetryErrors, vboxPath, "controlvm", vm, "poweroff");
		if (waitForPoweroff(vm)) {
			return;
		}

		throw new FentatraException("Timeout waiting for " + vm + " to power off. Current state: " + parseVmState(showVmInfo(vm)));
	}

	/**
	 * Checks the state once per second. It returns false once more than 15000 ms have passed since
	 * the first check, true as soon as the state is "poweroff".
	 */
	private boolean waitForPoweroff(String vm) {
		long start = System.currentTimeMillis();
		while (!"poweroff".equals(parseVmState(showVmInfo(vm)))) {
			if (System.currentTimeMillis() - 15000 > start) {
				return false;
			}
			ThreadUtils.sleep(1000);
		}
		return true;
	}

	private static String parseVmState(String vminfo) {
		// Reads the lowercase state word from machine-readable output, e.g. VMState="running"
		// gives "running". A missing line is treated as a bug.
		final Pattern VMSTATE = Pattern.compile(".*VMState=\"([a-z]+)\".*");

		Matcher matcher = VMSTATE.matcher(vminfo);
		if (!matcher.find()) {
			throw new FentatraBugException("Unable to parse VirtualBox VM info: " + vminfo);
		}
		return matcher.group(1);
	}

	private String showVmInfo(String vm) {
		return run("showvminfo", vm, "--machinereadable");
	}

	@Override
	public DbPortForward createDbPortForward(ImageRequest imageRequest, AppCoordinates owner, DbType databaseType) {
		return new VirtualBoxDeployment(this, imageRequest, owner, databaseType);
	}

	final IpAddress guestIp(String vm) {
		String output = run("guestproperty", "get", vm, "/VirtualBox/GuestInfo/Net/0/V4/IP");
		if (!output.startsWith("Value: ")) {
			throw new FentatraException("Unable to determine Dev VM IP address: " + output + "\n=> check VirtualBox and ensure the " + vm + " VM came up correctly");
		}
		// The output has the form "Value: <ip>"; the 7-character prefix is cut and whitespace
		// trimmed.
		return IpAddress.of(output.substring(7).trim());
	}

	@Override
	protected final AppInstance launch(final InstanceId instanceId, File parallelizationDiskFile, final GeneratorImage generatorImage,
								   final AppRunConfig args, Map<EnvVarName, EnvVarValue> runningMachineEnvVars,
								   Map<PortName, Port> redirectedGuestPorts, LogsFilters filters) {

		// Protect users against falling back on old Images that were not generated with VirtualBox NAT Network support
		if (natNetwork && generatorImage.getGeneratorVersion().compareTo(new Version("1")) > 0 && generatorImage.getGeneratorVersion().compareTo(new Version("1.21")) < 0) {
			throw new FentatraException("Unable to run " + generatorImage.getCoordinates() + " as it was generated with an older version of Fentatra that did not support VirtualBox NAT Networks" +
			"\n=> regenerate the image with this version of Fentatra" +
			"\n=> or set virtualbox.natnetwork to false");
		}

		// Create Dev VM
		final String coordinatesString = generatorImage.getCoordinates().toString();
		// The virtio NIC is chosen only for images whose Linux component is older than 4.0; newer
		// ones get the emulated 82545EM card.
		final boolean virtioNic = ((Version) generatorImage.getComponentVersions().get(ComponentId.LINUX)).compareTo(new Version("4.0")) < 0;
		createVm(instanceId.getId(), coordinatesString, args.cpus.getValue(), args.memory.getValue(), virtioNic);

		// Attach AppConfig shared folder
		if (generatorImage.hasAppConfig()) {
			addSharedFolder(instanceId.getId(), "fentatra", generatorImage.getAppConfig().getDir(), true);
		}

		// Attach serial console if needed
		Logs serialLogs = NoLogs.INSTANCE;
		if (args.serialLogs) {
			// The serial log file goes in args.logsDir when set, otherwise in the location given
			// by parallelizationDiskFile.
			File tmpDisk = args.logsDir == null ? parallelizationDiskFile : new File(args.logsDir);
			SerialLogs serialOutput = SerialLogs.create(tmpDisk, instanceId);
			// Routes the first serial port to a file on the host so boot output can be read as
			// logs.
			run("modifyvm", instanceId.getId(), "--uart1", "0x3F8", "4", "--uartmode1", "file", serialOutput.getFilePath());
			serialLogs = serialOutput;
		}

		// Retrieve deterministic port forwarding
		Map<PortName, Port> suggestedGuestPorts = args.ports;
		// Sorted maps keep the port order stable in the metadata and in the returned instance.
		Map<PortName, Port> guestPorts = new TreeMap<PortName, Port>();
		SortedMap<String, Integer> ports = new TreeMap<String, Integer>();

		Set<Port> natForwards = new HashSet<Port>();
		if (natNetwork) {
			// In NAT network mode, host ports used by other VMs' rules are treated as taken.
			natForwards = usedNatPorts();
		}

		for (PortName portName : redirectedGuestPorts.keySet()) {
			Port guestPort = redirectedGuestPorts.get(portName);
			Port hostPort;
			if (suggestedGuestPorts.keySet().contains(portName)) {
				// Honor deterministic port selection
				hostPort = suggestedGuestPorts.get(portName);
			} else if (!ShellUtils.runningOnWindows() && !ShellUtils.isRoot() && guestPort.getNumber() < 1024) {
				// Use specific host port range for unprivileged user on Unix since 80 => 10080 for instance
				hostPort = Port.of((guestPort.getNumber() + 10000) + "/" + guestPort.getProtocol());
			} else {
				// No deterministic port selection requested
				hostPort = guestPort;
			}
			// Searches for a free port from the preferred number on, skipping natForwards. Adding
			// the result back stops two ports of this launch from getting the same host port.
			hostPort = Port.findFreePort(hostPort.getNumber(), guestPort.getProtocol(), natForwards);
			guestPorts.put(portName, hostPort);
			natForwards.add(hostPort);
			ports.put(portName.getName(), hostPort.getNumber());
		}
		if (guestPorts.containsKey(PortName.HTTP) && guestPorts.containsKey(PortName.HTTPS)) {
			// When both HTTP and HTTPS are forwarded, the guest is told the host-side HTTPS port
			// so its redirects point at the reachable port.
			runningMachineEnvVars.put(EnvVarName.FENTATRA_PORTS_HTTPS__REDIRECT, EnvVarValue.asIs(guestPorts.get(PortName.HTTPS).getNumber() + ""));
		}

		// Attach main disk
		String controller = storageControllerName(instanceId.getId());
		// Three controller ports: 0 for the main disk, 1 for the optional tmp disk and 2 for the
		// environment DVD.
		createStorageController(instanceId.getId(), 3);
		attachDisk(instanceId.getId(), controller, mainDiskFile(parallelizationDiskFile, generatorImage), 0);

		// Attach parallelization disk if needed
		TmpGB parallelizationDiskSize = args.tmp == null ? generatorImage.getTmp() : args.tmp;
		if (parallelizationDiskSize.getValue() > 0) {
			File disk = tmpDiskFile(parallelizationDiskFile);
			// Converts GB to MB for createhd, e.g. 2 GB << 10 gives 2048.
			int size = parallelizationDiskSize.getValue() << 10;

			// Create disk
			run("createhd", "--filename", disk.getAbsolutePath(), "--size", size + "");

			// Attach disk
			attachDisk(instanceId.getId(), controller, disk, 1);
		}

		// Attach app run file
		File envZip = environmentFile(parallelizationDiskFile, new EnvironmentScript(runningMachineEnvVars));
		// The environment script for this run is built into a file and attached as a DVD on port
		// 2.
		run("storageattach", instanceId.getId(), "--storagectl", controller, "--type", "dvddrive", "--medium", envZip.getAbsolutePath(), "--port", "2", "--device", "0");

		// Create metadata
		Date now = new Date();
		InstanceMetadata instanceMetadata = new InstanceMetadata();
		instanceMetadata.image = generatorImage.getImageInfo();
		instanceMetadata.cpus = args.cpus.getValue();
		instanceMetadata.memory = args.memory.getValue();
		instanceMetadata.serialLogs = args.serialLogs;
		instanceMetadata.startedAt = DateUtils.toUtcDateTimeString(now);
		instanceMetadata.ports = ports;
		// Written before boot so readInstance() can rebuild this instance from the "fentatra"
		// extra data later, e.g. after a restart of this program.
		run("setextradata", instanceId.getId(), "fentatra", encodeMetadata(instanceMetadata));

		// Start VM and determine IP
		IpAddress vmIp = startVm(instanceId.getId(), true); // Boot VirtualBox VM
		if (natNetwork) {
			// Runs after this VM is up, so its own name is among the running VMs and only rules of
			// vanished VMs are removed.
			removeObsoletePortForwards(); // Clean up obsolete NAT network port forwards
		}

		// Forward remote ports to Dev VM
		for (PortName portName : redirectedGuestPorts.keySet()) {
			Port guestPort = redirectedGuestPorts.get(portName);
			Port hostPort = guestPorts.get(portName);
			LOG.info("Forwarding " + portName + " port localhost:" + hostPort + " -> " + instanceId + ":" + guestPort.getNumber());
			if (natNetwork) {
				// Forward host to Dev VM
				addNatNetworkPortForward(instanceId.getId(), portName.getName(), vmIp, guestPort, hostPort);
			} else {
				// Forward host to Dev VM via localhost
				controlNatPortForward(instanceId.getId(), portName.getName(), guestPort, hostPort);
			}
		}

		// Create AppInstance
		Logs auditLogs;
		if (LogsType.CLOUDWATCH_LOGS == generatorImage.getLogsType()) {
			// Mutates the caller's filters map by adding app, image and instance keys before
			// building the CloudWatch logs reader.
			filters.getFilters().put(LogsFieldName.APP, generatorImage.getCoordinates().getAppCoordinates());
			filters.getFilters().put(LogsFieldName.IMAGE, generatorImage.getCoordinates());
			filters.getFilters().put(LogsFieldName.INSTANCE, instanceId);
			auditLogs = new CloudWatchLogs(generatorContext.account, shellContext, EnvName.DEV, filters, logsLayout);
		} else {
			auditLogs = NoLogs.INSTANCE;
		}
		// In NAT network mode the VM IP from startVm() is used only for the forwarding rules and
		// is not passed to the instance; the first flag records whether plain NAT is in use.
		return new VirtualBoxInstance(this, !natNetwork, generatorImage, instanceId, instanceMetadata.cpus, instanceMetadata.memory,
			now, serialLogs, auditLogs, parallelizationDiskFile, guestPorts, instanceMetadata.image.payload.path
		);
	}
}
