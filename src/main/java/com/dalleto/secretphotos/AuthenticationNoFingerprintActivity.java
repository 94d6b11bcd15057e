/*
 * Runs a password screen whose behaviour is set by the integer extra "command": 1 creates a master
 * password in two entries, 2 checks an entered password, and 4 changes it in three entries (old,
 * new, confirm). onCreate loads the stored hex hash, a second hash and its enable flag from
 * "SecretPrefs" and shows the first prompt. The confirm button and the keyboard's Done key both
 * call submitPassword, which advances a mode/step state machine kept in fields; the cancel button
 * steps it back. Passwords are stored and compared as lowercase hex MD5 of the trimmed text, and a
 * match with the second hash switches FakeDbPrefs on instead of off.
 */
package com.dalleto.secretphotos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalleto.secretphotos.analytics.AnalyticsHelper;
import com.dalleto.secretphotos.storage.FakeDbPrefs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*****************
 *
 * NOTE: this is used only on device with API < 23
 *
 */

public class AuthenticationNoFingerprintActivity extends AppCompatActivity
{
	private AnalyticsHelper tracker;
	/**
	 * Command from the intent: 1 create, 2 open, 4 change. Any other value matches no case in any
	 * switch here, so no title is set and submitting does nothing.
	 */
	private int mode = 0;
	/**
	 * Hex MD5 read from "pwd" in onCreate, or "" when nothing has been saved.
	 */
	private String storedPassword = "";
    /**
     * Both are read in onCreate; the second hash is compared only in mode 2 and only while this
     * flag is true.
     */
    private boolean useFakePassword = false;
    private String fakePassword = "";
	/**
	 * The old password entered at mode 4 step 0.
	 */
	private String typedPassword = "";
	/**
	 * newPassword keeps the first entry across steps so the confirm step can compare against it;
	 * confirmedPassword holds the second entry.
	 */
	private String newPassword = "";
	private String confirmedPassword = "";
	/**
	 * Position inside the current mode: mode 1 uses 0..1, mode 4 uses 0..2, and mode 2 ignores it.
	 */
	private int step = 0;
	/**
	 * The same preference file the other screens read; "pwd_set" written here decides which
	 * command they send.
	 */
	private String prefsName = "SecretPrefs";

	/**
	 * Bound in onCreate; submitPassword and the cancel listener rewrite the title and toggle
	 * cancel visibility as the step changes.
	 */
	private TextView titleLabel;
	private EditText passwordField;
	private Button confirmButton;
	private Button cancelButton;
	
	// ------------------------------------------------------------------------------------------
	// PRIVATE METHODS
	// ------------------------------------------------------------------------------------------
	
	private String md5Hex (String message)
	{
	    // Hashes the default-charset bytes of message and returns 32 lowercase hex characters, two
	    // per digest byte, high nibble first. It returns null if MD5 is unavailable, which mode 2
	    // and mode 4 step 0 treat as a wrong password.
	    try
	    {
	    	MessageDigest md;
	    	md = MessageDigest.getInstance("MD5");
	    	md.reset();
	    	byte[] bytes = message.getBytes();
	        md.update(bytes);
	        byte[] digest = md.digest();
	        
	        // convert the byte to hex format
            final int l = digest.length;
            // Capacity is twice the digest length (l << 1), one character per nibble: 16 bytes
            // give 32.
            final StringBuilder hex = new StringBuilder(l << 1);

            for (int i = 0; i < digest.length; i++) 
            {
                // The signed byte is widened to int, so it is masked before shifting. For -89
                // (0xA7), 0xFFFFFFA7 & 0xF0 is 0xA0, >> 4 gives 10, and forDigit turns that into
                // 'a'; the next line adds '7' from 0x07, so the byte yields "a7".
                hex.append(Character.forDigit((digest[i] & 0xF0) >> 4, 16));
                hex.append(Character.forDigit((digest[i] & 0x0F), 16));
            }

            return hex.toString();
	        
	    } 
	    catch (NoSuchAlgorithmException e) 
	    {
	    	e.printStackTrace();
	        return null;
	    }
	}
	
