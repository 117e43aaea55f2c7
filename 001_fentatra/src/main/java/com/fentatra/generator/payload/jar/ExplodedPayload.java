/*
 * Describes a jar payload held as raw zip bytes. Content is read by unzipping single entries out
 * of bytes at pathPrefix, while the entries map serves name-only checks such as hasJre, the JDBC
 * driver and the agent list. addFiles writes the jar whole under rootDirName/name and unpacks its
 * javaagents folder, while copyJre and copyNative unpack the jar's jre/ and native/ folders into
 * the given directories. hasJre caches its answer in jreExists, and getCacerts uses it for its
 * fallback.
 */
package com.fentatra.generator.payload.jar;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.initrd.PayloadWriter;
import com.fentatra.generator.jvm.NewRelicLicenseReader;
import com.fentatra.generator.payload.AbstractPayload;
import com.fentatra.generator.payload.ArchiveKind;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExplodedPayload extends AbstractPayload implements Payload {

	private static final Logger log = LoggerFactory.getLogger(ExplodedPayload.class);

	/**
	 * Null until hasJre first runs; after that it holds whether the entry jre/bin/java exists.
	 */
	private Boolean jreExists;

	/**
	 * Prepended directly to entry names, so a non-empty value must end with a slash.
	 */
	protected String pathPrefix = "";

	/* ---- Constructor -------------------------------------------------------------------------------------------- */

	public ExplodedPayload(File rootDir, byte[] bytes, Map<String, PayloadEntry> entries) {
		super(rootDir, bytes, entries);
	}

	/* ---- Public API --------------------------------------------------------------------------------------------- */

	public static boolean isJarEntry(String entryName, int kind, boolean directory) {
		// Only a non-directory .jar entry from a plain directory source qualifies; a .jar found
		// inside a ZIP archive kind does not.
		return entryName.endsWith(".jar") && ArchiveKind.DIRECTORY == kind && !directory;
	}

	@Override
	public PayloadType getPayloadType() {
		return PayloadType.JAR;
	}

	@Override
	public final Collection<String> getJavaAgents() {
		Collection<String> javaAgents = new ArrayList<>();
		for (String name : entries.keySet()) {
			// Only entries directly in the agents folder are registered. With an empty prefix,
			// javaagents/a.jar becomes /javaagents/a.jar, while javaagents/lib/b.jar is logged but
			// skipped because its remainder still contains a slash.
			String javaAgentPathPrefix = getJavaAgentsDir() + "/";
			if (name.startsWith(javaAgentPathPrefix)) {
				log.debug("Extracting Java Agent file: " + name);
				String relativePath = name.substring(javaAgentPathPrefix.length());
				if (name.endsWith(".jar") && !relativePath.contains("/")) {
					log.debug("Registering Java Agent: " + relativePath);
					javaAgents.add("/javaagents/" + relativePath);
				}
			}
		}
		return javaAgents;
	}

	@Override
	public final NewRelicLicenseReader getNewRelicConfig() {
		String content = ZipUtils.unzipSingleEntry(bytes, pathPrefix + "newrelic.yml");
		// A null result means the jar has no newrelic.yml at the prefix.
		return content == null ? null : new NewRelicLicenseReader(content);
	}

	@Override
	public final boolean hasJre() {
		if (this.jreExists == null) {
			this.jreExists = entries.keySet().contains(pathPrefix + "jre/bin/java");
		}
		return this.jreExists;
	}

	@Override
	public final byte[] getCacerts() {
		// The cacerts entry at the prefix is preferred; the JRE trust store is tried only when it
		// is missing and hasJre is true.
		byte[] cacerts = ZipUtils.unzipSingleEntryToByteArray(bytes, pathPrefix + "cacerts");
		if (cacerts == null && hasJre()) {
			cacerts = ZipUtils.unzipSingleEntryToByteArray(bytes, pathPrefix + "jre/lib/security/cacerts");
		}
		return cacerts;
	}

	@Override
	public final byte[] getLocalPolicy() {
		return ZipUtils.unzipSingleEntryToByteArray(bytes, pathPrefix + "local_policy.jar");
	}

	@Override
	public final byte[] getUsExportPolicy() {
		return ZipUtils.unzipSingleEntryToByteArray(bytes, pathPrefix + "US_export_policy.jar");
	}

	@Override
	public DbType getDbType() {
		for (DbType dbType : DbType.values()) {
			if (DbType.NONE != dbType) {
				if (entries.keySet().contains(dbType.getJdbcDriverClass().replace(".", "/") + ".class")) {
					return dbType;
				}
			}
		}
		return DbType.NONE;
	}

	@Override
	public final Pair<String, byte[]> getSysctlConf() {
		// The name slot is null and the bytes slot holds the file content, which is null when
		// sysctl.conf is missing.
		return Pair.of(null, ZipUtils.unzipSingleEntryToByteArray(bytes, pathPrefix + "sysctl.conf"));
	}

	@Override
	public void addFiles(PayloadWriter writer, String rootDirName) throws IOException {
		// The jar is written unextracted under rootDirName/name; only its javaagents folder is
		// then unpacked, and getJavaAgents reports paths under that folder.
		writer.addFile(rootDirName + "/" + name, false, bytes);
		writer.extractZipDirectory(bytes, "javaagents", getJavaAgentsDir(), false);
	}

	@Override
	public final byte[] getManifest() {
		return ZipUtils.unzipSingleEntryToByteArray(bytes, "META-INF/MANIFEST.MF");
	}

	@Override
	public final String getAppRoot() {
		// The app root is the jar file itself, e.g. /app/service.jar, which PayloadGenerator then
		// puts on the classpath.
		return "/app/" + name;
	}

	@Override
	public final void copyJre(PayloadWriter writer, String libDirName) throws IOException {
		// Unpacks jre/ at the prefix into libDirName, passing a pattern for jmxremote.password at
		// any depth, quoted so that its dot is literal.
		writer.extractZipDirectoryExcluding(bytes, libDirName, pathPrefix + "jre/", null, true, ".*/" + Pattern.quote("jmxremote.password"));
	}

	@Override
	public final void copyNative(PayloadWriter writer, String libDirName) throws IOException {
		writer.extractZipDirectory(bytes, libDirName, pathPrefix + "native/", true);
	}

	/* ---- Private API -------------------------------------------------------------------------------------------- */

	private String getJavaAgentsDir() {
		return pathPrefix + "javaagents";
	}
}
