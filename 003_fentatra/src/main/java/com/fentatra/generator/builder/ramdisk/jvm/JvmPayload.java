/*
 * Supplies the JVM ram disk build with payload data: extra Java agents, an optional New Relic
 * config, JRE, cacerts and policy-jar overrides, and the database type.
 */
package com.fentatra.generator.builder.ramdisk.jvm;

import com.fentatra.base.enums.DbType;
import com.fentatra.generator.builder.ramdisk.RamDiskPayload;

import java.util.Collection;

public interface JvmPayload extends RamDiskPayload {
    Collection<String> getJavaAgents();
    NewRelicConfig getNewRelicConfig();
    boolean hasCustomJRE();
    byte[] getCACerts();
    byte[] getLocalPolicyJar();
    byte[] getUsExportPolicyJar();
    DbType detectDbType();
}
