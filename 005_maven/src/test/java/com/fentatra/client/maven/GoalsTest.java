/*
 * Runs the Maven mojos outside Maven by setting their injected fields directly. They run against
 * one ConsoleStub, started on a free port for the whole class and stopped after it. configure()
 * gives each mojo a fresh project whose fentatra.* properties point at the stub with its user, the
 * given secret and a base directory in the shared temp folder; it also writes the payload jar.
 * Tests then differ only in the secret and in the fields they change afterwards. They check the
 * properties the mojos publish, the failure message on a rejected secret, which source of
 * credentials and console wins, and the log4j bridge to the Maven log.
 */
package com.fentatra.client.maven;

import com.fentatra.stubs.console.ConsoleStub;
import com.sun.net.httpserver.HttpServer;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.log4j.Logger;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs goals with their parameters set as Maven sets them, against the console stand-in.
 */
class GoalsTest {
    private static HttpServer console;

    @TempDir
    static Path tmp;

    @BeforeAll
    static void startConsole() throws Exception {
        // Port 0 lets the JDK pick a free port, which configure reads back through getAddress().
        // The user and the A1 secret are the pair the stub accepts, and null means no client
        // update is offered.
        console = ConsoleStub.start(0, "0123456789abcdef0123456789abcdef", "A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1", null);
    }

    @AfterAll
    static void stopConsole() {
        console.stop(0);
    }

    private static <T extends AbstractFentatraMojo> T configure(T mojo, String secret) throws Exception {
        MavenProject project = new MavenProject();
        // Build output goes under the JUnit temp folder shared by all tests of the class.
        project.getBuild().setDirectory(tmp.resolve("target").toString());
        Properties properties = project.getProperties();
        properties.setProperty("fentatra.console", "http://localhost:" + console.getAddress().getPort());
        properties.setProperty("fentatra.user", "0123456789abcdef0123456789abcdef");
        properties.setProperty("fentatra.secret", secret);
        properties.setProperty("fentatra.basedir", tmp.resolve("fentatra").toString());
        mojo.mavenProject = project;
        mojo.mavenSettings = new Settings();
        // Maven's runtime information is replaced by a lambda that always reports the same Maven
        // version.
        mojo.runtimeInformation = () -> new DefaultArtifactVersion("3.8.7");
        File payload = tmp.resolve("hello-1.0.jar").toFile();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "demo.Hello");
        // Each configure call rewrites the same hello-1.0.jar. It is a jar with only a manifest
        // naming demo.Hello as main class, and no other entries.
        new JarOutputStream(new FileOutputStream(payload), manifest).close();
        mojo.payload = payload.getAbsolutePath();
        return mojo;
    }

    @Test
    void fuseThenRunPublishTheImageAndInstances() throws Exception {
        FuseMojo fuse = configure(new FuseMojo(), "A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1");
        fuse.execute();
        // The image is published as acme/hello:1.0; acme is the owner the stub hands out in every
        // session.
        assertEquals("acme/hello:1.0", fuse.mavenProject.getProperties().getProperty("fentatra.image"));

        RunMojo run = configure(new RunMojo(), "A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1");
        run.ports.put("http", "18480");
        run.portsmap.put("http", "18480");
        try {
            run.execute();
            Properties published = run.mavenProject.getProperties();
            assertTrue(published.getProperty("fentatra.image").startsWith("acme/hello:"));
            // With a single instance, the id list in fentatra.instances equals the first
            // instance's id.
            assertEquals(published.getProperty("fentatra.instances.0.id"), published.getProperty("fentatra.instances"));
            assertEquals("http://127.0.0.1:18480", published.getProperty("fentatra.instances.0.url"));
        } finally {
            // The kill runs even when an assertion fails. The stub lives for the whole class, so
            // without it the hello instances would stay running into later tests.
            KillMojo kill = configure(new KillMojo(), "A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1");
            kill.app = "hello";
            kill.execute();
        }
    }

    @Test
    void clientErrorsFailTheBuildWithTheirMessage() throws Exception {
        // The B2 secret is not the one the stub started with, so the session call fails. The mojo
        // must turn that failure into a MojoExecutionException whose message starts with "ERROR:
        // ".
        InventoryMojo inventory = configure(new InventoryMojo(), "B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2");
        MojoExecutionException e = assertThrows(MojoExecutionException.class, inventory::execute);
        assertTrue(e.getMessage().startsWith("ERROR: "), e.getMessage());
    }

    @Test
    void theConfigurationsUserAndSecretWinOverTheSettingsServerEntry() throws Exception {
        InventoryMojo inventory = configure(new InventoryMojo(), "A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1");
        inventory.mavenProject.getProperties().remove("fentatra.user");
        inventory.mavenProject.getProperties().remove("fentatra.secret");
        inventory.user = "0123456789abcdef0123456789abcdef";
        inventory.secret = "A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1";
        Server server = new Server();
        server.setId("fentatra");
        server.setUsername("fedcba9876543210fedcba9876543210");
        server.setPassword("B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2");
        // The server entry carries another user and the B2 secret, which the stub rejects, so
        // execute succeeds only if the user and secret fields win over it. The project properties
        // were removed above so they cannot supply the right pair instead.
        inventory.mavenSettings.addServer(server);
        inventory.execute();
    }

    @Test
    void aDashDConsoleWinsOverThePomProperty() throws Exception {
        InventoryMojo inventory = configure(new InventoryMojo(), "A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1");
        Properties properties = inventory.mavenProject.getProperties();
        // The JVM-wide property gets the working stub URL, so execute succeeds only if it wins
        // over the pom property, which is pointed at port 1 below.
        System.setProperty("fentatra.console", properties.getProperty("fentatra.console"));
        // Nothing listens there, and a new base directory holds no activation to go offline with
        properties.setProperty("fentatra.console", "http://localhost:1");
        properties.setProperty("fentatra.basedir", tmp.resolve("console").toString());
        try {
            inventory.execute();
        } finally {
            // Cleared so that the JVM-wide value does not leak into the other tests.
            System.clearProperty("fentatra.console");
        }
    }

    @Test
    void log4jEventsReachTheMavenLogAtTheirLevel() {
        final List<String> lines = new ArrayList<String>();
        // Only warn, error and debug are overridden to record into lines; anything logged at info
        // would still go to the standard streams and not into the list.
        MavenLogAppender.init(new SystemStreamLog() {
            @Override
            public void warn(CharSequence content) {
                lines.add("warn " + content);
            }

            @Override
            public void error(CharSequence content) {
                lines.add("error " + content);
            }

            @Override
            public void debug(CharSequence content) {
                lines.add("debug " + content);
            }
        });
        Logger logger = Logger.getLogger("org.apache.http.client");
        logger.debug("dropped below the root level");
        logger.warn("retrying");
        logger.error("failed");
        // Exactly two lines are expected: the debug event is dropped before it reaches the Maven
        // log, while warn and error arrive in order at the matching Maven level.
        assertEquals(2, lines.size(), lines.toString());
        assertEquals("warn retrying", lines.get(0));
        assertEquals("error failed", lines.get(1));
    }
}
