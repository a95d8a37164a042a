/*
 * Starts MainActivity under Robolectric and calls its plugins the same way the web layer does.
 * call() posts a JSON message to the Bridge's "androidBridge" JavaScript interface. It then polls
 * the WebView's last evaluated script until a reply carrying its callback id appears. autofill()
 * and store() wrap call() for the two plugins. Tests check both the reply and its side effects in
 * AutofillFiles, AutofillUnlockCache, SyncAccessStore, shared preferences, WorkManager and started
 * activities.
 */
package com.zenberio.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.autofill.AutofillManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.zenberio.capacitor.autofill.AutofillFiles;
import com.zenberio.stubs.DeviceKeyStore;

import java.util.List;

import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the Capacitor host and calls the plugins as the web layer does, through the Bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * Counts calls so that each one gets a distinct callbackId ("call1", "call2" and so on). The
     * reply for a call is matched by that id.
     */
    private int callbacks;

    @Before
    public void start() {
        DeviceKeyStore.install();
        // Scheduling done by setSyncAccess and the assertions that read WorkInfos must share this
        // one test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        // The host device's WebView, which Capacitor checks for a minimum version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() drives the activity through create, start and resume, so the Bridge and its
        // WebView exist before the first call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts one plugin call to the Bridge and returns the reply that reaches the web view. */
    JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // postMessage takes the same JSON string the web side would send, including type
        // "message", the plugin id, the method name and the options.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        String id = "call" + (++callbacks);
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        // The loop runs up to 500 rounds, each idling the main looper and then sleeping 10 ms,
        // which gives roughly 5 seconds. That leaves time for plugin work on other threads to post
        // its reply. After that the call fails with an AssertionError naming the method.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the most recently evaluated script is examined, so a reply is recognised by its
            // callbackId text. The JSON argument is cut out between the first '(' and the last
            // ')'. For example, x({"callbackId":"call1"}) yields {"callbackId":"call1"}.
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + method);
    }

    JSONObject autofill(String method, JSONObject options) throws Exception {
        return call("ZenberioAutofill", method, options);
    }

    JSONObject store(String method, JSONObject options) throws Exception {
        return call("ZenberioStore", method, options);
    }

    @Test
    public void statusReportsSupportAndNoEnabledService() throws Exception {
        shadowOf(activity.getSystemService(AutofillManager.class)).setAutofillSupported(true);
        // Results arrive under "data". Supported is forced true by the shadow, and enabled is
        // false because this app is not the chosen autofill service.
        JSONObject data = autofill("status", new JSONObject()).getJSONObject("data");
        assertTrue(data.getBoolean("supported"));
        assertFalse(data.getBoolean("enabled"));
    }

    @Test
    public void openSettingsAsksToChooseThisAppsService() throws Exception {
        shadowOf(activity.getSystemService(AutofillManager.class)).setAutofillSupported(true);
        assertTrue(autofill("openSettings", new JSONObject()).getBoolean("success"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, opened.getAction());
        // The data URI names this app's package, so the system screen asks the user to pick this
        // app's service in particular.
        assertEquals("package:com.zenberio.capacitor", opened.getDataString());
        // With a service already enabled or no autofill support, the broader screens follow.
        shadowOf(activity.getSystemService(AutofillManager.class)).setAutofillSupported(false);
        autofill("openSettings", new JSONObject());
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void snapshotPendingSavesAndClear() throws Exception {
        String snapshot = new JSONObject().put("v", 1).put("inlineSuggestions", false).toString();
        assertTrue(autofill("writeSnapshot", new JSONObject().put("snapshot", snapshot)).getBoolean("success"));
        assertEquals(snapshot, AutofillFiles.readSnapshot(activity));
        assertTrue(autofill("setIdentities", new JSONObject()).getBoolean("success"));

        AutofillFiles.appendPending(activity, "sealed-1");
        AutofillFiles.appendPending(activity, "sealed-2");
        JSONArray saves = autofill("takePendingSaves", new JSONObject()).getJSONObject("data").getJSONArray("saves");
        assertEquals(2, saves.length());
        // Only the first save is acknowledged, so takePending returns just the second. This also
        // shows that takePendingSaves hands the saves over without removing them from the queue.
        autofill("acknowledgePendingSaves", new JSONObject().put("saves", new JSONArray().put(saves.get(0))));
        assertEquals(List.of(saves.getString(1)), AutofillFiles.takePending(activity));

        // A 32-byte key is cached so that "clear" can be seen removing it, together with the
        // snapshot and the pending queue.
        AutofillUnlockCache.save(activity, new byte[32], 5);
        assertTrue(autofill("clear", new JSONObject()).getBoolean("success"));
        assertNull(AutofillFiles.readSnapshot(activity));
        assertTrue(AutofillFiles.takePending(activity).isEmpty());
        assertNull(AutofillUnlockCache.load(activity));
    }

    @Test
    public void syncAccessIsSealedScheduledAndCleared() throws Exception {
        // An access object with an empty apiUrl is rejected. The reply carries an error object
        // instead of success.
        JSONObject rejected = autofill("setSyncAccess", new JSONObject().put("access", new JSONObject().put("apiUrl", "")));
        assertEquals("access is invalid", rejected.getJSONObject("error").getString("message"));

        JSONObject access = new JSONObject().put("apiUrl", "http://localhost:1/api").put("token", "t0k3n");
        assertTrue(autofill("setSyncAccess", new JSONObject().put("access", access)).getBoolean("success"));
        assertEquals("t0k3n", SyncAccessStore.load(activity).getString("token"));
        // Access is kept in the "zenberio_autofill_sync" preferences under "sealed". The token
        // must not appear there as plain text, yet SyncAccessStore.load still returns it.
        assertFalse(activity.getSharedPreferences("zenberio_autofill_sync", 0).getString("sealed", "").contains("t0k3n"));
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosForUniqueWork(BackgroundSync.WORK_NAME).get().size());

        // Calling setSyncAccess with no "access" option removes the stored access and cancels the
        // unique work, which then stays listed with state CANCELLED.
        assertTrue(autofill("setSyncAccess", new JSONObject()).getBoolean("success"));
        assertNull(SyncAccessStore.load(activity));
        assertEquals(WorkInfo.State.CANCELLED,
            WorkManager.getInstance(activity).getWorkInfosForUniqueWork(BackgroundSync.WORK_NAME).get().get(0).getState());
    }

    @Test
    public void forgetUnlockDropsTheRememberedKey() throws Exception {
        AutofillUnlockCache.save(activity, new byte[32], 5);
        assertNotNull(AutofillUnlockCache.load(activity));
        assertTrue(autofill("forgetUnlock", new JSONObject()).getBoolean("success"));
        assertNull(AutofillUnlockCache.load(activity));
    }

    @Test
    public void storeAnswersUnpaidWithoutPlay() throws Exception {
        // installSource must include a googlePlay key whatever its value, and "store" comes back
        // as JSON null.
        assertTrue(store("installSource", new JSONObject()).getJSONObject("data").has("googlePlay"));
        assertTrue(store("store", new JSONObject()).getJSONObject("data").isNull("store"));
    }

    @Test
    public void productsAndPurchaseFailWithoutPlay() throws Exception {
        // Without ids the call fails validation with "ids is required". With ids it still reports
        // failure, because no store billing answers in this environment.
        assertEquals("ids is required", store("products", new JSONObject()).getJSONObject("error").getString("message"));
        JSONObject products = store("products", new JSONObject().put("ids", new JSONArray().put("premium")));
        assertFalse(products.getBoolean("success"));
        JSONObject purchase = store("purchase", new JSONObject().put("id", "premium"));
        assertEquals("unavailable", purchase.getJSONObject("error").getString("code"));
    }

    @Test
    public void pendingPurchasesFinishAndManageSubscriptions() throws Exception {
        // With the id "premium:monthly", only the part before the colon becomes the sku in the
        // subscriptions link, with this app's package added.
        assertEquals(0, store("pendingPurchases", new JSONObject()).getJSONObject("data").getJSONArray("purchases").length());
        assertTrue(store("finish", new JSONObject().put("id", "token")).getBoolean("success"));
        assertTrue(store("manageSubscriptions", new JSONObject().put("id", "premium:monthly")).getBoolean("success"));
        assertEquals("https://play.google.com/store/account/subscriptions?sku=premium&package=com.zenberio.capacitor",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
