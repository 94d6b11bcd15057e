/*
 * Keeps one process-wide last-authentication time and reports expiry once more than five minutes
 * have passed; isExpired returns false until recordAuthTime has run.
 */
package com.dalleto.secretphotos.util;

public class LockState {

    private static final long RELOCK_TIMEOUT_MS = 5 * 60 * 1000;

    private static long lastAuthTime = 0;

    public static void recordAuthTime() {
        lastAuthTime = System.currentTimeMillis();
    }

    public static boolean isExpired() {
        return lastAuthTime > 0 && (System.currentTimeMillis() - lastAuthTime) > RELOCK_TIMEOUT_MS;
    }
}
