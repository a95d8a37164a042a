/*
 * Parses one decrypted credential JSON object into final fields, failing on missing required keys
 * and defaulting the optional ones.
 */
package com.zenberio.capacitor.autofill;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AutofillEntry {
    public final String uuid, title, username, password, totp;
    public final List<String> hosts, baseDomains, apps, httpHosts, excludedHosts, excludedApps;
    public final boolean exactHost, tracked; public final int domainPolicy, revision;
    public final JSONObject json;

    public AutofillEntry(JSONObject object) throws JSONException {
        // uuid, title, username, password, hosts, baseDomains, exactHost and apps are required;
        // getString, getJSONArray and getBoolean throw JSONException when one is absent.
        uuid = object.getString("uuid"); title = object.getString("title");
        username = object.getString("username"); password = object.getString("password");
        hosts = strings(object.getJSONArray("hosts")); baseDomains = strings(object.getJSONArray("baseDomains"));
        exactHost = object.getBoolean("exactHost"); apps = strings(object.getJSONArray("apps"));
        // A missing or empty totp becomes null, so callers test for null rather than for an empty
        // string.
        totp = object.optString("totp", "").isEmpty() ? null : object.getString("totp");
        tracked = object.optBoolean("tracked", false);
        domainPolicy = object.optInt("domainPolicy", 0);
        httpHosts = strings(object.optJSONArray("httpHosts"));
        excludedHosts = strings(object.optJSONArray("excludedHosts"));
        excludedApps = strings(object.optJSONArray("excludedApps"));
        revision = object.optInt("revision", 0);
        json = object;
    }

    /**
     * A null array, which optJSONArray returns for an absent key, yields an empty list, so the
     * list fields are never null.
     */
    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) values.add(array.getString(i));
        return values;
    }
}
