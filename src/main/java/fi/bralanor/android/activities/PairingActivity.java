/*
 * Lists the user's cards and pairs or unpairs them with this phone, using Build.MODEL as the
 * desktop name. GetDevicesTask loads either the merged local and server list or one device plus
 * its profiles. onGetDevices then either hands the list to the subclass's handleGetDevices or,
 * when pendingSwitch is set, starts a switch. A switch runs RemoveDesktopTask, after which
 * onRemoveDesktop either unpairs locally or calls assignNewDesktopToDevice; its SetDesktopTask
 * feeds onGetKeys, which saves keys and the card network and loops back once to finish. Flags such
 * as unpairing, switchingMediaType and clickable carry state between these asynchronous steps, and
 * lifecycle callbacks manage the wait dialog, DAOs and task cancellation.
 */
package fi.bralanor.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.components.CenteredProgressDialog;
import fi.bralanor.android.dao.IDeviceDao;
import fi.bralanor.android.dao.IWifiDao;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlWifiDao;
import fi.bralanor.android.net.APConnect;
import fi.bralanor.android.net.IAPConnect;
import fi.bralanor.android.services.ConnectivityTask;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.api.EyeFiApiError;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.DeviceSettings;
import fi.bralanor.api.domain.Feature;
import fi.bralanor.api.domain.Profile;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.IDeviceService;
import fi.bralanor.api.services.IProfilesService;
import fi.bralanor.api.util.EyeFiApiConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class PairingActivity extends BaseActivity implements AdapterView.OnItemClickListener {

   /**
    * Most recent device-loading task. It is replaced on each request and cancelled in onStop, so
    * its result is not delivered to a stopped screen.
    */
   protected GetDevicesTask getDevicesTask;

   /** Devices kept across pause / resume */
   private Object savedDevices = null;
   /** The devices */
   private ArrayList<Device> listOfUserDevices;
   /**
    * Built by commonOnHandleGetDevices. refreshDeviceList does nothing until it exists.
    */
   protected DeviceAdapter adapter;

   /**
    * Intent extra key. onStart reads a single device from it, and onItemClick sends the chosen
    * device to DevicesActivity under it.
    */
   protected static final String SELECTED_DEVICE = "fi.bralanor.android.SELECTED_DEVICE";

   /**
    * Device being paired or unpaired. It is set on click or from the first device of a switch
    * response, and every later step of that switch reads it.
    */
   private Device currentDevice;

   /**
    * Both DAOs are opened in onStart and closed and nulled in onStop, so code running after onStop
    * sees null here.
    */
   private IDeviceDao deviceDao;
   private IWifiDao wifiDao;
   /**
    * Set true in onStart, and false in onStop or when the adapter binds the last row.
    */
   private boolean active;
   protected RemoveDesktopTask removeDesktopTask;
   protected SetDesktopTask setDesktopTask;
   /**
    * Bitmask of media types to assign, with bits 1, 2 and 4 matching the dialog checkboxes. The
    * default is 3. Zero means nothing is left to assign, which assignNewDesktopToDevice takes as
    * the signal to finish.
    */
   private int switchingMediaType = 0;
   /**
    * Set by requestSwitch so that the next onGetDevices result starts a switch instead of
    * refreshing the list. It is cleared as soon as that result is read.
    */
   private boolean pendingSwitch = false;
   /**
    * Tells onRemoveDesktop whether removing the desktop ends the flow (true) or is followed by
    * assigning this phone (false).
    */
   private boolean unpairing = false;
   /**
    * Gates onItemClick. It is turned off while a switch is underway and turned back on when the
    * switch finishes, fails, or its dialog is declined or backed out of.
    */
   private boolean clickable = true;
   /**
    * When true, onFinishDevicePairing moves on through iterateThroughReassignableDevices instead
    * of showing a toast.
    */
   private boolean iteratingThroughReassignableDevices = false;
   private Map<String, Device> reassignableDevices = new HashMap<String, Device>();
   /**
    * MAC of this phone, read once when the activity object is built. A device with this MAC is
    * passed to updateAndroidDevice in onGetDevices and ignored by onItemClick.
    */
   String androidMacAddress = EyeFiAndroidUtils.getMacAddressOfAndroidDevice(EyeFiAndroid.mContext);

   /**
    * Static, so every instance shares it. It records that a wait dialog should be visible, which
    * lets onResume show the dialog again after onPause dismissed it or after onStart requested it.
    */
   private static boolean waitDialogPending = false;

   private CenteredProgressDialog progressDialog = null;

   /**
    * If the inherited waitDialog is already showing, no second dialog appears and the pending flag
    * is cleared. Otherwise any earlier progress dialog is dismissed first, so at most one stays on
    * screen, before a new one is shown.
    */
   protected synchronized void startWaitDialog() {
      if (waitDialog != null && waitDialog.isShowing()) {
         waitDialogPending = false;
      } else {
         // just in case an old dialog exists
         if (progressDialog != null) {
            progressDialog.dismiss();
         }

         waitDialogPending = true;
         progressDialog = CenteredProgressDialog.show(this, null, null, true, false);
      }
   }

   /**
    * Clearing the pending flag keeps onResume from showing the dialog again.
    */
   protected synchronized void stopWaitDialog() {
      waitDialogPending = false;
      if (progressDialog != null) {
         progressDialog.dismiss();
         progressDialog = null;
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Cleared before anything else so a fresh instance never reuses devices kept by an earlier
      // pause.
      savedDevices = null;
      super.onCreate(savedInstanceState);
      getSupportActionBar().setDisplayShowHomeEnabled(false);

   }

   @Override
   protected void onStart() {
      super.onStart();

      active = true;

      // Created lazily because onStop nulls both DAOs, so each restart opens fresh ones.
      if (deviceDao == null) {
         deviceDao = new SqlDeviceDao();
         deviceDao.initialize(getApplicationContext());
      }

      if (wifiDao == null) {
         wifiDao = new SqlWifiDao();
         wifiDao.initialize(getApplicationContext());
      }

      getIntent().hasExtra("fi.bralanor.android.FORCE_API_CALL");

      // get list of user devices
      Object possibleDevices = getLastNonConfigurationInstance();

      // Devices come from, in order of preference: the list retained across a configuration
      // change, the list saved in onPause, then a single device passed in the intent. Only when
      // all of these are missing is the network asked.
      ArrayList<Device> devices = null;

      // use the retained devices, if they exist
      if (possibleDevices != null) {
         devices = (ArrayList<Device>) possibleDevices;
      }
      if (devices == null && savedDevices != null) {
         devices = (ArrayList<Device>) savedDevices;
      }
      if (devices == null && getIntent().getSerializableExtra(SELECTED_DEVICE) != null) {
         Device intentDevice = (Device) getIntent().getSerializableExtra(SELECTED_DEVICE);
         devices = new ArrayList<Device>();
         devices.add(intentDevice);
      }

      listOfUserDevices = devices;
      // An empty list counts as missing. waitDialogPending is set without showing a dialog;
      // onResume, which runs after onStart, shows it.
      if (listOfUserDevices == null || listOfUserDevices.size() == 0) {
         Log.i("PairingActivity", "Requesting devices");
         EyeFiAndroid application = (EyeFiAndroid) getApplication();

         waitDialogPending = true;
         getDevicesTask = new GetDevicesTask();

         // From API 11, plain execute runs tasks one after another on a single thread, so the pool
         // executor lets this task run alongside the desktop tasks.
         if (Build.VERSION.SDK_INT >= 11) {
            // The null second argument selects the full-list path in doInBackground.
            getDevicesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, application.getApiService().getDeviceService(),
                  null);
         } else {
            getDevicesTask.execute(application.getApiService().getDeviceService(), null);
         }
      } else {
         handleGetDevices(listOfUserDevices);
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      // The dialog is dismissed so its window is not leaked, but waitDialogPending stays set so
      // onResume can show it again. The current list is kept for the next onStart.
      if (progressDialog != null) {
         progressDialog.dismiss();
         progressDialog = null;
      }
      savedDevices = listOfUserDevices;
   }

   @Override
   protected void onResume() {
      super.onResume();
      if (waitDialogPending) {
         startWaitDialog();
      }
   }

   @Override
   protected void onStop() {
      // When cancel succeeds, AsyncTask calls onCancelled instead of onPostExecute. The result
      // handlers then never touch the closed DAOs or this stopped screen.
      stopWaitDialog();
      super.onStop();

      if (deviceDao != null) {
         deviceDao.close();
         deviceDao = null;
      }
      if (wifiDao != null) {
         wifiDao.close();
         wifiDao = null;
      }

      active = false;

      if (getDevicesTask != null) {
         getDevicesTask.cancel(true);
         getDevicesTask = null;
      }

      if (removeDesktopTask != null) {
         removeDesktopTask.cancel(true);
         removeDesktopTask = null;
      }

      if (setDesktopTask != null) {
         setDesktopTask.cancel(true);
         setDesktopTask = null;
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Dropped so a later instance cannot pick up this one's devices.
      savedDevices = null;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Log.i("PairingActivity", "onItemClick: " + position + ", enabled=" + clickable);
      // Taps are ignored while clickable is false. Outside the card list, tapping this phone's own
      // entry does nothing. Tapping another device starts a switch and passes on its checkbox
      // state; a checked box stops the background task from writing the device to the local
      // database.
      if (clickable && clickable) {
         unpairing = false;
         setCurrentDevice((Device) parent.getItemAtPosition(position));
         Device device = getCurrentDevice();
         device.isCard();
         
         if(!inCardListView()) {
            if(!device.getMac().equalsIgnoreCase(androidMacAddress)){
               startWaitDialog();
               CheckBox cBox = (CheckBox) view.findViewById(R.id.item_row_checkbox);
               if(cBox.isChecked()) {
                  Log.i("PairingActivity","checked ");
               }else {
                  Log.i("PairingActivity","not checked ");
               }
               requestSwitch(getCurrentDevice().getMac(), cBox.isChecked());
            }
            
         }else {
            // In the card list a tap opens DevicesActivity for the device instead of switching.
            Intent toDevicesActivity = new Intent(getBaseContext(), DevicesActivity.class);
            toDevicesActivity.putExtra(SELECTED_DEVICE, getCurrentDevice());
            startActivity(toDevicesActivity);
         }         

      }
   }

   /**
    * An "ERROR" key marks a failed load. Otherwise each device is filtered: this phone's own entry
    * goes to updateAndroidDevice and is still filtered like the rest, history devices are dropped,
    * and during registration only cards are kept.
    */
   protected void onGetDevices(Map<String, Device> response) {
      if (!response.containsKey("ERROR")) {
         ArrayList<Device> uploadingDevices = new ArrayList<Device>();
         for (Map.Entry<String, Device> e : response.entrySet()) {
            Device device = e.getValue();
            if (device != null) {
                 if (device.getMac().equalsIgnoreCase(androidMacAddress)) {
                    updateAndroidDevice(device);
                }
               if (device.isHistory())
                  continue;
               if (!inRegistration() || device.isCard())
                  uploadingDevices.add(device);
                        
            }
         }
         // A switch response from doInBackground holds at most one device, so the first kept entry
         // is the target. The list is empty if that device was filtered out above.
         if (pendingSwitch) {
            pendingSwitch = false;
            Log.i("PairingActivity", "switch request");

            if (uploadingDevices.size() > 0) {
               Device device = uploadingDevices.get(0);
               String message = "handleSwitchRequest():  device=" + device.getName();
               toggleClickable(false);
               setCurrentDevice(device);
               // The device already delivers to this phone, so the tap is an unpair: the desktop
               // is removed directly with no dialog. During registration the dialog branch is
               // taken instead.
               if (device.hasAnyValidLocalDestination() && device.getDesktopId().equals(Build.MODEL) && !inRegistration()) {
                  unpairing = true;
                  startWaitDialog();

                  String message2 ="unpair!  RemoveDesktopTask() for : "+ getCurrentDevice().getName();

                  removeDesktopTask = new RemoveDesktopTask();

                  if (Build.VERSION.SDK_INT >= 11) {
                     removeDesktopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((EyeFiAndroid) getApplication())
                           .getApiService().getDeviceService(), getCurrentDevice().getMac());
                  } else {
                     removeDesktopTask.execute(((EyeFiAndroid) getApplication()).getApiService().getDeviceService(),
                           getCurrentDevice().getMac());
                  }
                  
               }else {
                  String positive;
                  String negative;
                  String title;
                  // If the device is assigned to another desktop, the buttons offer switching to
                  // this phone or staying with that desktop. Otherwise the dialog only asks which
                  // media types to assign.
                  if (device.hasAnyValidLocalDestination() && !device.getDesktopId().equals(Build.MODEL)) {
                     positive = String.format(getString(R.string.switchTo), Build.MODEL);
                     negative = String.format(getString(R.string.stayWith), getCurrentDevice().getDesktopId());
                     title = getString(R.string.switchConfirm);
                  } else {
                     positive = getString(R.string.ok);
                     negative = getString(R.string.cancel);
                     title = getString(R.string.selectMediaTypes);
                  }

                  // Reset to 3 (bits 1 and 2) to match the two boxes pre-checked below.
                  switchingMediaType = 3;
                  AlertDialog.Builder alertBuilder = new AlertDialog.Builder((Context) this).setTitle(title)
                        .setPositiveButton(positive, new DialogInterface.OnClickListener() {

                           @Override
                           public void onClick(DialogInterface dialog, int id) {
                              EyeFiAndroid application = (EyeFiAndroid) getApplication();
                              // The current desktop is removed first. unpairing is false, so
                              // onRemoveDesktop then assigns this phone with the chosen mask.
                              removeDesktopTask = new RemoveDesktopTask();
                              if (Build.VERSION.SDK_INT >= 11) {
                                 removeDesktopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, application.getApiService()
                                       .getDeviceService(), getCurrentDevice().getMac());
                              } else {
                                 removeDesktopTask.execute(application.getApiService().getDeviceService(), getCurrentDevice()
                                       .getMac());
                              }
                           }
                        }).setNegativeButton(negative, new DialogInterface.OnClickListener() {

                           @Override
                           public void onClick(DialogInterface dialog, int id) {
                              toggleClickable(true);
                              dialog.cancel();
                           }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                           @Override
                           public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                              // Returning false leaves the key to the dialog's default handling,
                              // so Back still closes it after clicks are re-enabled.
                              if (keyCode == KeyEvent.KEYCODE_BACK) {
                                 toggleClickable(true);
                              }
                              return false;
                           }
                        }).setIcon(android.R.drawable.ic_dialog_info);

                  // The raw feature decides whether a third box (bit 4) is offered. That box
                  // starts unchecked, so the mask stays 3 unless the user checks it. The features
                  // map must hold a "raw" entry.
                  boolean rawEnabled = ((Feature) device.getFeatures().get("raw")).isEnabled();
                  if (rawEnabled) {
                     alertBuilder.setMultiChoiceItems(R.array.switch_dialog_raw_enabled, new boolean[] { true, true, false },
                           new DialogInterface.OnMultiChoiceClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                 // List positions map to bits: 0 to 1, 1 to 2, and 2 to 4.
                                 switch (which) {
                                    case 0:
                                       alterSwitchingMediaType(1, isChecked, dialog);
                                       break;
                                    case 1:
                                       alterSwitchingMediaType(2, isChecked, dialog);
                                       break;
                                    case 2:
                                       alterSwitchingMediaType(4, isChecked, dialog);
                                       break;
                                 }
                              }
                           });
                  } else {
                     alertBuilder.setMultiChoiceItems(R.array.switch_dialog_raw_disabled, new boolean[] { true, true },
                           new DialogInterface.OnMultiChoiceClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                 switch (which) {
                                    case 0:
                                       alterSwitchingMediaType(1, isChecked, dialog);
                                       break;
                                    case 1:
                                       alterSwitchingMediaType(2, isChecked, dialog);
                                       break;
                                 }
                              }
                           });
                  }
                  try {
                     // show throws when the activity window is already gone. The exception is only
                     // logged.
                     alertBuilder.show();
                  } catch (WindowManager.BadTokenException bte) {
                     Log.i("PairingActivity", "User navigated away from this activity before I had the opportunity to show the media types dialog");
                  }
               }
            } else
               Log.e("PairingActivity", "ERROR: list of devices is 0");
         } else {
            // Only non-empty lists reach handleGetDevices, so a result that is filtered down to
            // nothing leaves the screen as it was.
            if (uploadingDevices.size() > 0) {
                              String message = "handleGetDevices() for display. listOfUserDevices(size):"+uploadingDevices.size();
               handleGetDevices(uploadingDevices);
            }
         }
      } else {
         // Only the key-disabled, API-down and no-connection codes reach handleErrorCode, and
         // other codes are ignored. An error record without an error object is passed on as -1.
         EyeFiApiError error = response.get("ERROR").getError();
         if (error != null) {
            switch (error.getErrorCode()) {
            case EyeFiApiConstants.API_KEY_DISABLED:
               handleErrorCode(error.getErrorCode());
               break;
            case EyeFiApiConstants.EYEFI_API_DOWN:
            case EyeFiApiConstants.EYEFI_API_NO_CONNECTION:
               handleErrorCode(error.getErrorCode());
               break;
            default:
               break;
            }
         } else {
            handleErrorCode(-1);
         }
      }
   }

   /**
    * Returns the list of devices so that it survives a configuration change (e.g. screen rotation) and can be used
    * to re-populate the GUI.
    **/
   @Override
   public Object onRetainNonConfigurationInstance() {
      // Read back through getLastNonConfigurationInstance in onStart, which is the first source
      // tried there.
      return listOfUserDevices;
   }

   protected void checkForReassignableDevices() {
   }

   public Device getCurrentDevice() {
      return currentDevice;
   }

   public void setCurrentDevice(Device currentDevice) {
      this.currentDevice = currentDevice;
   }

   /**
    * Assign a new desktop to the current device
    */
   protected void assignNewDesktopToDevice() {
      // Runs twice per pairing. The first call has a nonzero mask and starts SetDesktopTask.
      // onGetKeys then resets the mask to 0 and calls this again, which takes the else branch,
      // closes the wait dialog and reports success.
      if (switchingMediaType != 0) {
         EyeFiAndroid application = (EyeFiAndroid) getApplication();
         setDesktopTask = new SetDesktopTask();
         if (Build.VERSION.SDK_INT >= 11) {
            // Arguments in order: service, card MAC, this phone's model as the desktop id, and the
            // media mask.
            setDesktopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, application.getApiService().getDeviceService(),
                  getCurrentDevice().getMac(), Build.MODEL, switchingMediaType);
         } else {
            setDesktopTask.execute(application.getApiService().getDeviceService(), getCurrentDevice().getMac(), Build.MODEL,
                  switchingMediaType);
         }
      } else {
         stopWaitDialog();
         onFinishDevicePairing(String.format(getString(R.string.successfulPair), getCurrentDevice().getName(), Build.MODEL));
      }
   }

   /**
    * Assign default types to the device
    *
    * @param device
    */
   protected void assignAllMediaTypes(Device device) {
      // Starts from 3 and sets bit 4 only when raw is enabled, giving 7 or 3. A null dialog skips
      // the button update.
      switchingMediaType = 3;
      alterSwitchingMediaType(4, ((Feature) device.getFeatures().get("raw")).isEnabled(), null);
   }

   /**
    * Sets or clears the given media type bit (1, 2 or 4) in the switching media types
    */
   protected void alterSwitchingMediaType(int type, boolean isChecked, DialogInterface dialog) {
      // Writes the low three bits as a string with bit 4 first, so 3 becomes "011". The type picks
      // the character to replace: 4 picks index 0, 2 picks index 1, and anything else picks index
      // 2 (bit 1). Higher bits are dropped by this round trip.
      String currentBitMask = ((switchingMediaType & 4) != 0 ? "1" : "0")
            + ((switchingMediaType & 2) != 0 ? "1" : "0")
            + ((switchingMediaType & 1) != 0 ? "1" : "0");
      int replaceIndex;
      if (type == 2) {
         replaceIndex = 1;
      }else if (type == 4)  {
         replaceIndex = 0;
      }else{
         replaceIndex = 2;
      }
      // Example: with a mask of 3, checking type 4 turns "011" into "111", which gives 7. Then
      // unchecking type 1 turns "111" into "110", which gives 6.
      String newBitMask = currentBitMask.substring(0, replaceIndex) + (isChecked ? "1" : "0")
             + currentBitMask.substring(replaceIndex + 1);
      switchingMediaType = Integer.parseInt(newBitMask, 2);
      
      // The positive button is disabled while no type is selected, so a zero mask cannot be
      // confirmed from the dialog.
      if (dialog != null) {
         ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(switchingMediaType != 0);
      }
   }

   /**
    * Outside registration the screen is replaced by the offline layout. Code 258 also triggers
    * refreshAuthToken(null).
    */
   private void handleErrorCode(int errorCode) {
      if (!inRegistration()) {
         setContentView(R.layout.offline);
         if (errorCode == 258) {
            refreshAuthToken(null);
         }
      }
   }

   /**
    * Controller for the flowing process of previous desktop reassigning devices
    */
   protected void iterateThroughReassignableDevices() {
   }

   /**
    * Called after RemoveDesktopTask is complete
    */
   protected void onRemoveDesktop(IEyeFiApiResponse response) {
      String message = "onRemoteDesktop() unpair?="+unpairing;
      // A failed removal re-enables clicks and closes the dialog. On success, the unpairing flag
      // chooses between assigning this phone and finishing the unpair locally.
      if (!response.hasError()) {
         if (!unpairing) {
            assignNewDesktopToDevice();
         } else {
            String mac = getCurrentDevice().getMac();

            String tempMacDesktop = getCurrentDevice().getDesktopId();

            // check if needs to be repaired
            Device localDevice = deviceDao.getDevice(mac);
            // A re-pair is needed when there is no local record, when its desktop id differs from
            // the server's, or when either stored key equals the fixed constant compared below.
            boolean needsRefresh = localDevice == null || !(localDevice.getDesktopId().equals(tempMacDesktop))
                  || localDevice.getDownsyncKey().equals("00000000000000000000000000000000")
                  || localDevice.getUploadKey().equals("00000000000000000000000000000000");

            // remove from local database
            deviceDao.deleteDevice(mac);
            // The card's saved network is looked up with the card MAC as BSSID. Its system AP
            // configuration is removed by SSID before the stored network row is deleted.
            WifiConfiguration config = wifiDao.getNetwork(null, mac);
            if (config != null && config.SSID != null) {
               IAPConnect apConnect = new APConnect(EyeFiAndroid.mContext);
               apConnect.removeAPConfigurationBySSID(config.SSID);
               apConnect.close();
            }
            wifiDao.delNetworkByBSSID(mac);
            Log.i("PairingActivity", "Unpaired device: " + mac+" needsRepairing?:"+needsRefresh);
            // The re-pair goes through requestSwitch with false, so the fresh device details are
            // written locally and the next onGetDevices starts a new switch. unpairing is cleared
            // first so that switch assigns rather than unpairs.
            if (needsRefresh) {
               unpairing = false;
               requestSwitch(getCurrentDevice().getMac(), unpairing);
            } else {
               // Other components learn of the unpair through this broadcast, which carries the
               // card MAC.
               Intent resultBroadcast = new Intent("fi.bralanor.android.EYEFI_UNPAIRED_DEVICE");
               resultBroadcast.putExtra("fi.bralanor.android.EYEFI_PAIRED_DEVICE_MAC", mac);
               sendBroadcast(resultBroadcast);
               onFinishDevicePairing(String.format(getString(R.string.successfulUnpair), getCurrentDevice().getName(), Build.MODEL));
               stopWaitDialog();
            }
         }
      } else {
         Log.i("PairingActivity", "Error Removing the existing desktop");
         toggleClickable(true);
         stopWaitDialog();
      }
   }

   /**
    * Called after SetDesktopTask is complete. Adds the card network, assigns the keys to the current device and
    * stores it in the local database.
    *
    * @param uploadKey
    * @param downsyncKey
    */
   protected void onGetKeys(String uploadKey, String downsyncKey) {
      // The mask is reset first so the assignNewDesktopToDevice call at the end finishes instead
      // of starting another SetDesktopTask.
      switchingMediaType = 0;
      // Either key being null counts as failure. In that case clicks are re-enabled and a toast is
      // shown.
      if (uploadKey != null && downsyncKey != null) {
         Device thisDevice = getCurrentDevice();
         String mac = thisDevice.getMac();
         // Built from characters 6 to 11 of the MAC without dashes, for example 00-11-22-33-44-55
         // gives 001122334455 and then "Eye-Fi Card 334455". The MAC must yield at least 12
         // characters.
         String ssid = String.format("Eye-Fi Card %s", mac.replaceAll("-", "").substring(6, 12));
         APConnect.addNetwork(ssid, mac, thisDevice.getSoftAPPassphrase(), true);
         Device currentDevice = getCurrentDevice();
         Intent resultBroadcast = new Intent("fi.bralanor.android.EYEFI_PAIRED_DEVICE");
         resultBroadcast.putExtra("fi.bralanor.android.EYEFI_PAIRED_DEVICE_MAC", currentDevice.getMac());
         sendBroadcast(resultBroadcast);
         // The keys and this phone's model as desktop id are set before the record is saved, so
         // getView later finds a local record and marks the row as paired here.
         getCurrentDevice().setUploadKey(uploadKey);
         getCurrentDevice().setDownsyncKey(downsyncKey);
         getCurrentDevice().setDesktopId(Build.MODEL);
         String message ="mac = "+getCurrentDevice().getMac()+", upload key ="+getCurrentDevice().getUploadKey() + ", downsync key = "+  getCurrentDevice().getDownsyncKey();
         // store the device in local database
         deviceDao.insertOrUpdate(getCurrentDevice());
         assignNewDesktopToDevice();
      } else {
         toggleClickable(true);
         Toast.makeText(this, String.format(getString(R.string.uploadKeyFailure), getCurrentDevice().getName()),
               Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * During registration the continue button follows the same flag, so it cannot be pressed in the
    * middle of a switch.
    */
   protected void toggleClickable(boolean enabled) {
      clickable = enabled;
      if (inRegistration()) {
         ((Button) findViewById(R.id.continueButton)).setEnabled(clickable);
      }
   }

   /**
    * Replaces the first entry with the same MAC in place, keeping its position; if none matches,
    * the list is unchanged. Then the adapter is pointed at the list and redrawn.
    */
   protected void refreshDeviceList(Device device) {
      if (adapter != null) {
         for (int i = 0; i < getListOfUserDevices().size(); i++) {
            if (getListOfUserDevices().get(i).getMac().equals(device.getMac())) {
               getListOfUserDevices().remove(i);
               getListOfUserDevices().add(i, device);
               break;
            }
         }
         adapter.setDevices(getListOfUserDevices());
         adapter.notifyDataSetChanged();
      }
   }

   /**
    * pendingSwitch is set after the task starts, but before onPostExecute can run, because both
    * happen on the main thread. The fourth argument becomes ignoreDao in doInBackground.
    */
   protected void requestSwitch(String mac, boolean isChecked) {
      startWaitDialog();
      EyeFiAndroid application = (EyeFiAndroid) getApplication();
      String message ="requestSwitch for mac:"+mac+"  calls GetDevicesTask()";
      getDevicesTask = new GetDevicesTask();
      if (Build.VERSION.SDK_INT >= 11) {
         getDevicesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, application.getApiService().getDeviceService(),
               application.getApiService().getProfilesService(), mac, isChecked);
      } else {
         getDevicesTask.execute(application.getApiService().getDeviceService(), application.getApiService()
               .getProfilesService(), mac, isChecked);
      }
      pendingSwitch = true;
   }

   /**
    * The adapter is replaced even when the list view is missing or result is null. It is only
    * attached, with this activity as click listener, when both exist.
    */
   protected void commonOnHandleGetDevices(ArrayList<Device> result) {
      ListView listView = (ListView) findViewById(R.id.itemListView);
      adapter = new DeviceAdapter(this, R.layout.item_row, result);
      if (listView != null && result != null) {
         listView.setAdapter(adapter);
         listView.setOnItemClickListener(this);
         listView.setTextFilterEnabled(true);
         listView.setSelectionAfterHeaderView();
         listView.setItemsCanFocus(false);
      }
   }

   /**
    * Called when pairing or unpairing of the current device has finished
    */
   protected void onFinishDevicePairing(String message) {
      // Clicks are re-enabled and the current device's row redrawn before either toasting or
      // moving to the next reassignable device.
      toggleClickable(true);
      refreshDeviceList(getCurrentDevice());
      if (!iteratingThroughReassignableDevices) {
         Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
      } else {
         iterateThroughReassignableDevices();
      }
   }

   @Override
   protected void onFailedAuthDueToNetworkConnectivity() {
      super.onFailedAuthDueToNetworkConnectivity();
      setContentView(R.layout.offline);
   }

   /**
    * Receives the device lists to display: the retained, saved or intent list from onStart, or the
    * filtered non-empty result of onGetDevices.
    */
   protected abstract void handleGetDevices(ArrayList<Device> devices);

   protected abstract void handleRefreshAuthToken(boolean authInvalid);

   /**
    * Task to get the current list of devices that are registered to users Eye-Fi Center account.
    *
    */
   protected class GetDevicesTask extends AsyncTask<Object, Void, Map<String, Device>> {

      /**
       * The dialog is closed before the result is handled. Any exception from onGetDevices is
       * logged and swallowed, so a bad response leaves the screen as it was.
       */
      @Override
      protected void onPostExecute(Map<String, Device> result) {
         stopWaitDialog();
         try {
            onGetDevices(result);
         } catch (Exception e) {
            Log.e("PairingActivity", "onGetDevices() crashed :" + e.getMessage());
            e.printStackTrace();
         }
      }

      @SuppressWarnings("unchecked")
      @Override
      protected Map<String, Device> doInBackground(Object... devices) {
         IDeviceService deviceService = (IDeviceService) devices[0];
         IProfilesService profService = (IProfilesService) devices[1];
         // only passed on a switch request
         boolean ignoreDao = devices.length > 3 && (Boolean) devices[3];
         Map<String, Device> response;
         if (devices[1] != null) {
            response = new HashMap<String, Device>();
            String macAddress = devices[2].toString();
            Device dev = deviceService.getDevice(macAddress);
            if (dev != null) {
               response.put(macAddress, dev);
               // Profiles are requested as types 1, 2 and 3 into the image, raw and video lists.
               // The first entry of each non-empty list becomes the device's default profile.
               List<Profile> imgProfiles = profService.getProfiles(macAddress, 1);
               List<Profile> rawProfiles = profService.getProfiles(macAddress, 2);
               List<Profile> videoProfiles = profService.getProfiles(macAddress, 3);
               // The database is opened only when at least one profile exists, and written only
               // when ignoreDao is false. A device without profiles is returned but not saved
               // here.
               if (imgProfiles.size() > 0 || rawProfiles.size() > 0 || videoProfiles.size() > 0) {
                  IDeviceDao deviceDb = new SqlDeviceDao();
                  deviceDb.initialize(EyeFiAndroid.mContext);
                  if (imgProfiles.size() > 0) {
                     Profile imgProf = imgProfiles.get(0);
                     String message = "Found image profile " + imgProf.getId() + " for mac " + macAddress;
                     dev.setDefaultJpegOnlineServiceProfile(imgProf.getId());
                  }
                  if (rawProfiles.size() > 0) {
                     Profile rawProf = rawProfiles.get(0);
                     String message = "Found raw profile " + rawProf.getId() + " for mac " + macAddress;
                     dev.setDefaultRawOnlineServiceProfile(rawProf.getId());
                  }
                  if (videoProfiles.size() > 0) {
                     Profile vidProf = videoProfiles.get(0);
                     String message = "Found video profile " + vidProf.getId() + " for mac " + macAddress;
                     dev.setDefaultVideoOnlineServiceProfile(vidProf.getId());
                  }
                  if (!ignoreDao) {
                     deviceDb.insertOrUpdate(dev);
                  }
                  deviceDb.close();
               }
            }
         } else {
            IDeviceDao deviceDb = new SqlDeviceDao();
            deviceDb.initialize(EyeFiAndroid.mContext);
            response = deviceDb.getDevices();
            deviceDb.close();
            // keep only the local devices of type 5
            Iterator<Map.Entry<String, Device>> it = response.entrySet().iterator();
            while (it.hasNext()) {
               Device device = it.next().getValue();
               // Only local records whose type is 5 are kept; every other record is removed
               // through the iterator.
               if (device.getType() != 5) {
                  it.remove();
               }
            }
            // The server is asked only when the app is registered and reachable. Otherwise only
            // the filtered local records are returned.
            if (!EyeFiAndroid.unregistered && ConnectivityTask.isServerAccessible()) {

               Map<String, Device> remoteDevices = deviceService.getDevices();

               // Local entries are copied over the remote map, so a local record replaces the
               // server's for the same key.
               for (Map.Entry<String, Device> remoteEntry : response.entrySet())
                  remoteDevices.put(remoteEntry.getKey(), remoteEntry.getValue());

               response = remoteDevices;
            }
         }
         return response;
      }

   }

   /**
    * Task to set a new desktop for the specified device.
    *
    */
   final class SetDesktopTask extends AsyncTask {

      /*
       * Returns: a Device object which may contain a populated Error object and populated Keys object
       */
      @Override
      protected final Object doInBackground(Object[] objects) {
         IDeviceService deviceService = ((IDeviceService) objects[0]);
         String mac = objects[1].toString();
         // objects[3] arrives as an Integer mask and is parsed back through its string form.
         // objects[2] is the desktop id.
         Device result = deviceService.setDesktop(mac, objects[2].toString(), Integer.parseInt(objects[3].toString()));
         if (result.hasError()) {
            Log.e("PairingActivity", "Set desktop error: " + result.getError().getErrorCode());
         } else {
            // Only on success are the card's settings fetched, to copy its transfer mode and
            // timestamp onto the result. A settings error is logged and the result is still
            // returned.
            DeviceSettings settings = deviceService.getSettings(mac);
            if (!settings.hasError()) {
                Log.i("PairingActivity", "Transfermode: " + Integer.toHexString(settings.transferMode) + " timestamp: " + settings.transferModeTimestamp);
                result.setMode(settings.transferMode);
                result.setTimestamp(settings.transferModeTimestamp);
            } else {
               Log.e("PairingActivity", "Error retrieve device settings: " + settings.getError().getErrorCode());
            }
         }
         return result;
      }

      @Override
      protected final void onPostExecute(Object result) {
         Device device = (Device) result;
         // onGetKeys treats a null key as failure, so an errored result ends the pairing there.
         onGetKeys(device.getUploadKey(), device.getDownsyncKey());
      }

   }

   private final class RemoveDesktopTask extends AsyncTask {

      @Override
      protected final Object doInBackground(Object[] path) {
         // path[1] is the card MAC. The response goes to onRemoveDesktop, which checks hasError.
         return ((IDeviceService) path[0]).removeDesktop(path[1].toString());
      }

      @Override
      protected final void onPostExecute(Object result) {
         IEyeFiApiResponse response = (IEyeFiApiResponse) result;
         onRemoveDesktop(response);
      }
   }

   /**
    * 
    * View adapter for the list of known Eye-Fi product(s)
    *
    */
   protected class DeviceAdapter extends ArrayAdapter<Device> {

      /**
       * Kept apart from ArrayAdapter's own list. getView reads this one, and setDevices replaces
       * it.
       */
      private ArrayList<Device> devices;

      public DeviceAdapter(Context context, int textViewResourceId, ArrayList<Device> devices) {
         super(context, textViewResourceId, devices);
         this.devices = devices;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // Row views are reused when convertView is given, so every field that varies is set again
         // below.
         View v = convertView;

         if (v == null) {
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_row, parent, false);
         }

         Device device = devices.get(position);
         CheckBox cBox = (CheckBox) v.findViewById(R.id.item_row_checkbox);
         String message4 = "getView("+position+")   device:"+device.getName()
               + " checked?"+ cBox.isChecked();
         if (device != null) {
            String desktopId = device.getDesktopId();
            TextView name = (TextView) v.findViewById(R.id.item_row_name);
            TextView tagline = (TextView) v.findViewById(R.id.item_row_tagline);
            CheckBox cb = (CheckBox) v.findViewById(R.id.item_row_checkbox);
            
            // Unchecked first because rows are recycled. Only a device confirmed below as paired
            // here is checked again.
            cb.setChecked(false);
            if(inCardListView()){
               cb.setVisibility(View.INVISIBLE);
               tagline.setText(device.getMac());
               tagline.setVisibility(View.VISIBLE);
            }else{
               cb.setVisibility(View.VISIBLE);
            }

            name.setText(device.getName());
            
            if (desktopId != null) {
               // The desktop id contains this phone's model. The row counts as paired here only if
               // a local record for the MAC also exists.
               if (desktopId.indexOf(Build.MODEL) != -1) {

                  // deviceDao is null after onStop. The row is then returned with its tagline left
                  // as it was.
                  if (deviceDao == null)
                     return v;
                  String debugMatchingDevice = "matching device = "+deviceDao.getDevice(device.getMac());
                  if (deviceDao.getDevice(device.getMac()) != null) {
                     cb.setChecked(true);
                     if (!inCardListView()) {
                        tagline.setText(getString(R.string.upThisDevice));
                     } 
                     if (!inRegistration() && !inCardListView()) {
                        // The direct-mode views belong to the activity layout, not the row, so the
                        // last matching row bound decides what they show. The features map must
                        // hold an "endless_memory" entry.
                        View container = (View) findViewById(R.id.direct_mode_container);
                        boolean directMode = ((Feature) device.getFeatures().get("endless_memory")).isEnabled();
                        if (directMode) {
                           // The shown name drops the dashes and every occurrence of "001856" from
                           // the MAC.
                           String mac2 = device.getMac().replace("-", "").replaceAll("001856", "");
                           String ssid = "Eye-Fi Card " + mac2;
                           ((TextView) findViewById(R.id.direct_mode_network_name)).setText(String.format(
                                 getString(R.string.directModeNetworkName), ssid));
                           ((TextView) findViewById(R.id.direct_mode_password)).setText(String.format(
                                 getString(R.string.directModePassword), device.getSoftAPPassphrase()));
                           container.setVisibility(View.VISIBLE);
                        } else {
                           container.setVisibility(View.GONE);
                        }
                     }
                  } else if (inRegistration()) {
                     tagline.setText(String.format(getString(R.string.deviceCom), getString(R.string.none)));
                  } else if (device.hasAnyValidLocalDestination()) {
                     View container = (View) findViewById(R.id.direct_mode_container);
                     if (!inCardListView()) {
                        tagline.setText(String.format(getString(R.string.deviceCom), getString(R.string.none)));
                     }
                     if (container != null) {
                        container.setVisibility(View.GONE);
                     }
                  }
               } else {
            /*
             * We dont check against history=true, since we still want to show the name of the desktop to which
             * the device has been assigned
             */
                  String desktopName = device.hasAnyValidLocalDestination() && !desktopId.equals("") ? desktopId
                        : getString(R.string.none);
                  // In the card list the tagline keeps the MAC set above rather than the desktop
                  // name.
                  if (!inCardListView()) {
                     tagline.setText(String.format(getString(R.string.deviceCom), desktopName));
                  }
                  View container = (View) findViewById(R.id.direct_mode_container);
                  if (container != null) {
                     container.setVisibility(View.GONE);
                  }
               }
               // Binding the last position clears active.
               if (listOfUserDevices != null && position + 1 == listOfUserDevices.size()) {
                  active = false;
               }
            }
         }
         
         return v;
      }

      /**
       * Called by refreshDeviceList before notifyDataSetChanged so getView reads the updated list.
       */
      protected void setDevices(ArrayList<Device> devicesIn) {
         devices = devicesIn;
      }
   }

   /**
    * False here. A subclass returning true hides the checkboxes, shows MACs and makes taps open
    * DevicesActivity.
    */
   protected boolean inCardListView(){
      return false;
   }
   public ArrayList<Device> getListOfUserDevices() {
      return listOfUserDevices;
   }

   public void setListOfUserDevices(ArrayList<Device> listOfUserDevices) {
      this.listOfUserDevices = listOfUserDevices;
   }

   public Map<String, Device> getReassignableDevices() {
      return reassignableDevices;
   }

   public void setReassignableDevices(Map<String, Device> reassignableDevices) {
      this.reassignableDevices = reassignableDevices;
   }

   public boolean isIteratingThroughReassignableDevices() {
      return iteratingThroughReassignableDevices;
   }

   public void setIteratingThroughReassignableDevices(boolean iteratingThroughReassignableDevices) {
      this.iteratingThroughReassignableDevices = iteratingThroughReassignableDevices;
   }

   /**
    * Lets subclasses preset the mask. A value of 0 makes the next assignNewDesktopToDevice finish
    * without calling the server.
    */
   public void setSwitchingMediaType(int switchingMediaType) {
      this.switchingMediaType = switchingMediaType;
   }

}
