/*
 * Prepares the on-disk files and environment variables for a virtual machine instance, and leaves
 * building the final instance object to subclasses. createInstance takes the service filter from
 * the subclass's getImage and makes that instance's directory. It copies the image disk there and
 * writes a VMDK descriptor for it. It then merges ports and gathers environment variables from the
 * deploy config, local AWS credential files, the database and the logs settings, and passes all of
 * these to the abstract buildInstance. The static helpers give fixed file paths inside the
 * instance directory, pack an environment script into an ISO, and encode or decode tags as Base64
 * JSON, while the two lookup methods filter whatever getInstances returns.
 */
package com.fentatra.client.core.instance;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.env.EnvironmentScript;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.port.Restriction;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ServerUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.Template;
import com.fentatra.client.core.internal.provider.Context;
import com.fentatra.client.core.internal.provider.Provider;
import com.fentatra.client.core.internal.settings.AbstractManager;
import com.fentatra.client.core.settings.AbstractVm;
import com.fentatra.client.core.settings.Database;
import com.fentatra.client.core.settings.DeployConfig;
import com.fentatra.client.core.settings.Service;
import com.fentatra.client.core.settings.ServiceFilter;
import com.fentatra.client.core.internal.settings.Tags;
import com.fentatra.generator.engine.Generator;
import com.fentatra.generator.image.Image;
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
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.a.m;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract Instance Manager
 */
public abstract class BaseInstanceManager<I extends AbstractVm> extends AbstractManager<I> {
    /**
     * The Logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(BaseInstanceManager.class);
    /**
     * These two names are checked before the AWS credential files are read, so values the deploy
     * config already supplies for these keys are never looked up or replaced.
     */
    private static final EnvVarName awsAccessKeyIdName = EnvVarName.of("AWS_ACCESS_KEY_ID");
    private static final EnvVarName awsSecretAccessKeyName = EnvVarName.of("AWS_SECRET_ACCESS_KEY");

    /**
     * Passes every argument unchanged to AbstractManager; this class adds no state of its own
     * beyond the static constants.
     */
    protected BaseInstanceManager(String prefix, File baseDir, Generator generator, Provider provider, boolean flag) {
        super(prefix, baseDir, generator, provider, flag);
    }

