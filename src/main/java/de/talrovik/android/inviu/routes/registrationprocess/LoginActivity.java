/*
 * Shows the login step of the registration flow. It can fill the username and password fields from
 * intent extras, and the user can show the password, ask for a password reset, cancel, or log in.
 * The password reset and the login each start a new thread for their network work. Each result
 * comes back through the handler, so dialogs and navigation happen on the UI thread. A successful
 * login saves the trimmed credentials to AppMain.preferences and starts RegisterActivity with them
 * as extras.
 */
package de.talrovik.android.inviu.routes.registrationprocess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;

public class LoginActivity extends Activity {

	InputMethodManager inputMethodManager;

	// login credentials
	String username;
	/**
	 * Both fields stay null when the intent has no extras, and the matching input field then
	 * starts empty. After a successful login they are replaced by the trimmed field text.
	 */
	String password;

	// message handler
	Handler handler = new Handler();

	/**
	 * Locale settings are applied before any text is set, because the title and every label and
	 * drawable in initViews come from AppMain.getLocaleManager(). The extras are read before
	 * initViews because it uses them to fill the fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_loginactivity);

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
		((TextView) findViewById(R.id.loginDescription)).setText(AppMain.getLocaleManager().getString("registration_loginactivity_description"));
		((TextView) findViewById(R.id.loginLabel1)).setText(AppMain.getLocaleManager().getString("registration_loginactivity_label1"));
		((TextView) findViewById(R.id.loginLabel2)).setText(AppMain.getLocaleManager().getString("registration_loginactivity_label2"));

		TextView aboutTextView = (TextView) findViewById(R.id.aboutInViuRoutes);
		aboutTextView.setText(AppMain.getLocaleManager().getString("registration_registeractivity_about"));
		aboutTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hyper link about InViu Routes
				Intent intent = new Intent(LoginActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});

		// Declared final so the reset and login threads can read it. Its text is the body of the
		// reset request and the user name for login.
		final EditText text = ((EditText) findViewById(R.id.txtUsername));
		text.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		text.setHint(AppMain.getLocaleManager().getString("registration_loginactivity_username"));
		if (username != null) {
			text.setText(username);
		}

		final EditText passwordField = (EditText) findViewById(R.id.txtPassword);
		passwordField.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		passwordField.setHint(AppMain.getLocaleManager().getString("registration_loginactivity_password"));
		if (password != null) {
			passwordField.setText(password);
		}

		// Changing side padding of the checkbox
		float density = this.getResources().getDisplayMetrics().density;
		CheckBox chkShowPassword = (CheckBox) findViewById(R.id.chkShowPassword);
		// Converts 5 dp to pixels with rounding. At density 2.0 it gives 5 * 2.0 + 0.5 = 10.5,
		// cast to 10 px; at 1.5 it gives 8 px. The value is added to the checkbox's existing left
		// padding instead of replacing it.
		int paddingLeft = (int) (5 * density + 0.5f);
		chkShowPassword.setPadding(chkShowPassword.getPaddingLeft() + paddingLeft, chkShowPassword.getPaddingTop(), chkShowPassword
				.getPaddingRight(), chkShowPassword.getPaddingBottom());
		chkShowPassword.setText(AppMain.getLocaleManager().getString("registration_loginactivity_showpassword"));

		chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// A null transformation shows the password as typed. Unchecking puts the
					// masking back.
					passwordField.setTransformationMethod(null);
				} else {
					passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				// Moves the cursor to the end after the display mode changes, so typing continues
				// after the last character.
				passwordField.setSelection(passwordField.length());
			}
		});

		// forgot password hyperlink anchor
		TextView forgotPassword = (TextView) findViewById(R.id.forgotpassword);
		forgotPassword.setText(AppMain.getLocaleManager().getString("registration_registeractivity_forgotpassword"));
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reset request does network I/O, so it runs on its own thread. Only the
				// runnables posted to the handler touch views.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The username text, as typed, is the whole request body.
							// resetPassword returns true only on an HTTP 200 reply, and after it
							// returns getCode and getData hold the parsed status fields of that
							// call.
							final boolean res = PasswordResetRequest.resetPassword(text.getText().toString());

							// A code of "0" counts as success, and the dialog names the entered
							// username. Any other code shows the server's data text as the
							// message.
							if (res && PasswordResetRequest.getCode().equals("0")) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										AppMain.showInfoDialog(
												LoginActivity.this,
												AppMain.getLocaleManager()
														.getFormattedString("registration_resetpassword_success", null, text.getText().toString()));
									}
								});
							} else if (!PasswordResetRequest.getCode().equals("0")) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										AppMain.showInfoDialog(LoginActivity.this, PasswordResetRequest.getData());
									}
								});
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										AppMain.showInfoDialog(LoginActivity.this,
																					 AppMain.getLocaleManager().getString("registration_resetpassword_unknownerror"));
									}
								});
							}
						} catch (Exception e) {
							// Any exception from the request, including IOException and
							// JSONException thrown by resetPassword, ends in the generic
							// unknown-error dialog.
							handler.post(new Runnable() {
								@Override
								public void run() {
									AppMain.showInfoDialog(LoginActivity.this, AppMain.getLocaleManager().getString("registration_resetpassword_unknownerror"));
								}
							});
						}
					}
				}).start();
			}
		});

		// cancels login
		Button cancelButton = (Button) findViewById(R.id.btnCancel);
		// Cancelling only finishes this screen. Nothing is saved and no request is sent.
		cancelButton.setText(AppMain.getLocaleManager().getString("registration_loginactivity_cancel"));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// close this screen
				finish();
			}
		});

		// login
		Button loginButton = (Button) findViewById(R.id.btnLogin);
		loginButton.setText(AppMain.getLocaleManager().getString("registration_loginactivity_login"));
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// go to the next step
				new Thread(new Runnable() {
					// The token fetch runs off the UI thread, and a non-null result counts as a
					// successful login.
					public void run() {
						// requesting ticket on the server
						if (AppMain.fetchAuthToken(text.getText().toString(), passwordField.getText().toString(), false) != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Saving username and password
									username = text.getText().toString().trim();
									password = passwordField.getText().toString().trim();

									// The token request used the field text as typed, but the
									// values saved and forwarded here are trimmed. commit writes
									// synchronously, so the preferences hold the credentials
									// before RegisterActivity starts.
									SharedPreferences.Editor editor = AppMain.preferences.edit();
									editor.putString("edit_username", username);
									editor.putString("edit_password", password);
									editor.commit();

									// going to the registration page (RegisterActivity)
									Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
									// RegisterActivity reads these two extras in its onCreate and
									// passes them to the device registration request.
									intent.putExtra("username", username);
									intent.putExtra("password", password);

									startActivity(intent);
								}
							});
						} else {
							// AppMain.lastErrorCode is read on the UI thread after fetchAuthToken
							// has returned. It is turned into a localized message together with
							// the entered username.
							handler.post(new Runnable() {
								@Override
								public void run() {
									// showing error message
									AppMain.showInfoDialog(LoginActivity.this, AppMain.ticketErrorMessage(LoginActivity.this, AppMain.lastErrorCode,
											text.getText().toString()));
								}
							});
						}
					}
				}).start();
			}
		});
	}
}
