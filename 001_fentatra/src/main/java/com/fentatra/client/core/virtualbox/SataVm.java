/*
 * Specializes VboxManager with SATA storage, as a bootable AHCI controller, and with the argument
 * form used for a VM description. Every other step of VM handling comes from VboxManager.
 */
package com.fentatra.client.core.virtualbox;

import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.client.core.engine.connection.ConnectionInfo;
import com.fentatra.generator.platform.PlatformInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class SataVm extends VboxManager {

    public SataVm(File appDir, String vboxPath, PlatformInfo platformInfo, ConnectionInfo connectionInfo, LogsLayout cloudWatchLogsLayout, boolean backgroundMode, boolean natNetwork) {
        super(appDir, vboxPath, platformInfo, connectionInfo, cloudWatchLogsLayout, backgroundMode, natNetwork);
    }

    @Override
    protected final List<String> createDescription(String comment) {
        // Gives the arguments that carry the comment as the VM description.
        return Arrays.asList("--description", comment);
    }

    @Override
    protected final void addController(String vmName, int portCount) {
        // The controller name comes from the VM name, so attach and detach calls can find it
        // again.
        String controllerName = getControllerName(vmName);
        // bootable SATA controller with host I/O cache enabled
        run("storagectl", vmName, "--name", controllerName, "--add", "sata", "--controller", "IntelAHCI", "--portcount", "" + portCount, "--hostiocache", "on", "--bootable", "on");
    }
}
