/*
 * Drives each Console job through the client against a stub that reports 99.0 as the latest
 * version. Each test starts with a new stub and a new base directory, so no state carries over.
 * Results are read through the string renderers and matched with assertRow, which looks for table
 * lines shaped like "| cell | cell |". Payloads are jar files created in the JUnit temp directory.
 */
package com.fentatra.client.core;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.Pair;
import com.fentatra.client.core.api.command.ConvertResult;
import com.fentatra.client.core.api.command.RunResult;
import com.fentatra.generator.TestPayloads;
import com.fentatra.generator.config.FentatraConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs that go through the Console, each run through Fentatra as the Maven plugin joins it,
 * against the console stand-in.
 */
class ConsoleJobsTest {
    @TempDir
    File dir;

    private ConsoleFixture console;
    private Fentatra fentatra;

    @BeforeEach
    void start() throws Exception {
        // clientErrorCoordinatesAndUpgradeInfo expects this value back as the upgrade version.
        console = new ConsoleFixture("99.0");
        fentatra = console.client(console.config(), false);
    }

    @AfterEach
    void stop() {
        console.close();
    }

    @Test
    void inventoryListsTheComponentsOfTheSession() {
        String all = fentatra.inventoryAsString(config());
        // assertRow needs only the leading cells, so any further columns of the inventory table do
        // not matter.
        assertRow(all, "openjdk", "8.151", "8.131");
        assertRow(all, "tomcat", "8.5.24", "7.0.82");
        String tomcat = fentatra.inventoryAsString(config("component", "tomcat"));
        assertRow(tomcat, "tomcat", "8.5.24", "7.0.82");
        assertFalse(tomcat.contains("openjdk"), tomcat);
        // An unknown component is an error rather than an empty table.
        assertThrows(FentatraException.class, () -> fentatra.inventoryAsString(config("component", "nosuch")));
    }

    @Test
    void createAndDestroyApps() {
        fentatra.create(config("app", "shop"));
        fentatra.create(config("app", "blog", "app.type", "load-balanced", "tls.type", "acm", "db.type", "postgresql"));
        String blog = fentatra.infoAsString(config("env", "prod", "app", "blog"));
        assertTrue(blog.contains("App Type    : Load-Balanced") && blog.contains("DB Type     : PostgreSQL"), blog);
        // The owner acme is never set in the config, so it comes from the account behind the stub.
        FentatraException e = assertThrows(FentatraException.class, () -> fentatra.create(config("app", "shop", "app.type", "load-balanced")));
        assertTrue(e.getMessage().startsWith("Unable to create acme/shop as it already exists with different settings"), e.getMessage());

        fentatra.destroy(config("app", "shop"));
        fentatra.destroy(config("app", "blog"));
        // Re-creating shop with a different app type works here, which shows destroy dropped the
        // earlier settings.
        fentatra.create(config("app", "shop", "app.type", "load-balanced"));
        assertTrue(fentatra.infoAsString(config("env", "prod", "app", "shop")).contains("App Type    : Load-Balanced"));
    }

    @Test
    void pushListAndRemoveImagesInTheVault() throws Exception {
        fuse("shop", "1.0");
        fuse("blog", "2.0");
        fentatra.push(config("image", "shop:1.0"));
        // A push by app works as well as a push by image, and blog has only the 2.0 image.
        fentatra.push(config("app", "blog"));
        String vault = fentatra.lsAsString(config("vault", "true"));
        assertRow(vault, "acme/blog:2.0");
        assertRow(vault, "acme/shop:1.0");
        // Pushing a version that was never fused fails.
        assertThrows(FentatraException.class, () -> fentatra.push(config("image", "shop:9.9")));

        fentatra.rm(config("vault", "true", "image", "shop:1.0"));
        fentatra.rm(config("vault", "true", "app", "blog"));
        assertTrue(fentatra.lsAsString(config("vault", "true")).contains("No Images found"));
        // A vault rm with neither image nor app fails.
        assertThrows(FentatraException.class, () -> fentatra.rm(config("vault", "true")));
    }

