/*
 * Callbacks BackupTask calls: before starting, "i/n" progress, and its result code.
 */
package com.dalleto.secretphotos.util.update;

public interface BackupRestoreListener {
    public void onStart();
    public void onProgress(String progress);
    public void onFinished(int result);
}
