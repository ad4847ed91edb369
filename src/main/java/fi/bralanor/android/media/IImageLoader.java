package fi.bralanor.android.media;

import android.graphics.Bitmap;
import android.view.View;

import java.util.Map;

/**
 * This interface allows other classes to request image loading.
 */
public interface IImageLoader {

    public abstract Bitmap getImage(ImageTrack track);

    /**
     * This is the default image load interface
     */
    public abstract void loadImage(Map<View, ImageLoader.CacheObj> folder, Long lkey, View av, ImageTrack thumb);

    public abstract boolean addImage(ImageTrack track, View view);

    public abstract boolean addImageToCache(ImageTrack track, View view);

    public abstract void clearList();

    public abstract void post(View av, Bitmap bitmap);

    public abstract void close();
}
