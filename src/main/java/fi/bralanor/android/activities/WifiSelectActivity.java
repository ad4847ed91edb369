/*
 * Lists soft access points returned by APConnect.findSoftAPs and, after the user confirms a
 * dialog, broadcasts a connect event carrying the chosen entry's BSSID and finishes. onStart sets
 * the layout, scans and builds a new adapter each time the activity becomes visible, so the list
 * is refreshed on every return. The wifiConfigs list is shared by the adapter and the item click
 * listener, which both index it by list position.
 */
package fi.bralanor.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.net.APConnect;

import java.util.ArrayList;
import java.util.List;

public class WifiSelectActivity extends BaseActivity  {
	public static final String TAG = "WifiListActivity";
	
	private ListView apList;
	private List<WifiConfiguration> wifiConfigs;
	private WifiConfigAdapter wifiAdapter;
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// The layout is set in onStart rather than onCreate, so the view hierarchy and list are
		// rebuilt on every start.
		setContentView(R.layout.wifisel);
		apList = (ListView)findViewById(R.id.aplist);
		
		wifiConfigs = (new APConnect(this.getApplicationContext()).findSoftAPs());
		// A null scan result becomes an empty list, so the adapter and getCount work with zero
		// rows.
		if (wifiConfigs == null) {
			wifiConfigs = new ArrayList<WifiConfiguration>();
		}
		wifiAdapter = new WifiConfigAdapter(this, wifiConfigs);
		
		apList.setOnItemClickListener(mItemListener);
		apList.setAdapter(wifiAdapter);
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	
	public AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick
			(AdapterView<?> parent, View v, int position, long id) {
			// The position maps straight into wifiConfigs because the adapter wraps this same
			// list.
			final WifiConfiguration configuration = wifiConfigs.get(position);
			// The warning string resource is a format string; the selected SSID is substituted
			// into it.
			final String message = String.format(getString(R.string.softapConnectWarning), configuration.SSID);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(WifiSelectActivity.this);
			alert.setMessage(message);
			alert.setPositiveButton(getString(R.string.connect), new DialogInterface.OnClickListener() {
				// just send connect intent with parameter list in bundle
				@Override
				public final void onClick(DialogInterface dialog, int which) 
				{		
						// The static flag is raised before the broadcast is sent, so it is already
						// set when any receiver of the event runs.
						EyeFiAndroid.softapActiveCheck = true;
						Intent connectIntent = new Intent();
						connectIntent.setAction("fi.bralanor.android.events.EyeFiConnectSoftAP");
						// Only the BSSID travels in the intent; a null BSSID is sent as is.
						connectIntent.putExtra("bssid", configuration.BSSID);
						WifiSelectActivity.this.sendBroadcast(connectIntent);
						
						finish();
				}
			});
			// Cancelling only dismisses the dialog; the activity stays open for another choice.
			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				// Cancel the dialog
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// no-op
				}
			});
			alert.show();
		}
	};
	
	
	/**
	 * Renders each configuration as a row with name, BSSID and a security label, reading from the
	 * list passed in.
	 */
	private final class WifiConfigAdapter extends ArrayAdapter<WifiConfiguration> {
		private List<WifiConfiguration> configs;
		
		public WifiConfigAdapter(Context context, List<WifiConfiguration> configs)
		{
			super(context, R.layout.wifiselect_item, configs);
			this.configs = configs;
		}
		
		/**
		 * <p>Gets a list cell view.</p>
		 *
		 * @return The list cell view.
		 */
		@Override
		public final View getView(int position, View currentView, ViewGroup parent)
		{
			View view = currentView;
			// A recycled row view is reused; a new one is inflated only when the list has none to
			// offer.
			if (view == null) {
				LayoutInflater vi =
					(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.wifilist_item, null);
			}
			
			TextView apNameView = (TextView)view.findViewById(R.id.apname);
			TextView bssidView = (TextView)view.findViewById(R.id.bssid);
			TextView securityView = (TextView)view.findViewById(R.id.security);
			WifiConfiguration configuration = configs.get(position);
			apNameView.setText(configuration.SSID);
			// A null or empty BSSID is shown as the "any" string, e.g. a configuration with BSSID
			// "" displays that text instead of a blank.
			if (configuration.BSSID == null || configuration.BSSID.isEmpty()) {
				bssidView.setText(getString(R.string.any));
			} else {
				bssidView.setText(configuration.BSSID);
			}
			// The label is the same for every row and is not read from the configuration's key
			// management.
			securityView.setText("WPA2"); // hard coded

			return view;
		}
		
		/**
		 * <p>Gets the length of the list.</p>
		 *
		 * @return The length of the list.
		 */
		@Override
		public final int getCount() {
			// The count comes from the shared list, so it matches the positions the click listener
			// uses.
			return configs.size();
		}
	}
}
