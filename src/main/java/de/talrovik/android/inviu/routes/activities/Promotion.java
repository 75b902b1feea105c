/*
 * Runs a five-page first-run wizard that collects a display name, checks the user's credentials,
 * registers the device in the background and then shows a closing page. The Next button always
 * calls showPage, which increments the static pageIndex, clears the scroll view and builds that
 * page's widgets, swapping the Next and Cancel button listeners each time. Page 3 validates the
 * credentials, and page 4 starts a worker thread that registers the device and posts its result
 * back through the shared Handler. Side dialogs (account sign-up, already-registered, re-enter
 * credentials) adjust pageIndex and call showPage again to re-enter the flow. Leaving through any
 * close or cancel button stores "firstime" as false before finishing.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.AuthClient;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;

/**
 * Activity holding the wizard state: instance fields for the widgets, the entered credentials and
 * the waiting popup, plus static fields that keep their values across instances within one
 * process.
 */
public class Promotion extends Activity {
    /**
     * Number of the page last shown. showPage increments it before its switch, so 0 leads to page
     * 1. Because it is static, the value outlives this activity instance; within this class it is
     * only incremented and decremented, never set back to zero.
     */
    public static int pageIndex = 0;

    Button nextButton;
    Button leftButton;
    Button signupButton;
    ScrollView scrollView;

    /**
     * Created while the activity is constructed on the main thread, so the Runnables posted here
     * from the registration thread run on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Text of the last registration or connection error. Page 5 formats it into its message, so it
     * carries over from the page 4 failure paths to the final page.
     */
    static String errorMessage = "";
    InputMethodManager imm;

    /**
     * Waiting popup created lazily by showWaitingPopup. It stays null until the 500 ms delay on
     * page 4 first runs, which is why every dismiss call checks for null.
     */
    PopupWindow popupWindow;
    ImageView spinner;

    /**
     * Posted with a delay and removed again when a result arrives, so the popup only appears when
     * the request takes longer than the delay.
     */
    private final Runnable showWaitingRunnable = new Runnable() {
        @Override
        public void run() {
            showWaitingPopup();
        }
    };

    /**
     * Credentials accepted on page 3 or set by a successful sign-up. Page 3 refills its boxes from
     * these, and page 4 registers with them.
     */
    String username = "";
    String password = "";
    /**
     * Username of the last account created through the sign-up dialog. The success message adds
     * the account-created text only when this equals the username saved in preferences.
     */
    static String created_username = "";

    /**
     * Sets up the three fixed buttons and then shows the first page. The Next listener set here is
     * only the initial one, because pages 2 to 4 replace it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set title
        setTitle(AppMain.getLocaleManager().getString("promotion_name"));

        //set content view
        setContentView(R.layout.promotion);

        //get input method manager
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        //get widgets
        scrollView = (ScrollView)findViewById(R.id.sView);

        // Before page 4 changes it, this button ends the wizard from any page and records that the
        // first run is done, so it is not offered again.
        leftButton = (Button)findViewById(R.id.btnCancel);
        leftButton.setText(AppMain.getLocaleManager().getString("promotion1_button_cancel"));
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                SharedPreferences.Editor editor = AppMain.preferences.edit();
                editor.putBoolean("firstime", false);
                editor.commit();
                finish();
            }
        });
        nextButton = (Button)findViewById(R.id.btnOk);
        nextButton.setText(AppMain.getLocaleManager().getString("promotion1_button_next"));
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage();
            }
        });
        // Opens an empty sign-up dialog. The button is only made visible on page 3.
        signupButton = (Button)findViewById(R.id.btnSignup);
        signupButton.setText(AppMain.getLocaleManager().getString("promotion3_button_signup"));
        signupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateAccountDialog("", "", "", "", "", "", "");
            }
        });

        //show page
        showPage();
    }

    /**
     * Applies the keep-screen-on preference (default false) each time the activity becomes
     * visible, so a change made elsewhere takes effect on return.
     */
    @Override
    protected void onStart() {
        Boolean keepScreenOn = AppMain.preferences.getBoolean("toggle_screenstate", false);
        Options.setKeepScreenOn(this, keepScreenOn);
        super.onStart();
    }

