/*
 * Shows an about screen with the installed version, a share button and a website button, and
 * re-locks the app after a timeout. onCreate wires the views and registers a lock listener with
 * the shared AppLockManager, and onDestroy removes it. On going to the background the listener
 * records the time in LockState. On returning, it reads the lock settings from the preferences
 * file named by the caller and, if the lock has expired, opens an authentication screen and closes
 * this one.
 */
package com.dalleto.secretphotos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalleto.secretphotos.analytics.AnalyticsHelper;
import com.dalleto.secretphotos.util.AppLockManager;
import com.dalleto.secretphotos.util.LockState;

public class InfoActivity extends AppCompatActivity
{
    private AnalyticsHelper watcher;
    /**
     * Name of the SharedPreferences file holding the lock settings, taken from the PREFS_NAME
     * extra and read only when the app returns to the foreground.
     */
    private String prefsName = "";
    private AppLockManager.LockListener lockListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        watcher = new AnalyticsHelper(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject) + " - " + getString(R.string.app_name));
                // The body is the share text, a space, then the share link joined directly to the
                // package name with no separator.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body) + " " + getString(R.string.share_link) + getPackageName());

                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        prefsName = intent.getStringExtra("PREFS_NAME");

        TextView lblVersion = findViewById(R.id.txtVersion);
        Button cmdWebsite = findViewById(R.id.cmdWebsite);

        String version = "";

        try
        {
            // The label reads "v. " plus the installed versionName; if the package lookup fails
            // the exception is ignored and the label is left empty.
            version = "v. " + getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        lblVersion.setText(version);

        cmdWebsite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent browserIntent;

                browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getString(R.string.website)));
                // NO_HISTORY keeps the launched viewer out of the history stack once the user
                // leaves it.
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                startActivity(browserIntent);
            }
        });
        lockListener = new AppLockManager.LockListener() {
            @Override
            public void onBecameBackground() {
                LockState.recordAuthTime();
            }
            @Override
            public void onBecameForeground() {
                SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
                // Timeout locking defaults to on and fingerprint to off when the keys are absent.
                boolean useLockTimeout = prefs.getBoolean("uselocktimeout", true);
                boolean useFingerPrintAuth = prefs.getBoolean("usefingerprint", false);

                if (useLockTimeout && LockState.isExpired()) {
                    Intent intent;

                    // From Android M on, command is 3 when fingerprint use is enabled and 2
                    // otherwise; older versions always get the no-fingerprint screen with command
                    // 2.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        intent = new Intent(InfoActivity.this, AuthenticationActivity.class);
                        if (useFingerPrintAuth) {
                            intent.putExtra("command", 3);
                        } else {
                            intent.putExtra("command", 2);
                        }
                    } else {
                        intent = new Intent(InfoActivity.this, AuthenticationNoFingerprintActivity.class);
                        intent.putExtra("command", 2);
                    }
                    startActivity(intent);
                    // Finishing here means this screen is not left behind the authentication
                    // screen in the back stack.
                    finish();
                }
            }
        };
        AppLockManager.getInstance().addListener(lockListener);
    }

    @Override
    protected void onDestroy() {
        // The listener is an inner class holding this activity, so it must be removed here or the
        // singleton would keep calling into a destroyed screen.
        AppLockManager.getInstance().removeListener(lockListener);
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        watcher.start(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        watcher.stop(this);
    }
}
