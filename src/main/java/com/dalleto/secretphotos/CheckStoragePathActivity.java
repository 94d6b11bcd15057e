/*
 * Makes sure a storage folder path is saved before showing the welcome screen. If
 * "selectedFilePath" already holds a value in "SecretPrefs", it goes straight on. Otherwise it
 * builds a path under the first external files directory, saves it and goes on. When no usable
 * directory comes back, the screen stays open and its close button only finishes it.
 */
package com.dalleto.secretphotos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dalleto.secretphotos.analytics.AnalyticsHelper;

import java.io.File;

public class CheckStoragePathActivity extends AppCompatActivity 
{
	private AnalyticsHelper tracker;
	private String selectedPath;
	private String prefsName = "SecretPrefs";
	private String folderName = "SecretPhotos";
	private Button closeButton;

	// ------------------------------------------------------------------------------------------
	// PRIVATE METHODS
	// ------------------------------------------------------------------------------------------
	
	private void goToWelcome()
	{
		// Starts WelcomeActivity and finishes this one so Back does not return here.
		Intent newView = new Intent(this, WelcomeActivity.class);
		startActivity(newView);
		finish();
	}
	
	// ------------------------------------------------------------------------------------------
	// OVERRIDDEN METHODS
	// ------------------------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_storage_path);
		
		tracker = new AnalyticsHelper(this);
		
		closeButton = findViewById(R.id.cmdClose);
		
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		selectedPath = prefs.getString("selectedFilePath", "");

		// A missing key yields "", so both missing and empty paths lead to creating a default one.
		if (selectedPath.length() <= 0) 
		{
			// getExternalFilesDirs returns one entry per storage volume, primary first; an entry
			// is null when its volume is unavailable, hence the check below.
			File[] mediaDocuments = ContextCompat.getExternalFilesDirs(this, null);
			if (mediaDocuments.length > 0) 
			{
				File root = mediaDocuments[0];
				if(root != null) 
				{
					// A root of /x/files, for example, yields /x/files/SecretPhotos; only the path
					// string is saved, and no directory is created here.
					String newPath = root.getAbsolutePath() + File.separator + folderName;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("selectedFilePath", newPath);
					editor.apply();
					goToWelcome();
				}
			}
		}
		else
			goToWelcome();
		
		// Set even after goToWelcome, because finish does not stop onCreate; it matters only when
		// the screen stays up.
		closeButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});		
	}

	@Override
    protected void onStart()
    {
        super.onStart();
        tracker.start(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        tracker.stop(this);
    }
}
