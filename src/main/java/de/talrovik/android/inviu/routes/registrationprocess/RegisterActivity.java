/*
 * Shows the device registration step. The user names the device, and a confirmation dialog sends
 * the registration request with the username and password passed in from LoginActivity. The
 * request runs on a new thread and posts its result to the handler, which shows a success or an
 * error dialog on the UI thread. Whether the success dialog is closed or cancelled, it continues
 * to FinishActivity with the username and device name. The device name itself is only stored in
 * preferences and forwarded, and is never part of the request.
 */
package de.talrovik.android.inviu.routes.registrationprocess;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;

public class RegisterActivity extends Activity {

	InputMethodManager inputMethodManager;

	// account credentials
	String username;
	/**
	 * Filled from the extras in onCreate and passed unchanged to AppMain.registerDevice. Both stay
	 * null when the intent has no extras.
	 */
	String password;

	// message handler
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_registeractivity);

		// apply locale settings to the layout
		AppMain.applyLocaleSettings(this, getIntent());
		setTitle(AppMain.getLocaleManager().getString("app_name"));

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (getIntent().getExtras() != null) {
			username = getIntent().getExtras().getString("username");
			password = getIntent().getExtras().getString("password");
		}
		// initialising views
		initViews();
	}
	
	// initialising views
	private void initViews() {
		((LinearLayout) findViewById(R.id.llholder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("splash_background"));
		((TextView) findViewById(R.id.registerLabel)).setText(AppMain.getLocaleManager().getString("createinviuaccount_registerdevice_title"));

		final EditText deviceNameField = ((EditText) findViewById(R.id.txtName));
		deviceNameField.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		deviceNameField.setHint(AppMain.getLocaleManager().getString("registration_registeractivity_devicename_hint"));

		TextView registerMessage = ( (TextView) findViewById(R.id.registerMessage));
		registerMessage.setMovementMethod(LinkMovementMethod.getInstance());
		// The localized message is parsed as HTML, and LinkMovementMethod makes any links in it
		// clickable.
		registerMessage.setText(Html.fromHtml(AppMain.getLocaleManager().getString("createinviuaccount_registerdevice_message")));

		// cancels registration
		Button cancelButton = (Button) findViewById(R.id.btnCancel);
		cancelButton.setText(AppMain.getLocaleManager().getString("registration_registeractivity_cancel"));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// close this screen
				finish();
			}
		});

		// registration
		Button okButton = (Button) findViewById(R.id.btnOk);
		okButton.setText(AppMain.getLocaleManager().getString("registration_registeractivity_ok"));
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving entered device name
				SharedPreferences.Editor editor = AppMain.preferences.edit();
				// The device name is trimmed before saving and the changed flag is set to true.
				// commit writes both before the dialog appears. An empty name is stored as an
				// empty string without any check.
				editor.putString("edit_myownname", deviceNameField.getText().toString().trim());
				editor.putBoolean("edit_myownname_changed", true);
				editor.commit();
				
				// calling registration dialogue box				
				showRegisterDialog(username, password, deviceNameField.getText().toString().trim());
			}
		});
	}

	// device registration dialog
	private void showRegisterDialog(final String username, final String password, final String deviceName) {
		try {

			float density = this.getResources().getDisplayMetrics().density;
			// Each dialog applies the locale settings again, with a null intent, before building
			// its views. It uses a translucent theme with no title bar, so the layout draws its
			// own border and title.
			AppMain.applyLocaleSettings(this, null);
			final Dialog dialog = new Dialog(RegisterActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialogex_dialog);

			LinearLayout innerLinearLayout = (LinearLayout) dialog.findViewById(R.id.llBorder);
			innerLinearLayout.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

			TextView title = (TextView) dialog.findViewById(R.id.txtTitle);
			title.setText(AppMain.getLocaleManager().getString("registration_registeractivity_registerdialog_title"));

			TextView message = (TextView) dialog.findViewById(R.id.txtMessage);
			message.setMovementMethod(LinkMovementMethod.getInstance());
			message.setText(AppMain.getLocaleManager().getString("registration_registeractivity_registerdialog_message"));

			Button dialogButtonExit = (Button) dialog.findViewById(R.id.button);
			dialogButtonExit.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			dialogButtonExit.setText(AppMain.getLocaleManager().getString("registration_registeractivity_registerdialog_button"));
			dialogButtonExit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// checking connectivity
					if (AppMain.isNetworkConnected(RegisterActivity.this)) {
						new Thread(new Runnable() {
							// registerDevice blocks, so it runs on this thread. Only the runnables
							// posted to the handler touch the dialogs.
							public void run() {
								// send registration request
								if (AppMain.registerDevice(username, password)) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											dialog.dismiss();

											// going to success dialog
											showSuccessDialog(username, deviceName);
										}
									});
								} else {
									// The confirmation dialog closes on failure as well.
									// pendingRequestId is read on the UI thread after
									// registerDevice has returned false. Any value other than null
									// or 5004 becomes a localized error message that names the
									// username.
									handler.post(new Runnable() {
										@Override
										public void run() {
											// closing dialog
											dialog.dismiss();

											// checking result
											if (AppMain.pendingRequestId == null || AppMain.pendingRequestId.intValue() == 5004) {
												// no error code or code 5004: treated as success
												showSuccessDialog(username, deviceName);
											} else {
												// error occurred
												String message = AppMain.registrationErrorMessage(RegisterActivity.this, AppMain.pendingRequestId, username);
												showErrorDialog(message);
											}
										}
									});
								}
							}
						}).start();
					} else {
						// no connectivity
						dialog.dismiss();
						String message = AppMain.getLocaleManager().getString("check_credentials_noconnection");
						showErrorDialog(message);
					}
				}
			});

			dialog.show();
		} catch (Exception e) {
			// Any exception while building the dialog is only logged. No dialog appears and the
			// screen stays as it was.
			AppMain.logException(e);
		}
	}

	// show error dialog
	private void showErrorDialog(String message) {
		try {
			float density = this.getResources().getDisplayMetrics().density;
			AppMain.applyLocaleSettings(this, null);

			final Dialog dialog = new Dialog(RegisterActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialogex_cross_dialog);

			LinearLayout innerLinearLayout = (LinearLayout) dialog.findViewById(R.id.llBorder);
			innerLinearLayout.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

			TextView title = (TextView) dialog.findViewById(R.id.txtTitle);
			title.setText(AppMain.getLocaleManager().getString("registration_registeractivity_registerdialogerror_title"));

			TextView messageTextView = (TextView) dialog.findViewById(R.id.txtMessage);
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			// The message is parsed as HTML and placed into the localized error template, and the
			// combined text is parsed as HTML again. Markup in both the message and the template
			// is therefore rendered.
			messageTextView.setText(Html.fromHtml(AppMain.getLocaleManager().getFormattedString("registration_registeractivity_registerdialogerror_message", null,
					Html.fromHtml(message))));

			// The close control is a LinearLayout, separate from the layout's button, and it only
			// dismisses the dialog.
			LinearLayout dialogButtonExit = (LinearLayout) dialog.findViewById(R.id.btnClose);
			dialogButtonExit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			ImageView ivExit = (ImageView) dialog.findViewById(R.id.ivExit);
			ivExit.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

			Button dialogButton2 = (Button) dialog.findViewById(R.id.button);
			// The shared layout's regular button is hidden, so the cross is the only control on
			// the dialog.
			dialogButton2.setVisibility(View.GONE);

			// Cancelable, so a back press also closes the error dialog with no further action.
			dialog.setCancelable(true);
			dialog.show();
		} catch (Exception e) {
			AppMain.logException(e);
		}
	}

	// show success dialog
	private void showSuccessDialog(final String username, final String deviceName) {
		try {
			float density = this.getResources().getDisplayMetrics().density;
			AppMain.applyLocaleSettings(this, null);

			final Dialog dialog = new Dialog(RegisterActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialogex_cross_dialog);

			LinearLayout innerLinearLayout = (LinearLayout) dialog.findViewById(R.id.llBorder);
			innerLinearLayout.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

			TextView title = (TextView) dialog.findViewById(R.id.txtTitle);
			title.setText(AppMain.getLocaleManager().getString("registration_registeractivity_registerdialogsuccess_title"));

			TextView message = (TextView) dialog.findViewById(R.id.txtMessage);
			message.setMovementMethod(LinkMovementMethod.getInstance());
			message.setText(AppMain.getLocaleManager().getString("registration_registeractivity_registerdialogsuccess_message"));

			LinearLayout dialogButtonExit = (LinearLayout) dialog.findViewById(R.id.btnClose);
			// Closing with the cross and cancelling both start FinishActivity with the same
			// extras. dismiss does not call the cancel listener, so each path starts it only once.
			dialogButtonExit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					
					// continue registration process with FinishActivity
					Intent intent = new Intent(RegisterActivity.this, FinishActivity.class);
					// The password is not passed on. FinishActivity gets only the username and the
					// device name.
					intent.putExtra("username", username);
					intent.putExtra("deviceName", deviceName);
					startActivity(intent);
				}
			});

			ImageView ivExit = (ImageView) dialog.findViewById(R.id.ivExit);
			ivExit.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

			Button dialogButton2 = (Button) dialog.findViewById(R.id.button);
			dialogButton2.setVisibility(View.GONE);

			// A back press cancels the dialog, and that leads to the same next step as the close
			// control.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					dialog.dismiss();

					// do on cancel event
					Intent intent = new Intent(RegisterActivity.this, FinishActivity.class);
					intent.putExtra("username", username);
					intent.putExtra("deviceName", deviceName);
					startActivity(intent);
				}
			});

			dialog.setCancelable(true);
			dialog.show();
		} catch (Exception e) {
			AppMain.logException(e);
		}
	}
}
