/*
 * Static helpers for AES encryption with a random IV on each call, for loading RSA private keys
 * and for SHA-256 hashing. Each method rethrows GeneralSecurityException as FentatraBugException,
 * so callers face no checked exceptions, and a bad key or bad data surfaces as that unchecked
 * exception. aesEncrypt and aesDecrypt share one layout, the IV followed by the cipher text, so
 * aesDecrypt only fits output that aesEncrypt produced.
 */
package com.fentatra.base.crypto;

import com.fentatra.base.exception.FentatraBugException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptographic helpers on the JDK's own providers.
 */
public class CryptoUtils {
    private static final String AES = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /**
     * Shared by every encryption to draw IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtils() {
    }

    /**
     * Encrypts with AES-CBC under a 16-byte key. The result is a random IV followed by the cipher text.
     */
    public static byte[] aesEncrypt(byte[] data, byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Because each call draws a fresh IV, encrypting the same data twice gives different
            // outputs.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            // copyOf extends the 16 IV bytes with zeros to the full length, and the cipher text
            // then fills from offset 16. For example, 20 bytes of data pad to 32 cipher bytes,
            // giving 48 bytes in all.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new FentatraBugException("Unable to encrypt data", e);
        }
    }

    /**
     * Decrypts what aesEncrypt produced with the same key.
     */
    public static byte[] aesDecrypt(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(AES);
            // The first 16 bytes are read back as the IV and only the rest is decrypted. A
            // different key or altered bytes can fail the padding check, which arrives as
            // FentatraBugException.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new FentatraBugException("Unable to decrypt data", e);
        }
    }

    /**
     * @param encoded An RSA private key in PKCS#8 DER form.
     */
    public static PrivateKey rsaPrivateKey(byte[] encoded) {
        try {
            // Each call gets a new KeyFactory. Bytes that are not a PKCS#8 encoding fail with
            // InvalidKeySpecException, which is rethrown as FentatraBugException.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new FentatraBugException("Invalid RSA private key", e);
        }
    }

    public static byte[] sha256Digest(byte[] data) {
        try {
            // A new MessageDigest on each call, so calls share no state; the result is always 32
            // bytes.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new FentatraBugException("SHA-256 is not available", e);
        }
    }
}
