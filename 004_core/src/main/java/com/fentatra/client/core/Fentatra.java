/*
 * Turns client commands into work against either a local VirtualBox-backed dev environment or the
 * remote Vault API. It uses one ApiClient, which also serves as the vault, plus a component
 * repository and a local image store kept under the base directory's cache and work folders. Most
 * public commands log the configuration, then resolve the target app or image through resolveApp
 * and resolveImage; these can fall back to building a payload and matching its fingerprint. Remote
 * operations send a named call and poll its task with waitForTask, echoing server messages, until
 * the server reports completion. The constructor must run first, because it prepares the
 * directories, client and stores that every command reads, and the dev environment is built lazily
 * and then cached.
 */
package com.fentatra.client.core;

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
import com.fentatra.base.types.EnvName;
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
import com.fentatra.client.core.internal.logs.ShellContext;
import com.fentatra.client.core.internal.logs.CloudWatchLogs;
import com.fentatra.client.core.internal.logs.VaultLogs;
import com.fentatra.client.core.internal.api.ApiClient;
import com.fentatra.client.core.internal.api.AppInfo;
import com.fentatra.client.core.virtualbox.VmState;
import com.fentatra.client.core.virtualbox.VirtualBoxInfo;
import com.fentatra.client.core.virtualbox.DevEnvironmentFactory;
import com.fentatra.client.core.virtualbox.VirtualBoxDetector;
import com.fentatra.client.core.internal.dev.ResultFormatter;
import com.fentatra.client.core.internal.dev.DbPortForward;
import com.fentatra.client.core.internal.dev.DevInstance;
import com.fentatra.client.core.internal.dev.ComponentCatalog;
import com.fentatra.client.core.internal.dev.AppRunConfig;
import com.fentatra.client.core.internal.dev.DevEnvironment;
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
import com.fentatra.generator.component.ComponentRepository;
import com.fentatra.generator.component.ImageRequest;
import com.fentatra.generator.image.GeneratorImage;
import com.fentatra.generator.image.ImagePayload;
import com.fentatra.generator.image.runconfig.ImageRunConfigurer;
import com.fentatra.generator.vault.api.VaultApi;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.LogsFilters;
import com.fentatra.generator.store.GeneratorContext;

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

/**
 * One instance is one connected session: every instance method works through the same API client,
 * component repository, image store and shell context, and dev commands share one lazily built dev
 * environment, so callers create it once and then issue commands on it.
 */
public class Fentatra {
    /**
     * JSON results of finished server tasks go to this logger, but only for the CommandLine
     * client, so a wrapper can read them apart from the human-readable messages sent to the class
     * logger.
     */
    public static final String FENTATRA_MACHINEREADABLE_LOGGER_NAME = "fentatra.machinereadable";
    /**
     * streamLogs writes lines read from running instances' logs to this logger, at the level each
     * line arrived with.
     */
    public static final String FENTATRA_LOGS_LOGGER_NAME = "fentatra.logs";
    private static final Logger machineReadableLogger = LoggerFactory.getLogger(FENTATRA_MACHINEREADABLE_LOGGER_NAME);
    private static final Logger logsLogger = LoggerFactory.getLogger(FENTATRA_LOGS_LOGGER_NAME);
    private static final Logger logger = LoggerFactory.getLogger(Fentatra.class);
    /**
     * Static fields are initialised in textual order, so this captures the host locale before the
     * static block below switches the default to English; the user agent therefore still reports
     * the user's real language and country.
     */
    private static final Locale defaultLocale = Locale.getDefault();
    static {
        // Set once when the class loads, before any ApiClient exists, so HTTPS connections opened
        // through the JDK's URL handling negotiate only these protocol versions.
        System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
        // A fixed English default keeps messages and number formatting the same on every host, and
        // the argument-less toLowerCase calls in openDbConnection then lower-case encoding names
        // under English rules.
        Locale.setDefault(Locale.ENGLISH);
    }

    /**
     * Base directory plus /work: fused images live in its Images folder, the shell context keeps
     * its state here, and openDbConnection copies the CA bundle into it.
     */
    private final File workDir;
    /**
     * Talks to the server and is also stored as vault. Its apps map is the cached app-settings
     * source read by appExists and the get*Type helpers, which is why commands that change apps
     * call refreshApps afterwards.
     */
    private final ApiClient api;
    private final ComponentRepository componentCatalog;
    /**
     * Local image store under workDir/Images that also resolves names, fingerprints and vault
     * presence, so most image lookups go through it rather than through the API client directly.
     */
    private final GeneratorContext imageStore;
    private final VaultApi vault;
    /**
     * Shared by the dev environment and CloudWatch log streaming: it hands out local ports through
     * allocatePort, and several cleanup paths release it once no dev instance remains.
     */
    private final ShellContext devSession;
    /**
     * True only for the CommandLine client; it turns on machine-readable task output and the
     * self-update hint.
     */
    private final boolean commandLine;
    private final Proxy proxy;
    private final boolean insecure;
    /**
     * Null until getDevEnvironment first needs it; afterwards the same environment is reused, so
     * the settings read from the config at that first call stay in force for later commands.
     */
    private DevEnvironment devEnvironment;

    public Fentatra(FentatraConnectConfig cfg) {
        // Defaults for programmatic use: client name API, version banner printed, and online mode.
        this(cfg, "API", true, false);
    }

    public Fentatra(FentatraConnectConfig cfg, String clientName, boolean verbose, boolean offline) {
        if (verbose) {
            printVersion();
        }

        // Only an exact, case-sensitive match of CommandLine counts; any other client name, null
        // included, leaves the flag false.
        commandLine = "CommandLine".equals(clientName);

        // Both folders come from the configured base directory: cache for downloaded components
        // and API cache data, work for images and dev-session state.
        File baseDir = cfg.basedir.get();
        File cacheDir = new File(baseDir.getAbsolutePath() + "/cache");
        workDir = new File(baseDir.getAbsolutePath() + "/work");

        // Created before any store below is built, since the repository, image store and shell
        // context all receive paths inside these folders.
        ShellUtils.mkdir(cacheDir);
        ShellUtils.mkdir(workDir);

        proxy = cfg.proxy.get();
        if (proxy != null) {
            logger.debug("Proxy: " + proxy.getProtocol() + "://" + proxy.getHost() + ":" + proxy.getPort());
        }

        // Passed on to the API client, component repository, image store and vault log readers, so
        // one flag governs TLS handling for every connection this object makes.
        insecure = cfg.insecure.get();


        // The property is written only when console is set, so any existing system value is
        // otherwise left as it is.
        if (cfg.console.isSet()) {
            System.setProperty("fentatra.console", cfg.console.get());
        }


        String user = cfg.user.get();
        String secret = cfg.secret.get();


        // Shape of the result for the command-line client on a Linux host, for example:
        // Fentatra/<client version> CommandLine (Linux; <os version>; amd64; en_US) Java/<runtime
        // version>, followed by a VirtualBox part when one is known.
        String userAgent = "Fentatra/" + FentatraConfig.VERSION + " " + clientName + " (" + System.getProperty("os.name") + "; " + System.getProperty("os.version") + "; "
                + System.getProperty("os.arch") + "; " + defaultLocale.getLanguage() + "_" + defaultLocale.getCountry() + ")"
                + " Java/" + System.getProperty("java.runtime.version");
        VirtualBoxInfo vboxInfo = VirtualBoxDetector.detect();
        // A usable or outdated VirtualBox reports its version; any other state reports the state's
        // name instead, so the server can tell why no version is present.
        String virtualBoxVersion = vboxInfo.state == VmState.OK || vboxInfo.state == VmState.OUTDATED ? vboxInfo.version : vboxInfo.state.toString();
        // The VirtualBox part is left out only when the chosen value is null, which can happen
        // only if an OK or OUTDATED detection carries no version.
        userAgent += virtualBoxVersion == null ? "" : " VirtualBox/" + virtualBoxVersion;


        // The client is built first because every store below takes it or its account; vault is
        // simply the same client seen through its VaultApi type.
        api = new ApiClient(cacheDir, user, secret, userAgent, offline, proxy, insecure);
        vault = api;
        componentCatalog = new ComponentRepository(api, proxy, insecure, new File(cacheDir.getAbsolutePath(), "Components"));
        imageStore = new GeneratorContext(api, api.account, proxy, insecure, new File(workDir.getAbsolutePath(), "Images"));
        devSession = new ShellContext(workDir);

        logger.info("Account: " + api.account + " (" + api.getName() + ")" + (api.online ? "" : " [offline mode]"));
        logger.info("");
        // Server-supplied notices: a severity of exactly WARN is logged as a warning with a
        // WARNING prefix, and every other severity, none included, as plain info. A blank line
        // follows only when at least one notice was shown.
        List<Map<String, Object>> messages = api.messages;
        if (!messages.isEmpty()) {
            for (Map<String, Object> message : messages) {
                String severity = (String) message.get("severity");
                String text = (String) message.get("text");
                if ("WARN".equals(severity)) {
                    logger.warn("WARNING: " + text);
                } else {
                    logger.info(text);
                }
            }
            logger.info("");
        }
        // A non-null upgrade version triggers the notice; only the command-line client, which can
        // run the self-update command, is told what to type.
        if (api.upgradeVersion != null) {
            logger.info("Fentatra client " + api.upgradeVersion + " upgrade available." + (commandLine ? " Simply update with \"fentatra -u\"." : ""));
            logger.info("");
        }
        logger.debug("Cache Directory: " + cacheDir.getAbsolutePath());
        logger.debug("Work  Directory: " + workDir.getAbsolutePath());
    }

    /**
     * Static so callers can print the banner without connecting; the constructor calls it when
     * verbose is true.
     */
    public static void printVersion() {
        String blurb1 = "Fentatra client v." + FentatraConfig.VERSION;
        logger.info(blurb1);
        logger.info("Copyright 2017 Example Corp. All rights reserved.");
        logger.info("");
    }

    /**
     * The new configuration is bound to the connected account, so app and image names can be
     * checked against that owner.
     */
    public FentatraConfig createConfig() {
        return new FentatraConfig(api.account);
    }

    /**
     * Logging wrapper; inventoryAsString does the work.
     */
    public void inventory(FentatraConfig cfg) {
        String inventory = inventoryAsString(cfg);
        logger.info(inventory);
    }

