package com.dalleto.secretphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalleto.secretphotos.util.prefs.ProPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Job 1: the start, from the launcher intent to the permissions screen (also the README's start command). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void launcherRunsSplashThroughBillingAndAdToPermissions() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        ShadowLog.clear();

        ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class, launch).setup();
        SplashActivity splash = controller.get();
        TextView dots = splash.findViewById(R.id.lblLoadingPoints);

        // the dots thread posts back after 500 ms
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dots.getText().toString().startsWith("."));

        // billing answers unpaid, the ad loads, is shown after 2 s, and its closing opens the permissions screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(new ProPreferences().isProEnabled(splash));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GetPermissionsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // the dots loop ends with the splash: no more updates, no more threads
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        String last = dots.getText().toString();
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, dots.getText().toString());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("ad_closed")));

        GetPermissionsActivity permissions = Robolectric.buildActivity(GetPermissionsActivity.class, next).setup().get();
        Screens.show(permissions, "start");
    }
}
