/*
 * Turns a master password into the master key: the KDF derives a candidate key from the
 * password's UTF-8 bytes, and the candidate counts only if it opens protectedSymmetricKey.
 * A wrong password therefore ends in CryptoException.
 */
package com.zenberio.capacitor.autofill;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class MasterPassword {
    /** Derives a key from the password bytes; the bytes may be wiped by the derivation. */
    public interface Kdf {
        byte[] derive(byte[] password) throws AutofillCrypto.CryptoException;
    }

    private MasterPassword() {}

    public static byte[] unlock(String password, String protectedSymmetricKey, Kdf kdf)
            throws AutofillCrypto.CryptoException {
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        byte[] key;
        try { key = kdf.derive(passwordBytes); }
        finally { Arrays.fill(passwordBytes, (byte) 0); }
        try {
            Arrays.fill(AutofillCrypto.open(protectedSymmetricKey, key), (byte) 0);
            return key;
        } catch (AutofillCrypto.CryptoException e) {
            Arrays.fill(key, (byte) 0);
            throw new AutofillCrypto.CryptoException("wrong password", e);
        }
    }
}
