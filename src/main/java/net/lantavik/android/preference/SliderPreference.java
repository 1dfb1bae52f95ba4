/*
 * Backs a preference with a float kept between 0 and 1 and edited through a seek bar of
 * SEEKBAR_RESOLUTION steps in a dialog. Binding the dialog copies value into seekBarValue, user
 * moves update only seekBarValue, and closing with a positive result turns it back into a float
 * and stores it through setValue. The summary is either the fixed text from android:summary or,
 * when that attribute names a string array, the entry chosen by where value falls in the range.
 */
package net.lantavik.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Preference holding a float from 0 to 1, set with a seek bar in a dialog. android:summary may be
 * a text, or a string array whose entries describe the range from low to high; the entry for the
 * current value is then shown.
 */
public class SliderPreference extends DialogPreference {

	/**
	 * Number of seek bar steps for the range 0 to 1, so a value of 0.5 shows as progress 5000.
	 */
	private static final int SEEKBAR_RESOLUTION = 10000;

	private float value;
	/**
	 * Pending position of the open dialog; it reaches value only when the dialog closes with a
	 * positive result.
	 */
	private int seekBarValue;
	/**
	 * Non-null only when android:summary names an array resource; getSummary then ignores the
	 * plain summary.
	 */
	private CharSequence[] summaries;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs);
	}

	public SliderPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs);
	}

	private void setup(Context context, AttributeSet attrs) {
		setDialogLayoutResource(R.layout.slider_preference_dialog);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference);
		int summaryId = a.getResourceId(R.styleable.SliderPreference_android_summary, 0);
		// The resource type name tells an array apart from a string, so one attribute can carry
		// either kind of summary.
		if (summaryId != 0 && "array".equals(context.getResources().getResourceTypeName(summaryId))) {
			summaries = context.getResources().getTextArray(summaryId);
		} else {
			setSummary(a.getText(R.styleable.SliderPreference_android_summary));
		}
		a.recycle();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A missing or unreadable default becomes 0.
		return a.getFloat(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// With no default to apply, the persisted float is used, falling back to the current field
		// (0 before any set).
		setValue(restoreValue || defaultValue == null ? getPersistedFloat(value) : (Float) defaultValue);
	}

	@Override
	public CharSequence getSummary() {
		if (summaries != null && summaries.length > 0) {
			// Each entry covers an equal share of the range: with 3 entries, 0.5 gives 1.5 and
			// entry 1, while 1.0 gives 3, capped to entry 2.
			int index = Math.min((int) (value * summaries.length), summaries.length - 1);
			return summaries[index];
		}
		return super.getSummary();
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		// Out-of-range input is clamped, so -0.2 stores 0 and 1.7 stores 1.
		value = Math.max(0, Math.min(value, 1));
		if (shouldPersist()) {
			persistFloat(value);
		}
		// Listeners and the summary refresh only on a real change, while the float is persisted
		// either way.
		if (value != this.value) {
			this.value = value;
			notifyChanged();
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The cast truncates, so 0.33336 opens at 3333.
		seekBarValue = (int) (value * SEEKBAR_RESOLUTION);
		SeekBar seekbar = (SeekBar) view.findViewById(R.id.slider_preference_seekbar);
		seekbar.setMax(SEEKBAR_RESOLUTION);
		seekbar.setProgress(seekBarValue);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user moves count; the programmatic setProgress above also calls this
				// method, with fromUser false.
				if (fromUser) {
					seekBarValue = progress;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Progress 3333 becomes 0.3333; a change listener can still veto it before it is stored.
		float newValue = (float) seekBarValue / SEEKBAR_RESOLUTION;
		if (positiveResult && callChangeListener(newValue)) {
			setValue(newValue);
		}
		super.onDialogClosed(positiveResult);
	}
}
