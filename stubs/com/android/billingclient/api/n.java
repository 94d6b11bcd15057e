// Stand-in for the Play billing client's SkuDetailsParams (shrunk name n) and its builder b_2:
// the sku ids and sku type to ask details for.
package com.android.billingclient.api;

import java.util.List;

public final class n {

    final List<String> skus;
    final String skuType;

    private n(List<String> skus, String skuType) {
        this.skus = skus;
        this.skuType = skuType;
    }

    public static b_2 c() {
        return new b_2();
    }

    public static final class b_2 {

        private List<String> skus;
        private String skuType;

        public b_2 a(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public b_2 a(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public n a() {
            return new n(skus, skuType);
        }
    }
}
