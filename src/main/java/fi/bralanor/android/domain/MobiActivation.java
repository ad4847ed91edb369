/*
 * A background thread that sends a card's MAC and entropy to an activation endpoint with an HTTP
 * GET. Whatever the result, it saves the card as a local device through SqlDeviceDao. It then
 * writes the outcome to the "eyefi" shared preferences under "mobi_reported". Start it with
 * start(), so the network call and the database write run off the caller's thread.
 */
package fi.bralanor.android.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.dao.IDeviceDao;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.utils.HTTPHelper;
import fi.bralanor.api.domain.Device;

public class MobiActivation extends Thread {
    String mac;

    long entropy;

    public MobiActivation(String cardMac, long cardEntropy) {
        super();
        mac = cardMac;
        entropy = cardEntropy;
    }

    /**
     * Builds the query from the stored mac and entropy, then performs a single request whose
     * boolean result drives everything after it.
     */
    public void run() {
        String mEndpoint = new StringBuilder("https://api.cards.example/2/devices/activate_card").append("?mac=").append(mac).append(
                "&entropy=").append(String.format("", entropy)).toString();
        boolean result = HTTPHelper.get(mEndpoint);
        SharedPreferences settings = EyeFiAndroid.mContext.getSharedPreferences("eyefi",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();
        if (!result) {
            Log.e("MobiActivation", "Could not activate card " + mac);
        }
        // Store the card as a local device whether or not activation succeeded
        final Device device = new Device();
        device.setMac(mac);
        // Every activated card is stored with the same fixed type and brand.
        device.setType(5);
        device.setBrand("MOBI");
        device.setUploadKey("00000000000000000000000000000000");
        IDeviceDao deviceDao = new SqlDeviceDao();
        deviceDao.initialize(EyeFiAndroid.mContext);
        // Passes 1 when activation succeeded and 0 when it failed, so the stored device records
        // the outcome.
        deviceDao.insertOrUpdate(device, result ? 1 : 0);
        // The DAO is created, used and closed inside this one call. No connection outlives the
        // thread.
        deviceDao.close();
        prefs.putBoolean("mobi_reported", result);
        // commit() writes the preference synchronously on this thread before run() ends.
        prefs.commit();
    }
}
