/*
 * Shows rows from the app's local stores (upload entries, upload tracking, devices, card uploads,
 * location fixes and photos) as plain text lines in a list, and can delete the store that was last
 * shown. An options-menu choice starts a DumpTask, which reads the chosen store into its own list
 * in the background; onPostExecute then copies those lines into the activity's list, which the
 * RowAdapter shares, and refreshes it. The static dumpMode records the last finished dump and
 * tells the Clear button's dialog which DAO method to call. The DAOs are created and opened in
 * onStart and closed in onStop, so dumps and deletes depend on them being open between those
 * calls.
 */
package fi.bralanor.android.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.dao.IDeviceDao;
import fi.bralanor.android.dao.IDeviceUploadDao;
import fi.bralanor.android.dao.IPhotoDao;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlDeviceUploadDao;
import fi.bralanor.android.dao.sql.SqlGPSDao;
import fi.bralanor.android.dao.sql.SqlPhotoDao;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.GpsInfo;
import fi.bralanor.android.utils.MimeType;
import fi.bralanor.api.domain.Device;
import fi.bralanor.card.EyeFiCardUpload;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

public class DatabaseActivity extends ListActivity implements View.OnClickListener{

    private IServerUploadDao serverUploadDao;
    private IDeviceDao deviceDao;
    private IDeviceUploadDao deviceUploadDao;
    /**
     * Owned by the activity and passed to RowAdapter as its backing list, so changing it and then
     * calling notifyDataSetChanged changes what is shown.
     */
    ArrayList<String> lines;
    /**
     * Set only by a geo dump (mode 5) and reset to null at the start of every other dump; list
     * taps open a map only while it is non-null.
     */
    List<GpsInfo> gpsInfos;
    RowAdapter rowAdapter;
    private IPhotoDao photoDao;
    /**
     * Static, so the value outlives this activity instance. It starts at 1, so pressing Clear
     * before any menu dump calls serverUploadDao.clearAll, even though onStart shows the upload
     * tracking rows.
     */
    private static int dumpMode=1;

