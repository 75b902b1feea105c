/*
 * Handles the start of registration: it picks a landscape or portrait layout by comparing display
 * width and height, then wires up the logo, sign-up, login and "sign up later" controls. Sign-up
 * opens a popup form whose create button reads the fields on a worker thread, checks that both
 * passwords match, calls AppMain.signUp and posts the outcome to the main thread through the
 * shared handler. On success the credentials are kept in fields and a cross dialog is stored in
 * `dialog`. Closing or cancelling that dialog opens LoginActivity with the credentials and then
 * clears them. If the activity starts again while that dialog is showing, onStart tries to fetch
 * an auth token in the background and, when one comes back, swaps in a congratulations dialog.
 */
package de.talrovik.android.inviu.routes.registrationprocess;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.AuthClient;
import de.talrovik.android.inviu.routes.R;

public class FirstActivity extends Activity {
    /**
     * Created as a field while the activity is constructed on the main thread. Worker threads post
     * all their UI work through it, and it also delays the keyboard for the popup.
     */
    final Handler handler = new Handler();
    /**
     * Holds the current sign-up popup and is replaced on each call to showCreateAccountPopup. The
     * create button's worker thread reads the form fields through it.
     */
    PopupWindow popupWindow;

    InputMethodManager inputMethodManager;

    /**
     * Only showCrossDialog assigns this. onStart compares against it to confirm that the same
     * dialog is still the one showing.
     */
    Dialog dialog;

    /**
     * Credentials from the last sign-up that returned code "0". The cross dialog passes them to
     * LoginActivity and then resets them to "".
     */
    String username = "", password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Width greater than height selects the landscape layout; a square display gets the
        // portrait layout.
        if (display.getWidth() > display.getHeight()) {
            setContentView(R.layout.registration_firstactivity_land);
        } else {
            setContentView(R.layout.registration_firstactivity);
        }

        AppMain.setConfiguration(this, this.getIntent());
        this.setTitle(AppMain.getLocaleManager().getString("app_name"));

        // Kept so the popup can force the soft keyboard open for the username field.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (dialog != null && dialog.isShowing()) {
            // This call runs on a background thread and uses the stored credentials.
            final Dialog shownDialog = dialog;
            // Local copies let the worker thread use the values from the moment it started, even
            // if the fields are cleared while it runs.
            final String storedUsername = username, storedPassword = password;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A null token means nothing changes and the current dialog stays up.
                    if (AppMain.fetchAuthToken(storedUsername, storedPassword, false) != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread because the dialog may have
                                // been dismissed or replaced during the fetch. The identity test
                                // stops a late result from closing a newer dialog.
                                if (dialog == shownDialog && shownDialog.isShowing()) {
                                    dialog.dismiss();
                                    // showCrossDialog stores the new dialog in the field, so
                                    // closing the congratulations dialog also opens LoginActivity
                                    // with the stored credentials.
                                    showCrossDialog(FirstActivity.this, AppMain.getLocaleManager().getString("createinviuaccount_congratulations_title"), AppMain.getLocaleManager().getString("createinviuaccount_congratulations_message").replace("\\", ""));
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Repeats the onCreate setup from scratch. setContentView creates fresh views, so the layout
     * is chosen again from the current display size and every drawable, text and listener is set
     * again. Fields such as popupWindow, dialog and the stored credentials carry over unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration)
    {
        super.onConfigurationChanged(newConfiguration);

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display.getWidth() > display.getHeight()) {
            setContentView(R.layout.registration_firstactivity_land);
        } else {
            setContentView(R.layout.registration_firstactivity);
        }

        AppMain.setConfiguration(this, this.getIntent());
        this.setTitle(AppMain.getLocaleManager().getString("app_name"));

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setupViews();
    }

