/*
 * Writes a cpio archive in the new ASCII format to a stream the caller supplies. The archive is
 * filled from tar archives (gzip or xz), zip archives, host directory trees, or single files,
 * directories, symlinks and device nodes. Every path goes through normalizeName and is dropped if
 * the entries map already holds it; otherwise its parent directories are created first. So each
 * parent entry is written ahead of its children, and the first addition of a path wins. All
 * entries carry the one generation time and only owner permissions. finish() has to come after the
 * last addition; the stream itself is never closed here.
 */
package com.fentatra.generator.builder.ramdisk;

import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RamDisk {
    private static final Logger LOGGER = LoggerFactory.getLogger(RamDisk.class);

    /**
     * FORMAT_NEW is the new ASCII ("newc") cpio layout; every entry below is built with this same
     * format so it matches the output stream.
     */
    private static final short CPIO_FORMAT = CpioArchiveOutputStream.FORMAT_NEW;
    /**
     * Octal: 0400 is owner read and 0100 owner execute, so directories get 0500 and files 0400 or
     * 0500, with no group or other bits.
     */
    private static final int READ_PERMISSION = 0400;
    private static final int EXECUTE_PERMISSION =  0100;

    /**
     * Matched against a directory's simple name at any depth, and only by installDirectory.
     */
    private static final List<String> skippedDirectories = Arrays.asList(".git", ".idea", ".gradle");

    private final CpioArchiveOutputStream cpio;

    public static final String LIVE_MOUNT = "/live";

    private final Date generationTime;

    /**
     * Maps each normalized path to its node type; it is the only guard against writing a path
     * twice and is consulted before every write.
     */
    private Map<String, RamDiskEntryType> entries = new HashMap<>();

    /**
     * The generation time becomes the modification time of every entry, so two builds with equal
     * inputs and an equal time give equal timestamps.
     */
    public RamDisk(OutputStream outputStream, Date generationTime) {
        cpio = new CpioArchiveOutputStream(outputStream, CPIO_FORMAT);

        this.generationTime = generationTime;
    }

    public final void installTarGzArchive(byte[] tar, String baseRamDiskDir) throws IOException {
        installTarGzArchive(tar, baseRamDiskDir, "");
    }

    public final void installTarGzArchive(byte[] tar, String baseRamDiskDir, String baseArchiveDir) throws IOException {
        installTarGzArchive(tar, baseRamDiskDir, baseArchiveDir, false);
    }

    /**
     * Gzip tar: no regex filter is applied, and forcing execution is optional.
     */
    public final void installTarGzArchive(byte[] tar, String baseRamDiskDir, String baseArchiveDir, boolean executable)
            throws IOException {
        installTarArchive(baseRamDiskDir, baseArchiveDir, null, executable, new GZIPInputStream(new ByteArrayInputStream(tar)));
    }

    /**
     * Xz tar: filtered by includeRegex and never forced executable, so execute comes only from the
     * tar mode bits.
     */
    public final void installTarXzArchive(byte[] tar, String baseRamDiskDir, String baseArchiveDir,
                                           String includeRegex) throws IOException {
        installTarArchive(baseRamDiskDir, baseArchiveDir, includeRegex, false, new XZCompressorInputStream(
                new ByteArrayInputStream(tar)));
    }

    private void installTarArchive(String baseRamDiskDir, String baseArchiveDir, String includeRegex,
                                   boolean executable, InputStream inputStream)
            throws IOException {
        baseRamDiskDir = normalizeName(baseRamDiskDir);
        baseArchiveDir = normalizeName(baseArchiveDir);
        // The trailing slash makes the prefix match whole path segments: base "/opt/app/" becomes
        // "opt/app/", which keeps "opt/app/bin/x" as "bin/x" but skips "opt/apple". With no base
        // the prefix is empty and names stay whole.
        if (!StringUtils.hasLength(baseArchiveDir)) {
            baseArchiveDir = "";
        } else {
            baseArchiveDir += "/";
        }

        TarArchiveInputStream tarStream = new TarArchiveInputStream(inputStream);
        try {
            TarArchiveEntry entry;
            while ((entry = (TarArchiveEntry) tarStream.getNextEntry()) != null) {
                String name = entry.getName();

                if (StringUtils.hasLength(baseArchiveDir) && !name.startsWith(baseArchiveDir)) {
                    continue;
                }
                name = name.replace("\\", "/");
                name = name.substring(baseArchiveDir.length());
                // The check runs after the base is stripped; an offending entry aborts the whole
                // install with an IOException, while entries written before it stay in the
                // archive.
                if (hasParentReference(name)) {
                    throw new IOException("Invalid archive entry name: " + entry.getName());
                }

                // String.matches needs the regex to cover the entire stripped name, e.g. "lib/.*"
                // matches "lib/x.so" but "lib" does not.
                if (includeRegex != null && !name.matches(includeRegex)) {
                    continue;
                }

                if (entry.isDirectory()) {
                    createDir(baseRamDiskDir + "/" + name);
                } else if (entry.isSymbolicLink()) {
                    // The link target is stored verbatim, relative or absolute, with no base
                    // rewriting.
                    createSymLink(baseRamDiskDir + "/" + name, entry.getLinkName());
                } else if (entry.isLink()) {
                    // A hard link carries no data and names an earlier entry of the archive, so it
                    // becomes a symlink to where that entry lies in the ramdisk.
                    createSymLink(baseRamDiskDir + "/" + name, "/" + normalizeName(baseRamDiskDir + "/"
                            + entry.getLinkName().substring(baseArchiveDir.length())));
                } else {
                    // Any execute bit (0111), as payload detection counts it, or forced execution gives
                    // the file owner execute.
                    boolean execute = ((entry.getMode() & 0111) != 0) || executable;
                    // Reads exactly the entry size from the tar stream without closing it, so
                    // getNextEntry can go on to the following entry.
                    createFile(baseRamDiskDir + "/" + name, execute,
                            IOUtils.copyToByteArrayNoClose(tarStream, (int) entry.getSize()));
                }
            }
        } finally {
            // Closing the tar stream also closes the gzip or xz decoder beneath it.
            tarStream.close();
        }
    }

    public void installZipArchive(byte[] archive, String baseRamDiskDir) throws IOException {
        installZipArchive(archive, baseRamDiskDir, null);
    }

    public final void installZipArchive(byte[] archive, String baseRamDiskDir, String baseArchiveDir) throws IOException {
        installZipArchive(archive, baseRamDiskDir, baseArchiveDir, false);
    }

    public final void installZipArchive(byte[] archive, String baseRamDiskDir, String baseArchiveDir,
                                        boolean executable)
            throws IOException {
        installZipArchive(archive, baseRamDiskDir, baseArchiveDir, null, executable, null);
    }

    /**
     * Unlike the tar path, stored zip mode bits are never looked at; execute comes only from the
     * flag and nonExecutableRegex.
     */
    public final void installZipArchive(byte[] archive, String baseRamDiskDir, String baseArchiveDir, String includeRegex,
                                        boolean executable, String nonExecutableRegex)
            throws IOException {
        baseRamDiskDir = normalizeName(baseRamDiskDir);
        baseArchiveDir = normalizeName(baseArchiveDir);
        if (!StringUtils.hasLength(baseArchiveDir)) {
            baseArchiveDir = "";
        } else {
            baseArchiveDir += "/";
        }

        try (ZipArchiveInputStream zip = new ZipArchiveInputStream(new ByteArrayInputStream(archive))) {
            ZipArchiveEntry entry;
            while ((entry = (ZipArchiveEntry) zip.getNextEntry()) != null) {
                String entryName = entry.getName();

                if (StringUtils.hasLength(baseArchiveDir) && !entryName.startsWith(baseArchiveDir)) {
                    continue;
                }
                entryName = entryName.substring(baseArchiveDir.length());
                if (hasParentReference(entryName)) {
                    throw new IOException("Invalid archive entry name: " + entry.getName());
                }

                // Zip directory entries are skipped and directories arise only as parents of
                // files, so an empty directory in the zip does not appear in the ramdisk.
                if (entry.isDirectory() || includeRegex != null && !entryName.matches(includeRegex)) {
                    continue;
                }

                // Example: executable true with nonExecutableRegex ".*\\.txt" makes "run.sh"
                // executable and "README.txt" not.
                boolean isExecutable = executable && (nonExecutableRegex == null || !entryName.matches(nonExecutableRegex));

                // We can't call copyToByteArray() here, because the ZipInputStream is supposed to be open and it will
                // be closed
                int size = (int) entry.getSize();
                // getSize gives -1 when the zip does not record the size ahead of the data, and
                // the entry is then read up to its end.
                byte[] contents = size < 0 ? IOUtils.copyToByteArrayNoClose(zip) :
                        IOUtils.copyToByteArrayNoClose(zip, size);
                createFile(baseRamDiskDir + "/" + entryName, isExecutable, contents);
            }
        }
    }

    public final void installDirectory(File dir, String baseDir) throws IOException {
        installDirectory(dir, baseDir, false);
    }

    public final void installDirectory(File dir, String baseDir, boolean forceExecutable) throws IOException {
        installDirectory(dir, baseDir, forceExecutable, null);
    }

    public final void installDirectory(File dir, String baseDir, boolean forceExecutable, String noExecutableRegex)
            throws IOException {
        baseDir = normalizeName(baseDir);

        // listFiles returns null when dir is not a directory or cannot be read; then nothing is
        // installed and no error is raised.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            String name = baseDir + "/" + file.getName();
            if (file.isDirectory()) {
                if (!skippedDirectories.contains(file.getName())) {
                    // The recursion carries the flags down, so the regex and forced execution
                    // apply at every depth.
                    installDirectory(file, name, forceExecutable, noExecutableRegex);
                }
            } else {
                if (file.canRead()) {
                    // The regex overrides forcing: a name matching noExecutableRegex is never
                    // executable; otherwise the file is executable when forced or when the host
                    // reports it executable.
                    boolean executable = (noExecutableRegex == null || !file.getName().matches(noExecutableRegex)) &&
                            (forceExecutable || file.canExecute());
                    createFile(name, executable, IOUtils.copyToByteArray(new FileInputStream(file)));
                } else {
                    // Unreadable files are only logged, and the install goes on with the rest.
                    LOGGER.warn("Unable to read " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Example: createDir("/a/b/c") normalizes to "a/b/c", recurses to "a/b" and then "a", and
     * writes "a", "a/b", "a/b/c" in that order, so extraction meets each parent before its child.
     */
    public final void createDir(String name) throws IOException {
        name = normalizeName(name);

        // Stops the upward recursion at the first ancestor already present, whatever type was
        // recorded for it.
        if (entries.containsKey(name)) {
            return;
        }

        if (name.contains("/")) {
            createDir(name.substring(0, name.lastIndexOf("/")));
        }

        addEntry(RamDiskEntryType.DIRECTORY, name);

        CpioArchiveEntry entry = new CpioArchiveEntry(CPIO_FORMAT, name);
        entry.setMode(CpioArchiveEntry.C_ISDIR | READ_PERMISSION | EXECUTE_PERMISSION);
        entry.setTime(generationTime.getTime());
        cpio.putArchiveEntry(entry);
        cpio.closeArchiveEntry();
    }

    private void addEntry(RamDiskEntryType type, String name) {
        addEntry(type, name, false);
    }

    private void addEntry(RamDiskEntryType type, String name, String destination) {
        addEntry(type, name, destination, false);
    }

    private void addEntry(RamDiskEntryType type, String name, boolean executable) {
        addEntry(type, name, null, executable);
    }

    /**
     * Only trace-logs and records the path; each caller writes its cpio entry itself.
     */
    private void addEntry(RamDiskEntryType type, String name, String destination, boolean executable) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Adding " + type.name() + ": " + name + (destination != null ? " -> " + destination : "") +
                    ((executable) ? " +x" : ""));
        }

        entries.put(name, type);
    }

    /**
     * Ends the archive with its trailer, which the kernel needs to take it as an initramfs.
     */
    public final void finish() throws IOException {
        cpio.finish();
    }

    public final void createFile(String name, boolean executable, String contents) throws IOException {
        createFile(name, executable, contents.getBytes(StandardCharsets.UTF_8));
    }

    public final void createFile(String name, boolean executable, byte[] contents) throws IOException {
        name = normalizeName(name);

        // A second file at the same path is dropped silently, so when installs overlap the one
        // done first supplies the contents.
        if (entries.containsKey(name)) {
            return;
        }

        if (name.contains("/")) {
            createDir(name.substring(0, name.lastIndexOf("/")));
        }

        // Null contents give an empty regular file.
        if (contents == null) {
            contents = new byte[0];
        }

        addEntry(RamDiskEntryType.FILE, name, executable);

        CpioArchiveEntry entry = new CpioArchiveEntry(CPIO_FORMAT, name);
        // Regular-file type plus 0400, or 0500 once the execute bit is added.
        int mode = CpioArchiveEntry.C_ISREG | READ_PERMISSION;
        if (executable) {
            mode |= EXECUTE_PERMISSION; // user has executable right
        }
        entry.setMode(mode);
        // The size goes into the header written ahead of the data, and closeArchiveEntry checks
        // the bytes written against it, so contents must be written in full.
        entry.setSize(contents.length);
        entry.setTime(generationTime.getTime());
        cpio.putArchiveEntry(entry);
        cpio.write(contents);
        cpio.closeArchiveEntry();
    }

    /**
     * A symlink's data is its target path as UTF-8 bytes; its mode holds only the link type with
     * no permission bits, and an existing name wins here too.
     */
    public final void createSymLink(String name, String destination) throws IOException {
        name = normalizeName(name);

        if (entries.containsKey(name)) {
            return;
        }

        if (name.contains("/")) {
            createDir(name.substring(0, name.lastIndexOf("/")));
        }

        addEntry(RamDiskEntryType.SYMLINK, name, destination);

        byte[] contents = destination.getBytes(StandardCharsets.UTF_8);

        CpioArchiveEntry entry = new CpioArchiveEntry(CPIO_FORMAT, name);
        entry.setMode(CpioArchiveEntry.C_ISLNK);
        entry.setSize(contents.length);
        entry.setTime(generationTime.getTime());
        cpio.putArchiveEntry(entry);
        cpio.write(contents);
        cpio.closeArchiveEntry();
    }

    /**
     * Device nodes carry no data; major and minor go into the entry's rdev fields, and the node
     * gets owner read only. Only callers in this package can make them.
     */
    void createBlockDevice(String name, int major, int minor) throws IOException {
        name = normalizeName(name);

        if (entries.containsKey(name)) {
            return;
        }

        if (name.contains("/")) {
            createDir(name.substring(0, name.lastIndexOf("/")));
        }

        addEntry(RamDiskEntryType.BLOCK_DEVICE, name);

        CpioArchiveEntry entry = new CpioArchiveEntry(CPIO_FORMAT, name);

        entry.setMode((int) CpioArchiveEntry.C_ISBLK | READ_PERMISSION);
        entry.setRemoteDeviceMaj(major);
        entry.setRemoteDeviceMin(minor);
        entry.setTime(generationTime.getTime());
        cpio.putArchiveEntry(entry);

        cpio.closeArchiveEntry();
    }

    void createCharacterDevice(String name, int major, int minor) throws IOException {
        name = normalizeName(name);

        if (entries.containsKey(name)) {
            return;
        }

        if (name.contains("/")) {
            createDir(name.substring(0, name.lastIndexOf("/")));
        }

        addEntry(RamDiskEntryType.CHARACTER_DEVICE, name);

        CpioArchiveEntry entry = new CpioArchiveEntry(CPIO_FORMAT, name);

        entry.setMode((int) CpioArchiveEntry.C_ISCHR | READ_PERMISSION);
        entry.setRemoteDeviceMaj(major);
        entry.setRemoteDeviceMin(minor);
        entry.setTime(generationTime.getTime());
        cpio.putArchiveEntry(entry);

        cpio.closeArchiveEntry();
    }

    /**
     * Splits on slashes after turning backslashes into slashes and looks for a whole ".." segment:
     * "a/../b" is rejected, while "a..b" and "..x" pass.
     */
    private static boolean hasParentReference(String name) {
        for (String segment : name.replace("\\", "/").split("/")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips at most one leading and one trailing slash, so "/lib/" becomes "lib"; inner slashes
     * are kept and null passes through as null.
     */
    private String normalizeName(String name) {
        if (name == null) {
            return null;
        }

        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }
}
