/*
 * Parses package.json and package-lock.json text into the values the Node.js generator reads: the
 * start and main scripts, app name, module and engine versions, and a set of dependency names.
 */
package com.fentatra.generator.nodejs;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.JsonUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageJson {
	private static final Logger logger = LoggerFactory.getLogger(PackageJson.class);

	/**
	 * Package-private fields that stay null when the key is absent, or when its value is rejected
	 * by AppName or Version.
	 */
	AppName appName;
	Version version;
	Version nodeVersion;
	String startScript;
	String mainScript;

	/**
	 * Union of dependency keys from both files; a name present in both is kept once.
	 */
	private final Set<String> dependencies = new HashSet<String>();

	public PackageJson(String packageJson, String packageLockJson) {
		// Either argument may be null, which leaves that file's contribution empty.
		if (packageJson != null) {
			Map<String, Object> parsed = JsonUtils.jsonToMap(packageJson);
			Map<String, String> scripts;
			if ((scripts = (Map) parsed.get("scripts")) != null) {
				startScript = (String) scripts.get("start");
			} else {
				startScript = null;
			}

			mainScript = (String) parsed.get("main");

			String name;
			if ((name = (String) parsed.get("name")) != null) {
				if (AppName.validate(name)) {
					appName = new AppName(name);
				} else {
					logger.debug("Ignoring invalid app name from package.json: " + name);
				}
			}

			String versionStr;
			if ((versionStr = (String) parsed.get("version")) != null) {
				// Version signals unacceptable input with FentatraException; such a value is
				// logged and dropped rather than failing the build.
				try {
					version = new Version(versionStr);
				} catch (FentatraException ex) {
					logger.debug("Ignoring non-fixed module version: " + versionStr);
					version = null;
				}
			}

			Map<String, String> engines;
			String nodeVersionStr;
			if ((engines = (Map) parsed.get("engines")) != null) {
				if ((nodeVersionStr = engines.get("node")) != null) {
					try {
						nodeVersion = new Version(nodeVersionStr);
					} catch (FentatraException ex) {
						logger.debug("Ignoring non-fixed Node.js engine version: " + nodeVersionStr);
						nodeVersion = null;
					}
				}
			}

			Map<String, Object> jsonDeps;
			if ((jsonDeps = (Map) parsed.get("dependencies")) != null) {
				dependencies.addAll(jsonDeps.keySet());
			}

		}

		if (packageLockJson != null) {
			Map<String, Object> parsedLock;
			Map<String, Object> jsonDeps;
			// Only the keys of the lock file's top-level dependencies map are collected; entries
			// nested inside them are not read.
			if ((jsonDeps = (Map) (parsedLock = JsonUtils.jsonToMap(packageLockJson)).get("dependencies")) != null) {
				dependencies.addAll(jsonDeps.keySet());
			}
		}

	}

	public final boolean hasDependency(String dependency) {
		return dependencies.contains(dependency);
	}
}
