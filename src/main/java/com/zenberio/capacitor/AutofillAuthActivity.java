/*
 * Runs the screen that the Android autofill framework opens to authenticate a fill request. It
 * loads the encrypted snapshot from disk, unlocks it with a remembered key, the master password or
 * a biometric keystore cipher, and returns the chosen entry as a Dataset in the authentication
 * result. It can also save a new login: the form builds an operation, seals it with the snapshot's
 * public key and queues it before filling. `openForAutofill` fills the shared `snapshot`,
 * `saveContext` and `icons` state, and `currentSnapshot` guards every step that caches a key,
 * shows entries or fills. Password derivation runs on a single worker thread, and its results are
 * posted back through the main-thread handler.
 */
package com.zenberio.capacitor;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.autofill.Dataset;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.zenberio.capacitor.autofill.AutofillCrypto;
import com.zenberio.capacitor.autofill.AutofillEntry;
import com.zenberio.capacitor.autofill.AutofillFiles;
import com.zenberio.capacitor.autofill.AutofillMatcher;
import com.zenberio.capacitor.autofill.AutofillSnapshot;
import com.zenberio.capacitor.autofill.PendingSeal;
import com.zenberio.capacitor.autofill.SystemPasswordGenerator;
import com.zenberio.capacitor.autofill.Totp;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity ends with RESULT_OK plus a dataset from `fill`, or with RESULT_CANCELED when the
 * snapshot on disk has changed or a result was already returned.
 */
public class AutofillAuthActivity extends AppCompatActivity {
  /**
   * Loaded once in onCreate and compared against disk later; null means the file was missing or
   * failed to parse, and then only the not-ready message is shown.
   */
  private AutofillSnapshot snapshot;
  /**
   * Autofill ids of the requesting form; each is null when the request has no such field, and
   * `fill` sets only the non-null ones.
   */
  private AutofillId usernameId, passwordId;
  private AutofillId otpId;
  private String domain, packageName;
  /**
   * `completed` makes `fill` return at most one dataset, `biometricInProgress` blocks a second
   * prompt while one is open, and `automaticBiometricsPending` triggers a single automatic prompt
   * on first window focus.
   */
  private boolean newPassword, completed, biometricInProgress, automaticBiometricsPending;
  private LinearLayout content;
  /**
   * Decrypted icon bytes keyed by host, replaced by `openForAutofill`; empty until an unlock
   * succeeds, so tiles fall back to letters.
   */
  private Map<String, byte[]> icons = new HashMap<>();
  /**
   * Decrypted save options (targets, neverSave lists, editable uuids, entry scopes); while null,
   * the add-login button is hidden.
   */
  private JSONObject saveContext;
  /**
   * A single thread, so password derivations run one at a time and off the UI thread; it is shut
   * down in onDestroy.
   */
  private final ExecutorService cryptoWorker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Volatile because the worker and background sync threads read it after onDestroy sets it on the
   * main thread.
   */
  private volatile boolean closed;

  // True while the activity is open and the snapshot on disk still matches the loaded one.
  private boolean currentSnapshot() {
    // The file is re-read and re-parsed on every call, so each check reflects what a background
    // sync may have written since onCreate.
    if (closed || snapshot == null) return false;
    try {
      String snapshotJson = AutofillFiles.readSnapshot(this);
      if (snapshotJson == null) return false;
      AutofillSnapshot current = new AutofillSnapshot(snapshotJson);
      // Only the entry data and the protected symmetric key take part; a mismatch in either, or
      // any read or parse exception, reports the snapshot as stale.
      return current.entries.equals(snapshot.entries)
          && current.protectedSymmetricKey.equals(snapshot.protectedSymmetricKey);
    } catch (Exception e) { return false; }
  }

