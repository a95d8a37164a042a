/*
 * Sends ZenberioAutofillService a FillRequest built from a real view hierarchy and inspects its
 * answer. request() lays out the given fields in a fresh activity, captures an AssistStructure and
 * wraps it in a FillRequest with id 7. fill() starts the service with a callback that collects
 * responses. Tests then look up the service's PendingIntent to AutofillAuthActivity by request
 * code 7 and read the field ids, package and new-password flag it carries.
 */
package com.zenberio.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.ICancellationSignal;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.text.InputType;
import android.view.View;
import android.view.autofill.AutofillId;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Android's autofill framework asks the app's service to fill a form another app shows. */
@RunWith(RobolectricTestRunner.class)
public class ZenberioAutofillServiceTest {
    /**
     * Only onSuccess adds to this list, and each test gets a new instance, so it holds at most one
     * response.
     */
    private final List<FillResponse> responses = new ArrayList<>();

    private FillRequest request(View... fields) {
        Activity form = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(form);
        for (View field : fields) layout.addView(field);
        form.setContentView(layout);
        AssistStructure structure = new AssistStructure(form, true, 0);
        // The system fills in the requesting activity before the service sees the structure.
        structure.setActivityComponent(new ComponentName("com.example.shop", "com.example.shop.Login"));
        List<FillContext> contexts = new ArrayList<>();
        // The first field's id is passed as the focused id.
        contexts.add(new FillContext(7, structure, fields[0].getAutofillId()));
        return new FillRequest(7, contexts, new ArrayList<>(), null, 0, null, null);
    }

    private FillResponse fill(FillRequest request) {
        ZenberioAutofillService service = Robolectric.setupService(ZenberioAutofillService.class);
        // The callback only records onSuccess. A failure or cancellation leaves the list empty,
        // which fails the size check below.
        service.onFillRequest(request, new CancellationSignal(), new android.service.autofill.FillCallback(new IFillCallback() {
            @Override public void onCancellable(ICancellationSignal cancellation) {}
            @Override public void onSuccess(FillResponse response) { responses.add(response); }
            @Override public void onFailure(int requestId, CharSequence message) {}
            @Override public IBinder asBinder() { return null; }
        }, 7));
        // A null response counts as one success, and formWithoutLoginFieldGetsNoResponse relies on
        // that.
        assertEquals(1, responses.size());
        return responses.get(0);
    }

    @Test
    public void loginFormGetsTheUnlockScreenWithItsFields() {
        Activity host = Robolectric.buildActivity(Activity.class).get();
        EditText user = new EditText(host);
        user.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        EditText password = new EditText(host);
        // The password field is found through its input type because it has no hint. Username and
        // OTP are found through their hints.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText code = new EditText(host);
        code.setAutofillHints("smsOTPCode");

        FillResponse response = fill(request(user, password, code));

        // All three ids are authentication ids, so focusing any one of them opens the unlock
        // screen.
        assertEquals(3, response.getAuthenticationIds().length);
        // FLAG_NO_CREATE returns the existing PendingIntent with request code 7 aimed at
        // AutofillAuthActivity, which is the one the service made, and creates none.
        Intent opened = shadowOf(PendingIntent.getActivity(host, 7,
            new Intent(host, AutofillAuthActivity.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)).getSavedIntent();
        AutofillId userId = opened.getParcelableExtra("zenberio.autofill.username");
        AutofillId passwordId = opened.getParcelableExtra("zenberio.autofill.password");
        AutofillId otpId = opened.getParcelableExtra("zenberio.autofill.otp");
        assertEquals(user.getAutofillId(), userId);
        assertEquals(password.getAutofillId(), passwordId);
        assertEquals(code.getAutofillId(), otpId);
        // The package comes from the component that request() set on the structure.
        assertEquals("com.example.shop", opened.getStringExtra("zenberio.autofill.package"));
        // The default of true means the check also fails if the extra is missing.
        assertTrue(!opened.getBooleanExtra("zenberio.autofill.new-password", true));
    }

    @Test
    public void newPasswordFormIsFlagged() {
        Activity host = Robolectric.buildActivity(Activity.class).get();
        EditText password = new EditText(host);
        password.setAutofillHints("newPassword");
        fill(request(password));
        Intent opened = shadowOf(PendingIntent.getActivity(host, 7,
            new Intent(host, AutofillAuthActivity.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)).getSavedIntent();
        // The "newPassword" hint sets the flag. The default of false means the extra has to be
        // present and true.
        assertTrue(opened.getBooleanExtra("zenberio.autofill.new-password", false));
    }

    @Test
    public void formWithoutLoginFieldGetsNoResponse() {
        Activity host = Robolectric.buildActivity(Activity.class).get();
        EditText search = new EditText(host);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        // A plain text field with no hint is neither username, password nor OTP, so the service
        // reports success with a null response.
        assertNull(fill(request(search)));
    }
}