    /**
     * Builds an ASCII table of component versions, either from the online inventory or from what
     * is available locally, depending on api.online. It works in two passes: the first finds the
     * column widths and the total count, the second prints rows padded to those widths.
     */
    public String inventoryAsString(FentatraConfig cfg) {
        logConfig(cfg);

        ComponentId filter = cfg.component.get();
        ResultFormatter formatter = new ResultFormatter();

        Map<ComponentId, SortedSet<Version>> componentVersions = componentCatalog.getVersions(filter);

        boolean onlineMode = api.online;
        TreeMap<ComponentId, SortedSet<Version>> sortedComponentVersions = new TreeMap<>(componentVersions);
        // The dev VM disk component is removed here, so it is neither printed nor counted in the
        // total.
        sortedComponentVersions.remove(ComponentId.FENTATRA_DEV_HDD);
        // Column widths auto-sized to content
        int nameWidth = 9;
        // Starting widths equal the header labels: Component is 9 characters, Default 7 and Other
        // Versions 14. Each column only grows from there to fit its longest value.
        int versionWidth = 7;
        int otherversionsWidth = 14;
        int nVersions = 0;
        for (ComponentId componentId : sortedComponentVersions.keySet()) {
            nameWidth = Math.max(nameWidth, componentId.getId().length());
            SortedSet<Version> versions = sortedComponentVersions.get(componentId);
            // The default version and the other-versions text are computed the same way in both
            // passes, so the widths found here fit every cell printed later.
            Version defaultVersion = AppInfo.defaultVersion(versions);
            versionWidth = Math.max(versionWidth, defaultVersion.getVersion().length());
            String otherVersions = formatter.formatOtherVersions(componentId, versions, defaultVersion);
            otherversionsWidth = Math.max(otherversionsWidth, otherVersions.length());
            // Counts every version of every listed component, the default included; it drives both
            // the empty-table row and the Total line.
            nVersions += versions.size();
        }
        // With the minimum widths the border is 2+9+3+7+3+14+2 characters plus a newline, 41 in
        // all; the same string is used above and below the header and at the bottom.
        String headerFooter = "+-" + StringUtils.trimOrPad("", nameWidth, '-') + "-+-" + StringUtils.trimOrPad("", versionWidth, '-') + "-+-" + StringUtils.trimOrPad("", otherversionsWidth, '-') + "-+\n";
        StringBuilder message = new StringBuilder();
        message.append("Component Versions ").append(onlineMode ? "in the Fentatra Inventory" : "available locally").append(filter == null ? "" : " for " + filter).append(":\n");
        message.append(headerFooter);
        message.append("| ").append(StringUtils.center("Component", nameWidth)).append(" | ").append(StringUtils.center("Default", versionWidth)).append(" | ").append(StringUtils.center("Other Versions", otherversionsWidth)).append(" |\n");
        message.append(headerFooter);
        if (nVersions == 0) {
            // The empty row is padded to the border length minus 2 and closed with a pipe. With
            // minimum widths that is 39 characters, then |, then the newline, which matches the
            // 41-character border.
            message.append(StringUtils.trimOrPad("| No versions found !", headerFooter.length() - 2)).append("|\n");
        } else {
            for (ComponentId componentId : sortedComponentVersions.keySet()) {
                String columnCompnentId = StringUtils.trimOrPad(componentId, nameWidth);
                SortedSet<Version> versions = sortedComponentVersions.get(componentId);
                Version defaultVersion = AppInfo.defaultVersion(versions);
                String columnDefaultVersion = StringUtils.trimOrPad(defaultVersion.getVersion(), versionWidth);
                String columnOtherVersions = StringUtils.trimOrPad(formatter.formatOtherVersions(componentId, versions, defaultVersion), otherversionsWidth);
                message.append("| ").append(columnCompnentId).append(" | ").append(columnDefaultVersion).append(" | ").append(columnOtherVersions).append(" |\n");
            }
        }
        message.append(headerFooter);
        message.append("Total: ").append(nVersions).append("\n");

        return message.toString();
    }

    /**
     * Writes every configuration entry at debug level only, so normal output is unchanged; most
     * public commands call it first.
     */
    private static void logConfig(FentatraConfig cfg) {
        logger.debug("");
        logger.debug("Using configuration:");
        for (Map.Entry<String, String> entry : cfg.toMap().entrySet()) {
            logger.debug(entry.getKey() + " -> " + entry.getValue());
        }
        logger.debug("");
    }

    /**
     * Builds the payload from the config, then either reuses a local image with the same
     * fingerprint or fuses a new one. The image is pushed to the vault only when the vault flag is
     * set, and the result carries the image coordinates as text.
     */
    public FuseResult fuse(FentatraConfig cfg) {
        logConfig(cfg);

        ImagePayload payload = createPayload(cfg);
        GeneratorImage image = buildImage(payload, cfg);
        if (cfg.vault.get()) {
            imageStore.push(image);
        }

        FuseResult fuseResult = new FuseResult(new ImageResult(image.getCoordinates().toString()));
        return fuseResult;
    }

    /**
     * Checks run in a fixed order: a payload with no source is an internal error, and an image
     * owned by another account is rejected. Next the app is created if the vault does not know it,
     * and only then is the fingerprint checked and a build performed.
     */
    private GeneratorImage buildImage(ImagePayload payload, FentatraConfig cfg) {
        if (payload.source == null) {
            throw new FentatraBugException("Unable to fuse Image! Payload is null!");
        }
        ImageCoordinates coordinates = payload.coordinates;
        AppCoordinates appCoordinates = coordinates.getAppCoordinates();

        // Fusing is restricted to the connected account; the message suggests giving the image
        // name without an owner, or pointing to a payload file instead.
        if (!api.account.equals(coordinates.getOwner())) {
            throw new FentatraException("Unable to fuse image for different owner (" + coordinates.getOwner() + ")\n"
                    + "=> try setting the image to " + appCoordinates.getName() + ":" + coordinates.getVersion() + " instead\n"
                    + "=> try referring to a payload (jar, war, zip file) instead");
        }

        ImageBuilder builder = createImageBuilder(payload);
        // The first fuse of an unknown app creates it remotely with the config's app, TLS and logs
        // types and the payload's database type; ensureApp fails when offline.
        if (!appExists(appCoordinates)) {
            AppType appType = cfg.appType.get();
            TlsType tlsType = cfg.tlsType.get();
            DbType dbType = payload.dbType;
            LogsType logsType = cfg.logs.type.get();
            ensureApp(appCoordinates, appType, tlsType, dbType, logsType);
        }


        // The fingerprint comes from the builder's manifest. A local image with the same
        // fingerprint is returned as is, without building and without changing
        // payload.coordinates.
        int fingerprint = builder.manifest.fingerprint();
        GeneratorImage fusedImage = imageStore.findLocalByFingerprint(fingerprint);
        if (fusedImage != null) {
            logger.info("Found matching local image: " + fusedImage.getCoordinates());
            return fusedImage;
        }

        // When no version was given, it is detected from the payload source.
        if (coordinates.getVersion() == null) {
            coordinates = new ImageCoordinates(appCoordinates, payload.source.detectVersion(true));
        }
        // A name already taken locally or in the vault gets a generated fallback version instead,
        // so an existing image is never overwritten. The local check comes first, and the vault is
        // asked only when there is no local match.
        if (imageStore.findLocal(coordinates) != null) {
            Version fallbackVersion = Version.generateFallbackVersion();
            logger.warn("WARNING: There is already another Image called " + coordinates + " => generating a new fallback version: " + fallbackVersion);
            payload.coordinates = new ImageCoordinates(appCoordinates, fallbackVersion);
        } else if (imageStore.existsInVault(coordinates)) {
            Version fallbackVersion = Version.generateFallbackVersion();
            logger.warn("WARNING: There is already another Image in the Vault called " + coordinates + " => generating a new fallback version: " + fallbackVersion);
            payload.coordinates = new ImageCoordinates(appCoordinates, fallbackVersion);
        } else {
            // payload.coordinates is assigned after the builder was created; the builder was given
            // this same payload object, so it holds the name chosen here when build runs.
            payload.coordinates = coordinates;
        }

        // The build writes into the work directory, which contains the image store's folder.
        return builder.build(workDir);
    }

    /**
     * Creates a builder only to read its manifest fingerprint; used for lookups where no image
     * should be written.
     */
    private int computeFingerprint(ImagePayload payload) {
        ImageBuilder builder = createImageBuilder(payload);
        return builder.manifest.fingerprint();
    }

    private ImageBuilder createImageBuilder(ImagePayload payload) {
        // The account's RSA private key arrives hex-encoded from the API client and is decoded
        // again for each builder created.
        PrivateKey rsaPrivateKey = CryptoUtils.rsaPrivateKey(ByteArrayUtils.fromHex(api.privateKeyHex));
        return new ImageBuilder(vault, componentCatalog, imageStore, rsaPrivateKey, payload);
    }

    /**
     * Logging wrapper; lsAsString produces the text.
     */
    public void ls(FentatraConfig cfg) {
        String ls = lsAsString(cfg);
        logger.info(ls);
    }

    /**
     * With the vault flag it lists vault apps and needs a connection; otherwise it lists local
     * images. In both modes a specific image narrows the listing most, then an app, and with
     * neither everything is shown.
     */
    public String lsAsString(FentatraConfig cfg) {
        logConfig(cfg);

        if (cfg.vault.get()) {
            if (!api.online) {
                throw new FentatraException("You must be online to query the Fentatra Vault => check your internet connection and try again.");
            }
            // Remote-only resolution that raises no error when nothing is given. A versionless
            // image widens to its app, while a versioned one selects that single version from the
            // cached app list.
            ImageCoordinates imageCoordinates = resolveImage(cfg, false, true, false, false, false);
            AppCoordinates appCoordinates;

            if (imageCoordinates != null) {
                if (imageCoordinates.getVersion() == null) {
                    appCoordinates = imageCoordinates.getAppCoordinates();
                } else {
                    return new ResultFormatter().formatVaultApps(ResultFormatter.select(api.apps, imageCoordinates.getAppCoordinates(), imageCoordinates.getVersion()), imageCoordinates.toString());
                }
            } else {
                appCoordinates = resolveApp(cfg, false);
            }

            if (appCoordinates != null) {
                return new ResultFormatter().formatVaultApps(ResultFormatter.select(api.apps, appCoordinates, null), appCoordinates.toString());
            }
            return new ResultFormatter().formatVaultApps(api.apps, null);

        }

        // Local-only resolution; the image's version may be null, in which case listLocal receives
        // null.
        ImageCoordinates imageCoordinates = resolveImage(cfg, true, false, false, false, false);
        if (imageCoordinates != null) {
            return new ResultFormatter().formatImages(imageStore.listLocal(imageCoordinates.getAppCoordinates(), imageCoordinates.getVersion()), imageCoordinates.toString());
        }

        AppCoordinates appCoordinates = resolveApp(cfg, false);
        if (appCoordinates != null) {
            return new ResultFormatter().formatImages(imageStore.listLocal(appCoordinates, null), appCoordinates.toString());
        }

        return new ResultFormatter().formatImages(imageStore.listAllLocal(), null);
    }

