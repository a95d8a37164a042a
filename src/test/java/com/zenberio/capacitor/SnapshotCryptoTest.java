/*
 * Tests the autofill crypto code directly. Argon2id output is checked against a fixed reference
 * key. A snapshot built by TestSnapshot must open only with the right password and must refuse
 * weakened KDF settings. Pending operations are sealed to the snapshot's public key, and sync
 * changes are merged into a SyncOverlay and applied over base entries.
 */
package com.zenberio.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zenberio.capacitor.autofill.Argon2;
import com.zenberio.capacitor.autofill.AutofillCrypto;
import com.zenberio.capacitor.autofill.AutofillEntry;
import com.zenberio.capacitor.autofill.AutofillSnapshot;
import com.zenberio.capacitor.autofill.PendingSeal;
import com.zenberio.capacitor.autofill.SyncOverlay;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotCryptoTest {

    @Test
    public void argon2idMatchesDebiansArgon2Command() throws Exception {
        // echo -n "correct horse battery staple" | argon2 saltsaltsaltsalt -id -t 3 -k 65536 -p 4 -l 32 -r
        byte[] key = Argon2.masterKey(TestSnapshot.PASSWORD.getBytes(StandardCharsets.UTF_8), TestSnapshot.SALT, 65536, 3, 4);
        // BigInteger with signum 1 reads the bytes as unsigned, and %064x pads to 64 hex digits,
        // so leading zero bytes still show.
        assertEquals("a292bfd7695ec2bdb3e58a542ae7090945c04a290819837eaa3477bcbd9ef20a",
            String.format("%064x", new BigInteger(1, key)));
    }

    @Test
    public void onlyTheRightPasswordOpensTheSnapshot() throws Exception {
        TestSnapshot built = new TestSnapshot(new JSONArray().put(TestSnapshot.login("a", "Mail", "ann", "pw", "mail.example.com")));
        AutofillSnapshot snapshot = new AutofillSnapshot(built.json.toString());
        // The wrong password fails inside masterKey itself with the message "wrong password",
        // before open is reached.
        AutofillCrypto.CryptoException wrong = assertThrows(AutofillCrypto.CryptoException.class,
            () -> snapshot.masterKey("not the password"));
        assertEquals("wrong password", wrong.getMessage());
        List<AutofillEntry> entries = snapshot.open(snapshot.masterKey(TestSnapshot.PASSWORD));
        assertEquals("ann", entries.get(0).username);
    }

    @Test
    public void weakKdfParametersAreRefusedBeforeDerivation() throws Exception {
        TestSnapshot built = new TestSnapshot(new JSONArray());
        // Halving memoryKiB from 65536 to 32768 has to be refused with "kdf parameters" before
        // Argon2 runs.
        built.json.getJSONObject("kdf").put("memoryKiB", 32768);
        AutofillSnapshot snapshot = new AutofillSnapshot(built.json.toString());
        assertEquals("kdf parameters", assertThrows(AutofillCrypto.CryptoException.class,
            () -> snapshot.masterKey(TestSnapshot.PASSWORD)).getMessage());
    }

    @Test
    public void pendingOperationOpensOnlyWithThePrivateKey() throws Exception {
        TestSnapshot built = new TestSnapshot(new JSONArray());
        JSONObject operation = new JSONObject().put("username", "ann").put("password", "s3cret");
        String sealed = PendingSeal.sealJson(operation, built.json.getString("publicKeyPem"));
        // The plain password must not appear in the sealed text. A second TestSnapshot has its own
        // RSA pair, so opening the sealed text with it throws.
        assertEquals(-1, sealed.indexOf("s3cret"));
        assertEquals("s3cret", built.openPending(sealed).getString("password"));
        TestSnapshot other = new TestSnapshot(new JSONArray());
        assertThrows(Exception.class, () -> other.openPending(sealed));
    }

    @Test
    public void overlayAddsLoginsAndDropsItemsThatCannotFill() throws Exception {
        // A fixed key, zero except for a first byte of 7, seals both change payloads. The same key
        // is given to apply so it can open them.
        byte[] key = new byte[32];
        key[0] = 7;
        List<AutofillEntry> base = List.of(new AutofillEntry(TestSnapshot.login("old", "Old", "o", "p", "old.example.com")));
        SyncOverlay overlay = new SyncOverlay("2026-12-24T10:00:00Z");
        JSONObject loginMeta = new JSONObject().put("type", "login").put("title", "Shop")
            .put("urls", new JSONArray().put("https://www.shop.example.com/login"));
        JSONObject noteMeta = new JSONObject().put("type", "note").put("title", "Old");
        JSONObject secrets = new JSONObject().put("username", "bob").put("password", "hunter2").put("totp", "JBFHX9CSUMMI2IFV");
        // Two changes are merged for "personal" up to 11: a new login "new", and an update that
        // turns the existing "old" into a note. The third argument becomes the entry's revision,
        // as the check for 1 below shows.
        overlay.merge("personal", List.of(
            new SyncOverlay.Change("new", "personal", 1, 10, false, seal(secrets, key), seal(loginMeta, key)),
            new SyncOverlay.Change("old", "personal", 2, 11, false, seal(secrets, key), seal(noteMeta, key))), 11);

        // The base entries hold "old" in scope "personal". A note cannot fill a login, so "old" is
        // dropped, and only "new" remains, with its scope recorded in applied.scopes.
        SyncOverlay.Applied applied = overlay.apply(base, new JSONObject().put("old", "personal"), new JSONObject(), key);

        assertEquals(1, applied.entries.size());
        AutofillEntry entry = applied.entries.get(0);
        assertEquals("new", entry.uuid);
        assertEquals(List.of("www.shop.example.com"), entry.hosts);
        assertEquals(List.of("example.com"), entry.baseDomains);
        assertEquals("JBFHX9CSUMMI2IFV", entry.totp);
        assertEquals(1, entry.revision);
        assertEquals("{\"new\":\"personal\"}", applied.scopes.toString());
    }

    private static String seal(JSONObject value, byte[] key) throws Exception {
        return AutofillCrypto.seal(value.toString().getBytes(StandardCharsets.UTF_8), key);
    }
}
