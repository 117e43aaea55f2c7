/*
 * Describes a jar payload whose contents sit unpacked under rootDir. Most lookups check real files
 * at rootDir plus pathPrefix, while the entries map answers name-only questions such as the JDBC
 * driver and sysctl.conf. Agents, the JRE and native libraries are reported as paths or symlinks
 * under /app, which matches where addFiles places rootDir outside live mode. hasJre caches its
 * answer in jreExists, and getCacerts uses it to decide on its fallback.
 */
package com.fentatra.generator.payload.jar;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.IOUtils;
import com.fentatra.generator.initrd.PayloadWriter;
import com.fentatra.generator.jvm.NewRelicLicenseReader;
import com.fentatra.generator.payload.ArchiveKind;
import com.fentatra.generator.payload.FilePayload;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

public class ArchivePayload extends FilePayload implements Payload {

	/**
	 * Null until hasJre first runs; after that it caches whether jre/bin/java exists, so the disk
	 * is checked once per instance.
	 */
	private Boolean jreExists;

	/**
	 * Joined directly before names such as "javaagents", so an empty value means rootDir itself
	 * and a non-empty value must end with a slash.
	 */
	protected String pathPrefix = "";

	/* ---- Constructor -------------------------------------------------------------------------------------------- */

	public ArchivePayload(File rootDir, long totalBytes, Map<String, PayloadEntry> entries, boolean exploded) {
		super(rootDir, totalBytes, entries, exploded);
	}

	/* ---- Public API --------------------------------------------------------------------------------------------- */

	public static boolean isJarPayload(int kind, Map<String, PayloadEntry> entries) {
		// Only a ZIP archive whose entries include META-INF/MANIFEST.MF counts as a jar; a plain
		// ZIP without a manifest fails.
		return ArchiveKind.ZIP == kind && entries.keySet().contains("META-INF/MANIFEST.MF");
	}

	@Override
	public PayloadType getPayloadType() {
		return PayloadType.JAR;
	}

	@Override
	public final Collection<String> getJavaAgents() {
		Collection<String> javaAgents = new ArrayList<>();
		File javaAgentsDir = new File(rootDir.getAbsolutePath() + "/" + pathPrefix + "javaagents");

		// Only direct .jar children of the agents directory are listed, with no recursion; a
		// missing or unreadable directory gives an empty list.
		if (javaAgentsDir.isDirectory() && javaAgentsDir.canRead()) {
			File[] jars = javaAgentsDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});
			// listFiles can still return null on an I/O error after the directory check, hence
			// this guard.
			if (jars != null) {
				for (File jar : jars) {
					// Paths point to where the jar sits in the image: with an empty prefix,
					// foo.jar is reported as /app/javaagents/foo.jar.
					String relativePath = "/app/" + pathPrefix + "javaagents/" + jar.getName();
					javaAgents.add(relativePath);
				}
			}
		}

		return javaAgents;
	}

	@Override
	public final NewRelicLicenseReader getNewRelicConfig() {
		File newRelicFile = new File(rootDir.getAbsolutePath() + "/" + pathPrefix + "newrelic.yml");
		if (newRelicFile.isFile()) {
			return new NewRelicLicenseReader(IOUtils.copyToString(newRelicFile));
		}
		// Null means no newrelic.yml exists at the prefix, so callers must handle the absence.
		return null;
	}

	@Override
	public final boolean hasJre() {
		if (this.jreExists == null) {
			this.jreExists = new File(rootDir.getAbsolutePath() + "/" + pathPrefix + "jre/bin/java").isFile();;
		}
		return this.jreExists;
	}

	@Override
	public final byte[] getCacerts() {
		// A standalone cacerts file at the prefix is tried first; only when that read returns null
		// and a bundled JRE exists is the JRE's security trust store read instead.
		byte[] cacerts = IOUtils.copyToByteArray(new File(rootDir.getAbsolutePath() + "/" + pathPrefix + "cacerts"));
		if (cacerts == null && hasJre()) {
			cacerts = IOUtils.copyToByteArray(new File(rootDir.getAbsolutePath() + "/" + pathPrefix + "jre/lib/security/cacerts"));
		}
		return cacerts;
	}

	@Override
	public final byte[] getLocalPolicy() {
		return IOUtils.copyToByteArray(new File(rootDir.getAbsolutePath() + "/" + pathPrefix + "local_policy.jar"));
	}

	@Override
	public final byte[] getUsExportPolicy() {
		return IOUtils.copyToByteArray(new File(rootDir.getAbsolutePath() + "/" + pathPrefix + "US_export_policy.jar"));
	}

	@Override
	public DbType getDbType() {
		for (DbType dbType : DbType.values()) {
			if (DbType.NONE != dbType) {
				// The match is by entry name: a driver class a.b.Driver becomes a/b/Driver.class,
				// and the first DbType in enum order whose class is present wins.
				if (entries.keySet().contains(dbType.getJdbcDriverClass().replace(".", "/") + ".class")) {
					return dbType;
				}
			}
		}
		return DbType.NONE;
	}

	@Override
	public final Pair<String, byte[]> getSysctlConf() {
		// Only the presence of sysctl.conf is reported: the pair carries the name and null bytes.
		if (entries.keySet().contains("sysctl.conf")) {
			return Pair.of("sysctl.conf", null);
		}
		return null;
	}

	@Override
	public void addFiles(PayloadWriter writer, String rootDirName) throws IOException {
		if (live) {
			// In live mode the app directory only points to /live
			writer.addSymlink("app", "/live");
		}
		else {
			// The quoted pattern makes the dot in jmxremote.password match only a literal dot.
			writer.addDirectory(rootDir, "app", true, Pattern.quote("jmxremote.password"));
		}
	}

	@Override
	public final byte[] getManifest() {
		// Reads from rootDir without pathPrefix, since isJarPayload looks for the manifest at the
		// archive root.
		return IOUtils.copyToByteArray(new File(rootDir.getAbsolutePath() + "/META-INF/MANIFEST.MF"));
	}

	@Override
	public String getAppRoot() {
		return "/app";
	}

	@Override
	public final void copyJre(PayloadWriter writer, String libDirName) throws IOException {
		// The JRE is not copied: libDirName becomes a symlink into the app tree, so it resolves
		// only once the app directory is in place.
		writer.addSymlink(libDirName, "/app/" + pathPrefix + "jre");
	}

	@Override
	public final void copyNative(PayloadWriter writer, String libDirName) throws IOException {
		writer.addSymlink(libDirName, "/app/" + pathPrefix + "native");
	}
}
