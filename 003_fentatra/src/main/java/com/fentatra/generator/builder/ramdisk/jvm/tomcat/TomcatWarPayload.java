/*
 * Describes a Tomcat webapp payload given as a WAR archive held in memory. It answers the
 * builder's questions by checking the entry names and unzipping single WEB-INF entries from the
 * bytes. The custom JRE flag is worked out once from the entry list and reused by hasCustomJRE and
 * getCACerts. installInto unpacks the whole archive into the RAM disk.
 */
package com.fentatra.generator.builder.ramdisk.jvm.tomcat;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.builder.ramdisk.jvm.NewRelicConfig;
import com.fentatra.generator.payload.FilePayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TomcatWarPayload extends FilePayload implements TomcatPayload {

	private static final String JAVAAGENTS_ARCHIVE_ROOT = "WEB-INF/javaagents/";

	public static boolean supports(String name, PayloadFormat format, boolean live) {
		// WAR payloads cannot be live, because they are always unpacked from bytes and never
		// linked.
		return name.endsWith(".war") && PayloadFormat.ZIP == format && !live;
	}

	private final boolean customJRE;

	public TomcatWarPayload(File file, byte[] bytes, Map<String, PayloadEntry> entries) {
		super(file, bytes, entries);
		// Decided from the archive's entry names alone, without reading any data.
		customJRE = entries.keySet().contains("WEB-INF/jre/bin/java");
	}

	@Override
	public PayloadType getType() {
		return PayloadType.TOMCAT;
	}

	@Override
	public Collection<String> getJavaAgents() {
		List<String> javaAgents = new ArrayList<String>();

		for (String entry : entries.keySet()) {
			// The regex alone would also accept nested paths, because .+ matches "/". The extra
			// check keeps only jars placed directly in the folder: "WEB-INF/javaagents/a.jar"
			// passes, but "WEB-INF/javaagents/x/a.jar" does not.
			if (entry.matches(JAVAAGENTS_ARCHIVE_ROOT + ".+\\.jar") && !entry.substring(JAVAAGENTS_ARCHIVE_ROOT.length()).contains("/")) {
				javaAgents.add("/tomcat/webapps/ROOT/" + entry);
			}
		}

		return javaAgents;
	}

	@Override
	public NewRelicConfig getNewRelicConfig() {
		// When there is no such entry, the method returns null and not an empty config.
		final String config = ZipUtils.unzipSingleEntry(bytes, "WEB-INF/newrelic.yml");
		if (config == null) {
			return null;
		}

		return new NewRelicConfig(config);
	}

	@Override
	public boolean hasCustomJRE() {
		return customJRE;
	}

	@Override
	public byte[] getCACerts() {
		// The WEB-INF/cacerts entry comes first. The JRE truststore entry is read only when that
		// entry is missing and the archive has a JRE binary.
		byte[] cacerts = ZipUtils.unzipSingleEntryToByteArray(bytes, "WEB-INF/cacerts");
		if (cacerts == null && customJRE) {
			//Search in custom JRE
			cacerts = ZipUtils.unzipSingleEntryToByteArray(bytes, "WEB-INF/jre/lib/security/cacerts");
		}

		return cacerts;
	}

	@Override
	public byte[] getLocalPolicyJar() {
		return ZipUtils.unzipSingleEntryToByteArray(bytes, "WEB-INF/local_policy.jar");
	}

	@Override
	public byte[] getUsExportPolicyJar() {
		return ZipUtils.unzipSingleEntryToByteArray(bytes, "WEB-INF/US_export_policy.jar");
	}

	@Override
	public byte[] getKeyStore() {
		return ZipUtils.unzipSingleEntryToByteArray(bytes, "WEB-INF/keystore.jks");
	}

	@Override
	public byte[] getServerXml() {
		return ZipUtils.unzipSingleEntryToByteArray(bytes, "WEB-INF/server.xml");
	}

	@Override
	public DbType detectDbType() {
		for (DbType dbType : DbType.values()) {
			if (DbType.NONE == dbType) {
				continue;
			}

			// The driver regex is prefixed with the lib folder and must match the whole entry
			// name. DbType order decides which type wins when several match.
			String regex = "WEB-INF/lib/" + dbType.getJdbcDriverJarRegex();
			for (String payloadEntry : entries.keySet()) {
				if (payloadEntry.matches(regex)) {
					return dbType;
				}
			}
		}

		return DbType.NONE;
	}

	@Override
	public Pair<String, byte[]> getSysCtlConf() {
		if (entries.keySet().contains("WEB-INF/sysctl.conf")) {
			// The path is relative to the start dir /tomcat; the payload lies in webapps/ROOT.
			return Pair.of("webapps/ROOT/" + TomcatRamDiskBuilder.SYSCTL_CONF_LOCATION, (byte[]) null);
		}

		return null;
	}

	@Override
	public void installInto(RamDisk ramDisk, String baseDir) throws IOException {
		// Unlike the directory version, this always unpacks. The final argument is a regex built
		// around the quoted file name.
		ramDisk.installZipArchive(bytes, baseDir, null, null, true, ".*\\." + Pattern.quote("jmxremote.password"));
	}
}
