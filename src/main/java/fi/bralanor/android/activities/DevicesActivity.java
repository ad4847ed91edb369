/*
 * Handles the device list for the pairing flow and walks through devices whose destinations need
 * reassigning. handleGetDevices sorts the devices by name, stores them, titles the screen after
 * the first one and passes them to commonOnHandleGetDevices. mobileCenterClickHandler later opens
 * additional settings for that same first device. iterateThroughReassignableDevices takes one
 * entry from the reassignable map per call, sets up its media types and starts
 * assignNewDesktopToDevice, and it reports success once the map is empty.
 */
package fi.bralanor.android.activities;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import fi.bralanor.android.R;
import fi.bralanor.api.domain.Device;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class DevicesActivity extends PairingActivity {

    private boolean reassigning = false;

    @Override
    protected void handleRefreshAuthToken(boolean shouldMakeApiCall) {
        // Hands refreshAuthToken an intent aimed back at this activity, carrying whether to force
        // the API call.
        Intent intent = new Intent(DevicesActivity.this, DevicesActivity.class);
        intent.putExtra("fi.bralanor.android.FORCE_API_CALL", shouldMakeApiCall);
        refreshAuthToken(intent);
    }

    @Override
    protected void handleGetDevices(ArrayList<Device> devices) {
        // Let's sort by card name, and deal with the first card
        Collections.sort(devices, new Comparator() {
            // Names are compared ignoring case, so "alpha" sorts before "Beta"; the caller's list
            // is sorted in place.
            public int compare(Object o1, Object o2) {
                Device card1 = (Device) o1;
                Device card2 = (Device) o2;
                return card1.getName().compareToIgnoreCase(card2.getName());
            }
        });
        // The sorted list is stored, so get(0) here and in mobileCenterClickHandler returns the
        // first device by name; an empty list throws at the get below.
        setListOfUserDevices(devices);
        // pick the top card on the list
        Device card = devices.get(0);
        setContentView(R.layout.devices);
        // set the activity title to reflect the name of the card
        getSupportActionBar().setTitle(String.format(getString(R.string.setFor),
                card.getName()));
        commonOnHandleGetDevices(devices);
    }

    protected void checkForReassignableDevices() {
        int devicesRequiringReassignment;
        if (getReassignableDevices() != null)
            devicesRequiringReassignment = getReassignableDevices().keySet().size();
    }

    public void promptUserToAutomaticallyReassign() {
    }

    protected void iterateThroughReassignableDevices() {
        // A null or empty map ends the pass: the iterating flag is cleared, the map is reset to an
        // empty HashMap, and the success toast is shown.
        if (getReassignableDevices() == null || getReassignableDevices().keySet().isEmpty()) {
            setIteratingThroughReassignableDevices(false);
            setReassignableDevices(new HashMap<String, Device>()); // set it to empty just in case
            Toast.makeText(this, getString(R.string.switchAllSuccess), Toast.LENGTH_SHORT).show();
        } else {
            // Only the first key the iterator yields is used, and removing it shrinks the map, so
            // each call consumes one device.
            Iterator<String> mapIterator = getReassignableDevices().keySet().iterator();
            if (mapIterator.hasNext()) {
                String uploadUrl = mapIterator.next();
                setCurrentDevice(getReassignableDevices().remove(uploadUrl));
                Device currentDevice = getCurrentDevice();
                // If the device uploads to web or mobile only (no local
                // transfer)
                if (!currentDevice.hasAnyValidLocalDestination()) {
                    // Devices with no valid local destination get every media type assigned at
                    // once.
                    assignAllMediaTypes(currentDevice);
                } else {
                    // The media types are passed as 1, 2 and 4, and each type's transfer mode is
                    // tested for the bit with value 2.
                    int photoTransferMode = currentDevice
                            .determineTransferMode(1);
                    int videoTransferMode = currentDevice
                            .determineTransferMode(2);
                    int rawTransferMode = currentDevice
                            .determineTransferMode(4);

                    // Resetting to 0 first means only the types altered next are flagged. For
                    // example, a photo mode of 3 gives 3 & 2 = 2, which is true, while a mode of 1
                    // gives false.
                    setSwitchingMediaType(0);
                    alterSwitchingMediaType(1,
                            (photoTransferMode & 2) != 0, null);

                    alterSwitchingMediaType(2,
                            (videoTransferMode & 2) != 0, null);

                    alterSwitchingMediaType(4,
                            (rawTransferMode & 2) != 0, null);

                }
                // The pass is marked as in progress before assignNewDesktopToDevice runs.
                setIteratingThroughReassignableDevices(true);
                assignNewDesktopToDevice();
            }
        }
    }

    public void mobileCenterClickHandler(View whatever) {
        Intent t = new Intent(this, AdditionalSettingsPreferenceScreen.class);
        // Passes the first device of the sorted list as the cardName extra, so the list must be
        // non-empty.
        t.putExtra("cardName", (Serializable) getListOfUserDevices().get(0));
        startActivity(t);
    }
}
