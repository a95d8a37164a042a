/*
 * AES-256-GCM keys kept in the Android Keystore under an alias, created on first use. A sealed
 * value is the 12-byte GCM nonce followed by the ciphertext and tag. Keys made with userAuth need
 * a user (biometric) authentication before each use, so their decryptor is bound to a prompt.
 */
package com.zenberio.capacitor;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class KeystoreCipher {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int NONCE_BYTES = 12;

    private KeystoreCipher() {}

    /**
     * The Keystore is loaded on each call, and a key already under the alias is returned as it is.
     * userAuth therefore only applies when the alias is created.
     */
    static SecretKey key(String alias, boolean userAuth) throws Exception {
        KeyStore store = KeyStore.getInstance(PROVIDER);
        store.load(null);
        Key existing = store.getKey(alias, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256);
        if (userAuth) {
            // Enrolling a new biometric makes this key unusable, so values sealed under it can no
            // longer be opened.
            spec.setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(spec.build());
        return generator.generateKey();
    }

    static Cipher encryptor(SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No nonce is passed, so the provider chooses a fresh random one for each encryptor; seal
        // reads it back with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher;
    }

    static Cipher decryptor(SecretKey key, byte[] sealed) throws Exception {
        // The minimum is 28 bytes: the 12-byte nonce plus the 16-byte tag, which is what an empty
        // plaintext seals to.
        if (sealed.length < NONCE_BYTES + 16) throw new IllegalArgumentException("sealed value too short");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The nonce is read from the first 12 bytes, with the same 128-bit tag length that
        // encryption produced.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 0, NONCE_BYTES));
        return cipher;
    }

    static byte[] seal(Cipher encryptor, byte[] plaintext) throws Exception {
        byte[] nonce = encryptor.getIV();
        byte[] ciphertext = encryptor.doFinal(plaintext);
        // The result is nonce, ciphertext and tag in one array; a 32-byte plaintext gives 12 + 32
        // + 16 = 60 bytes.
        byte[] sealed = Arrays.copyOf(nonce, nonce.length + ciphertext.length);
        System.arraycopy(ciphertext, 0, sealed, nonce.length, ciphertext.length);
        return sealed;
    }

    static byte[] open(Cipher decryptor, byte[] sealed) throws Exception {
        // doFinal checks the GCM tag and throws if the bytes or the key do not match, so a damaged
        // value fails instead of giving wrong plaintext.
        return decryptor.doFinal(sealed, NONCE_BYTES, sealed.length - NONCE_BYTES);
    }
}
