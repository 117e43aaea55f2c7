/*
 * Play payload contract: application.conf parsed for a TLS type, and a directory prefix.
 */
package com.fentatra.generator.builder.ramdisk.jvm.play;

import com.fentatra.base.enums.TlsType;
import com.fentatra.generator.builder.ramdisk.jvm.JvmPayload;

public interface PlayPayload extends JvmPayload {
    PlayConfig getApplicationConf(TlsType tlsType);
    String getDirPrefix();
}
