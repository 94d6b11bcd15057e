package com.dalleto.secretphotos.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Counts the started activities of the app and tells every registered listener when the count
 * drops to 0 (background) or rises from 0 (foreground).
 */
public class AppLockManager implements Application.ActivityLifecycleCallbacks {

    public interface LockListener {
        void onBecameBackground();
        void onBecameForeground();
    }

    private static AppLockManager instance;

    private ArrayList<LockListener> listeners = new ArrayList<LockListener>();
    private int startedActivities = 0;

    public static void init(Application application) {
        instance = new AppLockManager();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static AppLockManager getInstance() {
        return instance;
    }

    public void addListener(LockListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LockListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1) {
            // Iterates over a copy, since a listener may finish its activity and remove itself.
            for (LockListener listener : new ArrayList<LockListener>(listeners)) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities == 0) {
            for (LockListener listener : new ArrayList<LockListener>(listeners)) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
