package com.fentatra.client.maven;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Version;
import com.fentatra.client.core.Fentatra;
import com.fentatra.client.core.FentatraConnectConfig;
import com.fentatra.client.core.privateuse.util.ConfigUtils;
import com.fentatra.generator.config.FentatraConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.maven.execution.RuntimeInformation;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectHelper;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.sonatype.plexus.components.cipher.DefaultPlexusCipher;
import org.sonatype.plexus.components.cipher.PlexusCipherException;
import org.sonatype.plexus.components.sec.dispatcher.DefaultSecDispatcher;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcher;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcherException;

/**
 * Parent of all Fentatra MOJOs.
 * Contains all the basic parameters and how to pass them on to Fentatra as configuration.
 *
 */
abstract class AbstractFentatraMojo extends AbstractMojo {
    /**
     * Static, so the outdated-Maven warning is shown at most once per build, even when several
     * Fentatra goals run in the same JVM.
     */
    private static boolean versionWarningDisplayed;

    /**
     * Skip all Fentatra executions.
     */
    @Parameter(property = "fentatra.skip", defaultValue = "false")
    public boolean skip;

    /**
     * The user/organization to perform the deployment under.
     */
    @Parameter
    public String user;

    /**
     * The secret credential to use to sign on to Fentatra.
     */
    @Parameter
    public String secret;

    /**
     * The type of application the instances should be started as.
     */
    @Parameter
    public String apptype;

    /**
     * The type of virtual machine to be used for the instances.
     */
    @Parameter
    public String capacity;

    /**
     * Start with Java remote debugging enabled.
     */
    @Parameter
    public Boolean debug;

    /**
     * Enable the Java debugger to attach immediately on startup.
     */
    @Parameter
    public Boolean debugWait;

    /**
     * Start the instances as linux system-level traced instances.
     */
    @Parameter
    public Boolean strace;

    /**
     * Start the instances as JMX monitored instances.
     */
    @Parameter
    public Boolean jmx;

    /**
     * Whether to use the Vault.
     */
    @Parameter
    public Boolean vault;

    /**
     * The mode to be used for this deployment.
     */
    @Parameter
    public String mode;

    /**
     * The ports the instances should make available.
     */
    @Parameter
    public Map<String, String> ports = new TreeMap<String, String>();

    /**
     * The payload bundle to be deployed.
     */
    @Parameter
    public String payload;

    /**
     * The port of the payload.
     */
    @Parameter
    public String payloadPort;

    /**
     * The path of the payload.
     */
    @Parameter
    public String payloadPath;

    /**
     * The healthcheck to use.
     */
    @Parameter
    public String healthcheck;

    /**
     * The port to perform the health check on.
     */
    @Parameter
    public String healthcheckPort;

    /**
     * The path to verify the application instances are deployed and healthy at.
     */
    @Parameter
    public String healthcheckPath;

    /**
     * The time-out to wait for the healthcheck to succeed.
     */
    @Parameter
    public Integer healthcheckTimeout;

    /**
     * The accompanying components, a Map of names and values.
     */
    @Parameter
    public Map<String, String> components = new HashMap<String, String>();

    /**
     * All additional jvm arguments the instances should be started.
     */
    @Parameter
    public String jvmArgs;

    /**
     * The name of the jvm main class.
     */
    @Parameter
    public String jvmMainClass;

    /**
     * All additional jvm main class arguments the instances should be started.
     */
    @Parameter
    public String jvmMainArgs;

    /**
     * Number of instances to run.
     */
    @Parameter
    public String instances;

    /**
     * Whether logs are enabled.
     */
    @Parameter
    public Boolean logs;

    /**
     * Whether logs are handled automatically.
     */
    @Parameter
    public Boolean logsAuto;

    /**
     * The directory to output the log files to.
     */
    @Parameter
    public String logsDir;

    /**
     * Whether to tail the logs.
     */
    @Parameter
    public Boolean logsTail;

    /**
     * CPU resource to provision.
     */
    @Parameter
    public String cpus;

    /**
     * RAM resource to provision.
     */
    @Parameter
    public Integer ram;

    /**
     * The ports the cluster should be mapped onto.
     */
    @Parameter
    public Map<String, String> portsmap = new TreeMap<String, String>();

    /**
     * The environment variables for the instances.
     */
    @Parameter
    public Map<String, String> envvars = new TreeMap<String, String>();

    /**
     * The environment to run it in.
     */
    @Parameter
    public String env;

    /**
     * The app to run it in.
     */
    @Parameter
    public String app;

    /**
     * The image to use.
     */
    @Parameter
    public String image;

    /**
     * The one and only component you want to run.
     */
    @Parameter
    public String component;

    /**
     * The current {@link org.apache.maven.project.MavenProject} instance.
     */
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    public MavenProject mavenProject;

