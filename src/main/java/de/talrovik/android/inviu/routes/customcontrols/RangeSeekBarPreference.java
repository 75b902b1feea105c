package de.talrovik.android.inviu.routes.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;

/**
 * Implementation of seek bar preference that uses
 * de.talrovik.android.inviu.routes.customcontrols.RangeSeekBar for preference.
 */
public class RangeSeekBarPreference extends PreferenceEx implements
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Tag for log output, taken from the runtime class so subclasses log under their own name.
	 */
	private final String logTag = this.getClass().getName();

	/** The actual seek bar object */
	private RangeSeekBar<Integer> seekBar;
	/** Display the value to the user */
	private TextView valueText;

	private int maxValue = 100;
	private int minValue = 0;
	/** Interval between values where the user can stop A.K.A. "step" */
	private int stepSize = 1;
	/**
	 * Persisted value; it is either an entry of the bar's value list or, without one, the raw
	 * position used as an exponent in the seconds display.
	 */
	private int currentValue;

	/** Text will be displayed on the left side of the value */
	private String leftUnits = "";

	/** Text will be displayed on the right side of the value */
	private String rightUnits = "";

	/** Save the context to load the layout properly when being created */
	private Context context;

	private LinearLayout itemView = null;

	/**
	 * Initialize the preference
	 */
	public RangeSeekBarPreference(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// Save away this context
		this.context = context;

		initSeekBar(context);

	}

	/**
	 * Initialize the preference
	 */
	public RangeSeekBarPreference(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);

		// Save away this context
		this.context = context;

		initSeekBar(context);

	}

	/**
	 * Initialize the preference
	 */
	public RangeSeekBarPreference(final Context context) {
		super(context);

		// Save away this context
		this.context = context;

		initSeekBar(context);

	}

	/**
	 * Builds the bar once per preference so it survives rebinding; onBindView moves this same
	 * instance into each new row view.
	 */
	private void initSeekBar(Context context) {
		final de.talrovik.android.inviu.routes.customcontrols.RangeSeekBar.OnRangeSeekBarChangeListener<Integer> listener = new de.talrovik.android.inviu.routes.customcontrols.RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

			@Override
			public void onRangeSeekBarValuesChanged(
					final RangeSeekBar<?> bar,
					final Integer previousValue,
					final Integer newValue) {

				// Clamps the index to 0..getMaxIndex() so getValues()[newValue2] below cannot go
				// out of bounds.
				int newValue2 = newValue;
				if (newValue2 > bar.getMaxIndex()) {
					newValue2 = bar.getMaxIndex();
				} else if (newValue2 < 0) {
					newValue2 = 0;
				}

				// listeners get the value at that index, as it is persisted
				if (callChangeListener(bar.getValues()[newValue2])) {
					bar.setSelectedIndex(newValue2);
					// Holding and letting go of the thumb right away makes the bar store the value
					// under its tag and redraw with the thumb at the new position.
					bar.setDragging(true);
					bar.setDragging(false);
					currentValue = bar.getValues()[newValue2];
				}

				// itemView is null until onCreateView has run; the catch in updateValueText logs
				// that case.
				updateValueText(itemView);

			}

		};

		// The 0 and 100 are only starting bounds; setValues replaces the real value list later.
		seekBar = new RangeSeekBar<Integer>(0, 100, context);
		seekBar.setOnRangeSeekBarChangeListener(listener);
		seekBar.setNotifyWhileDragging(true);
	}

	@Override
	protected View onCreateView(final ViewGroup parent) {
		try {
			// Get a view to display
			final LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			itemView = (LinearLayout) inflater.inflate(
					R.layout.seek_bar_preference, parent, false);

		} catch (final Exception e) {
			Log.e(logTag, "Error creating seek bar preference", e);
		}

		// Returns null if inflation failed, since the exception is only logged.
		return itemView;
	}

	@Override
	public void onBindView(final View view) {
		super.onBindView(view);
		try {
			// Move our seek bar to the new view we've been given

			final ViewParent oldContainer = this.seekBar.getParent();
			final ViewGroup newContainer = (ViewGroup) view
					.findViewById(R.id.seekBarPrefBarContainer);

			// Skips the move when the bar already sits in this container, so rebinding the same
			// row does not detach and reattach it.
			if (oldContainer != newContainer) {
				// Remove the seek bar from the old view
				if (oldContainer != null) {
					((ViewGroup) oldContainer).removeView(this.seekBar);
				}
				// Remove the existing seek bar (there may not be one) and add
				// ours
				newContainer.removeAllViews();
				newContainer.addView(this.seekBar, ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		} catch (final Exception ex) {
			Log.e(logTag,
					"Error binding view: "
							+ ex.toString());
		}

		// Set the state of the seekbar and display to match the current value
		this.onSetInitialValue(false, this.seekBar.getSelectedIndex());
		this.updateValueText(view);
	}

	/**
	 * Update the textview associated with the seekbar
	 */
	protected void updateValueText(final View view) {

		try {
			// Put the text in the TextView
			final LinearLayout ll = (LinearLayout) view;

			valueText = (TextView) ll.findViewById(R.id.seekBarPrefValue);

			// Label priority: display values, then entries, then a computed seconds text.
			if (this.seekBar.getDescriptions() != null) {
				valueText.setText(this.seekBar.getDescriptions()[RangeSeekBar.indexOf(
						seekBar.getValues(), currentValue)]);
			} else if (this.seekBar.getLabels() != null) {
				valueText.setText(this.seekBar.getLabels()[RangeSeekBar.indexOf(
						seekBar.getValues(), currentValue)]);
			} else if (currentValue == 0) {
				valueText.setText("0"
						+ AppMain.getLocaleManager().getString(
								"options_gpspowersaving_seconds"));
			} else {
				// Without labels the value is an exponent: seconds = 300^(value/100), cut to int.
				// For example 50 gives about 17 and 100 gives 300.
				valueText.setText(String.valueOf((int) Math.pow(300,
						(double) currentValue / 100))
						+ AppMain.getLocaleManager().getString(
								"options_gpspowersaving_seconds"));
			}
			// Keeps the label from shrinking when the text gets short.
			valueText.setMinimumWidth(30);

			final TextView unitsRight = (TextView) ll
					.findViewById(R.id.seekBarPrefUnitsRight);
			unitsRight.setText(rightUnits);

			final TextView unitsLeft = (TextView) ll
					.findViewById(R.id.seekBarPrefUnitsLeft);
			unitsLeft.setText(leftUnits);
		} catch (final Exception e) {
			Log.e(logTag, "Error updating seek bar preference", e);
		}

	}

	@Override
	public void onProgressChanged(final SeekBar seekBar,
			final int progress,
			final boolean fromUser) {
		// + minValue so that it only displays ticks relative to the minimum
		int newValue = progress + minValue;

		// If we're not at the min or max value, and a stepSize has been set,
		// then sample accordingly
		if (newValue > maxValue) {
			newValue = maxValue;
		} else if (newValue < minValue) {
			newValue = minValue;
		} else if (this.stepSize != 1
				&& (newValue % this.stepSize != 0)) {

			// Rounds to the nearest multiple of stepSize. For example with step 5, 12 becomes 10
			// and 13 becomes 15.
			newValue = Math.round(((float) newValue)
					/ this.stepSize)
					* this.stepSize;

		}

		// Change rejected, revert to the previous value
		if (!callChangeListener(newValue)) {
			// Moves the bar back to the last accepted value, stored relative to minValue.
			seekBar.setProgress(currentValue - minValue);
			return;
		}

		// Change accepted, store it!
		currentValue = newValue;

		// Saved before the label update, so a failed lookup below does not lose the value.
		persistInt(newValue);

		// update the textview
		if (this.seekBar.getDescriptions() != null) {
			valueText.setText(this.seekBar.getDescriptions()[RangeSeekBar
					.indexOf(this.seekBar.getValues(), newValue)]);
		} else if (this.seekBar.getLabels() != null) {
			valueText.setText(this.seekBar.getLabels()[RangeSeekBar
					.indexOf(this.seekBar.getValues(), newValue)]);
		} else if (currentValue == 0) {
			valueText.setText("0"
					+ AppMain.getLocaleManager().getString(
							"options_gpspowersaving_seconds"));
		} else {
			valueText.setText(String.valueOf((int) Math.pow(300,
					(double) newValue / 100))
					+ AppMain.getLocaleManager().getString(
							"options_gpspowersaving_seconds"));
		}
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		// Notify listeners that the preference has changed
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a,
			final int index) {
		// Falls back to 50 when the XML default is missing.
		return a.getInt(index, 50);
	}

	@Override
	protected void onSetInitialValue(
			final boolean restoreValue,
			final Object defaultValue) {

		// Ignores restoreValue; the bar turns the given number into its stored value, and that
		// result is persisted.
		final int given = defaultValue != null ? ((Integer) defaultValue).intValue()
				: this.seekBar.getSelectedIndex();
		currentValue = this.seekBar.loadSavedIndex(given);
		persistInt(currentValue);
	}

	/**
	 * Text on the left hand side of the seek bar's value
	 */
	public void setLeftUnits(final String units) {
		this.leftUnits = units;
	}

	/**
	 * Text on the right hand side of the seek bar's value
	 */
	public void setRightUnits(final String units) {
		this.rightUnits = units;
	}

	@Override
	public void setKey(final String key) {
		// The key is kept as the bar's view tag and not in the superclass, so getKey reads it back
		// from there.
		this.seekBar.setTag(key);
	}

	@Override
	public String getKey() {
		return (String) this.seekBar.getTag();
	}

	/**
	 * Values are what gets persisted; entries and display values are labels indexed in parallel
	 * with them.
	 */
	public void setValues(final int[] values) {
		this.seekBar.setValues(values);
	}

	public void setEntries(final String[] entries) {
		this.seekBar.setLabels(entries);
	}

	public void setSelection(final int pos) {
		this.seekBar.setSelectedIndex(pos);
	}

	public void setDisplayValues(final String[] values) {
		this.seekBar.setDescriptions(values);
	}

}
