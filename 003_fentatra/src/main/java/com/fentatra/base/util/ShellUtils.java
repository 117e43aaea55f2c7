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
 * Provide utility functions for interacting with the underlying OS.
 */
public class ShellUtils {

	/**
	 * The logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ShellUtils.class);

	/**
	 * Prevents instantiation.
	 */
	private ShellUtils() {
	}

	/**
	 * Runs the callable on its own single thread and waits at most the given time. shutdown() does
	 * not interrupt a running task, so after a timeout the worker thread only ends once the
	 * callable returns.
	 */
	private static <T> T timedCall(Callable<T> c, long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
		FutureTask<T> task = new FutureTask<T>(c);
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		try {
			executorService.execute(task);
			return task.get(timeout, timeUnit);
		}
		finally {
			executorService.shutdown();
		}
	}

	/**
	 * Is Fentatra currently running on Windows?
	 *
	 * @return {@code true} if running on Windows, {@code false} if not.
	 */
	public static boolean runningOnWindows() {
		return getOsName().startsWith("windows");
	}

	/**
	 * Is Fentatra currently running on Mac OS X?
	 *
	 * @return {@code true} if running on Mac OS X, {@code false} if not.
	 */
	public static boolean runningOnMac() {
		return getOsName().startsWith("mac");
	}

	/**
	 * Is Fentatra currently running on Linux?
	 *
	 * @return {@code true} if running on Linux, {@code false} if not.
	 */
	public static boolean runningOnLinux() {
		return getOsName().startsWith("linux");
	}

	/**
	 * Get the OS name.
	 *
	 * @return The current OS name.
	 */
	private static String getOsName() {
		// The "generic" default makes all runningOn* checks false when the property is missing.
		// Lower-casing lets "Windows 10" match "windows".
		return System.getProperty("os.name", "generic").toLowerCase();
	}

	/**
	 * Create this directory along with all necessary parent directories.
	 *
	 * @param dir The directory to create.
	 */
	public static void mkdir(String dir) {
		mkdir(new File(dir));
	}

	/**
	 * Create this directory along with all necessary parent directories.
	 *
	 * @param dir The directory to create.
	 */
	public static void mkdir(File dir) {
		// The result of mkdirs() is ignored, so an existing directory or a failure passes
		// silently.
		dir.mkdirs();
	}

