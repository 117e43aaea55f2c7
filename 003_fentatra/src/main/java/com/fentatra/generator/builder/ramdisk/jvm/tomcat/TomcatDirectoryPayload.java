/*
 * Describes a Tomcat webapp payload that sits on disk as an unpacked directory and answers the
 * builder's questions about it by looking at files under its WEB-INF folder. Most getters build a
 * path from the payload root and read that file, so a missing file gives back whatever IOUtils
 * returns for it. The custom JRE flag is worked out once in the constructor and reused by
 * hasCustomJRE and getCACerts. installInto either links a live payload or copies the directory
 * into the RAM disk.
 */
package com.fentatra.generator.builder.ramdisk.jvm.tomcat;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.IOUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.builder.ramdisk.jvm.NewRelicConfig;
import com.fentatra.generator.payload.DirectoryPayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TomcatDirectoryPayload extends DirectoryPayload implements TomcatPayload {

	/**
	 * The entries must contain a WEB-INF path and the format must be DIRECTORY; a directory
	 * without any WEB-INF entry is left to other payload types.
	 */
	public static boolean supports(PayloadFormat format, Map<String, PayloadEntry> entries) {
		return containsWebInfSubDirectory(entries) && PayloadFormat.DIRECTORY == format;
	}

	/**
	 * Matches on the "WEB-INF/" prefix, so a single nested entry such as "WEB-INF/lib/x.jar" is
	 * enough. An empty map gives false.
	 */
	private static boolean containsWebInfSubDirectory(Map<String, PayloadEntry> entries) {
		for (String entry : entries.keySet()) {
			if (entry.startsWith("WEB-INF/")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Set once from the file system at construction, so a JRE added to the directory later is not
	 * seen.
	 */
	private final boolean customJRE;

	public TomcatDirectoryPayload(File file, long payloadSize, Map<String, PayloadEntry> entries, boolean live) {
		super(file, payloadSize, entries, live);
		//A custom JRE is present if it contains a java binary
		customJRE = new File(file.getAbsolutePath() + "/" + "WEB-INF/jre" + "/bin/java").isFile();
	}

	@Override
	public PayloadType getType() {
		return PayloadType.TOMCAT;
	}

	@Override
	public Collection<String> getJavaAgents() {
		List<String> javaAgents = new ArrayList<String>();

		// Agents are looked up on the real disk, but the paths returned point at where the payload
		// will sit inside the image, under /tomcat/webapps/ROOT.
		File agentsDir = new File(file.getAbsolutePath() + "/WEB-INF/javaagents");
		if (!agentsDir.isDirectory() || !agentsDir.canRead()) {
			return javaAgents;
		}

		// Only the top level of the folder is listed, so jars in its subfolders are not returned.
		// listFiles can still give null on an I/O error, which the check below covers.
		File[] agents = agentsDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});

		if (agents != null) {
			for (File agent : agents) {
				javaAgents.add("/tomcat/webapps/ROOT/WEB-INF/javaagents/" + agent.getName());
			}
		}

		return javaAgents;
	}

	@Override
	public NewRelicConfig getNewRelicConfig() {
		File configFile = new File(file.getAbsolutePath() + "/WEB-INF/newrelic.yml");
		if (configFile.isFile()) {
			return new NewRelicConfig(IOUtils.copyToString(configFile));
		}

		return null;
	}

	@Override
	public boolean hasCustomJRE() {
		return customJRE;
	}

	@Override
	public byte[] getCACerts() {
		byte[] cacerts = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/WEB-INF/cacerts"));
		// The payload's own WEB-INF/cacerts wins. The custom JRE's truststore is read only when
		// that file is missing and a JRE binary was found.
		if (cacerts == null && customJRE) {
			//Search in custom JRE
			cacerts = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + "WEB-INF/jre" + "/lib/security/cacerts"));
		}

		return cacerts;
	}

	@Override
	public byte[] getLocalPolicyJar() {
		return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/WEB-INF/local_policy.jar"));
	}

	@Override
	public byte[] getUsExportPolicyJar() {
		return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/WEB-INF/US_export_policy.jar"));
	}

	@Override
	public byte[] getKeyStore() {
		return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + "WEB-INF/keystore.jks"));
	}

	@Override
	public byte[] getServerXml() {
		return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + "WEB-INF/server.xml"));
	}

	@Override
	public DbType detectDbType() {
		File libDir = new File(file.getAbsolutePath() + "/WEB-INF/lib");

		// listFiles returns null when WEB-INF/lib is missing or is not a directory, and that case
		// is treated as no database.
		File[] files = libDir.listFiles();
		if (null == files) {
			return DbType.NONE;
		}

		// DbType constants are tried in declaration order, so if jars for several drivers are
		// present, the first constant whose regex matches wins. String.matches needs the whole
		// file name to match.
		for (DbType dbType : DbType.values()) {
			if (DbType.NONE == dbType) {
				continue;
			}

			for (File lib : files) {
				if (lib.isFile() && lib.getName().matches(dbType.getJdbcDriverJarRegex())) {
					return dbType;
				}
			}
		}

		return DbType.NONE;
	}

	@Override
	public Pair<String, byte[]> getSysCtlConf() {
		// The path is built from the shared constant so it matches where the builder puts the
		// payload. The bytes are left null because the file is already part of the installed
		// payload.
		if (entries.keySet().contains("WEB-INF/sysctl.conf")) {
			// The path is relative to the start dir /tomcat; the payload lies in webapps/ROOT.
			return Pair.of("webapps/ROOT/" + TomcatRamDiskBuilder.SYSCTL_CONF_LOCATION, (byte[]) null);
		}

		return null;
	}

	@Override
	public void installInto(RamDisk ramDisk, String baseDir) throws IOException {
		if (live) {
			//Live payloads are linked instead of copied
			ramDisk.createSymLink(baseDir, "/live");
		} else {
			// Pattern.quote makes the dot in the name literal instead of a regex wildcard.
			ramDisk.installDirectory(file, baseDir, true, Pattern.quote("jmxremote.password"));
		}
	}
}
