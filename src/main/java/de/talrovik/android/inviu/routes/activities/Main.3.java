package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.RoutesOverlay;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenu;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenuListener;
import de.talrovik.android.inviu.routes.util.CameraHelper;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.receivers.LeisureAlarmReceiver;
import de.talrovik.android.inviu.routes.services.RoutesService;

public class Main extends MapHelper implements ContextMenuListener {

    static Dialog activeDialog2;
    public static int selectedIndex = -1;
    public static boolean manualRecording;

    public LinearLayout addressBar;
    RelativeLayout rootLayout;
    ImageView addressBarHiddenIcon;

    private RefreshHandler handler = new RefreshHandler();

    public int currentTab = 0;

    public Handler uiHandler2 = new Handler();

    private static Boolean gpsDialogVisible;

    boolean debugModeEnabled = false;

    Dialog gpsDialog = null, friendDialog = null, acceptDialog2 = null, aboutDialog2 = null;



    boolean finishRequested = false;


    public void clickDetails(View view) {
        // Tapping the hidden-bar icon (an ImageView) reopens the details bar, while any other view
        // hides it; the choice is saved under "show_details" so it persists.
        if (!(view instanceof ImageView)) {
            addressBar.setVisibility(View.GONE);
            addressBarHiddenIcon.setVisibility(View.VISIBLE);

            AppMain.prefsEditor.putBoolean("show_details", false);
            AppMain.prefsEditor.commit();
        } else {
            addressBar.setVisibility(View.VISIBLE);
            addressBarHiddenIcon.setVisibility(View.GONE);

            AppMain.prefsEditor.putBoolean("show_details", true);
            AppMain.prefsEditor.commit();

            final TextView bearingText = (TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvBearing);
            // The bearing text is resized to match the icon holder, but the holder has no size
            // until the address bar has been laid out after becoming visible, so the resize is
            // delayed by 100 ms.
            uiHandler2.postDelayed(new Runnable() {

                @Override
                public void run() {
                    final ImageView iv = (ImageView) findViewById(de.talrovik.android.inviu.routes.R.id.ivIconBearingHolder);

                    // A width of 0 means layout has not happened yet; the resize is skipped rather
                    // than giving the text a zero-sized box.
                    if (iv.getWidth() != 0) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv.getWidth(), iv.getHeight());
                        bearingText.setLayoutParams(params);
                    }
                }
            }, 100);
        }
    }

    public void toggleRecording(View view) {
        // With a security code set, stopping a running recording from the UI needs an unlock
        // first. A null view marks a call from code, which bypasses the unlock.
        if (!AppMain.preferences.getString("securitycode", "").equals("") && AppMain.pendingConfirm
                && (view != null)) {
            Options.showUnlockDialog(this, true, AppMain.getLocaleManager().getString("securitycodeunlock_stoprecording"));
        } else if (AppMain.pendingConfirm == false && !isGpsEnabled(this)) {
            showGpsDialog();
        } else {
            if (AppMain.pendingConfirm == true) {
                // While the leisure period is active, stopping is refused and the recording stays
                // on.
                if (LeisureAlarmReceiver.isInLeisurePeriod(this)) {
                    AppMain.showInfoDialog(this, AppMain.getLocaleManager()
                            .getString("leisuremode_active_message"));
                    return;
                } else {
                    AppMain.logMessage("RECORDING POINT from: toggleRecording()");
                    // One last point is recorded before the state flips to stopped, so the route
                    // ends at the current position.
                    RoutesService.recordPoint2(2, true);
                    AppMain.pendingConfirm = !AppMain.pendingConfirm;
                    gpsDialogVisible = false;
                }
            } else {

                // If location permission is missing, nothing is changed, so the route lists are
                // not cleared until recording can really start.
                if (!ensureLocationPermissions()) {
                    return;
                }
                // All route buffers are emptied together before a new recording starts, so no
                // points from an earlier route carry over.
                AppMain.geoPoints.clear();
                AppMain.idList.clear();
                AppMain.distances.clear();
                AppMain.routeNames.clear();
                AppMain.floatValues.clear();
                AppMain.pendingConfirm = !AppMain.pendingConfirm;

                // Start location logging service:
                if (RoutesService.instance == null) {
                    Intent startIntent = new Intent("com.example.android.apis.FOREGROUND");
                    startIntent.setClass(this, RoutesService.class);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(startIntent);
                    } else {
                        startService(startIntent);
                    }
                }

            }
            checkRecording2();

            // The saved preference, the static manualRecording flag and pendingConfirm all end up
            // holding the same recording state.
            AppMain.prefsEditor.putBoolean("manualRecordRoute", AppMain.pendingConfirm);
            AppMain.prefsEditor.commit();

            manualRecording = AppMain.pendingConfirm;

            LeisureAlarmReceiver.leisureModeActive = false;


            if (view != null) {
                // Hiding the keyboard throws when no view has focus; that case is ignored on
                // purpose.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    // Hide softkeyboard
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ex) {
                    // ignore exception
                }
            }
        }

        // A finish that was requested earlier is carried out only after the toggle has run, so the
        // recording state is saved before the activity closes.
        if (finishRequested) {
            finishRequested = false;
            finish();
        }
    }

    public void toggleFollow(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Hide softkeyboard
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            // ignore exception
        }
        if ((AppMain.lastGeoPoint != null) && (mapView != null)
                && mapView.isShown()) {
            // When friends are being followed, the zoom is set to frame them; otherwise the map
            // only centers on the last own position.
            if (AppMain.visibleFriendIds.size() > 0) {
                zoomToFollow2();
            } else if (AppMain.lastGeoPoint != null) {
                mapController.b(AppMain.lastGeoPoint);
            }
        }

        // Set even when the map could not be moved, so later refreshes treat the screen as ready.
        AppMain.ready = true;

        refreshFollowButtons();
    }

    // Builds and shows the context menu that matches currentTab
    public void showContextMenu(LinearLayout loc) {

        Log.e("onCreateContextMenu()", "ENTER!!!");
        // The zoom controls are hidden before the menu opens so the two do not overlap.
        zoomHolder.setVisibility(View.GONE);
        zoomHolder.clearAnimation();
        AppMain.applySettings((Activity) this, (Intent) null);

        ContextMenu m = new ContextMenu(this, mapView);
        // Each tab has its own item set. Tabs 5 and 6 open a screen instead of a menu and return
        // before m.show(). Any other tab value shows an empty menu.
        if (currentTab == 1) {
            m.addItem(AppMain.getLocaleManager().getString("map_createpoi"), 500);

            m.addItem(AppMain.getLocaleManager().getString("map_creategeonote"), 1);

            m.addItem(AppMain.getLocaleManager().getString("map_send_location"), 10001);

            // With two or more map items a route plan is already under way, so the entry reads as
            // "stop" rather than "start"; both use item 10000.
            if (AppMain.mapItems.size() >= 2) {
                m.addItem(AppMain.getLocaleManager().getString("routeplanner_context_title_stop"), 10000);
            } else {
                m.addItem(AppMain.getLocaleManager().getString("routeplanner_context_title"), 10000);
            }
            m.addItem(AppMain.getLocaleManager().getString("map_contextmenu_externalapp"), 20000);
        } else if (currentTab == 2) {
            m.addItem(AppMain.getLocaleManager().getString("map_createpoi"), 500);

            m.addItem(AppMain.getLocaleManager().getString("map_creategeonote"), 1);

            m.addItem(AppMain.getLocaleManager().getString("map_send_location"), 10001);

            if (AppMain.pendingConfirm) {
                m.addItem(AppMain.getLocaleManager().getString("routedetails"), 4);
            }

            if (AppMain.mapItems.size() >= 2) {
                m.addItem(AppMain.getLocaleManager().getString("routeplanner_context_title_stop"), 10000);
            } else {
                m.addItem(AppMain.getLocaleManager().getString("routeplanner_context_title"), 10000);
            }

            m.addItem(AppMain.getLocaleManager().getString("map_contextmenu_externalapp"), 20000);
        } else if (currentTab == 3) {

            // The entry toggles: it offers to stop following when the active route id is already
            // followed (item 7), and to start following otherwise (item 6).
            if (AppMain.visibleFriendIds.contains(AppMain.activeRouteId)) {
                m.addItem(AppMain.getLocaleManager().getString("mainactivity_stopfollowme"), 7);
            } else {
                m.addItem(AppMain.getLocaleManager().getString("mainactivity_followme"), 6);
            }
        } else if (currentTab == 4) {

            m.addItem(AppMain.getLocaleManager().getString("friends_assignfromlist"), 1000);

            if (Geonotes.enterMode) {
                m.addItem(AppMain.getLocaleManager().getString("friends_copyfromleave"), 1001);
            } else {
                m.addItem(AppMain.getLocaleManager().getString("friends_copyfromenter"), 1002);
            }
        } else if (currentTab == 5) {
            showPoiInfo(AppMain.viewHeight.intValue());
            return;
        } else if (currentTab == 6) {
            Intent intent = new Intent(this, PictureGallery.class);
            intent.putExtra("id", 0);
            intent.putExtra("type", "");
            intent.putExtra("pictureId", AppMain.screenDpi);
            startActivity(intent);
            return;
        } else if (currentTab == 7) {
            m.addItem(AppMain.getLocaleManager().getString("map_createpoi"), 500);

            m.addItem(AppMain.getLocaleManager().getString("map_creategeonote"), 1);

            m.addItem(AppMain.getLocaleManager().getString("map_send_location"), 10001);

            if (AppMain.mapItems.size() >= 2) {
                m.addItem(AppMain.getLocaleManager().getString("routeplanner_context_title_stop"), 10000);
            } else {
                m.addItem(AppMain.getLocaleManager().getString("routeplanner_context_title"), 10000);
            }
            m.addItem(AppMain.getLocaleManager().getString("map_contextmenu_externalapp"), 20000);
            m.addItem(AppMain.getLocaleManager().getString("map_drag_geonote"), 3000);
            m.addItem(AppMain.getLocaleManager().getString("map_delete_geonote"), 3001);
            m.addItem(AppMain.getLocaleManager().getString("map_edit_geonote"), 3002);
        }
        m.show();
    }

    @Override
    public boolean onContextItemClick(int item) {
        AppMain.applySettings((Activity) this, (Intent) null);
        // Item ids come from showContextMenu and from the 10001 submenu; any id not listed returns
        // false.
        if (item == 500) {
            showDialog(1);
        } else if (item == 1) // New Geonote
        {
            showDialog(2);
        } else if (item == 2) {
            try {
                // Coordinates are only shared once a position fix exists.
                if (ensurePositionFixed()) {
                    String body = AppMain.getLocaleManager().getString("mycurrentlocation") + "  "
                            + AppMain.emptyLocation.getLatitude() + ", "
                            + AppMain.emptyLocation.getLongitude() + "  -  https://maps.example/osm?b="
                            + Double.toString(AppMain.emptyLocation.getLatitude()).replace(",", ".") + "&l="
                            + Double.toString(AppMain.emptyLocation.getLongitude()).replace(",", ".");

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent
                            .putExtra(Intent.EXTRA_SUBJECT, AppMain.getLocaleManager()
                                    .getString("mycurrentlocation"));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(Intent.createChooser(sendIntent, AppMain.getLocaleManager().getString(
                            "sendlocation")));
                }
            } catch (Exception ex) {
                Log.e(getClass().getName(), "Error location sending", ex);
            }
        } else if (item == 3) {
            try {
                String body = "";
                // Without a last point, a hint to get a fix replaces the coordinates, but the map
                // image is still sent.
                if (AppMain.lastGeoPoint != null) {
                    body = AppMain.getLocaleManager().getString("mycurrentlocation") + "  "
                            + AppMain.emptyLocation.getLatitude() + ", "
                            + AppMain.emptyLocation.getLongitude() + "  -  https://maps.example/osm?b="
                            + Double.toString(AppMain.emptyLocation.getLatitude()).replace(",", ".") + "&l="
                            + Double.toString(AppMain.emptyLocation.getLongitude()).replace(",", ".");
                } else {
                    body = AppMain.getLocaleManager().getString("checkfixposition");
                }
                String imageUri = saveMapImage();

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // The receiving app needs read access to the saved image URI.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.putExtra("sms_body", body);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, AppMain.getLocaleManager().getString(
                        "currentlocation_send_title"));
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
                sendIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(sendIntent, AppMain.getLocaleManager().getString(
                        "sendmapimage")));
            } catch (Exception ex) {
                Log.e(getClass().getName(), "Error image sending", ex);
            }
        } else if (item == 4) {
            Intent intent = new Intent(this, RouteDetails.class);
            intent.putExtra("routeId", AppMain.lastPollMillis);
            startActivity(intent);
        } else if (item == 6) {
            AppMain.visibleFriendIds.add(AppMain.activeRouteId);

            SharedPreferences.Editor editor = AppMain.preferences.edit();
            // The set's toString looks like "[3, 7]"; cutting off the brackets stores "3, 7". An
            // empty set is stored as an empty string.
            editor.putString("idFollowedFriends", AppMain.visibleFriendIds.toString().substring(1,
                    AppMain.visibleFriendIds.toString().length() - 1));

            editor.commit();

            loadFriends(this, AppMain.activeRouteId.intValue());

            // The active route id is cleared after use, so a later item 6 or 7 without a new
            // selection would fail on intValue().
            AppMain.activeRouteId = null;
        } else if (item == 7) {
            AppMain.visibleFriendIds.remove(AppMain.activeRouteId);

            SharedPreferences.Editor editor = AppMain.preferences.edit();
            editor.putString("idFollowedFriends", AppMain.visibleFriendIds.toString().substring(1,
                    AppMain.visibleFriendIds.toString().length() - 1));

            editor.commit();

            loadFriends(this, AppMain.activeRouteId.intValue());

            AppMain.activeRouteId = null;
        } else if (item == 28) {
            showDialog(3);
        } else if (item == 1000) {
            // Friends can only be attached to a saved geonote, so a new one is saved first and its
            // id is stored on the name field's tag.
            if (Geonotes.geonoteId != 0) {
                Intent intentFriends = new Intent(this, Friends.class);
                intentFriends.putExtra("calledFromGeonotes", true);
                intentFriends.putExtra("geonoteEnter2", Geonotes.enterMode);
                intentFriends.putExtra("geonoteId2", Geonotes.geonoteId);
                startActivityForResult(intentFriends, 4);
            } else {
                int result = Geonotes.saveGeonote(this, Geonotes.poiId, Geonotes.pictureId, true);

                // A result of -1 means the save failed, and the friends list is then not opened.
                if (result != -1) {
                    Geonotes.geonoteId = result;

                    EditText txt = (EditText) Geonotes.popupWindow.getContentView().findViewById(
                            de.talrovik.android.inviu.routes.R.id.txtName);
                    txt.setTag(Geonotes.geonoteId);

                    Intent intentFriends = new Intent(this, Friends.class);
                    intentFriends.putExtra("calledFromGeonotes", true);
                    intentFriends.putExtra("geonoteEnter2", Geonotes.enterMode);
                    intentFriends.putExtra("geonoteId2", Geonotes.geonoteId);
                    startActivityForResult(intentFriends, 4);
                }
            }
        } else if (item == 1001) // Leave to Enter
        {
            // Copies the friends assigned for the other direction into the current one. The inner
            // query skips friends who are already assigned, so repeated use adds no duplicates.
            Cursor cursor = RoutesService.database.query("SELECT * FROM FriendsToGeonote WHERE geonoteId="
                    + Geonotes.geonoteId + " AND enter=" + (!Geonotes.enterMode ? 1 : 0));

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        Cursor cursorDup = RoutesService.database.query("SELECT * FROM " +
                                "FriendsToGeonote WHERE geonoteId="
                                + cursor.getInt(cursor.getColumnIndex("geonoteId")) + " AND "
                                + "friendId=" + cursor.getInt(cursor.getColumnIndex("friendId")) +
                                " AND enter=" + (Geonotes.enterMode ? 1 : 0));
                        if (cursorDup != null) {
                            if (cursorDup.getCount() == 0) {
                                RoutesService.database.addFriendToGeonote(cursor.getInt(cursor.getColumnIndex("friendId")),
                                        cursor.getLong(cursor.getColumnIndex("geonoteId")), Geonotes.enterMode, false);
                            }
                            cursorDup.close();
                        } else {
                            RoutesService.database.addFriendToGeonote(cursor.getInt(cursor.getColumnIndex("friendId")),
                                    cursor.getLong(cursor.getColumnIndex("geonoteId")), Geonotes.enterMode, false);
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            Geonotes.updateFriendIcons();
        } else if (item == 1002) // Enter to Leave
        {
            Cursor cursor = RoutesService.database.query("SELECT * FROM FriendsToGeonote WHERE geonoteId="
                    + Geonotes.geonoteId + " AND enter=" + (!Geonotes.enterMode ? 1 : 0));

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        Cursor cursorDup = RoutesService.database.query("SELECT * FROM " +
                                "FriendsToGeonote WHERE geonoteId="
                                + cursor.getInt(cursor.getColumnIndex("geonoteId")) + " AND "
                                + "friendId=" + cursor.getInt(cursor.getColumnIndex("friendId")) +
                                " AND enter=" + (Geonotes.enterMode ? 1 : 0));
                        if (cursorDup != null) {
                            if (cursorDup.getCount() == 0) {
                                RoutesService.database.addFriendToGeonote(cursor.getInt(cursor.getColumnIndex("friendId")),
                                        cursor.getLong(cursor.getColumnIndex("geonoteId")), Geonotes.enterMode, false);
                            }
                            cursorDup.close();
                        } else {
                            RoutesService.database.addFriendToGeonote(cursor.getInt(cursor.getColumnIndex("friendId")),
                                    cursor.getLong(cursor.getColumnIndex("geonoteId")), Geonotes.enterMode, false);
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            Geonotes.updateFriendIcons();
        } else if (item == 10000) {
            final Intent routePlannerIntent = new Intent(this, RoutePlannerActivity.class);
            startActivity(routePlannerIntent);
        } else if (item == 10001) {
            ContextMenu m = new ContextMenu(this, mapView);

            m.addItem(AppMain.getLocaleManager().getString("coordinates"), 2);
            m.addItem(AppMain.getLocaleManager().getString("mapimage"), 3);
            m.addItem(AppMain.getLocaleManager().getString("map_contextmenu_externalapp"), 20000);

            m.show();
        } else if (item == 20000) {
            AppMain.openMapLocation(this, AppMain.latitudeBase.floatValue(), AppMain.cachedDouble.floatValue());
        } else if (item == 3000) {
            // The same item both starts and cancels drag editing.
            if (RoutesOverlay.isEditing() == false) {
                int index = 0;

                // If the selected id is not in routeOrder, the index stays 0.
                for (int i = 0; i < AppMain.routeOrder.size(); i++) {
                    if (AppMain.selectedId.equals(AppMain.routeOrder.get(i))) {
                        index = i;
                        break;
                    }
                }

                RoutesOverlay.startEditing(AppMain.selectedId.intValue(), index);
            } else {
                RoutesOverlay.reset();
            }
        } else if (item == 3001) {
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(de.talrovik.android.inviu.routes.R.layout.dialogex_dialog_yesno_textview);

            LinearLayout llBorder = (LinearLayout) dialog
                    .findViewById(de.talrovik.android.inviu.routes.R.id.llBorder);
            llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

            // Title:
            TextView textViewTitle = (TextView) dialog
                    .findViewById(de.talrovik.android.inviu.routes.R.id.txtTitle);
            textViewTitle.setText(AppMain.getLocaleManager().getString("warning"));

            TextView textViewMessage = (TextView) dialog
                    .findViewById(de.talrovik.android.inviu.routes.R.id.txtMessage);
            textViewMessage.setText(AppMain.getLocaleManager().getString("map_delete_geonote_message"));

            // No button:
            Button btnNo = (Button) dialog.findViewById(de.talrovik.android.inviu.routes.R.id.btnNo);
            btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
            btnNo.setText(AppMain.getLocaleManager().getString("map_delete_geonote_message_no"));

            // The "no" button ends the dialog
            btnNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {

                        dialog.dismiss();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Yes button:
            Button btnYes = (Button) dialog
                    .findViewById(de.talrovik.android.inviu.routes.R.id.btnYes);
            btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
            btnYes.setText(AppMain.getLocaleManager().getString("map_delete_geonote_message_yes"));

            // The "yes" button deletes the geonote and ends the dialog
            btnYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The query only matches geonotes whose myGeonotes is not 1, so those are
                    // never deleted here.
                    Cursor geoNote = RoutesService.database.query("select * from Geonotes where id="
                            + AppMain.selectedId + " AND myGeonotes<>1");
                    if ((geoNote != null) && (geoNote.getCount() != 0)) {
                        geoNote.moveToFirst();

                        // Remove marker from order array:
                        if (AppMain.routeOrder.contains(AppMain.selectedId)) {
                            AppMain.routeOrder.remove(AppMain.routeOrder.indexOf(AppMain.selectedId));
                        }

                        // Friend links are deleted before the geonote itself so that no rows are
                        // left pointing at it.
                        RoutesService.database.execute("delete from " +
                                "FriendsToGeonote where geonoteId=" + AppMain.selectedId);
                        RoutesService.database.execute("delete from " +
                                "Geonotes where id=" + AppMain.selectedId);
                        mapView.invalidate();
                    }
                    geoNote.close();
                    // The selection is cleared and geonotes reloaded whether or not a delete took
                    // place.
                    AppMain.selectedId = null;
                    loadGeonotes();
                    try {

                        dialog.dismiss();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            dialog.show();
        } else if (item == 3002) {
            Intent geonotesIntent = new Intent(this, Geonotes.class);
            geonotesIntent.putExtra("editGeonoteId", AppMain.selectedId);
            startActivity(geonotesIntent);
            AppMain.selectedId = null;
        } else {
            return false;
        }
        return true;
    }


    public void takePicture(View view) {
        CameraHelper.startImageCapture(this);
    }

    class SuggestionHandler extends Handler {

        AutoCompleteTextView searchField;

        SuggestionHandler(AutoCompleteTextView searchField) {
            this.searchField = searchField;
        }

        @Override
        public void handleMessage(Message msg) {

            (new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Main.this,
                                de.talrovik.android.inviu.routes.R.layout.simple_dropdown_item_1line,
                                RoutesService.searchAddresses(searchField.getText().toString()));

                        // The adapter is built off the main thread but must be attached to the
                        // view on it, hence the post through uiHandler2.
                        uiHandler2.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    searchField.setAdapter(adapter);
                                    searchField.showDropDown();
                                } catch (Exception ex) {
                                    // ignore
                                }
                            }
                        });
                    } catch (Exception ex) {
                        // A failed lookup silently leaves the previous suggestions in place;
                        // nothing is shown to the user.
                        return;
                    }
                }
            })).start();
        }

        public void scheduleSearch(long delay) {
            // Dropping any pending message first makes this a debounce: rapid typing keeps pushing
            // the search back, and only the last call within the delay fires. For example, three
            // calls 100 ms apart with a 500 ms delay produce one search, 500 ms after the third
            // call.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

    SuggestionHandler delayedHandler;

    class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Handler messages may be dispatched on whatever looper this handler was created on,
            // so every view update is wrapped in runOnUiThread to keep it on the main thread
            // regardless of where scheduleDelayed was called.
            Main.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The debug info is only refreshed while initialization is still running.
                    if (!initDone) {
                        updateDebugInfo();
                    }

                    updateStatusViews();

                    AppMain.checkStorageFull((Context) Main.this);
                    AppMain.refresh(Main.this);

                    // Once initialization has been deferred, each refresh tries the connection and
                    // power-saving dialogs.
                    if (deferredInit) {
                        showConnectionDialog();
                        showPowerSavingDialog();
                    }
                }
            });

        }

        public void scheduleDelayed(long delay) {
            // Same debounce as the search handler: only one refresh is ever pending, and each new
            // call restarts the delay.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }
}