    /**
     * Removes images from the vault (vault flag) or from this machine. Locally, dev instances
     * using the image or app are killed first and the dev session is cleaned up before any files
     * are deleted.
     */
    public void rm(FentatraConfig cfg) {
        logConfig(cfg);

        if (cfg.vault.get()) {
            // Tries an image first and falls back to the whole app only when no image is resolved.
            // Each removal is a server task that must succeed before the cached app list is
            // refreshed.
            ImageCoordinates imageCoordinates = resolveImage(cfg, false, true, false, true, false);
            if (imageCoordinates != null) {
                Map<String, Object> imageDeletionResult = imageStore.removeFromVault(imageCoordinates);
                if (imageDeletionResult != null) {
                    // The deletion call answers with a task id; waitForTask blocks until the
                    // server reports completion, showing server messages meanwhile.
                    Pair<Boolean, Map<String, Object>> deletionResult = waitForTask((String) imageDeletionResult.get("task-id"));
                    boolean completedSuccessfully = deletionResult.getLeft();
                    if (!completedSuccessfully) {
                        throw new FentatraException("Removing " + imageCoordinates + " from Vault failed!");
                    }
                    api.refreshApps();
                }
                return;
            }

            AppCoordinates appCoordinates = resolveApp(cfg, true);
            if (appCoordinates != null) {
                Map<String, Object> appDeletionResult = imageStore.removeAllFromVault(appCoordinates);
                if (appDeletionResult != null) {
                    Pair<Boolean, Map<String, Object>> deletionResult = waitForTask((String) appDeletionResult.get("task-id"));
                    boolean completedSuccessfully = deletionResult.getLeft();
                    if (!completedSuccessfully) {
                        throw new FentatraException("Removing all images for " + appCoordinates + " from Vault failed!");
                    }
                    api.refreshApps();
                }
                return;
            }

            // Reached only when neither an image nor an app could be resolved.
            throw new FentatraException("No App or Image specified => use ls to list available ones");
        }
        ImageCoordinates coordinates = resolveImage(cfg, true, false, false, true, false);
        // Null when the dev HDD component is not found locally; the database-forward steps below
        // are then skipped.
        ImageRequest devHddImage = componentCatalog.findLocalComponent(ComponentId.FENTATRA_DEV_HDD, new Version("2016.02.09"));
        // A versioned image that is held locally is removed on its own. A versionless image, or a
        // versioned one not held locally, falls through to the app-wide removal further down.
        if (coordinates != null && coordinates.getVersion() != null) {
            VirtualBoxInfo vboxInfo = VirtualBoxDetector.detect();
            // Dev cleanup runs only with a working VirtualBox; otherwise files are removed without
            // touching instances.
            if (vboxInfo.state.equals(VmState.OK)) {
                DevEnvironment devEnvironment = getDevEnvironment(cfg);
                List<DevInstance> devInstances = devEnvironment.instancesOfImage(coordinates);
                if (!devInstances.isEmpty()) {
                    logger.info("Killing all Instances of " + coordinates + " on " + devEnvironment + " ...");
                    AppRunConfig runConfig = new AppRunConfig(cfg);
                    devEnvironment.kill(devInstances);
                }
                // The database forward is stopped only when no instance of the app remains after
                // the kill, since other versions of the same app may still be running.
                devInstances = devEnvironment.instancesOfApp(coordinates.getAppCoordinates());
                if (devInstances.isEmpty() && devHddImage != null) {
                    devEnvironment.dbPortForward(devHddImage, coordinates.getAppCoordinates(), getDbType(coordinates.getAppCoordinates(), DbType.NONE)).stop();
                }
                // The shell context is released only for CloudWatch-logs apps, and only once the
                // whole dev environment is empty, because other apps' log streams may still hold
                // its ports.
                if (LogsType.CLOUDWATCH_LOGS == getLogsType(coordinates.getAppCoordinates(), cfg) && devEnvironment.allInstances().isEmpty()) {
                    devSession.release();
                }
            }
            if (imageStore.findLocal(coordinates) != null) {
                GeneratorContext context = imageStore;
                GeneratorImage generatorImage = context.findLocal(coordinates);
                if (generatorImage != null) {
                    // The file is taken before close, and the store is rescanned after deletion so
                    // later lookups no longer find the image.
                    File file = generatorImage.getFile();
                    generatorImage.close();
                    GeneratorContext.LOG.info("Removing Image " + generatorImage.getCoordinates() + " ...");
                    StopWatch sw = new StopWatch();
                    sw.start();
                    ShellUtils.deleteFile(file);
                    sw.stop();
                    GeneratorContext.LOG.info(generatorImage.getCoordinates() + " removed in " + TimeFormat.format(sw.getTotalTimeMillis()));
                    context.rescan();
                }
                return;
            }
        }
        AppCoordinates appCoordinates;
        if (coordinates != null) {
            appCoordinates = coordinates.getAppCoordinates();
        } else {
            appCoordinates = resolveApp(cfg, true);
        }
        // App-wide removal needs an app, given explicitly or derived from a payload.
        if (appCoordinates == null) {
            throw new FentatraException("No App or Image specified => use ls to list available ones");
        }
        VirtualBoxInfo vboxInfo = VirtualBoxDetector.detect();
        if (vboxInfo.state.equals(VmState.OK)) {
            DevEnvironment devEnvironment = getDevEnvironment(cfg);
            List<DevInstance> devInstances = devEnvironment.instancesOfApp(appCoordinates);
            if (!devInstances.isEmpty()) {
                logger.info("Killing all Instances of " + appCoordinates + " on " + devEnvironment + " ...");
                AppRunConfig runConfig = new AppRunConfig(cfg);
                devEnvironment.kill(devInstances);
            }
            // Unlike the single-image path, the forward is stopped without checking for remaining
            // instances, since every instance of the app was just killed.
            if (devHddImage != null) {
                devEnvironment.dbPortForward(devHddImage, appCoordinates, getDbType(appCoordinates, DbType.NONE)).stop();
            }
            if (LogsType.CLOUDWATCH_LOGS == getLogsType(appCoordinates, cfg) && devEnvironment.allInstances().isEmpty()) {
                devSession.release();
            }
        }
        // Deletes every local image of the app once its instances are gone.
        imageStore.removeAllLocal(appCoordinates);
    }

    /**
     * Builds the payload for the connected account from the config, then fills in its types. The
     * database type is set only when the payload has none. The logs and TLS types always follow
     * the app's stored settings when the app is known, and the config otherwise.
     */
    private ImagePayload createPayload(FentatraConfig cfg) {
        ImagePayload imagePayload = new ImagePayload(api.account, cfg);
        ImageCoordinates coordinates = imagePayload.coordinates;
        AppCoordinates appCoordinates = coordinates.getAppCoordinates();

        if (imagePayload.dbType == null) {
            // Passing null as the default leaves dbType null for an app the vault does not know
            // yet.
            imagePayload.dbType = getDbType(appCoordinates, null);
        }
        imagePayload.logsType = getLogsType(appCoordinates, cfg);
        imagePayload.tlsType = getTlsType(appCoordinates, cfg);
        return imagePayload;
    }

    /**
     * Built on the first call from the work directory, image store, shell context, the config's
     * log layout and NAT-network choice, and the server's dev-started flag; later calls ignore the
     * config passed in.
     */
    private DevEnvironment getDevEnvironment(FentatraConfig cfg) {
        if (devEnvironment == null) {
            Boolean virtualboxNatNetwork = cfg.virtualboxNatnetwork.get();
            LogsLayout layout = cfg.logs.layout.get();
            devEnvironment = DevEnvironmentFactory.create(workDir, imageStore, devSession, layout, api.devStarted, virtualboxNatNetwork);
        }
        return devEnvironment;
    }

    /**
     * Starts an image, after getFusedImage finds or builds it. In dev it launches the image
     * locally in VirtualBox with an optional local database. Elsewhere it pushes the image, asks
     * the server to run it, and reads back URLs, database details and instances.
     */
    @SuppressWarnings("unchecked")
    public RunResult run(FentatraConfig cfg) {
        logConfig(cfg);

        AppRunConfig runConfig = new AppRunConfig(cfg);
        LogsLayout layout = cfg.logs.layout.get();

        final ImageCoordinates coordinates = getFusedImage(cfg);
        if (EnvName.DEV == cfg.env.get()) {
            DevEnvironment devEnvironment = getDevEnvironment(cfg);
            // A dev run needs the image file locally, so an image known only to the vault is
            // pulled first.
            GeneratorImage image = imageStore.findLocal(coordinates);
            if (image == null) {
                image = imageStore.pull(coordinates);
            }
            // Check the version of the Fentatra client used to fuse this Image
            if (FentatraConfig.VERSION.compareTo(image.getFentatraVersion()) < 0) {
                // Warns when the image was fused by a newer client than this one, judged by
                // comparing version strings.
                logger.warn("WARNING: " + coordinates + " was fused with a newer version of Fentatra and may not work correctly with this older one => upgrade your installation to prevent any issues");
            }
            AppCoordinates appCoordinates = image.getCoordinates().getAppCoordinates();

            // A health-check port from the run config is written into the image's run settings
            // before launch.
            if (runConfig.healthcheckPort != null) {
                ImageRunConfigurer si = new ImageRunConfigurer(image);
                si.setHealthcheckPort(runConfig.healthcheckPort);
            }

            Port cloudlogsForwardPort = null;
            // Images using CloudWatch logs get a local port from the shared shell context for
            // forwarding their logs.
            if (LogsType.CLOUDWATCH_LOGS == image.getLogsType()) {
                cloudlogsForwardPort = devSession.allocatePort();
            }
            // When running a DB based image, check and assign the DB port
            DbType dbType = getDbType(appCoordinates, image.getDbType());
            // The app's stored database type wins over the one recorded in the image; the image's
            // type is used only for apps the vault does not know.
            DbPortForward dbPortForward;
            DbResult appDatabase;
            if (dbType == DbType.NONE) {
                dbPortForward = null;
                appDatabase = null;
            } else {
                dbPortForward = devEnvironment.dbPortForward(devHdd(), appCoordinates, dbType);
                dbPortForward.start();

                logger.info("Waiting for database instance to start ...");

                // MySQL and PostgreSQL reach the forwarded dev database on localhost through the
                // port chosen for that type; the PostgreSQL URL requests SSL without validating
                // the certificate.
                String jdbcUrl = DbType.MYSQL == dbType ?
                        "jdbc:mysql://localhost:" + dbPortForward.portFor(DbType.MYSQL) + "/fentatra-dev-db" :
                        "jdbc:postgresql://localhost:" + dbPortForward.portFor(DbType.POSTGRESQL) + "/fentatra-dev-db?ssl=true&sslfactory=org.postgresql.ssl.NonValidatingFactory";
                // The dev database uses fixed credentials, the same ones infoAsString and open
                // use.
                String userName = "fentatra-dev-db";
                String password = "fentatra-dev-db";

                // Polls until a connection validates within one second. Every attempt, successful
                // or not, is followed by a one-second pause, and connection errors are logged at
                // debug and retried; the loop ends only when a connection validates.
                boolean dbUp = false;
                while (!dbUp) {
                    try (Connection connection = DriverManager.getConnection(jdbcUrl, userName, password)) {
                        dbUp = connection.isValid(1000);
                        ThreadUtils.sleep(1000);
                    } catch (SQLException e) {
                        logger.debug("Database not up yet (" + e.getMessage() + ") => retrying ...");
                        ThreadUtils.sleep(1000);
                    }
                }
                appDatabase = new DbResult(jdbcUrl, userName, password);
            }

            // The filters belong to the config object itself and gain an app filter here, so the
            // same cfg carries that filter into any later use.
            LogsFilters logsFilters = cfg.logs.filter;
            logsFilters.addAppFilter(appCoordinates);
            ComponentCatalog component = devEnvironment.launch(
                    getAppType(appCoordinates),
                    image,
                    runConfig,
                    1,
                    dbPortForward,
                    cloudlogsForwardPort,
                    logsFilters);

            // The server is told about the first dev start only once; the flag on the API client
            // stops repeat notifications within this session.
            if (!api.devStarted) {
                api.devStarted = true;
                api.startDevVm();
            }

            // The app URL in the result is that of the first launched instance, so launch must
            // yield at least one.
            List<InstanceResult> instances = new ArrayList<>();
            for (DevInstance devInstance : component.instances()) {
                instances.add(new InstanceResult(devInstance.instanceId().getId(), devInstance.url()));
            }
            RunResult runResult = new RunResult(new AppResult(instances.get(0).getUrl()), appDatabase, new ImageResult(image.getCoordinates().toString()), instances);
            return runResult;
        } else {
            // Makes sure the app exists and the image is in the vault before the server is asked
            // to run it.
            prepareAndPush(cfg, coordinates);
            Capacity capacity = cfg.capacity.get();
            // Run request parameters: ports and environment variables are formatted by the API
            // client from read-only views of the run config's maps. debugWait is always sent as
            // null, and the health-check port only when set.
            Map<String, Object> params = new HashMap<>();
            api.putImage(params, coordinates);
            params.put("env", runConfig.env);
            params.put("ports", ApiClient.formatPorts(Collections.unmodifiableMap(runConfig.ports)));
            params.put("envvars", ApiClient.formatEnvVars(Collections.unmodifiableMap(runConfig.envvars)));
            params.put("logsAuto", runConfig.logsAuto);
            params.put("logsBoot", runConfig.logsBoot);
            params.put("debug", runConfig.debug);
            params.put("debugWait", null);
            params.put("healthcheck", runConfig.healthcheck);
            params.put("healthcheckPath", runConfig.healthcheckPath);
            if (runConfig.healthcheckPort != null) {
                params.put("healthcheckPort", runConfig.healthcheckPort.getName());
            }
            params.put("healthcheckTimeout", runConfig.healthcheckTimeout);
            params.put("tmp", runConfig.tmp);
            params.put("jvmArgs", runConfig.jvmArgs);
            params.put("jvmMainClass", runConfig.jvmMainClass);
            params.put("jvmMainArgs", runConfig.jvmMainArgs);
            params.put("jvmJmx", runConfig.jvmJmx);
            // Capacity is optional here; without it no capacity parameters are sent.
            if (capacity != null) {
                ApiClient.putCapacity(params, capacity);
            }
            ApiClient.putAwsSettings(params, cfg.securitygroup.getConfigured(), cfg.instanceprofile.getConfigured(), cfg.subnets.getConfigured(),
                    cfg.elasticip.getConfigured(), cfg.elb.getConfigured(), cfg.domain.getConfigured(), cfg.tags);
            // The run call returns a task id; a failed task raises an exception before any status
            // is queried.
            Map<String, Object> vaultResult = api.call("run", params);
            boolean completedSuccessfully = (Boolean) waitForTask((String) vaultResult.get("task-id")).getLeft();
            if (!completedSuccessfully) {
                throw new FentatraException("Running " + coordinates + " failed!");
            }

            // Status for the run environment and this exact image version supplies the app URL,
            // database details and instances.
            vaultResult = api.queryStatus(runConfig.env, coordinates.getAppCoordinates(), coordinates.getVersion());

            List<Map<String, Object>> apps = (List<Map<String, Object>>) vaultResult.get("apps");
            AppResult appResult = null;
            DbResult appdb = null;
            for (Map<String, Object> appInfo : apps) {
                AppInfo ai = new AppInfo(appInfo);
                AppCoordinates appCoordinates = ai.coordinates;
                if (appCoordinates.equals(coordinates.getAppCoordinates())) {
                    appResult = new AppResult(ai.url);
                    DbType appDbType = getDbType(ai.coordinates, DbType.NONE);
                    if (DbType.NONE != appDbType) {
                        String appJdbcUrl = DbType.MYSQL == appDbType ?
                                "jdbc:mysql://" + ai.dbHost + ":" + ai.dbPort.getNumber() + "/" + ai.dbName + "?useSSL=true" :
                                "jdbc:postgresql://" + ai.dbHost + ":" + ai.dbPort.getNumber() + "/" + ai.dbName + "?ssl=true";
                        appdb = new DbResult(appJdbcUrl, ai.dbUser, ai.dbPassword);
                    }
                }
            }

            List<Map<String, Object>> instances = (List<Map<String, Object>>) vaultResult.get("instances");
            List<InstanceResult> instancesResult = new ArrayList<>();
            for (Map<String, Object> instance : instances) {
                String id = (String) instance.get("id");
                // Tailing streams each instance's logs only for CloudWatch-logs apps. streamLogs
                // waits until its stream stops, so the loop reaches the next instance only after
                // the previous stream has ended.
                if (runConfig.logsTail && (LogsType.CLOUDWATCH_LOGS == getLogsType(coordinates.getAppCoordinates(), cfg))) {
                    streamInstanceLogs(cfg, runConfig.logsTail, runConfig.env, layout, new InstanceId(id));
                }
                instancesResult.add(new InstanceResult(id, (String) instance.get("url")));
            }

            RunResult runResult = new RunResult(appResult, appdb, new ImageResult(coordinates.toString()), instancesResult);
            return runResult;
        }
    }

