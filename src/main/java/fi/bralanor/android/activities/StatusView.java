package fi.bralanor.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.bralanor.android.EyeFiUploadEventProcessor;
import fi.bralanor.android.IUploadEventCallbacks;
import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;

import java.io.IOException;

/**
 * Shows the thumbnail, progress bar and file name of the upload being received or shared. Upload
 * events reach this activity through the processor, which is opened in onStart and closed in
 * onStop, so events stop arriving while it is stopped.
 */
public class StatusView extends BaseMediaViewActivity implements IUploadEventCallbacks {
    private boolean thumbnailLoaded = false;
    private final EyeFiUploadEventProcessor statusEventProcessor = new EyeFiUploadEventProcessor(this);  
    
    // cached preview state
    private static Bitmap cachedBitmap = null;
    /**
     * Static, so the values outlive one instance. This class only reads them in onStart, where
     * they are shown only when cachedBitmap is non-null, and clears both in onDestroy.
     */
    private static String cachedStatus = null;

    ImageView previewImage;
    ProgressBar progressBar2;
    TextView progressText;
    private int notifyId;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);
    }
    
    @Override
    public void onStart() {        
        super.onStart();
        statusEventProcessor.initialize(getApplicationContext());

        previewImage = (ImageView)findViewById(R.id.preview);
        progressBar2 = (ProgressBar)findViewById(R.id.progress);
        progressText = (TextView)findViewById(R.id.progress_dnld);
        
        // can be called from notification, so check if we have arg from UI
        Intent intent = getIntent();
        // The views are looked up before this, because applying the upload info writes to all
        // three of them.
        if ( intent.hasExtra("fi.bralanor.android.UPLOAD_INFO_ID") ) {
            RxUploadInfo uploadInfo = 
                (RxUploadInfo)intent.getExtras().get("fi.bralanor.android.UPLOAD_INFO_ID");
            StatusView.this.onReceiverServiceProgressUpload(uploadInfo);
        }
        
        // restore state from cache
        if ( cachedBitmap != null ) {
            previewImage.setImageBitmap(cachedBitmap);
            progressText.setText("Receiving: " + cachedStatus);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        statusEventProcessor.close(getApplicationContext());
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear cache
        cachedBitmap = null;
        cachedStatus = null;
    }
    
    @Override
    public void onCardDisconnected() {}

    @Override
    public void onCardConnected() {}
    
    @Override
    public void onCardConnecting() {}

    @Override
    public void onCardGone() {}
            
    @Override
    public void onCardSearching() {}

    
    @Override
    public void onReceiverServiceStartBody(RxUploadInfo uploadInfo) {}    
    
    /**
     * This screen has no receive bar: the receiver's finish status ends the tracked receive here.
     */
    @Override
    public void processReceiveUploadFinish(RxUploadInfo uploadInfo) {
        onReceiverServiceProgressUpload(uploadInfo);
    }

    /**
     * One receive is tracked at a time by notifyId, and 0 means none is claimed. Events carrying
     * another notify id never move the bar. The completion reset comes last, so the next upload
     * claims the bar.
     */
    @Override
    public void onReceiverServiceProgressUpload(RxUploadInfo uploadInfo) {
        if (uploadInfo != null) {            
            if ( !thumbnailLoaded ) {  // load the thumbnail only once per upload
                String thumbpath = uploadInfo.getThumbpath();
                if ( thumbpath != null && thumbpath != "" ) {
                    // show the thumbnail stored in the exif information
                    try {
                        ExifInterface exifReader = new ExifInterface(thumbpath);
                        if ( exifReader.hasThumbnail() ) {
                            byte[] thumbnail = exifReader.getThumbnail(); 
                            // decodeByteArray returns null for bytes it cannot decode, and passing
                            // null to setImageBitmap clears the preview.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, null);
                            previewImage.setImageBitmap(bitmap);  // show thumbnail                                                        
                        }                                
                    } catch (IOException ex) {                                    
                        ex.printStackTrace();                            
                    }
                    
                    // Set even when there is no EXIF thumbnail or reading throws, so each path is
                    // opened at most once per upload.
                    thumbnailLoaded = true;
                }
            }            

            if ( notifyId == 0 ) {  // look at this uploads notify id and reset progressbar
                notifyId = uploadInfo.getNotifyId();
                progressBar2.setProgress(0);                    
                progressText.setText("Receiving: " + uploadInfo.getFileName());                    
            }
            
            if ( notifyId == uploadInfo.getNotifyId() ) {
                progressBar2.setProgress(uploadInfo.getPercent());    
            }

            if ( uploadInfo.isComplete() ) {
                progressBar2.setProgress(100);
                // reset progress bar criteria to next upload
                notifyId = 0;
                thumbnailLoaded = false;
            } 
        }
    }

    @Override
    protected void onMultiselectModeChange(boolean inMultiselectMode) {
    }

    @Override
    protected void onShareClick(View view) {
    }

    /**
     * Sharing is not filtered by notifyId. The bar only changes on completion (to 100), and every
     * event rewrites the text.
     */
    @Override
    public void onUploaderServiceProgressUpload(RxUploadInfo uploadInfo) {
        if (uploadInfo != null) {
            if ( !thumbnailLoaded ) {
                String path = uploadInfo.getPath();
                if ( path != null && path != "" ) {
                    // show the thumbnail stored in the exif information
                    try {
                        ExifInterface exifReader = new ExifInterface(path);
                        if ( exifReader.hasThumbnail() ) {
                            byte[] thumbnail = exifReader.getThumbnail(); 
                            Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, null);
                            previewImage.setImageBitmap(bitmap);
                        }                                
                    } catch (IOException ex) {                                    
                        ex.printStackTrace();                            
                    }
                    
                    thumbnailLoaded = true;
                }
            }

            if ( uploadInfo.isComplete() ) {
                progressBar2.setProgress(100);
                // Only the thumbnail flag is reset here, so receive-side tracking by notifyId is
                // left as it was.
                thumbnailLoaded = false;
            }
                
            progressText.setText("Sharing: " + uploadInfo.getFileName());
        }
    }
}
