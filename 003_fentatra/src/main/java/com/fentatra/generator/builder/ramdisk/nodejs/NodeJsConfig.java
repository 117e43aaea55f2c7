/*
 * Extracts the Node.js settings the image generator needs from the text of package.json and,
 * optionally, npm-shrinkwrap.json. Both are parsed once in the constructor, after which the object
 * is read-only. Unset, invalid or non-fixed values become null instead of failing, so callers must
 * handle null from every getter. Dependency names from both files are merged into one set used for
 * membership checks.
 */
package com.fentatra.generator.builder.ramdisk.nodejs;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.JsonUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeJsConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeJsConfig.class);

    /**
     * Null when package.json is absent, has no name, or its name fails AppName.validate.
     */
    private AppName name;
    private Version version;
    private Version nodeJsVersion;
    private String start;
    private String main;
    /**
     * Holds only names, never version ranges, and duplicates across the two files collapse in the
     * set.
     */
    private final Set<String> dependencies = new HashSet<String>();

    /**
     * Either argument may be null; with both null every field stays null and no dependency is
     * reported.
     */
    public NodeJsConfig(String packageJson, String npmShrinkwrapJson) {
        if (packageJson != null) {
            Map<String, Object> packageJsonMap = JsonUtils.jsonToMap(packageJson);
            Map<String, Object> packageJsonScripts = (Map<String, Object>) packageJsonMap.get("scripts");
            if (packageJsonScripts != null) {
                // The start script is kept verbatim, and the launch script builder decides later
                // how to run it.
                start = (String) packageJsonScripts.get("start");
            } else {
                start = null;
            }
            main = (String) packageJsonMap.get("main");
            String nameStr = (String) packageJsonMap.get("name");
            if (nameStr != null) {
                if (AppName.validate(nameStr)) {
                    name = AppName.of(nameStr);
                } else {
                    LOGGER.debug("Ignoring invalid app name from package.json: " + nameStr);
                }
            }
            String versionStr = (String) packageJsonMap.get("version");
            if (versionStr != null) {
                try {
                    // A version string that Version rejects with a FentatraException is logged and
                    // leaves the field null, so callers fall back to other version sources.
                    version = new Version(versionStr);
                } catch (FentatraException e) {
                    LOGGER.debug("Ignoring non-fixed module version: " + versionStr);
                    version = null;
                }
            }
            Map<String, Object> engines = (Map<String, Object>) packageJsonMap.get("engines");
            if (engines != null) {
                String nodeJsVersionStr = (String) engines.get("node");
                if (nodeJsVersionStr != null) {
                    try {
                        // Only an engine version Version accepts is kept; otherwise the builder
                        // uses the default Node.js component.
                        nodeJsVersion = new Version(nodeJsVersionStr);
                    } catch (FentatraException e) {
                        LOGGER.debug("Ignoring non-fixed Node.js engine version: " + nodeJsVersionStr);
                        nodeJsVersion = null;
                    }
                }
            }
            Map<String, Object> packageJsonDependencies = (Map<String, Object>) packageJsonMap.get("dependencies");
            if (packageJsonDependencies != null) {
                dependencies.addAll(packageJsonDependencies.keySet());
            }
        }
        if (npmShrinkwrapJson != null) {
            Map<String, Object> npmShrinkwrapJsonMap = JsonUtils.jsonToMap(npmShrinkwrapJson);
            Map<String, Object> npmShrinkwrapJsonDependencies = (Map<String, Object>) npmShrinkwrapJsonMap.get("dependencies");
            if (npmShrinkwrapJsonDependencies != null) {
                // Shrinkwrap names are added to those from package.json, so a driver listed only
                // in npm-shrinkwrap.json still counts.
                dependencies.addAll(npmShrinkwrapJsonDependencies.keySet());
            }
        }
    }

    public AppName getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }

    public Version getNodeJsVersion() {
        return nodeJsVersion;
    }

    public String getStart() {
        return start;
    }

    public String getMain() {
        return main;
    }

    /**
     * Matches exact package names only, such as "pg" or "mysql".
     */
    public boolean hasDependency(String dependency) {
        return dependencies.contains(dependency);
    }
}
