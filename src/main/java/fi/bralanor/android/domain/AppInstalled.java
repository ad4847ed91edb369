/*
 * Detects whether a specific older package is present and, if so, shows a blocking dialog. The
 * dialog either sends the user to the system settings to remove that package or finishes the
 * current activity. handleAppInstalled drives the flow and asks appInstalledOrNot for the package
 * check, and both work through the context given to the constructor.
 */
package fi.bralanor.android.domain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import fi.bralanor.android.R;

/**
 * This class is to check whether the old mobi version is installed on the phone. 
 * If yes, load up a dialog asking user to delete the old mobi from the phone.
 */

public class AppInstalled {
	/**
	 * Package name probed by handleAppInstalled; the settings URI in the uninstall handler repeats
	 * the same name as a literal, so both must change together.
	 */
	String targetPackage = "com.eyefi.android.mobi";
	
	boolean installChecked = false;
	
	Context context = null;

	/**
	 * The context must be an Activity, because the dialog is built on it and the quit button casts
	 * it to Activity.
	 */
	public AppInstalled(Context pcontext) {
		context = pcontext;
	}
	
	/**
	 * Returns true when the package is found, and the dialog is shown only then; the method
	 * returns right after show without waiting for a button press.
	 */
	public boolean handleAppInstalled() {
		String titleString;
		String messageString;
		
		boolean appExist = false;
		
		if (appInstalledOrNot(targetPackage)) {
			appExist = true;
			
			// Get the text to show in dialog from the strings.xml
			
			titleString = context.getResources().getString(R.string.removeEyeFiTitle);
			
			messageString = context.getResources().getString(R.string.removeEyeFi_text);
			
			String quitString = context.getResources().getString(R.string.quit);
			
			String unInstallString = context.getResources().getString(R.string.unInstall);
	        

			// Create dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(titleString);
			// Not cancelable, so back or outside taps cannot dismiss it and the user must pick
			// uninstall or quit.
			builder.setMessage(messageString)
			.setCancelable(false)
			.setPositiveButton(unInstallString, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
					// If no activity handles the per-package details screen, the catch falls back
					// to the general application list, where the user has to find the package
					// manually.
					try {
						// Open the application details of the old package
						Intent intent2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.setData(Uri.parse("package:com.eyefi.android.mobi"));
						context.startActivity(intent2);
					} catch (ActivityNotFoundException e1) { 
					      // Otherwise use global invocation
					      Intent intent2 = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
					      intent2.addCategory(Intent.CATEGORY_DEFAULT);
					      context.startActivity(intent2);
					}
					
				}
			})
			.setNegativeButton(quitString,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					((Activity) context).finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		return appExist;
	}
     
	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, so reaching the log
	 * line means it exists; the result starts true and only the catch sets it false.
	 */
	public boolean appInstalledOrNot(String uri) {
		boolean appInstalled = true;
		String TAG = "AppInstalled";
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			Log.i(TAG, "mobi is installed, take care of it");
		} catch (PackageManager.NameNotFoundException e) {
			appInstalled = false;
			Log.i(TAG, "mobi is not installed");
		} 
		return appInstalled;
	}
}
