// Stand-in for the Play billing client's PurchasesUpdatedListener (shrunk name l).
package com.android.billingclient.api;

import java.util.List;

public interface l {

    void a(h billingResult, List<j> purchases);
}
