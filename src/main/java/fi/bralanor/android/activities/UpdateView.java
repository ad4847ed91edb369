/*
 * Applies a loaded image to an ImageView as a Runnable, and for an OverlayImageView also sets its
 * movie, uploaded and queued flags. run reads the ImageTrack tag when it runs, asks the loader for
 * that track's bitmap and shows it. On the overlay path the tag is checked again under a lock, and
 * the run stops if it changed.
 */
package fi.bralanor.android.activities;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.widget.ImageView;

import fi.bralanor.android.components.OverlayImageView;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.media.IImageLoader;
import fi.bralanor.android.media.ImageLoader;
import fi.bralanor.android.media.ImageTrack;

public class UpdateView implements Runnable {
    public static final String TAG = "UpdateView";

    IImageLoader imageLoader;
    ImageView imageView;
    OverlayImageView overlayView;
    IServerUploadDao uploadDao;
    Bitmap bitmap;
    
    /**
     * uploadDao arrives as Object and is cast here, so anything other than an IServerUploadDao or
     * null fails at construction with ClassCastException.
     */
    public UpdateView(final IImageLoader imageLoader, final ImageView imageView, final Bitmap bitmap, final Object uploadDao) {
        this.imageView = imageView;
        if ( imageView instanceof OverlayImageView )
            this.overlayView = (OverlayImageView)imageView;
        
        this.uploadDao = (IServerUploadDao)uploadDao;
        this.imageLoader = imageLoader;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        if ( imageView != null ) {
            final ImageTrack itt = (ImageTrack)imageView.getTag();  // handles the case where imageview has been reused for different pic
            // Nothing is drawn while the track is missing or not yet loaded.
            if ( itt != null && itt.loaded ) {
                final Bitmap image = imageLoader.getImage(itt);
                bitmap = null;  // not used anymore
                // A null result only redraws the view, so whatever bitmap it already shows stays.
                if ( image == null ) {
                    imageView.invalidate();
                }
                else {
                    if ( overlayView != null )
                        synchronized (overlayView) {
                            // Under the overlay's lock the tag is checked again; if the view now
                            // tracks another image, nothing is set.
                            if ((ImageTrack)overlayView.getTag() != itt)
                                return;
                            // Placeholder bitmaps, compared by identity, get an undefined
                            // orientation instead of one taken from a photo.
                            if (image == ImageLoader.filmstrip || image == ImageLoader.graybox) {
                                final String s = "id=" + itt.imageid + ", showing film/graybox";
                                overlayView.setOrientation((short)ExifInterface.ORIENTATION_UNDEFINED);
                            }
                        }

                    imageView.setImageBitmap(image);
                    if ( overlayView != null ) 
                        updateView(overlayView, uploadDao, itt);
                }
            }
        }
    }
    
    /**
     * Bit 2 of mimeType marks a movie: mimeType 3 gives 3 & 2 = 2, so the reel is shown, while
     * mimeType 1 gives 0. A null view skips all updates.
     */
    public static void updateView(final OverlayImageView iv, final IServerUploadDao thumbDao, final ImageTrack itt) {
        
        if ( iv instanceof OverlayImageView ) {
            if ( (itt.mimeType & 2) > 0 )  // movie
                iv.setMovieReel(true);
            else
                iv.setMovieReel(false);
            
            iv.setUploaded(itt.uploaded);
            iv.setQueued(itt.queued);
        }      
    }    
}
