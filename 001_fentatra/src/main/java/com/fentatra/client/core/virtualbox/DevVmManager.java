/*
 * Manages one VirtualBox VM that serves a single database type for one app, and exposes that
 * database's port to the host. start creates the VM when it is missing or its config or disk file
 * is unreadable, boots it and waits for an IP. It then reuses an existing port forward or adds a
 * new one, and stores the host-side port in ports. The natNetwork flag of the shared VboxManager
 * switches these steps between NAT network forwards and per-VM NAT rules.
 */
package com.fentatra.client.core.virtualbox;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ProcessorUtils;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.client.core.settings.Database;
import com.fentatra.generator.component.Component;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevVmManager implements Database {
    private static final Logger LOG = LoggerFactory.getLogger(DevVmManager.class);

    private final VboxManager vboxManager;
    private final Component diskImage;
    private final AppCoordinates coordinates;
    private final String vmName;
    private final DbType dbType;
    /**
     * Set only by start; it stays null until then.
     */
    private IpAddress hostIp;
    /**
     * Only start writes to this map, and only under the constructor's dbType, so getPort returns
     * null for any other type.
     */
    private Map<DbType, Port> ports = new HashMap<>();

    DevVmManager(VboxManager vboxManager, Component diskImage, AppCoordinates coordinates, DbType dbType) {
        this.vboxManager = vboxManager;
        this.diskImage = diskImage;
        this.coordinates = coordinates;
        this.dbType = dbType;

        // The name combines the disk image and the app, e.g. image "db" version "2" for owner "o"
        // and app "a" gives "db-2_o-a".
        this.vmName = diskImage.name + "-" + diskImage.version + "_" + coordinates.getOwner() + "-" + coordinates.getName();
    }

    /**
     * Returns the IP address under which the services of the Dev VM can be reached.
     *
     * @return The IP address.
     */
    @Override
    public final IpAddress getHostIp() {
        // In NAT network mode this is the VM's own address found by start. Otherwise it is a fixed
        // address that does not depend on start.
        if (vboxManager.natNetwork)
            return hostIp;
        return new IpAddress("10.0.2.2");
    }

    @Override
    public final Port getPort(DbType dbType) {
        return ports.get(dbType);
    }

    @Override
    public final Port getForwardedPort(DbType dbType) {
        // Pairs with getHostIp. In NAT network mode callers reach the VM's own address, so the
        // database's default port applies. Otherwise the host-side port stored by start is
        // returned.
        if (vboxManager.natNetwork)
            return dbType.getPort();
        return ports.get(dbType);
    }

    @Override
    public final void start() {
        if (vboxManager.exists(vmName)) {
            VmConfig config = vboxManager.getConfig(vmName);
            String cfgPath = VmConfig.resolvePath(config.properties.getProperty("CfgFile"));

            // A VM whose config or disk file can't be read is rebuilt from the image rather than
            // started.
            if (!new File(cfgPath).canRead() || !new File(config.getDiskPath()).canRead()) {
                // Config or disk is not readable, re-create
                destroy();
                create();
            }
        } else {
            create();
        }
        Port realPort = null;
        // Read again after any create so it reflects the new VM.
        VmConfig config = vboxManager.getConfig(vmName);
        if (!isRunning()) {
            if (vboxManager.natNetwork) {
                vboxManager.refresh();
            } else {
                // Cleanup previous port forwards
                for (String port : config.getPortRuleNames()) {
                    // Old rules are removed before a fresh boot; realPort stays null, so a new
                    // forward with a currently free port is added below.
                    vboxManager.run("modifyvm", vmName, "--natpf1", "delete", port);
                }
            }
            LOG.info("Starting Fentatra Dev VM for " + coordinates + " ...");
            if(!new File(config.getDiskPath()).setWritable(true)){
                LOG.warn("Unable to make Dev VM HDD writable");
            }
            vboxManager.startVm(vmName, false);

            // Wait for VM to boot
            hostIp = null;
            // getIp throws until the VM has booted, so this polls every 500 ms; hostIp is cleared
            // first so an address from an earlier run is not kept.
            while (hostIp == null) {
                try {
                    hostIp = vboxManager.getIp(vmName);
                } catch (Exception ignored) {
                    ThreadUtils.sleep(500L);
                }
            }
        } else {
            // An already running VM keeps its forward: it is looked up by VM address and guest
            // port in NAT network mode, or by the rule named after the database.
            hostIp = vboxManager.getIp(vmName);
            if (vboxManager.natNetwork)
                realPort = vboxManager.findPort(hostIp, dbType.getPort());
            else
                realPort = config.getPort(dbType.getName());
        }

        // Reached after a fresh boot, or when no existing forward was found.
        if (realPort == null) {
            Collection<Port> usedPorts;
            if (vboxManager.natNetwork)
                usedPorts = vboxManager.getUsedPorts();
            else
                usedPorts = new ArrayList<>();
            // Only ports taken by NAT network forwards are excluded; plain NAT passes an empty
            // list.
            realPort = Port.findFreePort(dbType.getPort().getNumber(), Protocol.TCP, usedPorts);
            LOG.info("Exposing Dev VM " + dbType.getDescription() + " port on localhost:" + realPort.getNumber());
            if (vboxManager.natNetwork)
                vboxManager.addNatNetworkPortForward("fentatra-devvm-" + coordinates.getName(), dbType.getName(), hostIp, dbType.getPort(), realPort);
            else
                vboxManager.addPortForward(vmName, dbType.getName(), dbType.getPort(), realPort);
        }

        ports.put(dbType, realPort);
    }

    private void create() {
        LOG.info("Creating Fentatra Dev VM for " + coordinates + " ...");
        String comment = "Fentatra Dev VM (" + diskImage.version + ") for " + coordinates;

        // Clears leftovers under the same name so createVm can register it again.
        vboxManager.cleanUp(vmName);

        // create a machine
        vboxManager.createVm(vmName, comment, ProcessorUtils.getNumberOfPhysicalProcessorCores(), 1024, false);
        String identifier = VboxManager.getControllerName(vmName);
        // One port is enough, since only the system disk is attached, at port 0.
        vboxManager.addController(vmName, 1);

        File diskFile = vboxManager.getDiskFile(vmName);
        // The disk is copied from the image path with ".xz" removed, e.g. "/img/db.vdi.xz" becomes
        // "/img/db.vdi".
        IOUtils.copy(new File(diskImage.file.getAbsolutePath().replace(".xz", "")), diskFile);
        if(!diskFile.setWritable(true)){
            VboxManager.LOG.warn("Unable to make Dev VM HDD writable");
        }

        // assign a new UUID to the copied disk
        vboxManager.run("internalcommands", "sethduuid", diskFile.getAbsolutePath());

        vboxManager.attachDisk(vmName, identifier, diskFile, 0);
    }

    @Override
    public final void stop() {

        List<String> running;
        // Power off is attempted only while the VM is listed as running.
        if ((running = vboxManager.listVms()).contains(vmName)) {
            LOG.info("Shutting down Fentatra Dev VM for " + coordinates + " ...");
            vboxManager.powerOff(vmName);
        }

        if (vboxManager.natNetwork)
            vboxManager.refresh();
    }

    @Override
    public final boolean isRunning() {
        return vboxManager.listVms().contains(vmName);
    }

    @Override
    public final void destroy() {
        // The VM is powered off first, then the disk is detached before deleteVm.
        stop();

        if (vboxManager.exists(vmName)) {
            LOG.info("Destroying Fentatra Dev VM for " + coordinates + " ...");
            String identifier = VboxManager.getControllerName(vmName);
            vboxManager.detachDisk(vmName, identifier, vboxManager.getDiskFile(vmName), 0);
            vboxManager.deleteVm(vmName);
        }

        if (vboxManager.natNetwork)
            vboxManager.refresh();

    }
}
