// Stand-in for the Play billing client's SkuDetails (shrunk name m): a() is the sku id.
package com.android.billingclient.api;

public final class m {

    private final String sku;

    m(String sku) {
        this.sku = sku;
    }

    public String a() {
        return sku;
    }
}
