/*
 * Moves a folder from sourcePath to destPath off the UI thread with BitmapLoader.moveFolder and
 * hands its int result to listener.onFinished; setListener must come before execute, since
 * onPreExecute calls onStart without a null check.
 */
package com.dalleto.secretphotos.util.update;

import android.os.AsyncTask;

import com.dalleto.secretphotos.util.BitmapLoader;

public class PathChangeTask extends AsyncTask<Integer, String, String> {

    private String sourcePath;
    private String destPath;

    private PathChangeListener listener;

    private int result;

    public PathChangeTask(String sourcePath, String destPath) {
        this.sourcePath = sourcePath;
        this.destPath = destPath;

        listener = null;
    }


    @Override
    protected String doInBackground(Integer... integers) {
        // Stored here and read in onPostExecute, which AsyncTask runs only after doInBackground
        // returns.
        result = BitmapLoader.moveFolder(sourcePath, destPath);
        return null;
    }

    public void setListener(PathChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        listener.onFinished(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }
}
