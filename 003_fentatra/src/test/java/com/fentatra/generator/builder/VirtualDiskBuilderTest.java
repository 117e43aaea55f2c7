/*
 * Checks the raw disk that VirtualDiskBuilder lays out and the VHD footer that Vhd appends. The
 * disk test serves a linux 4.9.0 archive holding boot.bin and vmlinuz from a FileServer. It builds
 * an Inventory over that server and an ImageSpecImpl from an empty jar, then reads the sectors
 * back by offset. The VHD test gives Vhd a proxy Image and recomputes the footer checksum by hand.
 */
package com.fentatra.generator.builder;

import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.util.IOUtils;
import com.fentatra.client.core.internal.diskimage.Vhd;
import com.fentatra.generator.FileServer;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.image.Image;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Inventory;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class VirtualDiskBuilderTest {

    @TempDir
    File tmp;

    @Test
    void laysOutLoaderTableKernelAndInitrdInWholeSectors() throws IOException {
        // None of 600, 1000 or 700 is a multiple of 512, so each rounds up to 2 sectors and the
        // padding gets tested. The fill values 1, 2 and 3 tell the regions apart.
        byte[] loader = filled(600, 1);
        byte[] kernel = filled(1000, 2);
        byte[] initrd = filled(700, 3);
        try (FileServer server = new FileServer()) {
            server.files.put("/linux-4.9.0", tarGz("boot.bin", loader, "vmlinuz", kernel));
            // linux.args is the kernel command line that ends up in the table sector.
            VirtualDiskBuilder builder = new VirtualDiskBuilder(inventory(server), spec("linux.args", "quiet loglevel=3"));

            byte[] disk = builder.build(new ByteArrayInputStream(initrd), initrd.length);

            // loader 2 sectors, table 1, kernel 2, initrd 2
            assertEquals(7 * 512, disk.length);
            // The builder must report the same size it produced.
            assertEquals(disk.length, builder.getDiskSize());
            // Arrays.copyOf pads with zeros, so bytes 600 to 1023 of the loader's two sectors must
            // be zero.
            assertArrayEquals(Arrays.copyOf(loader, 1024), Arrays.copyOfRange(disk, 0, 1024));
            // The table sits in sector 2, at offset 1024, and its integers are little-endian.
            ByteBuffer table = ByteBuffer.wrap(disk, 1024, 512).order(ByteOrder.LITTLE_ENDIAN);
            byte[] magic = new byte[8];
            table.get(magic);
            assertEquals("FENTATRA", new String(magic, StandardCharsets.US_ASCII));
            // The kernel starts at sector 3 and holds 1000 bytes, and the initrd starts at sector
            // 5 and holds 700. Sector 3 follows 2 loader sectors plus 1 table sector, and sector 5
            // adds the 2 kernel sectors.
            assertEquals(3, table.getInt());
            assertEquals(1000, table.getInt());
            assertEquals(5, table.getInt());
            assertEquals(700, table.getInt());
            // After the 8-byte magic and four 4-byte fields, the command line starts at byte 24.
            // "console=ttyS0 " is prefixed to linux.args, giving 30 characters, and the bytes
            // after them are zeros.
            assertEquals("console=ttyS0 quiet loglevel=3\0\0", new String(disk, 1024 + 24, 32, StandardCharsets.US_ASCII));
            assertArrayEquals(Arrays.copyOf(kernel, 1024), Arrays.copyOfRange(disk, 3 * 512, 5 * 512));
            assertArrayEquals(Arrays.copyOf(initrd, 1024), Arrays.copyOfRange(disk, 5 * 512, 7 * 512));

            File file = new File(tmp, "disk");
            builder.build(file, new ByteArrayInputStream(initrd), initrd.length);
            // Building into a file must yield exactly the bytes of the in-memory build.
            assertArrayEquals(disk, Files.readAllBytes(file.toPath()));

            // 480 characters plus the 14-character prefix make 494. That is more than the 488
            // bytes the 512-byte table sector leaves after its 24-byte header, so the build must
            // fail.
            char[] args = new char[480];
            Arrays.fill(args, 'x');
            VirtualDiskBuilder tooLong = new VirtualDiskBuilder(inventory(server), spec("linux.args", new String(args)));
            assertThrows(FentatraException.class, () -> tooLong.build(new ByteArrayInputStream(initrd), initrd.length));
        }
    }

    @Test
    void vhdFooterSetsTheReservedFeatureBitAndSumsToItsChecksum() {
        byte[] disk = filled(1024, 4);
        ImageMetadata metadata = new ImageMetadata();
        metadata.size = disk.length;
        // The proxy answers getDiskImage with the disk bytes and getMetadata with metadata, and
        // returns the string "vhd" for any other method.
        Image image = (Image) Proxy.newProxyInstance(Image.class.getClassLoader(), new Class<?>[]{Image.class},
                (proxy, method, args) -> "getDiskImage".equals(method.getName()) ? new ByteArrayInputStream(disk) : "getMetadata".equals(method.getName()) ? metadata : "vhd");
        Vhd vhd = new Vhd(image, tmp);
        vhd.save();

        // The 512-byte footer follows the 1024 disk bytes in the main file. ByteBuffer reads
        // big-endian by default, which is how VHD fields are stored.
        ByteBuffer footer = ByteBuffer.wrap(Arrays.copyOfRange(IOUtils.copyToByteArray(vhd.getMainFile()), disk.length, disk.length + 512));
        // Bytes 8 to 11 are the Features field, where 2 is the reserved bit the VHD format
        // requires to be set.
        assertEquals(2, footer.getInt(8));
        int sum = 0;
        // The checksum is the one's complement of the sum of every footer byte, each taken
        // unsigned, skipping the four checksum bytes at 64 to 67.
        for (int i = 0; i < 512; i++) {
            sum += (i < 64 || i > 67) ? footer.get(i) & 0xff : 0;
        }
        assertEquals(~sum, footer.getInt(64));
    }

    private Inventory inventory(FileServer server) {
        // The server offers only Linux 4.9.0, and downloaded components are kept in
        // tmp/Components.
        return new Inventory(server.inventory(true, ComponentId.LINUX, "4.9.0"), null, false, new File(tmp, "Components"));
    }

    private ImageSpecImpl spec(String... keysAndValues) throws IOException {
        File jar = new File(tmp, "shop-1.0.jar");
        // Writes an empty jar with a default manifest; every spec in this test uses it as its
        // payload.
        new JarOutputStream(new FileOutputStream(jar), new Manifest()).close();
        Map<String, String> cfg = new HashMap<>();
        cfg.put("payload", jar.getPath());
        // Arguments come in key/value pairs, and a repeated payload key overwrites the jar path.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            cfg.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Owner owner = new Owner("acme");
        FentatraConfig config = new FentatraConfig(owner);
        config.configure(cfg);
        return new ImageSpecImpl(owner, config);
    }

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    private static byte[] tarGz(String name1, byte[] content1, String name2, byte[] content2) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            // Writes the two entries in argument order, each with its size set before its data.
            for (Object[] file : new Object[][]{{name1, content1}, {name2, content2}}) {
                TarArchiveEntry entry = new TarArchiveEntry((String) file[0]);
                entry.setSize(((byte[]) file[1]).length);
                tar.putArchiveEntry(entry);
                tar.write((byte[]) file[1]);
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }
}
