package com.fentatra.client.core.internal.platform.local.virtualbox;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.client.core.internal.platform.DevVM;
import com.fentatra.client.core.internal.platform.Platform;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.RamMB;
import com.fentatra.generator.inventory.Component;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fentatra Dev VM implementation for local VirtualBox.
 */
public class VirtualBoxDevVM implements DevVM {
    /**
     * The logger to use.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualBoxDevVM.class);

    /**
     * The underlying platform.
     */
    private final VirtualBoxPlatform platform;

    /**
     * The dev VM disk image to use.
     */
    private final Component devHddComponent;

    /**
     * The Fentatra application coordinates.
     */
    private final AppCoordinates appCoordinates;

    /**
     * The default database to start.
     */
    private final DbType dbType;

    /**
     * The name of this VirtualBox VM.
     */
    private final String vmName;

    /**
     * The IP address of this dev VM.
     */
    private IpAddress ip;

    /**
     * The services this dev VM provides.
     */
    private Map<DbType, Port> services = new HashMap<>();

    /**
     * Creates a new Fentatra dev VM using VirtualBox.
     *
     * @param platform        The underlying platform.
     * @param devHddComponent The dev VM disk image to use.
     * @param appCoordinates  The Fentatra application coordinates.
     * @param dbType          The default database to start.
     */
    VirtualBoxDevVM(VirtualBoxPlatform platform, Component devHddComponent, AppCoordinates appCoordinates, DbType dbType) {
        // With component id devhdd, version 1.0, owner owner1 and app app1, the VM is named
        // devhdd-1.0_owner1-app1. The same inputs always map back to the same VM.
        this.platform = platform;
        this.devHddComponent = devHddComponent;
        this.appCoordinates = appCoordinates;
        this.dbType = dbType;

        // Encode the dev HDD component and the app coordinates in the VM name so that we can find it again
        vmName = this.devHddComponent.getId() + "-" + this.devHddComponent.getVersion() + "_" +
                this.appCoordinates.getOwner() + "-" + this.appCoordinates.getName();
    }

    /**
     * @return The IP address that Fentatra instances use to connect to this dev VM.
     */
    @Override
    public IpAddress getInstanceAccessibleIpAddress() {
        // In NAT network mode this returns null until createOrStart has read the VM's IP.
        if (platform.isNatNetwork()) {
            // NAT network: instances can access the IP of the dev VM directly
            return ip;
        }

        // Legacy networking: instances reach the forwarded ports through 10.0.2.2
        return IpAddress.of("10.0.2.2");
    }

    /**
     * Returns null before createOrStart, or for a database type that was never started. Values are
     * local host ports.
     */
    @Override
    public Port getLocalPort(DbType dbType) {
        return services.get(dbType);
    }

    /**
     * @return The port that Fentatra instances use to connect to the specified service in this dev VM.
     */
    @Override
    public Port getInstancePort(DbType dbType) {
        if (platform.isNatNetwork()) {
            // NAT network: instances can access the service port of the dev VM directly
            return dbType.getPort();
        }

        // Legacy networking: instances go through the locally forwarded port
        return services.get(dbType);
    }

    /**
     * Creates and starts the Fentatra dev VM.
     */
    @Override
    public void createOrStart() {
        // An existing VM whose config and disk are readable is reused as is, keeping its data.
        // Only a partly removed one is rebuilt.
        if (platform.vmExists(vmName)) {
            VirtualBoxVmInfo vmInfo = platform.getVMInfo(vmName);
            if (!new File(vmInfo.getCfgFile()).canRead() || !new File(vmInfo.getDiskFile()).canRead()) {
                // Dev VM is in an invalid state (partially removed), cleanup first
                destroy();

                // Recreate cleanly
                create();
            }
        } else {
            create();
        }

        Port dbPort = null;

        // Read after any create, so the info describes the current VM.
        VirtualBoxVmInfo vmInfo = platform.getVMInfo(vmName);
        // Existing forwarding is only looked up for a VM that is already running. A freshly
        // started VM leaves dbPort null and always gets a new rule below.
        if (!isRunning()) {
            // Clear stale port forwarding rules before starting
            if (platform.isNatNetwork()) {
                platform.discardObsoleteNatNetworkPortForwardingRules();
            } else {
                // Legacy rules belong to the VM and survive a stop, so every one is removed before
                // booting.
                for (String service : vmInfo.forwardedServices()) {
                    platform.clearNatForwardedPort(vmName, service);
                }
            }

            LOGGER.info("Starting Fentatra Dev VM for " + appCoordinates + " ...");

            // Make sure the disk is writable (to support stop/start usage scenarios)
            if (!new File(vmInfo.getDiskFile()).setWritable(true)) {
                LOGGER.warn("Unable to make Dev VM HDD writable");
            }

            // Start with gui=false
            platform.startVM(vmName, false);

            // Wait until the VM reports its IP address
            ip = null;
            while (ip == null) {
                // There is no time limit. Exceptions count as not ready yet and are retried after
                // 500 ms.
                try {
                    ip = platform.getVmIpUsingGuestProperty(vmName);
                } catch (Exception e) {
                    ThreadUtils.sleep(500L);
                }
            }
        } else {
            ip = platform.getVmIpUsingGuestProperty(vmName);
            if (platform.isNatNetwork()) {
                // Check if the db port is already forwarded on the NAT network
                dbPort = platform.getNatNetworkForwardedPort(ip, dbType.getPort());
            } else {
                // For legacy NAT networking, check if the NAT is already there
                dbPort = vmInfo.getNatForwardedPort(dbType.getName());
            }
        }

        // Expose database if not already forwarded
        if (dbPort == null) {
            // Picks a local port and creates the rule. The result is stored under dbType,
            // replacing any earlier entry.
            dbPort = forwardDbPort(vmName, ip, dbType);
        }

        // Add DB service
        services.put(dbType, dbPort);
    }

