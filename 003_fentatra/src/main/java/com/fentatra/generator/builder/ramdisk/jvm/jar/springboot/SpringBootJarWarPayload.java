/*
 * Describes a packaged Spring Boot jar or war held in memory as bytes. supports claims only
 * non-live ZIP payloads named .jar, or named .war with a main class in the manifest. The
 * constructor picks the layout, the Spring Boot 1 or 2+ flag and the payload type, and sets
 * classesDir and libDir before the type checks that depend on them. Config files and key stores
 * are then pulled out of the archive bytes with ZipUtils rather than read from disk.
 */
package com.fentatra.generator.builder.ramdisk.jvm.jar.springboot;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.builder.ramdisk.jvm.jar.JarJarPayload;
import com.fentatra.generator.builder.ramdisk.jvm.jar.ManifestUtils;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpringBootJarWarPayload extends JarJarPayload implements SpringBootPayload {
	private static final Logger LOGGER = LoggerFactory.getLogger(SpringBootJarWarPayload.class);

	private String libDir;
	private final PayloadType payloadType;
	private final boolean springBoot1;

	/**
	 * Live payloads and names ending in neither .war nor .jar are rejected, even when Spring Boot
	 * jars are present.
	 */
	public static boolean supports(String name, PayloadFormat format, byte[] content, Map<String, PayloadEntry> entries, boolean live) {
		if (PayloadFormat.ZIP == format &&
				containsSpringBootJars(entries) &&
				!live) {
			if (name.endsWith(".war")) {
				byte[] manifest = ManifestUtils.extractManifest(content);
				// A war qualifies only when it has a manifest that names a main class, so a war
				// without one returns false.
				return manifest != null && ManifestUtils.getMainClass(manifest) != null;
			}
			if (name.endsWith(".jar")) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsSpringBootJars(Map<String, PayloadEntry> entries) {
		for (String entry : entries.keySet()) {
			if (entry.startsWith("lib/spring-boot-")) {
				return true;
			} else if (entry.startsWith("BOOT-INF/lib/spring-boot-")) {
				return true;
			} else if (entry.startsWith("WEB-INF/lib/spring-boot-")) {
				return true;
			}
		}
		return false;
	}

	public SpringBootJarWarPayload(File file, byte[] bytes, Map<String, PayloadEntry> entries) {
		super(file, bytes, entries);

		// WAR: follows the layout of the executable war
		if (StringUtils.containsMatching(entries.keySet(), "WEB-INF/lib/spring-boot-.*\\.jar")) {
			// Uses the same version rule as the directory form: the app is Spring Boot 1 unless a
			// WEB-INF/lib jar fits the 2+ pattern.
			this.springBoot1 = !StringUtils.containsMatching(entries.keySet(), "WEB-INF/lib/" + SPRING_BOOT_2_OR_LATER_JAR);
			classesDir = "WEB-INF/classes/";
			libDir = "WEB-INF/lib/";
			// Wars are typed only as JHipster or Spring Boot; Grails is tested only for the jar
			// layouts below.
			if (containsJHipster()) {
				LOGGER.debug("Detected JHipster war");
				payloadType = PayloadType.JHIPSTER;
			} else {
				LOGGER.debug("Detected Spring Boot war");
				payloadType = PayloadType.SPRINGBOOT;
			}
		} else {
			// Spring Boot 1.4/2.0+ uberjar have this layout. Detected by Spring Boot 2.0+ jars.
			String sbversion;
			// An app that uses the BOOT-INF layout is Spring Boot 2+ only if a BOOT-INF/lib jar
			// fits the 2+ pattern.
			if (StringUtils.containsMatching(entries.keySet(), "BOOT-INF/lib/spring-boot-.*\\.jar")) {
				if (StringUtils.containsMatching(entries.keySet(), "BOOT-INF/lib/" + SPRING_BOOT_2_OR_LATER_JAR)) {
					this.springBoot1 = false;
					sbversion = "2.0 or newer";
				} else {
					this.springBoot1 = true;
					sbversion = "1.4 or newer";
				}
				classesDir = "BOOT-INF/classes/";
				libDir = "BOOT-INF/lib/";
			} else {
				// default Spring Boot jar contents: classes, config & lib folders at root
				this.springBoot1 = true;
				sbversion = "1.3 or older";
				// An empty classesDir means classes and config sit at the archive root.
				classesDir = "";
				libDir = "lib/";
			}
			// containsGrailsJars relies on the libDir set just above.
			if (containsGrailsJars()) {
				LOGGER.debug("Detected Grails jar (using Spring Boot "+sbversion+")");
				payloadType = PayloadType.GRAILS;
			} else {
				LOGGER.debug("Detected Spring Boot "+sbversion+" jar");
				payloadType = PayloadType.SPRINGBOOT;
			}
		}
	}

	@Override
	public PayloadType getType() {
		return payloadType;
	}

	private boolean containsGrailsJars() {
		return StringUtils.containsMatching(entries.keySet(), libDir + "grails-core-.*\\.jar");
	}

	private boolean containsJHipster() {
		// Either a jhipster- jar in libDir or a JHipsterProperties class anywhere under classesDir
		// marks the app as JHipster.
		return StringUtils.containsMatching(entries.keySet(), libDir+"jhipster-.*\\.jar") ||
				StringUtils.containsMatching(entries.keySet(), classesDir+".*/config/JHipsterProperties.class");
	}

	@Override
	public DbType detectDbType() {
		// The first DbType in declaration order whose driver jar is found wins, and NONE is
		// returned when none matches.
		for (DbType dbType : DbType.values()) {
			if (DbType.NONE != dbType) {
				if (StringUtils.containsMatching(entries.keySet(), libDir+dbType.getJdbcDriverJarRegex())) {
					return dbType; 
				}
			}
		}

		return DbType.NONE;
	}

	@Override
	public void installInto(RamDisk ramDisk, String baseDir) throws IOException {
		super.installInto(ramDisk, baseDir);

		// Copies only .jks or .keystore entries lying directly in classesDir, unzipped from the
		// in-memory bytes into app/ under the same entry path.
		for(String entry : entries.keySet()) {
			if (entry.startsWith(classesDir)) {
				if (!entry.substring(classesDir.length()).contains("/")) {
					if (entry.endsWith(".jks") || entry.endsWith(".keystore")) {
						byte[] entryBytes = ZipUtils.unzipSingleEntryToByteArray(bytes, entry);
						ramDisk.createFile("app/" + entry, false, entryBytes);
					}
				}
			}
		}
	}

	@Override
	public boolean isSpringBoot1() {
		return springBoot1;
	}

	@Override
	public boolean hasActuator() {
		return StringUtils.containsMatching(entries.keySet(), libDir+"spring-boot-actuator-.*\\.jar");
	}

	@Override
	public String getConfigFile(String name) {
		// Unzips the named entry below classesDir from the archive bytes.
		return ZipUtils.unzipSingleEntry(bytes, classesDir+name);
	}

	@Override
	public String getMainClass() {
		// Takes the main class through ManifestUtils.getMainClass, not through the Start-Class
		// attribute that the directory form reads.
		return ManifestUtils.getMainClass(this.getManifest());
	}
}
