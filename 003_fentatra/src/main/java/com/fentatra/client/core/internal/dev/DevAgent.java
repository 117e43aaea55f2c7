package com.fentatra.client.core.internal.dev;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.util.DateUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.ThreadUtils;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fentatra Dev Agent.
 */
public class DevAgent {

    /**
     * The Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DevAgent.class);

    /**
     * The jar file.
     */
    private final File jarFile;

    /**
     * The PID file.
     */
    private final File pidFile;

    /**
     * The port file.
     */
    private final File portFile;

    /**
     * The DB file.
     */
    private final File dbFile;

    /**
     * Flag indicating whether the agent is running or not.
     */
    private boolean running;

    /**
     * The configured listening port.
     */
    private Port port;

    /**
     * The Agent PID.
     */
    private Integer pid;

    /**
     * Creates a new Dev Agent.
     *
     * @param workDir The working directory.
     */
    public DevAgent(File workDir) {
        File dir = new File(workDir, "DevAgent");
        ShellUtils.mkdir(dir);
        this.jarFile = new File(dir, "fentatra-dev-agent.jar");
        this.pidFile = new File(dir, "fentatra-dev-agent.pid");
        this.portFile = new File(dir, "fentatra-dev-agent.port");
        this.dbFile = new File(dir, "fentatra-dev-agent.db.mv.db");

        // Picks up an agent left running by an earlier process from its PID and port files.
        refresh();
    }

    /**
     * Starts the Dev Agent.
     *
     * @return The port the agent is listening on.
     */
    public Port start() {
        refresh();

        // Calling start again while the agent runs reuses it instead of launching a second one.
        if (running) {
            return port;
        }

        // delete the database of previous agent executions
        if (dbFile.exists()) {
            ShellUtils.deleteFile(dbFile);
        }

        // The jar is extracted again on every launch, overwriting any earlier copy.
        IOUtils.copy(IOUtils.copyToByteArray("fentatra-dev-agent.jar"), jarFile);
        // Launches the agent with the same Java installation as the current process.
        String command = System.getProperty("java.home") + "/bin/java";
        if (ShellUtils.runningOnWindows()) {
            command += "w.exe"; // javaw (so no console is launched)
        }
        ShellUtils.execCommandAsync(command, "-jar", jarFile.getAbsolutePath());

        Date timeoutDate = DateUtils.addSeconds(new Date(), 30);
        // Polls every 200 ms for up to 30 s, about 150 checks; running turns true only once a live
        // PID and a parseable port file are both present.
        while (!running && new Date().before(timeoutDate)) {
            ThreadUtils.sleep(200);
            refresh();
        }

        if (!running) {
            LOGGER.warn("Timeout waiting for Dev Agent to start. Instance logs may not be displayed correctly.");
            // Callers must handle null; the launched process is not killed on timeout and may
            // still come up later.
            return null;
        }

        LOGGER.debug("Started Dev Agent");
        return port;
    }

    /**
     * Stops the Dev Agent.
     */
    public void stop() {
        refresh();

        if (running) {
            // running is true only after pid was parsed, so pid is non-null here.
            kill();
            LOGGER.debug("Stopped Dev Agent");
            refresh();
        }
    }

    public Port getPort() {
        return port;
    }

    /**
     * Refreshes the state of the Dev agent from the PID and port files.<br/>
     * If the PID file exists, it attempts to parse its content into an integer: if it fails, the file is deleted
     * because it is corrupted.<br/>
     * If the PID file doesn't exist, or is corrupted, the running status is set to false.</br>
     * If the PID file exists, the running is set accordingly to the result of {@link ShellUtils#isRunning(int)},
     * where it's passed the PID from the PID file: if the agent is not running, the PID is cleared and the PID and
     * port files are deleted.</br>
     * If the agent is running, the port file is read and its content is parsed as a port.<br/>
     * In case of error at this point, the agent is aggressively killed.
     */
    private void refresh() {
        // Reset first so that every early return leaves the agent reported as stopped, with no
        // port and no PID.
        running = false;
        port = null;
        pid = null;

        String pidStr = IOUtils.copyToString(pidFile);
        if (pidStr == null) {
            return;
        }

        try {
            pid = Integer.parseInt(pidStr);
        } catch (NumberFormatException e) {
            // corrupt PID file
            ShellUtils.deleteFile(pidFile);
            return;
        }

        running = ShellUtils.isRunning(pid);
        if (!running) {
            // crashed
            pid = null;
            ShellUtils.deleteFile(pidFile);
            ShellUtils.deleteFile(portFile);
            return;
        }

        // parse port
        try {
            port = Port.of(IOUtils.copyToString(portFile));
        } catch (Exception e) {
            // kill deletes the port file and, if the kill succeeds, the PID file; either way the
            // agent is reported as stopped, with no port and no PID.
            kill();
            running = false;
            port = null;
            pid = null;
        }
    }

    /**
     * Aggressively kills the Dev Agent.
     */
    private void kill() {
        // Deleted before the kill so the port file is gone even when the kill throws.
        ShellUtils.deleteFile(portFile);

        try {
            ShellUtils.kill(pid);
            // The PID file is removed only after a successful kill; on failure it remains and the
            // next refresh still sees the PID.
            ShellUtils.deleteFile(pidFile);
        } catch (FentatraException e) {
            LOGGER.warn("Unable to kill Fentatra Dev Agent: " + e.getMessage());
        }
    }
}
