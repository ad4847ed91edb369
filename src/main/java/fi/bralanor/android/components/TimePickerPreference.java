/*
 * A dialog preference that edits a time of day stored as an "H:M" string. Opening the dialog
 * builds a TimePicker in the device's 12- or 24-hour mode and presets it from the persisted
 * string, or from a default accepted by setDefaultValue. Closing with a positive result builds the
 * string from the picker and persists it if the change listener agrees.
 */
package fi.bralanor.android.components;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class TimePickerPreference extends DialogPreference implements TimePicker.OnTimeChangedListener {

    private TimePicker timePicker;

    private String defaultValue;

    private Context context;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setPersistent(true);
    }

    public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.setPersistent(true);
    }

    @Override
    protected View onCreateDialogView() {
        this.timePicker = new TimePicker(getContext());
        timePicker.setOnTimeChangedListener(this);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));

        // -1 marks a part as not read. The picker is preset only when both parts parse; otherwise
        // it keeps its own starting time.
        int hour = -1, min = -1;

        String savedTime = getPersistedString(this.defaultValue);
        // The pattern accepts forms such as "7:05", "9:5" or "18:30". Each side of the colon is
        // then parsed as a plain number.
        if (savedTime != null && savedTime.matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
            hour = Integer.valueOf(savedTime.split(":")[0]);
        }

        savedTime = getPersistedString(this.defaultValue);
        if (savedTime != null && savedTime.matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
            min = Integer.valueOf(savedTime.split(":")[1]);
        }

        if (hour >= 0 && min >= 0) {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(min);
        }
        return timePicker;
    }


    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {
            timePicker.clearFocus();
            // Minutes are not zero-padded, so 9:05 is stored as "9:5". That string still matches
            // the pattern used when the dialog reopens.
            String time = timePicker.getCurrentHour() + ":"
                    + timePicker.getCurrentMinute();

            // Both constructors turn persistence on, so in practice the listener's answer decides
            // whether the string is saved.
            if (callChangeListener(time) && this.isPersistent()) {
                persistString(time);
            }
        }
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        // Only a string matching the time pattern is kept for presetting the picker. Any value
        // still reaches the superclass first.
        if (defaultValue instanceof String && ((String) defaultValue).matches("[0-2]*[0-9]:[0-5]*[0-9]"))
            this.defaultValue = (String) defaultValue;
    }


}
