/*
 * Drives in-app billing for the single product held in productId. launchPurchase builds a client,
 * connects, sends a request for productId and starts the purchase flow for a matching entry;
 * restorePurchases builds a client and, once connected, runs checkOwnedProducts. Every outcome
 * goes to the BillingListener from setListener, which must be set first because no path checks it
 * for null. Both entry points store their new client in the one billingClient field, which
 * endConnection clears.
 */
package com.dalleto.secretphotos.util;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.j;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;

import java.util.Arrays;
import java.util.List;

public class BillingHelper {

    /**
     * The anonymous callbacks read this field when they run, not the client they were created
     * with, so a later launchPurchase or restorePurchases call makes pending callbacks use the
     * newer client.
     */
    private com.android.billingclient.api.d billingClient;

    private String productId = "";
    private String productSkuDefault = "pro_features";

    private BillingListener listener;

    public BillingHelper() {
        // Nothing else assigns productId, so every check and request in this class matches
        // "pro_features".
        productId = productSkuDefault;
    }

    /**
     * Called only after restorePurchases connects with code 0. If the client's b() returns false
     * it reports onError; otherwise it scans the list from a("inapp") and calls onPurchased or
     * onNotPurchased exactly once. Any exception, such as a null list, becomes onError.
     */
    private void checkOwnedProducts() {

        try {
            if (billingClient.b()) {
                List<j> purchases = billingClient.a("inapp").a();
                boolean productFound = false;

                for (j purchase : purchases) {

                    // A second entry with the same id only sets the flag again; the verdict after
                    // the loop still fires once.
                    if (purchase.d().equals(productId)) {
                        productFound = true;

                        // Acknowledge the purchase by its token if not done yet
                        if (!purchase.e()) {
                            a_2.b_2 consumeParams =
                                    a_2.c()
                                            .a(purchase.b());

                            a_2 consumeParams2 = consumeParams.a();

                            // The result callback is empty, so the verdict below depends only on
                            // finding productId, not on how this call ends.
                            billingClient.a(consumeParams2, new b_2() {
                                @Override
                                public void a(h billingResult) {
                                }
                            });
                        }
                    }
                }

                if (productFound) {
                    listener.onPurchased();
                } else {
                    listener.onNotPurchased();
                }
            } else {
                listener.onError("Billing Client not ready");
            }
        } catch (Exception e) {
            listener.onError("Unable to check in-app billing");
        }
    }

    /**
     * Exceptions from the client call are swallowed and the field is cleared either way, so
     * calling this twice or before any launch only leaves the field null.
     */
    public void endConnection() {
        try {
            if (billingClient != null) {
                billingClient.a();
            }
        } catch (Exception e) {
        }
        billingClient = null;
    }

    /**
     * Takes an Activity because the same activity is later passed to the client to start the
     * purchase flow.
     */
    public void launchPurchase(final Activity activity) {
        try {
            d.b_2 billingBuilder =
                    d.a(activity);

            // Unlike checkOwnedProducts, this callback does not compare purchases with productId.
            // For each purchase whose e() is false, onPurchased is called from that call's result
            // callback; purchases with e() true, or an empty list, produce no listener call. A
            // code of 0 with a null list falls through to onError as "Error code 0", and code 7
            // would give "Error code 7".
            l listener2 = new l() {
                @Override
                public void a(h billingResult, List<j> purchases) {

                    // Response codes: 0 = OK, 1 = user canceled
                    if(billingResult.a() == 0 && purchases != null) {

                        for (j purchase : purchases) {

                            // Acknowledge the purchase by its token if not done yet
                            if (!purchase.e()) {

                                a_2.b_2 consumeParams =
                                        a_2.c()
                                                .a(purchase.b());

                                a_2 consumeParams2 = consumeParams.a();

                                billingClient.a(consumeParams2, new b_2() {
                                    @Override
                                    public void a(h billingResult) {
                                        listener.onPurchased();
                                    }
                                });
                            }
                        }
                    } else if (billingResult.a() == 1) {
                        listener.onNotPurchased();
                    } else {
                        String code = "Error code " + billingResult.a();
                        listener.onError(code);
                    }
                }
            };

            billingBuilder.a(listener2);

            billingBuilder.b();

            billingClient = billingBuilder.a();

            // Only the a(h) overload acts: code 0 leads to the productId request, and any other
            // code leads to onSetupError, which stays separate from the onError used after setup.
            billingClient.a(new f() {
                @Override
                public void a() {

                }

                @Override
                public void a(h billingResult) {

                    if (billingResult.a() == 0) {
                        try {
                            n.b_2 querySkuDetailsParams = n.c();
                            querySkuDetailsParams.a(Arrays.asList(productId));
                            querySkuDetailsParams.a("inapp");
                            n params = querySkuDetailsParams.a();

                            billingClient.a(params, new o() {
                                @Override
                                public void a(h billingResult,
                                                                 List<m> skuDetailsList) {

                                    if (billingResult.a() == 0) {

                                        // Entries with other ids are skipped, so if none matches,
                                        // the listener is never called for this attempt.
                                        for (final m skuDetails : skuDetailsList) {

                                            if (skuDetails.a().equals(productId)) {

                                                g.b_2 flowParams =
                                                        g.k()
                                                                .a(skuDetails);

                                                com.android.billingclient.api.h responseCode =
                                                        billingClient.a(activity, flowParams.a());

                                                // A zero code reports nothing here; the outcome then
                                                // arrives through listener2.
                                                if (responseCode.a() != 0) {
                                                    String code = "Error code " + responseCode.a();
                                                    listener.onError(code);
                                                }
                                            }
                                        }

                                    } else {
                                        String code = "Error code " + billingResult.a();
                                        listener.onError(code);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            listener.onError("Unable to launch in-app process");
                        }
                    } else {
                        listener.onSetupError("In-app setup failed");
                    }
                }
            });

        } catch (Exception e) {
            // Exceptions while building or connecting the client become onSetupError.
            listener.onSetupError("In-app billing not available");
        }
    }

    /**
     * Its purchase listener ignores updates, so results come only from checkOwnedProducts after a
     * code-0 connection; any other code gives onSetupError.
     */
    public void restorePurchases(Context context) {
        try {
            d.b_2 billingBuilder =
                    d.a(context);

            l listener2 = new l() {
                @Override
                public void a(h billingResult, List<j> list) {

                }
            };

            billingBuilder.a(listener2);
            billingBuilder.b();
            billingClient = billingBuilder.a();

            billingClient.a(new f() {
                @Override
                public void a() {

                }

                @Override
                public void a(h billingResult) {

                    if (billingResult.a() == 0) {
                        checkOwnedProducts();
                    } else {
                        listener.onSetupError("In-app setup failed");
                    }
                }
            });

        } catch (Exception e) {
            listener.onSetupError("In-app billing not available");
        }
    }

    public void setListener(BillingListener listener) {
        this.listener = listener;
    }
}