    /**
     * Fetches the fixed dev HDD component version and makes sure a decompressed copy sits next to
     * the compressed file, named by removing .xz from its path (disk.img.xz becomes disk.img).
     */
    private ImageRequest devHdd() {
        Version devHddVersion = new Version("2016.02.09");
        ImageRequest devHdd = componentCatalog.getComponent(ComponentId.FENTATRA_DEV_HDD, devHddVersion);
        final File devHddFile = new File(devHdd.file.getAbsolutePath().replace(".xz", ""));
        // A missing or unreadable copy is deleted and unpacked again; the component record
        // returned still points at the compressed file.
        if (!devHddFile.canRead()) {
            devHddFile.delete();
            logger.info("Preparing Fentatra Dev VM HDD ...");
            ZipUtils.unxz(devHdd.file, devHddFile);
        }
        return devHdd;
    }

    /**
     * Apps the vault does not know run as single-instance.
     */
    private AppType getAppType(AppCoordinates appCoordinates) {
        AppSettings appSettings = api.apps.get(appCoordinates);
        if (appSettings == null) {
            return AppType.SINGLE_INSTANCE;
        }
        return appSettings.appType;
    }

    /**
     * Stored settings win. For unknown apps the caller's default is returned, which is null from
     * createPayload and NONE or an image's type from the other callers.
     */
    private DbType getDbType(AppCoordinates appCoordinates, DbType defaultDbType) {
        AppSettings appSettings = api.apps.get(appCoordinates);
        if (appSettings == null) {
            return defaultDbType;
        }
        return appSettings.dbType;
    }

    /**
     * Stored app settings take precedence; the config value applies only to apps not yet known to
     * the vault.
     */
    private TlsType getTlsType(AppCoordinates appCoordinates, FentatraConfig cfg) {
        AppSettings appSettings = api.apps.get(appCoordinates);
        TlsType tlsType;
        if (appSettings != null) {
            tlsType = appSettings.tlsType;
        } else {
            tlsType = cfg.tlsType.get();
        }
        return tlsType;
    }

    /**
     * Same precedence as getTlsType, applied to the logs type; several cleanup paths use it to
     * decide whether the shell context is released.
     */
    private LogsType getLogsType(AppCoordinates appCoordinates, FentatraConfig cfg) {
        AppSettings appSettings = api.apps.get(appCoordinates);
        LogsType logsType;
        if (appSettings != null) {
            logsType = appSettings.logsType;
        } else {
            logsType = cfg.logs.type.get();
        }
        return logsType;
    }

    /**
     * Changes capacity remotely. Checks run in order: an app is given, the environment is not dev,
     * the app is known, and a capacity is present. Only then is the scale task sent and awaited.
     */
    public void scale(FentatraConfig cfg) {
        logConfig(cfg);

        AppCoordinates appCoordinate = resolveApp(cfg, true);
        if (appCoordinate == null) {
            throw new FentatraException("You must specify the app to scale");
        }
        if (EnvName.DEV == cfg.env.get()) {
            throw new FentatraException("Scaling is currently only supported on the test and prod environments");
        }

        if (!appExists(appCoordinate)) {
            throw new FentatraException("Unable to scale unknown app: " + appCoordinate);
        }

        Capacity capacity = cfg.capacity.get();
        // A missing capacity yields a message listing the accepted formats: a fixed count with an
        // instance type, or min-max with a type, a metric with scale-in and scale-out thresholds,
        // and an optional window in seconds.
        if (capacity == null) {
            throw new FentatraException("Missing capacity info => change it to one of the following formats:\n"
                    + "  5:t2.small                       => ensure there are always 5 t2.small instances running\n"
                    + "  2-10:c4.large:cpu30-70           => auto-scale between 2 (min) and 10 (max) c4.large instances\n"
                    + "                                        based upon average CPU load over the last 300 seconds\n"
                    + "                                        scale in at 30% and below, scale out at 70% and above\n"
                    + "  2-10:c4.large:cpu30-70:60        => auto-scale between 2 (min) and 10 (max) c4.large instances\n"
                    + "                                        based upon average CPU load over the last 60 seconds\n"
                    + "                                        scale in at 30% and below, scale out at 70% and above\n"
                    + "  2-10:c4.large:netin1024-8300     => auto-scale between 2 (min) and 10 (max) c4.large instances\n"
                    + "                                        based upon incoming network traffic per instance over the last 300 seconds\n"
                    + "                                        scale in at 1024 KB and below, scale out at 8300 KB and above\n"
                    + "  2-10:c4.large:netin1024-8300:60  => auto-scale between 2 (min) and 10 (max) c4.large instances\n"
                    + "                                         based upon incoming network traffic per instance over the last 60 seconds\n"
                    + "                                         scale in at 1024 KB and below, scale out at 8300 KB and above\n"
                    + "  2-10:c4.large:netout1024-8300    => auto-scale between 2 (min) and 10 (max) c4.large instances\n"
                    + "                                        based upon outgoing network traffic per instance over the last 300 seconds\n"
                    + "                                        scale in at 1024 KB and below, scale out at 8300 KB and above\n"
                    + "  2-10:c4.large:netout1024-8300:60 => auto-scale between 2 (min) and 10 (max) c4.large instances\n"
                    + "                                        based upon outgoing network traffic per instance over the last 60 seconds\n"
                    + "                                        scale in at 1024 KB and below, scale out at 8300 KB and above");
        }

        Map<String, Object> params = new HashMap<>();
        params.put("env", cfg.env.get());
        ApiClient.putApp(params, appCoordinate);
        ApiClient.putCapacity(params, capacity);
        Map<String, Object> vaultResult = api.call("scale", params);
        boolean completedSuccessfully = (Boolean) waitForTask((String) vaultResult.get("task-id")).getLeft();
        if (!completedSuccessfully) {
            throw new FentatraException("Scaling " + appCoordinate + " failed!");
        }
    }

    /**
     * Polls the logs call once per second with the task id and the highest rank seen, printing new
     * server messages, until a reply carries completedSuccess. Returns that flag together with the
     * reply's result map, which may be null.
     */
    @SuppressWarnings("unchecked")
    private Pair<Boolean, Map<String, Object>> waitForTask(String taskId) {
        boolean completedSuccessfully = false;
        long logrank = 0;

        BusyIndicator busyIndicator = new BusyIndicator();

        Map<String, Object> result = null;
        try {
            busyIndicator.start();
            while (true) {
                Map<String, Object> params = new HashMap<>();
                params.put("task-id", taskId);
                params.put("rank", logrank);
                Map<String, Object> vaultResult = api.call("logs", params);
                // A missing completedSuccess means the task is still running; its presence, true
                // or false, ends the loop.
                Boolean terminated = (Boolean) vaultResult.get("completedSuccess");
                logrank = printLogMessages(vaultResult, logrank);
                if (terminated != null) {
                    completedSuccessfully = terminated;
                    result = (Map<String, Object>) vaultResult.get("result");
                    if (result != null) {
                        String tempResult = JsonUtils.mapToJson(result);
                        // Only the command-line client emits the result as JSON on the
                        // machine-readable logger, at error level when the task failed.
                        if (commandLine) {
                            if (completedSuccessfully) {
                                machineReadableLogger.info(tempResult);
                            } else {
                                machineReadableLogger.error(tempResult);
                            }
                        }
                    }
                    break;
                }
                ThreadUtils.sleep(1000);
            }
        } finally {
            // Stopped in finally, so a poll that throws does not leave the busy indicator running.
            busyIndicator.stop();
        }
        return Pair.of(completedSuccessfully, result);
    }

    /**
     * Logs each message at its severity and returns the largest rank seen, starting from the given
     * one; for example, ranks 3, 7 and 5 with a start of 2 return 7. Messages with any other
     * severity are not printed, but their rank still counts.
     */
    @SuppressWarnings("unchecked")
    private static long printLogMessages(Map<String, Object> vaultResult, long logrank) {
        String severityLabel;
        String message;
        List<Map<String, Object>> messages = (List<Map<String, Object>>) vaultResult.get("messages");
        for (Map<String, Object> messageEntry : messages) {
            logrank = Math.max(logrank, (Integer) messageEntry.get("rank"));
            severityLabel = (String) messageEntry.get("severity");
            message = (String) messageEntry.get("message");
            if ("DEBUG".equals(severityLabel)) {
                logger.debug(message);
            } else if ("INFO".equals(severityLabel)) {
                logger.info(message);
            } else if ("WARNING".equals(severityLabel)) {
                logger.warn("WARNING: " + message);
            } else if ("ERROR".equals(severityLabel)) {
                logger.error("ERROR: " + message);
            }
        }
        return logrank;
    }

    /**
     * Logging wrapper; infoAsString builds the text.
     */
    public void info(FentatraConfig cfg) {
        String info = infoAsString(cfg);
        logger.info(info);
    }

