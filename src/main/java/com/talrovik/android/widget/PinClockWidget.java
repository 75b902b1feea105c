/*
 * Shows a staff time clock. While nobody is clocked in it offers a four-field PIN login view; once
 * a session with a clock-in timestamp is restored from SharedPreferences it shows a status view
 * with the clock-in time, the elapsed time and the current time. The login button, a PIN entry or
 * an NFC tag read starts clockIn or clockOut. Both look the credential up in PinCodeDatabase on a
 * worker thread, insert a report carrying the latest GPS data, start an upload through
 * MessageSender and post view and dialog work back through uiHandler. The GPS callbacks keep
 * lastLocation, fixType and satelliteCount current for those reports. Clock-state changes are
 * fanned out to registered ClockStateListeners, and every label is taken from an override map
 * before the locale resources.
 */
package com.talrovik.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovik.android.widget.database.MessageSender;
import com.talrovik.android.widget.database.PinCodeDatabase;
import com.talrovik.android.widget.database.WidgetResources;
import com.talrovik.android.widget.keyboard.CustomKeyboardView;
import com.talrovik.android.widget.keyboard.KeyboardActionHandler;
import com.obrolio.android.gps.core.listeners.LocationUpdateListener;
import com.obrolio.android.gps.location.GpsService;
import com.obrolio.android.gps.location.filter.GpsFilter;
import com.obrolio.android.nfcservice.NfcReaderService;
import com.obrolio.android.nfcservice.NfcTagData;
import com.obrolio.android.service.logging.Logger;
import com.obrolio.android.service.base.DataListener;
import com.obrolio.android.service.base.Payload;

import de.talrovik.android.inviu.routes.GpsParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The widget is itself a ClockStateListener, so its onStart, onStop and onFinish forward each
 * event to the listeners added through addListener. When GPS is enabled it also registers with
 * GpsService for location and status callbacks.
 */
public class PinClockWidget extends LinearLayout implements GpsStatus.Listener, GpsStatus.NmeaListener, ClockStateListener, LocationUpdateListener {

    /**
     * Shared by every instance. buildLoginView cancels and drops it, and buildStatusView replaces
     * it, so at most one ticking timer refreshes the status view shown last. It ends itself once
     * the worker has clocked out or the widget's activity is destroyed.
     */
    private static ClockTimerHandler clockOutTimer;

    private LayoutInflater layoutInflater;
    private Activity activity;

    private View loginView;
    private View statusView;

    private Keyboard keyboard;
    private CustomKeyboardView keyboardView;

    /**
     * The serialized session is stored under this key in the PINTRACKER_WIDGET_PREFS file;
     * persistSession, restoreSession and clearSession all use it.
     */
    private String prefKey = "status";
    /**
     * Username holds the credential (PIN or NFC tag id), password its source ("PIN" or "NFC"),
     * timestamp the clock-in time and token the worker's name.
     */
    private ClockSession session;

    NfcReaderService nfcReader;
    /**
     * The NFC listener sets this before it triggers a clock-in, and while it is non-null
     * readCredential takes it instead of the PIN fields. clearPinFields resets it to null.
     */
    String nfcTagId;

    GpsService gpsService;
    GpsParser nmeaParser;
    GpsFilter gpsFilter;
    /**
     * Only locations that the filter rates as a 3D fix are kept here. It stays null until the
     * first such fix, and until then getLocation hands out an all-zero fallback.
     */
    private Location lastLocation;
    /**
     * Sent with each clock report. It becomes FIX3D with the first filtered fix and is set back to
     * ILLEGAL whenever getLocation has no location to return.
     */
    WidgetResources.FixType fixType = WidgetResources.FixType.ILLEGAL;
    /**
     * Taken from the latest satellite-status event and also fed to the filter before each location
     * is judged.
     */
    int satelliteCount = 0;

    /**
     * Handler() binds to the looper of the thread that constructs the widget, so the worker
     * threads of clockIn and clockOut post their view and dialog changes back to that thread.
     */
    Handler uiHandler = new Handler();

