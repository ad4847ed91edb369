/*
 * Shows the media manager's items as a grid of thumbnails, optionally narrowed to a date range,
 * and lets the user either open one item or pick several to share. onStart builds the layout,
 * registers a content-changed callback and starts an ImageLoader, and onStop unregisters the
 * callback and closes the loader, so both live only between start and stop. loadItems rebuilds the
 * list that GalleryAdapter reads, on each resume and on each content change. The selected set of
 * encoded file ids is read by the click listener, the adapter's check marks and the share button,
 * and onMultiselectModeChange empties it when multi-select mode ends.
 */
package fi.bralanor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.components.OverlayImageView;
import fi.bralanor.android.domain.BasicMediaItem;
import fi.bralanor.android.media.ImageLoader;
import fi.bralanor.android.media.ImageTrack;
import fi.bralanor.android.media.MediaManager;
import fi.bralanor.android.utils.MimeType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The home screen: the phone's photos and videos as a gallery, with the card receive bar below it.
 * DailyView opens it for one month through the extras startDate and endDate (milliseconds).
 * Share first switches to multi-select; a second share hands the selected items on.
 */
public class UploadActivity extends BaseMediaViewActivity {

    public static final String TAG = "UploadActivity";

    /** Set by ResetActivity when a Mobi user signs out of the account; shown on the next start. */
    public static boolean signoutMessagePending = false;

    private MediaManager mediaManager;
    private ImageLoader imageLoader;
    private GalleryAdapter adapter;
    /**
     * Changed only inside loadItems, which always ends with notifyDataSetChanged, so the adapter
     * never reads a list the grid has not been told about.
     */
    private final List<BasicMediaItem> items = new ArrayList<BasicMediaItem>();
    // encoded file ids of the items picked in multi-select mode
    private final Set<Long> selected = new HashSet<Long>();
    /**
     * Inclusive bounds in milliseconds; without intent extras they are 0 and Long.MAX_VALUE, which
     * makes loadItems skip the per-item date lookup.
     */
    private long startDate;
    private long endDate;

    /**
     * Both the grid's column width and each new cell's layout size come from these, so columns and
     * cells stay the same size as the loader's thumbnails.
     */
    public static int galleryCellWidth() {
        return ImageLoader.genThumbSizeWidth();
    }

    public static int galleryCellHeight() {
        return ImageLoader.genThumbSizeHeight();
    }

