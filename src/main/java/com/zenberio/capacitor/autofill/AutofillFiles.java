/*
 * Stores the autofill snapshot, its sync overlay and a queue of pending actions as files in an
 * autofill directory in app storage. Each write goes to a temporary file, is synced to disk, then
 * renamed into place. Replacing the snapshot deletes the overlay, and an overlay is stored only
 * while the snapshot it names is current. Actions queued by appendPending are returned by
 * takePending until acknowledgePending deletes them.
 */
package com.zenberio.capacitor.autofill;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public final class AutofillFiles {
    private AutofillFiles() {}

    /**
     * Guards both the snapshot rename with its overlay delete and the whole check-merge-write in
     * storeOverlay, so an overlay cannot be written for a snapshot that was just replaced.
     */
    private static final Object OVERLAY_LOCK = new Object();

    private static File directory(Context context) {
        File directory = new File(context.getFilesDir(), "autofill");
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    private static File pending(Context context) {
        File directory = new File(directory(context), "pending");
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    public static void writeSnapshot(Context context, String snapshot) throws IOException {
        File directory = directory(context);
        File target = new File(directory, "snapshot.json");
        File temporary = new File(directory, "snapshot.json.tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(snapshot.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        synchronized (OVERLAY_LOCK) {
            // Replace the snapshot first, then drop the overlay that belonged
            // to the previous snapshot.
            if (!temporary.renameTo(target)) throw new IOException("snapshot rename failed");
            // Deleted only after the rename succeeds, because the old overlay was built against
            // the previous snapshot and no longer applies.
            new File(directory, "overlay.json").delete();
        }
    }

    public static SyncOverlay readOverlay(Context context) {
        try {
            File target = new File(directory(context), "overlay.json");
            if (!target.exists()) return null;
            String json = new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);
            return SyncOverlay.fromJson(json);
        } catch (IOException | JSONException ignored) {
            // An unreadable overlay is treated as no overlay.
            return null;
        }
    }

    public static boolean storeOverlay(Context context, SyncOverlay overlay) throws IOException {
        synchronized (OVERLAY_LOCK) {
            try {
                String snapshot = readSnapshot(context);
                // Example: an overlay whose snapshot field differs from the stored snapshot's
                // updatedAt returns false and writes nothing; a missing snapshot does the same,
                // and a snapshot that fails to parse surfaces as IOException.
                if (snapshot == null || !new AutofillSnapshot(snapshot).updatedAt.equals(overlay.snapshot)) {
                    return false;
                }
                SyncOverlay existing = readOverlay(context);
                // merge(existing) is called on the incoming overlay, which is then what gets
                // written; readOverlay takes no lock itself but runs inside OVERLAY_LOCK here.
                if (existing != null) overlay.merge(existing);
                File target = new File(directory(context), "overlay.json");
                File temporary = new File(directory(context), "overlay.json.tmp");
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    out.write(overlay.toJson().getBytes(StandardCharsets.UTF_8));
                    out.getFD().sync();
                }
                if (!temporary.renameTo(target)) throw new IOException("overlay rename failed");
                return true;
            } catch (JSONException e) { throw new IOException("overlay", e); }
        }
    }

    public static String readSnapshot(Context context) throws IOException {
        File target = new File(directory(context), "snapshot.json");
        if (!target.exists()) return null;
        return new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);
    }

    public static void appendPending(Context context, String action) throws IOException {
        File target = new File(pending(context), UUID.randomUUID() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(action.getBytes(StandardCharsets.UTF_8)); out.getFD().sync();
        }
        // Only the rename to .json commits the action; takePending and acknowledgePending ignore
        // files still named .tmp.
        File committed = new File(target.getParentFile(), target.getName().replace(".tmp", ".json"));
        if (!target.renameTo(committed)) throw new IOException("pending rename failed");
    }

    public static List<String> takePending(Context context) {
        List<String> actions = new ArrayList<>();
        File directory = pending(context);
        File[] files = directory.listFiles();
        if (files != null) {
            // Sorted by modification time so actions come back roughly in queue order; the sort is
            // stable, so equal times keep listing order.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                if (!file.getName().endsWith(".json")) continue;
                // Unreadable files are skipped, and nothing is deleted here, so the same actions
                // are returned again until acknowledged.
                try { actions.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)); }
                catch (IOException ignored) {}
            }
        }
        return actions;
    }

    public static void acknowledgePending(Context context, List<String> actions) throws IOException {
        File[] files = pending(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!file.getName().endsWith(".json")) continue;
            String action = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Files are matched by content, so every queued file whose text equals an acknowledged
            // action is deleted, duplicates included; a read failure aborts the loop with
            // IOException.
            if (actions.contains(action) && !file.delete()) throw new IOException("pending acknowledge failed");
        }
    }

    public static void clear(Context context) {
        delete(directory(context));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // Depth-first, because File.delete fails on a directory that still has children.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