    /**
     * Describes one app. In dev, a locally held image supplies the database type and, with
     * VirtualBox working, the first instance URL and a running database port; otherwise the app's
     * stored settings are used. In other environments the output combines server status with
     * stored settings, and the app must be known.
     */
    @SuppressWarnings("unchecked")
    public String infoAsString(FentatraConfig cfg) {
        logConfig(cfg);
        if (EnvName.DEV == cfg.env.get()) {
            ImageCoordinates coordinates = resolveImage(cfg, true, false, false, true, false);
            AppCoordinates appCoordinates;
            DbType dbType;
            String instanceId = null;
            Port dbPort = null;
            // Only a locally held image supplies the database type from its own configuration; an
            // unresolved image, or one not held locally, takes the app path below.
            if (coordinates != null && imageStore.findLocal(coordinates) != null) {
                dbType = imageStore.findLocal(coordinates).getConfig().database.type;
                appCoordinates = coordinates.getAppCoordinates();

                VirtualBoxInfo vboxInfo = VirtualBoxDetector.detect();
                if (vboxInfo.state.equals(VmState.OK)) {
                    DevEnvironment devEnvironment = getDevEnvironment(cfg);
                    List<DevInstance> devInstances = devEnvironment.instancesOfApp(appCoordinates);
                    // Despite the variable's name, it receives the first instance's URL, or an
                    // empty string when none is running; without VirtualBox it stays null.
                    instanceId = devInstances.isEmpty() ? "" : devInstances.get(0).url();
                    // A database port is shown only when the forward is already running. start is
                    // then called on the forward returned by a second lookup before its port is
                    // read.
                    if (DbType.NONE != dbType && devEnvironment.dbPortForward(devHdd(), appCoordinates, dbType).isRunning()) {
                        DbPortForward dbPortForward = devEnvironment.dbPortForward(devHdd(), appCoordinates, dbType);
                        dbPortForward.start();
                        dbPort = dbPortForward.portFor(dbType);
                    }
                }
            } else {
                appCoordinates = resolveApp(cfg, true);
                if (appCoordinates != null) {
                    dbType = getDbType(appCoordinates, DbType.NONE);
                } else {
                    throw new FentatraException("You must specify the app get the info for => specify app, image or instance");
                }
            }

            // Dev info uses localhost and the fixed dev database credentials; a null port means no
            // running database forward was found.
            AppInfo i = new AppInfo(appCoordinates, instanceId, "available", "localhost", dbPort, "fentatra-dev-db", "fentatra-dev-db", "fentatra-dev-db");
            String output = new ResultFormatter().formatInfo(i, EnvName.DEV, getAppType(appCoordinates), dbType, getLogsType(appCoordinates, cfg));
            return output;
        } else {
            EnvName env = cfg.env.get();
            ImageCoordinates coordinates = resolveImage(cfg, false, true, false, true, false);
            AppCoordinates appCoordinates;
            if (coordinates == null) {
                appCoordinates = resolveApp(cfg, true);
                if (appCoordinates == null) {
                    throw new FentatraException("You must specify the app get the info for => specify app, image or instance");
                }
            } else {
                appCoordinates = coordinates.getAppCoordinates();
            }
            // Status is queried for the whole app across all versions. An empty reply gives a
            // placeholder holding only the coordinates; otherwise the first entry is used.
            Map<String, Object> vaultResult = api.queryStatus(env, appCoordinates, null);
            List<Map<String, Object>> infos = (List<Map<String, Object>>) vaultResult.get("apps");
            AppInfo i;
            if (infos.isEmpty()) {
                i = new AppInfo(appCoordinates, null, null, null, null, null, null, null);
            } else {
                Map<String, Object> info = infos.get(0);
                i = new AppInfo(info);
            }

            // The unknown-app check comes after the status query, so the server is contacted even
            // for an unknown app.
            AppSettings appSettings = api.apps.get(appCoordinates);
            if (appSettings == null) {
                throw new FentatraException("Unable to get the info for unknown app: " + appCoordinates);
            }
            String output = new ResultFormatter().formatInfo(i, env, appSettings.appType, appSettings.dbType, appSettings.logsType);
            return output;
        }
    }

    /**
     * Opens a browser on an app or instance, or, with the db flag, an interactive database client;
     * only the browser case needs a desktop. Dev uses local forwards and instances, while other
     * environments ask the server for URLs or database details.
     */
    @SuppressWarnings("unchecked")
    public void open(FentatraConfig cfg) {
        logConfig(cfg);

        final boolean db = cfg.db.get();
        if (!db && !Desktop.isDesktopSupported()) {
            throw new FentatraException("open is not supported on your system as you do not have a desktop => use open from a system where a default browser can be launched");
        }

        if (EnvName.DEV == cfg.env.get()) {
            if (db) {
                // Resolution raises an error when nothing is given, and the image is then looked
                // up locally for its database type, so it must be held locally.
                ImageCoordinates coordinates = resolveImage(cfg, true, false, true, true, false);
                DbType dbType = imageStore.findLocal(coordinates).getConfig().database.type;
                final AppCoordinates appCoordinates = coordinates.getAppCoordinates();
                if (dbType.equals(DbType.NONE)) {
                    throw new FentatraException("Unable to open database connection for " + appCoordinates
                            + " in the dev environment as it has no database => select a different app or recreate " + appCoordinates + " with a database");
                }

                // The dev database is reached through a started local forward on the dev HDD, with
                // the fixed credentials and no certificate verification.
                DbPortForward dbPortForward = getDevEnvironment(cfg).dbPortForward(devHdd(), appCoordinates, dbType);
                dbPortForward.start();
                openDbConnection(EnvName.DEV, appCoordinates, dbType, "localhost", dbPortForward.portFor(dbType),
                        "fentatra-dev-db", "fentatra-dev-db", "fentatra-dev-db", false);
            } else {
                // Every selected running dev instance gets its own browser launch.
                List<DevInstance> devInstances = listRunningInstances(cfg);
                for (DevInstance devInstance : devInstances) {
                    InstanceId instanceId = devInstance.instanceId();
                    String url = devInstance.url();
                    openBrowser(EnvName.DEV, instanceId.getId(), url);
                }
            }
        } else {
            // Without instance ids the target is an image or app; with ids, only the first id from
            // the set is used.
            Set<InstanceId> instanceIds = cfg.instances.get();
            EnvName env = cfg.env.get();
            if (instanceIds.isEmpty()) {
                ImageCoordinates coordinates = resolveImage(cfg, false, true, false, true, false);
                AppCoordinates appCoordinates;
                if (coordinates == null) {
                    appCoordinates = resolveApp(cfg, true);
                    if (appCoordinates == null) {
                        throw new FentatraException("You must specify the app to open => specify app, image or instance");
                    }
                } else {
                    appCoordinates = coordinates.getAppCoordinates();
                }

                if (db) {
                    DbType dbType = getDbType(appCoordinates, DbType.NONE);
                    if (dbType.equals(DbType.NONE)) {
                        throw new FentatraException("Unable to open database connection for " + appCoordinates
                                + " in the " + env + " environment as it has no database => select a different app or recreate " + appCoordinates + " with a database");
                    }
                    Map<String, Object> vaultResult = api.queryStatus(env, appCoordinates, null);

                    List<Map<String, Object>> infos = (List<Map<String, Object>>) vaultResult.get("apps");
                    // The first status entry matching the app decides. No state means no database
                    // is running yet, any state other than available is reported, and available
                    // opens a verified SSL connection. If no entry matches, the method returns
                    // without opening anything.
                    for (Map<String, Object> info : infos) {
                        AppInfo i = new AppInfo(info);
                        if (appCoordinates.equals(i.coordinates)) {
                            String state = i.state;
                            if (state == null) {
                                throw new FentatraException("Unable to open database connection for " + appCoordinates
                                        + " in the " + env + " environment as there is no database => run " + appCoordinates + " in " + env + " to start the database");
                            } else if (!"available".equals(state)) {
                                throw new FentatraException("Unable to open database connection for " + appCoordinates
                                        + " in the " + env + " environment as its state is " + state + " => wait for the database to become available");
                            }

                            openDbConnection(env, appCoordinates, dbType, i.dbHost, i.dbPort, i.dbName, i.dbUser, i.dbPassword, true);
                            return;
                        }
                    }
                } else {
                    String name = appCoordinates.toString();
                    Map<String, Object> params = new HashMap<>();
                    params.put("env", env);
                    ApiClient.putApp(params, appCoordinates);
                    // The server returns the URL to open for the app in that environment.
                    Map<String, Object> vaultResult = api.call("open", params);
                    String url = (String) vaultResult.get("url");
                    openBrowser(env, name, url);
                }
            } else {
                InstanceId instanceId = instanceIds.iterator().next();
                String instanceIdStr = instanceId.getId();
                Map<String, Object> params = new HashMap<>();
                params.put("env", env);
                params.put("instance", instanceId.getId());
                Map<String, Object> vaultResult = api.call("open", params);
                String url = (String) vaultResult.get("url");
                openBrowser(env, instanceIdStr, url);
            }
        }
    }

    /**
     * Maps browser failures to user-facing exceptions: missing browse support, a launch I/O error,
     * or a malformed URL, which is treated as an internal bug.
     */
    private static void openBrowser(EnvName env, String name, String url) {
        try {
            logger.info("Launching default browser to access " + name + " in the " + env + " environment at " + url + " ...");
            Desktop.getDesktop().browse(new URI(url));
        } catch (UnsupportedOperationException e) {
            throw new FentatraException("Your system does not support automatically opening a web browser. Open one manually at " + url + " to see your application in action");
        } catch (IOException e) {
            throw new FentatraException("Unable to launch default browser with url:" + url);
        } catch (URISyntaxException e) {
            throw new FentatraBugException("Invalid Instance url: " + url);
        }
    }

    /**
     * Launches the database's own command-line client interactively. The client must be on the
     * PATH, and the CA bundle is copied once into the work directory for verified connections. On
     * Windows with a code-page encoding, the command runs through cmd so the console code page can
     * be switched for the client and restored afterwards.
     */
    private void openDbConnection(EnvName env, AppCoordinates appCoordinates, DbType dbType, String dbHost, Port dbPort, String dbName, String dbUser, String dbPassword, boolean secure) {

        // The .exe suffix appears only in the message on Windows; the check itself receives the
        // bare executable name.
        if (!ShellUtils.executableExists(dbType.getExecutable())) {
            throw new FentatraException("Unable to open connection to the " + appCoordinates
                    + " database as \"" + dbType.getExecutable() + (ShellUtils.runningOnWindows() ? ".exe" : "")
                    + "\" doesn't exist on the PATH => ensure the latest " + dbType.getDescription() + " client is correctly installed");
        }

        File rootCertFile = new File(workDir, "rds-combined-ca-bundle.pem");
        // The CA bundle is copied from the classpath only when no readable copy exists yet.
        if (!rootCertFile.canRead()) {
            IOUtils.copy(IOUtils.copyToByteArray("rds-combined-ca-bundle.pem"), rootCertFile);
        }

        logger.info("Launching " + dbType.getExecutable() + " to access the " + appCoordinates + " " + dbType.getDescription() + " in the " + env + " environment ...");
        // Both encodings come from JVM properties and default to empty, which never starts with
        // cp, so the plain launch path is taken when they are absent.
        final String outEnc = System.getProperty("sun.jnu.encoding", "").toLowerCase();
        final String consoleEnc = System.getProperty("sun.stdout.encoding", "").toLowerCase();

        if (dbType == DbType.POSTGRESQL) {
            Map<String, String> env0 = new HashMap<>();
            // Credentials, host, port and database go into one connection URI. Secure connections
            // add full certificate verification and point the client at the CA bundle through an
            // environment variable.
            String targetDbURL = "postgresql://" + dbUser + ":" + dbPassword + "@" + dbHost + ":" + dbPort + "/" + dbName;
            if (secure) {
                targetDbURL += "?sslmode=verify-full";
                env0.put("PGSSLROOTCERT", rootCertFile.getAbsolutePath());
            }
            // The plain launch is used off Windows, or when the encoding is not a code-page name.
            if (!ShellUtils.runningOnWindows() || !outEnc.startsWith("cp")) {
                ShellUtils.execInteractiveCommand(env0, dbType.getExecutable(), targetDbURL);
            } else {
                // With outEnc cp1252 and consoleEnc cp850, for example, the command becomes chcp
                // 1252>nul & <client> ""<uri>"" & chcp 850>nul, wrapped in one more pair of quotes
                // and passed to cmd /c.
                String command = "chcp " + outEnc.substring(2) + ">nul & " + dbType.getExecutable() + " \"\"" + targetDbURL + "\"\"";
                if (consoleEnc.startsWith("cp")) {
                    command += " & chcp " + consoleEnc.substring(2) + ">nul";
                }
                ShellUtils.execInteractiveCommand(env0, "cmd", "/c", "\"" + command + "\"");
            }
        } else if (dbType == DbType.MYSQL) {
            // MySQL takes the connection details as options. Secure mode adds the CA bundle and
            // server-certificate verification, and the database name is always appended last.
            List<String> command = new ArrayList<>();
            command.addAll(Arrays.asList(dbType.getExecutable(),
                    "--host=" + dbHost,
                    "--port=" + dbPort.getNumber(),
                    "--user=" + dbUser,
                    "--password=" + dbPassword));
            if (secure) {
                command.add("--ssl-ca=" + rootCertFile.getAbsolutePath());
                command.add("--ssl-verify-server-cert");
            }
            if (!ShellUtils.runningOnWindows() || !outEnc.startsWith("cp")) {
                command.add(dbName);
                ShellUtils.execInteractiveCommand(command.toArray(new String[command.size()]));
            } else {
                // Match the mysql client character set to the Windows console code page
                String mysqlArgsCharset = "utf8mb4"; // Used when the code page has no MySQL equivalent
                // Maps the code page to the MySQL character set of the same name where one exists.
                // cp1252 maps to latin1 and cp65001 to utf8mb4, and any unlisted code page keeps
                // utf8mb4.
                if (ShellUtils.runningOnWindows()) {
                    if ("cp850".equals(outEnc)) {
                        mysqlArgsCharset = "cp850";
                    } else if ("cp852".equals(outEnc)) {
                        mysqlArgsCharset = "cp852";
                    } else if ("cp866".equals(outEnc)) {
                        mysqlArgsCharset = "cp866";
                    } else if ("cp932".equals(outEnc)) {
                        mysqlArgsCharset = "cp932";
                    } else if ("cp1250".equals(outEnc)) {
                        mysqlArgsCharset = "cp1250";
                    } else if ("cp1251".equals(outEnc)) {
                        mysqlArgsCharset = "cp1251";
                    } else if ("cp1252".equals(outEnc)) {
                        mysqlArgsCharset = "latin1";
                    } else if ("cp1256".equals(outEnc)) {
                        mysqlArgsCharset = "cp1256";
                    } else if ("cp1257".equals(outEnc)) {
                        mysqlArgsCharset = "cp1257";
                    } else if ("cp65001".equals(outEnc)) {
                        mysqlArgsCharset = "utf8mb4";
                    }
                }
                command.add("--default-character-set=" + mysqlArgsCharset);
                command.add(dbName);
                // Same cmd wrapping as for PostgreSQL, with the option list joined by spaces.
                String commandString = "chcp " + outEnc.substring(2) + ">nul & " + StringUtils.collectionToDelimitedString(command, " ");
                if (consoleEnc.startsWith("cp")) {
                    commandString += " & chcp " + consoleEnc.substring(2) + ">nul";
                }
                ShellUtils.execInteractiveCommand("cmd", "/c", "\"" + commandString + "\"");
            }
        }
    }

