/*
 * Builds launch options by copying each value that a FentatraConfig marks as set. The public
 * constructor does this through configure, while the package-private constructor skips it and
 * leaves every field at its initial value for setters to fill. Ports start from the config's
 * ports, then gain default DEBUG and JMX entries when those features are on and the config names
 * no such port. The separate portsMap is copied from the config's portsmap and rejected if two
 * names share one Port. getPorts and getEnvVars return read-only views, but getPortsMap returns
 * the live map.
 */
package com.fentatra.client.core.internal.platform;

import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.port.Restriction;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.util.CollectionUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.RamMB;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Launch options read from a FentatraConfig. Any field the config leaves unset keeps its default:
 * boot and auto logs on, env DEV, everything else null or false.
 */
public class LaunchSettings {

	/**
	 * Runs no configure step, so logsBoot and logsAuto stay true, env stays DEV, and every other
	 * field stays null or false until a setter or add method changes it.
	 */
	LaunchSettings() {
	}

	public LaunchSettings(FentatraConfig config) {
		configure(config);
	}

	/**
	 * TreeMap keeps entries ordered by PortName, and a second put under the same name replaces the
	 * first.
	 */
	private final Map<PortName, Port> ports = new TreeMap<PortName, Port>();

	/**
	 * Boxed Booleans stay null when the config leaves them unset, so callers can tell "not
	 * configured" apart from an explicit false.
	 */
	private Boolean healthcheck;
	private PortName healthcheckPort;
	private Path healthcheckPath;
	private HealthcheckTimeout healthcheckTimeout;
	private Boolean debug;
	private Boolean debugWait;
	private TmpGB tmp;
	private String jvmArgs;
	private String jvmMainClass;
	private String jvmMainArgs;
	private Boolean jvmJmx;
	/**
	 * Primitive flags default to true and change only when the config sets them.
	 */
	private boolean logsBoot = true;
	private boolean logsAuto = true;
	private boolean logsTail;
	private String logsDir;
	private CpuCount cpus;
	private RamMB ramInMB;
	/**
	 * Kept apart from ports; configure fills it from the config's portsmap and checks it for
	 * shared target Ports.
	 */
	private final Map<PortName, Port> portsMap = new TreeMap<PortName, Port>();
	private EnvName env = EnvName.DEV;
	private final Map<EnvVarName, EnvVarValue> envVars = new TreeMap<EnvVarName, EnvVarValue>();


	public boolean isLogsBoot() {
		return logsBoot;
	}

	public boolean isLogsAuto() {
		return logsAuto;
	}

	public boolean isLogsTail() {
		return logsTail;
	}

	public String getLogsDir() {
		return logsDir;
	}
	
	public PortName getHealthcheckPort() {
		return healthcheckPort;
	}

	public Path getHealthcheckPath() {
		return healthcheckPath;
	}

	public HealthcheckTimeout getHealthcheckTimeout() {
		return healthcheckTimeout;
	}

	public CpuCount getCpus() {
		return cpus;
	}

	public void setCpus(CpuCount cpus) {
		this.cpus = cpus;
	}

	public RamMB getRamInMB() {
		return ramInMB;
	}

	public void setRam(RamMB ramInMB) {
		this.ramInMB = ramInMB;
	}

	public TmpGB getTmp() {
		return tmp;
	}

	public void setTmp(TmpGB tmp) {
		this.tmp = tmp;
	}

	public String getJvmArgs() {
		return jvmArgs;
	}

	public String getJvmMainClass() {
		return jvmMainClass;
	}

	public String getJvmMainArgs() {
		return jvmMainArgs;
	}

	public Boolean getJvmJmx() {
		return jvmJmx;
	}

	/**
	 * Returns the live map, so caller changes reach this object and skip the duplicate check done
	 * in configure.
	 */
	public Map<PortName, Port> getPortsMap() {
		return portsMap;
	}

	/**
	 * Port.of parses the spec, and an existing entry with the same name is overwritten.
	 */
	public void addPort(String name, String spec) {
		ports.put(PortName.of(name), Port.of(spec));
	}    

	/**
	 * Read-only view of the live map, so entries added later through addPort still show up in it.
	 */
	public Map<PortName, Port> getPorts() {
		return Collections.unmodifiableMap(ports);
	}

