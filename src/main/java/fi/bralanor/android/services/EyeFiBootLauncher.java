/*
 * Starts the app's media service when the device finishes booting or when apps on external storage
 * become available again. Both broadcasts take the same path, which sets a static delay on the
 * service and then sends a start request.
 */
package fi.bralanor.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EyeFiBootLauncher extends BroadcastReceiver {

	public static final String TAG="EyeFiBootLauncher";
	
	public void startEyeFiMediaService(Context context) {
		// The static delay is written before the start request, so the service can read it when it
		// starts.
		EyeFiMediaService.delay = 30000;
		
		Intent startIntent = new Intent();
		startIntent.setAction("fi.bralanor.android.services.EyeFiMediaService");
		// Limiting the intent to this app's package means that only this app's service can match
		// the action.
		startIntent.setPackage(context.getPackageName());
		context.startService(startIntent);		
	}
	
	@Override
    public void onReceive(final Context context, final Intent intent) {
       String action = intent.getAction();
       // Actions other than these two are ignored.
       if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
         Log.i(TAG, "Booting: request EyeFiMediaService startup");
         startEyeFiMediaService(context);
       } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
         Log.i(TAG, "Ext Mounted: request EyeFiMediaService startup");
         startEyeFiMediaService(context);
       }
    }
}
