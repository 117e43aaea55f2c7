/*
 * Builds ImageSpecImpl for owner acme from a FentatraConfig and checks what it derives. The tests
 * cover which Payload class and PayloadType a file or folder yields, and how live mode narrows
 * payloads and platforms. They also cover how a payload is found in a search folder or reported
 * missing, how coordinates come from the file name or config, and how ports are added and
 * validated. TestPayloads writes each payload into a temporary folder that JUnit creates fresh for
 * each test, so search-folder tests see only their own files.
 */
package com.fentatra.generator.image;

import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.port.Restriction;
import com.fentatra.generator.TestPayloads;
import com.fentatra.generator.builder.ramdisk.generic.GenericELF64Payload;
import com.fentatra.generator.builder.ramdisk.generic.GenericTarGzPayload;
import com.fentatra.generator.builder.ramdisk.generic.go.revel.RevelTarGzPayload;
import com.fentatra.generator.builder.ramdisk.jvm.jar.JarDirectoyPayload;
import com.fentatra.generator.builder.ramdisk.jvm.jar.JarJarPayload;
import com.fentatra.generator.builder.ramdisk.jvm.jar.dropwizard.DropwizardDirectoryPayload;
import com.fentatra.generator.builder.ramdisk.jvm.jar.dropwizard.DropwizardJarPayload;
import com.fentatra.generator.builder.ramdisk.jvm.jar.springboot.SpringBootDirectoryPayload;
import com.fentatra.generator.builder.ramdisk.jvm.jar.springboot.SpringBootJarWarPayload;
import com.fentatra.generator.builder.ramdisk.jvm.play.PlayDirectoryPayload;
import com.fentatra.generator.builder.ramdisk.jvm.play.PlayZipPayload;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatDirectoryPayload;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatWarPayload;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.tomee.TomeeDirectoryPayload;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.tomee.TomeeWarPayload;
import com.fentatra.generator.builder.ramdisk.nodejs.NodeJsDirectoryPayload;
import com.fentatra.generator.builder.ramdisk.nodejs.NodeJsTgzPayload;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.image.spec.ImageSpecValidator;
import com.fentatra.generator.payload.Payload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageSpecImplTest {
    private static final Owner OWNER = new Owner("acme");

    @TempDir
    File tmp;

    /**
     * kind: zip, tgz (entries ending in '*' are executable), elf or dir; entries separated by ';'.
     */
    @ParameterizedTest
    @CsvSource({
            "zip, app-1.0.jar, META-INF/MANIFEST.MF, JarJarPayload, JAR",
            "zip, dw.jar, META-INF/MANIFEST.MF;META-INF/services/io.dropwizard.server.ServerFactory, DropwizardJarPayload, DROPWIZARD",
            "zip, boot.jar, META-INF/MANIFEST.MF;BOOT-INF/lib/spring-boot-2.0.0.jar, SpringBootJarWarPayload, SPRINGBOOT",
            "zip, web.war, WEB-INF/web.xml, TomcatWarPayload, TOMCAT",
            "zip, ee.war, WEB-INF/web.xml;WEB-INF/resources.xml, TomeeWarPayload, TOMEE",
            "zip, play-1.0.zip, play-1.0/lib/com.typesafe.play.play_2.11-2.5.0.jar, PlayZipPayload, PLAY",
            "tgz, node.tgz, package/package.json, NodeJsTgzPayload, NODEJS",
            "tgz, rev.tar.gz, run.sh*;rev*, RevelTarGzPayload, REVEL",
            "tgz, bin.tar.gz, app*;README, GenericTarGzPayload, LINUX_X64",
            "elf, server, , GenericELF64Payload, LINUX_X64",
            "dir, dwdir, META-INF/MANIFEST.MF;META-INF/services/io.dropwizard.server.ServerFactory, DropwizardDirectoryPayload, DROPWIZARD",
            "dir, bootdir, META-INF/MANIFEST.MF;BOOT-INF/lib/spring-boot-2.0.0.jar, SpringBootDirectoryPayload, SPRINGBOOT",
            "dir, eedir, WEB-INF/web.xml;WEB-INF/resources.xml, TomeeDirectoryPayload, TOMEE",
            "dir, webdir, WEB-INF/web.xml, TomcatDirectoryPayload, TOMCAT",
            "dir, playdir, lib/com.typesafe.play.play_2.11-2.5.0.jar, PlayDirectoryPayload, PLAY",
            "dir, jardir, META-INF/MANIFEST.MF, JarDirectoyPayload, JAR",
            "dir, nodedir, package.json, NodeJsDirectoryPayload, NODEJS",
    })
    void classifiesEachPayloadKind(String kind, String name, String entries, String payloadClass, PayloadType type) throws IOException {
        // An empty CSV column arrives as null, as in the elf row, and becomes no entries;
        // otherwise the entries are split on ';'.
        File file = payload(kind, name, entries == null ? new String[0] : entries.split(";"));

        // Only the payload path is set, and the spec picks the Payload class from the file's type
        // and contents.
        Payload payload = spec(config("payload", file.getPath())).getPayload();

        // Comparing by simple name lets one assertion cover every class in the table.
        assertEquals(payloadClass, payload.getClass().getSimpleName());
        assertEquals(type, payload.getType());
    }

    @Test
    void rejectsFilePayloadsWhenLive() throws IOException {
        File jar = payload("zip", "app.jar", "META-INF/MANIFEST.MF");
        // In live mode a jar file is refused while the spec is being built, before any validate
        // call.
        FentatraException e = assertThrows(FentatraException.class, () -> spec(config("payload", jar.getPath(), "live", "true")));
        assertTrue(e.getMessage().startsWith("Unsupported payload"), e.getMessage());

        // TestPayloads fills in a minimal package.json, so this folder classifies as a Node.js
        // directory.
        File dir = payload("dir", "live", "package.json");
        ImageSpecImpl spec = spec(config("payload", dir.getPath(), "live", "true"));
        assertTrue(spec.getPayload() instanceof NodeJsDirectoryPayload);
        // A live spec leaves AWS out of its platforms.
        assertFalse(Arrays.asList(spec.getPlatforms()).contains(PlatformType.AWS));
    }

    @Test
    void findsPayloadInSearchDir() throws IOException {
        // A non-payload file in the search folder must be skipped.
        Files.write(new File(tmp, "notes.txt").toPath(), "not a payload".getBytes(StandardCharsets.UTF_8));
        payload("zip", "shop-2.0.war", "WEB-INF/web.xml");

        ImageSpecImpl spec = spec(config("payloadSearchDir", tmp.getPath()));

        assertTrue(spec.getPayload() instanceof TomcatWarPayload);
        // The version comes from the war's file name shop-2.0.war, and the owner from the spec.
        assertEquals("acme/shop:2.0", spec.getCoordinates().toString());
    }

    @Test
    void failsWithoutPayload() {
        // The search folder is empty in this test, so no payload can be found.
        FentatraException e = assertThrows(FentatraException.class, () -> spec(config("payloadSearchDir", tmp.getPath())));
        assertTrue(e.getMessage().startsWith("No payload specified"), e.getMessage());

        // Naming an image does not help when no payload exists, and the error shows the image name
        // qualified with the owner acme.
        e = assertThrows(FentatraException.class, () -> spec(config("payloadSearchDir", tmp.getPath(), "image", "shop:1.0")));
        assertTrue(e.getMessage().startsWith("Unknown image: acme/shop:1.0"), e.getMessage());
    }

    @Test
    void derivesCoordinates() throws IOException {
        String jar = payload("zip", "shop-1.2.3.jar", "META-INF/MANIFEST.MF").getPath();
        String snapshot = payload("zip", "shop-1.0-SNAPSHOT.jar", "META-INF/MANIFEST.MF").getPath();

        // The file name shop-1.2.3.jar gives the name shop and the version 1.2.3.
        assertEquals("acme/shop:1.2.3", spec(config("payload", jar)).getCoordinates().toString());
        // app replaces the name and keeps the file's version.
        assertEquals("acme/store:1.2.3", spec(config("payload", jar, "app", "store")).getCoordinates().toString());
        // image replaces owner, name and version together, overriding app.
        assertEquals("other/img:4", spec(config("payload", jar, "app", "store", "image", "other/img:4")).getCoordinates().toString());
        // A SNAPSHOT file name gives no version but still the name shop.
        assertNull(spec(config("payload", snapshot)).getCoordinates().getVersion());
        assertEquals("shop", spec(config("payload", snapshot)).getCoordinates().getName().getName());
    }

    @Test
    void addsDebugPortAndRejectsSharedPortNumbers() throws IOException {
        String jar = payload("zip", "shop.jar", "META-INF/MANIFEST.MF").getPath();

        // debug adds a DEBUG port 5005 over TCP with the OWN_IP restriction next to the configured
        // http port, and validation passes.
        ImageSpecImpl spec = spec(config("payload", jar, "debug", "true", "ports.http", "8080"));
        assertEquals(Port.of(5005, Protocol.TCP, Restriction.OWN_IP), spec.getPorts().get(PortName.DEBUG));
        spec.validate();

        // The clash is only found by validate, not when the spec is built.
        ImageSpecImpl clash = spec(config("payload", jar, "ports.http", "8080", "ports.admin-http", "8080"));
        FentatraException e = assertThrows(FentatraException.class, clash::validate);
        assertTrue(e.getMessage().startsWith("Multiple ports defined for 8080"), e.getMessage());
    }

    @Test
    void healthcheckPortMustBeAnHttpPort() throws IOException {
        String jar = payload("zip", "shop.jar", "META-INF/MANIFEST.MF").getPath();
        // The spec defines an http port 8080 and a db port 5432.
        ImageSpecValidator validator = new ImageSpecValidator(spec(config("payload", jar, "ports.http", "8080", "ports.db", "5432")));

        validator.validateHealthcheckPort(PortName.HTTP);
        // db exists but is refused as a healthcheck port. HTTPS, which this spec does not
        // configure, is refused as well.
        assertThrows(FentatraException.class, () -> validator.validateHealthcheckPort(PortName.of("db")));
        assertThrows(FentatraException.class, () -> validator.validateHealthcheckPort(PortName.HTTPS));
    }

    private static ImageSpecImpl spec(FentatraConfig config) {
        return new ImageSpecImpl(OWNER, config);
    }

    /**
     * Takes alternating keys and values and applies them with a single configure call on a new
     * config for acme.
     */
    private static FentatraConfig config(String... keysAndValues) {
        Map<String, String> cfg = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            cfg.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        FentatraConfig config = new FentatraConfig(OWNER);
        config.configure(cfg);
        return config;
    }

    /**
     * Writes into this test's temporary folder.
     */
    private File payload(String kind, String name, String... entries) throws IOException {
        return TestPayloads.write(tmp, kind, name, entries);
    }
}
