package fi.bralanor.android.activities;

import android.database.Cursor;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;

import fi.bralanor.android.domain.BasicMediaItem;
import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.MimeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a Cursor-like interface on top of media that can be browsed using either the ordered sort order
 * using the image and video cursors.
 */
public final class BSCursor {
    public static final String TAG = "BSCursor";
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    private List<BasicMediaItem> items;

    private String videoSortOrder = Video.VideoColumns.DATE_ADDED;
    private String imageSortOrder = Images.ImageColumns.DATE_ADDED;

    private Cursor videoCursor;
    private Cursor imageCursor;
    private int realPosition = -1;
    private int position = -1;

    public BSCursor(Cursor icursor, Cursor vcursor, String isort, String vsort) {
        imageCursor = icursor;
        videoCursor = vcursor;
        imageSortOrder = isort;
        videoSortOrder = vsort;
    }

    public final synchronized void close() {
        imageCursor.close();
        videoCursor.close();
    }

    public final synchronized void setImageSortOrder(String order) {
        imageSortOrder = order;
    }

    public final synchronized void setVideoSortOrder(String order) {
        videoSortOrder = order;
    }

    /**
     * Builds the items list by merging two sorted lists into one and keeps track of the new ordering and where
     * the entries come from.
     */
    public final synchronized long update() throws IllegalArgumentException {
        int video, image, count;
        long maxDateAdded = -1L;
        video = videoCursor.getCount();
        image = imageCursor.getCount();
        count = image + video;

        items = new ArrayList<BasicMediaItem>(count);

        position = 0;

        /* Now merge the two sorted pointers into a new one on the cursor */
        long imageSortValue = -1;
        long videoSortValue = -1;
        long imageDateAdded = -1L;
        long videoDateAdded = -1L;

        imageCursor.moveToFirst();
        videoCursor.moveToFirst();

        /* Figure out the column indices in the image and video cursor */
        int iIdCol = imageCursor.getColumnIndex("_id");
        /* We need the sort column */
        int iSortCol = imageCursor.getColumnIndex(imageSortOrder);
        int iAddedCol = imageCursor.getColumnIndex(Images.ImageColumns.DATE_ADDED);
        int iMimeCol = imageCursor.getColumnIndex(Images.ImageColumns.MIME_TYPE);
        int iDateModified = imageCursor.getColumnIndex(Images.ImageColumns.DATE_MODIFIED);
        int iMiniThumbMagic = imageCursor.getColumnIndex(Images.ImageColumns.MINI_THUMB_MAGIC);

        int vIdCol = videoCursor.getColumnIndex("_id");
        int vSortCol = videoCursor.getColumnIndex(videoSortOrder);
        int vAddedCol = videoCursor.getColumnIndex(Video.VideoColumns.DATE_ADDED);
        int vMimeCol = videoCursor.getColumnIndex(Video.VideoColumns.MIME_TYPE);
        int vDateModified = videoCursor.getColumnIndex(Video.VideoColumns.DATE_MODIFIED);
        int iOrientCol = imageCursor.getColumnIndex(Images.ImageColumns.ORIENTATION);

        if (image > 0) {
            imageSortValue = imageCursor.getLong(imageCursor.getColumnIndex(imageSortOrder));
            imageDateAdded = imageCursor.getLong(iAddedCol);
        }
        if (video > 0) {
            videoSortValue = videoCursor.getLong(videoCursor.getColumnIndex(videoSortOrder));
            videoDateAdded = videoCursor.getLong(vAddedCol);
        }

        maxDateAdded = (imageDateAdded < videoDateAdded) ? videoDateAdded : imageDateAdded;

        for (int i = 0; i < count; i++) {
            int side;
            if (image == 0 || video == 0) {
                if (image > 0)
                    side = LEFT;
                else if (video > 0)
                    side = RIGHT;
                else {
                    Log.e(TAG, "*** SHOULDN'T GET HERE ***");
                    break;
                }
            } else {
                side = ((imageSortValue < videoSortValue) ? LEFT : RIGHT);
            }

            BasicMediaItem bmi = new BasicMediaItem();

            switch (side) {
                case LEFT:
                    bmi.id = imageCursor.getLong(iIdCol);
                    bmi.realPosition = imageCursor.getPosition();
                    bmi.position = position;
                    bmi.providerType = 1;
                    bmi.mtype = (short) EyeFiMediaInfo.encodeMimeType(imageCursor.getString(iMimeCol));
                    bmi.orient = (short) imageCursor.getInt(iOrientCol);
                    bmi.dateTaken = imageCursor.getLong(iSortCol);
                    bmi.dateAdded = imageCursor.getLong(iAddedCol);
                    bmi.dateModified = imageCursor.getLong(iDateModified);
                    bmi.thumbid = (int) imageCursor.getLong(iMiniThumbMagic);
                    /* Always store into the array the ordering of the items */
                    items.add(bmi);
                    imageCursor.moveToNext();
                    image--;
                    if (image > 0) {
                        imageSortValue = imageCursor.getLong(iSortCol);
                        long ldateAdded = imageCursor.getLong(iAddedCol);
                        if (ldateAdded > maxDateAdded)
                            maxDateAdded = ldateAdded;
                    }
                    break;
                case RIGHT:
                    bmi.id = videoCursor.getLong(vIdCol);
                    bmi.realPosition = videoCursor.getPosition();
                    bmi.position = position;
                    bmi.providerType = 2;
                    String vmType = videoCursor.getString(vMimeCol);
                    bmi.mtype = (short) EyeFiMediaInfo.encodeMimeType(videoCursor.getString(vMimeCol));
                    bmi.dateTaken = videoCursor.getLong(vSortCol);
                    bmi.dateAdded = videoCursor.getLong(vAddedCol);
                    bmi.dateModified = videoCursor.getLong(vDateModified);
                    items.add(bmi);
                    videoCursor.moveToNext();
                    video--;
                    if (video > 0) {
                        videoSortValue = videoCursor.getLong(vSortCol);
                        long ldateAdded = videoCursor.getLong(vAddedCol);
                        if (ldateAdded > maxDateAdded)
                            maxDateAdded = ldateAdded;
                    }
                    break;
            }
            if (imageSortOrder.equals(Images.ImageColumns.DATE_ADDED)) {
                bmi.dateTaken *= 1000;
            }

            position++;
        }
        position = -1;
        return maxDateAdded;
    }

