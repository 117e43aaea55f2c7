/*
 * Holds the deployment settings read from a flat map of dotted string keys, each stored in a typed
 * FentatraConfigProperty, in a sorted map, or in one of six nested sections (debug, healthcheck,
 * jvm, logs, payload, windows). configure reads the top-level keys itself and hands the same map
 * to each section, which picks out its own keys. toMap goes the other way: it writes back only
 * properties that report isSet and merges in each section's map. Families such as components.,
 * envvars., ports., portsmap., tags. and logs.filter. are matched by prefix, and the text after
 * the prefix becomes the entry's name. removeAllValidKeys strips every key this class knows from a
 * caller's set, and VERSION is resolved once, at class load, from version.properties.
 */
package com.fentatra.generator.config;

import com.fentatra.base.aws.AwsELBName;
import com.fentatra.base.aws.AwsInstanceProfileArn;
import com.fentatra.base.aws.AwsSecurityGroupId;
import com.fentatra.base.aws.AwsSubnetId;
import com.fentatra.base.aws.AwsTagKey;
import com.fentatra.base.aws.AwsTagValue;
import com.fentatra.base.aws.AwsTargetGroupName;
import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.types.Capacity;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Domain;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.DateUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.newrelic.NewRelicLicenseKey;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FentatraConfig {
    /**
     * LOGGER must stay declared above VERSION. Static initialisers run in textual order, so if it
     * moved below, getVersion would run while LOGGER is still null and would fail as soon as it
     * tried to log its fallback message.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FentatraConfig.class);

    /**
     * Computed once, when the class is initialised, so every caller sees the same value for the
     * life of the JVM, including the timestamp-based fallback.
     */
    public static final Version VERSION = getVersion();

    /**
     * Reads the version and timestamp entries from version.properties on the classpath. If the
     * resource is missing, getResourceAsStream returns null and Properties.load rejects it with a
     * NullPointerException, which is why that exception is caught next to IOException. Either
     * failure yields 0.0.<current millis>, so two separate runs without the resource report
     * different versions.
     */
    private static Version getVersion() {
        Properties properties = new Properties();
        try {
            properties.load(FentatraConfig.class.getClassLoader().getResourceAsStream("version.properties"));
        } catch (IOException | NullPointerException e) {
            LOGGER.debug("Unable to load version info");
            return new Version("0.0." + System.currentTimeMillis());
        }

        String version = properties.getProperty("version");
        if (version.contains("${")) {
            // Version placeholder was not filtered at build time, so fall back to a timestamp-based version
            return new Version("0.0." + System.currentTimeMillis());
        }
        // A snapshot version has its suffix replaced by the build timestamp in epoch millis:
        // 1.4-SNAPSHOT built at millis T becomes 1.4.0.0.T. A version without the suffix comes
        // through unchanged, but the timestamp property is still parsed by DateUtils.
        return new Version(version.replace("-SNAPSHOT", ".0.0." + DateUtils.toUtcDateTime(properties.getProperty("timestamp")).getTime()));
    }

    /**
     * Mutates the caller's set in place, so that afterwards it holds only keys this class does not
     * recognise. Exact keys go in one bulk removal, including the deprecated spellings that
     * configure still reads, and prefix families are removed afterwards. A key newly read in
     * configure must also be listed here, or it will be left behind as unknown. An empty set
     * passes through with no effect.
     */
    public static void removeAllValidKeys(Set<String> keys) {
        // The KEY_ constants are compile-time string constants, so they can be referenced here
        // even though they are declared further down the class.
        keys.removeAll(Arrays.asList(
                KEY_APP,
                KEY_APPTYPE, // Deprecated
                KEY_APP_TYPE,
                KEY_CAPACITY,
                KEY_CMD,
                KEY_COMPONENT,
                KEY_CPUS,
                KEY_DB,
                KEY_DB_TYPE,
                KEY_DBTYPE, // Deprecated
                KEY_DEBUG,
                KEY_DEBUG_WAIT,
                KEY_DOMAIN,
                KEY_ELASTICIP,
                KEY_ELB,
                KEY_ENV,
                KEY_HEALTHCHECK,
                KEY_HEALTHCHECK_PATH,
                KEY_HEALTHCHECK_PORT,
                KEY_HEALTHCHECK_TIMEOUT,
                KEY_IMAGE,
                KEY_INSTANCEPROFILE,
                KEY_INSTANCES,
                KEY_JVM_ARGS,
                KEY_JVM_JMX,
                KEY_JVM_MAIN_ARGS,
                KEY_JVM_MAIN_CLASS,
                KEY_LINUX_ARGS,
                KEY_LIVE,
                KEY_LOGS_AUTO,
                KEY_LOGS_BOOT,
                KEY_LOGS_DIR,
                KEY_LOGS_LAYOUT,
                KEY_LOGS_TAIL,
                KEY_LOGS_TYPE,
                KEY_NEWRELIC_LICENSEKEY,
                KEY_PAYLOAD,
                KEY_PAYLOAD_PATH,
                KEY_PAYLOAD_PORT,
                KEY_PAYLOAD_SEARCHDIR,
                KEY_RAM,
                KEY_SECURITYGROUP,
                KEY_STRACE,
                KEY_SUBNET,
                KEY_SUBNETS,
                KEY_TARGETGROUP,
                KEY_TLS_TYPE,
                KEY_TMP,
                KEY_VAULT,
                KEY_VIRTUALBOX_NATNETWORK,
                KEY_WINDOWS_PASSWORD,
                KEY_WINDOWS_USER
        ));

        // Prefix families can't be listed one by one, so each remaining key is tested against the
        // six prefixes. Removing through the iterator avoids the ConcurrentModificationException
        // that calling keys.remove inside the loop would cause. For example components.db is
        // removed, while a bare key named components is not, because it lacks the trailing dot.
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();

            if (key.startsWith(KEY_COMPONENTS_PREFIX)) {
                iterator.remove();
            } else if (key.startsWith(KEY_ENVVARS_PREFIX)) {
                iterator.remove();
            } else if (key.startsWith(KEY_LOGS_FILTER_PREFIX)) {
                iterator.remove();
            } else if (key.startsWith(KEY_PORTS_PREFIX)) {
                iterator.remove();
            } else if (key.startsWith(KEY_PORTSMAP_PREFIX)) {
                iterator.remove();
            } else if (key.startsWith(KEY_TAGS_PREFIX)) {
                iterator.remove();
            }
        }
    }

    /**
     * Passed to AppCoordinates.of and ImageCoordinates.of when app and image are parsed, and to
     * LogsFilters through the logs section.
     */
    private final Owner owner;

    /**
     * Keys are looked up with Map.get and startsWith, so matching is exact and case-sensitive.
     * payloadSearchDir is the only camel-case key; all the others are lower case with dots.
     */
    private static final String KEY_APP = "app";
    /**
     * Deprecated spellings are still read by configure, together with their dotted replacements,
     * but toMap only ever writes the replacement key.
     */
    @Deprecated
    private static final String KEY_APPTYPE = "apptype";
    private static final String KEY_APP_TYPE = "app.type";
    private static final String KEY_CAPACITY = "capacity";
    private static final String KEY_CMD = "cmd";
    private static final String KEY_COMPONENT = "component";
    /**
     * Every prefix constant ends with a dot, and the rest of the key names the entry:
     * components.db=1.2 records version 1.2 for component db.
     */
    private static final String KEY_COMPONENTS_PREFIX = "components.";
    private static final String KEY_CPUS = "cpus";
    private static final String KEY_DB = "db";
    @Deprecated
    private static final String KEY_DBTYPE = "dbtype";
    private static final String KEY_DB_TYPE = "db.type";
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_DEBUG_WAIT = "debug.wait";
    /**
     * Package-private, unlike most keys, so other classes in this package can refer to these key
     * names.
     */
    static final String KEY_DOMAIN = "domain";
    static final String KEY_ELASTICIP = "elasticip";
    private static final String KEY_ELB = "elb";
    private static final String KEY_ENV = "env";
    private static final String KEY_ENVVARS_PREFIX = "envvars.";
    private static final String KEY_HEALTHCHECK = "healthcheck";
    private static final String KEY_HEALTHCHECK_PATH = "healthcheck.path";
    private static final String KEY_HEALTHCHECK_PORT = "healthcheck.port";
    private static final String KEY_HEALTHCHECK_TIMEOUT = "healthcheck.timeout";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_INSTANCEPROFILE = "instanceprofile";
    private static final String KEY_INSTANCES = "instances";
    private static final String KEY_JVM_ARGS = "jvm.args";
    private static final String KEY_JVM_JMX = "jvm.jmx";
    private static final String KEY_JVM_MAIN_CLASS = "jvm.main.class";
    private static final String KEY_JVM_MAIN_ARGS = "jvm.main.args";
    private static final String KEY_LINUX_ARGS = "linux.args";
    private static final String KEY_LIVE = "live";
    private static final String KEY_LOGS_AUTO = "logs.auto";
    private static final String KEY_LOGS_BOOT = "logs.boot";
    private static final String KEY_LOGS_DIR = "logs.dir";
    private static final String KEY_LOGS_FILTER_PREFIX = "logs.filter.";
    private static final String KEY_LOGS_LAYOUT = "logs.layout";
    private static final String KEY_LOGS_TAIL = "logs.tail";
    private static final String KEY_LOGS_TYPE = "logs.type";
    private static final String KEY_NEWRELIC_LICENSEKEY = "newrelic.licensekey";
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_PAYLOAD_PATH = "payload.path";
    private static final String KEY_PAYLOAD_PORT = "payload.port";
    private static final String KEY_PAYLOAD_SEARCHDIR = "payloadSearchDir";
    static final String KEY_PORTS_PREFIX = "ports.";
    private static final String KEY_PORTSMAP_PREFIX = "portsmap.";
    private static final String KEY_RAM = "ram";
    private static final String KEY_SECURITYGROUP = "securitygroup";
    private static final String KEY_STRACE = "strace";
    @Deprecated
    private static final String KEY_SUBNET = "subnet";
    private static final String KEY_SUBNETS = "subnets";
    private static final String KEY_TAGS_PREFIX = "tags.";
    private static final String KEY_TARGETGROUP = "targetgroup";
    private static final String KEY_TLS_TYPE = "tls.type";
    private static final String KEY_TMP = "tmp";
    private static final String KEY_VAULT = "vault";
    private static final String KEY_VIRTUALBOX_NATNETWORK = "virtualbox.natnetwork";
    private static final String KEY_WINDOWS_PASSWORD = "windows.password";
    private static final String KEY_WINDOWS_USER = "windows.user";

    /**
     * Properties are built with their default where one exists. app, capacity, cmd, component,
     * image, instanceprofile, newrelicLicensekey and securitygroup start with none.
     */
    public final FentatraConfigProperty<AppCoordinates> app = new FentatraConfigProperty<>();
    public final FentatraConfigProperty<AppType> appType = new FentatraConfigProperty<>(AppType.SINGLE_INSTANCE);
    public final FentatraConfigProperty<Capacity> capacity = new FentatraConfigProperty<>();
    public final FentatraConfigProperty<String> cmd = new FentatraConfigProperty<>();
    public final FentatraConfigProperty<ComponentId> component = new FentatraConfigProperty<>();
    /**
     * TreeMap keeps entries sorted by key. configure adds to these maps without ever clearing
     * them, so calling it again merges entries, and a repeated key overwrites the earlier value.
     */
    public final Map<ComponentId, Version> components = new TreeMap<>();
    public final FentatraConfigProperty<CpuCount> cpus = new FentatraConfigProperty<>(CpuCount.of(2));
    public final FentatraConfigProperty<Boolean> db = new FentatraConfigProperty<>(false);
    public final FentatraConfigProperty<DbType> dbType = new FentatraConfigProperty<>(DbType.NONE);
    public final DebugFentatraConfig debug = new DebugFentatraConfig();
    public final FentatraConfigProperty<Domain> domain = new FentatraConfigProperty<>(Domain.AUTO);
    public final FentatraConfigProperty<IpAddress> elasticip = new FentatraConfigProperty<>(IpAddress.AUTO);
    public final FentatraConfigProperty<AwsELBName> elb = new FentatraConfigProperty<>(AwsELBName.AUTO);
    public final FentatraConfigProperty<EnvName> env = new FentatraConfigProperty<>(EnvName.DEV);
    public final Map<EnvVarName, EnvVarValue> envvars = new TreeMap<>();
    public final HealthcheckFentatraConfig healthcheck = new HealthcheckFentatraConfig();
    public final FentatraConfigProperty<ImageCoordinates> image = new FentatraConfigProperty<>();
    public final FentatraConfigProperty<AwsInstanceProfileArn> instanceprofile = new FentatraConfigProperty<>();
    /**
     * Each config object gets its own empty TreeSet as the default, so separate instances never
     * share one mutable set.
     */
    public final FentatraConfigProperty<Set<InstanceId>> instances = new FentatraConfigProperty<>(new TreeSet<InstanceId>());
    public final JvmFentatraConfig jvm = new JvmFentatraConfig();
    public final FentatraConfigProperty<String> linuxArgs = new FentatraConfigProperty<>("quiet");
    public final FentatraConfigProperty<Boolean> live = new FentatraConfigProperty<>(false);
    /**
     * Assigned in the constructor rather than inline because it needs owner, and field
     * initialisers run before the constructor body has stored owner.
     */
    public final LogsFentatraConfig logs;
    public final FentatraConfigProperty<NewRelicLicenseKey> newrelicLicensekey = new FentatraConfigProperty<>();
    public final PayloadFentatraConfig payload = new PayloadFentatraConfig();
    public final Map<PortName, Port> ports = new TreeMap<>();
    public final Map<PortName, Port> portsmap = new TreeMap<>();
    public final FentatraConfigProperty<RamMB> ram = new FentatraConfigProperty<>(RamMB.of(1024));
    public final FentatraConfigProperty<AwsSecurityGroupId> securitygroup = new FentatraConfigProperty<>();
    public final FentatraConfigProperty<Boolean> strace = new FentatraConfigProperty<>(false);
    public final FentatraConfigProperty<Set<AwsSubnetId>> subnets = new FentatraConfigProperty<>(new TreeSet<AwsSubnetId>());
    public final Map<AwsTagKey, AwsTagValue> tags = new TreeMap<>();
    public final FentatraConfigProperty<AwsTargetGroupName> targetgroup = new FentatraConfigProperty<>(AwsTargetGroupName.AUTO);
    public final FentatraConfigProperty<TlsType> tlsType = new FentatraConfigProperty<>(TlsType.NONE);
    public final FentatraConfigProperty<TmpGB> tmp = new FentatraConfigProperty<>(TmpGB.of(1));
    public final FentatraConfigProperty<Boolean> vault = new FentatraConfigProperty<>(false);
    public final FentatraConfigProperty<Boolean> virtualboxNatnetwork = new FentatraConfigProperty<>(false);
    public final WindowsFentatraConfig windows = new WindowsFentatraConfig();

    /**
     * Field initialisers have already run when this body starts; owner is stored first so the logs
     * section can then be built with it.
     */
    public FentatraConfig(Owner owner) {
        this.owner = owner;
        this.logs = new LogsFentatraConfig(owner);
    }

    /**
     * Reads every known key from cfg. cfg.get returns null for an absent key, and each of()
     * factory together with the property's set decides what that null means for that property.
     * Each prefix family is found by a full scan of cfg, so the cost grows with the size of the
     * map times the number of families. Nested sections are configured in place and keep the same
     * objects.
     */
    public void configure(Map<String, String> cfg) {
        app.set(AppCoordinates.of(cfg.get(KEY_APP), owner));
        // The current app.type value and the deprecated apptype value are handed over together,
        // and the two-argument set decides which one wins.
        appType.set(AppType.of(cfg.get(KEY_APP_TYPE)), AppType.of(cfg.get(KEY_APPTYPE)));
        capacity.set(Capacity.of(cfg.get(KEY_CAPACITY)));
        cmd.set(cfg.get(KEY_CMD));
        component.set(ComponentId.of(cfg.get(KEY_COMPONENT)));
        // Each components.<id>=<version> entry becomes one map entry, keyed by the text after the
        // prefix.
        for (Map.Entry<String, String> entry : cfg.entrySet()) {
            if (entry.getKey().startsWith(KEY_COMPONENTS_PREFIX)) {
                components.put(ComponentId.of(entry.getKey().substring(KEY_COMPONENTS_PREFIX.length())), new Version(entry.getValue(), true));
            }
        }
        cpus.set(CpuCount.of(cfg.get(KEY_CPUS)));
        db.set(ConfigUtils.booleanOf(cfg, KEY_DB));
        // Same pairing as for app type: db.type is passed first, followed by the deprecated
        // dbtype.
        dbType.set(DbType.of(cfg.get(KEY_DB_TYPE)), DbType.of(cfg.get(KEY_DBTYPE)));
        // Each nested section receives the whole map and reads only its own keys from it.
        debug.configure(cfg);
        domain.set(Domain.of(cfg.get(KEY_DOMAIN)));
        elasticip.set(IpAddress.of(cfg.get(KEY_ELASTICIP)));
        elb.set(AwsELBName.of(cfg.get(KEY_ELB)));
        env.set(EnvName.of(cfg.get(KEY_ENV)));
        for (Map.Entry<String, String> entry : cfg.entrySet()) {
            if (entry.getKey().startsWith(KEY_ENVVARS_PREFIX)) {
                // The suffix becomes the variable name, so envvars.JAVA_HOME=/opt/jdk yields the
                // name JAVA_HOME. The raw value is wrapped by EnvVarValue.flexi.
                envvars.put(EnvVarName.of(entry.getKey().substring(KEY_ENVVARS_PREFIX.length())), EnvVarValue.flexi(entry.getValue()));
            }
        }
        healthcheck.configure(cfg);
        image.set(ImageCoordinates.of(cfg.get(KEY_IMAGE), owner));
        instanceprofile.set(AwsInstanceProfileArn.of(cfg.get(KEY_INSTANCEPROFILE)));
        instances.set(ConfigUtils.instanceIdSetOf(cfg.get(KEY_INSTANCES)));
        jvm.configure(cfg);
        linuxArgs.set(cfg.get(KEY_LINUX_ARGS));
        live.set(ConfigUtils.booleanOf(cfg, KEY_LIVE));
        logs.configure(cfg);
        newrelicLicensekey.set(NewRelicLicenseKey.of(cfg.get(KEY_NEWRELIC_LICENSEKEY)));
        payload.configure(cfg);
        // The port name's own protocol is passed to Port.of as the fallback protocol, so a
        // ports.<name> entry and a portsmap.<name> entry with the same name parse their values
        // alike. The two maps are filled by identical loops but kept separate.
        for (Map.Entry<String, String> entry : cfg.entrySet()) {
            if (entry.getKey().startsWith(KEY_PORTS_PREFIX)) {
                PortName portName = PortName.of(entry.getKey().substring(KEY_PORTS_PREFIX.length()));
                Protocol defaultProtocol = portName.getProtocol();
                ports.put(portName, Port.of(entry.getValue(), defaultProtocol));
            }
        }
        for (Map.Entry<String, String> entry : cfg.entrySet()) {
            if (entry.getKey().startsWith(KEY_PORTSMAP_PREFIX)) {
                PortName portName = PortName.of(entry.getKey().substring(KEY_PORTSMAP_PREFIX.length()));
                Protocol defaultProtocol = portName.getProtocol();
                portsmap.put(portName, Port.of(entry.getValue(), defaultProtocol));
            }
        }
        ram.set(RamMB.of(cfg.get(KEY_RAM)));
        securitygroup.set(AwsSecurityGroupId.of(cfg.get(KEY_SECURITYGROUP)));
        strace.set(ConfigUtils.booleanOf(cfg, KEY_STRACE));
        // Merges the deprecated single subnet key with the subnets list into one sorted set
        // without duplicates: subnet=a together with subnets=a,b gives {a, b}. A null result from
        // either parser is simply skipped.
        Set<AwsSubnetId> awsSubnetIds = new TreeSet<>();
        AwsSubnetId awsSubnetId = AwsSubnetId.of(cfg.get(KEY_SUBNET));
        if (awsSubnetId != null) {
            awsSubnetIds.add(awsSubnetId);
        }
        Set<AwsSubnetId> subnetIds = ConfigUtils.awsSubnetIdSetOf(cfg.get(KEY_SUBNETS));
        if (subnetIds != null) {
            awsSubnetIds.addAll(subnetIds);
        }
        // subnets is set only when at least one id was found, so absent or empty input leaves the
        // current value untouched, which at first is the empty default set.
        if (!awsSubnetIds.isEmpty()) {
            subnets.set(awsSubnetIds);
        }
        for (Map.Entry<String, String> entry : cfg.entrySet()) {
            if (entry.getKey().startsWith(KEY_TAGS_PREFIX)) {
                // Tag keys and values are wrapped as they stand, and a later tags. entry with the
                // same suffix replaces an earlier one.
                tags.put(AwsTagKey.of(entry.getKey().substring(KEY_TAGS_PREFIX.length())), AwsTagValue.of(entry.getValue()));
            }
        }
        targetgroup.set(AwsTargetGroupName.of(cfg.get(KEY_TARGETGROUP)));
        tlsType.set(TlsType.of(cfg.get(KEY_TLS_TYPE)));
        tmp.set(TmpGB.of(cfg.get(KEY_TMP)));
        vault.set(ConfigUtils.booleanOf(cfg, KEY_VAULT));
        virtualboxNatnetwork.set(ConfigUtils.booleanOf(cfg, KEY_VIRTUALBOX_NATNETWORK));
        windows.configure(cfg);
    }

    /**
     * Rebuilds a flat, key-sorted map from the current state, turning each value back into text
     * through its type's own accessor. Only properties whose isSet is true are written. Deprecated
     * keys are never written, so a config read with apptype comes back as app.type. Environment
     * variable values, the New Relic license key and the Windows password go through censor first,
     * so the result shows masked text rather than the values configure was given.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new TreeMap<>();
        if (app.isSet()) {
            map.put(KEY_APP, app.getConfigured().getCoordinates());
        }
        if (appType.isSet()) {
            map.put(KEY_APP_TYPE, appType.getConfigured().getName());
        }
        if (capacity.isSet()) {
            map.put(KEY_CAPACITY, capacity.getConfigured().getDescriptor());
        }
        if (cmd.isSet()) {
            map.put(KEY_CMD, cmd.getConfigured());
        }
        if (component.isSet()) {
            map.put(KEY_COMPONENT, component.getConfigured().getId());
        }
        for (Map.Entry<ComponentId, Version> entry : components.entrySet()) {
            map.put(KEY_COMPONENTS_PREFIX + entry.getKey().toString(), entry.getValue().getVersion());
        }
        if (cpus.isSet()) {
            map.put(KEY_CPUS, cpus.getConfigured().toString());
        }
        if (db.isSet()) {
            map.put(KEY_DB, db.getConfigured().toString());
        }
        if (dbType.isSet()) {
            map.put(KEY_DB_TYPE, dbType.getConfigured().getName());
        }
        // Section maps are merged with putAll. They cannot overwrite top-level entries, because
        // each section writes only its own key constants.
        map.putAll(debug.toMap());
        if (domain.isSet()) {
            map.put(KEY_DOMAIN, domain.getConfigured().getDomain());
        }
        if (elasticip.isSet()) {
            map.put(KEY_ELASTICIP, elasticip.getConfigured().getIpAddress());
        }
        if (elb.isSet()) {
            map.put(KEY_ELB, elb.getConfigured().getName());
        }
        if (env.isSet()) {
            map.put(KEY_ENV, env.getConfigured().getName());
        }
        for (Map.Entry<EnvVarName, EnvVarValue> entry : envvars.entrySet()) {
            // Every environment variable value is masked the same way regardless of its name,
            // because any of them may hold a secret.
            map.put(KEY_ENVVARS_PREFIX + entry.getKey().toString(), censor(entry.getValue().getValue()));
        }
        map.putAll(healthcheck.toMap());
        if (image.isSet()) {
            map.put(KEY_IMAGE, image.getConfigured().toString());
        }
        if (instanceprofile.isSet()) {
            map.put(KEY_INSTANCEPROFILE, instanceprofile.getConfigured().getValue());
        }
        if (instances.isSet()) {
            // Unlike the other properties, instances and subnets are read with get() and joined
            // with commas into a single value.
            map.put(KEY_INSTANCES, StringUtils.collectionToDelimitedString(instances.get(), ","));
        }
        map.putAll(jvm.toMap());
        if (linuxArgs.isSet()) {
            map.put(KEY_LINUX_ARGS, linuxArgs.getConfigured());
        }
        if (live.isSet()) {
            map.put(KEY_LIVE, live.getConfigured().toString());
        }
        map.putAll(logs.toMap());
        if (newrelicLicensekey.isSet()) {
            map.put(KEY_NEWRELIC_LICENSEKEY, censor(newrelicLicensekey.getConfigured().getLicenseKey()));
        }
        map.putAll(payload.toMap());
        // The PortName is appended to the prefix through its string form, and each port is
        // rendered with toSpec.
        for (Map.Entry<PortName, Port> entry : ports.entrySet()) {
            map.put(KEY_PORTS_PREFIX + entry.getKey(), entry.getValue().toSpec());
        }
        for (Map.Entry<PortName, Port> entry : portsmap.entrySet()) {
            map.put(KEY_PORTSMAP_PREFIX + entry.getKey(), entry.getValue().toSpec());
        }
        if (ram.isSet()) {
            map.put(KEY_RAM, ram.getConfigured().toString());
        }
        if (securitygroup.isSet()) {
            map.put(KEY_SECURITYGROUP, securitygroup.getConfigured().getValue());
        }
        if (strace.isSet()) {
            map.put(KEY_STRACE, strace.getConfigured().toString());
        }
        if (subnets.isSet()) {
            map.put(KEY_SUBNETS, StringUtils.collectionToDelimitedString(subnets.get(), ","));
        }
        for (Map.Entry<AwsTagKey, AwsTagValue> entry : tags.entrySet()) {
            map.put(KEY_TAGS_PREFIX + entry.getKey().toString(), entry.getValue().getValue());
        }
        if (targetgroup.isSet()) {
            map.put(KEY_TARGETGROUP, targetgroup.getConfigured().getName());
        }
        if (tlsType.isSet()) {
            map.put(KEY_TLS_TYPE, tlsType.getConfigured().getName());
        }
        if (tmp.isSet()) {
            map.put(KEY_TMP, tmp.getConfigured().toString());
        }
        if (vault.isSet()) {
            map.put(KEY_VAULT, vault.getConfigured().toString());
        }
        if (virtualboxNatnetwork.isSet()) {
            map.put(KEY_VIRTUALBOX_NATNETWORK, virtualboxNatnetwork.getConfigured().toString());
        }
        map.putAll(windows.toMap());
        return map;
    }

    public Owner getOwner() {
        return owner;
    }

    /**
     * Each nested section has a package-private constructor, so only FentatraConfig creates them.
     * Each one reads and writes only its own keys.
     */
    public static class DebugFentatraConfig {
        public final FentatraConfigProperty<Boolean> enabled = new FentatraConfigProperty<>(false);
        public final FentatraConfigProperty<Boolean> wait = new FentatraConfigProperty<>(false);

        DebugFentatraConfig() {}

        /**
         * booleanOf takes the whole map and the key, rather than an already fetched value.
         */
        void configure(Map<String, String> cfg) {
            enabled.set(ConfigUtils.booleanOf(cfg, KEY_DEBUG));
            wait.set(ConfigUtils.booleanOf(cfg, KEY_DEBUG_WAIT));
        }

        Map<String, String> toMap() {
            Map<String, String> map = new TreeMap<>();
            if (enabled.isSet()) {
                map.put(KEY_DEBUG, enabled.getConfigured().toString());
            }
            if (wait.isSet()) {
                map.put(KEY_DEBUG_WAIT, wait.getConfigured().toString());
            }
            return map;
        }
    }

    public static class HealthcheckFentatraConfig {
        /**
         * Health checking is on by default, with a timeout built from the string 300; path and
         * port start unset.
         */
        public final FentatraConfigProperty<Boolean> enabled = new FentatraConfigProperty<>(true);
        public final FentatraConfigProperty<Path> path = new FentatraConfigProperty<>();
        public final FentatraConfigProperty<PortName> port = new FentatraConfigProperty<>();
        public final FentatraConfigProperty<HealthcheckTimeout> timeout = new FentatraConfigProperty<>(HealthcheckTimeout.of("300"));

        HealthcheckFentatraConfig() {}

        void configure(Map<String, String> cfg) {
            this.enabled.set(ConfigUtils.booleanOf(cfg, KEY_HEALTHCHECK));
            this.path.set(Path.of(cfg.get(KEY_HEALTHCHECK_PATH)));
            this.port.set(PortName.of(cfg.get(KEY_HEALTHCHECK_PORT)));
            this.timeout.set(HealthcheckTimeout.of(cfg.get(KEY_HEALTHCHECK_TIMEOUT)));
        }

        Map<String, String> toMap() {
            Map<String, String> map = new TreeMap<>();
            if (enabled.isSet()) {
                map.put(KEY_HEALTHCHECK, enabled.getConfigured().toString());
            }
            if (path.isSet()) {
                map.put(KEY_HEALTHCHECK_PATH, path.getConfigured().getPath());
            }
            if (port.isSet()) {
                map.put(KEY_HEALTHCHECK_PORT, port.getConfigured().getName());
            }
            if (timeout.isSet()) {
                // Concatenating an empty string turns the timeout's value into text.
                map.put(KEY_HEALTHCHECK_TIMEOUT, timeout.getConfigured().getValue() + "");
            }
            return map;
        }
    }

    public static class JvmFentatraConfig {
        /**
         * args, mainClass and mainArgs hold raw strings that are stored and written back unparsed;
         * jmx is the only typed field in this section.
         */
        public final FentatraConfigProperty<String> args = new FentatraConfigProperty<>();
        public final FentatraConfigProperty<String> mainClass = new FentatraConfigProperty<>();
        public final FentatraConfigProperty<String> mainArgs = new FentatraConfigProperty<>();
        public final FentatraConfigProperty<Boolean> jmx = new FentatraConfigProperty<>(false);

        JvmFentatraConfig() {}

        void configure(Map<String, String> cfg) {
            args.set(cfg.get(KEY_JVM_ARGS));
            mainClass.set(cfg.get(KEY_JVM_MAIN_CLASS));
            mainArgs.set(cfg.get(KEY_JVM_MAIN_ARGS));
            jmx.set(ConfigUtils.booleanOf(cfg, KEY_JVM_JMX));
        }

        Map<String, String> toMap() {
            Map<String, String> map = new TreeMap<>();
            if (args.isSet()) {
                map.put(KEY_JVM_ARGS, args.getConfigured());
            }
            if (mainClass.isSet()) {
                map.put(KEY_JVM_MAIN_CLASS, mainClass.getConfigured());
            }
            if (mainArgs.isSet()) {
                map.put(KEY_JVM_MAIN_ARGS, mainArgs.getConfigured());
            }
            if (jmx.isSet()) {
                map.put(KEY_JVM_JMX, jmx.getConfigured().toString());
            }
            return map;
        }
    }

    public static class LogsFentatraConfig {
        public final FentatraConfigProperty<Boolean> auto = new FentatraConfigProperty<>(true);
        public final FentatraConfigProperty<Boolean> boot = new FentatraConfigProperty<>(true);
        public final FentatraConfigProperty<String> dir = new FentatraConfigProperty<>();
        /**
         * Built from owner in the constructor. configure adds one filter for each
         * logs.filter.<field> key, mapping the suffix to a field through
         * LogsFieldName.fromFilterName.
         */
        public final LogsFilters filter;
        public final FentatraConfigProperty<LogsLayout> layout = new FentatraConfigProperty<>(LogsLayout.DEFAULT);
        public final FentatraConfigProperty<Boolean> tail = new FentatraConfigProperty<>(false);
        public final FentatraConfigProperty<LogsType> type = new FentatraConfigProperty<>(LogsType.CLOUDWATCH_LOGS);

        LogsFentatraConfig(Owner owner) {
            filter = new LogsFilters(owner);
        }

        void configure(Map<String, String> cfg) {
            auto.set(ConfigUtils.booleanOf(cfg, KEY_LOGS_AUTO));
            boot.set(ConfigUtils.booleanOf(cfg, KEY_LOGS_BOOT));
            dir.set(cfg.get(KEY_LOGS_DIR));
            // Filters are added straight to the existing LogsFilters object, so calling configure
            // again adds to any filters already present.
            for (Map.Entry<String, String> entry : cfg.entrySet()) {
                if (entry.getKey().startsWith(KEY_LOGS_FILTER_PREFIX)) {
                    filter.addFilter(LogsFieldName.fromFilterName(entry.getKey().substring(KEY_LOGS_FILTER_PREFIX.length())), entry.getValue());
                }
            }
            layout.set(LogsLayout.of(cfg.get(KEY_LOGS_LAYOUT)));
            tail.set(ConfigUtils.booleanOf(cfg, KEY_LOGS_TAIL));
            type.set(LogsType.of(cfg.get(KEY_LOGS_TYPE)));
        }

        Map<String, String> toMap() {
            Map<String, String> map = new TreeMap<>();
            if (auto.isSet()) {
                map.put(KEY_LOGS_AUTO, auto.getConfigured().toString());
            }
            if (boot.isSet()) {
                map.put(KEY_LOGS_BOOT, boot.getConfigured().toString());
            }
            if (dir.isSet()) {
                map.put(KEY_LOGS_DIR, dir.getConfigured());
            }
            if (layout.isSet()) {
                map.put(KEY_LOGS_LAYOUT, layout.getConfigured().getSpec());
            }
            if (tail.isSet()) {
                map.put(KEY_LOGS_TAIL, tail.getConfigured().toString());
            }
            if (type.isSet()) {
                map.put(KEY_LOGS_TYPE, type.getConfigured().getName());
            }
            return map;
        }
    }

    public static class PayloadFentatraConfig {
        public final FentatraConfigProperty<String> location = new FentatraConfigProperty<>();
        public final FentatraConfigProperty<Path> path = new FentatraConfigProperty<>(Path.of("/"));
        public final FentatraConfigProperty<PortName> port = new FentatraConfigProperty<>();
        /**
         * Defaults to the JVM's working directory as it was when this section was constructed;
         * later changes to user.dir do not affect it.
         */
        public final FentatraConfigProperty<String> searchDir = new FentatraConfigProperty<>(System.getProperty("user.dir"));

        PayloadFentatraConfig() {}

        void configure(Map<String, String> cfg) {
            location.set(cfg.get(KEY_PAYLOAD));
            path.set(Path.of(cfg.get(KEY_PAYLOAD_PATH)));
            port.set(PortName.of(cfg.get(KEY_PAYLOAD_PORT)));
            searchDir.set(cfg.get(KEY_PAYLOAD_SEARCHDIR));
        }

        Map<String, String> toMap() {
            Map<String, String> map = new TreeMap<>();
            if (location.isSet()) {
                map.put(KEY_PAYLOAD, location.getConfigured());
            }
            if (path.isSet()) {
                map.put(KEY_PAYLOAD_PATH, path.getConfigured().getPath());
            }
            if (port.isSet()) {
                map.put(KEY_PAYLOAD_PORT, port.getConfigured().getName());
            }
            if (searchDir.isSet()) {
                map.put(KEY_PAYLOAD_SEARCHDIR, searchDir.getConfigured());
            }
            return map;
        }
    }

    public static class WindowsFentatraConfig {
        /**
         * Defaults to the account name reported by the user.name system property, read when the
         * section is constructed.
         */
        public final FentatraConfigProperty<String> user = new FentatraConfigProperty<>(System.getProperty("user.name"));
        public final FentatraConfigProperty<String> password = new FentatraConfigProperty<>();

        WindowsFentatraConfig() {}

        void configure(Map<String, String> cfg) {
            user.set(cfg.get(KEY_WINDOWS_USER));
            password.set(cfg.get(KEY_WINDOWS_PASSWORD));
        }

        Map<String, String> toMap() {
            Map<String, String> map = new TreeMap<>();
            if (user.isSet()) {
                map.put(KEY_WINDOWS_USER, user.getConfigured());
            }
            if (password.isSet()) {
                // The password is masked like the other secret values before it is put in the map.
                map.put(KEY_WINDOWS_PASSWORD, censor(password.getConfigured()));
            }
            return map;
        }
    }

    /**
     * Keeps at most the first four characters and asks trimOrPad to bring the result back to the
     * original length with '*': an eight-character value becomes its first four characters
     * followed by padding. Values shorter than four characters keep none of their characters and
     * are built from the empty string up to their own length. original must not be null, since its
     * length is read straight away.
     */
    private static String censor(String original) {
        if (original.length() < 4) {
            return StringUtils.trimOrPad("", original.length(), '*');
        }
        return StringUtils.trimOrPad(original.substring(0, 4), original.length(), '*');
    }
}
