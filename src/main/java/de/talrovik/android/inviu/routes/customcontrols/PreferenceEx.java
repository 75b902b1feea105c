package de.talrovik.android.inviu.routes.customcontrols;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Preference with preference entry using multiple lines
 */
public class PreferenceEx extends Preference {

	/**
	 * Standard constructor with multiple params
	 * 
	 * @param context - android context
	 * @param attrs - attribute set
	 * @param defStyle - default style
	 */
	public PreferenceEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Standard constructor with multiple params
	 * 
	 * @param context - android context
	 * @param attrs - attribute set
	 */
	public PreferenceEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Standard constructor
	 * 
	 * @param context - android context
	 */
	public PreferenceEx(Context context) {
		super(context);
	}

	/**
	 * On bind view override. Changes multiLine title and description.
	 */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView tvTitle = (TextView) view.findViewById(android.R.id.title);
		// findViewById returns null when the bound layout lacks these ids, so each view is checked
		// before use.
		if (null != tvTitle) {
			tvTitle.setSingleLine(false);
		}
		TextView tvSum = (TextView) view.findViewById(android.R.id.summary);
		if (null != tvSum) {
			// The summary may use up to 100 lines, matching the other preferences in this package.
			tvSum.setMaxLines(100);
		}
	}
}