    String reference = null;
    String notes = null;

    /**
     * Attached to every clock report and passed to each upload; it stays empty unless setRemark is
     * called.
     */
    String remark = "";

    /**
     * Because this is static, one call to setUploadEnabled affects every widget. It is read when
     * each upload thread runs, not when the report is inserted.
     */
    private static boolean uploadEnabled = true;

    ArrayList<ClockStateListener> listeners = new ArrayList<ClockStateListener>();

    /**
     * A key with a non-null value here wins over the locale string in getLabel.
     */
    HashMap<String, String> labelOverrides = new HashMap<String, String>();

    /**
     * labelOverrides must not be null, because getLabel calls get on it for every label. The
     * context must be an Activity, because initialize casts it to one.
     */
    public PinClockWidget(Context context, HashMap<String, String> labelOverrides) {
        super(context);

        this.labelOverrides = labelOverrides;

        initialize(context);
    }

    private void initialize(Context context) {
        activity = (Activity) context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The logger is a static shared by all widgets, so only the first widget creates and
        // initializes it.
        if (WidgetResources.logger == null) {
            WidgetResources.logger = new Logger(context);
            WidgetResources.logger.initialize();
        }

        // The session must exist before getCurrentView runs below, because restoreSession
        // deserializes into it.
        session = new ClockSession();

        nfcReader = new NfcReaderService(activity);

        nfcReader.addDataListener(new DataListener() {
            @Override
            public void onData(Payload payload) {
                NfcTagData data = (NfcTagData) payload.getValue();

                nfcTagId = data.getTagId();

                // Without a clock-in timestamp, the tag clocks in, and clockIn picks nfcTagId up
                // through readCredential. Otherwise the tag id goes straight to clockOut with the
                // source NFC, which checks it against the worker who is clocked in.
                if (!session.hasTimestamp()) {
                    clockIn();
                } else {
                    clockOut(null, nfcTagId, "NFC");
                }
            }
        });

        // FILL_PARENT in both directions makes the chosen view fill the whole widget; clockIn
        // repeats this after removing the old view.
        addView(getCurrentView(), new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    public void pauseNfc() {
        if (nfcReader != null)
            nfcReader.start2();
    }

    public void resumeNfc() {
        if (nfcReader != null && nfcReader.isRunning())
            nfcReader.stop();
    }

    public void handleIntent(Intent intent) {
        if (nfcReader != null)
            nfcReader.dispatchIntent(intent);
    }

    private View buildLoginView() {
        // Cancelling the pending tick here keeps the timer from writing into statusView after the
        // login view has replaced it.
        if (clockOutTimer != null) {
            clockOutTimer.removeMessages(0);
            clockOutTimer = null;
        }

        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // A display wider than it is tall gets the landscape layout; a square display gets the
        // portrait one.
        if (display.getWidth() > display.getHeight()) {
            loginView = layoutInflater.inflate(R.layout.pin_login_land, null);
        } else {
            loginView = layoutInflater.inflate(R.layout.pin_login, null);
        }

        keyboard = new Keyboard(activity, R.xml.keyboard);

        // Keys 9 and 11 are indexes into the key list loaded from R.xml.keyboard. Their labels go
        // through getLabel, so overrides apply to them too.
        keyboard.getKeys().get(9).label = getLabel(activity, "keyboard_button_cancel");
        keyboard.getKeys().get(11).label = getLabel(activity, "keyboard_button_login");

        keyboardView = (CustomKeyboardView) loginView.findViewById(R.id.keyboard_view);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setOnKeyboardActionListener(new KeyboardActionHandler(activity, PinClockWidget.this));


        RelativeLayout rlHolder = (RelativeLayout) loginView.findViewById(R.id.llHolder);
        rlHolder.setBackgroundDrawable(WidgetResources.getLocale(activity).getDrawable("splash_background"));

        ImageView ivClockStateIcon = (ImageView) loginView.findViewById(R.id.ivClockStateIcon);
        ivClockStateIcon.setBackgroundDrawable(WidgetResources.getLocale(activity).getDrawable("icon_clockstate"));

        TextView txtClockState = (TextView) loginView.findViewById(R.id.txtClockState);
        txtClockState.setText(getLabel(activity, "clock_in_label"));


        // All four PIN fields share the same watcher and listeners, and readCredential later joins
        // their texts in the order pin1 to pin4.
        EditText pin1 = (EditText) loginView.findViewById(R.id.pin1);
        pin1.addTextChangedListener(pinWatcher);
        pin1.setOnTouchListener(touchListener);
        pin1.setOnKeyListener(keyListener);
        pin1.setOnFocusChangeListener(focusListener);
        pin1.setCursorVisible(false);

        EditText pin2 = (EditText) loginView.findViewById(R.id.pin2);
        pin2.addTextChangedListener(pinWatcher);
        pin2.setOnTouchListener(touchListener);
        pin2.setOnKeyListener(keyListener);
        pin2.setOnFocusChangeListener(focusListener);
        pin2.setCursorVisible(false);

        EditText pin3 = (EditText) loginView.findViewById(R.id.pin3);
        pin3.addTextChangedListener(pinWatcher);
        pin3.setOnTouchListener(touchListener);
        pin3.setOnKeyListener(keyListener);
        pin3.setOnFocusChangeListener(focusListener);
        pin3.setCursorVisible(false);

        EditText pin4 = (EditText) loginView.findViewById(R.id.pin4);
        pin4.addTextChangedListener(pinWatcher);
        pin4.setOnTouchListener(touchListener);
        pin4.setOnKeyListener(keyListener);
        pin4.setOnFocusChangeListener(focusListener);
        pin4.setCursorVisible(false);

        TextView txtPinCode = (TextView) loginView.findViewById(R.id.txtPinCodeLabel);
        txtPinCode.setText(getLabel(activity, "pincode_label"));

        keyboardView.show();

        // Cancel button
        Button btnCancel = (Button) loginView.findViewById(R.id.btnCancel);
        btnCancel.setBackgroundDrawable(WidgetResources.getLocale(activity).getDrawable("button_cancel"));
        btnCancel.setText(getLabel(activity, "clock_in_button_cancel"));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only notifies listeners through onFinish; the session and the PIN fields
                // are left as they are.
                PinClockWidget.this.onFinish();
            }
        });

