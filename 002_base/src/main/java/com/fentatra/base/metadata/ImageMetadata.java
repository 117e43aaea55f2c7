package com.fentatra.base.metadata;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.port.Restriction;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.types.Version;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The manifest of an Image, (de)serialised by Jackson through its public fields. Every nested object exists from
 * construction on, so callers may assign e.g. {@code metadata.generated.utc} directly.
 */
public class ImageMetadata {
    /**
     * Writes sorted properties and map keys, so the same metadata always gives the same text.
     */
    private static final ObjectMapper CANONICAL = JsonMapper.builder()
            .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
            .serializationInclusion(JsonInclude.Include.NON_NULL)
            .build();

    public String id;
    public Owner owner;
    public AppName name;
    public Version version;
    public long size;
    public boolean live;
    public TmpGB tmp;
    public List<PlatformType> platforms;
    public Map<PortName, PortMetadata> ports;
    public Map<ComponentId, Version> components;
    public GeneratedMetadata generated = new GeneratedMetadata();
    public PayloadMetadata payload = new PayloadMetadata();
    public AppMetadata app = new AppMetadata();
    public DatabaseMetadata database = new DatabaseMetadata();
    public LogsMetadata logs = new LogsMetadata();
    public HealthcheckMetadata healthcheck = new HealthcheckMetadata();
    public DebugMetadata debug = new DebugMetadata();
    public StraceMetadata strace = new StraceMetadata();
    public LinuxMetadata linux = new LinuxMetadata();
    public JvmMetadata jvm = new JvmMetadata();

    public static class PortMetadata {
        public int number;
        public Protocol protocol;
        public Restriction restriction;
    }

    public static class GeneratedMetadata {
        public Version fentatra;
        public Date utc;
    }

    public static class PayloadMetadata {
        public String name;
        public String file;
        public PayloadType type;
        public int checksum;
        public PortName port;
        public Path path;
    }

    public static class AppMetadata {
        public AppType type;
    }

    public static class DatabaseMetadata {
        public DbType type;
    }

    public static class LogsMetadata {
        public LogsType type;
    }

    public static class HealthcheckMetadata {
        public boolean enabled;
        public PortName port;
        public Path path;
        public HealthcheckTimeout timeout;
    }

    public static class DebugMetadata {
        public boolean enabled;
        public boolean wait;
    }

    public static class StraceMetadata {
        public boolean enabled;
    }

    public static class LinuxMetadata {
        public String args;
    }

    public static class JvmMetadata {
        public String args;
        public String mainClass;
        public String mainArgs;
        public JmxMetadata jmx = new JmxMetadata();
    }

    public static class JmxMetadata {
        public boolean enabled;
    }

    /**
     * A hash of what the Image is made of, the same in every JVM. It leaves out what each fuse sets anew (id,
     * size, generation time) and the version, which a spec may leave open; a database type not set yet counts
     * as none, as it is written. Equal specs therefore find an Image fused from them before.
     */
    public int fingerprint() {
        ObjectNode tree = toTree();
        tree.remove("id");
        tree.remove("size");
        tree.remove("version");
        ((ObjectNode) tree.get("generated")).remove("utc");
        if (database.type == null) {
            ((ObjectNode) tree.get("database")).set("type", CANONICAL.valueToTree(DbType.NONE));
        }
        return tree.toString().hashCode();
    }

    private ObjectNode toTree() {
        return CANONICAL.valueToTree(this);
    }

    /**
     * Deep equality over all fields, as written to JSON.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ImageMetadata && toTree().equals(((ImageMetadata) o).toTree());
    }

    @Override
    public int hashCode() {
        return toTree().toString().hashCode();
    }
}
