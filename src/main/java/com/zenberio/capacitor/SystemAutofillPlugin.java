/*
 * Reports and opens Android system autofill and browser autofill settings, and forwards snapshot,
 * pending-save, unlock-cache and sync-access calls to AutofillFiles, AutofillUnlockCache,
 * SyncAccessStore and BackgroundSync. status combines AutofillManager flags from Android O with
 * per-browser data gathered from the package manager and each browser's third-party autofill
 * content provider. Settings screens open on the UI thread and fall back to broader screens when
 * one cannot start. Calls that touch autofill files do nothing before O, while sync access and
 * background sync are cleared on every version.
 */
package com.zenberio.capacitor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.autofill.AutofillManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.zenberio.capacitor.autofill.AutofillFiles;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Bridge to Android's system autofill: status, settings, snapshots, pending saves and
 *  background sync access.
 */
@CapacitorPlugin(name = "ZenberioAutofill")
public class SystemAutofillPlugin extends Plugin {

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        // Before O the manager is null, so supported and enabled both report false.
        AutofillManager autofill = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? getContext().getSystemService(AutofillManager.class)
            : null;
        result.put(
            "supported",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                autofill != null &&
                autofill.isAutofillSupported()
        );
        result.put(
            "enabled",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                autofill != null &&
                autofill.hasEnabledAutofillServices()
        );
        result.put("browserSetting", true);
        // True when some activity, usually Chrome's, answers the browser preferences intent pinned
        // to Chrome.
        result.put(
            "browserSettingsAvailable",
            chromeSettings().resolveActivity(getContext().getPackageManager()) != null
        );
        result.put("chromeAutofill", browserAutofill("com.android.chrome"));
        result.put("browsers", browsers());
        call.resolve(result);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // A null or invalid package name leaves the intent unbound, so the system picks any
            // browser that offers the screen.
            if ("browser".equals(call.getString("target"))) {
                String packageName = call.getString("packageName");
                boolean opened = launch(browserSettings(packageName));
                if (opened) call.resolve();
                else call.reject("Chrome autofill settings unavailable", "unavailable");
                return;
            }

