package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for shell operations.
 */
public class ShellUtils {
    private static final Logger logger = LoggerFactory.getLogger(ShellUtils.class);

    /**
     * Prevents instantiation.
     */
    private ShellUtils() {
    }

    private static <T> T runWithTimeout(final Callable<T> callable, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        FutureTask<T> task = new FutureTask<T>(callable);
        ExecutorService executor = Executors.newSingleThreadExecutor();

        try {
            executor.execute(task);
            return task.get(timeout, unit);
        } finally {
            // Always shut down so the worker thread ends once the task is done. shutdown does not
            // interrupt a running task, so after a timeout the thread lives until the callable
            // returns.
            executor.shutdown();
        }
    }

    /**
     * @return {@code true} if running on Windows, {@code false} if not.
     */
    public static boolean runningOnWindows() {
        return osName().startsWith("windows");
    }

    /**
     * @return {@code true} if running on Mac, {@code false} if not.
     */
    public static boolean runningOnMac() {
        return osName().startsWith("mac");
    }

    /**
     * @return {@code true} if running on Linux, {@code false} if not.
     */
    public static boolean runningOnLinux() {
        return osName().startsWith("linux");
    }

    /**
     * @return The os.name system property in lowercase.
     */
    private static String osName() {
        // Defaults to "generic" when the property is absent, so no OS check matches and callers
        // take their non-Windows branches.
        return System.getProperty("os.name", "generic").toLowerCase();
    }

    /**
     * Creates the folder at this path, along with all its parent folders, if they do not already exist.
     *
     * @param path The folder to create, along with all its parent folders.
     */
    public static void mkdir(String path) {
        mkdir(new File(path));
    }

    /**
     * Creates this folder, along with all its parent folders, if they do not already exist.
     *
     * @param directory The folder to create, along with all its parent folders.
     */
    public static void mkdir(File directory) {
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
    }

