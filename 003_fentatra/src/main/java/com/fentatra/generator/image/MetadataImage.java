/*
 * Adapts a parsed ImageMetadata record to the Image interface. The getters read fields of the
 * record, and some of them (platforms, ports, payload, JVM spec, manifest) build a new object on
 * each call. With no file behind it, the disk image, signature and file are null and rm does
 * nothing. matches decides whether the image fits an ImageSpec plus a component list. Equality and
 * hash rest on the whole metadata, while ordering and toString rest on the coordinates.
 */
package com.fentatra.generator.image;

import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.image.spec.ImageSpec;
import com.fentatra.generator.image.spec.JvmSpec;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.payload.MetadataPayload;
import com.fentatra.generator.payload.Payload;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public class MetadataImage implements Image {

    private final ImageMetadata metadata;

    public MetadataImage(ImageMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public ImageMetadata getMetadata() {
        return metadata;
    }

    @Override
    public String getId() {
        return metadata.id;
    }

    @Override
    public Version getFentatraVersion() {
        return metadata.generated.fentatra;
    }

    @Override
    public ImageCoordinates getCoordinates() {
        // Builds a new coordinates object on each call from the owner, name and version.
        return new ImageCoordinates(metadata.owner, metadata.name, metadata.version);
    }

    @Override
    public PlatformType[] getPlatforms() {
        // Copies the platform list into a fresh array on each call.
        return metadata.platforms.toArray(new PlatformType[metadata.platforms.size()]);
    }

    @Override
    public boolean isLive() {
        return metadata.live;
    }

    @Override
    public Payload getPayload() {
        // Builds a new wrapper on each call; matches compares it with the spec's payload through
        // equals.
        return new MetadataPayload(metadata.payload);
    }

    @Override
    public Path getPayloadPath() {
        return metadata.payload.path;
    }

    @Override
    public PortName getPayloadPort() {
        return metadata.payload.port;
    }

    @Override
    public AppType getAppType() {
        return metadata.app.type;
    }

    @Override
    public DbType getDbType() {
        return metadata.database.type;
    }

    @Override
    public LogsType getLogsType() {
        return metadata.logs.type;
    }

    @Override
    public Map<PortName, Port> getPorts() {
        // The TreeMap keeps ports sorted by PortName whatever the order of the metadata map. Each
        // entry is converted with Port.of from its number, protocol and restriction.
        SortedMap<PortName, Port> result = new TreeMap<>();
        for (PortName port : metadata.ports.keySet()) {
            ImageMetadata.PortMetadata portMetadata = metadata.ports.get(port);
            result.put(port, Port.of(portMetadata.number, portMetadata.protocol, portMetadata.restriction));
        }
        return result;
    }

    @Override
    public boolean isHealthcheck() {
        return metadata.healthcheck.enabled;
    }

    @Override
    public Path getHealthcheckPath() {
        return metadata.healthcheck.path;
    }

    @Override
    public PortName getHealthcheckPort() {
        return metadata.healthcheck.port;
    }

    @Override
    public HealthcheckTimeout getHealthcheckTimeout() {
        return metadata.healthcheck.timeout;
    }

    @Override
    public boolean isDebug() {
        return metadata.debug.enabled;
    }

    @Override
    public boolean isDebugWait() {
        return metadata.debug.wait;
    }

    @Override
    public boolean isStrace() {
        return metadata.strace.enabled;
    }

    @Override
    public InputStream getDiskImage() {
        /* No disk image available in metadata */
        return null;
    }

    @Override
    public byte[] getSignature() {
        /* No signature available in metadata */
        return null;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public long getSize() {
        // This is the size recorded in the metadata, whereas LocalImage reports the zip file
        // length instead.
        return metadata.size;
    }

    @Override
    public Date getGeneratedUtc() {
        return metadata.generated.utc;
    }

    @Override
    public Map<ComponentId, Version> getComponents() {
        return metadata.components;
    }

    @Override
    public String getLinuxArgs() {
        return metadata.linux.args;
    }

    @Override
    public JvmSpec getJvm() {
        // The anonymous spec reads metadata.jvm on each call instead of copying the values, so it
        // reflects the record as it is at call time.
        return new AbstractJvmSpec() {
            @Override
            public String getJvmArgs() {
                return metadata.jvm.args;
            }

            @Override
            public String getMainClass() {
                return metadata.jvm.mainClass;
            }

            @Override
            public String getMainArgs() {
                return metadata.jvm.mainArgs;
            }

            @Override
            public boolean isJmx() {
                return metadata.jvm.jmx.enabled;
            }
        };
    }

    @Override
    public TmpGB getTmp() {
        return metadata.tmp;
    }

    @Override
    public Map<String, Object> getManifest() {
        try {
            // Serialises the metadata with a fresh ObjectMapper and parses the JSON back into a
            // map, so each call returns a new map built from the record's current contents.
            return JsonUtils.jsonToMap(new ObjectMapper().writeValueAsString(metadata));
        } catch (JsonProcessingException e) {
            throw new FentatraException("Unable to read manifest of Image: " + getId(), e);
        }
    }

    @Override
    public void rm() {
        /* No op, cannot destroy only metadata */
    }

    @Override
    public boolean matches(String owner, ImageSpec spec, List<Component> components) {
        // Maps each component id to its version. If an id appears twice, the version of its last
        // occurrence is kept, so A@1 followed by A@2 leaves A@2. The later Map.equals comparison
        // ignores ordering.
        Map<ComponentId, Version> c = new TreeMap<>();
        for (Component component : components) {
            c.put(component.getId(), component.getVersion());
        }

        // Every test must hold. When the running version string starts with "00", the image's
        // Fentatra version is not checked; otherwise it must equal the running version. App type,
        // logs type, platforms, Linux args, tmp size, and the healthcheck port and timeout are not
        // compared.
        return this.getPayload().equals(spec.getPayload()) &&
                (FentatraConfig.VERSION.getVersion().startsWith("00") || FentatraConfig.VERSION.equals(this.getFentatraVersion())) &&
                Objects.equals(getCoordinates(), spec.getCoordinates()) &&
                getDbType() == spec.getDbType() && isDebug() == spec.isDebug() && isDebugWait() == spec.isDebugWait() && isStrace() == spec.isStrace() &&
                getPorts().equals(spec.getPorts()) &&
                getHealthcheckPath().equals(spec.getHealthcheckPath()) && getComponents().equals(c) &&
                getJvm().equals(spec.getJvm()) &&
                isLive() == spec.isLive();
    }

    @Override
    public int compareTo(Image o) {
        // Ordering looks only at coordinates, while equals compares the whole metadata, so two
        // unequal images with the same coordinates compare as 0.
        return getCoordinates().compareTo(o.getCoordinates());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MetadataImage that = (MetadataImage) o;

        return metadata.equals(that.metadata);

    }

    @Override
    public int hashCode() {
        return metadata.hashCode();
    }

    @Override
    public String toString() {
        return getCoordinates().toString();
    }
}