	private boolean isValidPassword(String password)
	{
		// Length is counted after trimming, so "  ab  " fails with 2 characters. The regex allows
		// only letters, digits, dot, space and underscore: "ab_1" passes, but "ab-1" fails on the
		// hyphen.
		return (password.trim().length() >= 4) && (password.matches("[a-zA-Z0-9. _]+"));
	}
	
	private void submitPassword()
	{
		// Dispatches on mode, then on step. Each branch advances step and re-prompts, rewinds step
		// after a mismatch, or saves and leaves.
		switch (mode)
		{
			case 1 : // creating password
					switch (step)
					{
						case 0 : // password is valid ?
								 // Only a valid first entry is kept and moves to step 1; an
								 // invalid one leaves step at 0 and the text in the field.
								 String password = passwordField.getText().toString().trim();
								 if (isValidPassword(password))
								 {
									 newPassword = password;
									 titleLabel.setText(getString(R.string.authentication_master_password_confirm));
									 passwordField.setText("");
									 // Cancel becomes visible so the user can go back from the
									 // confirm prompt to the first entry.
									 cancelButton.setVisibility(View.VISIBLE);
									 step = 1;
								 }
								 else
									Toast.makeText(getApplicationContext(), getString(R.string.authentication_passwords_not_valid), Toast.LENGTH_LONG).show(); 
								 break;
						case 1 : // password and confirm password match ?
								 confirmedPassword = passwordField.getText().toString().trim();
								 if (isValidPassword(confirmedPassword))
								 {
									 // On a match the hash is saved and the flow moves on. On a
									 // mismatch creation restarts at step 0, and newPassword is
									 // replaced by the next entry.
									 if (newPassword.equals(confirmedPassword))
									 {
										String passwordHex = md5Hex(newPassword);
										
										// save the password
										SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
										SharedPreferences.Editor editor = prefs.edit();
										// Setting "pwd_set" to true makes GetPermissionsActivity
										// send command 2 instead of 1 from then on; apply writes
										// asynchronously.
										editor.putString("pwd", passwordHex);
										editor.putBoolean("pwd_set", true);
										editor.apply();

										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										// Toggles the soft keyboard away before leaving;
										// getSystemService can return null, hence the check.
										if (imm != null) imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
										
										// continue to the storage path check
										Intent mainView = new Intent(this, CheckStoragePathActivity.class);
										startActivity(mainView);
										// finish removes this screen so Back from the next one
										// does not return to password entry.
										finish();
									 }
									 else
									 {
										 Toast.makeText(getApplicationContext(), getString(R.string.authentication_passwords_dont_match), Toast.LENGTH_LONG).show();
										 titleLabel.setText(getString(R.string.authentication_master_password_create));
										 passwordField.setText("");
										 cancelButton.setVisibility(View.INVISIBLE);
										 step = 0;										 
									 }
								 }
								 else
									Toast.makeText(getApplicationContext(), getString(R.string.authentication_passwords_not_valid), Toast.LENGTH_LONG).show(); 
								 break;
					}
					break;
			case 2 : // opening
					 // Opening skips isValidPassword: the trimmed text is hashed directly and
					 // compared with the stored hashes.
					 String password = md5Hex(passwordField.getText().toString().trim());
					 // null means MD5 was unavailable. It is handled as a wrong password, so
					 // equals is never called on null.
					 if (password == null)
					 {
						Toast.makeText(getApplicationContext(), getString(R.string.authentication_wrong_password), Toast.LENGTH_LONG).show();
						passwordField.setText("");
						return;
					 }
					 // The real password is checked first, so it wins even if the second hash is
					 // identical; a match turns the fake database off.
					 if (password.equals(storedPassword))
					 {
						Toast.makeText(getApplicationContext(), getString(R.string.authentication_valid_password), Toast.LENGTH_LONG).show();
					    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						// set fake db off
                        FakeDbPrefs.deactivateFakeDb(this);
						// continue to the storage path check
						Intent mainView = new Intent(this, CheckStoragePathActivity.class);
						startActivity(mainView);
						finish();						
					 }
					 else
						 if (useFakePassword && (password.equals(fakePassword)))
						 {
							 Toast.makeText(getApplicationContext(), getString(R.string.authentication_valid_password), Toast.LENGTH_LONG).show();
							 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							 if (imm != null) imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
							 // set fake db on
                             FakeDbPrefs.activateFakeDb(this);
							 // continue to the storage path check
							 Intent mainView = new Intent(this, CheckStoragePathActivity.class);
							 startActivity(mainView);
							 finish();
						 }
						else
						 {
						 	Toast.makeText(getApplicationContext(), getString(R.string.authentication_wrong_password), Toast.LENGTH_LONG).show();
						 	// A wrong entry only clears the field; step and mode stay as they are.
						 	passwordField.setText("");
						 }
					 break;
			case 4 : // changing password (old, new, confirmed)
					 switch (step)
					 {
							case 0 : // password valid ?
									 // Step 0 requires the current password: its hash must equal
									 // storedPassword before a new one is asked for.
									 typedPassword = passwordField.getText().toString().trim();
									 if (isValidPassword(typedPassword))
									 {
									 	String typedPasswordHex = md5Hex(typedPassword);
									 	if ((typedPasswordHex != null) && (typedPasswordHex.equals(storedPassword)))
										{
										 	Toast.makeText(getApplicationContext(), getString(R.string.authentication_valid_password), Toast.LENGTH_LONG).show();

											InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											if (imm != null) imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

											// get the new password
											titleLabel.setText(getString(R.string.authentication_master_password_new));
											passwordField.setText("");
											cancelButton.setVisibility(View.VISIBLE);
											step = 1;
									 	}
										else
									 	{
											Toast.makeText(getApplicationContext(), getString(R.string.authentication_wrong_password), Toast.LENGTH_LONG).show();
											passwordField.setText("");
									 	}
								 	 }
									 else
									 	Toast.makeText(getApplicationContext(), getString(R.string.authentication_passwords_not_valid), Toast.LENGTH_LONG).show();
								 	 break;
							case 1 : // insert new password valid ?
									 // Assigns the password local declared in the mode 2 case.
									 // Cases of one switch share a block scope, so it is in scope
									 // here, though that case's initialisation did not run.
									 password = passwordField.getText().toString().trim();
									 if (isValidPassword(password))
									 {
									 	newPassword = password;
										titleLabel.setText(getString(R.string.authentication_master_password_confirm));
										passwordField.setText("");
										cancelButton.setVisibility(View.VISIBLE);
										// Step 2 confirms; cancel from there returns to step 1.
										step = 2;
									 }
									 else
									 	Toast.makeText(getApplicationContext(), getString(R.string.authentication_passwords_not_valid), Toast.LENGTH_LONG).show();
								 	 break;
							case 2 : // confirmed password valid ?
									 confirmedPassword = passwordField.getText().toString().trim();
									 if (isValidPassword(confirmedPassword))
									 {
									 	// A mismatch rewinds only to step 1, so the old password
									 	// is not asked for again.
									 	if (newPassword.equals(confirmedPassword))
									 	{
										 	String passwordHex = md5Hex(newPassword);
										 
										 	// save the password
										 	SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
										 	SharedPreferences.Editor editor = prefs.edit();
										 	editor.putString("pwd", passwordHex);
										 	editor.putBoolean("pwd_set", true);
										 	editor.apply();

											InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											if (imm != null) imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

											// close
										 	finish();
									 	}
									 	else
									 	{
										 	Toast.makeText(getApplicationContext(), getString(R.string.authentication_passwords_dont_match), Toast.LENGTH_LONG).show();
											titleLabel.setText(getString(R.string.authentication_master_password_new));
											passwordField.setText("");
											cancelButton.setVisibility(View.INVISIBLE);
											step = 1;
									 	}
							 	 	 }
									 else
									 	Toast.makeText(getApplicationContext(), getString(R.string.authentication_passwords_not_valid), Toast.LENGTH_LONG).show();
								 	 break;
					}
	 	 	 	 break;
		}	
	}
	
