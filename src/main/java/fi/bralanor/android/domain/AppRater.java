/*
 * Decides on each launch whether to show a rating dialog, and wires its three buttons.
 * app_launched reads counters from the preferences it is given, records the first launch time, and
 * calls showRateDialog once all thresholds are met. The button handlers then write to a
 * preferences file opened by name, either suppressing the dialog for good or zeroing the counters
 * so the wait starts over. The dialog field is shared by these methods and closeDialog.
 */
package fi.bralanor.android.domain;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import fi.bralanor.android.R;

public class AppRater {
	/**
	 * Set in app_launched and read by the rate handler to build the store link, so showRateDialog
	 * relies on app_launched having run first.
	 */
	private String packageName;
	
	/**
	 * Created in app_launched only while the dialog is not suppressed; showRateDialog uses it
	 * without a null check.
	 */
	public Dialog dialog;
	
	public void app_launched(Context mContext, SharedPreferences prefs,
			long launch_count) {
		
		PackageInfo pInfo = null;
		try {
			pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		packageName = pInfo.packageName;
		
        Editor editor = prefs.edit();
        
        // Will not show if 'Do not show Again' is ticked
        if (!prefs.getBoolean("dontshowagain", false)) {  
        	dialog = new Dialog (mContext, R.style.dialogRate);
        	
        	// Zero means no first launch is stored yet, so the current time is stored instead and
        	// the ten-day wait counts from the first launch seen here.
        	long date_firstLaunch = prefs.getLong("date_firstLaunch", 0);
        	
            if (date_firstLaunch == 0) {
            	date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstLaunch", date_firstLaunch);
            }
            long upload_count = prefs.getLong("upload_count", 0);
            
            // First show on 10th Launch and at least 10 more days later
            long firstLaunchMileStone = 10 * DateUtils.DAY_IN_MILLIS;
            // All three conditions must hold. Example: launch 10, first launch 11 days ago and 20
            // uploads shows the dialog, while 9 days or 19 uploads does not.
            if (launch_count >= 10
                    && System.currentTimeMillis() >= date_firstLaunch
                            + firstLaunchMileStone && upload_count >= 20) {			
                showRateDialog(mContext);
            }
 
            // Stores the first-launch time written above; the launch and upload counters are not
            // changed here.
            editor.commit();
        }
    }
	
	public void showRateDialog(final Context mContext) {
		dialog.setContentView(R.layout.app_rater);
 
		@SuppressWarnings("unused")
		View textView = (View) dialog.findViewById(R.id.text);
		
		Button rateButton = (Button) dialog.findViewById(R.id.rate);
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					Editor editor = mContext.getSharedPreferences(
							"eyefi", 0).edit();
					if (editor != null) {
						editor.putBoolean("dontshowagain", true);
						editor.commit();                 
					}
					dialog.dismiss();
					Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + packageName));
					rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {							
						mContext.startActivity(rateIntent);
					} catch (ActivityNotFoundException e) {
						Log.w("AppRater", "Android Market is not installed");
					}
				 }
		});
 
		Button mayBeLaterButton = (Button) dialog.findViewById(R.id.remind);
		mayBeLaterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					Editor editor = mContext.getSharedPreferences(
							"eyefi", 0).edit();
					if (editor != null) {
						// Zeroing all three makes the next app_launched store a fresh first-launch
						// time, so the dialog again needs ten launches, ten days and twenty
						// uploads, provided the counters are read from this same file.
						editor.putLong("launch_count", 0);
						editor.putLong("date_firstLaunch", 0);
						editor.putLong("upload_count", 0);
						editor.commit();
					}
					dialog.dismiss();
				 }
		});
 
		Button cancelButton = (Button) dialog.findViewById(R.id.dontshow);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					Editor editor = mContext.getSharedPreferences(
							"eyefi", 0).edit();
					if (editor != null) {
						editor.putBoolean("dontshowagain", true);
						editor.commit();            
					}
					dialog.dismiss();
				 }
		});
		dialog.show();
	}
	
	/**
	 * Does nothing when no dialog was created; the context argument is not used.
	 */
	public void closeDialog(Context context) { 	
		if(dialog != null) {
			dialog.dismiss();
		}
	}
}
