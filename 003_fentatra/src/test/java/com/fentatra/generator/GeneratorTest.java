package com.fentatra.generator;

import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.crypto.CryptoUtils;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.ByteArrayUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.client.core.Fentatra;
import com.fentatra.client.core.FentatraConnectConfig;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.image.LocalImage;
import com.fentatra.stubs.console.ConsoleStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Fuses through Fentatra.fuse, as the Maven plugin joins it, against the Console stand-in.
 */
class GeneratorTest {

    private static final String USER = "0123456789abcdef0123456789abcdef";
    private static final String SECRET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01";

    @TempDir
    File tmp;

    private HttpServer console;

    @BeforeEach
    void startConsole() throws Exception {
        console = ConsoleStub.start(0, USER, SECRET, null);
    }

    @AfterEach
    void stopConsole() {
        console.stop(0);
    }

    @Test
    void fusesASignedImageThatLsListsAndReusesItByFingerprint() throws Exception {
        Fentatra fentatra = fentatra(false);
        String jar = jar("shop-1.0.jar").getPath();

        assertEquals("acme/shop:1.0", fentatra.fuse(config(fentatra, "payload", jar)).getImage().getCoordinates());

        File[] images = new File(tmp, "work/Images").listFiles();
        assertEquals(1, images.length);
        LocalImage image = new LocalImage(images[0]);
        assertEquals(new ImageCoordinates("acme/shop:1.0"), image.getCoordinates());
        byte[] disk = IOUtils.copyToByteArray(image.getDiskImage());
        assertEquals(image.getMetadata().size, disk.length);
        assertEquals(0, disk.length % 512);
        Signature signature = Signature.getInstance("SHA512withRSA");
        signature.initVerify(accountPublicKey());
        signature.update(ZipUtils.unzipSingleEntryToByteArray(images[0], image.getId() + ".manifest"));
        signature.update(disk);
        assertTrue(signature.verify(image.getSignature()));
        assertTrue(fentatra.lsAsString(config(fentatra)).contains("acme/shop:1.0"));

        Fentatra again = fentatra(false);
        assertEquals("acme/shop:1.0", again.fuse(config(again, "payload", jar)).getImage().getCoordinates());
        assertEquals(1, new File(tmp, "work/Images").listFiles().length);
    }

    @Test
    void unknownComponentVersionFailsWithTheVersionsOnOffer() throws IOException {
        Fentatra fentatra = fentatra(false);
        FentatraConfig config = config(fentatra, "payload", jar("shop-1.0.jar").getPath(), "components.linux", "9.9");

        FentatraException e = assertThrows(FentatraException.class, () -> fentatra.fuse(config));
        assertTrue(e.getMessage().endsWith("available versions: 3.16.0, 4.9.0"), e.getMessage());
    }

    @Test
    void offlineFuseNeedsTheAccountAndTheComponentsCached() throws IOException {
        FentatraException e = assertThrows(FentatraException.class, () -> fentatra(true));
        assertEquals("You must be online once before you can use Fentatra offline. Go online and try again", e.getMessage());

        fentatra(false);
        Fentatra offline = fentatra(true);
        FentatraConfig config = config(offline, "payload", jar("shop-1.0.jar").getPath());
        e = assertThrows(FentatraException.class, () -> offline.fuse(config));
        assertTrue(e.getMessage().contains("available locally => go online"), e.getMessage());
    }

    private Fentatra fentatra(boolean offline) {
        FentatraConnectConfig connectConfig = new FentatraConnectConfig();
        connectConfig.configure(map("user", USER, "secret", SECRET, "console", consoleUrl(), "basedir", tmp.getPath()));
        return new Fentatra(connectConfig, "Maven/3.8.7", true, offline);
    }

    private static FentatraConfig config(Fentatra fentatra, String... keysAndValues) {
        FentatraConfig config = fentatra.createConfig();
        config.configure(map(keysAndValues));
        return config;
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private String consoleUrl() {
        return "http://127.0.0.1:" + console.getAddress().getPort();
    }

    private File jar(String name) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.example.Shop");
        File jar = new File(tmp, name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.closeEntry();
        }
        return jar;
    }

    /**
     * The public half of the key the account signs its Images with.
     */
    private PublicKey accountPublicKey() throws Exception {
        HttpURLConnection session = (HttpURLConnection) new URL(consoleUrl() + "/client/v1/session").openConnection();
        session.setDoOutput(true);
        try (OutputStream out = session.getOutputStream()) {
            out.write(("{\"user\":\"" + USER + "\",\"secret\":\"" + SECRET + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        String privateKey = (String) JsonUtils.jsonToMap(new String(IOUtils.copyToByteArray(session.getInputStream()), StandardCharsets.UTF_8)).get("privateKey");
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) CryptoUtils.rsaPrivateKey(ByteArrayUtils.fromHex(privateKey));
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }
}
