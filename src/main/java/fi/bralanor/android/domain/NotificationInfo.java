/*
 * A mutable, package-visible record that ties a transfer's file id to its notification,
 * notification id, progress, thumbnail and completion flag.
 */
package fi.bralanor.android.domain;

import android.app.Notification;
import android.graphics.Bitmap;

public class NotificationInfo {
    long fileId;
    int progress;
    int notifyId;
    Notification notification;
    Bitmap thumb;
    boolean complete;
}
