/*
 * A preference that edits one string value in a translucent custom dialog, built once in each
 * constructor and reused on every opening. A click runs showDialog, which styles the dialog with
 * drawables and labels from AppMain's locale manager, loads the persisted string or the default
 * into the field and wires the two buttons. OK passes the text through callChangeListener and
 * persists it only if that returns true. Both buttons hide the dialog and the soft keyboard rather
 * than dismissing, so the same views are found again next time. A delayed task then moves the
 * cursor to the end and forces the keyboard up.
 */
package de.talrovik.android.inviu.routes.customcontrols;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;

public class EditTextPreferenceEx extends Preference {

	Context context;
	String title = "";
	String description = "";
	String hint = "";
	String confirmButtonText;
	String cancelButtonText;
	/**
	 * Created in each constructor and only ever hidden, so getEditText and setDialogText always
	 * reach the same field.
	 */
	Dialog dialog;
	/**
	 * Kept so showDialog can pass it as the fallback; it is cast to String, so it must be a String
	 * or null.
	 */
	Object defaultValue;
	InputMethodManager inputMethodManager;
	/**
	 * Created on the constructing thread and used to post the delayed cursor and keyboard task
	 * after the dialog is shown.
	 */
	Handler handler = new Handler();	

	public EditTextPreferenceEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.dialog = new Dialog(this.context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.edittextpreferenceex_dialog);
	}

	public EditTextPreferenceEx(Context context, AttributeSet attrs) {
		super(context, attrs);	
		this.context = context;
		this.inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.dialog = new Dialog(this.context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.edittextpreferenceex_dialog);
	}

	public EditTextPreferenceEx(Context context) {
		super(context);
		this.context = context;
		this.inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.dialog = new Dialog(this.context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.edittextpreferenceex_dialog);
	}

	@Override
	protected void onBindView(View view) { 		
		super.onBindView(view); 

		// Lets long titles wrap and summaries run to 100 lines instead of being cut to one.
		TextView tvTitle = (TextView) view.findViewById(android.R.id.title); 
		tvTitle.setSingleLine(false);

		TextView tvSum = (TextView) view.findViewById(android.R.id.summary); 
		tvSum.setMaxLines(100); 
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
		super.setDefaultValue(defaultValue);
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setDescription(String description) {
		this.description = description;		
	}

	public void setDialogTitle(String title) {
		this.title = title;
	}

	/**
	 * Label of the button that stores the value; without one the dialog shows the common OK label.
	 */
	public void setConfirmButtonText(String confirmButtonText) {
		this.confirmButtonText = confirmButtonText;
	}

	/**
	 * Label of the button that closes the dialog; without one it shows the common cancel label.
	 */
	public void setCancelButtonText(String cancelButtonText) {
		this.cancelButtonText = cancelButtonText;
	}

	public EditText getEditText() {
		return (EditText)this.dialog.findViewById(R.id.text);
	}

	/**
	 * Text set here is replaced on the next showDialog, which reloads the persisted value into the
	 * field.
	 */
	public void setDialogText(String text) {
		EditText editText = (EditText)this.dialog.findViewById(R.id.text);
		editText.setText(text);
	}

	@Override
	protected void onClick() {
		showDialog();
		// The dialog is opened before the base click handling runs.
		super.onClick();
	}

	public void showDialog() {
		String currentValue = AppMain.preferences.getString(getKey(), (String)defaultValue);

		LinearLayout llborder = (LinearLayout)this.dialog.findViewById(R.id.llBorder);
		llborder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		TextView tvTitle = (TextView)this.dialog.findViewById(R.id.title);
		tvTitle.setText(this.title);

		final EditText editText = (EditText)this.dialog.findViewById(R.id.text);
		editText.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		// getPersistedString returns the stored value, or the default when nothing is stored under
		// the key.
		editText.setText(getPersistedString((String)defaultValue));

		Button btnCancel = (Button)this.dialog.findViewById(R.id.btnNo);
		btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		// A label from setCancelButtonText wins; otherwise the locale manager supplies the common
		// cancel label.
		btnCancel.setText(cancelButtonText != null ? cancelButtonText : AppMain.getLocaleManager().getString("listpreferencedialog_cancel"));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.hide();	
				inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		});

		Button btnOK = (Button)this.dialog.findViewById(R.id.btnYes);
		btnOK.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnOK.setText(confirmButtonText != null ? confirmButtonText : AppMain.getLocaleManager().getString("listpreferencedialog_ok"));

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editText = (EditText)dialog.findViewById(R.id.text);
				// When the change listener returns false, nothing is stored, but the dialog still
				// closes.
				if (callChangeListener(editText.getText().toString())) {
					persistString(editText.getText().toString());
				}
				dialog.hide();
				inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		});
		this.dialog.show();

		// The cursor and keyboard are set 200 ms after show, once the dialog is on screen.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					// With no stored value and a null default, .length() throws; the exception is
					// caught, so only the cursor move is skipped and the keyboard is still shown.
					editText.setSelection(getPersistedString((String)defaultValue).length());
				}
				catch (Exception e) {								
				}
				inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
	}
}
