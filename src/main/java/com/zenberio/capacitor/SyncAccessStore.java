/*
 * Keeps one JSON access object encrypted at rest: save turns it into UTF-8 bytes, seals them with
 * the Keystore key under a fixed alias and stores the Base64 text as a single private preferences
 * entry, load reverses those steps, and clear deletes the entry.
 */
package com.zenberio.capacitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Sync access (API URL and token) sealed with a Keystore key and kept in SharedPreferences,
 *  for the background sync worker.
 */
final class SyncAccessStore {

    private static final String PREFS = "zenberio_autofill_sync";
    private static final String KEY_ALIAS = "zenberio_autofill_sync";
    private static final String VALUE = "sealed";

    private SyncAccessStore() {}

    /**
     * Encryption errors propagate to the caller, and nothing is written when sealing fails.
     */
    static void save(Context context, JSONObject access) throws Exception {
        javax.crypto.SecretKey key = KeystoreCipher.key(KEY_ALIAS, false);
        javax.crypto.Cipher encryptor = KeystoreCipher.encryptor(key);
        byte[] sealed = KeystoreCipher.seal(
            encryptor,
            access.toString().getBytes(StandardCharsets.UTF_8)
        );
        // commit writes synchronously, so the sealed value is stored before save returns.
        prefs(context).edit().putString(VALUE, Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
    }

    static JSONObject load(Context context) {
        String encoded = prefs(context).getString(VALUE, null);
        // No stored entry means no access and returns null.
        if (encoded == null) return null;
        try {
            byte[] sealed = Base64.decode(encoded, Base64.NO_WRAP);
            javax.crypto.SecretKey key = KeystoreCipher.key(KEY_ALIAS, false);
            javax.crypto.Cipher decryptor = KeystoreCipher.decryptor(key, sealed);
            byte[] plain = KeystoreCipher.open(decryptor, sealed);
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Bad Base64, a missing key, failed decryption or malformed JSON all return null, the
            // same as no stored access.
            return null;
        }
    }

    static void clear(Context context) {
        // Only the sealed value is removed; the Keystore key under the alias is kept.
        prefs(context).edit().remove(VALUE).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
