/*
 * Requires camera and storage permissions, then routes to the right password screen. onCreate
 * checks them at once and, if all are granted, moves on without input. Otherwise the continue
 * button requests them with request code 1, and onRequestPermissionsResult re-checks them all
 * before moving on. openAuthenticationScreen chooses the screen by API level and the command by
 * the "pwd_set" and "usefingerprint" preferences.
 */
package com.dalleto.secretphotos;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalleto.secretphotos.analytics.AnalyticsHelper;

public class GetPermissionsActivity extends AppCompatActivity 
{
	private AnalyticsHelper tracker;
	private Button continueButton;
	private String prefsName = "SecretPrefs";
	
	// ------------------------------------------------------------------------------------------
	// PRIVATE METHODS
	// ------------------------------------------------------------------------------------------
	
	private void askForPermissions()
	{
		int hasCameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
		int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Starts at 0, which equals PackageManager.PERMISSION_GRANTED, so below JELLY_BEAN, where
		// read storage is not checked, it counts as granted.
		int hasReadPermission = 0;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

		// If everything is already granted, no dialog is shown and the flow goes straight on.
		if ((hasCameraPermission == PackageManager.PERMISSION_GRANTED) &&
			(hasReadPermission == PackageManager.PERMISSION_GRANTED) &&
			(hasWritePermission == PackageManager.PERMISSION_GRANTED))
		{
			openAuthenticationScreen();
			return;
		}
		
		// Must match the case handled in onRequestPermissionsResult.
		int PERMISSION_CODE = 1;
		
		// READ_EXTERNAL_STORAGE is requested only from JELLY_BEAN on, matching the check above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			ActivityCompat.requestPermissions(
				this, new String[] 
		          {android.Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
		          PERMISSION_CODE);
		else
			ActivityCompat.requestPermissions(
					this, new String[] 
		          {android.Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
		          PERMISSION_CODE);
		
	}
	
	/**
	 * Same test as askForPermissions but with no request: if anything is missing it does nothing,
	 * and the user stays on this screen.
	 */
	private void proceedIfGranted()
	{
		// check if camera and storage permissions are granted
		int hasCameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
		int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int hasReadPermission = 0;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

		if ((hasCameraPermission == PackageManager.PERMISSION_GRANTED) &&
			(hasReadPermission == PackageManager.PERMISSION_GRANTED) &&
			(hasWritePermission == PackageManager.PERMISSION_GRANTED))
		{
			openAuthenticationScreen();
			return;
		}
	}
	
	/**
	 * From API 23 it opens AuthenticationActivity with command 1 when no password is set, 3 when
	 * "usefingerprint" is true, otherwise 2. Below that it opens
	 * AuthenticationNoFingerprintActivity with 1 or 2, since that screen has no fingerprint
	 * command.
	 */
	private void openAuthenticationScreen()
	{
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		boolean passwordSet = prefs.getBoolean("pwd_set", false);
		boolean hasFingerPrint = prefs.getBoolean("usefingerprint", false);
		
		Intent newView = null;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			newView = new Intent(this, AuthenticationActivity.class);
			if (!passwordSet)
				newView.putExtra("command", 1);
			else
				if (hasFingerPrint)
					newView.putExtra("command", 3);
				else
					newView.putExtra("command", 2);
		}
		else
		{
			newView = new Intent(this, AuthenticationNoFingerprintActivity.class);
			if (!passwordSet)
				newView.putExtra("command", 1);
			else
				newView.putExtra("command", 2);
		}
		
		startActivity(newView);
		// finish keeps Back from returning to the permission screen.
		finish();		
	}
	
	// ------------------------------------------------------------------------------------------
	// OVERRIDDEN METHODS
	// ------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_permissions);
		
		tracker = new AnalyticsHelper(this);
		
		// check if user has granted permissions
		proceedIfGranted();
		
		continueButton = findViewById(R.id.cmdContinue);
		
		// set listeners
		continueButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				askForPermissions();
				
				// track event
				tracker.logEvent("ask_for_permissions");
			}
		});	
	}
	
	// handle callback
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) 
	{
	    // Only the first result is examined, but proceedIfGranted then re-checks all of them, so a
	    // partial grant leaves the user here; an empty array after cancellation does nothing.
	    switch (requestCode) 
	    {
	        case 1: // In our case it's always 1; but when an activity asks for more permissions
	        		// this case can manage different requests
	        {
	            // If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
	            	proceedIfGranted();
	        }
	    }
	}

	@Override
    protected void onStart()
    {
        super.onStart();
        // Analytics tracking runs between onStart and onStop.
        tracker.start(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        tracker.stop(this);
    }
}
