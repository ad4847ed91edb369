/*
 * Shows an integer setting as a seek bar with three labels, for the minimum, the maximum and the
 * current value, each printed as a duration by setDurationText. The constructor reads the bounds
 * and default from layout attributes. onSetInitialValue then loads the current value from the
 * "eyefi" shared preferences or from the default. onCreateView fills the labels and puts the bar
 * at that value. Moving the bar calls onProgressChanged, which tells the change listener, raises
 * the value to the minimum if needed, and updates the value label and value.
 */
package fi.bralanor.android.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import fi.bralanor.android.R;
import fi.bralanor.android.utils.EyeFiAndroidConstants;

public class SeekBarPreference extends Preference implements
        SeekBar.OnSeekBarChangeListener {

    private String summary;

    private String title;

    private int maxValue;

    private int minValue;

    private String units;

    private int unitMultiplier = 1;

    private SeekBar seekBar;

    private int progress;

    private TextView valueLabel;

    private int defaultValue;

    private int value;

    private Context context;

    /**
     * Opened by name in the constructor; onSetInitialValue reads the stored value from here.
     */
    private SharedPreferences prefs;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        prefs = context.getSharedPreferences("eyefi", Context.MODE_PRIVATE);

        // With null attributes, as from the one-argument constructor, the bounds, default and
        // value all stay 0 until onSetInitialValue sets value.
        if (attrs != null) {
            // If the attribute is absent, max is 1800 (30 * 60) and min is 1. Both come from the
            // app's own namespace, while summary, title and defaultValue come from the android
            // namespace.
            maxValue = attrs
                    .getAttributeIntValue(
                            "http://schemas.android.com/apk/res/fi.bralanor.android",
                            "max", 30 * 60);
            minValue = attrs.getAttributeIntValue(
                    "http://schemas.android.com/apk/res/fi.bralanor.android", "min",
                    1);

            units = attrs
                    .getAttributeValue(
                            "http://schemas.android.com/apk/res/fi.bralanor.android",
                            "units");
            if ("time".equals(units)) {
                unitMultiplier = 1;
            }

            summary = attrs.getAttributeValue(
                    "http://schemas.android.com/apk/res/android", "summary");
            title = attrs.getAttributeValue(
                    "http://schemas.android.com/apk/res/android", "title");
            // Falls back to 10. Because value starts here, a view built before onSetInitialValue
            // runs still has a position.
            defaultValue = attrs.getAttributeIntValue(
                    "http://schemas.android.com/apk/res/android",
                    "defaultValue", 10);
            value = defaultValue;
        }
    }

    /**
     * Treats duration as milliseconds, so 300,000 gives "5 minutes". Once a full day is reached
     * only days are shown: 172,800,000 gives "2 days". Under one minute it gives "0 minutes".
     */
    private void setDurationText(TextView label, long duration) {
        // Integer division drops the remainder, so 119,999 gives 1 minute. Hours and days come
        // from the truncated minutes: 90,000,000 gives 1500 minutes, 25 hours, 1 day, so "1 day".
        int minutes = (int) (duration / (60 * 1000));
        int hours = minutes / 60;
        int days = hours / 24;
        StringBuilder durationString = new StringBuilder(30);
        if (days == 0) {
            if (hours == 1) {
                durationString.append(hours + " "
                        + context.getString(R.string.hour) + " ");
            } else if (hours > 1) {
                durationString.append(hours + " "
                        + context.getString(R.string.hours) + " ");
            }
            // Only the minutes left after whole hours are shown. For example, 5,400,000 is 90
            // minutes and 1 hour, leaving 30, so the text is "1 hour 30 minutes".
            minutes = minutes % 60;
            if (minutes == 1) {
                durationString.append(minutes + " "
                        + context.getString(R.string.minute));
            } else if (hours == 0 || minutes > 0) {
                durationString.append(minutes + " "
                        + context.getString(R.string.minutes));
            }
        } else {
            if (days == 1) {
                durationString.append(days + " "
                        + context.getString(R.string.day));
            } else {
                durationString.append(days + " "
                        + context.getString(R.string.days));
            }
        }
        label.setText(durationString.toString());
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup prefsView = (ViewGroup) li.inflate(
                R.layout.seekbar_preference, null);

        // valueLabel is reused for the min and max labels. Only its last target, the value label,
        // stays in the field for onProgressChanged to update.
        valueLabel = (TextView) prefsView.findViewById(R.id.min);
        setDurationText(valueLabel, minValue);

        valueLabel = (TextView) prefsView.findViewById(R.id.max);
        setDurationText(valueLabel, maxValue);

        valueLabel = (TextView) prefsView.findViewById(R.id.value);
        setDurationText(valueLabel, value);

        seekBar = (SeekBar) prefsView.findViewById(R.id.seekBar1);
        seekBar.setOnSeekBarChangeListener(this);
        // The bar runs from 0 to maxValue and knows nothing of minValue, so positions under it can
        // be chosen and are raised only in onProgressChanged. The listener is attached first, so
        // setProgress reports any change back through onProgressChanged.
        seekBar.setMax(maxValue);
        seekBar.setProgress(value);

        seekBar = (SeekBar) prefsView.findViewById(R.id.seekBar1);
        return prefsView;
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        // When restoring, the value comes from the "gpsFrequency" key of the "eyefi" preferences,
        // not from this preference's own key, and the GPS default constant is the fallback.
        // Otherwise defaultValue must be a non-null Integer or the cast and unboxing throw.
        if (restore && shouldPersist()) {
            value = prefs.getInt("gpsFrequency", EyeFiAndroidConstants.GPS_FREQUENCY_DEFAULT);
        } else
            value = (Integer) defaultValue;
    }

    /**
     * seekBar is set only in onCreateView, so this needs the view to exist. The progress change
     * reaches onProgressChanged before notifyChanged runs.
     */
    public void setValue(int val) {
        seekBar.setProgress(val);
        notifyChanged();
    }

    public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
        // The listener gets the raw, unclamped progress, and its boolean result is not used, so it
        // cannot block the move.
        callChangeListener(progress);

        if (valueLabel != null) {
            // Example: with min 1 and the bar at 0, the label and value get 1 while the listener
            // saw 0. If valueLabel is null, no raise happens and value takes the raw progress.
            if (progress < minValue) {
                progress = minValue;
            }
            this.progress = progress;

            setDurationText(valueLabel, this.progress);

        }
        value = progress;
    }

    public void onStartTrackingTouch(SeekBar seek) {
    }

    public void onStopTrackingTouch(SeekBar seek) {
    }

    /* onGetDefaultValue() should return Integer */
    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        // Reads the attribute as an int and falls back to the constructor's default (10 if the
        // attribute was absent). This gives onSetInitialValue an Integer to cast.
        return ta.getInt(index, defaultValue);
    }
}