    /**
     * Shows boot logs and streams CloudWatch logs. Dev uses the first selected running instance.
     * Other environments work per image or app, or per instance when ids are given, in which case
     * only the first id is used.
     */
    public void logs(FentatraConfig cfg) {
        logConfig(cfg);

        final boolean boot = cfg.logs.boot.get();
        final boolean tail = cfg.logs.tail.get();
        final LogsLayout logsLayout = cfg.logs.layout.get();

        if (EnvName.DEV == cfg.env.get()) {
            List<DevInstance> devInstances = listRunningInstances(cfg);
            if (devInstances.isEmpty()) {
                logger.info("No logs to show as there are no running instances in the dev environment");
                return;
            }
            DevInstance devInstance = devInstances.get(0);
            AppCoordinates appCoordinates = devInstance.image().getCoordinates().getAppCoordinates();
            final boolean cloudLogsEnabled = LogsType.CLOUDWATCH_LOGS == getLogsType(appCoordinates, cfg);

            // Boot logs are tailed only when CloudWatch logs will not follow; otherwise the boot
            // stream ends and the CloudWatch stream does the tailing.
            if (boot) {
                streamLogs(devInstance.logs(), devInstance.instanceId() + " in dev", !cloudLogsEnabled && tail);
            }

            if (cloudLogsEnabled) {
                // A port is allocated from the shared shell context before CloudWatchLogs, which
                // receives that same context, starts streaming.
                devSession.allocatePort();
                LogsFilters logsFilters = cfg.logs.filter;
                logsFilters.addAppFilter(appCoordinates);
                logsFilters.addInstanceFilter(devInstance.instanceId());
                streamLogs(new CloudWatchLogs(api.account, devSession, EnvName.DEV, logsFilters, logsLayout), devInstance.instanceId() + " in dev", tail);
            }
            // The shell context is released after streaming when no dev instance is left.
            if (cloudLogsEnabled && getDevEnvironment(cfg).allInstances().isEmpty()) {
                devSession.release();
            }
        } else if (cfg.instances.get().isEmpty()) {
            EnvName env = cfg.env.get();
            // The flags give local resolution in dev and remote otherwise; this branch never runs
            // in dev, so resolution here is remote.
            ImageCoordinates imageCoordinates = resolveImage(cfg, EnvName.DEV == cfg.env.get(), EnvName.DEV != cfg.env.get(), false, true, false);
            AppCoordinates appCoordinates;
            if (imageCoordinates == null) {
                appCoordinates = resolveApp(cfg, true);
            } else {
                appCoordinates = imageCoordinates.getAppCoordinates();
            }
            // With no app resolved, the CloudWatch stream is still opened and addAppFilter
            // receives null; with an app, its logs type decides.
            final boolean cloudLogsEnabled = appCoordinates == null || LogsType.CLOUDWATCH_LOGS == getLogsType(appCoordinates, cfg);

            // Boot logs need an app; they are fetched once, starting from rank 0, and printed.
            if (boot && appCoordinates != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("env", env);
                ApiClient.putApp(params, appCoordinates);
                Map<String, Object> vaultResult = api.call("logs", params);
                printLogMessages(vaultResult, 0);
            }

            if (cloudLogsEnabled) {
                LogsFilters logsFilters = cfg.logs.filter;
                logsFilters.addAppFilter(appCoordinates);
                if (imageCoordinates != null) {
                    logsFilters.getFilters().put(LogsFieldName.IMAGE, imageCoordinates);
                }
                streamLogs(new VaultLogs(api, env, logsFilters, logsLayout, proxy, insecure), appCoordinates + " in " + env, tail);
            }
        } else {
            Set<InstanceId> instanceIds = cfg.instances.get();
            InstanceId instanceId = instanceIds.iterator().next();
            EnvName env = cfg.env.get();

            if (boot) {
                Map<String, Object> params = new HashMap<>();
                params.put("env", env);
                params.put("instance", instanceId.getId());
                Map<String, Object> vaultResult = api.call("logs", params);
                printLogMessages(vaultResult, 0);
            }

            // For a single instance, the config's logs type decides rather than the app's stored
            // setting.
            if (LogsType.CLOUDWATCH_LOGS == cfg.logs.type.get()) {
                streamInstanceLogs(cfg, tail, env, logsLayout, instanceId);
            }
        }
    }

    /**
     * Adds the instance to the filter object held by cfg, not to a copy, and streams the logs
     * through the server, labelled with the instance and environment.
     */
    private void streamInstanceLogs(FentatraConfig cfg, boolean tail, EnvName env, LogsLayout logsLayout, InstanceId instanceId) {
        LogsFilters logsFilters = cfg.logs.filter;
        logsFilters.addInstanceFilter(instanceId);
        streamLogs(new VaultLogs(api, env, logsFilters, logsLayout, proxy, insecure), instanceId + " in " + env, tail);
    }

    /**
     * Forwards each line to the logs logger at its level and blocks until the stream stops. A
     * reading error stops the stream and is recorded, and after waitForStop returns the first
     * recorded error is thrown on the calling thread.
     */
    private void streamLogs(Logs logs, String label, boolean tail) {
        // Filled from the listener callback, which cannot throw into this method directly; it is
        // final so the anonymous class can use it.
        final List<FentatraException> errors = new ArrayList<>();
        logs.start(tail, new LogsListener() {
            @Override
            public void onTraceLine(String line) {
                logsLogger.trace(line);
            }

            @Override
            public void onDebugLine(String line) {
                logsLogger.debug(line);
            }

            @Override
            public void onInfoLine(String line) {
                logsLogger.info(line);
            }

            @Override
            public void onWarnLine(String line) {
                logsLogger.warn(line);
            }

            @Override
            public void onErrorLine(String line) {
                logsLogger.error(line);
            }

            @Override
            public void onException(Exception e) {
                logs.stop();
                errors.add(new FentatraException("Unable to read from Logs for " + label + ": " + e.getMessage(), e));
            }
        });

        logs.waitForStop();

        if (!errors.isEmpty()) {
            throw errors.get(0);
        }
    }

    /**
     * Picks dev instances by precedence: explicit ids, then an image, then an app, and otherwise
     * all instances. An image or app with no running instance is an error; no emptiness check is
     * made for ids or for all instances.
     */
    private List<DevInstance> listRunningInstances(FentatraConfig cfg) {
        DevEnvironment devEnvironment = getDevEnvironment(cfg);
        Set<InstanceId> instanceIds = cfg.instances.get();
        if (!instanceIds.isEmpty()) {
            return devEnvironment.instancesById(instanceIds);
        } else {
            ImageCoordinates imageCoordinates = resolveImage(cfg, true, false, false, true, false);
            if (imageCoordinates != null) {
                List<DevInstance> instances = devEnvironment.instancesOfImage(imageCoordinates);
                if (instances.isEmpty()) {
                    throw new FentatraException("No running Instances found for " + imageCoordinates + " in the dev environment\n"
                            + "=> ensure env is set to the correct environment\n"
                            + "=> ensure " + imageCoordinates + " is the version currently deployed");
                }
                return instances;
            }
            AppCoordinates appCoordinates = resolveApp(cfg, true);
            if (appCoordinates != null) {
                List<DevInstance> instances = devEnvironment.instancesOfApp(appCoordinates);
                if (instances.isEmpty()) {
                    throw new FentatraException("No running Instances found for " + appCoordinates + " in the dev environment\n"
                            + "=> ensure env is set to the correct environment");
                }
                return instances;
            } else {
                return devEnvironment.allInstances();
            }
        }
    }

    public void ps(FentatraConfig cfg) {
        String output = psAsString(cfg);
        logger.info(output);
    }

    /**
     * Lists instances. Without ids, an image narrows the list to one version, an app to all its
     * versions, and neither to everything; dev filters the local environment's instances while
     * other environments ask the server. With ids, dev looks up all of them while other
     * environments query only the first.
     */
    @SuppressWarnings("unchecked")
    public String psAsString(FentatraConfig cfg) {
        logConfig(cfg);

        Set<InstanceId> instanceIds = cfg.instances.get();
        EnvName env = cfg.env.get();

        Map<String, Object> vaultResult;

        if (instanceIds.isEmpty()) {

            AppCoordinates appCoordinates;
            Version version;

            ImageCoordinates coordinates = resolveImage(cfg, EnvName.DEV == cfg.env.get(), EnvName.DEV != cfg.env.get(), false, false, false);
            if (coordinates == null) {
                appCoordinates = resolveApp(cfg, false);
                version = null;
            } else {
                appCoordinates = coordinates.getAppCoordinates();
                version = coordinates.getVersion();
            }

            if (EnvName.DEV == cfg.env.get()) {
                ResultFormatter formatter = new ResultFormatter();
                DevEnvironment devEnvironment = getDevEnvironment(cfg);
                String description = ResultFormatter.describe(appCoordinates, version);
                List<DevInstance> allInstances = devEnvironment.allInstances();
                List<DevInstance> selectedInstances = new ArrayList<>();
                if (appCoordinates == null) {
                    selectedInstances.addAll(allInstances);
                } else {
                    for (DevInstance devInstance : allInstances) {
                        ImageCoordinates instanceImage = devInstance.image().getCoordinates();
                        // An instance matches when its image belongs to the app and, if a version
                        // was given, has exactly that version.
                        if (instanceImage.getAppCoordinates().equals(appCoordinates)
                                && (version == null || instanceImage.getVersion().equals(version))) {
                            selectedInstances.add(devInstance);
                        }
                    }
                }
                return formatter.formatDevInstances(devEnvironment, description, selectedInstances);
            } else {
                vaultResult = api.queryStatus(env, appCoordinates, version);
            }
            List<Map<String, Object>> instances = (List<Map<String, Object>>) vaultResult.get("instances");
            ResultFormatter formatter = new ResultFormatter();
            return formatter.formatInstances(env, instances, ResultFormatter.describe(appCoordinates, version));
        } else {
            if (EnvName.DEV == cfg.env.get()) {
                ResultFormatter formatter = new ResultFormatter();
                DevEnvironment devEnvironment = getDevEnvironment(cfg);
                return formatter.formatDevInstances(devEnvironment,
                        StringUtils.collectionToDelimitedString(instanceIds, ","),
                        devEnvironment.instancesById(instanceIds));
            } else {
                InstanceId instanceId = instanceIds.iterator().next();
                Map<String, Object> params = new HashMap<>();
                params.put("env", env);
                params.put("instance", instanceId.getId());
                vaultResult = api.call("ps", params);
                List<Map<String, Object>> instances = (List<Map<String, Object>>) vaultResult.get("instances");

                ResultFormatter formatter = new ResultFormatter();
                return formatter.formatInstances(env, instances, instanceId.getId());
            }
        }
    }

