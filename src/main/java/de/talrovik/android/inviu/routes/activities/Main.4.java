package de.talrovik.android.inviu.routes.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenuListener;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;
import java.util.Collections;
import java.util.Date;

import org.osmdroid.util.GeoPoint;

public class Main extends MapHelper implements ContextMenuListener {

  Dialog acceptDialog2 = null;
  Dialog infoDialog = null;
  public static boolean searchActive = false;
  public static boolean busy = false;
  public static int selectedIndex = -1;
  private static Boolean gpsDialogVisible;

  Main.SuggestionHandler delayedHandler;

  public int currentMode = 0;
  public Handler uiHandler2 = new Handler();
  boolean handled = false;
  boolean debugVisible = false;
  boolean friendsLoaded = false;
  boolean finishRequested = false;
  
  public static Dialog activeDialog = null;
  static Dialog activeDialog2 = null;

  RelativeLayout rootLayout;
  ToolbarLayout toolbarLayout;
  ImageView addressBarHiddenIcon;


  float density;

  class RefreshHandler extends Handler  {
    @Override
    public void handleMessage(Message msg) {
     runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!initDone) {
          updateDebugInfo();
        }
        updateStatusViews();
        AppMain.checkStorageFull(Main.this);
        AppMain.showRecordingLimitWarning(Main.this);
        if (deferredInit) {
          showConnectionDialog();
          showPowerSavingDialog();
        }
      }
    });
      
    } 
   
    public void scheduleDelayed(long delayMs) {
      // Any pending refresh is dropped, so repeated calls only postpone a single run.
      removeMessages(0);
      sendMessageDelayed(obtainMessage(0), delayMs);
    }
 
   
  };

  private void showConnectionDialog() {
    uiHandler2.post(new Runnable() {
      @Override
      public void run() {
        AppMain.applySettings(Main.this, null);
        
        // Milliseconds since the dialog was last shown; 86400000 is 24 hours, so it appears at
        // most once a day, and only for a user with a stored name who has not turned it off.
        final long difference = (new Date().getTime() - AppMain.preferences.getLong("showConnectionToServerMessage_timestamp", 0));
        if (!AppMain.preferences.getString("edit_username", "").equals("") && AppMain.preferences.getBoolean("connectiontoserver_message", true) && difference > 86400000) {
          SharedPreferences.Editor editor = AppMain.preferences.edit();
          // The timestamp is written before the dialog is shown, so closing it with either button
          // still waits another day.
          editor.putLong("showConnectionToServerMessage_timestamp", new Date().getTime());
          editor.commit();

          AppMain.isOnline = true;
          
          final Dialog dialog = new Dialog(Main.this, android.R.style.Theme_Translucent_NoTitleBar);
          dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);

          LinearLayout layoutBackground = (LinearLayout) dialog.findViewById(R.id.llBorder);
          layoutBackground.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

          TextView textTitle = (TextView) dialog.findViewById(R.id.txtTitle);
          textTitle.setText(AppMain.getLocaleManager().getString("connectiontoserver_title"));
          TextView textMessage = (TextView) dialog.findViewById(R.id.txtMessage);
          textMessage.setText(AppMain.getLocaleManager().getString("connectiontoserver_message"));

          Button buttonNo = (Button) dialog.findViewById(R.id.btnNo);
          buttonNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
          buttonNo.setText(AppMain.getLocaleManager().getString("connectiontoserver_close"));

          buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              try {
                dialog.dismiss();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });

          Button buttonYes = (Button) dialog.findViewById(R.id.btnYes);
          buttonYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
          buttonYes.setText(AppMain.getLocaleManager().getString("connectiontoserver_dontshow"));

          buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Uses the shared editor, unlike the local editor above; "don't show" turns the
              // message off permanently.
              SharedPreferences.Editor editor = AppMain.prefsEditor;
              editor.putBoolean("connectiontoserver_message", false);
              editor.commit();

              try {
                dialog.dismiss();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });

          dialog.show();

        }
      }
    });
  };

  private void saveMapPosition() {
    // The shared editor is created lazily, so it exists before the first write.
    if (AppMain.prefsEditor == null) {
      AppMain.prefsEditor = AppMain.preferences.edit();
    }

    // The map center is held in integer microdegrees and is stored in degrees, for example
    // 48137154 becomes 48.137154.
    AppMain.prefsEditor.putFloat("lastLat", (float) (((double) mapView.n().a()) / 1.0E6));
    AppMain.prefsEditor.putFloat("lastLng", (float) (((double) mapView.n().b()) / 1.0E6));
    AppMain.prefsEditor.putInt("lastZoom", mapView.h());
    AppMain.prefsEditor.commit();

  }

  @Override
  public Dialog onCreateDialog(int id) {
    AppMain.applySettings(Main.this, null);

    // Every case returns null, so the framework keeps no managed dialog and each helper shows its
    // own.
    switch (id) {
      case 1:
        POI.showDialog(this, 0, finishRequested, null, AppMain.lastPollMillis, null);
        // The flag is used for one dialog only and is cleared after it is passed on.
        finishRequested = false;
        return null;

      case 2:
        Geonotes.showDialog(this, 0, AppMain.latitudeBase, AppMain.cachedDouble, 0, 0);
        return null;
      case 3:
        showRoutePlannerInfo();
        return null;

      default:
        return null;

    }

  };

  private void showGpsDialog() {
    uiHandler2.post(new Runnable() {
      @Override
      public void run() {
        AppMain.applySettings(Main.this, null);
        // Set before showing, and cleared only by the close button; choosing the settings button
        // leaves it true.
        gpsDialogVisible = true;

        final Dialog dialog = new Dialog(Main.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
        // Not cancelable, so the dialog can be left only through one of its two buttons.
        dialog.setCancelable(false);

        LinearLayout layoutBackground = (LinearLayout) dialog.findViewById(R.id.llBorder);
        layoutBackground.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

        TextView textTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        textTitle.setText(AppMain.getLocaleManager().getString("gpsmessage_title"));
        TextView textMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        textMessage.setText(AppMain.getLocaleManager().getString("gpsmessage_message"));

        Button buttonNo = (Button) dialog.findViewById(R.id.btnNo);
        buttonNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
        buttonNo.setText(AppMain.getLocaleManager().getString("gpsmessage_close"));

        buttonNo.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            gpsDialogVisible = false;
            try {
              dialog.dismiss();

            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });

        Button buttonYes = (Button) dialog.findViewById(R.id.btnYes);
        buttonYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        buttonYes.setText(AppMain.getLocaleManager().getString("gpsmessage_enablegps"));

        buttonYes.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // New task flag because the settings screen is started from inside a dialog callback.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            try {
              dialog.dismiss();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });

        dialog.show();

      }
    });

  };

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    Log.e("onWindowFocusChanged", hasFocus + "");

    ImageView iconBg = (ImageView) findViewById(R.id.ivIconBearingHolder);
    TextView tvBearing = (TextView) findViewById(R.id.tvBearing);
    // The bearing text gets the size of its icon holder; this runs on every focus change, because
    // only after layout do the views have real sizes.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iconBg.getWidth(), iconBg.getHeight());
    tvBearing.setLayoutParams(layoutParams);

    if (hasFocus) {
      // The rating popup is considered only on the first execution.
      if (AppMain.getExecutionCounter() == 0) {
        showRatingPopup();
      }

      if (busy == true) {
        if (activeDialog == null && RoutesService.getGpsEnabled()) {
          showGpsWaitingDialog(AppMain.getLocaleManager().getString("map_waitingforgps"));
        }
      }

      if (debugVisible) {
        showDialog(1);
        debugVisible = false;
      } else if (friendsLoaded) {
        friendsLoaded = false;

        LinearLayout dashboard = (LinearLayout) findViewById(R.id.dashboard_layout);
        ToolbarButton recording = (ToolbarButton) dashboard.findViewById(R.id.item_recording);

        toggleRecording(recording);
      }

      refreshFollowButtons();

      if (mapView != null) {
        // Delayed by 500 ms so the map has a size and is shown before it is moved to a position.
        mapView.postDelayed(new Runnable() {

          @Override
          public void run() {
            try {
              if (mapView != null) {
                // Priority order: an explicit target, then the parked car filter, then the all
                // filter, then a default centering; only the first matching branch runs.
                if (AppMain.targetPosition != null) {
                  // Clearing ready stops the map from following the own position after it has been
                  // moved to a chosen point.
                  AppMain.ready = false;
                  mapController.b(AppMain.targetPosition);
                  mapController.a(mapView.k());
                  AppMain.targetPosition = null;
                } else if (AppMain.isVisible) {
                  if (mapView != null && mapView.isShown() && AppMain.homePosition != null) {
                    AppMain.isVisible = false;


                    AppMain.ready = false;
                    AppMain.visibleFilter = AppMain.MapFilter.PARKEDCAR;
                    centerOnFilter();

                  }
                } else if (AppMain.vibrateEnabled) {
                  if (mapView != null && mapView.isShown() && AppMain.batteryLevel != 0) {
                    AppMain.vibrateEnabled = false;

                    AppMain.ready = false;
                    AppMain.visibleFilter = AppMain.MapFilter.ALL;
                    centerOnFilter();

                  }
                } else if (!centerOnFilter()
                    && (AppMain.ready || (mapView.n().a() == 0 && mapView.n().b() == 0))) {
                  if (mapView != null && mapView.isShown()) {
                  if (AppMain.visibleFriendIds.size() > 0) {
                    centerOnFriends();
                  } else if (AppMain.lastGeoPoint == null) {
                      LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                      Location myLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                      // A stored position of exactly 0 in either coordinate counts as none and
                      // falls through to the network location.
                      if (AppMain.preferences.getFloat("lastLat", 0) != 0 && AppMain.preferences.getFloat("lastLng", 0) != 0) {
                        mapController.b(new GeoPoint((float) (AppMain.preferences.getFloat("lastLat", 0)), (float) (AppMain.preferences.getFloat("lastLng", 0))));
                        mapController.a(AppMain.preferences.getInt("lastZoom", 1));

                      } else if (myLocation != null) {
                        mapController.b(new GeoPoint(myLocation.getLatitude(), myLocation.getLongitude()));
                      }
                    
                  } else {
                    mapController.b(AppMain.lastGeoPoint);
                  }

                  }

                }

                mapView.postInvalidate();
              }

            } catch (Exception e) {
              AppMain.logException(e);
            }
          }
        }, 500);
      }
    }

    super.onWindowFocusChanged(hasFocus);
  }

  private void loadPictureMarkers() {
    try {
      AppMain.trackPoints.clear();
      AppMain.overlayBitmaps.clear();
      if (AppMain.errorCodes != null && AppMain.errorCodes.size() > 0) {
        Collections.sort(AppMain.errorCodes);
        String codesList = AppMain.errorCodes.toString();

        if (codesList.length() > 0) {
          // Joining a sorted List's toString() gives "[3, 7, 12]"; stripping the first and last
          // characters leaves "3, 7, 12" for the SQL IN clause. The list is non-empty here, so the
          // string always has at least the two brackets.
          codesList = codesList.substring(1, codesList.length() - 1);
        }

        // The IN list is built straight from the error code values, so they must be numeric ids;
        // the sort above together with ORDER BY id keeps trackPoints and overlayBitmaps in the
        // same order as the ids.
        Cursor c = RoutesService.database.query("select lat, lng, thumbnail, orientation from Pictures where id IN (" + codesList + ") ORDER BY id");
        if (c != null && c.getCount() != 0) {
          c.moveToFirst();
          do {
            // Coordinates are stored as degrees and converted to integer microdegrees, for example
            // 52.520008 becomes 52520008.
            AppMain.trackPoints.add(new GeoPoint((int) (c.getDouble(c.getColumnIndex("lat")) * 1E6), (int) (c.getDouble(c.getColumnIndex("lng")) * 1E6)));
            Bitmap m = AppMain.decodePicture(c.getBlob(c.getColumnIndex("thumbnail")), 1, c.getInt(c.getColumnIndex("orientation")));
            Bitmap m0 = makeMarkerIcon(m, AppMain.getLocaleManager().getDrawable("icon_frame_picture"), true, null);
            Bitmap m1 = AppMain.scaleBitmap(m0, 100.0F);
            AppMain.overlayBitmaps.add(m1);
          } while (c.moveToNext());
        }

        // If query returns null this close throws, and the exception is logged by the catch below,
        // leaving both marker lists empty.
        c.close();

      }

    } catch (Exception e) {
      AppMain.logException(e);
    }

  }

  private void loadJobMarkers() {
    try {
      AppMain.friendPoints.clear();
      AppMain.friendPictures.clear();
      if (AppMain.integerIds != null && AppMain.integerIds.size() > 0) {
        Collections.sort(AppMain.integerIds);
        String codesList = AppMain.integerIds.toString();

        // Same bracket stripping as for pictures: "[1, 5]" becomes "1, 5" for the IN clause.
        if (codesList.length() > 0) {
          codesList = codesList.substring(1, codesList.length() - 1);
        }

        // friendPoints and friendPictures are filled in pairs, one per row, so their indices stay
        // aligned.
        Cursor c = RoutesService.database.query("select * from Jobs where id IN (" + codesList + ") ORDER BY id");
        if (c != null && c.getCount() != 0) {
          c.moveToFirst();
          do {
            AppMain.friendPoints.add(new GeoPoint((int) (c.getDouble(c.getColumnIndex("lat")) * 1E6), (int) (c.getDouble(c.getColumnIndex("lng")) * 1E6)));
            // Rows of type "J" get the job icon; every other type, including unknown ones, gets
            // the message icon. A null type throws and aborts the whole load through the catch.
            if (c.getString(c.getColumnIndex("type")).equals("J")) {
              Bitmap m = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_frame_job_58")).getBitmap();
              Bitmap m1 = makeMarkerIcon(m, AppMain.getLocaleManager().getDrawable("icon_frame_58"), false, null);
              Bitmap m2 = AppMain.scaleBitmap(m1, 100.0F);
              AppMain.friendPictures.add(m2);
            } else {
              Bitmap m = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_frame_message_58")).getBitmap();
              Bitmap m1 = makeMarkerIcon(m, AppMain.getLocaleManager().getDrawable("icon_frame_58"), false, null);
              Bitmap m2 = AppMain.scaleBitmap(m1, 100.0F);
              AppMain.friendPictures.add(m2);
            }

          } while (c.moveToNext());
        }

        c.close();
      }
    } catch (Exception e) {
      AppMain.logException(e);
    }

  }

  /**
   * Returns null when src is null, so callers that scale the result must handle a null bitmap.
   */
  private Bitmap makeMarkerIcon(Bitmap src, Drawable frame, boolean expandBitmap, Integer bgColor) {
    Bitmap bitmap = null;

    // Inset of the picture inside the frame in pixels, for example density 1.5 gives 4 + 1 = 5.
    int offset = (int) (density * 3) + 1;

    if (src != null) {
      Bitmap frameBitmap = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_frame_blue")).getBitmap();

      try {
        // The output canvas always takes the size of the blue frame, whichever frame drawable is
        // passed in.
        bitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);

      } catch (OutOfMemoryError e) {
        // A single retry after a collection request; if the second allocation also fails the error
        // propagates to the caller.
        System.gc();
        bitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        AppMain.logException(e);
      }

      Canvas canvas = new Canvas(bitmap);

      Paint paint = new Paint();
      paint.setAntiAlias(true);

      Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
      Rect dstRect = new Rect(offset, offset, frameBitmap.getWidth() - (offset + 2), frameBitmap.getHeight() - (offset + 2));

      if (expandBitmap) {
        // The source rectangle is cropped to fit the inset destination; the destination is reset
        // afterwards in case the helper changed it.
        srcRect = AppMain.scaleRectCentered(srcRect, dstRect);
        dstRect.set(offset, offset, frameBitmap.getWidth() - (offset + 2), frameBitmap.getHeight() - (offset + 2));
      } else {
        // Without expanding, the image is drawn at its own size from the top left corner
        dstRect = srcRect;
      }
      
      // The background fills only the picture area, so it must be drawn before the picture and the
      // frame.
      if (bgColor != null) {
        Paint bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(bgColor);
        canvas.drawRect(dstRect, bgPaint);
      }
      canvas.drawBitmap(src, srcRect, dstRect, paint);
      // The frame is drawn last so its border covers the edges of the picture.
      canvas.drawBitmap(((BitmapDrawable) frame).getBitmap(), new Rect(0, 0, frameBitmap.getWidth() - (offset + 2) + 2, frameBitmap.getHeight() - (offset + 2) + 2), new Rect(0, 0, frameBitmap.getWidth() - (offset + 2) + 1, frameBitmap.getHeight() - (offset + 2) + 1), paint);

      // Only the blue frame bitmap fetched here is recycled; src and frame stay owned by the
      // caller.
      frameBitmap.recycle();
    }

    return bitmap;
  }

  public void refreshFollowButtons() {
    LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_panel_layout);

    if (mainLayout != null) {
      updateFollowButton(mainLayout);
    }

    LinearLayout addressbarSecondaryPanel = (LinearLayout) findViewById(R.id.secondary_panel);

    if (addressbarSecondaryPanel != null) {
      updateFollowButton(addressbarSecondaryPanel);
    }

    LinearLayout dashboard = (LinearLayout) findViewById(R.id.dashboard_layout);

    if (dashboard != null) {
      updateFollowButton(dashboard);
    }

    LinearLayout navigationPanel = (LinearLayout) findViewById(R.id.navigation_layout);

    if (navigationPanel != null) {
      updateFollowButton(navigationPanel);
    }
  }

  private void updateFollowButton(LinearLayout layout) {
    ToolbarButton imfollowmarker = (ToolbarButton) layout.findViewById(R.id.item_ibfollowmarker);

    if (imfollowmarker != null) {
      // When following, the button shows the disabled state; otherwise it shows enabled only when
      // GPS is on and a fix exists, and the no-GPS icon in all other cases.
      if (AppMain.ready) {
        if (AppMain.lastGeoPoint != null) {
          imfollowmarker.setIcon(R.drawable.icon_mb_bullseye_disabled, AppMain.getLocaleManager().getDrawable("icon_mb_bullseye_disabled"));
          imfollowmarker.setBackgroundResource(R.drawable.icon_mb_bullseye_disabled);
          imfollowmarker.setLabel(AppMain.getLocaleManager().getString("main_button_follow"));
        } else {
          imfollowmarker.setIcon(R.drawable.icon_mb_bullseye_nogps, AppMain.getLocaleManager().getDrawable("icon_mb_bullseye_nogps"));
          imfollowmarker.setBackgroundResource(R.drawable.icon_mb_bullseye_nogps);
          imfollowmarker.setLabel(AppMain.getLocaleManager().getString("main_button_follow"));
        }
      } else {

        if (isGpsEnabled(this)) {
          if (AppMain.lastGeoPoint != null) {
            imfollowmarker.setIcon(R.drawable.icon_mb_bullseye_enabled, AppMain.getLocaleManager().getDrawable("icon_mb_bullseye_enabled"));
            imfollowmarker.setBackgroundResource(R.drawable.icon_mb_bullseye_enabled);
            imfollowmarker.setLabel(AppMain.getLocaleManager().getString("main_button_follow"));
          } else {
            imfollowmarker.setIcon(R.drawable.icon_mb_bullseye_nogps, AppMain.getLocaleManager().getDrawable("icon_mb_bullseye_nogps"));
            imfollowmarker.setBackgroundResource(R.drawable.icon_mb_bullseye_nogps);
            imfollowmarker.setLabel(AppMain.getLocaleManager().getString("main_button_follow"));
          }
        } else {
          imfollowmarker.setIcon(R.drawable.icon_mb_bullseye_nogps, AppMain.getLocaleManager().getDrawable("icon_mb_bullseye_nogps"));
          imfollowmarker.setBackgroundResource(R.drawable.icon_mb_bullseye_nogps);
          imfollowmarker.setLabel(AppMain.getLocaleManager().getString("main_button_follow"));
        }
      }

    }
  }



}
