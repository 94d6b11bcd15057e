/*
 * Offers a one-off upgrade. The buy button creates a BillingHelper, registers a BillingListener
 * and launches the purchase; each callback logs an analytics event and reports through a dialog.
 * Only a completed purchase gives a dialog whose OK or cancel marks the upgrade enabled in
 * ProPreferences and returns RESULT_OK. The no-thanks button returns RESULT_CANCELED. onDestroy
 * ends the helper's connection if one was created.
 */
package com.dalleto.secretphotos;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalleto.secretphotos.analytics.AnalyticsHelper;
import com.dalleto.secretphotos.util.BillingHelper;
import com.dalleto.secretphotos.util.BillingListener;
import com.dalleto.secretphotos.util.DialogPresenter;
import com.dalleto.secretphotos.util.prefs.ProPreferences;

public class GetPROVersionActivity extends AppCompatActivity
{

	private AnalyticsHelper tracker;
	/**
	 * Null until buy is first tapped; each tap replaces it with a new helper.
	 */
	private BillingHelper billingHelper;

	private Button buyButton;
	private Button noThanksButton;

	private void showResultDialog(String message, boolean finish)
	{
		// Final copy captured by the anonymous listeners below.
		final boolean finishActivity = finish;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// With finish true, both the OK button and cancelling the dialog lead to finishWithResult,
		// so closing it either way completes the upgrade.
		if (finishActivity)
		{
			builder.setTitle(getString(R.string.pro_version_title));
			builder.setMessage(message);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick (DialogInterface arg0, int arg1) 
				{
					finishWithResult();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel (DialogInterface arg0) 
				{
					finishWithResult();
				}
			});
		}
		else
		{
			builder.setTitle(getString(R.string.pro_version_title));
			builder.setMessage(message);
			// Empty handler: the dialog just closes and the user stays here to retry or decline.
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick (DialogInterface arg0, int arg1) {}
			});
		}

		AlertDialog alert = builder.create();
		// The built dialog is handed to DialogPresenter with the application context, rather than
		// being shown directly here.
		new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);
	}

	private void finishWithResult()
	{
		// Set up the preferences
		new ProPreferences().setProEnabled(this, true);
		// The enabled flag is saved before RESULT_OK is set, so it is already stored when the
		// caller gets the result.
		Intent resultIntent = new Intent();
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	// ------------------------------------------------------------------------------------------
	// OVERRIDDEN METHODS
	// ------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_proversion);

		tracker = new AnalyticsHelper(this);

		buyButton = findViewById(R.id.cmdGetPROVersion);
		noThanksButton = findViewById(R.id.cmdNoThanks);

		buyButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// A fresh helper and listener are created per tap, and every callback reports
				// through showResultDialog.
				billingHelper = new BillingHelper();
				billingHelper.setListener(new BillingListener() 
				{
					@Override
					public void onSetupError(String errorMessage) 
					{
						// Setup and query failures keep the screen open (finish false) and append
						// the billing error message to the text.
						showResultDialog(getString(R.string.pro_version_inapp_alert_error) + " " + errorMessage, false);
						tracker.logEventWithDetails("in_app_setup_failed", errorMessage);
					}

					@Override
					public void onError(String errorMessage) 
					{
						showResultDialog(getString(R.string.pro_version_inapp_alert_error) + " " + errorMessage, false);
						tracker.logEventWithDetails("in_app_query_failed", errorMessage);
					}

					@Override
					public void onPurchased() 
					{
						// The only callback that passes true, so only a purchase leads to the pro
						// flag and RESULT_OK.
						showResultDialog(getString(R.string.pro_version_inapp_alert_completed), true);
						tracker.logEvent("in_app_item_purchased");
					}

					@Override
					public void onNotPurchased() 
					{
						showResultDialog(getString(R.string.pro_version_inapp_alert_not_completed), false);
						tracker.logEvent("in_app_item_not_purchased");
					}
				});
				billingHelper.launchPurchase(GetPROVersionActivity.this);
				
				tracker.logEvent("in_app_launched");
			}
		});
		
		noThanksButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent resultIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, resultIntent);
				finish();				
				// finish only schedules the close, so this logging still runs.
				tracker.logEvent("in_app_no_thanks");
			}
		});
	}
	
	@Override
	protected void onDestroy()
	{
		// The helper exists only once buy has been tapped, hence the null check before ending its
		// connection.
		super.onDestroy();
		
		// Destroy the in-app billing helper
		if (billingHelper != null)
			billingHelper.endConnection();	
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
