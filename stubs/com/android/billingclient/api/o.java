// Stand-in for the Play billing client's SkuDetailsResponseListener (shrunk name o).
package com.android.billingclient.api;

import java.util.List;

public interface o {

    void a(h billingResult, List<m> skuDetailsList);
}
