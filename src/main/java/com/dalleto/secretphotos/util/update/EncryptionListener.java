/*
 * Callbacks ImportTask calls: start, progress text, then three outcome flags.
 */
package com.dalleto.secretphotos.util.update;

public interface EncryptionListener {
    public void onStart();
    public void onProgress(String progress);
    public void onFinished(boolean hasErrors, boolean folderError, boolean deleteFailed);
}
