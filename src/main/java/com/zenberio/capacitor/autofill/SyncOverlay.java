/*
 * Holds server changes layered on top of the base snapshot named by snapshot: a cursor per scope,
 * the highest-seq change per uuid, and the set of revoked scopes. The merge methods fold in pulled
 * pages or another overlay for the same snapshot. toJson and fromJson round-trip this state for
 * caching. apply replays the changes in seq order over a base entry list and a uuid-to-scope map,
 * decrypting each change with its scope's key, and returns new collections without altering base
 * or baseScopes.
 */
package com.zenberio.capacitor.autofill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncOverlay {

    public static final class Change {
        public final String uuid;
        public final String scope;
        public final int revision;
        public final long seq;
        public final boolean deleted;
        public final String data;
        public final String meta;

        public Change(
            String uuid,
            String scope,
            int revision,
            long seq,
            boolean deleted,
            String data,
            String meta
        ) {
            this.uuid = uuid;
            this.scope = scope;
            this.revision = revision;
            this.seq = seq;
            this.deleted = deleted;
            this.data = data;
            this.meta = meta;
        }

        /**
         * Null data or meta is left out, and fromJson reads a missing key back as null because
         * org.json's isNull is true for absent keys.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("uuid", uuid)
                .put("scope", scope)
                .put("revision", revision)
                .put("seq", seq)
                .put("deleted", deleted);
            if (data != null) json.put("data", data);
            if (meta != null) json.put("meta", meta);
            return json;
        }

        static Change fromJson(JSONObject json) throws JSONException {
            return new Change(
                json.getString("uuid"),
                json.getString("scope"),
                json.getInt("revision"),
                json.getLong("seq"),
                json.getBoolean("deleted"),
                json.isNull("data") ? null : json.optString("data", null),
                json.isNull("meta") ? null : json.optString("meta", null)
            );
        }
    }

    /**
     * The result of apply: the updated entry list and the matching uuid-to-scope object.
     */
    public static final class Applied {
        public final List<AutofillEntry> entries;
        public final JSONObject scopes;

        Applied(List<AutofillEntry> entries, JSONObject scopes) {
            this.entries = entries;
            this.scopes = scopes;
        }
    }

    public final String snapshot;
    /**
     * Keyed by scope name; changes is keyed by uuid, and revoked holds scopes whose access was
     * refused with forbidden.
     */
    public final Map<String, Long> cursors = new LinkedHashMap<>();
    public final Map<String, Change> changes = new LinkedHashMap<>();
    public final TreeSet<String> revoked = new TreeSet<>();
    public long syncedAt;

    public SyncOverlay(String snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * The higher seq wins and an equal seq keeps the stored change, so merging the same page twice
     * changes nothing. The cursor never moves backward: stored 300 with nextSince 200 stays 300.
     */
    public void merge(String scope, List<Change> changes, long nextSince) {
        for (Change change : changes) {
            Change current = this.changes.get(change.uuid);
            if (current == null || current.seq < change.seq) {
                this.changes.put(change.uuid, change);
            }
        }
        Long currentCursor = cursors.get(scope);
        cursors.put(scope, Math.max(currentCursor == null ? 0 : currentCursor, nextSince));
    }

    /**
     * Does nothing when the overlays belong to different snapshots. The other overlay's changes go
     * through the page merge under the empty scope name with cursor 0, and the cursor entry that
     * creates is removed afterwards.
     */
    public void merge(SyncOverlay other) {
        if (!snapshot.equals(other.snapshot)) return;
        for (Map.Entry<String, Long> cursor : other.cursors.entrySet()) {
            merge(cursor.getKey(), Collections.emptyList(), cursor.getValue());
        }
        merge("", new ArrayList<>(other.changes.values()), 0);
        cursors.remove("");
        revoked.addAll(other.revoked);
        syncedAt = Math.max(syncedAt, other.syncedAt);
    }

    public Applied apply(
        List<AutofillEntry> base,
        JSONObject baseScopes,
        JSONObject vault,
        byte[] personalKey
    ) {
        List<AutofillEntry> entries = new ArrayList<>(base);
        JSONObject scopes;
        try {
            scopes = new JSONObject(baseScopes.toString());
        } catch (JSONException ignored) {
            scopes = new JSONObject();
        }

        // Entries are dropped by the scope recorded for their uuid in baseScopes, before any
        // change is replayed.
        if (!revoked.isEmpty()) {
            for (Iterator<AutofillEntry> iterator = entries.iterator(); iterator.hasNext(); ) {
                String scope = scopes.optString(iterator.next().uuid);
                if (revoked.contains(scope)) iterator.remove();
            }
        }

        List<Change> ordered = new ArrayList<>(changes.values());
        // Ascending seq order makes a later server change win when two touch the same uuid.
        ordered.sort((first, second) -> Long.compare(first.seq, second.seq));
        for (Change change : ordered) {
            int position = indexOf(entries, change.uuid);
            // A change applies only if its revision is newer. An entry at revision 5 ignores
            // changes at revision 5 or lower and takes 6, while an absent entry accepts any
            // revision.
            if (position >= 0 && entries.get(position).revision >= change.revision) {
                continue;
            }
            if (change.deleted) {
                if (position >= 0) entries.remove(position);
                scopes.remove(change.uuid);
                continue;
            }
            // Changes from revoked scopes, or from scopes with no key in the vault, are skipped
            // and leave any existing entry as it was.
            byte[] key = revoked.contains(change.scope)
                ? null
                : key(vault, change.scope, personalKey);
            if (key == null || change.data == null || change.meta == null) continue;
            try {
                JSONObject plaintext = new JSONObject(
                    AutofillCrypto.openString(change.data, key)
                );
                JSONObject metadata = new JSONObject(
                    AutofillCrypto.openString(change.meta, key)
                );
                JSONObject item = OverlayEntry.make(
                    change.uuid,
                    change.scope,
                    change.revision,
                    metadata,
                    plaintext,
                    vault
                );
                // A null result from OverlayEntry.make removes an existing entry and its scope
                // mapping instead of keeping stale data.
                AutofillEntry entry = item == null ? null : new AutofillEntry(item);
                if (entry != null && position >= 0) {
                    entries.set(position, entry);
                } else if (entry != null) {
                    entries.add(entry);
                } else if (position >= 0) {
                    entries.remove(position);
                }
                if (entry == null) {
                    scopes.remove(change.uuid);
                } else {
                    scopes.put(change.uuid, change.scope);
                }
            } catch (AutofillCrypto.CryptoException ignored) {
            } catch (JSONException ignored) {
            }
        }
        return new Applied(entries, scopes);
    }

    private static int indexOf(List<AutofillEntry> entries, String uuid) {
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).uuid.equals(uuid)) return index;
        }
        return -1;
    }

    /**
     * The "personal" scope uses the caller's key. Other scopes look up a base64url string under
     * vault.keys[scope], and a missing or empty value gives null.
     */
    private static byte[] key(
        JSONObject vault,
        String scope,
        byte[] personalKey
    ) {
        if ("personal".equals(scope)) return personalKey;
        JSONObject keys = vault.optJSONObject("keys");
        String encoded = keys != null ? keys.optString(scope, "") : "";
        return encoded.isEmpty() ? null : AutofillCrypto.fromBase64Url(encoded);
    }

    /**
     * syncedAt is included so that pull's before-and-after string comparison notices when it alone
     * changes.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("snapshot", snapshot);
        json.put("cursors", new JSONObject(cursors));
        JSONObject changesJson = new JSONObject();
        for (Change change : changes.values()) changesJson.put(change.uuid, change.toJson());
        json.put("changes", changesJson);
        json.put("revoked", new JSONArray(revoked));
        json.put("syncedAt", syncedAt);
        return json.toString();
    }

    /**
     * cursors and changes are required and throw JSONException if missing, while revoked and
     * syncedAt default to empty and 0. Each change is stored under its own uuid field, not under
     * its JSON key.
     */
    public static SyncOverlay fromJson(String raw) throws JSONException {
        JSONObject json = new JSONObject(raw);
        SyncOverlay overlay = new SyncOverlay(json.getString("snapshot"));
        JSONObject cursors = json.getJSONObject("cursors");
        for (Iterator<String> keys = cursors.keys(); keys.hasNext(); ) {
            String scope = keys.next();
            overlay.cursors.put(scope, cursors.getLong(scope));
        }
        JSONObject changes = json.getJSONObject("changes");
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            Change change = Change.fromJson(changes.getJSONObject(keys.next()));
            overlay.changes.put(change.uuid, change);
        }
        JSONArray revoked = json.optJSONArray("revoked");
        for (int index = 0; revoked != null && index < revoked.length(); index++) {
            overlay.revoked.add(revoked.getString(index));
        }
        overlay.syncedAt = json.optLong("syncedAt", 0);
        return overlay;
    }
}
