/*
 * Lists every route and POI that has linked pictures as rows in a table, headed by an "all
 * pictures" row, and lets the user open, show on the map, share, unlink or reassign a group's
 * pictures. onStart and onConfigurationChanged call loadPictureGroups, which queries the database
 * on a background thread and posts every view change through mainHandler, so the rows appear in
 * query order. Each group row, image and checkbox is tagged "id:type", type 0 for a route and 1
 * for a POI. Handlers that act on a single group read that tag from selectedRow, which a row's
 * click or long-click sets first; the bulk toolbar actions read the tags of the ticked checkboxes.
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
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PictureGroups extends Activity {
	/**
	 * Row last clicked or long-clicked; clickDelete, clickSend, clickShowOnMap and
	 * onActivityResult parse its "id:type" tag, so they need a row to have been chosen first.
	 */
	TableRow selectedRow;
	TableLayout pictureGroupsTable;
	/**
	 * Popup from the latest showEditPopup call; the delete and reassign paths dismiss it when they
	 * finish.
	 */
	PopupWindow editPopup;
	/**
	 * Created with the activity on the UI thread, so runnables posted from the loader thread run
	 * there, one after another in the order they were posted.
	 */
	Handler mainHandler = new Handler();
	/**
	 * Decoded once in onCreate and shared by every group row: poiIcon for type 1, routeIcon for
	 * type 0.
	 */
	Bitmap routeIcon, poiIcon;
	ToolbarLayout toolbarLayout;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The icons are read through the locale manager before super.onCreate; the preferences are
		// also created here if no other screen has set them yet.
		routeIcon = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_route_inactive")).getBitmap();
		poiIcon = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_poi2")).getBitmap();
		if (AppMain.preferences == null) {
			AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
			AppMain.preferencesEditor = AppMain.preferences.edit();
		}
		super.onCreate(savedInstanceState);

		// Picks the landscape layout when the display is wider than it is tall; a square display
		// gets the portrait layout.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display.getWidth() > display.getHeight())
			setContentView(R.layout.picturegroups_land);
		else
			setContentView(R.layout.picturegroups);
		toolbarLayout = ((ToolbarLayout) findViewById(R.id.toolbar_layout));
		// Later queries go through this shared database object, so it is created here if it does
		// not exist yet.
		if (RoutesService.database == null) RoutesService.database = new RouteDatabase();
		AppMain.setConfiguration(this, getIntent());
		setTitle(AppMain.getLocaleManager().getString("picture_groups"));
	}

	@Override
	public void onStart() {
		// The screen stays on only if the "toggle_screenstate" preference is set; it defaults to
		// false.
		Options.setKeepScreenOn(this, Boolean.valueOf(AppMain.preferences.getBoolean("toggle_screenstate", false)));
		super.onStart();
		AppMain.setConfiguration(this, getIntent());
		// Column 1 holds the group name, so it shrinks and stretches to take up the width that is
		// left.
		pictureGroupsTable = (TableLayout) findViewById(R.id.listOfPictureGroups);
		pictureGroupsTable.setColumnShrinkable(1, true);
		pictureGroupsTable.setColumnStretchable(1, true);
		updateToolbars();
		// The table is rebuilt on every start, so links changed in other screens show up on
		// return.
		loadPictureGroups();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// setContentView replaces the whole view tree, so the toolbar and the table must be looked
		// up again before loadPictureGroups uses pictureGroupsTable.
		AppMain.setConfiguration(this, getIntent());
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display.getWidth() > display.getHeight())
			setContentView(R.layout.picturegroups_land);
		else
			setContentView(R.layout.picturegroups);
		toolbarLayout = ((ToolbarLayout) findViewById(R.id.toolbar_layout));
		updateToolbars();
		pictureGroupsTable = (TableLayout) findViewById(R.id.listOfPictureGroups);
		pictureGroupsTable.setColumnShrinkable(1, true);
		pictureGroupsTable.setColumnStretchable(1, true);
		loadPictureGroups();
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Reads the groups on a worker thread and hands each view change to mainHandler. Posts run in
	 * FIFO order, so the clear and the "all pictures" row come first, then every group row with
	 * its separator, and the empty check comes last.
	 */
	private void loadPictureGroups() {
		final Thread getResourcesFromCursor = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
		            // A null intent is passed here, while the lifecycle methods pass getIntent().
		            AppMain.setConfiguration(PictureGroups.this, null);
					// Posted before any group row, so old rows are removed and the header row is
					// added ahead of the new rows.
					mainHandler.post(new Runnable() {
						public void run() {
							((TableLayout) pictureGroupsTable).removeAllViews();
							addAllPicturesRow();
						}
					});
					// Route rows carry Type 0, Color 0 and startDate; POI rows carry Type 1, their
					// own color and created. counter is the number of linked pictures per group,
					// and the UNION is sorted by name.
					Cursor topLayerCursor = RoutesService.database.query("SELECT Route.ID AS ID, Route.name AS name, Route.startDate AS date, 0 AS Type, count(Route.ID) AS counter, 0 AS Color FROM Route INNER JOIN PictureToRoute ON Route.ID=PictureToRoute.IDRoute GROUP BY Route.ID UNION SELECT Poi.ID AS ID, Poi.Name AS name, Poi.created AS date, 1 AS Type, count(Poi.ID) AS counter, Poi.color AS Color FROM Poi INNER JOIN PictureToPoi ON Poi.ID=PictureToPoi.IDPoi GROUP BY Poi.ID ORDER BY name");
					// With no groups the loop is skipped, and only the header row and the empty
					// message end up in the table.
					if (topLayerCursor != null && topLayerCursor.getCount() != 0) {
						topLayerCursor.moveToFirst();
						// Each pass builds one group row plus a separator row, so the group rows
						// are the odd children and the separators the even ones, index 0 being the
						// header.
						do {
							// Create Row
							LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// The row is inflated here but only attached through the handler, once
							// its listeners and tag are set from this thread (a shown row is the UI
							// thread's alone).
							final TableRow row = (TableRow) li.inflate(R.layout.picturegroup_row, null);
							// Tapping a row opens the Pictures screen for that group; request code
							// 555 is used for this launch.
							row.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									selectedRow = (TableRow) v;
									Intent passpoint = new Intent(PictureGroups.this, Pictures.class);
									// Example: tag "42:1" splits into id 42 and type "1", so the
									// intent carries type "POI" and id 42.
									if (((String) v.getTag()).split(":")[1].equals("0"))
										passpoint.putExtra("type", "ROUTE");
									else
										passpoint.putExtra("type", "POI");
									passpoint.putExtra("id", Integer.parseInt(((String) v.getTag()).split(":")[0]));
									startActivityForResult(passpoint, 555);
								}
							});
							row.setOnLongClickListener(new OnLongClickListener() {
								@Override
								public boolean onLongClick(View view) {
									selectedRow = (TableRow) view;
									showEditPopup(Integer.parseInt(((String) view.getTag()).split(":")[0]), Integer.parseInt(((String) view.getTag()).split(":")[1]),false);
									// consumed, so the release does not also open the group's list
									return true;
								}
							});
							// The same "id:type" string is put on the row, the image and the
							// checkbox, so each handler can find its group on its own.
							row.setTag((int) topLayerCursor.getInt(topLayerCursor.getColumnIndex("ID")) + ":" + (int) topLayerCursor.getInt(topLayerCursor.getColumnIndex("Type")));

							// Image
							final ImageView view = ((ImageView) row.findViewById(R.id.picturegroup_image));
							// Tapping the image opens the gallery for this group rather than the
							// Pictures list.
							view.setTag((int) topLayerCursor.getInt(topLayerCursor.getColumnIndex("ID")) + ":" + (int) topLayerCursor.getInt(topLayerCursor.getColumnIndex("Type")));
							view.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent passpoint = new Intent(PictureGroups.this, PictureGallery.class);
									if (((String) view.getTag()).split(":")[1].equals("0"))
										passpoint.putExtra("type", "ROUTE");
									else
										passpoint.putExtra("type", "POI");
									passpoint.putExtra("id", Integer.parseInt(((String) view.getTag()).split(":")[0]));
									startActivity(passpoint);
								}
							});
							// A long press on the image does what clickShowOnMap does, but for
							// this image's group rather than for selectedRow.
							view.setOnLongClickListener(new OnLongClickListener() {
								@Override
								public boolean onLongClick(View view) {
									Cursor pictures;
									// The type and id come from this view's own tag, so this path
									// works without a row having been selected.
									int type = Integer.parseInt(((String) view.getTag()).split(":")[1]), id = Integer.parseInt(((String) view.getTag()).split(":")[0]);
									if (type == 0) pictures = RoutesService.database.query("select Pictures.ID, Pictures.lat, Pictures.lng from Pictures INNER JOIN PictureToRoute ON Pictures.ID=PictureToRoute.IDPicture WHERE PictureToRoute.IDRoute=" + id);
									else pictures = RoutesService.database.query("select Pictures.ID, Pictures.lat, Pictures.lng from Pictures INNER JOIN PictureToPoi ON Pictures.ID=PictureToPoi.IDPicture WHERE PictureToPoi.IDPoi=" + id);
									if (pictures != null && pictures.getCount() != 0) {
										AppMain.filterMap = AppMain.MapFilter.ALL;
										pictures.moveToFirst();
										do {
											// A picture is skipped when its lat and lng are both
											// 0, and an ID already in the list is not added twice.
											// Example: (0, 0) is skipped, while (0, 8.5) is added.
											if ((pictures.getDouble(pictures.getColumnIndex("lat")) != 0 || pictures.getDouble(pictures.getColumnIndex("lng")) != 0) && !AppMain.errorCodes.contains(pictures.getInt(pictures.getColumnIndex("ID")))) AppMain.errorCodes.add(pictures.getInt(pictures.getColumnIndex("ID")));
										} while (pictures.moveToNext());
										// finish() is called only when the group has at least one
										// linked picture.
										finish();
									}
									pictures.close();
									return true;
								}
							});

							// Data
							topLayerCursor.getInt(topLayerCursor.getColumnIndex("ID"));
							final int pics_type = topLayerCursor.getInt(topLayerCursor.getColumnIndex("Type"));
							// A NULL Color falls back to AppMain.HIGHLIGHT_COLOR. Route rows
							// select a literal 0, which is not NULL, so a route image gets
							// background 0, fully transparent in Android's ARGB ints.
							final int pics_color = topLayerCursor.isNull(topLayerCursor.getColumnIndex("Color")) ? AppMain.HIGHLIGHT_COLOR : topLayerCursor.getInt(topLayerCursor.getColumnIndex("Color"));
							// Type 1 (POI) shows poiIcon, and any other type shows routeIcon.
							final Bitmap pics_icon = (pics_type == 1) ? poiIcon : routeIcon;
							mainHandler.post(new Runnable() {
								public void run() {
									view.setImageBitmap(pics_icon);
									view.setBackgroundColor(pics_color);
								}
							});

							// The values are read into final locals because the posted runnables
							// run later, after the cursor has moved on.
							final String name = topLayerCursor.getString(topLayerCursor.getColumnIndex("name"));
							final String counter = topLayerCursor.getString(topLayerCursor.getColumnIndex("counter"));
							final TextView view2 = (TextView) row.findViewById(R.id.group_name);
							mainHandler.post(new Runnable() {
								public void run() {
									// An empty name is replaced by the "noname" string.
									// "pictures_of3" formats POI groups and "pictures_of2" formats
									// route groups, both with the name and the count.
									if (!name.equals("")) {
										if (pics_type == 1)
											view2.setText(AppMain.getLocaleManager().getFormattedString("pictures_of3", null, name, counter));
										else
											view2.setText(AppMain.getLocaleManager().getFormattedString("pictures_of2", null, name, counter));
									}
									else {
										if (pics_type == 1)
											view2.setText(AppMain.getLocaleManager().getFormattedString("pictures_of3", null, AppMain.getLocaleManager().getString("noname"), counter));
										else
											view2.setText(AppMain.getLocaleManager().getFormattedString("pictures_of2", null, AppMain.getLocaleManager().getString("noname"), counter));
									}
								}
							});
							// Timestamp pattern day/month/year with a 24-hour clock, in the
							// default time zone.
							final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
							final long dateinsec = topLayerCursor.getLong(topLayerCursor.getColumnIndex("date"));
							final TextView view3 = (TextView) row.findViewById(R.id.group_date);
							mainHandler.post(new Runnable() {
								public void run() {
									// Route dates are multiplied by 1000 to give milliseconds, and
									// POI dates are used as they are. Example: a route date of
									// 1,500 becomes new Date(1,500,000), while a POI date of 1,500
									// stays 1,500 ms.
									if (pics_type == 0)
										view3.setText(formatter.format(new Date(dateinsec * 1000)));
									else
										view3.setText(formatter.format(new Date(dateinsec)));
								}
							});
							// The checkbox tag is what the upload, delete-selected and
							// show-selected actions parse to find the group.
							CheckBox cb = ((CheckBox) row.findViewById(R.id.group_checkbox));
							cb.setTag((int) topLayerCursor.getInt(topLayerCursor.getColumnIndex("ID")) + ":" + (int) topLayerCursor.getInt(topLayerCursor.getColumnIndex("Type")));
							LinearLayout cbHolder = ((LinearLayout) row.findViewById(R.id.checkbox_holder));
							// Tapping anywhere in the holder clicks the checkbox, so the touch
							// area is bigger than the box itself.
							cbHolder.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									((CheckBox) ((LinearLayout) v).findViewById(R.id.group_checkbox)).performClick();
								}
							});

							// The row is posted only after its tag and listeners are set, so it is
							// complete when it is shown.
							mainHandler.post(new Runnable() {
								public void run() {
									((TableLayout) pictureGroupsTable).addView(row);
								}
							});
							// Separator
							final TableRow row2 = new TableRow(PictureGroups.this);
							// The separator is a light gray row with a minimum height of 1 that
							// spans the full width.
							row2.setBackgroundColor(Color.LTGRAY);
							row2.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
							row2.setMinimumHeight(1);
							mainHandler.post(new Runnable() {
								public void run() {
									((TableLayout) pictureGroupsTable).addView(row2);
								}
							});
						} while (topLayerCursor.moveToNext());
					}
					// Reached only when no exception is thrown by the query or the loop.
					topLayerCursor.close();
					// Add "no picture groups" if pictureGroupsTable is empty
					mainHandler.post(new Runnable() {
						// This is the last post, so the child count it checks already includes
						// every group row posted before it.
						public void run() {
							addEmptyMessage();
						}
					});
				} catch (Exception e) {
					// Any failure while loading is logged and reported, and the thread ends; rows
					// posted before the failure stay in the table.
					Log.e(getClass().getName(),
							"Error during creating a POI list", e);
					AppMain.logException(e);
				}
			}
		});
		// start() returns at once, so the table fills in over time after onStart returns.
		getResourcesFromCursor.start();
	}

	/**
	 * The "all pictures" row and its separator always make two children. Two or fewer therefore
	 * means there are no groups, and the message is added only then.
	 */
	private void addEmptyMessage() {
        AppMain.setConfiguration(this, null);
		// Example: header plus separator gives 2, so the message is added; one group adds 2 more
		// children, giving 4, and no message is added.
		if (pictureGroupsTable.getChildCount() <= 2) {
			TableRow nopoirow = new TableRow(this);
			nopoirow.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			nopoirow.setHorizontalGravity(Gravity.CENTER);
			pictureGroupsTable.addView(nopoirow);
			TextView nopoitextview = new TextView(this);
			nopoitextview.setTypeface(Typeface.DEFAULT_BOLD);
			nopoitextview.setTextColor(Color.WHITE);
			nopoitextview.setTextSize(16);
			nopoitextview.setText(AppMain.getLocaleManager().getString("nopicturegroups"));
			nopoirow.addView(nopoitextview);
		}
	}

	/**
	 * Runs on the UI thread inside the first posted runnable. It builds the header row, adds it at
	 * once, and ends with its separator, which together make the two children addEmptyMessage
	 * counts on.
	 */
	private void addAllPicturesRow() {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableRow row = (TableRow) li.inflate(R.layout.picturegroup_row, null);
		((TableLayout) pictureGroupsTable).addView(row);
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the header row closes this screen instead of opening a list.
				finish();
			}
		});

		// Image
		ImageView view = ((ImageView) row.findViewById(R.id.picturegroup_image));
		view.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_list_pics"));
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent passpoint = new Intent(PictureGroups.this, PictureGallery.class);
				// An empty type with id 0 and pictureId 0 stands for "all pictures", not for one
				// group.
				passpoint.putExtra("type", "");
				passpoint.putExtra("id", 0);
				passpoint.putExtra("pictureId", 0);
				startActivity(passpoint);
			}
		});

		// Picture Count
		Cursor pictureCount = RoutesService.database.query("SELECT count(ID) as PictureCount FROM Pictures");
		// The count stays 0 when the query returns no cursor.
		int count = 0;
		if (pictureCount != null) {
			pictureCount.moveToFirst();
			count = pictureCount.getInt(pictureCount.getColumnIndex("PictureCount"));
			pictureCount.close();
		}

		TextView view2 = ((TextView) row.findViewById(R.id.group_name));
		view2.setText(AppMain.getLocaleManager().getFormattedString("allpictures", null, count));
		CheckBox cb = ((CheckBox) row.findViewById(R.id.group_checkbox));
		// The header's checkbox is hidden and gets no tag; the delete-selected and show-selected
		// loops skip checkboxes that have no tag.
		cb.setVisibility(View.INVISIBLE);

		// Separator
		TableRow row2 = new TableRow(this);
		row2.setBackgroundColor(Color.LTGRAY);
		row2.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		row2.setMinimumHeight(1);
		((TableLayout) pictureGroupsTable).addView(row2);
	}

	/**
	 * Builds a popup for one group with show, send and delete icons, reassign buttons and the
	 * group's name. When onDismiss is true, dismissing the popup also finishes the activity; the
	 * row long-click passes false.
	 */
	private void showEditPopup(int id, int type, Boolean onDismiss) {
        AppMain.setConfiguration(this, null);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.density;
		View editroute = li.inflate(R.layout.groupedit, null, false);

		// Popup Window
		editPopup = new PopupWindow(editroute, (int) (logicalDensity * 309.33), android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
		final Boolean finalValue = onDismiss;
		editPopup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (finalValue) finish();
			}
		});
		// A fresh theme with Theme_Dialog applied supplies the standard dialog window background,
		// which is used as the popup background.
		Resources.Theme st = getResources().newTheme();
		st.applyStyle(android.R.style.Theme_Dialog, true);
		TypedArray styledAttributes = st.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		editPopup.setBackgroundDrawable(styledAttributes.getDrawable(0));

		((ImageView) editPopup.getContentView().findViewById(R.id.ivShow)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_show_on_map"));
		((ImageView) editPopup.getContentView().findViewById(R.id.ivSend)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_share_with_friend"));
		((ImageView) editPopup.getContentView().findViewById(R.id.ivDelete)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_delete"));
		Button b2 = ((Button) editPopup.getContentView().findViewById(R.id.btnAssignToPoi));
		b2.setText(AppMain.getLocaleManager().getString("assigntopoi"));
		// Opens the POI list with request code 555; the chosen POI comes back through
		// onActivityResult.
		b2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent passpoi = new Intent(PictureGroups.this, POI.class);
				passpoi.putExtra("calledFromPictureGroups", true);
				startActivityForResult(passpoi, 555);
			}
		});
		Button b3 = ((Button) editPopup.getContentView().findViewById(R.id.btnAssignToRoute));
		b3.setText(AppMain.getLocaleManager().getString("assigntoroute"));
		// Opens the route list with request code 666; the chosen route comes back through
		// onActivityResult.
		b3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent passroute = new Intent(PictureGroups.this, Routes.class);
				passroute.putExtra("calledFromPictureGroups", true);
				startActivityForResult(passroute, 666);
			}
		});
		TextView view4 = (TextView) editPopup.getContentView().findViewById(R.id.txtName);
		view4.setText(AppMain.getLocaleManager().getString("routename"));
		// An id of 0 skips the lookup and leaves the "routename" label in place.
		if (id != 0) {
			Cursor cursor;
			if (type == 1)
				cursor = RoutesService.database.query("select * from poi where id=" + id);
			else
				cursor = RoutesService.database.query("select * from Route where id=" + id);
			// The name field is tagged with the record's ID and filled from "Name" for a POI or
			// "name" for a route.
			if (cursor != null) {
				cursor.moveToFirst();
				((TextView) editPopup.getContentView().findViewById(R.id.txtName)).setTag(cursor.getInt(cursor.getColumnIndex("ID")));
				if (type == 1)
					((TextView) editPopup.getContentView().findViewById(R.id.txtName)).setText(cursor.getString(cursor.getColumnIndex("Name")));
				else
					((TextView) editPopup.getContentView().findViewById(R.id.txtName)).setText(cursor.getString(cursor.getColumnIndex("name")));
			}
			cursor.close();
		}
		// A failure to show the popup is only logged, so the buttons below are still set up.
		try {
			editPopup.showAtLocation((View) findViewById(R.id.scrollView), Gravity.CENTER, 0, 0);
		} catch (Exception e) {
			AppMain.logException(e);
		}
		// The cancel button is wired after the popup is shown; it only dismisses the popup.
		Button cancel = ((Button) editPopup.getContentView().findViewById(R.id.btnCancel));
		cancel.setText(AppMain.getLocaleManager().getString("editroute_cancel"));
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editPopup.dismiss();
			}
		});
	}
	
	/**
	 * Asks for confirmation, then deletes only the link rows between the selected group and its
	 * pictures; the Pictures rows themselves are not touched.
	 */
	public void clickDelete(View v) {
        AppMain.setConfiguration(this, null);
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
		((LinearLayout)dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
		
		((TextView)dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
		((TextView)dialog.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("deletepicturegroupmessage"));
		
		Button btnNo = ((Button)dialog.findViewById(R.id.btnNo));
		btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		btnNo.setText(AppMain.getLocaleManager().getString("no"));
		btnNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});
		
		Button btnYes = ((Button)dialog.findViewById(R.id.btnYes));
		btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnYes.setText(AppMain.getLocaleManager().getString("yes"));
		btnYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
				// The group is read from selectedRow when Yes is pressed, not when the dialog is
				// built.
				int type = Integer.parseInt(((String) selectedRow.getTag()).split(":")[1]), id = Integer.parseInt(((String) selectedRow.getTag()).split(":")[0]);

				// Delete contents of appropriate table
				if (type == 0) RoutesService.database.execute("DELETE FROM PictureToRoute where IDRoute=" + id);
				else RoutesService.database.execute("DELETE FROM PictureToPoi where IDPoi=" + id);
				// The popup is closed before reloading, and the unlinked group then drops out of
				// the query results.
				editPopup.dismiss();
				loadPictureGroups();
			}
		});
		dialog.show();
	}
	
	/**
	 * Copies the selected group's pictures into the Temp folder and hands the relative paths to
	 * the email helper.
	 */
	public void clickSend(View v) {
		File tempFolder = new File(AppMain.appContext.getFilesDir(), "Temp/");
		// Files left from an earlier send are removed first.
		if (tempFolder.exists()) deleteDirectory(tempFolder);

		int type = Integer.parseInt(((String) selectedRow.getTag()).split(":")[1]), id = Integer.parseInt(((String) selectedRow.getTag()).split(":")[0]);
		Cursor pictures;
		List<String> picturesfilenames = new ArrayList<String>();
		if (type == 0) pictures = RoutesService.database.query("SELECT Route.name AS name, Pictures.ID as pictureID FROM Pictures INNER JOIN PictureToRoute ON PictureToRoute.IDPicture=Pictures.ID INNER JOIN Route ON PictureToRoute.IDRoute=Route.ID WHERE PictureToRoute.IDRoute=" + id);
		else pictures = RoutesService.database.query("SELECT Poi.Name AS name, Pictures.ID as pictureID FROM Pictures INNER JOIN PictureToPoi ON PictureToPoi.IDPicture=Pictures.ID INNER JOIN Poi ON PictureToPoi.IDPoi=Poi.ID WHERE PictureToPoi.IDPoi=" + id);
		if (pictures != null) {
			String poiroutename = "";
			if (pictures.getCount() > 0) {
				pictures.moveToFirst();
				poiroutename = pictures.getString(pictures.getColumnIndex("name"));
				// A missing or empty group name is replaced by the current time in milliseconds,
				// so the temp files and subject still get a name.
				if (poiroutename == null || poiroutename.equals("")) poiroutename = "" + (new Date()).getTime();
				do {
					// Each list entry is "Temp/" plus the name of the file that writeTempFile
					// returned, which is a path relative to the app's files directory.
					picturesfilenames.add("Temp/" + AppMain.writeTempFile(this, AppMain.loadPictureBytes(pictures.getInt(pictures.getColumnIndex("pictureID"))), poiroutename).getName());
				} while (pictures.moveToNext());
				try {
					AppMain.sendPicturesByEmail(this, "", "", AppMain.getLocaleManager().getFormattedString("picturesof", null, poiroutename), "",picturesfilenames);
				} catch (Exception ex) {
					// A send failure is shown to the user as a long toast with the exception
					// message.
					Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			pictures.close();
		}
	}
	
	/**
	 * Adds the selected group's located pictures to AppMain.errorCodes, sets the map filter to ALL
	 * and closes the screen. A group with no pictures leaves the screen open.
	 */
	public void clickShowOnMap(View v) {
		int type = Integer.parseInt(((String) selectedRow.getTag()).split(":")[1]), id = Integer.parseInt(((String) selectedRow.getTag()).split(":")[0]);
		Cursor pictures;
		if (type == 0) pictures = RoutesService.database.query("select Pictures.ID, Pictures.lat, Pictures.lng from Pictures INNER JOIN PictureToRoute ON Pictures.ID=PictureToRoute.IDPicture WHERE PictureToRoute.IDRoute=" + id);
		else pictures = RoutesService.database.query("select Pictures.ID, Pictures.lat, Pictures.lng from Pictures INNER JOIN PictureToPoi ON Pictures.ID=PictureToPoi.IDPicture WHERE PictureToPoi.IDPoi=" + id);
		if (pictures != null && pictures.getCount() != 0) {
			AppMain.filterMap = AppMain.MapFilter.ALL;
			pictures.moveToFirst();
			do {
				// As with the image long-click, a picture at (0, 0) is skipped and an ID that is
				// already listed is not added again.
				if ((pictures.getDouble(pictures.getColumnIndex("lat")) != 0 || pictures.getDouble(pictures.getColumnIndex("lng")) != 0) && !AppMain.errorCodes.contains(pictures.getInt(pictures.getColumnIndex("ID")))) AppMain.errorCodes.add(pictures.getInt(pictures.getColumnIndex("ID")));
			} while (pictures.moveToNext());
			finish();
		}
		pictures.close();
	}

	/**
	 * Deletes depth-first: the children of a directory go before the directory itself. It returns
	 * false at the first child that fails and does not try the rest.
	 */
	public static boolean deleteDirectory(File folder) {
		if (folder.isDirectory()) {
			String[] children = folder.list();
			for (int i=0; i < children.length; i++) {
				boolean success = deleteDirectory(new File(folder, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return folder.delete();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The toolbar layout sees every result before this screen acts on it.
		if (toolbarLayout != null)
			toolbarLayout.onActivityResult(requestCode, resultCode, data);
        AppMain.setConfiguration(this, null);
		// The switch looks at the result code, not the request code. 555 and 666 here are result
		// values set by the POI and route screens.
		switch (resultCode) {
			case 2:
				finish();
				break;
			// A POI group has its links moved to the chosen POI. A route group's pictures are
			// copied onto the POI and keep their route links.
			case 555:
				int type = Integer.parseInt(((String) selectedRow.getTag()).split(":")[1]), id = Integer.parseInt(((String) selectedRow.getTag()).split(":")[0]);
				// data and its extras must be present for this result, and they must hold "poiId".
				int poiId = data.getExtras().getInt("poiId");
				if (type == 1)
					RoutesService.database.execute("UPDATE PictureToPoi SET IDPoi=" + poiId + " WHERE IDPoi=" + id);
				else if (type == 0) {
					Cursor pois = RoutesService.database.query("SELECT * FROM PictureToRoute WHERE IDRoute=" + id);
					if (pois != null) {
						if (pois.getCount() > 0) {
							pois.moveToFirst();
							do {
								// Adds one picture-to-POI link per picture that is linked to the
								// route; the last argument is 0.
								RoutesService.database.insertPictureToPoi((int) pois.getInt(pois.getColumnIndex("IDPicture")), poiId, 0);
							} while (pois.moveToNext());
						}
						pois.close();
					}
				}
                editPopup.dismiss();
				break;
			case 666:
				// Mirror of 555: a route group has its links moved to the chosen route, and a POI
				// group's pictures are also linked to the route.
				int type1 = Integer.parseInt(((String) selectedRow.getTag()).split(":")[1]), id1 = Integer.parseInt(((String) selectedRow.getTag()).split(":")[0]);
				int routeId = data.getExtras().getInt("routeId");
				if (type1 == 0)
					RoutesService.database.execute("UPDATE PictureToRoute SET IDRoute=" + routeId + " WHERE IDRoute=" + id1);
				else if (type1 == 1) {
					Cursor routes = RoutesService.database.query("SELECT * FROM PictureToPoi WHERE IDPoi=" + id1);
					if (routes != null) {
						if (routes.getCount() > 0) {
							routes.moveToFirst();
							do {
								RoutesService.database.insertPictureToRoute((int) routes.getInt(routes.getColumnIndex("IDPicture")), routeId, 0);
							} while (routes.moveToNext());
						}
						routes.close();
					}
				}
                editPopup.dismiss();
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Each of the four panels that exists in the current layout gets the same button setup.
	 */
	public void updateToolbars() {
        AppMain.setConfiguration(this, null);
		LinearLayout layout = (LinearLayout) findViewById(R.id.main_panel_layout);
		if (layout != null) {
			setupToolbarButtons(layout);
		}
		layout = (LinearLayout) findViewById(R.id.secondary_panel);
		if (layout != null) {
			setupToolbarButtons(layout);
		}
		layout = (LinearLayout) findViewById(R.id.dashboard_layout);
		if (layout != null) {
			setupToolbarButtons(layout);
		}
		layout = (LinearLayout) findViewById(R.id.navigation_layout);
		if (layout != null) {
			setupToolbarButtons(layout);
		}
	}

	/**
	 * Every button that is present caches the locale drawable under its resource id, uses that
	 * resource as its background and gets a shared label. Buttons missing from this panel are
	 * skipped.
	 */
	private void setupToolbarButtons(LinearLayout layout) {
		ToolbarButton toolbarButton;
		toolbarButton = (ToolbarButton) layout.findViewById(R.id.item_picturegroups_showallonmap);
		if (toolbarButton != null) {
			toolbarButton.cacheDrawable(R.drawable.icon_mb_show_on_map, AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map"));
			toolbarButton.setBackgroundResource(R.drawable.icon_mb_show_on_map);
			toolbarButton.setSharedText(AppMain.getLocaleManager().getString("pictures_show_all_on_map"));
		}
		toolbarButton = (ToolbarButton) layout.findViewById(R.id.item_picturegroups_showselectedonmap);
		if (toolbarButton != null) {
			toolbarButton.cacheDrawable(R.drawable.icon_mb_show_on_map_selected, AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map_selected"));
			toolbarButton.setBackgroundResource(R.drawable.icon_mb_show_on_map_selected);
			toolbarButton.setSharedText(AppMain.getLocaleManager().getString("picturegroups_displayselectedonmap"));
		}
		toolbarButton = (ToolbarButton) layout.findViewById(R.id.item_picturegroups_deleteselected);
		if (toolbarButton != null) {
			toolbarButton.cacheDrawable(R.drawable.icon_mb_delete, AppMain.getLocaleManager().getDrawable("icon_mb_delete"));
			toolbarButton.setBackgroundResource(R.drawable.icon_mb_delete);
			toolbarButton.setSharedText(AppMain.getLocaleManager().getString("pictures_delete_selected"));
		}
		toolbarButton = (ToolbarButton) layout.findViewById(R.id.item_picturegroups_deleteall);
		if (toolbarButton != null) {
			toolbarButton.cacheDrawable(R.drawable.icon_mb_delete_all, AppMain.getLocaleManager().getDrawable("icon_mb_delete_all"));
			toolbarButton.setBackgroundResource(R.drawable.icon_mb_delete_all);
			toolbarButton.setSharedText(AppMain.getLocaleManager().getString("pictures_delete_all"));
		}
		toolbarButton = (ToolbarButton) layout.findViewById(R.id.item_camera);
		if (toolbarButton != null) {
			toolbarButton.cacheDrawable(R.drawable.icon_mb_camera, AppMain.getLocaleManager().getDrawable("icon_mb_camera"));
			toolbarButton.setBackgroundResource(R.drawable.icon_mb_camera);
			toolbarButton.setSharedText(AppMain.getLocaleManager().getString("main_button_camera"));
		}
		toolbarButton = (ToolbarButton) layout.findViewById(R.id.item_email_conf);
		if (toolbarButton != null) {
			toolbarButton.cacheDrawable(android.R.drawable.ic_menu_share, AppMain.getLocaleManager().getDrawable("ic_menu_share"));
			toolbarButton.setBackgroundResource(android.R.drawable.ic_menu_share);
			toolbarButton.setSharedText(AppMain.getLocaleManager().getString("export_mb_settings"));
            // The settings-export button is hidden once Main.initDone is true.
            if (Main.initDone == true) {
                toolbarButton.setVisibility(View.GONE);
            }
		}
		toolbarButton = (ToolbarButton) layout.findViewById(R.id.item_uploadphotos);
		if (toolbarButton != null) {
			toolbarButton.cacheDrawable(R.drawable.icon_mb_upload, AppMain.getLocaleManager().getDrawable("icon_mb_upload"));
			toolbarButton.setBackgroundResource(R.drawable.icon_mb_upload);
			toolbarButton.setSharedText(AppMain.getLocaleManager().getString("pictures_uploadphotos"));
			// The upload button is hidden only when both the username and the password preferences
			// are empty; if either one is set, it is shown.
			if (AppMain.preferences.getString("edit_username","").equals("") && AppMain.preferences.getString("edit_password","").equals(""))
				toolbarButton.setVisibility(View.GONE);
			else
				toolbarButton.setVisibility(View.VISIBLE);
		}
		// Runs after the buttons above are set up, for every panel passed in.
		AppMain.setupToolbar(PictureGroups.this, layout);
	}
	
	/**
	 * Sends toolbar button ids to their actions; any id not listed here goes to
	 * AppMain.handleMenuClick. The toolbars are refreshed after every action, and exceptions are
	 * logged instead of passed on.
	 */
	public void onItemClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.item_camera:
					AppMain.startCamera(this);
					// The camera is started first, then this screen is closed.
					this.finish();
					break;
				case R.id.item_picturegroups_deleteall:
					// Dialog id 30 is the delete-all confirmation and 32 the delete-selected one;
					// both are built in onCreateDialog.
					showDialog(30);
					break;
				case R.id.item_picturegroups_showallonmap:
					showAllOnMap();
					break;
				case R.id.item_picturegroups_showselectedonmap:
					showSelectedOnMap();
					break;
				case R.id.item_picturegroups_deleteselected:
					showDialog(32);
					break;
				case R.id.item_uploadphotos:
					String pictures = "";
					// Picture ids are collected as "id, id, " with a trailing separator. That
					// string is passed to sharePictures unchanged, and checkboxes are cleared
					// after they are read.
					for (int i = 0; i < pictureGroupsTable.getChildCount(); i++) {
						// Child rows with no group checkbox, such as separators or the empty
						// message, give null and are skipped.
						final CheckBox cb = (CheckBox) pictureGroupsTable.getChildAt(i).findViewById(R.id.group_checkbox);
						if (cb != null && cb.isChecked() == true) {
							int type = Integer.parseInt(((String) cb.getTag()).split(":")[1]), id = Integer.parseInt(((String) cb.getTag()).split(":")[0]);
							Cursor c = null;
							if (type == 0) c = RoutesService.database.query("select Pictures.ID from Pictures INNER JOIN PictureToRoute ON Pictures.ID=PictureToRoute.IDPicture WHERE PictureToRoute.IDRoute=" + id);
							else c = RoutesService.database.query("select Pictures.ID from Pictures INNER JOIN PictureToPoi ON Pictures.ID=PictureToPoi.IDPicture WHERE PictureToPoi.IDPoi=" + id);
							if (c != null) {
								if (c.getCount() > 0) {
									c.moveToFirst();
									do {
										pictures += c.getInt(c.getColumnIndex("ID")) + ", ";
									} while (c.moveToNext());
								}
								c.close();
							}
							// Unticking is posted to the handler, so the boxes are cleared after
							// this click handler returns.
							mainHandler.post(new Runnable() {
								public void run() {
									cb.setChecked(false);
								}
							});
						}
					}
					// Receives the collected id string; it is empty when nothing was ticked.
					Pictures.sharePictures(PictureGroups.this, pictures);
					break;
				default:
					AppMain.handleMenuClick(v, this);
					break;
			}
			updateToolbars();
		} catch (Exception ex) {
			AppMain.logException(ex);
		}
	}
	
	/**
	 * Activity keeps a dialog it has built for an id and shows it again later. For that reason the
	 * handlers read the table and the database only when a button is pressed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        AppMain.setConfiguration(this, null);
		switch (id) {
			case 30:
				final Dialog posDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
				posDialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
				((LinearLayout)posDialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
				((TextView)posDialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
				((TextView)posDialog.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("pictures_delete_all_pictures_message"));
				Button btnNo = ((Button)posDialog.findViewById(R.id.btnNo));
				btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
				btnNo.setText(AppMain.getLocaleManager().getString("pictures_delete_all_pictures_message_no"));
				btnNo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						posDialog.dismiss();
					}
				});
				Button btnYes = ((Button)posDialog.findViewById(R.id.btnYes));
				btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
				btnYes.setText(AppMain.getLocaleManager().getString("pictures_delete_all_pictures_message_yes"));
				btnYes.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						posDialog.dismiss();
						// Removes every link from both tables and clears the errorCodes list, so
						// no group is left. The reload then shows only the header and the empty
						// message.
						RoutesService.database.execute("delete from PictureToPoi");
						RoutesService.database.execute("delete from PictureToRoute");
						AppMain.errorCodes.clear();
						AppMain.filterMap = AppMain.MapFilter.ALL;
						loadPictureGroups();
					}
				});
				return posDialog;
			case 32:
				final Dialog pos2Dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
				pos2Dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
				((LinearLayout)pos2Dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
				((TextView)pos2Dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
				((TextView)pos2Dialog.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("pictures_delete_selected_pictures_message"));
				Button btnNo2 = ((Button)pos2Dialog.findViewById(R.id.btnNo));
				btnNo2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
				btnNo2.setText(AppMain.getLocaleManager().getString("pictures_delete_selected_pictures_message_no"));
				btnNo2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						pos2Dialog.dismiss();
					}
				});
				Button btnYes2 = ((Button)pos2Dialog.findViewById(R.id.btnYes));
				btnYes2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
				btnYes2.setText(AppMain.getLocaleManager().getString("pictures_delete_selected_pictures_message_yes"));
				btnYes2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						pos2Dialog.dismiss();
						// Checked route ids and POI ids are collected separately, each followed by
						// ", ".
						String roids = "", poids = "";
						for (int i = 0; i < pictureGroupsTable.getChildCount(); i++) {
							final CheckBox cb = (CheckBox) pictureGroupsTable.getChildAt(i).findViewById(R.id.group_checkbox);
							if (cb != null && cb.getTag() != null && cb.isChecked()) {
								if (((String) cb.getTag()).split(":")[1].equals("0")) roids += ((String) cb.getTag()).split(":")[0] + ", ";
								else poids += ((String) cb.getTag()).split(":")[0] + ", ";
							}
						}
						if (roids.length() > 0) {
							// The last two characters, the trailing ", ", are cut off. Example:
							// "3, 7, " becomes "3, 7", which gives "IN (3, 7)".
							roids = roids.substring(0, roids.length() - 2);
							RoutesService.database.execute("delete from PictureToRoute WHERE IDRoute IN (" + roids + ")");
						}
						if (poids.length() > 0) {
							poids = poids.substring(0, poids.length() - 2);
							RoutesService.database.execute("delete from PictureToPoi WHERE IDPoi IN (" + poids + ")");
						}
						loadPictureGroups();
					}
				});
				return pos2Dialog;
			default:
				return null;
		}
	}
	
	/**
	 * Adds every picture linked to any route or POI to AppMain.errorCodes and always finishes.
	 * Unlike clickShowOnMap, pictures at (0, 0) are not skipped.
	 */
	private void showAllOnMap() {
		// GROUP BY gives one row per picture even when it is linked to several routes.
		Cursor pictures = RoutesService.database.query("select Pictures.ID, Pictures.lat, Pictures.lng from Pictures INNER JOIN PictureToRoute ON Pictures.ID=PictureToRoute.IDPicture GROUP BY Pictures.ID, Pictures.lat, Pictures.lng");
		if (pictures != null && pictures.getCount() != 0) {
			pictures.moveToFirst();
			do {
				if (!AppMain.errorCodes.contains(pictures.getInt(pictures.getColumnIndex("ID")))) {
					AppMain.errorCodes.add(pictures.getInt(pictures.getColumnIndex("ID")));
					// The filter is set to ALL only when at least one new ID is added.
					AppMain.filterMap = AppMain.MapFilter.ALL;
				}
			} while (pictures.moveToNext());
		}
		pictures.close();
		// Same pass for POI links; an ID already added from a route is not added again.
		Cursor pictures2 = RoutesService.database.query("select Pictures.ID, Pictures.lat, Pictures.lng from Pictures INNER JOIN PictureToPoi ON Pictures.ID=PictureToPoi.IDPicture GROUP BY Pictures.ID, Pictures.lat, Pictures.lng");
		if (pictures2 != null && pictures2.getCount() != 0) {
			pictures2.moveToFirst();
			do {
				if (!AppMain.errorCodes.contains(pictures2.getInt(pictures2.getColumnIndex("ID")))) {
					AppMain.errorCodes.add(pictures2.getInt(pictures2.getColumnIndex("ID")));
					AppMain.filterMap = AppMain.MapFilter.ALL;
				}
			} while (pictures2.moveToNext());
		}
		pictures2.close();
		finish();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back first hides any open navigation or dashboard panel and eats the key; with no panel
		// open, the default back handling runs.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (toolbarLayout != null && toolbarLayout.isAnyPanelVisible()) {
					toolbarLayout.hideNavigationAndDashboard();
					return true;
				}
				break;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// The menu key opens the app menu and is always consumed.
			case KeyEvent.KEYCODE_MENU:
				AppMain.openAppMenu(this, toolbarLayout);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Collects the picture IDs of the ticked groups into AppMain.errorCodes and returns to Main.
	 * Type-0 ids go into poids, which is queried against PictureToRoute, and type-1 ids go into
	 * roids, queried against PictureToPoi.
	 */
	private void showSelectedOnMap() {
		String roids = "", poids = "";
		for (int i = 0; i < pictureGroupsTable.getChildCount(); i++) {
			final CheckBox cb = (CheckBox) pictureGroupsTable.getChildAt(i).findViewById(R.id.group_checkbox);
			if (cb != null && cb.getTag() != null && cb.isChecked()) {
				if (((String) cb.getTag()).split(":")[1].equals("0")) poids += ((String) cb.getTag()).split(":")[0] + ",";
				else roids += ((String) cb.getTag()).split(":")[0] + ",";
			}
		}
		if (roids.length() > 0) {
			// Only the trailing "," is removed. Example: "5,9," becomes "5,9".
			roids = roids.substring(0, roids.length() - 1);
			Cursor c = RoutesService.database.query("SELECT IDPicture FROM PictureToPoi WHERE IDPoi IN (" + roids + ")");
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						if (!AppMain.errorCodes.contains(c.getInt(c.getColumnIndex("IDPicture"))))
							AppMain.errorCodes.add(c.getInt(c.getColumnIndex("IDPicture")));
					} while (c.moveToNext());
					// The filter is set only when the query returned at least one linked picture.
					AppMain.filterMap = AppMain.MapFilter.ALL;
				}
				c.close();
			}
		}
		if (poids.length() > 0) {
			poids = poids.substring(0, poids.length() - 1);
			Cursor c = RoutesService.database.query("SELECT IDPicture FROM PictureToRoute WHERE IDRoute IN (" + poids + ")");
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						if (!AppMain.errorCodes.contains(c.getInt(c.getColumnIndex("IDPicture"))))
							AppMain.errorCodes.add(c.getInt(c.getColumnIndex("IDPicture")));
					} while (c.moveToNext());
					AppMain.filterMap = AppMain.MapFilter.ALL;
				}
				c.close();
			}
		}
		Intent passpoint = new Intent(this, Main.class);
		// CLEAR_TOP brings back an existing Main and closes the activities above it instead of
		// starting a second one.
		passpoint.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(passpoint);
		finish();
	}
}
