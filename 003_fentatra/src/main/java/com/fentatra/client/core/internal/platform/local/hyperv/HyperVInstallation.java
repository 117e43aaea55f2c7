/*
 * Works out whether Hyper-V can be used on this machine by running shell checks in a fixed order
 * and recording the first one that fails as a LocalPlatformHealth value. The checks are: the OS is
 * Windows but not a Home edition, the Get-VM cmdlet exists, and the current user belongs to the
 * Hyper-V administrators group. The result is computed on the first call to get() and kept in a
 * static field for later calls.
 */
package com.fentatra.client.core.internal.platform.local.hyperv;

import com.fentatra.base.util.ShellUtils;
import com.fentatra.client.core.internal.platform.local.LocalPlatformHealth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detect if the HyperV platform is available by checking for the installation
 * of the feature, as well as if the tool is running with administrative permissions.
 */
@SuppressWarnings("WeakerAccess")
public class HyperVInstallation {

    private static final Logger LOGGER = LoggerFactory.getLogger(HyperVInstallation.class);

    private final LocalPlatformHealth health;
    /**
     * Null until the first get(); after that, the same instance is returned.
     */
    private static HyperVInstallation installation;

    private HyperVInstallation(LocalPlatformHealth health) {
        this.health = health;
    }

    public LocalPlatformHealth getHealth() {
        return this.health;
    }

    /**
     * Get the cached HyperVInstallation.
     *
     * @return The HyperVInstallation singleton
     */
    public static HyperVInstallation get() {
        if ( installation == null ) {
            installation = computeHyperVInstallationDetails();
        }
        return installation;
    }

    private static HyperVInstallation computeHyperVInstallationDetails() {

        // Non-Windows systems exit here before any of the Windows-only commands below are run.
        if ( !ShellUtils.runningOnWindows()  ||  isWindowsHomeEdition() ) {
            return new HyperVInstallation(LocalPlatformHealth.UNSUPPORTED_OS);
        }

        if ( !isHyperVInstalled() ) {
            return new HyperVInstallation(LocalPlatformHealth.NOT_INSTALLED);
        }

        if ( !isHyperVAdministrator() ) {
            return new HyperVInstallation(LocalPlatformHealth.NOT_ADMIN);
        }

        return new HyperVInstallation(LocalPlatformHealth.OK);
    }

    static boolean isWindowsHomeEdition() {
        String edition = ShellUtils.execCommand("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
                "/v", "ProductName");
        // Matches "Home" anywhere in the reg query output, not just in the value.
        return edition.contains("Home");
    }

    private static boolean isHyperVInstalled() {
        return powershellCmdletExists("Get-VM");
    }

    static boolean powershellCmdletExists(String cmdlet) {
        try {
            // PowerShell prints OK only when Get-Command finds the cmdlet, with errors silenced;
            // any exception counts as absent and is logged at debug level.
            String responses = ShellUtils.execCommand("powershell", "if (Get-Command " + cmdlet + " -errorAction SilentlyContinue) { echo OK }");
            return responses.contains("OK");
        } catch (Exception e) {
            LOGGER.debug("Error while attempting to detect PowerShell " + cmdlet + ": " + e.getMessage());
            return false;
        }
    }

    // Use the group SID to match against language-specific group names
    static boolean isHyperVAdministrator() {
        // S-1-5-32-578 is the well-known SID of the built-in Hyper-V Administrators group; the CSV
        // output has no header row.
        return ShellUtils.execCommand("whoami", "/groups", "/fo", "csv", "/nh")
                .contains("S-1-5-32-578");
    }

    /**
     * Reports the health state's string form, such as OK or NOT_ADMIN.
     */
    public String getInfo() {
        return health.toString();
    }
}
