/*
 * Shows a table of stored pictures, either all of them or only those linked to one POI or route,
 * and lets the user add, edit, link, delete, share, upload and mark them for the map. The static
 * listType and listId hold the active filter: "" lists everything, "POI" or "ROUTE" limits the
 * list to the pictures linked to item listId. Each instance keeps its own copy of the filter and
 * writes it back in onStart, and onDestroy resets it. loadPictureList builds rows on a worker
 * thread and posts every view change to uiHandler, then hands the collected views to
 * loadThumbnails and AddressTask. showPicturePopup edits one picture whose bytes travel through
 * AppMain.pendingPicture and AppMain.pendingData until the Set button stores them.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.util.CameraHelper;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenu;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenuListener;
import de.talrovik.android.inviu.routes.customcontrols.EditTextEx;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.PhotoUploadService;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;

/**
 * Implements ContextMenuListener so that the add menu built in showAddMenu reports the chosen item
 * to onMenuItemSelected.
 */
public class Pictures extends Activity implements ContextMenuListener {
	/**
	 * Holds picture rows, each followed by a one-pixel separator row; in the unfiltered list the
	 * first two children are the all-pictures row and its separator, which showEmptyRow relies on
	 * when it counts children.
	 */
	TableLayout pictureTable;
	/**
	 * Static, so a new instance started without a "type" extra sees the value left by an earlier
	 * one; 0 together with an empty listType means no filter.
	 */
	static int listId;
	/**
	 * Compared against "", "POI" and "ROUTE"; any other value matches none of the filtered
	 * branches.
	 */
	static String listType = "";
	/**
	 * This instance's own filter, put back into listId and listType in onStart; filterOwner is the
	 * instance that last did so.
	 */
	String ownListType = "";
	int ownListId;
	/**
	 * Held weakly so that a finished activity is not kept alive only by this marker; onDestroy
	 * compares it with this to decide whether to reset the statics.
	 */
	static WeakReference<Pictures> filterOwner;
	/**
	 * The picture edit popup; the click handlers and onActivityResult read its content view, so
	 * they need it to have been created by showPicturePopup.
	 */
	PopupWindow popupWindow;
	/**
	 * Row last clicked, long-clicked or matched to editPictureId; its tag is the picture ID that
	 * the delete dialog, navigateToPicture, the create-POI icon and the POI and route link results
	 * use.
	 */
	TableRow selectedRow;
	ToolbarLayout toolbarLayout;
	/**
	 * Tracks whether select-all last checked or unchecked every box; setupToolbarButtons picks the
	 * icon and label from it.
	 */
	Boolean allSelected = false;
	/**
	 * Created on the UI thread with the activity, so every runnable posted to it runs there, in
	 * the order posted.
	 */
	Handler uiHandler = new Handler();
	/**
	 * Nonzero when the intent asks to edit one picture; onWindowFocusChanged opens the popup for
	 * it once and then sets it back to 0.
	 */
	int editPictureId = 0;
	/**
	 * Set while onConfigurationChanged rebuilds the popup, so the dismiss listener keeps the
	 * pending picture bytes instead of clearing them.
	 */
	boolean popupRefreshing = false;
	/**
	 * Weak reference to the popup preview; the dismiss listener recycles it.
	 */
	WeakReference<Bitmap> previewBitmap;
	/**
	 * Filled by loadPictureList on a worker thread and drained by loadThumbnails, which copies and
	 * clears it; access is synchronized on the map; keys are picture IDs.
	 */
	private HashMap<Integer, ImageView> thumbnailViews = new HashMap<Integer, ImageView>();
	/**
	 * Maps each row's address view to the picture's location in microdegrees; filled by
	 * loadPictureList, read by AddressTask in the background and cleared by showAddresses.
	 */
	private HashMap<TextView, GeoPoint> addressPoints = new HashMap<TextView, GeoPoint>();
	/**
	 * When true, a row click returns the picture ID to the caller instead of opening the edit
	 * popup, and the row checkboxes are hidden.
	 */
	Boolean calledFromRoutePlanner = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager w = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		Display d = w.getDefaultDisplay();
		// Chooses the landscape layout whenever the display is wider than tall, the same test
		// onConfigurationChanged repeats.
		if (d.getWidth() > d.getHeight()) {
			setContentView(R.layout.pictures_land);
		} else {
			setContentView(R.layout.pictures);
		}

		toolbarLayout = (ToolbarLayout) findViewById(R.id.toolbar_layout);

		// preferences
		if (AppMain.preferences == null) {
			// AppMain.preferences and RoutesService.database are shared statics; they are created
			// here if this activity is the first to need them.
			AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}

		// create database if needed
		if (RoutesService.database == null) {
			RoutesService.database = new RouteDatabase();
		}
		AppMain.setConfiguration(this, getIntent());

		updateTitle();


		// A "type" extra sets the filter; extras without "type" keep whatever listType and listId
		// an earlier instance left, and no extras at all clear the filter.
		if (getIntent().getExtras() != null) {
			editPictureId = getIntent().getExtras().getInt("editPictureId", 0);
			if (getIntent().getExtras().getString("type") != null) {
				listType = getIntent().getExtras().getString("type");
				listId = getIntent().getExtras().getInt("id", 0);
			}
			calledFromRoutePlanner = getIntent().getExtras().getBoolean("calledFromRoutePlanner", false);
		} else {
			listType = "";
			listId = 0;
		}
		// Remembers this instance's filter so that onStart can restore it after another instance
		// has overwritten the statics.
		ownListType = listType;
		ownListId = listId;
		
