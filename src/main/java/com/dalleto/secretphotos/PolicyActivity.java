/*
 * Shows the privacy policy in a WebView loaded from a URL string resource. A share button sends
 * the app's share text through a chooser, and analytics tracking is started in onStart and stopped
 * in onStop.
 */
package com.dalleto.secretphotos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalleto.secretphotos.analytics.AnalyticsHelper;

public class PolicyActivity extends AppCompatActivity {
    private AnalyticsHelper watcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        watcher = new AnalyticsHelper(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        // getSupportActionBar depends on setSupportActionBar having run above; the up arrow is
        // then enabled on that toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = findViewById(R.id.webView);

        // Color 0 is fully transparent, so the layout background shows through the page.
        webView.setBackgroundColor(0);
        webView.loadUrl(getString(R.string.privacy_policy));
    }

    @Override
    protected void onStart() {
        super.onStart();
        watcher.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        watcher.stop(this);
    }
}
