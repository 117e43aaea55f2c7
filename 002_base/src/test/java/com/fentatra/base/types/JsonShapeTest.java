/*
 * Pins the exact JSON Jackson writes for the value types and reads the metadata form back. The
 * expected strings fix both each value's JSON form and the key order, so any change to a type's
 * serialization shows up as a text mismatch.
 */
package com.fentatra.base.types;

import com.fentatra.base.aws.AwsSubnetId;
import com.fentatra.base.aws.AwsTagKey;
import com.fentatra.base.aws.AwsTagValue;
import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.port.PortName;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Image metadata and Console requests carry these types as plain JSON text and numbers; metadata
 * is read back.
 */
class JsonShapeTest {
    /**
     * Jackson binds public fields directly, so no getters or setters are needed. The TreeMaps make
     * key order follow the key types' ordering, which keeps the expected JSON stable.
     */
    public static class Metadata {
        public Owner owner;
        public AppName name;
        public Version version;
        public TmpGB tmp;
        public HealthcheckTimeout timeout;
        public Path path;
        public DbType db;
        public List<PlatformType> platforms;
        public Map<PortName, Integer> ports = new TreeMap<PortName, Integer>();
        public Map<ComponentId, Version> components = new TreeMap<ComponentId, Version>();
    }

    @Test
    void metadataValuesWriteAsTextOrNumbersAndReadBack() throws Exception {
        Metadata metadata = new Metadata();
        metadata.owner = new Owner("acme");
        metadata.name = AppName.of("shop");
        metadata.version = new Version("1.2");
        metadata.tmp = TmpGB.of(2);
        metadata.timeout = HealthcheckTimeout.of("300");
        metadata.path = Path.of("/api");
        metadata.db = DbType.POSTGRESQL;
        metadata.platforms = Arrays.asList(PlatformType.VIRTUALBOX, PlatformType.HYPERV);
        metadata.ports.put(PortName.ADMIN_HTTP, 8081);
        // A component version with letters needs the lenient constructor, yet it still writes as
        // plain text.
        metadata.components.put(ComponentId.OPENJDK, new Version("8u151", true));

        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(metadata);
        // Owner, name, version and path write as strings; tmp and timeout write as numbers. The
        // enums appear in lowercase, and PortName and ComponentId map keys appear as their names.
        assertEquals("{\"owner\":\"acme\",\"name\":\"shop\",\"version\":\"1.2\",\"tmp\":2,\"timeout\":300,\"path\":\"/api\",\"db\":\"postgresql\","
                + "\"platforms\":[\"virtualbox\",\"hyperv\"],\"ports\":{\"admin-http\":8081},\"components\":{\"openjdk\":\"8u151\"}}", json);

        // Reading and rewriting must give identical text, so every type here, map keys included,
        // must read back the form it writes.
        Metadata back = mapper.readValue(json, Metadata.class);
        assertEquals(json, mapper.writeValueAsString(back));
        assertEquals(metadata.owner, back.owner);
        assertEquals(metadata.version, back.version);
        assertEquals(metadata.ports, back.ports);
        assertEquals(metadata.components, back.components);
    }

    @Test
    void consoleParametersWriteAsPlainValues() throws Exception {
        // TreeMap sorts the parameters by key, so elasticip comes first in the expected text.
        Map<String, Object> params = new TreeMap<String, Object>();
        params.put("env", EnvName.PROD);
        params.put("elasticip", IpAddress.AUTO);
        // The set is built from subnet-b2 then subnet-a1 but writes a1 first, because TreeSet
        // orders the ids by their natural order.
        params.put("subnets", new TreeSet<AwsSubnetId>(Arrays.asList(AwsSubnetId.of("subnet-b2"), AwsSubnetId.of("subnet-a1"))));
        // An AwsTagKey used as a map key writes as its plain text, like the value.
        params.put("tags", Collections.singletonMap(AwsTagKey.of("team"), AwsTagValue.of("web")));
        assertEquals("{\"elasticip\":\"auto\",\"env\":\"prod\",\"subnets\":[\"subnet-a1\",\"subnet-b2\"],\"tags\":{\"team\":\"web\"}}",
                new ObjectMapper().writeValueAsString(params));
    }
}
