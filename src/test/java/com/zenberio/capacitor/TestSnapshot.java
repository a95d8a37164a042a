/*
 * Builds the JSON snapshot that the tests feed to the autofill code. A fresh random 32-byte
 * symmetric key is sealed under the Argon2id master key derived from PASSWORD and SALT. A new
 * RSA-2048 public key is stored as PEM, and the entries are sealed under the symmetric key. Tests
 * may change json before write() stores it through AutofillFiles. openPending undoes what
 * PendingSeal sealed to the public key.
 */
package com.zenberio.capacitor;

import android.content.Context;

import com.zenberio.capacitor.autofill.Argon2;
import com.zenberio.capacitor.autofill.AutofillCrypto;
import com.zenberio.capacitor.autofill.AutofillFiles;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds a version-1 snapshot as the web layer writes it, sealed under a known master password. */
final class TestSnapshot {
    static final String PASSWORD = "correct horse battery staple";
    static final byte[] SALT = "saltsaltsaltsalt".getBytes(StandardCharsets.UTF_8);

    /**
     * The key is random for each instance, so two TestSnapshots cannot open each other's sealed
     * data.
     */
    final byte[] symmetricKey = new byte[32];
    final KeyPair keys;
    final JSONObject json = new JSONObject();

    TestSnapshot(JSONArray entries) throws Exception {
        new SecureRandom().nextBytes(symmetricKey);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // These must be the same values as the "kdf" object below (65536 KiB, 3 iterations,
        // parallelism 4). If they differ, the key derived from the stored parameters will not open
        // protectedSymmetricKey.
        byte[] masterKey = Argon2.masterKey(PASSWORD.getBytes(StandardCharsets.UTF_8), SALT, 65536, 3, 4);
        json.put("v", 1)
            .put("kdf", new JSONObject().put("memoryKiB", 65536).put("iterations", 3).put("parallelism", 4))
            .put("salt", AutofillCrypto.base64Url(SALT))
            .put("protectedSymmetricKey", AutofillCrypto.seal(symmetricKey, masterKey))
            .put("publicKeyPem", "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----")
            .put("updatedAt", "2026-12-24T10:00:00Z")
            .put("language", "en")
            .put("entries", seal(entries));
    }

    /**
     * Seals the value's toString(), so a JSONArray or JSONObject is sealed as its JSON text.
     */
    String seal(Object value) throws Exception {
        return AutofillCrypto.seal(value.toString().getBytes(StandardCharsets.UTF_8), symmetricKey);
    }

    void write(Context context) throws Exception {
        AutofillFiles.writeSnapshot(context, json.toString());
    }

    static JSONObject login(String uuid, String title, String username, String password, String host) throws Exception {
        // Each login gets exactHost true and empty baseDomains and apps, so only the single given
        // host can match.
        return new JSONObject().put("uuid", uuid).put("title", title).put("username", username)
            .put("password", password).put("hosts", new JSONArray().put(host))
            .put("baseDomains", new JSONArray()).put("exactHost", true).put("apps", new JSONArray());
    }

    /** Opens a queued pending action the way the holder of the private key does. */
    JSONObject openPending(String sealed) throws Exception {
        JSONObject outer = new JSONObject(sealed);
        Cipher unwrap = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // The spec sets SHA-256 for both the OAEP digest and MGF1. The JCA default for this
        // transformation is SHA-1, which would not unwrap keys sealed with SHA-256.
        unwrap.init(Cipher.DECRYPT_MODE, keys.getPrivate(), new OAEPParameterSpec(
            "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        // "key" holds the wrapped symmetric key in base64url, and "data" holds the payload sealed
        // under that key.
        byte[] key = unwrap.doFinal(AutofillCrypto.fromBase64Url(outer.getString("key")));
        return new JSONObject(AutofillCrypto.openString(outer.getString("data"), key));
    }
}
