/*
 * Writes a payload of a given kind from entry specs, fuses it into an image through the client
 * against a fresh console fixture, and reads files back out of the image's initial ramdisk. The
 * payloads source pairs each kind of payload with its expected payload path, text that must appear
 * in launch.sh, and export lines that must appear in etc/init.d/rcS. The ramDisk helper finds the
 * boot table in the disk image, unpacks the gzip-compressed cpio initrd it points to, and returns
 * the named files with their permission bits. Tests then check contents, link targets and modes.
 */
package com.fentatra.generator;

import com.fentatra.base.util.IOUtils;
import com.fentatra.client.core.ConsoleFixture;
import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.image.LocalImage;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

/**
 * Fuses one payload of each kind through Fentatra.fuse against the Console stand-in and reads the
 * launch script and init script back out of the image's ramdisk.
 */
class FuseKindsTest {

    /**
     * Entry specs have the form name=content; this one ends after Main-Class: so each use appends
     * the class name and a newline.
     */
    private static final String MANIFEST = "META-INF/MANIFEST.MF=Manifest-Version: 1.0\nMain-Class: ";
    /**
     * Stands both for no entries and for no extra config.
     */
    private static final String[] NONE = {};

    @TempDir
    File tmp;

    /**
     * Each case gives kind, file name, entry specs, extra config as key-value pairs, expected
     * payload path, launch.sh substrings and rcS exports. The port comes from the payload's own
     * config when it sets one, e.g. server.port=9090 gives FENTATRA_PORTS_HTTP='9090'; from
     * ports.http when the case passes it, as 8280 for web-1.0.war; and is '80' otherwise. In the
     * Java literals \\\" yields backslash-quote, so launch.sh must hold -cp \"/app/shop-1.0.jar\"
     * with escaped quotes.
     */
    static Stream<Arguments> payloads() {
        // A context path shows in the expected payload path: /boot gives "/boot/" and
        // applicationContextPath /dw gives "/dw/", while play.http.context "/play" gives "/play".
        return Stream.of(
                arguments("zip", "shop-1.0.jar", new String[]{MANIFEST + "com.example.Shop\n"}, NONE, "/",
                        new String[]{"cd /app\n", "-cp \\\"/app/shop-1.0.jar\\\""},
                        new String[]{"FENTATRA_PORTS_HTTP='80'", "FENTATRA_JVM_MAIN_CLASS=\"com.example.Shop\""}),
                arguments("zip", "boot-1.0.jar", new String[]{MANIFEST + "org.springframework.boot.loader.JarLauncher\n", "BOOT-INF/lib/spring-boot-2.0.0.jar",
                                "BOOT-INF/classes/application.properties=server.port=9090\nserver.servlet.context-path=/boot\n"}, NONE, "/boot/",
                        new String[]{"cd /app\n", "-cp \\\"/app/boot-1.0.jar\\\""},
                        new String[]{"FENTATRA_PORTS_HTTP='9090'", "SERVER_PORT=\"$FENTATRA_PORTS_HTTP\"", "FENTATRA_JVM_MAIN_CLASS=\"org.springframework.boot.loader.JarLauncher\""}),
                arguments("zip", "dw-1.0.jar", new String[]{MANIFEST + "com.example.Dw\n", "META-INF/services/io.dropwizard.server.ServerFactory",
                                "fentatra.yml=server:\n  applicationContextPath: /dw\n  applicationConnectors:\n    - type: http\n      port: 8180\n"}, NONE, "/dw/",
                        new String[]{"cd /app\n", "-cp \\\"/app/dw-1.0.jar\\\""},
                        new String[]{"FENTATRA_PORTS_HTTP='8180'", "FENTATRA_JVM_MAIN_CLASS=\"com.example.Dw\"", "FENTATRA_JVM_MAIN_ARGS='server fentatra.yml'"}),
                arguments("zip", "jh-1.0.war", new String[]{MANIFEST + "org.springframework.boot.loader.WarLauncher\n", "WEB-INF/lib/spring-boot-2.0.0.jar",
                                "WEB-INF/classes/com/example/config/JHipsterProperties.class",
                                "WEB-INF/classes/application.yml=server:\n  port: 8080\n---\nspring:\n  profiles: prod\nserver:\n  port: 9190\n"}, NONE, "/",
                        new String[]{"cd /app\n"},
                        new String[]{"FENTATRA_PORTS_HTTP='9190'", "SPRING_PROFILES_ACTIVE='prod'"}),
                arguments("zip", "web-1.0.war", new String[]{"WEB-INF/web.xml"}, new String[]{"ports.http", "8280"}, "/",
                        new String[]{"cd /tomcat\n", "-cp \\\"/tomcat/bin/*\\\""},
                        new String[]{"FENTATRA_PORTS_HTTP='8280'", "FENTATRA_JVM_MAIN_CLASS='org.apache.catalina.startup.Bootstrap'"}),
                arguments("zip", "ee-1.0.war", new String[]{"WEB-INF/web.xml", "WEB-INF/resources.xml"}, NONE, "/",
                        new String[]{"cd /tomcat\n", "-cp \\\"/tomcat/bin/*\\\""},
                        new String[]{"FENTATRA_PORTS_HTTP='80'", "FENTATRA_JVM_MAIN_CLASS='org.apache.catalina.startup.Bootstrap'"}),
                arguments("zip", "play-1.0.zip", new String[]{"play-1.0/lib/com.typesafe.play.play_2.11-2.5.0.jar", "play-1.0/lib/com.typesafe.play.play-exceptions-2.5.0.jar",
                                "play-1.0/conf/application.conf=play.server.http.port=9100\nplay.http.context=\"/play\"\n"}, NONE, "/play",
                        new String[]{"cd /app/play-1.0\n", "-Dhttp.port=9100"},
                        new String[]{"FENTATRA_PORTS_HTTP='9100'", "FENTATRA_JVM_MAIN_CLASS='play.core.server.ProdServerStart'"}),
                arguments("tgz", "node-1.0.tgz", new String[]{"package/package.json={\"name\": \"node\", \"version\": \"1.0.0\", \"main\": \"server.js\"}", "package/server.js"}, NONE, "/",
                        new String[]{"cd /app\n", "node $debug server.js"},
                        new String[]{"FENTATRA_PORTS_HTTP='80'", "PORT='80'"}),
                arguments("tgz", "rev-1.0.tar.gz", new String[]{"run.sh*", "rev-1.0*", "src/rev-1.0/conf/app.conf=http.port=9500\n"}, NONE, "/",
                        new String[]{"cd /app\n", "./run.sh"},
                        new String[]{"FENTATRA_PORTS_HTTP='9500'"}),
                arguments("elf", "server-1.0", NONE, new String[]{"ports.http", "8380"}, "/",
                        new String[]{"cd /app\n", "./server-1.0"},
                        new String[]{"FENTATRA_PORTS_HTTP='8380'"}));
    }

