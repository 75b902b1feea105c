package de.talrovik.android.inviu.routes.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenuListener;
import de.talrovik.android.inviu.routes.services.RoutesService;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Map activity that shows POI and picture info popups and refreshes its status views through
 * RefreshHandler. Implements ContextMenuListener.
 */
public class Main extends MapHelper implements ContextMenuListener {
    public int currentTab = 0;

    /**
     * Static, so every Main instance and other classes share it. -1 is the starting value, before
     * anything sets an index.
     */
    public static int selectedIndex = -1;

    RelativeLayout rootLayout;
    /**
     * Screen density scale factor. Close buttons are sized as 60 * density and navigation icons as
     * 48 * density. For example, density 1.5 gives 90 and 72 pixels.
     */
    float density;

    Dialog gpsDialog = null;
    Dialog navigateDialog = null;
    boolean isLongPressActive = false;

    Dialog friendDialog = null;

    /**
     * Opens a translucent popup for the POI row with this ID. If the query returns no cursor or no
     * rows, nothing is shown. The cursor is closed after the dialog is built, so click handlers
     * never read from it. They reread what they need using the ID stored in each view's tag.
     */
    public void showPoiInfo(int poiId) {
        AppMain.applySettings(this, null);

        // The ID is an int, so the concatenated query can only hold a number.
        String query = "SELECT * FROM POI WHERE ID=" + poiId;
        Cursor c = RoutesService.database.rawQuery(query);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();

                // The dialog is kept in a field so the click handlers can dismiss it later.
                // Calling this again replaces the reference, and the earlier dialog can then no
                // longer be dismissed through it.
                navigateDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                navigateDialog.setContentView(R.layout.map_poi_info);

                LinearLayout llBorder = (LinearLayout) navigateDialog.findViewById(R.id.llBorder);
                llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

                ImageView ivIcon = (ImageView) navigateDialog.findViewById(R.id.ivIcon);
                ivIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("map_info_icon_poi"));

                ImageView ivExit = (ImageView) navigateDialog.findViewById(R.id.ivExit);
                ivExit.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

                ImageView imgView = (ImageView) navigateDialog.findViewById(R.id.ivSend);
                imgView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_share_with_friend"));

                ImageView imgNav = (ImageView) navigateDialog.findViewById(R.id.btnNavigateTo);
                imgNav.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_pois_navigate_to"));

                imgNav = (ImageView) navigateDialog.findViewById(R.id.btnCreateGeonote);
                imgNav.setImageDrawable(AppMain.getLocaleManager().getDrawable("list_geonote"));

                imgNav = (ImageView) navigateDialog.findViewById(R.id.btnAssignToRoute);
                imgNav.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_poi_assign_route"));

                TextView tvSend = (TextView) navigateDialog.findViewById(R.id.tvName);

                tvSend.setText(c.getString(c.getColumnIndex("Name")));

                // H is the hour of day from 0 to 23 with no leading zero. For example, 5 April
                // 2013 at 14:03:07 local time is shown as 05/04/2013 14:03:07.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");

                // The created column is read as epoch milliseconds and formatted in the device's
                // default time zone.
                String dateStr = sdf.format(new Date(c.getLong(c.getColumnIndex("created"))));

                tvSend = (TextView) navigateDialog.findViewById(R.id.poi_date);

                tvSend.setText(dateStr);

                tvSend = (TextView) navigateDialog.findViewById(R.id.poi_address);

                tvSend.setText(c.getString(c.getColumnIndex("address")));

