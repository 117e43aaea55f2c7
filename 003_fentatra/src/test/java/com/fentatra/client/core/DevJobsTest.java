/*
 * Runs the client's dev commands against one console fixture and one client created before all
 * tests and shared by them. Each test names its own app, and tests that start instances kill that
 * app in a finally block, so a failed assertion leaves nothing of theirs running. The helpers run,
 * kill and config turn a few key-value pairs into a command config through the shared client.
 * After all tests the dev agent found through the fixture's work directory is stopped, then the
 * fixture is closed.
 */
package com.fentatra.client.core;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.client.core.api.command.InstanceResult;
import com.fentatra.client.core.api.command.RunResult;
import com.fentatra.client.core.internal.dev.DevAgent;
import com.fentatra.generator.TestPayloads;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.config.InstanceId;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Desktop;
import java.io.IOException;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The dev jobs through Fentatra as the Maven plugin joins it, on the VirtualBox and dev agent
 * stand-ins. Each test uses its own app, so VMs of other runs don't get in the way.
 */
class DevJobsTest {

    private static ConsoleFixture console;
    private static Fentatra fentatra;
    private static String payload;

    @BeforeAll
    static void start() throws Exception {
        console = new ConsoleFixture();
        fentatra = console.client(console.config(), false);
        // One payload serves every app, since the app key in each config names the image, e.g.
        // devjobs-run yields acme/devjobs-run:1.0 as the run test asserts.
        payload = TestPayloads.jar(console.basedir, "devjobs-1.0.jar").getPath();
    }

    @AfterAll
    static void stop() throws Exception {
        // The agent is stopped here, and before close, because it is found through the fixture's
        // basedir.
        stopDevAgent(console.basedir);
        console.close();
    }

    @Test
    void runForwardsBothPortsAndReturnsTheInstanceAndItsUrl() throws Exception {
        try {
            // run passes ports.http 18080 and ports.admin 18090, which ls echoes below as
            // admin=18090, http=18080.
            RunResult result = run("devjobs-run");
            InstanceResult instance = result.getInstances().get(0);
            assertTrue(InstanceId.isValid(instance.getId()), instance.getId());
            // The instance is reached on the loopback address, and any port number matches, so
            // only the form of the URL is fixed.
            assertTrue(instance.getUrl().matches("http://127\\.0\\.0\\.1:\\d+"), instance.getUrl());
            // With a single instance the app URL is that instance's URL.
            assertEquals(instance.getUrl(), result.getApp().getUrl());
            // Coordinates are owner/app:version, with owner acme from the fixture's account.
            assertEquals("acme/devjobs-run:1.0", result.getImage().getCoordinates());
            // A 200 shows that the forwarded http port reaches the running payload.
            assertEquals(200, ((HttpURLConnection) new URL(instance.getUrl()).openConnection()).getResponseCode());
            assertTrue(fentatra.lsAsString(config("app", "devjobs-run")).contains("admin=18090, http=18080"));
        } finally {
            kill("devjobs-run");
        }
    }

    @Test
    void psListsTheRunningInstancesOfTheApp() {
        try {
            // Running the same app twice starts a second instance next to the first; ps must list
            // both ids and a total of 2.
            String first = run("devjobs-ps").getInstances().get(0).getId();
            String second = run("devjobs-ps").getInstances().get(0).getId();
            String ps = fentatra.psAsString(config("app", "devjobs-ps"));
            assertTrue(ps.contains(first) && ps.contains(second) && ps.endsWith("Total: 2\n"), ps);
        } finally {
            kill("devjobs-ps");
        }
    }

    @Test
    void logsShowsTheSerialLogOfTheAppsInstanceWhenThePluginAlsoPassesThePayload() {
        try {
            String id = run("devjobs-logs").getInstances().get(0).getId();
            // logs is given the payload as well, as the plugin passes it, and the serial log must
            // name the instance being powered on.
            String lines = ConsoleFixture.logs(fentatra, config("app", "devjobs-logs", "payload", payload));
            assertTrue(lines.contains("powering on " + id), lines);
        } finally {
            kill("devjobs-logs");
        }
    }

