/*
 * Exposes Google Play Billing subscriptions to the web layer: it reports whether Play installed
 * the app and supports subscriptions, loads and caches product details, starts purchases, lists
 * unacknowledged purchases and opens the subscriptions page. Every billing request goes through
 * connected, which reuses a ready BillingClient or connects first. products fills the details map
 * that purchase reads, so purchase only works for ids whose product was loaded earlier. A purchase
 * parks its call in ordering just before launching the billing flow, and onPurchasesUpdated later
 * takes that call, emits purchase events and settles it through finishOrder.
 */
package com.zenberio.capacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Google Play Billing subscriptions for the ZenberioStore plugin. Product details from
 *  products() are cached because launchBillingFlow needs the ProductDetails they came from. */
@CapacitorPlugin(name = "ZenberioStore")
public class StorePlugin extends Plugin implements PurchasesUpdatedListener {

    /**
     * Built once in load and shared by every billing method; released in handleOnDestroy.
     */
    private BillingClient client;
    /**
     * Set on the UI thread right before launchBillingFlow and cleared when the launch fails or
     * when onPurchasesUpdated takes it; a purchase started before that overwrites the earlier
     * call.
     */
    private PluginCall ordering; // the one in-flight purchase, resolved from onPurchasesUpdated

    @Override
    public void load() {
        // The plugin is its own purchases listener, so purchase results arrive in
        // onPurchasesUpdated rather than in any per-call callback.
        client = BillingClient.newBuilder(getContext())
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build();
    }

    @Override
    protected void handleOnDestroy() {
        // The null check covers a destroy that happens before load has built the client.
        if (client != null) client.endConnection();
    }

