/*
 * Checks the crypto helpers: AES round trips and refuses a different key, a hex-encoded PKCS#8 RSA
 * private key can sign, and SHA-256 yields the expected digest.
 */
package com.fentatra.base.crypto;

import com.fentatra.base.util.ByteArrayUtils;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CryptoUtilsTest {
    @Test
    void aesRoundTripsWithItsKeyOnly() {
        // A 16-byte ASCII key, the size AES-128 takes.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] activation = "{\"owner\":\"acme\"}".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = CryptoUtils.aesEncrypt(activation, key);
        assertArrayEquals(activation, CryptoUtils.aesDecrypt(encrypted, key));
        // Decrypting with a different 16-byte key must throw rather than return garbage.
        assertThrows(RuntimeException.class, () -> CryptoUtils.aesDecrypt(encrypted, "fedcba9876543210".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void hexEncodedPkcs8KeySignsImages() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // getEncoded() on a generated RSA private key gives its PKCS#8 encoding, turned to hex to
        // go back through fromHex.
        String hex = ByteArrayUtils.toHex(pair.getPrivate().getEncoded());

        Signature signer = Signature.getInstance("SHA512withRSA");
        signer.initSign(CryptoUtils.rsaPrivateKey(ByteArrayUtils.fromHex(hex)));
        signer.update(new byte[]{1, 2, 3});
        Signature verifier = Signature.getInstance("SHA512withRSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(new byte[]{1, 2, 3});
        // Verifying with the original public key proves the rebuilt private key is the same key.
        assertTrue(verifier.verify(signer.sign()));
    }

    @Test
    void macHashIs64HexChars() {
        // A SHA-256 digest is 32 bytes, so 64 hex digits; this is the standard digest of "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                ByteArrayUtils.toHex(CryptoUtils.sha256Digest("abc".getBytes(StandardCharsets.US_ASCII))));
    }
}
