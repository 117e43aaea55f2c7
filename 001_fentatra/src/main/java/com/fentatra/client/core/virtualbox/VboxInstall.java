package com.fentatra.client.core.virtualbox;

import com.fentatra.base.types.Version;
import com.fentatra.base.util.ShellUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the info about the user's VirtualBox installation.
 */
public class VboxInstall {
    private static final Logger LOG = LoggerFactory.getLogger(VboxInstall.class);

    private static String executableName = ShellUtils.runningOnWindows() ? "VBoxManage.exe" : "VBoxManage";

    /**
     * Static initializers run in textual order, so executableName must stay declared above this
     * line. Otherwise the search would run with a null name.
     */
    private static final String executablePath = getExecutablePath0();

    private static final Version MIN_VERSION = new Version("5.0");

    /**
     * Filled by the first getInfo() call. Later calls reuse it without running VBoxManage again.
     */
    private static VboxInfo cachedInfo;

    /**
     * Can't be instantiated.
     */
    private VboxInstall() {
    }

    public static VboxInfo getInfo() {
        if (cachedInfo == null) {
            cachedInfo = detect();
        }
        return cachedInfo;
    }

    private static VboxInfo detect() {
        if (executablePath == null) {
            return new VboxInfo(null, null, InstallStatus.NOT_INSTALLED);
        }

        try {
            // Any failure to run the command counts as BROKEN, with no output kept.
            String output = ShellUtils.execCommand(executablePath, "-v").trim();
            return parseInfo(output);
        } catch (Exception e) {
            return new VboxInfo(null, null, InstallStatus.BROKEN);
        }
    }

    private static VboxInfo parseInfo(String output) {
        Version version;
        try {
            // Parse the version from the first three characters of the output
            version = new Version(output.substring(0, 3));
        } catch (Exception e) {
            return new VboxInfo(null, output, InstallStatus.BROKEN);
        }

        // Anything below 5.0 counts as OUTDATED.
        if (version.compareTo(MIN_VERSION) < 0) {
            return new VboxInfo(version, output, InstallStatus.OUTDATED);
        }

        return new VboxInfo(version, output, InstallStatus.OK);
    }

    /**
     * Returns the executable path to the VERY FIRST instance of VirtualBox that can be found.
     *
     * @return The executable path or null if not found.
     */
    static String getExecutablePath() {
        return executablePath;
    }


    private static String getExecutablePath0() {
        String execPath;

        // Search standard installation directories that may not be on the Path
        String[] installDirs;
        // On Windows the VirtualBox installer variables are searched first, then the default
        // folder under ProgramFiles.
        if (ShellUtils.runningOnWindows()) {
            installDirs = new String[]{
                    System.getenv("VBOX_MSI_INSTALL_PATH"),
                    System.getenv("VBOX_INSTALL_PATH"),
                    System.getenv("ProgramFiles") + "\\Oracle\\VirtualBox"
            };
        } else {
            installDirs = new String[]{
                    "/usr/bin",
                    "/usr/local/bin"
            };
        }

        execPath = ShellUtils.findCommandInDirs(executableName, installDirs);

        // Only checked when the known folders hold no executable.
        if (execPath == null) {
            // check if we can execute it by itself (i.e. is in the PATH)
            if ((new File(executableName)).canExecute()) {
                LOG.debug("Found " + executableName + " on PATH");
                // just return the basic name
                return executableName;
            }
        }

        // this can still be null if it cannot be found
        return execPath;
    }

    public static String getExecutableName() {
        return executableName;
    }
}
