/*
 * Pulls incremental item changes from a remote /items endpoint, one scope at a time, and folds
 * them into a SyncOverlay kept for a received AutofillSnapshot. pull visits the snapshot's cursor
 * scopes in sorted order and calls page repeatedly with an advancing since cursor, merging each
 * page into a working copy of the overlay. page turns the HTTP outcome into either a Page or a
 * Failure, and the Failure's kind string steers pull: forbidden revokes one scope, unauthorized
 * stops every scope, and any other kind moves on to the next scope. Network access goes through
 * the Transport interface, and http supplies an HttpURLConnection-based one.
 */
package com.zenberio.capacitor.autofill;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncClient {

    /**
     * A single-method seam for GET requests, so pull can run against any implementation that
     * returns a status and a body.
     */
    public interface Transport {
        Response get(String url, Map<String, String> headers) throws IOException;
    }

    public static final class Response {
        final int status;
        final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    static final int PAGE_LIMIT = 500;
    /**
     * Caps the page requests per scope in one pull, so at most 20 × 500 = 10000 changes per scope
     * if the server honours the limit.
     */
    static final int MAX_PAGES = 20;

    private final String apiUrl;
    private final String token;
    private final Map<String, String> headers;
    private final Transport transport;

    public SyncClient(
        String apiUrl,
        String token,
        Map<String, String> headers,
        Transport transport
    ) {
        this.apiUrl = apiUrl;
        this.token = token;
        this.headers = headers;
        this.transport = transport;
    }

    /**
     * Connect and read timeouts both use timeoutMillis. For status 400 and above the error stream
     * is read, and if it is null the body is an empty string. The finally block disconnects on
     * every path, including thrown IOExceptions.
     */
    public static Transport http(int timeoutMillis) {
        return (url, requestHeaders) -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setUseCaches(false);
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try {
                int status = connection.getResponseCode();
                InputStream stream = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (stream != null) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    // Bytes are collected first and decoded as UTF-8 only at the end, so a
                    // multi-byte character split across two reads still decodes correctly.
                    while ((read = stream.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                    }
                    stream.close();
                }
                return new Response(status, output.toString(StandardCharsets.UTF_8.name()));
            } finally {
                connection.disconnect();
            }
        };
    }

    static final class Page {
        final List<SyncOverlay.Change> changes;
        final long nextSince;
        final boolean hasMore;

        Page(List<SyncOverlay.Change> changes, long nextSince, boolean hasMore) {
            this.changes = changes;
            this.nextSince = nextSince;
            this.hasMore = hasMore;
        }
    }

    static final class Failure extends Exception {
        final String kind;

        Failure(String kind) {
            super(kind);
            this.kind = kind;
        }
    }

    /**
     * Copies the shared headers on each call so the caller's map is never modified, and the
     * Authorization value replaces any entry under that same key.
     */
    Page page(String scope, long since) throws Failure {
        Map<String, String> requestHeaders = new LinkedHashMap<>(headers);
        requestHeaders.put("Authorization", "Bearer " + token);

        Response response;
        try {
            // Only scope needs encoding because since and limit are numbers. The checked encoding
            // exception from URLEncoder is an IOException, so it also ends up as "other".
            response = transport.get(
                apiUrl + "/items?scope=" + URLEncoder.encode(scope, "UTF-8") +
                    "&since=" + since + "&limit=" + PAGE_LIMIT,
                requestHeaders
            );
        } catch (IOException error) {
            throw new Failure("other");
        }

        if (response.status == 401) {
            throw new Failure("unauthorized");
        }
        // A 403 whose JSON body has type errors.token_scope is treated like 401, which stops the
        // whole pull instead of revoking this one scope. An unparseable body leaves type empty and
        // yields forbidden.
        if (response.status == 403) {
            String type = "";
            try {
                type = new JSONObject(response.body).optString("type");
            } catch (JSONException ignored) {
            }
            throw new Failure("errors.token_scope".equals(type)
                ? "unauthorized"
                : "forbidden");
        }
        // pull has no special case for cursorExpired, so a 410 just ends this scope without
        // revoking it.
        if (response.status == 410) throw new Failure("cursorExpired");
        if (response.status != 200) throw new Failure("other");

        try {
            JSONObject data = new JSONObject(response.body).getJSONObject("data");
            JSONArray rawItems = data.getJSONArray("items");
            List<SyncOverlay.Change> changes = new ArrayList<>();
            for (int index = 0; index < rawItems.length(); index++) {
                JSONObject item = rawItems.getJSONObject(index);
                // A null space_id maps to "personal". Otherwise space_id 42 becomes "space:42",
                // which is the scope name SyncOverlay.key looks up in the vault's keys object.
                String scopeId = item.isNull("space_id")
                    ? "personal"
                    : "space:" + item.getLong("space_id");
                changes.add(new SyncOverlay.Change(
                    item.getString("uuid"),
                    scopeId,
                    item.getInt("revision"),
                    item.getLong("seq"),
                    item.getBoolean("deleted"),
                    item.isNull("data") ? null : item.getString("data"),
                    item.isNull("meta") ? null : item.getString("meta")
                ));
            }
            // A missing or mistyped field in any item fails the whole page as "other", so a
            // partially parsed page is never returned.
            return new Page(changes, data.getLong("next_since"), data.getBoolean("has_more"));
        } catch (JSONException error) {
            throw new Failure("other");
        }
    }

    /**
     * Returns null when the snapshot has no cursors or nothing changed. A cached overlay is reused
     * only if it was built for the same updatedAt, and it is deep-copied through JSON so
     * cachedOverlay itself is not mutated. The deadline is checked only before each request, so a
     * request in flight can finish past it.
     */
    public SyncOverlay pull(
        AutofillSnapshot receivedSnapshot,
        SyncOverlay cachedOverlay,
        long deadline,
        long syncedAt
    ) throws JSONException {
        if (receivedSnapshot.cursors == null) return null;
        SyncOverlay working = cachedOverlay != null
            && cachedOverlay.snapshot.equals(receivedSnapshot.updatedAt)
            ? SyncOverlay.fromJson(cachedOverlay.toJson())
            : new SyncOverlay(receivedSnapshot.updatedAt);
        String before = working.toJson();
        boolean progressed = false;

        // Sorting gives a stable visiting order no matter how the JSON keys iterate, which matters
        // when the deadline cuts the loop short.
        TreeSet<String> scopes = new TreeSet<>();
        for (Iterator<String> keys = receivedSnapshot.cursors.keys(); keys.hasNext(); ) {
            scopes.add(keys.next());
        }
        scopeLoop:
        for (String scope : scopes) {
            if (working.revoked.contains(scope)) continue;
            Long cachedCursor = working.cursors.get(scope);
            // Resumes from the larger cursor. A snapshot cursor of 100 with a cached one of 250
            // starts at 250, and a missing value counts as 0.
            long since = Math.max(
                receivedSnapshot.cursors.optLong(scope, 0),
                cachedCursor == null ? 0 : cachedCursor
            );
            for (int pageCount = 0; pageCount < MAX_PAGES; pageCount++) {
                if (System.currentTimeMillis() >= deadline) {
                    break scopeLoop;
                }
                try {
                    Page page = page(scope, since);
                    working.merge(scope, page.changes, page.nextSince);
                    // Set even for an empty page, because merge may still have moved the cursor
                    // forward.
                    progressed = true;
                    since = page.nextSince;
                    if (!page.hasMore) break;
                } catch (Failure error) {
                    // A revoked scope is skipped by later pulls that start from this overlay, and
                    // apply drops its entries.
                    if ("forbidden".equals(error.kind)) {
                        working.revoked.add(scope);
                        progressed = true;
                    }
                    if ("unauthorized".equals(error.kind)) {
                        break scopeLoop;
                    }
                    // Every failure ends the current scope. Only unauthorized also abandons the
                    // scopes still left.
                    break;
                }
            }
        }

        // syncedAt is part of toJson, so a successful page or a revocation makes the result
        // non-null even if no change or cursor moved.
        if (progressed) {
            working.syncedAt = syncedAt;
        }
        // Only hand back an overlay when something actually changed.
        return working.toJson().equals(before) ? null : working;
    }
}
