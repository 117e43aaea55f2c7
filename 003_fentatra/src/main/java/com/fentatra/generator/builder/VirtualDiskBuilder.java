package com.fentatra.generator.builder;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Builds the virtual disk: a raw, uncompressed run of 512-byte sectors that the platforms boot as is
 * (flat VMDK, fixed VHD). The LINUX component (tar.gz) supplies the boot loader ({@code boot.bin}) and the
 * kernel ({@code vmlinuz}). Layout, each part zero-padded to whole sectors:
 * <pre>
 * LBA 0 .. b-1   boot.bin: the boot loader. The BIOS runs its first sector (the MBR, ending in 55 AA);
 *                the loader reads the rest of itself and the boot table that follows it.
 * LBA b          the boot table, little-endian:
 *                  0  "FENTATRA" (8 bytes)
 *                  8  first LBA of the kernel (uint32)    12  kernel length in bytes (uint32)
 *                 16  first LBA of the initrd (uint32)    20  initrd length in bytes (uint32)
 *                 24  the kernel command line, NUL-terminated (at most 487 bytes)
 * LBA b+1 ..     vmlinuz: the kernel (bzImage)
 * then           the initrd: the gzipped cpio of the RamDiskBuilder
 * </pre>
 * The loader loads kernel and initrd and starts the kernel by the Linux x86 boot protocol with the command line
 * {@code console=ttyS0 <linux args of the spec>}: the boot output goes to the first serial port, where the
 * platforms read it.
 */
public class VirtualDiskBuilder {

    private static final int SECTOR = 512;
    private static final String BOOT_LOADER = "boot.bin";
    private static final String KERNEL = "vmlinuz";
    private static final byte[] MAGIC = "FENTATRA".getBytes(StandardCharsets.US_ASCII);

    private final Component linux;
    private final ImageSpecImpl spec;
    private long diskSize;

    public VirtualDiskBuilder(Inventory inventory, ImageSpecImpl spec) {
        this.spec = spec;
        linux = inventory.get(ComponentId.LINUX, spec.getComponents().get(ComponentId.LINUX));
    }

    /**
     * @return The components the virtual disk is built from.
     */
    public Collection<Component> getComponents() {
        return Collections.singletonList(linux);
    }

    /**
     * Builds the virtual disk in memory.
     *
     * @param ramDiskGz     The gzipped initrd (closed here).
     * @param ramDiskGzSize Its length.
     * @return The virtual disk.
     */
    public byte[] build(InputStream ramDiskGz, long ramDiskGzSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, ramDiskGz, ramDiskGzSize);
        return out.toByteArray();
    }

    /**
     * Builds the virtual disk into a file.
     *
     * @param out           The file to write.
     * @param ramDiskGz     The gzipped initrd (closed here).
     * @param ramDiskGzSize Its length.
     */
    public void build(File out, InputStream ramDiskGz, long ramDiskGzSize) throws IOException {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            write(os, ramDiskGz, ramDiskGzSize);
        }
    }

    /**
     * @return The exact length in bytes of the last virtual disk built (a multiple of 512).
     */
    public long getDiskSize() {
        return diskSize;
    }

    private void write(OutputStream out, InputStream ramDiskGz, long ramDiskGzSize) throws IOException {
        try (InputStream initrd = ramDiskGz) {
            Map<String, byte[]> files = ZipUtils.untarGzEntriesToByteArrays(linux.getBytes(), BOOT_LOADER, KERNEL);
            byte[] loader = files.get(BOOT_LOADER);
            byte[] kernel = files.get(KERNEL);
            if (loader == null || kernel == null) {
                throw new FentatraException("Invalid " + ComponentId.LINUX + " component " + linux.getVersion() + ": " + BOOT_LOADER + " and " + KERNEL + " expected");
            }
            byte[] commandLine = ("console=ttyS0 " + spec.getLinuxArgs()).getBytes(StandardCharsets.UTF_8);
            if (commandLine.length > SECTOR - 25) {
                throw new FentatraException("Linux args too long: at most " + (SECTOR - 25 - "console=ttyS0 ".length()) + " bytes");
            }

            long kernelLba = sectors(loader.length) + 1;
            long initrdLba = kernelLba + sectors(kernel.length);
            ByteBuffer table = ByteBuffer.allocate(SECTOR).order(ByteOrder.LITTLE_ENDIAN);
            table.put(MAGIC).putInt((int) kernelLba).putInt(kernel.length).putInt((int) initrdLba).putInt((int) ramDiskGzSize).put(commandLine);

            writePadded(out, loader, loader.length);
            out.write(table.array());
            writePadded(out, kernel, kernel.length);
            IOUtils.copyNoClose(initrd, out);
            writePadded(out, new byte[0], ramDiskGzSize);
            diskSize = (initrdLba + sectors(ramDiskGzSize)) * SECTOR;
        }
    }

    /**
     * Writes content, then the zeros that complete the last sector of a part of the given length.
     */
    private static void writePadded(OutputStream out, byte[] content, long length) throws IOException {
        out.write(content);
        out.write(new byte[(int) (sectors(length) * SECTOR - length)]);
    }

    private static long sectors(long length) {
        return (length + SECTOR - 1) / SECTOR;
    }
}