                tvSend = (TextView) navigateDialog.findViewById(R.id.btnNavigateToLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_poiinfo_routetopoi"));

                tvSend = (TextView) navigateDialog.findViewById(R.id.ivSendLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_poiinfo_sharepoi"));

                tvSend = (TextView) navigateDialog.findViewById(R.id.btnAssignToRouteLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_poiinfo_assignpoitoroute"));

                tvSend = (TextView) navigateDialog.findViewById(R.id.btnCreateGeonoteLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_poiinfo_creategeonote"));

                LinearLayout llNavigateTo = (LinearLayout) navigateDialog.findViewById(R.id.llNavigateTo);
                // The POI ID travels in the view tag as an Integer. The handler turns it back into
                // an int with parseInt(toString()).
                llNavigateTo.setTag(poiId);
                llNavigateTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // Cleared before routing, so that routeToPoi starts from an empty geonote
                        // point list.
                        AppMain.geoNotePoints.clear();

                        routeToPoi(Integer.parseInt(v.getTag().toString()));

                        // Routing happens before the dismiss. Any exception from dismiss is only
                        // printed, so the route still runs.
                        if (navigateDialog != null) {
                            try {
                                navigateDialog.dismiss();
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

                LinearLayout llSend = (LinearLayout) navigateDialog.findViewById(R.id.llSend);
                llSend.setTag(poiId);
                llSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        POI.sendPoiLocation(Main.this, (Integer) v.getTag());
                    }
                });

                LinearLayout llAssignToRoutes = (LinearLayout) navigateDialog.findViewById(R.id.llAssignToRoute);
                llAssignToRoutes.setTag(poiId);
                llAssignToRoutes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Starts the Routes activity through an implicit action string. Request
                        // code 2002 identifies this result when it comes back to the activity.
                        Intent i = new Intent("de.talrovik.android.inviu.routes.activities.Routes");

                        i.putExtra("calledFromMainPoi", true);
                        i.putExtra("poiId", (Integer) v.getTag());

                        startActivityForResult(i, 2002);
                    }
                });