    /**
     * Handed to the media manager with handler in onStart as its content-changed callback, and
     * withdrawn in onStop.
     */
    private final Runnable refreshRunnable = new Runnable() {
        public final void run() {
            mediaManager.refresh();
            loadItems();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasReceiveBar(true);
        startDate = getIntent().getLongExtra("startDate", 0L);
        endDate = getIntent().getLongExtra("endDate", Long.MAX_VALUE);
    }

    @Override
    protected void onStart() {
        // The receive bar is looked up by the base class, so the layout comes first.
        setContentView(R.layout.upload);
        super.onStart();
        // When the base class has finished the activity, nothing below is set up, which is why
        // onResume and onStop test mediaManager and imageLoader for null.
        if (isFinishing()) {
            return;
        }

        if (signoutMessagePending) {
            // Cleared before the toast, so the sign-out message shows on one start only.
            signoutMessagePending = false;
            Toast.makeText(this, getString(R.string.deauthMsg), Toast.LENGTH_LONG).show();
        }

        mediaManager = EyeFiAndroid.getMediaManager();
        mediaManager.setContentChangedCallback(handler, refreshRunnable);

        // A new loader is made and started on every start, because onStop closes the previous one.
        imageLoader = new ImageLoader(getApplicationContext(), null, handler);
        imageLoader.start();

        GridView gridView = (GridView) findViewById(R.id.gallery);
        gridView.setColumnWidth(galleryCellWidth());
        adapter = new GalleryAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                long fileId = adapter.getItemId(position);
                if (isInMultiSelectMode()) {
                    // remove returns false when the id was not in the set, so one tap adds it and
                    // the next tap removes it; the check mark then follows the set's final
                    // content.
                    if (!selected.remove(fileId)) {
                        selected.add(fileId);
                    }
                    ((OverlayImageView) v).setChecked(selected.contains(fileId));
                } else {
                    // Outside multi-select mode a tap opens the item; when the manager gives no
                    // intent, the tap does nothing.
                    Intent intent = mediaManager.getMediaIntentByFileId(fileId);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mediaManager != null) {
            // Refreshing before loadItems lets the list pick up changes made while the activity
            // was not in the foreground.
            mediaManager.refresh();
            loadItems();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaManager != null) {
            // Without this, content changes would keep running refreshRunnable against a stopped
            // activity.
            mediaManager.setContentChangedCallback(null, null);
        }
        if (imageLoader != null) {
            imageLoader.close();
            // Set to null so that getView queues no thumbnails after stop.
            imageLoader = null;
        }
    }

    /** Takes the media manager's items that fall in the date range, which DailyView gives in date taken. */
    private void loadItems() {
        items.clear();
        for (BasicMediaItem item : mediaManager.getBackingList()) {
            // the items' own date is the gallery's sort column, date added by default
            long taken = endDate == Long.MAX_VALUE ? 0L : mediaManager.loadMediaInfo(item.id, item.providerType).dateReallyTaken;
            if (taken >= startDate && taken <= endDate) {
                items.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** Status and settings sit in the action bar through their providers; help is routed by the base class. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(R.string.menuStatus).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setActionProvider(new StatusActionProvider(this));
        menu.add(Menu.NONE, R.id.menuitem_settings, Menu.NONE, R.string.menu_settings)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setActionProvider(new SettingsActionProvider(this));
        menu.add(Menu.NONE, R.id.menuitem_help, Menu.NONE, R.string.faq);
        return true;
    }

    @Override
    protected void onShareClick(View v) {
        // With nothing selected, the first press only enters multi-select mode; pressing again
        // with the set still empty keeps the activity in that mode.
        if (selected.isEmpty()) {
            setInMultiSelectMode(true);
        } else {
            // The ids are copied before the mode changes, because leaving the mode runs
            // onMultiselectModeChange, which clears selected.
            List<Long> ids = new ArrayList<Long>(selected);
            setInMultiSelectMode(false);
            toSharePage(ids, v);
        }
    }

    @Override
    protected void onMultiselectModeChange(boolean inMultiMode) {
        if (!inMultiMode) {
            selected.clear();
        }
        // The adapter is null until onStart, so a mode change before then only updates the set;
        // after that, the redraw shows or hides the check boxes on every cell.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCardSearching() {
    }

    @Override
    public void onCardConnecting() {
    }

    @Override
    public void onCardConnected() {
    }

    @Override
    public void onCardDisconnected() {
    }

    @Override
    public void onCardGone() {
    }

    /** One thumbnail cell per item, loaded by the ImageLoader. */
    private final class GalleryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The same encoded id is the key in selected and the argument to
            // getMediaIntentByFileId, so selection and opening refer to one item in the same way.
            BasicMediaItem item = items.get(position);
            return MimeType.encodeFileId(item.id, (char) item.providerType);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OverlayImageView imageView = (OverlayImageView) convertView;
            // Only new cells get a size; recycled cells keep the layout params they were given
            // when created.
            if (imageView == null) {
                imageView = new OverlayImageView(UploadActivity.this);
                imageView.setLayoutParams(new GridView.LayoutParams(galleryCellWidth(), galleryCellHeight()));
            }
            BasicMediaItem item = items.get(position);
            // A fresh track is built on each bind and stored as the tag, describing the image the
            // loader should place into this cell.
            ImageTrack track = new ImageTrack();
            track.imageid = item.id;
            track.position = item.position;
            track.providerType = item.providerType;
            track.mimeType = item.mtype;
            track.date = item.dateTaken;
            track.dateModified = item.dateModified;
            imageView.setTag(track);
            // The multi-select and checked state are set on every bind, since a recycled cell
            // still shows the state of the item it held before.
            imageView.setMultiselect(isInMultiSelectMode());
            imageView.setChecked(selected.contains(getItemId(position)));

            if (imageLoader != null) {
                imageLoader.addImage(track, imageView);
                // Object.notify must be called while holding the object's monitor; it wakes one
                // thread waiting on the loader, if any is.
                synchronized (imageLoader) {
                    imageLoader.notify();
                }
            }
            return imageView;
        }
    }
}
