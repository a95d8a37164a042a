/*
 * Robolectric tests drive AutofillAuthActivity with the intent extras that ZenberioAutofillService
 * sends. Each test starts from a snapshot written by storeSnapshot with two logins and a sealed
 * save context. The test types into EditTexts, taps views found by their visible text, and reads
 * the filled Dataset from the activity's result. await idles the main looper between short sleeps
 * until a condition holds, so steps that finish later can be checked. Records the activity queues
 * are read back with AutofillFiles.takePending and opened through TestSnapshot.openPending.
 */
package com.zenberio.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.service.autofill.Dataset;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenberio.capacitor.autofill.AutofillFiles;
import com.zenberio.stubs.DeviceKeyStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** The unlock, list, fill and save screen as the autofill service opens it. */
@RunWith(RobolectricTestRunner.class)
public class AutofillAuthActivityTest {
    /**
     * value() looks these ids up among the Dataset's field ids to read what went into each field.
     */
    static final AutofillId USER = new AutofillId(1), PASSWORD = new AutofillId(2), OTP = new AutofillId(3);
    private TestSnapshot snapshot;

    @Before
    public void storeSnapshot() throws Exception {
        DeviceKeyStore.install();
        // "mail" is tracked and carries a plain secret, while "bank" carries an otpauth value that
        // unreadableOneTimeSecretFillsWithoutCode expects to give no code.
        JSONObject tracked = TestSnapshot.login("mail", "Mail", "ann", "mail-pw", "mail.example.com")
            .put("tracked", true).put("totp", "JBFHX9CSUMMI2IFV");
        JSONObject other = TestSnapshot.login("bank", "Bank", "bob", "bank-pw", "bank.example.org")
            .put("totp", "otpauth://totp/Bank?secret=JBFHX9CSUMMI2IFV&issuer=Bank 100%");
        snapshot = new TestSnapshot(new JSONArray().put(tracked).put(other));
        // Gives one save target with scope "personal", which savedLoginIsSealedQueuedAndFilled
        // expects in its queued operation.
        snapshot.json.put("saveContext", snapshot.seal(new JSONObject()
            .put("targets", new JSONArray().put(new JSONObject().put("title", "Personal").put("scope", "personal")))
            .put("defaultScope", "personal")));
        // Written once before each test; rememberedUnlockOpensWithoutPromptUntilItExpires rewrites
        // it after adding unlockMinutes.
        snapshot.write(RuntimeEnvironment.getApplication());
    }

