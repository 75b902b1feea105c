/*
 * Lets the title wrap and the summary grow to 100 lines once the row view of the preference is
 * bound.
 */
package de.talrovik.android.inviu.routes.customcontrols;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Check box preference with multi-line title and summary, like the other preferences in this
 * package.
 */
public class CheckBoxPreferenceEx extends CheckBoxPreference {

	public CheckBoxPreferenceEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckBoxPreferenceEx(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		// Bound first, so the title and summary views exist and hold their text before their line
		// limits change; a layout that lacks one of them is passed over.
		super.onBindView(view);
		TextView tvTitle = (TextView) view.findViewById(android.R.id.title);
		if (null != tvTitle) {
			tvTitle.setSingleLine(false);
		}
		TextView tvSum = (TextView) view.findViewById(android.R.id.summary);
		if (null != tvSum) {
			tvSum.setMaxLines(100);
		}
	}
}