            AutofillManager autofill =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? getContext().getSystemService(AutofillManager.class)
                    : null;
            // The request-set-autofill-service screen is only tried when autofill is supported and
            // no service is enabled; when a service is already enabled or that screen cannot open,
            // it falls through to input method settings, then to general settings.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    autofill != null &&
                    autofill.isAutofillSupported() &&
                    !autofill.hasEnabledAutofillServices() &&
                    launch(
                        new Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).setData(
                            Uri.parse("package:" + getContext().getPackageName())
                        )
                    )
            ) {
                call.resolve();
                return;
            }

            boolean opened = launch(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
            if (!opened) opened = launch(new Intent(Settings.ACTION_SETTINGS));
            if (opened) call.resolve();
            else call.reject("System autofill settings unavailable", "unavailable");
        });
    }

    /**
     * Starts from the activity; a missing handler or a denied start returns false instead of
     * throwing.
     */
    private boolean launch(Intent intent) {
        try {
            getActivity().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    static Intent chromeSettings() {
        return browserSettings("com.android.chrome");
    }

    static Intent browserSettings(String packageName) {
        Intent intent = new Intent("android.intent.action.APPLICATION_PREFERENCES")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .addCategory(Intent.CATEGORY_APP_BROWSER)
            .addCategory(Intent.CATEGORY_PREFERENCE);
        // At least two dot-separated segments, each starting with a letter, are required:
        // com.android.chrome is pinned, while chrome or 1app.x leaves the intent unbound.
        if (packageName != null && packageName.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+")) {
            intent.setPackage(packageName);
        }
        return intent;
    }

    private JSArray browsers() {
        JSArray browsers = new JSArray();
        Set<String> packages = new HashSet<>();
        // Any activity able to view an https link is counted as a browser.
        Intent request = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        for (ResolveInfo resolved : getContext()
            .getPackageManager()
            .queryIntentActivities(request, 0)) {
            String packageName = resolved.activityInfo.packageName;
            // A package with several matching activities is reported once.
            if (!packages.add(packageName)) continue;
            JSObject browser = new JSObject();
            browser.put("packageName", packageName);
            browser.put(
                "name",
                resolved.loadLabel(getContext().getPackageManager()).toString()
            );
            browser.put("state", browserAutofill(packageName));
            // Checks whether this browser in particular answers the preferences intent.
            boolean settingsAvailable = browserSettings(packageName).resolveActivity(
                getContext().getPackageManager()
            ) != null;
            browser.put("settingsAvailable", settingsAvailable);
            // Mode stored for this browser package; "unknown" until one is stored.
            browser.put(
                "mode",
                getContext()
                    .getSharedPreferences("zenberio.autofill", Context.MODE_PRIVATE)
                    .getString("mode." + packageName, "unknown")
            );
            browsers.put(browser);
        }
        return browsers;
    }

    private String browserAutofill(String packageName) {
        // The provider authority is the browser package plus a fixed suffix, so only browsers that
        // publish this provider report a state.
        Uri uri = Uri.parse(
            "content://" +
                packageName +
                ".AutofillThirdPartyModeContentProvider/autofill_third_party_mode"
        );
        try (
            Cursor cursor = getContext().getContentResolver().query(
                uri,
                new String[] { "autofill_third_party_state" },
                null,
                null,
                null
            )
        ) {
            // A missing provider, an empty cursor, a missing or null column, or a RuntimeException
            // all give unknown.
            if (cursor == null || !cursor.moveToFirst()) return "unknown";
            int column = cursor.getColumnIndex("autofill_third_party_state");
            if (column < 0 || cursor.isNull(column)) return "unknown";
            int value = cursor.getInt(column);
            // Only 1 and 0 map to enabled and disabled; any other number gives unknown.
            return value == 0 || value == 1 ? (value == 1 ? "enabled" : "disabled") : "unknown";
        } catch (RuntimeException ignored) {
            return "unknown";
        }
    }

    /** Stores the App's autofill snapshot and its inline-suggestions preference; a no-op before
     *  Android O.
     */
    @PluginMethod
    public void writeSnapshot(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.resolve();
            return;
        }
        String snapshot = call.getString("snapshot");
        if (snapshot == null) {
            call.reject("snapshot is required");
            return;
        }
        try {
            AutofillFiles.writeSnapshot(getContext(), snapshot);
            // The snapshot file is written first; invalid JSON then throws here and rejects, and
            // inline defaults to true when the snapshot omits inlineSuggestions.
            getContext()
                .getSharedPreferences("zenberio.autofill", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(
                    "inline",
                    new JSONObject(snapshot).optBoolean("inlineSuggestions", true)
            )
                .apply();
            call.resolve();
        } catch (Exception error) {
            call.reject("snapshot write failed", "failed", error);
        }
    }

    /**
     * Resolves at once without reading or storing anything.
     */
    @PluginMethod
    public void setIdentities(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // Sync access and background sync are cleared on every version, before the O check that
        // guards the autofill files.
        SyncAccessStore.clear(getContext());
        BackgroundSync.cancel(getContext());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.resolve();
            return;
        }
        // Snapshot files and the unlock cache are cleared together under one lock.
        synchronized (AutofillUnlockCache.class) {
            AutofillFiles.clear(getContext());
            AutofillUnlockCache.clear(getContext());
        }
        call.resolve();
    }

    /** Seals the sync access for the background worker and schedules periodic sync; a null
     *  access clears both.
     */
    @PluginMethod
    public void setSyncAccess(PluginCall call) {
        // A missing access value signs out background sync: stored access is removed and scheduled
        // work is cancelled.
        JSObject access = call.getObject("access");
        if (access == null) {
            SyncAccessStore.clear(getContext());
            BackgroundSync.cancel(getContext());
            call.resolve();
            return;
        }
        if (
            access.optString("apiUrl").isEmpty() || access.optString("token").isEmpty()
        ) {
            call.reject("access is invalid");
            return;
        }
        try {
            // Access is saved before sync is scheduled, so the worker finds it on its first run; a
            // save failure skips scheduling.
            SyncAccessStore.save(getContext(), access);
            BackgroundSync.schedulePeriodic(getContext());
            call.resolve();
        } catch (Exception error) {
            call.reject("sync access save failed", "failed", error);
        }
    }

    /** Drops the cached autofill unlock. */
    @PluginMethod
    public void forgetUnlock(PluginCall call) {
        AutofillUnlockCache.clear(getContext());
        call.resolve();
    }

    /** Removes the acknowledged pending saves. */
    @PluginMethod
    public void acknowledgePendingSaves(PluginCall call) {
        try {
            // A missing saves array defaults to empty, and the entries go to AutofillFiles as a
            // plain list.
            JSArray saves = call.getArray("saves", new JSArray());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AutofillFiles.acknowledgePending(getContext(), saves.toList());
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("pending acknowledge failed", error);
        }
    }

    @PluginMethod
    public void takePendingSaves(PluginCall call) {
        JSObject result = new JSObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Before O an empty list is returned without reading any files.
            result.put("saves", new JSArray(AutofillFiles.takePending(getContext())));
        } else {
            result.put("saves", new JSArray());
        }
        call.resolve(result);
    }
}
