/*
 * Builds, in code, a settings screen for a blackbox account and its tracking options, and checks
 * entered credentials against the server on background threads. onCreate makes sure the shared
 * AppMain.preferences exists, builds the preference tree, then fills in localized titles. The
 * credentials dialog tests the entered pair off the UI thread and posts the result back through
 * handler. On success it stores the pair in preferences and calls verifyCredentials to reload
 * devices and blackboxes. refreshAccountPref and the account row both decide between "add account"
 * and "remove account" by testing whether the stored username and password are both empty, so
 * those two keys are the shared state every path reads and writes.
 */
package de.talrovik.android.inviu.routes.preferenceactivities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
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
import de.talrovik.android.inviu.routes.ServerConfig;
import de.talrovik.android.inviu.routes.M2MHelper;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.customcontrols.CheckBoxPreferenceEx;
import de.talrovik.android.inviu.routes.customcontrols.PreferenceEx;
import de.talrovik.android.inviu.routes.customcontrols.RangeSeekBarPreference;

/**
 * The activity owns no stored data of its own; every value it shows or changes lives in AppMain's
 * static fields or in the default shared preferences.
 */
public class Trackables extends PreferenceActivity {

    PreferenceEx checkCredentialsPref, accountPref;
    RangeSeekBarPreference blackboxTimePref;
    CheckBoxPreferenceEx inviuProPref, inviuWebPref, updateAddressPref;
    PreferenceCategory category;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, the
     * main thread, so runnables that worker threads post here touch views on the UI thread.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences object is created only once and then shared through AppMain, but a fresh
        // editor is taken on every onCreate.
        if (AppMain.preferences == null) AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        AppMain.prefsEditor = AppMain.preferences.edit();
        AppMain.setConfiguration(this, getIntent());
        setTitle(AppMain.getLocaleManager().getString("app_name"));
        setPreferenceScreen(buildScreen());
        updateTitles();
        // When the launching intent carries showblackboxcredentials, the dialog opens with the
        // stored username, an empty password and locationUpdates set to true, so cancelling it
        // wipes the blackbox data.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("showblackboxcredentials", false)) showCredentialsDialog(AppMain.preferences.getString("edit_username_blackbox", ""), "", true);
    }

    /**
     * The rows are ordered by setOrder, not by insertion. checkCredentialsPref (order 4) is added
     * after updateAddressPref (order 5) but still shows above it.
     */
    private PreferenceScreen buildScreen() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        root.addPreference(category = new PreferenceCategory(this));

        // credentials
        accountPref = new PreferenceEx(this);
        accountPref.setOrder(0);
        accountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // no credentials stored: ask for them, otherwise offer to remove them
                if (AppMain.preferences.getString("edit_username_blackbox", "").equals("") && AppMain.preferences.getString("edit_password_blackbox", "").equals("")) {
                    // Friend data is cleared before the dialog opens, so it is gone even if the
                    // user then cancels.
                    AppMain.clearBlackboxFriends();
                    showCredentialsDialog("", "", false);

                } else {
                    final Dialog dialog = new Dialog(Trackables.this, android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
                    LinearLayout llBorder = (LinearLayout) dialog.findViewById(R.id.llBorder);
                    llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
                    ((TextView) dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("blackbox_account_remove"));
                    ((TextView) dialog.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("blackbox_credentials_remove_message"));

                    Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
                    btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
                    btnNo.setText(AppMain.getLocaleManager().getString("blackbox_credentials_cancel"));
                    btnNo.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
                    btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
                    btnYes.setText(AppMain.getLocaleManager().getString("blackbox_credentials_remove"));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            clearBlackboxData();
                            // clearBlackboxData has just reset show_inViuPro_preference to true,
                            // so the pro toggle is added back, whether or not it was hidden, and
                            // both toggles are checked again.
                            category.addPreference(inviuProPref);
                            inviuProPref.setChecked(true);
                            inviuWebPref.setChecked(true);
                            refreshAccountPref();
                        }
                    });

                    dialog.show();
                }
                return false;
            }
        });
        category.addPreference(accountPref);

        // blackbox update
        blackboxTimePref = new RangeSeekBarPreference(this);
        blackboxTimePref.setOrder(1);
        // The values are intervals in seconds, listed in the same order as the labels set in
        // updateTitles. Both arrays hold 11 items and must stay aligned index by index.
        // Integer.MAX_VALUE sits at the "off" label.
        blackboxTimePref.setValues(new int[]{Integer.MAX_VALUE, 10, 30, 60, 300, 600, 1800, 3600, 4 * 3600, 12 * 3600, 24 * 3600});
        // 600 seconds is the sixth value, the one whose display label is marked as recommended.
        blackboxTimePref.setSelection(600);
        blackboxTimePref.setKey("list_timeblackbox_new");
        blackboxTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The cast to long happens before the multiplication, so the product is computed
                // in long. For example, 86400 becomes 86,400,000 ms, and Integer.MAX_VALUE becomes
                // 2,147,483,647,000 ms instead of wrapping around as an int product would. Nothing
                // is rescheduled while M2MHelper.blackboxHandler is null, but returning true still
                // stores the value.
                if (M2MHelper.blackboxHandler != null) M2MHelper.blackboxHandler.scheduleDelayed((long) ((Integer) newValue) * 1000);
                return true;
            }
        });
        this.category.addPreference(blackboxTimePref);

        inviuProPref = new CheckBoxPreferenceEx(this);
        inviuProPref.setOrder(2);
        inviuProPref.setKey("toggle_inviuPro");
        inviuProPref.setDefaultValue(true);
        // When the flag is false, the pro toggle is never attached to the category and is only set
        // unchecked. verifyCredentials may add it later.
        if (AppMain.preferences.getBoolean("show_inViuPro_preference", true)) category.addPreference(inviuProPref);
        else inviuProPref.setChecked(false);

        inviuWebPref = new CheckBoxPreferenceEx(this);
        inviuWebPref.setOrder(3);
        inviuWebPref.setKey("toggle_inviuWeb");
        inviuWebPref.setDefaultValue(true);
        category.addPreference(inviuWebPref);

        updateAddressPref = new CheckBoxPreferenceEx(this);
        updateAddressPref.setOrder(5);
        updateAddressPref.setKey("toggle_updateBlackboxAddress");
        updateAddressPref.setDefaultValue(true);
        category.addPreference(updateAddressPref);

        checkCredentialsPref = new PreferenceEx(this);
        checkCredentialsPref.setOrder(4);
        checkCredentialsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // This check uses the stored pair without forcing an update. Because
                // showTrackableUpdates is false, the "blackbox_updateblackbox" info dialog appears
                // on success.
                verifyCredentials(AppMain.preferences.getString("edit_username_blackbox", ""), AppMain.preferences.getString("edit_password_blackbox", ""), false, false);
                return false;
            }
        });
        category.addPreference(checkCredentialsPref);

        return root;
    }

    /**
     * All visible text comes from the locale manager, so this runs after buildScreen has created
     * every preference it touches.
     */
    private void updateTitles() {
        setTitle(AppMain.getLocaleManager().getString("options"));
        category.setTitle(AppMain.getLocaleManager().getString("blackbox_credentials"));
        blackboxTimePref.setTitle(AppMain.getLocaleManager().getString("options_settimeblackbox"));

        // The entries use the short slider units, and setDisplayValues below uses the longer
        // option units. Both lists follow the second values set in buildScreen.
        blackboxTimePref.setEntries(new String[] {
                AppMain.getLocaleManager().getString("options_off"),
                "10" + AppMain.getLocaleManager().getString("slider_secondshort"), 
                "30" + AppMain.getLocaleManager().getString("slider_secondshort"), 
                "1" + AppMain.getLocaleManager().getString("slider_minuteshort"),
                "5" + AppMain.getLocaleManager().getString("slider_minuteshort"),
                "10" + AppMain.getLocaleManager().getString("slider_minuteshort"),
                "30" + AppMain.getLocaleManager().getString("slider_minuteshort"),
                "1" + AppMain.getLocaleManager().getString("slider_hourshort"), 
                "4" + AppMain.getLocaleManager().getString("slider_hourshort"), 
                "12" + AppMain.getLocaleManager().getString("slider_hourshort"), 
                "24" + AppMain.getLocaleManager().getString("slider_hourshort"), 
        });

        blackboxTimePref.setDisplayValues(new String[] {
                AppMain.getLocaleManager().getString("options_off"),
                "10 " + AppMain.getLocaleManager().getString("options_secondshort"),
                "30 " + AppMain.getLocaleManager().getString("options_secondshort"),
                "1 " + AppMain.getLocaleManager().getString("options_minuteshort"),
                "5 " + AppMain.getLocaleManager().getString("options_minuteshort"),
                "10 " + AppMain.getLocaleManager().getString("options_minuteshort") + " (" + AppMain.getLocaleManager().getString("options_recommended") + ")",
                "30 " + AppMain.getLocaleManager().getString("options_minuteshort"),
                "1 " + AppMain.getLocaleManager().getString("options_hour"),
                "4 " + AppMain.getLocaleManager().getString("options_hours"),
                "12 " + AppMain.getLocaleManager().getString("options_hours"),
                "24 " + AppMain.getLocaleManager().getString("options_hours"),
        });

        blackboxTimePref.setSummary(AppMain.getLocaleManager().getString("options_timeblackbox_summary"));

        checkCredentialsPref.setTitle(AppMain.getLocaleManager().getString("check_blackbox_credentials"));
        checkCredentialsPref.setSummary(AppMain.getLocaleManager().getString("check_blackbox_credentials_summary"));
        // refreshAccountPref posts its work to handler, so the account title and summary are set
        // after this method returns.
        refreshAccountPref();

        inviuProPref.setTitle(AppMain.getLocaleManager().getString("blackbox_inviupro"));
        inviuProPref.setSummary(AppMain.getLocaleManager().getString("blackbox_inviupro_message"));

        inviuWebPref.setTitle(AppMain.getLocaleManager().getString("blackbox_inviuweb"));
        inviuWebPref.setSummary(AppMain.getLocaleManager().getString("blackbox_inviuweb_message"));

        updateAddressPref.setTitle(AppMain.getLocaleManager().getString("blackbox_updateblackboxaddress"));
        updateAddressPref.setSummary(AppMain.getLocaleManager().getString("blackbox_updateblackboxaddress_message"));
    }

    /**
     * Shows an error text whose close button reopens the credentials dialog with the same
     * username, password and locationUpdates, so the user can correct the entry. Any exception
     * while building the dialog is caught and ignored, and then no dialog appears.
     */
    private void showInfoDialog(String text, final String username, final String password, final boolean locationUpdates) {
        try {
            AppMain.setConfiguration(this, null);
            final Dialog dialog = new Dialog(Trackables.this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.dialogex_dialog);
            LinearLayout llBorder = (LinearLayout) dialog.findViewById(R.id.llBorder);
            llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
            ((TextView) dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("info_dialog_header"));
            ((TextView) dialog.findViewById(R.id.txtMessage)).setText(text);

            Button button = (Button) dialog.findViewById(R.id.button);
            button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
            button.setText(AppMain.getLocaleManager().getString("warning_name_dialog_close"));
            button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    dialog.dismiss();
                    showCredentialsDialog(username, password, locationUpdates);
                }
            });
            dialog.show();
        } catch (Exception ex) {}
    }

    /**
     * Posting to handler lets worker threads and click handlers call this method alike. It uses
     * the same both-empty test as the account row. The check row is disabled while no credentials
     * are stored.
     */
    private void refreshAccountPref() {
        handler.post(new Runnable() {
            public void run() {
                if (AppMain.preferences.getString("edit_username_blackbox", "").equals("") && AppMain.preferences.getString("edit_password_blackbox", "").equals("")) {
                    accountPref.setTitle(AppMain.getLocaleManager().getString("blackbox_credentials_account"));
                    accountPref.setSummary(AppMain.getLocaleManager().getString("blackbox_credentials_account_summary"));
                    checkCredentialsPref.setEnabled(false);
                } else {
                    accountPref.setTitle(AppMain.getLocaleManager().getString("blackbox_credentials_account_remove"));
                    accountPref.setSummary(AppMain.getLocaleManager().getFormattedString("blackbox_account_remove_summary", null, AppMain.preferences.getString("edit_username_blackbox", "")));
                    checkCredentialsPref.setEnabled(true);
                }
            }
        });
    }

    /**
     * Shows an indeterminate progress dialog, then runs the server calls on a new thread.
     */
    private void verifyCredentials(final String username, final String password, final boolean showTrackableUpdates, final boolean forceUpdate) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, AppMain.getLocaleManager().getString("please_wait"), AppMain.getLocaleManager().getString("options_blackbox_progress"), true);
        new Thread(new Runnable() {
            public void run() {
                boolean validCredentials = ServerConfig.fetchDevices(Trackables.this, username, password, forceUpdate);
                // The non-short-circuit |= always runs loadBlackBoxes, even when fetchDevices
                // already returned true. The credentials count as valid if either call succeeds.
                validCredentials |= AppMain.loadBlackBoxes(Trackables.this, username, password, true, forceUpdate);
                if (validCredentials) {
                    M2MHelper.blackboxDialogShown = false;
                    handler.post(new Runnable() {
                        public void run() {
                            // The flag is read again after loading, and the pro toggle is added or
                            // removed so the screen matches the stored flag.
                            if (AppMain.preferences.getBoolean("show_inViuPro_preference", true)) category.addPreference(inviuProPref);
                            else category.removePreference(inviuProPref);
                            // Callers that pass showTrackableUpdates true show their own
                            // confirmation, so this message is skipped for them.
                            if (!showTrackableUpdates) AppMain.showInfoDialog(Trackables.this, AppMain.getLocaleManager().getString("blackbox_updateblackbox"));

                        }
                    });
                } else {
                    // On failure the credentials dialog reopens with the same pair and
                    // AppMain.locationUpdates. showCredentialsDialog posts its UI work itself, so
                    // it can be called from this worker thread.
                    showCredentialsDialog(username, password, AppMain.locationUpdates);
                    handler.post(new Runnable() {
                        public void run() {
                            AppMain.showInfoDialog(Trackables.this, AppMain.blackBoxError);
                        }
                    });
                }
                progressDialog.dismiss();
            }
        }).start();
    }

    /**
     * Everything that builds views runs inside a posted runnable. The network check runs on the
     * calling thread.
     */
    public void showCredentialsDialog(final String username, final String password, final boolean locationUpdates) {
        // When there is no connection, no dialog opens; only an info message is shown.
        if (AppMain.isNetworkConnected(this)) {
            handler.post(new Runnable() {
                public void run() {
                    String titleText = AppMain.getLocaleManager().getString("blackbox_credentials");
                    String linkText = AppMain.getLocaleManager().getString("blackbox_credentials_link");
                    final Dialog dialog = new Dialog(Trackables.this, android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.setContentView(R.layout.credentials);
                    LinearLayout llBorder = (LinearLayout) dialog.findViewById(R.id.llBorder);
                    llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("popup_blue"));
                    ((TextView) dialog.findViewById(R.id.title)).setText(titleText);
                    final EditText usernameFld = (EditText) dialog.findViewById(R.id.txtUsername);
                    usernameFld.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
                    usernameFld.setHint(AppMain.getLocaleManager().getString("username"));
                    // The username field uses the email-address text variation.
                    usernameFld.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    usernameFld.setText(username);
                    final EditText passwordFld = (EditText) dialog.findViewById(R.id.txtPassword);
                    passwordFld.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
                    passwordFld.setHint(AppMain.getLocaleManager().getString("password"));
                    passwordFld.setText(password);

                    CheckBox showPassword = (CheckBox) dialog.findViewById(R.id.chkShowPassword);
                    showPassword.setText(AppMain.getLocaleManager().getString("options_showpassword"));
                    showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            // A null transformation shows the password as plain text. Moving the
                            // selection to length() then puts the cursor back at the end of the
                            // text.
                            if (checked) passwordFld.setTransformationMethod(null);
                            else passwordFld.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            passwordFld.setSelection(passwordFld.length());
                        }
                    });

                    Button btnSet = (Button) dialog.findViewById(R.id.btnSet);
                    btnSet.setText(linkText);
                    btnSet.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
                    btnSet.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            final String user = usernameFld.getText().toString();
                            final String pass = passwordFld.getText().toString();
                            // fetchAuthToken and loadBlackBoxes run off the UI thread. The outcome
                            // is handed back through handler before any view is touched.
                            new Thread(new Runnable() {
                                public void run() {
                            String ticket = AppMain.fetchAuthToken(user, pass, false);
                            // A non-null ticket counts as success by itself. Only without a ticket
                            // does the code fall back to loadBlackBoxes with forceUpdate true.
                            final boolean loadSuccess = ticket != null ? true : AppMain.loadBlackBoxes(Trackables.this, user, pass, true, true);
                            handler.post(new Runnable() {
                                public void run() {
                            if (!loadSuccess) {
                                boolean show = locationUpdates;
                                // For lastErrorCode 3 or 26, show becomes true whatever
                                // locationUpdates was. Cancelling the reopened dialog then clears
                                // the blackbox data.
                                if (AppMain.lastErrorCode != null && (AppMain.lastErrorCode.intValue() == 3 || AppMain.lastErrorCode.intValue() == 26)) show = true;

                                String username = usernameFld.getText().toString();
                                String password = passwordFld.getText().toString();
                                String message = AppMain.blackBoxError;
                                // AppMain.blackBoxError takes priority. The ticket error text is
                                // built only when that error is null and an error code exists.
                                if (message == null && AppMain.lastErrorCode != null) message = AppMain.ticketErrorMessage(Trackables.this, AppMain.lastErrorCode, username);
                                showInfoDialog(message, username, password, show);
                            } else {
                                M2MHelper.blackboxDialogShown = false;
                                SharedPreferences.Editor editor = AppMain.preferences.edit();
                                // The stored pair is re-read from the fields, the same text that
                                // was sent to the server, because nothing can edit them while the
                                // dialog waits.
                                editor.putString("edit_username_blackbox", usernameFld.getText().toString());
                                editor.putString("edit_password_blackbox", passwordFld.getText().toString());
                                editor.commit();
                                // forceUpdate true reloads the data for the new account.
                                // showTrackableUpdates true suppresses verifyCredentials' own
                                // message, because the "valid" message follows on the next line.
                                verifyCredentials(usernameFld.getText().toString(), passwordFld.getText().toString(), true, true);
                                refreshAccountPref();
                                AppMain.showInfoDialog(Trackables.this, AppMain.getLocaleManager().getString("blackbox_check_credentials_valid"));
                            }
                            // The dialog closes on both outcomes. On failure, showInfoDialog's
                            // close button opens a new one.
                            dialog.dismiss();
                                }
                            });
                                }
                            }).start();
                        }
                    });

                    Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                    btnCancel.setText(AppMain.getLocaleManager().getString("editroute_cancel"));
                    btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
                    btnCancel.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            // Only dialogs opened with locationUpdates true wipe the account on
                            // cancel. That covers the launch from onCreate and failures forced by
                            // error codes 3 or 26.
                            if (locationUpdates) {
                                clearBlackboxData();
                                category.addPreference(inviuProPref);
                                inviuProPref.setChecked(true);
                                inviuWebPref.setChecked(true);
                                refreshAccountPref();
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    usernameFld.requestFocusFromTouch();
                    InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // The forced keyboard toggle uses the username field's window token, after
                    // focus has moved to that field.
                    manager.toggleSoftInputFromWindow(usernameFld.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
            });

            // A second forced toggle runs 500 ms later from the same handler queue, so it runs
            // after the dialog runnable posted above.
            handler.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager manager = (InputMethodManager) Trackables.this.getSystemService(INPUT_METHOD_SERVICE);
                    manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }, 500);

        } else AppMain.showInfoDialog(Trackables.this, AppMain.getLocaleManager().getString("check_credentials_noconnection"));
    }

    /**
     * Static so it can be called without an activity instance. It empties AppMain's in-memory
     * friend, bitmap, count and route collections and resets friendId to 0.
     */
    public static void clearBlackboxData() {
        // clear trackables
        AppMain.friendImageResIds.clear();
        AppMain.friendNames.clear();
        AppMain.friendPositions.clear();
        AppMain.bitmapById.clear();
        AppMain.countById.clear();
        AppMain.friendId = 0;
        AppMain.routeItems.clear();

        // clear preferences
        SharedPreferences.Editor editor = AppMain.preferences.edit();
        // Blanking both strings is what makes refreshAccountPref and the account row treat the
        // account as absent afterwards.
        editor.putString("edit_username_blackbox", "");
        editor.putString("edit_password_blackbox", "");
        // The pro flag is reset to true, which is why the callers here re-add inviuProPref after
        // clearing.
        editor.putBoolean("show_inViuPro_preference", true);
        // commit writes synchronously, so the cleared values are in place before
        // clearBlackboxFriends runs and before callers refresh the screen.
        editor.commit();
        AppMain.clearBlackboxFriends();
    }
}