    @Test
    void pullImagesFromTheVault() throws Exception {
        fuse("shop", "1.0");
        File blog = fuse("blog", "2.0");
        fentatra.push(config("image", "shop:1.0"));
        fentatra.push(config("image", "blog:2.0"));

        String basedir = new File(dir, "other").getAbsolutePath();
        // This second client uses its own base directory, so its local images can only come from
        // pull.
        Fentatra other = console.client(console.config("basedir", basedir), false);
        other.pull(ConsoleFixture.commandConfig(other, console.config("basedir", basedir, "image", "shop:1.0")));
        // As the Maven plugin passes it: the app and the project's payload.
        other.pull(ConsoleFixture.commandConfig(other, console.config("basedir", basedir, "app", "blog", "payload", blog.getPath())));
        String local = other.lsAsString(ConsoleFixture.commandConfig(other, console.config("basedir", basedir)));
        // The ls row has the coordinates and then the payload file name.
        assertRow(local, "acme/blog:2.0", "blog-2.0.jar");
        assertRow(local, "acme/shop:1.0", "shop-1.0.jar");
        assertThrows(FentatraException.class, () -> other.pull(ConsoleFixture.commandConfig(other, console.config("basedir", basedir, "image", "shop:9.9"))));
    }

    @Test
    void runAndDeployInProdThenPsAndInfo() throws Exception {
        fentatra.create(config("app", "blog", "db.type", "postgresql"));
        // With capacity 2:t2.small, shop runs on two instances. blog sets no capacity and gets
        // one.
        RunResult shop = fentatra.run(config("env", "prod", "app", "shop", "payload", payload("shop", "1.0"), "capacity", "2:t2.small"));
        FentatraConfig deploy = config("app", "blog", "payload", payload("blog", "2.0"));
        // The environment is set on the config field here instead of the map, so both routes are
        // covered.
        deploy.env.set(EnvName.PROD);
        RunResult blog = fentatra.run(deploy);
        assertEquals("acme/shop:1.0", shop.getImage().getCoordinates());
        assertEquals(2, shop.getInstances().size());
        assertEquals(1, blog.getInstances().size());

        String ps = fentatra.psAsString(config("env", "prod"));
        for (RunResult result : new RunResult[]{shop, blog}) {
            assertRow(ps, result.getInstances().get(0).getId(), result.getImage().getCoordinates());
        }
        assertFalse(fentatra.psAsString(config("env", "prod", "app", "shop")).contains("acme/blog"));
        String info = fentatra.infoAsString(config("env", "prod", "app", "blog"));
        assertTrue(info.contains("App URL     : " + blog.getApp().getUrl()) && info.contains("DB Port     : 5432"), info);
        // info in prod without an app fails.
        assertThrows(FentatraException.class, () -> fentatra.infoAsString(config("env", "prod")));
        FentatraException e = assertThrows(FentatraException.class, () -> fentatra.infoAsString(config("env", "prod", "app", "nosuch")));
        assertTrue(e.getMessage().startsWith("Unable to get the info for unknown app: acme/nosuch"), e.getMessage());
    }

    @Test
    void runInTestReturnsAJdbcUrlOfTheAppsDatabaseType() throws Exception {
        fentatra.create(config("app", "mshop", "db.type", "mysql"));
        RunResult mshop = fentatra.run(config("env", "test", "app", "mshop", "payload", payload("mshop", "1.0")));
        // The URL follows the app's MySQL type, with localhost, port 3306 and the app name as the
        // database.
        assertEquals("jdbc:mysql://localhost:3306/mshop?useSSL=true", mshop.getDb().getUrl());
    }

    @Test
    void scaleAndKillInProd() throws Exception {
        RunResult shop = fentatra.run(config("env", "prod", "app", "shop", "payload", payload("shop", "1.0")));
        fentatra.scale(config("env", "prod", "app", "shop", "capacity", "3:t2.small"));
        // The pattern carries the cell borders and a trailing space, so it counts only cells
        // exactly equal to acme/shop:1.0.
        assertEquals(3, count(fentatra.psAsString(config("env", "prod", "app", "shop")), "| acme/shop:1.0 "));
        FentatraException e = assertThrows(FentatraException.class, () -> fentatra.scale(config("env", "prod", "app", "shop")));
        assertTrue(e.getMessage().startsWith("Missing capacity info"), e.getMessage());
        assertThrows(FentatraException.class, () -> fentatra.scale(config("env", "prod", "app", "nosuch", "capacity", "2:t2.small")));

        String first = shop.getInstances().get(0).getId();
        // Killing one instance by id leaves two of the three. Killing by app then removes the
        // rest.
        fentatra.kill(config("env", "prod", "instances", first));
        String ps = fentatra.psAsString(config("env", "prod"));
        assertEquals(2, count(ps, "| acme/shop:1.0 "));
        assertFalse(ps.contains(first), ps);
        fentatra.kill(config("env", "prod", "app", "shop"));
        assertTrue(fentatra.psAsString(config("env", "prod")).contains("No running Instances found"));
        assertThrows(FentatraException.class, () -> fentatra.kill(config("env", "prod", "app", "nosuch")));
    }

