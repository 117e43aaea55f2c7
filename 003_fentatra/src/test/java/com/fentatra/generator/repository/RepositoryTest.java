/*
 * Drives Repository against the console fixture. start() builds a fixture and a Fentatra client on
 * its config, and each test fuses payload jars through that client. repository() then builds a
 * Console with the fixture's user and secret, plus a Repository over the fixture's work/Images
 * folder. Images fused before repository() is called are found at once, while images fused after
 * it need refresh(). stop() closes the fixture after every test.
 */
package com.fentatra.generator.repository;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.client.core.ConsoleFixture;
import com.fentatra.client.core.Fentatra;
import com.fentatra.client.core.internal.cache.ActivationCache;
import com.fentatra.client.core.internal.console.Console;
import com.fentatra.generator.TestPayloads;
import com.fentatra.generator.image.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;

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

    @TempDir
    File tmp;

    private ConsoleFixture console;
    private Fentatra fentatra;

    @BeforeEach
    void start() throws Exception {
        console = new ConsoleFixture();
        fentatra = console.client(console.config(), false);
    }

    @AfterEach
    void stop() {
        console.close();
    }

    @Test
    void pushedImageIsFoundInTheVaultByFingerprintAndPulledBack() throws IOException {
        fuse("shop-1.0.jar");
        Repository repository = repository();
        Image image = repository.findAllLocally().first();
        int fingerprint = image.getMetadata().fingerprint();
        File file = image.getFile();
        byte[] signature = image.getSignature();
        // Fusing stores the image only locally, so before the push no vault entry has this
        // fingerprint.
        assertNull(repository.findInVault(fingerprint));

        repository.push(image);
        assertEquals(image.getCoordinates(), repository.findInVault(fingerprint));

        // rm deletes only the local copy: the image file goes but the vault entry stays, which is
        // what lets pull bring it back below.
        repository.rm(image.getCoordinates());
        assertNull(repository.findLocally(fingerprint));
        assertFalse(file.exists());

        Image pulled = repository.pull(image.getCoordinates());
        assertEquals(image.getId(), pulled.getId());
        assertArrayEquals(signature, pulled.getSignature());
        // A freshly built Repository rescans the disk, so finding the pulled image there shows
        // that pull wrote it to the local folder and did not just return it.
        assertEquals(pulled, repository().findLocally(fingerprint));

        // rmFromVault answers with a map holding a task id when the coordinates are in the vault.
        // It answers null for an app name of the same owner that has no image there.
        assertNotNull(repository.rmFromVault(image.getCoordinates()).get("task-id"));
        assertNull(repository.rmFromVault(new AppCoordinates("other", image.getCoordinates().getOwner())));
    }

    @Test
    void completesCoordinatesWithTheLatestVersionAllowed() throws IOException {
        fuse("shop-1.0.jar");
        Repository repository = repository();
        ImageCoordinates shop1 = new ImageCoordinates("acme/shop:1.0");
        repository.push(shop1);
        // After push and rm, shop 1.0 lives only in the vault, and shop 2.0, fused next, lives
        // only locally. refresh is needed because this repository was built before 2.0 was fused.
        repository.rm(shop1);
        fuse("shop-2.0.jar");
        repository.refresh();

        // A bare name gets owner acme and the newest local version, 2.0. With the third flag set,
        // the vault's 1.0 is chosen instead. A given version such as 1.5 is kept even though no
        // such image exists. With the last flag off, no version is filled in. An unknown name
        // gives null with the fourth flag off and a FentatraException with it on.
        assertEquals(new ImageCoordinates("acme/shop:2.0"), repository.completeImageCoordinates("shop", false, false, true, true));
        assertEquals(new ImageCoordinates("acme/shop:2.0"), repository.completeImageCoordinates("acme/shop", true, false, true, true));
        assertEquals(shop1, repository.completeImageCoordinates("shop", false, true, true, true));
        assertEquals(new ImageCoordinates("acme/shop:1.5"), repository.completeImageCoordinates("shop:1.5", false, false, true, true));
        assertNull(repository.completeImageCoordinates("shop", false, false, true, false).getVersion());
        assertNull(repository.completeImageCoordinates("other", false, false, false, true));
        assertThrows(FentatraException.class, () -> repository.completeImageCoordinates("other", false, false, true, true));
    }

    private Repository repository() {
        Console remote = new Console(new ActivationCache(new File(console.basedir, "cache/Components")), ConsoleFixture.USER, ConsoleFixture.SECRET, "test", false, null, false);
        return new Repository(remote, remote.getOwner(), null, false, new File(console.basedir, "work/Images"));
    }

    private void fuse(String jarName) throws IOException {
        // The payload jar is written into the test's temp folder, and its path is handed to fuse
        // as the payload entry of the fixture's config.
        String jar = TestPayloads.jar(tmp, jarName).getPath();
        fentatra.fuse(ConsoleFixture.commandConfig(fentatra, console.config("payload", jar)));
    }
}
