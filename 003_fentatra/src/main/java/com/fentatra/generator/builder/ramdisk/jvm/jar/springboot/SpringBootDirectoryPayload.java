/*
 * Describes a Spring Boot application unpacked into a directory on disk. It claims a payload when
 * the entries hold Spring Boot jars, then works out the layout (WEB-INF, BOOT-INF or a root lib
 * folder), whether the app is Spring Boot 1 or 2+, and whether it is Grails, JHipster or plain
 * Spring Boot. The constructor must set classesDir and libDir before the type checks run, because
 * those checks and the later lookups, classpath and file reads all prefix entries with them.
 * installInto also copies top-level key stores from the directory into the ram disk.
 */
package com.fentatra.generator.builder.ramdisk.jvm.jar.springboot;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.builder.ramdisk.jvm.jar.JarDirectoyPayload;
import com.fentatra.generator.builder.ramdisk.jvm.jar.ManifestUtils;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpringBootDirectoryPayload extends JarDirectoyPayload implements SpringBootPayload {
	private static final Logger LOGGER = LoggerFactory.getLogger(SpringBootDirectoryPayload.class);

	private String libDir;
	private final PayloadType payloadType;
	private final boolean springBoot1;

	/**
	 * Accepts only DIRECTORY payloads that contain a spring-boot- entry under lib/, BOOT-INF/lib/
	 * or WEB-INF/lib/.
	 */
	public static boolean supports(PayloadFormat format, Map<String, PayloadEntry> entries) {
		return PayloadFormat.DIRECTORY == format &&
				containsSpringBootJars(entries);
	}

	private static boolean containsSpringBootJars(Map<String, PayloadEntry> entries) {
		for (String entry : entries.keySet()) {
			// This is a plain prefix test with no ".jar" check; the first matching entry ends the
			// scan.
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

	public SpringBootDirectoryPayload(File file, long payloadSize, Map<String, PayloadEntry> entries, boolean live) {
		super(file, payloadSize, entries, live);

		// Spring Boot 1.4 exploded war: follows the layout of the executable war
		if (StringUtils.containsMatching(entries.keySet(), "WEB-INF/lib/spring-boot-.*\\.jar")) {
			// This is Spring Boot 1 unless a WEB-INF/lib jar fits the 2+ pattern; for example,
			// spring-boot-2.7.0.jar fits and spring-boot-1.5.22.RELEASE.jar does not.
			this.springBoot1 = !StringUtils.containsMatching(entries.keySet(), "WEB-INF/lib/" + SPRING_BOOT_2_OR_LATER_JAR);
			LOGGER.debug("Detected Spring Boot 1.4 exploded war");
			classesDir = "WEB-INF/classes/";
			libDir = "WEB-INF/lib/";
		} else if (StringUtils.containsMatching(entries.keySet(), "BOOT-INF/lib/spring-boot-.*\\.jar")) {
			// Spring Boot 1.4/2.0+ exploded jars have this layout. Detected by Spring Boot 2.0+ jars.
			if (StringUtils.containsMatching(entries.keySet(), "BOOT-INF/lib/" + SPRING_BOOT_2_OR_LATER_JAR)) {
				this.springBoot1 = false;
				LOGGER.debug("Detected Spring Boot 2.0 or newer");
			} else {
				this.springBoot1 = true;
				LOGGER.debug("Detected Spring Boot 1.4 or newer");
			}
			classesDir = "BOOT-INF/classes/";
			libDir = "BOOT-INF/lib/";
		} else {
			// default Spring Boot jar contents: classes, config & lib folders at root
			this.springBoot1 = true;
			LOGGER.debug("Detected Spring Boot 1.3 or older");
			// An empty classesDir means classes and config sit at the directory root.
			classesDir = "";
			libDir = "lib/";
		}

		// Grails is tested before JHipster, so an app matching both is typed GRAILS; JHipster is
		// recognized here only by its JHipsterProperties class.
		if (containsGrailsJars()) {
			payloadType = PayloadType.GRAILS;
		} else if (containsJHipster()) {
			payloadType = PayloadType.JHIPSTER;
		} else {
			payloadType = PayloadType.SPRINGBOOT;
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
		return StringUtils.containsMatching(entries.keySet(), classesDir+".*/config/JHipsterProperties.class");
	}

	@Override
	public DbType detectDbType() {
		// Tries the types in declaration order and returns the first whose driver jar regex
		// matches under libDir, so an earlier type wins when several drivers are present.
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

		// Copies only .jks or .keystore files lying directly in classesDir. For example,
		// BOOT-INF/classes/server.jks goes to app/BOOT-INF/classes/server.jks, while
		// BOOT-INF/classes/certs/a.jks is skipped.
		for(String entry : entries.keySet()) {
			if (entry.startsWith(classesDir)) {
				if (!entry.substring(classesDir.length()).contains("/")) {
					if (entry.endsWith(".jks") || entry.endsWith(".keystore")) {
						byte[] entryBytes = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + entry));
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
		// Reads the named file from the classes folder on disk.
		return IOUtils.copyToString(new File(file.getAbsolutePath() + "/" + classesDir + name));
	}

	@Override
	public String getClassPath() {
		return "\"/app:/app/" + libDir + "*:/app/" + libDir.substring(0, libDir.length() - 1) + "-provided/*" + ":/app/" + classesDir + "\"";
	}

	@Override
	public String getMainClass() {
		// Uses the manifest's Start-Class attribute.
		return ManifestUtils.getAttributeFromJarManifest(this.getManifest(), "Start-Class");
	}
}