    /**
     * Asks for confirmation, then deletes by dumpMode: 1 clears all server uploads, 2 only its
     * uploads, 3 devices, 4 card uploads and 6 photos. Mode 5 (geo) matches no branch, so Ok
     * deletes nothing. The shown rows stay until another dump runs.
     */
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setMessage("Delete entries")  
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int id) {  
                 if(dumpMode == 3) {
                     deviceDao.clearAll();
                 }
                 else if(dumpMode == 1) {
                     serverUploadDao.clearAll();
                 }
                 else if(dumpMode == 2) {
                     serverUploadDao.clearUploads();
                 }
                 else if(dumpMode == 4) {
                     deviceUploadDao.clearAll();
                 }
                 else if(dumpMode == 6) {
                     photoDao.clearAll();
                 }
            }  
        })

        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int id) {  
                dialog.cancel();  
            }  
        });  
           
        AlertDialog alert = builder.create();  
        alert.show(); 

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The item ids are 1, 2, 3, 4, 6 and 7; there is no item 5, and the ids are not the dump
        // mode numbers for the last two items.
        menu.add(0,1,0,"Get Upload Entries");
        menu.add(0,2,0,"Get File Entries");
        menu.add(0,3,0,"Get Devices");
        menu.add(0,4,0,"Get Card Uploads");
        menu.add(0,6,0,"Get Geo");
        menu.add(0,7,0,"Get View Entries");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Ids 1 to 4 pass the same number as the dump mode, id 6 passes 5 (geo) and id 7 passes 6
        // (photos). dumpMode and the delete dialog use these mode numbers, not the menu ids.
        switch(item.getItemId()){
        case 1: 
            // A new task is started for each selection, and only the first parameter is read.
            new DumpTask().execute(1,0,0);
            break;
        case 2: 
            new DumpTask().execute(2,0,0);
            break;
        case 3: 
            new DumpTask().execute(3,0,0);
            break;
        case 4: 
            new DumpTask().execute(4,0,0);
            break;
        case 6: 
            new DumpTask().execute(5,0,0);
            break;
        case 7: 
            new DumpTask().execute(6,0,0);
            break;
        default: 
            return super.onContextItemSelected(item);

        }                
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.database);
        // The list must exist before the adapter is built around it, since the adapter keeps this
        // same list.
        lines = new ArrayList<String>();
        rowAdapter = new RowAdapter(this, lines);
        this.setListAdapter(rowAdapter);
        setTitle("Database Dumper");
        Button clearDbBtn = (Button)findViewById(R.id.clearDatabase);
        clearDbBtn.setOnClickListener(this);
    }

    /**
     * Runs one dump off the main thread; mode 2 is read on the main thread in onPostExecute.
     * params[0] selects what to dump and is stored in dumpMode at the end of doInBackground.
     */
    final class DumpTask extends AsyncTask<Integer, Integer, Integer>
    {
        // Rows are gathered here off the main thread and copied to the shown list in onPostExecute.
        private final ArrayList<String> lines = new ArrayList<String>();

        @Override
        protected Integer doInBackground(Integer... params)
        {
            // Cleared first so that after any non-geo dump, taps on list rows do nothing.
            gpsInfos=null;
            if(params[0]==1) {
                lines.clear();
                Cursor cursor = serverUploadDao.getAllUploadFileListEntries();

                if(cursor != null)
                {
                    // A fresh cursor is positioned before its first row, so moveToNext visits each
                    // row once.
                    if(cursor.getCount()>0)
                    {
                        while(cursor.moveToNext()) {
                            // The stored fileid packs a file id and a mime type, which MimeType
                            // splits apart; the undecoded value is also printed as encId.
                            long mid =cursor.getLong(cursor.getColumnIndex("fileid"));
                            long fid = MimeType.decodeFileId(mid);
                            char pid = MimeType.decodeMimeType(mid);
                            // Column 0 is the first column of the row, whatever it is named.
                            String dbgStr = cursor.getInt(0) +
                                             ": fileId=" + fid +
                                             " providerType="+(int)pid +
                                             " encId= " + cursor.getLong(cursor.getColumnIndex("fileid")) +
                                             " profileId=" + cursor.getInt(cursor.getColumnIndex("profileid")) +
                                             " uploaded="+ cursor.getInt(cursor.getColumnIndex("uploaded")) +
                                             " event_log_path="+ cursor.getInt(cursor.getColumnIndex("event_log_path")) +
                                             " retry_count= " + cursor.getInt(cursor.getColumnIndex("retry_count")) +
                                             " signature=" + cursor.getString(cursor.getColumnIndex("signature")) +
                                             " mac=" + cursor.getString(cursor.getColumnIndex("mac")) +
                                             " tar_size=" + cursor.getString(cursor.getColumnIndex("tar_size")) + 
                                             " priority=" + cursor.getString(cursor.getColumnIndex("priority")) +
                                             " payload=" + cursor.getString(cursor.getColumnIndex("payload")) +
                                             " type=" + cursor.getString(cursor.getColumnIndex("type")) +
                                             " flags=" + cursor.getString(cursor.getColumnIndex("flags"))
                                             ;
                            lines.add(dbgStr);
                        }
                    }
                    // The cursor is closed whether or not it had rows, but only when it is
                    // non-null.
                    cursor.close();
                }                
            }
            else if(params[0]==2) {
                // Filled on the main thread in onPostExecute.
            }
            else if(params[0]==4) {
                lines.clear();
                // The map keys are not used; each value yields one row.
                Map<String,EyeFiCardUpload> uploads = deviceUploadDao.getUploads();
                Set<Entry<String, EyeFiCardUpload>> uploadSet = uploads.entrySet();
                Iterator<Entry<String, EyeFiCardUpload>> it = uploadSet.iterator();
                while(it.hasNext()) {
                    Map.Entry<String,EyeFiCardUpload> mapEntry =(Map.Entry<String, EyeFiCardUpload>) it.next();
                    EyeFiCardUpload dev = mapEntry.getValue();
                    String dbgStr =
                                    " filename=" + dev.getFileName() +
                                    " fileid=" + dev.getFileId() + "::" + dev.getFileSize() +
                                    " signature=" + dev.getSignature() +
                                    " mac=" + dev.getMac() +
                                    " sync_status=" + dev.getSyncStatus() +
                                    " flags=" + dev.getFlags() +
                                    " start_time=" + dev.getTransferStartTime()
                                    ;
                    lines.add(dbgStr);
                }
            }
            else  if(params[0]==5) {                
                // A separate GPS DAO is opened with the application-wide context for this one dump
                // and closed right after it.
                SqlGPSDao gdao = new SqlGPSDao();
                gdao.initialize(EyeFiAndroid.mContext);
                lines.clear();
                // 0x3FFFFFFFFFFFFFFF: fixes from any provider
                gpsInfos = gdao.getFix(4611686018427387903L, -1, -1L, -1L);
                // With no fixes there is a single placeholder row, and gpsInfos stays null, so
                // tapping that row opens nothing.
                if(gpsInfos==null) {
                    lines.add("No geo entries found");
                } 
                else {
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    SimpleDateFormat sdf = new SimpleDateFormat("MM.dd @ HH:mm");
                    Iterator<GpsInfo>it = gpsInfos.iterator();
                    while(it.hasNext()) {
                        GpsInfo gi = it.next();
                        String provider="OTH:";
                        // provider 1 is GPS, 2 is Wi-Fi positioning
                        if(gi.provider==1) {
                            provider="GPS:";
                        } else if(gi.provider==2){
                            provider="WPS:";
                        }
                        // gi.time is in milliseconds; the raw value is appended too, so the
                        // formatted time can be checked against it.
                        cal.setTimeInMillis(gi.time);
                        // Rows are added in gpsInfos order, which onItemClick relies on to map a
                        // tapped position back to its fix.
                        String dbgStr = provider + " " +  sdf.format(cal.getTime()) + " acc: " + gi.acc + " pos: " + gi.lat+","+gi.lng +  " rawtime: " + gi.time;
                        lines.add(dbgStr);
                    }
                }
                gdao.close();
            }
            else if(params[0]==6) {
                lines.clear();
                // The upper bound is the current time in seconds (milliseconds divided by 1000),
                // so the range runs from 0 up to now.
                List<IPhotoDao.PhotoInfo> pitems = photoDao.getPhotoRange(0,System.currentTimeMillis()/1000,1);
                Iterator<IPhotoDao.PhotoInfo>it = pitems.iterator();
                String noofstr = "Noof entries: " + pitems.size();
                while(it.hasNext()) {
                    IPhotoDao.PhotoInfo item = it.next();
                    // mediaType is printed in hex, so a value of 255 shows as "ff".
                    String phoneitem = " row: " + item.rowId + " id: " + item.serverFileId + " sig: " + item.signature + " mtype: " + Integer.toHexString(item.mediaType) + " path: " + item.path + " mac: " + item.mac + " fsize: " + item.fileSize;
                    lines.add(phoneitem);
                }
            }
            else {
                // Handles mode 3 and any other unmatched value; devices for which isHistory
                // returns true are left out.
                lines.clear();
                Map<String,Device> devices = deviceDao.getDevices();
                Set<Entry<String, Device>> devSet = devices.entrySet();
                Iterator<Entry<String, Device>> it = devSet.iterator();
                while(it.hasNext()) {
                    Map.Entry<String,Device> mapEntry =(Map.Entry<String, Device>) it.next();
                    Device dev = mapEntry.getValue();
                    if(!dev.isHistory()) {
                        String dbgStr = 
                                        " mac=" +dev.getMac() +
                                        " name=" + dev.getName() +
                                        " key=" + dev.getUploadKey() +
                                        " mode=" + dev.getMode() +
                                        " type=" + dev.getType() +
                                        " downsyncKey " + dev.getDownsyncKey()
                                        ;
                        lines.add(dbgStr);
                    }
                }
            }
            // Set only after the dump has finished, so Clear pressed while a dump is still running
            // acts on the previous mode.
            dumpMode = params[0];           
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer tmp)
        {
            // Mode 2 does no background work; its rows are read here on the main thread, straight
            // into the activity's list.
            if(tmp == 2) {
                dumpUploadTracking();
            } else {
                // The shown list is changed only here on the main thread, by copying the rows the
                // task built in the background.
                DatabaseActivity.this.lines.clear();
                DatabaseActivity.this.lines.addAll(lines);
            }
            ListView listView = (ListView) findViewById(android.R.id.list);
            if(listView != null)
            {
                // The listener is replaced after every dump. It reads gpsInfos at tap time and
                // opens a map only when the position is below its size and the entry is non-null.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view,
                            int position, long id) {
                        if(gpsInfos!=null) {
                            List<GpsInfo> currinfos = gpsInfos;
                            String dbgStr = " pos= " + position; 
                            if(currinfos.size()>position) {
                                GpsInfo gi = currinfos.get(position);
                                if(gi!=null) {
                                    onGeoClicked(gi.lat,gi.lng);            
                                } else {
                                    dbgStr = " can't find entry " + position;
                                }
                            }
                        }                            
                    }
                }); 
            }

            // The adapter shares the activity's lines list, so this call is the step that makes the
            // rows copied above appear.
            rowAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }        
    }

    private final class RowAdapter extends ArrayAdapter<String>
    {
        /**
         * The same list object as the activity's lines, so getCount and getView always reflect its
         * current contents.
         */
        ArrayList<String> items;

        public RowAdapter(Context context, ArrayList<String> list)
        {
            super(context, R.layout.db_row,list);
            items = list;
        }

        @Override
        public View getView(int position, View row, ViewGroup group) {
            // A recycled row is reused as is; a new one is inflated only when the list passes
            // none.
            if(row == null)
            {
                LayoutInflater inflt = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflt.inflate(R.layout.db_row, null);
            }

            String p = items.get(position);
            // Each row has one text view, toptext, that holds the whole dumped line.
            if(p != null)
            {
                TextView line1 = (TextView)row.findViewById(R.id.toptext);
                if(line1 != null)
                {
                    line1.setText(p);
                }
            }
            return row;
        }

        @Override
        public int getCount()
        {
            // Counted from the shared list, so the count changes as soon as that list does.
            return items.size();
        }
    }

    protected void onGeoClicked(double lat, double lng) {
        // Opens a map at the tapped fix's latitude and longitude; the fourth argument is passed as
        // null.
        EyeFiAndroidUtils.openMaps(DatabaseActivity.this,lat,lng,null); 
    }
   
    @Override
    public void onStart()
    {
        super.onStart();
        // New DAO objects are created on each start and paired with the close calls in onStop.
        serverUploadDao = new SqlServerUploadDao();
        deviceUploadDao = new SqlDeviceUploadDao();
        deviceDao = new SqlDeviceDao();
        photoDao = new SqlPhotoDao();
        serverUploadDao.initialize(getApplicationContext());
        deviceDao.initialize(getApplicationContext());
        deviceUploadDao.initialize(getApplicationContext());
        photoDao.initialize(getApplicationContext());
        // The first screen shows the upload tracking rows, read synchronously on the main thread,
        // while dumpMode keeps its earlier value.
        dumpUploadTracking();
        rowAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onStop(){
        super.onStop();
        // Closed on every stop; a DumpTask still running after this would use these closed DAOs.
        serverUploadDao.close();
        deviceUploadDao.close();
        deviceDao.close();
        photoDao.close();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the list the adapter shares when the activity is destroyed.
        lines.clear();
    }
    /**
     * Clears and refills the activity's lines directly, so it must run on the main thread, and the
     * caller must then call notifyDataSetChanged, as both onStart and onPostExecute do.
     */
    private void dumpUploadTracking()
    {
        lines.clear();
        Cursor cursor = serverUploadDao.getAllUploadTrackingEntries();

        if(cursor != null)
        {
            if(cursor.getCount()>0)
            {
                while(cursor.moveToNext()) {
                    long upload_date =  cursor.getLong(cursor.getColumnIndex("upload_date"));
                    String upload_dateStr = "" + upload_date;
                    // A zero upload_date is shown as "0". Other values use "hh", a 12-hour clock
                    // with no AM/PM marker, so 14:05 and 02:05 both show as "02:05".
                    if(upload_date!=0) {
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("E MM.dd.yyyy 'at' hh:mm");
                        cal.setTimeInMillis(upload_date);
                        upload_dateStr = sdf.format(cal.getTime());
                    }
                    // Decoded the same way as in the mode 1 dump, with the raw value printed as
                    // encId.
                    long mid =cursor.getLong(cursor.getColumnIndex("fileid"));
                    long fid = MimeType.decodeFileId(mid);
                    char pid = MimeType.decodeMimeType(mid);
                    // Reads last_signature and last_mac, not the signature and mac columns used by
                    // the mode 1 dump.
                    String dbgStr = cursor.getInt(0) +
                                    ": fileId=" + fid +
                                    " providerType="+(int)pid +
                                    " encId=" + cursor.getLong(cursor.getColumnIndex("fileid")) +
                                    " profileId=" + cursor.getInt(cursor.getColumnIndex("profileid")) +
                                    " uploaded="+ cursor.getInt(cursor.getColumnIndex("uploaded")) +
                                    " upload_date=" + upload_dateStr +
                                    " status="+ cursor.getInt(cursor.getColumnIndex("status")) +
                                    " last_attempt= " + cursor.getInt(cursor.getColumnIndex("last_attempt")) +
                                    " media_type=" + cursor.getString(cursor.getColumnIndex("media_type")) +
                                    " flags=" + cursor.getString(cursor.getColumnIndex("flags")) +
                                    " signature= " + cursor.getString(cursor.getColumnIndex("last_signature")) +
                                    " mac= " + cursor.getString(cursor.getColumnIndex("last_mac"));
                    lines.add(dbgStr);
                }
            }
            cursor.close();
        }
    }
}
