/*
 * First-run walkthrough that pages through four help slides, then opens MainActivity. onCreate
 * reads the isfirsttimelaunch flag from the SecretPrefs preferences, hides the status bar and
 * connects a ViewPager to SlidePagerAdapter. It then attaches a page listener and the button
 * listeners. A page change redraws the dot indicator and switches the Next button between its next
 * and got-it labels. Skip, or Next on the last slide, goes through openMainActivity, which clears
 * the flag so later launches skip the slides.
 */
package com.dalleto.secretphotos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalleto.secretphotos.analytics.AnalyticsHelper;
import com.dalleto.secretphotos.ui.SlidePagerAdapter;

public class WelcomeActivity extends AppCompatActivity {

    private Button btnSkip;
    private Button btnNext;
    private ViewPager viewPager;
    private AnalyticsHelper analytics;

    private SlidePagerAdapter slidesAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dotViews;
    private int[] slideLayouts;
    /**
     * Preferences file holding the first-launch flag: read in onCreate and written in
     * openMainActivity.
     */
    private String prefsName = "SecretPrefs";

    private boolean isFirstLaunch = true;

    /**
     * Rebuilds the whole dot row on each call. It adds one bullet per slide in the current page's
     * inactive colour, then recolours the current dot with that page's active colour. Both colour
     * arrays are indexed by page, so each needs at least as many entries as slideLayouts.
     */
    private void updateDots(int currentPos) {

        dotViews = new TextView[slideLayouts.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        // Without clearing, each page change would append another full row of dots.
        dotsLayout.removeAllViews();


        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = new TextView(this);
            // The HTML entity renders as a bullet character.
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(35);
            dotViews[i].setTextColor(colorsInactive[currentPos]);
            dotsLayout.addView(dotViews[i]);
        }

        // Guards the indexing when there are no slides.
        if (dotViews.length > 0)
            dotViews[currentPos].setTextColor(colorsActive[currentPos]);
    }

    /**
     * Next passes +1, so on page 2 this returns 3.
     */
    private int getOffsetPosition(int offset) {
        return viewPager.getCurrentItem() + offset;
    }

    private void makeStatusBarTransparent() {
        // The status bar colour API exists only from Lollipop onward; older versions keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void openMainActivity() {
        SharedPreferences preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing this flag makes later onCreate calls go straight to MainActivity.
        editor.putBoolean("isfirsttimelaunch", false);
        editor.apply();

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        analytics = new AnalyticsHelper(this);

        SharedPreferences preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        // Defaults to true, so a fresh install with no stored value shows the slides.
        isFirstLaunch = preferences.getBoolean("isfirsttimelaunch", true);

        if (!isFirstLaunch) {
            openMainActivity();
            finish();
        }

        // Below Jelly Bean the window flag hides the status bar; newer versions use the decor
        // view's system UI flag instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        btnSkip = findViewById(R.id.btn_skip);
        btnNext = findViewById(R.id.btn_next);

        slideLayouts = new int[]{
                R.layout.help_slide1,
                R.layout.help_slide2,
                R.layout.help_slide3,
                R.layout.help_slide4
        };

        // The page listener is added further down, so the dots for page 0 are drawn here.
        updateDots(0);

        makeStatusBarTransparent();

        slidesAdapter = new SlidePagerAdapter(this, slideLayouts);
        viewPager.setAdapter(slidesAdapter);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // a new page was selected: refresh the dots and the buttons
            @Override
            public void onPageSelected(int position) {
                updateDots(position);

                // Runs on the last slide, position 3 with four slides: Next becomes got-it and
                // Skip is hidden.
                if (position == slideLayouts.length - 1) {
                    btnNext.setText(getString(R.string.help_got_it));
                    btnSkip.setVisibility(View.GONE);
                } else {
                    btnNext.setText(getString(R.string.help_next));
                    btnSkip.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last slide this gives 4, which equals slideLayouts.length, so Next ends
                // the walkthrough instead of paging.
                int position = getOffsetPosition(1);

                if (position < slideLayouts.length) {
                    viewPager.setCurrentItem(position);
                } else {
                    openMainActivity();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        analytics.start(WelcomeActivity.this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        analytics.stop(WelcomeActivity.this);
    }
}
