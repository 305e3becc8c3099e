/*
 * encode and decode are inverses only under the same key string. Each call derives the AES key
 * afresh through secretKey. encode writes a fresh random IV ahead of the cipher text, and decode
 * reads those first 12 bytes back as the IV. Instances hold no state.
 */
package com.tortavan.gateway.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes a password with the cloud's hourly key (HourPwd): AES-GCM keyed from the key string, the
 * random IV in front of the cipher text, all as Base64. Text that was not encoded with the same key
 * fails the GCM check, so decode throws.
 */
public class EncryptUtil {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public String encode(String text, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The output is the IV followed by the cipher text with its 16-byte tag. A 12-byte UTF-8
        // password gives 12 + 12 + 16 = 40 bytes, which is 56 Base64 characters. Because the IV is
        // new on every call, the same password encodes differently each time.
        byte[] data = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, data, IV_LENGTH, sealed.length);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public String decode(String text, String key) throws GeneralSecurityException {
        // Malformed Base64 throws IllegalArgumentException, which is not a
        // GeneralSecurityException.
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes, and the first 16 make an AES-128 key, so a key string of any
        // length maps to a valid key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
