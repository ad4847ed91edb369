/*
 * Downloads firmware for stored cards in the background, driven by periodic events. processEvent
 * limits how often checks run, using an in-memory countdown and a next-check time kept in shared
 * preferences, and then calls doWork. doWork starts one FirmwareDownloaderThread when the server
 * is reachable and no thread is running. The thread reads devices from the database and asks the
 * server for each card's latest version. When that version is newer than the stored record, or no
 * record exists, it downloads the file and saves the record. A stop request sets downloadStopped,
 * which the thread checks between cards, and the thread clears mFirmDownThread when it ends, which
 * is what isWorking reports.
 */
package fi.bralanor.android.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.dao.IDeviceDao;
import fi.bralanor.android.dao.IFirmwareDao;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlFirmwareDao;
import fi.bralanor.android.domain.Firmware;
import fi.bralanor.android.utils.HTTPHelper;
import fi.bralanor.api.domain.Device;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareDownloaderTask implements IEyeFiTask {

	public static final String TAG = "FirmwareDownloaderTask";
	public static final String TASK_NAME = "FirmwareDownloaderTask";

	/**
	 * Countdown in milliseconds to the next check; a negative value means the next periodic event
	 * checks. It starts at -1 so the first event after start checks.
	 */
	private long mNextPollTime = -1;
	private boolean mConnected = false;
	public boolean initialized = false;
	private ITaskCallbacks mCallbacks;
	/**
	 * Static, so it is shared by every instance; isStopped reads it.
	 */
	static boolean mIsRunning = false;
	private int mPriority = Thread.MIN_PRIORITY;
	private final Lock firmwareLock = new ReentrantLock();
	private FirmwareDownloaderThread mFirmDownThread;
	/**
	 * Volatile because processEvent sets it on one thread while FirmwareDownloaderThread reads it
	 * between cards.
	 */
	private volatile boolean downloadStopped = false;
	
	public FirmwareDownloaderTask(ITaskCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	@Override
	public String getTaskName() {
		return TASK_NAME;
	}

	@Override
	public boolean initialize(Context context) {
		initialized = true;
		Log.i(TAG, "initialized");
		// Storing 0 puts the stored next-check time in the past, so the first eligible event
		// checks at once.
		FirmwareDownloaderTask.saveNextPollTime(context, 0);

		return true;
	}

	@Override
	public void start() {
		if (initialized) {
			mIsRunning = true;
			Log.i(TAG, "start");

			// processEvent acts only on this event, so without this registration no check is ever
			// scheduled.
			mCallbacks.addEvent(this, "fi.bralanor.android.events.EyeFiMediaPeriodicEvent");
		}
	}

	@Override
	public void stop() {
		mIsRunning = false;

		if (initialized)
			mCallbacks.removeEvent(this, "fi.bralanor.android.events.EyeFiMediaPeriodicEvent");

	}

	@Override
	public void terminate() {
		if (initialized) {
			initialized = false;
		}
	}

	@Override
	public boolean isStopped() {
		return !mIsRunning;
	}

	@Override
	public boolean isWorking() {
		// mFirmDownThread is set only in doWork and cleared at the end of the thread's run, so
		// this is true exactly while a download pass is active.
		return mFirmDownThread != null ? true : false;
	}

	@Override
	public boolean haveWork() {
		return false;
	}

	@Override
	public boolean doOneWorkItem() {
		return false;
	}

	@Override
	public boolean doWork() {

		if (!initialized) {
			Log.e(TAG, "Not initialized");
			return false;
		}

		if (!ConnectivityTask.isServerAccessible()) {
			Log.i(TAG, "No server connectivity");
			// haveWork always returns false, so doWork returns true only when it starts a new
			// thread.
			return haveWork();
		} else {
			mConnected = true;
		}

		// The null check keeps this method from starting a second thread while one is still
		// running.
		if (mFirmDownThread == null && mConnected) {
			mFirmDownThread = new FirmwareDownloaderThread();
			mFirmDownThread.setPriority(mPriority);
			mFirmDownThread.setName("Firmware Download");
			mFirmDownThread.setContext(EyeFiAndroid.mContext);
			mFirmDownThread.start();
			return true;
		}

		return haveWork();
	}

	@Override
	public int getStatus() {
		// 1 and 0 equal WORKSERVICE_WORKING and WORKSERVICE_STOPPED.
		return isWorking() ? 1 : 0;
	}

	@Override
	public void setPriority(int priority) {

	}

	/**
	 * Three minutes; processEvent reloads the countdown from this value plus a random offset.
	 */
	private long mPollInterval = 3 * 60 * 1000;

	@Override
	public void processEvent(Context context, Intent intent) {

		Log.i(TAG, "processEvent");
		if (initialized) {

			if ("fi.bralanor.android.events.EyeFiMediaPeriodicEvent".equals(intent.getAction())) {

				// A "firm_down" value forces a check on this same event, because resetting the
				// countdown to -1 and the stored time to 0 makes both tests below pass.
				if (intent.hasExtra("firm_down_click")) {

					Bundle bundle = intent.getExtras();
					if (bundle != null) {

						if (bundle.getString("firm_down_click").contentEquals("firm_down")) {

							Log.i(TAG, "Firmware download on click");
							mNextPollTime = -1;
							saveNextPollTime(context, 0);
							downloadStopped = false;

						} else if (bundle.getString("firm_down_click").contentEquals("firm_down_stop")) {
							Log.i(TAG, "Firmware download terminated");
							// The running thread stops before its next card and clears mFirmDownThread itself.
							downloadStopped = true;

						}

					}
				}

				// Example with a zero random offset: after a check the countdown is 180000, and
				// each later event subtracts 30000. It reaches 0 after six events and -30000 after
				// the seventh, so the eighth event checks again. While downloadStopped is set no
				// check runs and the countdown keeps falling.
				if (mNextPollTime < 0 && !downloadStopped) {
					long time = context.getSharedPreferences("eyefi", Context.MODE_PRIVATE).getLong("firm_down_time", 0L);
					long currentTime = System.currentTimeMillis();

					// The stored time allows at most one real check per day, even though the
					// countdown comes round every few minutes; it is written whether or not the
					// server was reachable.
					if (currentTime > time) {

						if (ConnectivityTask.isServerAccessible()) {

							doWork();

						}
						// next check one day later
						saveNextPollTime(context, currentTime + 86400000L);
					}

					mNextPollTime = mPollInterval;

					// Math.random() - 0.5 lies in [-0.5, 0.5), so the offset ranges from -2500 to
					// just under 2500 ms.
					int random = (int) ((Math.random() - 0.5) * 5000);
					mNextPollTime += random;

				} else {
					mNextPollTime -= 30000L;
				}
			}
		}
	}

	/**
	 * Makes one pass over the matching cards and then ends; each later pass needs a new thread
	 * from doWork.
	 */
	private class FirmwareDownloaderThread extends Thread {
		Context context;

		public final void setContext(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {

			List<String> macAddress = new ArrayList<String>();
			IDeviceDao deviceDao = new SqlDeviceDao();
			deviceDao.initialize(EyeFiAndroid.mContext);
			Map<String, Device> deviceMap = deviceDao.getDevices();
			deviceDao.close();
			

			// only devices of type 5 get firmware checks
			for (Map.Entry<String, Device> device : deviceMap.entrySet()) {
				if (device.getValue().getType() == 5) {
					macAddress.add(device.getKey());
				}
			}

			// Each card is handled in its own try block, so a failed request, an unparsable
			// response or version, or a failed download skips only that card.
			for (String mac : macAddress) {
				if (downloadStopped)
					break;

				Log.i(TAG, "mac address :" + mac);
				String firmwareServerPath = "https://api-staging.firmware-host.example/3/cards/" + mac + "/firmware/latest.json";
				String response = null;
				Firmware firmware = null;
				try {
					Log.i(TAG, " uriString :" + firmwareServerPath);

					response = fetchResponse(firmwareServerPath);

					firmware = parseFirmware(response);
					Log.i(TAG, "firmware :" + firmware.getVersion() + "url of server :" + firmware.getFilepath());
					firmware.setMac(mac);
					boolean downloadItem = false;
					// A null result counts as no stored firmware, so the file is downloaded.
					Firmware firmwareFromDb = downloadServerFirmwareVersionOnDb(firmware);

					if (firmwareFromDb != null) {
						// Versions compare as floats: stored "1.9" and server "2.0" give 1.9 <
						// 2.0, so the file is downloaded. A version that is not a number throws
						// NumberFormatException and the card is skipped.
						float firmwareValueFromDb = Float.parseFloat(firmwareFromDb.getVersion().toString());
						float firmwareValueFromServer = Float.parseFloat(firmware.getVersion().toString());

						Log.i(TAG, "Firmware version in database : " + firmwareValueFromDb + ", Firmware version on server :" + firmwareValueFromServer);

						if (firmwareValueFromDb < firmwareValueFromServer) {
							downloadItem = true;
						}
					} else {
						downloadItem = true;
					}

					if (downloadItem) {
						// Getting the LOCK
						firmwareLock.lock();
						// The download and the database write both run under firmwareLock, and the
						// finally block releases it even if either one throws.
						try {

							boolean downloadSuccess = downloadFirmOnHdd(context, firmware);
							if (downloadSuccess) {

								// update database
								IFirmwareDao firmwareDao = new SqlFirmwareDao();
								firmwareDao.initialize(EyeFiAndroid.mContext);
								Log.i(TAG, "mac :" + firmware.getMac() + ", filepath:" + firmware.getFilepath() + ", version:" + firmware.getVersion());
								// downloadFirmOnHdd has replaced the server URL in filepath with
								// the local file path, so the record stores the local file.
								firmwareDao.insertOrUpdate(firmware);
								firmwareDao.close();
								Log.i(TAG, "Firmware download from the server successful");

							} else {

								Log.i(TAG, "Firmware download from the server failed ");
							}

						} finally {
							// Realeasing the LOCK
							firmwareLock.unlock();
						}

					}

				} catch (Exception e) {

					e.printStackTrace();
				}

			}
			// Clearing this lets doWork start a new thread and makes isWorking return false; it
			// also runs after a stop request breaks the loop.
			mFirmDownThread = null;
		}

	}

	/**
	 * Looks up the stored firmware record for the card's MAC; parseFirmware leaves the MAC unset,
	 * so run calls setMac before this.
	 */
	private Firmware downloadServerFirmwareVersionOnDb(Firmware firmware) {

		String mac = null;
		Firmware firm = null;
		IFirmwareDao firmwareDao;

		mac = firmware.getMac();
		firmwareDao = new SqlFirmwareDao();
		firmwareDao.initialize(EyeFiAndroid.mContext);
		firm = firmwareDao.getFirmware(mac);

		return firm;
	}

	/**
	 * Expects a JSON object with string fields "version" and "url"; a missing field or input that
	 * is not JSON throws JSONException.
	 */
	private Firmware parseFirmware(String response) throws JSONException {

		Firmware firmware = new Firmware();

		JSONObject json;
		json = new JSONObject(response);

		String version = json.getString("version");
		String url = json.getString("url");
		firmware.setVersion(version);
		firmware.setFilepath(url);

		return firmware;
	}

	/**
	 * Download the firmware(.bin) file from the server
	 * 
	 * @param context
	 *            : Context used to locate the firmware directory,
	 * @param firmware
	 *            : Data object containing the firmware data,
	 * 
	 * @return boolean value for the firmware download success or failure.
	 */
	private boolean downloadFirmOnHdd(Context context, Firmware firmware) {

		String mac = null;
		String url_path = null;
		String temp_file = "temp.bin";
		String offical_file_name = "firmware.bin";

		mac = firmware.getMac();
		url_path = firmware.getFilepath();
		String macDirName = getMacDirName(context, mac);
		File macDirFile = new File(macDirName);
		if (!macDirFile.exists()) {
			macDirFile.mkdirs();
		}
		File temp = null;
		// The file downloads to temp.bin and is renamed to firmware.bin only after getFile reports
		// success, so an unfinished download never takes the final name.
		temp = new File(macDirName + File.separator + temp_file);
		boolean downloaded = false;

		Log.i(TAG, "macDir file path :" + temp);

		downloaded = new HTTPHelper().getFile(url_path, temp);

		if (downloaded) {
			Log.i(TAG, "downloaded success with mac :" + mac);
			temp = new File(macDirName, temp_file);
			File firmwareFile = new File(macDirName, offical_file_name);
			if (temp.exists()) {

				temp.renameTo(firmwareFile);
			}
			firmware.setFilepath(firmwareFile.getAbsolutePath());

			return true;
		} else {
			return false;
		}

	}

	/**
	 * To get the macDirName for a given flashcard ie. mac address
	 * 
	 * @param mac
	 *            : Mac address of the card
	 * 
	 * @return : Directory for storing the firmware, used as the identifier for
	 *         storing the firmware
	 */
	private String getMacDirName(Context context, String mac) {

		PackageManager m = context.getPackageManager();
		String s = context.getPackageName();
		String firmware_dir_path = null;
		String macDirName = null;

		PackageInfo p = null;
		try {
			p = m.getPackageInfo(s, 0);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The path is <app data directory>/firmware/<mac>, with one directory per card.
		firmware_dir_path = p.applicationInfo.dataDir + File.separator + "firmware";
		macDirName = firmware_dir_path + File.separator + mac;

		return macDirName;

	}

	/**
	 * Fetches the JSON response for a given Uri path from the server
	 * 
	 * @param uriString
	 * 
	 * @return response body, or null if the request failed
	 */

	private static String fetchResponse(String uriString) throws Exception {
		String response = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet();

		URI uri = new URI(uriString);
		request.setURI(uri);

		BasicResponseHandler handler = new BasicResponseHandler();

		try {
			// BasicResponseHandler returns the body for a success status and throws
			// HttpResponseException, a ClientProtocolException, for any other status. Both that
			// and I/O errors are logged and leave response null.
			response = client.execute(request, handler);

		} catch (ClientProtocolException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}
		Log.i(TAG, "return Json response : " + response);
		return response;
	}

	private static void saveNextPollTime(Context context, long time) {

		SharedPreferences preferences = context.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("firm_down_time", time);
		// commit writes synchronously, so processEvent reads the new value on its next pass.
		editor.commit();

	}
	
}