    /**
     * Forwards the specified db port in the specified dev VM to localhost.
     *
     * @param vmName The name of the dev VM.
     * @param ip     The IP address of the dev VM.
     * @param dbType The database to connect to.
     * @return The local forwarded port that can be used to connect to the specified port of the dev VM.
     */
    private Port forwardDbPort(String vmName, IpAddress ip, DbType dbType) {
        // Local ports that must not be picked
        Collection<Port> assignedPorts;

        // Legacy mode passes no exclusions, so only the free-port search decides.
        if (platform.isNatNetwork()) {
            // Avoid host ports that are already in use locally
            assignedPorts = platform.getUnusableLocalPorts();
        } else {
            assignedPorts = new ArrayList<>();
        }

        // The search starts at the database's default port. When that port is free, the local port
        // has the same number as the guest port.
        Port localPort = Port.findFreePort(dbType.getPort().getNumber(), Protocol.TCP, assignedPorts);
        LOGGER.info("Exposing Dev VM " + dbType.getDescription() + " port on localhost:" + localPort.getNumber());

        if (platform.isNatNetwork()) {
            // Named after the vmName, so the rule is kept while the dev VM runs
            platform.forwardNatNetworkPort(vmName, dbType.getName(), ip, dbType.getPort(), localPort);
        } else {
            // Use legacy NAT networking
            platform.forwardNatPort(vmName, dbType.getName(), dbType.getPort(), localPort);
        }

        return localPort;
    }

    /**
     * Creates a Fentatra dev VM backed by a copy of the dev VM disk image.
     */
    private void create() {
        LOGGER.info("Creating Fentatra Dev VM for " + appCoordinates + " ...");

        // Create the VM
        String vmDescription = "Fentatra Dev VM (" + devHddComponent.getVersion() + ") for " + appCoordinates;
        // Runs before createVM, so files from an earlier, partly removed VM of the same name do
        // not remain.
        platform.deleteVmDir(vmName);
        platform.createVM(vmName, vmDescription, CpuCount.of(2), RamMB.of(1024), false);

        // Create storage controller
        String storageCtlName = platform.computeStorageCtlName(vmName);
        platform.createStorageController(vmName, 1);

        // Create the dev VM HDD
        File medium = platform.computeHddFile(vmName);
        // Copies the already unpacked image: the component file path with .xz removed, e.g.
        // devhdd.vdi.xz becomes devhdd.vdi.
        IOUtils.copy(new File(devHddComponent.getFile().getAbsolutePath().replace(".xz", "")), medium);
        // The copy carries the UUID of its source, and VirtualBox refuses to register a second
        // disk with the same UUID.
        platform.updateHddUuid(medium);
        // Port 0 is the slot that destroy closes and that VirtualBoxVmInfo.getDiskFile reads
        // through the -0-0 key.
        platform.attachHdd(vmName, storageCtlName, medium, 0);
    }

    /**
     * Shuts down the Fentatra dev VM.
     */
    @Override
    public void stop() {
        List<String> runningVMs = platform.getRunningVMs();
        if (runningVMs.contains(vmName)) {
            LOGGER.info("Shutting down Fentatra Dev VM for " + appCoordinates + " ...");

            // Kill immediately
            platform.killVM(vmName);
        }

        // Discard port forwarding rules
        if (platform.isNatNetwork()) {
            // Runs even when the VM was not running, so rules left after the VM ended are dropped
            // too.
            platform.discardObsoleteNatNetworkPortForwardingRules();
        }
    }

    /**
     * @return Whether the Fentatra dev VM is currently running.
     */
    @Override
    public boolean isRunning() {
        return platform.getRunningVMs().contains(vmName);
    }

    /**
     * @return The underlying platform of this dev VM.
     */
    @Override
    public Platform getPlatform() {
        return platform;
    }

    /**
     * Destroys the Fentatra dev VM.
     */
    @Override
    public void destroy() {
        // Shut down the VM if it is still running.
        stop();

        // Reached only after stop has killed the VM. The HDD at port 0, as attached by create, is
        // closed and deleted before the VM is destroyed.
        if (platform.vmExists(vmName)) {
            LOGGER.info("Destroying Fentatra Dev VM for " + appCoordinates + " ...");

            String storageCtlName = platform.computeStorageCtlName(vmName);
            platform.closeAndDeleteHdd(vmName, storageCtlName, platform.computeHddFile(vmName), 0);
            platform.destroyVM(vmName);
        }

        // Discard port forwarding rules
        if (platform.isNatNetwork()) {
            platform.discardObsoleteNatNetworkPortForwardingRules();
        }
    }
}