    /**
     * Stops instances. Without ids an image or app is required: dev kills the matching local
     * instances and closes the app's database forward, while elsewhere a kill task is sent for the
     * app, optionally limited to one version. With ids, dev kills every listed instance and remote
     * kills only the first.
     */
    public void kill(FentatraConfig cfg) {
        logConfig(cfg);

        Set<InstanceId> instanceIds = cfg.instances.get();

        if (instanceIds.isEmpty()) {

            AppCoordinates appCoordinates;
            Version version;

            ImageCoordinates imageCoordinates = resolveImage(cfg, EnvName.DEV == cfg.env.get(), EnvName.DEV != cfg.env.get(), false, false, false);
            if (imageCoordinates == null) {
                appCoordinates = resolveApp(cfg, true);
                version = null;
            } else {
                appCoordinates = imageCoordinates.getAppCoordinates();
                version = imageCoordinates.getVersion();
            }
            if (appCoordinates == null) {
                throw new FentatraException("You must specify either the Image or the list of ids of the Instances to kill");
            }

            if (EnvName.DEV == cfg.env.get()) {
                DevEnvironment devEnvironment = getDevEnvironment(cfg);
                if (devEnvironment != null) {
                    List<DevInstance> devInstances;
                    if (version == null) {
                        devInstances = devEnvironment.instancesOfApp(appCoordinates);
                    } else {
                        ImageCoordinates coordinates = new ImageCoordinates(appCoordinates, version);
                        devInstances = devEnvironment.instancesOfImage(coordinates);
                    }

                    // The app's stored database type wins. For an unknown app, the first matched
                    // instance's image type is used, or NONE when nothing matched.
                    DbType dbType = getDbType(appCoordinates, devInstances.isEmpty() ? DbType.NONE : devInstances.get(0).image().getDbType());

                    AppRunConfig runConfig = new AppRunConfig(cfg);
                    devEnvironment.kill(devInstances);

                    // For an app with a database, the forward is closed once the instances are
                    // killed.
                    if (!DbType.NONE.equals(dbType)) {
                        DbPortForward dbPortForward = devEnvironment.dbPortForward(devHdd(), appCoordinates, dbType);
                        dbPortForward.close();
                    }
                    LogsType logsType = getLogsType(appCoordinates, cfg);
                    if (LogsType.CLOUDWATCH_LOGS == logsType && devEnvironment.allInstances().isEmpty()) {
                        devSession.release();
                    }
                }
            } else {
                if (!appExists(appCoordinates)) {
                    throw new FentatraException("Unable to kill unknown App: " + appCoordinates);
                }

                Map<String, Object> params = new HashMap<>();
                params.put("env", cfg.env.get());
                ApiClient.putApp(params, appCoordinates);
                if (version != null) {
                    params.put("version", version.getVersion());
                }
                Map<String, Object> vaultResult = api.call("kill", params);
                boolean completedSuccessfully = (Boolean) waitForTask((String) vaultResult.get("task-id")).getLeft();
                if (!completedSuccessfully) {
                    throw new FentatraException("Killing " + appCoordinates + " failed!");
                }
            }
        } else {
            if (EnvName.DEV == cfg.env.get()) {
                DevEnvironment devEnvironment = getDevEnvironment(cfg);
                if (devEnvironment != null) {
                    List<DevInstance> devInstances = devEnvironment.instancesById(instanceIds);
                    // Apps are collected before the kill so each affected app can be checked
                    // afterwards.
                    Set<AppCoordinates> appCoordinates = new HashSet<>();
                    for (DevInstance devInstance : devInstances) {
                        appCoordinates.add(devInstance.image().getCoordinates().getAppCoordinates());
                    }

                    AppRunConfig runConfig = new AppRunConfig(cfg);
                    devEnvironment.kill(devInstances);

                    // An app's forward is closed only when none of its instances remain.
                    for (AppCoordinates coordinates : appCoordinates) {
                        if (devEnvironment.instancesOfApp(coordinates).isEmpty()) {
                            DbType dbType = getDbType(coordinates, DbType.NONE);
                            if (!DbType.NONE.equals(dbType)) {
                                DbPortForward dbPortForward = devEnvironment.dbPortForward(devHdd(), coordinates, dbType);
                                dbPortForward.close();
                            }
                        }
                    }
                    // Here the shell context is released whenever the environment is empty,
                    // whatever the logs type.
                    if (devEnvironment.allInstances().isEmpty()) {
                        devSession.release();
                    }
                }
            } else {
                InstanceId instanceId = instanceIds.iterator().next();
                EnvName env = cfg.env.get();
                Map<String, Object> params = new HashMap<>();
                params.put("env", env);
                params.put("instance", instanceId.getId());
                Map<String, Object> vaultResult = api.call("kill", params);
                boolean completedSuccessfully = (Boolean) waitForTask((String) vaultResult.get("task-id")).getLeft();
                if (!completedSuccessfully) {
                    throw new FentatraException("Killing " + instanceId + " failed!");
                }
            }
        }
    }

    /**
     * Creates the app from the config's settings; ensureApp skips creation when the app already
     * exists with identical settings.
     */
    public void create(FentatraConfig cfg) {
        logConfig(cfg);

        AppCoordinates appCoordinates = resolveApp(cfg, true);
        if (appCoordinates == null) {
            throw new FentatraException("You must specify the app to create");
        }
        createAppFromConfig(appCoordinates, cfg);
    }

    /**
     * A missing app is not an error; after a successful destroy task the cached app list is
     * refreshed.
     */
    public void destroy(FentatraConfig cfg) {
        logConfig(cfg);

        AppCoordinates appCoordinates = resolveApp(cfg, true);
        if (appCoordinates == null) {
            throw new FentatraException("You must specify the app to destroy");
        }

        if (!appExists(appCoordinates)) {
            logger.info("No need to destroy " + appCoordinates + " as it doesn't exist in the Fentatra Vault");
            return;
        }

        Map<String, Object> params = new HashMap<>();
        ApiClient.putApp(params, appCoordinates);
        Map<String, Object> vaultResult = api.call("destroy", params);
        boolean completedSuccessfully = (Boolean) waitForTask((String) vaultResult.get("task-id")).getLeft();
        if (!completedSuccessfully) {
            throw new FentatraException("Unable to destroy app " + appCoordinates);
        }
        api.refreshApps();
    }

