/*
 * Base activity for the image screens. It owns one upload-event processor whose life follows the
 * activity: it is created in onStart, its events are enabled in onResume, disabled in onStop, and
 * it is closed in onDestroy. The activity registers itself as both the upload callback and the
 * card callback, with empty handlers that subclasses override. Sharing runs through toSharePage,
 * which builds a share intent, lists every activity that can handle it in a QuickAction menu, and
 * starts the chosen one. Subclasses supply onShareClick and onMultiselectModeChange.
 */
package fi.bralanor.android.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.EyeFiUploadEventProcessor;
import fi.bralanor.android.IUploadEventCallbacks;
import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.components.ActionItem;
import fi.bralanor.android.components.QuickAction;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.card.receiver.IEyeFiCardEventCallbacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseImageActivity extends SherlockFragmentActivity implements IUploadEventCallbacks,
		IEyeFiCardEventCallbacks {
	public static final String TAG = "BaseImageActivity";
	/** Url prefix for android assets. */
	public static final String androidAssetPrefix = "file:///android_asset/";

	protected EyeFiUploadEventProcessor uploadEventProcessor;
	
	/**
	 * Set true in onPause and false in onResume, so other code can check whether the screen is in
	 * the foreground.
	 */
	public boolean activityPaused;
	protected boolean inMultiSelectMode = false;
	protected ImageButton shareButton;
	protected ImageButton deleteButton;
	public TextView navTitle;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The button is looked up again on each onStart, so the field is null until the first
		// start.
		shareButton = (ImageButton) findViewById(R.id.share);
		
		// The processor is nulled only in onDestroy, so a restart after onStop reuses the same one
		// rather than creating a second; onResume then re-enables its events.
		if (uploadEventProcessor == null) {
			// Start listening for events
			uploadEventProcessor = new EyeFiUploadEventProcessor(this);
			uploadEventProcessor.initialize(getApplicationContext());
			// The activity is passed to the constructor as the upload callback and registered here
			// as the card callback too.
			uploadEventProcessor.setCardEventCallback(this);
		}
		
		navTitle = (TextView) findViewById(R.id.navtitle);

		// Check storage space
		if (!EyeFiAndroid.isSdcardMounted() || EyeFiAndroidUtils.isStorageSpaceAvailable(10L * 1024L * 1024L) != 0) {
			sendBroadcast(new Intent("fi.bralanor.android.events.EyeFiCheckForSoftAP"));
		} else {
			EyeFiAndroid.appState.setMediaState(false, 2);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Events are disabled but the processor is kept, so the next onStart skips creation and
		// onResume turns the events back on.
		if (uploadEventProcessor != null) {
			uploadEventProcessor.disableEvents(getApplicationContext());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		activityPaused = true;
		
		// A menu opened by toSharePage is dismissed and dropped on pause; the next share builds a
		// new one.
		if (quickAction != null) {
			quickAction.dismiss();
			quickAction = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		activityPaused = false;
		
		if (uploadEventProcessor != null) {
			uploadEventProcessor.enableEvents(getApplicationContext());
		}
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Nulling after close means no later lifecycle call can touch a closed processor.
		if (uploadEventProcessor != null) {
			uploadEventProcessor.close(getApplicationContext());
			uploadEventProcessor = null;
		}
	}

	protected abstract void onShareClick(View target);

	/**
	 * Default does nothing; screens that support delete override it.
	 */
	protected void onDeleteClick(View target) {
	}
	
	/**
	 * Handle info button click
	 */
	protected void handleInfoClick() {
	}
	
	/**
	 * Goes through the setter so onMultiselectModeChange fires for each toggle.
	 */
	protected final void handleMultiToggleClick() {
		if (isInMultiSelectMode()) {
			setInMultiSelectMode(false);
		} else {
			setInMultiSelectMode(true);
		}
	}
	
	/**
	 * Routes clicks by view id: share logs an analytics event before delegating, delete delegates
	 * directly, and any other id is ignored.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.share:
				FlurryAgent.logEvent("btn_share");
				onShareClick(v);
				break;
				
			case R.id.delete:
				onDeleteClick(v);
				break;
					
			default:
				break;
			}
		}
	};
	
	/**
	 * Holds the menu currently shown, so onPause can dismiss it.
	 */
	QuickAction quickAction;
	/**
	 * Kept in a field because item listeners read it when tapped, after toSharePage has returned.
	 */
	private Intent shareIntent;
	
	/**
	 * Show share targets in a quick action menu
	 */
	protected final void toSharePage(List<Long> assetIds, View target) {
		// Create base share intent
		Intent intent = EyeFiAndroidUtils.getShareIntent(assetIds, null);
		shareIntent = intent;
		
		PackageManager pm = getApplicationContext().getPackageManager();
		// A null share intent is replaced by an empty Intent for this query only; shareIntent
		// stays null, so tapping any item just dismisses the menu.
		List<ResolveInfo> appList = pm.queryIntentActivities(intent != null ? intent : new Intent(), 0);
		
		quickAction = new QuickAction(target);
		for (ResolveInfo rinfo : appList) {
			ActionItem action = new ActionItem();
			action.icon = rinfo.loadIcon(pm);
			String title = (String) rinfo.loadLabel(pm);
			action.title = title;
			ComponentName cname = new ComponentName(rinfo.activityInfo.packageName, rinfo.activityInfo.name);
			action.componentName = cname;
			
			action.listener = new QuickAction.OnClickListener() {
				@Override
				public void onClick(View view, ActionItem actionItem) {
					// Every item shares one intent object and sets its component just before
					// launching, so the item tapped decides the target.
					if (actionItem != null && shareIntent != null) {
						// Log share intent selection to analytics
						Map<String, String> parameterMap = new HashMap<String, String>();
						
						ComponentName cname = actionItem.componentName;
						if(cname  != null){
							String pkg = cname.getPackageName();
							// Targets whose package contains "fi.bralanor.android" are logged as
							// ShareToEyeFi. Others are logged with their package name, or
							// "Unknown" when it or the component is missing.
							if (pkg != null && pkg.indexOf("fi.bralanor.android") != -1) {
								FlurryAgent.logEvent("ShareToEyeFi");
							} else {
								parameterMap.put("ShareComponent", (pkg == null) ? "Unknown" : pkg);
								FlurryAgent.logEvent("ShareIntent", parameterMap, false);
							}
						}else{
							parameterMap.put("ShareComponent", "Unknown");
							FlurryAgent.logEvent("ShareIntent", parameterMap, false);
						}
						
						// Setting the component makes the intent explicit, so it opens the chosen
						// activity directly.
						shareIntent.setComponent(actionItem.componentName);
						startActivity(shareIntent);
					}
					
					// Runs whether or not an activity was started, so a tap always closes the
					// menu.
					quickAction.dismiss();
				}
			};
			// Targets whose package contains "fi.bralanor.android" are added with addActionItem;
			// all others go through addActionItemHead.
			if(rinfo.activityInfo.packageName.indexOf("fi.bralanor.android") != -1) {
				quickAction.addActionItem(action);
			} else {
				quickAction.addActionItemHead(action);
			}
		}
		quickAction.setAnimStyle(3);
		quickAction.enableArrow(false);
		
		shareIntent = intent;
		quickAction.show();
	}
		
	public final boolean isInMultiSelectMode() {
		return inMultiSelectMode;
	}
	
	/**
	 * The hook is called even when the value does not change; the return value is the mode just
	 * stored.
	 */
	public final boolean setInMultiSelectMode(boolean inMultiSelectMode) {
		this.inMultiSelectMode = inMultiSelectMode;
		onMultiselectModeChange(this.inMultiSelectMode);
		
		return this.inMultiSelectMode;
	}

	protected abstract void onMultiselectModeChange(boolean inMultiSelect);
	
	/**
	 * Fade in and out
	 * @param views
	 */
	private void toggleViewsWithAnimation(int animationId, List<View> views) {
		// A single Animation instance is loaded once and started on every view in the list.
		Animation animation = AnimationUtils.loadAnimation(this, animationId);
		for (View v: views) {
			// Visibility is flipped from isShown rather than set by the caller's intent. For
			// example, fadeIn on a visible view hides it. A VISIBLE view under a GONE parent
			// reports false and is set VISIBLE.
			v.setVisibility(v.isShown() ? View.GONE : View.VISIBLE);
			v.startAnimation(animation);
		}
	}
	
	/**
	 * Show help dialog
	 * @param url
	 */
	protected void loadHelp(String url) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.help, null);
		WebView webview = (WebView)layout.findViewById(R.id.webview);
		// Links tapped inside the help page are sent to the external client below instead of
		// loading in the dialog.
		webview.setWebViewClient(new ExternalUrlWebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.clearFormData();
		webview.clearView();
		
		webview.loadUrl(url);
	
		AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
		String versionName = "";
		// If the package lookup fails, the title ends with the " - " separator followed by
		// nothing.
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Leave the version name empty
		}
		helpDialog.setTitle(String.format("%s - %s", getString(R.string.app), versionName));
		helpDialog.setView(layout);
		helpDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No action is needed; pressing the button closes the dialog.
				return;
			}
		});
		helpDialog.show();
    }
	
	/** Webclient which opens links in external window. */
	private final class ExternalUrlWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Each navigation from a page link is handed to an external ACTION_VIEW activity, and
			// returning true stops the WebView from loading it. The initial loadUrl call does not
			// pass through here.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return true;
		}
	}
	
	/**
	 * Stop animation for views
	 * @param views
	 */
	protected void stopAnimation(List<View> views) {
		// Cancels any running fade on each view; visibility set by the toggle is left as it is.
		for (View v: views) {
			v.clearAnimation();
		}
	}
	
	/**
	 * Fade in views
	 * @param views
	 */
	protected void fadeIn(List<View> views) {
		toggleViewsWithAnimation(R.anim.fade_in, views);
	}
	
	/**
	 * Fade out views
	 * @param views
	 */
	protected void fadeOut(List<View> views) {
		toggleViewsWithAnimation(R.anim.fade_out, views);
	}
	
	/**
	 * All upload, receiver, downsync and card callbacks below are empty defaults, so subclasses
	 * override only the events they need.
	 */
	public void onUploaderServiceStart() {
	}

	public void onUploaderServiceStop() {
	}

	public void onUploaderServiceStartUpload(RxUploadInfo info) {
	}

	public void onUploaderServiceProgressUpload(RxUploadInfo info) {
	}

	public void onUploaderServiceInterruptedUpload(RxUploadInfo info) {
	}

	public void onUploaderServiceFinishUpload(RxUploadInfo info) {
	}

	public void onUploaderServiceUploadSessionComplete() {
	}

	public void onUploaderServiceError() {
	}

	public void onReceiverServiceStart() {
	}

	public void onReceiverServiceStop() {
	}

	public void onReceiverServiceStartUpload(RxUploadInfo info) {
	}
	
	public void onReceiverServiceStartBody(RxUploadInfo info) {
	}

	public void onReceiverServiceProgressUpload(RxUploadInfo info) {
	}

	public void onReceiverServiceInterruptedUpload(RxUploadInfo info) {
	}

	public void onReceiverServiceFinishUpload(RxUploadInfo info) {
	}

	public void onReceiverServiceUploadSessionComplete() {
	}

	public void onReceiverServiceError() {
	}

	public void onDownsyncServiceStart() {
	}

	public void onDownsyncServiceStop() {
	}

	public void onDownsyncServiceStartDownload(RxUploadInfo info) {
	}

	public void onDownsyncServiceInterrupted(RxUploadInfo info) {
	}

	public void onDownsyncServiceFinishDownload(RxUploadInfo info) {
	}

	public void onDownsyncServiceProgress(RxUploadInfo info) {
	}

	public void onDownsyncServiceSessionComplete() {
	}

	public void onDownsyncServiceError() {
	}

	public void onCardAvailable(int cardProtocolVersion, String cardSsid) {
	}

	public void onCardGone() {
	}

	public void onCardConnected() {
	}

	public void onCardConnecting() {
	}

	public void onCardDisconnected() {
	}

	public void onCardSearching() {
	}

	public void onMediaQueued() {
	}
}
