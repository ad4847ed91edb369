/*
 * Lets the user enter an access point name and passphrase, optionally prefilled from the launching
 * intent's "apname", "bssid" and "passphrase" extras, and stores them as a WifiConfiguration
 * through a SQL-backed DAO before closing. onCreate only reads the extras. onStart looks up the
 * views, wires both listeners, prefills the fields once, and reapplies the passphrase masking. The
 * set button builds the configuration from the current field text plus the bssid extra.
 */
package fi.bralanor.android.activities;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import fi.bralanor.android.R;
import fi.bralanor.android.dao.IWifiDao;
import fi.bralanor.android.dao.sql.SqlWifiDao;

import java.util.BitSet;

public class WifiActivity extends BaseActivity {

	public static final String TAG = "WifiActivity";
	
	private View.OnClickListener setButtonListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			// A new DAO is created and initialized on each click and closed right after the
			// insert, so no DAO outlives this handler.
			IWifiDao dao = new SqlWifiDao();
			dao.initialize(getApplicationContext());

			WifiConfiguration config = new WifiConfiguration();
			config.SSID = apNameField.getText().toString();
			// The BSSID is taken from the intent extra, not from a field, so the user cannot
			// change it; it is null when the extra was absent.
			config.BSSID = bssid;
			config.allowedGroupCiphers = new BitSet(3);
			config.allowedKeyManagement = new BitSet(0);
			config.allowedPairwiseCiphers = new BitSet(2);
			config.allowedProtocols = new BitSet(1);
			config.preSharedKey = passphraseField.getText().toString();

			dao.addNetwork(config);
			dao.close();
			finish();
		}
	};

	private View.OnClickListener showPassphraseListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			CheckBox cb = (CheckBox)v;
			String message = "Setting password mode to " + cb.isChecked();
			// A checked box shows the passphrase in plain text; setShareOnlineEnabled only
			// switches the field's transformation method.
			setShareOnlineEnabled(cb.isChecked());
		}
	};
	
	EditText apNameField;
	EditText passphraseField;
	CheckBox showPassphraseBox;
	
	String apName;
	String bssid;
	String passphrase;
	/**
	 * Guards the prefill so that a later onStart, after the activity was stopped, does not
	 * overwrite what the user typed.
	 */
	boolean fieldsPrefilled;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addwifi);
		Intent intent = getIntent();
		apName = intent.getStringExtra("apname");
		bssid = intent.getStringExtra("bssid");
		passphrase = intent.getStringExtra("passphrase");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		apNameField = (EditText)findViewById(R.id.apname);
		passphraseField = (EditText)findViewById(R.id.passphrase);
		showPassphraseBox = (CheckBox)findViewById(R.id.showPassphrase);
		Button setButton = (Button)findViewById(R.id.setButton);
		
		showPassphraseBox.setOnClickListener(showPassphraseListener);
        setButton.setOnClickListener(setButtonListener);
        
        // With no "apname" extra, the name field gets a fixed prefix and the passphrase stays
        // empty; otherwise both fields come from the extras.
        if(!fieldsPrefilled) {
        	fieldsPrefilled = true;
        	if(apName == null) {
        		apNameField.setText("eyefigen_ap_");
        	} else {
        		apNameField.setText(apName);
        		passphraseField.setText(passphrase);
        	}
        }
        
        // Keeps the masking in step with the checkbox each time the activity starts, e.g. a box
        // left checked still shows plain text.
        setShareOnlineEnabled(showPassphraseBox.isChecked());
	}
	
    /* Internal helpers */
    // Shows the passphrase in plain text when enabled, masked otherwise
    private void setShareOnlineEnabled(boolean enabled) {
    	if(enabled) {
            passphraseField.setTransformationMethod(SingleLineTransformationMethod.getInstance());
    	} else {
            passphraseField.setTransformationMethod(PasswordTransformationMethod.getInstance());
    	}
    }
}