                LinearLayout llCreateGeonote = (LinearLayout) navigateDialog.findViewById(R.id.llCreateGeonote);
                llCreateGeonote.setTag(poiId);
                llCreateGeonote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The popup is closed first, so the geonote dialog does not open on top of
                        // it. A failure to dismiss is only logged.
                        try {
                            navigateDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            // Only the poiId argument is set here. The picture popup passes a
                            // picture ID in the argument before it and 0 in this one.
                            Geonotes.showGeonoteDialog(Main.this, 0, 0.0, 0.0, 0, poiId);
                        }
                        catch (Exception ex) {
                            AppMain.showInfoDialog(Main.this, ex.getMessage());
                        }
                    }
                });

                LinearLayout llClose = (LinearLayout) navigateDialog.findViewById(R.id.btnClose);

                // This writes to the existing LayoutParams object in place, so no setLayoutParams
                // call follows it.
                llClose.getLayoutParams().width = (int) (60 * density);
                llClose.getLayoutParams().height = (int) (60 * density);
                llClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            navigateDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                tvSend = (TextView) navigateDialog.findViewById(R.id.btnOpenGeoIntentLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_location_externalapp"));

                ImageView ivNavigation = (ImageView) navigateDialog.findViewById(R.id.btnOpenGeoIntent);
                ivNavigation.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_navigation"));
                ivNavigation.getLayoutParams().width = (int) (48 * density);
                ivNavigation.getLayoutParams().height = (int) (48 * density);

                llNavigateTo = (LinearLayout) navigateDialog.findViewById(R.id.llOpenGeoIntent);
                llNavigateTo.setTag(poiId);
                llNavigateTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            navigateDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            // The tag is concatenated directly into the query. It holds the int
                            // poiId set above.
                            String query = "SELECT * FROM POI WHERE ID=" + v.getTag();
                            Cursor c = RoutesService.database.rawQuery(query);

                            // If the row is missing, the external map is not opened and no message
                            // is shown. Any exception, including one from the query, is reported
                            // in an info dialog.
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();

                                    // lat and lng are read as float, so the coordinates lose
                                    // precision beyond float's range of about 7 significant
                                    // digits.
                                    AppMain.openMapLocation(Main.this, c.getFloat(c.getColumnIndex("lat")), c.getFloat(c.getColumnIndex("lng")));
                                }

                                c.close();
                            }
                        }
                        catch (Exception ex) {
                            AppMain.showInfoDialog(Main.this, ex.getMessage());
                        }
                    }
                });

                // The dialog is shown only when a row was found.
                navigateDialog.show();
            }

            // The cursor is closed whether or not a row was found.
            c.close();
        }
    }

    /**
     * Picture counterpart of showPoiInfo. It selects only ID, Matchcode, timestamp and address.
     * Handlers that need lat and lng query the row again.
     */
    public void showPictureInfo(int pictureId) {
        AppMain.applySettings(this, null);

        String query = "SELECT ID, Matchcode, timestamp, address FROM Pictures WHERE ID=" + pictureId;
        Cursor c = RoutesService.database.rawQuery(query);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();

                friendDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                friendDialog.setContentView(R.layout.map_picture_info);

                LinearLayout llBorder = (LinearLayout) friendDialog.findViewById(R.id.llBorder);
                llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

                ImageView ivIcon = (ImageView) friendDialog.findViewById(R.id.ivIcon);
                // The stored bitmap is loaded only when AppMain.errorCodes is non-null. Otherwise
                // a generic picture icon is shown.
                if (AppMain.errorCodes != null) {
                    Bitmap bmp = AppMain.loadPictureBitmap(this, c.getInt(c.getColumnIndex("ID")));

                    ivIcon.setImageBitmap(bmp);
                }
                else ivIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_list_pics2"));

                ImageView ivExit = (ImageView) friendDialog.findViewById(R.id.ivExit);
                ivExit.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

                ImageView imgView = (ImageView) friendDialog.findViewById(R.id.ivSend);
                imgView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_share_with_friend"));

                ImageView imgNav = (ImageView) friendDialog.findViewById(R.id.btnNavigateTo);
                imgNav.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_pois_navigate_to"));

                imgNav = (ImageView) friendDialog.findViewById(R.id.btnCreateGeonote);
                imgNav.setImageDrawable(AppMain.getLocaleManager().getDrawable("list_geonote"));

                imgNav = (ImageView) friendDialog.findViewById(R.id.btnCreatePoi);
                imgNav.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_assigned_to_poi"));

                imgNav = (ImageView) friendDialog.findViewById(R.id.btnFullScreen);
                imgNav.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_fullsize"));

                TextView tvSend = (TextView) friendDialog.findViewById(R.id.tvName);

                tvSend.setText(c.getString(c.getColumnIndex("Matchcode")));

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");

                // The timestamp is read as epoch milliseconds, with the same format and zone as
                // the POI date.
                String dateStr = sdf.format(new Date(c.getLong(c.getColumnIndex("timestamp"))));

                tvSend = (TextView) friendDialog.findViewById(R.id.pictures_date);

                tvSend.setText(dateStr);

                tvSend = (TextView) friendDialog.findViewById(R.id.pictures_address);

                tvSend.setText(c.getString(c.getColumnIndex("address")));

                tvSend = (TextView) friendDialog.findViewById(R.id.btnFullScreenLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_picturesinfo_fullsize"));

                tvSend = (TextView) friendDialog.findViewById(R.id.btnNavigateToLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_picturesinfo_routetopicture"));

                tvSend = (TextView) friendDialog.findViewById(R.id.ivSendLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_picturesinfo_sharepicture"));

                tvSend = (TextView) friendDialog.findViewById(R.id.btnCreateGeonoteLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_picturesinfo_creategeonote"));

                tvSend = (TextView) friendDialog.findViewById(R.id.btnCreatePoiLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_picturesinfo_createpoi"));

                LinearLayout llFullScreen = (LinearLayout) friendDialog.findViewById(R.id.llFullScreen);
                llFullScreen.setTag(pictureId);
                llFullScreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Intent i = new Intent(Main.this, PictureGallery.class);

                        // id 0 and an empty type are passed along with the picture ID. How
                        // PictureGallery treats them is up to PictureGallery.
                        i.putExtra("id", 0);
                        i.putExtra("type", "");
                        i.putExtra("pictureId", (Integer) v.getTag());

                        startActivity(i);
                    }
                });

                LinearLayout llSend = (LinearLayout) friendDialog.findViewById(R.id.llSend);
                llSend.setTag(pictureId);
                llSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Pictures.sharePicture(Main.this, (Integer) v.getTag());
                    }
                });


                LinearLayout llNavigateTo = (LinearLayout) friendDialog.findViewById(R.id.llNavigateTo);
                llNavigateTo.setTag(pictureId);
                llNavigateTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        AppMain.geoNotePoints.clear();

                        // The picture is shown on the map before the popup is dismissed, as in the
                        // POI routing handler.
                        showPictureOnMap(Integer.parseInt(v.getTag().toString()));

                        if (friendDialog != null) {
                            try {
                                friendDialog.dismiss();
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });


                LinearLayout llCreateGeonote = (LinearLayout) friendDialog.findViewById(R.id.llCreateGeonote);
                llCreateGeonote.setTag(pictureId);
                llCreateGeonote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            friendDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            // The picture ID goes in the argument before the final one. The POI
                            // popup passes its ID in the final argument instead.
                            Geonotes.showGeonoteDialog(Main.this, 0, 0.0, 0.0, pictureId, 0);
                        }
                        catch (Exception ex) {
                            AppMain.showInfoDialog(Main.this, ex.getMessage());
                        }
                    }
                });

                LinearLayout llCreatePoi = (LinearLayout) friendDialog.findViewById(R.id.llCreatePoi);
                llCreatePoi.setTag(pictureId);
                llCreatePoi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            friendDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            // Opens the POI editor with ID 0 and the picture ID, so the new POI is
                            // based on this picture.
                            POI.showPoiEditPopup(Main.this, 0, false, pictureId, null, null);
                        }
                        catch (Exception ex) {
                            AppMain.showInfoDialog(Main.this, ex.getMessage());
                        }
                    }
                });

                LinearLayout llClose = (LinearLayout) friendDialog.findViewById(R.id.btnClose);

                llClose.getLayoutParams().width = (int) (60 * density);
                llClose.getLayoutParams().height = (int) (60 * density);
                llClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            friendDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                tvSend = (TextView) friendDialog.findViewById(R.id.btnOpenGeoIntentLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_location_externalapp"));

                ImageView ivNavigation = (ImageView) friendDialog.findViewById(R.id.btnOpenGeoIntent);
                ivNavigation.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_navigation"));
                ivNavigation.getLayoutParams().width = (int) (48 * density);
                ivNavigation.getLayoutParams().height = (int) (48 * density);

                llNavigateTo = (LinearLayout) friendDialog.findViewById(R.id.llOpenGeoIntent);
                llNavigateTo.setTag(pictureId);
                llNavigateTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            friendDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            // Queries the row again for coordinates, because the outer cursor did
                            // not select lat or lng and is already closed.
                            String query = "SELECT Matchcode, lat, lng FROM Pictures WHERE ID=" + v.getTag();
                            Cursor c = RoutesService.database.rawQuery(query);

                            if (c != null) {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();

                                    AppMain.openMapLocation(Main.this, c.getFloat(c.getColumnIndex("lat")), c.getFloat(c.getColumnIndex("lng")));
                                }

                                c.close();
                            }
                        }
                        catch (Exception ex) {
                            AppMain.showInfoDialog(Main.this, ex.getMessage());
                        }
                    }
                });

                friendDialog.show();
            }

            c.close();
        }
    }

    // Refreshes the status views on the UI thread when a message arrives
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Debug info is updated only while initDone is false.
                    if (initDone == false) updateDebugInfo();

                    updateStatusViews();

                    AppMain.checkStorageFull(Main.this);
                    AppMain.showRecordingLimitWarning(Main.this);

                    // With deferredInit set, the connection and power-saving dialogs are offered
                    // on every refresh. Those methods have to cope with being called more than
                    // once.
                    if (deferredInit) {
                        showConnectionDialog();
                        showPowerSavingDialog();
                    }
                }

            });
        }


        /**
         * Debounce. Any pending refresh is removed first, so at most one stays queued and only the
         * latest delay counts. For example, calling it with 500 and then 200 gives a single
         * refresh after 200 ms.
         */
        public void scheduleDelayed(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

}
