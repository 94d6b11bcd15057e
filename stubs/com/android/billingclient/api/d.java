// Stand-in for the Play billing client's BillingClient (shrunk name d) and its builder b_2:
// the connection succeeds, no purchases are owned, details come back for the skus asked, and a
// purchase flow always ends as cancelled by the user. It never reports a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class d {

    // Response codes of the billing client.
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final l purchasesListener;
    private boolean ready;

    private d(l purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static b_2 a(Context context) {
        return new b_2();
    }

    public void a(final f stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.a(new h(OK));
            }
        });
    }

    public boolean b() {
        return ready;
    }

    public j.a a(String skuType) {
        return new j.a(new ArrayList<j>());
    }

    public void a(n params, final o listener) {
        final List<m> details = new ArrayList<m>();
        for (String sku : params.skus) {
            details.add(new m(sku));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new h(OK), details);
            }
        });
    }

    public h a(Activity activity, g flowParams) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.a(new h(USER_CANCELED), null);
            }
        });
        return new h(OK);
    }

    // Nothing was ever bought, so no token is owned.
    public void a(a_2 params, final com.android.billingclient.api.b_2 listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new h(ITEM_NOT_OWNED));
            }
        });
    }

    public void a() {
        ready = false;
    }

    public static final class b_2 {

        private l purchasesListener;

        public b_2 a(l purchasesListener) {
            this.purchasesListener = purchasesListener;
            return this;
        }

        // Pending purchases never arise here.
        public b_2 b() {
            return this;
        }

        public d a() {
            return new d(purchasesListener);
        }
    }
}
