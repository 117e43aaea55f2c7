package com.fentatra.client.core.internal.diskimage;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.ByteArrayUtils;
import com.fentatra.base.util.DateUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.UuidUtils;
import com.fentatra.generator.image.Image;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Custom Windows VHD disk writer.
 */
public class Vhd extends DiskImage {

    /**
     * Epoch start, expressed in millis since EPOCH.<br/>
     * VHD timestamps are seconds since 2000-01-01 00:00:00 UTC.
     */
    private static final long EPOCH_START = DateUtils.toUtcDateTimeMillis("2000-01-01 00:00:00.000").getTime();

    /**
     * Image bytes per sector.
     */
    private static final int BYTES_PER_SECTOR = 512;

    /**
     * Creates a new VHD writer.
     *
     * @param image The image used.
     * @param directory The directory used to save the image.
     */
    public Vhd(Image image, File directory) {
        super(image, directory);
    }

    /**
     * Saves the VHD on the directory.
     *
     * @throws FentatraException If there's an IO error while saving the VHD.
     */
    @Override
    public void save() {
        File diskImageFile = getMainFile();

        try {
            IOUtils.copy(image.getDiskImage(), diskImageFile);
        } catch (IOException e) {
            throw new FentatraException("Unable to extract disk image for " + image.getCoordinates() + " (" + e.getMessage() + ")", e);
        }

        // create the VHD footer (512 bytes)
        ByteBuffer footer = ByteBuffer.allocate(512);

        // VHD cookie (8 bytes)
        footer.put("conectix".getBytes(StandardCharsets.US_ASCII));

        // features (4 bytes), with the reserved bit 0x00000002 always set
        footer.putInt(2);

        // file format version (4 bytes)
        footer.putShort((short) 1);
        footer.putShort((short) 0);

        // data offset (8 bytes)
        footer.put(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff });

        // seconds timestamp (since 2000-01-01) in UTC (4 bytes)
        int diff = (int)((System.currentTimeMillis()-EPOCH_START) / 1000);
        footer.put(ByteArrayUtils.fromInt(diff));

        // creator app (4 bytes)
        footer.put("boxf".getBytes(StandardCharsets.US_ASCII));

        // creator version (4 bytes)
        footer.putShort((short) 1);
        footer.putShort((short) 0);

        // creator host OS (4 bytes)
        footer.put(new byte[] { (byte) 0x57, (byte) 0x69, (byte) 0x32, (byte) 0x6b });

        // original size (8 bytes)
        long diskSizeInBytes = image.getMetadata().size;
        footer.putLong(diskSizeInBytes);

        // current size (8 bytes)
        footer.putLong(diskSizeInBytes);

        // disk geometry (CHS) (4 bytes -> 2 + 1 + 1)
        long totalSectors = diskSizeInBytes / BYTES_PER_SECTOR;

        if (totalSectors > 267382800) {
            // cap at the largest CHS-addressable size (65535 * 16 * 255 sectors)
            totalSectors = 267382800;
        }

        long cylinders, heads, sectors, cylinderTimesHeads;

        // 65535*16*63 = 66059280 sectors; both this and the cap fit in an int. Example: 1 GiB =
        // 2097152 sectors fails 17 and 31 sectors per track and ends at C=2080, H=16, S=63.
        if (totalSectors >= 65535*16*63) {
            sectors = 255;
            heads = 16;
            cylinderTimesHeads = totalSectors / sectors;
        } else {
            sectors = 17;
            cylinderTimesHeads = totalSectors / sectors;
            heads = (cylinderTimesHeads + 1023) / 1024;

            if (heads < 4) {
                heads = 4;
            }

            // Retry with 31, then 63 sectors per track when 17 would need more than 16 heads or
            // 1024 cylinders per head.
            if ((cylinderTimesHeads >= (heads * 1024)) || (heads > 16)) {
                sectors = 31;
                heads = 16;
                cylinderTimesHeads = totalSectors / sectors;
            }

            if (cylinderTimesHeads >= (heads * 1024)) {
                sectors = 63;
                heads = 16;
                cylinderTimesHeads = totalSectors / sectors;
            }
        }

        cylinders = cylinderTimesHeads / heads;

        // At the cap, 267382800 / 255 / 16 gives 65535 cylinders, which the short cast keeps as
        // the unsigned 16-bit value.
        footer.putShort((short) cylinders);
        footer.put((byte) heads);
        footer.put((byte) sectors);

        // disk type (4 bytes, 60-63), 2 = fixed
        footer.putInt(2);

        // checksum (4 bytes, 64-67 -- fill later)
        footer.putInt(0);

        // UUID (16 bytes)
        footer.put(UuidUtils.fromUUID(UUID.randomUUID()));

        // saved state (1 byte)
        footer.put((byte)0);

        // pad to 512 bytes with reserved zeros
        footer.put(new byte[427]);

        // calculate the checksum
        byte[] footerBytes = footer.array();
        long checksum = 0;

        // Sums all 512 footer bytes as unsigned values while the checksum field is still zero; the
        // loop bound must match the footer size.
        for (int pos = 0; pos < BYTES_PER_SECTOR; pos++) {
            checksum += footerBytes[pos] & 0xff;
        }

        // we bitwise negate the checksum
        footer.putInt(64, (int)(~checksum));

        try {
            // Rewrites the file from the start: raw image first, then the footer as the last 512
            // bytes of the file.
            try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(getMainFile()))) {
                IOUtils.copyNoClose(image.getDiskImage(), output);
                IOUtils.copyNoClose(new ByteArrayInputStream(footerBytes), output);
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to create VHD: " + e.getMessage());
        }
    }

    @Override
    public File getMainFile() {
        return new File(directory, image.getId() + ".vhd");
    }
}
