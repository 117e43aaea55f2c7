package com.fentatra.client.core.internal.platform.local.virtualbox;

import com.fentatra.base.types.Version;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.client.core.internal.platform.local.LocalPlatformHealth;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Information about the VirtualBox installation on the developer{@literal '}s system.
 */
public class VirtualBoxInstallation {
    /**
     * The actual VirtualBox version.
     */
    private final Version version;

    /**
     * The raw version string.
     */
    private final String rawVersion;

    /**
     * The health of the VirtualBox installation.
     */
    private final LocalPlatformHealth health;

    /**
     * Creates a new VirtualBoxInstallation result.
     */
    private VirtualBoxInstallation(Version version, String rawVersion, LocalPlatformHealth health) {
        this.version = version;
        this.rawVersion = rawVersion;
        this.health = health;
    }

    public Version getVersion() {
        return version;
    }

    public String getRawVersion() {
        return rawVersion;
    }

    public LocalPlatformHealth getHealth() {
        return health;
    }

    /**
     * The logger to use.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualBoxInstallation.class);

    /**
     * The executable name to execute.
     */
    final static String EXECUTABLE = ShellUtils.runningOnWindows() ? "VBoxManage.exe" : "VBoxManage";

    /**
     * The detected vboxmanage or null if it does not exist.
     */
    private static final String vboxManage = findVBoxManageBinary(EXECUTABLE);

    /**
     * Minimum VirtualBox version supported by the VirtualBox Local Platform.
     */
    final static Version MINIMUM_SUPPORTED_VERSION = new Version("5.0");

    /**
     * Memoized VirtualBoxInstallation instance.
     */
    private static VirtualBoxInstallation virtualBoxInstallation;

    /**
     * Computes and caches the information about the VirtualBox installation on the local machine.
     *
     * @return The VirtualBox installation information.
     */
    public static VirtualBoxInstallation get() {
        // Computed once per process and then reused, including a NOT_INSTALLED or BROKEN result.
        if (virtualBoxInstallation == null) {
            virtualBoxInstallation = computeVirtualBoxInstallationDetails();
        }
        return virtualBoxInstallation;
    }

    /**
     * Computes the VirtualBox installation information.
     *
     * @return The VirtualBox installation information.
     */
    private static VirtualBoxInstallation computeVirtualBoxInstallationDetails() {
        if (vboxManage == null) {
            return new VirtualBoxInstallation(null, null, LocalPlatformHealth.NOT_INSTALLED);
        }

        try {
            // Any exception from running the command maps to BROKEN with no version and no raw
            // text.
            String rawVersion = ShellUtils.execCommand(vboxManage, "-v").trim();

            return getVirtualBoxInstallationDetailsForRawVersion(rawVersion);
        } catch (Exception e) {
            // VBoxManage is present but could not report its version
            return new VirtualBoxInstallation(null, null, LocalPlatformHealth.BROKEN);
        }
    }

    /**
     * Computes the VirtualBox version and health for the specified raw version.
     *
     * @param rawVersion The raw version (result of VBoxManage -v).
     * @return The VirtualBox version and health.
     */
    static VirtualBoxInstallation getVirtualBoxInstallationDetailsForRawVersion(String rawVersion) {
        Version version;
        // Only the first three characters are parsed, e.g. "5.2.8r121009" gives 5.2. A shorter
        // string, or one Version cannot parse, yields BROKEN with the raw text kept.
        try {
            // Keep only the major.minor prefix
            version = new Version(rawVersion.substring(0, 3));
        } catch (Exception e) {
            return new VirtualBoxInstallation(null, rawVersion, LocalPlatformHealth.BROKEN);
        }

        int compareWith42 = version.compareTo(MINIMUM_SUPPORTED_VERSION);
        // Anything below 5.0 is OUTDATED. 5.0 and every later version is OK.
        if (compareWith42 < 0) {
            return new VirtualBoxInstallation(version, rawVersion, LocalPlatformHealth.OUTDATED);
        }

        return new VirtualBoxInstallation(version, rawVersion, LocalPlatformHealth.OK);
    }


    /**
     * @return The VBoxManage binary to run.
     */
    static String getVboxManage() {
        // Resolved once when the class loads, so an install made later in the same process is not
        // found.
        return vboxManage;
    }

    /**
     * Finds the vboxmanage binary to run when interacting with vbox.
     *
     * @param executable The executable name to look for.
     * @return The path to the binary.
     */
    static String findVBoxManageBinary(String executable) {
        String[] searchDirs;

        if (ShellUtils.runningOnWindows()) {
            // Look in the VirtualBox install path environment variables and under Program Files
            searchDirs = new String[]{
                    System.getenv("VBOX_MSI_INSTALL_PATH"),
                    System.getenv("VBOX_INSTALL_PATH"),
                    System.getenv("ProgramFiles") + "\\Oracle\\VirtualBox"
            };
        } else {
            searchDirs = new String[]{
                    "/usr/bin",
                    "/usr/local/bin"
            };
        }

        String vboxManage = ShellUtils.findCommandInDirs(executable, searchDirs);

        // Fall back to the bare executable name
        String path = System.getenv("PATH");
        if (vboxManage == null && path != null
                && ShellUtils.findCommandInDirs(executable, path.split(File.pathSeparator)) != null) {
            LOGGER.debug("Found " + executable + " on PATH");
            vboxManage = executable;
        }

        // Returns null when neither search finds the executable; get() then reports NOT_INSTALLED.
        return vboxManage;
    }

    public String getInfo() {
        // Any health other than OK, OUTDATED and BROKEN, such as NOT_INSTALLED, falls through to
        // default.
        switch (health) {
            case OK:
                return getRawVersion();
            case OUTDATED:
                return getRawVersion() + " (" + health + ") -> Update to the latest version from https://www.virtualbox.org";
            case BROKEN:
                return health + " -> Execute " + EXECUTABLE + " -v for details";
            default:
                return health + " -> Install the latest version from https://www.virtualbox.org";
        }
    }
}
