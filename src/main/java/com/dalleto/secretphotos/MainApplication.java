/*
 * Prepares app-wide services at process start: gives the wallet SDK the application context and
 * starts its setup before the base onCreate, then initialises the shared AppLockManager.
 */
package com.dalleto.secretphotos;

import android.app.Application;

import com.appcoins.migrator.InitialSetup;
import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.dalleto.secretphotos.util.AppLockManager;

public class MainApplication extends Application {

    public void launchPOA() {
        InitialSetup.startPOA(this, getApplicationContext());
    }

    @Override
    public void onCreate() {
        setApplicationContextSDK();
        launchPOA();
        super.onCreate();
        AppLockManager.init(this);
    }

    public void setApplicationContextSDK() {
        WalletUtils.setContext(getApplicationContext());
    }
}
