// Stand-in for the Play billing client's AcknowledgePurchaseResponseListener (shrunk name b_2).
package com.android.billingclient.api;

public interface b_2 {

    void a(h billingResult);
}
