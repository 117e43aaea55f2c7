/*
 * Provides the shared launch and kill flow for platforms, typed by the instance class each
 * subclass creates. run launches the requested number of instances one after another through
 * doLaunchInstance. It times and logs that batch, then waits for each payload to start before
 * wrapping the instances in a LaunchResultImpl. kill logs and times a batch teardown, which it
 * delegates to doDestroyInstances. Each platform owns a working subdirectory named after its type,
 * and that directory and the type also define equality.
 */
package com.fentatra.client.core.internal.platform;

import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.port.Port;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StopWatch;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.TimeFormat;
import com.fentatra.client.core.internal.dev.DevAgent;
import com.fentatra.generator.config.LogsFilters;
import com.fentatra.generator.image.Image;
import com.fentatra.generator.repository.Repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract Platform with common behavior for all Platforms.
 */
public abstract class AbstractPlatform<I extends AbstractInstance> implements Platform {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPlatform.class);

	protected final PlatformType type;

	protected final DevAgent devAgent;

	private final boolean platformOK;

	protected final File workDir;

	protected final Repository repository;

	protected AbstractPlatform(PlatformType type, File workDir, Repository repository, DevAgent devAgent, boolean platformOK) {
		this.type = type;
		this.devAgent = devAgent;
		this.platformOK = platformOK;

		// The directory is the given workDir plus the type name, so /tmp/work with type name x
		// becomes /tmp/work/x, created at construction.
		this.workDir = new File(workDir.getAbsolutePath() + "/" + type.getName());
		ShellUtils.mkdir(this.workDir);
		this.repository = repository;
	}

	@Override
	public String getName() {
		return type.getName();
	}

	@Override
	public PlatformType getType() {
		return type;
	}

	@Override
	public final LaunchResult run(AppType appType, Image image, LaunchSettings launchSettings, int instanceCount, DevVM devVM, Port devAgentPort, LogsFilters logFilters) {
		List<Instance> newInstances = new ArrayList<Instance>();
		List<I> instances = new ArrayList<I>();

		StopWatch stopWatch = new StopWatch();
		stopWatch.start();

		// A count of zero or less launches nothing and returns an empty result.
		for (int n = 1; n <= instanceCount; n++) {
			// With three instances the second logs "Launching Instance 2/3 of ..."; a single
			// instance gets no counter.
			String counter = (instanceCount == 1) ? "" : n + "/" + instanceCount + " ";
			LOGGER.info("Launching Instance " + counter + "of " + image + " on " + this + " ...");
			I instance = doLaunchInstance(image, launchSettings, devVM, devAgentPort, logFilters);
			instances.add(instance);
		}
		// Copied because a List<I> cannot be passed where a List<Instance> is expected.
		newInstances.addAll(instances);

		stopWatch.stop();

		LOGGER.info("Instance" + ((instanceCount == 1) ? "" : "s") + " launched in " + TimeFormat.format(stopWatch.getTotalTimeMillis()) + " -> "
				+ StringUtils.collectionToDelimitedString(instances, ", "));

		// Waiting starts only after every launch, so the logged launch time excludes payload
		// startup.
		for (I instance : instances) {
			instance.waitForPayloadToStart(appType, launchSettings);
		}

		return new LaunchResultImpl(newInstances);
	}

	protected boolean isPlatformOK() {
		return platformOK;
	}

	protected abstract I doLaunchInstance(Image image, LaunchSettings launchSettings, DevVM devVM, Port devAgentPort, LogsFilters logFilters);

	@Override
	public void kill(LaunchSettings launchSettings, List<Instance> instances) {
		// Returns early so empty kills produce no log lines or timing.
		if (instances.isEmpty()) {
			return;
		}

		LOGGER.info("Killing " + StringUtils.pluralize("Instance", instances.size()) + " " + StringUtils.collectionToDelimitedString(instances, ", ") + " on " + this + " ...");

		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		doDestroyInstances(instances);
		stopWatch.stop();

		LOGGER.info(StringUtils.pluralize("Instance", instances.size()) + " killed in " + TimeFormat.format(stopWatch.getTotalTimeMillis()));
	}

	@Override
	public void kill(LaunchSettings launchSettings, Instance... instances) {
		// The varargs form wraps the array as a fixed-size list and reuses the list overload.
		kill(launchSettings, Arrays.asList(instances));
	}

	protected abstract void doDestroyInstances(List<Instance> instances);

	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (o == null || getClass() != o.getClass()) { return false; }
		AbstractPlatform that = (AbstractPlatform) o;
		// hashCode combines these same two fields, keeping it consistent with equals.
		return type.equals(that.type) && workDir.equals(that.workDir);
	}

	@Override
	public int hashCode() {
		int result = type.hashCode();
		result = 31 * result + workDir.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// The type name is what log messages show after "on".
		return getName();
	}
}
