package de.talrovik.android.inviu.routes.activities;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenuListener;
import de.talrovik.android.inviu.routes.services.RoutesService;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * Map activity that keeps friend markers and their cached names, positions and bitmaps in step
 * with the database.
 */
public class Main extends MapHelper implements ContextMenuListener {

    public static int selectedIndex = -1;
    RelativeLayout rootLayout;
    SuggestionHandler delayedHandler;
    Dialog acceptDialog2 = null;

    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The message may be handled off the UI thread, so view updates are posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!initDone) {
                        updateDebugInfo();
                    }
                    updateStatusViews();
                    AppMain.checkStorageFull(Main.this);
                    AppMain.showRecordingLimitWarning(Main.this);

                    // The connection and power-saving dialogs are shown only once deferred
                    // initialisation is pending.
                    if(deferredInit) {
                        showConnectionDialog();
                        showPowerSavingDialog();
                    }
                }
            });
        }

        public void scheduleDelayed(long delay) {
            // Any pending refresh is dropped first, so repeated calls keep only the latest delay.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

    public void loadFriends(Context context) {
        Cursor cursor = null;
        int timeout;
        int visibility;
        Bitmap orig;
        Bitmap src;
        int iconId;
        String iconName;
        String text;

        try {
            // With no friends to show, all four caches are emptied so no stale markers remain, and
            // no query runs.
            if(AppMain.friendImageResIds== null || AppMain.friendImageResIds.size() <= 0) {
                AppMain.friendNames.clear();
                AppMain.friendPositions.clear();
                AppMain.bitmapById.clear();
                AppMain.countById.clear();
                return;
            }

            // Drop cached data of friends that are no longer shown
            for (int text2 : new ArrayList<Integer>(AppMain.friendNames.keySet())) {
                if(!AppMain.friendImageResIds.containsKey(text2)) {
                    AppMain.friendNames.remove(text2);
                    AppMain.friendPositions.remove(text2);
                    AppMain.bitmapById.remove(text2);
                    AppMain.countById.remove(text2);
                    // If the removed friend was the selected one, the selection resets to 0 and
                    // its route items are cleared.
                    if(AppMain.friendId == text2) {
                        AppMain.friendId = 0;
                        AppMain.routeItems.clear();
                    }
                }
            }

            text = "";
            for (int i : AppMain.friendImageResIds.keySet()) {
                // Builds the comma list for the SQL IN clause from the map values, e.g. values 4
                // and 9 give "4,9,"; the trailing comma is cut below.
                text += String.valueOf(AppMain.friendImageResIds.get(i))+",";
            }
            if(text.length() > 0)
                text = text.substring(0, text.length() - 1);

            String query = "Select Friends.ID, Friends.myNickName, Friends.nickName, Friends.fullName, Friends.lat, Friends.lng, Friends.timestamp, Friends.contactId, Friends.blocked, Friends.iconId, Friends.blackbox, Friends.ignition, Friends.timeout, Pictures.thumbnail, Pictures.orientation, Groups.fileName "
                    + "FROM Friends "
                    + "LEFT JOIN Pictures ON Friends.pictureId=Pictures.ID "
                    + "LEFT JOIN Groups ON Friends.groupId=Groups.ID WHERE Friends.ID IN (" + text + ")";
            cursor = RoutesService.database.rawQuery(query);

            if(cursor != null && cursor.getCount()!= 0) {
                // moveToFirst is safe here because the count was checked to be non-zero; the
                // do-while then visits every row once.
                cursor.moveToFirst();
                do {
                    // Each row has its own try so one bad row is logged and skipped while the
                    // remaining rows still load.
                    try {
                        // A NULL timeout column falls back to 600; any other value, including
                        // zero, is used as stored.
                        if(cursor.isNull(cursor.getColumnIndex("timeout")))
                            timeout = 600;
                        else
                            timeout = cursor.getInt(cursor.getColumnIndex("timeout"));

                        visibility = AppMain.getFriendVisibilityState(context, cursor.getInt(cursor.getColumnIndex("ID")),
                                cursor.getLong(cursor.getColumnIndex("timestamp")),
                                cursor.getInt(cursor.getColumnIndex("blackbox")), cursor.getInt(cursor.getColumnIndex("ignition")), timeout);

                        AppMain.friendNames.put(cursor.getInt(cursor.getColumnIndex("ID")), cursor.getString(cursor.getColumnIndex("fullName")));
                        // Coordinates are stored as doubles and converted to integer microdegrees,
                        // e.g. 52.520008 becomes 52520008; the cast truncates toward zero.
                        AppMain.friendPositions.put(cursor.getInt(cursor.getColumnIndex("ID")), new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6)));

                        // Marker image: photo, then own icon, then group icon, then placeholder
                        if(cursor.getBlob(cursor.getColumnIndex("thumbnail")) != null) {
                            orig = AppMain.decodePicture(cursor.getBlob(cursor.getColumnIndex("thumbnail")), 1, cursor.getInt(cursor.getColumnIndex("orientation")));
                            AppMain.bitmapById.put(cursor.getInt(cursor.getColumnIndex("ID")), AppMain.scaleBitmap(AppMain.createFriendBitmap2(context, orig, visibility, true), 100.0f));
                        } else {
                            // An iconId of 0 counts as no icon, the same as NULL, and falls
                            // through to the group icon.
                            if(!cursor.isNull(cursor.getColumnIndex("iconId")) && cursor.getInt(cursor.getColumnIndex("iconId")) != 0) {
                                iconId = cursor.getInt(cursor.getColumnIndex("iconId"));
                                // The drawable is looked up by name, so iconId 3 resolves to
                                // "icon_friends3"; a name with no matching resource gives id 0.
                                src = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("icon_friends" + iconId, "drawable", "de.talrovik.android.inviu.routes"));
                                AppMain.bitmapById.put(cursor.getInt(cursor.getColumnIndex("ID")), AppMain.scaleBitmap(AppMain.createFriendBitmap2(context, src, visibility, false), 100.0f));
                            } else if (!cursor.isNull(cursor.getColumnIndex("fileName")) && !cursor.getString(cursor.getColumnIndex("fileName")).equals("")) {
                                iconName = "icon_" + cursor.getString(cursor.getColumnIndex("fileName"));
                                AppMain.bitmapById.put(cursor.getInt(cursor.getColumnIndex("ID")), AppMain.scaleBitmap(AppMain.createFriendBitmap2(context, BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(iconName, "drawable", "de.talrovik.android.inviu.routes")), visibility, false), 100.0f));
                            } else
                                AppMain.bitmapById.put(cursor.getInt(cursor.getColumnIndex("ID")), AppMain.scaleBitmap(AppMain.createFriendBitmap2(context, ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_no_photo")).getBitmap(), visibility, false), 100.0f));
                        }

                        saveFriendInBackground(context,
                                cursor.getInt(cursor.getColumnIndex("ID")), cursor.getLong(cursor.getColumnIndex("timestamp")), cursor.getInt(cursor.getColumnIndex("blackbox")), cursor.getInt(cursor.getColumnIndex("ignition")), timeout);
                    } catch (Exception e) {
                        AppMain.logException(e);
                    }
                } while(cursor.moveToNext());
            }
        } catch (Exception e) {
            // Errors outside a single row abort loading silently
            return;
        }
        // The cursor is closed only on the normal path; the outer catch returns before reaching
        // this block.
        try {
            if(cursor != null)
                cursor.close();
        } catch (Exception e) {
        }
    }
}
