/*
 * Dialog preference that stores a time of day as an "HH:mm" string. The dialog builds a TimePicker
 * from the stored value or the default. On OK, it persists the picked time in that format and
 * notifies change listeners. The default comes from the XML defaultValue attribute or from
 * setDefaultValue, which accepts only strings matching the pattern.
 */
package lv.inbox.mailapp.activity.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

public class TimePickerPreference extends DialogPreference implements TimePicker.OnTimeChangedListener {
	private static final String TAG = "TimePickerPreference";

	private int originalHour = 0;
	private int originalMinute = 0;

	/**
	 * Accepts, for example, "07:30" and also "7:5", since the leading digits in each part are
	 * optional.
	 */
	public static final String VALIDATION_EXPRESSION = "[0-2]*[0-9]:[0-5]*[0-9]";
	private String defaultValue = "00:00";

	private TimePicker tp;

	public TimePickerPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		initialize(attrs);
	}

	public TimePickerPreference(Context ctxt, AttributeSet attrs, int defStyle) {
		super(ctxt, attrs, defStyle);

		initialize(attrs);
	}

	private void initialize(AttributeSet attrs) {

		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			String name = attrs.getAttributeName(i);
			String value = attrs.getAttributeValue(i);

			// Matched by attribute name only, ignoring case and namespace. Unlike setDefaultValue,
			// the raw value is taken without checking the pattern.
			if (name.equalsIgnoreCase("defaultValue")) {
				defaultValue = value;
			}
		}


		setPersistent(true);
	}

	@Override
	public View onCreateDialogView() {
		tp = new TimePicker(getContext());
		tp.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		tp.setOnTimeChangedListener(this);

		originalHour = getHour();
		originalMinute = getMinute();

		// getHour and getMinute return -1 when the stored string fails the pattern; the picker
		// then keeps its own starting time.
		if (originalHour >= 0 && originalMinute >= 0) {
			tp.setCurrentHour(originalHour);
			tp.setCurrentMinute(originalMinute);
		}

		return tp;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hour, int min) {
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			originalHour = tp.getCurrentHour();
			originalMinute = tp.getCurrentMinute();

			Locale locale = Locale.US;
			// Formatting with Locale.US keeps ASCII digits, so the stored string matches the
			// pattern when read back. For example, 9:05 is stored as "09:05".
			persistString(String.format(locale,"%02d:%02d", originalHour, originalMinute));
			callChangeListener(String.format(locale,"%02d:%02d", originalHour, originalMinute));
		}

		super.onDialogClosed(positiveResult);
	}

	@Override
	public void setDefaultValue(Object value) {
		super.setDefaultValue(value);

		if (!(value instanceof String))
			return;

		String val = (String) value;

		if (!val.matches(VALIDATION_EXPRESSION))
			return;

		defaultValue = val;
	}

	private int getHour() {
		String time = getTime();

		// The part before ":" becomes the hour; "09:05" gives 9.
		return (time == null || !time.matches(VALIDATION_EXPRESSION)) ? -1 : Integer.valueOf(time.split(":")[0]);
	}

	private int getMinute() {
		String time = getTime();

		return (time == null || !time.matches(VALIDATION_EXPRESSION)) ? -1 : Integer.valueOf(time.split(":")[1]);
	}

	public String getTime() {
		// Returns the persisted value, or defaultValue when nothing has been stored yet.
		return getPersistedString(defaultValue);
	}
}