    @Test
    void killStopsOneInstanceThenAllOfTheApp() throws Exception {
        try {
            String first = run("devjobs-kill").getInstances().get(0).getId();
            InstanceResult second = run("devjobs-kill").getInstances().get(0);

            // Killing by instance id stops only that instance; the first one keeps running.
            fentatra.kill(config("instances", second.getId()));
            String ps = fentatra.psAsString(config("app", "devjobs-kill"));
            assertTrue(ps.contains(first) && !ps.contains(second.getId()) && ps.endsWith("Total: 1\n"), ps);
            // The stopped instance's URL no longer answers, so opening its stream throws.
            assertThrows(IOException.class, () -> new URL(second.getUrl()).openConnection().getInputStream());

            // Killing by app stops the rest; the finally block repeats it in case an assertion
            // failed before this point.
            kill("devjobs-kill");
            assertTrue(fentatra.psAsString(config("app", "devjobs-kill")).endsWith("Total: 0\n"));
        } finally {
            kill("devjobs-kill");
        }
    }

    @Test
    void killOfAnUnknownInstanceIdFails() {
        // An id that no dev instance has is rejected with the exact message below.
        FentatraException e = assertThrows(FentatraException.class, () -> fentatra.kill(config("instances", "vb-00000000")));
        assertEquals("No Instance with id 'vb-00000000' found in the dev environment => ensure the instance id and the environment are correct", e.getMessage());
    }

    @Test
    void lsListsTheLocalImagesOfTheApp() {
        // fuse only builds the image, so nothing runs and no kill is needed; the image stays in
        // the shared work directory.
        fentatra.fuse(config("app", "devjobs-ls", "payload", payload, "ports.http", "18080"));
        String ls = fentatra.lsAsString(config("app", "devjobs-ls"));
        // Each ls line pairs the image's coordinates with the payload's file name.
        assertTrue(ls.contains("acme/devjobs-ls:1.0 | devjobs-1.0.jar") && ls.contains("Total: 1"), ls);
    }

    @Test
    void rmRemovesALocalImage() {
        fentatra.fuse(config("app", "devjobs-rm", "payload", payload));
        // Counting the entries of work/Images before and after shows that rm deleted exactly one,
        // whatever images other tests left there.
        File images = new File(console.basedir, "work/Images");
        int count = images.list().length;
        // The image is named here without its owner prefix.
        fentatra.rm(config("image", "devjobs-rm:1.0"));
        assertTrue(fentatra.lsAsString(config("app", "devjobs-rm")).contains("No Images found"));
        assertEquals(count - 1, images.list().length);
    }

    @Test
    void infoInDevShowsTheUrlOfTheRunningImage() {
        try {
            RunResult result = run("devjobs-info");
            String info = fentatra.infoAsString(config("image", result.getImage().getCoordinates()));
            // run passes no db.type, so info reports None for the database.
            assertTrue(info.contains("App URL     : " + result.getApp().getUrl()) && info.contains("DB Type     : None"), info);
        } finally {
            kill("devjobs-info");
        }
    }

    @Test
    void openWithoutADesktopFailsWithTheCodesMessage() {
        // Skipped wherever a desktop is available, since open would then try to launch a browser.
        assumeFalse(Desktop.isDesktopSupported());
        FentatraException e = assertThrows(FentatraException.class, () -> fentatra.open(config("app", "devjobs-open")));
        assertEquals("open is not supported on your system as you do not have a desktop => use open from a system where a default browser can be launched", e.getMessage());
    }

    private static RunResult run(String app) {
        // The same host ports go to every app, yet several instances of one app still run
        // together, as the ps test shows.
        return fentatra.run(config("app", app, "payload", payload, "ports.http", "18080", "ports.admin", "18090", "healthcheck.timeout", "30"));
    }

    private static void kill(String app) {
        fentatra.kill(config("app", app));
    }

    private static FentatraConfig config(String... keyValues) {
        // Builds the command config through the shared client from console.config's alternating
        // keys and values.
        return ConsoleFixture.commandConfig(fentatra, console.config(keyValues));
    }

    /**
     * The client stops the dev agent only when no instance at all runs; VMs of other runs may.
     */
    static void stopDevAgent(File basedir) {
        // The agent is addressed through the fixture's work directory, the same one whose Images
        // folder the rm test counts.
        new DevAgent(new File(basedir, "work")).stop();
    }
}