    /**
     * Every image, text and background is looked up by key in the locale manager. This runs after
     * each setContentView, so the views it touches belong to the current layout.
     */
    private void setupViews() {

        ImageView logo = (ImageView) findViewById(R.id.logo);
        logo.setImageDrawable(AppMain.getLocaleManager().getDrawable("splash_inviu_routes"));

        ImageView inviu = (ImageView) findViewById(R.id.image);
        inviu.setImageDrawable(AppMain.getLocaleManager().getDrawable("talrovik_logo_frosted"));
        inviu.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the localized "about_logo_url" address in whichever app handles
                // ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppMain.getLocaleManager().getString("about_logo_url")));
                startActivity(i);
            }
        });

        LinearLayout holder = (LinearLayout) findViewById(R.id.llholder);
        holder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("splash_background"));

        Button signupButton = (Button) findViewById(R.id.btnSignUp);
        signupButton.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        signupButton.setText(AppMain.getLocaleManager().getString("registration_signup"));
        signupButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All seven form fields start empty.
                showCreateAccountPopup("", "", "", "", "", "", "");
            }
        });

        Button loginButton = (Button) findViewById(R.id.btnLogin);
        loginButton.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
        loginButton.setText(AppMain.getLocaleManager().getString("registration_login"));
        loginButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent login = new Intent(FirstActivity.this, LoginActivity.class);
                startActivity(login);
            }
        });

        // Sets the same "firstime" flag to false as FinishActivity and closes this screen without
        // any account being created.
        TextView signupLater = (TextView) findViewById(R.id.signUpLater);
        signupLater.setText(AppMain.getLocaleManager().getString("registration_signuplater"));
        signupLater.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = AppMain.preferences.edit();
                editor.putBoolean("firstime", false);
                editor.commit();
                finish();
            }
        });
    }

    /**
     * The seven parameters prefill the form fields in order. With no network, only a no-connection
     * info dialog appears and no popup is built. Otherwise the popup is built inside a runnable
     * posted to the handler, so it runs on the main thread after the current click has been
     * handled.
     */
    private void showCreateAccountPopup(final String username, final String password, final String retypePassword,
                                        final String firstName, final String lastName, final String mobileNumber, final String companyName) {
        if (AppMain.isNetworkConnected(FirstActivity.this)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppMain.setConfiguration(FirstActivity.this, null);
                    LayoutInflater li = (LayoutInflater) FirstActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    FirstActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    if (FirstActivity.this.getWindowManager().getDefaultDisplay().getOrientation() == 0) {
                        // Value for Portrait mode
                        popupWindow = new PopupWindow(li.inflate(R.layout.createinviuaccount, null, false), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);

                    } else {
                        // Value for landscape mode
                        popupWindow = new PopupWindow(li.inflate(R.layout.createinviuaccount, null, false), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);

                    }

                    // Use the translucent theme's window background for the popup.
                    Resources.Theme theme = FirstActivity.this.getResources().newTheme();
                    theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
                    TypedArray ta = theme.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
                    // The drawable is the first and only entry of the one-attribute array read
                    // from the translucent theme.
                    popupWindow.setBackgroundDrawable(ta.getDrawable(0));

                    LinearLayout llBorder = (LinearLayout) popupWindow.getContentView().findViewById(R.id.llBorder);
                    llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("popup_blue"));

                    LayoutInflater l = LayoutInflater.from(FirstActivity.this);
                    View v = l.inflate(R.layout.createinviuaccount, null);

                    try {
                        // The popup is centered over the activity's llholder view. A failure to
                        // show it is logged and the setup goes on, so the buttons and fields below
                        // still get configured.
                        popupWindow.showAtLocation((View) FirstActivity.this.findViewById(R.id.llholder), Gravity.CENTER, 0, 0);
                    } catch (Exception ex) {
                        AppMain.logException(ex);
                    }

                    Button btnSet = (Button) popupWindow.getContentView().findViewById(R.id.btnSet);
                    btnSet.setText(AppMain.getLocaleManager().getString("createinviuaccount_button_create"));
                    btnSet.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
                    // The form values are read from the popup's views on a worker thread, which is
                    // also where signUp runs; every resulting UI change is posted back through the
                    // handler.
                    btnSet.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String username = ((EditText) popupWindow.getContentView().findViewById(R.id.txtUsername)).getText().toString();
                                        final String password = ((EditText) popupWindow.getContentView().findViewById(R.id.txtPassword)).getText().toString();
                                        final String retypePassword = ((EditText) popupWindow.getContentView().findViewById(R.id.txtRetypePassword)).getText().toString();
                                        final String firstName = ((EditText) popupWindow.getContentView().findViewById(R.id.txtFirstName)).getText().toString();
                                        final String lastName = ((EditText) popupWindow.getContentView().findViewById(R.id.txtLastName)).getText().toString();
                                        final String enteredMobileNumber = ((EditText) popupWindow.getContentView().findViewById(R.id.txtMobileNumber)).getText().toString();
                                        final String companyName = ((EditText) popupWindow.getContentView().findViewById(R.id.txtCompanyName)).getText().toString();

                                        // When the passwords differ, only a message is shown and
                                        // signUp is not called. The popup stays open with what was
                                        // typed.
                                        if (!password.equals(retypePassword)) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showInfoDialog(AppMain.getLocaleManager().getString("createinviuaccount_checkpassword"), username, password, retypePassword, firstName, lastName, mobileNumber, companyName);
                                                }
                                            });
                                        } else {
                                            try {
                                                // Any exception thrown by signUp is caught below,
                                                // which shows a generic message and logs the error.
                                                final AuthClient.SignupResponse response = AppMain.signUp(FirstActivity.this, username, password, firstName, lastName, enteredMobileNumber, companyName);

                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Code "0" means success. Any other code is parsed
                                                        // as an integer and mapped to a message, so a code
                                                        // of "3" leads to getSignupErrorMessage(this, 3).
                                                        if (response.code.equals("0")) {
                                                            // Stored here so the cross dialog's close and cancel
                                                            // handlers, and onStart, can pass the credentials
                                                            // on.
                                                            FirstActivity.this.username = username;
                                                            FirstActivity.this.password = password;

                                                            popupWindow.dismiss();
                                                            // The success text is formatted with the username
                                                            // and has its backslashes stripped. showCrossDialog
                                                            // treats it as HTML only if it contains "BR/".
                                                            showCrossDialog(FirstActivity.this, AppMain.getLocaleManager().getString("createinviuaccount_success2_title"), AppMain.getLocaleManager().getFormattedString("createinviuaccount_success2", null, username).replace("\\", ""));
                                                        } else {
                                                            showInfoDialog(AppMain.getSignupErrorMessage(FirstActivity.this, Integer.parseInt(response.code)), username, password, retypePassword, firstName, lastName, mobileNumber, companyName);
                                                        }
                                                    }
                                                });
                                            } catch (Exception ex) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showInfoDialog(AppMain.getLocaleManager().getString("ticketerror_unexpected_error"), username, password, retypePassword, firstName, lastName, mobileNumber, companyName);
                                                    }
                                                });

                                                AppMain.logException(ex);
                                            }
                                        }
                                    }
                                }).start();
                            } catch (Exception e) {
                                // This catch covers only creating and starting the thread; errors
                                // inside run are handled there. Here `this` is the click listener,
                                // so its class name becomes the log tag.
                                Log.e(this.getClass().getName(), "Error during account creation", e);
                                Toast.makeText(FirstActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    Button btnCancel = (Button) popupWindow.getContentView().findViewById(R.id.btnCancel);
                    btnCancel.setText(AppMain.getLocaleManager().getString("editroute_cancel"));
                    btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
                    btnCancel.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel only dismisses the popup; no credentials are stored.
                            popupWindow.dismiss();
                        }
                    });

                    TextView createLabel = (TextView) popupWindow.getContentView().findViewById(R.id.createLabel);
                    createLabel.setText(AppMain.getLocaleManager().getString("registration_createlabel"));

                    final EditText usernameTxt = (EditText) popupWindow.getContentView().findViewById(R.id.txtUsername);
                    usernameTxt.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
                    usernameTxt.setHint(AppMain.getLocaleManager().getString("createinviuaccount_email"));
                    usernameTxt.setText(username);

                    final EditText passwordTxt = (EditText) popupWindow.getContentView().findViewById(R.id.txtPassword);
                    passwordTxt.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
                    passwordTxt.setHint(AppMain.getLocaleManager().getString("createinviuaccount_password"));
                    passwordTxt.setText(password);

                    final EditText retypePasswordTxt = (EditText) popupWindow.getContentView().findViewById(R.id.txtRetypePassword);
                    retypePasswordTxt.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
                    retypePasswordTxt.setHint(AppMain.getLocaleManager().getString("createinviuaccount_retype_password"));
                    retypePasswordTxt.setText(retypePassword);

                    final EditText firstNameTxt = (EditText) popupWindow.getContentView().findViewById(R.id.txtFirstName);
                    firstNameTxt.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
                    firstNameTxt.setHint(AppMain.getLocaleManager().getString("createinviuaccount_firstname"));
                    firstNameTxt.setText(firstName);

                    final EditText lastNameTxt = (EditText) popupWindow.getContentView().findViewById(R.id.txtLastName);
                    lastNameTxt.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
                    lastNameTxt.setHint(AppMain.getLocaleManager().getString("createinviuaccount_lastname"));
                    lastNameTxt.setText(lastName);

                    final EditText mobileNumberTxt = (EditText) popupWindow.getContentView().findViewById(R.id.txtMobileNumber);
                    mobileNumberTxt.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
                    mobileNumberTxt.setHint(AppMain.getLocaleManager().getString("createinviuaccount_mobilenumber"));
                    mobileNumberTxt.setText(mobileNumber);

                    final EditText companyNameTxt = (EditText) popupWindow.getContentView().findViewById(R.id.txtCompanyName);
                    companyNameTxt.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
                    companyNameTxt.setHint(AppMain.getLocaleManager().getString("createinviuaccount_companyname"));
                    companyNameTxt.setText(companyName);

                    // Converts 5 dp to pixels with rounding: at a density of 2.0, (int)(10.5) = 10
                    // extra pixels of left padding separate the label from the box.
                    final float scale = FirstActivity.this.getResources().getDisplayMetrics().density;
                    CheckBox chkPassword = (CheckBox) popupWindow.getContentView().findViewById(R.id.chkShowPassword);
                    chkPassword.setPadding(chkPassword.getPaddingLeft() + (int) (5.0f * scale + 0.5f), chkPassword.getPaddingTop(), chkPassword.getPaddingRight(), chkPassword.getPaddingBottom());
                    chkPassword.setText(AppMain.getLocaleManager().getString("options_showpassword"));
                    chkPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean value) {
                            // Checked removes the masking from both password fields so they show
                            // plain text; unchecked masks them again.
                            if (value) {
                                passwordTxt.setTransformationMethod(null);
                                retypePasswordTxt.setTransformationMethod(null);
                            } else {
                                passwordTxt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                retypePasswordTxt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            }

                            // Only the first password field gets its cursor moved to the end of
                            // its text.
                            passwordTxt.setSelection(passwordTxt.length());
                        }
                    });

                    usernameTxt.requestFocus();

                    // The username field already has focus when, 500 ms later, SHOW_FORCED opens
                    // the keyboard without waiting for a tap.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            inputMethodManager.showSoftInput(usernameTxt, InputMethodManager.SHOW_FORCED);
                        }
                    }, 500);
                }
            });
        } else {
            AppMain.showInfoDialog(FirstActivity.this, AppMain.getLocaleManager().getString("check_credentials_noconnection"));
        }
    }

    /**
     * Shows the text in a cancelable translucent dialog with a localized header and a close
     * button. Any exception is swallowed, so a failed setup shows nothing. The dialog lives in a
     * local variable, not the field, so onStart never sees it.
     */
    public void showInfoDialog(String text, final String username, final String password, final String retypePassword,
                               final String firstName, final String lastName, final String mobileNumber, final String companyName) {
        try {
            // Applied before the strings and drawables below are read.
            AppMain.applyLocaleSettings(this, null);

            final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.dialogex_dialog);

            LinearLayout llBorder = (LinearLayout) dialog.findViewById(R.id.llBorder);
            llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

            TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
            txtTitle.setText(AppMain.getLocaleManager().getString("info_dialog_header"));

            TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
            txtMessage.setText(text);

            Button closeButton = (Button) dialog.findViewById(R.id.button);
            closeButton.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
            closeButton.setText(AppMain.getLocaleManager().getString("warning_name_dialog_close"));
            closeButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Builds the dialog into the `dialog` field, replacing the reference to any earlier one. The
     * close area and a cancel both dismiss it, start LoginActivity with the stored username and
     * password as extras, and then reset both to "". Any failure while building it is logged, and
     * no dialog is shown.
     */
    public void showCrossDialog(Context context, String title, String message) {
        try {

            final float scale = context.getResources().getDisplayMetrics().density;

            AppMain.applyLocaleSettings(this, null);

            dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.dialogex_cross_dialog);

            LinearLayout llBorder = (LinearLayout) dialog.findViewById(R.id.llBorder);
            llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

            TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
            txtTitle.setText(title);

            TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
            txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
            txtMessage.setTextSize(12f);

            // The check is case-insensitive, so a message holding "<br/>" is rendered as HTML; any
            // other message is shown as plain text.
            if(message.toUpperCase().contains("BR/")) {
                txtMessage.setText(Html.fromHtml(message));
            } else {
                txtMessage.setText(message);
            }

            // A LinearLayout acts as the close control; the layout's standard button is hidden
            // below.
            LinearLayout btnClose = (LinearLayout) dialog.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Intent login = new Intent(FirstActivity.this, LoginActivity.class);
                    login.putExtra("username", FirstActivity.this.username);
                    login.putExtra("password", FirstActivity.this.password);
                    startActivity(login);

                    // The credentials are cleared only after the intent has copied them as extras.
                    FirstActivity.this.username = "";
                    FirstActivity.this.password = "";
                }
            });

            ImageView ivExit = (ImageView) dialog.findViewById(R.id.ivExit);
            ivExit.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

            Button closeButton = (Button) dialog.findViewById(R.id.button);
            closeButton.setVisibility(View.GONE);

            // Setting cancelable to true lets the back key cancel the dialog. The listener's
            // parameter hides the field, so the field is reached through FirstActivity.this.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    FirstActivity.this.dialog.dismiss();

                    Intent login = new Intent(FirstActivity.this, LoginActivity.class);
                    login.putExtra("username", FirstActivity.this.username);
                    login.putExtra("password", FirstActivity.this.password);
                    startActivity(login);

                    FirstActivity.this.username = "";
                    FirstActivity.this.password = "";
                }
            });

            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            AppMain.logException(e);
        }
    }
}
