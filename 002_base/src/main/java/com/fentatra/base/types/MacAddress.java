package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;

import java.util.Arrays;

/**
 * A 6-byte hardware address. Its text form is lower-case hex pairs joined by ':', e.g.
 * 00:15:5d:01:02:03, whichever way it was created.
 */
public final class MacAddress {
    private final byte[] address;

    private MacAddress(byte[] address) {
        this.address = address;
    }

    public static MacAddress of(byte[] address) {
        if (address == null || address.length != 6) {
            throw new FentatraException("Invalid MAC address: " + Arrays.toString(address));
        }
        return new MacAddress(address.clone());
    }

    /**
     * Accepts hex pairs separated by ':' or '-' (as Windows prints them), in either case.
     */
    public static MacAddress of(String text) {
        String trimmed = text.trim();
        if (!trimmed.matches("[0-9A-Fa-f]{2}([:-][0-9A-Fa-f]{2}){5}")) {
            throw new FentatraException("Invalid MAC address: " + text);
        }
        byte[] address = new byte[6];
        for (int i = 0; i < 6; i++) {
            address[i] = (byte) Integer.parseInt(trimmed.substring(i * 3, i * 3 + 2), 16);
        }
        return new MacAddress(address);
    }

    /**
     * The bytes of the text form (platform default charset), not the raw address.
     */
    public byte[] getBytes() {
        return toString().getBytes();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && Arrays.equals(address, ((MacAddress) o).address);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(address);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : address) {
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
