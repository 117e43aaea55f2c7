/*
 * Tomcat payload that can also supply a keystore and server.xml.
 */
package com.fentatra.generator.builder.ramdisk.jvm.tomcat;

import com.fentatra.generator.builder.ramdisk.jvm.JvmPayload;

public interface TomcatPayload extends JvmPayload {
	byte[] getKeyStore();
	byte[] getServerXml();
}
