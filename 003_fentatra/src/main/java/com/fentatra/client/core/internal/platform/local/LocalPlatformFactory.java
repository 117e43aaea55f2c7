/*
 * Chooses the local platform from the configured platform type and the operating system, and
 * builds each platform lazily. VirtualBox and Hyper-V are each created at most once per factory,
 * from the config given on the first request; later calls reuse that instance even if a different
 * config is passed.
 */
package com.fentatra.client.core.internal.platform.local;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.client.core.internal.console.Console;
import com.fentatra.client.core.internal.dev.DevAgent;
import com.fentatra.client.core.internal.platform.local.hyperv.HyperVInstallation;
import com.fentatra.client.core.internal.platform.local.hyperv.HyperVPlatform;
import com.fentatra.client.core.internal.platform.local.virtualbox.VirtualBoxPlatform;
import com.fentatra.client.core.privateuse.util.PlatformTypeConfig;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.repository.Repository;

import java.io.File;

public class LocalPlatformFactory {
    /**
     * Null until first requested, then cached.
     */
    private VirtualBoxPlatform virtualBoxPlatform;
    private HyperVPlatform hyperVPlatform;

    private final File workDir;
    private final Repository repository;
    private final DevAgent devAgent;
    private final Console console;
    private final PlatformTypeConfig platform;

    public LocalPlatformFactory(File workDir, Repository repository, DevAgent devAgent, Console console, PlatformTypeConfig platform) {
        this.workDir = workDir;
        this.repository = repository;
        this.devAgent = devAgent;
        this.console = console;
        this.platform = platform;
    }

    public LocalPlatform getLocalPlatform(FentatraConfig config) {
        // An explicit VirtualBox choice wins on every operating system.
        if (platform == PlatformTypeConfig.VIRTUALBOX) {
            return getVirtualBoxPlatform(config);
        } else if (!ShellUtils.runningOnWindows() && platform == PlatformTypeConfig.AUTO) {
            return getVirtualBoxPlatform(config);
        } else if (!ShellUtils.runningOnWindows()) {
            // Off Windows, any choice other than VirtualBox or AUTO first runs the Hyper-V health
            // check, so its own error surfaces first; the exception below is thrown whether or not
            // the check passes.
            getHyperVPlatform(config).ensureHealthy();

            throw new FentatraBugException("Unsupported setup (Not on Windows and healthy Hyper-V installation)");
        } else {
            // On Windows, HYPERV always gives Hyper-V, AUTO gives Hyper-V only when the
            // installation reports OK, and every other case falls back to VirtualBox.
            if (platform != PlatformTypeConfig.HYPERV && (platform != PlatformTypeConfig.AUTO ||
                    HyperVInstallation.get().getHealth() != LocalPlatformHealth.OK)) {
                return getVirtualBoxPlatform(config);
            }

            return getHyperVPlatform(config);
        }
    }

    private LocalPlatform getHyperVPlatform(FentatraConfig config) {
        if (hyperVPlatform == null) {
            // The config is read only here, on first creation; later calls ignore their config
            // argument.
            LogsLayout logsLayout = config.logs.layout.get();
            hyperVPlatform = new HyperVPlatform(workDir, repository, devAgent, logsLayout, config.windows.user.get(), config.windows.password.get());
        }

        return hyperVPlatform;
    }

    private LocalPlatform getVirtualBoxPlatform(FentatraConfig config) {
        if (virtualBoxPlatform == null) {
            LogsLayout logsLayout = config.logs.layout.get();
            Boolean useNatNetwork = config.virtualboxNatnetwork.get();
            // The console's VirtualBox check is evaluated once, when the platform is first built.
            virtualBoxPlatform = new VirtualBoxPlatform(workDir, repository, devAgent, logsLayout, console.isVirtualBoxOK(), useNatNetwork);
        }

        return virtualBoxPlatform;
    }
}
