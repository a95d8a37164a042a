/*
 * Turns one decrypted server item into the entry JSON that AutofillEntry parses. The metadata
 * carries what lists and matching need (type, title, urls, apps, exactHost, tracked, domainPolicy,
 * excludedHosts, excludedApps); the plaintext carries the secrets (username, password, totp). The
 * vault's domainPolicy is the default for items without their own. Items of another type than
 * "login", or with neither username nor password, cannot fill a login and give null.
 */
package com.zenberio.capacitor.autofill;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OverlayEntry {
    private OverlayEntry() {}

    public static JSONObject make(
        String uuid,
        String scope,
        int revision,
        JSONObject metadata,
        JSONObject plaintext,
        JSONObject vault
    ) throws JSONException {
        if (!"login".equals(metadata.optString("type", "login"))) return null;
        String username = plaintext.optString("username", "");
        String password = plaintext.optString("password", "");
        if (username.isEmpty() && password.isEmpty()) return null;

        JSONArray hosts = new JSONArray();
        JSONArray httpHosts = new JSONArray();
        JSONArray baseDomains = new JSONArray();
        JSONArray urls = metadata.optJSONArray("urls");
        for (int i = 0; urls != null && i < urls.length(); i++) {
            String url = urls.optString(i);
            String host = AutofillMatcher.normalizedHost(url);
            if (host == null) continue;
            add(hosts, host);
            if (url.trim().toLowerCase(Locale.ROOT).startsWith("http://")) add(httpHosts, host);
            String[] labels = host.split("\\.");
            add(baseDomains, labels.length < 2 ? host
                : labels[labels.length - 2] + "." + labels[labels.length - 1]);
        }
        JSONObject entry = new JSONObject()
            .put("uuid", uuid)
            .put("title", metadata.optString("title", ""))
            .put("username", username)
            .put("password", password)
            .put("hosts", hosts)
            .put("baseDomains", baseDomains)
            .put("exactHost", metadata.optBoolean("exactHost", false))
            .put("apps", strings(metadata.optJSONArray("apps")))
            .put("tracked", metadata.optBoolean("tracked", false))
            .put("domainPolicy", metadata.optInt("domainPolicy", vault.optInt("domainPolicy", 0)))
            .put("httpHosts", httpHosts)
            .put("excludedHosts", strings(metadata.optJSONArray("excludedHosts")))
            .put("excludedApps", strings(metadata.optJSONArray("excludedApps")))
            .put("revision", revision);
        String totp = plaintext.optString("totp", "");
        if (!totp.isEmpty()) entry.put("totp", totp);
        return entry;
    }

    private static void add(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) if (value.equals(values.optString(i))) return;
        values.put(value);
    }

    private static JSONArray strings(JSONArray array) {
        return array == null ? new JSONArray() : array;
    }
}