    /** Connect (or reuse a live connection) then run [then], or reject. */
    private void connected(PluginCall call, Ready then) {
        // On a live connection the task runs at once on the caller's thread; otherwise it runs
        // later from the setup callback.
        if (client.isReady()) {
            then.run();
            return;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Any non-OK setup code rejects with code unavailable, so then only ever runs on a
                // connected client.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) then.run();
                else call.reject("billing unavailable: " + result.getDebugMessage(), "unavailable");
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private interface Ready {
        void run();
    }

    /** True when Play installed the app, or for a debuggable build with no installer. */
    static boolean installedFromGooglePlay(Context context) {
        try {
            String source;
            // API 30 and newer read the installer from getInstallSourceInfo; older releases use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= 30) {
                source = context.getPackageManager()
                    .getInstallSourceInfo(context.getPackageName())
                    .getInstallingPackageName();
            } else {
                source = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            }
            boolean debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // && binds tighter than ||, so this is Play installer, or (no installer and
            // debuggable). A sideloaded release build with a null installer returns false; a debug
            // build run from the IDE returns true.
            return "com.android.vending".equals(source) || source == null && debug;
        } catch (Exception ignored) {
            // Any failure while reading the installer, such as the package not being found, counts
            // as installed from Play.
            return true;
        }
    }

    @PluginMethod
    public void installSource(PluginCall call) {
        JSObject result = new JSObject();
        // Runs the installer check alone, without touching the billing connection.
        result.put("googlePlay", installedFromGooglePlay(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void store(PluginCall call) {
        if (!installedFromGooglePlay(getContext())) { // null store when not installed from Play
            JSObject result = new JSObject();
            result.put("store", JSObject.NULL);
            call.resolve(result);
            return;
        }

        // The store is google-play only when the connection succeeds and the SUBSCRIPTIONS feature
        // reports OK; a failed connection rejects instead of resolving null.
        connected(call, () -> {
            boolean subscriptions = client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                .getResponseCode() == BillingClient.BillingResponseCode.OK;
            JSObject result = new JSObject();
            result.put("store", subscriptions ? "google-play" : JSObject.NULL);
            call.resolve(result);
        });
    }

    /** Google Play BillingClient product handles cached on a successful products(): launchBillingFlow
     *  needs them back. Ids are product ids or `product:baseplan`; lookup is by the
     *  Play product (the part before the colon).
     */
    private final Map<String, ProductDetails> details = new HashMap<>();

    /**
     * Splits at the first colon: pro:monthly gives pro, and pro is returned unchanged.
     */
    private static String productOf(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? id : id.substring(0, colon);
    }

    /**
     * pro:monthly gives monthly and pro gives null, which lets offer accept any base plan; a:b:c
     * gives b:c.
     */
    private static String basePlanOf(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? null : id.substring(colon + 1);
    }

    /** ISO-8601 day/week period (P7D, P1W) to days. */
    static Integer periodDays(String iso8601) {
        // A null period is matched as an empty string, so it returns null instead of throwing.
        // Only whole-string day or week periods match: P7D gives 7, P2W gives 14, P1M and P1Y give
        // null.
        Matcher matcher = Pattern
            .compile("^P(\\d+)([DW])$")
            .matcher(iso8601 == null ? "" : iso8601);
        if (!matcher.matches()) return null;
        // A digit run longer than int allows makes parseInt throw NumberFormatException.
        int count = Integer.parseInt(matcher.group(1));
        return "W".equals(matcher.group(2)) ? count * 7 : count;
    }

    /** The Trial offer (free first phase) or the Paid base plan (no offer id) on [product],
     *  limited to [basePlanId] when it is given.
     */
    private static ProductDetails.SubscriptionOfferDetails offer(
        ProductDetails product, String basePlanId, boolean trial
    ) {
        // A product with no subscription offers, such as a one-time product, yields null.
        List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
        if (offers == null) return null;
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            // With a base plan given, offers on other plans are skipped; without one, the first
            // qualifying offer in Play's list order wins across all plans.
            if (basePlanId != null && !basePlanId.equals(offer.getBasePlanId())) continue;
            // An offer whose first phase is free is the Trial; the base plan itself is the Paid one
            boolean free = offer.getOfferId() != null
                && !offer.getPricingPhases().getPricingPhaseList().isEmpty()
                && offer.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() == 0L;
            // Trial mode wants an offer with a free first phase; Paid mode wants the base plan
            // entry, whose offer id is null. An offer whose first phase is discounted but not zero
            // matches neither.
            if (trial ? free : offer.getOfferId() == null) return offer;
        }
        return null;
    }

    /** One subs queryProductDetails for the requested Play products; the cache is updated and one
     *  entry is returned per requested id that has a Paid offer. The trial entry and trialDays
     *  come from the Trial offer, when the plan has one.
     */
    @PluginMethod
    public void products(PluginCall call) {
        List<String> ids;
        // A missing or unreadable ids array throws here and ends in the reject below.
        try {
            ids = call.getArray("ids").toList();
        } catch (Exception ignored) {
            call.reject("ids is required");
            return;
        }

        // LinkedHashSet drops repeats in first-seen order, so pro:monthly and pro:yearly query pro
        // once.
        Set<String> productIds = new LinkedHashSet<>();
        for (String id : ids) productIds.add(productOf(id));
        List<QueryProductDetailsParams.Product> wanted = new ArrayList<>();
        for (String productId : productIds) wanted.add(
            QueryProductDetailsParams.Product
                .newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        );

        connected(call, () -> client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(wanted).build(),
                (result, queried) -> {
                    // A failed query rejects with code failed and leaves the cache untouched.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        call.reject("products failed: " + result.getDebugMessage(), "failed");
                        return;
                    }
                    // Results are merged into the cache and never removed, so products from
                    // earlier calls stay available to purchase and to the lookup below even when
                    // this response omits them.
                    for (ProductDetails item : queried.getProductDetailsList()) details.put(
                        item.getProductId(), item
                    );

                    JSArray mapped = new JSArray();
                    // Loops over the original ids, so each base plan variant gets its own entry
                    // and a repeated id gives a repeated entry.
                    for (String id : ids) {
                        String productId = productOf(id);
                        ProductDetails product = details.get(productId);
                        // Products without a Paid offer are left out.
                        ProductDetails.SubscriptionOfferDetails offer = product == null
                            ? null
                            : offer(product, basePlanOf(id), false);
                        if (offer == null) continue;
                        List<ProductDetails.PricingPhase> pricing = offer
                            .getPricingPhases()
                            .getPricingPhaseList();
                        JSObject entry = new JSObject();
                        entry.put("id", id);
                        // Price and currency come from the last pricing phase of the Paid offer;
                        // with phases [intro 0.99, then 4.99 monthly] the entry shows 4.99.
                        entry.put("price", pricing.get(pricing.size() - 1).getFormattedPrice());
                        entry.put(
                            "currency",
                            pricing.get(pricing.size() - 1).getPriceCurrencyCode()
                        );
                        // The trial is looked up on the same base plan, so pro:yearly does not
                        // report a trial that exists only on pro:monthly.
                        ProductDetails.SubscriptionOfferDetails trial = offer(
                            product,
                            basePlanOf(id),
                            true
                        );
                        entry.put("trial", trial != null);
                        // trialDays is only set for day or week trial periods; a P1M trial reports
                        // trial true with trialDays null.
                        Integer trialDays = trial == null
                            ? null
                            : periodDays(
                                trial.getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod()
                            );
                        // JSObject.NULL makes the key present with a JSON null instead of leaving
                        // it out.
                        entry.put("trialDays", trialDays == null ? JSObject.NULL : trialDays);
                        mapped.put(entry);
                    }
                    JSObject response = new JSObject();
                    response.put("products", mapped);
                    call.resolve(response);
                }));
    }

    /** {id, accountToken?, profileId?} orders the Trial offer when the plan has one, otherwise the
     *  Paid offer, replacing an active auto-renewing subscription. launchBillingFlow runs on the
     *  UI thread; onPurchasesUpdated resolves {result}.
     */
    @PluginMethod
    public void purchase(PluginCall call) {
        String id = call.getString("id");
        // The product must already be cached by products(); an id never loaded there rejects as
        // unknown product.
        ProductDetails product = id == null ? null : details.get(productOf(id));
        if (product == null) {
            call.reject("unknown product", "unavailable");
            return;
        }
        // The Trial offer is preferred and the Paid base plan is the fallback, so a plan with a
        // free-trial offer always orders that offer.
        ProductDetails.SubscriptionOfferDetails offer = offer(
            product,
            basePlanOf(id),
            true
        );
        if (offer == null) offer = offer(product, basePlanOf(id), false);
        if (offer == null) {
            call.reject("unknown base plan", "unavailable");
            return;
        }
        // These values are read before connecting so the lambdas below capture them as effectively
        // final locals.
        String offerToken = offer.getOfferToken();
        String accountToken = call.getString("accountToken");
        String profileId = call.getString("profileId");

        // Owned subscriptions are queried first so the flow can replace one; the flow is launched
        // whatever this query returns, and with no active subscription it is a plain purchase.
        connected(call, () -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build(),
                (result, purchases) -> {
                    BillingFlowParams.Builder flow = BillingFlowParams
                        .newBuilder()
                        .setProductDetailsParamsList(
                                List.of(
                                    BillingFlowParams.ProductDetailsParams
                                        .newBuilder()
                                        .setProductDetails(product)
                                        .setOfferToken(offerToken)
                                        .build()
                                )
                            );
                    if (accountToken != null) flow.setObfuscatedAccountId(accountToken);
                    if (profileId != null) flow.setObfuscatedProfileId(profileId);

                    // Only the first purchased, auto-renewing subscription found is replaced, with
                    // time proration.
                    Purchase active = activeSubscription(purchases);
                    if (active != null) flow.setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams
                            .newBuilder()
                            .setOldPurchaseToken(active.getPurchaseToken())
                            .setSubscriptionReplacementMode(
                                BillingFlowParams
                                    .SubscriptionUpdateParams
                                    .ReplacementMode
                                    .WITH_TIME_PRORATION
                            )
                            .build()
                    );

                    getActivity().runOnUiThread(() -> {
                        // ordering is set before the launch so an update arriving during or right
                        // after launchBillingFlow finds the call.
                        ordering = call;
                        BillingResult launch = client.launchBillingFlow(
                            getActivity(),
                            flow.build()
                        );
                        // A non-OK launch is settled at once; clearing ordering first keeps a
                        // later onPurchasesUpdated from settling the same call again.
                        if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            ordering = null;
                            finishOrder(call, launch, null);
                        }
                    });
                }));
    }

    /**
     * Pending purchases and subscriptions that no longer auto-renew are skipped; the first match
     * in list order is returned, or null for a null or empty list.
     */
    private Purchase activeSubscription(List<Purchase> purchases) {
        if (purchases == null) return null;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && purchase.isAutoRenewing()) return purchase;
        }
        return null;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Purchased beats pending regardless of order: a pending item only sets the outcome while
        // nothing purchased has been seen.
        String outcome = null;
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
            && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // A purchase event goes out for each purchased item, even when no order is in
                    // flight.
                    notifyListeners("purchase", describe(purchase));
                    outcome = "purchased";
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING
                    && outcome == null) outcome = "pending";
            }
        }
        // The call is detached before finishing so each order settles once; updates with no order
        // in flight only emit events.
        PluginCall call = ordering;
        ordering = null;
        if (call != null) finishOrder(call, result, outcome);
    }

    /**
     * USER_CANCELED resolves cancelled and OK resolves the outcome; ITEM_ALREADY_OWNED rejects
     * with code owned and every other code rejects with failed. For example, a launch returning
     * BILLING_UNAVAILABLE rejects with purchase failed plus the debug message.
     */
    private static void finishOrder(PluginCall call, BillingResult result, String outcome) {
        int code = result.getResponseCode();
        JSObject response = new JSObject();
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            response.put("result", "cancelled");
            call.resolve(response);
        } else if (code == BillingClient.BillingResponseCode.OK) {
            response.put("result", outcome != null ? outcome : "pending"); // OK without a purchased or pending purchase reports pending
            call.resolve(response);
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            call.reject("already owned", "owned");
        } else {
            call.reject("purchase failed: " + result.getDebugMessage(), "failed");
        }
    }

    /**
     * Both id and purchaseToken carry the purchase token; productId is the first product, or an
     * empty string when the list is empty.
     */
    private static JSObject describe(Purchase purchase) {
        JSObject item = new JSObject();
        item.put("id", purchase.getPurchaseToken());
        item.put("productId", purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0));
        item.put("purchaseToken", purchase.getPurchaseToken());
        return item;
    }

    /** Purchased subscriptions that are not yet acknowledged. */
    @PluginMethod
    public void pendingPurchases(PluginCall call) {
        connected(call, () -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build(),
                (result, purchases) -> {
                    JSArray pending = new JSArray();
                    // A failed query resolves an empty list rather than rejecting.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : purchases) {
                            // Pending-state purchases are left out; only purchased ones that are
                            // not yet acknowledged are listed.
                            if (
                                purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                && !purchase.isAcknowledged()
                            ) pending.put(describe(purchase));
                        }
                    }
                    JSObject response = new JSObject();
                    response.put("purchases", pending);
                    call.resolve(response);
                }));
    }

    /** No native work; resolves immediately. */
    @PluginMethod
    public void finish(PluginCall call) {
        call.resolve();
    }

    /** The Google Play subscriptions management page, optionally deep-linked to one product. */
    @PluginMethod
    public void manageSubscriptions(PluginCall call) {
        String id = call.getString("id");
        // With an id, the base plan part is dropped and the product id and package name are
        // URL-encoded into the deep link; without an id the general subscriptions page opens.
        String url = id != null
            ? "https://play.google.com/store/account/subscriptions?sku=" +
                Uri.encode(productOf(id)) +
                "&package=" +
                Uri.encode(getContext().getPackageName())
            : "https://play.google.com/store/account/subscriptions";
        // NEW_TASK allows the start from a context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        );
        getContext().startActivity(intent);
        call.resolve();
    }
}
