/*
 * Runs Fentatra.fuse end to end against a ConsoleFixture that is started before and closed after
 * each test, so no test sees another's console state. The first test fuses a jar and opens the
 * single Image file written under the console's work/Images folder. It checks the disk size and
 * sector alignment, then verifies the account's RSA signature over the Image's manifest followed
 * by its disk. Fusing the same jar again through a fresh client must leave that folder at one
 * file. The other two tests check the errors for an unknown component version and for an offline
 * client.
 */
package com.fentatra.generator;

import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.crypto.CryptoUtils;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.ByteArrayUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.client.core.ConsoleFixture;
import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.image.LocalImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Fuses through Fentatra.fuse, as the Maven plugin joins it, against the Console stand-in.
 */
class GeneratorTest {

    @TempDir
    File tmp;

    private ConsoleFixture console;

    @BeforeEach
    void startConsole() throws Exception {
        console = new ConsoleFixture();
    }

    @AfterEach
    void stopConsole() {
        console.close();
    }

    @Test
    void fusesASignedImageAndReusesItByFingerprint() throws Exception {
        // The false argument is the one the offline test passes as true, so this client works
        // online.
        Fentatra fentatra = console.client(console.config(), false);
        String jar = TestPayloads.jar(tmp, "shop-1.0.jar").getPath();

        // The coordinates come from the payload's file name shop-1.0.jar under the owner acme.
        assertEquals("acme/shop:1.0", fentatra.fuse(config(fentatra, "payload", jar)).getImage().getCoordinates());

        File[] images = new File(console.basedir, "work/Images").listFiles();
        // Exactly one Image file must exist after the first fuse; the reuse check at the end
        // relies on this count.
        assertEquals(1, images.length);
        LocalImage image = new LocalImage(images[0]);
        assertEquals(new ImageCoordinates("acme/shop:1.0"), image.getCoordinates());
        byte[] disk = IOUtils.copyToByteArray(image.getDiskImage());
        // The metadata size must equal the disk bytes actually stored, and the disk must consist
        // of whole 512-byte sectors.
        assertEquals(image.getMetadata().size, disk.length);
        assertEquals(0, disk.length % 512);
        Signature signature = Signature.getInstance("SHA512withRSA");
        signature.initVerify(accountPublicKey());
        // The signature covers the manifest entry first and then the disk; that entry is named by
        // the Image id plus ".manifest" inside the Image file. Signature.update concatenates its
        // input, so verifying in the other order would fail.
        signature.update(ZipUtils.unzipSingleEntryToByteArray(images[0], image.getId() + ".manifest"));
        signature.update(disk);
        assertTrue(signature.verify(image.getSignature()));

        // A new client with the same config fuses again; the count staying at one shows the stored
        // Image is reused and no second file is written.
        Fentatra again = console.client(console.config(), false);
        assertEquals("acme/shop:1.0", again.fuse(config(again, "payload", jar)).getImage().getCoordinates());
        assertEquals(1, new File(console.basedir, "work/Images").listFiles().length);
    }

    @Test
    void unknownComponentVersionFailsWithTheVersionsOnOffer() throws IOException {
        Fentatra fentatra = console.client(console.config(), false);
        FentatraConfig config = config(fentatra, "payload", TestPayloads.jar(tmp, "shop-1.0.jar").getPath(), "components.linux", "9.9");

        FentatraException e = assertThrows(FentatraException.class, () -> fentatra.fuse(config));
        // The message must list the versions the console offers for the linux component, in
        // ascending order.
        assertTrue(e.getMessage().endsWith("available versions: 3.16.0, 4.9.0"), e.getMessage());
    }

    @Test
    void offlineFuseNeedsTheComponentsCached() throws IOException {
        // This online client is created but never fuses, so the offline fuse below has to fail on
        // components that are not available locally.
        console.client(console.config(), false);
        Fentatra offline = console.client(console.config(), true);
        FentatraConfig config = config(offline, "payload", TestPayloads.jar(tmp, "shop-1.0.jar").getPath());
        FentatraException e = assertThrows(FentatraException.class, () -> offline.fuse(config));
        assertTrue(e.getMessage().contains("available locally => go online"), e.getMessage());
    }

    /**
     * Turns alternating key/value strings into the console's config, then into the FentatraConfig
     * that a command would pass to fuse.
     */
    private FentatraConfig config(Fentatra fentatra, String... keysAndValues) {
        return ConsoleFixture.commandConfig(fentatra, console.config(keysAndValues));
    }

    /**
     * The public half of the key the account signs its Images with.
     */
    private PublicKey accountPublicKey() throws Exception {
        // setDoOutput(true) makes HttpURLConnection send a POST, whose JSON body carries the
        // fixture's user and secret.
        HttpURLConnection session = (HttpURLConnection) new URL(console.config().get("console") + "/client/v1/session").openConnection();
        session.setDoOutput(true);
        try (OutputStream out = session.getOutputStream()) {
            out.write(("{\"user\":\"" + ConsoleFixture.USER + "\",\"secret\":\"" + ConsoleFixture.SECRET + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // The session answer is JSON whose privateKey field holds the account's private key as
        // hex.
        String privateKey = (String) JsonUtils.jsonToMap(new String(IOUtils.copyToByteArray(session.getInputStream()), StandardCharsets.UTF_8)).get("privateKey");
        // The decoded bytes parse to an RSA CRT private key, which also carries the public
        // exponent.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) CryptoUtils.rsaPrivateKey(ByteArrayUtils.fromHex(privateKey));
        // The modulus and the public exponent rebuild the matching public key used to verify Image
        // signatures.
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }
}