		toolbarLayout = (ToolbarLayout) findViewById(R.id.toolbar_layout);
	}

	@Override
	protected void onDestroy() {
		// Reset, unless another instance has put back its own filter since, so the next instance
		// created without a "type" extra does not inherit this list's filter.
		if (filterOwner == null || filterOwner.get() == this) {
			listType = "";
			listId = 0;
			filterOwner = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		// set keep screen on if needed
		Options.setKeepScreenOn(this, AppMain.preferences.getBoolean("toggle_screenstate", false));

		// The screen-on flag is set before the superclass call; the filter and list are rebuilt on
		// every start, not only after onCreate.
		super.onStart();

		// Writes this instance's filter back into the shared statics and claims them, so that
		// onDestroy of another instance leaves them alone.
		listType = ownListType;
		listId = ownListId;
		filterOwner = new WeakReference<Pictures>(this);

		AppMain.setConfiguration(this, getIntent());

		refreshToolbars();

		// pictures list
		pictureTable = (TableLayout) findViewById(R.id.listOfPictures);
		// Column 1 holds the texts, so it takes the leftover width and may shrink, keeping the
		// thumbnail and checkbox columns at their natural size.
		pictureTable.setColumnShrinkable(1, true);
		pictureTable.setColumnStretchable(1, true);

		// Reloads from the database each time the activity becomes visible, so edits made in other
		// screens appear.
		loadPictureList();
	}

	@Override
	protected void onStop() {
		// Drops the views collected for thumbnails and addresses so they are not held while
		// stopped; onStart fills both maps again through loadPictureList.
		addressPoints.clear();
		synchronized (thumbnailViews) {
			thumbnailViews.clear();
		}
		super.onStop();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AppMain.setConfiguration(this, null);
		switch (id) {

		case 3: { // delete selected picture
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
			((LinearLayout) dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager()
					.getDrawable("editroute_border"));
			((TextView) dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
			((TextView) dialog.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString(
					"pictures_delete_pictures_message"));

			Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
			btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btnNo.setText(AppMain.getLocaleManager().getString("pictures_delete_pictures_message_no"));
			btnNo.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
			btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btnYes.setText(AppMain.getLocaleManager().getString("pictures_delete_pictures_message_yes"));
			btnYes.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					Cursor c;
					// Looks the picture up first so that its ID is taken off the map marks only
					// when the picture exists.
					c = RoutesService.database.query("select ID from Pictures where ID="
							+ Pictures.this.selectedRow.getTag());
					if (c != null) {
						if (c.getCount() != 0) {
							c.moveToFirst();
							if (AppMain.errorCodes.contains(Integer.parseInt(Pictures.this.selectedRow.getTag()
									.toString()))) {
								// Removes by position found with indexOf; passing the int directly
								// would call List.remove(int) and treat the ID as an index.
								AppMain.errorCodes.remove(AppMain.errorCodes.indexOf(Integer
										.parseInt(Pictures.this.selectedRow.getTag().toString())));
								AppMain.filterMap = AppMain.MapFilter.ALL;
							}
						}
					}
					c.close();
					// Removes the picture, its POI and route links and the geonotes that point at
					// it, then drops its row from the table.
					RoutesService.database.execute("delete from Pictures where id="
							+ Pictures.this.selectedRow.getTag());
					RoutesService.database.execute("delete from PictureToPoi where IDPicture="
							+ Pictures.this.selectedRow.getTag());
					RoutesService.database.execute("delete from PictureToRoute where IDPicture="
							+ Pictures.this.selectedRow.getTag());
					RoutesService.database.execute("delete from Geonotes where pictureID="
							+ Pictures.this.selectedRow.getTag());
					((TableLayout) Pictures.this.selectedRow.getParent()).removeView(Pictures.this.selectedRow);

					// Adds the placeholder row if the table has fewer than two children left.
					showEmptyRow();
				}
			});

			return dialog;
		}
		case 30: { // delete all
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
			((LinearLayout) dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager()
					.getDrawable("editroute_border"));
			((TextView) dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
			TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMessage);
			// An empty listType deletes pictures; a filter only removes the links to the current
			// POI or route, so the wording differs.
			if (listType.equals("")) {
				txtMsg.setText(AppMain.getLocaleManager().getString("pictures_delete_all_pictures_message"));
			} else {
				txtMsg.setText(AppMain.getLocaleManager().getString("pictures_remove_all_pictures_message"));
			}

			Button btnNo2 = (Button) dialog.findViewById(R.id.btnNo);
			btnNo2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btnNo2.setText(AppMain.getLocaleManager().getString("pictures_delete_all_pictures_message_no"));
			btnNo2.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			Button btnYes2 = (Button) dialog.findViewById(R.id.btnYes);
			btnYes2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btnYes2.setText(AppMain.getLocaleManager().getString("pictures_delete_all_pictures_message_yes"));
			btnYes2.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					// Unfiltered, every picture, every link and every geonote with a nonzero
					// pictureID are removed; filtered, only the links of item listId are deleted
					// and the pictures stay.
					if (listType.equals("")) {
						RoutesService.database.execute("delete from Pictures");
						RoutesService.database.execute("delete from PictureToPoi");
						RoutesService.database.execute("delete from PictureToRoute");
						RoutesService.database.execute("delete from Geonotes where pictureID<>0");
					} else {
						if (listType.equals("POI"))
							RoutesService.database.execute("DELETE FROM PictureToPoi WHERE IDPoi=" + listId);
						else if (listType.equals("ROUTE"))
							RoutesService.database.execute("DELETE FROM PictureToRoute WHERE IDRoute=" + listId);
					}

					// The table is emptied rather than reloaded, so showEmptyRow sees zero
					// children and adds the placeholder.
					pictureTable.removeAllViews();


					// Clears every map mark, including marks of pictures that were not in this
					// list.
					AppMain.errorCodes.clear();
					AppMain.filterMap = AppMain.MapFilter.ALL;
					showEmptyRow();
				}
			});

			return dialog;
		}
		case 32: { // delete selected
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
			((LinearLayout) dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager()
					.getDrawable("editroute_border"));
			((TextView) dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
			TextView txtMsg2 = (TextView) dialog.findViewById(R.id.txtMessage);
			if (listType.equals("")) {
				txtMsg2.setText(AppMain.getLocaleManager().getString("pictures_delete_selected_pictures_message"));
			} else {
				txtMsg2.setText(AppMain.getLocaleManager().getString("pictures_remove_selected_pictures_message"));
			}

			Button btnNo3 = (Button) dialog.findViewById(R.id.btnNo);
			btnNo3.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btnNo3.setText(AppMain.getLocaleManager().getString("pictures_delete_selected_pictures_message_no"));
			btnNo3.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			Button btnYes3 = (Button) dialog.findViewById(R.id.btnYes);
			btnYes3.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btnYes3.setText(AppMain.getLocaleManager().getString("pictures_delete_selected_pictures_message_yes"));
			btnYes3.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					String selectedPictures = "";
					// Collects the IDs of checked boxes from their tags; rows with no checkbox,
					// such as separators, are skipped. With boxes 4 and 9 checked the text is
					// "4,9," and the trailing comma is cut to "4,9".
					for (int i = 0; i < pictureTable.getChildCount(); i++) {
						TableRow tR = (TableRow) pictureTable.getChildAt(i);
						if (tR != null) {
							CheckBox cB = (CheckBox) tR.findViewById(R.id.pictures_checkbox);

							if (cB != null) {
								if (cB.isChecked()) {
									selectedPictures += Integer.toString((Integer) cB.getTag()) + ",";
								}
							}
						}
					}

					if (selectedPictures.length() > 0) {
						selectedPictures = selectedPictures.substring(0, selectedPictures.length() - 1);
					} else {
						// With nothing checked the dialog has already closed and no data changes.
						return;
					}

					// Same split as delete-all: unfiltered deletes the pictures with their links
					// and geonotes, filtered only removes the links to listId.
					if (listType.equals("")) {
						RoutesService.database.execute("delete from Pictures WHERE Id IN (" + selectedPictures
								+ ")");
						RoutesService.database.execute("delete from PictureToPoi WHERE IDPicture IN ("
								+ selectedPictures + ")");
						RoutesService.database.execute("delete from PictureToRoute WHERE IDPicture IN ("
								+ selectedPictures + ")");
						RoutesService.database.execute("delete from Geonotes where pictureID IN ("
								+ selectedPictures + ")");
					} else {
						if (listType.equals("POI"))
							RoutesService.database.execute("delete from PictureToPoi WHERE IDPoi=" + listId
									+ " AND IDPicture IN (" + selectedPictures + ")");
						else if (listType.equals("ROUTE"))
							RoutesService.database.execute("delete from PictureToRoute WHERE IDRoute=" + listId
									+ " AND IDPicture IN (" + selectedPictures + ")");
					}
					// Reloads the list from the database instead of removing rows one by one.
					pictureTable.removeAllViews();
					AppMain.errorCodes.clear();
					AppMain.filterMap = AppMain.MapFilter.ALL;
					loadPictureList();
				}
			});

			return dialog;
		}
		default:
			return null;
		}
	}

	/**
	 * Adds each checked row's picture ID, taken from the row tag, to AppMain.errorCodes without
	 * duplicates, shows all map items, then closes this screen and brings Main back with
	 * CLEAR_TOP.
	 */
	private void showSelectedPictures() {
		for (int i = 0; i < pictureTable.getChildCount(); i++) {
			CheckBox cB = (CheckBox) pictureTable.getChildAt(i).findViewById(R.id.pictures_checkbox);

			if (cB != null) {
				if (cB.isChecked()) {
					if (!AppMain.errorCodes.contains((Integer) pictureTable.getChildAt(i).getTag())) {
						AppMain.errorCodes.add((Integer) pictureTable.getChildAt(i).getTag());
					}
				}
			}
		}
		AppMain.filterMap = AppMain.MapFilter.ALL;
		finish();
		Intent intent = new Intent(Pictures.this, Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Each of the four panels is optional in the layout; a missing one is skipped.
	 */
	public void refreshToolbars() {
		AppMain.setConfiguration(this, null);

		// main panel
		LinearLayout l1 = (LinearLayout) findViewById(R.id.main_panel_layout);
		if (l1 != null) {
			setupToolbarButtons(l1);
		}
		// secondary panel
		LinearLayout l2 = (LinearLayout) findViewById(R.id.secondary_panel);
		if (l2 != null) {
			setupToolbarButtons(l2);
		}

		// dashboard and navigation
		LinearLayout l3 = (LinearLayout) findViewById(R.id.dashboard_layout);
		if (l3 != null) {
			setupToolbarButtons(l3);
		}
		LinearLayout l4 = (LinearLayout) findViewById(R.id.navigation_layout);
		if (l4 != null) {
			setupToolbarButtons(l4);
		}
	}

	/**
	 * For each button present in the panel, caches the localized drawable under the resource ID,
	 * sets it as background and sets the label; absent buttons are skipped.
	 */
	private void setupToolbarButtons(LinearLayout ll) {
		ToolbarButton b;

		b = ((ToolbarButton) ll.findViewById(R.id.item_pictures_add));
		if (b != null) {
			b.cacheDrawable(R.drawable.icon_mb_add, AppMain.getLocaleManager().getDrawable("icon_mb_add"));
			b.setBackgroundResource(R.drawable.icon_mb_add);
			b.setSharedText(AppMain.getLocaleManager().getString("pictures_add_new_picture"));
		}
		b = ((ToolbarButton) ll.findViewById(R.id.item_pictures_showallpictures));
		if (b != null) {
			b.cacheDrawable(R.drawable.icon_mb_show_on_map,
					AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map"));
			b.setBackgroundResource(R.drawable.icon_mb_show_on_map);
			b.setSharedText(AppMain.getLocaleManager().getString("pictures_show_all_on_map"));
		}
		ToolbarButton showSelectedButton = ((ToolbarButton) ll.findViewById(R.id.item_pictures_showselectedpictures));
		if (showSelectedButton != null) {
			showSelectedButton.cacheDrawable(R.drawable.icon_mb_show_on_map_selected,
					AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map_selected"));
			showSelectedButton.setBackgroundResource(R.drawable.icon_mb_show_on_map_selected);
		}
		b = ((ToolbarButton) ll.findViewById(R.id.item_pictures_sendselectedpictures));
		if (b != null) {
			b.cacheDrawable(R.drawable.icon_mb_share_with_friend,
					AppMain.getLocaleManager().getDrawable("icon_mb_share_with_friend"));
			b.setBackgroundResource(R.drawable.icon_mb_share_with_friend);
			b.setSharedText(AppMain.getLocaleManager().getString("pictures_sendselected"));
		}
		ToolbarButton selectAllButton = ((ToolbarButton) ll.findViewById(R.id.item_pictures_selectall));
		if (selectAllButton != null) {
			selectAllButton.cacheDrawable(R.drawable.icon_mb_select_all,
					AppMain.getLocaleManager().getDrawable("icon_mb_select_all"));
			selectAllButton.setBackgroundResource(R.drawable.icon_mb_select_all);
		}
		ToolbarButton deleteSelectedButton = ((ToolbarButton) ll.findViewById(R.id.item_pictures_deleteselected));
		if (deleteSelectedButton != null) {
			deleteSelectedButton.cacheDrawable(R.drawable.icon_mb_delete,
					AppMain.getLocaleManager().getDrawable("icon_mb_delete"));
			deleteSelectedButton.setBackgroundResource(R.drawable.icon_mb_delete);
		}
		ToolbarButton deleteAllButton = ((ToolbarButton) ll.findViewById(R.id.item_pictures_deleteall));
		if (deleteAllButton != null) {
			deleteAllButton.cacheDrawable(R.drawable.icon_mb_delete_all,
					AppMain.getLocaleManager().getDrawable("icon_mb_delete_all"));
			deleteAllButton.setBackgroundResource(R.drawable.icon_mb_delete_all);
		}
		b = ((ToolbarButton) ll.findViewById(R.id.item_camera));
		if (b != null) {
			b.cacheDrawable(R.drawable.icon_mb_camera, AppMain.getLocaleManager().getDrawable("icon_mb_camera"));
			b.setBackgroundResource(R.drawable.icon_mb_camera);
			b.setSharedText(AppMain.getLocaleManager().getString("main_button_camera"));
		}
		b = ((ToolbarButton) ll.findViewById(R.id.item_email_conf));
		if (b != null) {
			b.cacheDrawable(android.R.drawable.ic_menu_share,
					AppMain.getLocaleManager().getDrawable("ic_menu_share"));
			b.setBackgroundResource(android.R.drawable.ic_menu_share);
			b.setSharedText(AppMain.getLocaleManager().getString("export_mb_settings"));
			// The settings-export button is hidden once Main has finished its setup.
			if (Main.initDone) {
				b.setVisibility(View.GONE);
			}
		}

		// Without a filter the actions delete pictures, with one they only remove links, so the
		// labels change with listType.
		if (listType.equals("")) {
			if (showSelectedButton != null) {
				showSelectedButton.setSharedText(AppMain.getLocaleManager().getString("pictures_show_selected_on_map"));
			}
			if (deleteSelectedButton != null) {
				deleteSelectedButton.setSharedText(AppMain.getLocaleManager().getString("pictures_delete_selected"));
			}
			if (deleteAllButton != null) {
				deleteAllButton.setSharedText(AppMain.getLocaleManager().getString("pictures_delete_all"));
			}
		} else {
			if (showSelectedButton != null) {
				showSelectedButton.setSharedText(AppMain.getLocaleManager().getString(
						"pictures_show_assigned_selected_on_map"));
			}
			if (deleteSelectedButton != null) {
				deleteSelectedButton.setSharedText(AppMain.getLocaleManager().getString("pictures_remove_selected"));
			}
			if (deleteAllButton != null) {
				deleteAllButton.setSharedText(AppMain.getLocaleManager().getString("pictures_remove_all"));
			}
		}
		// The select-all button shows the deselect icon and label while allSelected is true.
		if (selectAllButton != null) {
			if (!allSelected) {
				selectAllButton.cacheDrawable(R.drawable.icon_mb_select_all,
						AppMain.getLocaleManager().getDrawable("icon_mb_select_all"));
				selectAllButton.setBackgroundResource(R.drawable.icon_mb_select_all);
				selectAllButton.setSharedText(AppMain.getLocaleManager().getString("routes_selectall"));
			} else {
				selectAllButton.cacheDrawable(R.drawable.icon_mb_deselect_all,
						AppMain.getLocaleManager().getDrawable("icon_mb_deselect_all"));
				selectAllButton.setBackgroundResource(R.drawable.icon_mb_deselect_all);
				selectAllButton.setSharedText(AppMain.getLocaleManager().getString("routes_deselectall"));
			}

		}

		b = ((ToolbarButton) ll.findViewById(R.id.item_uploadphotos));
		if (b != null) {
			b.cacheDrawable(R.drawable.icon_mb_upload,
					AppMain.getLocaleManager().getDrawable("icon_mb_upload"));
			b.setBackgroundResource(R.drawable.icon_mb_upload);
			b.setSharedText(AppMain.getLocaleManager().getString("pictures_uploadphotos"));
			// Upload is hidden only when both the user name and the password preference are empty;
			// either one set shows it.
			if(AppMain.preferences.getString("edit_username", "").equals("")
			&& AppMain.preferences.getString("edit_password", "").equals("")) {
				b.setVisibility(View.GONE);
			} else {
				b.setVisibility(View.VISIBLE);
			}
		}
		// AppMain.setupToolbar runs after the icons and labels are set.
		AppMain.setupToolbar(this, ll);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	/**
	 * Dispatches toolbar clicks by view ID, passes unknown IDs to AppMain.handleMenuClick and
	 * refreshes the toolbars afterwards; any exception is logged and not rethrown.
	 */
	public void onItemClick(View view) {
		try {
			AppMain.setConfiguration(this, null);
			if (view.getId() == R.id.item_camera) {
				AppMain.startCamera(this);
				// The camera flow runs outside this screen, so this activity is closed after
				// starting it.
				finish();
			} else if (view.getId() == R.id.item_pictures_add) {
				showAddMenu(pictureTable);
			} else if (view.getId() == R.id.item_pictures_deleteall) {
				showDialog(30);
			} else if (view.getId() == R.id.item_pictures_showallpictures) {
				showAllPictures();
			} else if (view.getId() == R.id.item_pictures_showselectedpictures) {
				showSelectedPictures();
			} else if (view.getId() == R.id.item_pictures_selectall) {
				// Only checkboxes with a tag are checked; the all-pictures row's checkbox is never
				// tagged, so it stays unchecked. Deselect unchecks every checkbox found.
				if (!allSelected) {
					for (int i = 0; i < pictureTable.getChildCount(); i++) {
						CheckBox cB = (CheckBox) pictureTable.getChildAt(i).findViewById(R.id.pictures_checkbox);

						if (cB != null && cB.getTag() != null) {
							cB.setChecked(true);
						}
					}
					allSelected = true;
				} else {
					for (int i = 0; i < pictureTable.getChildCount(); i++) {
						CheckBox cB = (CheckBox) pictureTable.getChildAt(i).findViewById(R.id.pictures_checkbox);
						if (cB != null) {
							cB.setChecked(false);
						}
					}
					allSelected = false;
				}
				refreshToolbars();
			} else if (view.getId() == R.id.item_pictures_deleteselected) {
				showDialog(32);
			} else if (view.getId() == R.id.item_pictures_sendselectedpictures) {
				sendSelectedPictures();
			} else if (view.getId() == R.id.item_uploadphotos) {
				// Builds the ID list with a trailing ", ", e.g. "4, 9, ", which sharePictures
				// strips by dropping the last two characters.
				String selectedPictures = "";
				for (int i = 0; i < pictureTable.getChildCount(); i++) {
					final CheckBox cb = (CheckBox) pictureTable.getChildAt(i).findViewById(R.id.pictures_checkbox);
					if(cb != null && cb.isChecked()) {
						selectedPictures += (Integer)pictureTable.getChildAt(i).getTag() + ", ";
						// Unchecking is posted, so it runs after this click handler and the upload
						// thread start.
						uiHandler.post(new Runnable() {
							@Override public void run() {
								cb.setChecked(false);
							}
						});
					}
				}

				sharePictures(this, selectedPictures);
			} else {
				AppMain.handleMenuClick(view, this);
			}

			refreshToolbars();
		} catch (Exception e) {
			AppMain.logException(e);
		}
	}

	/**
	 * Fewer than two children means no picture rows: in the unfiltered list the all-pictures row
	 * and its separator already make two, so the placeholder appears only for a filtered list or
	 * after removeAllViews.
	 */
	private void showEmptyRow() {
		AppMain.setConfiguration(this, null);
		if (pictureTable.getChildCount() < 2) {
			TableRow tr = new TableRow(this);
			tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			tr.setHorizontalGravity(Gravity.CENTER);

			pictureTable.addView(tr);
			// An empty first cell fills column 0 so that the message lands in the stretchable
			// column 1.
			tr.addView(new TextView(this));

			TextView empty = new TextView(this);
			empty.setTypeface(Typeface.DEFAULT_BOLD);
			empty.setTextColor(Color.WHITE);
			empty.setGravity(Gravity.CENTER_HORIZONTAL);
			empty.setTextSize(16);

			if (listType.equals("POI")) {
				empty.setText(AppMain.getLocaleManager().getString("poi_no_existing_pictures"));
			} else if (listType.equals("ROUTE")) {
				empty.setText(AppMain.getLocaleManager().getString("route_no_existing_pictures"));
			} else {
				empty.setText(AppMain.getLocaleManager().getString("pictures_no_existing_pictures"));
			}

			tr.addView(empty);
		}
		// Updates the title count after every change that may have removed pictures.
		updateTitle();
	}

	/**
	 * Runs the query and builds every row on a new thread; all table changes are posted to
	 * uiHandler and run in order, so the clearing runnable posted first runs before any row is
	 * added.
	 */
	private void loadPictureList() {
		new Thread(new Runnable() {

			public void run() {
				try {
					AppMain.setConfiguration(Pictures.this, null);
					// Address views from an earlier load are dropped before new rows register
					// theirs.
					addressPoints.clear();
					uiHandler.post(new Runnable() {

						public void run() {
							updateTitle();
							pictureTable.removeAllViews();
							// Only the unfiltered list starts with the all-pictures row.
							if (listType.equals("")) {
								addAllPicturesRow();
							}
						}
					});

					Cursor c;
					// POI and route queries join the link table to get defaultPic; the unfiltered
					// query has no such column, which the defaultPic check below tests with
					// getColumnIndex. Rows are sorted by Matchcode, then newest first.
					if (listType.equals("POI")) {
						c = RoutesService.database
								.query("select Pictures.ID, Pictures.Matchcode, Pictures.timestamp, Pictures.lat, Pictures.lng, Pictures.theme, Pictures.address, Pictures.remark, PictureToPoi.defaultPic from Pictures INNER JOIN PictureToPoi ON Pictures.ID=PictureToPoi.IDPicture WHERE IDPoi="
										+ listId + " ORDER BY Matchcode, timestamp DESC");
					} else if (listType.equals("ROUTE")) {
						c = RoutesService.database
								.query("select Pictures.ID, Pictures.Matchcode, Pictures.timestamp, Pictures.lat, Pictures.lng, Pictures.theme, Pictures.address, Pictures.remark, PictureToRoute.defaultPic from Pictures INNER JOIN PictureToRoute ON Pictures.ID=PictureToRoute.IDPicture WHERE IDRoute="
										+ listId + " ORDER BY Matchcode, timestamp DESC");
					} else {
						c = RoutesService.database
								.query("select ID, Matchcode, timestamp, lat, lng, theme, address, remark from Pictures ORDER BY Matchcode, timestamp DESC");
					}

					if (c != null && c.getCount() != 0) {
						c.moveToFirst();
						do {
							// create a row
							final TableRow pictureRow = (TableRow) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
									.inflate(R.layout.pictures_row, null);
							
							// The row of the picture named in the intent becomes selectedRow, so
							// the popup that onWindowFocusChanged opens for it has a row for its
							// icon actions.
							if(editPictureId != 0 && editPictureId == c.getInt(c.getColumnIndex("ID"))) {
								selectedRow = pictureRow;
							}
							
							// A click either opens the edit popup or, in route planner mode,
							// returns the row's picture ID as the result and closes.
							pictureRow.setOnClickListener(new OnClickListener() {

								public void onClick(View v) {
									selectedRow = (TableRow) v;
									if (!calledFromRoutePlanner) {

										// main thread next
										selectedRow.setBackgroundColor(Color.GRAY);
										new Thread(new Runnable() {

											public void run() {
												uiHandler.post(new Runnable() {

													public void run() {
														if (popupWindow != null) {
															popupWindow.dismiss();
															popupWindow = null;
														}
														// Any open popup is dismissed before a new one
														// replaces it, since only one is tracked in
														// popupWindow.
														showPicturePopup(
																Integer.parseInt(selectedRow.getTag()
																		.toString()), false);
														selectedRow.setBackgroundColor(Color.TRANSPARENT);
													}
												});
											}
										}).start();

									} else if (calledFromRoutePlanner) {
										Intent returnIntent = new Intent();
										returnIntent
												.putExtra("pictureId", Integer.parseInt(selectedRow.getTag()
														.toString()));
										setResult(RESULT_OK, returnIntent);
										finish();
									}
								}
							});
							// Long click toggles the row's checkbox through performClick so its
							// own listeners run; it always consumes the event.
							pictureRow.setOnLongClickListener(new OnLongClickListener() {
								public boolean onLongClick(View v) {
									// toggle the row's checkbox
									if (!calledFromRoutePlanner) {
										selectedRow = (TableRow) v;
										CheckBox x = (CheckBox) selectedRow
												.findViewById(R.id.pictures_checkbox);
										if (x != null) {
											x.performClick();
										}
									}
									return true;
								}
							});

							// Tags and listeners are set on this thread, before the row is added at
							// the end (a shown row's views are the UI thread's).
							pictureRow.setTag(c.getInt(c.getColumnIndex("ID")));

							// location thumbnail
							ImageView thImg = (ImageView) pictureRow.findViewById(R.id.pictures_image);
							// Tapping the thumbnail opens the gallery with the current filter at
							// this picture.
							thImg.setTag(c.getInt(c.getColumnIndex("ID")));
							thImg.setOnClickListener(new OnClickListener() {
								public void onClick(View v2) {
									Intent intent = new Intent(Pictures.this, PictureGallery.class);
									intent.putExtra("type", listType);
									intent.putExtra("id", listId);
									intent.putExtra("pictureId", (Integer) v2.getTag());
									startActivity(intent);
								}
							});

							// Long press on the thumbnail toggles the picture's map mark and
							// updates the pin; the row is found two parents up from the image
							// view.
							thImg.setOnLongClickListener(new OnLongClickListener() {
								public boolean onLongClick(View v3) {

									// mark pictures for display on map
									if (!AppMain.errorCodes.contains(Integer.parseInt(v3.getTag()
											.toString()))) {
										AppMain.errorCodes.add(Integer.parseInt(v3.getTag().toString()));
										AppMain.filterMap = AppMain.MapFilter.ALL;
									} else {
										// Removes by index found with indexOf, so the ID is not
										// taken as a position.
										AppMain.errorCodes.remove(AppMain.errorCodes.indexOf(Integer
												.parseInt(v3.getTag().toString())));
										AppMain.filterMap = AppMain.MapFilter.ALL;
									}

									// show pin
									ImageView pinImg = (ImageView) ((TableRow) v3.getParent().getParent())
											.findViewById(R.id.pictures_pinimage);
									if (!AppMain.errorCodes.contains(Integer.parseInt(v3.getTag().toString()))) {
										pinImg.setImageDrawable(null);
									} else {
										pinImg.setImageDrawable(AppMain.getLocaleManager().getDrawable("red_pin"));
									}
									return true;
								}
							});
							// The pin reflects marks already in AppMain.errorCodes when the list
							// is built.
							ImageView pinImg = (ImageView) pictureRow.findViewById(R.id.pictures_pinimage);
							if (!AppMain.errorCodes.contains(c.getInt(c.getColumnIndex("ID")))) {
								pinImg.setImageDrawable(null);
							} else {
								pinImg.setImageDrawable(AppMain.getLocaleManager().getDrawable("red_pin"));
							}

							// Registers the view for loadThumbnails, keyed by picture ID.
							synchronized (thumbnailViews) {
								thumbnailViews.put(c.getInt(c.getColumnIndex("ID")), thImg);
							}

							// name
							final TextView nameText = (TextView) pictureRow.findViewById(R.id.pictures_name);
							final String matchcode = c.getString(c.getColumnIndex("Matchcode"));

							uiHandler.post(new Runnable() {
								public void run() {
									// An empty name hides the name view instead of leaving a blank
									// line.
									if (!matchcode.equals("")) {
										nameText.setText(matchcode);
									} else {
										nameText.setVisibility(View.GONE);
									}
								}
							});

							// is default
							if (c.getColumnIndex("defaultPic") != -1) {
								if (!c.isNull(c.getColumnIndex("defaultPic"))) {
									if (c.getInt(c.getColumnIndex("defaultPic")) != 0) {
										final TextView defaultText = (TextView) pictureRow
												.findViewById(R.id.pictures_default);

										uiHandler.post(new Runnable() {
											public void run() {
												defaultText.setText(AppMain.getLocaleManager().getString(
														"default_picture"));
											}
										});
									}
								}
							}

							// date
							final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
							sdf.setTimeZone(TimeZone.getDefault());
							final TextView dateText = (TextView) pictureRow.findViewById(R.id.pictures_date);

							final long timestamp = c.getLong(c.getColumnIndex("timestamp"));
							uiHandler.post(new Runnable() {
								public void run() {
									dateText.setText(sdf.format(new Date(timestamp)));
								}
							});

							// formatter
							NumberFormat dfg = NumberFormat.getInstance(new Locale(
									AppMain.preferences.getString("list_language", Pictures.this
											.getResources().getConfiguration().locale.getLanguage())));
							dfg.setMinimumIntegerDigits(2);
							dfg.setMinimumFractionDigits(6);
							dfg.setMaximumFractionDigits(6);

							// address
							String addressText = null;
							// A NULL address becomes empty text until AddressTask fills the view.
							if (!c.isNull(c.getColumnIndex("address"))) {
								addressText = c.getString(c.getColumnIndex("address"));
							} else {
								addressText = "";
							}
							final TextView addressTV = (TextView) pictureRow.findViewById(R.id.pictures_address);
							addressTV.setTag(c.getInt(c.getColumnIndex("ID")));
							// Coordinates become microdegrees for GeoPoint, truncated toward zero:
							// 52.520008 becomes 52520008.
							addressPoints.put(addressTV, new GeoPoint(
									(int) (c.getDouble(c.getColumnIndex("lat")) * 1E6), (int) (1E6 * c
											.getDouble(c.getColumnIndex("lng")))));
							final String addressText2 = addressText;
							uiHandler.post(new Runnable() {
								public void run() {
									if (addressText2 != null) {
										addressTV.setText(addressText2);
									} else {
										addressTV.setVisibility(View.GONE);
									}
								}
							});

							// theme
							final int theme = c.getInt(c.getColumnIndex("theme"));
							final TextView themeText = (TextView) pictureRow.findViewById(R.id.pictures_theme);

							uiHandler.post(new Runnable() {
								public void run() {
									themeText
											.setText(AppMain.getLocaleManager().getString("pictures_theme")
													+ ": " + getThemeName(theme));
								}
							});

							// tags
							final String tags = c.getString(c.getColumnIndex("remark"));
							final TextView tagText = (TextView) pictureRow.findViewById(R.id.pictures_tags);

							uiHandler.post(new Runnable() {
								public void run() {
									// An empty remark hides the tags view.
									if (!tags.equals("")) {
										tagText.setText(tags);
									} else {
										tagText.setVisibility(View.GONE);
									}
								}
							});

							final CheckBox cb = (CheckBox) pictureRow
									.findViewById(R.id.pictures_checkbox);
							// The checkbox tag carries the picture ID that the delete-selected
							// dialog reads.
							cb.setTag(c.getInt(c.getColumnIndex("ID")));

							if (AppMain.errorCodes != null) {
								if (AppMain.errorCodes.contains(c.getInt(c.getColumnIndex("ID")))) {
									uiHandler.post(new Runnable() {
										public void run() {
										}
									});
								}
							}

							// A tap anywhere in the holder forwards to the checkbox, so the whole
							// holder toggles it.
							LinearLayout ll = (LinearLayout) pictureRow.findViewById(R.id.checkbox_holder);
							ll.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									((CheckBox) ((LinearLayout) v).findViewById(R.id.pictures_checkbox)).performClick();
								}
							});

							uiHandler.post(new Runnable() {
								public void run() {
									// Route planner mode hides checkboxes, since there a click
									// only picks one picture.
									if (!calledFromRoutePlanner) {
										cb.setVisibility(View.VISIBLE);
									} else {
										cb.setVisibility(View.GONE);
									}
								}
							});

							// The row is posted before its separator, so the separator always
							// follows it in the table.
							uiHandler.post(new Runnable() {

								public void run() {
									pictureTable.addView(pictureRow);

								}
							});
							// separate
							final TableRow tr = new TableRow(Pictures.this);
							tr.setBackgroundColor(Color.LTGRAY);
							tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT));
							tr.setMinimumHeight(1);
							uiHandler.post(new Runnable() {
								public void run() {
									pictureTable.addView(tr);
								}
							});
						} while (c.moveToNext());
					}
					c.close();
					// Posted after every row runnable, so the thumbnails, addresses and empty-row
					// check start only once all rows are in the table and thumbnailViews is full.
					uiHandler.post(new Runnable() {
						public void run() {
							loadThumbnails();
							new AddressTask().execute();
							showEmptyRow();
						}
					});
				} catch (Exception e) {
					// Any failure stops the rest of the load; rows already posted stay.
					Log.e(this.getClass().getName(), "Error during creating a Pictures list", e);
					AppMain.logException(e);
				}
			}
		}).start();
	}

	/**
	 * Opens the edit popup: editId 0 edits the new picture held in AppMain.pendingPicture, another
	 * ID loads that picture from the database. With sendData true the activity finishes when the
	 * popup is dismissed and Set does not reload the list.
	 */
	private void showPicturePopup(final int editId, final Boolean sendData) {
		AppMain.setConfiguration(this, null);
		EditText txtName;
		EditText txtRemark;
		CheckBox chkDefault;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// display size
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Orientation 0 takes the portrait layout; a nonzero listId takes the layout for linked
		// pictures, which has the default checkbox.
		if (getWindowManager().getDefaultDisplay().getOrientation() == 0) {
			if (listId != 0) {
				popupWindow = new PopupWindow(inflater.inflate(R.layout.picturesassign_portrait, null,
						false), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
			} else {
				popupWindow = new PopupWindow(inflater.inflate(R.layout.picturescreate_portrait, null,
						false), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
			}
		} else {
			if (listId != 0) {
				popupWindow = new PopupWindow(inflater.inflate(R.layout.picturesassign_landscape, null,
						false), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
			} else {
				popupWindow = new PopupWindow(inflater.inflate(R.layout.picturescreate_landscape, null,
						false), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
			}
		}

		// set dismiss listener to clean up view
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			// Every dismissal recycles the preview; the pending bytes are cleared too unless
			// onConfigurationChanged is rebuilding the popup.
			public void onDismiss() {
				try {
					// release the preview bitmap
					previewBitmap.get().recycle();
					previewBitmap.enqueue();
					previewBitmap.clear();
					if (!popupRefreshing) {
						AppMain.pendingPicture = null;
						AppMain.pendingData = null;
					}
				} catch (Exception e) {
					AppMain.logException(e);
				}
				if (sendData) {
					finish();
				}
			}
		});

		// set background
		Resources.Theme theme = getResources().newTheme();
		theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);

		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });

		popupWindow.setBackgroundDrawable(a.getDrawable(0));

		try {
			// A failure to show is only logged; the content views are still filled below.
			popupWindow.showAtLocation((View) findViewById(R.id.scrollView), Gravity.CENTER, 0, 0);
		} catch (Exception e) {
			AppMain.logException(e);
		}

		((LinearLayout) popupWindow.getContentView().findViewById(R.id.llBorder))
				.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		// locale label texts
		final Spinner themeSpinner = (Spinner) popupWindow.getContentView().findViewById(R.id.spinner);
		themeSpinner.setPrompt(AppMain.getLocaleManager().getString("picturescreate_please_choose"));
		themeSpinner.setAdapter(createThemeAdapter());
		themeSpinner.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("icon_spinner"));

		txtName = (EditText) popupWindow.getContentView().findViewById(R.id.txtName);
		txtName.setHint(AppMain.getLocaleManager().getString("pictureedit_namehint"));
		txtName.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));

		txtRemark = (EditText) popupWindow.getContentView().findViewById(R.id.txtRemark);
		txtRemark.setHint(AppMain.getLocaleManager().getString("pictureedit_taghint"));
		txtRemark.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));

		final EditTextEx txtLatitude = (EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLatitude);
		txtLatitude.setHint(AppMain.getLocaleManager().getString("pictureedit_latitudehint"));
		txtLatitude.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));

		final EditTextEx txtLongitude = (EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLongitude);
		txtLongitude.setHint(AppMain.getLocaleManager().getString("pictureedit_longitudehint"));
		txtLongitude.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));

		((Button) popupWindow.getContentView().findViewById(R.id.btnCancel)).setText(AppMain.getLocaleManager()
				.getString("editroute_cancel"));
		((Button) popupWindow.getContentView().findViewById(R.id.btnSet)).setText(AppMain.getLocaleManager()
				.getString("editroute_ok2"));

		// pick the location on a map
		Button btnMap = (Button) popupWindow.getContentView().findViewById(R.id.btnMap);
		btnMap.setText(AppMain.getLocaleManager().getString("geonotescreate_locateonmap"));
		btnMap.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnMap.setOnClickListener(new Button.OnClickListener() {
			// Parses the typed coordinates with commas read as decimal points: "48,1374" becomes
			// 48.1374 and then 48137400 microdegrees. If either field fails to parse, the last
			// known fix is used, or 0,0 when there is none.
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				int longitudeE6 = 0;
				int latitudeE6 = 0;
				try {
					latitudeE6 = (int) (Double.parseDouble(txtLatitude.getStrippedText().toString().replace(",", ".")) * 1E6);
					longitudeE6 = (int) (Double.parseDouble(txtLongitude.getStrippedText().toString().replace(",", ".")) * 1E6);
				} catch (Exception e) {
					if (AppMain.lastGeoPoint != null) {
						latitudeE6 = AppMain.lastGeoPoint.getLatitudeE6();
						longitudeE6 = AppMain.lastGeoPoint.getLongitudeE6();
					}
				}
				Intent intent = new Intent(Pictures.this, MapLocationPicker.class);
				intent.putExtra("latitude", latitudeE6);
				intent.putExtra("longitude", longitudeE6);
				// onActivityResult switches on the result code, so the picker's reply is
				// recognized when it returns 54321 as its result code.
				startActivityForResult(intent, 54321);
			}
		});

		((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLatitude)).setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLongitude)).setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLatitude)).setPrefix(AppMain
				.getLocaleManager().getString("pictureedit_latitudeprefix"));
		((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLongitude)).setPrefix(AppMain
				.getLocaleManager().getString("pictureedit_longitudeprefix"));

		((ImageView) popupWindow.getContentView().findViewById(R.id.ivShow)).setImageDrawable(AppMain
				.getLocaleManager().getDrawable("icon_show_on_map"));

		((ImageView) popupWindow.getContentView().findViewById(R.id.ivSend)).setImageDrawable(AppMain
				.getLocaleManager().getDrawable("icon_share_with_friend"));

		ImageView createGeonote = (ImageView) popupWindow.getContentView().findViewById(R.id.ivGeofence);
		if (createGeonote != null) {
			createGeonote.setImageDrawable(AppMain.getLocaleManager().getDrawable("list_geonote"));
		}

		// ----------------
		ImageView createPOI = (ImageView) popupWindow.getContentView().findViewById(R.id.btnCreatePOI);
		// The create-POI and geonote icons appear only in the unfiltered list and only for a
		// stored picture.
		if (listId == 0) {
			if (editId != 0) {
				createPOI.setVisibility(View.VISIBLE);
				createGeonote.setVisibility(View.VISIBLE);
			}
		}

		// ----------------

		createPOI.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_picture_create_poi"));
		createPOI.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Opens the POI editor only if none is showing, passing the picture ID from
				// selectedRow's tag.
				if (POI.editPopup == null || !POI.editPopup.isShowing()) {
					POI.showPoiEditPopup(Pictures.this, 0, false, (Integer) selectedRow.getTag(), null, null);
				}

			}
		});
		// ----------------

		ImageView assignPOI = (ImageView) popupWindow.getContentView().findViewById(R.id.btnAssignPOI);
		if (listId == 0) {
			if (editId != 0) {
				assignPOI.setVisibility(View.VISIBLE);
			}
		}

		assignPOI.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_picture_assign_poi"));
		assignPOI.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// Starts the POI list by action name; its reply is handled when it returns 2001 as
				// the result code, which links selectedRow's picture to the returned POI.
				Intent intent = new Intent("de.talrovik.android.inviu.routes.activities.POI");
				intent.putExtra("calledFromPictures", true);
				startActivityForResult(intent, 2001);
			}
		});

		// ----------------

		ImageView assignRoute = (ImageView) popupWindow.getContentView().findViewById(R.id.btnAssignRoute);
		if (listId == 0) {
			if (editId != 0) {
				assignRoute.setVisibility(View.VISIBLE);
			}
		}

		assignRoute.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_picture_assign_route"));
		assignRoute.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// The route list reply is handled when it returns 2002 as the result code, linking
				// the picture to the returned route.
				Intent intent = new Intent("de.talrovik.android.inviu.routes.activities.Routes");
				intent.putExtra("calledFromPictures", true);
				startActivityForResult(intent, 2002);
			}
		});

		// ----------------

		ImageView navigate = (ImageView) popupWindow.getContentView().findViewById(R.id.btnNavigate);
		navigate.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_picture_navigate_to"));
		navigate.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Clears the shared geonote points before navigateToPicture rebuilds the map
				// items.
				AppMain.geoNotePoints.clear();
				navigateToPicture();
			}
		});

		// A filtered list only removes the link, so it shows a different delete icon.
		if (listId != 0) {
			((ImageView) popupWindow.getContentView().findViewById(R.id.ivDelete)).setImageDrawable(AppMain
					.getLocaleManager().getDrawable("icon_remove_assignment"));
		} else {
			((ImageView) popupWindow.getContentView().findViewById(R.id.ivDelete)).setImageDrawable(AppMain
					.getLocaleManager().getDrawable("icon_delete"));
		}

		chkDefault = (CheckBox) popupWindow.getContentView().findViewById(R.id.chkDefault);
		chkDefault.setText(AppMain.getLocaleManager().getString("picturescreate_default_pic"));

		// The default-picture checkbox applies only to a POI or route link, so it is shown only
		// when listId is set.
		if (listId != 0) {
			chkDefault.setVisibility(View.VISIBLE);
		}

		if (editId != 0) {
			((LinearLayout) popupWindow.getContentView().findViewById(R.id.iconHolder))
					.setVisibility(View.VISIBLE);
		} else {
			((LinearLayout) popupWindow.getContentView().findViewById(R.id.iconHolder))
					.setVisibility(View.GONE);
		}
		Cursor c;
		// existing mode

		if (editId != 0) {
			// LENGTH gives the blob size used to size the buffer; the unfiltered query returns 0
			// AS defaultPic so the column exists in every branch.
			if (listType.equals("POI")) {
				c = RoutesService.database
						.query("select Pictures.ID, Pictures.Matchcode, Pictures.lat, Pictures.lng, Pictures.theme, Pictures.remark, LENGTH(Pictures.picture) AS pictureLength, PictureToPoi.defaultPic from Pictures LEFT JOIN PictureToPoi ON Pictures.ID=PictureToPoi.IDPicture WHERE IDPoi="
								+ listId + " AND Pictures.ID=" + editId);
			} else if (listType.equals("ROUTE")) {
				c = RoutesService.database
						.query("select Pictures.ID, Pictures.Matchcode, Pictures.lat, Pictures.lng, Pictures.theme, Pictures.remark, LENGTH(Pictures.picture) AS pictureLength, PictureToRoute.defaultPic from Pictures LEFT JOIN PictureToRoute ON Pictures.ID=PictureToRoute.IDPicture WHERE IDRoute="
								+ listId + " AND Pictures.ID=" + editId);
			} else {
				c = RoutesService.database
						.query("select ID, Matchcode, lat, lng, theme, remark, LENGTH(picture) AS pictureLength, 0 AS defaultPic from Pictures where id="
								+ editId);
			}
			if (c != null) {
				c.moveToFirst();

				// load full size picture in chunks of 500000 bytes
				byte[] fullPicture = new byte[c.getInt(c.getColumnIndex("pictureLength"))];
				ByteBuffer fullPictureBuffer = ByteBuffer.wrap(fullPicture);
				int offset = 0;
				Cursor tempCursor;
				// Reads the blob in slices of 500000 bytes per query, moving the offset forward by
				// that amount each pass, until a query returns an empty slice, no row or no
				// cursor.
				while (true) {
					tempCursor = RoutesService.database.query("SELECT SUBSTR(picture," + offset
							+ ",500000) AS partial FROM Pictures WHERE id = " + editId);
					if (tempCursor != null) {
						if (tempCursor.moveToFirst()) {
							if (tempCursor.getBlob(tempCursor.getColumnIndexOrThrow("partial")).length != 0) {
								fullPictureBuffer.put(tempCursor.getBlob(tempCursor
										.getColumnIndexOrThrow("partial")));
								tempCursor.close();
								offset += 500000;
							} else {
								break;
							}
						} else {
							break;
						}
					} else {
						break;
					}
				}

				// The loaded bytes become the pending picture, which the rotate tap and the Set
				// button work on.
				AppMain.pendingPicture = fullPicture;
				fullPictureBuffer.clear();

				// picture preview
				previewBitmap = new WeakReference<Bitmap>(AppMain.getPicture(AppMain.pendingPicture, 4,
						-1));

				final ImageView ivPicture = (ImageView) popupWindow.getContentView().findViewById(R.id.ivPicture);
				// Tapping the preview first tries AppMain.normalizeOrientation; when it returns
				// null, the picture is decoded, rotated by 90 degrees and stored again as PNG, and
				// the preview is rebuilt from the new bytes.
				ivPicture.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						// rotate the picture
						byte[] temp = AppMain.normalizeOrientation(AppMain.pendingPicture);
						if (temp != null) {
							AppMain.pendingPicture = temp;
						} else {
							Bitmap temp2 = AppMain.rotateBitmap(AppMain.getPicture(AppMain.pendingPicture, 1, -1),
									90.0F);

							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							temp2.compress(Bitmap.CompressFormat.PNG, 100, baos);

							AppMain.pendingPicture = baos.toByteArray();
						}
						previewBitmap = new WeakReference<Bitmap>(AppMain.getPicture(
								AppMain.pendingPicture, 4, -1));
						ivPicture.setImageBitmap(previewBitmap.get());
						ivPicture.invalidate();
					}
				});
				ivPicture.setImageBitmap(previewBitmap.get());
				ivPicture.setTag(editId);

				// common data
				((EditText) popupWindow.getContentView().findViewById(R.id.txtName)).setTag(c.getInt(c
						.getColumnIndex("ID")));
				((EditText) popupWindow.getContentView().findViewById(R.id.txtName)).setText(c.getString(c
						.getColumnIndex("Matchcode")));
				((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(Double
						.toString(c.getDouble(c.getColumnIndex("lat"))));
				((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(Double
						.toString(c.getDouble(c.getColumnIndex("lng"))));

				if (!c.isNull(c.getColumnIndex("defaultPic"))) {
					if (c.getInt(c.getColumnIndex("defaultPic")) != 0) {
						chkDefault.setChecked(true);
					}
				}

				// Selects the spinner entry whose theme ID matches the stored one; an unknown ID
				// leaves the first entry.
				for (int i = 0; i < themeSpinner.getCount(); i++) {
					if (((ThemeItem) themeSpinner.getItemAtPosition(i)).getThemeId() == c.getInt(c
							.getColumnIndex("theme"))) {
						themeSpinner.setSelection(i);
						break;
					}
				}

				((EditText) popupWindow.getContentView().findViewById(R.id.txtRemark)).setText(c.getString(c
						.getColumnIndex("remark")));
			}
		} else {
			// A new picture starts at the coordinates of AppMain.emptyLocation.
			previewBitmap = new WeakReference<Bitmap>(AppMain.getPicture(AppMain.pendingPicture, 4, -1));
			ImageView ivPicture = (ImageView) popupWindow.getContentView().findViewById(R.id.ivPicture);
			ivPicture.setImageBitmap(previewBitmap.get());
			ivPicture.setTag(editId);
			
			((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(Double
					.toString(AppMain.emptyLocation.getLatitude()));
			((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(Double
					.toString(AppMain.emptyLocation.getLongitude()));
		}

		Button btnSet = (Button) popupWindow.getContentView().findViewById(R.id.btnSet);
		btnSet.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnSet.setOnClickListener(new Button.OnClickListener() {
			// Saves the popup: a failed storage check shows a size warning and saves nothing; a
			// latitude or longitude that does not parse shows an error dialog and keeps the popup
			// open.
			public void onClick(View v) {
				try {
					// check free memory
					if (AppMain.isStorageAvailable()) {
						// get values
						String name = ((EditText) popupWindow.getContentView().findViewById(R.id.txtName))
								.getText().toString();
						Double lat = 0.0;
						Double lng = 0.0;
						try {
							lat = Double.parseDouble(((EditTextEx) popupWindow.getContentView().findViewById(
									R.id.txtLatitude)).getStrippedText().toString().replace(",", "."));
						} catch (Exception ex) {
							AppMain.showInfoDialog(Pictures.this, AppMain.getLocaleManager().getString(
									"poi_create_laterror"));
							return;
						}
						try {
							lng = Double.parseDouble(((EditTextEx) popupWindow.getContentView().findViewById(
									R.id.txtLongitude)).getStrippedText().toString().replace(",", "."));
						} catch (Exception ex) {
							AppMain.showInfoDialog(Pictures.this, AppMain.getLocaleManager().getString(
									"poi_create_lngerror"));
							return;
						}

						String remark = ((EditText) popupWindow.getContentView().findViewById(R.id.txtRemark))
								.getText().toString();

						// thumbnail from the picture, generated if missing
						AppMain.pendingData = AppMain.extractThumbnail(AppMain.pendingPicture);
						if (AppMain.pendingData == null) {
							Bitmap generatedThumbnail = AppMain.scaleBitmap(AppMain.getPicture(
									AppMain.pendingPicture, 1, -1), 100.0F);
							ByteArrayOutputStream thumbnailOutputStream = new ByteArrayOutputStream();
							generatedThumbnail.compress(Bitmap.CompressFormat.PNG, 100,
									thumbnailOutputStream);
							AppMain.pendingData = thumbnailOutputStream.toByteArray();
						}

						// create new picture
						int newPictureId = 0;
						if (((EditText) popupWindow.getContentView().findViewById(R.id.txtName)).getTag() == null) {
							// The capture time comes from the latitude field's tag, set from EXIF
							// by the import flow, and falls back to the current time.
							long timestamp = ((View) popupWindow.getContentView().findViewById(R.id.txtLatitude))
									.getTag() == null ? new Date().getTime()
									: ((Long) ((View) popupWindow.getContentView().findViewById(R.id.txtLatitude))
											.getTag()).longValue();
							newPictureId = RoutesService.database.insertPicture(name, timestamp, lat, lng,
									AppMain.pendingPicture, AppMain.pendingData,
									((ThemeItem) themeSpinner.getSelectedItem()).getThemeId(), remark,
									AppMain.readOrientation(AppMain.pendingPicture)).intValue();
							AppMain.pendingPicture = null;
							AppMain.pendingData = null;
						}
						// update existing picture
						else {
							newPictureId = Integer.parseInt(((EditText) popupWindow.getContentView()
									.findViewById(R.id.txtName)).getTag().toString());
							RoutesService.database.updatePicture(newPictureId, name, lat, lng,
									((ThemeItem) themeSpinner.getSelectedItem()).getThemeId(), remark,
									AppMain.pendingPicture, AppMain.pendingData,
									AppMain.readOrientation(AppMain.pendingPicture));
							AppMain.pendingPicture = null;
							AppMain.pendingData = null;
						}

						// reset pending picture and pending data
						AppMain.pendingPicture = null;
						AppMain.pendingData = null;

						// existing picture
						if (listId != 0) {
							if (listType.equals("POI")) {
								// remove from database if already exists
								RoutesService.database.execute("DELETE FROM PictureToPoi WHERE IDPoi=" + listId
										+ " AND IDPicture=" + newPictureId);

								// remove all other pictures from default list if checkbox marked
								if (((CheckBox) popupWindow.getContentView().findViewById(R.id.chkDefault))
										.isChecked()) {
									RoutesService.database.execute("UPDATE PictureToPoi SET defaultPic=0 WHERE IDPoi="
											+ listId);
								}

								// add new picture
								RoutesService.database.insertPictureToPoi(
										newPictureId,
										listId,
										(((CheckBox) popupWindow.getContentView().findViewById(
												R.id.chkDefault)).isChecked()) ? 1 : 0);
							} else if (listType.equals("ROUTE")) {
								// remove from database if already exists
								RoutesService.database.execute("DELETE FROM PictureToRoute WHERE IDRoute=" + listId
										+ " AND IDPicture=" + newPictureId);

								// remove all other pictures from default list if checkbox marked
								if (((CheckBox) popupWindow.getContentView().findViewById(R.id.chkDefault))
										.isChecked()) {
									RoutesService.database
											.execute("UPDATE PictureToRoute SET defaultPic=0 WHERE IDRoute="
													+ listId);
								}

								// add new picture
								RoutesService.database.insertPictureToRoute(
										newPictureId,
										listId,
										(((CheckBox) popupWindow.getContentView().findViewById(
												R.id.chkDefault)).isChecked()) ? 1 : 0);
							}
						}

						// close and refresh
						popupWindow.dismiss();
						if (!sendData)
							loadPictureList();
					} else {
						AppMain.showDatabaseSizeWarning(Pictures.this);
					}
				} catch (Exception e) {
					// Errors are logged and shown as a toast, and the popup stays open.
					Log.e(this.getClass().getName(), "Error during Pictures saving", e);
					Toast.makeText(Pictures.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

		});
		Button btnCancel = (Button) popupWindow.getContentView().findViewById(R.id.btnCancel);
		btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The toolbar layout sees every result before this activity does.
		if (toolbarLayout != null) {
			toolbarLayout.onActivityResult(requestCode, resultCode, data);
		}
		AppMain.setConfiguration(Pictures.this, null);

		// Switches on the result code: RESULT_OK and RESULT_CANCELED are checked against the
		// camera and import request codes, while 1234, 54321, 2001 and 2002 are result codes the
		// child screens return for their replies.
		switch (resultCode) {

		case RESULT_OK:
			// capture image by camera
			if (requestCode == 200) {
				try {
					CameraHelper.loadThumbnail(data);
					showPicturePopup(0, false);
				} catch (Exception e) {
					Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
					Log.e("Camera", e.toString());
				}
			// import image from the system
			} else if (requestCode == 5000) {
				try {
					Uri selectedImage = data.getData();

					// Copies the chosen content into a temp file so its bytes and EXIF data can be
					// read from a path.
					File fileTemp = new File(AppMain.appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
							"TMPFILE");

					copyUri(selectedImage, Uri.fromFile(fileTemp));
					AppMain.pendingPicture = AppMain.readFileBytes(fileTemp);

					ExifInterface exifInterface = new ExifInterface(fileTemp.getCanonicalPath());
					// Setting results from temp file
					AppMain.pendingData = exifInterface.getThumbnail();
					if (AppMain.pendingData == null) {
						Bitmap generatedThumbnail = AppMain.scaleBitmap(AppMain.getPicture(
								AppMain.pendingPicture, 1, -1), 100.0F);
						ByteArrayOutputStream thumbnailOutputStream = new ByteArrayOutputStream();
						generatedThumbnail.compress(Bitmap.CompressFormat.PNG, 100,
								thumbnailOutputStream);
						AppMain.pendingData = thumbnailOutputStream.toByteArray();
					
					}
					
					// The thumbnail is decoded again with the orientation read from the full
					// picture, scaled and stored as PNG.
					Bitmap generatedThumbnail = AppMain.scaleBitmap(AppMain.getPicture(
							AppMain.pendingData, 1, AppMain.readOrientation(AppMain.pendingPicture)), 100.0F);
					ByteArrayOutputStream thumbnailOutputStream = new ByteArrayOutputStream();
					generatedThumbnail.compress(Bitmap.CompressFormat.PNG, 100,
							thumbnailOutputStream);
					AppMain.pendingData = thumbnailOutputStream.toByteArray();
					generatedThumbnail.recycle();
					
					// The popup is shown before the EXIF values are applied because the values go
					// into its fields.
					showPicturePopup(0, false);

					try {
						float[] latLong = new float[2];

						Long timestamp = null;
						try {
							// EXIF DateTime uses colons in the date part; a missing or unreadable
							// value falls back to the current time.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
							timestamp = sdf.parse(exifInterface.getAttribute("DateTime")).getTime();

						} catch (Exception ex) {
							timestamp = new Date().getTime();
						}

						((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLatitude))
								.setTag(timestamp);
						// getLatLong fills the array and returns true only when the file holds a
						// GPS position; otherwise the fields keep emptyLocation's values.
						if (exifInterface.getLatLong(latLong)) {
							try {
								((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLatitude))
										.setTextWithAffixes(Float.toString(latLong[0]));
								((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLongitude))
										.setTextWithAffixes(Float.toString(latLong[1]));

							} catch (Exception ex) {
								((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLatitude))
										.setText(0);
								((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLongitude))
										.setText(0);
							}
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}

				} catch (Exception ex) {
					AppMain.logException(ex);
				}

			}
			break;
		case RESULT_CANCELED:
			// A cancelled camera result is handled the same way as a successful one.
			if (requestCode == 200) {
				try {
					CameraHelper.loadThumbnail(data);
					showPicturePopup(0, false);
				} catch (Exception e) {
					Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
					Log.e("Camera", e.toString());
				}
			}
			break;
		case 1234:
			// existing picture chosen
			if (listType.equals("POI")) {
				Cursor c = RoutesService.database.query("SELECT * FROM PictureToPoi WHERE IDPoi="
						+ listId + " AND IDPicture=" + data.getExtras().getInt("pictureId"));

				if (c != null && c.getCount() > 0) {
					Toast.makeText(this,
							AppMain.getLocaleManager().getString("poi_picturealreadyassigned"), Toast.LENGTH_LONG)
							.show();
					c.close();
				} else {
					c.close();
					RoutesService.database.insertPictureToPoi(data.getExtras().getInt("pictureId"), listId, 0);
				}
			} else if (listType.equals("ROUTE")) {
				Cursor c = RoutesService.database.query("SELECT * FROM PictureToRoute WHERE IDRoute="
						+ listId + " AND IDPicture=" + data.getExtras().getInt("pictureId"));

				if (c != null && c.getCount() > 0) {
					Toast.makeText(this,
							AppMain.getLocaleManager().getString("route_picturealreadyassigned"), Toast.LENGTH_LONG)
							.show();
					c.close();
				} else {
					c.close();
					RoutesService.database.insertPictureToRoute(data.getExtras().getInt("pictureId"), listId, 0);
				}
			}
			break;
		case 54321: {
			// update textbox
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumIntegerDigits(2);
			nf.setMinimumFractionDigits(6);
			nf.setMaximumFractionDigits(8);

			((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(nf
					.format(((double) data.getExtras().getInt("lat")) / 1E6));
			((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(nf
					.format(((double) data.getExtras().getInt("lon")) / 1E6));
			break;
		}
		case 2001: {
			int poiId = data.getExtras().getInt("poiId");

			// Links the picture of selectedRow to the returned POI as a non-default picture, then
			// closes the popup.
			RoutesService.database.insertPictureToPoi(((Integer) selectedRow.getTag()).intValue(), poiId, 0);

			popupWindow.dismiss();
			break;
		}
		case 2002: {
			int routeId = data.getExtras().getInt("routeId");

			RoutesService.database.insertPictureToRoute(((Integer) selectedRow.getTag()).intValue(), routeId, 0);

			popupWindow.dismiss();
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds spinner items from two comma-separated localized lists taken position by position,
	 * IDs from one and names from the other; with IDs "1, 2" and names "A, B" the items are
	 * (1,"A") and (2,"B"). The item count follows the names list.
	 */
	private ArrayAdapter<ThemeItem> createThemeAdapter() {
		String[] me;
		String[] mw;
		ThemeItem[] mobs;

		me = AppMain.getLocaleManager().getString("pictures_themeids").split(",");
		mw = AppMain.getLocaleManager().getString("pictures_themevalues").split(",");

		mobs = new ThemeItem[mw.length];
		for (int i = 0; i < mw.length; i++) {
			mobs[i] = new ThemeItem(Integer.parseInt(me[i].trim()), mw[i].trim());
		}

		ArrayAdapter<ThemeItem> adapter = new ArrayAdapter<ThemeItem>(this, android.R.layout.simple_spinner_item,
				mobs);
		adapter.setDropDownViewResource(R.layout.spinnerdropdownitem);

		return adapter;
	}

	/**
	 * Scans the ID list for the given theme and returns the name at the same position.
	 */
	private String getThemeName(int id) {
		String[] me;
		String[] mw;

		me = AppMain.getLocaleManager().getString("pictures_themeids").split(",");
		mw = AppMain.getLocaleManager().getString("pictures_themevalues").split(",");

		int i = 0;
		while ((i < me.length) && (Integer.parseInt(me[i]) != id))
			i++;

		return mw[i];
	}

	private void navigateToPicture() {
		// Marks the picture for the map, replaces the navigation with two items, the user's
		// position then the picture, and returns to Main; a picture ID with no row changes
		// nothing.
		Cursor c = RoutesService.database.query("select lat, lng from Pictures where id=" + selectedRow.getTag());
		if (c != null) {
			if (c.getCount() != 0) {
				c.moveToFirst();
				if (!AppMain.errorCodes.contains(Integer.parseInt(selectedRow.getTag().toString()))) {
					AppMain.errorCodes.add(Integer.parseInt(selectedRow.getTag().toString()));
					AppMain.filterMap = AppMain.MapFilter.ALL;
				}

				// reset current navigation
				AppMain.mapItems.clear();
				RoutePlannerActivity.routePoints.clear();

				AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.MYSELF, 0));
				AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.PICTURE, Integer
						.parseInt(selectedRow.getTag().toString())));

				// The route path and map centering run only when Main exists; without a fix a
				// toast asks for one.
				if (AppMain.mainActivity != null) {
					MapHelper.routePathHandler.scheduleRoutePath(1L);

					if (AppMain.lastGeoPoint != null) {
						AppMain.ready = true;
						Main.mapView.getController()
								.setCenter(AppMain.lastGeoPoint);
					} else {
						Toast.makeText(AppMain.mainActivity.getApplicationContext(),
								AppMain.getLocaleManager().getString("checkfixposition"), Toast.LENGTH_LONG)
								.show();

					}
				}
				finish();
				Intent intent = new Intent(Pictures.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		c.close();
	}

	public void clickDelete(View v) {
		// Confirms and then deletes the popup's picture, or only its link when filtered; the ID
		// comes from the name field's tag, which is set only for a stored picture.
		AppMain.setConfiguration(this, null);
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

		dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
		((LinearLayout) dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager()
				.getDrawable("editroute_border"));
		((TextView) dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
		TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMessage);
		if (listType.equals("")) {
			txtMsg.setText(AppMain.getLocaleManager().getString("deletepicturemessage"));
		} else {
			txtMsg.setText(AppMain.getLocaleManager().getString("deletepicturemessagetyped"));
		}

		Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
		btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		btnNo.setText(AppMain.getLocaleManager().getString("no"));
		btnNo.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
		btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnYes.setText(AppMain.getLocaleManager().getString("yes"));
		btnYes.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				int intId = (Integer) ((EditText) popupWindow.getContentView().findViewById(R.id.txtName))
						.getTag();
				// Unfiltered, the links, the picture and its geonotes go; filtered, only the link
				// to listId is deleted.
				if (listType.equals("")) {
					RoutesService.database.execute("DELETE FROM PictureToRoute where IDPicture=" + intId);
					RoutesService.database.execute("DELETE FROM PictureToPoi where IDPicture=" + intId);
					RoutesService.database.execute("DELETE FROM Pictures where ID=" + intId);
					RoutesService.database.execute("delete from Geonotes where pictureID=" + intId);
				} else if (listType.equals("POI")) {
					RoutesService.database.execute("DELETE FROM PictureToPoi where IDPoi=" + listId
							+ " AND IDPicture=" + intId);
				} else if (listType.equals("ROUTE")) {
					RoutesService.database.execute("DELETE FROM PictureToRoute where IDRoute=" + listId
							+ " AND IDPicture=" + intId);
				}
				popupWindow.dismiss();
				loadPictureList();
			}
		});
		dialog.show();
	}

	public void clickSend(View v) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				v.getWindowToken(), 0);
		AppMain.setConfiguration(this, null);

		// Empties the Temp folder under the app's files directory before a new share file is
		// written.
		File file = new File(AppMain.appContext.getFilesDir(), "Temp/");

		if (file.exists()) {
			deleteRecursively(file);

		}
		sharePicture(
				this,
				(Integer) ((EditText) popupWindow.getContentView().findViewById(R.id.txtName))
						.getTag());
	}

	public void clickShowOnMap(View v) {

		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				v.getWindowToken(), 0);
		int intId = (Integer) ((EditText) popupWindow.getContentView().findViewById(R.id.txtName)).getTag();

		Cursor c = RoutesService.database.query("select ID, lat, lng from Pictures WHERE ID=" + intId);
		if (c != null) {
			if (c.getCount() != 0) {
				AppMain.filterMap = AppMain.MapFilter.ALL;
				c.moveToFirst();
				do {
					if (!((c.getDouble(c.getColumnIndex("lat")) == 0) && (c.getDouble(c
							.getColumnIndex("lng")) == 0))) {
						if (!AppMain.errorCodes.contains(c.getInt(c.getColumnIndex("ID")))) {
							AppMain.errorCodes.add(c.getInt(c.getColumnIndex("ID")));
						}
					}
				} while (c.moveToNext());
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				finish();
				Intent intent = new Intent(Pictures.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		c.close();

	}

	/**
	 * Deletes children depth first and stops at the first failure, returning false; a plain file
	 * is just deleted.
	 */
	public static boolean deleteRecursively(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (editPictureId != 0) {
			showPicturePopup(editPictureId, true);
			editPictureId = 0;
		}
	}

	/**
	 * Takes a copy of thumbnailViews and empties it, then loads the copied thumbnails on a
	 * low-priority thread.
	 */
	private void loadThumbnails() {
		final HashMap<Integer, ImageView> views;
		synchronized (thumbnailViews) {
			views = new HashMap<Integer, ImageView>(thumbnailViews);
			thumbnailViews.clear();
		}
		// Each picture's thumbnail is loaded with its own query on a minimum-priority thread;
		// bitmaps are posted to the UI thread.
		Thread gt = new Thread(new Runnable() {
			public void run() {
				try {
					Cursor c;
					Set<Integer> tempInts = views.keySet();
					Iterator<Integer> it = tempInts.iterator();
					while (it.hasNext()) {
						// find picture in database
						int tempInt = it.next();
						// find values
						c = RoutesService.database
								.query("SELECT ID, thumbnail, orientation FROM Pictures WHERE ID=" + tempInt);
						if (c != null) {
							if (c.getCount() != 0) {
								c.moveToFirst();
								do {
									// display a thumbnail
									final Bitmap b = AppMain
											.getPicture(c.getBlob(c.getColumnIndex("thumbnail")), 1,
													c.getInt(c.getColumnIndex("orientation")));
									final ImageView imageView = views.get(c.getInt(c
											.getColumnIndex("ID")));
									// A picture whose view is not in the copy gets no bitmap.
									if (imageView != null) {
										uiHandler.post(new Runnable() {
											public void run() {
												imageView.setImageBitmap(b);
											}
										});
									}
								} while (c.moveToNext());
							}
						}
						c.close();
					}
				} catch (Exception ex) {
					AppMain.logException(ex);
				} finally {
					try {
						// The copy is cleared even when a query fails, so the views are not held
						// after the thread ends.
						views.clear();
					} catch (Exception ex) {
						AppMain.logException(ex);
					}
				}
			}
		});
		gt.setPriority(Thread.MIN_PRIORITY);
		gt.start();
	}

	/**
	 * Reverse-geocodes the collected row locations in the background, stores each address in the
	 * database and sets the texts on the UI thread.
	 */
	private class AddressTask extends AsyncTask<Void, Void, HashMap<TextView, String>> {

		@Override
		protected HashMap<TextView, String> doInBackground(Void... params) {
			try {
				// find address for each address point
				HashMap<TextView, String> loadedAddresses = new HashMap<TextView, String>();
				Set<TextView> tempPoints = addressPoints.keySet();
				Iterator<TextView> it = tempPoints.iterator();
				while (it.hasNext()) {
					// get a point
					TextView tempTextView = it.next();
					GeoPoint gp = addressPoints.get(tempTextView);

					// point equal 0,0
					if ((gp.getLatitudeE6() == 0) && (gp.getLongitudeE6() == 0)) {
						loadedAddresses.put(tempTextView, "");
						RoutesService.database.updatePictureAddress(((Integer) tempTextView.getTag()).intValue(),
								"");
						continue;
					} else {
						String a = RoutesService.reverseGeocode(gp, false, false, false);
						// An empty lookup result leaves the view and the stored address as they
						// were.
						if (!a.equals("")) {
							loadedAddresses.put(tempTextView, a);
							RoutesService.database.updatePictureAddress(((Integer) tempTextView.getTag()).intValue(),
									a);
						}
					}
				}
				return loadedAddresses;
			} catch (Exception ex) {
				// On failure the map is cleared and null is returned, so showAddresses updates no
				// views.
				addressPoints.clear();
				AppMain.logException(ex);
				return null;
			}
		}

		@Override
		protected void onPostExecute(HashMap<TextView, String> note) {
			showAddresses(note);
		}

		/**
		 * Runs on the UI thread through onPostExecute, sets each text, makes the view visible,
		 * then empties addressPoints.
		 */
		protected void showAddresses(HashMap<TextView, String> addresses) {
			try {
				if (addresses != null) {
					Set<TextView> tempPoints = addresses.keySet();
					Iterator<TextView> it = tempPoints.iterator();
					while (it.hasNext()) {
						// get a point
						TextView tempTextView = it.next();
						tempTextView.setText(addresses.get(tempTextView));
						tempTextView.setVisibility(View.VISIBLE);
					}
				}
				addressPoints.clear();
			} catch (Exception e) {
			}
		}
	}

	// copy URI to file
	private void copyUri(Uri imageUri, Uri outputUri) throws IOException {
		InputStream is = getContentResolver().openInputStream(imageUri);
		if (is == null)
			return;

		try (OutputStream os = getContentResolver().openOutputStream(outputUri)) {
			if (os != null) {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
			}
		} finally {
			is.close();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int pictureId = 0;

		// Saves the typed values, rebuilds the popup for the same picture with popupRefreshing set
		// so the pending bytes survive the dismiss, then puts the saved values back over what was
		// reloaded.
		if (popupWindow != null && popupWindow.isShowing()) {
			// store entered and selected data
			String name = ((TextView) popupWindow.getContentView().findViewById(R.id.txtName)).getText()
					.toString();
			String latitude = ((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLatitude)).getStrippedText()
					.toString();
			String longitude = ((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLongitude))
					.getStrippedText().toString();
			String remark = ((TextView) popupWindow.getContentView().findViewById(R.id.txtRemark)).getText()
					.toString();
			pictureId = (Integer) ((ImageView) popupWindow.getContentView().findViewById(R.id.ivPicture))
					.getTag();
			int themeId = ((ThemeItem) ((Spinner) popupWindow.getContentView().findViewById(R.id.spinner))
					.getSelectedItem()).getThemeId();

			// reopen popup
			popupRefreshing = true;
			popupWindow.dismiss();
			popupWindow = null;
			showPicturePopup(pictureId, false);

			// restore data
			((TextView) popupWindow.getContentView().findViewById(R.id.txtName)).setText(name);
			((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLatitude)).setPrefix(AppMain
					.getLocaleManager().getString("pictureedit_latitudeprefix"));
			((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLongitude)).setPrefix(AppMain
					.getLocaleManager().getString("pictureedit_longitudeprefix"));
			((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(latitude);
			((EditTextEx) popupWindow.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(longitude);
			((TextView) popupWindow.getContentView().findViewById(R.id.txtRemark)).setText(remark);
			Spinner themeSpinner = (Spinner) popupWindow.getContentView().findViewById(R.id.spinner);
			for (int i = 0; i < themeSpinner.getCount(); i++) {
				if (((ThemeItem) themeSpinner.getItemAtPosition(i)).getThemeId() == themeId) {
					themeSpinner.setSelection(i);
					break;
				}
			}
			popupRefreshing = false;
		}

		// An open POI editor is reopened as well, with the picture ID saved above, or 0 if the
		// edit popup was not showing.
		if (POI.editPopup != null && POI.editPopup.isShowing()) {
			POI.editPopup.dismiss();
			POI.editPopup = null;
			POI.showPoiEditPopup(Pictures.this, 0, false, pictureId, null, null);
		}

		AppMain.setConfiguration(this, getIntent());

		WindowManager w = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		Display d = w.getDefaultDisplay();
		// The layout is chosen again by display shape, so every view reference is looked up again
		// and the list reloaded.
		if (d.getWidth() > d.getHeight()) {
			setContentView(R.layout.pictures_land);
		} else {
			setContentView(R.layout.pictures);
		}
		
		toolbarLayout = (ToolbarLayout) findViewById(R.id.toolbar_layout);

		refreshToolbars();

		// pictures list
		pictureTable = (TableLayout) findViewById(R.id.listOfPictures);
		pictureTable.setColumnShrinkable(1, true);
		pictureTable.setColumnStretchable(1, true);

		loadPictureList();

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Spinner item; toString supplies the label that the ArrayAdapter shows.
	 */
	private class ThemeItem {
		int themeId;
		String themeName;

		public ThemeItem(int id, String name) {
			themeId = id;
			themeName = name;
		}

		@Override
		public String toString() {
			return themeName;
		}

		private int getThemeId() {
			return themeId;
		}
	}

	public void clickCreateGeonote(View v) {
		// Opens the geonote screen for the popup's stored picture; any exception, such as a
		// missing ID tag, is shown in an info dialog.
		try {

			// hide keyboard
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					v.getWindowToken(), 0);
			int pictureId = Integer.parseInt(((EditText) popupWindow.getContentView().findViewById(
					R.id.txtName)).getTag().toString());
			Intent i = new Intent(Pictures.this, Geonotes.class);
			i.putExtra("type", "PICTURE");
			i.putExtra("id", pictureId);
			startActivity(i);
		} catch (Exception ex) {
			AppMain.showInfoDialog(this, ex.getMessage());
		}
	}
	
	/**
	 * Shares one stored picture through the system chooser: the blob is read in slices, written to
	 * a temp file with GPS EXIF tags, and sent with a localized subject and HTML text.
	 */
	public static void sharePicture(Context context, int id) {
		byte[] picture = null;
		ByteBuffer picture2 = null;
		int offset = 0;
		Cursor c;
		// read the picture in chunks of 500000 bytes
		while (true) {
			c = RoutesService.database.query("SELECT LENGTH(picture) AS pictureLength, SUBSTR(picture," + offset
					+ ",500000) AS partial FROM Pictures WHERE id = " + id);

			if (c != null) {
				if (c.moveToFirst()) {
					if (c.getBlob(c.getColumnIndexOrThrow("partial")).length != 0) {
						if (picture == null) {
							picture = new byte[c.getInt(c.getColumnIndex("pictureLength"))];
							picture2 = ByteBuffer.wrap(picture);
						}
						picture2.put(c.getBlob(c.getColumnIndexOrThrow("partial")));
						c.close();
						offset += 500000;
					} else {
						break;
					}
				} else {
					break;
				}
			} else {
				break;
			}
		}

		c = RoutesService.database
				.query("SELECT Matchcode AS name, lat, lng, timestamp, address FROM Pictures WHERE ID="
						+ id);

		int latitudeRef;
		int longitudeRef;
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				String name = (c.getString(c.getColumnIndex("name")));
				// An empty or NULL name is replaced by the current time in milliseconds, giving
				// the temp file a name.
				if (name == null || name.equals("")) {
					name = "";
					Date now = new Date();
					long r = now.getTime();
					name = name + r;
				}
				File file = AppMain.writeTempFile(context, picture, name);
				double lat = c.getDouble(c.getColumnIndex("lat"));
				// Hemisphere letters for EXIF: latitude -33.9 gives 'S', longitude 151.2 gives
				// 'E'; zero counts as north or east.
				if (lat >= 0) {
					latitudeRef = 'N';

				} else {
					latitudeRef = 'S';
				}
				double lng = c.getDouble(c.getColumnIndex("lng"));
				if (lng >= 0) {
					longitudeRef = 'E';

				} else {
					longitudeRef = 'W';
				}
				// An EXIF write failure is only logged; the file is shared without the tags.
				try {
					AppMain.writeGpsExif(context, file, lat, (byte) (latitudeRef), lng,
							(byte) (longitudeRef));
				} catch (Exception oe) {
					AppMain.logException(oe);
				}
				Uri attachment = Uri.fromFile(file);

				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");

				// The raw database name is used again; a NULL Matchcode counts as no name.
				String nameText = (c.isNull(c.getColumnIndex("name")) || c.getString(c.getColumnIndex("name")).equals("")) ? "" : AppMain
						.getLocaleManager()
						.getFormattedString("picture_send_message_withname",
								null,
								c.getString(c.getColumnIndex("name")));

				String dateText = sdf.format(new Date(c.getLong(c.getColumnIndex("timestamp"))));

				String appName = AppMain.getLocaleManager().getString("app_name");
				String downloadLink = AppMain.getLocaleManager().getString("download_link");
				String a;
				String location;
				// A location of 0,0 means none, so the text has no address and no map link;
				// otherwise a fresh lookup is tried first, then the stored address.
				if (lat == 0 && lng == 0) {
					a = "";
					location = "";
				} else {
					a = RoutesService.reverseGeocode(
							new GeoPoint((int) (lat * 1E6), (int) (1E6 * lng)),
							false,
							false,
							false);
					if (a.equals("")) {
						if (c.isNull(c.getColumnIndex("address"))) {
							a = "";
						} else {
							a = c.getString(c.getColumnIndex("address"));
						}
					}
					if (!a.equals("")) {
						a = AppMain.getLocaleManager().getFormattedString("picture_send_message_withaddress", null, a);
					}
					// The map link carries the coordinates from Double.toString with any comma
					// turned into a point.
					location = AppMain.getLocaleManager().getFormattedString(
							"picture_send_message_withlocation",
							null,
							"https://www.maplink.example/osm?b="
									+ Double.toString(
											c.getDouble(c
													.getColumnIndex("lat"))).replace(",",
											".")
									+ "&l="
									+ Double.toString(
											c.getDouble(c.getColumnIndex("lng"))).replace(
											",", "."));
				}
				// The formatted message takes the name, date, address, app name, location and
				// download texts, each of which may be empty.
				String message = AppMain.getLocaleManager().getFormattedString("picture_send_message2", null,
						nameText, dateText, a, appName, location, downloadLink);

				String title = c.getString(c.getColumnIndex("name"));
				if (title == null || title.equals(""))
					title = AppMain.getLocaleManager().getString("picture_send_title_1");
				else
					title = AppMain.getLocaleManager().getString("picture_send_title_1")
							+ AppMain.getLocaleManager().getString("picture_send_title_2") + title;

				// EXTRA_TEXT carries the HTML message converted to styled text, and EXTRA_STREAM
				// the file URI.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("image/*");
				i.putExtra(Intent.EXTRA_SUBJECT, title);
				i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
				i.putExtra(Intent.EXTRA_STREAM, attachment);
				context.startActivity(Intent.createChooser(i,
						AppMain.getLocaleManager().getString("sendimage")));
			}
			c.close();
		}
	}

	/**
	 * Runs on the UI thread from loadPictureList's first posted runnable; the row opens the
	 * picture groups, its image opens the unfiltered gallery and its untagged checkbox is hidden,
	 * so select-all skips it.
	 */
	private void addAllPicturesRow() {
		final TableRow pictureRow = (TableRow) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pictures_row, null);
		pictureTable.addView(pictureRow);

		pictureRow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectedRow = (TableRow) v;
				Intent intent = new Intent(Pictures.this, PictureGroups.class);
				startActivity(intent);
			}
		});

		// location thumbnail
		ImageView thImg = (ImageView) pictureRow.findViewById(R.id.pictures_image);
		thImg.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_list_pics"));
		thImg.setOnClickListener(new OnClickListener() {
			public void onClick(View v2) {
				Intent intent = new Intent(Pictures.this, PictureGallery.class);
				intent.putExtra("type", "");
				intent.putExtra("id", 0);
				intent.putExtra("pictureId", 0);
				startActivity(intent);
			}
		});

		((TextView) pictureRow.findViewById(R.id.pictures_name)).setText(AppMain.getLocaleManager().getString(
				"allassignedpictures"));
		((CheckBox) pictureRow.findViewById(R.id.pictures_checkbox)).setVisibility(View.INVISIBLE);

		pictureRow.findViewById(R.id.pictures_default).setVisibility(View.GONE);
		pictureRow.findViewById(R.id.pictures_date).setVisibility(View.GONE);
		pictureRow.findViewById(R.id.pictures_address).setVisibility(View.GONE);
		pictureRow.findViewById(R.id.pictures_theme).setVisibility(View.GONE);
		pictureRow.findViewById(R.id.pictures_tags).setVisibility(View.GONE);

		// separate
		TableRow tr = new TableRow(Pictures.this);
		tr.setBackgroundColor(Color.LTGRAY);
		tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tr.setMinimumHeight(1);
		pictureTable.addView(tr);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back pressed while menu visible
			if (toolbarLayout != null && toolbarLayout.isAnyPanelVisible()) {
				toolbarLayout.hideNavigationAndDashboard();
				return true;
			}
		}

		// default
		return super.onKeyUp(keyCode, event);
	}

	// show add picture menu
	public void showAddMenu(LinearLayout anchor) {
		// Offers camera and import; the existing-picture item 3 is added only when a POI or route
		// filter is active.
		Log.e("onCreateContextMenu()", "ENTER!!!");
		AppMain.setConfiguration(this, null);

		// init popup
		ContextMenu popup = new ContextMenu(this, anchor);
		popup.addItem(AppMain.getLocaleManager().getString("pictures_by_camera"), 1);
		popup.addItem(AppMain.getLocaleManager().getString("pictures_import_from_system"), 2);
		if (!listType.equals("")) {
			popup.addItem(AppMain.getLocaleManager().getString("pictures_use_existing_picture"), 3);
		}
		// show popup
		popup.show();
	}

	// context menu callback
	@Override
	public boolean onMenuItemSelected(int itemId) {
		AppMain.setConfiguration(this, null);
		if (itemId == 1) {
			CameraHelper.startImageCapture(this);
		} else if (itemId == 2) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), 5000);
		} else if (itemId == 3) {
			Intent intent = new Intent("de.talrovik.android.inviu.routes.activities.PicturesGrid");
			startActivityForResult(intent, 1234);
		}

		// consumed
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// show menu
			AppMain.openAppMenu(this, toolbarLayout);
			return true;
		}

		else {
			// default
			return super.onKeyDown(keyCode, event);
		}
	}

	private void showAllPictures() {
		// Marks every picture in the database for the map, whatever the filter, then returns to
		// Main.
		Cursor c = RoutesService.database.query("SELECT ID FROM Pictures");
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					if (!(AppMain.errorCodes.contains(c.getInt(c.getColumnIndex("ID"))))) {
						AppMain.errorCodes.add(c.getInt(c.getColumnIndex("ID")));
					}
				} while (c.moveToNext());
				AppMain.filterMap = AppMain.MapFilter.ALL;
			}
			c.close();
		}
		finish();
		Intent intent = new Intent(Pictures.this, Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void updateTitle() {
		// The count in the title is computed by countRows over the Pictures table, not over the
		// current filtered list.
		setTitle(AppMain.getLocaleManager().getString("activity_pictures") + " ("
				+ RoutesService.database.countRows("Pictures") + ")");
	}

	/**
	 * Emails the checked pictures: the IDs are joined as "4, 9", each picture is written to a temp
	 * file with GPS EXIF tags, and the subject uses the POI or route name, or the first picture's
	 * name when unfiltered.
	 */
	private void sendSelectedPictures() {
		File file = new File(AppMain.appContext.getFilesDir(), "Temp/");
		if (file.exists()) {
			deleteRecursively(file);
		}
		String selectedPictures = "";
		for (int i = 0; i < pictureTable.getChildCount(); i++) {
			CheckBox cB = (CheckBox) pictureTable.getChildAt(i).findViewById(R.id.pictures_checkbox);
			if (cB != null) {
				if (cB.isChecked()) {
					selectedPictures += (Integer) pictureTable.getChildAt(i).getTag() + ", ";
				}
			}
		}

		if (!selectedPictures.equals("")) {
			// Two characters are cut to drop the trailing ", "; with nothing checked it returns
			// without sending.
			selectedPictures = selectedPictures.substring(0, selectedPictures.length() - 2);
		} else {
			return;
		}
		List<String> pictures = new ArrayList<String>();
		Cursor c;
		if (listType.equals("ROUTE")) {
			c = RoutesService.database
					.query("SELECT Route.name AS name, lat, lng, Pictures.ID as pictureID, Pictures.Matchcode as pictureName FROM Pictures INNER JOIN PictureToRoute ON PictureToRoute.IDPicture=Pictures.ID INNER JOIN Route ON PictureToRoute.IDRoute=Route.ID WHERE PictureToRoute.IDRoute="
							+ listId + " AND PictureToRoute.IDPicture IN (" + selectedPictures + ")");
		} else if (listType.equals("POI")) {
			c = RoutesService.database
					.query("SELECT Poi.Name AS name, Pictures.lat, Pictures.lng, Pictures.ID as pictureID, Pictures.Matchcode as pictureName FROM Pictures INNER JOIN PictureToPoi ON PictureToPoi.IDPicture=Pictures.ID INNER JOIN Poi ON PictureToPoi.IDPoi=Poi.ID WHERE PictureToPoi.IDPoi="
							+ listId + " AND PictureToPoi.IDPicture IN (" + selectedPictures + ")");
		} else {
			c = RoutesService.database
					.query("SELECT Matchcode AS name, lat, lng, ID as pictureID, Matchcode as pictureName FROM Pictures WHERE ID IN ("
							+ selectedPictures + ")");
		}
		int latitudeRef;
		int longitudeRef;
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				// The subject name is read from the first row only.
				String mainName = (c.getString(c.getColumnIndex("name")));

				do {

					String name = (c.getString(c.getColumnIndex("pictureName")));
					if (name == null || name.equals("")) {
						name = "";
						Date now = new Date();
						long r = now.getTime();
						name = name + r;
					}
					File file2 = AppMain.writeTempFile(this,
							AppMain.loadPictureBytes(c.getInt(c.getColumnIndex("pictureID"))), name);
					double lat = c.getDouble(c.getColumnIndex("lat"));
					if (lat >= 0) {
						latitudeRef = 'N';

					} else {
						latitudeRef = 'S';
					}
					double lng = c.getDouble(c.getColumnIndex("lng"));
					if (lng >= 0) {
						longitudeRef = 'E';

					} else {
						longitudeRef = 'W';
					}

					try {
						AppMain.writeGpsExif(this, file2, lat, (byte) (latitudeRef), lng,
								(byte) (longitudeRef));
					} catch (Exception oe) {
						AppMain.logException(oe);
					}

					// sendPicturesByEmail takes paths relative to the files directory, where writeTempFile
					// writes into Temp.
					pictures.add("Temp/" + file2.getName());

				} while (c.moveToNext());

				try {
					AppMain.sendPicturesByEmail(this, "", "",
							AppMain.getLocaleManager().getFormattedString("picturesof", null, mainName), "", pictures);
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}

			}
			c.close();
		}
	}
	
	/**
	 * Uploads each listed picture on a new thread; the ID string must end with ", ", as built by
	 * onItemClick, since the last two characters are cut: "4, 9, " becomes "4, 9".
	 */
	public static void sharePictures(final Context context, final String selectedPictures) {
		new Thread(new Runnable() {

			public void run() {
				// The Temp folder is emptied before the new files are written.
				File file = new File(AppMain.appContext.getFilesDir(), "Temp/");
				if (file.exists()) {
					deleteRecursively(file);
				}

				if (!selectedPictures.equals("")) {
					String pictureIds = selectedPictures.substring(0, selectedPictures.length() - 2);
					Cursor c;
					c = RoutesService.database
							.query("SELECT Matchcode AS name, lat, lng, ID as pictureID, Matchcode as pictureName, Pictures.timestamp as pictureTimestamp FROM Pictures WHERE ID IN ("
									+ pictureIds + ")");
					
					if (c != null) {
						if (c.getCount() > 0) {
							c.moveToFirst();
							c.getString(c.getColumnIndex("name"));

							do {

								String name = (c.getString(c.getColumnIndex("pictureName")));
								if (name == null || name.equals("")) {
									name = "";
									Date now = new Date();
									long r = now.getTime();
									name = name + r;
								}
								File file2 = AppMain.writeTempFile(context,
										AppMain.loadPictureBytes(c.getInt(c.getColumnIndex("pictureID"))), name);
								int latitudeRef;
								int longitudeRef;
								double lat = c.getDouble(c.getColumnIndex("lat"));
								if (lat >= 0) {
									latitudeRef = 'N';

								} else {
									latitudeRef = 'S';
								}
								double lng = c.getDouble(c.getColumnIndex("lng"));
								if (lng >= 0) {
									longitudeRef = 'E';

								} else {
									longitudeRef = 'W';
								}
								try {
									AppMain.writeGpsExif(context, file2, lat, (byte) (latitudeRef), lng,
											(byte) (longitudeRef));
								} catch (Exception oe) {
									AppMain.logException(oe);
								}

								// upload and mark as uploaded on success
								try {
									// The timestamp is sent as UTC in ISO form with a literal Z.
									SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
									sf.setTimeZone(TimeZone.getTimeZone("UTC"));
									// A picture is marked uploaded only when uploadPhoto returns
									// true; a failing upload is ignored and the loop goes on with
									// the next picture.
									if(PhotoUploadService.uploadPhoto(context, file2,
											sf.format(new Date(c.getLong(c.getColumnIndex("pictureTimestamp")))),
											name))
										RoutesService.database.setPictureUploaded(c.getInt(c.getColumnIndex("pictureID")),true);
								} catch (Exception e) {
								}

							} while (c.moveToNext());

						}
						c.close();
					}
				}
			}
		}).start();
	}
}
