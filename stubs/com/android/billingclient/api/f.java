// Stand-in for the Play billing client's BillingClientStateListener (shrunk name f):
// a() disconnected, a(h) setup finished.
package com.android.billingclient.api;

public interface f {

    void a();

    void a(h billingResult);
}