	/**
	 * An existing variable with the same name is replaced; the value is wrapped through
	 * EnvVarValue.flexi.
	 */
	void addEnvironmentVariable(String name, String value) {
		envVars.put(EnvVarName.of(name), EnvVarValue.flexi(value));
	}

	public Map<EnvVarName, EnvVarValue> getEnvVars() {
		return Collections.unmodifiableMap(envVars);
	}

	public EnvName getEnv() {
		return env;
	}

	public void setEnv(EnvName env) {
		this.env = env;
	}

	public Boolean getHealthcheck() {
		return healthcheck;
	}

	public void setHealthcheck(Boolean healthcheck) {
		this.healthcheck = healthcheck;
	}

	public Boolean getDebug() {
		return debug;
	}

	public void setDebug(Boolean debug) {
		this.debug = debug;
	}

	public Boolean getDebugWait() {
		return debugWait;
	}

	/**
	 * Each optional value is copied only when isSet is true, so unset entries keep the defaults
	 * from the field initializers.
	 */
	private void configure(FentatraConfig config) {
		if (config.healthcheck.enabled.isSet()) {
			setHealthcheck(config.healthcheck.enabled.get());
		}
		if (config.healthcheck.port.isSet()) {
			healthcheckPort = config.healthcheck.port.get();
		}
		if (config.healthcheck.path.isSet()) {
			healthcheckPath = config.healthcheck.path.get();
		}
		if (config.healthcheck.timeout.isSet()) {
			healthcheckTimeout = config.healthcheck.timeout.get();
		}
		if (config.jvm.args.isSet()) {
			jvmArgs = config.jvm.args.get();
		}
		if (config.jvm.mainClass.isSet()) {
			jvmMainClass = config.jvm.mainClass.get();
		}
		if (config.jvm.mainArgs.isSet()) {
			jvmMainArgs = config.jvm.mainArgs.get();
		}
		if (config.jvm.jmx.isSet()) {
			jvmJmx = config.jvm.jmx.get();
		}
		if (config.debug.enabled.isSet()) {
			setDebug(config.debug.enabled.get());
		}
		if (config.debug.wait.isSet()) {
			debugWait = config.debug.wait.get();
		}
		if (config.logs.boot.isSet()) {
			logsBoot = config.logs.boot.get();
		}
		if (config.logs.auto.isSet()) {
			logsAuto = config.logs.auto.get();
		}
		if (config.logs.tail.isSet()) {
			logsTail = config.logs.tail.get();
		}
		if (config.logs.dir.isSet()) {
			logsDir = config.logs.dir.get();
		}

		// Unlike the options above, cpus, ram and tmp are copied with no isSet check.
		setCpus(config.cpus.get());
		setRam(config.ram.get());
		setTmp(config.tmp.get());
		if (config.env.isSet()) {
			setEnv(config.env.get());
		}

		// Config ports go in first, so an explicitly configured DEBUG or JMX port is kept and the
		// defaults below are skipped.
		ports.putAll(config.ports);
		// Open the default debug and JMX ports to the own IP when enabled and not configured explicitly
		if (Boolean.TRUE.equals(debug) && !ports.containsKey(PortName.DEBUG)) {
			ports.put(PortName.DEBUG, Port.of(5005, Protocol.TCP, Restriction.OWN_IP));
		}
		if (Boolean.TRUE.equals(jvmJmx) && !ports.containsKey(PortName.JMX)) {
			ports.put(PortName.JMX, Port.of(1099, Protocol.TCP, Restriction.OWN_IP));
		}
		portsMap.putAll(config.portsmap);

		// For example, if portsmap maps both "a" and "b" to the same Port p, the exception reads
		// "Multiple ports mapped to p: a, b"; only the first duplicate the iterator returns is
		// reported.
		Map<Port, List<PortName>> portDuplicates = CollectionUtils.findDuplicateValues(portsMap);
		if (!portDuplicates.isEmpty()) {
			Map.Entry<Port, List<PortName>> duplicate = portDuplicates.entrySet().iterator().next();
			throw new FentatraException("Multiple ports mapped to " + duplicate.getKey() + ": " + StringUtils.collectionToDelimitedString(duplicate.getValue(), ", "));
		}

		envVars.putAll(config.envvars);
	}
}
