/*
 * Writes small payload files into a test folder. write picks a layout by kind and splits each
 * entry into path and content at its first '='. jar is a shortcut for a zip holding only a
 * manifest. Any kind other than zip, tgz or elf falls to the directory layout, where the returned
 * File is a folder built from the entries.
 */
package com.fentatra.generator;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: writes small payloads. kind: zip, tgz, elf (a bare ELF64 header) or dir. Each entry
 * is a path, optionally followed by '=' and its content; in a tgz a path ending in '*' is
 * executable by its owner and "path>target" is a hard link to target. A package.json without
 * content gets a minimal one.
 */
public final class TestPayloads {

    private TestPayloads() {
    }

    /**
     * Returns dir/name whatever the kind. In the directory layout with no entries nothing is
     * created, so the returned File does not exist.
     */
    public static File write(File dir, String kind, String name, String... entries) throws IOException {
        File file = new File(dir, name);
        switch (kind) {
            case "zip":
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                    for (String entry : entries) {
                        zip.putNextEntry(new ZipEntry(path(entry)));
                        zip.write(content(entry));
                        zip.closeEntry();
                    }
                }
                break;
            case "tgz":
                try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
                    for (String entry : entries) {
                        // Splits at the first '>' only: "lib>bin/app" gives the entry name "lib"
                        // and the link target "bin/app", while a plain path gives one part and a
                        // normal file.
                        String[] link = path(entry).split(">", 2);
                        TarArchiveEntry tarEntry = new TarArchiveEntry(link[0].replace("*", ""), link.length > 1 ? TarConstants.LF_LINK : TarConstants.LF_NORMAL);
                        tarEntry.setLinkName(link.length > 1 ? link[1] : "");
                        // 0744 lets the owner read, write and execute while others only read; 0644
                        // drops the execute bit. For "run.sh*" the '*' is stripped from the name
                        // but still selects 0744.
                        tarEntry.setMode(path(entry).endsWith("*") ? 0744 : 0644);
                        byte[] content = content(entry);
                        // The tar header records the size, so it is set before putArchiveEntry and
                        // must match the number of bytes written.
                        tarEntry.setSize(content.length);
                        tar.putArchiveEntry(tarEntry);
                        tar.write(content);
                        tar.closeArchiveEntry();
                    }
                }
                break;
            case "elf":
                try (OutputStream out = new FileOutputStream(file)) {
                    // These are the ELF identification bytes: the magic 0x7f 'E' 'L' 'F', class 2
                    // for 64-bit, data 1 for little-endian, version 1 and OS ABI 0. Entries are
                    // ignored for this kind.
                    out.write(new byte[]{0x7f, 'E', 'L', 'F', 2, 1, 1, 0});
                }
                break;
            default:
                for (String entry : entries) {
                    File entryFile = new File(file, path(entry));
                    // Creates any missing parent folders, dir/name itself included, before writing
                    // each file.
                    entryFile.getParentFile().mkdirs();
                    Files.write(entryFile.toPath(), content(entry));
                }
        }
        return file;
    }

    /**
     * A jar whose manifest names a main class.
     */
    public static File jar(File dir, String name) throws IOException {
        return write(dir, "zip", name, "META-INF/MANIFEST.MF=Manifest-Version: 1.0\nMain-Class: com.example.Main\n");
    }

    private static String path(String entry) {
        // Takes the text before the first '=', so "a=b=c" names the path "a".
        return entry.split("=", 2)[0];
    }

    private static byte[] content(String entry) {
        String[] parts = entry.split("=", 2);
        // Everything after the first '=' is content, so "a=b=c" yields "b=c". With no '=' the
        // content is empty unless the path ends in package.json.
        String content = parts.length > 1 ? parts[1] : parts[0].endsWith("package.json") ? "{\"name\": \"node\", \"version\": \"1.0.0\"}" : "";
        return content.getBytes(StandardCharsets.UTF_8);
    }
}
