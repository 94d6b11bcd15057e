// Stand-in for the Play billing client's AcknowledgePurchaseParams (shrunk name a_2) and its
// builder b_2: the token of the purchase to acknowledge.
package com.android.billingclient.api;

public final class a_2 {

    final String purchaseToken;

    private a_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static b_2 c() {
        return new b_2();
    }

    public static final class b_2 {

        private String purchaseToken;

        public b_2 a(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public a_2 a() {
            return new a_2(purchaseToken);
        }
    }
}
