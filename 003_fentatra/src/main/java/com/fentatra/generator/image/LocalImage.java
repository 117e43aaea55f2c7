/*
 * Presents an image stored as a ".fentatra" zip as an Image. The constructor reads the manifest
 * entry once, keeps it as a parsed map, and turns it into a MetadataImage that answers the
 * metadata getters, matches, compareTo and toString. The disk image and signature entries are
 * unzipped from the file on each request, and their entry names come from the metadata id. After
 * rm, the file-based methods and a second rm throw, while the metadata getters keep working.
 */
package com.fentatra.generator.image;

import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.base.metadata.MetadataReader;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.image.spec.ImageSpec;
import com.fentatra.generator.image.spec.JvmSpec;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.payload.Payload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Image backed by a ".fentatra" zip file. Metadata queries go to a MetadataImage built from the
 * manifest entry. The disk image and signature are read from the zip only when asked for.
 */
public class LocalImage implements Image {

    public static final String IMAGE_EXTENSION = ".fentatra";

    /**
     * Answers the metadata queries; it is built from the same manifest text that fills the
     * manifest map.
     */
    private final Image wrapped;
    private final File file;
    /**
     * Set by rm; once true, getDiskImage, getSignature, getFile and another rm fail through
     * checkDestroyed. The flag also takes part in equals and hashCode.
     */
    private boolean destroyed;
    /**
     * Parsed once from the raw manifest JSON and returned as is by getManifest, unlike
     * MetadataImage, which builds a new map on every call.
     */
    private final Map<String, Object> manifest;

    public LocalImage(File imageFile) {
        this.file = imageFile;
        // The entry prefix is the file name with ".fentatra" removed, so "abc.fentatra" gives "abc"
        // and the entry "abc.manifest". Every occurrence is removed, not only the suffix.
        String id = imageFile.getName().replace(".fentatra", "");
        try {
            // The manifest entry name comes from the file name, while the disk and signature
            // entries use getId from the parsed metadata, so the two names must agree for those
            // later lookups to find their entries.
            String manifestStr = ZipUtils.unzipSingleEntry(file, id + ".manifest");
            this.manifest = JsonUtils.jsonToMap(manifestStr);
            this.wrapped = new MetadataImage(MetadataReader.toMetadata(new ImageCoordinates("unknown/unknown:0"), manifestStr));
        } catch (FentatraException e) {
            // Only FentatraException is rewrapped, so that the message names the file. Other
            // runtime exceptions pass through unchanged.
            throw new FentatraException("Unable to read manifest from Image: " + file.getAbsolutePath(), e.getCause());
        }
    }

    @Override
    public ImageMetadata getMetadata() {
        return wrapped.getMetadata();
    }

    @Override
    public String getId() {
        return wrapped.getId();
    }

    @Override
    public Version getFentatraVersion() {
        return wrapped.getFentatraVersion();
    }

    @Override
    public ImageCoordinates getCoordinates() {
        return wrapped.getCoordinates();
    }

    @Override
    public PlatformType[] getPlatforms() {
        return wrapped.getPlatforms();
    }

    @Override
    public boolean isLive() {
        return wrapped.isLive();
    }

    @Override
    public Payload getPayload() {
        return wrapped.getPayload();
    }

    @Override
    public Path getPayloadPath() {
        return wrapped.getPayloadPath();
    }

    @Override
    public PortName getPayloadPort() {
        return wrapped.getPayloadPort();
    }

    @Override
    public AppType getAppType() {
        return wrapped.getAppType();
    }

    @Override
    public DbType getDbType() {
        return wrapped.getDbType();
    }

    @Override
    public LogsType getLogsType() {
        return wrapped.getLogsType();
    }

    @Override
    public Map<PortName, Port> getPorts() {
        return wrapped.getPorts();
    }

    @Override
    public boolean isHealthcheck() {
        return wrapped.isHealthcheck();
    }

