/*
 * Pulls server changes for the stored snapshot into the stored overlay. run does one pull within a
 * deadline, with the access that SyncAccessStore keeps; without access or a snapshot it does
 * nothing, and any failure leaves the stored overlay as it was. schedulePeriodic hands run to
 * WorkManager as a unique periodic job on a network connection, and cancel removes that job.
 */
package com.zenberio.capacitor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.zenberio.capacitor.autofill.AutofillFiles;
import com.zenberio.capacitor.autofill.AutofillSnapshot;
import com.zenberio.capacitor.autofill.SyncClient;
import com.zenberio.capacitor.autofill.SyncOverlay;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class BackgroundSync {
    static final String WORK_NAME = "zenberio_autofill_sync";
    private static final long WORKER_DEADLINE_MILLIS = 60_000;

    private BackgroundSync() {}

    static void run(Context context, long millis) {
        JSONObject access = SyncAccessStore.load(context);
        if (access == null) return;
        try {
            String snapshotJson = AutofillFiles.readSnapshot(context);
            if (snapshotJson == null) return;
            AutofillSnapshot snapshot = new AutofillSnapshot(snapshotJson);
            Map<String, String> headers = new LinkedHashMap<>();
            JSONObject extra = access.optJSONObject("headers");
            for (Iterator<String> keys = extra == null ? null : extra.keys(); keys != null && keys.hasNext(); ) {
                String name = keys.next();
                headers.put(name, extra.getString(name));
            }
            long now = System.currentTimeMillis();
            SyncClient client = new SyncClient(access.getString("apiUrl"), access.getString("token"),
                headers, SyncClient.http((int) millis));
            SyncOverlay overlay = client.pull(snapshot, AutofillFiles.readOverlay(context), now + millis, now);
            if (overlay != null) AutofillFiles.storeOverlay(context, overlay);
        } catch (Exception ignored) {
            // The next run starts again from the stored overlay.
        }
    }

    static void schedulePeriodic(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(Worker.class, 15, TimeUnit.MINUTES)
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build();
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    /** The periodic job: one run with a minute's deadline. */
    public static final class Worker extends androidx.work.Worker {
        public Worker(@NonNull Context context, @NonNull WorkerParameters parameters) {
            super(context, parameters);
        }

        @NonNull
        @Override
        public Result doWork() {
            run(getApplicationContext(), WORKER_DEADLINE_MILLIS);
            return Result.success();
        }
    }
}