	// ------------------------------------------------------------------------------------------
	// OVERRIDDEN METHODS
	// ------------------------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authentication_no_fingerprint);

		tracker = new AnalyticsHelper(this);
		
		// retrieve data passed by the caller activity
		mode = getIntent().getIntExtra("command", 2);
		
		// retrieve the password from the preferences
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		// Missing keys give "" and false; while the flag is false, the second hash is never
		// compared.
		storedPassword = prefs.getString("pwd", "");
        fakePassword = prefs.getString("pwdfake", "");
        useFakePassword = prefs.getBoolean("useenablefakepassword", false);
		
		titleLabel = findViewById(R.id.lblMasterPasswordTitle);
		passwordField = findViewById(R.id.txtPassword);
		confirmButton = findViewById(R.id.cmdConfirmPassword);
		cancelButton = findViewById(R.id.cmdCancel);
		
		// The Done action makes the keyboard send IME_ACTION_DONE, which the editor listener below
		// passes to submitPassword.
		passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// Sets the first prompt for each mode. Only change mode shows cancel at step 0, where
		// pressing it closes the screen.
		switch (mode)
		{
			case 1 : // create password
					 titleLabel.setText(R.string.authentication_master_password_create);
					 confirmButton.setVisibility(View.VISIBLE);
					 cancelButton.setVisibility(View.INVISIBLE);
					 // Focus is requested first so the keyboard opens for the password field.
					 passwordField.requestFocus();
					 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					 if (imm != null) imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
					 break;
			case 2 : // enter password
					 titleLabel.setText(R.string.authentication_master_password_insert);
					 confirmButton.setVisibility(View.VISIBLE);
					 cancelButton.setVisibility(View.INVISIBLE);
					 passwordField.requestFocus();
					 InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					 if (imm2 != null) imm2.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
					 break;
			case 4 : // change password
					 titleLabel.setText(R.string.authentication_master_password_old);
					 confirmButton.setVisibility(View.VISIBLE);
					 cancelButton.setVisibility(View.VISIBLE);
					 passwordField.requestFocus();
					 imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					 if (imm2 != null) imm2.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
					 break;
		}
		