    @ParameterizedTest
    @MethodSource("payloads")
    void fusesEachKindWithItsPortPathAndCommandInTheRamDisk(String kind, String name, String[] entries, String[] config, String path,
                                                            String[] launch, String[] init) throws Exception {
        // Each call fuses in a fresh fixture, so cases do not see each other's images.
        LocalImage image = fuse(kind, name, entries, config);
        // The payload path is the context path the image serves the app under.
        assertEquals(path, image.getPayloadPath().getPath());
        // Both scripts are read in one pass over the initrd.
        Map<String, String> ramDisk = ramDisk(image, "launch.sh", "etc/init.d/rcS");
        // Launch parts may appear anywhere in launch.sh.
        for (String part : launch) {
            assertTrue(ramDisk.get("launch.sh").contains(part), part + " not in launch.sh:\n" + ramDisk.get("launch.sh"));
        }
        for (String part : init) {
            // Each export must stand as a whole line, e.g. export FENTATRA_PORTS_HTTP='80'
            // followed by a newline, not just as a substring.
            assertTrue(ramDisk.get("etc/init.d/rcS").contains("export " + part + "\n"), part + " not in rcS:\n" + ramDisk.get("etc/init.d/rcS"));
        }
    }

    /**
     * boot3 is a directory payload whose manifest has Start-Class and no Main-Class; like the war
     * with actuator it expects /actuator/health, while the Dropwizard case with adminContextPath /
     * expects /healthcheck.
     */
    static Stream<Arguments> healthchecks() {
        return Stream.of(
                arguments("zip", "boot-1.0.war", new String[]{MANIFEST + "org.springframework.boot.loader.WarLauncher\n", "WEB-INF/lib/spring-boot-2.1.0.jar",
                        "WEB-INF/lib/spring-boot-actuator-2.1.0.jar"}, "/actuator/health"),
                arguments("dir", "boot3", new String[]{"META-INF/MANIFEST.MF=Manifest-Version: 1.0\nStart-Class: com.example.Boot\n", "BOOT-INF/lib/spring-boot-3.0.0.jar",
                        "BOOT-INF/lib/spring-boot-actuator-3.0.0.jar"}, "/actuator/health"),
                arguments("zip", "dw-1.0.jar", new String[]{MANIFEST + "com.example.Dw\n", "META-INF/services/io.dropwizard.server.ServerFactory",
                        "fentatra.yml=server:\n  adminContextPath: /\n"}, "/healthcheck"));
    }

