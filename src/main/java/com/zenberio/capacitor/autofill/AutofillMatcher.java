/*
 * Turns URLs into lowercase hosts and picks the entries that may fill a given web host or app
 * package, honoring each entry's exclusions.
 */
package com.zenberio.capacitor.autofill;

import java.net.IDN;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AutofillMatcher {
    private AutofillMatcher() {}

    public static String normalizedHost(String value) {
        if (value == null) return null;
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) return null;
        // Structured parsing keeps punctuation inside username, path, query,
        // fragment, or port from becoming part of the host. URLs carrying
        // userinfo are rejected rather than guessed.
        try {
            URI uri = new URI(trimmed.contains("://") ? trimmed : "https://" + trimmed);
            if (uri.getRawUserInfo() != null) return null;
            if (!("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))) return null;
            String host = uri.getHost();
            // When URI finds no server-based host but the authority contains no colon, the raw
            // authority is converted with IDN.toASCII; any exception there yields null.
            if (host == null && uri.getRawAuthority() != null && !uri.getRawAuthority().contains(":"))
                host = IDN.toASCII(uri.getRawAuthority());
            if (host == null || host.isEmpty()) return null;
            // A trailing dot is dropped, so "example.com." matches "example.com".
            return host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        } catch (Exception ignored) { return null; }
    }

    /** Exact and compatible-domain matches for HTTPS. HTTP matches only HTTP-enabled entries. */
    public static List<AutofillEntry> forHost(List<AutofillEntry> entries, String url) {
        // Exact host matches come first and base-domain matches after them; plain http URLs match
        // only entries listing the host in httpHosts, and exclusions are checked before anything
        // else.
        List<AutofillEntry> matches = new ArrayList<>(); List<AutofillEntry> related = new ArrayList<>();
        String host = normalizedHost(url); if (host == null) return matches;
        for (AutofillEntry entry : entries) {
            if (blocked(entry, host)) continue;
            if (url.trim().toLowerCase(Locale.ROOT).startsWith("http://") && !entry.httpHosts.contains(host)) continue;
            if (entry.hosts.contains(host)) matches.add(entry);
            else if (!entry.exactHost && entry.domainPolicy == 2)
                for (String base : entry.baseDomains) if (host.equals(base) || host.endsWith("." + base)) {
                    related.add(entry); break;
                }
        }
        matches.addAll(related); return matches;
    }

    public static boolean blocked(AutofillEntry entry, String host) {
        for (String blocked : entry.excludedHosts)
            if (host.equals(blocked) || host.endsWith("." + blocked)) return true;
        return false;
    }

    public static List<AutofillEntry> forApp(List<AutofillEntry> entries, String packageName) {
        List<AutofillEntry> matches = new ArrayList<>();
        for (AutofillEntry entry : entries) {
            // Package names match exactly; an entry listing the package in both apps and
            // excludedApps is skipped.
            if (entry.apps.contains(packageName) && !entry.excludedApps.contains(packageName)) matches.add(entry);
        }
        return matches;
    }
}
