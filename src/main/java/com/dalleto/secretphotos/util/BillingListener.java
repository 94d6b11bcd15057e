/*
 * Callbacks through which BillingHelper reports purchase, error and setup outcomes.
 */
package com.dalleto.secretphotos.util;

public interface BillingListener {

    void onPurchased();

    void onError(String error);

    void onNotPurchased();

    void onSetupError(String error);
}
