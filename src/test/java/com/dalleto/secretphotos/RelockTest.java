package com.dalleto.secretphotos;

import static com.dalleto.secretphotos.TestData.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalleto.secretphotos.util.LockState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Job 20: back from the background after the lock timeout, each open screen sends the user to authentication. */
@RunWith(RobolectricTestRunner.class)
public class RelockTest {

    private static Field lastAuthTime() throws Exception {
        Field field = LockState.class.getDeclaredField("lastAuthTime");
        field.setAccessible(true);
        return field;
    }

    /** The timer is static: no other test may find it set back. */
    @Before
    @After
    public void clearTimer() throws Exception {
        lastAuthTime().setLong(null, 0);
    }

    /** Sends the app to the background, sets the timer back by the given minutes and brings the app back. */
    private static Activity awayFor(ActivityController<? extends Activity> controller, int minutes) throws Exception {
        controller.pause().stop();
        long left = lastAuthTime().getLong(null);
        assertTrue(left > 0);
        lastAuthTime().setLong(null, left - minutes * 60000L);
        controller.restart().resume(); // restart() runs onStart too
        TestData.idle();
        return controller.get();
    }

    private static void assertRelocked(ActivityController<? extends Activity> controller, int command) {
        Activity screen = controller.get();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(command, intent.getIntExtra("command", 0));
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy(); // as the system ends a finished screen
    }

    /** As MainActivity's info menu opens it. */
    private static Intent fromMenu() {
        return new Intent(TestData.app(), InfoActivity.class).putExtra("PREFS_NAME", "SecretPrefs");
    }

    @Test
    public void backAfterTimeoutOpensAuthenticationAndClosesTheScreen() throws Exception {
        TestData.signedIn("secret1");
        ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class, fromMenu()).setup();
        awayFor(info, 6);
        assertRelocked(info, 2);

        prefs().edit().putBoolean("usefingerprint", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        awayFor(main, 6);
        assertRelocked(main, 3);
    }

    @Test
    public void backWithinTimeoutOrWithLockOffNothingHappens() throws Exception {
        TestData.signedIn("secret1");
        ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class, fromMenu()).setup();
        Activity screen = awayFor(info, 4);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        prefs().edit().putBoolean("uselocktimeout", false).commit();
        screen = awayFor(info, 6);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
