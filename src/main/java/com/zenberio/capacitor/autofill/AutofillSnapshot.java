/*
 * Parses a version-1 snapshot whose entries, icons, save context and sync context are encrypted
 * envelopes, and opens them on demand. A password becomes a master key only after the stored KDF
 * parameters pass the minimum check. The master key opens protectedSymmetricKey, and that
 * symmetric key opens the other envelopes. openWithOverlay layers a SyncOverlay onto the decrypted
 * entries only when the overlay names this snapshot's updatedAt.
 */
package com.zenberio.capacitor.autofill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AutofillSnapshot {
    // Lower bounds for the KDF parameters; weaker snapshots are rejected locally.
    public static final int MIN_MEMORY_KIB = 64 * 1024;
    public static final int MIN_ITERATIONS = 3;
    public static final int MIN_PARALLELISM = 4;

    public final int memoryKiB, iterations, parallelism; public final int unlockMinutes; public final byte[] salt;
    /**
     * entries holds encrypted envelope text, not parsed entries; open decrypts it.
     */
    public final String protectedSymmetricKey, publicKeyPem, updatedAt, language, entries;
    /**
     * Optional envelopes are stored as empty strings when absent, which each opener treats as
     * nothing to open.
     */
    private final String icons, saveContext, sync;
    public final JSONObject cursors;

    public AutofillSnapshot(String value) throws JSONException {
        JSONObject object = new JSONObject(value);
        // Any version other than 1 fails parsing; a missing required key also throws, and a bad
        // base64url salt throws IllegalArgumentException.
        if (object.getInt("v") != 1) throw new JSONException("snapshot version");
        JSONObject kdf = object.getJSONObject("kdf");
        memoryKiB = kdf.getInt("memoryKiB"); iterations = kdf.getInt("iterations"); parallelism = kdf.getInt("parallelism");
        salt = AutofillCrypto.fromBase64Url(object.getString("salt"));
        protectedSymmetricKey = object.getString("protectedSymmetricKey"); publicKeyPem = object.getString("publicKeyPem");
        updatedAt = object.getString("updatedAt"); language = object.getString("language"); entries = object.getString("entries");
        saveContext = object.optString("saveContext", ""); icons = object.optString("icons", "");
        // Negative values are clamped to zero.
        unlockMinutes = Math.max(0, object.optInt("unlockMinutes", 0));
        cursors = object.optJSONObject("cursors"); sync = object.optString("sync", "");
    }

    /**
     * Takes the already opened symmetric key, not the master key; null means no usable sync
     * context.
     */
    public JSONObject openSyncContext(byte[] symmetricKey) {
        if (sync.isEmpty()) return null;
        try {
            // An unreadable sync context is treated as absent, leaving the
            // overlay unapplied while the base snapshot stays usable.
            return new JSONObject(AutofillCrypto.openString(sync, symmetricKey));
        } catch (AutofillCrypto.CryptoException | JSONException ignored) {
            return null;
        }
    }

    public List<AutofillEntry> openWithOverlay(byte[] masterKey, SyncOverlay overlay, JSONObject cursors)
            throws AutofillCrypto.CryptoException {
        List<AutofillEntry> base = open(masterKey);
        if (overlay == null || !updatedAt.equals(overlay.snapshot)) return base;
        // A second decryption of protectedSymmetricKey supplies the key for the sync context and
        // overlay, and the finally block wipes it on every return or throw.
        byte[] symmetricKey = AutofillCrypto.open(protectedSymmetricKey, masterKey);
        try {
            JSONObject context = openSyncContext(symmetricKey);
            if (context == null) return base;
            // Missing cursors or a missing entryScopes object both become an empty object, so
            // apply always receives non-null scopes.
            JSONObject scopes = cursors == null ? new JSONObject() : cursors.optJSONObject("entryScopes");
            SyncOverlay.Applied applied = overlay.apply(base, scopes == null ? new JSONObject() : scopes,
                    context, symmetricKey);
            // cursors is changed in place, so passing the snapshot's own cursors field updates
            // that object.
            if (cursors != null) try {
                // Hand the updated entry scopes back to the caller.
                cursors.put("entryScopes", applied.scopes);
            }
            catch (JSONException ignored) {
                // Scope bookkeeping is best-effort.
            }
            return applied.entries;
        } finally { Arrays.fill(symmetricKey, (byte) 0); }
    }

    public JSONObject openSaveContext(byte[] masterKey) throws AutofillCrypto.CryptoException {
        byte[] symmetricKey = AutofillCrypto.open(protectedSymmetricKey, masterKey);
        try {
            try {
                // An empty saveContext returns null; JSON that fails to parse becomes a
                // CryptoException, while a failure to open either envelope propagates unchanged.
                return saveContext.isEmpty() ? null : new JSONObject(AutofillCrypto.openString(saveContext, symmetricKey));
            }
            catch (JSONException e) { throw new AutofillCrypto.CryptoException("save context", e); }
        }
        // Wipe the symmetric key once it is no longer needed.
        finally { Arrays.fill(symmetricKey, (byte) 0); }
    }

    public Map<String, byte[]> openIcons(byte[] masterKey) {
        Map<String, byte[]> decoded = new HashMap<>();
        // Icons are optional: a bundle that fails to open or parse yields an
        // empty map, while single undecodable icons are skipped.
        if (icons.isEmpty()) return decoded;
        // Starts as null so the finally block wipes only a key that was actually opened.
        byte[] symmetricKey = null;
        try {
            symmetricKey = AutofillCrypto.open(protectedSymmetricKey, masterKey);
            JSONObject object = new JSONObject(AutofillCrypto.openString(icons, symmetricKey));
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String uuid = keys.next();
                try {
                    // Icon data uses standard Base64, not base64url; an icon that fails to decode
                    // is left out while the rest are kept.
                    decoded.put(uuid, Base64.getDecoder().decode(object.getString(uuid)));
                } catch (IllegalArgumentException | JSONException ignored) {
                }
            }
            return decoded;
        } catch (AutofillCrypto.CryptoException | JSONException ignored) {
            // A failure before the loop, such as a wrong master key, returns an empty map instead
            // of throwing.
            decoded.clear(); return decoded;
        }
        finally { if (symmetricKey != null) Arrays.fill(symmetricKey, (byte) 0); }
    }

    public byte[] masterKey(String password) throws AutofillCrypto.CryptoException {
        // Parameters are checked before any derivation runs, so a weak snapshot fails without
        // spending Argon2 work.
        if (!kdfMeetsMinimum(memoryKiB, iterations, parallelism)) throw new AutofillCrypto.CryptoException("kdf parameters");
        // The byte array handed to the lambda goes straight to Argon2.masterKey, which zeroes it.
        return MasterPassword.unlock(password, protectedSymmetricKey,
                key -> Argon2.masterKey(key, salt, memoryKiB, iterations, parallelism));
    }

    public List<AutofillEntry> open(byte[] masterKey) throws AutofillCrypto.CryptoException {
        byte[] symmetricKey = AutofillCrypto.open(protectedSymmetricKey, masterKey);
        try {
            JSONArray array = new JSONArray(AutofillCrypto.openString(entries, symmetricKey));
            List<AutofillEntry> decoded = new ArrayList<>();
            // One malformed entry fails the whole list with CryptoException "entries".
            for (int i = 0; i < array.length(); i++) decoded.add(new AutofillEntry(array.getJSONObject(i)));
            return decoded;
        } catch (JSONException e) { throw new AutofillCrypto.CryptoException("entries", e); }
    }

    public static boolean kdfMeetsMinimum(int memoryKiB, int iterations, int parallelism) {
        // Example: 65536 KiB, 3 iterations and parallelism 4 pass; 32768 KiB with the same counts
        // fails on memory.
        return memoryKiB >= MIN_MEMORY_KIB && iterations >= MIN_ITERATIONS && parallelism >= MIN_PARALLELISM;
    }
}
