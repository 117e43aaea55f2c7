package com.fentatra.generator.builder;

import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ShellUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes an Image file, the zip that LocalImage reads: {@code <id>.manifest} (the metadata JSON, as signed),
 * {@code <id>.disk.gz} (the gzipped virtual disk, stored as is) and {@code <id>.sig} (the signature).
 */
public class ImageBuilder {

    /**
     * @param id            The Image id.
     * @param metadata      The metadata JSON (UTF-8).
     * @param diskGz        The gzipped virtual disk (closed here).
     * @param diskGzLength  The length of diskGz.
     * @param diskGzCrc32   The CRC32 of diskGz.
     * @param signature     The signature of metadata and virtual disk.
     * @param target        The Image file to write; it only appears once complete.
     */
    public void build(String id, byte[] metadata, InputStream diskGz, long diskGzLength, int diskGzCrc32, byte[] signature, File target) throws IOException {
        File part = new File(target.getAbsolutePath() + ".part");
        try (InputStream in = diskGz; ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(part)))) {
            putEntry(zip, id + ".manifest", metadata);

            // Already compressed: stored in one pass, which needs length and CRC up front.
            ZipEntry disk = new ZipEntry(id + ".disk.gz");
            disk.setMethod(ZipEntry.STORED);
            disk.setSize(diskGzLength);
            disk.setCompressedSize(diskGzLength);
            disk.setCrc(diskGzCrc32 & 0xFFFFFFFFL);
            zip.putNextEntry(disk);
            IOUtils.copyNoClose(in, zip);
            zip.closeEntry();

            putEntry(zip, id + ".sig", signature);
        }
        ShellUtils.renameFile(part, target);
    }

    private void putEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }
}
