package de.talrovik.android.inviu.routes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import de.talrovik.android.inviu.routes.activities.Friends;
import de.talrovik.android.inviu.routes.activities.GeonoteGroups;
import de.talrovik.android.inviu.routes.activities.Geonotes;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.Messages;
import de.talrovik.android.inviu.routes.activities.NonUIAlertDialog;
import de.talrovik.android.inviu.routes.activities.POI;
import de.talrovik.android.inviu.routes.activities.PictureGroups;
import de.talrovik.android.inviu.routes.activities.Pictures;
import de.talrovik.android.inviu.routes.activities.PoiGroups;
import de.talrovik.android.inviu.routes.activities.RoutePlannerActivity;
import de.talrovik.android.inviu.routes.activities.Routes;
import de.talrovik.android.inviu.routes.util.StorageHelper;
import de.talrovik.android.inviu.routes.offlinemaps.RegionActivity;
import de.talrovik.android.inviu.routes.preferenceactivities.LeisureMode;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.receivers.LeisureAlarmReceiver;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.services.SerialManager;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import org.osmdroid.util.GeoPoint;

public class AppMain extends Application {

	public static Context appContext;
	public static SharedPreferences preferences;
	public static LeisureAlarmReceiver alarmReceiver;
	public static boolean loggingEnabled = true;
	public static boolean featureEnabled = true;
	public static String currentPath;
	public static ArrayList<GeoPoint> geoPoints;
	public static ArrayList<Integer> integerIds;
	public static ArrayList<GeoPoint> friendPoints;
	
	public enum ItemType {
		MYSELF, POI, TRACKABLE, PICTURE, NONE, MESSAGE, GEONOTE
	}

	/**
	 * Exactly one id field is filled, the one matching type. The others stay null, and only NONE
	 * items carry a point.
	 */
	public static class MapItem {
		public ItemType type;
		public GeoPoint point;
		public boolean isMyself;
		public Integer poiId;
		public Integer pictureId;
		public Integer trackableId;
		public Integer messageId;
		public Integer geonoteId;
		
		/**
		 * For MYSELF and NONE the id argument is ignored.
		 */
		public MapItem(final ItemType type, final int id) {
			this.type = type;
			switch (this.type) {
			case MYSELF:
				isMyself = true;
				break;
			case POI:
				poiId = id;
				break;
			case TRACKABLE:
				trackableId = id;
				break;
			case PICTURE:
				pictureId = id;
				break;
			case MESSAGE:
				messageId = id;
				break;
			case GEONOTE:
				geonoteId = id;
				break;
			default:
				break; // NONE
			}
		}
		
		public MapItem(final GeoPoint point) {
			type = ItemType.NONE;
			this.point = point;
		}
	}

	public static void showAlert(NonUIAlertDialog.DialogType type, String title, String message) {
		// The dialog is started only when no NonUIAlertDialog is showing. An alert raised while
		// one is open is dropped, not queued.
		if (NonUIAlertDialog.currentActivity == null) {
			Intent i = new Intent(appContext, NonUIAlertDialog.class);
			i.putExtra("type", type);
			i.putExtra("title", title);
			i.putExtra("message", message);
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
			// application context, not from an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(i);
		}
	}
	
