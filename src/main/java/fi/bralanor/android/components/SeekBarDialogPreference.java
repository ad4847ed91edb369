/*
 * A preference that shows an integer in a dialog with a seek bar and displays it as a duration.
 * The max, min and units attributes are read from the app namespace and defaultValue from the
 * android namespace. Binding the dialog fills the min, max and current labels and sets up the bar.
 * Each progress change updates value, clamped at minValue. OK writes value to shared preferences,
 * and closing any other way restores the value captured when the dialog was bound.
 */
package fi.bralanor.android.components;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import fi.bralanor.android.R;

public class SeekBarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * value is the current setting. startValue is the snapshot taken at dialog bind, so a cancel
	 * can restore it.
	 */
	private int maxValue, minValue, step, value, defaultValue, startValue;
	private TextView valueLabel;
	private SeekBar seekBar;
	private Context context;
	
	public SeekBarDialogPreference(Context context) {
		this(context, null, 0);
	}
	
	
	public SeekBarDialogPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SeekBarDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		step = 1;
		if (null != attrs) {
			// With attributes, the defaults are max 1800, min 1 and defaultValue 10. With no
			// attributes, all of these stay 0.
			maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/fi.bralanor.android", "max", 1800);
			minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/fi.bralanor.android", "min", 1);
			String units = attrs.getAttributeValue("http://schemas.android.com/apk/res/fi.bralanor.android", "units");
			if ("time".equals(units))
				step = 1;
			
			defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 10);
			value = defaultValue;
		
		}
		
		setDialogLayoutResource(R.layout.seekbar_layout);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}
	
	View.OnClickListener positiveListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			persistInt(value);
			SeekBarDialogPreference.this.onClick();
			getDialog().dismiss();
		}
	};
	
	View.OnClickListener negativeListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			getDialog().cancel();
		
		}
	};

	private String formatDuration(long value) {
		// The value is taken as milliseconds. Under a day, whole hours are shown, then the
		// minutes left over. Example: 5,400,000 gives "1 hour 30 minutes". A value under 60000
		// gives "0 minutes".
		int minutes = (int) (value / 60000);
		int hours = minutes / 60;
		int days = hours / 24;
		StringBuilder builder = new StringBuilder(30);
		
		if (days == 0)
		{
			if (hours == 1) {
				builder.append(hours + " " + context.getString(R.string.hour) + " " );
				
			} else if (hours > 1) {
				builder.append(hours + " " + context.getString(R.string.hours) + " " );
			}
			
			// With whole hours and no leftover minutes, only the hours part is written. Example:
			// 3,600,000 gives "1 hour " with a trailing space.
			minutes = minutes % 60;
			if (minutes == 1) {
				builder.append(minutes + " " + context.getString(R.string.minute));
				
			} else if (hours == 0 || minutes > 0) {
				builder.append(minutes + " " + context.getString(R.string.minutes));
			}
		} else if (days == 1) {
			builder.append(days + " " + context.getString(R.string.day));
			
		} else {
			builder.append(days + " " + context.getString(R.string.days));
		}
		
		return builder.toString();

	}
	private void updateLabel(TextView label, long value)
	{
		String str = formatDuration(value);

		// A missing label is skipped, but the text is still formatted.
		if (null != label)
			label.setText(str);		
	}
	
	public final int getValue() {
		return value;
	}
	public final String getFormattedValue() {
		return formatDuration(value);
	}
	
	public final String getFormattedValue(long value) {
		return formatDuration(value);
	}
	
	@Override
	protected void onBindDialogView(View view) {		
		super.onBindDialogView(view);
		// The snapshot comes before the labels and bar are touched, so onDialogClosed can undo
		// edits.
		startValue = value;
		valueLabel = (TextView)view.findViewById(R.id.min);
		updateLabel(valueLabel, minValue);
		valueLabel = (TextView)view.findViewById(R.id.max);
		updateLabel(valueLabel, maxValue);
		// valueLabel is reused for the min and max labels, so it must end on the message view,
		// which onProgressChanged keeps updated.
		valueLabel = (TextView)view.findViewById(android.R.id.message);
		updateLabel(valueLabel, value);
		
		seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(this);		
		// The bar runs from 0 to maxValue. Values below minValue are clamped in onProgressChanged.
		seekBar.setMax(maxValue);
		seekBar.setProgress(value);
		
	}

	
	public final void setValue(int v) {

		if (null != seekBar)
		{
			// Moving a bound bar fires onProgressChanged, which sets value before the assignment
			// below.
			seekBar.setProgress(v);
		}
		value = v;
		persistInt(value);

		notifyChanged();
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		if (restore && shouldPersist()) {
			if (shouldPersist())
				value = getSharedPreferences().getInt(this.getKey(), minValue);

		} else {
			value = (Integer)defaultValue;
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {		
		// If the change listener rejects the new progress, the bar is pushed back to the current
		// value.
		if (!callChangeListener(progress)) {
			progress = value;
			seekBar.setProgress(value);
		}
		int val = progress;
		
		// Example: with minValue 1, a progress of 0 is stored and shown as 1.
		if (val < minValue)
			val = minValue;

		updateLabel(valueLabel, val);
		value = val;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	protected void onDialogClosed(boolean positive) {
		// Any close other than OK restores the value captured at bind time.
		if (!positive)
			value = startValue;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		switch (which) {
		// OK writes value under the preference key and commits it.
		case DialogInterface.BUTTON_POSITIVE:
			SharedPreferences.Editor editor = this.getEditor();   

			editor.putInt(this.getKey(), value);
			editor.commit();
			break;
		}
	}
}