    @Test
    void logsShowTheEventsOfTheAppOrInstanceInProd() throws Exception {
        String payload = payload("shop", "1.0");
        RunResult shop = fentatra.run(config("env", "prod", "app", "shop", "payload", payload, "capacity", "2:t2.small"));
        String first = shop.getInstances().get(0).getId();
        String second = shop.getInstances().get(1).getId();

        String app = logs("env", "prod", "app", "shop", "payload", payload);
        assertTrue(app.contains("started on " + first) && app.contains("started on " + second), app);
        // Logs for one instance hold only its own events, not those of the other shop instance.
        String instance = logs("env", "prod", "instances", second);
        assertTrue(instance.contains("started on " + second) && !instance.contains(first), instance);
    }

    @Test
    void cfgAndConvertAnApp() throws Exception {
        fentatra.create(config("app", "shop"));
        fentatra.cfg(config("env", "prod", "app", "shop", "securitygroup", "sg-1a2b", "subnets", "subnet-11,subnet-22", "tags.team", "web", "tags.cost", "42"));
        FentatraException e = assertThrows(FentatraException.class, () -> fentatra.cfg(config("env", "prod", "app", "nosuch")));
        assertEquals("Unable to configure unknown app: acme/nosuch", e.getMessage());

        ConvertResult converted = fentatra.convert(config("app", "shop", "payload", payload("shop", "1.0")));
        assertEquals("acme/shop:1.0", converted.getImage().getCoordinates());
        // The AMI must be ami- followed by 17 lowercase hex digits.
        assertTrue(converted.getAws().getAmi().matches("ami-[0-9a-f]{17}"), converted.getAws().getAmi());
        assertEquals("eu-central-1", converted.getAws().getRegion());
    }

    @Test
    void clientErrorCoordinatesAndUpgradeInfo() throws Exception {
        // Reporting a client error must complete without throwing.
        fentatra.reportClientError(true, config("app", "shop"), new IllegalStateException("test"));
        assertTrue(fentatra.validImageCoordinates("shop:1.0") && fentatra.validImageCoordinates("acme/shop"));
        // A non-numeric version part and an extra path segment make coordinates invalid.
        assertFalse(fentatra.validImageCoordinates("shop:1.x"));
        assertTrue(fentatra.validAppCoordinates("other/shop"));
        assertFalse(fentatra.validAppCoordinates("acme/shop/1"));

        Pair<String, String> upgrade = fentatra.getCommandLineUpgradeInfo();
        assertEquals("99.0", upgrade.getLeft());
        // The download URL is built from the stub's own address and the reported version.
        assertEquals("http://localhost:" + console.server.getAddress().getPort() + "/downloads/fentatra-99.0.zip", upgrade.getRight());
        try (ConsoleFixture current = new ConsoleFixture("1.0")) {
            // A stub reporting 1.0 gives no upgrade version. The try block stops that second stub.
            assertNull(current.client(current.config(), false).getCommandLineUpgradeInfo().getLeft());
        }
    }

    private FentatraConfig config(String... keyValues) {
        return ConsoleFixture.commandConfig(fentatra, console.config(keyValues));
    }

    private String payload(String name, String version) throws Exception {
        // The file is named name-version.jar, and the coordinates expected throughout, such as
        // acme/shop:1.0 for shop-1.0.jar, follow from it.
        return TestPayloads.jar(dir, name + "-" + version + ".jar").getAbsolutePath();
    }

    /** Fuses a local image of the app from a payload, as the fuse goal does. */
    private File fuse(String name, String version) throws Exception {
        String payload = payload(name, version);
        assertEquals("acme/" + name + ":" + version, fentatra.fuse(config("app", name, "payload", payload)).getImage().getCoordinates());
        return new File(payload);
    }

    /** The lines the logs job shows. */
    private String logs(String... keyValues) {
        return ConsoleFixture.logs(fentatra, config(keyValues));
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces, so a match at the very end still counts. For
        // example, "a|b|" split on "|" gives three pieces, so the count is 2. quote is needed
        // because | is regex alternation.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** Asserts that the table has a row starting with these cells. */
    private static void assertRow(String table, String... cells) {
        // (?m) makes ^ match at every line start. Each cell must be padded by spaces and closed by
        // a bar, so "| tomcat | 8.5.24 |" matches the cells tomcat and 8.5.24.
        StringBuilder regex = new StringBuilder("(?m)^\\|");
        for (String cell : cells) {
            regex.append(" +").append(Pattern.quote(cell)).append(" +\\|");
        }
        assertTrue(Pattern.compile(regex.toString()).matcher(table).find(), table);
    }
}
