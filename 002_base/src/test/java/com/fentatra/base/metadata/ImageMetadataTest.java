/*
 * Checks image metadata as a manifest. A fully filled record must survive a Jackson write and a
 * MetadataReader read unchanged. Its fingerprint must follow what the image is built from but not
 * its identity or build details. fused() layers id, version, database type, generation time and
 * size on top of a fresh spec(), so both start from the same inputs. The reader always gets the
 * coordinates "unknown/unknown:0", and the last test shows these fill owner, name and version when
 * the JSON leaves them out.
 */
package com.fentatra.base.metadata;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.exception.FentatraException;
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
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageMetadataTest {
    /**
     * Built as Generator.toImageMetadata does: before id, size, generation time and a completed version are set.
     */
    private static ImageMetadata spec() {
        ImageMetadata m = new ImageMetadata();
        m.owner = new Owner("acme");
        m.name = AppName.of("shop");
        m.generated.fentatra = new Version("1.3.0");
        m.payload.name = "shop-1.0.jar";
        m.payload.type = PayloadType.SPRINGBOOT;
        m.payload.checksum = 123456;
        m.payload.port = PortName.HTTP;
        m.payload.path = Path.of("/");
        m.logs.type = LogsType.CLOUDWATCH_LOGS;
        m.platforms = Arrays.asList(PlatformType.VIRTUALBOX, PlatformType.AWS);
        m.ports = new TreeMap<>();
        // The ports are inserted as https then http, but the TreeMap sorts them by PortName, so
        // insertion order does not affect the map's order.
        for (String name : new String[]{"https", "http"}) {
            ImageMetadata.PortMetadata port = new ImageMetadata.PortMetadata();
            // Only "http" gets 80 and HTTP; the other name here, "https", gets 443 and HTTPS.
            port.number = name.equals("http") ? 80 : 443;
            port.protocol = name.equals("http") ? Protocol.HTTP : Protocol.HTTPS;
            port.restriction = Restriction.NONE;
            m.ports.put(PortName.of(name), port);
        }
        m.healthcheck.enabled = true;
        m.healthcheck.timeout = HealthcheckTimeout.of("120");
        m.tmp = TmpGB.of(1);
        m.components = new TreeMap<>();
        m.components.put(ComponentId.LINUX, new Version("4.9.0"));
        m.components.put(ComponentId.OPENJDK, new Version("8.0.1"));
        m.jvm.args = "-Xmx512m";
        m.jvm.jmx.enabled = true;
        return m;
    }

    /**
     * What Generator.toMetadataBytes adds before writing the manifest.
     */
    private static ImageMetadata fused() {
        ImageMetadata m = spec();
        m.id = "ba-0123456789abcdef0123456789abcdef";
        m.version = new Version("1.0");
        m.database.type = DbType.NONE;
        m.generated.utc = new Date(1500000000000L);
        m.size = 4096;
        return m;
    }

    @Test
    void manifestRoundTripsThroughJackson() throws Exception {
        ImageMetadata written = fused();
        // NON_NULL drops unset fields, so the JSON holds what fused() set plus the nested objects
        // that exist from construction.
        String json = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(written);
        ImageMetadata read = MetadataReader.toMetadata(new ImageCoordinates("unknown/unknown:0"), json);
        // Equality, hashCode and a second write must all agree. Any field that equals or hashCode
        // ignores, or that reading loses, fails one of these three checks.
        assertEquals(written, read);
        assertEquals(written.hashCode(), read.hashCode());
        assertEquals(json, new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(read));
    }

    @Test
    void fusedImageKeepsTheFingerprintOfItsSpec() throws Exception {
        // fused() adds only id, version, a database type of NONE, generation time and size. An
        // equal fingerprint shows that none of these takes part in it.
        int fingerprint = spec().fingerprint();
        assertEquals(fingerprint, fused().fingerprint());
        // A plain ObjectMapper also writes null fields, and the reader must accept them and still
        // give the spec's fingerprint.
        String json = new ObjectMapper().writeValueAsString(fused());
        assertEquals(fingerprint, MetadataReader.toMetadata(new ImageCoordinates("unknown/unknown:0"), json).fingerprint());

        ImageMetadata reordered = spec();
        // The cast holds because spec() stores a TreeMap. Copying descendingMap into a
        // LinkedHashMap keeps the reversed order, so the fingerprint must not depend on port
        // iteration order.
        reordered.ports = new LinkedHashMap<>(((TreeMap<PortName, ImageMetadata.PortMetadata>) reordered.ports).descendingMap());
        assertEquals(fingerprint, reordered.fingerprint());
    }

    @Test
    void fingerprintChangesWithWhatTheImageIsMadeOf() {
        int fingerprint = spec().fingerprint();
        ImageMetadata otherPayload = spec();
        // Each variant changes one input: the checksum goes from 123456 to 123457, the database
        // type becomes POSTGRESQL, and the Linux component goes from 4.9.0 to 4.9.1.
        otherPayload.payload.checksum++;
        ImageMetadata otherDb = spec();
        otherDb.database.type = DbType.POSTGRESQL;
        ImageMetadata otherComponent = spec();
        otherComponent.components.put(ComponentId.LINUX, new Version("4.9.1"));
        assertNotEquals(fingerprint, otherPayload.fingerprint());
        assertNotEquals(fingerprint, otherDb.fingerprint());
        assertNotEquals(fingerprint, otherComponent.fingerprint());
    }

    @Test
    void readerFillsGapsFromFallbackAndKeepsNestedObjects() {
        // Owner, name and version are absent from this JSON. The unknown "future" property must
        // not cause an error, and nested objects such as app and jvm.jmx must still be non-null.
        ImageMetadata read = MetadataReader.toMetadata(new ImageCoordinates("unknown/unknown:0"), "{\"id\":\"ba-1\",\"future\":1}");
        assertEquals("unknown", read.owner.toString());
        assertEquals("unknown", read.name.toString());
        assertEquals(new Version("0"), read.version);
        assertNotNull(read.app);
        assertNotNull(read.jvm.jmx);

        // Truncated JSON surfaces as a FentatraException whose cause is the parser's IOException.
        FentatraException e = assertThrows(FentatraException.class, () -> MetadataReader.toMetadata(new ImageCoordinates("unknown/unknown:0"), "{\"size\":"));
        assertTrue(e.getCause() instanceof java.io.IOException);
    }
}
