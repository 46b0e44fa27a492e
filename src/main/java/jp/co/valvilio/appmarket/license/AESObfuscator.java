/*
 * Encrypts and decrypts stored strings with AES-GCM under one key, derived at construction by
 * PBKDF2 from the application id and the device id joined together, plus the salt. Each value is
 * bound to its storage key through GCM's additional authenticated data. Decrypting with another
 * storage key, under a key derived from other ids or salt, or from altered text therefore fails
 * the tag check.
 */
package jp.co.valvilio.appmarket.license;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscates stored values with AES-GCM under a key derived from the salt and the ids, so that
 * a value tampered with, or stored under another key or on another device, fails.
 */
public class AESObfuscator {

    private static final String CIPHER = "AES/GCM/NoPadding";

    private final SecretKeySpec mKey;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            // The spec asks for 1024 iterations and a key length of 256 bits, which gives a
            // 32-byte AES key.
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            mKey = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the base64 random IV and encrypted value, joined by ':'.
     */
    public String obfuscate(String original, String key) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // No IV is passed, so the cipher makes a fresh one on each call; getIV reads it back
            // so it can be stored beside the sealed text.
            cipher.init(Cipher.ENCRYPT_MODE, mKey);
            // The storage key is added as authenticated data: it is not stored in the output, but
            // decryption must supply the same one.
            cipher.updateAAD(key.getBytes(UTF_8));
            byte[] sealed = cipher.doFinal(original.getBytes(UTF_8));
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @throws Exception when the value was tampered with, is foreign or was not obfuscated.
     */
    public String unobfuscate(String obfuscated, String key) throws Exception {
        // Expects the IV and the sealed text as two base64 parts split at ':'; the check uses a
        // 128-bit tag, and doFinal throws when the tag does not match.
        String[] parts = obfuscated.split(":");
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        cipher.updateAAD(key.getBytes(UTF_8));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), UTF_8);
    }
}