		// set listeners
		confirmButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				submitPassword();
			}
		});

		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		    {
		        // Only Done is consumed; other actions return false so their default handling
		        // still runs.
		        boolean handled = false;
		        
		        if (actionId == EditorInfo.IME_ACTION_DONE) 
		        {
		        	submitPassword();
		        	handled = true;
		        }
		        
		        return handled;
		    }
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Cancel undoes one step. Mode 1 goes from step 1 to 0, mode 4 goes from 2 to 1 or
				// from 1 to 0, and mode 4 at step 0 closes the screen.
				switch (mode)
				{
					case 1 : // Create password
							 if (step == 1)
							 {
								 titleLabel.setText(R.string.authentication_master_password_create);
								 passwordField.setText("");
								 confirmButton.setVisibility(View.VISIBLE);
								 cancelButton.setVisibility(View.INVISIBLE);
								 passwordField.requestFocus();
								 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								 if (imm != null) imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
							 }
				 			 else
				 				 return;
							 break;
					case 4 : // Change password
							 if (step == 2)
							 {
								 titleLabel.setText(R.string.authentication_master_password_new);
								 passwordField.setText("");
								 confirmButton.setVisibility(View.VISIBLE);
								 cancelButton.setVisibility(View.INVISIBLE);
								 passwordField.requestFocus();
								 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								 if (imm != null) imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
								 step = 1;
								 // Returns early so the reset to 0 after the switch does not undo
								 // step = 1.
								 return;
							 }
							 else
								 if (step == 1)
								 {
									 titleLabel.setText(R.string.authentication_master_password_old);
									 passwordField.setText("");
									 confirmButton.setVisibility(View.VISIBLE);
									 cancelButton.setVisibility(View.INVISIBLE);
									 passwordField.requestFocus();
									 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									 if (imm != null) imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
								 }
								 else // close
									 finish();
							 break;
				}
				
				// Shared reset for every path that breaks out of the switch, including modes with
				// no cancel case.
				step = 0;
			}
		});
	}

	@Override
    protected void onStart()
    {
        super.onStart();
        // Tracking follows the visible lifetime: it starts here and stops in onStop.
        tracker.start(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        tracker.stop(this);
    }
}