    public final synchronized Integer getPositionByFileId(long id) {
        int video, image, count;
        video = videoCursor.getCount();
        image = imageCursor.getCount();
        count = image + video;

        long imageSortValue = -1;
        long videoSortValue = -1;
        imageCursor.moveToFirst();
        videoCursor.moveToFirst();

        /* Figure out the column indices in the image and video cursor */
        int iIdCol = imageCursor.getColumnIndex("_id");
        /* We need the sort column */
        int iSortCol = imageCursor.getColumnIndex(imageSortOrder);
        int vIdCol = videoCursor.getColumnIndex("_id");
        int vSortCol = videoCursor.getColumnIndex(videoSortOrder);

        if (image > 0)
            imageSortValue = imageCursor.getLong(iSortCol);
        if (video > 0)
            videoSortValue = videoCursor.getLong(vSortCol);

        for (int i = 0; i < count; i++) {
            int side;
            if (image == 0 || video == 0) {
                if (image > 0)
                    side = BSCursor.LEFT;
                else if (video > 0)
                    side = BSCursor.RIGHT;
                else {
                    Log.e(TAG, "*** SHOULDN'T GET HERE ***");
                    break;
                }
            } else {
                side = ((imageSortValue < videoSortValue) ? BSCursor.LEFT : BSCursor.RIGHT);
            }

            switch (side) {
                case BSCursor.LEFT:
                    long imageid = MimeType.encodeFileId(imageCursor.getLong(iIdCol), '\u0001');
                    if (imageid == id) {
                        return i;
                    }
                    imageSortValue = imageCursor.getLong(iSortCol);
                    imageCursor.moveToNext();
                    image--;
                    if (image > 0) {
                        imageSortValue = imageCursor.getLong(iSortCol);
                    }
                    break;
                case BSCursor.RIGHT:
                    long videoid = MimeType.encodeFileId(videoCursor.getLong(vIdCol), '\u0002');
                    if (videoid == id) {
                        return i;
                    }
                    videoSortValue = videoCursor.getLong(vSortCol);
                    videoCursor.moveToNext();
                    video--;
                    if (video > 0) {
                        videoSortValue = videoCursor.getLong(vSortCol);
                    }
                    break;
            }
        }
        return null;
    }