    /**
     * Creates a temp directory that will automatically get deleted upon JVM termination.
     * @return The temp directory.
     */
    public static File mkTempDir() {
        try {
            final File tempDir = Files.createTempDirectory("boxtmp").toFile();
            // deleteOnExit alone removes only an empty directory, so the hook deletes the contents
            // recursively. One hook is registered per call.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    deleteDir(tempDir);
                }
            });
            tempDir.deleteOnExit();

            return tempDir;
        } catch (IOException e) {
            throw new FentatraException("Could not create temp directory", e);
        }
    }

    /**
     * Tries to find the specified command as an executable in each of the specified dirs.
     *
     * @param executable The executable to look for.
     * @param paths      The dirs to look in.
     * @return The full path, relying on the first executable command found in one of the dirs, for example
     * '/usr/bin/curl'. If the command was not found in any of the specified dirs, {@code null} gets returned instead.
     */
    public static String findCommandInDirs(String executable, String... paths) {
        // The first dir holding a regular, executable file of that name wins. Null entries are
        // skipped, and no dirs gives null.
        for (String path : paths) {
            if (path != null) {
                File file = new File(path, executable);
                if (file.isFile() && file.canExecute()) {
                    logger.debug("Found " + executable + " in " + path);
                    return file.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Executes this PowerShell command and returns the output. If the return code of the command is not 0, an
     * exception gets thrown instead.
     *
     * @param command The command to execute.
     * @return The output of the command.
     */
    public static String execPowerShellCommand(String command) {
        // The whole command is passed to powershell as one argument, with no retries and no extra
        // success codes.
        return execCommandWithRetries(0, new ArrayList<String>(), new HashMap<String, Integer>(), "powershell", command);
    }

    /**
     * Executes this PowerShell command and returns the output. If the return code of the command is not 0, an
     * exception gets thrown instead.
     * In case one of the exceptionMessages is encountered, the command gets retried up to 3 times with an
     * exponential backoff.
     *
     * @param exceptionMessages The exceptionMessages to retry on.
     * @param command           The command to execute.
     * @return The output of the command.
     */
    public static String execPowerShellCommand(List<String> exceptionMessages, String command) {
        // 3 retries means up to 4 attempts, sleeping 1, 2 and 4 s between them, and only when the
        // output contains one of exceptionMessages.
        return execCommandWithRetries(3, exceptionMessages, new HashMap<String, Integer>(), "powershell", command);
    }

    /**
     * Executes this command and forwards output and error stream of the child process. If the return code of the
     * command is not 0, an exception gets thrown instead.
     *
     * @param command The command and its arguments.
     */
    public static void execInteractiveCommand(String... command) {
        execInteractiveCommand(null, command);
    }

    /**
     * Executes this command and forwards output and error stream of the child process. If the return code of the
     * command is not 0, an exception gets thrown instead.
     *
     * @param environmentVariables The environment variables of the command.
     * @param command              The command and its arguments.
     */
    public static void execInteractiveCommand(Map<String, String> environmentVariables, String... command) {
        String commandString = StringUtils.arrayToDelimitedString(command, " ");
        // inheritIO sends the child's streams to this JVM's console, so nothing is captured and
        // errors report only the exit code.
        ProcessBuilder pb = new ProcessBuilder(command).inheritIO();
        if (environmentVariables != null) {
            // Entries are added on top of the inherited environment and replace variables of the
            // same name.
            pb.environment().putAll(environmentVariables);
        }

        try {
            Process p = pb.start();
            int returnCode = p.waitFor();
            if (returnCode != 0) {
                throw new FentatraException("Executing " + commandString + " failed! (Return code: " + returnCode + ")");
            }
        } catch (IOException | InterruptedException e) {
            throw new FentatraException("Executing " + commandString + " failed: " + e.getMessage());
        }
    }

    /**
     * Executes this command and returns its output. The output stream and error stream of the child process are
     * redirected and stored. If the return code of the command is not 0, an exception gets thrown instead.
     *
     * @param command The command and its arguments.
     * @return The command's output.
     */
    public static String execCommand(String command, String... args) {
        return execCommandWithRetries(0, new ArrayList<String>(), new HashMap<String, Integer>(), command, args);
    }

    /**
     * Executes this command and returns its output. The output stream and error stream of the child process are
     * redirected and stored. If the return code of the command is not 0, an exception gets thrown instead. In case one
     * of the exceptionMessages is encountered, the command gets retried (up to the number of retries).
     *
     * @param retries       The number of retries to perform with an exponential backoff (0 = no retries).
     * @param retryOn       The output or error stream matches to retry on.
     * @param successCodes  Output or error stream matches mapped to the non-zero exit codes which count as success.
     * @param command       The command and its arguments.
     * @return The command's output.
     */
    public static String execCommandWithRetries(int retries, List<String> retryOn, Map<String, Integer> successCodes, String command, String... args) {
        // Args are passed as separate arguments, not through a shell, so no quoting or expansion
        // happens.
        List<String> cmdArgs = new ArrayList<String>();
        cmdArgs.add(command);
        cmdArgs.addAll(Arrays.asList(args));

        // Used only in log and error messages.
        final String commandStr = command + " " + StringUtils.arrayToDelimitedString(args, " ");

        Tuple3<String, String, Integer> processOutput = null;
        // Makes retries + 1 attempts. A negative count runs none and the method returns "".
        for (int retry = 0; retry <= retries; retry++) {
            ProcessBuilder pb = new ProcessBuilder(cmdArgs);
            try {
                final Process localProcess = pb.start();

                try {
                    // Both streams are read to the end before waitFor, all within the 30 s limit.
                    processOutput = runWithTimeout(new Callable<Tuple3<String, String, Integer>>() {
                        @Override
                        public Tuple3<String, String, Integer> call() throws Exception {
                            // stderr is read on its own thread, so a child that fills that pipe
                            // before closing stdout does not block.
                            FutureTask<String> stdErr = new FutureTask<String>(new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    return IOUtils.copyToString(localProcess.getErrorStream());
                                }
                            });
                            ThreadUtils.runAsync(stdErr);
                            return Tuple3.of(IOUtils.copyToString(localProcess.getInputStream()),
                                             stdErr.get(),
                                             localProcess.waitFor());
                        }
                    }, 30, TimeUnit.SECONDS);
                } catch (TimeoutException te) {
                    // destroy ends the child so the reading thread can finish. A timed-out attempt
                    // is retried without a backoff sleep.
                    localProcess.destroy();
                    if (retry < retries) {
                        logger.warn("Timeout executing command: " + commandStr + " => retrying ...");
                    } else {
                        // Thrown inside the outer try, so the catch below wraps it in a
                        // FentatraException.
                        throw te;
                    }
                    continue;
                }

            } catch (Exception e) {
                if (retry < retries) {
                    logger.debug("Unable to execute command: " + commandStr + " => retrying ...", e);
                    // Backoff doubles each attempt: 1000 << 0, 1, 2 gives 1 s, 2 s, 4 s.
                    ThreadUtils.sleep(1000 * (1 << retry));
                    continue;
                } else {
                    throw new FentatraException("Unable to execute command: " + commandStr, e);
                }
            }

            if (matchesSuccess(successCodes, processOutput.getE1(), processOutput.getE2(), processOutput.getE3())) {
                // The exit code is rewritten to 0 so the check after the loop accepts an exit code
                // listed in successCodes.
                processOutput = Tuple3.of(processOutput.getE1(), processOutput.getE2(), 0);
                break;
            }

            // Retries only while attempts remain, and only for a non-zero exit whose output
            // contains a retryOn string. Any other failure stops at once.
            if (retry < retries && matchesRetry(retryOn, processOutput.getE1(), processOutput.getE2(), processOutput.getE3())) {
                logger.debug("Command failed (exit code -> " + processOutput.getE3() + "): " + commandStr + " => Retrying...");
                ThreadUtils.sleep(1000 * (1 << retry));
            } else {
                break;
            }
        }

        if (processOutput != null) {
            // A non-zero exit left after the last attempt is thrown with both streams for
            // diagnosis.
            if (processOutput.getE3() != 0) {
                throw new FentatraException("Command failed (exit code -> " + processOutput.getE3() + "): \n"
                                + commandStr + "\n"
                                + "Standard Output:\n"
                                + processOutput.getE1() + "\n"
                                + "Standard Error:\n"
                                + processOutput.getE2());
            }
            return processOutput.getE1();
        }

        // Reached only when retries is negative, since every attempt that runs either sets
        // processOutput or throws.
        return "";
    }

    /**
     * Exit 0 is always success. Otherwise an entry matches only when its value equals exitCode and
     * its key appears in stdout or stderr, e.g. {"PID"=1} accepts exit 1 from ps.
     */
    private static boolean matchesSuccess(Map<String, Integer> success, String stdOut, String stdErr, int exitCode) {
        if (exitCode == 0) {
            return true;
        }

        for (Map.Entry<String, Integer> wokedInSpiteOf : success.entrySet()) {
            if (   (exitCode == wokedInSpiteOf.getValue())
                && ( stdOut.contains(wokedInSpiteOf.getKey()) ||
                     stdErr.contains(wokedInSpiteOf.getKey()) ) ) {
                return true;
            }
        }

        return false;
    }

    private static boolean matchesRetry(List<String> retry, String stdOut, String stdErr, int exitCode) {
        // A zero exit is never retried and an empty list never retries. An empty string in the
        // list matches any output.
        if (exitCode == 0) {
            return false;
        }

        for (String retryString : retry) {
            if (stdOut.contains(retryString) ||
                stdErr.contains(retryString)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Executes this command, without waiting for it to finish.
     *
     * @param command The command and its arguments.
     */
    public static void execCommandAsync(String... command) {
        try {
            if (runningOnWindows()) {
                // cmd's start command gets a dummy '""' title arg before the actual command.
                List<String> cmd = new ArrayList<String>();
                cmd.addAll(Arrays.asList("cmd", "/c", "start", "\"\""));
                cmd.addAll(Arrays.asList(command));
                // The process is not waited for and its streams are not read.
                Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
            } else {
                Runtime.getRuntime().exec(command);
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to execute command: " + StringUtils.arrayToDelimitedString(command, " ") + " (" + e.getMessage() + ")");
        }
    }

    /**
     * Deletes this dir and all its files and sub-dirs.
     *
     * @param directory The dir to delete.
     */
    public static void deleteDir(File directory) {
        if (directory == null) {
            return;
        }

        // listFiles returns null for a non-directory or on an I/O error; then only the path itself
        // is deleted.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Children go first because File.delete fails on a non-empty directory.
                    // Failures are ignored, so entries may remain.
                    deleteDir(file);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        directory.delete();
    }

    /**
     * Creates a hard link from link to target.
     * <p/>
     * On Linux and Mac that's an 'ln -s'.
     * <p/>
     * On Windows that's a 'mklink /j'.
     *
     * @param source The link source (the pointer).
     * @param target The link target (the object).
     */
    public static void createDirHardLink(File source, File target) {
        // mklink takes the link then the target, while ln takes the target then the link name,
        // hence the swapped order below. mklink /j creates a directory junction.
        if (runningOnWindows()) {
            execCommand("cmd", "/c", "mklink", "/j", source.getAbsolutePath(), target.getAbsolutePath());
            return;
        }
        if (runningOnMac()) {
            execCommand("ln", "-s", target.getAbsolutePath(), source.getAbsolutePath());
            return;
        }
        execCommand("ln", "-s", target.getAbsolutePath(), source.getAbsolutePath());
    }

    /**
     * Checks if a process with the specified name is currently running on the machine.
     *
     * @param processName The name of the process to check. For this to show up on Windows, the extension (.exe) is required.
     * @return {@code true} if the process is running, {@code false} if not.
     */
    public static boolean isRunning(String processName) {
        if (runningOnWindows()) {
            return execCommand("tasklist", "/FI", "IMAGENAME eq " + processName).contains(processName);
        }

        // Matches the name anywhere in the ps output, including command arguments.
        return execCommand("ps", "ax").contains(processName);
    }

    /**
     * Checks if a process with the specified pid is currently running on the machine.
     *
     * @param pid The pid of the process to check.
     * @return {@code true} if the process is running, {@code false} if not.
     */
    public static boolean isRunning(int pid) {
        String strPid = String.valueOf(pid);
        if (runningOnWindows()) {
            return execCommand("tasklist", "/FI", "PID eq " + pid).contains(strPid);
        }

        Map<String, Integer> okString = new HashMap<String, Integer>();
        // Exit code 1 with a PID header in the output counts as success.
        okString.put("PID", 1);
        // The answer then rests only on whether the pid text appears in the output.
        return execCommandWithRetries(0, new ArrayList<String>(), okString, "ps", "-p", strPid).contains(strPid);
    }

    /**
     * Kills the process with the specified name if it is currently running on the machine.
     *
     * @param processName The name of the process to kill. For this to show up on Windows, the extension (.exe) is required.
     */
    public static void kill(String processName) {
        if (runningOnWindows()) {
            execCommand("taskkill", "/IM", processName, "/F");
        } else {
            // pkill exits 1 when no process matches, which execCommand turns into a
            // FentatraException.
            execCommand("pkill", processName);
        }
    }

    /**
     * Kills the process with the specified pid if it is currently running on the machine.
     *
     * @param pid The pid of the process to kill.
     */
    public static void kill(int pid) {
        String strPid = String.valueOf(pid);
        if (runningOnWindows()) {
            execCommand("taskkill", "/PID", strPid, "/F");
        } else {
            // -9 sends SIGKILL, which the process cannot catch, so it gets no chance to clean up.
            execCommand("kill", "-9", strPid);
        }
    }

    /**
     * Deletes the specified file. Retries 3 times (with a 1 second sleep between attempts) if unsuccessful, before
     * finally scheduling the file to be deleted on exit.
     *
     * @param file The file to delete.
     */
    public static void deleteFile(File file) {
        if (file == null) {
            return;
        }

        // 3 retries means up to 4 delete attempts and 3 s of sleep before falling back to
        // deleteOnExit.
        int count = 3;
        while (!file.delete()) {
            if (count-- == 0) {
                file.deleteOnExit();
                logger.debug("Unable to delete " + file.getAbsolutePath());
                return;
            }

            ThreadUtils.sleep(1000);
        }
    }

    /**
     * Deletes the specified link. On Windows this is done using cmd /c rmdir.
     *
     * @param link The link to delete.
     */
    public static void deleteDirHardLink(File link) {
        if (null == link) {
            return;
        }

        if (runningOnWindows()) {
            // rmdir on a junction removes the link only, not the target's contents.
            execCommand("cmd", "/c", "rmdir", link.getAbsolutePath());
            return;
        }
        execCommand("rm", link.getAbsolutePath());
    }

    /**
     * Checks whether a directory is empty.
     *
     * @param directory The directory to check.
     * @return {@code true} if the directory is empty or can't be listed, {@code false} if not.
     */
    public static boolean isDirEmpty(File directory) {
        // A null listing (not a directory, or an I/O error) counts as empty.
        String[] files = directory.list();
        return files == null || files.length == 0;
    }

    /**
     * @return {@code true} if the user is logged in as root, {@code false} if not.
     */
    public static boolean isRoot() {
        // Compares the user.name property, not the effective user id.
        return "root".equals(getUserName());
    }

    /**
     * Retrieves current user's name.
     *
     * @return The user's name.
     */
    public static String getUserName() {
        return System.getProperty("user.name");
    }

    /**
     * Retrieves current user's id.
     *
     * @return The user's id.
     */
    public static int getUserId() {
        // trim drops the trailing newline; non-numeric output throws NumberFormatException.
        return Integer.parseInt(execCommand("id", "-u").trim());
    }

    /**
     * Retrieves current user's group id.
     *
     * @return The user's group id.
     */
    public static int getGroupId() {
        return Integer.parseInt(execCommand("id", "-g").trim());
    }

    /**
     * Renames the specified source to the specified target.
     * <p/>
     * Retries 3 times (with a 1 second sleep between attempts) if unsuccessful, before finally throwing an exception.
     *
     * @param source The source file.
     * @param target The target file.
     */
    public static void renameFile(File source, File target) {
        int count = 3;
        // Up to 4 rename attempts. After each failure an existing target is deleted, since
        // renameTo does not replace an existing file on every platform. Each deleteFile may itself
        // wait up to 3 s.
        while (!source.renameTo(target)) {
            if (count-- == 0) {
                throw new FentatraException("Unable to rename " + source.getAbsolutePath() + " to " + target.getAbsolutePath());
            }

            ThreadUtils.sleep(1000);

            if (target.exists()) {
                deleteFile(target);
            }
        }
    }

    /**
     * Retrieves the file extension of the specified file, without the dot.
     *
     * @param filename The file name.
     * @return The file extension without the dot.
     */
    public static String getFileExtension(String filename) {
        try {
            // With no dot lastIndexOf gives -1, so the whole name is returned: "README" gives
            // "README", "a.tar.gz" gives "gz". The catch only covers a null name.
            return filename.substring(filename.lastIndexOf(".") + 1);
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Retrieves the file name without its extension.
     *
     * @param filename The file name.
     * @return The file name without its extension.
     */
    public static String getFileNameWithoutExtension(String filename) {
        try {
            // Unlike getFileExtension, a name without a dot gives "" because substring(0, -1)
            // throws; "a.tar.gz" gives "a.tar".
            return filename.substring(0, filename.lastIndexOf("."));
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Checks whether the specified executable is present in the operating system {@code PATH}.
     *
     * @param executable The executable to check.
     * @return {@code true} if it is present, {@code false} if not.
     */
    public static boolean executableExists(String executable) {
        // where and which exit non-zero when the executable isn't found, which execCommand turns
        // into an exception.
        String command = runningOnWindows() ? "where" : "which";

        try {
            execCommand(command, executable);
            return true;
        } catch (Exception e) {
            // Any failure, including the lookup command itself being missing, counts as not found.
            logger.debug("Unable to find " + executable + ": " + ExceptionUtils.getRootCause(e).getMessage());
            return false;
        }
    }
}