    /**
     * Gets the list of available Instances for an Image.
     *
     * @param filter The Image Coordinates to filter by.
     * @return The list of Instances for the specified Image Coordinates.
     */
    @Override
    public final List<Service> getInstancesByImage(final ImageCoordinates filter) {
        // A new list is built on each call, so callers may change it freely; if no instance
        // matches, the list is empty, not null.
        List<Service> result = new ArrayList<>();
        for (Service i : getInstances()) {
            // A match needs full equality of the image coordinates, unlike getInstancesByApp,
            // which compares only the app part.
            if (i.getFilter().getCoordinates().equals(filter)) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Gets the list of available Instances for an AppCoordinates.
     *
     * @param filter The AppCoordinates to filter by.
     * @return The list of Instances for the specified AppCoordinates.
     */
    @Override
    public final List<Service> getInstancesByApp(final AppCoordinates filter) {
        List<Service> result = new ArrayList<>();
        for (Service i : getInstances()) {
            // Only the app part of each instance's image coordinates is compared, so instances
            // that differ in the rest of their image coordinates all match the same filter.
            if (i.getFilter().getCoordinates().getAppCoordinates().equals(filter)) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final I createInstance(final Image image,
                                     final DeployConfig deployConfig, final Database database,
                                     final Port p,
                                     final Context t) {
        // Calculate dynamic envVars
        // ========================================================================
        final I instance;
        // The filter's id names the instance directory and is also exported as
        // FENTATRA_INSTANCE_ID, so both always agree.
        final ServiceFilter i = getImage();
        final File instanceDir = getInstanceDir(i);
        // The directory must exist before the disk copy below writes into it.
        ShellUtils.mkdir(instanceDir);

        // Copies the deploy config's variables into a sorted, writable map, leaving the config
        // untouched. The fixed FENTATRA_* puts that follow overwrite any variable of the same name
        // that the config supplied.
        final Map<EnvVarName, EnvVarValue> envVars = new TreeMap<>(
            Collections.unmodifiableMap(deployConfig.envVars));
        envVars.put(EnvVarName.FENTATRA_ENV, EnvVarValue.asIs("dev"));
        envVars.put(EnvVarName.FENTATRA_INSTANCE_ID, EnvVarValue.asIs(i.id));
        envVars.put(EnvVarName.FENTATRA_HOST_IP, EnvVarValue.asIs(ServerUtils.getHostIpAddress().toString()));
        // The instance IP is set to the same host address as the host IP.
        envVars.put(EnvVarName.FENTATRA_INSTANCE_IP, EnvVarValue.asIs(ServerUtils.getHostIpAddress().toString()));

        // The raw disk data goes to "<diskName>-flat.vmdk", and getVmdkFile names the matching
        // "<diskName>.vmdk" descriptor that points at it.
        final File disk = new File(instanceDir.getAbsolutePath() + "/" +
            image.getDiskName() + "-flat.vmdk");
        // A failed copy is rethrown as FentatraException naming the image, so no descriptor is
        // written for a missing disk.
        try {
            IOUtils.copy(image.getDiskStream(), disk);
        } catch (IOException e) {
            throw new FentatraException(
                "Unable to extract disk image for " + image.getName() +
                    " (" + e.getMessage() + ")", e);
        }
        // Runs after the copy because the descriptor needs the copied file's size in 512-byte
        // sectors: a 1 GiB disk, 1073741824 bytes, gives 2097152. Integer division drops any
        // trailing partial sector, and each run gets a fresh random UUID.
        IOUtils.copy(Template.process("vmdk/vmdk.template", disk.length() / 512, disk.getName(),
            UUID.randomUUID().toString()),
            getVmdkFile(instanceDir, image));

        // Image ports come first and deploy config ports are added over them, so a config port
        // with the same name replaces the image's port.
        final Map<PortName, Port> currentPorts = new TreeMap<>(image.getPorts());
        currentPorts.putAll(Collections.unmodifiableMap(deployConfig.ports));
        // Each final port is exported as a variable named after its port name and holding its
        // number, e.g. a port named DEBUG with number 5005 yields the value "5005".
        for (Map.Entry<PortName, Port> entry : currentPorts.entrySet()) {
            envVars.put(EnvVarName.of(entry.getKey()),
                EnvVarValue.asIs(String.valueOf(entry.getValue().getNumber())));
        }

        // The default debug port 5005 is added only when debug is explicitly true and no DEBUG
        // port came from the image or config. Boolean.TRUE.equals treats a null debug flag as
        // false without failing.
        if (!currentPorts.containsKey(PortName.DEBUG) &&
            Boolean.TRUE.equals(deployConfig.debug)) {
            final Port debugPort = Port.of(5005, Protocol.TCP, Restriction.OWN_IP);
            currentPorts.put(PortName.DEBUG, debugPort);
            envVars.put(EnvVarName.of(PortName.DEBUG),
                EnvVarValue.asIs(String.valueOf(debugPort.getNumber())));
        }

        // Same rule for JMX: port 1099 is added only if jvmJmx is true and no JMX port is already
        // defined.
        if (!currentPorts.containsKey(PortName.JMX) &&
            Boolean.TRUE.equals(deployConfig.jvmJmx)) {
            final Port jmxPort = Port.of(1099, Protocol.TCP, Restriction.OWN_IP);
            currentPorts.put(PortName.JMX, jmxPort);
            envVars.put(EnvVarName.of(PortName.JMX),
                EnvVarValue.asIs(String.valueOf(jmxPort.getNumber())));
        }

        // Unlike the port logic above, these flags are exported whenever they are set at all, so
        // an explicit false still produces FENTATRA_DEBUG=false.
        if (deployConfig.debug != null) {
            envVars.put(EnvVarName.FENTATRA_DEBUG, EnvVarValue.asIs(deployConfig.debug.toString()));
        }
        if (deployConfig.debugWait != null) {
            envVars.put(EnvVarName.FENTATRA_DEBUG_WAIT,
                EnvVarValue.asIs(deployConfig.debugWait.toString()));
        }
        if (deployConfig.tmpSize != null) {
            envVars.put(EnvVarName.FENTATRA_TMP, EnvVarValue.asIs(deployConfig.tmpSize.toString()));
        }
        if (deployConfig.jvmArgs != null) {
            // The JVM settings use EnvVarValue.flexi rather than asIs, unlike the other values
            // built here.
            envVars.put(EnvVarName.FENTATRA_JVM_ARGS, EnvVarValue.flexi(deployConfig.jvmArgs));
        }
        if (deployConfig.jvmMainClass != null) {
            envVars.put(EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.flexi(deployConfig.jvmMainClass));
        }
        if (deployConfig.jvmMainArgs != null) {
            envVars.put(EnvVarName.FENTATRA_JVM_MAIN_ARGS, EnvVarValue.flexi(deployConfig.jvmMainArgs));
        }
        if (deployConfig.jvmJmx != null) {
            envVars.put(EnvVarName.FENTATRA_JVM_JMX, EnvVarValue.asIs(deployConfig.jvmJmx.toString()));
        }

        // The credential files are read only when at least one of the two AWS keys is missing. A
        // key already present, whether from the config or an earlier step, is left untouched.
        if (!envVars.containsKey(awsAccessKeyIdName) ||
            !envVars.containsKey(awsSecretAccessKeyName)) {
            String value;
            m credentialFile = null;
            // The AWS_CREDENTIAL_PROFILES_FILE environment variable overrides the default
            // ~/.aws/credentials location.
            String filePath = System.getenv("AWS_CREDENTIAL_PROFILES_FILE");
            if (filePath == null) {
                filePath = System.getProperty("user.home") +
                    "/.aws/credentials";
            }
            File file = new File(filePath);
            // A missing or unreadable file is only logged at debug level, and a load failure is
            // logged as a warning. Either way credentialFile stays null, and readCredential then
            // returns null for it.
            if (file.canRead() && file.isFile()) {
                try {
                    credentialFile = new m(file);
                } catch (Exception e) {
                    logger.warn(
                        "Unable to load default AWS credentials from " + filePath +
                            ": " + e.getMessage());
                }
            } else {
                logger.debug("Unable to read AWS credential file: " + filePath);
            }
            m config = null;
            // The config file path is always under user.home and, unlike the credentials file,
            // cannot be overridden by an environment variable.
            filePath = System.getProperty("user.home") + "/.aws/config";
            file = new File(filePath);
            if (file.canRead() && file.isFile()) {
                try {
                    config = new m(file);
                } catch (Exception e) {
                    logger.warn(
                        "Unable to load default AWS config from " + filePath +
                            ": " + e.getMessage());
                }
            } else {
                logger.debug("Unable to read AWS config file: " + filePath);
            }

            // Lookup order for each key: the "fentatra" profile in the credentials file, then its
            // "default" profile, then the "default" profile in the config file. The first non-null
            // value wins, and if none is found the variable is left unset.
            if (!envVars.containsKey(awsAccessKeyIdName)) {
                value = readCredential(credentialFile, "fentatra",
                    "aws_access_key_id");
                if (value == null) {
                    value = readCredential(credentialFile, "default",
                        "aws_access_key_id");
                }
                if (value == null) {
                    value = readCredential(config, "default",
                        "aws_access_key_id");
                }
                if (value != null) {
                    envVars.put(awsAccessKeyIdName, EnvVarValue.asIs(value));
                }
            }
            // Same three-step lookup as the access key, done separately, so the two keys can end
            // up coming from different profiles or files.
            if (!envVars.containsKey(awsSecretAccessKeyName)) {
                value = readCredential(credentialFile, "fentatra",
                    "aws_secret_access_key");
                if (value == null) {
                    value = readCredential(credentialFile, "default",
                        "aws_secret_access_key");
                }
                if (value == null) {
                    value = readCredential(config, "default",
                        "aws_secret_access_key");
                }
                if (value != null) {
                    envVars.put(awsSecretAccessKeyName, EnvVarValue.asIs(value));
                }
            }
        }

        // Node.js payloads get separate host, port and name variables, while every other payload
        // type gets one JDBC URL. Image database types other than PostgreSQL and MySQL add no
        // database variables.
        if (DbType.POSTGRESQL == image.getDbType()) {
            if (PayloadType.NODEJS == image.getPayload().getType()) {
                envVars.put(EnvVarName.FENTATRA_DATABASE_HOST,
                    EnvVarValue.asIs(String.valueOf(database.getHost())));
                envVars.put(EnvVarName.FENTATRA_DATABASE_PORT, EnvVarValue.asIs(
                    String.valueOf(database.getPort(DbType.POSTGRESQL))));
                envVars.put(EnvVarName.FENTATRA_DATABASE_NAME, EnvVarValue.asIs("fentatra-dev-db"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_USER, EnvVarValue.asIs("fentatra-dev-db"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_PASSWORD, EnvVarValue.asIs("fentatra-dev-db"));
            } else {
                envVars.put(EnvVarName.FENTATRA_DATABASE_URL, EnvVarValue.asIs(
                    "jdbc:postgresql://" + database.getHost() + ":" +
                        database.getPort(DbType.POSTGRESQL) +
                        "/fentatra-dev-db?ssl=true&sslfactory=org.postgresql.ssl.NonValidatingFactory"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_USER, EnvVarValue.asIs("fentatra-dev-db"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_PASSWORD, EnvVarValue.asIs("fentatra-dev-db"));
            }
        } else if (DbType.MYSQL == image.getDbType()) {
            if (PayloadType.NODEJS == image.getPayload().getType()) {
                envVars.put(EnvVarName.FENTATRA_DATABASE_HOST,
                    EnvVarValue.asIs(String.valueOf(database.getHost())));
                envVars.put(EnvVarName.FENTATRA_DATABASE_PORT, EnvVarValue.asIs(
                    String.valueOf(database.getPort(DbType.MYSQL))));
                envVars.put(EnvVarName.FENTATRA_DATABASE_NAME, EnvVarValue.asIs("fentatra-dev-db"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_USER, EnvVarValue.asIs("fentatra-dev-db"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_PASSWORD, EnvVarValue.asIs("fentatra-dev-db"));
            } else {
                envVars.put(EnvVarName.FENTATRA_DATABASE_URL, EnvVarValue.asIs(
                    "jdbc:mysql://" + database.getHost() + ":" +
                        database.getPort(DbType.MYSQL) + "/fentatra-dev-db"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_USER, EnvVarValue.asIs("fentatra-dev-db"));
                envVars.put(EnvVarName.FENTATRA_DATABASE_PASSWORD, EnvVarValue.asIs("fentatra-dev-db"));
            }
        }
        if (LogsType.CLOUDWATCH_LOGS == image.getLogsType()) {
            envVars.put(EnvVarName.FENTATRA_CLOUDWATCHLOGS_ENDPOINT, EnvVarValue.asIs(
                "http://" + ServerUtils.getHostIpAddress().toString() + ":" +
                    p.getNumber() + "/cloudwatchlogs"));
        }
        // ========================================================================

        instance = buildInstance(i, instanceDir, image, deployConfig,
            currentPorts, envVars, t);
        // The instance is whatever the subclass's buildInstance returns, given the final ports
        // including any added debug or JMX port.
        return instance;
    }

    /**
     * Reads an AWS setting from a profiles file.
     *
     * @param file     The profiles file to read from.
     * @param name     The profile to read from.
     * @param property The property to read.
     * @return The property's value, or null if the file is not available.
     */
    private static String readCredential(final m file,
                                         final String name,
                                         final String property) {
        // A null file stands for a source that was missing or failed to load, so the callers'
        // lookup chain moves on to the next source instead of failing.
        if (file == null) {
            return null;
        }
        return file.b(name, property);
    }

    /**
     * Gets the VMDK file for an Image.
     *
     * @param instanceDir The directory where all Instance files are stored.
     * @param image       The Image whose VMDK will be retrieved.
     * @return The VMDK file for the specified Image.
     */
    public static File getVmdkFile(final File instanceDir, final Image image) {
        // Uses the same instance directory and disk name as the "-flat.vmdk" file in
        // createInstance, so the descriptor sits next to the data it describes.
        return new File(
            instanceDir.getAbsolutePath() + "/" + image.getDiskName() +
                ".vmdk");
    }

    /**
     * Gets the temporary disk file in an Instance directory.
     *
     * @param instanceDir The directory where all Instance files are stored.
     * @return The temporary disk file.
     */
    public static File getTempDiskFile(final File instanceDir) {
        // Always resolves to the same "tmp.disk" name, so one instance directory has a single
        // temporary disk file.
        return new File(instanceDir.getAbsolutePath() + "/tmp.disk");
    }

    /**
     * Builds the final Instance instance.
     *
     * @param i            The filter associated with the Instance.
     * @param instanceDir  The directory where all Instance files are stored.
     * @param image        The Image of the Image to run.
     * @param deployConfig The configuration to deploy with.
     * @param ports        The final Ports for the Instance.
     * @param envVars      The environment variables.
     * @param t            The context.
     * @return The Instance.
     */
    public abstract I buildInstance(ServiceFilter i,
                                    File instanceDir,
                                    Image image,
                                    DeployConfig deployConfig,
                                    Map<PortName, Port> ports,
                                    Map<EnvVarName, EnvVarValue> envVars,
                                    Context t);

    /**
     * Creates the Environment ISO for an Instance.
     *
     * @param instanceDir The directory where all Instance files are stored.
     * @param initEnv     The environment initialization script.
     * @return The created Environment ISO file.
     */
    protected final File createEnvironmentIso(
        final File instanceDir,
        final EnvironmentScript initEnv) {
        try {
            // The ISO holds a single file, initenv.sh, containing the script's bytes and stamped
            // with the current time.
            ISO9660File file = new ISO9660File(
                new ByteArrayDataReference(initEnv.getScriptAsBytes()), "initenv.sh",
                (new Date()).getTime());
            ISO9660RootDirectory rootDirectory = new ISO9660RootDirectory();
            rootDirectory.addFile(file);

            // create an ISO image
            ISO9660Config config = new ISO9660Config();
            // The volume ID is a fixed label that is the same for every instance.
            config.setVolumeID("fentatra Instance Environment");

            final File environmentIso = getEnvironmentIsoFile(instanceDir);
            CreateISO iso = new CreateISO(new ISOImageFileHandler(environmentIso),
                rootDirectory);
            // The result is written straight to environment.iso in the instance directory, so a
            // second call writes to the same path as the first.
            iso.process(config, null, null, null);
            return environmentIso;
        } catch (HandlerException | ConfigException | FileNotFoundException e) {
            throw new FentatraBugException("Unable to create Environment ISO",
                e);
        }
    }

    /**
     * Gets the Environment ISO for an Instance.
     *
     * @param instanceDir The directory where all Instance files are stored.
     * @return The Environment ISO file.
     */
    public static File getEnvironmentIsoFile(final File instanceDir) {
        // Used by createEnvironmentIso as its output path, and public so callers can locate the
        // ISO without creating it.
        return new File(instanceDir.getAbsolutePath(), "environment.iso");
    }

    /**
     * Gets the Service Filter of the Instance.
     *
     * @return The Service Filter of the Instance.
     */
    public abstract ServiceFilter getImage();

    /**
     * Gets the directory where all Instance-specific files are stored.
     *
     * @param i The Service Filter of the Instance.
     * @return The directory where all Instance-specific files are stored.
     */
    protected final File getInstanceDir(final ServiceFilter i) {
        // baseDir comes from AbstractManager, and the filter's id must be usable as a single
        // directory name.
        return new File(baseDir, i.id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void stopAll(final List<Service> instances) {
        // Instances are stopped one after another in list order; an exception from one stop ends
        // the loop before the rest are reached.
        for (Service i : instances) {
            i.stop();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Returns the name field inherited from AbstractManager.
        return name;
    }

    /**
     * Encodes an Instance tag.
     *
     * @param t The tags that need to be encoded.
     * @return The String representation of the encoded tags.
     */
    protected static String encodeTags(final Tags t) {
        // Null fields are left out of the JSON, and the UTF-8 bytes are then Base64 encoded, so
        // the result contains only Base64 characters.
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // A tags object whose JSON holds a single field named env with value dev is stored as
            // the Base64 form of {"env":"dev"}.
            return DatatypeConverter.printBase64Binary(
                mapper.writeValueAsString(t).getBytes(Charset.forName("UTF-8")));
        } catch (JsonProcessingException e) {
            throw new FentatraBugException(
                "Unable to encode tags: " + t, e);
        }
    }

    /**
     * Decodes an Instance tag.
     *
     * @param tags The String representation of the encoded tags.
     * @return The decoded tags.
     */
    protected static Tags decodeTags(final String tags) {
        // Reverses encodeTags. Unknown JSON fields are ignored, so tags written with more fields
        // still decode.
        try {
            String decoded = new String(DatatypeConverter.parseBase64Binary(tags),
                Charset.forName("UTF-8"));
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(decoded, Tags.class);
        } catch (Exception e) {
            logger.debug("Unable to decode metadata: " + tags, e);
            return null;
        }
    }
}
