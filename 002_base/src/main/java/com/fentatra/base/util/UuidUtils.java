package com.fentatra.base.util;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * UUID utilities.
 */
public class UuidUtils {
    private UuidUtils() {
    }

    /**
     * @return The 16 bytes of this UUID, big-endian: most significant bits first.
     */
    public static byte[] fromUUID(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }
}
