/*
 * Turns stored column values back into text. A single key is built from the configured secret on
 * the first getInstance call, and decrypt then uses it for every value.
 */
package com.g1.cdq.util.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts stored column values (such as passwords) with AES-GCM. The key is made
 * from the secret in the system property spectrum.column.secret; there is no built-in secret.
 * An encrypted value is Base64 of the 12-byte nonce followed by the cipher text.
 */
public final class ColumnEncryptor {

    public static final String SECRET_PROPERTY = "spectrum.column.secret";

    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static volatile ColumnEncryptor instance;

    private final SecretKeySpec key;

    private ColumnEncryptor(String secret) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so any secret length gives an AES-256 key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        this.key = new SecretKeySpec(digest, "AES");
    }

    /**
     * Double-checked locking on a volatile field builds the instance only once. The secret is read
     * only at that point, so a later change to the property has no effect.
     */
    public static ColumnEncryptor getInstance() {
        if (instance == null) {
            synchronized (ColumnEncryptor.class) {
                if (instance == null) {
                    String secret = System.getProperty(SECRET_PROPERTY);
                    if (secret == null || secret.isEmpty()) {
                        // Nothing is cached when this is thrown, so a later call tries again once
                        // the property is set.
                        throw new IllegalStateException("No column encryption secret: set " + SECRET_PROPERTY);
                    }
                    try {
                        instance = new ColumnEncryptor(secret);
                    } catch (GeneralSecurityException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return instance;
    }

    public String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(value);
            // A new Cipher on each call, because Cipher objects hold state and this shared
            // instance may be used from several threads.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
            // The last 16 bytes are the GCM tag, which doFinal checks. A 40-byte decoded value
            // gives a 12-byte nonce and 28 bytes of cipher text, which yield 12 plain bytes.
            byte[] plain = cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Cannot decrypt value", e);
        }
    }
}