    /**
     * Opens links tapped inside the wizard's WebViews in an external viewer through ACTION_VIEW.
     * Returning true stops the WebView from loading the page itself.
     */
    class ExternalLinkClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Removes every backslash-quote sequence that the locale HTML can leave around a link
            // before the URL is parsed.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("\\\"", "")));
            startActivity(i);
            return true;
        }
    }

    /**
     * Builds the page for pageIndex + 1 and advances pageIndex. Other code steps pageIndex back or
     * forward before calling this to reach a given page: for example 3 - 1 = 2, then 2 + 1 = 3
     * rebuilds page 3.
     */
    private void showPage() {
        // getCurrentFocus returns null when nothing has focus, as on the first call from onCreate,
        // and the catch absorbs the resulting exception.
        try {
            //hide keyboard
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e) {
        }

        //apply settings
        AppMain.setConfiguration(this, getIntent());

        //set title
        setTitle(AppMain.getLocaleManager().getFormattedString("promotion_title", null, "(" + (pageIndex + 1) + "/" + "5" + ")"));

        //clear page
        scrollView.removeAllViews();

        //increase page index
        pageIndex++;

        //switch page index
        switch (pageIndex) {
            // Page 1: the localized intro text as HTML, with backslashes stripped before loading.
            case 1:
                //create message
                WebView webView = new WebView(this);
                webView.setWebViewClient(new ExternalLinkClient());
                webView.getSettings().setDefaultFontSize(14);

                String messageOne = AppMain.getLocaleManager().getString("promotion_text").replace("\\", "");
                webView.loadDataWithBaseURL("", messageOne, "text/html", "utf-8", null);
                webView.setBackgroundColor(Color.BLACK);

                //add to layout
                scrollView.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;

            // Page 2: asks for the user's own name, prefilled from the "edit_myownname"
            // preference, followed by an explanatory HTML message.
            case 2:
                //create layout
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);

                //username label
                TextView myownNameLabel = new TextView(this);
                myownNameLabel.setTextColor(Color.WHITE);
                // The label is HTML, and LinkMovementMethod makes any links in it tappable.
                myownNameLabel.setText(Html.fromHtml(AppMain.getLocaleManager().getString("promotion2_myownname")));
                myownNameLabel.setMovementMethod(LinkMovementMethod.getInstance());

                //myown name box
                final EditText myownNameBox = new EditText(this);
                myownNameBox.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                myownNameBox.setText(AppMain.preferences.getString("edit_myownname", ""));

                //second message
                WebView message = new WebView(this);
                message.setWebViewClient(new ExternalLinkClient());

                message.getSettings().setDefaultFontSize(14);
                String messageTwo = AppMain.getLocaleManager().getString("promotion2_message").replace("\\", "");
                message.loadDataWithBaseURL("", messageTwo, "text/html", "utf-8", null);
                message.setBackgroundColor(Color.BLACK);

                //add to layout
                layout.addView(myownNameLabel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.addView(myownNameBox, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.addView(message, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                //add to scroll view
                scrollView.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                //modify button
                nextButton.setText(AppMain.getLocaleManager().getString("promotion2_button_ok"));
                // Saves the trimmed name and sets "edit_myownname_changed" before moving on, so
                // pressing Next here always marks the name as changed, even if it was left
                // untouched.
                nextButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //save myown name
                        SharedPreferences.Editor editor = AppMain.preferences.edit();
                        editor.putString("edit_myownname", myownNameBox.getText().toString().trim());
                        editor.putBoolean("edit_myownname_changed", true);
                        editor.commit();

                        //next page
                        showPage();
                    }
                });

                //focus on myown name box
                myownNameBox.requestFocus();
                // Opens the keyboard for the name box. showPage hides it again when the next page
                // is built.
                imm.showSoftInput(myownNameBox, InputMethodManager.SHOW_FORCED);
                break;

            // Page 3: username and password entry, a show-password toggle and an HTML message. The
            // boxes are filled from the username and password fields, so after a sign-up they
            // already hold the new account.
            case 3:
                //create layout
                layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);

                //username label
                myownNameLabel = new TextView(this);
                myownNameLabel.setTextColor(Color.WHITE);
                myownNameLabel.setText(Html.fromHtml(AppMain.getLocaleManager().getString("promotion3_username")));
                myownNameLabel.setMovementMethod(LinkMovementMethod.getInstance());

                //username box
                final EditText usernameBox = new EditText(this);
                usernameBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                usernameBox.setText(username);

                //password label
                TextView passwordLabel = new TextView(this);
                passwordLabel.setTextColor(Color.WHITE);
                passwordLabel.setText(Html.fromHtml(AppMain.getLocaleManager().getString("promotion3_password")));
                passwordLabel.setMovementMethod(LinkMovementMethod.getInstance());

                //password box
                final EditText passwordBox = new EditText(this);
                passwordBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordBox.setText(password);

                //show password check box
                CheckBox showPassword = new CheckBox(this);
                showPassword.setText(AppMain.getLocaleManager().getString("assistant_showpassword"));
                showPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // update password visibility
                        if (isChecked) {
                            passwordBox.setTransformationMethod(null);
                        } else {
                            passwordBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }

                        //fix edittext content
                        passwordBox.setSelection(passwordBox.length());
                    }
                });

                //create message
                TextView messageThree = new TextView(this);
                // This TextView renders HTML itself, so escaped quotes are turned back into plain
                // quotes instead of having backslashes stripped as on the WebView pages.
                messageThree.setText(Html.fromHtml(AppMain.getLocaleManager().getString("promotion3_message").replace("\\\"", "\"")));
                messageThree.setMovementMethod(LinkMovementMethod.getInstance());
                messageThree.setTextColor(Color.WHITE);

                //add to scroll view
                layout.addView(myownNameLabel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.addView(usernameBox, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.addView(passwordLabel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.addView(passwordBox, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.addView(showPassword, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.addView(messageThree, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                scrollView.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                //modify button
                nextButton.setText(AppMain.getLocaleManager().getString("promotion3_button_ok"));
                // Moves to page 4 only when fetchAuthToken returns a token for the raw box text.
                // The fields then store the trimmed text, and that trimmed text is what page 4
                // registers with.
                nextButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //validate credentials
                        if (AppMain.fetchAuthToken(usernameBox.getText().toString(), passwordBox.getText().toString(), false) != null) {
                            //save username and password
                            username = usernameBox.getText().toString().trim();
                            password = passwordBox.getText().toString().trim();

                            //next page
                            showPage();
                        } else {
                            //show error
                            AppMain.showInfoDialog(Promotion.this, AppMain.ticketErrorMessage(Promotion.this, AppMain.lastErrorCode, usernameBox.getText().toString()));
                        }
                    }
                });

                //show sign up button
                signupButton.setVisibility(View.VISIBLE);

                //focus on password box
                passwordBox.requestFocus();
                imm.showSoftInput(passwordBox, InputMethodManager.SHOW_FORCED);
                break;

            // Page 4: registers the device on a worker thread while the page shows a waiting
            // popup, then fills the page's WebView with the result text.
            case 4:
                //hide next button
                nextButton.setVisibility(View.GONE);
                signupButton.setVisibility(View.GONE);

                //step back so retry and cancel count from the previous page
                pageIndex--;

                //show waiting popup
                handler.postDelayed(showWaitingRunnable, 500);

                //create layout
                layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);

                //create message
                final WebView requestMessage = new WebView(Promotion.this);
                requestMessage.setWebViewClient(new ExternalLinkClient());

                requestMessage.getSettings().setDefaultFontSize(14);
                requestMessage.setBackgroundColor(Color.BLACK);

                //add to scroll view
                layout.addView(requestMessage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                scrollView.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                //modify button
                nextButton.setText(AppMain.getLocaleManager().getString("promotion4_button_retry"));
                nextButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //previous page
                        pageIndex--;

                        //retry
                        showPage();
                    }
                });
                leftButton.setText(AppMain.getLocaleManager().getString("promotion1_button_cancel"));
                // Replaces the earlier finish behaviour: Cancel on this page jumps to page 5,
                // which shows errorMessage, instead of closing the activity.
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //next page
                        pageIndex++;

                        //show page
                        showPage();
                    }
                });

                //send the registration request
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //check if network is available
                        if (AppMain.isNetworkConnected(Promotion.this)) {
                            //try to register
                            if (AppMain.registerDevice(username, password)) {
                                //save username and password
                                SharedPreferences.Editor editor = AppMain.preferences.edit();
                                editor.putString("edit_username", username);
                                editor.putString("edit_password", password);
                                editor.commit();

                                AppMain.checkMessengerRole(username, password);

                                //success
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //apply settings
                                        AppMain.applyLocaleSettings(Promotion.this, null);

                                        //close waiting popup
                                        handler.removeCallbacks(showWaitingRunnable);
                                        if (popupWindow != null)
                                            popupWindow.dismiss();

                                        //show close button
                                        nextButton.setVisibility(View.VISIBLE);
                                        nextButton.setText(AppMain.getLocaleManager().getString("promotion4_close"));
                                        // After success the Next button becomes a close button
                                        // that finishes the wizard, and Cancel is hidden, so page
                                        // 5 is not shown on this path.
                                        nextButton.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                SharedPreferences.Editor editor = AppMain.preferences.edit();
                                                editor.putBoolean("firstime", false);
                                                editor.commit();
                                                finish();
                                            }
                                        });
                                        leftButton.setVisibility(View.GONE);

                                        String message;
                                        if (created_username.equals(AppMain.preferences.getString("edit_username", ""))) {
                                            message = AppMain.getLocaleManager().getFormattedString("promotion4_message_success", null, AppMain.preferences.getString("edit_myownname", ""), AppMain.preferences.getString("edit_username", ""), AppMain.getLocaleManager().getFormattedString("promotion4_message_account_created", null, AppMain.preferences.getString("edit_username", "")));
                                        } else {
                                            message = AppMain.getLocaleManager().getFormattedString("promotion4_message_success", null, AppMain.preferences.getString("edit_myownname", ""), AppMain.preferences.getString("edit_username", ""), "");
                                        }
                                        message = message.replace("\\", "");
                                        requestMessage.loadDataWithBaseURL("", message, "text/html", "utf-8", null);
                                    }
                                });
                            }
                            else {
                                //show error message
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //dismiss popup window
                                        handler.removeCallbacks(showWaitingRunnable);
                                        if (popupWindow != null)
                                            popupWindow.dismiss();

                                        //show error
                                        if (AppMain.pendingRequestId != 5004) {
                                            nextButton.setVisibility(View.VISIBLE);
                                            String message = AppMain.getLocaleManager().getString("promotion4_message_unsucessful").replace("\\", "");
                                            requestMessage.loadDataWithBaseURL("", message, "text/html", "utf-8", null);

                                            // Id 5008 opens the already-registered dialog instead
                                            // of a plain info dialog. Both paths still store
                                            // errorMessage for page 5.
                                            if (AppMain.pendingRequestId != 5008) {
                                                errorMessage = AppMain.registrationErrorMessage(Promotion.this, AppMain.pendingRequestId, username);
                                                AppMain.showInfoDialog(Promotion.this, errorMessage);
                                            }
                                            else {
                                                errorMessage = AppMain.registrationErrorMessage(Promotion.this, AppMain.pendingRequestId, username);
                                                showAlreadyRegisteredDialog();
                                            }
                                        }
                                        else {
                                            //save username and password
                                            SharedPreferences.Editor editor = AppMain.preferences.edit();
                                            editor.putString("edit_username", username);
                                            editor.putString("edit_password", password);
                                            editor.commit();

                                            AppMain.checkMessengerRole(username, password);

                                            //remove spinner
                                            if (spinner!=null)
                                                spinner.setVisibility(View.GONE);

                                            //show success message
                                            nextButton.setVisibility(View.VISIBLE);
                                            nextButton.setText(AppMain.getLocaleManager().getString("promotion4_close"));
                                            nextButton.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    SharedPreferences.Editor editor = AppMain.preferences.edit();
                                                    editor.putBoolean("firstime", false);
                                                    editor.commit();
                                                    finish();
                                                }
                                            });
                                            leftButton.setVisibility(View.GONE);

                                            String message;
                                            if (created_username.equals(AppMain.preferences.getString("edit_username", ""))) {
                                                message = AppMain.getLocaleManager().getFormattedString("promotion4_message_success", null, AppMain.preferences.getString("edit_myownname", ""), AppMain.preferences.getString("edit_username", ""), AppMain.getLocaleManager().getFormattedString("promotion4_message_account_created", null, AppMain.preferences.getString("edit_username", "")));
                                            } else {
                                                message = AppMain.getLocaleManager().getFormattedString("promotion4_message_success", null, AppMain.preferences.getString("edit_myownname", ""), AppMain.preferences.getString("edit_username", ""), "");
                                            }
                                            message = message.replace("\\", "");
                                            requestMessage.loadDataWithBaseURL("", message, "text/html", "utf-8", null);
                                        }
                                    }
                                });
                            }
                        }
                        else {
                            // With no network, no request is sent. The page shows the failure
                            // text, and the connection error becomes the message that page 5 will
                            // show.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //dismiss popup window
                                    handler.removeCallbacks(showWaitingRunnable);
                                    if (popupWindow != null)
                                        popupWindow.dismiss();

                                    //show error
                                    nextButton.setVisibility(View.VISIBLE);
                                    String message = AppMain.getLocaleManager().getString("promotion4_message_unsucessful").replace("\\", "");
                                    requestMessage.loadDataWithBaseURL("", message, "text/html", "utf-8", null);
                                    errorMessage = AppMain.getLocaleManager().getString("check_credentials_noconnection");
                                    AppMain.showInfoDialog(Promotion.this, errorMessage);
                                }
                            });
                        }
                    }
                }).start();
                break;

            // Page 5: shows errorMessage inside the localized closing text and turns the Cancel
            // button into a close button. It is reached through Cancel on page 4.
            case 5:
                //modify window soft input mode
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                //hide next button
                nextButton.setVisibility(View.GONE);

                //create message
                WebView messageFour = new WebView(this);
                messageFour.setWebViewClient(new ExternalLinkClient());

                messageFour.getSettings().setDefaultFontSize(14);
                // With an empty errorMessage, for example when Cancel is pressed on page 4 before
                // any error has been recorded in this process, the message is formatted with an
                // empty string.
                String messageFourText = AppMain.getLocaleManager().getFormattedString("promotion5_message", null, errorMessage).replace("\\", "");
                messageFour.loadDataWithBaseURL("", messageFourText, "text/html", "utf-8", null);
                messageFour.setBackgroundColor(Color.BLACK);

                //add to layout
                scrollView.addView(messageFour, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                //modify button
                leftButton.setText(AppMain.getLocaleManager().getString("promotion5_button_close"));
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor = AppMain.preferences.edit();
                        editor.putBoolean("firstime", false);
                        editor.commit();
                        finish();
                    }
                });
                break;

            // Any pageIndex outside 1 to 5 records the first run as done and closes the wizard.
            default:
                //save first time flag
                SharedPreferences.Editor editor = AppMain.preferences.edit();
                editor.putBoolean("firstime", false);
                editor.commit();

                //finish
                finish();
                break;
        }
    }

    /**
     * Yes opens the credentials dialog with empty boxes. No only closes the dialog, leaving page 4
     * with its failure text and the Retry and Cancel buttons.
     */
    private void showAlreadyRegisteredDialog() {
        new AlertDialog.Builder (this)
                .setTitle (AppMain.getLocaleManager().getString("options_alreadyregistered_title"))
                .setMessage (AppMain.getLocaleManager().getString("options_alreadyregistered_message"))
                .setPositiveButton (AppMain.getLocaleManager().getString("options_alreadyregistered_yes"), new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialogInterface, int i) {
                        showCredentialsDialog("", "");
                    }
                })
                .setNegativeButton (AppMain.getLocaleManager().getString("options_alreadyregistered_no"), new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialogInterface, int i) {
                        // do nothing
                    }
                })
                .show();
    }
    /**
     * Opens a dialog for entering existing credentials, prefilled with the given values. When the
     * token check and validateCredentials both succeed, showPage runs from the current pageIndex.
     * Called from page 4, where pageIndex is 3, this registers again with the username and
     * password fields rather than the values typed here. With no network only an info dialog is
     * shown.
     */
    public void showCredentialsDialog(final String defaultUserName, final String defaultPassword) {
        if (AppMain.isNetworkConnected(this)) {
            //create view
            LayoutInflater factory = LayoutInflater.from(this);
            final View credentials = (View) factory.inflate(R.layout.credentials, null);


            //set header
            ((TextView) credentials.findViewById(R.id.txtUsernameLabel)).setText(AppMain.getLocaleManager().getString("username"));

            //set header
            ((TextView) credentials.findViewById(R.id.txtPasswordLabel)).setText(AppMain.getLocaleManager().getString("password"));

            //set username
            final EditText usernameText = (EditText) credentials.findViewById(R.id.txtUsername);
            usernameText.setText(defaultUserName);

            //set password
            final EditText passwordText = (EditText) credentials.findViewById(R.id.txtPassword);
            passwordText.setText(defaultPassword);

            //set show password
            CheckBox showPasswordCheck = (CheckBox) credentials.findViewById(R.id.chkShowPassword);
            showPasswordCheck.setText(AppMain.getLocaleManager().getString("options_showpassword"));
            showPasswordCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // update password visibility
                    if (isChecked) {
                        passwordText.setTransformationMethod(null);
                    } else {
                        passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                }
            });

            //create alert
            String title = AppMain.getLocaleManager().getString("credentials_old");
            String buttonCaption = AppMain.getLocaleManager().getString("credentials_link_old");
            new AlertDialog.Builder(this).setTitle(title)
                    .setView(credentials)
                    .setPositiveButton(buttonCaption, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //validate credentials
                            if (AppMain.fetchAuthToken(usernameText.getText().toString(), passwordText.getText().toString(), false) != null) {
                                //proceed with the entered credentials
                                if (validateCredentials(usernameText.getText().toString(), passwordText.getText().toString())) {
                                    showPage();
                                }
                            } else {
                                //backup input content
                                final String username = usernameText.getText().toString();
                                final String password = passwordText.getText().toString();

                                //show error
                                showErrorAndRetryCredentials(AppMain.ticketErrorMessage(Promotion.this, AppMain.lastErrorCode, username), username, password);
                            }
                        }
                    }).setNegativeButton(AppMain.getLocaleManager().getString("credentials_cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // do nothing
                        }
                    }).create().show();

            //focus on username text
            usernameText.requestFocus();
            // The keyboard is requested after a 500 ms delay so that it opens once the dialog is
            // on screen.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imm.showSoftInput(usernameText, InputMethodManager.SHOW_FORCED);
                }
            }, 500);
        } else {
            AppMain.showInfoDialog(this, AppMain.getLocaleManager().getString("check_credentials_noconnection"));
        }
    }
    /**
     * Calls unregisterDevice with the given credentials and returns its outcome. On failure, or
     * with no network, it shows an error dialog whose close button calls showPage, so the caller's
     * showPage is skipped and the dialog decides when the wizard moves on.
     */
    private Boolean validateCredentials(String username, String password) {
        if (AppMain.isNetworkConnected(this)) {
            //unregister the old credentials
            if (AppMain.unregisterDevice(username, password)) {
                //credentials are ok now
                return true;
            } else {
                //handle errors
                showErrorAndReload(AppMain.registrationErrorMessage(this, AppMain.pendingRequestId, username));
                return false;
            }
        } else {
            //show error message
            showErrorAndReload(AppMain.getLocaleManager().getString("check_credentials_noconnection"));
            return false;
        }
    }
    /**
     * Applies locale settings first so the dialog strings come from the current locale. Any
     * exception while building or showing the dialog is swallowed, in which case the credentials
     * dialog is not reopened.
     */
    private void showErrorAndRetryCredentials(String message, final String username, final String password) {
        try {
            //apply locale settings
            AppMain.applyLocaleSettings(this, null);

            //create alert
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();

            //set properties
            alertDialog.setTitle(AppMain.getLocaleManager().getString("info_dialog_header"));
            alertDialog.setMessage(message);
            alertDialog.setButton(AppMain.getLocaleManager().getString("warning_name_dialog_close"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showCredentialsDialog(username, password);
                }
            });

            //show alert
            alertDialog.show();
        } catch (Exception e) {
        }
    }
    /**
     * Shows the sign-up form, prefilled with the given values so an error dialog can bring it back
     * with what the user typed. The dialog is built in a posted Runnable, and the network check
     * happens only once, before posting.
     */
    private void showCreateAccountDialog(final String username, final String password, final String retypePassword, final String firstname, final String lastname, final String mobile, final String company) {
        if (AppMain.isNetworkConnected(this)) {
            handler.post(new Runnable() {
                public void run() {
                    //create content view
                    LayoutInflater factory = LayoutInflater.from(Promotion.this);
                    final View createaccount = (View) factory.inflate(R.layout.createinviuaccount, null);

                    //create alert
                    String title = AppMain.getLocaleManager().getString("createinviuaccount_title");
                    String buttonCaption = AppMain.getLocaleManager().getString("createinviuaccount_create");
                    AlertDialog dialog = new AlertDialog.Builder(Promotion.this).setTitle(title)
                            .setView(createaccount)
                            .setPositiveButton(buttonCaption, new AlertDialog.OnClickListener() {
                                // The field values are read by id from the dialog at click time.
                                // The constructor parameters are only used to prefill the boxes.
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //get dialog
                                    AlertDialog dialog = (AlertDialog) dialogInterface;

                                    //get text boxes
                                    EditText usernameEditText = (EditText) dialog.findViewById(R.id.txtUsername);
                                    EditText passwordEditText = (EditText) dialog.findViewById(R.id.txtPassword);
                                    EditText retypePasswordEditText = (EditText) dialog.findViewById(R.id.txtRetypePassword);
                                    EditText firstnameEditText = (EditText) dialog.findViewById(R.id.txtFirstName);
                                    EditText lastnameEditText = (EditText) dialog.findViewById(R.id.txtLastName);
                                    EditText mobileEditText = (EditText) dialog.findViewById(R.id.txtMobileNumber);
                                    EditText companyEditText = (EditText) dialog.findViewById(R.id.txtCompanyName);

                                    //get input
                                    String username = usernameEditText.getText().toString();
                                    String password = passwordEditText.getText().toString();
                                    String retypePassword = retypePasswordEditText.getText().toString();
                                    String firstname = firstnameEditText.getText().toString();
                                    String lastname = lastnameEditText.getText().toString();
                                    String mobile = mobileEditText.getText().toString();
                                    String company = companyEditText.getText().toString();

                                    //check password
                                    if (!password.equals(retypePassword)) {
                                        //show error
                                        showErrorAndCreateAccount(AppMain.getLocaleManager().getString("createinviuaccount_checkpassword"), username, password, retypePassword, firstname, lastname, mobile, company);
                                    } else {
                                        try {
                                            //call sign up api
                                            AuthClient.SignupResponse signupResponse = AppMain.signUp(Promotion.this, username, password, firstname, lastname, mobile, company);
                                            if (signupResponse.code.equals("0")) {
                                                //save username and password
                                                Promotion.this.username = username;
                                                Promotion.this.password = password;
                                                // Storing the created username lets the page 4
                                                // success text mention that the account was created.
                                                created_username = username;

                                                //previous page
                                                pageIndex--;

                                                //retry
                                                showPage();

                                                //show success dialog
                                                AppMain.showInfoDialog(Promotion.this, AppMain.getLocaleManager().getFormattedString("createinviuaccount_success", null, username));
                                            } else {
                                                //show error
                                                showErrorAndCreateAccount(AppMain.getSignupErrorMessage(Promotion.this, Integer.parseInt(signupResponse.code)), username, password, retypePassword, firstname, lastname, mobile, company);
                                            }
                                        } catch (Exception e) {
                                            //show error
                                            showErrorAndCreateAccount(AppMain.getLocaleManager().getString("ticketerror_unexpected_error"), username, password, retypePassword, firstname, lastname, mobile, company);
                                            AppMain.logException(e);
                                        }
                                    }
                                }
                            }).setNegativeButton(AppMain.getLocaleManager().getString("createinviuaccount_cancel"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // do nothing
                                }
                            }).create();

                    //show dialog
                    dialog.show();
                    // The text boxes are looked up after show(), once the dialog has installed its
                    // content view. ADJUST_RESIZE lets the form shrink when the keyboard opens.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    //get text fields
                    final EditText usernameBox = (EditText) dialog.findViewById(R.id.txtUsername);
                    final EditText passwordBox = (EditText) dialog.findViewById(R.id.txtPassword);
                    final EditText retypePasswordBox = (EditText) dialog.findViewById(R.id.txtRetypePassword);
                    EditText firstnameBox = (EditText) dialog.findViewById(R.id.txtFirstName);
                    EditText lastnameBox = (EditText) dialog.findViewById(R.id.txtLastName);
                    EditText mobileBox = (EditText) dialog.findViewById(R.id.txtMobileNumber);
                    EditText companyBox = (EditText) dialog.findViewById(R.id.txtCompanyName);

                    //set text boxes
                    usernameBox.setText(username);
                    passwordBox.setText(password);
                    retypePasswordBox.setText(retypePassword);
                    firstnameBox.setText(firstname);
                    lastnameBox.setText(lastname);
                    mobileBox.setText(mobile);
                    companyBox.setText(company);

                    //get show password checkbox and set behavior
                    CheckBox showPasswordCheck = (CheckBox) dialog.findViewById(R.id.chkShowPassword);
                    showPasswordCheck.setText(AppMain.getLocaleManager().getString("options_showpassword"));
                    // Toggles visibility for both password boxes together, but only moves the
                    // cursor in the first one.
                    showPasswordCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // update password visibility
                            if (isChecked) {
                                passwordBox.setTransformationMethod(null);
                                retypePasswordBox.setTransformationMethod(null);
                            } else {
                                passwordBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                retypePasswordBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            }

                            //fix edittext content
                            passwordBox.setSelection(passwordBox.length());
                        }
                    });

                    //focus on username text
                    usernameBox.requestFocus();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            imm.showSoftInput(usernameBox, InputMethodManager.SHOW_FORCED);
                        }
                    }, 500);
                }
            });
        } else {
            AppMain.showInfoDialog(this, AppMain.getLocaleManager().getString("check_credentials_noconnection"));
        }
    }
    /**
     * Shows the given error and, when it is closed, reopens the sign-up form with all seven
     * values. If an exception occurs while building the alert, it is swallowed and the form does
     * not come back.
     */
    public void showErrorAndCreateAccount(String message, final String username, final String password, final String retypePassword, final String firstname, final String lastname, final String mobile, final String company) {
        try {
            //apply locale settings
            AppMain.applyLocaleSettings(this, null);

            //create alert
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();

            //set properties
            alertDialog.setTitle(AppMain.getLocaleManager().getString("info_dialog_header"));
            alertDialog.setMessage(message);
            alertDialog.setButton(AppMain.getLocaleManager().getString("warning_name_dialog_close"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showCreateAccountDialog(username, password, retypePassword, firstname, lastname, mobile, company);
                }
            });

            //show alert
            alertDialog.show();
        } catch (Exception e) {
        }
    }
    /**
     * Shows the given error and calls showPage when it is closed, so the wizard continues from the
     * current pageIndex. Exceptions while showing the alert are ignored.
     */
    private void showErrorAndReload(String message) {
        try {
            //apply locale settings
            AppMain.applyLocaleSettings(this, null);

            //create alert
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();

            //set properties
            alertDialog.setTitle(AppMain.getLocaleManager().getString("info_dialog_header"));
            alertDialog.setMessage(message);
            alertDialog.setButton(AppMain.getLocaleManager().getString("warning_name_dialog_close"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showPage();
                }
            });

            //show alert
            alertDialog.show();
        } catch (Exception e) {
        }
    }
    /**
     * Builds and shows the centered waiting popup over the scroll view. It is run from
     * showWaitingRunnable after the delay on page 4, and it replaces any previous popupWindow
     * reference.
     */
    private void showWaitingPopup() {
        AppMain.setConfiguration(this, null);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float scale = metrics.density;
        View layout = inflater.inflate(R.layout.waiting_dialog, null, false);
        // The width is a fixed 309.33 dp converted to pixels and truncated. With density 2.0 it is
        // 618.66, which truncates to 618 px, and with density 1.5 it is 463.995, which truncates
        // to 463 px. The final true makes the popup focusable.
        popupWindow = new PopupWindow(layout, (int) (scale * 309.33), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        Resources.Theme currentTheme = this.getResources().newTheme();
        currentTheme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
        // Takes the window background from a fresh translucent theme, so the popup has no opaque
        // frame.
        TypedArray typedArray = currentTheme.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        popupWindow.setBackgroundDrawable(typedArray.getDrawable(0));

        ((LinearLayout) popupWindow.getContentView().findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

        TextView message = (TextView) popupWindow.getContentView().findViewById(R.id.message);
        message.setText(AppMain.getLocaleManager().getString("promotion_waitingmessage"));

        spinner = (ImageView) popupWindow.getContentView().findViewById(R.id.ivSpinner);
        // Starts the frame animation in a posted Runnable, so it runs after the view is attached,
        // and only if it is not already running.
        spinner.post(new Runnable() {
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) spinner.getBackground();
                if (!frameAnimation.isRunning()) {
                    frameAnimation.start();
                }
            }
        });

        // showAtLocation can throw, for example when the anchor's window is not in a state to show
        // a popup. The exception is logged and the request continues without the popup.
        try {
            popupWindow.showAtLocation(scrollView, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            AppMain.logException(e);
        }
    }

    /**
     * The empty override turns the Back key into a no-op, so the wizard only closes through its
     * close and cancel buttons.
     */
    @Override
    public void onBackPressed() {
    }
}
