/*
 * Shows the Wi-Fi networks stored through IWifiDao in a list and lets the user open, add or delete
 * one. onStart rebuilds the layout, opens a new SqlWifiDao and loads the networks; onStop closes
 * that DAO, so it can only be used between those calls. A row click, the options menu item and the
 * empty-view button all start WifiActivity with "apname", "passphrase" and "bssid" extras. The
 * context menu deletes a network from the database and from the adapter, which is built over the
 * same networks list.
 */
package fi.bralanor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import fi.bralanor.android.R;
import fi.bralanor.android.dao.IWifiDao;
import fi.bralanor.android.dao.sql.SqlWifiDao;

import java.util.List;

public class WifiListActivity extends BaseActivity {
	
	public final static String TAG = "WifiListActivity";
	
	/**
	 * Indexed by the context menu's row position, so it must stay the list the adapter was built
	 * over.
	 */
	List<WifiConfiguration> networks;
	private WifiConfigAdapter adapter;
	private Button emptyButton;
	private ListView apList;
	private IWifiDao wifiDao;
	
	/**
	 * Both IDs are 1, but they live in separate menus (context and options), so they do not clash.
	 */
	private static final int CTXMENU_DELETEAP = 1;
	private static final int MENU_ADDAP = 1;
	
	/**
	 * Handle when user clicks ADD ME button
	 */
	public View.OnClickListener mAddmeListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent i = new Intent(WifiListActivity.this, WifiActivity.class);
            // Adding starts with a fixed default name and empty passphrase and BSSID, the same
            // extras the options menu item sends.
            i.putExtra("apname", "Eye-Fi Card ");
            i.putExtra("passphrase", "");
            i.putExtra("bssid", "");
            startActivity(i);
        }
    };
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.add(0, CTXMENU_DELETEAP, 0, getString(R.string.deleteap));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, MENU_ADDAP, 0, getString(R.string.menuitem_addap));
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
    	switch (item.getItemId()) {
           case MENU_ADDAP:
       	    Intent i = new Intent(WifiListActivity.this, WifiActivity.class);
            i.putExtra("apname", "Eye-Fi Card ");
            i.putExtra("passphrase", "");
            i.putExtra("bssid", "");
            startActivity(i);
            handled = true;
            break;
    	default:
    		handled = super.onOptionsItemSelected(item);
        }
	
		return handled;
	}
	

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The menu info is null for a context item that did not come from an adapter view, so it
		// is handed on unhandled.
		if(info == null) {
			return super.onContextItemSelected(item);
		}
	    
	    switch (item.getItemId())
	    {
		    case CTXMENU_DELETEAP:
		    	// The BSSID is taken from the list, not from the row's text, which shows the
		    	// R.string.any text for a network without a BSSID.
		    	WifiConfiguration cfg = networks.get(info.position);
		    	String bssid = cfg.BSSID;
		    	// A null BSSID deletes nothing, yet the item still counts as handled.
		    	if(bssid != null) {
		    		// Every network added by hand has an empty BSSID, so its SSID picks it, as in addNetwork.
		    		if ("".equals(bssid)) wifiDao.delNetworkBySSID(cfg.SSID); else deleteAP(bssid);
		    		// ArrayAdapter removes from its backing list, which is networks, and refreshes
		    		// the rows.
		    		adapter.remove(cfg);
		    	}
		        handled = true;
		        break;
		    default:
		        handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	public void deleteAP(String bssid) {
		// delete the selected ap from db
		wifiDao.delNetworkByBSSID(bssid);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The layout and list are rebuilt on every start, so returning from WifiActivity shows
		// freshly loaded networks.
		setContentView(R.layout.wifilist);
		
		emptyButton = (Button) findViewById(android.R.id.empty);
		emptyButton.setOnClickListener(mAddmeListener);
		
        apList = (ListView) findViewById(R.id.aplist);
        // A new DAO is needed on each start because onStop closes it and sets it to null.
        wifiDao = new SqlWifiDao();
        wifiDao.initialize(getApplicationContext());
        
        networks = wifiDao.getNetworks();
        // With no networks the list is hidden and gets no adapter, item listener or context menu.
        if(networks.size() == 0) {
        	apList.setVisibility(ListView.GONE);
        } else {
        	registerForContextMenu(apList);
        	
	    	adapter = new WifiConfigAdapter(this, networks);
	        
	        apList.setOnItemClickListener(mItemListener);
	        apList.setAdapter(adapter);
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (wifiDao != null) {
			wifiDao.close();
			wifiDao = null;
		}
		
	}

	/**
	 * Binds each WifiConfiguration to a wifilist_item row: the SSID, the BSSID or R.string.any
	 * when it is null or empty, and security text.
	 */
	private final class WifiConfigAdapter
		extends ArrayAdapter<WifiConfiguration>
	{
	
		private WifiListActivity activity;
		private List<WifiConfiguration> configurations;
	
		public WifiConfigAdapter(Context context, List<WifiConfiguration> objects)
		{
			super(context, R.layout.wifilist_item, objects);
			activity = WifiListActivity.this;
			configurations = objects;
		}
	
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			
			// A recycled row is reused; a new one is inflated only when none is passed in.
			if (v == null)
			{
			    LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    v = vi.inflate(R.layout.wifilist_item, null);
			}
			
			TextView apname = (TextView) v.findViewById(R.id.apname);
			TextView bssid = (TextView) v.findViewById(R.id.bssid);
			TextView security = (TextView) v.findViewById(R.id.security);
			
			WifiConfiguration cfg = configurations.get(position);
			apname.setText(cfg.SSID);
			if(cfg.BSSID != null && cfg.BSSID.length() > 0) {
				bssid.setText(cfg.BSSID);
			} else {
				bssid.setText(activity.getString(R.string.any));
			}
			// The security text is the same for every network, whatever its configuration holds.
			security.setText("WPA2");
			
			return v;
		}
		
		public final int getCount()
		{
			return configurations.size();
		}
		
	}
	
	/**
	 * Opens WifiActivity for the tapped row, passing its SSID and its BSSID as stored, which may
	 * be null or empty, with an empty passphrase.
	 */
	public AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
        	WifiConfigAdapter adapter = (WifiConfigAdapter) parent.getAdapter()
        	;
        	WifiConfiguration cfg = (WifiConfiguration) adapter.getItem(position);
        	Intent i = new Intent(WifiListActivity.this, WifiActivity.class);
            i.putExtra("apname", cfg.SSID);
            i.putExtra("passphrase", "");
            i.putExtra("bssid", cfg.BSSID);
        	startActivity(i);
		}
	};

}