    public final MediaItem getPrevMedia() {
        return null;
    }

    public final boolean moveToFirst() {
        position = 0;
        return true;
    }

    public final boolean moveAfterLast() {
        position = getCount();
        return true;
    }

    public final boolean moveBeforeFirst() {
        position = -1;
        return true;
    }

    public final boolean isLast() {
        return (position == getCount() - 1);
    }

    public final boolean isFirst() {
        return (position == 0);
    }

    public final boolean moveToNext() {
        position++;
        return (!isAfterLast());
    }

    public final boolean moveToPrevious() {
        position--;
        return (!isBeforeFirst());
    }

    public final int getCount() {
        return items.size();
    }

    public final boolean isAfterLast() {
        return (position >= getCount());
    }

    public final boolean isBeforeFirst() {
        return (position < 0);
    }

    public final int getPosition() {
        return position;
    }

    public final boolean moveToLast() {
        position = 0;
        if (items.size() != 0) {
            position = getCount() - 1;
            return true;
        } else {
            return false;
        }
    }

    public final synchronized boolean moveToPosition(int off) {
        if (off < 0) {
            position = 0;
        } else if (off >= getCount()) {
            moveToLast();
            return false;
        } else {
            position = off;
        }
        return true;
    }

    public final String[] getColumnNames() {
        return null;
    }

    private final Cursor getCurrentCursor() throws IllegalArgumentException {
        if (isBeforeFirst() || isAfterLast()) {
            throw new IllegalArgumentException("Invalid position: " + position);
        }
        final BasicMediaItem bmi = items.get(position);
        realPosition = bmi.realPosition;
        final Cursor cursor;
        switch (bmi.providerType) {
            case 1:
                cursor = imageCursor;
                imageCursor.moveToPosition(realPosition);
                break;
            case 2:
                cursor = videoCursor;
                videoCursor.moveToPosition(realPosition);
                break;
            default:
                throw new IllegalArgumentException("Unknown providerType");
        }
        return cursor;
    }

    public final BasicMediaItem getPositionInfo() {
        return items.get(position);
    }

    public final BasicMediaItem getPositionInfo(int position) throws IllegalArgumentException {
        if (position < 0 || position >= getCount()) {
            throw new IllegalArgumentException("Invalid position: " + position);
        }
        return items.get(position);
    }

    public final char getProviderType() throws IllegalArgumentException {
        if (isBeforeFirst() || isAfterLast()) {
            throw new IllegalArgumentException("Invalid position: " + position);
        }
        return (char) items.get(position).providerType;
    }

    /* Cursor interface */
    public final synchronized double getDouble(int index) {
        return getCurrentCursor().getDouble(index);
    }

    public final synchronized float getFloat(int index) {
        return getCurrentCursor().getFloat(index);
    }

    public final synchronized int getInt(int index) {
        return getCurrentCursor().getInt(index);
    }

    public final synchronized long getLong(int index) {
        return getCurrentCursor().getLong(index);
    }

    public final synchronized short getShort(int index) {
        return getCurrentCursor().getShort(index);
    }

    public final synchronized String getString(int index) {
        return getCurrentCursor().getString(index);
    }

    public final synchronized boolean isNull(int index) {
        return getCurrentCursor().isNull(index);
    }
}
