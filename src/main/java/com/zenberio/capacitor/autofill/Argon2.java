/*
 * Loads the native Argon2id library once per process and derives a master key from a password,
 * salt and cost parameters.
 */
package com.zenberio.capacitor.autofill;

import java.util.Arrays;

/** Java binding to the native Argon2id key derivation. */
public final class Argon2 {
    private static boolean loaded;

    private Argon2() {}

    private static synchronized void load() {
        if (!loaded) {
            System.loadLibrary("inlocklyargon2");
            loaded = true;
        }
    }

    public static byte[] masterKey(byte[] password, byte[] salt, int memoryKiB, int iterations, int parallelism)
            throws AutofillCrypto.CryptoException {
        load();
        byte[] key = argon2id(password, salt, memoryKiB, iterations, parallelism);
        // The caller's password array is zeroed before the null check, so it is wiped even when
        // derivation fails and cannot be reused after this call.
        Arrays.fill(password, (byte) 0);
        if (key == null) throw new AutofillCrypto.CryptoException("kdf");
        return key;
    }

    private static native byte[] argon2id(byte[] password, byte[] salt, int memoryKiB, int iterations, int parallelism);
}