  @Override protected void onDestroy() {
    // Set before the worker is stopped so tasks already running see the activity as closed when
    // they call `currentSnapshot`.
    closed = true;
    cryptoWorker.shutdownNow();
    // Drops unlock results and error messages the worker posted but the main thread has not yet
    // run.
    main.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // FLAG_SECURE keeps the decrypted list and the password fields out of screenshots and screen
    // capture.
    getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
        android.view.WindowManager.LayoutParams.FLAG_SECURE);
    Intent intent = getIntent();
    usernameId = intent.getParcelableExtra("zenberio.autofill.username");
    passwordId = intent.getParcelableExtra("zenberio.autofill.password");
    domain = intent.getStringExtra("zenberio.autofill.domain");
    packageName = intent.getStringExtra("zenberio.autofill.package");
    newPassword = intent.getBooleanExtra("zenberio.autofill.new-password", false);
    otpId = intent.getParcelableExtra("zenberio.autofill.otp");
    try {
      String snapshotJson = AutofillFiles.readSnapshot(this);
      // Any read or parse failure is treated like a missing snapshot.
      snapshot = snapshotJson == null ? null : new AutofillSnapshot(snapshotJson);
    } catch (Exception e) { snapshot = null; }
    // The shell is built before the null check because `message` adds to `content`.
    buildShell();
    if (snapshot == null) { message(getString(R.string.zenberio_autofill_not_ready)); return; }
    // A remembered key is looked for only when remembering is enabled (unlockMinutes > 0) and
    // cursors exist; this load only tests that a key is present.
    byte[] cachedKey = snapshot.unlockMinutes > 0 && snapshot.cursors != null ? AutofillUnlockCache.load(this) : null;
    boolean cached = cachedKey != null;
    // The probe copy is wiped at once, and `openRemembered` loads the key again when it actually
    // needs it.
    if (cachedKey != null) java.util.Arrays.fill(cachedKey, (byte) 0);
    // With a remembered key, the sync gets up to 2000 ms before the list is built; if the file
    // then differs from the loaded snapshot, `showEntries` ends the activity with RESULT_CANCELED.
    if (cached) {
      new Thread(() -> {
        BackgroundSync.run(getApplicationContext(), 2000);
        runOnUiThread(() -> {
          // The thread can outlive the activity, so closed and finishing are checked before the
          // remembered key is tried; the unlock screen is shown only if that key fails.
          if (!closed && !isFinishing() && !openRemembered()) showUnlock();
        });
      }).start();
      return;
    }
    // A remembered key shows the list without a prompt, but only once it opens the
    // current snapshot (openRemembered clears it on failure).
    if (openRemembered()) return;
    // Refresh in the background with a deadline while the unlock screen is shown.
    if (snapshot.cursors != null) {
      // This sync is not awaited; the unlock screen appears at once, and a later snapshot change
      // is caught by `currentSnapshot` before anything is shown or filled.
      new Thread(() -> BackgroundSync.run(getApplicationContext(), 3000)).start();
    }
    showUnlock();
    // After a rotation, the saved flag stops a second automatic prompt; the remembered-key paths
    // return earlier and leave this false, so they never prompt.
    automaticBiometricsPending = state == null ||
        !state.getBoolean("automaticBiometricsAttempted");
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    // Saves whether the automatic prompt has already been used, the inverse of the pending flag.
    state.putBoolean("automaticBiometricsAttempted", !automaticBiometricsPending);
    super.onSaveInstanceState(state);
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // The prompt waits for window focus, and the flag is cleared before prompting so later focus
    // changes do not open it again.
    if (hasFocus && automaticBiometricsPending && !closed && !isFinishing()) {
      automaticBiometricsPending = false;
      if (biometricEnabled()) unlockWithBiometrics();
    }
  }

  /**
   * Side effects come before the entry list: `saveContext` and `icons` are replaced first, and
   * `openWithOverlay` merges the on-disk overlay using the new save context; a wrong key throws
   * here.
   */
  private List<AutofillEntry> openForAutofill(byte[] key) throws AutofillCrypto.CryptoException {
    saveContext = snapshot.openSaveContext(key);
    icons = snapshot.openIcons(key);
    return snapshot.openWithOverlay(key, AutofillFiles.readOverlay(this), saveContext);
  }

  private boolean openRemembered() {
    // When remembering is disabled, any key left in the cache is cleared so it cannot be used
    // later.
    if (snapshot.unlockMinutes <= 0) {
      AutofillUnlockCache.clear(this);
      return false;
    }
    byte[] cachedKey = AutofillUnlockCache.load(this);
    if (cachedKey == null) return false;
    try {
      // Success means the cached key decrypted everything and the list was built in matched-only
      // mode.
      showEntries(openForAutofill(cachedKey), false);
      return true;
    } catch (Exception e) {
      // The cached key no longer opens the current snapshot; forget it.
      AutofillUnlockCache.clear(this);
      return false;
    } finally {
      // The loaded key copy is wiped on success and on failure alike.
      java.util.Arrays.fill(cachedKey, (byte) 0);
    }
  }

  private void buildShell() {
    ScrollView scroll = new ScrollView(this);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(24);
    content.setPadding(pad, pad, pad, pad);
    scroll.addView(content);
    scroll.setBackgroundColor(color(R.color.zenberio_background));
    setContentView(scroll);
  }

  private void header() {
    // Every screen starts by clearing `content`, so calling `header` is what switches screens.
    content.removeAllViews();
    // Brand header: the app mark and the target the credential would be filled into.
    // The lock image is decorative and hidden from accessibility.
    android.widget.ImageView lock = new android.widget.ImageView(this);
    lock.setImageResource(R.drawable.zenberio_lock);
    lock.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    content.addView(lock, new LinearLayout.LayoutParams(dp(32), dp(40)));
    TextView brand = text(getString(R.string.zenberio_autofill_brand), 20, true, color(R.color.zenberio_text));
    content.addView(brand);
    // App requests have no domain, so the package name is shown as the target instead.
    TextView target = text(domain == null ? packageName : domain, 14, false, color(R.color.zenberio_muted));
    target.setPadding(0, dp(4), 0, dp(20));
    content.addView(target);
  }

  private void showUnlock() {
    header();
    EditText password = new EditText(this);
    password.setHint(R.string.zenberio_autofill_master_password);
    password.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
    password.setTextColor(color(R.color.zenberio_text));
    password.setHintTextColor(color(R.color.zenberio_muted));
    password.setBackgroundTintList(android.content.res.ColorStateList.valueOf(color(R.color.zenberio_accent)));
    // Disabling state saving keeps the typed master password out of the saved instance Bundle, and
    // the autofill flag keeps this field out of autofill requests.
    password.setSaveEnabled(false);
    password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    content.addView(password);
    Button unlock = button(getString(R.string.zenberio_autofill_unlock_button), true);
    // The text is read at click time, and the button is passed along so the worker result can
    // restore it.
    unlock.setOnClickListener(v -> unlockWithPassword(password.getText().toString(), unlock));
    content.addView(unlock);
    if (biometricEnabled()) {
      Button bio = button(getString(R.string.zenberio_autofill_use_biometrics), false);
      bio.setOnClickListener(v -> unlockWithBiometrics());
      content.addView(bio);
    }
  }

  private void unlockWithPassword(String password, Button unlock) {
    // An empty password is ignored without any message.
    if (password.isEmpty()) return;
    // Disabling the button prevents a second derivation from queueing behind the first on the
    // worker.
    unlock.setEnabled(false);
    unlock.setText(R.string.zenberio_autofill_unlocking);
    cryptoWorker.execute(() -> {
      try {
        // Derivation runs on the worker thread; the key is wiped in the finally block below
        // whether or not decryption succeeds.
        byte[] key = snapshot.masterKey(password);
        try {
          // Decrypting with the just-derived key is the success test.
          List<AutofillEntry> entries = openForAutofill(key);
          // Holding the cache class lock makes the freshness check and the save one step with
          // respect to the biometric path, which takes the same lock.
          synchronized (AutofillUnlockCache.class) {
            // The activity may have closed or the snapshot changed while the key was derived; the
            // request then ends, as in `showEntries`, rather than leaving the button disabled.
            if (!currentSnapshot()) { main.post(() -> { setResult(RESULT_CANCELED); finish(); }); return; }
            AutofillUnlockCache.save(this, key, snapshot.unlockMinutes);
          }
          // Views may only change on the main thread, and the snapshot is checked again because
          // disk may have changed between caching the key and this post running.
          main.post(() -> {
            // Destroyed or snapshot moved meanwhile: the request ends.
            if (!currentSnapshot()) { setResult(RESULT_CANCELED); finish(); return; }
            showEntries(entries, false);
          });
        } finally { java.util.Arrays.fill(key, (byte) 0); }
      } catch (Exception e) {
        // Every exception, a wrong password or any other decryption failure, re-enables the button
        // and shows the wrong-password message.
        main.post(() -> {
          unlock.setEnabled(true);
          unlock.setText(R.string.zenberio_autofill_unlock_button);
          message(getString(R.string.zenberio_autofill_wrong_password));
        });
      }
    });
  }

  private boolean biometricEnabled() {
    android.content.SharedPreferences prefs = getSharedPreferences("zenberio_biometric", MODE_PRIVATE);
    // Both a stored sealed key in the "zenberio_biometric" preferences and an available strong
    // biometric are required; either missing hides the button and skips the automatic prompt.
    return prefs.contains("master_key") && BiometricManager.from(this)
        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
  }

  private void unlockWithBiometrics() {
    if (biometricInProgress || closed || isFinishing() || !biometricEnabled()) return;
    android.content.SharedPreferences prefs = getSharedPreferences("zenberio_biometric", MODE_PRIVATE);
    // The sealed key is stored as NO_WRAP Base64.
    byte[] sealed = Base64.decode(prefs.getString("master_key", ""), Base64.NO_WRAP);
    // Prepare the keystore cipher before opening the prompt; an unusable key shows nothing.
    final javax.crypto.Cipher cipher;
    try {
      // The cipher is created before the prompt so it can be bound in the CryptoObject; any
      // keystore failure returns silently and leaves the password path.
      cipher = KeystoreCipher.decryptor(
          KeystoreCipher.key("zenberio_biometric_key", true), sealed);
    } catch (Exception e) { return; }
    BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
        .setTitle(getString(R.string.zenberio_autofill_biometric_reason))
        .setNegativeButtonText(getString(R.string.zenberio_autofill_use_password))
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .setConfirmationRequired(false).build();
    // Set just before `authenticate` and cleared in both callbacks, so a double tap does not stack
    // prompts.
    biometricInProgress = true;
    new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
        new BiometricPrompt.AuthenticationCallback() {
          @Override public void onAuthenticationError(int code, CharSequence message) {
            // Cancelling, tapping the negative "use password" button and hardware errors all
            // arrive here; only the flag is reset and the unlock screen stays.
            biometricInProgress = false;
          }
          @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
            biometricInProgress = false;
            if (closed || isFinishing()) return;
            try {
              // The decrypt uses the cipher from the authentication result, which the prompt has
              // authorized for this operation.
              byte[] raw = KeystoreCipher.open(r.getCryptoObject().getCipher(), sealed);
              // Only the first 32 bytes are used as the key; a shorter plaintext would be
              // zero-padded to 32 by `Arrays.copyOf`, and the full plaintext is wiped right after.
              byte[] key = java.util.Arrays.copyOf(raw, 32);
              java.util.Arrays.fill(raw, (byte) 0);
              try {
                List<AutofillEntry> entries = openForAutofill(key);
                synchronized (AutofillUnlockCache.class) {
                  if (!currentSnapshot()) return;
                  AutofillUnlockCache.save(AutofillAuthActivity.this, key, snapshot.unlockMinutes);
                }
                // The callback runs on the main executor, so the list is built directly;
                // `showEntries` checks freshness once more.
                showEntries(entries, false);
              } finally { java.util.Arrays.fill(key, (byte) 0); }
            } catch (Exception ignored) {
              // Any failure after authentication, including a key that no longer opens the
              // snapshot, falls back to a hint to use the password.
              message(getString(R.string.zenberio_autofill_use_password));
            }
          }
        }).authenticate(info, new BiometricPrompt.CryptoObject(cipher));
  }

  private void showEntries(List<AutofillEntry> entries, boolean allMode) {
    // A snapshot that changed after unlocking cancels the whole request rather than showing
    // outdated entries.
    if (!currentSnapshot()) {
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    header();
    // Saving a login is offered only for password or username requests and only once the save
    // context is decrypted.
    if (!otpOnly() && saveContext != null) {
      Button add = button(getString(R.string.zenberio_autofill_add_login), false);
      add.setOnClickListener(v -> showSaveForm(entries));
      content.addView(add);
    }
    List<AutofillEntry> candidates = new ArrayList<>();
    // A null host (app request) skips the per-host block check below.
    String requestHost = AutofillMatcher.normalizedHost(domain);
    for (AutofillEntry entry : entries) {
      // Skip entries excluded for this app or blocked for this host.
      if (entry.excludedApps.contains(packageName)) continue;
      if (requestHost != null && AutofillMatcher.blocked(entry, requestHost)) continue;
      candidates.add(entry);
    }
    if (otpOnly()) candidates = withTotp(candidates); // 2FA fields only fill entries with a TOTP secret
    // The same message covers lists emptied by the app or host exclusions and lists emptied by the
    // TOTP filter.
    if (candidates.isEmpty()) {
      message(getString(R.string.zenberio_autofill_no_totp));
      return;
    }
    // Web requests match by host and app requests by package name.
    List<AutofillEntry> matched = domain != null
        ? AutofillMatcher.forHost(candidates, domain)
        : AutofillMatcher.forApp(candidates, packageName);
    // Example: with 5 candidates and 2 matches, the 2 are shown with a show-all button; with 0
    // matches, all 5 are shown under the warning.
    List<AutofillEntry> visible = allMode || matched.isEmpty() ? candidates : matched;
    if (matched.isEmpty()) {
      TextView warning = text(getString(R.string.zenberio_autofill_no_match), 14, false, color(R.color.zenberio_muted));
      warning.setPadding(0, 0, 0, dp(12));
      content.addView(warning);
    }
    for (AutofillEntry entry : visible) {
      // Matching uses list membership, so every entry shown through show-all or the no-match
      // fallback goes through the confirmation dialog in `pick`.
      boolean exactMatch = matched.contains(entry);
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(android.view.Gravity.CENTER_VERTICAL);
      row.setPadding(0, dp(12), 0, dp(12));
      View tile = tile(entry);
      row.addView(tile);
      LinearLayout texts = new LinearLayout(this);
      texts.setOrientation(LinearLayout.VERTICAL);
      texts.setPadding(dp(12), 0, 0, 0);
      // Entries with an empty title show the username as their main line.
      texts.addView(text(entry.title.isEmpty() ? entry.username : entry.title, 16, true,
          color(R.color.zenberio_text)));
      texts.addView(text(entry.username, 13, false, color(R.color.zenberio_muted)));
      // Zero width with weight 1 makes the text column take the row width left after the tile.
      row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      row.setOnClickListener(v -> pick(entry, exactMatch));
      content.addView(row);
    }
    // Non-matching entries are listed only on request.
    if (!allMode && !matched.isEmpty() && matched.size() < candidates.size()) {
      Button all = button(getString(R.string.zenberio_autofill_show_all), false);
      // `candidates` may be reassigned by the TOTP filter, so the lambda captures this final copy.
      List<AutofillEntry> allCandidates = candidates;
      // The screen is rebuilt in all mode, where the condition above is false, so the button does
      // not appear again.
      all.setOnClickListener(v -> showEntries(allCandidates, true));
      content.addView(all);
    }
  }

  /**
   * Each field is appended to `content` as it is created, so the call order sets the form order;
   * saving state and autofill are disabled as on the unlock field.
   */
  private EditText saveField(int hint, String initial, boolean password) {
    EditText input = new EditText(this);
    input.setHint(hint);
    input.setText(initial);
    input.setTextColor(color(R.color.zenberio_text));
    input.setHintTextColor(color(R.color.zenberio_muted));
    input.setInputType(password ? android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        : android.text.InputType.TYPE_CLASS_TEXT);
    input.setSaveEnabled(false);
    input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    content.addView(input);
    return input;
  }

  private void showSaveForm(List<AutofillEntry> pickerEntries) {
    header();
    // The title defaults to the domain, or to the package name for app requests.
    EditText title = saveField(R.string.zenberio_autofill_login_title, domain == null ? packageName : domain, false);
    EditText username = saveField(R.string.zenberio_autofill_login_username, "", false);
    EditText password = saveField(R.string.zenberio_autofill_login_password, "", true);
    CheckBox show = new CheckBox(this);
    show.setText(R.string.zenberio_autofill_show_password);
    show.setTextColor(color(R.color.zenberio_text));
    show.setOnCheckedChangeListener((v, checked) -> password.setTransformationMethod(
        checked ? null : android.text.method.PasswordTransformationMethod.getInstance()));
    content.addView(show);
    Button generate = button(getString(R.string.zenberio_autofill_generate_password), false);
    // Generating replaces whatever the user typed.
    generate.setOnClickListener(v -> password.setText(SystemPasswordGenerator.generate()));
    content.addView(generate);

    Spinner spinner = new Spinner(this);
    // Each target object supplies the keys title, scope, places, audience and ownersGroup read
    // below; a missing array leaves the spinner empty and blocks saving.
    JSONArray targets = saveContext.optJSONArray("targets");
    List<String> titles = new ArrayList<>();
    for (int i = 0; targets != null && i < targets.length(); i++) {
      titles.add(targets.optJSONObject(i).optString("title"));
    }
    spinner.setAdapter(new android.widget.ArrayAdapter<>(this,
        android.R.layout.simple_spinner_dropdown_item, titles));
    for (int i = 0; targets != null && i < targets.length(); i++) {
      // Every target whose scope equals defaultScope is selected in turn, so the last match wins;
      // with no match the spinner stays on position 0.
      if (targets.optJSONObject(i).optString("scope").equals(saveContext.optString("defaultScope"))) {
        spinner.setSelection(i);
      }
    }
    content.addView(text(getString(R.string.zenberio_autofill_login_space), 14, false,
        color(R.color.zenberio_muted)));
    content.addView(spinner);
    // Place and audience pickers follow the selected target; places are shown only when the
    // target lists some, the audience only when the target allows choosing one.
    TextView placeLabel = text(getString(R.string.zenberio_autofill_login_place), 14, false, color(R.color.zenberio_muted));
    Spinner placeSpinner = new Spinner(this);
    final TextView audienceLabel = text(getString(R.string.zenberio_autofill_login_audience), 14, false, color(R.color.zenberio_muted));
    final Spinner audienceSpinner = new Spinner(this);
    final TextView audienceHint = text(getString(R.string.zenberio_autofill_audience_pick_hint), 13, false, color(R.color.zenberio_muted));
    audienceSpinner.setAdapter(new android.widget.ArrayAdapter<>(this,
        android.R.layout.simple_spinner_dropdown_item,
        new String[] {
            getString(R.string.zenberio_autofill_audience_only_me),
            getString(R.string.zenberio_autofill_audience_everyone),
            getString(R.string.zenberio_autofill_audience_pick),
        }));
    // Parallel to the place spinner shifted by one, since spinner position 0 is the fixed "whole"
    // option.
    final List<JSONObject> places = new ArrayList<>();
    final Runnable refreshAudience = () -> {
      JSONObject target = targets == null ? null : targets.optJSONObject(spinner.getSelectedItemPosition());
      int placeIndex = placeSpinner.getSelectedItemPosition();
      // Example: spinner position 2 maps to places.get(1); position 0, or a position beyond the
      // list, means no specific place.
      JSONObject place = placeIndex > 0 && placeIndex <= places.size() ? places.get(placeIndex - 1) : null;
      // A place that is the target's owners group leaves no audience to choose.
      boolean insideOwned = place != null && "group".equals(place.optString("kind"))
          && target != null && !target.isNull("ownersGroup")
          && place.optInt("id") == target.optInt("ownersGroup");
      // The audience row shows only when the target allows an audience and the chosen place is not
      // the target's owners group.
      boolean showAudience = target != null && target.optBoolean("audience") && !insideOwned;
      audienceLabel.setVisibility(showAudience ? View.VISIBLE : View.GONE);
      audienceSpinner.setVisibility(showAudience ? View.VISIBLE : View.GONE);
      // The extra hint shows only for the third audience option, the "pick" choice.
      audienceHint.setVisibility(showAudience && audienceSpinner.getSelectedItemPosition() == 2
          ? View.VISIBLE : View.GONE);
    };
    final Runnable refreshPlaces = () -> {
      places.clear();
      JSONObject targetNow = targets == null ? null : targets.optJSONObject(spinner.getSelectedItemPosition());
      JSONArray placeDescriptors = targetNow == null ? null : targetNow.optJSONArray("places");
      List<String> placeTitles = new ArrayList<>();
      placeTitles.add(getString(R.string.zenberio_autofill_place_whole));
      for (int i = 0; placeDescriptors != null && i < placeDescriptors.length(); i++) {
        places.add(placeDescriptors.optJSONObject(i));
        placeTitles.add(placeDescriptors.optJSONObject(i).optString("name"));
      }
      placeSpinner.setAdapter(new android.widget.ArrayAdapter<>(this,
          android.R.layout.simple_spinner_dropdown_item, placeTitles));
      int explicitPlaces = places.isEmpty() ? View.GONE : View.VISIBLE;
      placeLabel.setVisibility(explicitPlaces);
      placeSpinner.setVisibility(explicitPlaces);
      // A target change resets the audience to its first option, since the previous choice may not
      // apply to the new target.
      audienceSpinner.setSelection(0);
      refreshAudience.run();
    };
    AdapterView.OnItemSelectedListener refreshAudienceListener =
        new AdapterView.OnItemSelectedListener() {
          @Override public void onItemSelected(AdapterView<?> parent, View view,
              int position, long id) { refreshAudience.run(); }
          @Override public void onNothingSelected(AdapterView<?> parent) {}
        };
    // One listener serves both the place and audience spinners because either choice can change
    // what the audience section shows.
    placeSpinner.setOnItemSelectedListener(refreshAudienceListener);
    audienceSpinner.setOnItemSelectedListener(refreshAudienceListener);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        refreshPlaces.run();
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    content.addView(placeLabel);
    content.addView(placeSpinner);
    content.addView(audienceLabel);
    content.addView(audienceSpinner);
    content.addView(audienceHint);
    // Runs once now so the place list and visibility match the preselected target before any
    // selection event arrives.
    refreshPlaces.run();
    // Evaluated only at save time, so it reads the spinners as they are when the button is
    // pressed.
    final Supplier<JSONObject> destinationExtras = () -> {
      JSONObject extras = new JSONObject();
      JSONObject place = null;
      int placeIndex = placeSpinner.getSelectedItemPosition();
      // A hidden place spinner contributes nothing even if it holds a stale position.
      if (placeSpinner.getVisibility() == View.VISIBLE
          && placeIndex > 0 && placeIndex <= places.size()) {
        place = places.get(placeIndex - 1);
      }
      try {
        if (place != null) {
          // A "folder" place sends folderId; any other kind sends groupId.
          extras.put("folder".equals(place.optString("kind")) ? "folderId" : "groupId",
              place.optInt("id"));
        }
        // Only a visible audience section contributes a choice.
        if (audienceSpinner.getVisibility() == View.VISIBLE) {
          // Positions 0, 1 and 2 map to mine, all and pick; Math.max turns an invalid position of
          // -1 into the first option.
          extras.put("audience", new String[] { "mine", "all", "pick" }
              [Math.max(0, audienceSpinner.getSelectedItemPosition())]);
        }
      } catch (org.json.JSONException ignored) {}
      return extras;
    };

    Button save = button(getString(R.string.zenberio_autofill_save_and_fill), true);
    save.setOnClickListener(v -> {
      // A missing password, no targets, no selected target or a stale snapshot each make the tap
      // do nothing, with no message.
      if (password.getText().length() == 0 || targets == null
          || spinner.getSelectedItemPosition() < 0 || !currentSnapshot()) return;
      JSONArray neverSaveDomains = saveContext.optJSONArray("neverSave");
      String host = AutofillMatcher.normalizedHost(domain);
      JSONArray neverSaveApps = saveContext.optJSONArray("neverSaveApps");
      // The never-save apps list applies only to app requests, where domain is null.
      for (int i = 0; domain == null && neverSaveApps != null && i < neverSaveApps.length(); i++) {
        if (neverSaveApps.optString(i).equals(packageName)) {
          message(getString(R.string.zenberio_autofill_save_failed));
          return;
        }
      }
      boolean blockedSave = false;
      for (int i = 0; host != null && neverSaveDomains != null && i < neverSaveDomains.length(); i++) {
        String blocked = neverSaveDomains.optString(i);
        // Suffix matching needs the dot: "login.example.com" is blocked by "example.com", but
        // "myexample.com" is not.
        if (host.equals(blocked) || host.endsWith("." + blocked)) blockedSave = true;
      }
      if (blockedSave) {
        message(getString(R.string.zenberio_autofill_save_failed));
        return;
      }
      List<AutofillEntry> overwrites = new ArrayList<>();
      JSONArray editable = saveContext.optJSONArray("editable");
      // An existing entry is offered for overwrite only when it is editable, belongs to the same
      // host or app, and has exactly the typed username.
      for (AutofillEntry entry : pickerEntries) {
        boolean editableEntry = false;
        for (int i = 0; editable != null && i < editable.length(); i++) {
          if (entry.uuid.equals(editable.optString(i))) editableEntry = true;
        }
        boolean samePlace = domain != null
            ? host != null && entry.hosts.contains(host) : entry.apps.contains(packageName);
        if (editableEntry && samePlace && entry.username.equals(username.getText().toString())) {
          overwrites.add(entry);
        }
      }
      // A new login passes a null target uuid together with the chosen folder or group and
      // audience.
      Runnable createNew = () -> persistManualSave(title.getText().toString(),
          username.getText().toString(),
          password.getText().toString(),
          targets.optJSONObject(spinner.getSelectedItemPosition()).optString("scope"), null, destinationExtras.get());
      if (overwrites.isEmpty()) {
        createNew.run();
        return;
      }
      List<String> labels = new ArrayList<>();
      for (AutofillEntry entry : overwrites) {
        JSONObject scopes = saveContext.optJSONObject("entryScopes");
        // An entry with no known scope gets an empty destination, and its label then omits the
        // destination part.
        String scope = scopes == null ? "" : scopes.optString(entry.uuid);
        String destination = "";
        for (int i = 0; i < targets.length(); i++) {
          if (scope.equals(targets.optJSONObject(i).optString("scope"))) {
            destination = targets.optJSONObject(i).optString("title");
          }
        }
        labels.add(entry.title + " · " + entry.username + (destination.isEmpty() ? "" : " · " + destination));
      }
      // "Save new" is appended last, so its index equals the size of the overwrite list.
      labels.add(getString(R.string.zenberio_autofill_save_new));
      new AlertDialog.Builder(this)
          .setTitle(R.string.zenberio_autofill_choose_update)
          .setItems(labels.toArray(new String[0]), (dialog, which) -> {
            if (which == overwrites.size()) {
              createNew.run();
            } else {
              // An overwrite sends empty extras, so no folder, group or audience is included for
              // updates.
              persistManualSave(title.getText().toString(), username.getText().toString(),
                  password.getText().toString(),
                  targets.optJSONObject(spinner.getSelectedItemPosition()).optString("scope"),
                  overwrites.get(which).uuid,
                  new JSONObject());
            }
          })
          .setNegativeButton(R.string.zenberio_autofill_cancel, null)
          .show();
    });
    content.addView(save);
    Button cancel = button(getString(R.string.zenberio_autofill_cancel), false);
    cancel.setOnClickListener(v -> showEntries(pickerEntries, false));
    content.addView(cancel);
  }

  private void persistManualSave(String title, String username, String password, String scope,
        String targetUuid, JSONObject destinationExtras) {
    try {
      // A stale snapshot is thrown into the catch below, so the user sees the save-failed message
      // and nothing is queued.
      if (!currentSnapshot()) throw new IllegalStateException("stale snapshot");
      JSONObject operation = new JSONObject();
      // Exactly one of url and app is set, depending on whether the request came from a website or
      // an app.
      operation.put("url", domain == null ? JSONObject.NULL : domain);
      operation.put("app", domain == null ? packageName : JSONObject.NULL);
      operation.put("username", username);
      operation.put("password", password);
      operation.put("title", title);
      operation.put("scope", scope);
      operation.put("createNew", targetUuid == null);
      java.util.Iterator<String> extraKeys = destinationExtras.keys();
      while (extraKeys.hasNext()) {
        String key = extraKeys.next();
        // Destination extras are copied over key by key; their names (folderId, groupId, audience)
        // do not collide with the fields set above.
        operation.put(key, destinationExtras.get(key));
      }
      operation.put("targetUuid", targetUuid == null ? JSONObject.NULL : targetUuid);
      // A fresh random id per save lets each queued operation be told apart.
      operation.put("operationId", java.util.UUID.randomUUID().toString());
      // The operation, including the plaintext password, is sealed with the snapshot's public key
      // before it is appended to the pending queue.
      AutofillFiles.appendPending(this, PendingSeal.sealJson(operation, snapshot.publicKeyPem));
      // Request-local entry used only to fill the current form.
      JSONObject pending = new JSONObject();
      pending.put("uuid", "pending");
      pending.put("title", title);
      pending.put("username", username);
      pending.put("password", password);
      pending.put("hosts", new JSONArray());
      pending.put("baseDomains", new JSONArray());
      pending.put("apps", new JSONArray());
      // The "pending" uuid is what lets `fill` send the password to a new-password field.
      pending.put("exactHost", true);
      // Filling ends the activity, so the form closes as soon as the save has been queued.
      fill(new AutofillEntry(pending));
    } catch (Exception e) { message(getString(R.string.zenberio_autofill_save_failed)); }
  }

  /** True when this request fills only an OTP field. */
  private boolean otpOnly() {
    // A request that also has a username or password field is not OTP-only, even when it includes
    // an OTP field.
    return otpId != null && usernameId == null && passwordId == null;
  }

  private static List<AutofillEntry> withTotp(List<AutofillEntry> entries) {
    List<AutofillEntry> result = new ArrayList<>();
    // Entries whose TOTP value does not parse are dropped.
    for (AutofillEntry entry : entries) if (Totp.parse(entry.totp) != null) result.add(entry);
    return result;
  }

  private void pick(AutofillEntry entry, boolean exactMatch) {
    // A site mismatch needs explicit confirmation.
    if (exactMatch) { fill(entry); return; }
    // Entries that do not match need a confirmation naming the target domain or package; cancel
    // leaves the list open.
    new AlertDialog.Builder(this)
        .setTitle(R.string.zenberio_autofill_confirm_title)
        .setMessage(getString(R.string.zenberio_autofill_confirm_message, domain == null ? packageName : domain))
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.zenberio_autofill_fill, (dialog, which) -> fill(entry))
        .show();
  }

  /** Returns the chosen entry as the authentication result dataset, or cancels if a result
   * was already returned or the snapshot changed. The one-time code uses this device's clock. */
  private void fill(AutofillEntry entry) {
    // The `completed` flag stops a second dataset if `fill` is reached twice, and a stale snapshot
    // cancels instead of filling outdated data.
    if (completed || !currentSnapshot()) { setResult(RESULT_CANCELED); finish(); return; }
    completed = true;
    // Dataset.Builder requires a presentation view; this one shows the entry's title and username.
    RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.zenberio_autofill_row);
    presentation.setTextViewText(R.id.zenberio_autofill_title, entry.title);
    presentation.setTextViewText(R.id.zenberio_autofill_subtitle, entry.username);
    Dataset.Builder dataset = new Dataset.Builder(presentation);
    if (usernameId != null) dataset.setValue(usernameId, AutofillValue.forText(entry.username));
    // A new-password request only receives the password just saved from this form.
    if (passwordId != null && (!newPassword || "pending".equals(entry.uuid)))
      dataset.setValue(passwordId, AutofillValue.forText(entry.password));
    // A one-time code is filled only when the request has an OTP field and the entry's secret
    // parses.
    Totp secret = otpId == null ? null : Totp.parse(entry.totp);
    if (secret != null) dataset.setValue(otpId, AutofillValue.forText(secret.code(System.currentTimeMillis())));
    // Usage is queued before the result is returned; a failure to queue it does not block the
    // fill.
    recordUsage(entry);
    Intent result = new Intent();
    // The dataset goes back through the autofill manager's authentication-result extra, and the
    // framework fills the form from it.
    result.putExtra(android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset.build());
    setResult(RESULT_OK, result);
    finish();
  }

  /** Queues a sealed usage record for a tracked entry. */
  private void recordUsage(AutofillEntry entry) {
    // Untracked entries, or a missing snapshot and therefore no public key, record nothing.
    if (!entry.tracked || snapshot == null) return;
    try {
      // The timestamp is the UTC ISO-8601 text from `Instant.toString`.
      AutofillFiles.appendPending(this, PendingSeal.sealUsage(entry.uuid,
          Instant.now().toString(), snapshot.publicKeyPem));
    } catch (Exception ignored) {}
  }

  private void message(String text) {
    // Messages are appended below the current screen and never removed, so repeated failures stack
    // up until the next `header` call.
    TextView v = text(text, 14, false, color(R.color.zenberio_danger));
    v.setPadding(0, dp(12), 0, 0);
    content.addView(v);
  }

  private int color(int resource) { return ContextCompat.getColor(this, resource); }

  private TextView text(String value, int size, boolean bold, int color) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    view.setTextColor(color);
    if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
    return view;
  }

  private Button button(String label, boolean primary) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextColor(color(primary ? R.color.zenberio_accent_text : R.color.zenberio_accent));
    // A primary button gets the accent fill; a secondary one gets color 0, a transparent
    // background with accent text.
    button.setBackgroundColor(primary ? color(R.color.zenberio_accent) : 0);
    button.setGravity(android.view.Gravity.CENTER);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
    params.topMargin = dp(12);
    button.setLayoutParams(params);
    return button;
  }

  /** Entry tile: the cached icon of the entry's first host when one decodes, otherwise an
   * accent-colored block with the first letter of the title, else the username. */
  private View tile(AutofillEntry entry) {
    GradientDrawable shape = new GradientDrawable();
    shape.setCornerRadius(dp(8));
    // Only the first host's icon is tried; a missing icon or bytes that do not decode fall back to
    // the letter tile.
    byte[] favicon = entry.hosts.isEmpty() ? null : icons.get(entry.hosts.get(0));
    android.graphics.Bitmap bitmap = favicon == null
        ? null : android.graphics.BitmapFactory.decodeByteArray(favicon, 0, favicon.length);
    if (bitmap != null) {
      android.widget.ImageView icon = new android.widget.ImageView(this);
      icon.setImageBitmap(bitmap);
      icon.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
      icon.setPadding(dp(6), dp(6), dp(6), dp(6));
      shape.setColor(color(R.color.zenberio_field));
      icon.setBackground(shape);
      icon.setLayoutParams(new LinearLayout.LayoutParams(dp(36), dp(36)));
      return icon;
    }
    String source = entry.title.isEmpty() ? entry.username : entry.title;
    String letter = source.isEmpty() ? "?"
        : source.substring(0, source.offsetByCodePoints(0, 1)).toUpperCase(java.util.Locale.ROOT);
    TextView tile = text(letter, 16, true, color(R.color.zenberio_accent_text));
    tile.setGravity(android.view.Gravity.CENTER);
    shape.setColor(color(R.color.zenberio_accent));
    tile.setBackground(shape);
    tile.setLayoutParams(new LinearLayout.LayoutParams(dp(36), dp(36)));
    return tile;
  }

  private int dp(int value) {
    // The result is truncated to an int, so fractional pixel sizes round down.
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
  }
}
