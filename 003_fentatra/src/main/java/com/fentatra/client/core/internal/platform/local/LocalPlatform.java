/*
 * Base class for platforms that run instances on the local machine. It finds running instances by
 * image or app coordinates and prepares each launch: instance id, instance directory, disk image,
 * merged port map and a sorted environment map. The environment is filled in a fixed order (launch
 * settings, FENTATRA_* values, ports, debug and JVM settings, AWS keys, database and DevAgent
 * connectivity, log endpoint), and later puts overwrite earlier ones. All of this is handed to the
 * subclass's startAndTagInstance. Subclasses also supply disk images, ids and health checks, while
 * helpers here write the environment script into an ISO and turn instance metadata into Base64
 * JSON and back.
 */
package com.fentatra.client.core.internal.platform.local;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.env.EnvironmentScript;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.port.Restriction;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.util.ServerUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.client.core.internal.cloudwatchlogs.CloudwatchLogsMockLogs;
import com.fentatra.client.core.internal.dev.DevAgent;
import com.fentatra.client.core.internal.diskimage.DiskImage;
import com.fentatra.client.core.internal.platform.AbstractInstance;
import com.fentatra.client.core.internal.platform.AbstractPlatform;
import com.fentatra.client.core.internal.platform.DevVM;
import com.fentatra.client.core.internal.platform.Instance;
import com.fentatra.client.core.internal.platform.InstanceMetadata;
import com.fentatra.client.core.internal.platform.LaunchSettings;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.LogsFilters;
import com.fentatra.generator.image.Image;
import com.fentatra.generator.repository.Repository;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.stephenc.javaisotools.iso9660.ConfigException;
import com.github.stephenc.javaisotools.iso9660.ISO9660File;
import com.github.stephenc.javaisotools.iso9660.ISO9660RootDirectory;
import com.github.stephenc.javaisotools.iso9660.impl.CreateISO;
import com.github.stephenc.javaisotools.iso9660.impl.ISO9660Config;
import com.github.stephenc.javaisotools.iso9660.impl.ISOImageFileHandler;
import com.github.stephenc.javaisotools.sabre.HandlerException;
import com.github.stephenc.javaisotools.sabre.impl.ByteArrayDataReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;

