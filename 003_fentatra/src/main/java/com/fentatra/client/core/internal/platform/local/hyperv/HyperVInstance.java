/*
 * Represents a Hyper-V virtual machine created by HyperVPlatform, with all shared state held in
 * AbstractInstance. It keeps the IP address it was given at construction, and destroy powers off
 * and removes the VM, then deletes the files it used.
 */
package com.fentatra.client.core.internal.platform.local.hyperv;

import com.fentatra.base.logs.Logs;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.Path;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.client.core.internal.diskimage.DiskImage;
import com.fentatra.client.core.internal.platform.AbstractInstance;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.RamMB;
import com.fentatra.generator.image.Image;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class HyperVInstance extends AbstractInstance<HyperVPlatform> {
    /**
     * Set once at construction and never looked up again.
     */
    private final IpAddress ip;

    HyperVInstance(HyperVPlatform platform, Image image, DiskImage diskImage, InstanceId id, CpuCount cpus, RamMB ram, Date launchTime, IpAddress ip, Logs bootLogs, Logs appLogs, File workDir, Map<PortName, Port> ports, Path payloadPath) {
        super(platform, image, diskImage, id, cpus, ram, launchTime, bootLogs, appLogs, workDir, ports, payloadPath);

        this.ip = ip;
    }

    @Override
    public IpAddress getIpAddress() { return ip; }

    @Override
    public void destroy() {
        // The VM is turned off hard, without a guest shutdown, before it is removed; its files are
        // deleted only after that.
        HyperVPlatform.execHyperVPowerShellCommand("Stop-VM -Name " + id + " -TurnOff");
        HyperVPlatform.execHyperVPowerShellCommand("Remove-VM -Name " + id + " -Force");

        // Removes the environment ISO and temporary disk from workDir, then the main disk image
        // file.
        ShellUtils.deleteFile(platform.getEnvironmentIsoFile(workDir));
        ShellUtils.deleteFile(platform.getTmpDiskFile(workDir));
        ShellUtils.deleteFile(diskImage.getMainFile());
    }
}
