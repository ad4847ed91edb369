package fi.bralanor.android.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.flurry.android.FlurryAgent;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.EyeFiUploadEventProcessor;
import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.components.ExifInfoList;
import fi.bralanor.android.components.EyeFiViewPager;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.dao.TrackingInfo;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.domain.ServerUpload;
import fi.bralanor.android.media.MediaManager;
import fi.bralanor.android.utils.ExifUtils;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.GeoTag;
import fi.bralanor.android.utils.MimeType;
import fi.bralanor.commons.utils.ExifInfo;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewImageActivity extends BaseImageActivity implements EyeFiViewPager.OnTouchListener {
    // ============================================================
    // = Constants
    // ============================================================

    public static final String TAG = "ViewImageActivity";

    // The id for the holding the image view pager
    public static final int IMAGE_PAGER_ID = 2;

    // ============================================================
    // = Members
    // ============================================================
    int currentPosition = 0;

    // Since we need to detect single and double taps we need our own gesture
    // detector.
    GestureDetector gestureDetector;

    // View pager to scroll images
    EyeFiViewPager pager;

    // View pager (Fragment) adapter
    ImageViewAdapter adapter;

    // Provides access to the device media
    MediaManager mediaManager;

    boolean fullScreen = EyeFiAndroid.fullScreenMode;

    final Handler hideHandler = new Handler();

    private volatile boolean uploadPending = false;

    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d '@' h:mm a");

    // ============================================================
    // = Initialization methods
    // ============================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ab_bg_black));
        setContentView(R.layout.view_image_pager);

        long start = EyeFiAndroidUtils.perfStart();
        mediaManager = EyeFiAndroid.getViewMediaManager();

        int count = getIntent().getIntExtra("count", mediaManager.getCount());

        // If the count intent doesn't match what we currently have then we're
        // probably coming from Gallery and we should use the latest media
        // manager.
        if (count != mediaManager.getCount()) {
            mediaManager.setDirty();
        }

        mediaManager.refresh();
        EyeFiAndroidUtils.perfStop(start, "ViewImageActivity refresh time");

        // Get the view pager
        pager = (EyeFiViewPager) findViewById(R.id.pager);
        adapter = new ImageViewAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        // Get the initial position
        if (savedInstanceState != null && savedInstanceState.containsKey("position")) {
            currentPosition = savedInstanceState.getInt("position", 0);
        } else {
            currentPosition = getIntent().getIntExtra("position", 0);
        }

        if (currentPosition == mediaManager.getCount() - 1) {
            fullScreen = EyeFiAndroid.fullScreenMode;
        } else {
            fullScreen = false;
        }

        pager.setOffscreenPageLimit(2);
        pager.setOnPageChangeListener(new PageChangeListener());
        pager.setCurrentItem(currentPosition);

        // The play button initially invisible; PageChangeListener will make
        // it visible if necessary.
        ImageButton b = (ImageButton) findViewById(R.id.playme);
        b.setOnClickListener(playClickListener);

        // This gesture detector is used to capture double taps for zoom
        // in-out.
        gestureDetector = new GestureDetector(this, new DoubleTapListener());

        // Set controls visible and schedule to go away after a bit.
        if (savedInstanceState != null ? !savedInstanceState.getBoolean("controls_invisible") : true) {
            setControlsVisible(View.VISIBLE);
        } else {
            setControlsVisible(View.GONE);
        }

        uploadEventProcessor = new EyeFiUploadEventProcessor(this);
        uploadEventProcessor.initialize(this.getApplicationContext());

        // Notify us when the media manager refreshes due to having new media
        mediaManager.setContentChangedCallback(refreshHandler, updateRunnable);

        // Add the image title and date/time info
        MediaItem mi = mediaManager.getFullMediaItem(currentPosition);
        if (mi != null) {
            addImageInfo(mi);
        }

        // Return button is for returning to the app; hide that button
        findViewById(R.id.navbarRoot).setVisibility(View.GONE);
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);

    } // onCreate

    @Override
    protected void onStart() {
        // The activity is about to become visible.
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mediaManager.setDirty();

        // Force a refresh... probably going back from Gallery
        mediaManager.refresh();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putInt("position", currentPosition);
    }

    // ============================================================
    // = Refresh callback after new media
    // ============================================================
    /**
     * Set up the handler for being notified when new media is received.
     */
    final Handler refreshHandler = new Handler();

    private final Runnable updateRunnable = new Runnable() {
        public final void run() {
            updateTitle(currentPosition, mediaManager.getCount());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            scheduleHide();

            switch (v.getId()) {
                case R.id.playme:
                    MediaItem mi = mediaManager.getFullMediaItem(currentPosition);
                    if (mi == null) {
                        Toast.makeText(ViewImageActivity.this, getString(R.string.videoFileError), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String ext = EyeFiMediaInfo.getExtension(mi.path);
                    String mimeType = EyeFiMediaInfo.getVideoMimetype(ext);
                    Log.i(TAG, "Video file path=" + mi.path);
                    if (mimeType.indexOf("video") == -1) {
                        Toast.makeText(ViewImageActivity.this, getString(R.string.notAVideoFile), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    if (mi.path == null) {
                        Toast.makeText(ViewImageActivity.this, getString(R.string.missingPath), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    Uri uri = Uri.fromFile(new File(mi.path));
                    Intent playVideoIntent = new Intent(Intent.ACTION_VIEW);
                    playVideoIntent.setDataAndType(uri, mimeType);
                    try {
                        startActivity(playVideoIntent);
                        FlurryAgent.logEvent("playMovie");
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(ViewImageActivity.this, getApplicationContext().getString(R.string.playerNotFound), Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
        }

    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        public final boolean onLongClick(View v) {
            scheduleHide();
            boolean handled = false;
            switch (v.getId()) {

                case R.id.info:
                    hideHandler.removeCallbacks(hideControlsRunnable);
                    setInfoViewVisible(true);

                    FlurryAgent.logEvent("btn_exifinfo");

                    showExifInfo(v);
                    handled = true;

                    break;
            }
            return handled;
        }
    };

    private final void updateTitle(int curPage, int numPages) {
        String title = String.format("%d of %d", curPage + 1, numPages);
        getSupportActionBar().setTitle(title);
    }

    // ============================================================
    // = Detecting touches; handle double tap to zoom in & out
    // ============================================================

    public void setAllowIntercept(boolean allow) {
        if (Build.VERSION.SDK_INT >= 11) {
            pager.requestDisallowInterceptTouchEvent(allow);
        } else {
            pager.setScrollEnable(allow);
        }
    }

    // We need to detect single and double taps separately to deal with
    // zooming in and out.
    final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        public final boolean onDoubleTap(MotionEvent e) {

            boolean handled = false;

            ImageViewFragment f = (ImageViewFragment) adapter.getFragment(currentPosition);
            if (f == null) {
                return handled; // Fragment not done being created.
            }
            return f.onDoubleTap(e);
        }
    };

    // Process our touches looking for double taps
    @Override
    public synchronized boolean onTouchEvent(MotionEvent ev) {

        // Let our gesture detector have a go at the touches before we give
        // them to the underlying view pager.
        boolean handled = gestureDetector.onTouchEvent(ev);

        // This is where we go through to the View's default behavior.
        if (!handled) {
            handled = super.onTouchEvent(ev);
        }

        return handled;
    }

    // ============================================================
    // = Menus - action bar and standalone
    // ============================================================
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();

            if (position < -1) {
                // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setAlpha(0);
            } else if (position <= 0) {
                // [-1,0]
                // Use the default slide transition when moving to the left
                // page
                page.setAlpha(1);
                page.setTranslationX(0);
                page.setScaleX(1);
                page.setScaleY(1);
            } else if (position <= 1) {
                // (0,1]
                // Fade the page out.
                page.setAlpha(1 - position);

                // Counteract the default slide transition
                page.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);
            } else {
                // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setAlpha(0);
            }
        }
    }

    @Override
    protected void onShareClick(View v) {
        ArrayList<Long> fileIds = new ArrayList<Long>();

        long fileId;
        MediaItem item;

        if (mediaManager != null) {
            item = mediaManager.getFullMediaItem(currentPosition);

            if (item != null) {
                fileId = MimeType.encodeFileId(item.id, (char) item.providerType);
                fileIds.add(Long.valueOf(fileId));

                toSharePage(fileIds, v);
            }
        }

    }

    protected void showExifInfo(View v) {
        // .. figure out which image it is
        //
        ImageViewFragment f = (ImageViewFragment) adapter.getFragment(currentPosition);
        if (f != null) {
            MediaItem mi = f.getMediaItem();
            if (mi == null) {
                return;
            }
            ExifInfo info;

            if (mi.providerType == 1 && (mi.mtype & ~0x7fff) <= 0 && (mi.mtype & 4) <= 0) {
                String ext = EyeFiMediaInfo.getExtension(mi.path);
                int mediaCat = EyeFiMediaInfo.getMediaType(ext);

                if (mediaCat == 1) {
                    // Get the exif info for this file
                    info = ExifUtils.getExifInfo(mi.path);
                    if (info != null) {
                        ExifInfoList pop = new ExifInfoList(v);
                        pop.setAnimStyle(3);
                        pop.setExifInfo(info);
                        pop.enableArrow(false);
                        pop.show();
                    }
                }
            } else if (mi != null && mi.path != null) {
                File f1 = new File(mi.path);
                info = new ExifInfo();
                info.setMediaName(f1.getName());
                info.setDate(f1.lastModified());
                info.setSize(f1.length());
                ExifInfoList pop = new ExifInfoList(v);
                pop.setAnimStyle(3);
                pop.setExifInfo(info);
                pop.enableArrow(false);
                pop.show();
            }
        }
    }

    /**
     * This is called back when an item in the more menu was selected.
     */
    protected void processMoreListSelection(CharSequence s, View view, int position, long rowId) {
        String sitem = (String) s;
        ImageViewFragment f = (ImageViewFragment) adapter.getFragment(currentPosition);

        if (sitem.equals(getString(R.string.rotateRight))) {
            FlurryAgent.logEvent("menu_rotateRight");
            if (f != null) {
                f.rotateImage(90.0f);
            }
        } else if (sitem.equals(getString(R.string.rotateLeft))) {
            FlurryAgent.logEvent("menu_rotateLeft");
            if (f != null) {
                f.rotateImage(90.0f * 3.0f);
            }
        } else if (sitem.equals(getString(R.string.slideShow))) {
            // This doesn't do anything.
        }
    }

    protected ArrayAdapter<CharSequence> getMenuArray() {
        return ArrayAdapter.createFromResource(this, R.array.viewMoreList, R.layout.more_item);
    }

    private ShareActionProvider shareProvider;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.action_detail_menu, menu);

        MenuItem menuItemShare = menu.findItem(R.id.action_menu_share);

        if (menuItemShare != null) {

            if (shareProvider == null) {
                shareProvider = new ShareActionProvider(this);
                shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                        return false; // Return false to let default action
                                      // happen.
                    }
                });
            }
            menuItemShare.setActionProvider(shareProvider);
            Intent shareIntent = createShareIntent();

            if (shareIntent != null) {
                shareProvider.setShareIntent(shareIntent);
            } else {
                Log.e(TAG, "Error creating intent");
            }
        } else {
            if (shareProvider != null) {
                shareProvider = null;
            }
        }

        // This puts the details action item in the action bar
        MenuItem menuItemDetails = menu.findItem(R.id.action_menu_details);
        if (menuItemDetails != null) {
            menuItemDetails.setActionProvider(new DetailsActionProvider(this));
        }

        return true;
    }

    public class DetailsActionProvider extends ActionProvider {

        private final Context context;

        public DetailsActionProvider(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public View onCreateActionView() {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View v = layoutInflater.inflate(R.layout.details_ap, null);

            ImageButton button = (ImageButton) v.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Since we're going to show the exif info from the
                    // details
                    // in the action bar we need to kill anything that wants to
                    // hide the window.
                    hideHandler.removeCallbacks(hideControlsRunnable);

                    onPerformDefaultAction();
                }
            });

            return v;
        }

        @Override
        public boolean onPerformDefaultAction() {
            View v = ViewImageActivity.this.findViewById(R.id.anchorView);
            if (v != null) {
                showExifInfo(v);
            } else {
                Log.e(TAG, "No anchor view");
            }
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Kill anything that want's to hide the window.
        hideHandler.removeCallbacks(hideControlsRunnable);

        long id = item.getItemId();
        if (R.id.action_menu_rotate_right == id) {
            FlurryAgent.logEvent("menu_rotateRight");
            ImageViewFragment f = (ImageViewFragment) adapter.getFragment(currentPosition);
            if (f != null) {
                f.rotateImage(90.0f);
            }
        } else if (R.id.action_menu_rotate_left == id) {
            FlurryAgent.logEvent("menu_rotateLeft");
            ImageViewFragment f = (ImageViewFragment) adapter.getFragment(currentPosition);
            if (f != null) {
                f.rotateImage(90.0f * 3.0f);
            }
        } else if (R.id.action_menu_help == id) {
            EyeFiAndroidUtils.goHelp(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        ImageViewFragment f = (ImageViewFragment) adapter.getFragment(currentPosition);

        // During the first onCreate() this function gets called before we've
        // added all the images into the adapter. Seems odd that it works out
        // that way but in case the fragment isn't ready for us, we should
        // complain about it. onResume() will be called after all this is done
        // creating itself.
        if (f == null) {
            Log.i(TAG, "onPrepareOptionsMenu: no image fragment yet");
            return false;
        }

        menu.findItem(R.id.action_menu_rotate_left).setVisible(f.isImage());
        menu.findItem(R.id.action_menu_rotate_right).setVisible(f.isImage());

        // Show the controls again
        scheduleHide();

        return true;
    }

    // ============================================================
    // = View pager and scroll listener
    // ============================================================

    // Use the adapter to return the fragment holding the media item.
    //
    // Fragments don't have ID's so they're always created fresh. We
    // stash the fragment in a hash map so we can go find it later when
    // the view pager needs for than one...
    //
    // Note that normally when scrolling the view pager will keep the
    // prior and next 2 around.
    public class ImageViewAdapter extends FragmentStatePagerAdapter {

        Map<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();

        public ImageViewAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ImageViewFragment f = new ImageViewFragment();
            if (!f.initialize(mediaManager, position)) {
                Log.e(TAG, "Unable to init ImageViewFragment @ " + position);
            }
            f.setViewPager(pager);
            fragments.put(position, f);

            if (currentPosition == position) {
                ImageButton b = (ImageButton) findViewById(R.id.playme);
                if (f.isVideo()) {
                    b.setVisibility(View.VISIBLE);
                } else {
                    b.setVisibility(View.INVISIBLE);
                }
                f.setFocused(true);
            }
            return f;
        }

        @Override
        public int getCount() {
            return mediaManager.getCount();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(Integer.valueOf(position));
        }

        public Fragment getFragment(int position) {
            return fragments.get(Integer.valueOf(position));
        }
    }

    private final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        // Because scrolling can be so slow to settle down we'll make an attempt
        // to undo a bunch of unnecessary work when the user is flipping through
        // the photos. Whenever the view pager notifies us that it likes a new
        // page in the scrollTo() we'll undo the focus on the scrollFrom and set
        // the new focus on the scrollTo. The problem is that if the user is
        // skipping around a lot then there doesn't appear to be a way to figure
        // out which pages are coming from quick scrolling or if they're just
        // eventually settling down. If they're all the same, then you can't do
        // anything with them. So what we do is to try to undo everything we
        // might have done to the previous scrolled-away image.
        private int lastScrollPage = -1;

        @Override
        public final void onPageScrollStateChanged(int state) {

            synchronized (ViewImageActivity.this) {

                // Start of a scroll sequence; stash the position we're scrolled
                // to.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    lastScrollPage = currentPosition;
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {

                    // Something's moved... we need to reset the view
                    if (currentPosition != lastScrollPage && lastScrollPage != -1) {
                        ImageViewFragment f = (ImageViewFragment) adapter.getFragment(lastScrollPage);
                        if (f != null) {
                            f.setFocused(false);
                            f.switchToLowRes();
                        }
                        lastScrollPage = currentPosition;
                    }
                }
            }
            return;
        }

        @Override
        public final void onPageSelected(int position) {

            int numPages = mediaManager.getCount();

            currentPosition = position;

            // Change the play button visibility to match whether the current page is
            // a video and also set up the other fragment information.
            ImageViewFragment f = (ImageViewFragment) adapter.getFragment(currentPosition);
            if (f != null) {
                ImageButton b = (ImageButton) findViewById(R.id.playme);
                if (f.isVideo()) {
                    b.setVisibility(View.VISIBLE);
                } else {
                    b.setVisibility(View.INVISIBLE);
                }

                f.setFocused(true);
                if (Build.VERSION.SDK_INT >= 11) {
                    invalidateOptionsMenu();
                }

                // Add the filename and date information
                addImageInfo();
            }

            // Set the page range caption
            updateTitle(currentPosition, mediaManager.getCount());

            // If this is the last item, then we'll entertain the possibility of showing
            // new media as it arrives.
            if (currentPosition == numPages - 1) {
                fullScreen = EyeFiAndroid.fullScreenMode;
            } else {
                fullScreen = false;
            }

        }
    };

    // ============================================================
    // = EyeFi card event overrides
    // ============================================================

    @Override
    public void onCardConnected() {
        // Not used
    }

    @Override
    public void onCardConnecting() {
        // Not used
    }

    @Override
    public void onCardDisconnected() {
        // Not used
    }

    @Override
    public void onCardGone() {
        // Not used
    }

    @Override
    public void onCardSearching() {
        // Not used
    }

    // ============================================================
    // = Full-screen hide of the controls
    // ============================================================

    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            setPreviousNextInfoControls(false);
        }
    };

    private void setControlsVisible(int visibility) {
        // Kill anything that want's to hide the controls.
        hideHandler.removeCallbacks(hideControlsRunnable);

        setInfoViewVisible(visibility == View.VISIBLE ? true : false);
        findViewById(R.id.navbarRoot).setVisibility(visibility);

        hideHandler.postDelayed(hideControlsRunnable, 6000L);
    }

    private void setInfoViewVisible(boolean visible) {
        View v = findViewById(R.id.infoView);
        if (visible) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    public void togglePreviousNextInfoControls() {
        hideHandler.removeCallbacks(hideControlsRunnable);

        boolean curVisible = getSupportActionBar().isShowing();
        setPreviousNextInfoControls(!(curVisible));
    }

    public void setPreviousNextInfoControls(boolean visible) {
        View infoView = findViewById(R.id.infoView);
        View controlsView = findViewById(R.id.navbarRoot);

        List<View> views = new ArrayList<View>();

        views.add((ViewGroup) controlsView);

        if (visible) {
            if (infoView != null) {
                views.add(infoView);
            }

            stopAnimation(views);
            fadeIn(views);

            getSupportActionBar().show();

        } else {
            if (infoView != null && infoView.isShown()) {
                views.add(infoView);

                stopAnimation(views);
                fadeOut(views);

                getSupportActionBar().hide();
            }
        }
    }

    private void scheduleHide() {

        // Restart the timer that makes the controls go away.
        hideHandler.removeCallbacks(hideControlsRunnable);
        hideHandler.postDelayed(hideControlsRunnable, 6000L);
    }

    // ===========================================================
    // Handlers overrides to manage image view state
    // ===========================================================

    @Override
    protected void onMultiselectModeChange(boolean multiModeOn) {
    }

    // ===========================================================
    // Info & geo overrides to keep image info fresh
    // ===========================================================

    protected void addImageInfo() {
        ImageViewFragment f = (ImageViewFragment) adapter.getFragment(currentPosition);
        if (f != null) {
            MediaItem mi = f.getMediaItem();
            if (mi != null) {
                addImageInfo(mi);
            }
        }
    }

    public Intent createShareIntent() {
        Intent shareIntent = null;

        // Create intent to send data to share provider containing the
        // list of ids that should be included in the shared item.

        MediaItem mi = mediaManager.getFullMediaItem(currentPosition);

        if (mi != null) {
            ArrayList<Long> fileIds = new ArrayList<Long>();
            fileIds.add(MimeType.encodeFileId(mi.id, (char) mi.providerType));
            shareIntent = EyeFiAndroidUtils.getShareIntent(fileIds, mi.path);
        } else {
            Log.e(TAG, "Unable to get media item, curpage: " + currentPosition);
        }

        return shareIntent;
    }

    // Fill in the date taken and destination image information
    protected void addImageInfo(MediaItem mi) {
        TextView tv = (TextView) findViewById(R.id.imageTitle);
        TextView griIview = (TextView) findViewById(R.id.imageDateTaken);
        TextView destIview = (TextView) findViewById(R.id.imageDestination);
        ImageButton geoPoint = (ImageButton) findViewById(R.id.imageGeo);
        ViewGroup geoIcon = (ViewGroup) findViewById(R.id.imageGeoIcon);

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(mi.dateReallyTaken);

        java.text.DateFormat dF = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        Date d1 = cal.getTime();
        String str = dF.format(d1);

        tv.setText(str);

        if (mi.hasGeo) {
            geoPoint.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    FlurryAgent.logEvent("menu_gomap");
                    onMapsClicked();
                }
            });
            geoIcon.setVisibility(View.VISIBLE);
        } else {
            geoIcon.setVisibility(View.GONE);
        }

        // Set the page # of #'s caption
        updateTitle(currentPosition, mediaManager.getCount());

        long fileId = MimeType.encodeFileId(mi.id, (char) mi.providerType);
        IServerUploadDao uploadDao = new SqlServerUploadDao();
        uploadDao.initialize(EyeFiAndroid.mContext);
        TrackingInfo trackingInfo = uploadDao.getUploadTrackingInfo(fileId);
        uploadDao.close();

        // If we have location info, then display the location information
        if (trackingInfo != null && trackingInfo.city != null) {
            griIview.setText(trackingInfo.city + (trackingInfo.state == null ? "" : ", " + trackingInfo.state));
            griIview.setVisibility(View.VISIBLE);
        } else {
            griIview.setVisibility(View.GONE);
        }

        // If we have upload tracking information, it's possible that we
        // uploaded this photo.
        if (trackingInfo != null && (trackingInfo.uploaded || (trackingInfo.uploadDate != 0))) {

            if (trackingInfo.profileName == null) {
                // Get the name of this profile from the database
                trackingInfo.profileName = ServerUpload.getSpecialProfileName(getApplicationContext(), trackingInfo.profileId);
            }

            // Populate the upload text view with the profile name and upload time.
            if (trackingInfo.profileName != null) {
                cal.setTimeInMillis(trackingInfo.uploadDate);
                String uploadTime = dateFormat.format(cal.getTime());
                destIview.setText(String.format(getString(R.string.lastUploadedTo), trackingInfo.profileName, uploadTime));
                destIview.setVisibility(View.VISIBLE);
            } else {

                // Have date but no profile information.
                if (trackingInfo.uploadDate != 0) {
                    cal.setTimeInMillis(trackingInfo.uploadDate);
                    String uploadTime = dateFormat.format(cal.getTime());
                    destIview.setText(String.format(getString(R.string.lastUploadedOn), uploadTime));
                    destIview.setVisibility(View.VISIBLE);
                } else {
                    destIview.setVisibility(View.GONE);
                }
            }
        } else {
            destIview.setVisibility(View.GONE);
        }

    }

    protected void onMapsClicked() {
        ImageViewFragment f = (ImageViewFragment) adapter.getFragment(currentPosition);
        if (f != null) {
            hideHandler.removeCallbacks(hideControlsRunnable);

            double lat, lon;

            MediaItem mi = f.getMediaItem();
            if (mi == null) {
                return;
            }
            GeoTag tag = ExifUtils.getGeoLocation(mi.path);
            if (tag != null) {
                lat = tag.lat;
                lon = tag.lng;
            } else {
                lat = mi.latitude;
                lon = mi.longitude;
            }
            if (lat != 0.0f || lon != 0.0f) {
                File f1 = new File(mi.path);
                EyeFiAndroidUtils.openMaps(this, lat, lon, f1.getName());
            }
        }
    }

    // ============================================================
    // = Force updates for full screen mode
    // ============================================================
    /**
     * Upload events coming from the service. We're overriding this to cause it to redisplay our images and media.
     */
    @Override
    public synchronized void onReceiverServiceFinishUpload(RxUploadInfo uploadInfo) {

        // Record the count before being updated
        int oldCount = mediaManager.getCount();

        // Since we're just going to be re-displaying our existing adapter, we
        // need to force the media manager to refresh.
        mediaManager.setDirty();
        mediaManager.refresh();

        // If we've got an adapter at this point, kick it to let the pager know
        // we added something...
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (activityPaused) {
            return;
        }

        if (uploadInfo.getStatusCode() != 0) {
            Log.i(TAG, "Status code == " + uploadInfo.getStatusCode() + ", not displaying");
        } else {
            if (fullScreen) {
                AutoShowThread autoShowThread = new AutoShowThread();
                autoShowThread.setUploadInfo(uploadInfo);
                autoShowThread.setPriority(Thread.MAX_PRIORITY);
                autoShowThread.setName("Full screen auto show task");
                autoShowThread.setUncaughtExceptionHandler(EyeFiAndroid.genExceptionHandler);
                autoShowThread.start();

                Log.i(TAG, "TradeShow task scheduled");
            }
        }
    }

    /**
     * When the user was last viewing the last photo, we set ourselves into full-screen mode where we'll show the user
     * each new photo as it's uploaded.
     */
    final class AutoShowThread extends Thread {

        private RxUploadInfo uploadInfo;

        public final void setUploadInfo(RxUploadInfo uploadInfo) {
            this.uploadInfo = uploadInfo;
        }

        protected final void showNewItem(MediaItem theItem) {
            if (theItem == null || activityPaused) { // Ignore if we're dead
                return;
            }

            int newCount = mediaManager.getCount() - 1;
            pager.showItem(currentPosition, newCount);
        }

        public final void run() {
            MediaItem theItem = null;

            // ONLY UPDATE NEWLY RECEIVED PHOTOS if we're at the end
            // of the list...
            if (mediaManager != null) {
                Log.i(TAG, "New mediaMgr count: " + mediaManager.getCount());
                MimeType mt = new MimeType();
                if (uploadInfo.getMediaType() != 1) {
                    mt.type = '\u0002';
                } else {
                    mt.type = '\u0001';
                }

                if (!activityPaused) {
                    theItem = mediaManager.getFullMediaItem(mediaManager.getCount() - 1);
                    if (theItem != null) {
                        Log.i(TAG, "Show newly received image: " + theItem.path);
                    } else {
                        theItem = null;
                        Log.e(TAG, "onReceiveServiceFinishUpload: Unable to get media item");
                    }
                }
            }

            if (theItem != null) {
                final MediaItem item = theItem;
                runOnUiThread(new Runnable() {
                    public final void run() {
                        showNewItem(item);
                    }
                });
            }
        }
    };

}
