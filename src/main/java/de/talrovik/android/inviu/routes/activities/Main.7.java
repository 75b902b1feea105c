package de.talrovik.android.inviu.routes.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteItem;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenuListener;
import java.text.NumberFormat;

public class Main extends MapHelper implements ContextMenuListener {

    public static int selectedIndex = -1;
    public int currentTab = 0;

    RelativeLayout rootLayout;

    Dialog gpsDialog = null;
    Dialog acceptDialog2 = null;

    boolean debugVisible = false;
    boolean friendsLoaded = false;
    float density;

    /**
     * Handler that refreshes the status views and runs the storage and recording checks on the UI thread.
     */
    class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // All view updates below go through runOnUiThread, so the refresh body runs on the UI
            // thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Debug info is refreshed only until initDone is set. After that, only the
                    // status views and checks run.
                    if (!initDone)
                        updateDebugInfo();
                    updateStatusViews();

                    AppMain.checkStorageFull(Main.this);

                    AppMain.showRecordingLimitWarning(Main.this);

                    // The connection and power-saving dialogs are shown on every refresh while
                    // deferredInit is set.
                    if (deferredInit) {
                        showConnectionDialog();
                        showPowerSavingDialog();
                    }
                }
            });
        }

        public void scheduleDelayed(long milliseconds) {
            // Drops any refresh still pending, so repeated calls collapse into a single refresh
            // that fires after the latest delay.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), milliseconds);
        }
    };

    public void showFriendInfo(int friendId) {

        final int id = friendId;

        final RouteItem route = buildFriendItem(friendId);

        // If buildFriendItem finds nothing for this id, no dialog is built or shown.
        if (route != null) {
            gpsDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            gpsDialog.setContentView(R.layout.map_friends_info);

            LinearLayout llBorder = (LinearLayout) gpsDialog.findViewById(R.id.llBorder);
            llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
            ImageView ivExit = (ImageView) gpsDialog.findViewById(R.id.ivExit);
            ivExit.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

            final ImageView btnTrack = (ImageView) gpsDialog.findViewById(R.id.photo);

            btnTrack.setTag(friendId);
            // Sizes are in density-independent units converted to pixels. For example, 60 ×
            // density 2.0 gives a 120 px square.
            btnTrack.getLayoutParams().width = (int) (60.f * density);
            btnTrack.getLayoutParams().height = (int) (60.f * density);
            btnTrack.setScaleType(ScaleType.FIT_CENTER);
            btnTrack.setImageBitmap(route.getImage());

            ImageView ivThumb = (ImageView) gpsDialog.findViewById(R.id.angle);
            ivThumb.getLayoutParams().width = (int) (20.f * density);
            ivThumb.getLayoutParams().height = (int) (20.f * density);
            ivThumb.setImageBitmap(route.getThumbnail());

            // The angle view is hidden when there is no thumbnail, so it takes up no layout space.
            if (route.getThumbnail() == null)
                ivThumb.setVisibility(View.GONE);
            else
                ivThumb.setVisibility(View.VISIBLE);

            TextView tvAuthor = (TextView) gpsDialog.findViewById(R.id.fullname);
            tvAuthor.setText(route.getTitle());
            // Each text field is hidden (GONE) when its value is empty, so blank rows collapse.
            // The same rule applies to the link, description, address and notes fields below.
            if (tvAuthor.getText().equals(""))
                tvAuthor.setVisibility(View.GONE);
            else
                tvAuthor.setVisibility(View.VISIBLE);

            TextView tvLink = (TextView) gpsDialog.findViewById(R.id.mynickname);
            tvLink.setText(route.getUrl());
            if (tvLink.getText().equals(""))
                tvLink.setVisibility(View.GONE);
            else
                tvLink.setVisibility(View.VISIBLE);

            TextView tvDescription = (TextView) gpsDialog.findViewById(R.id.tags);
            tvDescription.setText(route.getDescription());
            if (tvDescription.getText().equals(""))
                tvDescription.setVisibility(View.GONE);
            else
                tvDescription.setVisibility(View.VISIBLE);

            TextView tvEmail = (TextView) gpsDialog.findViewById(R.id.distanceLabel);
            tvEmail.setText(AppMain.getLocaleManager().getFormattedString("trackable_distancedescription", null, ""));

            TextView tvPublic = (TextView) gpsDialog.findViewById(R.id.distance);
            tvPublic.setText(route.getSummary());
            // The distance label and its value are shown or hidden together, based only on the
            // summary.
            if (route.getSummary().equals("")) {
                tvPublic.setVisibility(View.GONE);
                tvEmail.setVisibility(View.GONE);
            }
            else {
                tvPublic.setVisibility(View.VISIBLE);
                tvEmail.setVisibility(View.VISIBLE);
            }

            TextView tvUpdated = (TextView) gpsDialog.findViewById(R.id.date);
            tvUpdated.setText(route.getAddress());
            if (tvUpdated.getText().equals(""))
                tvUpdated.setVisibility(View.GONE);
            else
                tvUpdated.setVisibility(View.VISIBLE);

            TextView tvTrackableId = (TextView) gpsDialog.findViewById(R.id.address);
            tvTrackableId.setText(route.getNotes());
            if (tvTrackableId.getText().equals(""))
                tvTrackableId.setVisibility(View.GONE);
            else
                tvTrackableId.setVisibility(View.VISIBLE);

            // No fraction digits and no grouping, so 1234.6 is formatted as "1235" rather than
            // "1,234.6".
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(0);
            numberFormat.setGroupingUsed(false);

            // The speed row is filled only when a Friends row exists for this index. Otherwise the
            // speed view keeps whatever text the layout gives it.
            Cursor cursor = RoutesService.database.query("SELECT * FROM Friends WHERE ID=" + route.getIndex());
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    TextView tvSpeed = (TextView) gpsDialog.findViewById(R.id.speed);
                    String strSpeed;
                    // Any unit setting other than "Metric", including a missing key, falls back to
                    // the default "Metric". Only an explicitly different value switches to mph.
                    if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
                        strSpeed = numberFormat.format(cursor.getFloat(cursor.getColumnIndex("speed"))) + " "
                                + AppMain.getLocaleManager().getString("kmh");
                    }
                    else {
                        // Converts the stored km/h speed to mph. For example, 100 km/h ×
                        // 0.621371192237334 ≈ 62.14, which numberFormat renders as "62".
                        double d = (cursor.getFloat(cursor.getColumnIndex("speed")) * 0.621371192237334);
                        strSpeed = numberFormat.format(d) + " " + AppMain.getLocaleManager().getString("mph");
                    }
                    tvSpeed.setText(strSpeed);
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }

            TextView tvSpeedLabel = (TextView) gpsDialog.findViewById(R.id.speedLabel);
            tvSpeedLabel.setText(AppMain.getLocaleManager().getString("map_trackableinfo_speed"));

            LinearLayout btnClose = (LinearLayout) gpsDialog.findViewById(R.id.btnClose);
            btnClose.getLayoutParams().width = (int) (60.f * density);
            btnClose.getLayoutParams().height = (int) (60.f * density);
            btnClose.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A failing dismiss is only printed, so closing never throws out of the click
                    // handler.
                    try {
                        gpsDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            ImageView btnFollow;
            btnFollow = (ImageView) gpsDialog.findViewById(R.id.ivFollow);
            btnFollow.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_follow"));
            btnFollow.getLayoutParams().width = (int) (48.f * density);
            btnFollow.getLayoutParams().height = (int) (48.f * density);

            // The follow button starts with the icon and label matching the current follow state.
            // The click handler below flips both.
            if (AppMain.visibleFriendIds.contains(route.getIndex())) {
                btnFollow.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_unfollow"));

                TextView tv = (TextView) gpsDialog.findViewById(R.id.ivFollowLabel);
                tv.setText(AppMain.getLocaleManager().getString("map_trackableinfo_stopfollowing"));
            }
            else {
                btnFollow.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_follow"));

                TextView tv = (TextView) gpsDialog.findViewById(R.id.ivFollowLabel);
                tv.setText(AppMain.getLocaleManager().getString("map_trackableinfo_followtrackable"));
            }

            LinearLayout btnFollow2 = (LinearLayout) gpsDialog.findViewById(R.id.llFollow);
            btnFollow2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggles follow state: the id is added if absent and removed otherwise. The
                    // preference is rewritten right away with commit().
                    if (!AppMain.visibleFriendIds.contains(route.getIndex())) {
                        AppMain.visibleFriendIds.add(route.getIndex());
                        Editor e = AppMain.preferences.edit();
                        // Stores the followed ids as the list's toString() with the surrounding
                        // brackets cut off. For example, [3, 7] becomes "3, 7", and an empty list
                        // ("[]") becomes "". Whatever reads "idFollowedFriends" back has to parse
                        // this comma-and-space form.
                        e.putString(
                                "idFollowedFriends",
                                AppMain.visibleFriendIds.toString().substring(1,
                                        AppMain.visibleFriendIds.toString().length() - 1));
                        e.commit();

                        ((ImageView) gpsDialog.findViewById(R.id.ivFollow)).setImageDrawable(AppMain.getLocaleManager().getDrawable(
                                "icon_unfollow"));

                        ((TextView) gpsDialog.findViewById(R.id.ivFollowLabel)).setText(AppMain.getLocaleManager().getString(
                                "map_trackableinfo_stopfollowing"));
                    }
                    else {
                        AppMain.visibleFriendIds.remove(route.getIndex());
                        Editor e = AppMain.preferences.edit();
                        e.putString(
                                "idFollowedFriends",
                                AppMain.visibleFriendIds.toString().substring(1,
                                        AppMain.visibleFriendIds.toString().length() - 1));
                        e.commit();

                        ((ImageView) gpsDialog.findViewById(R.id.ivFollow)).setImageDrawable(AppMain.getLocaleManager().getDrawable(
                                "icon_follow"));

                        ((TextView) gpsDialog.findViewById(R.id.ivFollowLabel)).setText(AppMain.getLocaleManager().getString(
                                "map_trackableinfo_followtrackable"));
                    }

                    // Friends are reloaded after the follow set changes, before the dialog closes.
                    loadFriends(Main.this, route.getIndex());

                    // The photo is refreshed from the shared bitmap cache for this friend.
                    btnTrack.setImageBitmap(AppMain.bitmapById.get(route.getIndex()));

                    try {
                        gpsDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            ImageView btnRoute;
            btnRoute = (ImageView) gpsDialog.findViewById(R.id.ivRoutePath);
            btnRoute.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_trackable"));
            btnRoute.getLayoutParams().width = (int) (48.f * density);
            btnRoute.getLayoutParams().height = (int) (48.f * density);

            LinearLayout btnRoute2 = (LinearLayout) gpsDialog.findViewById(R.id.llRoutePath);
            btnRoute2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // All existing map items, planned route points and geonote points are cleared,
                    // so the new route contains only these two items.
                    AppMain.mapItems.clear();
                    RoutePlannerActivity.routePoints.clear();
                    AppMain.geoNotePoints.clear();

                    // MYSELF is added first and the trackable second. Together they give the start
                    // and end of the route to the friend.
                    AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.MYSELF, 0));
                    AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.TRACKABLE, route.getIndex()));

                    try {
                        gpsDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The route is drawn from the handler 1 ms later, after the dialog has been
                    // dismissed, instead of inside this click.
                    MapHelper.routePathHandler.scheduleDelayed(1L);
                }
            });

            ImageView btnTraveledRoute;
            btnTraveledRoute = (ImageView) gpsDialog.findViewById(R.id.ivTraveledRoute);
            btnTraveledRoute.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_travelled_route"));
            btnTraveledRoute.getLayoutParams().width = (int) (48.f * density);
            btnTraveledRoute.getLayoutParams().height = (int) (48.f * density);

            LinearLayout btnTraveledRoute2 = (LinearLayout) gpsDialog.findViewById(R.id.llTraveledRoute);
            // The friend id travels in the view tag and is read back with an Integer cast. Any tag
            // set here must therefore stay an Integer.
            btnTraveledRoute2.setTag(id);
            btnTraveledRoute2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        gpsDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // The soft keyboard is hidden before the traveled-route dialog opens for the
                    // tagged friend.
                    showTraveledRouteDialog((Integer) v.getTag());
                }
            });

            TextView btnViewLocation;
            btnViewLocation = (TextView) gpsDialog.findViewById(R.id.btnOpenGeoIntentLabel);
            btnViewLocation.setText(AppMain.getLocaleManager().getString("map_location_externalapp"));

            ImageView btnOpenGeoIntent = (ImageView) gpsDialog.findViewById(R.id.btnOpenGeoIntent);
            btnOpenGeoIntent.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_navigation"));
            btnOpenGeoIntent.getLayoutParams().width = (int) (48.f * density);
            btnOpenGeoIntent.getLayoutParams().height = (int) (48.f * density);
            LinearLayout btnOpenGeoIntent2 = (LinearLayout) gpsDialog.findViewById(R.id.llOpenGeoIntent);
            btnOpenGeoIntent2.setTag(id);
            btnOpenGeoIntent2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The outer catch turns any failure in the lookup or the map launch into an
                    // info dialog. The inner try keeps a failing dismiss from stopping the launch.
                    try {
                        try {
                            gpsDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // Coordinates are read fresh from the Friends row for the tagged id. If no
                        // row matches, nothing opens and the dialog is already closed.
                        Cursor cursor = RoutesService.database.query("SELECT * FROM Friends WHERE ID=" + v.getTag());
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                AppMain.openMapLocation(Main.this,
                                        cursor.getFloat(cursor.getColumnIndex("lat")),
                                        cursor.getFloat(cursor.getColumnIndex("lng")));
                            }
                            cursor.close();
                        }
                    } catch (Exception ex) {
                        AppMain.showInfoDialog(Main.this, ex.getMessage());
                    }
                }
            });

            ImageView btnEditTrackable = (ImageView) gpsDialog.findViewById(R.id.btnEditTrackable);
            btnEditTrackable.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_edittrackable"));
            btnEditTrackable.getLayoutParams().width = (int) (48.f * density);
            btnEditTrackable.getLayoutParams().height = (int) (48.f * density);
            LinearLayout btnEditTrackable2 = (LinearLayout) gpsDialog.findViewById(R.id.llEditTrackable);
            btnEditTrackable2.setTag(id);
            btnEditTrackable2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        gpsDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    Intent trackablesIntent = new Intent(Main.this, Friends.class);
                    // Friends opens with "editFriendId" set to the tagged id, so it can go
                    // straight to that friend.
                    trackablesIntent.putExtra("editFriendId", (Integer) v.getTag());
                    startActivity(trackablesIntent);
                }
            });

            final ImageView btnCreateGeoNote = (ImageView) gpsDialog.findViewById(R.id.btnCreateGeonote);
            btnCreateGeoNote.setImageDrawable(AppMain.getLocaleManager().getDrawable("list_geonote"));

            final ImageView btnCreatePoi = (ImageView) gpsDialog.findViewById(R.id.btnCreatePoi);
            btnCreatePoi.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_assigned_to_poi"));

            LinearLayout btnCreateGeoNote2 = (LinearLayout) gpsDialog.findViewById(R.id.llCreateGeonote);
            btnCreateGeoNote2.setTag(id);
            btnCreateGeoNote2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Unlike the other buttons, this one dismisses the dialog only when a
                        // Friends row is found. If the row is missing, the dialog stays open.
                        Cursor cursor = RoutesService.database.query("SELECT * FROM Friends WHERE ID=" + v.getTag());
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();

                                try {
                                    gpsDialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // The geonote dialog is opened at the friend's stored lat/lng.
                                Geonotes.showGeonoteDialog(Main.this, 0,
                                        cursor.getDouble(cursor.getColumnIndex("lat")),
                                        cursor.getDouble(cursor.getColumnIndex("lng")), 0, 0);
                            }
                            cursor.close();
                        }
                    } catch (Exception ex) {
                        AppMain.showInfoDialog(Main.this, ex.getMessage());
                    }
                }
            });

            LinearLayout btnCreatePoi2 = (LinearLayout) gpsDialog.findViewById(R.id.llCreatePoi);
            btnCreatePoi2.setTag(id);
            btnCreatePoi2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dismiss happens before the popup opens. If opening the popup fails, the
                    // error is shown in an info dialog.
                    try {
                        gpsDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // The tagged int id is widened to long for the POI popup.
                        POI.showPoiEditPopup(Main.this, 0, false, null, null, ((Integer) v.getTag()).longValue());
                    } catch (Exception ex) {
                        AppMain.showInfoDialog(Main.this, ex.getMessage());
                    }
                }
            });

            TextView ivRoutePathLabel = (TextView) gpsDialog.findViewById(R.id.ivRoutePathLabel);
            ivRoutePathLabel.setText(AppMain.getLocaleManager().getString("map_trackableinfo_routetotrackable"));

            TextView btnTraveledRouteLabel = (TextView) gpsDialog.findViewById(R.id.ivTraveledRouteLabel);
            btnTraveledRouteLabel.setText(AppMain.getLocaleManager().getString("map_trackableinfo_showtraveledroute"));

            TextView btnCreateGeoNoteLabel = (TextView) gpsDialog.findViewById(R.id.btnCreateGeonoteLabel);
            btnCreateGeoNoteLabel.setText(AppMain.getLocaleManager().getString("map_trackableinfo_creategeonote"));

            TextView btnPoiLabel = (TextView) gpsDialog.findViewById(R.id.btnCreatePoiLabel);
            btnPoiLabel.setText(AppMain.getLocaleManager().getString("map_trackableinfo_createpoi"));

            TextView btnEditAssetLabel = (TextView) gpsDialog.findViewById(R.id.btnEditTrackableLabel);
            btnEditAssetLabel.setText(AppMain.getLocaleManager().getString("map_trackableinfo_edittrackable"));

            // show() is called only after every view and listener has been set up.
            gpsDialog.show();
        }
    }

}
