/*
 * Splash screen that decides whether the app runs in paid (pro) or ad-supported (free) mode, then
 * hands off to GetPermissionsActivity. onCreate sets the layout, builds the analytics helper and
 * starts the looping dots animation, and onStart asks BillingHelper to restore purchases. A
 * purchase records pro mode and opens the permissions screen after splashDelay. Every other
 * billing outcome records free mode and loads an interstitial ad; closing the ad, or a failed
 * load, opens that screen. openPermissionsScreen finishes this activity, and the dots loop checks
 * isFinishing, so the animation stops when the screen moves on.
 */
package com.dalleto.secretphotos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.dalleto.secretphotos.analytics.AnalyticsHelper;
import com.dalleto.secretphotos.util.BillingHelper;
import com.dalleto.secretphotos.util.BillingListener;
import com.dalleto.secretphotos.util.prefs.ProPreferences;

public class SplashActivity extends AppCompatActivity {

    /**
     * Milliseconds between onAdLoaded and showing the interstitial. It is static, so every
     * instance shares it.
     */
    private static int adDelay = 2000;
    /**
     * Milliseconds the splash stays up before the permissions screen, on the pro path and when ad
     * setup throws.
     */
    private static int splashDelay = 3000;

    private InterstitialAd interstitialAd;
    private AnalyticsHelper analytics;

    /**
     * dotCount runs from 1 to maxDots: once it reaches 5 it resets to 0 and is then incremented.
     * The label shows ".", "..", up to ".....", then "." again.
     */
    private int dotCount = 0;
    private int maxDots = 5;

    /**
     * Each call sleeps 500 ms on a fresh thread and then posts to the main thread, which calls
     * this method again, so the dots keep cycling until the activity finishes or is destroyed.
     */
    private void animateLoadingDots() {
        // The first call comes from onCreate on the main thread, and later calls come from
        // runnables posted to this handler. So every handler here is bound to the main looper, and
        // the text updates run on the UI thread.
        final Handler handler = new Handler();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Thread.sleep(500);
                }
                catch (Exception e) {}

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Ends the recursion once the activity is closing, so no view lookup runs
                        // on a finished screen.
                        if (isFinishing() || isDestroyed())
                            return;

                        TextView txtDots = findViewById(R.id.lblLoadingPoints);

                        if( dotCount >= maxDots )
                            dotCount = 0;

                        dotCount++;
                        String dots = "";

                        for(int i = 0; i < dotCount; i++) {
                            dots += ".";
                        }

                        txtDots.setText(dots);

                        animateLoadingDots();
                    }
                });

            }
        })).start();
    }

    /**
     * Finishing the splash removes it from the back stack, so Back does not return here. Called
     * from the ad callbacks and from delayed runnables.
     */
    private void openPermissionsScreen( ) {
        Intent intent = new Intent(SplashActivity.this, GetPermissionsActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Used where no ad will move the screen on: the pro path and the ad setup exception.
     */
    private void openPermissionsAfterDelay( ) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               openPermissionsScreen();
            }
        }, splashDelay);
    }

    private void loadInterstitialAd() {
        // Free mode is stored before any ad code runs, so the events logged below report
        // app_version free.
        ProPreferences proPrefs = new ProPreferences();
        proPrefs.setProEnabled(SplashActivity.this, false);

        try
        {
            MobileAds.initialize(this, getString(R.string.admob_appid));

            final String ADS_UNIT_ID = getString(R.string.admob_interstitial_real);

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(ADS_UNIT_ID);

            // The listener drives the rest of the free path. A close or a failed load both lead to
            // the permissions screen; a loaded ad only schedules its display.
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                // ad was closed
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    analytics.logEvent("ad_closed");

                    openPermissionsScreen();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                    analytics.logEvent("ad_failed");

                    openPermissionsScreen();
                }

                // ad finished loading: show it after a short delay
                @Override
                public void onAdLoaded() {
                    analytics.logEvent("ad_loaded");

                    // The ad appears adDelay (2000 ms) after loading. The screen then waits for
                    // onAdClosed before moving on.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            interstitialAd.show();
                            analytics.logEvent("ad_showed");
                        }
                    }, adDelay);
                }

                // ad was clicked
                @Override
                public void onAdClicked() {
                    super.onAdClicked();

                    analytics.logEvent("ad_clicked");
                }
            });


            com.google.android.gms.ads.AdRequest adRequest;

                adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                        .build();

            // Loading is asynchronous; the result arrives through the listener above.
            interstitialAd.loadAd(adRequest);
        }
        catch (Exception e)
        {
            /* prevent exception messages to get too large for firebase! */
            int len = e.toString().length();
            String exceptionMsg = e.toString();
            // Example: a 150-character message is cut to its first 99 characters, and one of
            // exactly 100 characters is kept whole.
            if( len > 100 ) exceptionMsg = exceptionMsg.substring(0, 99);

            analytics.logEventWithDetails("proceed_free_version_exception", exceptionMsg);

            // The screen still moves on after splashDelay, so a free user is not left on the
            // splash when the ad SDK throws.
            openPermissionsAfterDelay();
        }
    }

    /**
     * Stores pro mode so that later analytics events say pro, then skips ads entirely.
     */
    private void proceedAsPro() {
        ProPreferences proPrefs = new ProPreferences();
        proPrefs.setProEnabled(SplashActivity.this, true);

        openPermissionsAfterDelay();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        analytics = new AnalyticsHelper(this);

        animateLoadingDots();
    }

    @Override
    protected void onStart() {
        super.onStart();

        analytics.start(SplashActivity.this);

        // The billing result selects the mode, and each callback also logs which branch ran.
        BillingHelper billingHelper = new BillingHelper();
        billingHelper.setListener(new BillingListener() {
            @Override
            public void onPurchased() {
                // proceedAsPro runs before the log, so this event already carries app_version pro.
                proceedAsPro();

                analytics.logEventWithDetails("proceed_pro_version", "on_inapp_item_purchased");
            }

            @Override
            public void onNotPurchased() {
                // loadInterstitialAd stores free mode first, so this event carries app_version
                // free. The two error callbacks below follow the same order.
                loadInterstitialAd();

                analytics.logEventWithDetails("proceed_free_version", "on_inapp_item_not_purchased");
            }

            @Override
            public void onError(String str) {
                loadInterstitialAd();

                analytics.logEventWithDetails("proceed_free_version", "on_inapp_query_failed");
            }

            @Override
            public void onSetupError(String str) {
                loadInterstitialAd();

                analytics.logEventWithDetails("proceed_free_version", "on_inapp_setup_failed");
            }
        });
        // Starts the purchase query, whose result arrives through one of the callbacks above.
        // onStart runs each time the activity becomes visible, and the query is repeated then.
        billingHelper.restorePurchases(SplashActivity.this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Paired with analytics.start in onStart.
        analytics.stop(SplashActivity.this);
    }
}
