/*
 * Implements the client's commands (inventory, fuse, ls, rm, run, scale, info, open, logs, ps,
 * kill, create, destroy, cfg, push, convert, pull) as methods that each take a flat string map of
 * settings. Each command first logs that map with secrets masked. It then takes either a local dev
 * path, driven by the lazily created VirtualBox platform, the image manager and the shared
 * CloudWatch connection, or a remote path that sends a named request through Account and polls the
 * resulting task until it finishes. Image and app references come from the "image" and "app" keys
 * or, failing those, from an image description built from the whole map and matched by
 * fingerprint. Wherever an app is already registered, the account's cached app settings decide its
 * app, database and logs types.
 */
package com.fentatra.client.core;

import com.fentatra.base.aws.AwsELBName;
import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.crypto.CryptoUtils;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.LogsListener;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.port.Port;
import com.fentatra.base.types.Capacity;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Domain;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.Pair;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.BusyIndicator;
import com.fentatra.base.util.ByteArrayUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ServerUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StopWatch;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.base.util.TimeFormat;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.client.core.internal.logs.CloudWatch;
import com.fentatra.client.core.internal.logs.CloudWatchLogs;
import com.fentatra.client.core.internal.logs.InstanceLogs;
import com.fentatra.client.core.internal.logs.LogsFields;
import com.fentatra.client.core.internal.account.Account;
import com.fentatra.client.core.internal.account.AppEntry;
import com.fentatra.client.core.virtualbox.VboxInfo;
import com.fentatra.client.core.virtualbox.VboxInstall;
import com.fentatra.client.core.internal.platform.vm.virtualbox.VboxStatus;
import com.fentatra.client.core.virtualbox.VmFactory;
import com.fentatra.client.core.settings.DeployConfig;
import com.fentatra.client.core.settings.Database;
import com.fentatra.client.core.settings.Platform;
import com.fentatra.client.core.internal.platform.Printer;
import com.fentatra.client.core.settings.Service;
import com.fentatra.client.core.settings.ServiceFilter;
import com.fentatra.client.core.internal.platform.ServiceGroup;
import com.fentatra.client.core.api.command.AppResult;
import com.fentatra.client.core.api.command.AwsResult;
import com.fentatra.client.core.api.command.ConvertResult;
import com.fentatra.client.core.api.command.DbResult;
import com.fentatra.client.core.api.command.FuseResult;
import com.fentatra.client.core.api.command.ImageResult;
import com.fentatra.client.core.api.command.InstanceResult;
import com.fentatra.client.core.api.command.RunResult;
import com.fentatra.generator.ImageBuilder;
import com.fentatra.generator.app.AppSettings;
import com.fentatra.generator.build.context.GeneratorContext;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.component.Component;
import com.fentatra.generator.component.ComponentFactory;
import com.fentatra.generator.store.ImageManager;
import com.fentatra.generator.image.Image;
import com.fentatra.generator.image.PropertiesConfig;
import com.fentatra.generator.image.check.HealthcheckChecker;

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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Fentatra {

    /**
     * Name of the logger that receives the JSON result of each finished remote task; waitForTask
     * writes to it only when the client string is "CommandLine".
     */
    public static final String FENTATRA_MACHINEREADABLE_LOGGER_NAME = "fentatra.machinereadable";

    /**
     * Name of the logger that receives streamed application log lines, each at the level reported
     * by the log source (see streamLogs).
     */
    public static final String FENTATRA_LOGS_LOGGER_NAME = "fentatra.logs";

    private static final Logger machineReadableLog = LoggerFactory.getLogger(FENTATRA_MACHINEREADABLE_LOGGER_NAME);

    private static final Logger logsLog = LoggerFactory.getLogger(FENTATRA_LOGS_LOGGER_NAME);

    private static final Logger log = LoggerFactory.getLogger(Fentatra.class);

    /**
     * Static initializers run in textual order, so this captures the platform locale before the
     * static block below switches the default to English. The constructor uses it to report the
     * user's language and country in the client identification string.
     */
    private static final Locale defaultLocale = Locale.getDefault();

    /**
     * Logs type assumed when the config has no "logs.type" entry and the app is not yet registered
     * with the account.
     */
    private static final LogsType defaultLogsType = LogsType.CLOUDWATCH_LOGS;

    static {
        // Limits HTTPS connections made through HttpsURLConnection to TLS 1.0 through 1.2. The
        // property is set once, when this class is loaded.
        System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
        // From here on, English is the default locale for messages and formatting; the original
        // locale survives only in defaultLocale.
        Locale.setDefault(Locale.ENGLISH);
    }

    /**
     * Account session created in the constructor. It holds the owner, secret, online state and
     * cached app settings, and it performs the remote requests issued from this class. The same
     * object is also kept as session, typed as GeneratorContext, for the image builder.
     */
    private final Account account;

    private final ComponentFactory components;

    private final ImageManager images;

    /**
     * Created lazily by instanceManager(config) and then reused, so the NAT network and logs
     * layout settings of the first dev command in this object's lifetime fix its configuration.
     */
    private Platform instanceManager;

    private final GeneratorContext session;

    /**
     * True only when the client string passed to the constructor is exactly "CommandLine". It
     * enables the self-update hint and the machine-readable task results.
     */
    private final boolean commandLine;

    private final Proxy proxy;

    private final boolean verbose;

    /**
     * Directory named "work" under the base directory. It holds local images, the CloudWatch state
     * and the copied database CA bundle.
     */
    private final File workDir;

    /**
     * Shared CloudWatch connection. A dev run opens it to get the port handed to new instances,
     * and the dev logs command opens it to read. The logs, kill and rm commands close it once the
     * platform reports no dev instances.
     */
    private final CloudWatch cloudWatch;

    /**
     * Uses client name "API", no proxy and quiet logging, prints the version banner and does not
     * request offline mode.
     */
    public Fentatra(String user, String secret) {
        this(user, secret, "API", null, false, true, false);
    }

    public Fentatra(String user, String secret, String client, Proxy proxy, boolean verbose, boolean printVersion, boolean offline) {
        // Defaults the base directory to ".fentatra" in the user's home directory.
        this(user, secret, client, proxy, verbose, printVersion, offline, new File(System.getProperty("user.home") + "/.fentatra"));
    }

    /**
     * Creates the "cache" and "work" subdirectories of baseDir if absent, then resolves
     * credentials and opens the account session. It then sets up the component store and image
     * store. Finally it logs the account line, any server messages and any upgrade notice, in that
     * order.
     */
    public Fentatra(String user, String secret, String client, Proxy proxy, boolean verbose, boolean printVersion, boolean offline, File baseDir) {
        if (printVersion) {
            printVersion();
        }

        commandLine = "CommandLine".equals(client);

        File cacheDir = new File(baseDir.getAbsolutePath() + "/cache");
        workDir = new File(baseDir.getAbsolutePath() + "/work");

        ShellUtils.mkdir(cacheDir);
        ShellUtils.mkdir(workDir);

        // An empty or null user or secret falls back to the FENTATRA_USER and FENTATRA_SECRET
        // environment variables. If those are unset too, null is passed on to the Account.
        if (!StringUtils.hasLength(user)) {
            user = System.getenv("FENTATRA_USER");
        }
        if (!StringUtils.hasLength(secret)) {
            secret = System.getenv("FENTATRA_SECRET");
        }

        if (proxy != null) {
            log.debug("Proxy: " + proxy.getProtocol() + "://" + proxy.getHost() + ":" + proxy.getPort());
        }

        // Builds the platform part of the identification string, shaped like "Linux; <os version>;
        // amd64; en_US", using the locale captured before English was forced.
        String os = System.getProperty("os.name") + "; " + System.getProperty("os.version") + "; " + System.getProperty("os.arch") + "; " + defaultLocale.getLanguage() + "_" + defaultLocale.getCountry();
        String javaRuntimeVersion = System.getProperty("java.runtime.version");
        VboxInfo vboxInfo = VboxInstall.getInfo();
        // The VirtualBox version is reported only when the install is usable or merely outdated;
        // otherwise the status name takes its place. A null result drops the VirtualBox part from
        // the string entirely.
        String vboxVersion = vboxInfo.status == VboxStatus.OK || vboxInfo.status == VboxStatus.OUTDATED ? vboxInfo.version : vboxInfo.status.toString();
        // Assembles "Fentatra/<client version> <client> (<os details>) Java/<runtime>
        // VirtualBox/<version or status>" as the identification the account sends. The offline
        // flag, proxy and verbosity are passed on unchanged.
        this.account = new Account(cacheDir, user, secret, "Fentatra/" + FentatraConfig.VERSION + " " + client + " (" + os + ") Java/" + javaRuntimeVersion + (vboxVersion == null ? "" : " VirtualBox/" + vboxVersion), offline, proxy, verbose);
        this.session = account;
        // Components are cached under cache/Components and images are kept under work/Images, and
        // both stores share the account, proxy and verbosity.
        this.components = new ComponentFactory(account, proxy, verbose, new File(cacheDir.getAbsolutePath(), "Components"));
        this.images = new ImageManager(account, account.owner, proxy, verbose, new File(workDir.getAbsolutePath(), "Images"));
        cloudWatch = new CloudWatch(workDir);

        this.proxy = proxy;
        this.verbose = verbose;

        log.info("Account: " + account.owner + " (" + account.getName() + ")" + (account.online ? "" : " [offline mode]"));

        log.info("");

        // Server-supplied messages are shown once at startup. A severity of exactly "WARN" is
        // logged as a prefixed warning; anything else, including a missing severity, is logged as
        // plain info.
        if (!account.messages.isEmpty()) {
            for (Map<String, String> message : account.messages) {
                String severity = message.get("severity");
                String text = message.get("text");
                if ("WARN".equals(severity)) {
                    log.warn("WARNING: " + text);
                } else {
                    log.info(text);
                }
            }
            log.info("");
        }

        // A non-null upgrade value holds the newer client version. The command-line client also
        // tells the user how to self-update.
        if (account.upgrade != null) {
            log.info("Fentatra client " + account.upgrade + " upgrade available." + (commandLine ? " Simply update with \"fentatra -u\"." : ""));
            log.info("");
        }

        log.debug("Cache Directory: " + cacheDir.getAbsolutePath());
        log.debug("Work  Directory: " + workDir.getAbsolutePath());
    }

    public static void printVersion() {
        String msg = "Fentatra client v." + FentatraConfig.VERSION;
        log.info(msg);
        log.info("Copyright 2017 Example Software Ltd. All rights reserved.");
        log.info("");
    }

    public void inventory(Map<String, String> config) {
        log.info(inventoryAsString(config));
    }

    /**
     * Renders a text table of component versions, limited to the component named by "component"
     * when that key has text. Each row's default version and "other versions" text are computed
     * twice: once to size the columns and once to print them.
     */
    public String inventoryAsString(Map<String, String> config) {
        logConfiguration(config);
        String component = config.get("component");
        ComponentId componentId = null;
        if (StringUtils.hasLength(component)) {
            componentId = ComponentId.of(component, true);
        }

        Printer printer = new Printer();

        // Version Inventory
        Map<ComponentId, SortedSet<Version>> componentVersionMap = components.listComponents(componentId);
        // Only chooses the heading wording: online says the versions are in the inventory, offline
        // that they are available locally.
        boolean online = account.online;

        // A sorted copy orders the rows by component id and lets the dev VM disk component be
        // dropped from the listing without changing the map returned by the factory.
        TreeMap<ComponentId, SortedSet<Version>> printMap = new TreeMap<ComponentId, SortedSet<Version>>(componentVersionMap);
        printMap.remove(ComponentId.FENTATRA_DEV_HDD);

        // Render Table
        int componentIdLength = 9;
        int defaultVersionLength = 7;
        int otherVersionsLength = 14;
        int totalItems = 0;
        for (ComponentId cur : printMap.keySet()) {
            componentIdLength = Math.max(componentIdLength, cur.getId().length());

            SortedSet<Version> versions = printMap.get(cur);
            Version defaultVersion = LogsFields.defaultVersion(versions);
            defaultVersionLength = Math.max(defaultVersionLength, defaultVersion.getVersion().length());

            String otherVersions = printer.formatVersions(cur, versions, defaultVersion);
            otherVersionsLength = Math.max(otherVersionsLength, otherVersions.length());

            // Increment counter
            totalItems += versions.size();
        }

        // Separator like "+-----------+---------+----------------+": the three widths plus ten
        // border characters, then a newline. At the minimum widths it is 40 characters plus the
        // newline.
        String lines = "+-" + StringUtils.trimOrPad("", componentIdLength, '-') + "-+-" + StringUtils.trimOrPad("", defaultVersionLength, '-') + "-+-" + StringUtils.trimOrPad("", otherVersionsLength, '-') + "-+" + "\n";
        StringBuilder sb = new StringBuilder();
        sb.append("Component Versions ").append(online ? "in the Fentatra Inventory" : "available locally"). //
                append(componentId == null ? "" : " for " + componentId).append(":\n"); //
        sb.append(lines);
        sb.append("| ").append(StringUtils.center("Component", componentIdLength)).append(" | ").append(StringUtils.center("Default", defaultVersionLength)).//
                append(" | ").append(StringUtils.center("Other Versions", otherVersionsLength)).append(" |\n");
        sb.append(lines);

        if (totalItems == 0) {
            // Pads the message to the separator length minus its newline and closing character. At
            // minimum widths that gives 39 characters plus "|", matching the 40-character border.
            sb.append(StringUtils.trimOrPad("| No versions found !", lines.length() - 2)).append("|\n");
        } else {
            for (ComponentId cur : printMap.keySet()) {
                String a = StringUtils.trimOrPad(cur, componentIdLength);
                SortedSet<Version> versions = printMap.get(cur);
                Version defaultVersion = LogsFields.defaultVersion(versions);
                String b = StringUtils.trimOrPad(defaultVersion.getVersion(), defaultVersionLength);
                String otherVersions = printer.formatVersions(cur, versions, defaultVersion);
                String c = StringUtils.trimOrPad(otherVersions, otherVersionsLength);
                sb.append("| ").append(a).append(" | ").append(b).append(" | ").append(c).append(" |\n");
            }
        }

        sb.append(lines);

        // Print total
        sb.append("Total: ").append(totalItems).append("\n");

        return sb.toString();
    }

    /**
     * Writes the configuration at debug level in key order. The "secret" entry keeps only its
     * first four characters: a 10-character value prints as those four followed by six asterisks,
     * and a value shorter than four becomes all asterisks. The license-key entry is fully masked.
     * Both masked keys need non-null values, since their lengths are taken.
     */
    private static void logConfiguration(Map<String, String> config) {
        Map<String, String> sortedConfig = new TreeMap<String, String>(config);

        log.debug("");
        log.debug("Using configuration:");

        for (Map.Entry<String, String> entry : sortedConfig.entrySet()) {
            String value = entry.getValue();
            if ("secret".equals(entry.getKey())) {
                if (value.length() < 4) {
                    value = StringUtils.trimOrPad("", value.length(), '*');
                } else {
                    value = StringUtils.trimOrPad(value.substring(0, 4), value.length(), '*');
                }
            } else if ("newrelic.licensekey".equals(entry.getKey())) {
                value = StringUtils.trimOrPad("", value.length(), '*');
            }

            log.debug(entry.getKey() + " -> " + value);
        }
        log.debug("");
    }

    /**
     * Builds or reuses an image from the configuration and uploads it when "vault" is "true". The
     * result carries the image coordinates as text.
     */
    public FuseResult fuse(Map<String, String> config) {
        logConfiguration(config);

        PropertiesConfig description = newImageDescription(config);
        Image image = buildImage(description, config);

        if (isVaultRequested(config)) {
            images.uploadImage(image);
        }

        return new FuseResult(new ImageResult(image.getCoordinates().toString()));
    }

    /**
     * The payload and owner checks come first. Next, an unknown app is registered. Then a local
     * image with the same fingerprint is returned before any version is assigned. Only when
     * nothing matches are final coordinates chosen, written into description.image (the object the
     * builder was constructed with), and the image built in the work directory.
     */
    private Image buildImage(PropertiesConfig description, Map<String, String> config) {
        if (description.payload == null) {
            throw new FentatraBugException("Unable to fuse Image! Payload is null!");
        }

        ImageCoordinates imageCoordinates = description.image;
        AppCoordinates appCoordinates = imageCoordinates.getAppCoordinates();
        // Images can only be fused for the account's own owner. The message suggests the
        // app:version form under that owner, or referring to a payload instead.
        if (!account.owner.equals(imageCoordinates.getOwner())) {
            throw new FentatraException("Unable to fuse image for different owner (" + imageCoordinates.getOwner() + ")\n" + //
                    "=> try setting the image to " + appCoordinates.getName() + ":" + imageCoordinates.getVersion() + " instead\n" + //
                    "=> try referring to a payload (jar, war, zip file) instead");
        }

        ImageBuilder imageBuilder = newImageBuilder(description);

        // Registers the app remotely before building, using the config's app, TLS and logs types
        // and the description's database type. ensureApp throws if the account is offline.
        if (!appExists(appCoordinates)) {
            AppType appType = resolveAppType(config);
            TlsType tlsType = resolveTlsType(config);
            DbType appDbType = description.dbType;
            LogsType logsType = resolveLogsType(config);
            ensureApp(appCoordinates, appType, tlsType, appDbType, logsType);
        }

        // check fingerprint
        int fingerprint = imageBuilder.config.fingerprint();

        // A local image with the same fingerprint is returned as is, so fusing unchanged input
        // twice produces no second image and keeps the first image's coordinates.
        Image existingImage = images.findByFingerprint(fingerprint);
        if (existingImage != null) {
            log.info("Found matching local image: " + existingImage.getCoordinates());
            return existingImage;
        }

        // obtain version and check uniqueness
        if (imageCoordinates.getVersion() == null) {
            // With no explicit version, the payload's resolveVersion supplies one.
            imageCoordinates = new ImageCoordinates(appCoordinates, description.payload.resolveVersion(true));
        }
        // A version already used locally or in the Vault is not reused: a generated fallback
        // version replaces it, with a warning. Local images are checked first, so the Vault is
        // consulted only when no local image has those coordinates.
        if (images.findImage(imageCoordinates) != null) {
            Version fallbackVersion = Version.generateFallbackVersion();
            log.warn("WARNING: There is already another Image called " + imageCoordinates + " => generating a new fallback version: " + fallbackVersion);
            imageCoordinates = new ImageCoordinates(appCoordinates, fallbackVersion);
            description.image = imageCoordinates;
        } else if (images.existsInVault(imageCoordinates)) {
            Version fallbackVersion = Version.generateFallbackVersion();
            log.warn("WARNING: There is already another Image in the Vault called " + imageCoordinates + " => generating a new fallback version: " + fallbackVersion);
            imageCoordinates = new ImageCoordinates(appCoordinates, fallbackVersion);
            description.image = imageCoordinates;
        } else {
            description.image = imageCoordinates;
        }

        return imageBuilder.build(workDir);
    }

    /**
     * Computes a description's fingerprint through a throwaway ImageBuilder, without building the
     * image.
     */
    private int fingerprint(PropertiesConfig description) {
        ImageBuilder imageBuilder = newImageBuilder(description);
        return imageBuilder.config.fingerprint();
    }

    /**
     * On every call, the account secret is hex-decoded into an RSA private key and handed to the
     * builder together with the session, component store and image store.
     */
    private ImageBuilder newImageBuilder(PropertiesConfig description) {
        PrivateKey key = CryptoUtils.rsaPrivateKey(ByteArrayUtils.fromHex(account.secret));
        return new ImageBuilder(session, components, images, key, description);
    }

    public void ls(Map<String, String> config) {
        log.info(lsAsString(config));
    }

    /**
     * With "vault" set, lists the account's registered apps, narrowed to one app or one app
     * version, and requires an online account. Otherwise lists local images, narrowed the same
     * way. Image flags are tried before the app key; with neither, the full list is returned.
     */
    public String lsAsString(Map<String, String> config) {
        logConfiguration(config);

        if (isVaultRequested(config)) {
            if (!account.online) {
                throw new FentatraException("You must be online to query the Fentatra Vault => check your internet connection and try again.");
            }

            ImageCoordinates imageCoordinates = resolveImageFlags(config, false, true, false, false, false);
            if (imageCoordinates != null) {
                if (imageCoordinates.getVersion() != null) {
                    return new Printer().formatApps(Printer.selectApps(account.apps, imageCoordinates.getAppCoordinates(), imageCoordinates.getVersion()), imageCoordinates.toString());
                }

                return new Printer().formatApps(Printer.selectApps(account.apps, imageCoordinates.getAppCoordinates(), null), imageCoordinates.getAppCoordinates().toString());
            }

            AppCoordinates appCoordinates = resolveAppCoordinates(config, false);
            if (appCoordinates != null) {
                return new Printer().formatApps(Printer.selectApps(account.apps, appCoordinates, null), appCoordinates.toString());
            }

            return new Printer().formatApps(account.apps, null);
        } else {
            ImageCoordinates imageCoordinates = resolveImageFlags(config, true, false, false, false, false);
            if (imageCoordinates != null) {
                return new Printer().formatImages(images.listImages(imageCoordinates.getAppCoordinates(), imageCoordinates.getVersion()), imageCoordinates.toString());
            }

            AppCoordinates appCoordinates = resolveAppCoordinates(config, false);
            if (appCoordinates != null) {
                return new Printer().formatImages(images.listImages(appCoordinates, null), appCoordinates.toString());
            }

            return new Printer().formatImages(images.listAllImages(), null);
        }
    }

    /**
     * True only for a "vault" value equal to "true" ignoring case; a missing key gives false.
     */
    private static boolean isVaultRequested(Map<String, String> config) {
        return Boolean.parseBoolean(config.get("vault"));
    }

    /**
     * Removes images. In the Vault, one image or all images of an app are deleted through a remote
     * task, and the account is saved afterwards. Locally, when VirtualBox is usable, the dev
     * environment is also torn down: instances are killed, the dev database deleted, and
     * CloudWatch closed once nothing runs.
     */
    public void rm(Map<String, String> config) {
        logConfiguration(config);

        if (isVaultRequested(config)) {
            ImageCoordinates imageCoordinates = resolveImageFlags(config, false, true, false, true, false);
            if (imageCoordinates != null) {
                // When a null result comes back, nothing is awaited and the account is not saved.
                Map<String, Object> result = images.removeFromVault(imageCoordinates);
                if (result != null) {
                    Pair<Boolean, Map<String, Object>> completion = waitForTask((String) result.get("task-id"));
                    if (!completion.getLeft()) {
                        throw new FentatraException("Removing " + imageCoordinates + " from Vault failed!");
                    }

                    account.save();
                }
                return;
            }

            AppCoordinates appCoordinates = resolveAppCoordinates(config, true);
            if (appCoordinates != null) {
                Map<String, Object> result = images.removeAllFromVault(appCoordinates);
                if (result != null) {
                    Pair<Boolean, Map<String, Object>> completion = waitForTask((String) result.get("task-id"));
                    if (!completion.getLeft()) {
                        throw new FentatraException("Removing all images for " + appCoordinates + " from Vault failed!");
                    }

                    account.save();
                }
                return;
            }

            throw new FentatraException("No App or Image specified => use ls to list available ones");
        } else {
            ImageCoordinates imageCoordinates = resolveImageFlags(config, true, false, false, true, false);

            // Null when the disk component of this fixed version is not found; the dev database
            // deletions below are then skipped.
            Component devHDD = this.components.findComponent(ComponentId.FENTATRA_DEV_HDD, new Version("2016.02.09"));

            // The single-image path runs only for a versioned image; an image reference without a
            // version goes straight to the app-wide removal below.
            if (imageCoordinates != null && imageCoordinates.getVersion() != null) {
                // Try to stop & delete the instances and databases if the VirtualBox is ok
                VboxInfo vboxInfo = VboxInstall.getInfo();
                if (vboxInfo.status.equals(VboxStatus.OK)) {
                    Platform platform = instanceManager(config);
                    List<Service> services = platform.findByImage(imageCoordinates);
                    if (!services.isEmpty()) {
                        log.info("Killing all Instances of " + imageCoordinates + " on " + platform + " ...");
                        DeployConfig deployConfig = new DeployConfig(config);
                        platform.kill(deployConfig, services);
                    }

                    // The app's database is deleted only when no instance of any version of the
                    // app is left after killing this image's instances.
                    services = platform.findByApp(imageCoordinates.getAppCoordinates());
                    if (services.isEmpty() && devHDD != null) {
                        Database database = platform.createDatabase(devHDD, imageCoordinates.getAppCoordinates(), resolveDbType(imageCoordinates.getAppCoordinates(), DbType.NONE));
                        database.delete();
                    }

                    // All dev instances share the CloudWatch connection, so it is closed only when
                    // the platform reports no instances at all.
                    if (LogsType.CLOUDWATCH_LOGS == resolveLogsType(imageCoordinates.getAppCoordinates(), config)) {
                        Collection<Service> allServices = platform.findAll();
                        if (allServices.isEmpty()) {
                            cloudWatch.close();
                        }
                    }
                }

                // The image file is released before deletion, and the image list is refreshed
                // afterwards. If the versioned image is not found locally, control continues into
                // the app-wide removal, which kills all the app's instances and removes all its
                // local images.
                if (images.findImage(imageCoordinates) != null) {
                    Image image = images.findImage(imageCoordinates);
                    if (image != null) {
                        File imageFile = image.getFile();
                        image.release();
                        ImageManager.log.info("Removing Image " + image.getCoordinates() + " ...");
                        StopWatch stopWatch = new StopWatch();
                        stopWatch.start();
                        ShellUtils.deleteFile(imageFile);
                        stopWatch.stop();
                        ImageManager.log.info(image.getCoordinates() + " removed in " + TimeFormat.format(stopWatch.getTotalTimeMillis()));
                        images.refresh();
                    }
                    return;
                }
            }

            // From here the whole app is removed. Its coordinates come from the image reference
            // when one was given, otherwise from the app key, the image key or the config
            // description.
            AppCoordinates appCoordinates;
            if (imageCoordinates != null) {
                appCoordinates = imageCoordinates.getAppCoordinates();
            } else {
                appCoordinates = resolveAppCoordinates(config, true);
            }

            if (appCoordinates == null) {
                throw new FentatraException("No App or Image specified => use ls to list available ones");
            }

            // Try to stop & delete the instances and databases if the VirtualBox is ok
            VboxInfo vboxInfo = VboxInstall.getInfo();
            if (vboxInfo.status.equals(VboxStatus.OK)) {
                Platform platform = instanceManager(config);
                List<Service> services = platform.findByApp(appCoordinates);
                if (!services.isEmpty()) {
                    log.info("Killing all Instances of " + appCoordinates + " on " + platform + " ...");
                    DeployConfig deployConfig = new DeployConfig(config);
                    platform.kill(deployConfig, services);
                }

                if (devHDD != null) {
                    Database database = platform.createDatabase(devHDD, appCoordinates, resolveDbType(appCoordinates, DbType.NONE));
                    database.delete();
                }

                if (LogsType.CLOUDWATCH_LOGS == resolveLogsType(appCoordinates, config)) {
                    Collection<Service> allServices = platform.findAll();
                    if (allServices.isEmpty()) {
                        cloudWatch.close();
                    }
                }
            }

            // The app's local images are removed whether or not VirtualBox was usable for the
            // teardown above.
            images.removeLocalImages(appCoordinates);
        }
    }

    /**
     * Builds an image description for the account owner from the config and fills it from the
     * app's registered settings. The database type is set only when the config left it null; the
     * logs type is always set; the TLS type comes from the app, or else from "tls.type".
     */
    private PropertiesConfig newImageDescription(Map<String, String> config) {
        PropertiesConfig description = new PropertiesConfig(account.owner, config);

        AppCoordinates appCoordinates = description.image.getAppCoordinates();

        if (description.dbType == null) {
            // Passing null as the default keeps the database type null for an app that is not
            // registered yet.
            DbType dbType = resolveDbType(appCoordinates, null);
            description.dbType = dbType;
        }

        LogsType logsType = resolveLogsType(appCoordinates, config);
        description.logsType = logsType;

        TlsType tlsType = account.apps.get(appCoordinates) != null ? account.apps.get(appCoordinates).tlsType : resolveTlsType(config);
        description.tlsType = tlsType;

        return description;
    }

    /**
     * natNetwork is tri-state: a missing or "auto" value gives null, "true" in any case gives
     * true, and any other text gives false. Only the first call's config counts, because the
     * platform is cached afterwards.
     */
    private Platform instanceManager(Map<String, String> config) {
        if (this.instanceManager == null) {
            String natNetworkValue = config.get("virtualbox.natnetwork");
            Boolean natNetwork = natNetworkValue == null || "auto".equals(natNetworkValue) ? null : Boolean.valueOf(natNetworkValue);
            LogsLayout logsLayout = LogsLayout.of(config.get("logs.layout"));
            this.instanceManager = VmFactory.createVm(workDir, images, cloudWatch, logsLayout, account.initialized, natNetwork);
        }
        return this.instanceManager;
    }

    /**
     * Runs an image locally or remotely; resolveImageCoordinates may fuse a new image from the
     * config. In dev, the image is pulled if missing, the database started and awaited, and
     * instances created on the VirtualBox platform. Elsewhere, the app is created and the image
     * pushed if needed, a remote run task is awaited, and the app, database and instance details
     * are queried back.
     */
    public RunResult run(Map<String, String> config) {
        logConfiguration(config);

        DeployConfig deployConfig = new DeployConfig(config);
        LogsLayout logsLayout = LogsLayout.of(config.get("logs.layout"));
        ImageCoordinates imageCoordinates = resolveImageCoordinates(config);

        if (isDevEnvironment(config)) {
            Platform platform = instanceManager(config);

            // Find or pull Image
            Image image = images.findImage(imageCoordinates);
            if (image == null) {
                image = images.pullImage(imageCoordinates);
            }

            // Warns when the image records a newer client version than this one.
            if (FentatraConfig.VERSION.compareTo(image.getFentatraVersion()) < 0) {
                log.warn("WARNING: " + imageCoordinates + " was fused with a newer version of Fentatra and may not work correctly with this older one" + //
                        " => upgrade your installation to prevent any issues");
            }

            // A configured healthcheck port is checked against the image before anything is
            // started.
            if (deployConfig.healthcheckPort != null) {
                HealthcheckChecker healthcheckChecker = new HealthcheckChecker(image);
                healthcheckChecker.check(deployConfig.healthcheckPort);
            }

            // Start Database
            AppCoordinates appCoordinates = image.getCoordinates().getAppCoordinates();

            Port instanceLogsPort = null;
            // Opening CloudWatch yields the port passed on to createInstance; it stays null for
            // other logs types.
            if (LogsType.CLOUDWATCH_LOGS == image.getLogsType()) {
                instanceLogsPort = cloudWatch.open();
            }

            DbResult dbResult = null;
            Database database = null;

            // The registered app's database type takes precedence over the one recorded in the
            // image.
            DbType dbType = resolveDbType(appCoordinates, image.getDbType());
            if (DbType.NONE != dbType) {

                database = platform.createDatabase(ensureDevHdd(), appCoordinates, dbType);

                database.start();

                log.info("Waiting for database instance to start ...");
                String dbUrl;
                // Dev databases are reached on localhost at the port the database reports for its
                // type, with the fixed dev name, user and password below. PostgreSQL uses SSL
                // without certificate validation.
                if (DbType.MYSQL == dbType) {
                    dbUrl = "jdbc:mysql://localhost:" + database.getPort(DbType.MYSQL) + "/fentatra-dev-db";
                } else {
                    dbUrl = "jdbc:postgresql://localhost:" + database.getPort(DbType.POSTGRESQL) + "/fentatra-dev-db?ssl=true&sslfactory=org.postgresql.ssl.NonValidatingFactory";
                }
                String dbUser = "fentatra-dev-db";
                String dbPassword = "fentatra-dev-db";
                // Opens a JDBC connection once per second until one validates. Each connection
                // that opens is closed in finally; a failed attempt is only logged at debug before
                // the retry.
                boolean booted = false;
                while (!booted) {
                    try {
                        Connection dbConnection = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
                        try {
                            booted = dbConnection.isValid(1000);
                        } finally {
                            dbConnection.close();
                        }
                        ThreadUtils.sleep(1000L);
                    } catch (SQLException sqle) {
                        log.debug("Database not up yet (" + sqle.getMessage() + ") => retrying ...");
                        ThreadUtils.sleep(1000L);
                    }
                }
                dbResult = new DbResult(dbUrl, dbUser, dbPassword);
            }

            // Run Instance
            int instanceCount = 1;
            String instanceCountValue = config.get("instanceCount");
            if (instanceCountValue != null) {
                instanceCount = Integer.parseInt(instanceCountValue);
            }

            LogsFields logsFields = new LogsFields(config, account.owner, appCoordinates, null);
            AppType appType = getAppType(appCoordinates);
            ServiceGroup newInstanceService = platform.createInstance(appType, image, deployConfig, instanceCount, database, instanceLogsPort, logsFields);

            // The first dev run marks the account as initialized and loads it; the platform above
            // was created with the earlier flag value.
            if (!account.initialized) {
                account.initialized = true;
                account.load();
            }

            List<InstanceResult> instanceResults = new ArrayList<InstanceResult>();
            // The reported app URL is that of the first created service, so createInstance must
            // return at least one service.
            for (Service service : newInstanceService.getServices()) {
                ServiceFilter filter = service.getFilter();
                instanceResults.add(new InstanceResult(filter.id, service.getUrl()));
            }
            return new RunResult(new AppResult(instanceResults.get(0).getUrl()), dbResult, new ImageResult(image.getCoordinates().toString()), instanceResults);
        } else {
            // For remote environments, the app is created if unknown and the image pushed to the
            // Vault before the run request.
            applyImageConfig(config, imageCoordinates);

            String capacityValue = config.get("capacity");
            // A missing "capacity" sends no capacity parameters.
            Capacity capacity = capacityValue == null ? null : new Capacity(capacityValue);

            Map<String, Object> params = new HashMap<String, Object>();
            account.putImageCoordinates(params, imageCoordinates);
            params.put("env", deployConfig.env);
            // Ports and environment variables are passed to the Account encoders as unmodifiable
            // views.
            params.put("ports", Account.encodePorts(Collections.unmodifiableMap(deployConfig.ports)));
            params.put("envvars", Account.encodeEnvVars(Collections.unmodifiableMap(deployConfig.envVars)));
            params.put("logsAuto", deployConfig.logsAuto);
            params.put("logsBoot", deployConfig.logsBoot);
            params.put("debug", deployConfig.debug);
            params.put("debugWait", deployConfig.debugWait);
            params.put("healthcheck", deployConfig.healthcheck);
            params.put("healthcheckPath", deployConfig.healthcheckPath);
            if (deployConfig.healthcheckPort != null) {
                params.put("healthcheckPort", deployConfig.healthcheckPort.getName());
            }
            params.put("healthcheckTimeout", deployConfig.healthcheckTimeout);
            params.put("tmp", deployConfig.tmp);
            params.put("jvmArgs", deployConfig.jvmArgs);
            params.put("jvmMainClass", deployConfig.jvmMainClass);
            params.put("jvmMainArgs", deployConfig.jvmMainArgs);
            params.put("jvmJmx", deployConfig.jvmJmx);
            if (capacity != null) {
                Account.putCapacity(params, capacity);
            }
            // Subnets come from the comma-separated "subnets" value. The elastic IP and domain
            // pass through unchanged when null or "auto" and are normalized otherwise.
            Account.putNetworkSettings(params, //
                    config.get("securitygroup"), config.get("instanceprofile"), StringUtils.tokenizeToStringArray(config.get("subnets"), ","), //
                    resolveElasticIp(config), AwsELBName.fromValue(config.get("elb")), resolveDomain(config));

            Map<String, Object> result = account.request("run", params);

            Pair<Boolean, Map<String, Object>> completion = waitForTask((String) result.get("task-id"));

            if (!completion.getLeft()) {
                throw new FentatraException("Running " + imageCoordinates + " failed!");
            }

            // After the task succeeds, the environment is queried for this app version. Only the
            // entry for this app yields the app URL and, when the registered app has a database, a
            // JDBC URL that requests SSL.
            result = account.query(deployConfig.env, imageCoordinates.getAppCoordinates(), imageCoordinates.getVersion());
            AppResult appResult = null;
            DbResult dbResult = null;
            List<Map<String, Object>> apps = (List<Map<String, Object>>) result.get("apps");
            for (Map<String, Object> app : apps) {
                AppEntry appEntry = new AppEntry(app);
                if (appEntry.app.equals(imageCoordinates.getAppCoordinates())) {
                    appResult = new AppResult(appEntry.url);
                    DbType appDbType = resolveDbType(appEntry.app, DbType.NONE);
                    if (DbType.NONE != appDbType) {
                        String dbUrl = DbType.MYSQL == appDbType
                                ? "jdbc:mysql://" + appEntry.host + ":" + appEntry.port.getNumber() + "/" + appEntry.dbName + "?useSSL=true"
                                : "jdbc:postgresql://" + appEntry.host + ":" + appEntry.port.getNumber() + "/" + appEntry.dbName + "?ssl=true";
                        dbResult = new DbResult(dbUrl, appEntry.user, appEntry.password);
                    }
                }
            }

            List<Map<String, Object>> instances = (List<Map<String, Object>>) result.get("instances");
            List<InstanceResult> instanceResults = new ArrayList<InstanceResult>();
            for (Map<String, Object> instance : instances) {
                String instanceId = (String) instance.get("id");

                // Logs are tailed per instance only when tailing was requested and the app uses
                // CloudWatch. Each stream blocks until it stops, so instances are handled one
                // after another.
                if (deployConfig.logsTail && LogsType.CLOUDWATCH_LOGS == resolveLogsType(imageCoordinates.getAppCoordinates(), config)) {
                    streamInstanceLogs(config, deployConfig.logsTail, deployConfig.env, logsLayout, new ServiceFilter(instanceId));
                }

                instanceResults.add(new InstanceResult(instanceId, (String) instance.get("url")));
            }

            return new RunResult(appResult, dbResult, new ImageResult(imageCoordinates.toString()), instanceResults);
        }
    }

    /**
     * Returns null and "auto" unchanged; any other value is normalized through Domain.of.
     */
    private static String resolveDomain(Map<String, String> config) {
        String value = config.get("domain");
        if (value != null && !"auto".equals(value)) {
            value = Domain.of(value).getDomain();
        }
        return value;
    }

    /**
     * The disk archive path with ".xz" removed names the unpacked disk; "hdd.vdi.xz", for example,
     * maps to "hdd.vdi". An unpacked file that cannot be read is deleted and extracted again,
     * otherwise it is reused.
     */
    private Component ensureDevHdd() {
        Component devHDD = this.components.getComponent(ComponentId.FENTATRA_DEV_HDD, new Version("2016.02.09"));

        File devHDDFile = new File(devHDD.archive.getAbsolutePath().replace(".xz", ""));
        if (!devHDDFile.canRead()) {
            devHDDFile.delete();
            log.info("Preparing Fentatra Dev VM HDD ...");
            ZipUtils.unxz(devHDD.archive, devHDDFile);
        }
        return devHDD;
    }

    /**
     * Unregistered apps are treated as single-instance.
     */
    private AppType getAppType(AppCoordinates appCoordinates) {
        if (account.apps.get(appCoordinates) == null) {
            return AppType.SINGLE_INSTANCE;
        } else {
            return account.apps.get(appCoordinates).appType;
        }
    }

    /**
     * The registered app's settings take precedence. defaultType, which callers may pass as null,
     * applies only to unregistered apps.
     */
    private DbType resolveDbType(AppCoordinates appCoordinates, DbType defaultType) {
        if (account.apps.get(appCoordinates) == null) {
            return defaultType;
        } else {
            return account.apps.get(appCoordinates).dbType;
        }
    }

    /**
     * The registered app's logs type takes precedence. Otherwise "logs.type" from the config is
     * used, and CloudWatch Logs when that key is absent.
     */
    private LogsType resolveLogsType(AppCoordinates appCoordinates, Map<String, String> config) {
        if (account.apps.get(appCoordinates) == null) {
            return resolveLogsType(config);
        } else {
            return account.apps.get(appCoordinates).logsType;
        }
    }

    private static LogsType resolveLogsType(Map<String, String> config) {
        String value = config.get("logs.type");
        return value == null ? defaultLogsType : LogsType.fromName(value);
    }

    /**
     * Scales a registered app in a non-dev environment by sending its capacity in a remote task.
     * The checks run in order: app given, not dev, app registered.
     */
    public void scale(Map<String, String> config) {
        logConfiguration(config);

        AppCoordinates appCoordinates = resolveAppCoordinates(config, true);
        if (appCoordinates == null) {
            throw new FentatraException("You must specify the app to scale");
        }

        // check if dev environment
        if (isDevEnvironment(config)) {
            throw new FentatraException("Scaling is currently only supported on the test and prod environments");
        }

        // check if app exists
        if (!appExists(appCoordinates)) {
            throw new FentatraException("Unable to scale unknown app: " + appCoordinates);
        }

        Capacity capacity = new Capacity(config.get("capacity"));

        // remote scaling
        String env = config.get("env");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("env", EnvName.of(env));
        Account.putCoordinates(params, appCoordinates);
        Account.putCapacity(params, capacity);
        Map<String, Object> result = account.request("scale", params);

        Pair<Boolean, Map<String, Object>> completion = waitForTask((String) result.get("task-id"));

        if (!completion.getLeft()) {
            throw new FentatraException("Scaling " + appCoordinates + " failed!");
        }
    }

    /**
     * Polls the task's log once per second until a response carries a non-null completedSuccess,
     * printing new messages each time. Each poll sends the highest message rank seen so far, which
     * processLogMessages advances. The busy indicator is stopped in finally even when a request
     * throws. The pair holds the success flag and the task's "result" map, which may be null.
     */
    private Pair<Boolean, Map<String, Object>> waitForTask(String taskId) {
        Boolean completedSuccess = null;
        long nextRank = 0;
        BusyIndicator busyIndicator = new BusyIndicator();
        Map<String, Object> resultMessage = null;
        try {
            busyIndicator.start();
            while (completedSuccess == null) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("task-id", taskId);
                params.put("rank", nextRank);
                Map<String, Object> resultLog = account.request("logs", params);

                completedSuccess = (Boolean) resultLog.get("completedSuccess");

                nextRank = processLogMessages(resultLog, nextRank);

                if (completedSuccess == null) {
                    ThreadUtils.sleep(1000L);
                } else {
                    resultMessage = (Map<String, Object>) resultLog.get("result");
                    if (resultMessage != null) {
                        String resultJson = JsonUtils.mapToJson(resultMessage);
                        // On the command line the result is also written as JSON to the
                        // machine-readable logger: at info for success, at error for failure.
                        if (commandLine) {
                            if (completedSuccess) {
                                machineReadableLog.info(resultJson);
                            } else {
                                machineReadableLog.error(resultJson);
                            }
                        }
                    }
                }
            }
        } finally {
            busyIndicator.stop();
        }

        return Pair.of(completedSuccess, resultMessage);
    }

    /**
     * Logs each message at the level named by its severity and returns the larger of the incoming
     * rank and every message rank: ranks 3, 7 and 5 with an incoming 2 return 7. Severities other
     * than DEBUG, INFO, WARNING and ERROR are not printed but still advance the rank. The response
     * must contain a "messages" list whose ranks are Integers.
     */
    private static long processLogMessages(Map<String, Object> resultLog, long nextRank) {
        List<Map<String, Object>> resultMessages = (List<Map<String, Object>>) resultLog.get("messages");
        for (Map<String, Object> resultMessage : resultMessages) {
            nextRank = Math.max(nextRank, (Integer) resultMessage.get("rank"));

            String severity = (String) resultMessage.get("severity");
            String message = (String) resultMessage.get("message");
            if ("DEBUG".equals(severity)) {
                log.debug(message);
            } else if ("INFO".equals(severity)) {
                log.info(message);
            } else if ("WARNING".equals(severity)) {
                log.warn("WARNING: " + message);
            } else if ("ERROR".equals(severity)) {
                log.error("ERROR: " + message);
            }
        }
        return nextRank;
    }

    /**
     * A missing "env" counts as dev, so commands default to the local VirtualBox path.
     */
    private static boolean isDevEnvironment(Map<String, String> config) {
        return config.get("env") == null || "dev".equals(config.get("env"));
    }

    public void info(Map<String, String> config) {
        log.info(infoAsString(config));
    }

    /**
     * Describes an app in one environment. In dev it reads a local image and, when VirtualBox is
     * usable, the first running instance's URL and the database port. Without a local image it
     * shows only the app's types. Elsewhere it queries the environment, and the app must be
     * registered with the account.
     */
    public String infoAsString(Map<String, String> config) {
        logConfiguration(config);

        if (isDevEnvironment(config)) {
            String url = null;
            Port dbPort = null;
            DbType dbType;
            AppCoordinates appCoordinates;
            ImageCoordinates imageCoordinates = resolveImageFlags(config, true, false, false, true, false);
            // The local image path applies only when an image reference resolves to an image
            // present locally. Otherwise the app comes from the app key, the image key or the
            // config description.
            if (imageCoordinates != null && images.findImage(imageCoordinates) != null) {
                Image image = images.findImage(imageCoordinates);
                // In dev the database type comes from the image's own configuration, not from the
                // registered app settings.
                dbType = image.getConfig().database.type;
                appCoordinates = imageCoordinates.getAppCoordinates();
                VboxInfo vboxInfo = VboxInstall.getInfo();
                if (vboxInfo.status.equals(VboxStatus.OK)) {
                    Platform platform = instanceManager(config);
                    List<Service> services = platform.findByApp(appCoordinates);
                    // An empty string marks the absence of a running instance; when VirtualBox is
                    // not usable, the URL stays null.
                    url = services.isEmpty() ? "" : services.get(0).getUrl();

                    if (DbType.NONE != dbType) {
                        Database database = platform.createDatabase(ensureDevHdd(), appCoordinates, dbType);
                        if (database.isRunning()) {
                            database = platform.createDatabase(ensureDevHdd(), appCoordinates, dbType);
                            database.start();
                            dbPort = database.getPort(dbType);
                        }
                    }
                }
            } else {
                appCoordinates = resolveAppCoordinates(config, true);
                if (appCoordinates == null) {
                    throw new FentatraException("You must specify the app get the info for => specify app, image or instance");
                }
                dbType = resolveDbType(appCoordinates, DbType.NONE);
            }

            // The dev entry uses localhost and the fixed dev database name and credentials.
            AppEntry appEntry = new AppEntry(appCoordinates, url, "available", "localhost", dbPort, "fentatra-dev-db", "fentatra-dev-db", "fentatra-dev-db");
            return new Printer().formatInfo(appEntry, EnvName.DEV, getAppType(appCoordinates), dbType, resolveLogsType(appCoordinates, config));
        } else {
            String env = config.get("env");
            AppCoordinates appCoordinates;
            EnvName envName = EnvName.of(env);
            ImageCoordinates imageCoordinates = resolveImageFlags(config, false, true, false, true, false);
            if (imageCoordinates == null) {
                appCoordinates = resolveAppCoordinates(config, true);
                if (appCoordinates == null) {
                    throw new FentatraException("You must specify the app get the info for => specify app, image or instance");
                }
            } else {
                appCoordinates = imageCoordinates.getAppCoordinates();
            }
            Map<String, Object> result = account.query(envName, appCoordinates, null);
            List<Map<String, Object>> apps = (List<Map<String, Object>>) result.get("apps");
            // An app with no entry in the environment is shown with its coordinates only.
            AppEntry appEntry = apps.isEmpty() ? new AppEntry(appCoordinates, null, null, null, null, null, null, null) : new AppEntry(apps.get(0));
            AppSettings appSettings = account.apps.get(appCoordinates);
            if (appSettings == null) {
                throw new FentatraException("Unable to get the info for unknown app: " + appCoordinates);
            }
            return new Printer().formatInfo(appEntry, envName, appSettings.appType, appSettings.dbType, appSettings.logsType);
        }
    }

    /**
     * Opens a browser on running instances, or an interactive database shell. The desktop check
     * applies only to the browser case; the database path starts a command-line client instead.
     */
    public void open(Map<String, String> config) {
        logConfiguration(config);

        boolean db = "true".equals(config.get("db"));
        if (!db && !Desktop.isDesktopSupported()) {
            throw new FentatraException("open is not supported on your system as you do not have a desktop" + " => use open from a system where a default browser can be launched");
        }

        if (isDevEnvironment(config)) {
            if (db) {
                ImageCoordinates imageCoordinates = resolveImageFlags(config, true, false, true, true, false);
                Image image = images.findImage(imageCoordinates);
                DbType dbType = image.getConfig().database.type;
                AppCoordinates appCoordinates = imageCoordinates.getAppCoordinates();

                // Open DB Shell
                if (dbType.equals(DbType.NONE)) {
                    throw new FentatraException("Unable to open database connection for " + appCoordinates + " in the dev environment" + //
                            " as it has no database => select a different app or recreate " + appCoordinates + " with a database");
                }

                // The dev database is started before the shell connects, and the connection does
                // not use SSL.
                Database database = instanceManager(config).createDatabase(ensureDevHdd(), appCoordinates, dbType);
                database.start();

                openDatabase(EnvName.DEV, appCoordinates, dbType, "localhost", database.getPort(dbType), "fentatra-dev-db", "fentatra-dev-db", "fentatra-dev-db", false);
            } else {
                // Open Instances
                List<Service> services = listRunningInstances(config);
                for (Service service : services) {
                    ServiceFilter filter = service.getFilter();
                    String url = service.getUrl();
                    openBrowser(EnvName.DEV, filter.id, url);
                }
            }
        } else {
            String instances = config.get("instances");
            String env = config.get("env");
            EnvName envName = EnvName.of(env);
            if (instances == null) {
                ImageCoordinates imageCoordinates = resolveImageFlags(config, false, true, false, true, false);
                AppCoordinates appCoordinates;
                if (imageCoordinates == null) {
                    appCoordinates = resolveAppCoordinates(config, true);
                    if (appCoordinates == null) {
                        throw new FentatraException("You must specify the app to open => specify app, image or instance");
                    }
                } else {
                    appCoordinates = imageCoordinates.getAppCoordinates();
                }

                if (db) {
                    DbType dbType = resolveDbType(appCoordinates, DbType.NONE);
                    if (dbType.equals(DbType.NONE)) {
                        throw new FentatraException("Unable to open database connection for " + appCoordinates + " in the " + envName + " environment" + //
                                " as it has no database => select a different app or recreate " + appCoordinates + " with a database");
                    }

                    // The database can be opened only when the app's entry reports state
                    // "available"; a null state is reported as no database yet. When no entry
                    // matches the app, the method returns without opening anything.
                    Map<String, Object> result = account.query(envName, appCoordinates, null);
                    List<Map<String, Object>> apps = (List<Map<String, Object>>) result.get("apps");
                    for (Map<String, Object> app : apps) {
                        AppEntry appEntry = new AppEntry(app);
                        if (appCoordinates.equals(appEntry.app)) {
                            String appStatus = appEntry.state;
                            if (appStatus == null) {
                                throw new FentatraException("Unable to open database connection for " + appCoordinates + " in the " + envName + " environment" + //
                                        " as there is no database => run " + appCoordinates + " in " + envName + " to start the database");
                            } else if (!"available".equals(appStatus)) {
                                throw new FentatraException("Unable to open database connection for " + appCoordinates + " in the " + envName + " environment" + //
                                        " as its state is " + appStatus + " => wait for the database to become available");
                            }
                            openDatabase(envName, appCoordinates, dbType, appEntry.host, appEntry.port, appEntry.dbName, appEntry.user, appEntry.password, true);
                            return;
                        }
                    }
                } else {
                    // Without db, the server supplies the URL to open for the whole app.
                    String bareAppName = appCoordinates.toString();
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("env", envName);
                    Account.putCoordinates(params, appCoordinates);
                    Map<String, Object> result = account.request("open", params);
                    String url = (String) result.get("url");
                    openBrowser(envName, bareAppName, url);
                }

            } else {
                // Only the first of the listed instance ids is opened.
                ServiceFilter[] filters = parseInstanceIds(instances);
                ServiceFilter filter = filters[0];
                String bareInstanceId = filter.id;
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("env", envName);
                params.put("instance", filter.id);
                Map<String, Object> result = account.request("open", params);
                String url = (String) result.get("url");
                openBrowser(envName, bareInstanceId, url);
            }
        }
    }

    /**
     * Maps browser failures to user-facing exceptions: an unsupported desktop or an I/O failure
     * becomes a FentatraException, and a malformed URL becomes a FentatraBugException.
     */
    private static void openBrowser(EnvName envName, String bare, String url) {
        try {
            log.info("Launching default browser to access " + bare + " in the " + envName + " environment at " + url + " ...");
            Desktop.getDesktop().browse(new URI(url));
        } catch (UnsupportedOperationException uoe) {
            throw new FentatraException("Your system does not support automatically opening a web browser." + //
                    " Open one manually at " + url + " to see your application in action");
        } catch (IOException ioe) {
            throw new FentatraException("Unable to launch default browser with url:" + url);
        } catch (URISyntaxException urise) {
            throw new FentatraBugException("Invalid Instance url: " + url);
        }
    }

    /**
     * Launches the database's command-line client interactively; the client must be on the PATH.
     * The CA bundle is copied once from the classpath into the work directory. It is used for
     * server verification when ssl is true, which open() passes for non-dev environments.
     */
    private void openDatabase(EnvName envName, AppCoordinates appCoordinates, DbType dbType, String host, Port port, String dbName, String user, String password, boolean ssl) {
        if (!ShellUtils.executableExists(dbType.getExecutable())) {
            throw new FentatraException("Unable to open connection to the " + appCoordinates + " database as \"" + dbType.getExecutable() + //
                    (ShellUtils.runningOnWindows() ? ".exe" : "") + "\" doesn't exist on the PATH" + //
                    " => ensure the latest " + dbType.getDescription() + " client is correctly installed");
        }

        File rdsRootCA = new File(this.workDir, "rds-combined-ca-bundle.pem");
        if (!rdsRootCA.canRead()) {
            // Copy certificate if not present
            byte[] resource = IOUtils.copyToByteArray("rds-combined-ca-bundle.pem");
            IOUtils.copy(resource, rdsRootCA);
        }

        log.info("Launching " + dbType.getExecutable() + " to access the " + appCoordinates + " " + dbType.getDescription() + " in the " + envName + " environment ...");

        // Both properties are lower-cased; a missing one becomes the empty string, so the
        // startsWith checks below are false.
        String jnuEncoding = System.getProperty("sun.jnu.encoding", "").toLowerCase();
        String stdoutEncoding = System.getProperty("sun.stdout.encoding", "").toLowerCase();

        if (dbType == DbType.POSTGRESQL) {
            Map<String, String> env = new HashMap<String, String>();
            // The credentials are embedded in the connection URI. With ssl, full verification is
            // requested and the client is pointed at the CA bundle through PGSSLROOTCERT.
            String url = "postgresql://" + user + ":" + password + "@" + host + ":" + port + "/" + dbName;
            if (ssl) {
                url += "?sslmode=verify-full";
                env.put("PGSSLROOTCERT", rdsRootCA.getAbsolutePath());
            }
            // Outside Windows, or when the console encoding is not a "cp" code page, the client
            // runs as is. Otherwise the console is switched to that code page for the session and
            // afterwards restored to the stdout code page, if that is one.
            if (!ShellUtils.runningOnWindows() || !jnuEncoding.startsWith("cp")) {
                ShellUtils.execInteractiveCommand(env, dbType.getExecutable(), url);
            } else {
                setConsoleCodePage(jnuEncoding);
                try {
                    ShellUtils.execInteractiveCommand(env, dbType.getExecutable(), url);
                } finally {
                    if (stdoutEncoding.startsWith("cp")) {
                        setConsoleCodePage(stdoutEncoding);
                    }
                }
            }
        } else if (dbType == DbType.MYSQL) {
            List<String> command = new ArrayList<String>();
            // Host, port and credentials are separate arguments. The database name goes last,
            // after any SSL options and the character-set flag.
            command.addAll(Arrays.asList(dbType.getExecutable(), "--host=" + host, "--port=" + port.getNumber(), "--user=" + user, "--password=" + password));
            if (ssl) {
                command.add("--ssl-ca=" + rdsRootCA.getAbsolutePath());
                command.add("--ssl-verify-server-cert");
            }

            if (!ShellUtils.runningOnWindows() || !jnuEncoding.startsWith("cp")) {
                command.add(dbName);
                ShellUtils.execInteractiveCommand(command.toArray(new String[command.size()]));
            } else {
                // Picks the client character set that matches the console code page. Most code
                // pages map to the same-named set; cp1252 maps to latin1 and cp65001 to utf8mb4.
                // An unlisted code page keeps utf8mb4.
                String defaultCharacterSet = "utf8mb4";
                if (ShellUtils.runningOnWindows()) {
                    if ("cp850".equals(jnuEncoding)) {
                        defaultCharacterSet = "cp850";
                    } else if ("cp852".equals(jnuEncoding)) {
                        defaultCharacterSet = "cp852";
                    } else if ("cp866".equals(jnuEncoding)) {
                        defaultCharacterSet = "cp866";
                    } else if ("cp932".equals(jnuEncoding)) {
                        defaultCharacterSet = "cp932";
                    } else if ("cp1250".equals(jnuEncoding)) {
                        defaultCharacterSet = "cp1250";
                    } else if ("cp1251".equals(jnuEncoding)) {
                        defaultCharacterSet = "cp1251";
                    } else if ("cp1252".equals(jnuEncoding)) {
                        defaultCharacterSet = "latin1";
                    } else if ("cp1256".equals(jnuEncoding)) {
                        defaultCharacterSet = "cp1256";
                    } else if ("cp1257".equals(jnuEncoding)) {
                        defaultCharacterSet = "cp1257";
                    } else if ("cp65001".equals(jnuEncoding)) {
                        defaultCharacterSet = "utf8mb4";
                    }
                }
                command.add("--default-character-set=" + defaultCharacterSet);
                command.add(dbName);
                setConsoleCodePage(jnuEncoding);
                try {
                    ShellUtils.execInteractiveCommand(command.toArray(new String[command.size()]));
                } finally {
                    if (stdoutEncoding.startsWith("cp")) {
                        setConsoleCodePage(stdoutEncoding);
                    }
                }
            }
        }
    }

    /**
     * Strips the "cp" prefix and runs chcp through cmd with its output discarded, so "cp850" runs
     * "chcp 850>nul".
     */
    private static void setConsoleCodePage(String encoding) {
        ShellUtils.execInteractiveCommand("cmd", "/c", "chcp " + encoding.substring(2) + ">nul");
    }

    /**
     * Shows boot messages, then streams application logs. "logs.boot" defaults to true when absent
     * and "logs.tail" to false. In dev the first running instance is read locally and, for
     * CloudWatch apps, also through CloudWatch. Elsewhere, boot messages come from a remote
     * request and the stream from InstanceLogs.
     */
    public void logs(Map<String, String> config) {
        logConfiguration(config);

        String logsBootValue = config.get("logs.boot");
        boolean logsBoot = logsBootValue == null || Boolean.parseBoolean(logsBootValue);
        boolean logsTail = Boolean.parseBoolean(config.get("logs.tail"));
        LogsLayout logsLayout = LogsLayout.of(config.get("logs.layout"));

        if (isDevEnvironment(config)) {
            // Dev Streaming
            List<Service> logsReceivers = listRunningInstances(config);
            if (logsReceivers.isEmpty()) {
                log.info("No logs to show as there are no running instances in the dev environment");
                return;
            }

            Service logsReceiver = logsReceivers.get(0);
            // The app is taken from the image of the first running instance.
            AppCoordinates appCoordinates = logsReceiver.getImage().getCoordinates().getAppCoordinates();
            boolean cloudWatchLogs = LogsType.CLOUDWATCH_LOGS == resolveLogsType(appCoordinates, config);

            if (logsBoot) {
                // The local stream tails only for apps that do not use CloudWatch; for CloudWatch
                // apps the tailing happens in the CloudWatch stream below.
                streamLogs(logsReceiver.getLogs(), logsReceiver.getFilter() + " in dev", !cloudWatchLogs && logsTail);
            }

            // stream from AWS CloudWatch Logs if configured to do so
            if (cloudWatchLogs) {
                cloudWatch.open();
                LogsFields logsFields = new LogsFields(config, account.owner, appCoordinates, logsReceiver.getFilter());
                streamLogs(new CloudWatchLogs(account.owner, cloudWatch, EnvName.DEV, logsFields, logsLayout), logsReceiver.getFilter() + " in dev", logsTail);
            }

            // close CloudWatch Logs connection if not needed anymore
            if (cloudWatchLogs && instanceManager(config).findAll().isEmpty()) {
                cloudWatch.close();
            }
        } else {
            String instances = config.get("instances");
            String env = config.get("env");
            EnvName envName = EnvName.of(env);
            if (instances == null) {
                // Remote Boot
                ImageCoordinates imageCoordinates = resolveImageFlags(config, isDevEnvironment(config), !isDevEnvironment(config), false, true, false);

                AppCoordinates appCoordinates;
                if (imageCoordinates == null) {
                    appCoordinates = resolveAppCoordinates(config, true);
                } else {
                    appCoordinates = imageCoordinates.getAppCoordinates();
                }

                // Streaming also runs when no app could be resolved; the log fields then carry no
                // app.
                boolean stream = appCoordinates == null || LogsType.CLOUDWATCH_LOGS == resolveLogsType(appCoordinates, config);

                if (logsBoot && appCoordinates != null) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("env", envName);
                    Account.putCoordinates(params, appCoordinates);
                    Map<String, Object> bootDetails = account.request("logs", params);
                    // All boot messages are printed; the rank returned is not used here.
                    processLogMessages(bootDetails, 0L);
                }

                // Remote Streaming
                if (stream) {
                    LogsFields logsFields = new LogsFields(config, account.owner, appCoordinates, null);
                    if (imageCoordinates != null) {
                        logsFields.fields.put(LogsFieldName.IMAGE, imageCoordinates);
                    }
                    streamLogs(new InstanceLogs(account, envName, logsFields, logsLayout, proxy, verbose), appCoordinates + " in " + envName, logsTail);
                }
            } else {
                // instanceId Boot Streaming
                String[] instanceIds = StringUtils.tokenizeToStringArray(instances, ",");
                ServiceFilter firstInstance = new ServiceFilter(instanceIds[0]);

                if (logsBoot) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("env", envName);
                    params.put("instance", firstInstance.id);
                    Map<String, Object> bootDetails = account.request("logs", params);
                    processLogMessages(bootDetails, 0L);
                }

                // The logs type comes from the config alone, because no app is known for a bare
                // instance id.
                boolean cloudWatchLogs = LogsType.CLOUDWATCH_LOGS == resolveLogsType(config);
                if (cloudWatchLogs) {
                    // instanceId Remote Streaming
                    streamInstanceLogs(config, logsTail, envName, logsLayout, firstInstance);
                }
            }
        }
    }

    /**
     * Streams the logs of a single instance; the log fields carry no app.
     */
    private void streamInstanceLogs(Map<String, String> config, boolean logsTail, EnvName envName, LogsLayout logsLayout, ServiceFilter singleInstance) {
        LogsFields logsFields = new LogsFields(config, account.owner, null, singleInstance);
        streamLogs(new InstanceLogs(account, envName, logsFields, logsLayout, proxy, verbose), singleInstance + " in " + envName, logsTail);
    }

    /**
     * Starts the source with a listener that forwards each line to the logs logger at the matching
     * level, then blocks in waitForStop. An exception reported by the source stops it and is
     * recorded with the origin text. After the wait, the first recorded exception is thrown.
     */
    private void streamLogs(final Logs logs, final String origin, boolean tail) {
        final List<FentatraException> exceptions = new ArrayList<FentatraException>();

        logs.start(tail, new LogsListener() {
            @Override
            public final void onTraceLine(String line) {
                logsLog.trace(line);
            }

            @Override
            public final void onDebugLine(String line) {
                logsLog.debug(line);
            }

            @Override
            public final void onInfoLine(String line) {
                logsLog.info(line);
            }

            @Override
            public final void onWarnLine(String line) {
                logsLog.warn(line);
            }

            @Override
            public final void onErrorLine(String line) {
                logsLog.error(line);
            }

            @Override
            public final void onException(Exception e) {
                logs.stop();
                exceptions.add(new FentatraException("Unable to read from Logs for " + origin + ": " + e.getMessage(), e));
            }
        });

        logs.waitForStop();

        if (!exceptions.isEmpty()) {
            throw exceptions.get(0);
        }
    }

    /**
     * Resolves dev instances in order of precedence: the "instances" id list, an image, an app,
     * then all instances. An image or app that matches nothing throws with advice; an id list or
     * the all-instances fallback may return an empty list.
     */
    private List<Service> listRunningInstances(Map<String, String> config) {
        Platform platform = instanceManager(config);

        String instances = config.get("instances");
        if (instances != null) {
            return platform.filter(parseInstanceIds(instances));
        }
        ImageCoordinates imageCoordinates = resolveImageFlags(config, true, false, false, true, false);
        if (imageCoordinates != null) {
            List<Service> runningInstances = platform.findByImage(imageCoordinates);

            if (runningInstances.isEmpty()) {
                throw new FentatraException("No running Instances found for " + imageCoordinates + " in the dev environment" + //
                        "\n=> ensure env is set to the correct environment" + //
                        "\n=> ensure " + imageCoordinates + " is the version currently deployed");
            }
            return runningInstances;
        }

        AppCoordinates appCoordinates = resolveAppCoordinates(config, true);
        if (appCoordinates != null) {
            List<Service> runningInstances = platform.findByApp(appCoordinates);

            if (runningInstances.isEmpty()) {
                throw new FentatraException("No running Instances found for " + appCoordinates + " in the dev environment" + //
                        "\n=> ensure env is set to the correct environment");
            }

            return runningInstances;
        }

        return platform.findAll();
    }

    /**
     * Splits the comma-separated id list into one filter per id, so "a,b" gives two filters.
     */
    private static ServiceFilter[] parseInstanceIds(String instances) {
        String[] instanceIds = StringUtils.tokenizeToStringArray(instances, ",");

        ServiceFilter[] filters = new ServiceFilter[instanceIds.length];
        for (int i = 0; i < instanceIds.length; i++) {
            filters[i] = new ServiceFilter(instanceIds[i]);
        }
        return filters;
    }

    public void ps(Map<String, String> config) {
        log.info(psAsString(config));
    }

    /**
     * Lists instances. Without ids, dev filters the platform's services by app and, when given, by
     * version, while other environments query the server. With ids, dev filters the platform by
     * all of them, but a remote environment is asked only about the first.
     */
    public String psAsString(Map<String, String> config) {
        logConfiguration(config);

        String instances = config.get("instances");
        String env = config.get("env");
        if (instances == null) {
            ImageCoordinates imageCoordinates = resolveImageFlags(config, isDevEnvironment(config), !isDevEnvironment(config), false, false, false);
            AppCoordinates appCoordinates;
            Version version = null;
            if (imageCoordinates == null) {
                appCoordinates = resolveAppCoordinates(config, false);
            } else {
                appCoordinates = imageCoordinates.getAppCoordinates();
                version = imageCoordinates.getVersion();
            }

            if (isDevEnvironment(config)) {
                // Dev ps
                Printer printer = new Printer();
                Platform platform = instanceManager(config);
                String appVersion = Printer.formatAppVersion(appCoordinates, version);
                Collection<Service> allServices = platform.findAll();
                Collection<Service> services = new ArrayList<Service>();
                if (appCoordinates == null) {
                    services.addAll(allServices);
                } else {
                    for (Service service : allServices) {
                        ImageCoordinates serviceImage = service.getImage().getCoordinates();
                        // A service matches when its app equals the resolved app and either no
                        // version was given or the versions are equal.
                        if (serviceImage.getAppCoordinates().equals(appCoordinates) && (version == null || serviceImage.getVersion().equals(version))) {
                            services.add(service);
                        }
                    }
                }
                return printer.formatPlatformInstances(platform, appVersion, services);
            } else {
                Map<String, Object> result = account.query(EnvName.of(env), appCoordinates, version);
                List<Map<String, Object>> instancesResponse = (List<Map<String, Object>>) result.get("instances");

                return new Printer().formatInstances(env, instancesResponse, Printer.formatAppVersion(appCoordinates, version));
            }
        } else {
            ServiceFilter[] filters = parseInstanceIds(instances);

            if (isDevEnvironment(config)) {
                // Dev ps with specific Instance ids
                return new Printer().formatPlatformInstances(instanceManager(config), StringUtils.arrayToDelimitedString(filters, ","), instanceManager(config).filter(filters));
            } else {
                ServiceFilter filter = filters[0];
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("env", EnvName.of(env));
                params.put("instance", filter.id);
                Map<String, Object> result = account.request("ps", params);
                List<Map<String, Object>> instancesResponse = (List<Map<String, Object>>) result.get("instances");

                return new Printer().formatInstances(env, instancesResponse, filter.id);
            }
        }
    }

    /**
     * Stops instances. Without an id list, the app, optionally narrowed to one version, is killed
     * locally or through a remote task. In dev, the app's database is then stopped and CloudWatch
     * closed when nothing runs. With an id list, dev kills every matching service, while a remote
     * environment kills only the first id.
     */
    public void kill(Map<String, String> config) {
        logConfiguration(config);

        String instances = config.get("instances");
        if (instances == null) {
            ImageCoordinates imageCoordinates = resolveImageFlags(config, isDevEnvironment(config), !isDevEnvironment(config), false, false, false);

            AppCoordinates appCoordinates;
            Version version = null;
            if (imageCoordinates == null) {
                appCoordinates = resolveAppCoordinates(config, true);
            } else {
                appCoordinates = imageCoordinates.getAppCoordinates();
                version = imageCoordinates.getVersion();
            }

            if (appCoordinates == null) {
                throw new FentatraException("You must specify either the Image or the list of ids of the Instances to kill");
            }
            if (isDevEnvironment(config)) {
                // Dev shutdown
                Platform platform = instanceManager(config);
                if (platform == null) {
                    return;
                }

                List<Service> services;
                // Stop any running Instances
                if (version == null) {
                    services = platform.findByApp(appCoordinates);
                } else {
                    services = platform.findByImage(new ImageCoordinates(appCoordinates, version));
                }
                // The registered app's database type takes precedence; otherwise the first found
                // service's image decides, and NONE applies when nothing was found.
                DbType dbType = resolveDbType(appCoordinates, services.isEmpty() ? DbType.NONE : services.get(0).getImage().getDbType());
                DeployConfig deployConfig = new DeployConfig(config);
                platform.kill(deployConfig, services);

                if (!DbType.NONE.equals(dbType)) {
                    Database database = platform.createDatabase(ensureDevHdd(), appCoordinates, dbType);
                    database.stop();
                }

                // CloudWatch is closed only for apps that use it, and only when no dev instance
                // remains.
                if (LogsType.CLOUDWATCH_LOGS == resolveLogsType(appCoordinates, config)) {
                    Collection<Service> allServices = platform.findAll();
                    if (allServices.isEmpty()) {
                        cloudWatch.close();
                    }
                }
            } else {
                // Remote kills require the app to be registered with the account.
                if (!appExists(appCoordinates)) {
                    throw new FentatraException("Unable to kill unknown App: " + appCoordinates);
                }

                // Remote shutdown
                String env = config.get("env");
                EnvName envName = EnvName.of(env);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("env", envName);
                Account.putCoordinates(params, appCoordinates);
                if (version != null) {
                    params.put("version", version.getVersion());
                }
                // The optional version narrows the remote kill to that image version.
                Map<String, Object> result = account.request("kill", params);

                Pair<Boolean, Map<String, Object>> completion = waitForTask((String) result.get("task-id"));

                if (!completion.getLeft()) {
                    throw new FentatraException("Killing " + appCoordinates + " failed!");
                }
            }
        } else {
            ServiceFilter[] filters = parseInstanceIds(instances);

            if (isDevEnvironment(config)) {
                // Dev shutdown with specific Instance ids
                Platform platform = instanceManager(config);
                if (platform == null) {
                    return;
                }

                List<Service> services = platform.filter(filters);
                // The affected apps are collected from the services before they are killed. Each
                // app left with no instances then has its database stopped.
                Set<AppCoordinates> appCoordinates = new HashSet<AppCoordinates>();
                for (Service service : services) {
                    appCoordinates.add(service.getImage().getCoordinates().getAppCoordinates());
                }
                DeployConfig deployConfig = new DeployConfig(config);
                platform.kill(deployConfig, services);

                for (AppCoordinates curAppCoordinates : appCoordinates) {
                    List<Service> remainingServices = platform.findByApp(curAppCoordinates);
                    if (remainingServices.isEmpty()) {
                        DbType dbType = resolveDbType(curAppCoordinates, DbType.NONE);
                        if (!DbType.NONE.equals(dbType)) {
                            Database database = platform.createDatabase(ensureDevHdd(), curAppCoordinates, dbType);
                            database.stop();
                        }
                    }
                }

                // Unlike the app path, CloudWatch is closed here whenever no dev instance remains,
                // whatever the logs type.
                Collection<Service> allServices = platform.findAll();
                if (allServices.isEmpty()) {
                    cloudWatch.close();
                }
            } else {
                ServiceFilter filter = filters[0];
                String env = config.get("env");
                EnvName envName = EnvName.of(env);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("env", envName);
                params.put("instance", filter.id);
                Map<String, Object> result = account.request("kill", params);

                Pair<Boolean, Map<String, Object>> completion = waitForTask((String) result.get("task-id"));

                if (!completion.getLeft()) {
                    throw new FentatraException("Killing " + filter + " failed!");
                }
            }
        }
    }

    /**
     * Creates the app remotely with the types from the config. An app that already exists with the
     * same settings is only logged as skipped.
     */
    public void create(Map<String, String> config) {
        logConfiguration(config);

        AppCoordinates appCoordinates = resolveAppCoordinates(config, true);
        if (appCoordinates == null) {
            throw new FentatraException("You must specify the app to create");
        }

        createApp(appCoordinates, config);
    }

    /**
     * Destroying an app the account does not know only logs a message. Otherwise a remote task is
     * awaited and the account saved.
     */
    public void destroy(Map<String, String> config) {
        logConfiguration(config);

        AppCoordinates appCoordinates = resolveAppCoordinates(config, true);
        if (appCoordinates == null) {
            throw new FentatraException("You must specify the app to destroy");
        }

        // check if the app exists
        if (!appExists(appCoordinates)) {
            log.info("No need to destroy " + appCoordinates + " as it doesn't exist in the Fentatra Vault");
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        Account.putCoordinates(params, appCoordinates);
        Map<String, Object> result = account.request("destroy", params);
        Pair<Boolean, Map<String, Object>> completion = waitForTask((String) result.get("task-id"));
        if (!completion.getLeft()) {
            throw new FentatraException("Unable to destroy app " + appCoordinates);
        }

        account.save();
    }

    /**
     * Updates the network settings of a registered app in a non-dev environment through a remote
     * task.
     */
    public void cfg(Map<String, String> config) {
        logConfiguration(config);

        AppCoordinates appCoordinates = resolveAppCoordinates(config, true);
        if (appCoordinates == null) {
            throw new FentatraException("You must specify the app to configure");
        }

        // check if dev environment
        if (isDevEnvironment(config)) {
            throw new FentatraException("Configuration is currently only supported on the test and prod environments");
        }

        // check if app exists
        if (!appExists(appCoordinates)) {
            throw new FentatraException("Unable to configure unknown app: " + appCoordinates);
        }

        // The single "subnet" value is used only when "subnets" yields null and "subnet" has text.
        String[] subnets = StringUtils.tokenizeToStringArray(config.get("subnets"), ",");
        if (subnets == null) {
            String subnet = config.get("subnet");
            if (StringUtils.hasLength(subnet)) {
                // fall back to the single subnet setting
                subnets = new String[]{subnet};
            }
        }

        // remote configuring
        String env = config.get("env");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("env", EnvName.of(env));
        Account.putCoordinates(params, appCoordinates);
        Account.putNetworkSettings(params, //
                config.get("securitygroup"), config.get("instanceprofile"), subnets, //
                resolveElasticIp(config), AwsELBName.fromValue(config.get("elb")), resolveDomain(config));
        Map<String, Object> result = account.request("cfg", params);

        Pair<Boolean, Map<String, Object>> completion = waitForTask((String) result.get("task-id"));

        if (!completion.getLeft()) {
            throw new FentatraException("Configuring " + appCoordinates + " failed!");
        }
    }

    /**
     * Returns null and "auto" unchanged; anything else is normalized through IpAddress.
     */
    private static String resolveElasticIp(Map<String, String> config) {
        String value = config.get("elasticip");
        if (value != null && !"auto".equals(value)) {
            value = new IpAddress(value).getIpAddress();
        }
        return value;
    }

    /**
     * The database type is read from "db.type" when that key is present, otherwise from "dbtype".
     * The logs type is read directly from "logs.type", without the CloudWatch default used
     * elsewhere. Returns true only when the app was created.
     */
    private boolean createApp(AppCoordinates appCoordinates, Map<String, String> config) {
        AppType appType = resolveAppType(config);
        TlsType tlsType = resolveTlsType(config);
        return ensureApp(appCoordinates, appType, tlsType, //
                config.containsKey("db.type") ? DbType.fromName(config.get("db.type")) : DbType.fromName(config.get("dbtype")), //
                LogsType.fromName(config.get("logs.type")));
    }

    /**
     * "app.type" takes precedence over the "apptype" key whenever it is present.
     */
    private static AppType resolveAppType(Map<String, String> config) {
        return config.containsKey("app.type") ? AppType.fromName(config.get("app.type")) : AppType.fromName(config.get("apptype"));
    }

    private static TlsType resolveTlsType(Map<String, String> config) {
        return TlsType.fromName(config.get("tls.type"));
    }

    /**
     * Returns false when an app with identical app, TLS, database and logs types exists, and
     * throws when any of them differs. A new app needs load balancing for ACM certificates and an
     * online account. The create request is awaited and the account saved; any failure there is
     * rethrown as a FentatraException carrying the original message.
     */
    private boolean ensureApp(AppCoordinates appCoordinates, AppType appType, TlsType tlsType, DbType dbType, LogsType logsType) {
        boolean exists = appExists(appCoordinates);
        if (exists) {
            AppSettings appSettings = account.apps.get(appCoordinates);
            if (!(appType.equals(appSettings.appType) && tlsType.equals(appSettings.tlsType) && dbType.equals(appSettings.dbType) && logsType.equals(appSettings.logsType))) {
                throw new FentatraException("Unable to create " + appCoordinates + " as it already exists with different settings (type: "
                        + appSettings.appType.getName() + ", tls: " + appSettings.tlsType.getName() + ", db: " + appSettings.dbType.getName() + ", logs: " + appSettings.logsType.getName()
                        + ") => destroy and recreate it to change its settings");
            } else {
                log.info("Skipping creation of " + appCoordinates + " as it already exists");
                return false;
            }
        }

        if (appType != AppType.LOAD_BALANCED && tlsType == TlsType.ACM) {
            throw new FentatraException("Automatic TLS (SSL) certificate management using AWS Certificate Manager is only available for load-balanced apps"
                    + " => create your app as load-balanced or create it without automatic TLS (SSL) certificate management");
        }

        if (!account.online) {
            throw new FentatraException("Unable to create app " + appCoordinates + " as you are currently offline. Ensure you are online and try again.");
        }

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            Account.putCoordinates(params, appCoordinates);
            params.put("type", appType.getName());
            params.put("tlstype", tlsType.getName());
            params.put("dbtype", dbType.getName());
            params.put("logstype", logsType.getName());
            Map<String, Object> result = account.request("create", params);
            Pair<Boolean, Map<String, Object>> completion = waitForTask((String) result.get("task-id"));
            if (!completion.getLeft()) {
                throw new FentatraException("Creating " + appCoordinates + " failed!");
            }

            account.save();
        } catch (Exception e) {
            throw new FentatraException("Unable to create app " + appCoordinates + ": " + e.getMessage());
        }
        return true;
    }

    /**
     * Registration is judged only from the account's cached app map.
     */
    private boolean appExists(AppCoordinates appCoordinates) {
        return account.apps.containsKey(appCoordinates);
    }

    /**
     * Idempotently synchronizes the Image to the Fentatra Vault
     *
     * @param config containing either the full Image or the app. In the latter case, the last of its local images is pushed.
     */
    public void push(Map<String, String> config) {
        logConfiguration(config);

        String imageCoordinatesStr = config.get("image");
        // Image and app strings are parsed under the account owner. An app unknown to the account
        // is created first, with the types from the config.
        ImageCoordinates imageCoordinates = imageCoordinatesStr == null ? null : new ImageCoordinates(imageCoordinatesStr, account.owner);
        if (imageCoordinates == null) {
            String appCoordinatesStr = config.get("app");
            AppCoordinates appCoordinates = appCoordinatesStr == null ? null : new AppCoordinates(appCoordinatesStr, account.owner);
            if (appCoordinates == null) {
                throw new FentatraException("You must specify the image to push. Possible choices: " + listAvailableImages());
            } else {
                SortedSet<Image> images = this.images.listImages(appCoordinates, null);
                if (images.isEmpty()) {
                    throw new FentatraException("No local images of " + appCoordinates + " to push => fuse an image and try again");
                }

                Image latest = images.last();
                imageCoordinates = latest.getCoordinates();
            }
        }

        // Check for existence and create if necessary
        if (!account.apps.containsKey(imageCoordinates.getAppCoordinates())) {
            createApp(imageCoordinates.getAppCoordinates(), config);
        }

        pushImage(imageCoordinates, true);
    }

    /**
     * Collects the local images not yet in the Vault, joined with ", ". They sit in a HashSet, so
     * their order is unspecified.
     */
    private String listAvailableImages() {
        Set<ImageCoordinates> localImages = new HashSet<ImageCoordinates>();
        for (Image image : images.listAllImages()) {
            ImageCoordinates curImageCoordinates = image.getCoordinates();
            if (!images.existsInVault(curImageCoordinates)) {
                localImages.add(curImageCoordinates);
            }
        }

        return StringUtils.collectionToDelimitedString(localImages, ", ");
    }

    /**
     * Registers the app and pushes the image when needed, then runs a remote convert task; a dev
     * or missing environment is sent as "prod". The AWS details are read from the "aws" entry of
     * the nested "result" map inside the task result.
     */
    public ConvertResult convert(Map<String, String> config) {
        logConfiguration(config);

        ImageCoordinates imageCoordinates = resolveImageCoordinates(config);

        // Check for existence and create if necessary
        applyImageConfig(config, imageCoordinates);

        String env = isDevEnvironment(config) ? "prod" : config.get("env");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("env", env);
        account.putImageCoordinates(params, imageCoordinates);
        Map<String, Object> result = account.request("convert", params);
        Pair<Boolean, Map<String, Object>> completion = waitForTask((String) result.get("task-id"));

        if (!completion.getLeft()) {
            throw new FentatraException("Converting " + imageCoordinates + " failed!");
        }

        Map<String, Object> taskResult = completion.getRight();
        Map<String, Object> innerTaskResult = (Map<String, Object>) taskResult.get("result");
        Map<String, Object> aws = (Map<String, Object>) innerTaskResult.get("aws");
        return new ConvertResult(new ImageResult(imageCoordinates.toString()), new AwsResult(aws));
    }

    /**
     * For an unregistered app, the local image's database type is written into the caller's config
     * as "db.type", so createApp prefers it over any "dbtype". The image must exist locally in
     * that case. The push that follows is silent when the image is already in the Vault.
     */
    private void applyImageConfig(Map<String, String> config, ImageCoordinates imageCoordinates) {
        if (!appExists(imageCoordinates.getAppCoordinates())) {
            Image image = images.findImage(imageCoordinates);
            DbType dbType = image.getDbType();
            if (dbType != null) {
                config.put("db.type", dbType.getName());
            }
            createApp(imageCoordinates.getAppCoordinates(), config);
        }
        pushImage(imageCoordinates, false);
    }

    /**
     * The Vault is checked first, so an image that was already pushed need not be local. Otherwise
     * the image must exist locally and must not be a live-reloading image; it is then uploaded and
     * the account saved.
     */
    private void pushImage(ImageCoordinates imageCoordinates, boolean logIfExists) {
        if (images.existsInVault(imageCoordinates)) {
            if (logIfExists) {
                log.info(imageCoordinates + " already exists in the Fentatra Vault. No need to push.");
            }
            return;
        }

        if (!images.existsLocally(imageCoordinates)) {
            String availableImages = listAvailableImages();
            throw new FentatraException("Unable to push unknown image (" + imageCoordinates + ")" + //
                    " => " + (StringUtils.hasLength(availableImages) ? "Possible choices: " + availableImages : "Fuse the image first and try again"));
        }

        if (imageCoordinates == null) {
            throw new FentatraException("You must specify the Image to push");
        }

        Image image = this.images.findImage(imageCoordinates);

        if (image == null) {
            throw new FentatraException("Unknown Image: " + imageCoordinates + " => fuse to create");
        }

        if (image.isLive()) {
            throw new FentatraException(imageCoordinates + " has been fused with live reloading and may not be pushed");
        }

        this.images.uploadImage(image);

        account.save();
    }

    /**
     * Returns the explicit image when the image or app key resolves to a usable image. Otherwise a
     * description is built from the config and its fingerprint is tried against local images, then
     * the Vault. Only when both miss is a new image fused, so repeated runs with unchanged input
     * reuse the same image.
     */
    private ImageCoordinates resolveImageCoordinates(Map<String, String> config) {
        ImageCoordinates imageCoordinates = resolveImageFlags(config, false, false, false, false, false);
        if (imageCoordinates == null || !images.isUsable(imageCoordinates)) {
            PropertiesConfig description = newImageDescription(config);
            int fingerprint = fingerprint(description);
            Image image = images.findByFingerprint(fingerprint);
            if (image == null) {
                // check if Image with same fingerprint was previously pushed into the Vault
                imageCoordinates = images.findVaultImage(fingerprint);
                if (imageCoordinates == null) {
                    image = buildImage(description, config);
                    imageCoordinates = image.getCoordinates();
                }
            } else {
                imageCoordinates = image.getCoordinates();
            }
        }
        return imageCoordinates;
    }

    public void pull(Map<String, String> config) {
        logConfiguration(config);

        // The Vault is searched and the lookup is reported as a fetch; a missing image does not
        // throw here.
        ImageCoordinates imageCoordinates = resolveImageFlags(config, false, false, false, true, true);
        if (imageCoordinates == null) {
            AppCoordinates appCoordinates = resolveAppCoordinates(config, true);
            if (appCoordinates == null) {
                throw new FentatraException("You must specify the image to pull");
            } else {
                // When only an app is given, resolveImage is called with throwIfNotFound and
                // reportAsFetch both set.
                imageCoordinates = images.resolveImage(appCoordinates.toString(), false, false, true, true);
            }
        }

        images.pullImage(imageCoordinates);
    }

    /**
     * Sends an error report, but only when the account is online. The "user" and "secret" entries
     * are dropped. Environment variables and the license key are replaced by as many X characters
     * as they have. The rest goes out sorted by key, with the stack trace and arguments. A null
     * config sends a null "config" value, and null arguments become an empty array.
     */
    public void reportClientError(boolean bug, String[] args, Map<String, String> config, Throwable exception) {
        TreeMap<String, String> filteredConfig = null;
        // Filter out secrets
        if (config != null) {
            filteredConfig = new TreeMap<String, String>();
            for (Map.Entry<String, String> entry : config.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if ("user".equals(key) || "secret".equals(key)) {
                    continue;
                }

                // mask environment variables and relevant secrets
                if (key.startsWith("envvars.") || "newrelic.licensekey".equals(key)) {
                    value = StringUtils.trimOrPad("", value.length(), 'X');
                }

                filteredConfig.put(key, value);
            }
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        String stackTrace = sw.toString();

        if (args == null) {
            args = new String[]{};
        }

        if (account.online) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("bug", bug);
            params.put("args", args);
            params.put("config", filteredConfig);
            params.put("stacktrace", stackTrace);
            account.request("error", params);
        }
    }

    /**
     * Prints VirtualBox, JVM, host address and OS details. The VirtualBox status chooses the text:
     * the plain version, the version with an update hint, a hint to run the executable with -v, or
     * an install hint for any other status.
     */
    public static void printClientInfo() {

        VboxInfo vboxInfo = VboxInstall.getInfo();
        String vboxVersion = null;
        switch (vboxInfo.status) {
            case OK:
                vboxVersion = vboxInfo.version;
                break;
            case OUTDATED:
                vboxVersion = vboxInfo.version + " (" + vboxInfo.status + ") -> Update to the latest version from https://www.virtualbox.org";
                break;
            case NOT_EXECUTABLE:
                vboxVersion = vboxInfo.status + " -> Execute " + VboxInstall.getExecutableName() + " -v for details";
                break;
            default:
                vboxVersion = vboxInfo.status + " -> Install the latest version from https://www.virtualbox.org";
                break;
        }

        log.info("");
        log.info("VirtualBox : " + vboxVersion + "\n" + //
                "JVM        : " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")" + "\n" + //
                "Host IP    : " + ServerUtils.getHostIpAddress() + " (" + ServerUtils.getMacAddressAsString() + ")" + "\n" + //
                "OS         : " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
    }

    /**
     * Validates image coordinates using the user's scope to resolve defaults.
     *
     * @param imageName name:version.
     * @return true if the image coordinates are valid. false otherwise.
     */
    public boolean validImageCoordinates(String imageName) {
        return ImageCoordinates.validate(imageName, account.owner);
    }

    /**
     * Validates app coordinates using the user's scope to resolve defaults.
     *
     * @param appName the app name.
     * @return true if the app coordinates are valid. false otherwise.
     */
    public boolean validAppCoordinates(String appName) {
        return AppCoordinates.validate(appName, account.owner);
    }

    /**
     * Left is the available client upgrade and right the command-line upgrade value, both taken
     * from the account.
     */
    public Pair<String, String> getCommandLineUpgradeInfo() {
        return Pair.of(account.upgrade, account.cliUpgrade);
    }

    /**
     * Takes the "app" key first, then the app part of the "image" key. Only when the second
     * argument is true does it fall back to a description built from the whole config, and it
     * returns null if building that throws.
     */
    private AppCoordinates resolveAppCoordinates(Map<String, String> config, boolean logIfExists) {
        String appRef = config.get("app");
        if (appRef != null) {
            return new AppCoordinates(appRef, account.owner);
        }

        String imageRef = config.get("image");
        if (imageRef != null) {
            return new ImageCoordinates(imageRef, account.owner).getAppCoordinates();
        }

        if (!logIfExists) {
            return null;
        }

        PropertiesConfig description;
        try {
            description = newImageDescription(config);
        } catch (Exception e) {
            return null;
        }
        ImageCoordinates ic = description.image;
        return ic.getAppCoordinates();
    }

    /**
     * Resolves an image from the "image" key, then the "app" key, then, when lookIntoVault is
     * true, a description built from the config. A description with a version is resolved
     * directly. Otherwise its fingerprint is matched against local images unless logIfExists is
     * set, then against the Vault unless logIfNew is set. Finally the description's own
     * coordinates are resolved.
     */
    private ImageCoordinates resolveImageFlags(Map<String, String> config, boolean logIfNew, boolean logIfExists, boolean throwIfNotFound, boolean lookIntoVault, boolean reportAsFetch) {
        String imageRef = config.get("image");
        if (imageRef != null) {
            ImageCoordinates imageCoordinates = images.resolveImage(imageRef, logIfNew, logIfExists, throwIfNotFound, reportAsFetch);
            return imageCoordinates;
        }

        String appRef = config.get("app");
        if (appRef != null) {
            // For an app reference, the last flag is true exactly when the config has no "payload"
            // entry.
            return images.resolveImage(appRef, logIfNew, logIfExists, throwIfNotFound, config.get("payload") == null);
        } else if (!lookIntoVault) {
            // With no image, no app and no Vault lookup, it returns null or throws, depending on
            // throwIfNotFound.
            if (throwIfNotFound) {
                throw new FentatraException("No image or app specified => ensure image or app is set");
            }
            return null;
        }

        PropertiesConfig description;
        try {
            description = newImageDescription(config);
        } catch (Exception e) {
            // A config that cannot be described is handled like a missing reference.
            if (throwIfNotFound) {
                throw new FentatraException("No image or app specified => ensure image or app is set", e);
            }
            return null;
        }

        if (description.image.getVersion() != null) {
            return images.resolveImage(description.image.toString(), logIfNew, logIfExists, throwIfNotFound, reportAsFetch);
        }

        int fingerprint = fingerprint(description);
        if (!logIfExists) {
            Image image = this.images.findByFingerprint(fingerprint);
            if (image != null) {
                return image.getCoordinates();
            }
        }
        if (!logIfNew) {
            // check if Image with same fingerprint was previously pushed into the Vault
            ImageCoordinates imageCoordinates = images.findVaultImage(fingerprint);
            if (imageCoordinates != null) {
                return imageCoordinates;
            }
        }

        if (description.image != null) {
            return images.resolveImage(description.image.toString(), logIfNew, logIfExists, throwIfNotFound, reportAsFetch);
        }

        if (throwIfNotFound) {
            throw new FentatraException("No image or app specified => ensure image or app is set");
        }
        return null;
    }
}
