/*
 * Overlays an indeterminate spinner and a text label on an activity's root view. The overlay stays
 * hidden until show() is called and is hidden again by hide(); setMessage() changes the label
 * without changing visibility.
 */
package com.dalleto.secretphotos.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalleto.secretphotos.R;

public class ActivityLock {

    private Context context;

    private ProgressBar progressBar;
    private TextView progressText;

    public ActivityLock(Context ctx) {
        context = ctx;

        // The context must be an Activity, or this cast throws; the layout is inflated with the
        // root view as parent, so it is attached on top of the existing content.
        ViewGroup viewGroup = (ViewGroup) ((Activity) context).findViewById(android.R.id.content).getRootView();
        View view = LayoutInflater.from(context).inflate(R.layout.progress_bar, viewGroup);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);
        progressText = view.findViewById(R.id.txtProgressBar);
        progressText.setText("");

        hide();
    }

    public void hide() {
        progressBar.setVisibility(View.INVISIBLE);
        progressText.setVisibility(View.INVISIBLE);
    }

    public void setMessage(String message) {
        progressText.setText(message);
    }

    public void show() {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
    }
}
