/*
 * Checks that Inventory downloads a component only when its bytes are read, and serves repeated
 * reads from the components folder. It also checks that a later offline Inventory over the same
 * folder lists and returns what was cached. The FileServer counts GET requests in gets, and the
 * assertions use that count to tell downloads from cache hits.
 */
package com.fentatra.generator.inventory;

import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Version;
import com.fentatra.generator.FileServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class InventoryTest {

    @TempDir
    File componentsDir;

    private FileServer server;

    @BeforeEach
    void start() throws IOException {
        server = new FileServer();
        // The two busybox versions have different contents, so the returned bytes show which one
        // was fetched.
        server.files.put("/busybox-1.0", "busybox 1.0".getBytes(StandardCharsets.UTF_8));
        server.files.put("/busybox-1.10", "busybox 1.10".getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void downloadsTheDefaultVersionOnceWhenReadAndAnswersFromTheCacheOffline() throws IOException {
        Inventory online = new Inventory(server.inventory(true, ComponentId.BUSYBOX, "1.0", "1.10"), null, false, componentsDir);

        // A null version asks for the default, which here is 1.10.
        Component component = online.get(ComponentId.BUSYBOX, null);
        assertEquals(new Version("1.10"), component.getVersion());
        // Getting the component only resolves it; no download happens before getBytes.
        assertEquals(0, server.gets.get());
        assertArrayEquals(server.files.get("/busybox-1.10"), component.getBytes());
        assertArrayEquals(server.files.get("/busybox-1.10"), online.get(ComponentId.BUSYBOX, new Version("1.10")).getBytes());
        // The second read of 1.10 came from the folder, so the count stays at one.
        assertEquals(1, server.gets.get());

        // The ActivationCache keeps its file in the same folder.
        Files.write(new File(componentsDir, "activation").toPath(), new byte[]{1, 2, 3});
        // Built with false, as offline, and offering busybox without versions, this inventory must
        // answer from the folder alone, and the activation file must not count as a component.
        Inventory offline = new Inventory(server.inventory(false, ComponentId.BUSYBOX), null, false, componentsDir);
        // Only 1.10 is listed, because 1.0 was never downloaded.
        assertEquals(Collections.singletonMap(ComponentId.BUSYBOX, new TreeSet<>(Collections.singleton(new Version("1.10")))), offline.versions(null));
        assertArrayEquals(server.files.get("/busybox-1.10"), offline.get(ComponentId.BUSYBOX, null).getBytes());
        assertEquals(1, server.gets.get());
        // The uncached version is absent locally and yields null instead of a download.
        assertNull(offline.retrieveFromLocalInventory(ComponentId.BUSYBOX, new Version("1.0")));
    }
}