    /**
     * Sends the config's AWS settings (security group, instance profile, subnets, elastic IP, load
     * balancer, domain and tags) for a known app outside dev, then waits for the task.
     */
    public void cfg(FentatraConfig cfg) {
        logConfig(cfg);

        AppCoordinates appCoordinates = resolveApp(cfg, true);
        if (appCoordinates == null) {
            throw new FentatraException("You must specify the app to configure");
        }
        if (EnvName.DEV == cfg.env.get()) {
            throw new FentatraException("Configuration is currently only supported on the test and prod environments");
        }

        if (!appExists(appCoordinates)) {
            throw new FentatraException("Unable to configure unknown app: " + appCoordinates);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("env", cfg.env.get());
        ApiClient.putApp(params, appCoordinates);
        ApiClient.putAwsSettings(params,
                cfg.securitygroup.getConfigured(), cfg.instanceprofile.getConfigured(), cfg.subnets.getConfigured(), cfg.elasticip.getConfigured(),
                cfg.elb.getConfigured(), cfg.domain.getConfigured(), cfg.tags);
        Map<String, Object> vaultResult = api.call("cfg", params);
        boolean completedSuccessfully = (Boolean) waitForTask((String) vaultResult.get("task-id")).getLeft();
        if (!completedSuccessfully) {
            throw new FentatraException("Configuring " + appCoordinates + " failed!");
        }
    }

    /**
     * Reads the app, TLS, database and logs types from the config.
     */
    private void createAppFromConfig(AppCoordinates appCoordinates, FentatraConfig cfg) {
        AppType appType = cfg.appType.get();
        TlsType tlsType = cfg.tlsType.get();
        DbType dbType = cfg.dbType.get();
        LogsType logsType = cfg.logs.type.get();
        ensureApp(appCoordinates, appType, tlsType, dbType, logsType);
    }

    /**
     * Creates the app unless it already exists. An existing app with all four types equal is
     * skipped, and one with any difference fails. ACM TLS needs a load-balanced app, and creation
     * needs a connection. Any failure inside the create step is rewrapped, its own task failure
     * included, e.g. Unable to create app X: Creating X failed!
     */
    private void ensureApp(AppCoordinates appCoordinates, AppType appType, TlsType tlsType, DbType dbType, LogsType logsType) {

        boolean exists = appExists(appCoordinates);
        if (exists) {
            final AppSettings currentSettings = api.apps.get(appCoordinates);
            // The types are compared by calling equals on the requested values, so each requested
            // type must be non-null here.
            if (appType.equals(currentSettings.appType) &&
                    tlsType.equals(currentSettings.tlsType) &&
                    dbType.equals(currentSettings.dbType) &&
                    logsType.equals(currentSettings.logsType)) {
                logger.info("Skipping creation of " + appCoordinates + " as it already exists");
                return;
            } else {
                throw new FentatraException("Unable to create " + appCoordinates
                        + " as it already exists with different settings"
                        + " (type: " + currentSettings.appType.getName()
                        + ", tls: " + currentSettings.tlsType.getName()
                        + ", db: " + currentSettings.dbType.getName() + ", logs: " + currentSettings.logsType.getName() + ")"
                        + " => destroy and recreate it to change its settings");
            }
        }
        if (appType != AppType.LOAD_BALANCED && tlsType == TlsType.ACM) {
            throw new FentatraException("Automatic TLS (SSL) certificate management using AWS Certificate Manager is only available for load-balanced apps"
                    + " => create your app as load-balanced or create it without automatic TLS (SSL) certificate management");
        }
        if (!api.online) {
            throw new FentatraException("Unable to create app " + appCoordinates + " as you are currently offline. Ensure you are online and try again.");
        }
        try {
            Map<String, Object> params = new HashMap<>();
            ApiClient.putApp(params, appCoordinates);
            params.put("type", appType.getName());
            params.put("tlstype", tlsType.getName());
            params.put("dbtype", dbType.getName());
            params.put("logstype", logsType.getName());
            Map<String, Object> vaultResult = api.call("create", params);
            boolean completedSuccessfully = (Boolean) waitForTask((String) vaultResult.get("task-id")).getLeft();
            if (!completedSuccessfully) {
                throw new FentatraException("Creating " + appCoordinates + " failed!");
            }
            api.refreshApps();
        } catch (Exception e) {
            throw new FentatraException("Unable to create app " + appCoordinates + ": " + e.getMessage(), e);
        }
    }

    /**
     * Checks only the cached app map, which matches the server after each refreshApps.
     */
    private boolean appExists(AppCoordinates appCoordinates) {
        return api.apps.containsKey(appCoordinates);
    }

    /**
     * Pushes an explicit image or, when only an app is given, the last image in the app's local
     * sorted set. An unknown app is created from the config first.
     */
    public void push(FentatraConfig cfg) {
        logConfig(cfg);

        ImageCoordinates coordinates = cfg.image.get();
        if (coordinates == null) {
            AppCoordinates appCoordinates = cfg.app.get();
            if (appCoordinates == null) {
                // The error lists the local images not yet in the vault.
                throw new FentatraException("You must specify the image to push. Possible choices: " + listPushableImages());
            }
            SortedSet<GeneratorImage> localImagesMatching = imageStore.listLocal(appCoordinates, null);
            if (localImagesMatching.isEmpty()) {
                throw new FentatraException("No local images of " + appCoordinates + " to push => fuse an image and try again");
            }
            coordinates = localImagesMatching.last().getCoordinates();
        }
        if (!api.apps.containsKey(coordinates.getAppCoordinates())) {
            createAppFromConfig(coordinates.getAppCoordinates(), cfg);
        }
        pushImage(coordinates, true);
    }

    /**
     * Collects local images that are not in the vault. The hash set gives no fixed order, and with
     * no such images the joined string is empty.
     */
    private String listPushableImages() {
        Set<ImageCoordinates> imageCoordinates = new HashSet<>();
        for (GeneratorImage generatorImage : imageStore.listAllLocal()) {
            ImageCoordinates coordinates = generatorImage.getCoordinates();
            if (!imageStore.existsInVault(coordinates)) {
                imageCoordinates.add(coordinates);
            }
        }
        return StringUtils.collectionToDelimitedString(imageCoordinates, ", ");
    }

    /**
     * Finds or builds the image, pushes it, and runs a convert task in the configured environment,
     * or prod when none is set. It returns the aws map found under result in the task's result.
     */
    @SuppressWarnings("unchecked")
    public ConvertResult convert(FentatraConfig cfg) {
        logConfig(cfg);

        ImageCoordinates coordinates = getFusedImage(cfg);
        prepareAndPush(cfg, coordinates);

        EnvName env = cfg.env.isSet() ? cfg.env.get() : EnvName.PROD;

        Map<String, Object> params = new HashMap<>();
        params.put("env", env);
        api.putImage(params, coordinates);
        Map<String, Object> vaultResult = api.call("convert", params);
        Pair<Boolean, Map<String, Object>> response = waitForTask((String) vaultResult.get("task-id"));
        boolean completedSuccessfully = response.getLeft();
        if (!completedSuccessfully) {
            throw new FentatraException("Converting " + coordinates + " failed!");
        }
        // The aws map sits two levels down: the task result's own result entry, then its aws key.
        Map<String, Object> result = (Map<String, Object>) response.getRight().get("result");
        Map<String, Object> terraformResult = (Map<String, Object>) result.get("aws");
        return new ConvertResult(new ImageResult(coordinates.toString()), new AwsResult(terraformResult));
    }

    /**
     * When the app is new, the database type of the locally held image is written into cfg so the
     * app is created to match; the image must therefore be held locally. The push is implicit, so
     * an image already in the vault is skipped silently.
     */
    private void prepareAndPush(FentatraConfig cfg, ImageCoordinates coordinates) {
        if (!api.apps.containsKey(coordinates.getAppCoordinates())) {
            GeneratorImage content = imageStore.findLocal(coordinates);
            cfg.dbType.set(new DbType[]{content.getDbType()});

            createAppFromConfig(coordinates.getAppCoordinates(), cfg);
        }
        pushImage(coordinates, false);
    }

    /**
     * Skips images already in the vault, announcing this only for explicit requests, and rejects
     * images not held locally with a list of pushable ones. Live-reloading images are refused; the
     * rest are pushed and the cached app list is refreshed.
     */
    private void pushImage(ImageCoordinates coordinates, boolean explicitRequest) {
        if (imageStore.existsInVault(coordinates)) {
            if (explicitRequest) {
                logger.info(coordinates + " already exists in the Fentatra Vault. No need to push.");
            }
            return;
        } else if (!imageStore.existsLocally(coordinates)) {
            String suggestions = listPushableImages();
            throw new FentatraException("Unable to push unknown image (" + coordinates + ") => " +
                    (StringUtils.hasLength(suggestions) ? "Possible choices: " + suggestions : "Fuse the image first and try again"));
        }

        if (coordinates == null) {
            throw new FentatraException("You must specify the Image to push");
        }
        GeneratorImage image = imageStore.findLocal(coordinates);
        if (image == null) {
            throw new FentatraException("Unknown Image: " + coordinates + " => fuse to create");
        }

        if (image.isLiveReloading()) {
            throw new FentatraException(coordinates + " has been fused with live reloading and may not be pushed");
        }

        imageStore.push(image);
        api.refreshApps();
    }

    /**
     * Returns the configured image when the store knows it. Otherwise it builds the payload and
     * looks for the same fingerprint in the local store, then in the vault, and only then fuses a
     * new image, which is not pushed here.
     */
    private ImageCoordinates getFusedImage(FentatraConfig cfg) {
        ImageCoordinates coordinates = resolveImage(cfg, false, false, false, false, false);
        if (coordinates == null || !imageStore.isKnown(coordinates)) {
            ImagePayload imagePayload = createPayload(cfg);
            int fingerprint = computeFingerprint(imagePayload);
            GeneratorImage generatorImage = imageStore.findLocalByFingerprint(fingerprint);
            if (generatorImage == null) {
                coordinates = imageStore.findInVaultByFingerprint(fingerprint);
                if (coordinates == null) {
                    coordinates = buildImage(imagePayload, cfg).getCoordinates();
                }
            } else {
                coordinates = generatorImage.getCoordinates();
            }
        }
        return coordinates;
    }

    public void pull(FentatraConfig cfg) {
        logConfig(cfg);

        // Fingerprint lookup is allowed here. When no image is resolved, the app's name is
        // resolved remote-only, with errors turned on.
        ImageCoordinates coordinates = resolveImage(cfg, false, false, false, true, true);
        if (coordinates == null) {
            AppCoordinates appCoordinates = resolveApp(cfg, true);
            if (appCoordinates == null) {
                throw new FentatraException("You must specify the image to pull");
            }
            coordinates = imageStore.resolve(appCoordinates.toString(), false, false, true, true);
        }

        imageStore.pull(coordinates);
    }

    /**
     * Reports a failure to the server with the stack trace and the config, or an empty map for a
     * null config. Offline sessions return without sending, and the args parameter is always an
     * empty array.
     */
    public void reportClientError(boolean bug, FentatraConfig cfg, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String stacktrace = sw.toString();

        Map<String, String> config = cfg == null ? new HashMap<String, String>() : cfg.toMap();
        if (!api.online) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("bug", bug);
        params.put("args", new String[0]);
        params.put("config", config);
        params.put("stacktrace", stacktrace);
        api.call("error", params);
    }

    /**
     * Prints VirtualBox, JVM, host address and OS details. Each VirtualBox state gets its own
     * hint, and any state not listed falls to the install hint.
     */
    public static void printClientInfo() {
        final String virtualboxDisplay;
        VirtualBoxInfo vboxInfo = VirtualBoxDetector.detect();
        switch (vboxInfo.state) {
        case OK:
            virtualboxDisplay = vboxInfo.version;
            break;
        case OUTDATED:
            virtualboxDisplay = vboxInfo.version + " (" + vboxInfo.state + ") -> Update to the latest version from https://www.virtualbox.org";
            break;
        case ERROR:
            virtualboxDisplay = vboxInfo.state + " -> Execute " + VirtualBoxDetector.getVBoxManage() + " -v for details";
            break;
        default:
            virtualboxDisplay = vboxInfo.state + " -> Install the latest version from https://www.virtualbox.org";
        }
        logger.info("");
        logger.info("VirtualBox : " + virtualboxDisplay
                + "\nJVM        : " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"
                + "\nHost IP    : " + ServerUtils.getHostIpAddress() + " (" + ServerUtils.getMacAddressAsString() + ")"
                + "\nOS         : " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
    }

    /**
     * Both validators check names against the connected account.
     */
    public boolean validImageCoordinates(String input) {
        return ImageCoordinates.validate(input, api.account);
    }

    public boolean validAppCoordinates(String input) {
        return AppCoordinates.validate(input, api.account);
    }

    /**
     * Left is the available upgrade version and right the version for the command-line client;
     * either may be null.
     */
    public Pair<String, String> getCommandLineUpgradeInfo() {
        return Pair.of(api.upgradeVersion, api.commandLineUpgradeVersion);
    }

    /**
     * App precedence: the app setting, then the image's app, then, only when the flag is set, the
     * app of a payload built from the config. Any failure building the payload gives null, and so
     * does an unset flag.
     */
    private AppCoordinates resolveApp(FentatraConfig cfg, boolean errorIfNotDefinedByCfg) {
        AppCoordinates appCoordinates;

        if (cfg.app.isSet()) {
            appCoordinates = cfg.app.get();
        } else if (cfg.image.isSet()) {
            appCoordinates = cfg.image.get().getAppCoordinates();
        } else if (errorIfNotDefinedByCfg) {
            ImagePayload payload;
            try {
                payload = createPayload(cfg);
            } catch (Exception e) {
                payload = null;
            }
            if (payload == null) {
                appCoordinates = null;
            } else {
                appCoordinates = payload.coordinates.getAppCoordinates();
            }
        } else {
            appCoordinates = null;
        }

        return appCoordinates;
    }

    /**
     * Image precedence: the image setting, then the app setting, then a payload when allowed. The
     * flags limit where the store may look, decide whether finding nothing is an error, and enable
     * fingerprint lookups.
     */
    private ImageCoordinates resolveImage(FentatraConfig cfg, boolean allowLocal, boolean allowRemote, boolean errorIfUndefined, boolean allowPayload, boolean allowFingerPrintLookup) {
        ImageCoordinates coordinates;

        if (cfg.image.isSet()) {
            coordinates = imageStore.resolve(cfg.image.get().getCoordinates(), allowLocal, allowRemote, errorIfUndefined, allowFingerPrintLookup);
        } else if (cfg.app.isSet()) {
            // For an app, fingerprint lookup is enabled only when no payload location is set.
            coordinates = imageStore.resolve(cfg.app.get().getCoordinates(), allowLocal, allowRemote, errorIfUndefined, !cfg.payload.location.isSet());
        } else if (allowPayload) {
            ImagePayload payload;
            try {
                payload = createPayload(cfg);
            } catch (Exception e) {
                if (errorIfUndefined) {
                    throw new FentatraException("No image or app specified => ensure image or app is set", e);
                } else {
                    return null;
                }
            }

            // A payload with a version is resolved by name; without one, its fingerprint is tried.
            if (payload.coordinates.getVersion() != null) {
                coordinates = imageStore.resolve(payload.coordinates.toString(), allowLocal, allowRemote, errorIfUndefined, allowFingerPrintLookup);
            } else {
                int fingerprint = computeFingerprint(payload);

                GeneratorImage generatorImage;
                ImageCoordinates imageCoordinates;
                // The local fingerprint lookup runs only when remote is disallowed, and the vault
                // lookup only when local is disallowed. For example, with allowLocal true and
                // allowRemote false the local store is searched; on a miss the vault lookup is
                // skipped and the payload's name is resolved instead.
                if (allowRemote || (generatorImage = imageStore.findLocalByFingerprint(fingerprint)) == null) {
                    if (allowLocal || (imageCoordinates = imageStore.findInVaultByFingerprint(fingerprint)) == null) {
                        if (payload.coordinates != null) {
                            coordinates = imageStore.resolve(payload.coordinates.toString(), allowLocal, allowRemote, errorIfUndefined, allowFingerPrintLookup);
                        } else {
                            if (errorIfUndefined) {
                                throw new FentatraException("No image or app specified => ensure image or app is set");
                            }
                            return null;
                        }
                    } else {
                        coordinates = imageCoordinates;
                    }
                } else {
                    coordinates = generatorImage.getCoordinates();
                }
            }
        } else if (errorIfUndefined) {
            throw new FentatraException("No image or app specified => ensure image or app is set");
        } else {
            return null;
        }

        return coordinates;
    }
}
