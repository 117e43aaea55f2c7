/*
 * Represents a VM running on the local VirtualBox, adding a headless flag and a port map to the
 * shared AbstractVm state. teardown removes the VM in a fixed order: power off, optional refresh,
 * detach disks, empty and delete the envvars disc, then delete the VM. The VM name used for every
 * command is filter.name.
 */
package com.fentatra.client.core.virtualbox;

import com.fentatra.base.logs.Logs;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.IpAddress;
import com.fentatra.client.core.settings.AbstractVm;
import com.fentatra.client.core.settings.ServiceFilter;
import com.fentatra.generator.image.Image;

import java.io.File;
import java.util.Date;
import java.util.Map;

public final class LocalVm extends AbstractVm<VboxManager> {
    private final boolean headless;
    private final Map<PortName, Port> portMap;

    LocalVm(VboxManager vboxManager, boolean headless, Image image, ServiceFilter filter, int numCpus, int memory, Date creationTime, Logs stdoutLogs, Logs systemLogs, File envvarsDiscIso, Map<PortName, Port> portMap, String status) {
        super(vboxManager, image, filter, numCpus + " CPU / " + memory + " MB RAM", creationTime, stdoutLogs, systemLogs, envvarsDiscIso, status);
        this.headless = headless;
        this.portMap = portMap;
    }

    @Override
    protected final Map<PortName, Port> getPortMap() {
        // Callers get this very map, as passed to the constructor.
        return portMap;
    }

    @Override
    public final IpAddress getHost() {
        // Every instance reports localhost, whatever VM it is.
        return IpAddress.LOCALHOST;
    }

    @Override
    public final void teardown() {
        vboxManager.powerOff(filter.name);

        // The refresh runs only when the VM is not headless.
        if(!headless)
            vboxManager.refresh();

        String controllerName = VboxManager.getControllerName(filter.name);

        // detach the disks
        vboxManager.detachDisk(filter.name, controllerName, VboxManager.getSystemDiskFile(image, component), 0);
        // The system disk sits on controller port 0 and the data disk on port 1.
        vboxManager.detachDisk(filter.name, controllerName, VboxManager.getDataDiskFile(image), 1);

        // remove cdrom drive
        String vmName = filter.name;
        File envvarsDiscIso = VboxManager.getEnvvarsDiscFile(image);
        try {
            if (envvarsDiscIso.exists()) {
                // The drive at port 2 is emptied first, then the ISO is closed and deleted.
                vboxManager.run("storageattach", vmName, "--storagectl", controllerName, "--type", "dvddrive", "--medium", "emptydrive", "--port", "2" , "--device", "0");
                vboxManager.run("closemedium", "dvd", envvarsDiscIso.getAbsolutePath(), "--delete");
            }
        } catch (Exception e) {
            // Failures here are only logged, so deleteVm below still runs.
            VboxManager.LOG.warn("Unable to delete envvars disc for " + vmName);
            VboxManager.LOG.debug("VirtualBox Error: " + e.getMessage());
        }

        vboxManager.deleteVm(filter.name);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        LocalVm that = (LocalVm) o;
        // Two instances equal in AbstractVm state still differ if their port maps differ.
        return portMap.equals(that.portMap);
    }

    @Override
    public final int hashCode() {
        return super.hashCode() * 31 + portMap.hashCode();
    }
}