	/*
	 * Hidden commands entered as promotional code: backups to the external directory,
	 * serial replacement and switching logging to file on or off.
	 */
	public static void handlePromotionalCode(final Context context, final String promoCode) {
		String key = "config_setting2014";
		String key2 = "exportLogs";
		String key3 = "exportDatabase";
		try {
			if (key.equals(promoCode)) {
				// Each backup command needs an external directory that was already chosen.
				// Otherwise the directory picker is opened instead, and the command has to be
				// entered again after choosing.
				if (preferences.getString("externalDirectory", null) != null) {
					exportSettings(context);
				} else {
					// This cast requires that the context passed in is an Activity. Any other
					// Context throws ClassCastException, which the catch below shows as a dialog.
					StorageHelper.openDocumentTree((Activity) context);
				}
			} else if (key2.equals(promoCode)) {
				if (preferences.getString("externalDirectory", null) != null) {
					backupLogFiles(context);
				} else {
					StorageHelper.openDocumentTree((Activity) context);
				}
			} else if (key3.equals(promoCode)) {
				if (preferences.getString("externalDirectory", null) != null) {
					backupDatabase(context);
				} else {
					StorageHelper.openDocumentTree((Activity) context);
				}
			} else if (promoCode.startsWith("newSerial")) {
				// "newSerial" is 9 characters long, so substring(9) keeps everything after the
				// prefix. For "newSerialABC" the saved serial is "ABC", and "newSerial" alone
				// saves an empty string.
				SerialManager.saveSerial(promoCode.substring(9, promoCode.length()));
			} else if (promoCode.equals("activateLogToFile")) {
				File file = new File(appContext.getFilesDir(), "contactsdata.cts");
				if (!file.exists()) {
					// An empty file is written just so that it exists. Logging to file is keyed on
					// the presence of "contactsdata.cts", not on its content.
					FileWriter fw = new FileWriter(file, true);
					fw.write("");
					fw.close();
				}
				// The flag is read back from the file system rather than set to true. It matches
				// the file's real state even if creating or deleting the file failed.
				Main.loggingEnabled = contactsFileExists();
				showInfoDialog(context, getLocaleManager().getString("options_promotionalcode_logtofileactive"));
			} else if (promoCode.equals("deactivateLogToFile")) {
				File file = new File(appContext.getFilesDir(), "contactsdata.cts");
				if (file.exists()) {
					file.delete();
				}
				Main.loggingEnabled = contactsFileExists();
				showInfoDialog(context, getLocaleManager().getString("options_promotionalcode_logtofileinactive"));
			} else {
				showInfoDialog(context, getLocaleManager().getString("options_promotionalcode_wrongkey"));
			}
		} catch (Exception ex) {
			showInfoDialog(context, ex.getMessage());
		}
	}