    /**
     * Maven ProjectHelper.
     */
    @Component
    public MavenProjectHelper mavenProjectHelper;

    /**
     * The Maven settings.
     */
    @Parameter(defaultValue = "${settings}", readonly = true, required = true)
    public Settings mavenSettings;

    /**
     * The Maven runtime information, may provide the Maven version.
     */
    @Component
    public RuntimeInformation runtimeInformation;

    /**
     * The build directory to use for saving log and resource files under.
     */
    @Parameter(defaultValue = "${project.build.directory}", readonly = true)
    public String buildDir;

    @Parameter(property = "fentatra.serverid", defaultValue = "fentatra")
    private String serverid = "fentatra";  // The server id within the local settings.xml to read the credentials from if no user is configured yet

    @Parameter(property = "fentatra.configfile")
    private String configfile;  // If provided, reads a key-value property file with the deployment configuration

    /**
     * Executes the build with the given configuration.
     *
     * @throws MojoExecutionException If any error occurs.
     * @throws MojoFailureException  If the build should fail.
     */
    public final void execute() throws MojoExecutionException, MojoFailureException {
        // Each execution rebinds the shared static log target to the Maven log of this mojo.
        MavenLogAppender.init(getLog());

        // Returns before any config is read or client is created, so skipping also skips
        // credential decryption.
        if (skip) {
            getLog().info("Skipping fentatra execution");
            return;
        }

        // Copied into a system property only when the project defines it and no -D value is set,
        // and before the client is built.
        String console = mavenProject.getProperties().getProperty("fentatra.console");
        if (console != null && System.getProperty("fentatra.console") == null) {
            System.setProperty("fentatra.console", console);
        }

        boolean offline = mavenSettings.isOffline();

        // A Maven version below 3.3.3 triggers the warning; for example 3.2.5 warns and 3.3.3 does
        // not.
        String mavenVersion = runtimeInformation.getApplicationVersion().toString();
        String client = "Maven/" + mavenVersion;
        if (new Version(mavenVersion).compareTo(new Version("3.3.3")) < 0 && !versionWarningDisplayed) {
            versionWarningDisplayed = true;
            getLog().warn("Your Maven version is outdated and has known TLS/SSL issues => upgrade to Maven 3.3.3 or later to avoid problems");
        }

        // Config is merged from many sources. A later write to the same key wins, so the order
        // below sets the precedence.
        try {
            // bundle the Maven configuration into a Map
            Map<String, String> config = new HashMap<String, String>();

            // config files in the user's home directory, then in the current directory
            ConfigUtils.addConfigFromStandardConfigFiles(config, null);

            // An unreadable or missing external config file only logs a warning; the build goes on
            // with the other sources.
            if (configfile != null) {
                File file = new File(configfile);
                if (file.isFile() && file.canRead()) {
                    ConfigUtils.addConfigFromConfigFile(config, file);
                }
                else {
                    getLog().warn("Unable to read external config file: " + configfile + " => skipping ...");
                }
            }

            // settings.xml is consulted only when neither a config file nor the configuration
            // supplied a user. It assigns the user and secret fields, which then reach the map
            // through the putIfSet calls below.
            loadCredentialsFromSettings(config);

            putIfSet(config, "component", component);

            // Default payload: the attached artifact file, otherwise <build
            // dir>/<finalName>.<packaging>, for example target/app-1.0.jar. If neither exists,
            // payload stays null and no "payload" key is written.
            if (payload == null) {
                File artifact = mavenProject.getArtifact().getFile();
                if (artifact != null) {
                    payload = artifact.getAbsolutePath();
                } else {
                    File artifactFile = new File(mavenProject.getBuild().getDirectory() + "/" + mavenProject.getModel().getBuild().getFinalName() + "." + mavenProject.getPackaging());
                    if (artifactFile.canRead()) {
                        payload = artifactFile.getAbsolutePath();
                    }
                }
            }

            putIfSet(config, "payload", payload);
            putIfSet(config, "env", env);
            putIfSet(config, "app", app);
            putIfSet(config, "image", image);
            putIfSet(config, "instances", instances);
            putIfSet(config, "vault", vault);
            putIfSet(config, "apptype", apptype);
            putIfSet(config, "capacity", capacity);
            putIfSet(config, "user", user);
            putIfSet(config, "secret", secret);
            putIfSet(config, "mode", mode);
            putIfSet(config, "debug", debug);
            putIfSet(config, "debug.wait", debugWait);
            putIfSet(config, "strace", strace);
            putIfSet(config, "jvm.jmx", jmx);
            // Map parameters are flattened into dotted keys; for example ports {http=80} becomes
            // "ports.http" = "80".
            for (String port : ports.keySet()) {
                putIfSet(config, "ports." + port, ports.get(port));
            }
            putIfSet(config, "payload.port", payloadPort);
            putIfSet(config, "payload.path", payloadPath);
            putIfSet(config, "healthcheck", healthcheck);
            putIfSet(config, "healthcheck.port", healthcheckPort);
            putIfSet(config, "healthcheck.path", healthcheckPath);
            putIfSet(config, "healthcheck.timeout", healthcheckTimeout);
            // This loop variable shadows the component field set above.
            for (String component : components.keySet()) {
                putIfSet(config, "components." + component, components.get(component));
            }
            putIfSet(config, "jvm.args", jvmArgs);
            putIfSet(config, "jvm.main.class", jvmMainClass);
            putIfSet(config, "jvm.main.args", jvmMainArgs);
            putIfSet(config, "logs", logs);
            putIfSet(config, "logs.auto", logsAuto);
            putIfSet(config, "logs.tail", logsTail);
            // Defaults to "fentatra" under the build directory, for example target/fentatra. The
            // field keeps this value afterwards.
            if (logsDir == null) {
                logsDir = mavenProject.getBuild().getDirectory() + "/fentatra";
            }
            putIfSet(config, "logs.dir", logsDir);
            putIfSet(config, "cpus", cpus);
            putIfSet(config, "ram", ram);
            for (String localPort : portsmap.keySet()) {
                putIfSet(config, "portsmap." + localPort, portsmap.get(localPort));
            }
            for (String key : envvars.keySet()) {
                putIfSet(config, "envvars." + key, envvars.get(key));
            }

            // Maven project properties and then System Properties override the settings above
            ConfigUtils.addConfigFromProperties(config, mavenProject.getProperties());
            // System properties are applied last, so a -D value on the command line overrides
            // every other source.
            ConfigUtils.addConfigFromProperties(config, System.getProperties());

            // Credentials, base directory, console, platform and proxy come from the merged map, so
            // property and file values take part, not only the fields.
            FentatraConnectConfig connectConfig = new FentatraConnectConfig();
            connectConfig.configure(config);
            Fentatra fentatra = new Fentatra(connectConfig, client, true, offline);
            FentatraConfig fentatraConfig = fentatra.createConfig();
            fentatraConfig.configure(config);

            doExecute(fentatra, fentatraConfig);
        } catch (FentatraException e) {
            throw new MojoExecutionException("ERROR: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new MojoExecutionException("INTERNAL ERROR: " + e.getMessage(), e);
        }
    }

    /**
     * Fills the user and secret fields from the settings.xml server entry with id serverid. Does
     * nothing when the config or the user field already has a user, or the server entry is absent.
     */
    private void loadCredentialsFromSettings(Map<String, String> config) throws FentatraException {
        if (!config.containsKey("user") && user == null) {
            // check local settings.xml

            getLog().debug("Loading Fentatra credentials from settings.xml with server id '" + serverid + "' ...");
            Server server = mavenSettings.getServer(serverid);
            if (server != null) {
                getLog().debug("Configuring Fentatra credentials from settings.xml ...");

                user = server.getUsername();

                try {
                    // An anonymous subclass whose instance initializer sets the inherited _cipher
                    // field, so decryption works without a container injecting it.
                    SecDispatcher secDispatcher = new DefaultSecDispatcher(){{_cipher=new DefaultPlexusCipher();}};  // instantiate the default implementation directly
                    secret = secDispatcher.decrypt(server.getPassword());
                } catch (SecDispatcherException e) {
                    // Decryption failures become FentatraException, which execute() reports with
                    // the "ERROR:" prefix.
                    throw new FentatraException("Unable to decrypt secret", e);
                } catch (PlexusCipherException e) {
                    throw new FentatraException("Unable to initialize secret decryption", e);
                }
            }
        }
    }

    /**
     * Null values are skipped, so an unset parameter never erases a value from an earlier source.
     * Non-strings use toString(); for example Boolean.TRUE gives "true" and 30 gives "30".
     */
    private void putIfSet(Map<String, String> config, String key, Object value) {
        if (value != null) {
            config.put(key, value.toString());
        }
    }

    /**
     * Executes fentatra with the specified properties.
     *
     * @param fentatra
     *            The Fentatra client object to configure
     * @param config
     *            The command settings parsed from the Maven configuration
     * @throws Exception
     *             In case of unexpected errors
     */
    protected abstract void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception;

    /**
     * With onlyIfNotSet true, an existing property keeps its value. With false, it is always
     * overwritten.
     */
    protected void defineMavenProperty(String name, String value, boolean onlyIfNotSet) {
        if (onlyIfNotSet && mavenProject.getProperties().containsKey(name)) {
            return;
        }

        mavenProject.getProperties().setProperty(name, value);
        getLog().debug("Defined new Maven Property: " + name + " -> " + value);
    }
}
