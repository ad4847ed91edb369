/*
 * Wraps the Google Analytics tracker singleton for one Android context. The constructor fetches
 * the singleton, startTacker starts a tracker and records one page view, and sendTrackerEvent
 * dispatches and then stops the held tracker. sendTrackerEvent does nothing when the tracker is
 * null, when EyeFiAndroid.isApiCallViable() is false, or when the ENABLE_TRACKING preference is
 * false.
 */
package fi.bralanor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import fi.bralanor.android.EyeFiAndroid;

public class GoogleAnalyticsUtils
{
  public static final String TAG = "GoogleAnalyticsUtils";


  private GoogleAnalyticsTracker tracker;

  private Context context;

  public GoogleAnalyticsUtils(Context context)
  {
    this.context = context;

    tracker = GoogleAnalyticsTracker.getInstance();
  }

  public final GoogleAnalyticsTracker getTracker()
  {
    return tracker;
  }

  /**
   * Starts the given tracker and tracks a page view.
   *
   * @param tracker "instance of the GoogleAnalyticsTracker"
   * @param str "app, notification,... "
   */
  public void startTacker(GoogleAnalyticsTracker tracker, String str)
  {
    try
    {
      // Starts the tracker passed as a parameter, which need not be the one held in the field.
      tracker.start("UA-000000-0", context);

      tracker.trackPageView(str);
    }
    catch (Exception e)
    {
      // tracking failures are ignored
    }
  }


  public void sendTrackerEvent()
  {
    if (tracker == null || !EyeFiAndroid.isApiCallViable()) return;

    // should we enable tracking
    SharedPreferences preferences = context.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
    // A missing key counts as true, so tracking is on until the preference is saved as false.
    boolean enableTracking = preferences.getBoolean("fi.bralanor.android.ENABLE_TRACKING", true);

    if (!enableTracking) return;

    // Throwable is caught, so even errors raised by dispatch are swallowed here.
    try
    {
      tracker.dispatch();
    }
    catch (Throwable er)
    {
    }
    finally
    {
      // In finally, so the tracker is stopped whether dispatch returns or throws.
      tracker.stop();
    }
  }
}
