/*
 * Checks that BackgroundSync pulls server changes into the overlay that AutofillFiles stores.
 * Setup writes a sealed snapshot holding two logins, with a personal cursor of 0. On the server it
 * queues a new "Shop" login and a deletion of "bank". Each test runs a pull, either directly or as
 * WorkManager's periodic job, and reads the result back through AutofillFiles or the unlock
 * screen. Other tests cover missing or rejected access and a revoked scope.
 */
package com.zenberio.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zenberio.capacitor.autofill.AutofillFiles;
import com.zenberio.capacitor.autofill.SyncOverlay;
import com.zenberio.stubs.DeviceKeyStore;
import com.zenberio.stubs.SyncServer;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pulls changes from the sync server stand-in into the stored overlay. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TestSnapshot snapshot;
    private SyncServer server;

    @Before
    public void serverWithOneNewItemAndOneDeletion() throws Exception {
        DeviceKeyStore.install();
        // The SynchronousExecutor runs released work on the calling thread, so a job the
        // TestDriver releases has finished before the next statement runs.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        snapshot = new TestSnapshot(new JSONArray()
            .put(TestSnapshot.login("mail", "Mail", "ann", "mail-pw", "mail.example.com"))
            .put(TestSnapshot.login("bank", "Bank", "bob", "bank-pw", "bank.example.org")));
        // The personal scope starts at cursor 0. The "sync" field is an empty keys object sealed
        // under the snapshot's symmetric key.
        snapshot.json.put("cursors", new JSONObject().put("personal", 0))
            .put("sync", snapshot.seal(new JSONObject().put("keys", new JSONObject())));
        snapshot.write(context);

        server = new SyncServer("secret-token");
        // The snapshot's symmetricKey goes with the new item. The unlock test depends on this,
        // because it expects Shop to appear once the master password opens that key.
        server.put("personal", "shop", 1,
            new JSONObject().put("type", "login").put("title", "Shop").put("urls", new JSONArray().put("https://shop.example.net")),
            new JSONObject().put("username", "carol").put("password", "shop-pw"), snapshot.symmetricKey);
        server.delete("personal", "bank", 1);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Stores the server's URL with the given token, so a test can pass a token the server accepts
     * or one it rejects.
     */
    private void access(String token) throws Exception {
        SyncAccessStore.save(context, new JSONObject().put("apiUrl", server.url()).put("token", token));
    }

    @Test
    public void runStoresTheOverlayThatTheUnlockScreenShows() throws Exception {
        access("secret-token");
        BackgroundSync.run(context, 5000);
        SyncOverlay overlay = AutofillFiles.readOverlay(context);
        assertEquals(Long.valueOf(2), overlay.cursors.get("personal"));

        // other.example matches no stored host, yet entries are still listed by title. That lets
        // the checks see the merged result: Shop added, Mail kept, Bank removed.
        AutofillAuthActivity activity = AutofillAuthActivityTest.open(AutofillAuthActivityTest.request("other.example", false));
        AutofillAuthActivityTest.unlock(activity, TestSnapshot.PASSWORD);
        AutofillAuthActivityTest.await(() -> AutofillAuthActivityTest.find(activity, "Shop") != null);
        assertNotNull(AutofillAuthActivityTest.find(activity, "Mail"));
        assertNull(AutofillAuthActivityTest.find(activity, "Bank"));
    }

    @Test
    public void periodicJobPullsUntilCancelled() throws Exception {
        access("secret-token");
        BackgroundSync.schedulePeriodic(context);
        // The job is enqueued as unique work under WORK_NAME, and its id is what the TestDriver
        // needs to release it.
        UUID id = WorkManager.getInstance(context).getWorkInfosForUniqueWork(BackgroundSync.WORK_NAME).get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        // Meeting both the constraints and the period delay runs the job at once. Both queued
        // changes, the put and the delete, are therefore in the overlay by the next line.
        driver.setAllConstraintsMet(id);
        driver.setPeriodDelayMet(id);
        assertEquals(2, AutofillFiles.readOverlay(context).changes.size());

        BackgroundSync.cancel(context);
        assertTrue(WorkManager.getInstance(context).getWorkInfoById(id).get().getState().isFinished());
    }

    @Test
    public void wrongTokenOrNoAccessStoresNothing() throws Exception {
        // The first run has no access saved at all, and the second uses a token the server does
        // not accept. Neither run may create an overlay file.
        BackgroundSync.run(context, 5000);
        assertNull(AutofillFiles.readOverlay(context));
        access("stale-token");
        BackgroundSync.run(context, 5000);
        assertNull(AutofillFiles.readOverlay(context));
    }

    @Test
    public void forbiddenScopeIsMarkedRevoked() throws Exception {
        access("secret-token");
        server.revoke("personal");
        BackgroundSync.run(context, 5000);
        assertTrue(AutofillFiles.readOverlay(context).revoked.contains("personal"));
    }
}
