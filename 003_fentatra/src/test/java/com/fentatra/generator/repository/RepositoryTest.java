package com.fentatra.generator.repository;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.client.core.Fentatra;
import com.fentatra.client.core.FentatraConnectConfig;
import com.fentatra.client.core.internal.cache.ActivationCache;
import com.fentatra.client.core.internal.console.Console;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.image.Image;
import com.fentatra.stubs.console.ConsoleStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The Repository on the Console (as Vault) of the Console stand-in, with Images fused by Fentatra.
 */
class RepositoryTest {

    private static final String USER = "0123456789abcdef0123456789abcdef";
    private static final String SECRET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01";

    @TempDir
    File tmp;

    private HttpServer consoleStub;
    private Fentatra fentatra;

    @BeforeEach
    void start() throws Exception {
        consoleStub = ConsoleStub.start(0, USER, SECRET, null);
        FentatraConnectConfig connectConfig = new FentatraConnectConfig();
        connectConfig.configure(map("user", USER, "secret", SECRET, "console", "http://127.0.0.1:" + consoleStub.getAddress().getPort(), "basedir", tmp.getPath()));
        fentatra = new Fentatra(connectConfig, "Maven/3.8.7", false, false);
    }

    @AfterEach
    void stop() {
        consoleStub.stop(0);
    }

    @Test
    void pushedImageIsFoundInTheVaultByFingerprintAndPulledBack() throws IOException {
        fuse("shop-1.0.jar");
        Repository repository = repository();
        Image image = repository.findAllLocally().first();
        int fingerprint = image.getMetadata().fingerprint();
        File file = image.getFile();
        byte[] signature = image.getSignature();
        assertNull(repository.findInVault(fingerprint));

        repository.push(image);
        assertEquals(image.getCoordinates(), repository.findInVault(fingerprint));

        repository.rm(image.getCoordinates());
        assertNull(repository.findLocally(fingerprint));
        assertFalse(file.exists());

        Image pulled = repository.pull(image.getCoordinates());
        assertEquals(image.getId(), pulled.getId());
        assertArrayEquals(signature, pulled.getSignature());
        assertEquals(pulled, repository().findLocally(fingerprint));

        assertNotNull(repository.rmFromVault(image.getCoordinates()).get("task-id"));
        assertNull(repository.rmFromVault(new AppCoordinates("other", image.getCoordinates().getOwner())));
    }

    @Test
    void completesCoordinatesWithTheLatestVersionAllowed() throws IOException {
        fuse("shop-1.0.jar");
        Repository repository = repository();
        ImageCoordinates shop1 = new ImageCoordinates("acme/shop:1.0");
        repository.push(shop1);
        repository.rm(shop1);
        fuse("shop-2.0.jar");
        repository.refresh();

        assertEquals(new ImageCoordinates("acme/shop:2.0"), repository.completeImageCoordinates("shop", false, false, true, true));
        assertEquals(new ImageCoordinates("acme/shop:2.0"), repository.completeImageCoordinates("acme/shop", true, false, true, true));
        assertEquals(shop1, repository.completeImageCoordinates("shop", false, true, true, true));
        assertEquals(new ImageCoordinates("acme/shop:1.5"), repository.completeImageCoordinates("shop:1.5", false, false, true, true));
        assertNull(repository.completeImageCoordinates("shop", false, false, true, false).getVersion());
        assertNull(repository.completeImageCoordinates("other", false, false, false, true));
        assertThrows(FentatraException.class, () -> repository.completeImageCoordinates("other", false, false, true, true));
    }

    private Repository repository() {
        Console console = new Console(new ActivationCache(new File(tmp, "cache/Components")), USER, SECRET, "test", false, null, false);
        return new Repository(console, console.getOwner(), null, false, new File(tmp, "work/Images"));
    }

    private void fuse(String jarName) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.example.Shop");
        File jar = new File(tmp, jarName);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.closeEntry();
        }
        FentatraConfig config = fentatra.createConfig();
        config.configure(map("payload", jar.getPath()));
        fentatra.fuse(config);
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
