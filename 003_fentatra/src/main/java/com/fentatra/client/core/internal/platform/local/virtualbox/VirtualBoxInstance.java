package com.fentatra.client.core.internal.platform.local.virtualbox;

import com.fentatra.base.logs.Logs;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.Path;
import com.fentatra.client.core.internal.diskimage.DiskImage;
import com.fentatra.client.core.internal.platform.AbstractInstance;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.RamMB;
import com.fentatra.generator.image.Image;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * VirtualBox instance implementation.
 */
public class VirtualBoxInstance extends AbstractInstance<VirtualBoxPlatform> {
    private final boolean legacyNetworking;

    /**
     * Creates a new VirtualBox instance.
     *
     * @param platform       The platform of the instance.
     * @param legacyNetworking Whether the VirtualBox instance is using legacy networking.
     * @param image          The image associated with the disk image of the instance.
     * @param diskImage      The actual disk image of the instance.
     * @param id             The ID of the instance.
     * @param cpus           The CPUs of the instance.
     * @param ram            The RAM of the instance.
     * @param launchTime     The launch time of the instance.
     * @param bootLogs       The boot logs of the instance.
     * @param appLogs        The application logs of the instance.
     * @param workDir        The working directory.
     * @param ports          The allocated ports.
     * @param payloadPath    The path of the payload.
     */
    VirtualBoxInstance(VirtualBoxPlatform platform, boolean legacyNetworking, Image image, DiskImage diskImage, InstanceId id, CpuCount cpus, RamMB ram, Date launchTime, Logs bootLogs, Logs appLogs, File workDir, Map<PortName, Port> ports, Path payloadPath) {
        super(platform, image, diskImage, id, cpus, ram, launchTime, bootLogs, appLogs, workDir, ports, payloadPath);
        this.legacyNetworking = legacyNetworking;
    }

    /**
     * @return Always localhost.
     */
    @Override
    public IpAddress getIpAddress() {
        // Returned regardless of legacyNetworking.
        return IpAddress.LOCALHOST;
    }

    /**
     * Destroys the underlying VirtualBox instance and related files.
     */
    @Override
    public void destroy() {
        // Killed first so its disks and DVD can be closed and the VM removed. The instance ID
        // serves as the VM name in every call here.
        platform.killVM(id.getId());

        // Discard port forwarding rules
        if (!legacyNetworking) {
            // Only NAT network mode has rules to discard at this point. Legacy mode does no
            // separate rule cleanup.
            platform.discardObsoleteNatNetworkPortForwardingRules();
        }

        String storageCtlName = platform.computeStorageCtlName(id.getId());
        platform.closeAndDeleteHdd(id.getId(), storageCtlName, diskImage.getMainFile(), 0);
        // Port 0 holds the main disk and port 1 the temporary disk from workDir. The environment
        // ISO is closed next, then the VM itself is destroyed.
        platform.closeAndDeleteHdd(id.getId(), storageCtlName, platform.getTmpDiskFile(workDir), 1);
        platform.closeAndDeleteDvd(id.getId(), storageCtlName, platform.getEnvironmentIsoFile(workDir));
        platform.destroyVM(id.getId());
    }
}
