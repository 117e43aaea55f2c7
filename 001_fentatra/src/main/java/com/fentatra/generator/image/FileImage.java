/*
 * Presents one image archive file as an Image. The constructor reads the manifest entry once and
 * keeps it both as a raw map and as metadata wrapped in a MetadataImage. Nearly every getter
 * forwards to that delegate. The disk stream, signature, file and size go back to the archive or
 * file each time they are called. A destroyed flag, set once by destroy, makes openDiskStream,
 * readSignature and getFile throw afterwards, while the metadata getters and getSize keep working.
 */
package com.fentatra.generator.image;

import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.base.metadata.MetadataReader;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.payload.Payload;
import com.fentatra.generator.image.config.JvmConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Image backed by a .fentatra archive. Metadata comes from its manifest entry and is served by a
 * MetadataImage; the disk and signature are read from the archive on demand.
 */
public final class FileImage implements Image {
    private final Image delegate;
    private final File file;
    private final Map<String, Object> manifest;
    private boolean destroyed;

    public FileImage(File file) {
        this.file = file;

        // Entry names derive from the file name, e.g. "myapp.fentatra" gives "myapp.manifest".
        // Every occurrence of ".fentatra" is removed.
        String fileName = file.getName().replace(".fentatra", "");

        // The same JSON is parsed twice into two independent views. The metadata is built with the
        // fixed coordinates string "unknown/unknown:0", and getId and getCoordinates answer from
        // whatever that metadata ends up holding.
        try {
            String manifestJson = ZipUtils.unzipSingleEntry(file, fileName + ".manifest");
            // Stored as parsed, so getManifest hands back this same map instance on every call
            // without going through the delegate.
            manifest = JsonUtils.jsonToMap(manifestJson);
            delegate = new MetadataImage(MetadataReader.toMetadata(new ImageCoordinates("unknown/unknown:0"), manifestJson));
        } catch (FentatraException e) {
            // Only the cause of the caught exception is kept. Its own message is replaced by one
            // naming the archive's absolute path.
            throw new FentatraException("Unable to read manifest from Image: " + file.getAbsolutePath(), e.getCause());
        }
    }

    @Override
    public final ImageMetadata getMetadata() {
        return delegate.getMetadata();
    }

    @Override
    public final String getId() {
        return delegate.getId();
    }

    @Override
    public final Version getFentatraVersion() {
        return delegate.getFentatraVersion();
    }

    @Override
    public final ImageCoordinates getCoordinates() {
        return delegate.getCoordinates();
    }

    @Override
    public final PlatformType[] getPlatforms() {
        return delegate.getPlatforms();
    }

    @Override
    public final boolean isLive() {
        return delegate.isLive();
    }

    @Override
    public final Payload getPayload() {
        return delegate.getPayload();
    }

    @Override
    public final String getPayloadPath() {
        return delegate.getPayloadPath();
    }

    @Override
    public final PortName getPayloadPort() {
        return delegate.getPayloadPort();
    }

    @Override
    public final DbType getDbType() {
        return delegate.getDbType();
    }

    @Override
    public final LogsType getLogsType() {
        return delegate.getLogsType();
    }

    @Override
    public final Map<PortName, Port> getPorts() {
        return delegate.getPorts();
    }

    @Override
    public final boolean isHealthcheckEnabled() {
        return delegate.isHealthcheckEnabled();
    }

    @Override
    public final String getHealthcheckPath() {
        return delegate.getHealthcheckPath();
    }

    @Override
    public final PortName getHealthcheckPort() {
        return delegate.getHealthcheckPort();
    }

    @Override
    public final int getHealthcheckTimeout() {
        return delegate.getHealthcheckTimeout();
    }

    @Override
    public final boolean isDebug() {
        return delegate.isDebug();
    }

    @Override
    public final boolean isDebugWait() {
        return delegate.isDebugWait();
    }

    @Override
    public final boolean isStrace() {
        return delegate.isStrace();
    }

    @Override
    public final InputStream openDiskStream() {
        // Entry names here use the manifest id from getId, not the file name used for the manifest
        // entry. The compressed entry is tried first. A null result is taken to mean it is absent,
        // and the uncompressed entry is then opened through a second FileInputStream. The caller
        // owns the returned stream and must close it.
        checkNotDestroyed();

        try {
            InputStream inputStream = ZipUtils.unzipSingleEntryToStream(new FileInputStream(file), getId() + ".disk.gz");
            if (inputStream != null)
                return new GZIPInputStream(inputStream);
            else
                return ZipUtils.unzipSingleEntryToStream(new FileInputStream(file), getId() + ".disk");
        } catch (IOException e) {
            // Only the IOException's message is carried over, not the exception itself.
            throw new FentatraException("Unable to read disk image for " + getCoordinates() + " (" + e.getMessage() + ")");
        }
    }

    @Override
    public final byte[] readSignature() {
        checkNotDestroyed();
        // Reads the signature entry named from the manifest id, e.g. an id of "abc" reads
        // "abc.sig". The archive is opened again on each call.
        return ZipUtils.unzipSingleEntryToByteArray(file, getId() + ".sig");
    }

    @Override
    public final File getFile() {
        checkNotDestroyed();
        return file;
    }

    @Override
    public final long getSize() {
        // There is no destroyed check here, so the size stays readable after destroy. File.length
        // gives 0 for a file that does not exist.
        return file.length();
    }

    @Override
    public final Date getGeneratedDate() {
        return delegate.getGeneratedDate();
    }

    @Override
    public final Map<ComponentId, Version> getComponents() {
        return delegate.getComponents();
    }

    @Override
    public final String getLinuxArgs() {
        return delegate.getLinuxArgs();
    }

    @Override
    public final JvmConfig getJvmConfig() {
        return delegate.getJvmConfig();
    }

    @Override
    public final int getTmpGb() {
        return delegate.getTmpGb();
    }

    @Override
    public final Map<String, Object> getManifest() {
        return this.manifest;
    }

    @Override
    public final void destroy() {
        // A second destroy throws through checkNotDestroyed. destroy only flips the flag and
        // leaves the file on disk.
        checkNotDestroyed();
        this.destroyed = true;
    }

    private void checkNotDestroyed() {
        if (destroyed)
            throw new FentatraException("Image " + getId() + " has been destroyed and is no longer available!");
    }

    @Override
    public final String toString() {
        return delegate.toString();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileImage fileImage = (FileImage) o;
        // destroyed takes part in both equality and hashCode. An image therefore stops equalling
        // an otherwise identical one, and its hash changes, once destroy runs.
        return destroyed == fileImage.destroyed && file.equals(fileImage.file) && delegate.equals(fileImage.delegate);

    }

    @Override
    public final int hashCode() {
        int result = delegate.hashCode();
        result = 31 * result + file.hashCode();
        result = 31 * result + (destroyed ? 1 : 0);
        return result;
    }

    @Override
    public final int compareTo(Object i) {
        // Ordering is the delegate's, which compares coordinates. A non-Image argument throws
        // ClassCastException.
        return this.delegate.compareTo((Image) i);
    }
}
