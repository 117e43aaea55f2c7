/*
 * Payloads backed by one file: name, size and checksum come from the file name and the bytes held
 * in memory. The static appNameOf and versionOf split a file name into app name and version, and
 * DirectoryPayload reuses them for directory names. Both first call nameAndVersion, which strips a
 * known archive extension and then applies NAME_VERSION.
 */
package com.fentatra.generator.payload;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.ChecksumUtils;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A payload held as one file (archive or binary), read whole into memory.
 */
public abstract class FilePayload implements Payload {
    /**
     * "myapp-1.2.3.jar" -> name "myapp", version "1.2.3"; the version part starts at the first
     * "-" followed by a digit.
     */
    private static final Pattern NAME_VERSION = Pattern.compile("(.+?)(?:-(\\d.*))?");

    private final File file;
    protected final String name;
    protected final byte[] bytes;
    protected final Map<String, PayloadEntry> entries;

    protected FilePayload(File file, byte[] bytes, Map<String, PayloadEntry> entries) {
        this.file = file;
        this.name = file.getName();
        this.bytes = bytes;
        this.entries = entries;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public int getChecksum() {
        // Computed from the held bytes only, so the file's path plays no part.
        return ChecksumUtils.crc32(bytes);
    }

    @Override
    public long size() {
        return bytes.length;
    }

    public Map<String, PayloadEntry> getEntries() {
        return entries;
    }

    @Override
    public AppName extractAppName() {
        return appNameOf(name);
    }

    @Override
    public Version extractVersion(boolean fallback) {
        return versionOf(name, fallback);
    }

    static AppName appNameOf(String fileName) {
        return AppName.of(nameAndVersion(fileName).group(1));
    }

    /**
     * A version that is not a fixed one (e.g. "1.0-SNAPSHOT") counts as none.
     */
    static Version versionOf(String fileName, boolean fallback) {
        // Group 2 is null when no "-digit" part follows the name, e.g. "myapp.jar".
        String version = nameAndVersion(fileName).group(2);
        if (version != null) {
            try {
                return new Version(version);
            } catch (FentatraException e) {
                // not a fixed version
            }
        }
        // A new fallback version is generated on each call.
        return fallback ? Version.generateFallbackVersion() : null;
    }

    private static Matcher nameAndVersion(String fileName) {
        // Only one listed extension is removed at the end: "myapp-1.2.3.tar.gz" gives
        // "myapp-1.2.3", but "myapp-1.2.3.ear" is kept whole, so its version group is "1.2.3.ear".
        Matcher matcher = NAME_VERSION.matcher(fileName.replaceFirst("\\.(jar|war|zip|tgz|tar\\.gz)$", ""));
        // This call is needed before group() can be read. Group 2 is optional, so any non-empty
        // name matches, but a name left empty, such as ".jar", does not match.
        matcher.matches();
        return matcher;
    }
}