    @ParameterizedTest
    @MethodSource("healthchecks")
    void derivesTheHealthcheckPathFromTheFrameworkAndItsVersion(String kind, String name, String[] entries, String path) throws Exception {
        // No extra config is passed, so the path comes from the payload alone.
        assertEquals(path, fuse(kind, name, entries, NONE).getHealthcheckPath().getPath());
    }

    @Test
    void givesAPlay25AppWithAnEmptyConfigItsSecretUnderPlay25sKey() throws Exception {
        // The trailing = gives application.conf empty content.
        LocalImage image = fuse("zip", "play-1.0.zip", new String[]{"play-1.0/lib/com.typesafe.play.play_2.11-2.5.0.jar",
                "play-1.0/lib/com.typesafe.play.play-exceptions-2.5.0.jar", "play-1.0/conf/application.conf="}, NONE);
        // Only the key and its opening quote are checked, not the generated value.
        assertTrue(ramDisk(image, "app-config/application.conf").get("app-config/application.conf").startsWith("play.crypto.secret=\""));
    }

    @ParameterizedTest
    @CsvSource({"zip, web-1.0.war, WEB-INF/web.xml, WEB-INF/sysctl.conf, /tomcat/webapps/ROOT/WEB-INF/sysctl.conf",
            "tgz, node-1.0.tgz, 'package/package.json={\"name\": \"node\", \"version\": \"1.0.0\", \"main\": \"server.js\"}', package/sysctl.conf, /app/sysctl.conf",
            "zip, play-1.0.zip, play-1.0/lib/com.typesafe.play.play_2.11-2.5.0.jar, play-1.0/conf/sysctl.conf, /app/play-1.0/conf/sysctl.conf"})
    void linksEtcSysctlConfToThePayloadsFileAsItLiesInTheImage(String kind, String name, String entry, String sysctl, String target) throws Exception {
        // Names in the cpio archive have no leading slash, so the target is looked up as
        // target.substring(1), e.g. tomcat/webapps/ROOT/WEB-INF/sysctl.conf.
        Map<String, String> ramDisk = ramDisk(fuse(kind, name, new String[]{entry, sysctl + "=vm.swappiness=1\n"}, NONE), "etc/sysctl.conf", target.substring(1));
        // etc/sysctl.conf is a symlink whose target is the absolute path of the payload's file in
        // the image.
        assertEquals(target, ramDisk.get("etc/sysctl.conf"));
        // The linked file keeps the content the payload gave it.
        assertEquals("vm.swappiness=1\n", ramDisk.get(target.substring(1)));
    }

    @Test
    void givesATarEntryExecutableByItsOwnerOnlyExecuteInTheImage() throws Exception {
        // The trailing * marks ownx as the executable entry, and launch.sh starts it; README has
        // no mark.
        Map<String, String> ramDisk = ramDisk(fuse("tgz", "ownx-1.0.0.tar.gz", new String[]{"ownx*", "README"}, NONE), "launch.sh", "app/ownx", "app/README");
        assertTrue(ramDisk.get("launch.sh").contains("./ownx"), ramDisk.get("launch.sh"));
        // Octal 500 is read and execute for the owner only and 400 is read for the owner only;
        // group and others get nothing.
        assertEquals("500", ramDisk.get("app/ownx mode"));
        assertEquals("400", ramDisk.get("app/README mode"));
    }

    @Test
    void linksAHardLinkedTarEntryToTheFileItNamesInTheImage() throws Exception {
        // The > spec makes package/index.js a hard link to package/server.js.
        Map<String, String> ramDisk = ramDisk(fuse("tgz", "node-1.0.tgz", new String[]{"package/package.json={\"name\": \"node\", \"version\": \"1.0.0\", \"main\": \"server.js\"}",
                "package/server.js=run()", "package/index.js>package/server.js"}, NONE), "app/index.js");
        // In the image it becomes a link whose target is the linked file's path with package/
        // mapped to /app/.
        assertEquals("/app/server.js", ramDisk.get("app/index.js"));
    }

