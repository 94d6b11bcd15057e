/*
 * Callbacks PathChangeTask calls: before the move, then with its result.
 */
package com.dalleto.secretphotos.util.update;

public interface PathChangeListener {
    public void onStart();
    public void onFinished(int result);
}
