/*
 * Packs, inspects and unpacks zip, tar.gz, gzip, tar and xz data, mostly between byte arrays and
 * files, wrapping I/O failures in FentatraException or FentatraBugException. Zip archives are read
 * either as whole in-memory arrays walked with ZipInputStream, or as files opened with ZipFile for
 * direct lookup of one entry. The tar.gz readers decompress with GZIPInputStream and walk entries
 * with commons-compress. unzipSingleEntryToStream instead hands back a live stream positioned at
 * one entry, which the caller must read and then close to drain the rest of the source.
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

    /**
     * Only unzip logs, at debug level, once per extracted file.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ZipUtils.class);

    /**
     * Only static helpers; never instantiated.
     */
    private ZipUtils() {
    }

    public static byte[] zipDirContents(File dir) {
        // Nothing is written to disk; the whole archive is built in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ZipOutputStream zos = new ZipOutputStream(out);
        try {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // A null parent path makes each top-level child's entry name start at its own
                    // name, so names are relative to dir and dir itself does not appear.
                    addFileToZip(zos, file, null);
                }
            }
        } catch (IOException exception) {
            throw new FentatraException("Unable to zip directory: " + dir.getAbsolutePath(), exception);
        } finally {
            // Closing the ZipOutputStream writes the central directory, and it runs before the
            // return below, so out.toByteArray() holds a complete archive.
            IOUtils.close(zos);
        }
        return out.toByteArray();
    }

    /**
     * Recursively adds a file, or a directory's contents, under parentPath. Only regular files get
     * entries, so an empty directory leaves nothing in the zip.
     */
    private static void addFileToZip(ZipOutputStream zos, File file, String parentPath) throws IOException {
        // A file that vanished after listing is skipped instead of failing the whole archive.
        if (file == null || !file.exists()) {
            return;
        }

        String path = file.getName();
        if (parentPath != null && !parentPath.isEmpty()) {
            // Names are joined with "/", whatever the platform separator, so a file b.txt under
            // subdirectory a becomes entry "a/b.txt".
            path = parentPath + "/" + file.getName();
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    addFileToZip(zos, f, path);
                }
            }
            return;
        }

        FileInputStream fis = new FileInputStream(file);
        try {
            zos.putNextEntry(new ZipEntry(path));
            IOUtils.copyNoClose(fis, zos);
            zos.closeEntry();
        } finally {
            fis.close();
        }
    }

    /**
     * True only when at least one entry can be read, so an archive with no entries, or bytes that
     * are not a zip, give false.
     */
    public static boolean isZipFile(byte[] archive) {
        try {
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(archive));
            boolean isZip = zis.getNextEntry() != null;
            zis.close();
            return isZip;
        } catch (IOException exception) {
            return false;
        }
    }

    public static boolean isZipFile(File file) {
        try {
            // Relies on the ZipFile constructor throwing when the file cannot be opened as a zip;
            // the handle is closed at once.
            new ZipFile(file).close();
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Lists file entries by name, skipping directories; if a name appears twice, the later entry
     * replaces the earlier.
     */
    public static Map<String, PayloadEntry> listEntries(byte[] archive) {
        // TreeMap keeps the entries sorted by name
        Map<String, PayloadEntry> zipEntries = new TreeMap<String, PayloadEntry>();
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new ByteArrayInputStream(archive));

            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (!e.isDirectory()) {
                    // The flag is passed as false because no file mode is read from zip entries
                    // here.
                    zipEntries.put(e.getName(), new PayloadEntry(e.getName(), false));
                }
            }
        } catch (IOException exception) {
            throw new FentatraException("Unable to read zip file (" + exception.getMessage() + ") => ensure it isn't corrupt and try again", exception);
        } finally {
            IOUtils.close(zis);
        }
        return zipEntries;
    }

    public static Map<String, PayloadEntry> listTarGzEntries(byte[] archive) {
        // TreeMap keeps the entries sorted by name
        Map<String, PayloadEntry> tarEntries = new TreeMap<String, PayloadEntry>();
        TarArchiveInputStream tais = null;
        try {
            tais = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(archive)));

            TarArchiveEntry e;
            while ((e = (TarArchiveEntry) tais.getNextEntry()) != null) {
                if (!e.isDirectory()) {
                    // 0x49 is octal 0111, so the flag is true when any of the owner, group or
                    // other execute bits is set: mode 0755 gives true, 0644 gives false.
                    tarEntries.put(e.getName(), new PayloadEntry(e.getName(), (e.getMode() & 0x49) != 0));
                }
            }
        } catch (IOException exception) {
            throw new FentatraException("Unable to read tar.gz file (" + exception.getMessage() + ")", exception);
        } finally {
            IOUtils.close(tais);
        }
        return tarEntries;
    }

    /**
     * The pattern is a Java regex that must match the whole path, so ".*\\.jar" matches
     * "lib/a.jar" but "jar" does not.
     */
    public static boolean containsEntryMatching(byte[] archive, String pattern) {
        for (String path : listEntries(archive).keySet()) {
            if (path.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null-tolerant close that discards any IOException.
     */
    public static void close(ZipFile zipFile) {
        try {
            if (zipFile != null) {
                zipFile.close();
            }
        } catch (IOException exception) {
            // Ignore
        }
    }

    /**
     * Looks the entry up directly in the file's central directory instead of scanning; a missing
     * entry throws rather than returning null.
     */
    public static byte[] unzipSingleEntryToByteArray(File zipFile, String pathInZip) {
        ZipFile zf = null;
        InputStream is = null;
        try {
            zf = new ZipFile(zipFile);
            ZipEntry ze = zf.getEntry(pathInZip);
            if (ze == null) {
                throw new FentatraException("Unable to find " + pathInZip + " in " + zipFile.getAbsolutePath());
            }
            is = zf.getInputStream(ze);
            return IOUtils.copyToByteArray(is);
        } catch (IOException exception) {
            throw new FentatraException("Unable to extract " + pathInZip + " from " + zipFile.getAbsolutePath(), exception);
        } finally {
            IOUtils.close(is);
            close(zf);
        }
    }

    /**
     * Scans entries in order and returns the first whose name equals pathInZip, or null when none
     * does.
     */
    public static byte[] unzipSingleEntryToByteArray(byte[] archive, String pathInZip) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new ByteArrayInputStream(archive));

            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (pathInZip.equals(e.getName())) {
                    // The stream is positioned at the matching entry, so reading stops at that
                    // entry's end; the finally block then closes the stream.
                    return IOUtils.copyToByteArrayNoClose(zis);
                }
            }
        } catch (IOException exception) {
            throw new FentatraException("Unable to extract zip file entry: " + pathInZip, exception);
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException exception) {
                    // Ignore
                }
            }
        }
        return null;
    }

    public static String unzipSingleEntry(File zipFile, String pathInZip) {
        ZipFile zf = null;
        InputStream is = null;
        try {
            zf = new ZipFile(zipFile);
            ZipEntry ze = zf.getEntry(pathInZip);
            if (ze == null) {
                throw new FentatraException("Unable to find " + pathInZip + " in " + zipFile.getAbsolutePath());
            }
            is = zf.getInputStream(ze);
            // The entry's declared size is passed to copyToString along with the stream.
            return IOUtils.copyToString(is, (int) ze.getSize());
        } catch (IOException exception) {
            throw new FentatraException("Unable to extract " + pathInZip + " from " + zipFile.getAbsolutePath(), exception);
        } finally {
            IOUtils.close(is);
            close(zf);
        }
    }

    public static String unzipSingleEntry(byte[] archive, String pathInZip) {
        // Decodes the bytes as UTF-8; the same null result as the byte-array variant arises when
        // the entry is absent.
        return StringUtils.toUtf8String(unzipSingleEntryToByteArray(archive, pathInZip));
    }

    /**
     * Chooses which entry unzipSingleEntryToStream returns by testing each entry name in archive
     * order.
     */
    public interface EntryFilter {
        boolean matches(String entryPath);
    }

    public static InputStream unzipSingleEntryToStream(InputStream inputStream, final String pathInZip) {
        return unzipSingleEntryToStream(inputStream, new EntryFilter() {
            @Override
            public boolean matches(String entryPath) {
                // Exact, case-sensitive name comparison.
                return entryPath.equals(pathInZip);
            }
        });
    }

    /**
     * Returns the zip stream itself, positioned at the start of the first entry the filter
     * accepts, or null if none matches.
     */
    public static InputStream unzipSingleEntryToStream(InputStream zipStream, EntryFilter filter) {
        try {
            // The same stream is passed as source and raw stream, so closing the returned stream
            // skips remaining entries, reads out leftover data, then reads the raw source to its
            // end before closing.
            ZipInputStream zip = new DrainingZipInputStream(zipStream, zipStream);

            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (filter.matches(entry.getName())) {
                    return zip;
                }
            }
        } catch (IOException exception) {
            throw new FentatraException("Unable to stream zip file entry", exception);
        }
        return null;
    }

    public static void unzip(byte[] archive, File destination) {
        try {
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(archive));

            // Canonical paths resolve ".." and symbolic links, so comparisons below are made on
            // the real locations.
            String destinationPath = destination.getCanonicalPath();
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                File destFile = new File(destination + "/" + e.getName());

                // Reject entries that would be written outside the destination directory
                String destFilePath = destFile.getCanonicalPath();
                // With destination /tmp/out, entry "../x" resolves to /tmp/x and is rejected.
                // Appending the separator stops /tmp/outside from passing as a prefix of /tmp/out.
                if (!destFilePath.equals(destinationPath) && !destFilePath.startsWith(destinationPath + File.separator)) {
                    throw new FentatraException("Unable to extract zip entry outside of " + destination.getAbsolutePath() + ": " + e.getName());
                }

                if (e.isDirectory()) {
                    // Directory entries are created even when empty; file entries also create
                    // their parent directories, so archives that omit directory entries still
                    // extract.
                    ShellUtils.mkdir(destFile.getPath());
                } else {
                    ShellUtils.mkdir(destFile.getParent());

                    FileOutputStream out = new FileOutputStream(destFile);
                    try {
                        // The zip stream stays open because it must go on to the next entry; only
                        // the output file is closed.
                        IOUtils.copyNoClose(zis, out);
                    } finally {
                        out.close();
                    }
                    LOG.debug("Unzipped " + e.getName());
                    zis.closeEntry();
                }
            }
            zis.close();
        } catch (IOException exception) {
            throw new FentatraException("Unable to extract zip file data into " + destination.getAbsolutePath(), exception);
        }
    }

    public static String untarGzSingleEntryToString(byte[] archive, String pathInTar) {
        return StringUtils.toUtf8String(untarGzSingleEntryToByteArray(archive, pathInTar));
    }

    public static byte[] untarGzSingleEntryToByteArray(byte[] archive, String pathInTar) {
        // Returns null when the path is not in the archive or is not reached.
        return untarGzEntriesToByteArrays(archive, pathInTar).get(pathInTar);
    }

    public static Map<String, byte[]> untarGzEntriesToByteArrays(byte[] archive, String... pathsInTar) {
        return untarGzEntriesToByteArrays(archive, Arrays.asList(pathsInTar));
    }

    /**
     * Extracts the requested paths from a tar.gz in a single pass. Every requested path starts
     * mapped to null, so absent paths still appear in the result with a null value.
     */
    public static Map<String, byte[]> untarGzEntriesToByteArrays(byte[] archive, List<String> pathsInTar) {
        Map<String, byte[]> contentsPerPath = new HashMap<String, byte[]>();
        for (String path : pathsInTar) {
            contentsPerPath.put(path, null);
        }

        TarArchiveInputStream tais = null;
        try {
            tais = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(archive)));

            int foundPaths = 0;
            TarArchiveEntry e;
            // Stops reading as soon as the count of matched entries equals the list size, avoiding
            // decompressing the rest of the archive. The count is of matched entries, not distinct
            // paths.
            while (foundPaths < pathsInTar.size() && (e = (TarArchiveEntry) tais.getNextEntry()) != null) {
                if (pathsInTar.contains(e.getName())) {
                    // A requested path that names a directory, link or other non-file entry aborts
                    // the whole extraction.
                    if (!e.isFile()) {
                        throw new FentatraException("Unable to extract tar.gz entry (not a file): " + e.getName());
                    }
                    // The entry's declared size is given to the copy, which reads from the current
                    // entry only.
                    contentsPerPath.put(e.getName(), IOUtils.copyToByteArrayNoClose(tais, (int) e.getSize()));
                    ++foundPaths;
                }
            }
        } catch (IOException exception) {
            throw new FentatraException("Unable to extract tar.gz entries", exception);
        } finally {
            IOUtils.close(tais);
        }

        return contentsPerPath;
    }

    public static byte[] gzip(byte[] uncompressed) {
        try {
            // The output buffer starts at the input length, a first guess that the array grows
            // past if needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(uncompressed.length);
            GZIPOutputStream gzos = new GZIPOutputStream(out);
            IOUtils.copy(uncompressed, gzos);
            return out.toByteArray();
        } catch (Exception exception) {
            throw new FentatraBugException("Unable to Gzip " + uncompressed.length + " bytes", exception);
        }
    }

    public static byte[] gzipUtf8(String uncompressed) {
        // Encodes as UTF-8 before compressing, matching gunzipUtf8 on the reading side.
        return gzip(uncompressed.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] gunzip(byte[] compressed) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length);
            IOUtils.copy(new GZIPInputStream(new ByteArrayInputStream(compressed)), out);
            return out.toByteArray();
        } catch (Exception exception) {
            throw new FentatraBugException("Unable to Gzip " + compressed.length + " bytes", exception);
        }
    }

    public static String gunzipUtf8(byte[] compressed) {
        return new String(gunzip(compressed), StandardCharsets.UTF_8);
    }

    /**
     * Builds an uncompressed tar holding a single entry, owned by root with uid and gid 0.
     */
    public static byte[] tar(String pathInTar, byte[] uncompressed) {
        try {
            // The 1024 extra bytes leave room for the header and trailing records so the buffer
            // rarely has to grow.
            ByteArrayOutputStream out = new ByteArrayOutputStream(uncompressed.length + 1024);
            ArchiveOutputStream taos = new ArchiveStreamFactory().createArchiveOutputStream("tar", out);

            TarArchiveEntry entry = new TarArchiveEntry(pathInTar);
            // The size must be set before putArchiveEntry because it is written into the entry
            // header.
            entry.setSize(uncompressed.length);
            entry.setUserId(0);
            entry.setGroupId(0);
            entry.setUserName("root");
            entry.setGroupName("root");
            // Octal 0777 grants read, write and execute to owner, group and others.
            entry.setMode(0777);

            taos.putArchiveEntry(entry);
            IOUtils.copyNoClose(uncompressed, taos);
            taos.closeArchiveEntry();
            taos.close();
            return out.toByteArray();
        } catch (Exception exception) {
            throw new FentatraBugException("Unable to Tar " + pathInTar + " (" + uncompressed.length + " bytes)", exception);
        }
    }

    public static void unxz(File compressed, File uncompressed) {
        XZCompressorInputStream xzIn = null;
        FileOutputStream out = null;
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(compressed);
            // The true flag makes the reader continue through concatenated xz streams instead of
            // stopping after the first.
            xzIn = new XZCompressorInputStream(new BufferedInputStream(fileIn), true);
            // Data is copied through a 1 MiB buffer, so a large file is never held in memory
            // whole.
            final byte[] buffer = new byte[1024 * 1024];
            int n;
            out = new FileOutputStream(uncompressed);
            while (-1 != (n = xzIn.read(buffer))) {
                out.write(buffer, 0, n);
            }
        } catch (Exception exception) {
            throw new FentatraBugException("Unable to decompress " + compressed.getAbsolutePath() + " : " + exception.getMessage());
        } finally {
            // Streams are closed in reverse order of opening, output first so written data is
            // flushed.
            IOUtils.close(out);
            IOUtils.close(xzIn);
            IOUtils.close(fileIn);
        }
    }
}
