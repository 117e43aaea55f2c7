/*
 * Checks the VirtualBox install and, if it is usable, builds a SataVm. The install status is
 * checked first, then the requested networking mode is adjusted to what the version supports.
 */
package com.fentatra.client.core.virtualbox;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.types.Version;
import com.fentatra.client.core.engine.connection.ConnectionInfo;
import com.fentatra.client.core.settings.Platform;
import com.fentatra.generator.platform.PlatformInfo;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory to construct an {@link VboxManager} object to manage VMs on VirtualBox.
 */
public class VmFactory {
    private static final Logger LOG = LoggerFactory.getLogger(VmFactory.class);

    private VmFactory() {
    }

    /**
     * Checks the installation before building a manager. Not installed, broken and outdated
     * installs each throw a FentatraException with install advice.
     */
    public static Platform createVm(File appDir, PlatformInfo platformInfo, ConnectionInfo connectionInfo, LogsLayout cloudWatchLogsLayout, boolean backgroundMode, Boolean natNetwork) {

        // VirtualBox
        String vboxPath = VboxInstall.getExecutablePath();
        String executableName = VboxInstall.getExecutableName();
        VboxInfo installInfo = VboxInstall.getInfo();
        // NOT_INSTALLED, BROKEN and OUTDATED each throw. Any other status falls through the switch
        // without a default.
        switch (installInfo.status) {
            case NOT_INSTALLED:
                throw new FentatraException("VirtualBox is not installed (Unable to find " + executableName + ") => download and install the latest version from https://www.virtualbox.org/");
            case BROKEN:
                throw new FentatraException("VirtualBox is installed but seems to have a problem" + (installInfo.output == null ? ". " : (":\n" + installInfo.output + "\n")) + "Download and reinstall the latest version from https://www.virtualbox.org/");
            case OUTDATED:
                throw new FentatraException("Your VirtualBox installation is outdated (" + installInfo.output + "). Fentatra only supports VirtualBox 4.2 or newer. Download and install the latest version from https://www.virtualbox.org/");
        }

        // A null natNetwork counts as false. For this check, version 5.0 reverts to plain NAT with
        // a warning, while 5.1 keeps NAT network mode.
        if (Boolean.TRUE.equals(natNetwork) && !(installInfo.version.compareTo(new Version("5.1")) >= 0)) {
            LOG.warn("fentatra.natnetwork requires VirtualBox 5.1 or newer. Reverted to NAT networking.");
            natNetwork = false;
        }

        // The Boolean is turned into a plain boolean here, so null becomes false.
        return new SataVm(appDir, vboxPath, platformInfo, connectionInfo, cloudWatchLogsLayout, backgroundMode, Boolean.TRUE.equals(natNetwork));
    }
}
