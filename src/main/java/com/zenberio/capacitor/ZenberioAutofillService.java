/*
 * The app's autofill service. A fill request is answered with an authentication that opens
 * AutofillAuthActivity for the username, password and OTP fields found in the latest structure,
 * with the page's web domain or else the app's package; a structure without a username or password
 * field gets no response. Saving goes through the activity's own form, so save requests only
 * succeed.
 */
package com.zenberio.capacitor;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ZenberioAutofillService extends AutofillService {

    /** What one structure offers: the fields found and where the form comes from. */
    static final class Form {
        /**
         * Each id stays null until scan meets a matching view, and the first match wins. Null ids
         * are still put into the intent extras.
         */
        AutofillId username, password, otp;
        String domain, packageName;
        boolean newPassword;
    }

    @Override
    public void onFillRequest(FillRequest request, CancellationSignal cancellation, FillCallback callback) {
        List<FillContext> contexts = request.getFillContexts();
        AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();
        Form form = new Form();
        // For a browser page this is the browser's package, while scan takes the site from the web
        // domain.
        form.packageName = structure.getActivityComponent().getPackageName();
        // Every window's root is scanned into the same Form, so earlier windows win when a field
        // kind appears more than once.
        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            scan(structure.getWindowNodeAt(i).getRootViewNode(), form);
        }
        // A form with only an OTP field gets no response, and onSuccess(null) tells the framework
        // there is nothing to offer.
        if (form.username == null && form.password == null) {
            callback.onSuccess(null);
            return;
        }
        Intent intent = new Intent(this, AutofillAuthActivity.class)
            .putExtra("zenberio.autofill.username", form.username)
            .putExtra("zenberio.autofill.password", form.password)
            .putExtra("zenberio.autofill.otp", form.otp)
            .putExtra("zenberio.autofill.domain", form.domain)
            .putExtra("zenberio.autofill.package", form.packageName)
            .putExtra("zenberio.autofill.new-password", form.newPassword);
        // The request id as request code gives one PendingIntent per fill request, and
        // FLAG_CANCEL_CURRENT replaces one left from an earlier request with the same code.
        // FLAG_MUTABLE lets the framework add its own extras when it launches the activity.
        PendingIntent pending = PendingIntent.getActivity(this, request.getId(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        List<AutofillId> ids = new ArrayList<>();
        // Only the ids found are locked behind the authentication; a username and password with no
        // OTP give two ids. The check above guarantees at least one.
        for (AutofillId id : new AutofillId[] {form.username, form.password, form.otp}) if (id != null) ids.add(id);
        // This row is what the user sees in the autofill dropdown before the activity opens.
        RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.zenberio_autofill_row);
        presentation.setTextViewText(R.id.zenberio_autofill_title, getString(R.string.zenberio_autofill_brand));
        presentation.setTextViewText(R.id.zenberio_autofill_subtitle, getString(R.string.zenberio_autofill_unlock_button));
        callback.onSuccess(new FillResponse.Builder()
            .setAuthentication(ids.toArray(new AutofillId[0]), pending.getIntentSender(), presentation)
            .build());
    }

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        // Nothing is read from the request; the framework is only told the save succeeded.
        callback.onSuccess();
    }

    static void scan(AssistStructure.ViewNode node, Form form) {
        // The first node with a non-empty web domain, in depth-first order, fixes the domain for
        // the whole form.
        if (form.domain == null && node.getWebDomain() != null && !node.getWebDomain().isEmpty()) {
            form.domain = node.getWebDomain();
        }
        AutofillId id = node.getAutofillId();
        // Only text-valued autofill views are classified; views of other types are skipped but
        // their children are still scanned.
        if (id != null && node.getAutofillType() == android.view.View.AUTOFILL_TYPE_TEXT) {
            String kind = kind(node);
            if ("otp".equals(kind) && form.otp == null) form.otp = id;
            if ("username".equals(kind) && form.username == null) form.username = id;
            // newPassword follows whichever field took the password slot. A current-password field
            // seen before a new-password field leaves newPassword false.
            if (("password".equals(kind) || "newPassword".equals(kind)) && form.password == null) {
                form.password = id;
                form.newPassword = "newPassword".equals(kind);
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) scan(node.getChildAt(i), form);
    }

    /** Reads autofill hints first, then HTML attributes, then the input type and view id. */
    private static String kind(AssistStructure.ViewNode node) {
        // The hints, the autocomplete, type and name attributes, and the id entry are joined into
        // one lowercase string, so a word from any of them can decide the kind.
        StringBuilder words = new StringBuilder();
        if (node.getAutofillHints() != null) for (String hint : node.getAutofillHints()) words.append(hint).append(' ');
        ViewStructure.HtmlInfo html = node.getHtmlInfo();
        if (html != null && html.getAttributes() != null) {
            for (android.util.Pair<String, String> attribute : html.getAttributes()) {
                if ("autocomplete".equals(attribute.first) || "type".equals(attribute.first)
                        || "name".equals(attribute.first)) {
                    words.append(attribute.second).append(' ');
                }
            }
        }
        if (node.getIdEntry() != null) words.append(node.getIdEntry()).append(' ');
        String text = words.toString().toLowerCase(Locale.ROOT);
        // The mask keeps only the variation bits of the input type, such as password or email,
        // without its class or flags.
        int variation = node.getInputType() & InputType.TYPE_MASK_VARIATION;
        // The order of tests sets precedence: "new-password" contains "password", so it must be
        // tested first. An id like "user_password" reads as password because password is tested
        // before user.
        if (text.contains("one-time-code") || text.contains("otp")) return "otp";
        if (text.contains("new-password") || text.contains("newpassword")) return "newPassword";
        if (text.contains("password") || variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) return "password";
        if (text.contains("user") || text.contains("email") || text.contains("login")
                || variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) return "username";
        // null leaves the view unclassified, so it never takes a slot in the Form.
        return null;
    }
}