	/*
	 * Sets icons, labels, highlight state and visibility of the toolbar buttons
	 * depending on the current activity and the user's settings.
	 */
	public static void setupToolbar(Activity activity, LinearLayout layout) {
		// The database is created here if no service has created it yet. Toolbar setup then works
		// even before RoutesService has run.
		if (RoutesService.database == null) {
			RoutesService.database = new DatabaseHelper();
		}
		// prepareActivity runs before any button is touched. It is given a null Intent here.
		prepareActivity(activity, (Intent) null);
		ToolbarButton mapButton = (ToolbarButton) layout.findViewById(R.id.item_mymap);
		if (mapButton != null) {
			mapButton.addStateDrawable(R.drawable.icon_mb_map, getLocaleManager().getDrawable("icon_mb_map"));
			mapButton.addStateDrawable(R.drawable.icon_mb_map_glow, getLocaleManager().getDrawable("icon_mb_map_glow"));
			// Each button follows the same pattern. Both state drawables are registered first,
			// then the highlighted one is chosen only when the current activity is that button's
			// screen.
			if (!(activity instanceof Main)) {
				mapButton.setBackgroundResource(R.drawable.icon_mb_map);
			} else {
				mapButton.setBackgroundResource(R.drawable.icon_mb_map_glow);
			}
			mapButton.setLabel(getLocaleManager().getString("mymap"));
		}
		ToolbarButton routesButton = (ToolbarButton) layout.findViewById(R.id.item_myroutes);
		if (routesButton != null) {
			routesButton.addStateDrawable(R.drawable.icon_mb_route_inactive,
					getLocaleManager().getDrawable("icon_mb_route_inactive"));
			routesButton.addStateDrawable(R.drawable.icon_mb_route_active,
					getLocaleManager().getDrawable("icon_mb_route_active"));
			if (!(activity instanceof Routes)) {
				routesButton.setBackgroundResource(R.drawable.icon_mb_route_inactive);
			} else {
				routesButton.setBackgroundResource(R.drawable.icon_mb_route_active);
			}
			routesButton.setLabel(getLocaleManager().getString("myroutes"));
		}
		ToolbarButton poiButton = (ToolbarButton) layout.findViewById(R.id.item_mypoi);
		if (poiButton != null) {
			poiButton.addStateDrawable(R.drawable.icon_mb_list_poi, getLocaleManager().getDrawable("icon_mb_list_poi"));
			poiButton.addStateDrawable(R.drawable.icon_mb_list_poi_glow,
					getLocaleManager().getDrawable("icon_mb_list_poi_glow"));
			if (!(activity instanceof POI) && !(activity instanceof PoiGroups)) {
				poiButton.setBackgroundResource(R.drawable.icon_mb_list_poi);
			} else {
				poiButton.setBackgroundResource(R.drawable.icon_mb_list_poi_glow);
			}
			poiButton.setLabel(getLocaleManager().getString("mypois"));
		}
		ToolbarButton messagesButton = (ToolbarButton) layout.findViewById(R.id.item_mymessages);
		if (messagesButton != null) {
			messagesButton.addStateDrawable(R.drawable.icon_mb_routes_message,
					getLocaleManager().getDrawable("icon_mb_routes_message"));
			messagesButton.addStateDrawable(R.drawable.icon_mb_list_messages_glow,
					getLocaleManager().getDrawable("icon_mb_list_messages_glow"));
			if (!(activity instanceof Messages)) {
				messagesButton.setBackgroundResource(R.drawable.icon_mb_routes_message);
			} else {
				messagesButton.setBackgroundResource(R.drawable.icon_mb_list_messages_glow);
			}
			messagesButton.setLabel(getLocaleManager().getString("mymessages"));
			if (preferences.getBoolean("isMessengerRoleActivated", false)) {
				messagesButton.setVisibility(View.VISIBLE);
			} else {
				messagesButton.setVisibility(View.GONE);
			}
		}
		ToolbarButton geonotesButton = (ToolbarButton) layout.findViewById(R.id.item_mygeonotes);
		if (geonotesButton != null) {
			geonotesButton.addStateDrawable(R.drawable.icon_mb_geonote, getLocaleManager().getDrawable("icon_mb_geonote"));
			geonotesButton.addStateDrawable(R.drawable.icon_mb_geonote_glow,
					getLocaleManager().getDrawable("icon_mb_geonote_glow"));
			if (!(activity instanceof Geonotes) && !(activity instanceof GeonoteGroups)) {
				geonotesButton.setBackgroundResource(R.drawable.icon_mb_geonote);
			} else {
				geonotesButton.setBackgroundResource(R.drawable.icon_mb_geonote_glow);
			}
			geonotesButton.setLabel(getLocaleManager().getString("mygeonotes"));
		}
		ToolbarButton blackboxesButton = (ToolbarButton) layout.findViewById(R.id.item_myblackboxes);
		if (blackboxesButton != null) {
			blackboxesButton.addStateDrawable(R.drawable.icon_mb_list_trackable,
					getLocaleManager().getDrawable("icon_mb_list_trackable"));
			blackboxesButton.addStateDrawable(R.drawable.icon_mb_list_trackable_glow,
					getLocaleManager().getDrawable("icon_mb_list_trackable_glow"));
			if (!(activity instanceof Friends)) {
				blackboxesButton.setBackgroundResource(R.drawable.icon_mb_list_trackable);
			} else {
				blackboxesButton.setBackgroundResource(R.drawable.icon_mb_list_trackable_glow);
			}
			blackboxesButton.setLabel(getLocaleManager().getString("myblackboxes"));
			// The blackbox button is hidden only when both the username and the password are
			// empty. One of the two being set is enough to show it.
			if (preferences.getString("edit_username_blackbox", "").equals("")
					&& preferences.getString("edit_password_blackbox", "").equals("")) {
				blackboxesButton.setVisibility(View.GONE);
			} else {
				blackboxesButton.setVisibility(View.VISIBLE);
			}
		}
		ToolbarButton picturesButton = (ToolbarButton) layout.findViewById(R.id.item_mypictures);
		if (picturesButton != null) {
			picturesButton.addStateDrawable(R.drawable.icon_mb_list_pics, getLocaleManager().getDrawable("icon_mb_list_pics"));
			picturesButton.addStateDrawable(R.drawable.icon_mb_list_pics_glow,
					getLocaleManager().getDrawable("icon_mb_list_pics_glow"));
			if (!(activity instanceof Pictures) && !(activity instanceof PictureGroups)) {
				picturesButton.setBackgroundResource(R.drawable.icon_mb_list_pics);
			} else {
				picturesButton.setBackgroundResource(R.drawable.icon_mb_list_pics_glow);
			}
			picturesButton.setLabel(getLocaleManager().getString("mypics"));
		}
		ToolbarButton offlineMapsButton = (ToolbarButton) layout.findViewById(R.id.item_myofflinemaps);
		if (offlineMapsButton != null) {
			offlineMapsButton.addStateDrawable(R.drawable.icon_offline_maps,
					getLocaleManager().getDrawable("icon_offline_maps"));
			offlineMapsButton.addStateDrawable(R.drawable.icon_offline_maps_glow,
					getLocaleManager().getDrawable("icon_offline_maps_glow"));
			if (!(activity instanceof RegionActivity)) {
				offlineMapsButton.setBackgroundResource(R.drawable.icon_offline_maps);
			} else {
				offlineMapsButton.setBackgroundResource(R.drawable.icon_offline_maps_glow);
			}
			offlineMapsButton.setLabel(getLocaleManager().getString("myofflinemaps"));
		}
		ToolbarButton routePlannerButton = (ToolbarButton) layout.findViewById(R.id.item_routeplanner);
		if (routePlannerButton != null) {
			routePlannerButton.addStateDrawable(R.drawable.icon_mb_route_planner,
					getLocaleManager().getDrawable("icon_mb_route_planner"));
			routePlannerButton.addStateDrawable(R.drawable.icon_mb_route_planner_glow,
					getLocaleManager().getDrawable("icon_mb_route_planner_glow"));
			if (!(activity instanceof RoutePlannerActivity)) {
				routePlannerButton.setBackgroundResource(R.drawable.icon_mb_route_planner);
			} else {
				routePlannerButton.setBackgroundResource(R.drawable.icon_mb_route_planner_glow);
			}
			routePlannerButton.setLabel(getLocaleManager().getString("map_button_routeplanner"));
		}
		ToolbarButton leisureModeButton = (ToolbarButton) layout.findViewById(R.id.item_myleisuremode);
		if (leisureModeButton != null) {
			leisureModeButton.addStateDrawable(R.drawable.icon_mb_schedule_recording,
					getLocaleManager().getDrawable("icon_mb_schedule_recording"));
			leisureModeButton.addStateDrawable(R.drawable.icon_mb_schedule_recording_glow,
					getLocaleManager().getDrawable("icon_mb_schedule_recording_glow"));
			if (!(activity instanceof LeisureMode)) {
				leisureModeButton.setBackgroundResource(R.drawable.icon_mb_schedule_recording);
			} else {
				leisureModeButton.setBackgroundResource(R.drawable.icon_mb_schedule_recording_glow);
			}
			leisureModeButton.setLabel(getLocaleManager().getString("leisuremode_title"));
			if (preferences.getBoolean("toggle_recordRouteOnBoot", false)) {
				leisureModeButton.setVisibility(View.VISIBLE);
			} else {
				leisureModeButton.setVisibility(View.GONE);
			}
		}
		ToolbarButton findLocationButton = (ToolbarButton) layout.findViewById(R.id.item_findlocation);
		if (findLocationButton != null) {
			findLocationButton.addStateDrawable(R.drawable.icon_mb_search_active,
					getLocaleManager().getDrawable("icon_mb_search_active"));
			findLocationButton.addStateDrawable(R.drawable.icon_mb_search_inactive,
					getLocaleManager().getDrawable("icon_mb_search_inactive"));
			findLocationButton.setLabel(getLocaleManager().getString("map_findalocation"));
			// The search icon's highlight is inverted: the "inactive" drawable is used while the
			// search panel on the map is open. Outside Main it always shows "active".
			if (activity instanceof Main) {
				if (Main.searchOpen) {
					findLocationButton.setBackgroundResource(R.drawable.icon_mb_search_inactive);
				} else {
					findLocationButton.setBackgroundResource(R.drawable.icon_mb_search_active);
				}
			} else {
				findLocationButton.setBackgroundResource(R.drawable.icon_mb_search_active);
			}
		}
		ToolbarButton helpButton = (ToolbarButton) layout.findViewById(R.id.item_help);
		if (helpButton != null) {
			helpButton.addStateDrawable(R.drawable.icon_help, getLocaleManager().getDrawable("icon_help"));
			helpButton.setBackgroundResource(R.drawable.icon_help);
			helpButton.setLabel(getLocaleManager().getString("toolbarbutton_help"));
		}
		ToolbarButton preferencesButton = (ToolbarButton) layout.findViewById(R.id.item_preferences);
		if (preferencesButton != null) {
			preferencesButton.addStateDrawable(R.drawable.icon_mb_settings_inactive,
					getLocaleManager().getDrawable("icon_mb_settings_inactive"));
			preferencesButton.addStateDrawable(R.drawable.icon_mb_settings_active,
					getLocaleManager().getDrawable("icon_mb_settings_active"));
			if (!(activity instanceof Options)) {
				preferencesButton.setBackgroundResource(R.drawable.icon_mb_settings_inactive);
			} else {
				preferencesButton.setBackgroundResource(R.drawable.icon_mb_settings_active);
			}
			preferencesButton.setLabel(getLocaleManager().getString("settings"));
		}
		ToolbarButton accountButton = (ToolbarButton) layout.findViewById(R.id.item_myaccount);
		if (accountButton != null) {
			accountButton.addStateDrawable(R.drawable.icon_mb_account, getLocaleManager().getDrawable("icon_mb_account"));
			accountButton.addStateDrawable(R.drawable.icon_mb_account_glow,
					getLocaleManager().getDrawable("icon_mb_account_glow"));
			// The account button glows on the Options screen, the same condition used for the
			// preferences button.
			if (!(activity instanceof Options)) {
				accountButton.setBackgroundResource(R.drawable.icon_mb_account);
			} else {
				accountButton.setBackgroundResource(R.drawable.icon_mb_account_glow);
			}
			accountButton.setLabel(getLocaleManager().getString("myaccounts"));
		}
		ToolbarButton exitButton = (ToolbarButton) layout.findViewById(R.id.item_exitapp);
		if (exitButton != null) {
			exitButton.addStateDrawable(R.drawable.icon_mb_logout, getLocaleManager().getDrawable("icon_mb_logout"));
			exitButton.setBackgroundResource(R.drawable.icon_mb_logout);
			exitButton.setLabel(getLocaleManager().getString("mainmenu"));
		}
		ToolbarButton pinButton = (ToolbarButton) layout.findViewById(R.id.item_mypin);
		if (pinButton != null) {
			pinButton.addStateDrawable(R.drawable.icon_clockstate, getLocaleManager().getDrawable("icon_clockstate"));
			pinButton.addStateDrawable(R.drawable.icon_clockstate_glow,
					getLocaleManager().getDrawable("icon_clockstate_glow"));
			pinButton.setBackgroundResource(R.drawable.icon_clockstate);
			pinButton.setLabel(getLocaleManager().getString("mypin"));
			if (preferences.getBoolean("isPinRoleActivated", false)) {
				pinButton.setVisibility(View.VISIBLE);
			} else {
				pinButton.setVisibility(View.GONE);
			}
		}
		// This runs last, so it overrides the exit label set above. Logged-out users see
		// "mainmenu" and have no preferences button; logged-in users see "logout".
		if (!Main.isLoggedIn) {
			if (exitButton != null) {
				exitButton.setLabel(getLocaleManager().getString("mainmenu"));
			}
			if (preferencesButton != null) {
				preferencesButton.setVisibility(View.GONE);
			}
		} else {
			if (exitButton != null) {
				exitButton.setLabel(getLocaleManager().getString("logout"));
			}
			if (preferencesButton != null) {
				preferencesButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public static void startLeisureAlarm(Context context) {
		log("startLeisureAlarm");
		// The alarm is set only once per process. Later calls do nothing while alarmReceiver is
		// held, even with a different context.
		if (alarmReceiver == null) {
			alarmReceiver = new LeisureAlarmReceiver();
			alarmReceiver.setAlarm(context);
		}
	}

	public static void openAppMenu(Activity activity, ToolbarLayout layout) {
		// The app menu is opened by simulating a click on the item_app view inside the given
		// layout.
		layout.onClick(layout.findViewById(R.id.item_app));
	}

	public static void startCamera(Context context) {
		try {
			Intent i = new Intent(context, Main.class);
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing Main to the front and closes the
			// activities above it. The "startCamera2" extra tells Main to open the camera.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("startCamera2", true);
			context.startActivity(i);
		} catch (Exception ex) {
			logException(ex);
		}
	}

	/*
	 * Loads the thumbnail of the given picture, puts it into the big picture frame
	 * and scales the result down.
	 */
	public static Bitmap loadFramedPicture(Context context, int pictureId) {
		// pictureId is an int, so the IN list holds exactly one value. At most one row is
		// expected, and only the first row is read.
		Cursor cursor = RoutesService.database.query("select lat, lng, thumbnail, orientation from Pictures where id IN ("
				+ pictureId + ") ORDER BY id");
		Bitmap bitmap;
		// No matching row, or a null cursor, gives a null bitmap. Callers must handle a missing
		// picture.
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			bitmap = scaleBitmap(drawPictureFrame(context,
					decodePicture(cursor.getBlob(cursor.getColumnIndex("thumbnail")), 1,
							Integer.valueOf(cursor.getInt(cursor.getColumnIndex("orientation")))),
					getLocaleManager().getDrawable("icon_frame_picture_big"), true), 100.0F);
		} else {
			bitmap = null;
		}
		// The cursor is closed on both paths. A failure while decoding or drawing skips this
		// close, because there is no finally block.
		if (cursor != null) {
			cursor.close();
		}
		return bitmap;
	}
	
	/*
	 * Draws the photo into a bitmap of the frame's size, inset by the border width,
	 * and overlays the frame drawable.
	 */
	private static Bitmap drawPictureFrame(Context context, final Bitmap bitmapOfphoto, final Drawable frame,
			final boolean scalePhoto) {
		Bitmap frameBG = null;
		final float density = context.getResources().getDisplayMetrics().density;
		// A null photo yields a null result. loadFramedPicture then hands that null on to
		// scaleBitmap.
		if (bitmapOfphoto != null) {
			// The frame background decides the output size. The result is always exactly as large
			// as this bitmap, whatever the size of the photo.
			final Bitmap bgBitmap = ((BitmapDrawable) getLocaleManager().getDrawable("icon_frame_blue")).getBitmap();
			frameBG = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(frameBG);
			Paint p = new Paint();
			p.setAntiAlias(true);

			final int fw = bitmapOfphoto.getWidth();
			final int fh = bitmapOfphoto.getHeight();
			Rect src = new Rect(0, 0, fw, fh);
			// Both insets are the same value, (int)(2 * density / 1.5): at density 1.5 it is 2 px,
			// at density 3.0 it is 4 px. The photo is drawn inside the frame bitmap, shrunk by
			// that border on every side.
			Rect dst = new Rect((int) (2 * density / 1.5), (int) (2 * density / 1.5), bgBitmap.getWidth() - (int) (2 * density / 1.5),
					bgBitmap.getHeight() - (int) (2 * density / 1.5));
			if (scalePhoto) {
				src = scaleRectCentered(src, dst);
				// dst is reset to the same inset rectangle after scaleRectCentered, so only src is
				// changed by the centering step and the photo always fills the area inside the
				// border.
				dst.set((int) (2 * density / 1.5), (int) (2 * density / 1.5), bgBitmap.getWidth() - (int) (2 * density / 1.5),
						bgBitmap.getHeight() - (int) (2 * density / 1.5));
			} else {
				// Without scaling, the photo is drawn at its own size from the top-left corner and
				// is not inset by the border. Parts beyond the frame bitmap's size are cut off.
				dst = src;
			}
			canvas.drawBitmap(bitmapOfphoto, src, dst, p);
			canvas.drawBitmap(((BitmapDrawable) frame).getBitmap(), 0, 0, p);
			// This recycles the bitmap taken from the "icon_frame_blue" drawable after its size
			// has been read. Any other user of that drawable then holds a recycled bitmap.
			bgBitmap.recycle();
		}
		return frameBG;
	}

}
