// Stand-in for the Google Mobile Ads SDK's AdListener (shrunk names): a() closed, d() loaded,
// n() clicked; every callback does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void d() {
    }

    public void n() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
