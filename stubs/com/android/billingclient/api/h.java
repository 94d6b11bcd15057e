// Stand-in for the Play billing client's BillingResult (shrunk name h): a() is the response code.
package com.android.billingclient.api;

public final class h {

    private final int responseCode;

    h(int responseCode) {
        this.responseCode = responseCode;
    }

    public int a() {
        return responseCode;
    }
}