    @Override
    public Path getHealthcheckPath() {
        return wrapped.getHealthcheckPath();
    }

    @Override
    public PortName getHealthcheckPort() {
        return wrapped.getHealthcheckPort();
    }

    @Override
    public HealthcheckTimeout getHealthcheckTimeout() {
        return wrapped.getHealthcheckTimeout();
    }

    @Override
    public boolean isDebug() {
        return wrapped.isDebug();
    }

    @Override
    public boolean isDebugWait() {
        return wrapped.isDebugWait();
    }

    @Override
    public boolean isStrace() {
        return wrapped.isStrace();
    }

    @Override
    public InputStream getDiskImage() {
        checkDestroyed();
        try {
            // The compressed entry is tried first, and a null result means it is absent, so the
            // plain ".disk" entry is read instead. Either way the caller gets uncompressed bytes,
            // because the gz stream is wrapped in a GZIPInputStream. Each attempt opens its own
            // FileInputStream on the file.
            InputStream result = ZipUtils.unzipSingleEntryToStream(new FileInputStream(file), this.getId() + ".disk.gz");
            if (result == null) {
                result = ZipUtils.unzipSingleEntryToStream(new FileInputStream(file), this.getId() + ".disk");
            }
            else {
                result = new GZIPInputStream(result);
            }

            return result;
        }
        catch (IOException e) {
            // Only the IOException's message is kept in the new exception, together with the image
            // coordinates.
            throw new FentatraException("Unable to read disk image for " + getCoordinates() + " (" + e.getMessage() + ")");
        }
    }

    @Override
    public byte[] getSignature() {
        checkDestroyed();
        // The entry name is the metadata id plus ".sig", so the id "abc" reads the entry
        // "abc.sig".
        return ZipUtils.unzipSingleEntryToByteArray(file, this.getId() + ".sig");
    }

    @Override
    public File getFile() {
        checkDestroyed();
        return this.file;
    }

    @Override
    public long getSize() {
        // Taken from the zip file on disk rather than from the size recorded in the metadata, and
        // not guarded by checkDestroyed.
        return file.length();
    }

    @Override
    public Date getGeneratedUtc() {
        return wrapped.getGeneratedUtc();
    }

    @Override
    public Map<ComponentId, Version> getComponents() {
        return wrapped.getComponents();
    }

    @Override
    public String getLinuxArgs() {
        return wrapped.getLinuxArgs();
    }

    @Override
    public JvmSpec getJvm() {
        return wrapped.getJvm();
    }

    @Override
    public TmpGB getTmp() {
        return wrapped.getTmp();
    }

    @Override
    public Map<String, Object> getManifest() {
        return manifest;
    }

    @Override
    public void rm() {
        // Nothing on disk is touched and only the flag changes. Because the check runs first, a
        // second rm throws.
        checkDestroyed();
        destroyed = true;
    }

    @Override
    public boolean matches(String owner, ImageSpec spec, List<Component> components) {
        return wrapped.matches(owner, spec, components);
    }

    private void checkDestroyed() {
        if (destroyed) {
            throw new FentatraException("Image " + getId() + " has been destroyed and is no longer available!");
        }
    }

    @Override
    public String toString() {
        return wrapped.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalImage that = (LocalImage) o;

        // Two objects for the same file and metadata stop being equal once one of them has been
        // rm'ed. hashCode mixes in the same flag, so it stays consistent with equals.
        if (destroyed != that.destroyed) return false;
        if (!file.equals(that.file)) return false;
        if (!wrapped.equals(that.wrapped)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = wrapped.hashCode();
        result = 31 * result + file.hashCode();
        result = 31 * result + (destroyed ? 1 : 0);
        return result;
    }

    @Override
    public int compareTo(Image o) {
        // Delegates to the wrapped image, which orders by coordinates, so the result can be 0 for
        // images that are not equal.
        return wrapped.compareTo(o);
    }

}
