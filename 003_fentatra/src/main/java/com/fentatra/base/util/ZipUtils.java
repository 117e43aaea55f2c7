/*
 * Static helpers that pack and unpack archives held in memory or on disk: zip (via java.util.zip),
 * gzip, tar and tar.gz (via Apache Commons Compress), and single-file xz decompression. Readers
 * either scan a stream entry by entry until a name matches, or open a ZipFile and look an entry up
 * directly. Writers build the archive in a ByteArrayOutputStream and return its bytes only after
 * the archive stream is closed, because the closing data is written then. Failures become
 * FentatraException for unreadable or missing input, or FentatraBugException for the gzip, tar and
 * xz helpers.
 */
package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.payload.PayloadEntry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZipUtils.class);

    /**
     * Prevent instantiation.
     */
    private ZipUtils() {
    }

    /**
     * Recursively zips all files and directories from under a certain directory.
     *
     * @param dir The directory to zip.
     * @return The zipped bytes.
     */
    public static byte[] zipDirContents(File dir) {
        // Entry names are relative to dir, and dir itself is not an entry, so dir/a/b.txt becomes
        // "a/b.txt". Directories add no entries of their own, so an empty subdirectory leaves no
        // trace in the zip.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(os);
        try {
            // listFiles returns null when dir is not a readable directory; the result is then a
            // valid zip with no entries.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    addRecursivelyToZipArchive(zos, file, null);
                }
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to zip directory: " + dir.getAbsolutePath(), e);
        } finally {
            IOUtils.close(zos);
        }
        // The bytes are read only after zos is closed in the finally block, since closing writes
        // the zip's central directory; reading earlier would give an incomplete archive.
        return os.toByteArray();
    }

    /**
     * Recursively adds a file or directory to the zip output stream.
     *
     * @param zos             The zip output stream.
     * @param fileToZip       The file to add.
     * @param parentDirectory The original parent relative path (null if none).
     * @throws java.io.IOException When the file could not be added to the zip output stream.
     */
    private static void addRecursivelyToZipArchive(ZipOutputStream zos, File fileToZip, String parentDirectory) throws IOException {
        // A file deleted between listing and recursion is skipped silently instead of failing the
        // whole zip.
        if (fileToZip == null || !fileToZip.exists()) {
            return;
        }

        String zipEntryName = fileToZip.getName();
        // Names are joined with "/" whatever the platform separator, as zip entry names require; a
        // null or empty parent leaves the bare file name at the archive root.
        if (parentDirectory != null && !parentDirectory.isEmpty()) {
            zipEntryName = parentDirectory + "/" + fileToZip.getName();
        }

        if (fileToZip.isDirectory()) {
            File[] files = fileToZip.listFiles();
            if (files != null) {
                for (File file : files) {
                    addRecursivelyToZipArchive(zos, file, zipEntryName);
                }
            }
        } else {
            // Only regular files get an entry, and each is copied fully before closeEntry so its
            // size and CRC are recorded.
            FileInputStream fis = new FileInputStream(fileToZip);
            try {
                zos.putNextEntry(new ZipEntry(zipEntryName));
                IOUtils.copyNoClose(fis, zos);
                zos.closeEntry();
            } finally {
                fis.close();
            }
        }
    }

    /**
     * @return {@code true} if the byte array is zip file, {@code false} otherwise.
     */
    public static boolean isZipFile(byte[] bytes) {
        try {
            // Bytes that do not start a zip stream, or an archive with no entries at all, give no
            // first entry, so this returns false.
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                return zis.getNextEntry() != null;
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return {@code true} if the file is a zip file, {@code false} otherwise.
     */
    public static boolean isZipFile(File file) {
        // ZipFile reads the central directory at the end of the file, so this fails for a
        // truncated file even if its first entries are intact.
        try (ZipFile ignored = new ZipFile(file)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Extracts a list of all the file entries in the byte array that represents a .zip file.
     *
     * @param bytes The byte array that represents a .zip file.
     * @return A Map consisting of entry -> PayloadEntry mappings for each entry in the .zip file.
     */
    public static Map<String, PayloadEntry> listEntries(byte[] bytes) {
        // TreeMap keeps entries sorted by name; a name that appears twice in the stream keeps only
        // its last PayloadEntry.
        Map<String, PayloadEntry> entries = new TreeMap<>(); // Display entries alphabetically
        ZipInputStream zipInputStream = null;

        try {
            zipInputStream = new ZipInputStream(new ByteArrayInputStream(bytes));

            ZipEntry zipEntry; // Iterate through the elements of the zip file
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Only file entries are listed, and each is marked non-executable because zip
                // entries read this way carry no Unix mode.
                if (!zipEntry.isDirectory()) {
                    entries.put(zipEntry.getName(), new PayloadEntry(zipEntry.getName(), false)); // We have no permissions info here
                }
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to read zip file (" + e.getMessage() + ") => ensure it isn't corrupt and try again", e);
        } finally {
            IOUtils.close(zipInputStream);
        }

        return entries;
    }

    public static Map<String, PayloadEntry> listTarGzEntries(byte[] tarGz) {
        Map<String, PayloadEntry> names = new TreeMap<>(); // Display entry names alphabetically
        TarArchiveInputStream tar = null;

        try {
            tar = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(tarGz)));
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                if (!entry.isDirectory()) {
                    // Unlike listEntries, tar entries keep their Unix mode, so the executable flag
                    // is real.
                    names.put(entry.getName(), new PayloadEntry(entry.getName(), isExecutable(entry.getMode())));
                }
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to read tar.gz file (" + e.getMessage() + ")", e);
        } finally {
            IOUtils.close(tar);
        }

        return names;
    }

    /**
     * Determines whether an entry with the specified mode is executable for its owner, group or others.
     *
     * @param mode The mode of the entry.
     * @return {@code true} if it is executable, {@code false} if not.
     */
    static boolean isExecutable(int mode) {
        // 0111 is octal, the execute bits for owner, group and others; 0755 & 0111 = 0111 gives
        // true, while 0644 & 0111 = 0 gives false.
        return (mode & 0111) != 0;
    }

    /**
     * @return {@code true} if the byte array that represents a .zip file contains an entry that matches the regex, {@code false} otherwise.
     */
    public static boolean containsEntryMatching(byte[] bytes, String regex) {
        // Matches against whole names through String.matches, so the regex must cover the full
        // path: ".*\.jar" finds "lib/x.jar" but "\.jar" does not.
        for (String name : listEntries(bytes).keySet()) {
            if (name.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts null and swallows close errors, so it can run in a finally block without hiding the
     * exception that is already propagating.
     */
    public static void close(ZipFile zipfile) {
        try {
            if (zipfile != null) {
                zipfile.close();
            }
        } catch (IOException ignore) {
            // Ignoring close error
        }
    }

    public static byte[] unzipSingleEntryToByteArray(File sourceZipFile, String sourceEntryName) {
        ZipFile zipFile = null;
        InputStream in = null;

        try {
            zipFile = new ZipFile(sourceZipFile);
            // ZipFile finds the entry by exact name through the central directory instead of
            // scanning the whole archive.
            ZipEntry entry = zipFile.getEntry(sourceEntryName);
            if (entry == null) {
                // This exception is not an IOException, so it skips the catch below and reaches
                // the caller unchanged, while the finally block still closes the file.
                throw new FentatraException("Unable to find " + sourceEntryName + " in " + sourceZipFile.getAbsolutePath());
            }
            in = zipFile.getInputStream(entry);
            return IOUtils.copyToByteArray(in);
        } catch (IOException e) {
            throw new FentatraException("Unable to extract " + sourceEntryName + " from " + sourceZipFile.getAbsolutePath(), e);
        } finally {
            // The entry stream is closed before the ZipFile that owns it.
            IOUtils.close(in);
            close(zipFile);
        }
    }

    public static byte[] unzipSingleEntryToByteArray(byte[] sourceZipBytes, String sourceEntryName) {
        ZipInputStream zipStream = null;
        try {
            ZipEntry entry;
            zipStream = new ZipInputStream(new ByteArrayInputStream(sourceZipBytes));
            // Scans in stream order and stops at the first entry whose name equals sourceEntryName
            // exactly.
            while ((entry = zipStream.getNextEntry()) != null) {
                if (sourceEntryName.equals(entry.getName())) {
                    // ZipInputStream reports end of stream at the end of the current entry, so the
                    // copy yields just this entry's bytes.
                    return IOUtils.copyToByteArrayNoClose(zipStream);
                }
            }
            // A missing entry gives null here, while the File overload throws instead.
            return null;
        } catch (IOException e) {
            throw new FentatraException("Unable to extract zip file entry: " + sourceEntryName, e);
        } finally {
            if (zipStream != null) try {
                zipStream.close();
            } catch (IOException ignore) {
            }
        }
    }

    public static String unzipSingleEntry(File sourceZipFile, String sourceEntryName) {
        ZipFile zipFile = null;
        InputStream in = null;

        try {
            zipFile = new ZipFile(sourceZipFile);
            ZipEntry entry = zipFile.getEntry(sourceEntryName);
            if (entry == null) {
                throw new FentatraException("Unable to find " + sourceEntryName + " in " + sourceZipFile.getAbsolutePath());
            }
            in = zipFile.getInputStream(entry);
            // The entry's declared size is passed to the copy.
            return IOUtils.copyToString(in, (int) entry.getSize());
        } catch (IOException e) {
            throw new FentatraException("Unable to extract " + sourceEntryName + " from " + sourceZipFile.getAbsolutePath(), e);
        } finally {
            IOUtils.close(in);
            close(zipFile);
        }
    }

    public static String unzipSingleEntry(byte[] sourceZipBytes, String sourceEntryName) {
        return StringUtils.toUtf8String(unzipSingleEntryToByteArray(sourceZipBytes, sourceEntryName));
    }

    public interface EntryFilter {
        boolean matches(String entry);
    }

    public static InputStream unzipSingleEntryToStream(InputStream sourceZipStream, String sourceEntryName) {
        // Exact, case-sensitive name match.
        return unzipSingleEntryToStream(sourceZipStream, new EntryFilter() {
            @Override
            public boolean matches(String entry) {
                return entry.equals(sourceEntryName);
            }
        });
    }

    public static InputStream unzipSingleEntryToStream(InputStream sourceZipStream, EntryFilter entryFilter) {
        ZipEntry entry;
        try {
            // The caller receives this stream positioned at the matching entry and owns it. Its
            // close reads past all remaining entries and then drains sourceZipStream to its end
            // before closing, so the caller's source stream is fully read, not abandoned
            // mid-archive.
            ZipInputStream zipStream = new ZipInputStream(sourceZipStream) {
                @Override
                public void close() throws IOException {
                    while (getNextEntry() != null) { /* Skip remaining entries */ }
                    while (read() >= 0) { /* Consume everything */}
                    while (sourceZipStream.read() >= 0) { /* Consume everything */}
                    super.close();
                }
            };

            while ((entry = zipStream.getNextEntry()) != null) {
                // The first matching entry wins; later matches are never seen.
                if (entryFilter.matches(entry.getName())) {
                    return zipStream;
                }
            }
            // When no entry matches, null is returned and every entry of the source has been read.
            return null;
        } catch (IOException e) {
            throw new FentatraException("Unable to stream zip file entry", e);
        }
    }

    public static void unzip(byte[] sourceZipBytes, File targetDir) {
        try {
            ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(sourceZipBytes));

            // The canonical target path gets a trailing separator so that a target of /tmp/out
            // does not accept an entry resolving to /tmp/output/x, which shares the prefix.
            String targetPath = targetDir.getCanonicalPath();
            if (!targetPath.endsWith(File.separator)) {
                targetPath += File.separator;
            }

            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                File entryFile = new File(targetDir + "/" + entry.getName());
                // An entry such as "../x" resolves outside the target and stops the extraction,
                // with earlier entries already written. Appending the separator to the entry path
                // lets an entry that resolves to the target itself, such as "./", pass.
                if (!(entryFile.getCanonicalPath() + File.separator).startsWith(targetPath)) {
                    zipStream.close();
                    throw new FentatraException("Unable to extract zip file entry outside of " + targetDir.getAbsolutePath() + ": " + entry.getName());
                }
                if (entry.isDirectory()) {
                    ShellUtils.mkdir(entryFile.getPath());
                } else {
                    // Parents are created for every file, since zips can list files without their
                    // directory entries.
                    ShellUtils.mkdir(entryFile.getParent()); // Zip might not be storing directories

                    FileOutputStream out = new FileOutputStream(entryFile);
                    try {
                        // The copy ends at the end of the current entry, and the stream is left
                        // open for the next getNextEntry.
                        IOUtils.copyNoClose(zipStream, out);
                    } finally {
                        out.close();
                    }

                    LOGGER.debug("Unzipped " + entry.getName());
                    zipStream.closeEntry();
                }
            }
            zipStream.close();
        } catch (IOException e) {
            throw new FentatraException("Unable to extract zip file data into " + targetDir.getAbsolutePath(), e);
        }
    }

    public static String untarGzSingleEntryToString(byte[] tarGz, String entryName) {
        return StringUtils.toUtf8String(untarGzSingleEntryToByteArray(tarGz, entryName));
    }

    public static byte[] untarGzSingleEntryToByteArray(byte[] tarGz, String entryName) {
        // The result is null when the entry is absent.
        return untarGzEntriesToByteArrays(tarGz, entryName).get(entryName);
    }

    public static Map<String, byte[]> untarGzEntriesToByteArrays(byte[] tarGz, String... entryNames) {
        return untarGzEntriesToByteArrays(tarGz, Arrays.asList(entryNames));
    }

    public static Map<String, byte[]> untarGzEntriesToByteArrays(byte[] tarGz, List<String> entryNames) {
        // Every requested name is present as a key, with null until found, so callers can tell a
        // missing entry from one never asked for.
        Map<String, byte[]> result = new HashMap<>();
        for (String entryName : entryNames) {
            result.put(entryName, null);
        }

        TarArchiveInputStream tar = null;
        try {
            tar = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(tarGz)));
            TarArchiveEntry entry;
            int total = entryNames.size();
            int found = 0;
            // Reading stops once every requested name has been found. A name listed twice counts
            // twice in total but fills only one key, so the scan then runs to the end of the
            // archive.
            while (found < total && (entry = tar.getNextTarEntry()) != null) {
                if (entryNames.contains(entry.getName())) {
                    // A requested name that is a directory, link or other non-file entry fails the
                    // whole call.
                    if (!entry.isFile()) {
                        throw new FentatraException("Unable to extract tar.gz entry (not a file): " + entry.getName());
                    }

                    // TarArchiveInputStream limits reads to the current entry, so this takes
                    // exactly the entry's bytes; the size is only cast to int.
                    result.put(entry.getName(), IOUtils.copyToByteArrayNoClose(tar, (int) entry.getSize()));
                    found++;
                }
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to extract tar.gz entries", e);
        } finally {
            IOUtils.close(tar);
        }

        return result;
    }

    public static byte[] gzip(byte[] source) {
        try {
            // Source length is only the buffer's starting capacity and grows as needed.
            ByteArrayOutputStream gzip = new ByteArrayOutputStream(source.length);
            // The gzip trailer is written only when the GZIPOutputStream finishes, so toByteArray
            // holds a complete gzip member only after that.
            IOUtils.copy(source, new GZIPOutputStream(gzip));
            return gzip.toByteArray();
        } catch (Exception e) {
            throw new FentatraBugException("Unable to Gzip " + source.length + " bytes", e);
        }
    }

    public static byte[] gzipUtf8(String source) {
        return gzip(source.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] gunzip(byte[] source) {
        try {
            // Starts with the compressed size as capacity; the buffer grows to the decompressed
            // size.
            ByteArrayOutputStream gunzip = new ByteArrayOutputStream(source.length);
            IOUtils.copy(new GZIPInputStream(new ByteArrayInputStream(source)), gunzip);
            return gunzip.toByteArray();
        } catch (Exception e) {
            throw new FentatraBugException("Unable to Gzip " + source.length + " bytes", e);
        }
    }

    public static String gunzipUtf8(byte[] source) {
        return new String(gunzip(source), StandardCharsets.UTF_8);
    }

    public static byte[] tar(String entryName, byte[] entryBytes) {
        try {
            // The extra 1024 bytes leave room for the 512-byte tar header and the padding that
            // follow the data.
            ByteArrayOutputStream output = new ByteArrayOutputStream(entryBytes.length + 1024);
            final ArchiveOutputStream out = new ArchiveStreamFactory().createArchiveOutputStream(ArchiveStreamFactory.TAR, output);

            TarArchiveEntry tarArchiveEntry = new TarArchiveEntry(entryName);
            // The declared size must equal the bytes copied below, or closing the entry fails.
            tarArchiveEntry.setSize(entryBytes.length);
            tarArchiveEntry.setUserId(0);
            tarArchiveEntry.setGroupId(0);
            tarArchiveEntry.setUserName("root");
            tarArchiveEntry.setGroupName("root");
            // Octal 0777 grants read, write and execute to owner, group and others, with ownership
            // set to root (uid and gid 0).
            tarArchiveEntry.setMode(0777);

            out.putArchiveEntry(tarArchiveEntry);
            IOUtils.copyNoClose(entryBytes, out);
            out.closeArchiveEntry();
            // Closing writes the end-of-archive blocks, so the bytes are read only after it.
            out.close();
            return output.toByteArray();
        } catch (Exception e) {
            throw new FentatraBugException("Unable to Tar " + entryName + " (" + entryBytes.length + " bytes)", e);
        }
    }

    public static void unxz(File src, File dest) {
        XZCompressorInputStream xzIn = null;
        FileOutputStream out = null;
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(src);
            // The true flag makes the reader continue across concatenated .xz streams instead of
            // stopping after the first.
            xzIn = new XZCompressorInputStream(new BufferedInputStream(fileIn), true);
            out = new FileOutputStream(dest);
            // Copies in 1 MiB chunks so the whole file is never held in memory.
            final byte[] buffer = new byte[1024 * 1024];
            int n;
            while (-1 != (n = xzIn.read(buffer))) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // The cause is not attached; only its message is kept in the text.
            throw new FentatraBugException("Unable to decompress " + src.getAbsolutePath() + " : " + e.getMessage());
        } finally {
            // Closed output first, then the xz reader and the file it wraps; each close accepts
            // null, for when opening failed earlier.
            IOUtils.close(out);
            IOUtils.close(xzIn);
            IOUtils.close(fileIn);
        }
    }
}
