/*
 * Remembers the autofill master key for the snapshot's unlockMinutes: the key is sealed with a
 * Keystore key and kept with its expiry time in private preferences. An expired, unreadable or
 * missing entry loads as null, and an expired one is removed.
 */
package com.zenberio.capacitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

final class AutofillUnlockCache {
    private static final String PREFS = "zenberio_autofill_unlock";
    private static final String KEY_ALIAS = "zenberio_autofill_unlock";
    private static final String VALUE = "sealed";
    private static final String EXPIRES = "expiresAt";

    private AutofillUnlockCache() {}

    /** Remembering is best-effort: zero minutes or a sealing failure leaves nothing stored. */
    static void save(Context context, byte[] key, int minutes) {
        if (minutes <= 0) {
            clear(context);
            return;
        }
        try {
            byte[] sealed = KeystoreCipher.seal(KeystoreCipher.encryptor(KeystoreCipher.key(KEY_ALIAS, false)), key);
            prefs(context).edit()
                .putString(VALUE, Base64.encodeToString(sealed, Base64.NO_WRAP))
                .putLong(EXPIRES, System.currentTimeMillis() + minutes * 60_000L)
                .commit();
        } catch (Exception e) {
            clear(context);
        }
    }

    static byte[] load(Context context) {
        SharedPreferences prefs = prefs(context);
        String encoded = prefs.getString(VALUE, null);
        if (encoded == null) return null;
        if (System.currentTimeMillis() >= prefs.getLong(EXPIRES, 0)) {
            clear(context);
            return null;
        }
        try {
            byte[] sealed = Base64.decode(encoded, Base64.NO_WRAP);
            javax.crypto.SecretKey secret = KeystoreCipher.key(KEY_ALIAS, false);
            return KeystoreCipher.open(KeystoreCipher.decryptor(secret, sealed), sealed);
        } catch (Exception e) {
            return null;
        }
    }

    static void clear(Context context) {
        prefs(context).edit().remove(VALUE).remove(EXPIRES).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
