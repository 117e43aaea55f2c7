/*
 * Stores an activation map in a file named "activation" inside a given directory, written as
 * AES-encrypted JSON and read back by the reverse steps. The constructor creates the directory
 * first. saveActivation() and loadActivation() take their key from getMessage(), so a saved file
 * can be loaded again.
 */
package com.fentatra.client.core.internal.cache;

import com.fentatra.base.crypto.CryptoUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ShellUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ActivationCache {
    // Masked AES key, unmasked by getMessage()
    private static final byte[] MESSAGE = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Builds a new array on each call, so MESSAGE itself is never modified.
     */
    private byte[] getMessage() {
        byte[] result = new byte[MESSAGE.length];
        for (int i = 0; i < MESSAGE.length; i++) {
            result[i] = (byte) (MESSAGE[i] ^ ((i + 1) * 11));
        }
        return result;
    }

    private final File activationCache;

    public ActivationCache(File dir) {
        ShellUtils.mkdir(dir);
        this.activationCache = new File(dir, "activation");
    }

    public boolean hasActivation() {
        return activationCache.canRead();
    }

    public Map<String, Object> loadActivation() {
        return JsonUtils.jsonToMap(new String(CryptoUtils.aesDecrypt(IOUtils.copyToByteArray(activationCache), getMessage()), StandardCharsets.UTF_8));
    }

    public void saveActivation(Map<String, Object> activation) {
        // A readable existing file is deleted before the new encrypted bytes are written.
        if (activationCache.canRead()) {
            ShellUtils.deleteFile(activationCache);
        }

        IOUtils.copy(CryptoUtils.aesEncrypt(JsonUtils.mapToJson(activation).getBytes(StandardCharsets.UTF_8), getMessage()), activationCache);
    }
}
