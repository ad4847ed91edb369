/*
 * Shows a grid of developer shortcuts and runs the one the user taps. onCreate fills the actions
 * map with six HomeIconAction entries keyed 0 to 5, each pairing a label with a click listener.
 * onStart sets the home layout and binds a DeveloperAdapter, which reads that map by grid position
 * and attaches each entry's listener to its cell. Most entries start other activities; one toggles
 * the application's listener, and one exports stored GPS points to a GPX 1.1 track file on
 * external storage. onStart also starts the upload service when the application's login state is
 * 2.
 */
package fi.bralanor.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.dao.IGPSDao;
import fi.bralanor.android.dao.sql.SqlGPSDao;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.GpsInfo;
import fi.bralanor.api.domain.User;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DeveloperActivity extends BaseMediaViewActivity {

    public static final String TAG = "DeveloperActivity";

    /**
     * Adapter over the outer actions map that uses grid positions directly as map keys, so the
     * keys must run from 0 to size minus 1 without gaps, or getItem and getView get null for the
     * missing position.
     */
    public class DeveloperAdapter extends BaseAdapter {

        public static final int ACTIVITY_CREATE = 10;
        Context context;

        public DeveloperAdapter(Context context) {

            this.context = context;
        }

        @Override
        public int getCount() {

            return actions.size();
        }

        @Override
        public Object getItem(int position) {

            return actions.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The id is the position itself, which is also the entry's key in actions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            HomeIconAction action = actions.get(position);

            // Recycled cells come back with the previous entry's text and listener, so both are
            // set again below on every call; only a fresh cell is inflated, and it gets no parent.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.home_icon, null);
            }

            TextView text = (TextView) convertView.findViewById(R.id.icon_text);
            text.setText(action.getName());

            ImageView image = (ImageView) convertView.findViewById(R.id.icon_image);

            // FIXME- Handle item images
            image.setImageResource(R.drawable.icon);

            // The whole cell, not just the icon, receives the entry's listener.
            convertView.setOnClickListener(action.getListener());
            return convertView;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keys are the grid positions in display order, so key 0 is the first cell.
        actions.put(0, new HomeIconAction(getString(R.string.menu_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DeveloperActivity.this, NextStepsActivity.class));

            }
        }));

        actions.put(1, new HomeIconAction(getString(R.string.database), new View.OnClickListener() {
            public void onClick(View v) {

                startActivity(new Intent(DeveloperActivity.this, DatabaseActivity.class));

            }
        }));

        actions.put(2, new HomeIconAction(getString(R.string.appconfig), new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(DeveloperActivity.this, SettingsActivity.class));
            }
        }));

        actions.put(3, new HomeIconAction(getString(R.string.cardview), new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(DeveloperActivity.this, StatusView.class));
            }
        }));

        // Each tap calls toggleListener on the application object; this screen keeps no state
        // about it.
        actions.put(4, new HomeIconAction("Receive", new View.OnClickListener() {
            public void onClick(View v) {
                ((EyeFiAndroid)getApplication()).toggleListener();
            }
        }));

        actions.put(5, new HomeIconAction("Dump GPS", new View.OnClickListener() {
            public void onClick(View v) {

                // A null base path ends the export with a toast and a log entry before any file or
                // database is touched.
                String externalPath = EyeFiAndroidUtils.getBaseStoragePath(false);
                if (externalPath == null) {
                    Toast.makeText(EyeFiAndroid.mContext, "Failed getting base storage path", Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Failure getting base storage path");
                } else {

                    final String appDirectoryExternal = externalPath + "/Android/data/fi.bralanor.android/files";
                    // The file-name stamp uses the device's default time zone, while point times
                    // below are written in UTC.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM_d_yyyyh_mm_ss");
                    Calendar cal = Calendar.getInstance();
                    // The file is named gpslog_ plus the stamp plus .txt inside the app's external
                    // files directory; its final name also becomes the track name in the header.
                    File filePath = EyeFiMediaInfo.getUniqueOutputFile(appDirectoryExternal, "gpslog_" + sdf.format(cal.getTime()) + ".txt");
                    String message = "Writing GPS file to " + filePath.getAbsolutePath();

                    // The DAO is initialized with the application context before getEntries; the
                    // cursor and the DAO are closed on both the early-return path and at the end.
                    IGPSDao gps = new SqlGPSDao();
                    gps.initialize(EyeFiAndroid.mContext);
                    Cursor gpsData = gps.getEntries();

                    BufferedWriter writer;
                    try {
                        // If the file cannot be opened, the export stops with only a stack trace,
                        // after releasing the cursor and the DAO.
                        writer = new BufferedWriter(new FileWriter(filePath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        gpsData.close();
                        gps.close();
                        return;
                    }
                    try {
                        // A failure while writing the header is only logged, and the loop below
                        // still runs, so points may follow a partial header.
                        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n");
                        writer.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"gpx4j\" version=\"1.1\"\n");
                        writer.write("\t xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
                        writer.write("\t xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
                        writer.write("\t\t <trk><name>" + filePath.getName() + "</name>\n");
                        writer.write("\t\t <desc>Eye-Fi GPS Log Data</desc>\n");
                        writer.write("\t\t <trkseg>");
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    // The trailing Z is a literal, so the formatter must be pinned to UTC for the
                    // times to be correct.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        message = "Entry count = " + gpsData.getCount();
                        // Each row becomes one trkpt; the shared Calendar is reset to the row's
                        // time in milliseconds before formatting.
                        while (gpsData.moveToNext()) {
                            GpsInfo info = gps.loadGpsInfo(gpsData);
                            cal.setTimeInMillis(info.time);

                            // Locale.US keeps the decimal point a dot whatever the device locale,
                            // and %f prints six decimals, so a latitude of 60.17 is written as
                            // 60.170000.
                            writer.write(String.format(Locale.US, "\t\t\t<trkpt lat=\"%f\" lon=\"%f\">\n\t\t\t<ele>%f</ele>\n\t\t\t<time>%s</time>\n\t\t</trkpt>", info.lat, info.lng, info.alt, df.format(cal.getTime())));
                            writer.newLine();
                        }
                    } catch (IOException e) {
                        // An I/O error stops the loop at the failing point, but the closing tags
                        // below are still attempted.
                        e.printStackTrace();
                    }
                    try {
                        // Closes the trkseg, trk and gpx elements opened in the header.
                        writer.write("\t\t </trkseg>\n\t</trk>\n</gpx>");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    gpsData.close();
                    gps.close();
                }
            }
        }));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so the layout and a new adapter are set each time the activity
        // becomes visible.
        setContentView(R.layout.home);

        GridView gridview = (GridView) findViewById(R.id.home_grid);
        gridview.setAdapter(new DeveloperAdapter(getApplicationContext()));

        // State 2 starts the upload service; onDeveloperActivityDeauthorized sets the state to 1.
        if (((EyeFiAndroid) getApplication()).getLoginState() == 2) {
            startUploadService();
        }
    }

    /**
     * Filled in onCreate and read by DeveloperAdapter; the initializer runs at construction,
     * before onCreate.
     */
    private Map<Integer, HomeIconAction> actions = new HashMap<Integer, HomeIconAction>();

    /**
     * Pairs the label and the click listener for one grid cell.
     */
    protected static class HomeIconAction {

        private String name;

        private View.OnClickListener listener;

        public HomeIconAction(String name, View.OnClickListener listener) {

            this.name = name;
            this.listener = listener;
        }

        public String getName() {

            return name;
        }

        public void setName(String name) {

            this.name = name;
        }

        public View.OnClickListener getListener() {

            return listener;
        }

        public void setListener(View.OnClickListener listener) {

            this.listener = listener;
        }
    }

    /**
     * The card-state callbacks and the other overrides below have empty bodies, so this screen
     * does not react to them.
     */
    @Override
    public void onCardConnected() {

    }

    @Override
    public void onCardDisconnected() {

    }

    @Override
    public void onCardSearching() {

    }

    @Override
    public void onCardConnecting() {

    }

    @Override
    public void onCardGone() {

    }

    @Override
    protected void onMultiselectModeChange(boolean enabled) {

    }

    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    protected void onShareClick(View v) {

    }

    protected void handleUploadSel() {

    }

    /**
     * Clears the current user and sets login state 1 before calling onDeauthorized(true), then
     * closes this screen.
     */
    protected void onDeveloperActivityDeauthorized(User u) {

        EyeFiAndroid app = (EyeFiAndroid) getApplication();
        app.setCurrentUser(null, null);
        app.setLoginState(1);
        onDeauthorized(true);
        finish();
    }
}
