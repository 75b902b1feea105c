package de.talrovik.android.inviu.routes.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.customcontrols.CustomControlListener;
import de.talrovik.android.inviu.routes.services.RoutesService;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Map screen: builds the info popup for a job or message row from the Jobs table and the
 * accept/reject follow-up dialogs, and sets up routing from the device position to a job or POI.
 */
public class Main extends MapHelper implements CustomControlListener {
    RelativeLayout rootLayout;
    float density;
    /**
     * -1 means nothing is selected.
     */
    public static int selectedIndex = -1;
    public static boolean busy;
    boolean friendsLoaded = false;
    boolean messagesLoaded = false;

    private RefreshHandler handler = new RefreshHandler();

    ImageView addressBarHiddenIcon;

    // Refreshes the status views on the UI thread whenever a message arrives.
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The refresh work is posted to the UI thread, so messages can be sent from any
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Debug info is updated only while initialisation is still running.
                    if (!initDone) {
                        updateDebugInfo();
                    }

                    updateStatusViews();
                    AppMain.checkStorageFull(Main.this);
                    AppMain.showRecordingLimitWarning(Main.this);
                    // While init is deferred, every refresh shows the connection and power-saving
                    // dialogs again.
                    if (deferredInit) {
                        showConnectionDialog();
                        showPowerSavingDialog();
                    }
                }
            });
        }

        public void scheduleDelayed(long delay) {
            // Any pending refresh is dropped before a new one is queued, so repeated calls
            // collapse into one refresh after the latest delay.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

    public int currentTab = 0;
    boolean debugModeEnabled = false;
    public static Dialog activeDialog;

    Dialog acceptDialog = null;
    Dialog acceptDialog2 = null;
    Dialog errorDialog = null;
    Dialog backgroundLocationDialog = null;
    Dialog aboutDialog = null;


    public void showMessageInfo(int id) {
        Cursor c = RoutesService.database.query("SELECT * FROM Jobs WHERE ID=" + id);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                // The new dialog replaces the acceptDialog field, and the accept and reject flows
                // later read that field to change or close this popup.
                acceptDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                acceptDialog.setContentView(R.layout.map_message_info);
                LinearLayout llBorder = (LinearLayout)acceptDialog.findViewById(R.id.llBorder);
                llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
                ImageView ivExit = (ImageView)acceptDialog.findViewById(R.id.ivExit);
                ivExit.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

                final ImageView ivAccept = (ImageView)acceptDialog.findViewById(R.id.ivAccept);
                // The row id travels in each view's tag so the click handlers can reload the row
                // by id when clicked, rather than reading from this cursor, which is closed once
                // the popup is shown.
                ivAccept.setTag((int) id);
                ivAccept.getLayoutParams().width = (int) (60*density);
                ivAccept.getLayoutParams().height = (int) (60*density);
                ivAccept.setScaleType(ImageView.ScaleType.FIT_CENTER);

                if (c.getString(c.getColumnIndex("type")).equals("J")) {
                    acceptDialog.findViewById(R.id.message_jobnumberholder).setVisibility(View.VISIBLE);
                    int serverState = c.getInt(c.getColumnIndex("state"));
                    // Only states 0 and 1 get a click listener on the accept icon; every other
                    // state just shows an icon, so the job can no longer be answered from this
                    // popup.
                    if (serverState == 0 || serverState == 1) {
                        ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_accept_job_popup"));
                        ivAccept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try
                                {
                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                    // The row is read again on click, so the dialog receives the
                                    // stored ID even if the row changed after the popup opened; if
                                    // the row is gone nothing happens.
                                    Cursor c = RoutesService.database.query("select * from Jobs where id=" + v.getTag());
                                    if (c != null) {
                                        if (c.getCount() > 0) {
                                            c.moveToFirst();
                                            showAcceptJobDialog(c.getInt(c.getColumnIndex("ID")));
                                        }
                                        c.close();
                                    }
                                }
                                catch (Exception e)
                                {
                                    AppMain.showInfoDialog(Main.this, e.getMessage());
                                }
                            }
                        });
                    } else if (serverState == 2) {
                        ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_accepted_glow"));
                    } else if (serverState == 3) {
                        ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_not_decided"));
                    } else if (serverState == 4) {
                        ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job"));
                    } else {
                        ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job"));
                    }
                } else if (c.getString(c.getColumnIndex("type")).equals("M")) {
                    ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_message"));
                } else if (c.getString(c.getColumnIndex("type")).equals("S")) {
                    ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_status_text"));
                } else if (c.getString(c.getColumnIndex("type")).equals("CM")) {
                    if (c.getString(c.getColumnIndex("serverState")).equals("SEND")) {
                        ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_send_message_popup"));
                    } else {
                        ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_sent_message"));
                    }
                }

                ImageView ivSend = (ImageView)acceptDialog.findViewById(R.id.ivSend);
                ivSend.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_send_message_popup"));
                final LinearLayout llSend = (LinearLayout)acceptDialog.findViewById(R.id.llSend);
                llSend.setTag((int) id);
                llSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent rte = new Intent(Main.this, StatusTextConversation.class);
                            rte.putExtra("parentId", (Integer) llSend.getTag());
                            startActivity(rte);
                        } catch (Exception e) {

                        }
                    }
                });

                ImageView btnNavigateToMessage = (ImageView)acceptDialog.findViewById(R.id.btnNavigateToMessage);
                if (c.getString(c.getColumnIndex("type")).equals("J")) {
                    btnNavigateToMessage.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_navigate_to_popup"));
                } else {
                    btnNavigateToMessage.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_message_navigate_to_popup"));
                }
                final LinearLayout llNavigateToMessage = (LinearLayout)acceptDialog.findViewById(R.id.llNavigateToMessage);
                llNavigateToMessage.setTag((int) id);
                llNavigateToMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // The route selection is cleared first so the route contains only this
                        // job.
                        AppMain.routeSelection.clear();
                        // Tags are set as Integer, so toString followed by parseInt gives back the
                        // same id.
                        routeToJob(Integer.parseInt(v.getTag().toString()));

                        if (acceptDialog != null) {
                            try {
                                acceptDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                ImageView btnCreatePOI = (ImageView)acceptDialog.findViewById(R.id.btnCreatePOI);
                btnCreatePOI.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_assigned_to_poi_popup"));
                final LinearLayout llCreatePOI = (LinearLayout)acceptDialog.findViewById(R.id.llCreatePOI);
                llCreatePOI.setTag((int) id);
                llCreatePOI.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is dismissed before the next screen opens; a dismiss failure
                        // is only printed, and the inner catch around printStackTrace is the only
                        // path that returns early.
                        try {
                            acceptDialog.dismiss();
                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                            } catch (Exception ex) {
                                AppMain.showInfoDialog(Main.this, ex.getMessage());
                                return;
                            }
                        }

                        try
                        {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            Cursor c = RoutesService.database.query("select * from Jobs where id=" + v.getTag());
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();
                                    // The POI editor takes its start position from these shared
                                    // AppMain fields instead of parameters, so they have to be set
                                    // before showPoiEditPopup is called.
                                    AppMain.latitudeBase = c.getDouble(c.getColumnIndex("lat"));
                                    AppMain.cachedDouble = c.getDouble(c.getColumnIndex("lng"));
                                    POI.showPoiEditPopup(Main.this, 0, false, null, null, null);
                                }
                                c.close();
                            }
                        }
                        catch (Exception e)
                        {
                            AppMain.showInfoDialog(Main.this, e.getMessage());
                        }
                    }
                });

                ImageView btnCreateGeonote = (ImageView)acceptDialog.findViewById(R.id.btnCreateGeonote);
                btnCreateGeonote.setImageDrawable(AppMain.getLocaleManager().getDrawable("list_geonote_popup"));
                final LinearLayout llCreateGeonote = (LinearLayout)acceptDialog.findViewById(R.id.llCreateGeonote);
                llCreateGeonote.setTag((int) id);
                llCreateGeonote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            acceptDialog.dismiss();
                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                            } catch (Exception ex) {
                                AppMain.showInfoDialog(Main.this, ex.getMessage());
                                return;
                            }
                        }

                        try
                        {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            Cursor c = RoutesService.database.query("select * from Jobs where id=" + v.getTag());
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();
                                    Geonotes.showGeonoteDialog(Main.this, 0, c.getDouble(c.getColumnIndex("lat")), c.getDouble(c.getColumnIndex("lng")), 0, 0);
                                }
                                c.close();
                            }
                        }
                        catch (Exception e)
                        {
                            AppMain.showInfoDialog(Main.this, e.getMessage());
                        }
                    }
                });

                TextView btnOpenGeoIntentLabel = (TextView)acceptDialog.findViewById(R.id.btnOpenGeoIntentLabel);
                btnOpenGeoIntentLabel.setText(AppMain.getLocaleManager().getString("map_location_externalapp"));
                ImageView btnOpenGeoIntent = (ImageView)acceptDialog.findViewById(R.id.btnOpenGeoIntent);
                btnOpenGeoIntent.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_navigation"));
                btnOpenGeoIntent.getLayoutParams().width = (int) (48*density);
                btnOpenGeoIntent.getLayoutParams().height = (int) (48*density);
                final LinearLayout llOpenGeoIntent = (LinearLayout)acceptDialog.findViewById(R.id.llOpenGeoIntent);
                llOpenGeoIntent.setTag((int) id);
                llOpenGeoIntent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            acceptDialog.dismiss();
                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                            } catch (Exception ex) {
                                AppMain.showInfoDialog(Main.this, ex.getMessage());
                                return;
                            }
                        }

                        try
                        {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            Cursor c = RoutesService.database.query("select * from Jobs where id=" + v.getTag());
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();
                                    // Unlike the POI and geonote actions, coordinates are read as
                                    // float here, which carries fewer significant digits than the
                                    // stored double.
                                    AppMain.openMapLocation(Main.this, c.getFloat(c.getColumnIndex("lat")), c.getFloat(c.getColumnIndex("lng")));
                                }
                                c.close();
                            }
                        }
                        catch (Exception e)
                        {
                            AppMain.showInfoDialog(Main.this, e.getMessage());
                        }
                    }
                });

                TextView btnNavigateToMessageLabel = (TextView)acceptDialog.findViewById(R.id.btnNavigateToMessageLabel);
                btnNavigateToMessageLabel.setText(AppMain.getLocaleManager().getString("map_jobinfo_routetojob"));
                TextView ivSendLabel = (TextView)acceptDialog.findViewById(R.id.ivSendLabel);
                ivSendLabel.setText(AppMain.getLocaleManager().getString("map_jobinfo_sharepoi"));
                TextView btnCreatePOILabel = (TextView)acceptDialog.findViewById(R.id.btnCreatePOILabel);
                btnCreatePOILabel.setText(AppMain.getLocaleManager().getString("map_jobinfo_createpoi"));
                TextView btnCreateGeonoteLabel = (TextView)acceptDialog.findViewById(R.id.btnCreateGeonoteLabel);
                btnCreateGeonoteLabel.setText(AppMain.getLocaleManager().getString("map_jobinfo_creategeonote"));


                TextView message_text =(TextView) acceptDialog.findViewById(R.id.message_text);
                message_text.setText(c.getString(c.getColumnIndex("messageText")));
                // Empty fields are hidden so the popup does not show blank rows; a null column
                // leaves the text empty and is hidden the same way.
                if (message_text.getText().equals(""))
                    message_text.setVisibility(View.GONE);
                else
                    message_text.setVisibility(View.VISIBLE);

                TextView message_description =(TextView) acceptDialog.findViewById(R.id.message_description);
                message_description.setText(c.getString(c.getColumnIndex("description")));
                if (message_description.getText().equals(""))
                    message_description.setVisibility(View.GONE);
                else
                    message_description.setVisibility(View.VISIBLE);

                // The timestamp column is taken as epoch milliseconds and shown in the device's
                // default time zone, e.g. 0 becomes 01/01/1970 0:00:00 in UTC.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
                TextView message_date =(TextView) acceptDialog.findViewById(R.id.message_date);
                message_date.setText(sdf.format(new Date(c.getLong(c.getColumnIndex("timestamp")))));
                // The formatter always produces text, so the date row is never hidden by this
                // check.
                if (message_date.getText().equals(""))
                    message_date.setVisibility(View.GONE);
                else
                    message_date.setVisibility(View.VISIBLE);

                TextView message_address =(TextView) acceptDialog.findViewById(R.id.message_address);
                message_address.setText(c.getString(c.getColumnIndex("address")));
                if (message_address.getText().equals(""))
                    message_address.setVisibility(View.GONE);
                else
                    message_address.setVisibility(View.VISIBLE);

                // A null job number counts as empty, and then the number view is hidden; its label
                // text is still set.
                String jobNumber = c.isNull(c.getColumnIndex("jobNumber")) ? "" : c.getString(c.getColumnIndex("jobNumber"));
                TextView message_jobnumbertext =(TextView) acceptDialog.findViewById(R.id.message_jobnumbertext);
                TextView message_jobnumber =(TextView) acceptDialog.findViewById(R.id.message_jobnumber);
                if (jobNumber.equals(""))
                    message_jobnumber.setVisibility(View.GONE);
                else
                    message_jobnumber.setText(jobNumber);
                message_jobnumbertext.setText(AppMain.getLocaleManager().getString("messages_jobnumber"));


                LinearLayout btnClose =(LinearLayout) acceptDialog.findViewById(R.id.btnClose);
                btnClose.getLayoutParams().width = (int)(60*(float)density);
                btnClose.getLayoutParams().height = (int)(60*(float)density);

                btnClose.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            acceptDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                acceptDialog.show();
            }

            // When the row exists the cursor is closed only after the popup is filled; every click
            // handler opens its own cursor by id.
            c.close();
        }
    }


    public void showAcceptJobDialog(final int id) {
        acceptDialog2 = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        acceptDialog2.setContentView(R.layout.accept_job_dialog);
        LinearLayout llBorder2 = (LinearLayout)acceptDialog2.findViewById(R.id.llBorder);
        llBorder2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

        TextView txtMessage = (TextView)acceptDialog2.findViewById(R.id.txtMessage);
        txtMessage.setText(AppMain.getLocaleManager().getString("messages_accept_dialogmessage"));

        Button b2 = (Button)acceptDialog2.findViewById(R.id.btnNo);
        b2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
        b2.setText(AppMain.getLocaleManager().getString("messages_accept_dialog_no"));
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reject confirmation opens before this dialog is dismissed, so it is created
                // while the accept dialog is still on screen.
                showRejectJobDialog(id);

                try
                {
                    acceptDialog2.dismiss();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }});

        Button b3 = (Button)acceptDialog2.findViewById(R.id.btnYes);
        b3.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        b3.setText(AppMain.getLocaleManager().getString("messages_accept_dialog_yes"));
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 2 is the accepted state: showMessageInfo shows the accepted icon for it
                // and no longer offers the accept action.
                RoutesService.database.setJobState(id, 2);
                // This reaches back into the info popup behind acceptDialog, so the accept flow
                // assumes showMessageInfo opened that popup first; the accepted icon replaces the
                // accept icon there and its click listener is removed so the job cannot be
                // accepted twice.
                ImageView ivAccept = (ImageView)acceptDialog.findViewById(R.id.ivAccept);
                ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_accepted_glow"));
                ivAccept.setOnClickListener(null);

                try {
                    acceptDialog2.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // The follow-up dialog comes after the new state has been saved and this dialog
                // dismissed.
                showAcceptJobDialog2(id);
            }});

        acceptDialog2.show();
    }

    public void showRejectJobDialog(final int id) {
        errorDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        errorDialog.setContentView(R.layout.accept_job_dialog);
        LinearLayout llBorder = (LinearLayout)errorDialog.findViewById(R.id.llBorder);
        llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

        TextView txtMessage = (TextView)errorDialog.findViewById(R.id.txtMessage);
        txtMessage.setText(AppMain.getLocaleManager().getString("messages_reject_dialogmessage"));

        Button b2 = (Button)errorDialog.findViewById(R.id.btnNo);
        b2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
        b2.setText(AppMain.getLocaleManager().getString("messages_reject_dialog_no"));
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    errorDialog.dismiss();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }});

        Button b3 = (Button)errorDialog.findViewById(R.id.btnYes);
        b3.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        b3.setText(AppMain.getLocaleManager().getString("messages_reject_dialog_yes"));
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 3 is stored on rejection; in showMessageInfo, state 3 selects the "not
                // decided" icon and only states 0 and 1 keep the accept button clickable.
                RoutesService.database.setJobState(id, 3);

                // integerIds, friendPoints and friendPictures are removed at the same index, so
                // the code relies on the three lists being kept parallel; if one list is shorter
                // the failure is logged and the lists can be left out of step.
                int index = AppMain.integerIds.indexOf(id);
                if (index != -1) {
                    try {
                        AppMain.integerIds.remove(index);
                        AppMain.friendPoints.remove(index);
                        AppMain.friendPictures.remove(index);
                    } catch (Exception e) {
                        AppMain.logException(e);
                    }
                }

                try {
                    // Confirming a rejection closes both the info popup and this confirmation.
                    acceptDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try
                {
                    errorDialog.dismiss();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }});

        errorDialog.show();
    }

    /**
     * Makes a route from the current position to the job: it shows the job on the map and leaves
     * only the own position and this job in the route items.
     */
    private void routeToJob(int id) {
        Cursor c = RoutesService.database.query("select * from Jobs where id=" + id);
        if (c != null) {
            // A missing row returns early and closes the cursor here; it is closed again at the
            // end only on the path where the row exists.
            if (c.getCount() == 0)
            {
                c.close();
                return;
            }
            c.moveToFirst();

            // The job is added to the shown ids only once; adding it also switches the filter to
            // ALL so the target is not hidden.
            if (!AppMain.integerIds.contains(id)) {
                AppMain.integerIds.add(id);
                AppMain.visibleFilter = AppMain.MapFilter.ALL;
            }

            // Old route items and planner points are removed so the route has exactly two items:
            // the own position first, then the target.
            AppMain.mapItems.clear();
            RoutePlannerActivity.routePoints.clear();
            AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.MYSELF, 0));
            AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.MESSAGE, id));
            if (AppMain.mainInstance != null) {
                // Asks for a fresh position; without a last known fix the user is only told to
                // wait for one and the route is not started.
                gpsRequester.requestUpdate(1L);
                if (AppMain.lastGeoPoint == null) {
                    Toast.makeText(AppMain.mainInstance.getApplicationContext(), AppMain.getLocaleManager().getString("checkfixposition"), Toast.LENGTH_LONG).show();
                } else {
                    // The ready flag is set before the tracker is handed the last fix that starts
                    // routing.
                    AppMain.ready = true;
                    AppMain.mainInstance.positionTracker.a().b(AppMain.lastGeoPoint);
                }
            }
        }
        c.close();
    }

    /**
     * Same steps as routeToJob, but for a Poi row, tracked in selectedIds and added as a POI map
     * item.
     */
    private void routeToPoi(int id) {
        Cursor c = RoutesService.database.query("select * from Poi where id=" + id);
        if (c != null) {
            if (c.getCount() == 0)
            {
                c.close();
                return;
            }
            c.moveToFirst();

            if (!AppMain.selectedIds.contains(id)) {
                AppMain.selectedIds.add(id);
                AppMain.visibleFilter = AppMain.MapFilter.ALL;
            }

            AppMain.mapItems.clear();
            RoutePlannerActivity.routePoints.clear();
            AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.MYSELF, 0));
            AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.POI, id));
            if (AppMain.mainInstance != null) {
                gpsRequester.requestUpdate(1L);
                if (AppMain.lastGeoPoint == null) {
                    Toast.makeText(AppMain.mainInstance.getApplicationContext(), AppMain.getLocaleManager().getString("checkfixposition"), Toast.LENGTH_LONG).show();
                } else {
                    AppMain.ready = true;
                    AppMain.mainInstance.positionTracker.a().b(AppMain.lastGeoPoint);
                }
            }
        }
        c.close();
    }
}