    @Test
    void takesASpringBootPlaceholdersDefaultAfterItsFirstColon() throws Exception {
        // ${KEYSTORE:classpath:keystore.p12} splits at its first colon only, so the default
        // classpath:keystore.p12 keeps its own colon.
        LocalImage image = fuse("zip", "boot-1.0.jar", new String[]{MANIFEST + "org.springframework.boot.loader.JarLauncher\n", "BOOT-INF/lib/spring-boot-2.0.0.jar",
                "BOOT-INF/classes/application.properties=server.ssl.key-store=${KEYSTORE:classpath:keystore.p12}\n"}, NONE);
        // The property name becomes the variable name by upper-casing and turning dots and dashes
        // into underscores: server.ssl.key-store gives SERVER_SSL_KEY_STORE.
        assertTrue(ramDisk(image, "etc/init.d/rcS").get("etc/init.d/rcS").contains("export SERVER_SSL_KEY_STORE='classpath:keystore.p12'\n"));
    }

    @Test
    void keepsSpringBoot2sActuatorBasePathBelowTheContextPathOfASeparateManagementPort() throws Exception {
        // A separate management.server.port moves the healthcheck off the http port.
        LocalImage image = fuse("zip", "boot-1.0.jar", new String[]{MANIFEST + "org.springframework.boot.loader.JarLauncher\n", "BOOT-INF/lib/spring-boot-2.1.0.jar",
                "BOOT-INF/lib/spring-boot-actuator-2.1.0.jar", "BOOT-INF/classes/application.properties=management.server.port=8081\nmanagement.server.servlet.context-path=/mgmt\n"}, NONE);
        assertEquals("admin-http", image.getHealthcheckPort().getName());
        // The management context path /mgmt comes before the actuator's /actuator/health.
        assertEquals("/mgmt/actuator/health", image.getHealthcheckPath().getPath());
    }

    /**
     * Fuses the payload through Fentatra.fuse against the Console stand-in and returns its image.
     */
    private LocalImage fuse(String kind, String name, String[] entries, String[] config) throws Exception {
        // The payload file is written under the test's temporary directory.
        File payload = TestPayloads.write(tmp, kind, name, entries);
        try (ConsoleFixture console = new ConsoleFixture()) {
            // The extra config pairs go in first, then payload points at the written file.
            Map<String, String> cfg = console.config(config);
            cfg.put("payload", payload.getPath());
            Fentatra fentatra = console.client(cfg, false);
            fentatra.fuse(ConsoleFixture.commandConfig(fentatra, cfg));
            // Takes the first entry of work/Images, so it relies on that directory holding only
            // the image this call fused.
            return new LocalImage(new File(console.basedir, "work/Images").listFiles()[0]);
        }
    }

    /**
     * The named files of the image's initrd, found through the boot table of its disk (see
     * VirtualDiskBuilder); a symlink gives its target. "<name> mode" gives its permission bits in
     * octal.
     */
    private static Map<String, String> ramDisk(LocalImage image, String... names) throws IOException {
        // The whole disk image is read into memory.
        byte[] disk = IOUtils.copyToByteArray(image.getDiskImage());
        int table = 0;
        // The boot table starts on a 512-byte boundary with the ASCII marker FENTATRA, so each
        // sector start is tested in turn.
        while (!new String(disk, table, 8, StandardCharsets.US_ASCII).equals("FENTATRA")) {
            table += 512;
        }
        // Offset 16 of the table holds two little-endian ints: the initrd's first sector, then its
        // length in bytes.
        ByteBuffer boot = ByteBuffer.wrap(disk, table + 16, 8).order(ByteOrder.LITTLE_ENDIAN);
        // Sectors are 512 bytes, so a start sector of 40 gives byte offset 20480.
        int initrd = boot.getInt() * 512;
        Map<String, String> files = new HashMap<>();
        // The stream is limited to the initrd's bytes, which are gunzipped and read as cpio.
        try (CpioArchiveInputStream cpio = new CpioArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(disk, initrd, boot.getInt())))) {
            for (CpioArchiveEntry entry; (entry = cpio.getNextCPIOEntry()) != null; ) {
                // Entries not asked for are skipped; the next getNextCPIOEntry passes over their
                // data.
                if (Arrays.asList(names).contains(entry.getName())) {
                    // copyToByteArrayNoClose reads the current entry's data without closing the
                    // archive, so the loop can go on; a symlink's data is its target path.
                    files.put(entry.getName(), new String(IOUtils.copyToByteArrayNoClose(cpio), StandardCharsets.UTF_8));
                    // Masking with 0777 drops the file type bits, e.g. mode 0100500 for a regular
                    // file gives "500".
                    files.put(entry.getName() + " mode", Long.toOctalString(entry.getMode() & 0777));
                }
            }
        }
        // Names that were not found are simply absent, so get returns null for them.
        return files;
    }
}
