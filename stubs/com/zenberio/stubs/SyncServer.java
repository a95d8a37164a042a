/*
 * Stand-in for the sync server, which lies outside this project: an HTTP server on the loopback
 * interface, on a free port, serving GET /items?scope=&since=&limit= in the shape SyncClient
 * parses. It holds the changes put into it, sealing data and meta with the scope's key, and hands
 * out those with a seq above since in seq order, at most limit per page. A wrong bearer token gets
 * 401, a revoked scope 403.
 */
package com.zenberio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenberio.capacitor.autofill.AutofillCrypto;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single seq counter, shared by all scopes and raised by both put and delete, orders the stored
 * changes, and a deleted item keeps its place with null data and meta. A page reply sets
 * next_since to the seq of its last item, or repeats since when the page is empty, and sets
 * has_more only when one more matching item lies past the limit. A missing or malformed query gets
 * 400, and the method and token checks run before the revoked check.
 */
public final class SyncServer implements AutoCloseable {
    private final HttpServer server;
    private final String token;
    private final List<JSONObject> items = new ArrayList<>();
    private final Map<JSONObject, String> scopes = new HashMap<>();
    private final Set<String> revoked = new HashSet<>();
    private long seq;

    public SyncServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/items", this::items);
        server.start();
    }

    /** The apiUrl that points SyncClient at this server. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Stores a new revision of a login item; scope "personal" or "space:<id>". */
    public synchronized void put(String scope, String uuid, int revision, JSONObject meta, JSONObject data,
            byte[] scopeKey) throws Exception {
        add(scope, item(scope, uuid, revision, false)
            .put("data", AutofillCrypto.seal(data.toString().getBytes(StandardCharsets.UTF_8), scopeKey))
            .put("meta", AutofillCrypto.seal(meta.toString().getBytes(StandardCharsets.UTF_8), scopeKey)));
    }

    public synchronized void delete(String scope, String uuid, int revision) throws JSONException {
        add(scope, item(scope, uuid, revision, true).put("data", JSONObject.NULL).put("meta", JSONObject.NULL));
    }

    public synchronized void revoke(String scope) {
        revoked.add(scope);
    }

    private JSONObject item(String scope, String uuid, int revision, boolean deleted) throws JSONException {
        return new JSONObject()
            .put("uuid", uuid)
            .put("space_id", "personal".equals(scope) ? JSONObject.NULL : Long.parseLong(scope.substring("space:".length())))
            .put("revision", revision)
            .put("seq", ++seq)
            .put("deleted", deleted);
    }

    private void add(String scope, JSONObject item) {
        items.add(item);
        scopes.put(item, scope);
    }

    private void items(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{}");
                return;
            }
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"type\":\"errors.unauthorized\"}");
                return;
            }
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                    URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
            String scope = query.get("scope");
            long since = Long.parseLong(query.get("since"));
            int limit = Integer.parseInt(query.get("limit"));
            String body;
            synchronized (this) {
                if (revoked.contains(scope)) {
                    send(exchange, 403, "{\"type\":\"errors.forbidden\"}");
                    return;
                }
                JSONArray page = new JSONArray();
                long next = since;
                boolean more = false;
                for (JSONObject item : items) {
                    if (!scope.equals(scopes.get(item)) || item.getLong("seq") <= since) continue;
                    if (page.length() == limit) {
                        more = true;
                        break;
                    }
                    page.put(item);
                    next = item.getLong("seq");
                }
                body = new JSONObject().put("data", new JSONObject()
                    .put("items", page).put("next_since", next).put("has_more", more)).toString();
            }
            send(exchange, 200, body);
        } catch (RuntimeException | JSONException error) {
            send(exchange, 400, "{\"type\":\"errors.bad_request\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
