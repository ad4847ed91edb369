/*
 * Checks that a Wi-Fi scan naming a stored card network posts the in-range notice and broadcast,
 * and that picking the card in the picker connects to it. The service controller is kept in a
 * field so that tearDown destroys it even when the test fails. The flow runs scan results, then
 * the service's notice, then the picker built from the notice's intent, then the confirm dialog,
 * then the Wi-Fi manager's enabled network.
 */
package fi.bralanor.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.SignedInPhone;
import fi.bralanor.android.activities.WifiSelectActivity;
import fi.bralanor.android.net.APConnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

/** A card's network in a Wi-Fi scan: the in-range notice, the pick and the connect. */
@RunWith(RobolectricTestRunner.class)
public class CardServiceTest {

    private ServiceController<EyeFiMediaService> service;

    @After
    public void tearDown() {
        // Null when the test failed before the service was started.
        if (service != null) {
            service.destroy();
        }
    }

    @Test(timeout = 30000)
    public void cardInRangeIsAnnouncedPickedAndConnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("eyefi", 0).edit().putBoolean("mobiDeviceAdded", true)
                .putBoolean("fi.bralanor.android.AUTO_CONNECT", false).commit();
        EyeFiAndroid.updatePreferences(app);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The scan holds one home network and one card network; only the card's is stored below.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "10:20:30:40:50:60", "[WPA2-PSK-CCMP]", -50, 2412),
                ShadowScanResult.newInstance("Eye-Fi Card 0a0b0c", "00:18:56:0A:0B:0C", "[WPA2-PSK-CCMP]", -40, 2437)));
        service = SignedInPhone.mediaService(null);
        // the card's network, stored as pairing stores it
        APConnect.addNetwork("Eye-Fi Card 0a0b0c", "00-18-56-0a-0b-0c", "ABCDEFGHJK", true);
        // The scan-results broadcast makes the service compare the scan with the stored networks.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for notification 103, the in-range notice.
        Notification inRange = SignedInPhone.await(() -> shadowOf(nm).getNotification(103));
        ShadowLooper.idleMainLooper();
        Intent available = null;
        // The last matching broadcast is kept.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("fi.bralanor.android.services.eyefiCardAvailable".equals(sent.getAction())) {
                available = sent;
            }
        }
        assertNotNull(available);
        // One card network is reported in range, with its SSID.
        assertEquals(1, available.getIntExtra("fi.bralanor.android.noofAPs", 0));
        assertEquals("Eye-Fi Card 0a0b0c", available.getStringExtra("fi.bralanor.android.ap_ssid"));

        // The notice's pending intent opens the picker.
        Intent select = shadowOf(inRange.contentIntent).getSavedIntent();
        assertEquals(WifiSelectActivity.class.getName(), select.getComponent().getClassName());
        WifiSelectActivity picker = Robolectric.buildActivity(WifiSelectActivity.class, select).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.aplist);
        // The picker lists only the card, not the home network.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming in the dialog starts the connect.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(picker.isFinishing());
        // The connect sets the soft-AP flag and finishes the picker.
        assertTrue(EyeFiAndroid.softapActiveCheck);
        int netId = shadowOf(wifi).getLastEnabledNetwork().first;
        // The network enabled last is the card's stored configuration.
        assertEquals("Eye-Fi Card 0a0b0c", shadowOf(wifi).getWifiConfiguration(netId).SSID);
        // It was enabled with the other networks disabled.
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
    }
}
