/*
 * Payload that exposes its PayloadEntry map and a name-and-bytes pair from getSysCtlConf, and
 * writes itself into a RamDisk under a base directory.
 */
package com.fentatra.generator.builder.ramdisk;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.types.Pair;
import com.fentatra.generator.payload.Payload;

import java.io.IOException;
import java.util.Map;

public interface RamDiskPayload extends Payload {
    Map<String, PayloadEntry> getEntries();

    Pair<String, byte[]> getSysCtlConf();

    void installInto(RamDisk ramDisk, String baseDir) throws IOException;
}
