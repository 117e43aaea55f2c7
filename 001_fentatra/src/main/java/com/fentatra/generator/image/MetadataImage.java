/*
 * Answers every Image query from one ImageMetadata object, with no archive behind it.
 * openDiskStream, readSignature and getFile return null, and destroy does nothing. Scalar getters
 * read metadata fields directly, while coordinates, payload, ports, JVM config and the manifest
 * map are built anew on each call. Equality and hash follow the metadata, and the string form and
 * ordering follow the coordinates, compared against any other Image.
 */
package com.fentatra.generator.image;

import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.generator.payload.MetadataPayload;
import com.fentatra.generator.payload.Payload;
import com.fentatra.generator.image.config.JvmConfig;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public final class MetadataImage implements Image {
    private final ImageMetadata metadata;

    public MetadataImage(ImageMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public final ImageMetadata getMetadata() {
        return metadata;
    }

    @Override
    public final String getId() {
        return metadata.id;
    }

    @Override
    public final Version getFentatraVersion() {
        return metadata.generated.fentatra;
    }

    @Override
    public final ImageCoordinates getCoordinates() {
        // A new object is built on each call from owner, name and version. Both toString and
        // compareTo go through it.
        return new ImageCoordinates(metadata.owner, metadata.name, metadata.version);
    }

    @Override
    public final PlatformType[] getPlatforms() {
        // The array is sized to the list, so toArray fills a fresh array and changes to it do not
        // reach the metadata.
        return metadata.platforms.toArray(new PlatformType[metadata.platforms.size()]);
    }

    @Override
    public final boolean isLive() {
        return metadata.live;
    }

    @Override
    public final Payload getPayload() {
        return new MetadataPayload(metadata.payload);
    }

    @Override
    public final String getPayloadPath() {
        return metadata.payload.path;
    }

    @Override
    public final PortName getPayloadPort() {
        return metadata.payload.port;
    }

    @Override
    public final DbType getDbType() {
        return metadata.database.type;
    }

    @Override
    public final LogsType getLogsType() {
        return metadata.logs.type;
    }

    @Override
    public final Map<PortName, Port> getPorts() {
        // The TreeMap orders entries by PortName's natural order. Each PortMetadata becomes a Port
        // from its number, protocol and restriction. The map is new on each call, so changes made
        // to it are not kept.
        Map<PortName, Port> ports = new TreeMap<PortName, Port>();

        for (PortName name : metadata.ports.keySet()) {
            ImageMetadata.PortMetadata portMetadata = metadata.ports.get(name);
            ports.put(name, Port.of(portMetadata.number, portMetadata.protocol, portMetadata.restriction));
        }

        return ports;
    }

    @Override
    public final boolean isHealthcheckEnabled() {
        return metadata.healthcheck.enabled;
    }

    @Override
    public final String getHealthcheckPath() {
        return metadata.healthcheck.path;
    }

    @Override
    public final PortName getHealthcheckPort() {
        return metadata.healthcheck.port;
    }

    @Override
    public final int getHealthcheckTimeout() {
        return metadata.healthcheck.timeout;
    }

    @Override
    public final boolean isDebug() {
        return metadata.debug.enabled;
    }

    @Override
    public final boolean isDebugWait() {
        return metadata.debug.wait;
    }

    @Override
    public final boolean isStrace() {
        return metadata.strace.enabled;
    }

    @Override
    public final InputStream openDiskStream() {
        // Returns null rather than throwing, because there is no archive to read. Callers of this
        // class have to handle the null, as with readSignature and getFile.
        return null;
    }

    @Override
    public final byte[] readSignature() {
        return null;
    }

    @Override
    public final File getFile() {
        return null;
    }

    @Override
    public final long getSize() {
        // The size comes from the metadata record, not from any file.
        return metadata.size;
    }

    @Override
    public final Date getGeneratedDate() {
        return metadata.generated.utc;
    }

    @Override
    public final Map<ComponentId, Version> getComponents() {
        return metadata.components;
    }

    @Override
    public final String getLinuxArgs() {
        return metadata.linux.args;
    }

    @Override
    public final JvmConfig getJvmConfig() {
        // Each getter reads metadata.jvm at the moment it is called, so the returned config
        // follows the metadata instead of holding a copy.
        return new JvmConfigBase() {
            @Override
            public final String getJvmArgs() {
                return metadata.jvm.args;
            }

            @Override
            public final String getJvmMainClass() {
                return metadata.jvm.mainClass;
            }

            @Override
            public final String getJvmMainArgs() {
                return metadata.jvm.mainArgs;
            }

            @Override
            public final boolean isJmx() {
                return metadata.jvm.jmx.enabled;
            }
        };
    }

    @Override
    public final int getTmpGb() {
        return metadata.tmp;
    }

    @Override
    public final Map<String, Object> getManifest() {
        try {
            // Round-trips the metadata through Jackson. It is serialized with a new default
            // ObjectMapper and parsed back into a fresh map, so the keys follow Jackson's naming
            // of the ImageMetadata fields.
            return JsonUtils.jsonToMap(new ObjectMapper().writeValueAsString(metadata));
        } catch (JsonProcessingException e) {
            throw new FentatraException("Unable to read manifest of Image: " + metadata.id, e);
        }
    }

    @Override
    public final void destroy() {
        // Do nothing
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MetadataImage that = (MetadataImage) o;
        // Two instances are equal exactly when their metadata objects are equal, which keeps this
        // consistent with hashCode.
        return this.metadata.equals(that.metadata);
    }

    @Override
    public final int hashCode() {
        return metadata.hashCode();
    }

    @Override
    public final String toString() {
        return getCoordinates().toString();
    }

    @Override
    public final int compareTo(Object o) {
        // Compares by coordinates only. A non-Image argument throws ClassCastException.
        return this.getCoordinates().compareTo(((Image) o).getCoordinates());
    }
}
