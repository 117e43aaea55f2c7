/*
 * Carries out the client's commands: fusing images from payloads, listing, removing, pushing,
 * pulling and converting them, creating, configuring, scaling and destroying apps, and running,
 * killing, inspecting, opening and reading logs of their instances. The constructor wires one
 * console, which is also the certificate manager, plus an inventory and a repository that both use
 * it, a dev agent, and a local platform factory; every public command then reads a config object.
 * Commands in the dev environment act on a local platform with its VMs on this machine. Other
 * environments start remote tasks whose messages are polled and printed until the task reports
 * completion. Coordinates are resolved through getImageCoordinates and getAppCoordinates, which
 * can fall back to building an image spec from the payload and looking up its fingerprint locally
 * and in the vault.
 */
package com.fentatra.client.core;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.crypto.CryptoUtils;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.port.Port;
import com.fentatra.base.types.Capacity;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.Pair;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.BusyIndicator;
import com.fentatra.base.util.ByteArrayUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.client.core.api.command.AppResult;
import com.fentatra.client.core.api.command.AwsResult;
import com.fentatra.client.core.api.command.ConvertResult;
import com.fentatra.client.core.api.command.DbResult;
import com.fentatra.client.core.api.command.FuseResult;
import com.fentatra.client.core.api.command.ImageResult;
import com.fentatra.client.core.api.command.InstanceResult;
import com.fentatra.client.core.api.command.RunResult;
import com.fentatra.client.core.internal.cache.ActivationCache;
import com.fentatra.client.core.internal.cloudwatchlogs.CloudwatchLogsAwsLogs;
import com.fentatra.client.core.internal.cloudwatchlogs.CloudwatchLogsMockLogs;
import com.fentatra.client.core.internal.console.AppInfo;
import com.fentatra.client.core.internal.console.Console;
import com.fentatra.client.core.internal.dev.DevAgent;
import com.fentatra.client.core.internal.platform.AsciiTableInfo;
import com.fentatra.client.core.internal.platform.DevVM;
import com.fentatra.client.core.internal.platform.Instance;
import com.fentatra.client.core.internal.platform.LaunchResult;
import com.fentatra.client.core.internal.platform.LaunchSettings;
import com.fentatra.client.core.internal.platform.local.LocalPlatform;
import com.fentatra.client.core.internal.platform.local.LocalPlatformFactory;
import com.fentatra.client.core.internal.platform.local.LocalPlatformHealth;
import com.fentatra.client.core.internal.platform.local.hyperv.HyperVInstallation;
import com.fentatra.client.core.internal.platform.local.virtualbox.VirtualBoxInstallation;
import com.fentatra.client.core.privateuse.util.LogsUtils;
import com.fentatra.generator.Generator;
import com.fentatra.generator.app.App;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.LogsFilters;
import com.fentatra.generator.image.Image;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.image.spec.ImageSpec;
import com.fentatra.generator.image.spec.ImageSpecValidator;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;
import com.fentatra.generator.repository.Repository;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Fentatra {

	/**
	 * Logger name for machine-readable output; printMessagesFromLongRunningTask writes a finished
	 * task's JSON result here only when the client is the command line.
	 */
	public static final String FENTATRA_MACHINEREADABLE_LOGGER_NAME = "fentatra.machinereadable";

	private static final Logger MACHINE_READABLE_LOGGER = LoggerFactory.getLogger(FENTATRA_MACHINEREADABLE_LOGGER_NAME);

	private static final Logger LOGGER = LoggerFactory.getLogger(Fentatra.class);

	/**
	 * Exact component version that rm (local inventory only) and getDevHddComponent (inventory
	 * get) both ask for, so both resolve the same dev HDD.
	 */
	private static final String FENTATRA_DEV_HDD_VERSION = "2016.02.09";

	/**
	 * Static initializers run in textual order, so this captures the user's default locale before
	 * the static block switches it to English; createUserAgent still reports the real language and
	 * country from it.
	 */
	private static final Locale ORIGINAL_LOCALE = Locale.getDefault();

	static {
		// Limits the protocol versions that HTTPS connections opened through the JDK's
		// HttpsURLConnection may negotiate; being in the static initializer, it is in place before
		// any instance contacts the console.
		System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");

		// Always run in English.
		Locale.setDefault(Locale.ENGLISH);
	}

	/**
	 * Points to <basedir>/cache; its Components subdirectory is shared by the activation cache and
	 * the inventory.
	 */
	private final File cacheDir;

	/**
	 * Points to <basedir>/work; it holds the Images repository, the dev agent's and local
	 * platform's data, and the CA bundle written by ensureRdsCertIsAvailable.
	 */
	private final File workDir;

	/**
	 * Also stored as certificateManager, and passed to the inventory, repository and local
	 * platform factory, so it must exist before any of them is built.
	 */
	private final Console console;

	private final Inventory inventory;

	private final Repository repository;

	private final CertificateManager certificateManager;

	private final DevAgent devAgent;

	private final LocalPlatformFactory localPlatformFactory;

	/**
	 * True only when the client string is exactly "CommandLine"; it gates the JSON output of
	 * long-running tasks.
	 */
	private final boolean machineReadable;

	private final Proxy proxy;

	/**
	 * Passed unchanged to the console, inventory, repository and every CloudWatch log reader, so
	 * one flag governs all outgoing connections made through them.
	 */
	private final boolean insecure;

	/**
	 * Convenience form for API use: client name "API", prints the version banner and stays online.
	 */
	public Fentatra(FentatraConnectConfig connectConfig) {
		this(connectConfig, "API", true, false);
	}

	/**
	 * Field order matters: cacheDir, workDir, proxy and insecure are set before createConsole,
	 * createInventory and createRepository read them, and the console comes before the repository,
	 * which asks it for the owner. Account, messages and update info are logged once the console
	 * exists.
	 */
	public Fentatra(FentatraConnectConfig connectConfig, String client, boolean printVersion, boolean offline) {
		if (printVersion) {
			printVersion();
		}

		// Example: "CommandLine" gives machineReadable true and adds the update hint to the
		// upgrade line; "API" or any other string gives false and no hint.
		boolean commandline = "CommandLine".equals(client);
		machineReadable = commandline;

		File baseDir = connectConfig.basedir.get();
		cacheDir = new File(baseDir.getAbsolutePath() + "/cache");
		workDir = new File(baseDir.getAbsolutePath() + "/work");

		this.proxy = connectConfig.proxy.get();
		if (proxy != null) {
			LOGGER.debug("Proxy: " + proxy.getProtocol() + "://" + proxy.getHost() + ":" + proxy.getPort());
		}

		this.insecure = connectConfig.insecure.get();

		if (connectConfig.console.isSet()) {
			// Set before createConsole runs, so the property is already in place while the console
			// is being constructed.
			System.setProperty("fentatra.console", connectConfig.console.get());
		}
		console = createConsole(connectConfig, client, offline);
		certificateManager = console;
		inventory = createInventory();
		repository = createRepository();
		devAgent = createDevAgent();
		localPlatformFactory = new LocalPlatformFactory(workDir, repository, devAgent, console, connectConfig.platform.get());

		LOGGER.info("Account: " + console.getOwner() + " (" + console.getName() + ")" + (console.isOnline() ? "" : " [offline mode]"));
		LOGGER.info("");

		// Messages whose severity is "WARN" get a warning prefix; every other severity, including
		// a missing one, is logged plainly at info.
		List<Map<String, String>> messages = console.getMessages();
		if (!messages.isEmpty()) {
			for (Map<String, String> message : messages) {
				String severity = message.get("severity");
				String text = message.get("text");
				if ("WARN".equals(severity)) {
					LOGGER.warn("WARNING: " + text);
				} else {
					// TODO Should we handle INFO and ERROR messages differently?
					LOGGER.info(text);
				}
			}
			LOGGER.info("");
		}

		// A non-null update version means a newer client is available; getCommandLineUpgradeInfo
		// exposes the same value.
		if (console.getUpdateVersion() != null) {
			LOGGER.info("Fentatra client " + console.getUpdateVersion() + " upgrade available." + (commandline ? " Simply update with \"fentatra -u\"." : ""));
			LOGGER.info("");
		}

		LOGGER.debug("Cache Directory: " + cacheDir.getAbsolutePath());
		LOGGER.debug("Work  Directory: " + workDir.getAbsolutePath());
	}

	private DevAgent createDevAgent() {
		return new DevAgent(workDir);
	}

	Repository createRepository() {
		// The directory is created first because the repository keeps its images under
		// work/Images.
		ShellUtils.mkdir(workDir);
		return new Repository(console, console.getOwner(), proxy, insecure, new File(workDir.getAbsolutePath(), "Images"));
	}

	Inventory createInventory() {
		// Uses the same cache/Components directory that createConsole gives the activation cache.
		return new Inventory(console, proxy, insecure, new File(cacheDir.getAbsolutePath(), "Components"));
	}

	Console createConsole(FentatraConnectConfig connectConfig, String client, boolean offline) {
		// Reads cacheDir and proxy/insecure, so it may only run after those fields are assigned in
		// the constructor.
		ActivationCache activationCache = new ActivationCache(new File(cacheDir.getAbsolutePath(), "Components"));
		return new Console(activationCache, connectConfig.user.get(), connectConfig.secret.get(), createUserAgent(client), offline, proxy, insecure);
	}

	private String createUserAgent(String client) {
		// The OS part becomes "<os.name>; <os.version>; <os.arch>; <language>_<country>", using
		// the locale saved before the switch to English.
		String os = System.getProperty("os.name") + "; " + System.getProperty("os.version") + "; " + System.getProperty("os.arch") + "; " + ORIGINAL_LOCALE.getLanguage() + "_" + ORIGINAL_LOCALE.getCountry();
		String javaVersion = System.getProperty("java.runtime.version");

		VirtualBoxInstallation details = VirtualBoxInstallation.get();
		// A working installation (OK or OUTDATED) contributes its raw version; any other health
		// contributes the health name instead, e.g. the enum text for a missing install.
		boolean working = details.getHealth() == LocalPlatformHealth.OK || details.getHealth() == LocalPlatformHealth.OUTDATED;
		String virtualBoxVersion = working ? details.getRawVersion() : details.getHealth().toString();

		// Result shape: "<name>/<client version> <client> (<os part>) Java/<runtime>", followed by
		// the VirtualBox segment unless its value is null, and on Windows only a Hyper-V health
		// segment.
		return "Fentatra/" + FentatraConfig.VERSION + " " + client + " (" + os + ") Java/" + javaVersion + (virtualBoxVersion == null ? "" : " VirtualBox/" + virtualBoxVersion) + (ShellUtils.runningOnWindows() ? " Hyper-V/" + HyperVInstallation.get().getHealth() : "");
	}

	public static void printVersion() {
		// Logs the client version line, a notice line and a blank line; static so it can be called
		// before any instance exists.
		String title = "Fentatra client v." + FentatraConfig.VERSION;
		LOGGER.info(title);
		LOGGER.info("Copyright 2018 Fentatra GmbH. All rights reserved.");
		LOGGER.info("");
	}

	public FentatraConfig createConfig() {
		// The new config is bound to the console's owner, which later coordinate parsing and
		// validation use.
		return new FentatraConfig(console.getOwner());
	}

	public void inventory(FentatraConfig config) {
		LOGGER.info(inventoryAsString(config));
	}

	public String inventoryAsString(FentatraConfig config) {
		logConfig(config);

		// Lists every known version of the configured component; the online flag lets the table
		// reflect offline mode.
		ComponentId componentId = config.component.get();
		String toReturn = new AsciiTableInfo().listComponents(inventory.versions(componentId), componentId, console.isOnline());
		return toReturn;
	}

	private void logConfig(FentatraConfig config) {
		LOGGER.debug("");
		LOGGER.debug("Using configuration:");
		for (Map.Entry<String, String> entry : config.toMap().entrySet()) {
			LOGGER.debug(entry.getKey() + " -> " + entry.getValue());
		}
		LOGGER.debug("");
	}

	/**
	 * Fuses or reuses an image for the config, pushes it only when the vault flag is set, and
	 * returns its coordinates as text.
	 */
	public FuseResult fuse(FentatraConfig config) {
		logConfig(config);

		ImageSpecImpl imageSpec = createImageSpec(config);
		Image image = fuse(imageSpec, config);
		if (config.vault.get()) {
			repository.push(image);
		}

		return new FuseResult(new ImageResult(image.getCoordinates().toString()));
	}

	/**
	 * Rejects a null payload as a bug and coordinates of another owner as a user error. A missing
	 * app is created before anything else, even when a matching local image exists. Then an image
	 * with the same fingerprint is reused as is; otherwise the version is completed from the
	 * payload, replaced by a fallback version if it is already taken, and the image is generated
	 * into workDir.
	 */
	private Image fuse(ImageSpecImpl imageSpec, FentatraConfig config) {
		if (imageSpec.getPayload() == null) {
			throw new FentatraBugException("Unable to fuse Image! Payload is null!");
		}

		ImageCoordinates coordinates = imageSpec.getCoordinates();
		final AppCoordinates appCoordinates = coordinates.getAppCoordinates();

		// handle different owner: give some options and error out
		if (!console.getOwner().equals(coordinates.getOwner())) {
			// Example: for coordinates owned by another account, the message suggests "<app
			// name>:<version>" under the current owner or pointing at a payload file instead.
			throw new FentatraException("Unable to fuse image for different owner (" + coordinates.getOwner() + ")\n" + "=> try setting the image to " + appCoordinates.getName() + ":" + coordinates.getVersion() + " instead\n" + "=> try referring to a payload (jar, war, zip file) instead");
		}

		Generator generator = createGenerator(imageSpec);

		// If new app, then create it immediately.
		if (!appExists(appCoordinates)) {
			// Use app, tls, logs and db specified via config only when creating a new app
			final AppType appType = config.appType.get();
			final TlsType tlsType = config.tlsType.get();
			final DbType dbType = imageSpec.getDbType();
			final LogsType logsType = config.logs.type.get();

			doCreate(appCoordinates, appType, tlsType, dbType, logsType);
		}

		// Identical input yields the same fingerprint, so a second fuse of an unchanged payload
		// returns the earlier local image without touching the vault or the coordinates.
		int fingerprint = generator.fingerprint();
		Image image = repository.findLocally(fingerprint);
		if (image != null) {
			// Skip creation if possible
			LOGGER.info("Found matching local image: " + image.getCoordinates());
			return image;
		}

		// Complete latest version, if possible
		if (coordinates.getVersion() == null) {
			// Without an explicit version the payload is asked for one, so the image is named
			// after the payload's own version.
			coordinates = new ImageCoordinates(appCoordinates, imageSpec.getPayload().extractVersion(true));
		}

		// Handle existing version: create new version on the fly if necessary
		if (repository.findLocally(coordinates) != null) {
			Version version = Version.generateFallbackVersion();
			LOGGER.warn("WARNING: There is already another Image called " + coordinates + " => generating a new fallback version: " + version);
			imageSpec.setCoordinates(new ImageCoordinates(appCoordinates, version));
		} else if (repository.existsInVault(coordinates)) {
			Version version = Version.generateFallbackVersion();
			LOGGER.warn("WARNING: There is already another Image in the Vault called " + coordinates + " => generating a new fallback version: " + version);
			imageSpec.setCoordinates(new ImageCoordinates(appCoordinates, version));
		} else {
			// No need to modify the coordinates
			imageSpec.setCoordinates(coordinates);
		}

		// Generation runs only after the spec's coordinates have been settled above.
		return generator.generate(workDir);
	}

	private int getFingerprint(ImageSpecImpl imageSpec) {
		// Builds a throwaway generator only to compute the spec's fingerprint; getImageCoordinates
		// and getImageCoordinatesAndFuseIfNecessary rely on it matching the one fuse computes.
		return createGenerator(imageSpec).fingerprint();
	}

	private Generator createGenerator(ImageSpecImpl imageSpec) {
		// The console supplies the private key as a hex string, which is decoded and parsed as an
		// RSA key on every call.
		PrivateKey privateKey = CryptoUtils.rsaPrivateKey(ByteArrayUtils.fromHex(console.getPrivateKey()));
		return new Generator(certificateManager, inventory, repository, privateKey, imageSpec);
	}

	public void ls(FentatraConfig config) {
		LOGGER.info(lsAsString(config));
	}

	/**
	 * Vault listing requires being online: a versioned image lists that image, an unversioned
	 * image or an app lists the app's images, nothing lists all. Local listing follows the same
	 * order with a local-only lookup. Fallback is off in both, so no payload is inspected.
	 */
	public String lsAsString(FentatraConfig config) {
		logConfig(config);

		String toReturn;
		if (config.vault.get()) {
			if (!console.isOnline()) {
				throw new FentatraException("You must be online to query the Fentatra Vault => check your internet connection and try again.");
			}

			// Arguments: not local-only, vault-only, no failure, no payload fallback, no
			// defaulting to latest.
			ImageCoordinates imageCoordinates = getImageCoordinates(config, false, true, false, false, false);
			AppCoordinates appCoordinates;
			if (imageCoordinates != null) {
				if (imageCoordinates.getVersion() != null) {
					toReturn = new AsciiTableInfo().listVaultImages(console.getApps(), imageCoordinates);
					return toReturn;
				}
				appCoordinates = imageCoordinates.getAppCoordinates();
			} else {
				appCoordinates = getAppCoordinates(config, false);
			}
			if (appCoordinates != null) {
				toReturn = new AsciiTableInfo().listVaultImages(console.getApps(), appCoordinates);
				return toReturn;
			}
			toReturn = new AsciiTableInfo().listVaultImages(console.getApps());
			return toReturn;
		}

		ImageCoordinates imageCoordinates = getImageCoordinates(config, true, false, false, false, false);
		if (imageCoordinates != null) {
			// The version may be null here, which lists every local image of the app.
			toReturn = new AsciiTableInfo().listLocalImages(repository.findAllLocally(imageCoordinates.getAppCoordinates(), imageCoordinates.getVersion()), imageCoordinates.toString());
			return toReturn;
		}
		AppCoordinates appCoordinates = getAppCoordinates(config, false);
		if (appCoordinates != null) {
			toReturn = new AsciiTableInfo().listLocalImages(repository.findAllLocally(appCoordinates, null), appCoordinates.toString());
			return toReturn;
		}
		toReturn = new AsciiTableInfo().listLocalImages(repository.findAllLocally(), null);
		return toReturn;
	}

	public void rm(FentatraConfig config) {
		logConfig(config);

		// Vault removal tries image coordinates first, then app coordinates (with payload
		// fallback), and errors when neither resolves.
		if (config.vault.get()) {
			ImageCoordinates imageCoordinates = getImageCoordinates(config, false, true, false, true, false);
			if (imageCoordinates != null) {
				Map<String, Object> result = repository.rmFromVault(imageCoordinates);
				// A null result means no removal task was started, so nothing is polled and
				// console.ls() is not called.
				if (result != null) {
					if (!printMessagesFromLongRunningTask((String) result.get("task-id")).getLeft()) {
						throw new FentatraException("Removing " + imageCoordinates + " from Vault failed!");
					}
					console.ls();
				}
				return;
			}

			AppCoordinates appCoordinates = getAppCoordinates(config, true);
			if (appCoordinates != null) {
				Map<String, Object> result = repository.rmFromVault(appCoordinates);
				if (result != null) {
					if (!printMessagesFromLongRunningTask((String) result.get("task-id")).getLeft()) {
						throw new FentatraException("Removing all images for " + appCoordinates + " from Vault failed!");
					}
					console.ls();
				}
				return;
			}

			throw new FentatraException("No App or Image specified => use ls to list available ones");
		}

		ImageCoordinates imageCoordinates = getImageCoordinates(config, true, false, false, true, false);
		// Looked up only in the local inventory, so it may be null; then no dev VM is destroyed.
		Component devHddComponent = inventory.retrieveFromLocalInventory(ComponentId.FENTATRA_DEV_HDD, new Version(FENTATRA_DEV_HDD_VERSION));
		// Versioned image: kill its local instances, destroy the app's dev VM only when no
		// instance of any version remains, stop the agent if idle, then delete the local image if
		// present.
		if (imageCoordinates != null && imageCoordinates.getVersion() != null) {
			LocalPlatform<?> platform = localPlatformFactory.getLocalPlatform(config);
			if (platform.isHealthy()) {
				// Remove
				List<Instance> instances = platform.findInstances(imageCoordinates);
				if (!instances.isEmpty()) {
					LOGGER.info("Killing all Instances of " + imageCoordinates + " on " + platform + " ...");
					platform.kill(new LaunchSettings(config), instances);
				}
				instances = platform.findInstances(imageCoordinates.getAppCoordinates());
				if (instances.isEmpty() && devHddComponent != null && platform.supportsDevVM()) { // TODO multiple concurrent DevVMs
					platform.getDevVM(devHddComponent, imageCoordinates.getAppCoordinates(), getDbType(imageCoordinates.getAppCoordinates(), DbType.NONE)).destroy();
				}
				if (shoudStopDevAgent(config, imageCoordinates.getAppCoordinates(), platform)) {
					devAgent.stop();
				}
			}
			if (repository.findLocally(imageCoordinates) != null) {
				repository.rm(imageCoordinates);
			} else {
				LOGGER.warn("Not removing " + imageCoordinates + " as it doesn't exist");
			}
			return;
		}

		// Unversioned case: every instance of the app is killed, the dev VM is destroyed
		// unconditionally when supported, and all of the app's local images are removed.
		AppCoordinates appCoordinates;
		if (imageCoordinates != null) {
			appCoordinates = imageCoordinates.getAppCoordinates();
		} else {
			appCoordinates = getAppCoordinates(config, true);
		}
		if (appCoordinates == null) {
			throw new FentatraException("No App or Image specified => use ls to list available ones");
		}

		// Remove
		LocalPlatform<?> platform = localPlatformFactory.getLocalPlatform(config);
		if (platform.isHealthy()) {
			List<Instance> instances = platform.findInstances(appCoordinates);
			if (!instances.isEmpty()) {
				LOGGER.info("Killing all Instances of " + appCoordinates + " on " + platform + " ...");
				platform.kill(new LaunchSettings(config), instances);
			}
			if (devHddComponent != null && platform.supportsDevVM()) { // TODO multiple concurrent DevVMs
				platform.getDevVM(devHddComponent, appCoordinates, getDbType(appCoordinates, DbType.NONE)).destroy();
			}
			if (shoudStopDevAgent(config, appCoordinates, platform)) {
				devAgent.stop();
			}
		}
		repository.rm(appCoordinates);
	}

	private boolean shoudStopDevAgent(FentatraConfig config, AppCoordinates appCoordinates, LocalPlatform<?> platform) {
		// The agent is stopped only when the platform is healthy, the agent matters for this app
		// (platform needs it or the app logs to CloudWatch), and no instance at all runs on the
		// platform, so another app's running instance keeps it alive.
		return platform.isHealthy() && (platform.needsDevAgent() || LogsType.CLOUDWATCH_LOGS == getLogsType(appCoordinates, config)) && platform.runningInstances().isEmpty();
	}

	private ImageSpecImpl createImageSpec(FentatraConfig config) {
		// Spec built from the config for the current owner; the type lookups below consult the
		// console's app list.
		ImageSpecImpl imageSpec = new ImageSpecImpl(console.getOwner(), config);

		AppCoordinates appCoordinates = imageSpec.getCoordinates().getAppCoordinates();

		// if type is specified via config, use that "type" anyway.
		if (imageSpec.getAppType() == null) {
			imageSpec.setAppType(getAppType(appCoordinates));
		}
		if (imageSpec.getDbType() == null) {
			imageSpec.setDbType(getDbType(appCoordinates, null));
		}

		// Logs and tls come from the existing app if there is one, otherwise from the config
		imageSpec.setLogsType(getLogsType(appCoordinates, config));
		imageSpec.setTlsType(getTlsType(appCoordinates, config));

		return imageSpec;
	}

	/**
	 * Resolves or fuses the image first. Dev runs it on the local platform, starting the agent and
	 * a dev database VM when needed. Other environments ensure the app exists and the image is in
	 * the vault, run it remotely, then build results from ps.
	 */
	public RunResult run(FentatraConfig config) {
		logConfig(config);

		LaunchSettings launchSettings = new LaunchSettings(config);
		LogsLayout logsLayout = config.logs.layout.get();

		ImageCoordinates imageCoordinates = getImageCoordinatesAndFuseIfNecessary(config);

		if (EnvName.DEV == config.env.get()) {
			LocalPlatform<?> platform = localPlatformFactory.getLocalPlatform(config);
			platform.ensureHealthy();

			// The image is pulled only when it is not already local.
			Image image = repository.findLocally(imageCoordinates);
			if (image == null) {
				image = repository.pull(imageCoordinates);
			}
			// A negative comparison means this client is older than the one that fused the image,
			// which triggers only a warning.
			if (FentatraConfig.VERSION.compareTo(image.getFentatraVersion()) < 0) {
				LOGGER.warn("WARNING: " + imageCoordinates + " was fused with a newer version of Fentatra and may not work correctly with this older one => upgrade your installation to prevent any issues");
			}

			// local validation of healthcheckPort to fail early, if possible
			validateLaunchSettings(image, launchSettings);

			AppCoordinates appCoordinates = image.getCoordinates().getAppCoordinates();

			// Stays null unless the platform needs the agent or the image logs to CloudWatch; the
			// platform receives that value either way.
			Port devAgentPort = null;
			if (platform.needsDevAgent() || LogsType.CLOUDWATCH_LOGS == image.getLogsType()) {
				devAgentPort = devAgent.start();
			}
			DevVM devVM;
			DbResult dbResult;
			// Images without a database get no dev VM and no database result.
			if (image.getDbType() == DbType.NONE) {
				devVM = null;
				dbResult = null;
			} else {
				devVM = platform.getDevVM(getDevHddComponent(), appCoordinates, image.getDbType());
				devVM.createOrStart();

				// Wait until a connection to the database succeeds before returning its url and credentials
				LOGGER.info("Waiting for database instance to start ...");
				// MYSQL gets the MySQL URL; any other database type gets the PostgreSQL URL with
				// SSL enabled. Both use the VM's forwarded local port and the fixed dev
				// credentials, also used by infoAsString and open.
				String url = DbType.MYSQL == image.getDbType() ? "jdbc:mysql://localhost:" + devVM.getLocalPort(DbType.MYSQL) + "/fentatra-dev-db" : "jdbc:postgresql://localhost:" + devVM.getLocalPort(DbType.POSTGRESQL) + "/fentatra-dev-db?ssl=true&sslfactory=org.postgresql.ssl.NonValidatingFactory";
				String user = "fentatra-dev-db";
				String password = "fentatra-dev-db";
				boolean valid = false;
				// Retries once per second with no attempt limit until a connection opens and
				// reports valid; each SQLException is logged at debug and retried, and a
				// successful check also sleeps once before the loop ends.
				while (!valid) {
					try {
						try (Connection connection = DriverManager.getConnection(url, user, password)) {
							valid = connection.isValid(1000);
						}
						ThreadUtils.sleep(1000L);
					} catch (SQLException e) {
						LOGGER.debug("Database not up yet (" + e.getMessage() + ") => retrying ...");
						ThreadUtils.sleep(1000L);
					}
				}
				dbResult = new DbResult(url, user, password);
			}

			// Always only one instance for now
			int instanceCount = 1;

			// Don't change the code below. The config object is being reused!
			final LogsFilters logsFilters = config.logs.filter;
			logsFilters.addAppFilter(appCoordinates);

			// The app type comes from the console's app list, defaulting to SINGLE_INSTANCE for an
			// app it does not know.
			LaunchResult launchResult = platform.run(getAppType(appCoordinates), image, launchSettings, instanceCount, devVM, devAgentPort, logsFilters);
			if (PlatformType.VIRTUALBOX == platform.getType()) {
				// A successful run on the VirtualBox platform is reported back to the console.
				console.markVirtualBoxOK();
			}

			List<InstanceResult> instances = new ArrayList<>();
			for (Instance instance : launchResult.getInstances()) {
				instances.add(new InstanceResult(instance.getId().getId(), instance.getPayloadUrl()));
			}

			// The first instance's URL stands for the app URL; with one instance launched, that is
			// the only one.
			return new RunResult(new AppResult(instances.get(0).getUrl()), dbResult, new ImageResult(image.getCoordinates().toString()), instances);
		}

		// Creates a missing app, taking its database type from the local image, and pushes the
		// image unless the vault already has it.
		pushIfNecessary(config, imageCoordinates);

		Capacity capacity = config.capacity.get();

		Map<String, Object> result = console.run(imageCoordinates, launchSettings, capacity, config.securitygroup.getConfigured(), config.instanceprofile.getConfigured(), config.subnets.getConfigured(), config.elasticip.getConfigured(), config.elb.getConfigured(), config.targetgroup.getConfigured(), config.domain.getConfigured(), config.tags);

		if (!printMessagesFromLongRunningTask((String) result.get("task-id")).getLeft()) {
			throw new FentatraException("Running " + imageCoordinates + " failed!");
		}

		// ps is filtered by environment, app and version, so the returned apps and instances
		// belong to this image.
		Map<String, Object> ps = console.ps(launchSettings.getEnv(), imageCoordinates.getAppCoordinates(), imageCoordinates.getVersion());
		List<Map<String, Object>> apps = (List<Map<String, Object>>) ps.get("apps");
		AppResult appResult = null;
		DbResult dbResult = null;
		for (Map<String, Object> app : apps) {
			AppInfo appInfo = new AppInfo(app);
			if (appInfo.getCoordinates().equals(imageCoordinates.getAppCoordinates())) {
				appResult = new AppResult(appInfo.getUrl());
				DbType dbType = getDbType(appInfo.getCoordinates(), DbType.NONE);
				if (DbType.NONE == dbType) {
					continue;
				}
				// Example: MYSQL with host h, port 3306 and database d gives "jdbc:<type
				// name>://h:3306/d?useSSL=true"; other types end in "?ssl=true".
				String url = "jdbc:" + dbType.getName() + "://" + appInfo.getDbHost() + ":" + appInfo.getDbPort().getNumber() + "/" + appInfo.getDbDatabase() + (DbType.MYSQL == dbType ? "?useSSL=true" : "?ssl=true");
				dbResult = new DbResult(url, appInfo.getDbUser(), appInfo.getDbPassword());
			}
		}
		List<Map<String, Object>> instances = (List<Map<String, Object>>) ps.get("instances");
		List<InstanceResult> instancesResult = new ArrayList<>();
		for (Map<String, Object> instance : instances) {
			String instanceId = (String) instance.get("id");
			// With tailing requested and CloudWatch logs, each instance's logs are shown before it
			// is added to the result.
			if (launchSettings.isLogsTail() && LogsType.CLOUDWATCH_LOGS == getLogsType(imageCoordinates.getAppCoordinates(), config)) {
				showCloudwatchLogsAwsLogsForInstance(config, launchSettings.isLogsTail(), launchSettings.getEnv(), logsLayout, new InstanceId(instanceId));
			}
			instancesResult.add(new InstanceResult(instanceId, (String) instance.get("url")));
		}
		return new RunResult(appResult, dbResult, new ImageResult(imageCoordinates.toString()), instancesResult);
	}

	private void validateLaunchSettings(ImageSpec spec, LaunchSettings launchSettings) {
		// Only an explicitly set healthcheck port is checked, against the image passed in as its
		// spec.
		if (launchSettings.getHealthcheckPort() != null) {
			new ImageSpecValidator(spec).validateHealthcheckPort(launchSettings.getHealthcheckPort());
		}
	}

	private Component getDevHddComponent() {
		// Returns the compressed component; the decompressed disk is its file path with ".xz"
		// removed, e.g. "/c/dev.vdi.xz" becomes "/c/dev.vdi".
		Component component = inventory.get(ComponentId.FENTATRA_DEV_HDD, new Version(FENTATRA_DEV_HDD_VERSION));
		File devHdd = new File(component.getFile().getAbsolutePath().replace(".xz", ""));
		// An unreadable or missing disk is deleted first so decompression starts from nothing; a
		// readable one is reused on later calls.
		if (!devHdd.canRead()) {
			devHdd.delete();
			LOGGER.info("Preparing Fentatra Dev VM HDD ...");
			ZipUtils.unxz(component.getFile(), devHdd);
		}
		return component;
	}

	private AppType getAppType(AppCoordinates appCoordinates) {
		// Unknown apps default to SINGLE_INSTANCE.
		App app = console.getApps().get(appCoordinates);
		return app == null ? AppType.SINGLE_INSTANCE : app.getAppType();
	}

	private DbType getDbType(AppCoordinates appCoordinates, DbType fallback) {
		// Unknown apps return the caller's fallback, which may be null as in createImageSpec or
		// NONE elsewhere.
		App app = console.getApps().get(appCoordinates);
		return app == null ? fallback : app.getDbType();
	}

	private LogsType getLogsType(AppCoordinates appCoordinates, FentatraConfig config) {
		// An existing app's logs type wins over the config's, so config changes do not affect apps
		// already created.
		App app = console.getApps().get(appCoordinates);
		if (app != null) {
			return app.getLogsType();
		}
		return config.logs.type.get();
	}

	private TlsType getTlsType(AppCoordinates appCoordinates, FentatraConfig config) {
		// Same rule as getLogsType: an existing app's TLS type wins over the config's.
		App app = console.getApps().get(appCoordinates);
		if (app != null) {
			return app.getTlsType();
		}
		return config.tlsType.get();
	}

	/**
	 * Checks, in order: an app is given, the environment is not dev, the app exists, and a
	 * capacity is set; only then is a remote scaling task started and polled.
	 */
	public void scale(FentatraConfig config) {
		logConfig(config);

		AppCoordinates appCoordinates = getAppCoordinates(config, true);
		if (appCoordinates == null) {
			throw new FentatraException("You must specify the app to scale");
		}
		if (EnvName.DEV == config.env.get()) {
			throw new FentatraException("Scaling is currently only supported on the test and prod environments");
		}
		if (!appExists(appCoordinates)) {
			throw new FentatraException("Unable to scale unknown app: " + appCoordinates);
		}
		Capacity capacity = config.capacity.get();
		if (capacity == null) {
			// The formats: "count:type" for a fixed count, or
			// "min-max:type:metric<low>-<high>[:seconds]" with metric cpu, netin or netout and a
			// default period of 300 seconds.
			throw new FentatraException("Missing capacity info => change it to one of the following formats:\n" + "  5:t2.small                       => ensure there are always 5 t2.small instances running\n" + "  2-10:c4.large:cpu30-70           => auto-scale between 2 (min) and 10 (max) c4.large instances\n" + "                                        based upon average CPU load over the last 300 seconds\n" + "                                        scale in at 30% and below, scale out at 70% and above\n" + "  2-10:c4.large:cpu30-70:60        => auto-scale between 2 (min) and 10 (max) c4.large instances\n" + "                                        based upon average CPU load over the last 60 seconds\n" + "                                        scale in at 30% and below, scale out at 70% and above\n" + "  2-10:c4.large:netin1024-8300     => auto-scale between 2 (min) and 10 (max) c4.large instances\n" + "                                        based upon incoming network traffic per instance over the last 300 seconds\n" + "                                        scale in at 1024 KB and below, scale out at 8300 KB and above\n" + "  2-10:c4.large:netin1024-8300:60  => auto-scale between 2 (min) and 10 (max) c4.large instances\n" + "                                         based upon incoming network traffic per instance over the last 60 seconds\n" + "                                         scale in at 1024 KB and below, scale out at 8300 KB and above\n" + "  2-10:c4.large:netout1024-8300    => auto-scale between 2 (min) and 10 (max) c4.large instances\n" + "                                        based upon outgoing network traffic per instance over the last 300 seconds\n" + "                                        scale in at 1024 KB and below, scale out at 8300 KB and above\n" + "  2-10:c4.large:netout1024-8300:60 => auto-scale between 2 (min) and 10 (max) c4.large instances\n" + "                                        based upon outgoing network traffic per instance over the last 60 seconds\n" + "                                        scale in at 1024 KB and below, scale out at 8300 KB and above");
		}

		EnvName env = config.env.get();
		Map<String, Object> result = console.scale(env, appCoordinates, capacity);

		if (!printMessagesFromLongRunningTask((String) result.get("task-id")).getLeft()) {
			throw new FentatraException("Scaling " + appCoordinates + " failed!");
		}
	}

	// left item of the return-pair indicates whether or not the task completed successfully.
	// The right item of the return-pair contains the result of the task as Map<String, Object>, could be null!
	private Pair<Boolean, Map<String, Object>> printMessagesFromLongRunningTask(String task) {
		// Starts with rank 0 and passes the highest rank printed so far to each poll, sleeping one
		// second between polls until the task reports a non-null completion flag. The busy
		// indicator is stopped in finally, even when polling throws.
		Map<String, Object> result = null;
		boolean success;
		BusyIndicator busyIndicator = new BusyIndicator();

		try {
			busyIndicator.start();

			Boolean completedSuccess = null;
			long rank = 0;
			while (completedSuccess == null) {
				Map<String, Object> taskResult = console.logsTask(task, rank);
				completedSuccess = (Boolean) taskResult.get("completedSuccess");

				// Print messages since last call
				rank = printMessages(taskResult, rank);

				if (completedSuccess == null) {
					ThreadUtils.sleep(1000L);
				} else {
					// Only a non-null result is serialized; on the command line it goes to the
					// machine-readable logger at info on success and at error on failure.
					result = (Map<String, Object>) taskResult.get("result");
					if (result != null) {
						String json = JsonUtils.mapToJson(result);
						if (machineReadable) {
							// Machine-readable result
							if (completedSuccess) {
								MACHINE_READABLE_LOGGER.info(json);
							} else {
								MACHINE_READABLE_LOGGER.error(json);
							}
						}
					}
				}
			}
			success = completedSuccess;
		} finally {
			busyIndicator.stop();
		}

		return Pair.of(success, result);
	}

	private long printMessages(Map<String, Object> result, long rank) {
		// Returns the largest of the given rank and every message's rank, e.g. start 2 with ranks
		// 3, 7, 5 gives 7. Ranks arrive as Integer and are widened to long.
		List<Map<String, Object>> messages = (List<Map<String, Object>>) result.get("messages");
		for (Map<String, Object> message : messages) {
			long messageRank = (Integer) message.get("rank");
			rank = Math.max(rank, messageRank);

			String severity = (String) message.get("severity");
			String text = (String) message.get("message");

			// Severities other than the four listed are not printed but still count toward the
			// returned rank.
			if ("DEBUG".equals(severity)) {
				LOGGER.debug(text);
			} else if ("INFO".equals(severity)) {
				LOGGER.info(text);
			} else if ("WARNING".equals(severity)) {
				LOGGER.warn("WARNING: " + text);
			} else if ("ERROR".equals(severity)) {
				LOGGER.error("ERROR: " + text);
			}
		}
		return rank;
	}

	public void info(FentatraConfig config) {
		LOGGER.info(infoAsString(config));
	}

	/**
	 * Dev uses local data: a resolvable local image supplies its database type from metadata, the
	 * first instance's URL (empty if none) and, when the dev VM is already running, its port.
	 * Otherwise an app must resolve. Other environments query ps and require the app to be known.
	 */
	public String infoAsString(FentatraConfig config) {
		logConfig(config);

		String toReturn;
		if (EnvName.DEV == config.env.get()) {
			ImageCoordinates imageCoordinates = getImageCoordinates(config, true, false, false, true, false);
			String url = null;
			Port dbPort = null;
			AppCoordinates appCoordinates;
			DbType dbType;

			// Query local Repo if only local info is needed
			if (imageCoordinates != null && repository.findLocally(imageCoordinates) != null) {
				dbType = repository.findLocally(imageCoordinates).getMetadata().database.type;
				appCoordinates = imageCoordinates.getAppCoordinates();
				LocalPlatform<?> platform = localPlatformFactory.getLocalPlatform(config);
				if (platform.isHealthy()) {
					List<Instance> instances = platform.findInstances(appCoordinates);
					url = instances.isEmpty() ? "" : instances.get(0).getPayloadUrl();
					// The port is read only when the VM is already running, so a stopped dev VM
					// stays stopped by info.
					if (DbType.NONE != dbType && platform.getDevVM(getDevHddComponent(), appCoordinates, dbType).isRunning()) {
						DevVM devVM = platform.getDevVM(getDevHddComponent(), appCoordinates, dbType);
						devVM.createOrStart();
						dbPort = devVM.getLocalPort(dbType);
					}
				}
			} else {
				appCoordinates = getAppCoordinates(config, true);
				if (appCoordinates == null) {
					throw new FentatraException("You must specify the app get the info for => specify app, image or instance");
				}
				dbType = getDbType(appCoordinates, DbType.NONE);
			}
			// Dev database details are the fixed localhost values; url stays null and dbPort null
			// when the platform is unhealthy.
			AppInfo appInfo = new AppInfo(appCoordinates, url, "available", "localhost", dbPort, "fentatra-dev-db", "fentatra-dev-db", "fentatra-dev-db");
			toReturn = new AsciiTableInfo().info(appInfo, EnvName.DEV, getAppType(appCoordinates), dbType, getLogsType(appCoordinates, config));
			return toReturn;
		}

		EnvName env = config.env.get();
		ImageCoordinates imageCoordinates = getImageCoordinates(config, false, true, false, true, false);

		AppCoordinates appCoordinates;
		if (imageCoordinates == null) {
			appCoordinates = getAppCoordinates(config, true);
			if (appCoordinates == null) {
				throw new FentatraException("You must specify the app get the info for => specify app, image or instance");
			}
		} else {
			appCoordinates = imageCoordinates.getAppCoordinates();
		}
		Map<String, Object> ps = console.ps(env, appCoordinates, null);
		List<Map<String, Object>> apps = (List<Map<String, Object>>) ps.get("apps");
		// An empty apps list yields placeholder info with only the coordinates; otherwise the
		// first entry is used.
		AppInfo appInfo = apps.isEmpty() ? new AppInfo(appCoordinates, null, null, null, null, null, null, null) : new AppInfo(apps.get(0));
		App app = console.getApps().get(appCoordinates);
		// Checked after ps, so an unknown app still costs one remote query before failing.
		if (app == null) {
			throw new FentatraException("Unable to get the info for unknown app: " + appCoordinates + " => use ls to list available ones");
		}
		toReturn = new AsciiTableInfo().info(appInfo, env, app.getAppType(), app.getDbType(), app.getLogsType());
		return toReturn;
	}

	// TODO Add ls in open?
	public void open(FentatraConfig config) {
		// Opens a database client in db mode and a browser otherwise. Dev db mode needs a local
		// image and starts its VM; dev browser mode opens every matching local instance. Elsewhere
		// an app is opened unless instances are given, in which case the first one is.
		logConfig(config);

		boolean isDB = config.db.get();
		// A desktop is needed only for the browser; db mode launches a console client instead.
		if (!isDB && !Desktop.isDesktopSupported()) {
			throw new FentatraException("open is not supported on your system as you do not have a desktop => use open from a system where a default browser can be launched");
		}

		if (EnvName.DEV == config.env.get()) {
			if (isDB) {
				// Arguments: local-only, failing when unresolved, with payload fallback.
				ImageCoordinates imageCoordinates = getImageCoordinates(config, true, false, true, true, false);
				if (imageCoordinates == null) {
					throw new FentatraException("You must specify the app to open => specify app, image or instance");
				}
				if (imageCoordinates.getVersion() == null) {
					// An unversioned image is completed locally with failure and default-to-latest
					// enabled, so the image found below has a version.
					imageCoordinates = repository.completeImageCoordinates(imageCoordinates.getAppCoordinates().toString(), true, false, true, true);
				}

				DbType dbType = repository.findLocally(imageCoordinates).getMetadata().database.type;
				AppCoordinates appCoordinates = imageCoordinates.getAppCoordinates();
				if (dbType.equals(DbType.NONE)) {
					throw new FentatraException("Unable to open database connection for " + appCoordinates + " in the dev environment as it has no database => select a different app or recreate " + appCoordinates + " with a database");
				}

				LocalPlatform<?> platform = localPlatformFactory.getLocalPlatform(config);
				platform.ensureHealthy();
				DevVM devVM = platform.getDevVM(getDevHddComponent(), appCoordinates, dbType);
				devVM.createOrStart();

				// fentatra-dev-db settings are currently not configurable!
				doOpenDb(EnvName.DEV, appCoordinates, dbType, "localhost", devVM.getLocalPort(dbType), "fentatra-dev-db", "fentatra-dev-db", "fentatra-dev-db", false);
				return;
			}

			// Open
			for (Instance instance : getLocalPlatformInstances(config)) {
				InstanceId target = instance.getId();
				String url = instance.getPayloadUrl();

				doOpen(EnvName.DEV, target.getId(), url);
			}
			return;
		}

		// Only query for app, if no instances are specified
		// TODO Handle multiple instances
		Set<InstanceId> instances = config.instances.get();
		EnvName env = config.env.get();
		if (instances.isEmpty()) {
			ImageCoordinates imageCoordinates = getImageCoordinates(config, false, true, false, true, false);
			AppCoordinates appCoordinates;
			if (imageCoordinates == null) {
				appCoordinates = getAppCoordinates(config, true);
				if (appCoordinates == null) {
					throw new FentatraException("You must specify the app to open => specify app, image or instance");
				}
			} else {
				appCoordinates = imageCoordinates.getAppCoordinates();
			}

			if (isDB) {
				DbType dbType = getDbType(appCoordinates, DbType.NONE);
				if (dbType.equals(DbType.NONE)) {
					throw new FentatraException("Unable to open database connection for " + appCoordinates + " in the " + env + " environment as it has no database => select a different app or recreate " + appCoordinates + " with a database");
				}

				Map<String, Object> ps = console.ps(env, appCoordinates, null);
				List<Map<String, Object>> apps = (List<Map<String, Object>>) ps.get("apps");
				// If no app entry matches, the method returns without opening anything or
				// reporting it.
				for (Map<String, Object> app : apps) {
					AppInfo appInfo = new AppInfo(app);
					if (appCoordinates.equals(appInfo.getCoordinates())) {
						String status = appInfo.getDbStatus();
						// A null status means no database has been provisioned in that environment
						// yet; any status other than "available" also stops here.
						if (status == null) {
							throw new FentatraException("Unable to open database connection for " + appCoordinates + " in the " + env + " environment as there is no database => run " + appCoordinates + " in " + env + " to start the database");
						}
						if (!"available".equals(status)) {
							throw new FentatraException("Unable to open database connection for " + appCoordinates + " in the " + env + " environment as its state is " + status + " => wait for the database to become available");
						}
						doOpenDb(env, appCoordinates, dbType, appInfo.getDbHost(), appInfo.getDbPort(), appInfo.getDbDatabase(), appInfo.getDbUser(), appInfo.getDbPassword(), true);
						return;
					}
				}
				return;
			}

			doOpen(env, appCoordinates.toString(), (String) console.open(env, appCoordinates).get("url"));
			return;
		}

		// Open
		InstanceId instanceId = instances.iterator().next();
		doOpen(env, instanceId.getId(), (String) console.open(env, instanceId).get("url"));
	}

	private void doOpen(EnvName env, String target, String url) {
		// A null URL means the console offered nothing to open, which is treated as a bug.
		if (url == null) {
			throw new FentatraBugException(target + " in the " + env + " environment does not support open");
		}
		try {
			LOGGER.info("Launching default browser to access " + target + " in the " + env + " environment at " + url + " ...");

			// Each failure is turned into a user-facing exception: no browser support, failing
			// launch, or a malformed URL.
			Desktop.getDesktop().browse(new URI(url));
		} catch (UnsupportedOperationException e) {
			// Desktop not supported
			throw new FentatraException("Your system does not support automatically opening a web browser. Open one manually at " + url + " to see your application in action");
		} catch (IOException e) {
			// TODO Should we print the stacktrace, too?
			throw new FentatraException("Unable to launch default browser with url:" + url);
		} catch (URISyntaxException e) {
			// Should never happen
			throw new FentatraBugException("Invalid Instance url: " + url);
		}
	}

	/**
	 * Checks the client executable is on the PATH, makes sure the CA bundle exists, then runs the
	 * database's interactive client with the given connection details. On Windows consoles the
	 * code page is switched for the client's run and restored afterwards.
	 */
	private void doOpenDb(EnvName env, AppCoordinates appCoordinates, DbType dbType, String host, Port port, String database, String user, String password, boolean ssl) {
		ensureDbExecutableIsAvailable(appCoordinates, dbType);
		File rdsCerts = ensureRdsCertIsAvailable();

		LOGGER.info("Launching " + dbType.getExecutable() + " to access the " + appCoordinates + " " + dbType.getDescription() + " in the " + env + " environment ...");

		// Console code pages, used to switch the Windows console before launching the client
		String encoding = System.getProperty("sun.jnu.encoding", "").toLowerCase();

		String originalEncoding = System.getProperty("sun.stdout.encoding", "").toLowerCase();

		if (dbType == DbType.POSTGRESQL) {
			Map<String, String> envVars = new HashMap<>();

			String url = "postgresql://" + user + ":" + password + "@" + host + ":" + port + "/" + database;
			if (ssl) {
				// The CA bundle is handed over through PGSSLROOTCERT, the libpq variable for the
				// root certificate used by verify-full.
				url += "?sslmode=verify-full";
				envVars.put("PGSSLROOTCERT", rdsCerts.getAbsolutePath());
			}

			// Switches to the jnu encoding's code page, runs psql, and restores the stdout code
			// page in finally only if that one is also a code page.
			if (ShellUtils.runningOnWindows() && encoding.startsWith("cp")) {
				// Switch to the matching codepage before launching psql
				switchCodepage(encoding);
				try {
					ShellUtils.execInteractiveCommand(envVars, dbType.getExecutable(), url);
				} finally {
					if (originalEncoding.startsWith("cp")) {
						// Revert to the previous codepage
						switchCodepage(originalEncoding);
					}
				}
			} else {
				ShellUtils.execInteractiveCommand(envVars, dbType.getExecutable(), url);
			}
		} else if (dbType == DbType.MYSQL) {
			List<String> commands = new ArrayList<>();
			// Host, port and credentials go in as long options; the SSL options add the CA bundle
			// and server certificate verification.
			commands.addAll(Arrays.asList(dbType.getExecutable(), "--host=" + host, "--port=" + port.getNumber(), "--user=" + user, "--password=" + password));
			if (ssl) {
				commands.add("--ssl-ca=" + rdsCerts.getAbsolutePath());
				commands.add("--ssl-verify-server-cert");
			}

			// Maps Windows code pages to MySQL character sets: cp1252 becomes latin1, the other
			// listed ones keep their names, and cp65001 or any unlisted page such as cp437 falls
			// back to utf8mb4.
			if (ShellUtils.runningOnWindows() && encoding.startsWith("cp")) {
				String charset = "utf8mb4";
				if (ShellUtils.runningOnWindows()) {
					if ("cp850".equals(encoding)) {
						charset = "cp850";
					} else if ("cp852".equals(encoding)) {
						charset = "cp852";
					} else if ("cp866".equals(encoding)) {
						charset = "cp866";
					} else if ("cp932".equals(encoding)) {
						charset = "cp932";
					} else if ("cp1250".equals(encoding)) {
						charset = "cp1250";
					} else if ("cp1251".equals(encoding)) {
						charset = "cp1251";
					} else if ("cp1252".equals(encoding)) {
						charset = "latin1";
					} else if ("cp1256".equals(encoding)) {
						charset = "cp1256";
					} else if ("cp1257".equals(encoding)) {
						charset = "cp1257";
					} else if ("cp65001".equals(encoding)) {
						charset = "utf8mb4";
					}
				}

				commands.add("--default-character-set=" + charset);

				// The database name is added after all options as the client's positional
				// argument.
				commands.add(database);

				// Switch to the matching codepage before launching mysql
				switchCodepage(encoding);
				try {
					ShellUtils.execInteractiveCommand(commands.toArray(new String[commands.size()]));
				} finally {
					if (originalEncoding.startsWith("cp")) {
						// Revert to the previous codepage
						switchCodepage(originalEncoding);
					}
				}
			} else {
				// Without code page handling, the client runs with its own default character set.
				commands.add(database);
				ShellUtils.execInteractiveCommand(commands.toArray(new String[commands.size()]));
			}
		}
	}

	private static void switchCodepage(String encoding) {
		// Strips the "cp" prefix, so "cp850" runs "chcp 850>nul" through cmd, with the command's
		// output discarded.
		ShellUtils.execInteractiveCommand("cmd", "/c", "chcp " + encoding.substring(2) + ">nul");
	}

	private File ensureRdsCertIsAvailable() {
		// Written once into workDir from the bytes loaded under this name; later calls reuse the
		// file as long as it is readable.
		File rdsCerts = new File(workDir, "rds-combined-ca-bundle.pem");
		if (!rdsCerts.canRead()) {
			IOUtils.copy(IOUtils.copyToByteArray("rds-combined-ca-bundle.pem"), rdsCerts);
		}
		return rdsCerts;
	}

	private void ensureDbExecutableIsAvailable(AppCoordinates appCoordinates, DbType dbType) {
		// The ".exe" suffix only appears in the message; the existence check uses the plain
		// executable name.
		if (!ShellUtils.executableExists(dbType.getExecutable())) {
			throw new FentatraException("Unable to open connection to the " + appCoordinates + " database as \"" + dbType.getExecutable() + (ShellUtils.runningOnWindows() ? ".exe" : "") + "\" doesn't exist on the PATH => ensure the latest " + dbType.getDescription() + " client is correctly installed");
		}
	}

	/**
	 * Dev reads the first local instance's boot logs and, for CloudWatch apps, logs through the
	 * dev agent. Other environments read logs for an app, or for the first given instance, from
	 * the console and CloudWatch.
	 */
	public void logs(FentatraConfig config) {
		logConfig(config);

		boolean logsBoot = config.logs.boot.get();
		boolean tail = config.logs.tail.get();
		LogsLayout logsLayout = config.logs.layout.get();

		if (EnvName.DEV == config.env.get()) {
			List<Instance> instances = getLocalPlatformInstances(config);
			if (instances.isEmpty()) {
				LOGGER.info("No logs to show as there are no running instances in the dev environment");
				return;
			}

			Instance instance = instances.get(0);

			AppCoordinates appCoordinates = instance.getImage().getCoordinates().getAppCoordinates();
			// Boot logs are tailed only when CloudWatch logs will not follow, since only one
			// stream can be tailed.
			boolean cloudwatchLogs = LogsType.CLOUDWATCH_LOGS == getLogsType(appCoordinates, config);

			if (logsBoot) {
				LOGGER.debug("Retrieving Boot Logs ...");
				Logs logs = instance.bootLogs();
				LogsUtils.showLogs(logs, instance.getId() + " in dev", !cloudwatchLogs && tail);
			}

			if (cloudwatchLogs) {
				// cloudwatch logs
				devAgent.start();

				LOGGER.debug("Retrieving CloudWatch Logs ...");
				// Don't change the code below. The config object is being reused!
				final LogsFilters logsFilters = config.logs.filter;
				logsFilters.addAppFilter(appCoordinates);
				logsFilters.addInstanceFilter(instance.getId());

				Logs logs = new CloudwatchLogsMockLogs(console.getOwner(), devAgent, EnvName.DEV, logsFilters, logsLayout);
				LogsUtils.showLogs(logs, instance.getId() + " in dev", tail);
			}

			LocalPlatform<?> platform = localPlatformFactory.getLocalPlatform(config);
			// Once the logs have been shown, the agent is stopped again if no instance still needs
			// it.
			if (shoudStopDevAgent(config, appCoordinates, platform)) {
				devAgent.stop();
			}

			return;
		}

		// TODO Handle multiple instances
		Set<InstanceId> instances = config.instances.get();
		EnvName env = config.env.get();
		if (instances.isEmpty()) {
			// configure ImageCoordinates
			ImageCoordinates imageCoordinates = getImageCoordinates(config, EnvName.DEV == config.env.get(), EnvName.DEV != config.env.get(), false, true, false);

			AppCoordinates appCoordinates;
			if (imageCoordinates == null) {
				appCoordinates = getAppCoordinates(config, true);
			} else {
				appCoordinates = imageCoordinates.getAppCoordinates();
			}

			// With no app resolved, the CloudWatch path is still taken, while boot logs are
			// skipped because they need an app.
			boolean cloudwatchLogs = appCoordinates == null || LogsType.CLOUDWATCH_LOGS == getLogsType(appCoordinates, config);

			if (logsBoot && appCoordinates != null) {
				LOGGER.debug("Retrieving Boot Logs ...");
				Map<String, Object> result = console.logs(env, appCoordinates);
				printMessages(result, 0);
			}

			if (cloudwatchLogs) {
				// cloudwatch logs
				LOGGER.debug("Retrieving CloudWatch Logs ...");
				// Don't change the code below. The config object is being reused!
				final LogsFilters logsFilters = config.logs.filter;
				logsFilters.addAppFilter(appCoordinates);
				if (imageCoordinates != null && imageCoordinates.getVersion() != null) {
					// The image filter is added only for a versioned image; an unversioned one
					// filters by app alone.
					logsFilters.getFilters().put(LogsFieldName.IMAGE, imageCoordinates);
				}

				Logs logs = new CloudwatchLogsAwsLogs(console, env, logsFilters, logsLayout, proxy, insecure);
				LogsUtils.showLogs(logs, appCoordinates + " in " + env, tail);
			}
			return;
		}

		InstanceId instanceId = instances.iterator().next();
		if (logsBoot) {
			LOGGER.debug("Retrieving Boot Logs ...");
			Map<String, Object> result = console.logs(env, instanceId);
			printMessages(result, 0);
		}

		// For explicit instances the logs type comes from the config, not from the app, since no
		// app is resolved here.
		if (LogsType.CLOUDWATCH_LOGS == config.logs.type.get()) {
			LOGGER.debug("Retrieving CloudWatch Logs ...");
			showCloudwatchLogsAwsLogsForInstance(config, tail, env, logsLayout, instanceId);
		}
	}

	private void showCloudwatchLogsAwsLogsForInstance(FentatraConfig config, boolean tail, EnvName env, LogsLayout logsLayout, InstanceId instanceId) {
		// Don't change the code below. The config object is being reused!
		final LogsFilters logsFilters = config.logs.filter;
		// Adds the instance filter to the config's shared filter object before building the
		// reader.
		logsFilters.addInstanceFilter(instanceId);

		Logs logs = new CloudwatchLogsAwsLogs(console, env, logsFilters, logsLayout, proxy, insecure);
		LogsUtils.showLogs(logs, instanceId + " in " + env, tail);
	}

	/**
	 * Resolves local instances in this order: explicit ids, a versioned image, then an app (both
	 * failing when nothing runs), and finally every running instance. The platform must be healthy
	 * first.
	 */
	private List<Instance> getLocalPlatformInstances(FentatraConfig config) {
		LocalPlatform<?> platform = localPlatformFactory.getLocalPlatform(config);
		platform.ensureHealthy();

		Set<InstanceId> instanceIds = config.instances.get();
		if (!instanceIds.isEmpty()) {
			return platform.getInstances(instanceIds);
		}

		// Arguments: local-only, with payload fallback, without failing.
		ImageCoordinates imageCoordinates = getImageCoordinates(config, true, false, false, true, false);
		if (imageCoordinates != null && imageCoordinates.getVersion() != null) {
			List<Instance> instances = platform.findInstances(imageCoordinates);
			if (instances.isEmpty()) {
				throw new FentatraException("No running Instances found for " + imageCoordinates + " in the dev environment\n=> ensure env is set to the correct environment\n=> ensure " + imageCoordinates + " is the version currently deployed");
			}
			return instances;
		}
		AppCoordinates appCoordinates = getAppCoordinates(config, true);
		if (appCoordinates != null) {
			List<Instance> instances = platform.findInstances(appCoordinates);
			if (instances.isEmpty()) {
				throw new FentatraException("No running Instances found for " + appCoordinates + " in the dev environment\n=> ensure env is set to the correct environment");
			}
			return instances;
		}
		return platform.runningInstances();
	}

	public void ps(FentatraConfig config) {
		LOGGER.info(psAsString(config));
	}

	/**
	 * Lists instances: with no ids given, by app and optional version (local table in dev, remote
	 * table otherwise); with ids given, those ids in dev, or the first id remotely.
	 */
	public String psAsString(FentatraConfig config) {
		logConfig(config);

		String toReturn;
		// configure Instance ids
		Set<InstanceId> instanceIds = config.instances.get();
		EnvName env = config.env.get();

		if (instanceIds.isEmpty()) {
			// configure ImageCoordinates
			ImageCoordinates imageCoordinates = getImageCoordinates(config, EnvName.DEV == config.env.get(), EnvName.DEV != config.env.get(), false, false, false);

			AppCoordinates appCoordinates;
			Version version;
			if (imageCoordinates == null) {
				appCoordinates = getAppCoordinates(config, false);
				version = null;
			} else {
				appCoordinates = imageCoordinates.getAppCoordinates();
				version = imageCoordinates.getVersion();
			}

			if (EnvName.DEV == config.env.get()) {
				LocalPlatform<?> localPlatform = localPlatformFactory.getLocalPlatform(config);
				localPlatform.ensureHealthy();
				toReturn = new AsciiTableInfo().ps(localPlatform, appCoordinates, version);
				return toReturn;
			}

			Map<String, Object> result = console.ps(env, appCoordinates, version);
			List<Map<String, Object>> instances = (List<Map<String, Object>>) result.get("instances");
			toReturn = new AsciiTableInfo().psProd(env, instances, appCoordinates, version);
			return toReturn;
		}

		if (EnvName.DEV == config.env.get()) {
			LocalPlatform<?> localPlatform = localPlatformFactory.getLocalPlatform(config);
			localPlatform.ensureHealthy();
			toReturn = new AsciiTableInfo().ps(localPlatform, instanceIds);
			return toReturn;
		}

		InstanceId instanceId = instanceIds.iterator().next();
		Map<String, Object> result = console.ps(env, instanceId);
		List<Map<String, Object>> instances = (List<Map<String, Object>>) result.get("instances");
		toReturn = new AsciiTableInfo().psProd(env, instances, instanceId);
		return toReturn;
	}

	/**
	 * Kills instances by app and optional version or by explicit ids. In dev, database VMs and the
	 * agent are stopped once they are no longer needed; elsewhere a remote kill task is polled.
	 */
	public void kill(FentatraConfig config) {
		logConfig(config);

		// configure Instance ids
		Set<InstanceId> instanceIds = config.instances.get();
		if (instanceIds.isEmpty()) {
			// configure ImageCoordinates
			ImageCoordinates imageCoordinates = getImageCoordinates(config, EnvName.DEV == config.env.get(), EnvName.DEV != config.env.get(), false, false, false);

			AppCoordinates appCoordinates;
			Version version;
			if (imageCoordinates == null) {
				appCoordinates = getAppCoordinates(config, true);
				version = null;
			} else {
				appCoordinates = imageCoordinates.getAppCoordinates();
				version = imageCoordinates.getVersion();
			}
			if (appCoordinates == null) {
				throw new FentatraException("You must specify either the Image or the list of ids of the Instances to kill");
			}

			if (EnvName.DEV == config.env.get()) {
				LocalPlatform<?> platform = localPlatformFactory.getLocalPlatform(config);
				if (platform.isHealthy()) {
					List<Instance> instances;
					if (version == null) {
						instances = platform.findInstances(appCoordinates);
					} else {
						instances = platform.findInstances(new ImageCoordinates(appCoordinates, version));
					}

					// Database type: the known app's own, else the first found instance's image's,
					// else NONE. It is computed before the kill because it reads the instance
					// list.
					DbType dbType = getDbType(appCoordinates, instances.isEmpty() ? DbType.NONE : instances.get(0).getImage().getDbType());

					platform.kill(new LaunchSettings(config), instances);

					if (!DbType.NONE.equals(dbType)) {
						platform.getDevVM(getDevHddComponent(), appCoordinates, dbType).stop();
					}

					if (shoudStopDevAgent(config, appCoordinates, platform)) {
						devAgent.stop();
					}
				}
			} else {
				if (!appExists(appCoordinates)) {
					throw new FentatraException("Unable to kill unknown App: " + appCoordinates);
				}
				Map<String, Object> result = console.kill(config.env.get(), appCoordinates, version);
				if (!printMessagesFromLongRunningTask((String) result.get("task-id")).getLeft()) {
					throw new FentatraException("Killing " + appCoordinates + " failed!");
				}
			}
			return;
		}

		if (EnvName.DEV == config.env.get()) {
			LocalPlatform<?> platform = localPlatformFactory.getLocalPlatform(config);
			if (platform.isHealthy()) {
				List<Instance> instances = platform.getInstances(instanceIds);

				// Apps are collected before the kill, because afterwards the instances no longer
				// lead back to them.
				Set<AppCoordinates> allAppCoordinates = new HashSet<>();
				for (Instance instance : instances) {
					allAppCoordinates.add(instance.getImage().getCoordinates().getAppCoordinates());
				}

				platform.kill(new LaunchSettings(config), instances);

				for (AppCoordinates appCoordinates : allAppCoordinates) {
					// A dev VM is stopped only when its app has no instance left after the kill.
					if (platform.findInstances(appCoordinates).isEmpty()) {
						DbType dbType = getDbType(appCoordinates, DbType.NONE);
						if (!DbType.NONE.equals(dbType)) {
							platform.getDevVM(getDevHddComponent(), appCoordinates, dbType).stop();
						}
					}
				}
				for (AppCoordinates appCoordinate : allAppCoordinates) {
					if (shoudStopDevAgent(config, appCoordinate, platform)) {
						devAgent.stop();
					}
				}
			}
		} else {
			// Outside dev only the first id of the set is killed.
			InstanceId instanceId = instanceIds.iterator().next();
			Map<String, Object> result = console.kill(config.env.get(), instanceId);
			if (!printMessagesFromLongRunningTask((String) result.get("task-id")).getLeft()) {
				throw new FentatraException("Killing " + instanceId + " failed!");
			}
		}
	}

	public void create(FentatraConfig config) {
		logConfig(config);

		// only allow configuration of App (either directly via "app" or indirectly via "image" or via "payload")
		AppCoordinates appCoordinates = getAppCoordinates(config, true);
		if (appCoordinates == null) {
			throw new FentatraException("You must specify the app to create");
		}

		doCreate(appCoordinates, config);
	}

	public void destroy(FentatraConfig config) {
		logConfig(config);

		// only allow configuration of App (either directly via "app" or indirectly via "image" or via "payload")
		AppCoordinates appCoordinates = getAppCoordinates(config, true);
		if (appCoordinates == null) {
			throw new FentatraException("You must specify the app to destroy");
		}

		// Destroying an app the console does not know only logs and returns, without starting a
		// task.
		if (!appExists(appCoordinates)) {
			LOGGER.info("No need to destroy " + appCoordinates + " as it doesn't exist in the Fentatra Vault");
			return;
		}

		Map<String, Object> result = console.destroy(appCoordinates);

		if (!printMessagesFromLongRunningTask((String) result.get("task-id")).getLeft()) {
			throw new FentatraException("Unable to destroy app " + appCoordinates);
		}

		console.ls();
	}

	public void cfg(FentatraConfig config) {
		logConfig(config);

		// only allow configuration of App (either directly via "app" or indirectly via "image" or via "payload")
		AppCoordinates appCoordinates = getAppCoordinates(config, true);
		if (appCoordinates == null) {
			throw new FentatraException("You must specify the app to configure");
		}
		// Checks, in order: an app is given, the environment is not dev, and the app exists; then
		// a remote configuration task runs with the configured settings and tags.
		if (EnvName.DEV == config.env.get()) {
			throw new FentatraException("Configuration is currently only supported on the test and prod environments");
		}
		if (!appExists(appCoordinates)) {
			throw new FentatraException("Unable to configure unknown app: " + appCoordinates);
		}

		Map<String, Object> result = console.cfg(config.env.get(), appCoordinates, config.securitygroup.getConfigured(), config.instanceprofile.getConfigured(), config.subnets.getConfigured(), config.elasticip.getConfigured(), config.elb.getConfigured(), config.targetgroup.getConfigured(), config.domain.getConfigured(), config.tags);

		if (!printMessagesFromLongRunningTask((String) result.get("task-id")).getLeft()) {
			throw new FentatraException("Configuring " + appCoordinates + " failed!");
		}
	}

	private void doCreate(AppCoordinates appCoordinates, FentatraConfig config) {
		// All four types come from the config here, unlike the fuse path, which takes the database
		// type from the spec.
		AppType appType = config.appType.get();
		TlsType tlsType = config.tlsType.get();
		DbType dbType = config.dbType.get();
		LogsType logsType = config.logs.type.get();

		doCreate(appCoordinates, appType, tlsType, dbType, logsType);
	}

	private void doCreate(AppCoordinates appCoordinates, AppType appType, TlsType tlsType, DbType dbType, LogsType logsType) {
		// If app already exists, verify whether it really needs to be created
		boolean exists = appExists(appCoordinates);
		// An existing app with identical app, TLS, database and logs types is skipped; any
		// difference fails and lists the existing settings so the user can destroy and recreate
		// it.
		if (exists) {
			App app = console.getApps().get(appCoordinates);
			if (!appType.equals(app.getAppType()) || !tlsType.equals(app.getTlsType()) || !dbType.equals(app.getDbType()) || !logsType.equals(app.getLogsType())) {
				throw new FentatraException("Unable to create " + appCoordinates + " as it already exists with different settings (type: " + app.getAppType().getName() + ", tls: " + app.getTlsType().getName() + ", db: " + app.getDbType().getName() + ", logs: " + app.getLogsType().getName() + ") => destroy and recreate it to change its settings");
			}
			LOGGER.info("Skipping creation of " + appCoordinates + " as it already exists");
			return;
		}

		// The TLS and app type pairing is checked before the online check, so an invalid pairing
		// fails even when offline.
		tlsType.ensureSupports(appType);

		if (!console.isOnline()) {
			throw new FentatraException("Unable to create app " + appCoordinates + " as you are currently offline. Ensure you are online and try again.");
		}

		// Every failure, including the failed-task exception thrown inside, is wrapped again, e.g.
		// "Unable to create app X: Creating X failed!".
		try {
			Map<String, Object> result = console.create(appCoordinates, appType, tlsType, dbType, logsType);

			if (!printMessagesFromLongRunningTask((String) result.get("task-id")).getLeft()) {
				throw new FentatraException("Creating " + appCoordinates + " failed!");
			}

			console.ls();
		} catch (Exception e) {
			throw new FentatraException("Unable to create app " + appCoordinates + ": " + e.getMessage(), e);
		}
	}

	private boolean appExists(ImageCoordinates imageCoordinates) {
		// Existence is judged only by the console's app list, keyed by the image's app
		// coordinates.
		return console.getApps().containsKey(imageCoordinates.getAppCoordinates());
	}

	private boolean appExists(AppCoordinates appCoordinates) {
		return console.getApps().containsKey(appCoordinates);
	}

	public void push(FentatraConfig config) {
		logConfig(config);

		// Uses the configured image, otherwise the app's highest local image by the set's
		// ordering; a missing app is created from the config before pushing.
		ImageCoordinates imageCoordinates = config.image.get();
		if (imageCoordinates == null) {
			AppCoordinates appCoordinates = config.app.get();
			if (appCoordinates == null) {
				throw new FentatraException("You must specify the image to push. Possible choices: " + getPossibleImagesToPush());
			}

			// Use latest local image version of app, if no version specified
			SortedSet<Image> allLocally = repository.findAllLocally(appCoordinates);
			if (allLocally.isEmpty()) {
				throw new FentatraException("No local images of " + appCoordinates + " to push => fuse an image and try again");
			}

			// last() takes the greatest element of the sorted set, which the push then uses as its
			// image.
			imageCoordinates = allLocally.last().getCoordinates();
		}

		if (!appExists(imageCoordinates)) {
			doCreate(imageCoordinates.getAppCoordinates(), config);
		}

		push(imageCoordinates, true);
	}

	private String getPossibleImagesToPush() {
		// Collects local images not yet in the vault, one vault query per local image, joined with
		// ", "; the HashSet leaves the order unspecified.
		Set<ImageCoordinates> imageCoordinatesSet = new HashSet<>();

		// TODO How should we handle multiple versions of the same payload in the local repo? All but the last one should be skipped here like everywhere else.
		for (Image image : repository.findAllLocally()) {
			ImageCoordinates coordinates = image.getCoordinates();
			if (!repository.existsInVault(coordinates)) {
				imageCoordinatesSet.add(coordinates);
			}
		}
		return StringUtils.collectionToDelimitedString(imageCoordinatesSet, ", ");
	}

	public ConvertResult convert(FentatraConfig config) {
		logConfig(config);

		ImageCoordinates imageCoordinates = getImageCoordinatesAndFuseIfNecessary(config);
		pushIfNecessary(config, imageCoordinates);

		// Defaults to PROD only when the environment was never set in the config.
		EnvName env;
		if (!config.env.isSet()) {
			env = EnvName.PROD;
		} else {
			env = config.env.get();
		}

		Map<String, Object> result = console.convert(env, imageCoordinates);
		Pair<Boolean, Map<String, Object>> convertResult = printMessagesFromLongRunningTask((String) result.get("task-id"));
		if (!convertResult.getLeft()) {
			throw new FentatraException("Converting " + imageCoordinates + " failed!");
		}
		// The task result is read for a nested "result" map, whose "aws" entry feeds the
		// AwsResult.
		Map<String, Object> resultMap = (Map<String, Object>) convertResult.getRight().get("result");
		Map<String, Object> awsMap = (Map<String, Object>) resultMap.get("aws");
		return new ConvertResult(new ImageResult(imageCoordinates.toString()), new AwsResult(awsMap));
	}

	private void pushIfNecessary(FentatraConfig config, ImageCoordinates imageCoordinates) {
		if (!appExists(imageCoordinates.getAppCoordinates())) {
			// Use db from local Image if possible, since db can't be inferred from the image coordinates.
			config.dbType.set(repository.findLocally(imageCoordinates).getDbType());
			doCreate(imageCoordinates.getAppCoordinates(), config);
		}

		push(imageCoordinates, false);
	}

	/**
	 * An image already in the vault ends the push, with a message only if asked. Otherwise it must
	 * exist locally, or the error lists pushable images or suggests fusing first.
	 */
	private void push(ImageCoordinates imageCoordinates, boolean showMessageIfAlreadyExistsInVault) {
		// If image exists in the Vault, done.
		if (repository.existsInVault(imageCoordinates)) {
			if (showMessageIfAlreadyExistsInVault) {
				LOGGER.info(imageCoordinates + " already exists in the Fentatra Vault. No need to push.");
			}
			return;
		}

		if (!repository.existsLocally(imageCoordinates)) {
			String possibleImagesToPush = getPossibleImagesToPush();
			throw new FentatraException("Unable to push unknown image (" + imageCoordinates + ") => " + (StringUtils.hasLength(possibleImagesToPush) ? "Possible choices: " + possibleImagesToPush : "Fuse the image first and try again"));
		}

		repository.push(imageCoordinates);
		console.ls();
	}

	private ImageCoordinates getImageCoordinatesAndFuseIfNecessary(FentatraConfig config) {
		// All flags off: local or vault lookup, no failing, no payload fallback, no defaulting to
		// latest.
		ImageCoordinates imageCoordinates = getImageCoordinates(config, false, false, false, false, false);

		// fuse when neither the version offline nor online is available, i.e. when coordinates == null as well as repo.exists(coordinates) == false
		if (imageCoordinates == null || !repository.exists(imageCoordinates)) {
			ImageSpecImpl imageSpec = createImageSpec(config);
			int fingerprint = getFingerprint(imageSpec);

			Image image = repository.findLocally(fingerprint);
			if (image == null) {
				imageCoordinates = repository.findInVault(fingerprint);
				if (imageCoordinates == null) {
					// fuse first
					imageCoordinates = fuse(imageSpec, config).getCoordinates();
				}
			} else {
				imageCoordinates = image.getCoordinates();
			}
		}
		return imageCoordinates;
	}

	public void pull(FentatraConfig config) {
		logConfig(config);

		// allow offline & online image-coordinates
		ImageCoordinates imageCoordinates = getImageCoordinates(config, false, false, false, true, true);
		if (imageCoordinates == null || imageCoordinates.getVersion() == null) {
			AppCoordinates appCoordinates = getAppCoordinates(config, true);
			if (appCoordinates == null) {
				throw new FentatraException("You must specify the image to pull");
			}
			// An app alone is completed to its latest image with failure enabled, searching both
			// local and vault.
			imageCoordinates = repository.completeImageCoordinates(appCoordinates.toString(), false, false, true, true);
		}

		repository.pull(imageCoordinates);
	}

	public void reportClientError(boolean bug, FentatraConfig config, Throwable e) {
		// Sends the full stack trace text with the config as a map, or an empty map when no config
		// was given, plus an empty string array.
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String stackTrace = sw.toString();

		console.error(bug, new String[0], config == null ? new HashMap<String, String>() : config.toMap(), stackTrace);
	}

	public boolean validImageCoordinates(String coordinates) {
		// Coordinates are validated against the current owner from the console.
		return ImageCoordinates.validate(coordinates, console.getOwner());
	}

	public boolean validAppCoordinates(String coordinates) {
		return AppCoordinates.validate(coordinates, console.getOwner());
	}

	public Pair<String, String> getCommandLineUpgradeInfo() {
		// Left is the update version, null when none is offered; right is the command-line update
		// URL from the console.
		return Pair.of(console.getUpdateVersion(), console.getUpdateUrlCommandLine());
	}

	private AppCoordinates getAppCoordinates(FentatraConfig config, boolean fallback) {
		// Order: configured app, then the configured image's app, then, only with fallback, the
		// spec built from the payload. Any exception while building the spec yields null, leaving
		// the caller to report a missing app.
		if (config.app.isSet()) {
			return config.app.get();
		}
		if (config.image.isSet()) {
			return config.image.get().getAppCoordinates();
		}

		// fall back to build spec
		if (!fallback) {
			return null;
		}
		ImageSpecImpl imageSpec;
		try {
			// no error handling! coordinates==null is valid if another command-line operation will ensure the error
			imageSpec = createImageSpec(config);
		} catch (Exception e) {
			return null;
		}
		return imageSpec.getCoordinates().getAppCoordinates();
	}

	/**
	 * Order: a configured image (returned as is when versioned), then an app, then, only with
	 * fallback, the payload spec: versioned spec coordinates are completed, else its fingerprint
	 * is looked up locally and in the vault, else the spec's app coordinates are completed.
	 */
	private ImageCoordinates getImageCoordinates(FentatraConfig config, boolean localOnly, boolean vaultOnly, boolean fail, boolean fallback, boolean defaultToLatest) {
		// return configured image
		if (config.image.isSet()) {
			ImageCoordinates imageCoordinates = config.image.get();
			if (imageCoordinates.getVersion() != null) {
				return imageCoordinates;
			}
			return repository.completeImageCoordinates(config.image.get().getCoordinates(), localOnly, vaultOnly, fail, defaultToLatest);
		}

		if (config.app.isSet()) {
			// Defaults to latest only without a payload; e.g. app plus payload passes false, so
			// the payload's own image can be found instead.
			return repository.completeImageCoordinates(config.app.get().getCoordinates(), localOnly, vaultOnly, fail, !config.payload.location.isSet());
		}

		if (!fallback) {
			// fails if image or app is not set
			if (fail) {
				// Without fallback, fail turns a missing image or app into an error instead of
				// null.
				throw new FentatraException("No image or app specified => ensure image or app is set");
			}
			return null;
		}

		ImageSpecImpl imageSpec;
		try {
			imageSpec = createImageSpec(config);
		} catch (Exception e) {
			if (fail) {
				throw new FentatraException("No image or app specified => ensure image or app is set", e);
			}
			return null;
		}
		// return coordinates if fully configured
		if (imageSpec.getCoordinates().getVersion() != null) {
			return repository.completeImageCoordinates(imageSpec.getCoordinates().toString(), localOnly, vaultOnly, fail, defaultToLatest);
		}

		// lookup fingerprint - we can't use completeImageCoordinates(owner, app, ...) due to the dependency of coordinates & app
		int fingerprint = getFingerprint(imageSpec);
		// vaultOnly skips the local lookup and localOnly skips the vault lookup, so with both
		// false the local image wins.
		if (!vaultOnly) {
			Image image = repository.findLocally(fingerprint);
			if (image != null) {
				return image.getCoordinates();
			}
		}

		// findInVault
		if (!localOnly) {
			ImageCoordinates imageCoordinates = repository.findInVault(fingerprint);
			if (imageCoordinates != null) {
				return imageCoordinates;
			}
		}
		// return app coordinates, if no version available
		ImageCoordinates imageCoordinates = imageSpec.getCoordinates();
		if (imageCoordinates != null) {
			// complete app coordinates with latest local or vault version
			return repository.completeImageCoordinates(imageCoordinates.toString(), localOnly, vaultOnly, fail, defaultToLatest);
		}
		if (fail) {
			throw new FentatraException("No image or app specified => ensure image or app is set");
		}
		return null;
	}
}
