// Stand-in for the Play billing client's BillingFlowParams (shrunk name g) and its builder b_2:
// the sku details of the item to buy.
package com.android.billingclient.api;

public final class g {

    final m skuDetails;

    private g(m skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static b_2 k() {
        return new b_2();
    }

    public static final class b_2 {

        private m skuDetails;

        public b_2 a(m skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public g a() {
            return new g(skuDetails);
        }
    }
}