        // Login button
        Button btnLogIn = (Button) loginView.findViewById(R.id.btnLogIn);
        btnLogIn.setBackgroundDrawable(WidgetResources.getLocale(activity).getDrawable("button_ok"));
        btnLogIn.setText(getLabel(activity, "clock_in_button_login"));
        btnLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clockIn reads the PIN fields itself, or nfcTagId if a tag was read, so nothing
                // is passed here.
                clockIn();
            }
        });


        return loginView;
    }

    /**
     * Requires a restored session with a timestamp, because both the clock-in time and the elapsed
     * time are computed from it.
     */
    private View buildStatusView() {
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display.getWidth() > display.getHeight()) {
            statusView = layoutInflater.inflate(R.layout.pin_status_land, null);
        } else {
            statusView = layoutInflater.inflate(R.layout.pin_status, null);
        }

        ScrollView svHolder = (ScrollView) statusView.findViewById(R.id.llHolder);
        svHolder.setBackgroundDrawable(WidgetResources.getLocale(activity).getDrawable("splash_background"));

        ImageView ivClockStateIcon = (ImageView) statusView.findViewById(R.id.ivClockStateIcon);
        ivClockStateIcon.setBackgroundDrawable(WidgetResources.getLocale(activity).getDrawable("icon_clockstate_glow"));

        TextView txtClockState = (TextView) statusView.findViewById(R.id.txtClockState);
        txtClockState.setText(getLabel(activity, "clock_out_label"));

        TextView workerName = (TextView) statusView.findViewById(R.id.workerName);
        workerName.setText(session.getToken());

        TextView txtClockInLabel = (TextView) statusView.findViewById(R.id.txtClockInLabel);
        txtClockInLabel.setText(getLabel(activity, "clock_in_label"));

        // The clock-in and current times are formatted in the default time zone.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        TextView txtClockIn = (TextView) statusView.findViewById(R.id.txtClockIn);
        txtClockIn.setText(df.format(session.getTimestamp()));

        TextView txtBookingTimeLabel = (TextView) statusView.findViewById(R.id.txtBookingTimeLabel);
        txtBookingTimeLabel.setText(getLabel(activity, "booking_time_label"));

        // The elapsed time is formatted as a date in GMT, so the epoch offset drops out. For
        // example, a clock-in at 08:15 with now at 10:47 gives 2 h 32 min after the epoch, shown
        // as 02:32. Only hours and minutes appear, so 25 hours would show as 01:00.
        df = new SimpleDateFormat("HH:mm");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date now = new Date();
        Date booking = new Date(now.getTime() - session.getTimestamp().getTime());

        TextView txtBookingTime = (TextView) statusView.findViewById(R.id.txtBookingTime);
        txtBookingTime.setText(df.format(booking));

        TextView txtClockOutLabel = (TextView) statusView.findViewById(R.id.txtClockOutLabel);
        txtClockOutLabel.setText(getLabel(activity, "clock_out_label"));

        TextView txtClockOut = (TextView) statusView.findViewById(R.id.txtClockOut);
        df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        txtClockOut.setText(df.format(new Date()));

        // Close button
        Button btnClose = (Button) statusView.findViewById(R.id.btnClose);
        btnClose.setBackgroundDrawable(WidgetResources.getLocale(activity).getDrawable("button_cancel"));
        btnClose.setText(getLabel(activity, "clock_out_button_close"));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close, like Cancel on the login view, only fires onFinish; the worker stays
                // clocked in.
                PinClockWidget.this.onFinish();
            }
        });

        // Logout button
        Button btnLogout = (Button) statusView.findViewById(R.id.btnLogout);
        btnLogout.setBackgroundDrawable(WidgetResources.getLocale(activity).getDrawable("button_ok"));
        btnLogout.setText(getLabel(activity, "clock_out_button_logout"));
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out goes through a confirmation dialog rather than calling clockOut
                // directly.
                showClockOutDialog();
            }
        });

        // The constructor of ClockTimerHandler schedules the first tick. Creating it here starts
        // the one-second refresh of this status view; a timer of an earlier widget is stopped.
        if (clockOutTimer != null) {
            clockOutTimer.removeMessages(0);
        }
        clockOutTimer = new ClockTimerHandler();

        return statusView;
    }

    public View getCurrentView() {
        restoreSession();
        // restoreSession runs first, so a clock-in stored by an earlier widget or run brings up
        // the status view.
        return (session.hasTimestamp() ? buildStatusView() : buildLoginView());
    }

    private void persistSession() {
        // commit writes synchronously. clockIn calls this from its worker thread before it posts
        // the view rebuild, so the rebuilt view finds the timestamp.
        String dataJson = session.serialize();

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences p = getContext().getSharedPreferences("PINTRACKER_WIDGET_PREFS", 0);

        SharedPreferences.Editor e = p.edit();

        e.putString(prefKey, dataJson);
        e.commit();
    }

    private void restoreSession() {
        SharedPreferences p = getContext().getSharedPreferences("PINTRACKER_WIDGET_PREFS", 0);

        // When nothing is stored, deserialize receives an empty string and leaves the session as it is.
        String dataJson = p.getString(prefKey, "");

        session.deserialize(dataJson);
    }

    private void clearSession() {
        SharedPreferences p = getContext().getSharedPreferences("PINTRACKER_WIDGET_PREFS", 0);

        SharedPreferences.Editor e = p.edit();

        e.remove(prefKey);
        e.commit();
    }

    /**
     * As a side effect, this sets the session's password to the source of the credential. With PIN
     * fields holding 1, 2, 3 and 4 it returns "1234"; blank fields just make the string shorter.
     */
    private String readCredential() {
        String credential;

        if (nfcTagId != null) {
            credential = nfcTagId;
            session.setPassword("NFC");
        } else {
            credential = ((EditText) loginView.findViewById(R.id.pin1)).getText().toString() + ((EditText) loginView.findViewById(R.id.pin2)).getText().toString() +
                    ((EditText) loginView.findViewById(R.id.pin3)).getText().toString() + ((EditText) loginView.findViewById(R.id.pin4)).getText().toString();
            session.setPassword("PIN");
        }

        return credential;
    }

    /**
     * Called after a failed lookup. It empties the fields, returns focus to the first one and
     * drops any tag id, so the next attempt reads fresh PIN input.
     */
    private void clearPinFields() {
        EditText et = (EditText) loginView.findViewById(R.id.pin1);
        et.setText("");
        et.requestFocus();

        ((EditText) loginView.findViewById(R.id.pin2)).setText("");
        ((EditText) loginView.findViewById(R.id.pin3)).setText("");
        ((EditText) loginView.findViewById(R.id.pin4)).setText("");

        nfcTagId = null;
    }

    /*
     * View logic - Listeners
     */

    private TextWatcher pinWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Any non-empty change moves focus to the next view below the focused field, and
                // when none is found focus wraps back to pin1. findFocus() can return null; the
                // exception that follows is caught and logged.
                if (s.length() > 0) {
                    View nextInputView = findFocus().focusSearch(View.FOCUS_DOWN);
                    if (nextInputView != null) {
                        nextInputView.requestFocus();
                    } else {
                        ((EditText) PinClockWidget.this.loginView.findViewById(R.id.pin1)).requestFocus();
                    }
                }
            } catch (Exception e) {
                WidgetResources.logger.logException(getClass().getSimpleName(), "afterTextChanged", e);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                WidgetResources.logger.log(4, "Ontouch", "" + event.getAction());

                v.requestFocus();
                keyboardView.show();
            }

            // Returning true consumes the touch, so the EditText's own touch handling is skipped
            // and focus and the custom keyboard are set here instead.
            return true;
        }
    };

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // back key hides the keyboard, any other key clears the field
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // When the keyboard is already hidden, returning false lets the back key go on to
                // its default handling.
                if (keyboardView.getVisibility() != View.GONE) {
                    keyboardView.hide();
                    return true;
                } else {
                    return false;
                }
            }

            ((EditText) v).setText("");
            // Returning false leaves the key to the EditText's own handling after the field has
            // been emptied.
            return false;
        }
    };

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText et = (EditText) v;

            // Focus is shown only through this glow background, since the cursor of each PIN field
            // is hidden.
            if (hasFocus) {
                et.setBackgroundDrawable(WidgetResources.getLocale(activity).getDrawable("edittext_background2_glow"));
            } else {
                et.setBackgroundDrawable(WidgetResources.getLocale(activity).getDrawable("edittext_background2"));
            }
        }
    };

    /*
     * Logic
     */

    public static void setUploadEnabled(boolean uploadEnabled) {
        PinClockWidget.uploadEnabled = uploadEnabled;
    }

    public static boolean getUploadEnabled() {
        return uploadEnabled;
    }

    /**
     * Callers get either the last 3D-fix location or a new all-zero Location. The fallback also
     * resets fixType to ILLEGAL, so a report without a fix records ILLEGAL with zero time,
     * position and speed.
     */
    private Location getLocation() {
        if (lastLocation != null)
            return lastLocation;
        else {
            Location fallback = new Location("");

            fallback.setTime(0);
            fallback.setAccuracy(0);
            fallback.setAltitude(0);
            fallback.setBearing(0);
            fallback.setLatitude(0);
            fallback.setLongitude(0);
            fallback.setSpeed(0);

            fixType = WidgetResources.FixType.ILLEGAL;

            return fallback;
        }
    }

    private void showClockOutDialog() {
        // The dialog is passed to clockOut so that it is dismissed only after a successful report.
        // After a failed lookup, a name mismatch or a failed insert it stays open behind the
        // warning.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);

        LinearLayout llBorder = (LinearLayout) dialog.findViewById(R.id.llBorder);
        llBorder.setBackgroundDrawable(WidgetResources.getLocale(activity).getDrawable("editroute_border"));

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setText(getLabel(activity, "clock_out_dialog_title"));

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setText(getLabel(activity, "clock_out_dialog_message"));

        // Cancel button
        Button btnCancel = (Button) dialog.findViewById(R.id.btnNo);
        btnCancel.setBackgroundDrawable(WidgetResources.getLocale(activity).getDrawable("button_cancel"));
        btnCancel.setText(getLabel(activity, "clock_out_dialog_cancel"));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Logout button
        Button btnLogout = (Button) dialog.findViewById(R.id.btnYes);
        btnLogout.setBackgroundDrawable(WidgetResources.getLocale(activity).getDrawable("button_ok"));
        btnLogout.setText(getLabel(activity, "clock_out_dialog_logout"));
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored credential and its source are checked again, so logging out needs no
                // new input; clockOut matches the name it looks up against the session's token.
                clockOut(dialog, session.getUsername(), session.getPassword());
            }
        });

        dialog.show();
    }

    /**
     * The database work runs on a new thread, and every view, toast and dialog change is posted to
     * uiHandler.
     */
    public void clockIn() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // send record request
                StaffRecord record = PinCodeDatabase.getInstance().findPinAssignment(readCredential(), session.getPassword());

                // Java evaluates arguments left to right, so readCredential sets the password
                // before getPassword is read. A null record means the credential matched no staff
                // member.
                if (record != null) {
                    String workerName = record.getFirstName() + " " + record.getLastName();

                    session.setToken(workerName);
                    // readCredential is called a second time here, reading the fields or the tag
                    // again rather than reusing the value from the lookup.
                    session.setUsername(readCredential());

                    // The clock-in time is kept in whole seconds, and the session timestamp is
                    // rebuilt from it. For example, 1000123456789 ms becomes 1000123456 s and then
                    // 1000123456000 ms, so the milliseconds are lost.
                    int timestamp = (int) (new Date().getTime() / 1000);

                    // Speed is converted from metres per second to km/h, so 5 m/s gives 5 × 3600 /
                    // 1000 = 18. Bearing, accuracy and altitude are truncated to ints. fixType is
                    // read after the getLocation calls for time and position, so a missing fix is
                    // reported as ILLEGAL.
                    long rowId =
                            PinCodeDatabase.getInstance().insertPinReport(session.getUsername(), session.getPassword(), 71, timestamp, (int) (getLocation()
                                    .getTime() / 1000), getLocation().getLatitude(), getLocation().getLongitude(), fixType, (int) (getLocation().getSpeed() * 60 * 60 / 1000),
                                    (int) getLocation().getBearing(), satelliteCount, (int) getLocation().getAccuracy(), (int) getLocation().getAltitude(), 0, 0, 0, remark);

                    // A row id of -1 is treated as a failed insert: nothing is uploaded or
                    // persisted, and the session is cleared on the UI thread.
                    if (rowId != -1) {
                        // The upload runs on its own thread, so persisting and the view switch
                        // below do not wait for it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MessageSender.getInstance().sendMessages3(remark, getUploadEnabled());
                            }
                        }).start();

                        session.setTimestamp(new Date(timestamp * 1000L));

                        persistSession();

                        // Rebuilding through getCurrentView restores the session that was just
                        // persisted, so it picks the status view and starts its timer. onStart
                        // then notifies listeners of the clock-in.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeAllViews();
                                addView(getCurrentView(), new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

                                onStart();

                                Toast.makeText(activity, getLabel(activity, "clock_in_success_message"), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                session.clear();
                                WidgetResources.showWarningDialog(activity, getLabel(activity, "staff_tracker_error_6"));
                            }
                        });
                    }
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed lookup empties the PIN fields and drops the tag id, so the
                            // next attempt starts over.
                            clearPinFields();

                            session.clear();
                            WidgetResources.showWarningDialog(activity, getLabel(activity, "staff_tracker_error_2"));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * pin and staffId hold the credential and its source, either NFC or the session's stored
     * values. They are looked up again to confirm that the same worker is clocking out, but the
     * report itself uses the session's username and password.
     */
    private void clockOut(final Dialog dialog, final String pin, final String staffId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // send record request
                StaffRecord record = PinCodeDatabase.getInstance().findPinAssignment(pin, staffId);
                if (record != null) {
                    String workerName = record.getFirstName() + " " + record.getLastName();

                    // Workers are matched by full name only. Any other person's credential gets
                    // the same warning label as an unknown one, and nothing is written.
                    if (!workerName.equals(session.getToken())) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                WidgetResources.showWarningDialog(activity, getLabel(activity, "staff_tracker_error_2"));
                            }
                        });
                    } else {
                        // The report is built as on clock-in, except that 72 is passed in place of
                        // 71.
                        int timestamp = (int) (new Date().getTime() / 1000);

                        long rowId =
                                PinCodeDatabase.getInstance().insertPinReport(session.getUsername(), session.getPassword(), 72, timestamp,
                                        (int) (getLocation().getTime() / 1000), getLocation().getLatitude(), getLocation().getLongitude(), fixType, (int) (getLocation().getSpeed() * 60 * 60 / 1000),
                                        (int) getLocation().getBearing(), satelliteCount, (int) getLocation().getAccuracy(), (int) getLocation().getAltitude(), 0, 0, 0, remark);

                        if (rowId != -1) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MessageSender.getInstance().sendMessages3(remark, getUploadEnabled());
                                }
                            }).start();

                            // Clock-out removes the stored session and clears the one in memory, so a
                            // later tag or logout on this widget finds nobody clocked in.
                            clearSession();
                            session.clear();

                            stopGps();

                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, getLabel(activity, "clock_out_success_message"), Toast.LENGTH_LONG).show();

                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                    // Listeners get onStop; this method does not swap the login
                                    // view back in itself.
                                    PinClockWidget.this.onStop();
                                }
                            });
                        } else {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    WidgetResources.showWarningDialog(activity, getLabel(activity, "staff_tracker_error_6"));
                                }
                            });
                        }
                    }
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            WidgetResources.showWarningDialog(activity, getLabel(activity, "staff_tracker_error_2"));
                        }
                    });
                }
            }
        }).start();
    }

    /*
     * GPS
     */

    private void startGps() {
        // Any failure while creating the filter, parser or service is only printed. GPS may then
        // be left partly set up, with getLocation returning its fallback.
        try {
            gpsFilter = new GpsFilter(activity);

            //-- Start nmea service

            nmeaParser = new GpsParser();

            //-- Start location service

            gpsService = new GpsService(activity);
            gpsService.setListener(this);
            gpsService.setStatusListener(this);
            gpsService.start();

        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    private void stopGps() {
        // If GPS was never started, gpsService is null; the resulting exception is caught and
        // logged like any other failure.
        try {
            gpsService.setListener(null);
            gpsService.removeStatusListener(this);
            gpsService.stop();

        } catch (Throwable thr) {
            WidgetResources.logger.logException(getClass().getSimpleName(), "stopGPSService", thr);
        }

        // Setting the parser to null makes onNmeaReceived ignore any later sentences.
        nmeaParser = null;

        // This also stops the logger that all widgets share through WidgetResources.
        WidgetResources.logger.stop();
        gpsFilter = null;
    }

    public void setGpsEnabled(boolean enabled) {
        if (enabled) {
            startGps();
        } else {
            stopGps();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Before judging the location, the filter gets the current satellite count and the
            // dilution-of-precision values parsed from NMEA. A location that is not a 3D fix
            // leaves lastLocation and fixType unchanged.
            gpsFilter.setSatelliteCount(satelliteCount);
            gpsFilter.setHdop(GpsParser.getHdop());
            gpsFilter.setVdop(GpsParser.getVdop());

            if (gpsFilter.filter(location).isFix3D()) {
                lastLocation = location;
                fixType = WidgetResources.FixType.FIX3D;
            }
        } catch (Exception e) {
            WidgetResources.logger.logException(getClass().getSimpleName(), "onLocationChanged", e);
        }
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        // nmeaParser only acts as an on/off switch here. Parsing goes through the static
        // GpsParser, whose HDOP and VDOP onLocationChanged reads.
        if (nmeaParser != null)
            GpsParser.parseNmeaSentence(nmea);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            // Only satellite-status events update the count; all other GPS events are ignored.
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                try {
                    GpsStatus status = gpsService.readStatus(null);
                    satelliteCount = gpsService.countSatellites(gpsService.toList(status));
                } catch (Exception e) {
                    WidgetResources.logger.logException(getClass().getSimpleName(), "onGpsStatusChanged", e);
                }
                break;
            default:
                break;
        }
    }

    /*
     * Notify clock state
     */

    public void addListener(ClockStateListener listener) {
        // Duplicates are not checked, so a listener added twice is notified twice.
        listeners.add(listener);
    }

    @Override
    public void onStart() {
        // This fires after a successful clock-in. onStop fires after a clock-out, and onFinish
        // comes from the Cancel and Close buttons.
        for (ClockStateListener listener : listeners) {
            listener.onStart();
        }
    }

    @Override
    public void onStop() {
        for (ClockStateListener listener : listeners) {
            listener.onStop();
        }
    }

    @Override
    public void onFinish() {
        for (ClockStateListener listener : listeners) {
            listener.onFinish();
        }
    }

    /*
     * Override labels
     */

    public String getLabel(Context context, String key) {

        // A key mapped to null counts as not overridden.
        if (labelOverrides.get(key) == null) {
            return WidgetResources.getLocale(context).getString(key);
        } else {
            return labelOverrides.get(key);
        }
    }

    public void setReference(String ref) {
        this.reference = ref;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setRemark(String remark) {
        // The new remark applies only to reports and uploads that start after this call.
        this.remark = remark;
    }

    /*
     * =--------------------------------------------------------= *
     * ClockTimerHandler
     * =--------------------------------------------------------= *
     */

    class ClockTimerHandler extends Handler {

        /**
         * df formats the clock-in and current times in the default time zone, while bdf formats
         * the elapsed time in GMT, as buildStatusView does.
         */
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        SimpleDateFormat bdf;

        /**
         * Handler() binds to the looper of the constructing thread, so ticks run on the same
         * thread that builds the status view.
         */
        ClockTimerHandler() {
            super();

            bdf = new SimpleDateFormat("HH:mm");
            bdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            scheduleTick(1000);
        }

        /**
         * Each tick refreshes all three times from the current statusView and the session, then
         * schedules the next tick one second later. With the session cleared or the activity
         * destroyed, no tick is scheduled and the timer is dropped.
         */
        @Override
        public void handleMessage(Message msg) {
            Date clockIn = session.getTimestamp();
            if (clockIn == null || activity.isDestroyed()) {
                if (clockOutTimer == this) clockOutTimer = null;
                return;
            }

            TextView txtClockIn = (TextView) statusView.findViewById(R.id.txtClockIn);
            txtClockIn.setText(df.format(clockIn));

            Date now = new Date();
            // This repeats the elapsed-time calculation of buildStatusView every second, so the
            // minutes keep advancing.
            Date booking = new Date(now.getTime() - clockIn.getTime());

            TextView txtBookingTime = (TextView) statusView.findViewById(R.id.txtBookingTime);
            txtBookingTime.setText(bdf.format(booking));

            TextView txtClockOut = (TextView) statusView.findViewById(R.id.txtClockOut);
            txtClockOut.setText(df.format(new Date()));

            scheduleTick(1000);
        }

        public void scheduleTick(long delay) {
            // Removing pending what-0 messages first keeps at most one tick queued, even if
            // scheduleTick is called again before the last tick fires.
            removeMessages(0);

            Message msg = obtainMessage(0);
            sendMessageDelayed(msg, delay);
        }

    }


}
