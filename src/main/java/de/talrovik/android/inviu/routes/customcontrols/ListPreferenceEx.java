/*
 * A preference that picks one string value from a list shown in a custom dialog. entries holds the
 * labels and entryValues the stored values, as parallel arrays matched by index, and both must be
 * set before getEntry, findValueIndex or showDialog is used. Each showDialog builds a fresh dialog
 * with one row per value, marking the row whose value equals the stored value or the default.
 * Tapping a row passes its value through callChangeListener, persists it if accepted and dismisses
 * the dialog. getEntry maps the stored value back to its label.
 */
package de.talrovik.android.inviu.routes.customcontrols;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;

public class ListPreferenceEx extends Preference{

	 /**
	  * Used as the fallback when nothing is stored; it is cast to String, so it must be a String
	  * or null.
	  */
	 Object defaultValue;
	
	Context context;	
	/**
	 * Labels matched to entryValues by index, so it must be at least as long as entryValues.
	 */
	String[] entries;
	String[] entryValues;
	String dialogMessage = "";
	String dialogTitle = "";
	String negativeButtonLabel;

	public ListPreferenceEx(Context context, AttributeSet attrs) {
		super(context, attrs);	
		this.context = context;
	}

	public ListPreferenceEx(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onBindView(View view) { 		
		super.onBindView(view); 

		TextView tvTitle = (TextView) view.findViewById(android.R.id.title); 
		tvTitle.setSingleLine(false);

		TextView tvSum = (TextView) view.findViewById(android.R.id.summary); 
		tvSum.setMaxLines(100); 
	}

	public void setEntries(String[] entries) {
		this.entries = entries;
	}

	public String[] getEntries() {
		return this.entries;
	}

	public void setEntryValues(String[] entryValues) {
		this.entryValues = entryValues;
	}

	public void setDialogMessage(String dialogMessage) {
		this.dialogMessage = dialogMessage;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	/**
	 * Label of the button that closes the dialog; without one it shows the common cancel label.
	 */
	public void setNegativeButtonLabel(String negativeButtonLabel) {
		this.negativeButtonLabel = negativeButtonLabel;
	}

	/**
	 * Returns the first matching index, or -1 when no value matches, which includes a null value.
	 */
	public int findValueIndex(String value) {
		for (int i = 0; i < entryValues.length; i++) {
			if (entryValues[i].equals(value))
				return i;
		}

		return -1;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
		super.setDefaultValue(defaultValue);
	}

	/**
	 * Example: with entryValues {"a","b"} and entries {"Alpha","Beta"}, a stored "b" gives "Beta";
	 * an unknown or missing value gives null.
	 */
	public String getEntry() {
		String value = AppMain.preferences.getString(getKey(), (String)defaultValue);
		
		for (int i = 0; i < entryValues.length; i++) {
			if (entryValues[i].equals(value)) 
				return entries[i];
		}
		
		return null;
	}
	
	@Override
	protected void onClick() {
		showDialog();
		super.onClick();
	}

	public void showDialog() {
		String currentValue = AppMain.preferences.getString(getKey(), (String)defaultValue);

		// A new dialog per opening, dismissed on every exit path, so rows are never added twice.
		final Dialog dialog = new Dialog(this.context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.listpreferenceex_dialog);
		
		LinearLayout llborder = (LinearLayout)dialog.findViewById(R.id.llBorder);
		llborder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		TextView tvTitle = (TextView)dialog.findViewById(R.id.title);
		tvTitle.setText(dialogTitle);
		
		LinearLayout entry_list = (LinearLayout)dialog.findViewById(R.id.entry_list);
		
		for (int i = 0; i < this.entryValues.length; i++) {
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout entry_row = (LinearLayout)inflater.inflate(R.layout.listpreferenceex_dialog_row, null);
			// The tag carries the row's value, so the listener reads it from the clicked view
			// instead of capturing the loop index.
			entry_row.setTag(entryValues[i]);
			entry_row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the change listener returns false, nothing is stored, but the dialog
					// still closes.
					if (callChangeListener((String)v.getTag())) {
						persistString((String)v.getTag());
					}
					
					dialog.dismiss();
				}
			});
			
			TextView row_text = (TextView)entry_row.findViewById(R.id.text);
			row_text.setText(entries[i]);
		
			ImageView selector = (ImageView)entry_row.findViewById(R.id.selector);
			// With no stored value and no default, no row is marked as selected.
			if (entryValues[i].equals(currentValue))
				selector.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_custom_checkbox_on"));
			else
				selector.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_custom_checkbox_off"));
			
			entry_list.addView(entry_row);
		}
		
		Button btnCancel = (Button)dialog.findViewById(R.id.btnNo);
		btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		// A label from setNegativeButtonLabel wins; otherwise the locale manager supplies the
		// common cancel label.
		btnCancel.setText(negativeButtonLabel != null ? negativeButtonLabel : AppMain.getLocaleManager().getString("listpreferencedialog_cancel"));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();				
			}
		});
	
		dialog.show();
	}
}
