/*
 * Kinds of node a RamDisk records for each path it has written.
 */
package com.fentatra.generator.builder.ramdisk;

public enum RamDiskEntryType {
    FILE, SYMLINK, DIRECTORY, BLOCK_DEVICE, CHARACTER_DEVICE
}