	/**
	 * Creates an empty temporary directory which gets automatically deleted once fentatra exits.
	 *
	 * @return The created temp directory.
	 */
	public static File mkTempDir() {
		try {
			final File temp = Files.createTempDirectory("boxtmp").toFile();
			// deleteOnExit only removes an empty directory, so this hook clears the contents
			// first.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					deleteDir(temp);
				}
			});
			temp.deleteOnExit();
			return temp;
		} catch (IOException e) {
			throw new FentatraException("Could not create temp directory", e);
		}
	}

	/**
	 * Returns the absolute path to this command searching in the specified dirs in order.
	 *
	 * @param command The command to look for.
	 * @param dirs The dirs to search
	 * @return The absolute path of the command, or {@code null} if not found.
	 */
	public static String findCommandInDirs(String command, String... dirs) {
		for (String dir : dirs) {
			// Null entries are skipped, so callers may pass unset locations directly.
			if (dir != null) {
				File file = new File(dir, command);
				if (file.isFile() && file.canExecute()) {
					LOGGER.debug("Found " + command + " in " + dir);
					return file.getAbsolutePath();
				}
			}
		}

		return null;
	}

	/**
	 * Executes the specified Powershell cmd.
	 *
	 * @param cmd The powershell cmd to execute.
	 * @return The result from the PowerShell command.
	 */
	public static String execPowerShellCommand(String cmd) {
		return execCommandWithRetries(0, new ArrayList<String>(), new HashMap<String, Integer>(), "powershell", cmd);
	}

	/**
	 * Executes the specified Powershell cmd.
	 *
	 * @param retryOutputs Output messages (stdout or stderr) that indicate the PowerShell cmd should be retried up to 3 times.
	 * @param cmd The powershell cmd to execute.
	 * @return The result from the PowerShell command.
	 */
	public static String execPowerShellCommand(List<String> retryOutputs, String cmd) {
		// A maxRetries of 3 means up to 4 attempts, retried only on the given outputs or on an
		// execution error.
		return execCommandWithRetries(3, retryOutputs, new HashMap<String, Integer>(), "powershell", cmd);
	}

	/**
	 * Executes the specified command in an interactive mode.
	 *
	 * @param commands The arguments.
	 */
	public static void execInteractiveCommand(String... commands) {
		execInteractiveCommand(null, commands);
	}

	/**
	 * Executes the specified command in an interactive mode.
	 *
	 * @param envvars Extra environment variables. (may be {@code null})
	 * @param commands The arguments.
	 */
	public static void execInteractiveCommand(Map<String, String> envvars, String... commands) {
		String commandStr = StringUtils.arrayToDelimitedString(commands, " ");

		// The child shares this process's console, so its output is shown and not captured.
		ProcessBuilder processBuilder = new ProcessBuilder(commands).inheritIO();
		if (envvars != null) {
			// These variables are added to the inherited environment and override entries with the
			// same name.
			processBuilder.environment().putAll(envvars);
		}

		try {
			Process process = processBuilder.start();
			int exitCode = process.waitFor();

			if (exitCode != 0) {
				throw new FentatraException("Executing " + commandStr + " failed! (Return code: " + exitCode + ")");
			}
		} catch (IOException | InterruptedException e) {
			throw new FentatraException("Executing " + commandStr + " failed: " + e.getMessage());
		}
	}

	/**
	 * Executes the specified command and returns its output.
	 *
	 * @param command The command.
	 * @param args The arguments.
	 * @return The standard output collected from the executed command.
	 */
	public static String execCommand(String command, String... args) {
		return execCommandWithRetries(0, new ArrayList<String>(), new HashMap<String, Integer>(), command, args);
	}

	/**
	 * Executes the specified command and returns its output. It retries executing the command based on first parameter,
	 * or an output failure. Additionally it has also a list of outputs that when encountered indicate that the command
	 * actually succeeded and should not be retried
	 *
	 * @param maxRetries The number of retries.
	 * @param retryOutputs A list of outputs, which if found in stdout or stderror, indicate a command execution failure
	 *                     and retry is needed.
	 * @param notFailedOutputs A map where key is an output, which if found in stdout or stderror, indicate a non-failure
	 *                         and retry is not needed, even if the process returns a non-zero exit code. The value is
	 *                         the exit code for which we don't need to retry.
	 * @param command The command.
	 * @param args The arguments.
	 * @return The standard output collected from the executed command.
	 */
	public static String execCommandWithRetries(int maxRetries,
												List<String> retryOutputs,
												Map<String, Integer> notFailedOutputs,
												String command, String... args) {
		final List<String> commands = new ArrayList<String>();
		commands.add(command);
		commands.addAll(Arrays.asList(args));

		// This string is used only in messages. The arguments go to the process separately and are
		// not parsed by a shell.
		String commandStr = command + " " + StringUtils.arrayToDelimitedString(args, " ");

		Tuple3<String, String, Integer> result = null;
		// Makes maxRetries + 1 attempts, so 0 means a single attempt.
		for (int i = 0; i <= maxRetries; i++) {
			ProcessBuilder processBuilder = new ProcessBuilder(commands);
			try {
				final Process process = processBuilder.start();

				try {
					result = timedCall(new Callable<Tuple3<String, String, Integer>>() {
						public Tuple3<String, String, Integer> call() throws Exception {
							// Both streams are read to their end before waitFor(), and the exit
							// code becomes the third element.
							FutureTask<String> errTask = new FutureTask<String>(new Callable<String>() {
								public String call() throws Exception {
									return IOUtils.copyToString(process.getErrorStream());
								}
							});
							ThreadUtils.runAsync(errTask);
							String stdOut = IOUtils.copyToString(process.getInputStream());
							String stdErr = errTask.get();
							return Tuple3.of (stdOut, stdErr, process.waitFor());
						}
					}, 30, TimeUnit.SECONDS);
				} catch (TimeoutException te) {
					// Destroying the process closes its streams, which lets the stream-reading
					// task return. A retry after a timeout starts at once, without the backoff
					// sleep.
					process.destroy();

					if (i < maxRetries) {
						LOGGER.warn("Timeout executing command: " + commandStr + " => retrying ...");
						continue;
					}
					// This rethrow is caught by the outer catch below, where i equals maxRetries,
					// so a final timeout surfaces as a FentatraException that wraps the
					// TimeoutException.
					throw te;
				}
			} catch (Exception e) {
				if (i < maxRetries) {
					LOGGER.debug("Unable to execute command: " + commandStr + " => retrying ...", e);
					//backoff on the thread for 1,2,4,8.... seconds
					ThreadUtils.sleep(1000 * (1 << i));
					continue;
				} else {
					throw new FentatraException("Unable to execute command: " + commandStr, e);
				}
			}

			// An output accepted by notFailedOutputs has its exit code replaced with 0, so the
			// check after the loop returns stdout instead of throwing.
			if (succeeded(notFailedOutputs, result.getE1(), result.getE2(), result.getE3())) {
				result = Tuple3.of (result.getE1(), result.getE2(), 0);
				break;
			} else if (i < maxRetries && shouldRetry(retryOutputs, result.getE1(), result.getE2(), result.getE3())) {
				LOGGER.debug("Command failed (exit code -> " + result.getE3() + "): " + commandStr + " => Retrying...");
				//backoff on the thread for 1,2,4,8.... seconds
				ThreadUtils.sleep(1000 * (1 << i));
			} else {
				break;
			}
		}

		// result stays null only when maxRetries is negative, because then the loop never runs and
		// "" is returned.
		if (result != null) {
			if (result.getE3() != 0) {
				throw new FentatraException("Command failed (exit code -> " + result.getE3() + "): \n" + commandStr +
						"\nStandard Output:\n" + result.getE1() +
						"\nStandard Error:\n" + result.getE2());
			} else {
				return result.getE1();
			}
		} else {
			return "";
		}
	}

	/**
	 * Exit code 0 always counts as success. Any other code counts only if it equals an entry's
	 * value and that entry's key appears in stdout or stderr.
	 */
	private static boolean succeeded(Map<String, Integer> notFailedOutputs, String stdOut, String stdErr, int result) {
		if (result == 0) {
			return true;
		}
		for(Map.Entry<String, Integer> entry : notFailedOutputs.entrySet()) {
			if (result == entry.getValue() &&
					(stdOut.contains(entry.getKey()) || stdErr.contains(entry.getKey()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A successful exit is never retried, and an empty retryOutputs list never triggers a retry.
	 */
	private static boolean shouldRetry(List<String> retryOutputs, String stdOut, String stdErr, int result) {
		if (result == 0) {
			return false;
		}

		for (String retryOutput : retryOutputs) {
			if (stdOut.contains(retryOutput) || stdErr.contains(retryOutput)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Executes the specified command in async mode (Does not wait for the result or capture its output).
	 *
	 * @param commands The arguments.
	 */
	public static void execCommandAsync(String... commands) {
		try {
			if (runningOnWindows()) {
				List<String> cmdList = new ArrayList<String>();
				// cmd's start treats its first quoted argument as a window title. The empty ""
				// title keeps a quoted command from being taken as the title, and start does not
				// wait for the command.
				cmdList.addAll(Arrays.asList("cmd", "/c", "start", "\"\""));
				cmdList.addAll(Arrays.asList(commands));

				Runtime.getRuntime().exec(cmdList.toArray(new String[cmdList.size()]));
			} else {
				Runtime.getRuntime().exec(commands);
			}
		} catch (IOException e) {
			throw new FentatraException("Unable to execute command: " + StringUtils.arrayToDelimitedString(commands, " ") +
					" (" + e.getMessage() + ")");
		}
	}

    /**
     * Delete recursively this directory along with all its files and sub-directories.
     *
     * @param dir The directory to delete.
     */
    public static void deleteDir(File dir) {
        if (dir == null) {
            return;
        }

        // listFiles() returns null for a non-directory or on an I/O error, and then only dir
        // itself is deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDir(f);
                } else {
                    f.delete();
                }
            }
        }

        dir.delete();
    }

    /**
     * Establishes a hard link representing the specified target directory.
     *
     * @param hardLink The hard link to create.
     * @param destinationDir The target directory.
     */
    public static void createDirHardLink(File hardLink, File destinationDir) {
        if (runningOnWindows()) {
            // mklink /j creates a directory junction.
            execCommand("cmd", "/c", "mklink", "/j", hardLink.getAbsolutePath(), destinationDir.getAbsolutePath());
        } else if (runningOnMac()) {
            execCommand("ln", "-s", destinationDir.getAbsolutePath(), hardLink.getAbsolutePath());
        } else {
            execCommand("ln", "-s", destinationDir.getAbsolutePath(), hardLink.getAbsolutePath());
        }
    }

    /**
     * Is a named process running ?
     *
     * @param process The name of the process.
     * @return {@code true} if running, {@code false} if not.
     */
    public static boolean isRunning(String process) {
        if (runningOnWindows()) {
            return execCommand("tasklist", "/FI", "IMAGENAME eq " + process ).contains(process);
        } else {
            return execCommand("ps", "ax").contains(process);
        }
    }

    /**
     * Is a process with the given pid running ?
     *
     * @param pid The pid of the running process
     * @return {@code true} if running, {@code false} if not.
     */
    public static boolean isRunning(int pid) {
        String pidStr = "" + pid;
        if (runningOnWindows()) {
            return execCommand("tasklist", "/FI", "PID eq " + pid).contains(pidStr);
        } else {
            Map<String, Integer> notFailedOutputs = new HashMap<String, Integer>();
            // A ps -p call for a pid that doesn't exist exits with 1 and still prints its PID
            // header. Treating that as success makes a missing process return false instead of
            // throwing.
            notFailedOutputs.put("PID", 1);
            return execCommandWithRetries(0, new ArrayList<String>(), notFailedOutputs, "ps", "-p", pidStr).contains(pidStr);
        }
    }

    /**
     * Kills all processes of this name.
     *
     * @param process The process name.
     */
    public static void kill(String process) {
        if (runningOnWindows()) {
            execCommand("taskkill", "/IM", process, "/F");
        } else {
            execCommand("pkill", process);
        }
    }

    /**
     * Kills the process with the specified process id.
     *
     * @param pid The pid of the running process
     */
    public static void kill(int pid) {
        String pidStr = "" + pid;
        if (runningOnWindows()) {
            execCommand("taskkill", "/PID", pidStr, "/F");
        } else {
            execCommand("kill", "-9", pidStr);
        }
    }

	/**
	 * Delete this file.
	 *
	 * @param file The file to delete.
	 */
	public static void deleteFile(File file) {
		if (file == null) {
			return;
		}

		// Makes up to 4 delete attempts with 1 second between them, then schedules deletion at JVM
		// exit.
		int retries = 3;
		while (!file.delete()) {
			if (retries-- == 0) {
				file.deleteOnExit();
				LOGGER.debug("Unable to delete " + file.getAbsolutePath());
				return;
			}
			ThreadUtils.sleep(1000L);
		}
	}

    /**
     * Deletes this hard link.
     *
     * @param hardLink The hard link to delete.
     */
    public static void deleteDirHardLink(File hardLink) {
        if (hardLink == null) {
            return;
        }

        if (runningOnWindows()) {
            execCommand("cmd", "/c", "rmdir", hardLink.getAbsolutePath());
        } else {
            execCommand("rm", hardLink.getAbsolutePath());
        }
    }

    /**
     * Is this directory empty ?
     *
     * @param dir The directory to check.
     * @return {@code true} if it's an empty directory, {@code false} if not.
     */
    public static boolean isDirEmpty(File dir) {
        String[] files = dir.list();
        // A null listing (not a directory, or an I/O error) counts as empty.
        return (files == null || files.length == 0);
    }

    /**
     * Is the current user root ?
     *
     * @return {@code true} if root, {@code false} if not.
     */
    public static boolean isRoot() {
        return "root".equals(getUserName());
    }

    /**
     * Get the current user name.
     *
     * @return The current user name.
     */
    public static String getUserName() {
        return System.getProperty("user.name");
    }

    /**
     * Get the current user id.
     *
     * @return The current user id.
     */
    public static int getUserId() {
        // Parses trimmed stdout. Non-numeric output throws NumberFormatException.
        return Integer.parseInt(execCommand("id", "-u").trim());
    }

    /**
     * Get the current user group id.
     *
     * @return The current user group id.
     */
    public static int getGroupId() {
		return Integer.parseInt(execCommand("id", "-g").trim());
	}

    /**
     * Rename the source file to the target file.
     *
     * @param src The source file.
     * @param dest The target file.
     */
    public static void renameFile(File src, File dest) {
        // Makes up to 4 rename attempts with 1 second between them before giving up.
        int retries = 3;
        while (!src.renameTo(dest)) {
            if (retries-- == 0) {
                throw new FentatraException("Unable to rename " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
            }
            ThreadUtils.sleep(1000L);

            // Removes an existing target between attempts so that a later renameTo can succeed
            // where it refuses to overwrite.
            if (dest.exists()) {
                deleteFile(dest);
            }
        }
    }

    /**
     * Get extension name
     *
     * @param name The file name to check from which extension is retrieved.
     * @return The text after the last dot of this file name, or the whole name if it contains no dot.
     */
    public static String getFileExtension(String name) {
        try {
            // If there is no dot, lastIndexOf gives -1, so substring(0) returns the whole name.
            // The catch is only reached for a null name.
            return name.substring(name.lastIndexOf(".") + 1);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Get file name without its extension.
     *
     * @param name The file name to check from which extension is removed.
     * @return The file name without its extension, or an empty string if it has no extension.
     */
    public static String getFileNameWithoutExtension(String name) {
        try {
            // If there is no dot, lastIndexOf gives -1 and substring throws, which leads to "".
            // For "a.tar.gz" the result is "a.tar".
            return name.substring(0, name.lastIndexOf("."));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Does this system executable exist ?
     *
     * @param executable The name of the executable to check.
     * @return {@code true} if it exists, {@code false} if not.
     */
    public static boolean executableExists(String executable) {
        String command;

        if (runningOnWindows()) {
            command = "where";
        } else {
            command = "which";
        }

        try {
            // where and which exit with a non-zero code when nothing is found, so the exception is
            // the signal that the executable is missing. Their output is ignored.
            execCommand(command, executable);
            return true;
        } catch (Exception e) {
            LOGGER.debug("Unable to find " + executable + ": " + ExceptionUtils.getRootCause(e).getMessage());
            return false;
        }
    }
}