import org.ini4j.Wini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LocalPlatform<I extends AbstractInstance> extends AbstractPlatform<I> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalPlatform.class);

    protected static final String TAG_KEY = "fentatra";

    /**
     * These two variables are the only ones addAwsCredentialsEnvVars may add, and only when they
     * are not already in the map.
     */
    private static final EnvVarName ENVVAR_AWS_ACCESS_KEY_ID = EnvVarName.of("AWS_ACCESS_KEY_ID");
    private static final EnvVarName ENVVAR_AWS_SECRET_ACCESS_KEY = EnvVarName.of("AWS_SECRET_ACCESS_KEY");

    /**
     * Only read by getAppLogs, which passes it to CloudwatchLogsMockLogs.
     */
    protected final LogsLayout logsLayout;

    protected LocalPlatform(PlatformType type, File workDir, Repository repository, DevAgent devAgent, LogsLayout logsLayout, boolean platformOK) {
        super(type, workDir, repository, devAgent, platformOK);

        this.logsLayout = logsLayout;
    }

    @Override
    public List<Instance> findInstances(ImageCoordinates coordinates) {
        // Linear scan of runningInstances() comparing full image coordinates with equals; when
        // nothing matches the result is an empty list, not null.
        List<Instance> result = new ArrayList<>();
        for (Instance instance : runningInstances()) {
            if (instance.getImage().getCoordinates().equals(coordinates)) {
                result.add(instance);
            }
        }

        return result;
    }

    @Override
    public List<Instance> findInstances(AppCoordinates coordinates) {
        // Matches on app coordinates only, so instances launched from any image of the same app
        // are all returned.
        List<Instance> result = new ArrayList<>();
        for (Instance instance : runningInstances()) {
            if (instance.getImage().getCoordinates().getAppCoordinates().equals(coordinates)) {
                result.add(instance);
            }
        }

        return result;
    }

    /**
     * Final so every local platform builds the environment in the same order. Launch-settings env
     * vars go in first, so the FENTATRA_* values put afterwards replace any user value with the
     * same name. The caller's logFilters is modified.
     */
    @Override
    protected final I doLaunchInstance(Image image, LaunchSettings launchSettings, DevVM devVM, Port devAgentPort, LogsFilters logFilters) {
        // The id comes first because it names the instance directory, fills FENTATRA_INSTANCE_ID
        // and later becomes the INSTANCE log filter.
        InstanceId instanceId = generateInstanceId();

        // Create instance directory
        File instanceDir = getInstanceDir(instanceId);
        ShellUtils.mkdir(instanceDir);

        // Environment variables
        Map<EnvVarName, EnvVarValue> envVars = new TreeMap<>(launchSettings.getEnvVars());

        // Every local launch is marked as the dev environment, whatever the launch settings held
        // for this name.
        envVars.put(EnvVarName.FENTATRA_ENV, EnvVarValue.asIs("dev"));
        envVars.put(EnvVarName.FENTATRA_INSTANCE_ID, EnvVarValue.asIs(instanceId.getId()));
        envVars.put(EnvVarName.FENTATRA_HOST_IP, EnvVarValue.asIs(ServerUtils.getHostIpAddress().toString()));
        envVars.put(EnvVarName.FENTATRA_INSTANCE_IP, EnvVarValue.asIs(ServerUtils.getHostIpAddress().toString())); // Instance IP is Host IP in local flavors

        // Custom disk
        DiskImage diskImage = createOrGetDiskImage(image, instanceDir);
        // Saved before the rest of the launch is prepared, so the disk exists by the time the
        // subclass start receives it.
        diskImage.save();

        // Ports
        Map<PortName, Port> ports = new TreeMap<>(image.getPorts());
        // Launch-setting ports replace image ports with the same name: an image HTTP port 8080 and
        // a launch-setting HTTP port 9090 give 9090. Each port is then exported as a variable
        // named after the port, holding the number as text.
        ports.putAll(launchSettings.getPorts());
        for (Map.Entry<PortName, Port> port : ports.entrySet()) {
            envVars.put(EnvVarName.of(port.getKey()), EnvVarValue.asIs("" + port.getValue().getNumber()));
        }
        // The default debug port 5005 is added only when debug is TRUE and neither the image nor
        // the settings define DEBUG; a null debug flag counts as off.
        if (!ports.containsKey(PortName.DEBUG) && Boolean.TRUE.equals(launchSettings.getDebug())) {
            Port port = Port.of(5005, Protocol.TCP, Restriction.OWN_IP);
            ports.put(PortName.DEBUG, port);
            envVars.put(EnvVarName.of(PortName.DEBUG), EnvVarValue.asIs("" + port.getNumber()));
        }
        // Same rule for JMX on 1099, driven by the JVM JMX flag instead of debug.
        if (!ports.containsKey(PortName.JMX) && Boolean.TRUE.equals(launchSettings.getJvmJmx())) {
            Port port = Port.of(1099, Protocol.TCP, Restriction.OWN_IP);
            ports.put(PortName.JMX, port);
            envVars.put(EnvVarName.of(PortName.JMX), EnvVarValue.asIs("" + port.getNumber()));
        }

        // Other settings
        if (launchSettings.getDebug() != null) {
            // Each optional setting is exported only when set, so a null leaves out the variable
            // or keeps a launch-settings value with the same name.
            envVars.put(EnvVarName.FENTATRA_DEBUG, EnvVarValue.asIs(launchSettings.getDebug().toString()));
        }
        if (launchSettings.getDebugWait() != null) {
            envVars.put(EnvVarName.FENTATRA_DEBUG_WAIT, EnvVarValue.asIs(launchSettings.getDebugWait().toString()));
        }
        if (launchSettings.getTmp() != null) {
            envVars.put(EnvVarName.FENTATRA_TMP, EnvVarValue.asIs(launchSettings.getTmp().toString()));
        }
        if (launchSettings.getJvmArgs() != null) {
            envVars.put(EnvVarName.FENTATRA_JVM_ARGS, EnvVarValue.flexi(launchSettings.getJvmArgs()));
        }
        if (launchSettings.getJvmMainClass() != null) {
            envVars.put(EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.flexi(launchSettings.getJvmMainClass()));
        }
        if (launchSettings.getJvmMainArgs() != null) {
            envVars.put(EnvVarName.FENTATRA_JVM_MAIN_ARGS, EnvVarValue.flexi(launchSettings.getJvmMainArgs()));
        }
        if (launchSettings.getJvmJmx() != null) {
            envVars.put(EnvVarName.FENTATRA_JVM_JMX, EnvVarValue.asIs(launchSettings.getJvmJmx().toString()));
        }

        // AWS credentials
        addAwsCredentialsEnvVars(envVars);

        // Database connectivity
        if (DbType.POSTGRESQL == image.getDbType()) {
            // Node.js payloads get the connection split into host, port and database name; other
            // payloads get a single JDBC URL. Database name, user and password are all the fixed
            // dev database name.
            if (PayloadType.NODEJS == image.getPayload().getType()) {
                // devVM is dereferenced here, so it must be non-null whenever the image declares a
                // database.
                envVars.put(EnvVarName.FENTATRA_DATABASE_HOST, EnvVarValue.asIs("" + devVM.getInstanceAccessibleIpAddress()));
                envVars.put(EnvVarName.FENTATRA_DATABASE_PORT, EnvVarValue.asIs("" + devVM.getInstancePort(DbType.POSTGRESQL)));
                envVars.put(EnvVarName.FENTATRA_DATABASE_NAME, EnvVarValue.asIs("fentatra-dev-db"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_USER, EnvVarValue.asIs("fentatra-dev-db"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_PASSWORD, EnvVarValue.asIs("fentatra-dev-db"));
            } else {
                envVars.put(
                        EnvVarName.FENTATRA_DATABASE_URL,
                        EnvVarValue.asIs("jdbc:postgresql://" + devVM.getInstanceAccessibleIpAddress() + ":" + devVM.getInstancePort(DbType.POSTGRESQL) +
                                "/fentatra-dev-db?ssl=true&sslfactory=org.postgresql.ssl.NonValidatingFactory")
                );
                envVars.put(EnvVarName.FENTATRA_DATABASE_USER, EnvVarValue.asIs("fentatra-dev-db"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_PASSWORD, EnvVarValue.asIs("fentatra-dev-db"));
            }
        } else if (DbType.MYSQL == image.getDbType()) {
            if (PayloadType.NODEJS == image.getPayload().getType()) {
                envVars.put(EnvVarName.FENTATRA_DATABASE_HOST, EnvVarValue.asIs("" + devVM.getInstanceAccessibleIpAddress()));
                envVars.put(EnvVarName.FENTATRA_DATABASE_PORT, EnvVarValue.asIs("" + devVM.getInstancePort(DbType.MYSQL)));
                envVars.put(EnvVarName.FENTATRA_DATABASE_NAME, EnvVarValue.asIs("fentatra-dev-db"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_USER, EnvVarValue.asIs("fentatra-dev-db"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_PASSWORD, EnvVarValue.asIs("fentatra-dev-db"));
            } else {
                // Unlike the PostgreSQL URL, this one carries no SSL parameters.
                envVars.put(EnvVarName.FENTATRA_DATABASE_URL, EnvVarValue.asIs("jdbc:mysql://" + devVM.getInstanceAccessibleIpAddress() + ":" + devVM.getInstancePort(DbType.MYSQL) +
                        "/fentatra-dev-db"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_USER, EnvVarValue.asIs("fentatra-dev-db"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_PASSWORD, EnvVarValue.asIs("fentatra-dev-db"));
            }
        }

        // DevAgent connectivity
        String devAgentUrl = "http://" + ServerUtils.getHostIpAddress().toString() + ":" + (devAgentPort == null ? 8000 : devAgentPort.getNumber());

        if (needsDevAgent()) {
            envVars.put(EnvVarName.FENTATRA_DEVAGENT, EnvVarValue.asIs(devAgentUrl));
        }

        // Logs
        if (LogsType.CLOUDWATCH_LOGS == image.getLogsType()) {
            // Log output is sent to the /cloudwatchlogs path of the DevAgent URL. The three
            // filters are written into the caller's logFilters so they carry this app, image and
            // instance.
            envVars.put(EnvVarName.FENTATRA_CLOUDWATCHLOGS_ENDPOINT, EnvVarValue.asIs(devAgentUrl + "/cloudwatchlogs"));
            logFilters.getFilters().put(LogsFieldName.APP, image.getCoordinates().getAppCoordinates());
            logFilters.getFilters().put(LogsFieldName.IMAGE, image.getCoordinates());
            logFilters.getFilters().put(LogsFieldName.INSTANCE, instanceId);
        }

        // Runs after the filters are filled, so the Logs object sees the instance-specific
        // filters.
        Logs appLogs = getAppLogs(image, logFilters);

        Date launchTime = new Date();
        // The merged ports and finished environment go to the subclass, and its result is the
        // launch result.
        return startAndTagInstance(instanceId, instanceDir, image, diskImage, launchSettings, ports, envVars, appLogs, launchTime);
    }

    /**
     * CloudWatch images get logs read through the DevAgent for the repository owner in the DEV
     * environment; every other image gets NoOpLogs, which never produces output. Subclasses may
     * override this.
     */
    protected Logs getAppLogs(Image image, LogsFilters logFilters) {
        Logs appLogs;
        if (LogsType.CLOUDWATCH_LOGS == image.getLogsType()) {
            appLogs = new CloudwatchLogsMockLogs(repository.getOwner(), devAgent, EnvName.DEV, logFilters, logsLayout);
        } else {
            appLogs = NoOpLogs.INSTANCE;
        }

        return appLogs;
    }

    /**
     * The returned disk image is saved right away by doLaunchInstance.
     */
    protected abstract DiskImage createOrGetDiskImage(Image image, File instanceDir);

    /**
     * Only fills the AWS keys that are missing. Each key is looked up on its own: the [fentatra]
     * profile of the credentials file, then its [default] profile, then [default] of the config
     * file. The two keys can therefore come from different profiles. If no source has a key, that
     * variable stays unset.
     */
    private void addAwsCredentialsEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
        // Returns early only when both keys are present; if just one is set it is kept and only
        // the other is looked up.
        if (envVars.containsKey(ENVVAR_AWS_ACCESS_KEY_ID) && envVars.containsKey(ENVVAR_AWS_SECRET_ACCESS_KEY)) {
            return; // Already in environment
        }

        // Read credentials file
        Wini awsCredentialsIni = null;
        // The AWS_CREDENTIAL_PROFILES_FILE variable replaces the default path under the user's
        // home; the config file below has no such override.
        String awsCredentialsFileName = System.getenv("AWS_CREDENTIAL_PROFILES_FILE");  // Check environment first
        if (awsCredentialsFileName == null) {
            awsCredentialsFileName = System.getProperty("user.home") + "/.aws/credentials";
        }
        File awsCredentialsFile = new File(awsCredentialsFileName);
        // A missing or unreadable file, or one that fails to parse, leaves the ini null, and
        // lookups in it then return null so the next source is tried.
        if (awsCredentialsFile.canRead() && awsCredentialsFile.isFile()) {
            try {
                awsCredentialsIni = new Wini(awsCredentialsFile);
            } catch (Exception e) {
                LOGGER.warn("Unable to load default AWS credentials from " + awsCredentialsFileName + ": " + e.getMessage());
            }
        } else {
            LOGGER.debug("Unable to read AWS credential file: " + awsCredentialsFileName);
        }

        // Read config file (if any)
        Wini awsConfigIni = null;
        String awsConfigFileName = System.getProperty("user.home") + "/.aws/config";
        File awsConfigFile = new File(awsConfigFileName);
        if (awsConfigFile.canRead() && awsConfigFile.isFile()) {
            try {
                awsConfigIni = new Wini(awsConfigFile);
            } catch (Exception e) {
                LOGGER.warn("Unable to load default AWS config from " + awsConfigFileName + ": " + e.getMessage());
            }
        } else {
            LOGGER.debug("Unable to read AWS config file: " + awsConfigFileName);
        }

        // Set access key
        if (!envVars.containsKey(ENVVAR_AWS_ACCESS_KEY_ID)) {
            // Check [fentatra] profile

            String accessKey = getIniValueForSectionAndKey(awsCredentialsIni, "fentatra", "aws_access_key_id");

            // Check [default] profile
            if (accessKey == null) {
                accessKey = getIniValueForSectionAndKey(awsCredentialsIni, "default", "aws_access_key_id");

                if (accessKey == null) {
                    accessKey = getIniValueForSectionAndKey(awsConfigIni, "default", "aws_access_key_id");
                }
            }

            // Null here means no source had the key, and the variable stays out of the map.
            if (accessKey != null) {
                envVars.put(ENVVAR_AWS_ACCESS_KEY_ID, EnvVarValue.asIs(accessKey));
            }
        }

        // Set secret key
        if (!envVars.containsKey(ENVVAR_AWS_SECRET_ACCESS_KEY)) {
            // Check [fentatra] profile

            String secretKey = getIniValueForSectionAndKey(awsCredentialsIni, "fentatra", "aws_secret_access_key");

            // Check [default] profile
            if (secretKey == null) {
                secretKey = getIniValueForSectionAndKey(awsCredentialsIni, "default", "aws_secret_access_key");

                if (secretKey == null) {
                    secretKey = getIniValueForSectionAndKey(awsConfigIni, "default", "aws_secret_access_key");
                }
            }

            if (secretKey != null) {
                envVars.put(ENVVAR_AWS_SECRET_ACCESS_KEY, EnvVarValue.asIs(secretKey));
            }
        }
    }

    /**
     * Lets callers chain lookups without checking whether each file was loaded: a null ini reads
     * as a missing value.
     */
    private String getIniValueForSectionAndKey(Wini wini, String section, String key) {
        if (wini == null) {
            return null;
        }

        return wini.get(section, key);
    }

    protected abstract File getTmpDiskFile(File instanceDir);

    /**
     * Receives everything doLaunchInstance built, and is expected to start the instance and record
     * its metadata.
     */
    protected abstract I startAndTagInstance(InstanceId instanceId,
                                             File instanceDir,
                                             Image image,
                                             DiskImage diskImage,
                                             LaunchSettings launchSettings,
                                             Map<PortName, Port> ports,
                                             Map<EnvVarName, EnvVarValue> envVars,
                                             Logs appLogs,
                                             Date launchTime);

    /**
     * Writes the environment script as the single file initenv.sh at the root of an ISO in the
     * instance directory. Library failures are rethrown as FentatraBugException.
     */
    protected File createEnvironmentIso(File instanceDir, EnvironmentScript environmentScript) {
        try {
            // Create file
            ISO9660File isoFile = new ISO9660File(new ByteArrayDataReference(environmentScript.getScriptAsBytes()), "initenv.sh", new Date().getTime());

            // Create directory
            ISO9660RootDirectory isoRootDirectory = new ISO9660RootDirectory();
            // The script goes in as bytes held in memory, so no temporary file is written before
            // the ISO.
            isoRootDirectory.addFile(isoFile);

            // Configure iso
            ISO9660Config isoConfig = new ISO9660Config();
            isoConfig.setVolumeID("fentatra Instance Environment");

            // Save iso
            File environmentIsoFile = getEnvironmentIsoFile(instanceDir);
            // The ISO is written to the same path getEnvironmentIsoFile returns, so later code can
            // find it from the instance directory alone.
            CreateISO iso = new CreateISO(new ISOImageFileHandler(environmentIsoFile), isoRootDirectory);

            iso.process(isoConfig, null, null, null);
            return environmentIsoFile;
        } catch (HandlerException | ConfigException | FileNotFoundException e) {
            // The three checked library exceptions are wrapped in one unchecked exception, so
            // callers need no throws clause.
            throw new FentatraBugException("Unable to create Environment ISO", e);
        }
    }

    public File getEnvironmentIsoFile(File instanceDir) {
        // The name is fixed, so each instance directory holds at most one environment ISO.
        return new File(instanceDir.getAbsolutePath(), "environment.iso");
    }

    protected abstract InstanceId generateInstanceId();

    public abstract boolean isHealthy();

    /**
     * Instance directories live directly under workDir, the same layout deleteVmDir assumes for VM
     * names.
     */
    protected final File getInstanceDir(InstanceId instanceId) {
        return new File(workDir, instanceId.getId());
    }

    @Override
    protected void doDestroyInstances(List<Instance> instances) {
        // Destroys in list order; an exception from one destroy ends the loop and leaves the rest
        // running.
        for (Instance instance : instances) {
            instance.destroy();
        }
    }

    /**
     * Null fields are left out of the JSON, which is then UTF-8 encoded and Base64 printed, giving
     * a single ASCII string; decodeMetadata reverses the steps.
     */
    protected static String encodeMetadata(InstanceMetadata tags) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            String json = objectMapper.writeValueAsString(tags);

            return DatatypeConverter.printBase64Binary(json.getBytes(Charset.forName("UTF-8")));
        } catch (JsonProcessingException e) {
            throw new FentatraBugException("Unable to encode tags: " + tags, e);
        }
    }

    /**
     * Any failure (bad Base64, bad JSON, wrong shape) is logged at debug and turned into a null
     * return, so callers must handle null. Unknown properties are ignored, so metadata with extra
     * fields still decodes.
     */
    protected static InstanceMetadata decodeMetadata(String encodedTags) {
        try {
            String json = new String(DatatypeConverter.parseBase64Binary(encodedTags), Charset.forName("UTF-8"));
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false); // Ignore unknown properties
            return objectMapper.readValue(json, InstanceMetadata.class);
        } catch (Exception e) {
            LOGGER.debug("Unable to decode metadata: " + encodedTags, e);
        }

        return null;
    }

    public abstract void ensureHealthy();

    /**
     * Decides whether doLaunchInstance exports FENTATRA_DEVAGENT.
     */
    public abstract boolean needsDevAgent();

    protected abstract boolean vmExists(String vmName);

    /**
     * Does nothing when the directory is absent, so repeated calls are harmless.
     */
    public void deleteVmDir(String vmName) {
        File vmDir = new File(workDir, vmName);
        if (vmDir.exists()) {
            ShellUtils.deleteDir(vmDir);
        }
    }
}
