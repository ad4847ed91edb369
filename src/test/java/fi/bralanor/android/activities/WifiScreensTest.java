/*
 * Drives the stored-network screens under Robolectric and checks the SQL store directly. addByHand
 * taps the list's empty-view button, builds the form from the intent that starts, appends a suffix
 * to the prefilled name, sets the passphrase and saves; deleteRow calls the list's context-item
 * handler with an item that names a row. Each test clears the store first because it stays open
 * across tests, builds a new list activity to see the stored rows, and closes its DAO at the end.
 */
package fi.bralanor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fi.bralanor.android.R;
import fi.bralanor.android.dao.sql.SqlWifiDao;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The stored-network screens: add one, list it, delete it. */
@RunWith(RobolectricTestRunner.class)
public class WifiScreensTest {

    @Test
    public void aNetworkAddedIsListedAndDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        SqlWifiDao dao = new SqlWifiDao();
        dao.initialize(app);
        dao.clearAll(); // the database stays open across tests
        WifiListActivity list = Robolectric.buildActivity(WifiListActivity.class).setup().get();
        // With the store empty, the list is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.aplist).getVisibility());
        String added = addByHand(list, "0a0b0c", "secret123");

        // A new list activity is built so that it shows the network just added; the first one was
        // set up before the add.
        ActivityController<WifiListActivity> again = Robolectric.buildActivity(WifiListActivity.class).setup();
        ListView rows = (ListView) again.get().findViewById(R.id.aplist);
        assertEquals(1, rows.getAdapter().getCount());
        // A row built with no view to reuse shows the name the form stored.
        assertEquals(added, ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.apname)).getText().toString());
        deleteRow(again.get(), 0);
        // The same adapter drops to zero rows, so the delete updates the list shown and not only
        // the store.
        assertEquals(0, rows.getAdapter().getCount());
        again.stop();

        // The store is empty as well.
        assertEquals(0, dao.getNetworks().size());
        dao.close();
    }

    @Test
    public void networksAddedByHandAreKeptApart() {
        SqlWifiDao dao = new SqlWifiDao();
        dao.initialize(RuntimeEnvironment.getApplication());
        dao.clearAll();
        WifiListActivity list = Robolectric.buildActivity(WifiListActivity.class).setup().get();
        String first = addByHand(list, "0a0b0c", "pass0001");
        // The first list still shows its empty view, so its button adds the second network too.
        String second = addByHand(list, "1d2e3f", "pass0002");

        List<WifiConfiguration> stored = dao.getNetworks();
        assertEquals(2, stored.size());
        // Networks come back in the order they were added, with the SSID exactly as the form's
        // text and the passphrase as the pre-shared key.
        assertEquals(first + " pass0001", stored.get(0).SSID + " " + stored.get(0).preSharedKey);
        assertEquals(second + " pass0002", stored.get(1).SSID + " " + stored.get(1).preSharedKey);

        // Deleting the first from the list leaves the second, and a paired network of the same name.
        WifiConfiguration paired = new WifiConfiguration();
        paired.SSID = first;
        // Same SSID as the first hand-added network but with a BSSID, as a paired card's network
        // is stored.
        paired.BSSID = "00-18-56-0a-0b-0c";
        dao.addNetwork(paired);
        ActivityController<WifiListActivity> again = Robolectric.buildActivity(WifiListActivity.class).setup();
        deleteRow(again.get(), 0);
        again.stop();
        stored = dao.getNetworks();
        dao.close();
        // Deleting row 0 removed only the hand-added network of that name; the paired one with the
        // same SSID stays, told apart by its BSSID, and is returned after the second.
        assertEquals(2, stored.size());
        assertEquals(second, stored.get(0).SSID);
        assertEquals(paired.BSSID, stored.get(1).BSSID);
    }

    /** A long press on the list's row and "Delete network". */
    private static void deleteRow(WifiListActivity list, final int position) {
        ListView rows = (ListView) list.findViewById(R.id.aplist);
        final View row = rows.getAdapter().getView(position, null, rows);
        // The item, with id 1, carries menu info for the row at this position with id 0, as a long
        // press on that row would; the handler must report it as handled.
        assertTrue(list.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, 0);
            }
        }));
    }

    /** Add (the list's empty button) opens the form, which stores the network; gives the name it was stored under. */
    private static String addByHand(WifiListActivity list, String suffix, String passphrase) {
        // performClick fires even when the empty view is hidden, so the same list can add several
        // networks.
        list.findViewById(android.R.id.empty).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        WifiActivity form = Robolectric.buildActivity(WifiActivity.class, add).setup().get();
        EditText name = (EditText) form.findViewById(R.id.apname);
        // The name field is prefilled, so the stored name is that prefix followed by the suffix.
        name.setText(name.getText() + suffix);
        ((EditText) form.findViewById(R.id.passphrase)).setText(passphrase);
        form.findViewById(R.id.setButton).performClick();
        // The form finishes itself once it has stored the network.
        assertTrue(form.isFinishing());
        return name.getText().toString();
    }
}