    static Intent request(String domain, boolean otp) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AutofillAuthActivity.class)
            .putExtra("zenberio.autofill.username", USER).putExtra("zenberio.autofill.password", PASSWORD)
            .putExtra("zenberio.autofill.domain", domain).putExtra("zenberio.autofill.package", "com.android.chrome");
        // The OTP id is added only on request, so tests without it check a fill that has no code
        // field.
        return otp ? intent.putExtra("zenberio.autofill.otp", OTP) : intent;
    }

    static AutofillAuthActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its first screen is
        // already laid out when this returns.
        return Robolectric.buildActivity(AutofillAuthActivity.class, intent).setup().get();
    }

    /**
     * Runs up to 1000 rounds of idling plus a 10 ms sleep, about ten seconds, and stops as soon as
     * the condition holds. If it never holds, the assertion fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static List<TextView> texts(View view, List<TextView> found) {
        // Buttons and EditTexts are TextViews too, so find and tap can also reach buttons by their
        // label.
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    static TextView find(Activity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // Only shown views count, so text in layouts that are hidden at that moment never
            // matches.
            if (view.isShown() && text.equals(view.getText().toString())) return view;
        }
        return null;
    }

    /** Taps the view showing the text, or the list row that holds it. */
    static void tap(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Idling runs the main-thread work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void unlock(AutofillAuthActivity activity, String password) throws InterruptedException {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // Every EditText in the window gets the text, so the test does not depend on which one
            // is the password box.
            if (view instanceof EditText) ((EditText) view).setText(password);
        }
        tap(activity, activity.getString(R.string.zenberio_autofill_unlock_button));
    }

    static Dataset filled(Activity activity) {
        // A fill must end with RESULT_OK, and the Dataset travels in EXTRA_AUTHENTICATION_RESULT,
        // the extra the autofill framework reads back from an authentication activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
    }

    static String value(Dataset dataset, AutofillId id) {
        int index = dataset.getFieldIds().indexOf(id);
        // A field the dataset does not fill gives null, which is how the absence of a code is
        // checked.
        return index < 0 ? null : dataset.getFieldValues().get(index).getTextValue().toString();
    }

    @Test
    public void masterPasswordUnlocksAndWrongOneIsRefused() throws Exception {
        AutofillAuthActivity activity = open(request("mail.example.com", false));
        // A wrong password keeps the same activity open with an error, and the right password then
        // unlocks it.
        unlock(activity, "guess");
        await(() -> find(activity, activity.getString(R.string.zenberio_autofill_wrong_password)) != null);
        unlock(activity, TestSnapshot.PASSWORD);
        await(() -> find(activity, "Mail") != null);
    }

    @Test
    public void matchingListShowAllAndFillWithOneTimeCode() throws Exception {
        AutofillAuthActivity activity = open(request("mail.example.com", true));
        unlock(activity, TestSnapshot.PASSWORD);
        await(() -> find(activity, "Mail") != null);
        // At first only entries matching mail.example.com are listed; "Show all" brings in the
        // bank entry.
        assertNull(find(activity, "Bank"));
        tap(activity, activity.getString(R.string.zenberio_autofill_show_all));
        assertNotNull(find(activity, "Bank"));

        tap(activity, "Mail");
        Dataset dataset = filled(activity);
        assertEquals("ann", value(dataset, USER));
        assertEquals("mail-pw", value(dataset, PASSWORD));
        // The code depends on the current time, so only its six-digit form is checked.
        assertTrue(value(dataset, OTP).matches("\\d{6}"));
        // The entry is tracked, so a sealed usage record is queued for the web layer.
        List<String> pending = AutofillFiles.takePending(activity);
        assertEquals(1, pending.size());
        assertEquals("mail", snapshot.openPending(pending.get(0)).getString("uuid"));
    }

    @Test
    public void unreadableOneTimeSecretFillsWithoutCode() throws Exception {
        AutofillAuthActivity activity = open(request("bank.example.org", true));
        unlock(activity, TestSnapshot.PASSWORD);
        await(() -> find(activity, "Bank") != null);
        tap(activity, "Bank");
        Dataset dataset = filled(activity);
        assertEquals("bank-pw", value(dataset, PASSWORD));
        // The password still fills even though no code could be made from the bank secret.
        assertNull(value(dataset, OTP));
    }

    @Test
    public void nonMatchingEntryNeedsConfirmation() throws Exception {
        AutofillAuthActivity activity = open(request("shop.example.net", false));
        unlock(activity, TestSnapshot.PASSWORD);
        await(() -> find(activity, "Bank") != null);
        tap(activity, "Bank");
        // Tapping an entry that does not match shop.example.net opens a dialog instead of
        // finishing. Its positive button confirms the fill.
        assertFalse(activity.isFinishing());
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bank-pw", value(filled(activity), PASSWORD));
    }

    @Test
    public void rememberedUnlockOpensWithoutPromptUntilItExpires() throws Exception {
        // With five minutes set, the first unlock stores the key through AutofillUnlockCache, so
        // the second activity lists entries without asking.
        snapshot.json.put("unlockMinutes", 5);
        snapshot.write(RuntimeEnvironment.getApplication());
        AutofillAuthActivity first = open(request("mail.example.com", false));
        unlock(first, TestSnapshot.PASSWORD);
        await(() -> find(first, "Mail") != null);

        AutofillAuthActivity second = open(request("mail.example.com", false));
        assertNotNull(find(second, "Mail"));

        // Setting expiresAt to 1 puts the expiry in the past, so load clears the entry and the
        // third activity shows the unlock button again.
        second.getSharedPreferences("zenberio_autofill_unlock", 0).edit().putLong("expiresAt", 1).commit();
        AutofillAuthActivity third = open(request("mail.example.com", false));
        assertNull(find(third, "Mail"));
        assertNotNull(find(third, third.getString(R.string.zenberio_autofill_unlock_button)));
    }

    @Test
    public void biometricUnlockOpensThePrompt() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Creates the biometric-bound key and stores a value sealed with it, so the screen offers
        // biometrics. The value is never opened, because the prompt is not answered.
        byte[] sealed = KeystoreCipher.seal(KeystoreCipher.encryptor(KeystoreCipher.key("zenberio_biometric_key", true)), new byte[32]);
        context.getSharedPreferences("zenberio_biometric", 0).edit()
            .putString("master_key", Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);

        AppCompatActivity activity = open(request("mail.example.com", false));
        tap(activity, activity.getString(R.string.zenberio_autofill_use_biometrics));
        // The host has no sensor to answer the prompt, so the test ends at the prompt opening.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
    }

    @Test
    public void savedLoginIsSealedQueuedAndFilled() throws Exception {
        // The new-password flag is set, so the screen offers adding a login for a site that has no
        // entry yet.
        AutofillAuthActivity activity = open(request("shop.example.net", false).putExtra("zenberio.autofill.new-password", true));
        unlock(activity, TestSnapshot.PASSWORD);
        await(() -> find(activity, activity.getString(R.string.zenberio_autofill_add_login)) != null);
        tap(activity, activity.getString(R.string.zenberio_autofill_add_login));
        tap(activity, activity.getString(R.string.zenberio_autofill_generate_password));
        List<EditText> fields = new ArrayList<>();
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof EditText) fields.add((EditText) view);
        }
        // The indexes follow the EditTexts' order in the view tree: index 1 takes the username and
        // index 2 holds the generated password.
        fields.get(1).setText("carol");
        String generated = fields.get(2).getText().toString();
        assertFalse(generated.isEmpty());
        tap(activity, activity.getString(R.string.zenberio_autofill_save_and_fill));

        // The queued operation carries the request's domain as url, the typed username, the
        // generated password and the default scope. The same password also goes into the fill.
        JSONObject operation = snapshot.openPending(AutofillFiles.takePending(activity).get(0));
        assertEquals("shop.example.net", operation.getString("url"));
        assertEquals("carol", operation.getString("username"));
        assertEquals(generated, operation.getString("password"));
        assertEquals("personal", operation.getString("scope"));
        assertTrue(operation.getBoolean("createNew"));
        assertEquals(generated, value(filled(activity), PASSWORD));
    }
}
