// Stand-in for the Play billing client's Purchase (shrunk name j): b() token, d() sku,
// e() acknowledged; nested a is the purchases query result. The stand-in never makes a purchase.
package com.android.billingclient.api;

import java.util.List;

public interface j {

    String b();

    String d();

    boolean e();

    final class a {

        private final List<j> purchases;

        a(List<j> purchases) {
            this.purchases = purchases;
        }

        public List<j> a() {
            return purchases;
        }
    }
}
