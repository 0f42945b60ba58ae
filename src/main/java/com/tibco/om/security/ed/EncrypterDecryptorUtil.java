/*
 * Encrypts and decrypts text with AES-GCM. getCipher reads the secret and builds an instance whose
 * AES key is the SHA-256 hash of that secret. encrypt draws a fresh random IV on every call, so
 * the same plain text gives a different result each time. It emits "ENC" plus base64 of the IV
 * followed by the cipher text and tag. decrypt strips the prefix, takes the IV from the first 12
 * bytes and checks the tag while decrypting.
 */
package com.tibco.om.security.ed;

import com.tibco.fom.bootstrap.FOSConfiguratorProperty;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts configuration values with AES-GCM. Encrypted text is "ENC" followed by the base64 of the
 * random IV and the cipher text. The key is the setting "cipherKey" of $TIBCO_OM_HOME/config/configDBrepo.properties.
 */
public final class EncrypterDecryptorUtil {

    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final String PREFIX = "ENC";
    private static final int IV_LENGTH = 12;
    /**
     * GCM appends a 128-bit (16-byte) tag, so the cipher text is 16 bytes longer than the plain
     * text bytes.
     */
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    /**
     * One SecureRandom per instance, used for every IV it generates.
     */
    private final SecureRandom random = new SecureRandom();

    private EncrypterDecryptorUtil(final String secret) throws Exception {
        // SHA-256 yields 32 bytes whatever the secret's length, which makes this an AES-256 key.
        key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)),
                "AES");
    }

    public static EncrypterDecryptorUtil getCipher() throws Exception {
        final String secret = FOSConfiguratorProperty.getConfigDbProperties().getProperty("cipherKey");
        // A null or empty secret is rejected before any key is built.
        if (secret == null || secret.isEmpty()) {
            throw new IllegalStateException("No cipher key: set cipherKey in configDBrepo.properties");
        }
        return new EncrypterDecryptorUtil(secret);
    }

    public String getAlgorithm() {
        return ALGORITHM;
    }

    public String encrypt(final String plainText) throws Exception {
        final byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        final Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        final byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // Example: 5 plain bytes give 21 cipher bytes. Adding the 12-byte IV makes 33 bytes, which
        // is 44 base64 characters, or 47 with the prefix.
        return PREFIX + Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    public String decrypt(final String encryptedText) throws Exception {
        // Only the prefix is checked here; the rest must be valid base64 or decode throws.
        if (!encryptedText.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not an encrypted value");
        }
        final byte[] data = Base64.getDecoder().decode(encryptedText.substring(PREFIX.length()));
        final Cipher cipher = Cipher.getInstance(ALGORITHM);
        // The IV is read in place from the first 12 bytes of the decoded data.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        // doFinal verifies the tag, so a wrong key or altered text throws AEADBadTagException
        // instead of returning garbage.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
