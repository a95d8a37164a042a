/*
 * Seals and opens AES-256-GCM envelopes written as three dot-separated parts: a fixed prefix, a
 * base64url nonce, and the base64url ciphertext with its tag. Key length, layout, decoding and
 * authentication failures all surface as CryptoException, so callers handle one checked type.
 */
package com.zenberio.capacitor.autofill;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-256-GCM envelopes of the form "ILK1.nonce.ciphertext". */
public final class AutofillCrypto {
    public static final class CryptoException extends Exception {
        public CryptoException(String message) { super(message); }
        public CryptoException(String message, Throwable cause) { super(message, cause); }
    }

    private static final String PREFIX = "ILK1";
    private static final SecureRandom RANDOM = new SecureRandom();

    private AutofillCrypto() {}

    public static String base64Url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    public static byte[] fromBase64Url(String text) {
        // Padded input is refused, so each value has one accepted encoding; open turns this
        // IllegalArgumentException, like the decoder's own, into a CryptoException.
        if (text.indexOf('=') >= 0) throw new IllegalArgumentException("padding");
        return Base64.getUrlDecoder().decode(text);
    }

    private static void requireKey(byte[] key) throws CryptoException {
        if (key.length != 32) throw new CryptoException("key length");
    }

    public static byte[] open(String envelope, byte[] key) throws CryptoException {
        requireKey(key);
        // The -1 limit keeps trailing empty parts, so "ILK1.a.b." splits into four parts and is
        // rejected instead of losing the empty tail.
        String[] parts = envelope.split("\\.", -1);
        if (parts.length != 3 || !PREFIX.equals(parts[0])) throw new CryptoException("malformed");
        try {
            byte[] nonce = fromBase64Url(parts[1]); byte[] sealed = fromBase64Url(parts[2]);
            // A GCM nonce must be 12 bytes, and the sealed part must hold at least the 16-byte tag
            // implied by the 128-bit tag length; this CryptoException is not caught below and
            // keeps the message "malformed".
            if (nonce.length != 12 || sealed.length < 16) throw new CryptoException("malformed");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            return cipher.doFinal(sealed);
        } catch (IllegalArgumentException | GeneralSecurityException e) { throw new CryptoException("authentication", e); }
    }

    public static String openString(String envelope, byte[] key) throws CryptoException {
        return new String(open(envelope, key), StandardCharsets.UTF_8);
    }

    public static String seal(byte[] plaintext, byte[] key) throws CryptoException {
        requireKey(key);
        try {
            // A fresh random nonce on every call keeps one key from being used twice with the same
            // nonce.
            byte[] nonce = new byte[12]; RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            return PREFIX + "." + base64Url(nonce) + "." + base64Url(cipher.doFinal(plaintext));
        } catch (GeneralSecurityException e) { throw new CryptoException("seal", e); }
    }

    /**
     * Package-private 32-byte random key, sized to pass requireKey.
     */
    static byte[] randomKey() { byte[] key = new byte[32]; RANDOM.nextBytes(key); return key; }
}
