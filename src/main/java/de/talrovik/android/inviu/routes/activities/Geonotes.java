/*
 * Shows the stored geonotes as rows of a table, either all of them or only those linked to one POI
 * or one picture, and lets the user create, edit, activate, delete and place them on the map.
 * reloadList rebuilds the rows from the Geonotes table on start, on rotation and after each
 * change. The editor is a static PopupWindow built by showGeonoteDialog and written back by
 * saveGeonote, so other activities such as Main can open and save the same editor. Static fields
 * carry the editor's state (geonote, POI and picture ids, enter or leave mode, coordinate and
 * radius fields) between those helpers, the friend context menu handled in onMenuItemSelected, and
 * the results that arrive in onActivityResult. Showing geonotes on the map works by filling
 * AppMain.routeOrder with geonote ids and setting AppMain.filterMap before Main is brought back
 * with FLAG_ACTIVITY_CLEAR_TOP.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.CrashHandler;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenu;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenuListener;
import de.talrovik.android.inviu.routes.customcontrols.EditTextEx;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

/**
 * Activity for the geonote list. It implements ContextMenuListener so that the action ids of the
 * friend-assignment menu built in showContextMenu (1000, 1001, 1002) are handled in
 * onMenuItemSelected.
 */
public class Geonotes extends Activity implements ContextMenuListener {
	/** Handler used to post UI updates of the list rows */
	Handler mainHandler = new Handler();

	/** Set when the activity was started from the route planner; a tapped row is then returned as result. */
	Boolean calledFromRoutePlanner = false;

	/** Whether all rows are currently selected. */
	Boolean allSelected = false;

	/** Table which holds the geonote rows. */
	TableLayout geonotesTable;
	
	/** Toolbar of this activity. */
	ToolbarLayout toolbar;
	
	/** Popup window for creating or editing a geonote */
	static PopupWindow popupWindow;
	
	/** Whether friends are assigned for entering (true) or leaving (false). */
	public static boolean enterMode;

	/** Id of the geonote shown in the popup, 0 for a new one */
	public static int geonoteId;

	/** POI the geonote in the popup is linked to */
	public static int poiId;

	/** Picture the geonote in the popup is linked to */
	public static int pictureId;

	/** Appearance selected in the popup */
	static int displayType;

	/** Type of the listed geonotes: empty, "POI" or "PICTURE" */
	static String geonoteType = "";

	/** Id of the POI or picture whose geonotes are listed */
	static int linkedId;

	/** Field which made for manual latitude input */
	static EditTextEx latitudeField;

	/** Field which made for manual longitude input */
	static EditTextEx longitudeField;

	/** Field which has property to input the radius */
	static EditTextEx radiusField;

	/** Row tapped last */
	TableRow selectedRow;

	/** Geonote to open for editing once the window gets the focus */
	int editGeonoteId = 0;
	
	/** Called when the activity is first created.  */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// AppMain.refreshHandler doubles as the marker that the crash handler is already
		// installed, so later activity creations leave the process-wide default handler alone.
		if (AppMain.refreshHandler == null){
			AppMain.refreshHandler = new CrashHandler(this);
			Thread.setDefaultUncaughtExceptionHandler(AppMain.refreshHandler);
		}

		// The layout is picked by comparing the current display width and height. A square display
		// gets the portrait layout.
		super.onCreate(savedInstanceState);
		WindowManager mw = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = mw.getDefaultDisplay();
		if (d.getWidth() > d.getHeight()) {
			setContentView(R.layout.geonotes_land);
		} else {
			setContentView(R.layout.geonotes);
		}

		toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);
		// Preferences must be loaded before reloadList and saveGeonote read list_unit and
		// list_language from them.
		if (AppMain.preferences == null)
			AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		AppMain.setConfiguration(this, getIntent());
		// The title shows the count of the whole Geonotes table, even when the list is filtered.
		updateTitle(); 
		
		// A missing "id" extra with a type given gives linkedId 0, so the filtered queries then
		// look for poiID=0 or pictureID=0.
		if(getIntent().getExtras() != null)
		{
			// The list is filtered only when a type is given. Without a type, the static filter is
			// reset, so a previous filtered call does not carry over.
			if(getIntent().getExtras().getString("type") != null)
			{
				geonoteType = getIntent().getExtras().getString("type");
				linkedId = getIntent().getExtras().getInt("id", 0);
			} else {
				geonoteType = "";
				linkedId = 0;
			}
			// With this flag, a tapped row returns its id through setResult instead of opening the
			// editor.
			calledFromRoutePlanner = getIntent().getExtras().getBoolean("calledFromRoutePlanner", false);
			// A nonzero id opens the editor for that geonote once, when the window first gains
			// focus.
			editGeonoteId = getIntent().getExtras().getInt("editGeonoteId", 0);
		} else {
			// Without any extras the filter is cleared the same way, because geonoteType and
			// linkedId are static and would otherwise keep an earlier instance's values.
			// calledFromRoutePlanner and editGeonoteId keep their field defaults.
			geonoteType = "";
			linkedId = 0;
		}
	}

	/** Called when the activity is started.  */
	@Override
	public void onStart() {
		super.onStart();
		// The configuration is applied again with the current intent each time the activity
		// becomes visible.
		AppMain.setConfiguration(this, getIntent());
		geonotesTable = (TableLayout) findViewById(R.id.listOfGeonotes);
		// Column 1 may both shrink and stretch, so it takes the remaining width and wraps long
		// text instead of widening the table past the screen.
		geonotesTable.setColumnShrinkable(1, true);
		geonotesTable.setColumnStretchable(1, true);

		// The list is reloaded on every start, so changes made in other activities, such as friend
		// assignments or edits from the map, appear when the user returns.
		reloadList();
	}

	/**
	 * Builds the confirmation dialogs for showDialog: 30 deletes all listed geonotes, 32 deletes
	 * the checked ones, 3 deletes selectedRow. showDialog keeps the dialog it gets from here per
	 * id, so texts come from geonoteType as it was on first display. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AppMain.setConfiguration(this, null);
		Dialog dialog;
		switch(id) {
		case 30: // "Delete All"
			String msg = "";
			// The message depends on the filter. For an unrecognised geonoteType msg stays empty.
			if(geonoteType.equals(""))
				msg = AppMain.getLocaleManager().getString("geonotes_delete_all_geonotes_message");
			else if(geonoteType.equals("PICTURE"))
				msg = AppMain.getLocaleManager().getString("geonotes_remove_all_pictures_message");
			else if(geonoteType.equals("POI"))
				msg = AppMain.getLocaleManager().getString("geonotes_remove_all_poi_message");
			// All three dialogs use the same translucent, title-less theme and the yes/no layout,
			// whose border, title and message views are filled from the locale manager.
			dialog = new Dialog(Geonotes.this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
			((LinearLayout)dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			((TextView)dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
			((TextView)dialog.findViewById(R.id.txtMessage)).setText(msg);
			Button btnNo = (Button)dialog.findViewById(R.id.btnNo);
			btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btnNo.setText(AppMain.getLocaleManager().getString("geonotes_delete_all_geonotes_message_no"));
			btnNo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{						
						dialog.dismiss();
					}catch(Exception er){
						er.printStackTrace();
					}
				}
			});			
			Button btnYes = (Button)dialog.findViewById(R.id.btnYes);
			btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btnYes.setText(AppMain.getLocaleManager().getString("geonotes_delete_all_geonotes_message_yes"));
			// "Yes" deletes according to the filter. The assignments in FriendsToGeonote are
			// removed as well as the Geonotes rows.
			btnYes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String lst = "";
					Cursor cursor;
					if(geonoteType.equals(""))
					{
						// Unfiltered: the ID of the first row flagged myGeonotes=1 is kept, or 0
						// if there is none. All friend assignments except that geonote's are
						// deleted, then every geonote except the own one. Example: own row ID 7
						// keeps only the FriendsToGeonote rows with geonoteId 7.
						int ID = 0;
						cursor = RoutesService.database.query("SELECT ID FROM Geonotes WHERE myGeonotes=1");
						if (cursor != null){
							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								ID = cursor.getInt(cursor.getColumnIndex("ID"));
							}
							cursor.close();
						}						
						RoutesService.database.execute("delete FROM FriendsToGeonote WHERE geonoteId<>" + ID);
						RoutesService.database.execute("delete FROM Geonotes WHERE myGeonotes<>1");						
					}
					else if(geonoteType.equals("POI"))
					{	
						// POI filter: the linked ids are collected into a comma list before
						// deletion, so their assignments can still be found by id. Example: ids 3
						// and 5 give "3,5,".
						cursor = RoutesService.database.query("SELECT ID FROM Geonotes WHERE poiID=" + linkedId);
						if (cursor != null){
							if(cursor.getCount() > 0) {
								cursor.moveToFirst();
								do {
									lst += cursor.getInt(cursor.getColumnIndex("ID")) + ",";
								}
								while (cursor.moveToNext());									
							}
							cursor.close();
						}	
						if (lst.length() > 0) {
							// Drops the trailing comma, so "3,5," becomes "3,5" for the IN clause.
							// An empty list skips the assignment delete.
							lst = lst.substring(0, lst.length() - 1);
							RoutesService.database.execute("delete from FriendsToGeonote WHERE geonoteId IN (" + lst + ")");
						}							
						RoutesService.database.execute("delete FROM Geonotes WHERE poiID=" + linkedId);
					}
					else if(geonoteType.equals("PICTURE"))
					{
						// The picture filter works the same way as the POI filter, keyed on
						// pictureID.
						cursor = RoutesService.database.query("SELECT ID FROM Geonotes WHERE pictureID=" + linkedId);
						if (cursor != null){
							if(cursor.getCount() > 0) {
								cursor.moveToFirst();
								do {
									lst += cursor.getInt(cursor.getColumnIndex("ID")) + ",";
								}
								while (cursor.moveToNext());
							}
							cursor.close();
						}
						if (lst.length() > 0) {
							lst = lst.substring(0, lst.length() - 1);
							RoutesService.database.execute("delete from FriendsToGeonote WHERE geonoteId IN (" + lst + ")");
						}					
						RoutesService.database.execute("delete FROM Geonotes WHERE pictureID=" + linkedId);
					}

					// The map selection is cleared entirely so no deleted id stays in routeOrder.
					// The filter is reset to ALL and the table is rebuilt.
					geonotesTable.removeAllViews();
					AppMain.routeOrder.clear();
					AppMain.filterMap = AppMain.MapFilter.ALL;
					reloadList();

					try{
						dialog.dismiss();
					}catch(Exception er){
						er.printStackTrace();
					}
				}
			});
			break;
		case 32: // "Delete Selected"
			String msg1 = "";
			// Same message selection as for delete all, using the "selected" texts.
			if(geonoteType.equals(""))
				msg1 = AppMain.getLocaleManager().getString("geonotes_delete_selected_geonotes_message");
			else if(geonoteType.equals("PICTURE"))
				msg1 = AppMain.getLocaleManager().getString("geonotes_remove_selected_pictures_message");
			else if(geonoteType.equals("POI"))
				msg1 = AppMain.getLocaleManager().getString("geonotes_remove_selected_poi_message");
			dialog = new Dialog(Geonotes.this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
			((LinearLayout)dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			((TextView)dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
			((TextView)dialog.findViewById(R.id.txtMessage)).setText(msg1);
			Button btnNo1 = (Button)dialog.findViewById(R.id.btnNo);
			btnNo1.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btnNo1.setText(AppMain.getLocaleManager().getString("geonotes_delete_selected_geonotes_message_no"));
			btnNo1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{						
						dialog.dismiss();
					}catch(Exception er){
						er.printStackTrace();
					}
				}
			});			
			Button btnYes1 = (Button)dialog.findViewById(R.id.btnYes);
			btnYes1.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btnYes1.setText(AppMain.getLocaleManager().getString("geonotes_delete_selected_geonotes_message_yes"));
			btnYes1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String lst = "";
					CheckBox chk;
					// Every child of the table is scanned. Divider rows have no checkbox, so
					// findViewById returns null and they are skipped. The checkbox tag is the
					// geonote id set in reloadList.
					for (int i = 0; i < geonotesTable.getChildCount(); i++) {
						TableRow row = (TableRow) geonotesTable.getChildAt(i);
						if (row != null) {	
							chk = (CheckBox) row.findViewById(R.id.geonotes_checkbox);
							if(chk != null && chk.isChecked()) {
								lst += Integer.toString((Integer) chk.getTag()) + ",";
							}
						}
					}
					// With nothing checked nothing is deleted and the list is left as it is; only
					// the dialog closes.
					if (lst.length() > 0) {
						lst = lst.substring(0, lst.length() - 1);
						// Assignments are deleted for every checked id. The condition
						// myGeonotes<>1 keeps the own geonote out of the Geonotes delete.
						RoutesService.database.execute("delete from FriendsToGeonote WHERE geonoteId IN (" + lst + ")");
						RoutesService.database.execute("delete from Geonotes WHERE myGeonotes<>1 AND ID IN (" + lst + ")");
						geonotesTable.removeAllViews();

						// As with delete all, the whole map selection is cleared before the list
						// is rebuilt.
						AppMain.routeOrder.clear();
						AppMain.filterMap = AppMain.MapFilter.ALL;
						reloadList();
					}
					
					try{						
						dialog.dismiss();
					}catch(Exception er){
						er.printStackTrace();
					}
				}
			});
			break;
		case 3: // "Delete"
			dialog = new Dialog(Geonotes.this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
			((LinearLayout)dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			((TextView)dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
			((TextView)dialog.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("geonotes_delete_geonotes_message"));
			Button btnNo2 = (Button)dialog.findViewById(R.id.btnNo);
			btnNo2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btnNo2.setText(AppMain.getLocaleManager().getString("geonotes_delete_geonotes_message_no"));
			btnNo2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{						
						dialog.dismiss();
					}catch(Exception er){
						er.printStackTrace();
					}
				}
			});			
			Button btnYes2 = (Button)dialog.findViewById(R.id.btnYes);
			btnYes2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btnYes2.setText(AppMain.getLocaleManager().getString("geonotes_delete_geonotes_message_yes"));
			btnYes2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Confirms that the selected id exists and is not the own geonote before
					// anything is deleted. Otherwise the dialog only closes.
					Cursor cursor = RoutesService.database.query("select * from Geonotes where id=" + selectedRow.getTag() + " AND myGeonotes<>1");
					if(cursor != null && cursor.getCount() != 0){
						cursor.moveToFirst();

						// routeOrder holds Integer ids. The id's position from indexOf is passed
						// to remove, because passing the int id itself would pick remove(int
						// index) and remove by position.
						if(AppMain.routeOrder.contains(Integer.parseInt(selectedRow.getTag().toString()))) {
							AppMain.routeOrder.remove(AppMain.routeOrder.indexOf(Integer.parseInt(selectedRow.getTag().toString())));
						}
						
						// Assignments are removed first, then the geonote row.
						RoutesService.database.execute("delete from FriendsToGeonote where geonoteId=" + selectedRow.getTag());						
						RoutesService.database.execute("delete from Geonotes where id=" + selectedRow.getTag());
						
						// The row is removed from the table at once, and reloadList then rebuilds
						// the whole list anyway.
						TableLayout par = (TableLayout) selectedRow.getParent();
						par.removeView(selectedRow);

						reloadList();
					}
					cursor.close();

					try { dialog.dismiss(); }catch(Exception e) { e.printStackTrace(); }
				}
			});  
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Used by a row's long press. It adds the tapped geonote to the map selection unless it is
	 * already there, then closes this list and brings Main back.
	 */
	private void returnToMainWithSelection() {
		if(!AppMain.routeOrder.contains(Integer.parseInt(selectedRow.getTag().toString()))) {
			AppMain.routeOrder.add(Integer.parseInt(selectedRow.getTag().toString()));
			AppMain.filterMap = AppMain.MapFilter.ALL;
		}

		finish();

		Intent intent = new Intent(Geonotes.this, Main.class);
		// CLEAR_TOP brings an existing Main in the task to the front and removes the activities
		// above it, this one included.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Replaces the map selection with the id of every geonote, in the order the unsorted query
	 * returns them. An empty table leaves routeOrder untouched and stays on this screen.
	 */
	private void openMainWithAllGeonotes() {
		Cursor cursor = RoutesService.database.query("select * from Geonotes");
		if(cursor != null && cursor.getCount() != 0){
			AppMain.routeOrder.clear();
			AppMain.filterMap = AppMain.MapFilter.ALL;
			cursor.moveToFirst();

			do {
				AppMain.routeOrder.add(cursor.getInt(cursor.getColumnIndex("ID")));
				// filterMap is set again on each pass; the value is always ALL.
				AppMain.filterMap = AppMain.MapFilter.ALL;
			} while (cursor.moveToNext());

			finish();

			Intent intent = new Intent(Geonotes.this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		cursor.close();
	}

	/**
	 * Adds the checked geonotes to the map selection and always opens Main, even when nothing is
	 * checked.
	 */
	private void openMainWithSelected() {
		String lst = "";
		CheckBox chk;
		for (int i = 0; i < geonotesTable.getChildCount(); i++) {
			TableRow row = (TableRow) geonotesTable.getChildAt(i);
			if (row != null) {	
				chk = (CheckBox) row.findViewById(R.id.geonotes_checkbox);
				if(chk != null && chk.isChecked()) {
					lst += Integer.toString((Integer) chk.getTag()) + ",";
				}
			}
		}
		if (lst.length() > 0) {
			lst = lst.substring(0, lst.length() - 1);

			// The checked ids are queried again, so only ids that still exist reach routeOrder.
			// They are appended to what routeOrder already holds, without clearing it first.
			Cursor cursor = RoutesService.database.query("SELECT ID FROM Geonotes WHERE ID IN (" + lst + ")");
			if (cursor != null){
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						AppMain.routeOrder.add(cursor.getInt(cursor.getColumnIndex("ID")));
					}
					while (cursor.moveToNext());	
					AppMain.filterMap = AppMain.MapFilter.ALL;
				}				
				cursor.close();
			}			
		}

		finish();

		Intent intent = new Intent(Geonotes.this, Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Same as openMainWithAllGeonotes, but limited to the POI or picture given by geonoteType and
	 * linkedId. Any other type falls back to all geonotes.
	 */
	private void openMainWithFiltered() {
		Cursor cursor;
		if(geonoteType.equals("PICTURE"))
			cursor = RoutesService.database.query("select * from Geonotes WHERE pictureID=" + linkedId);
		else if(geonoteType.equals("POI"))
			cursor = RoutesService.database.query("select * from Geonotes WHERE poiID=" + linkedId);
		else
			cursor = RoutesService.database.query("select * from Geonotes");
		if(cursor != null && cursor.getCount() != 0){
			AppMain.routeOrder.clear();
			AppMain.filterMap = AppMain.MapFilter.ALL;
			cursor.moveToFirst();

			do {
				AppMain.routeOrder.add(cursor.getInt(cursor.getColumnIndex("ID")));
				AppMain.filterMap = AppMain.MapFilter.ALL;
			} while (cursor.moveToNext());

			finish();

			Intent intent = new Intent(Geonotes.this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		cursor.close();
	}
	
	/**Update the Buttons in the Toolbar.
	 */
	public void refreshToolbar() {
		// The same buttons can sit in up to four containers; each one present in the current
		// layout is set up, and missing ones are skipped.
		AppMain.setConfiguration(this, null);

		LinearLayout main_panel_layout;
		main_panel_layout = (LinearLayout) findViewById(R.id.main_panel_layout);
		if (main_panel_layout != null) {
			setupToolbarButtons(main_panel_layout);
		}

		LinearLayout secondary_panel;
		secondary_panel = (LinearLayout) findViewById(R.id.secondary_panel);
		if (secondary_panel != null) {
			setupToolbarButtons(secondary_panel);
		}

		LinearLayout ll;
		ll = (LinearLayout) findViewById(R.id.dashboard_layout);
		if (ll != null) {
			setupToolbarButtons(ll);
		}

		ll = (LinearLayout) findViewById(R.id.navigation_layout);
		if (ll != null) {
			setupToolbarButtons(ll);
		}
	}
	
	/**
	 * Gives each toolbar button found in this container its localized icon and label, then hands
	 * the container to AppMain.setupToolbar. Buttons absent from the container are skipped one by
	 * one.
	 */
	private void setupToolbarButtons(LinearLayout layout) {
		ToolbarButton tb = (ToolbarButton) layout.findViewById(R.id.item_geonotes_addnewgeonote);
		if (tb != null) {
			tb.cacheDrawable(R.drawable.icon_mb_add, AppMain.getLocaleManager().getDrawable("icon_mb_add"));
			tb.setBackgroundResource(R.drawable.icon_mb_add);
			tb.setSharedText(AppMain.getLocaleManager().getString("geonotes_add_new_geonotes"));
		}
		tb = (ToolbarButton) layout.findViewById(R.id.item_geonotes_showallonmap);
		if (tb != null) {
			tb.cacheDrawable(R.drawable.icon_mb_show_on_map, AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map"));
			tb.setBackgroundResource(R.drawable.icon_mb_show_on_map);
		}
		tb = (ToolbarButton) layout.findViewById(R.id.item_geonotes_showselectedonmap);
		if (tb != null) {
			tb.cacheDrawable(R.drawable.icon_mb_show_on_map_selected, AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map_selected"));
			tb.setBackgroundResource(R.drawable.icon_mb_show_on_map_selected);
			tb.setSharedText(AppMain.getLocaleManager().getString("geonotes_displayselectedonmap"));
		}
		tb = (ToolbarButton) layout.findViewById(R.id.item_geonotes_clearselected);
		if (tb != null) {
			// The select-all button shows the action it will perform next: select all while
			// allSelected is false, deselect all otherwise.
			if(!allSelected) {
				tb.cacheDrawable(R.drawable.icon_mb_select_all, AppMain.getLocaleManager().getDrawable("icon_mb_select_all"));
				tb.setBackgroundResource(R.drawable.icon_mb_select_all);
				tb.setSharedText(AppMain.getLocaleManager().getString("routes_selectall"));
			}				
			else {
				tb.cacheDrawable(R.drawable.icon_mb_deselect_all, AppMain.getLocaleManager().getDrawable("icon_mb_deselect_all"));
				tb.setBackgroundResource(R.drawable.icon_mb_deselect_all);
				tb.setSharedText(AppMain.getLocaleManager().getString("routes_deselectall"));
			}		
		}
		tb = (ToolbarButton) layout.findViewById(R.id.item_geonotes_deleteselected);
		if (tb != null) {
			tb.cacheDrawable(R.drawable.icon_mb_delete, AppMain.getLocaleManager().getDrawable("icon_mb_delete"));
			tb.setBackgroundResource(R.drawable.icon_mb_delete);
		}
		tb = (ToolbarButton) layout.findViewById(R.id.item_geonotes_deleteall);
		if (tb != null) {
			tb.cacheDrawable(R.drawable.icon_mb_delete_all, AppMain.getLocaleManager().getDrawable("icon_mb_delete_all"));
			tb.setBackgroundResource(R.drawable.icon_mb_delete_all);
		}
		tb = (ToolbarButton) layout.findViewById(R.id.item_camera);
		if (tb != null) {
			tb.cacheDrawable(R.drawable.icon_mb_camera, AppMain.getLocaleManager().getDrawable("icon_mb_camera"));
			tb.setBackgroundResource(R.drawable.icon_mb_camera);
			tb.setSharedText(AppMain.getLocaleManager().getString("main_button_camera"));
		}
		tb = (ToolbarButton) layout.findViewById(R.id.item_email_conf);
		if (tb != null) {
			tb.cacheDrawable(android.R.drawable.ic_menu_share, AppMain.getLocaleManager().getDrawable("ic_menu_share"));
			tb.setBackgroundResource(android.R.drawable.ic_menu_share);
			tb.setSharedText(AppMain.getLocaleManager().getString("export_mb_settings"));
			// The share-settings button is hidden once Main.initDone is true.
			if (Main.initDone)
				tb.setVisibility(View.GONE);
		}		
		// The unfiltered list labels its actions "delete". A list filtered by POI or picture uses
		// "remove" and "show assigned" instead.
		if(geonoteType.equals("")) {
			tb = (ToolbarButton) layout.findViewById(R.id.item_geonotes_showallonmap);
			if (tb != null) {
				tb.setSharedText(AppMain.getLocaleManager().getString("geonotes_show_all_on_map"));
			}
			tb = (ToolbarButton) layout.findViewById(R.id.item_geonotes_deleteselected);
			if (tb != null) {
				tb.setSharedText(AppMain.getLocaleManager().getString("geonotes_delete_selected"));
			}
			tb = (ToolbarButton) layout.findViewById(R.id.item_geonotes_deleteall);
			if (tb != null) {		
				tb.setSharedText(AppMain.getLocaleManager().getString("geonotes_delete_all"));
			}	
		} else {
			tb = (ToolbarButton) layout.findViewById(R.id.item_geonotes_showallonmap);
			if (tb != null) {
				tb.setSharedText(AppMain.getLocaleManager().getString("geonotes_show_assigned_all_on_map"));
			}
			tb = (ToolbarButton) layout.findViewById(R.id.item_geonotes_deleteselected);
			if (tb != null) {
				tb.setSharedText(AppMain.getLocaleManager().getString("geonotes_remove_selected"));
			}
			tb = (ToolbarButton) layout.findViewById(R.id.item_geonotes_deleteall);
			if (tb != null) {		
				tb.setSharedText(AppMain.getLocaleManager().getString("geonotes_remove_all"));
			}	
		}
		AppMain.setupToolbar(this, layout);
	}
	
    /**
     * The menu key is handled in onKeyDown, so no items are added here.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/** Called by clicking on the Buttons from the Toolbar. */
	public void onItemClick(View v) {
		// Dispatches toolbar clicks by view id. Unknown ids go to AppMain.handleMenuClick, the
		// toolbar is refreshed after every click, and exceptions are logged rather than ending the
		// activity.
		AppMain.setConfiguration(this, null);
		try {
			final int id = v.getId();
			// The camera is started and this list is closed.
			if (id == R.id.item_camera) {				
				AppMain.startCamera(this);
				finish();
			} else if (id == R.id.item_geonotes_deleteall) {	
				showDialog(30);
			} else if (id == R.id.item_geonotes_addnewgeonote) {		/* ADD NEW GEONOTE GOT PRESSED	*/
				// The linked id goes into the pictureId (fifth) or poiId (sixth) argument of
				// showGeonoteDialog, so a new geonote starts linked to the filtered POI or
				// picture.
				if(geonoteType.equals("")) 
					showGeonoteDialog(this, 0, 0, 0, 0, 0);
				else if(geonoteType.equals("PICTURE"))
					showGeonoteDialog(this, 0, 0, 0, linkedId, 0);
				else if(geonoteType.equals("POI"))
					showGeonoteDialog(this, 0, 0, 0, 0, linkedId);
			} else if (id == R.id.item_geonotes_showallonmap) {
				// Unfiltered lists show every geonote; filtered lists show only the linked ones.
				if(geonoteType.equals(""))
					openMainWithAllGeonotes();	
				else
					openMainWithFiltered();
			} else if (id == R.id.item_geonotes_showselectedonmap) { /* SHOW SELECTED ON MAP GOT PRESSED	*/
				openMainWithSelected();
			} else if (id == R.id.item_geonotes_clearselected) {	/* SELECT ALL GOT PRESSED	*/		
				// Select all checks every tagged checkbox. Deselect rebuilds the list, because new
				// rows start unchecked.
				if(!allSelected) {
					CheckBox chk;
					// Divider rows have no checkbox, and the "all assigned" row's hidden one carries
					// no geonote id; both are skipped.
					for (int i = 0; i < geonotesTable.getChildCount(); i++) {
						chk = (CheckBox) geonotesTable.getChildAt(i).findViewById(R.id.geonotes_checkbox);
						if(chk != null && chk.getTag() != null)
							chk.setChecked(true);
					}
					allSelected = true;
				} else {
					reloadList();
					allSelected = false;
				}		
				// refreshToolbar also runs after the if chain, so this branch refreshes twice; the
				// first call makes sure the icon matches allSelected.
				refreshToolbar();
			} else if (id == R.id.item_geonotes_deleteselected) {	/* DELETE SELECTED GOT PRESSED	*/						
				showDialog(32);	
			} else {
				AppMain.handleMenuClick(v, this);
			}
			refreshToolbar();
		} catch (Exception ex) {
			AppMain.logException(ex);
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The toolbar gets every result first.
		if(toolbar != null) 
			toolbar.onActivityResult(requestCode, resultCode, data);
		// The switch is on the result code. 54321 carries a map position as integer microdegrees
		// in "lat" and "lon"; 4 carries a comma-separated friend id list for one geonote and
		// direction.
		switch (resultCode) {
			case 54321:
				// Formats with at least 2 integer digits and 6 to 8 fraction digits in the default
				// locale. Example: lat 8123456 becomes 8.123456 and is shown as "08.123456".
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMinimumIntegerDigits(2);
				nf.setMinimumFractionDigits(6);
				nf.setMaximumFractionDigits(8);
				latitudeField.setTextWithAffixes(nf.format((double)data.getExtras().getInt("lat") / 1E6));
				longitudeField.setTextWithAffixes(nf.format((double)data.getExtras().getInt("lon") / 1E6));

				break;
			case 4:
				// Each friend id is parsed and inserted only when no assignment already exists for
				// that geonote and direction, so repeated results add no duplicates.
				String[] friendIds = data.getExtras().getString("friendIds").split(",");
				for(int i = 0; i < friendIds.length; i++) {
					if(!RoutesService.database.isFriendToGeonoteExists(Integer.parseInt(friendIds[i]), data.getExtras().getInt("geonoteId"), data.getExtras().getBoolean("geonoteEnter")))
						RoutesService.database.insertFriendToGeonote(Integer.parseInt(friendIds[i]), data.getExtras().getInt("geonoteId"), data.getExtras().getBoolean("geonoteEnter"),false);
				}
				break;
		}			
		super.onActivityResult(requestCode, resultCode, data);	
	}  
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	Intent intent;
    	
    	AppMain.setConfiguration(this, null);
   	 	if(popupWindow != null && popupWindow.isShowing()) {
   	 		// The Intent stored on the radius field holds the arguments of the original
   	 		// showGeonoteDialog call.
   	 		intent = (Intent)popupWindow.getContentView().findViewById(R.id.txtRadius).getTag();
   	 		String name = ((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).getText().toString();
   	 		String message = ((EditText)popupWindow.getContentView().findViewById(R.id.txtMessage)).getText().toString();
   	 		// getStrippedText gives the coordinate and radius values without the field's prefix
   	 		// and suffix, so setTextWithAffixes can add them again later.
   	 		String latitude = ((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLatitude)).getStrippedText().toString();
   	 		String longitude = ((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLongitude)).getStrippedText().toString();
   	 		String radius = ((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtRadius)).getStrippedText().toString();
   	 		Boolean enter = ((CheckBox)popupWindow.getContentView().findViewById(R.id.chkEnterNotification)).isChecked();
   	 		Boolean leave = ((CheckBox)popupWindow.getContentView().findViewById(R.id.chkLeaveNotification)).isChecked();
   	 		Boolean ownEnter = ((CheckBox)popupWindow.getContentView().findViewById(R.id.chkOwnEnterNotification)).isChecked();
   	 		Boolean ownLeave = ((CheckBox)popupWindow.getContentView().findViewById(R.id.chkOwnLeaveNotification)).isChecked(); 
   	 		Boolean active = ((CheckBox)popupWindow.getContentView().findViewById(R.id.chkActive)).isChecked();
   	 		String timeFrom = ((Button)popupWindow.getContentView().findViewById(R.id.timeFrom)).getText().toString();
   	 		String timeUntil = ((Button)popupWindow.getContentView().findViewById(R.id.timeUntil)).getText().toString();
   	 		// The sound tag is the name of the recorded file, or null when there is no recording.
   	 		String sound = (String)((LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStartRecording)).getTag();

   	 		try{						
   	 			popupWindow.dismiss();
   	 			// Cleared so that the reopened dialog assigns a new window.
   	 			popupWindow = null;
   	 		}catch(Exception er){
   	 			AppMain.logException(er);
   	 		}

   	 		// showGeonoteDialog fills the fields from the database or from defaults, so the
   	 		// captured values are written over them afterwards.
   	 		Geonotes.showGeonoteDialog(
   	 				this, 
   	 				intent.getExtras().getInt("idGeonotes"), 
   	 				intent.getExtras().getDouble("latitude"), 
   	 				intent.getExtras().getDouble("longitude"), 
   	 				intent.getExtras().getInt("pictureId"), 
   	 				intent.getExtras().getInt("poiId"));
   	 		((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).setText(name);
   	 		((EditText)popupWindow.getContentView().findViewById(R.id.txtMessage)).setText(message);
   	 		((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(latitude);
   	 		((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(longitude);
   	 		((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtRadius)).setTextWithAffixes(radius);
   	 		((CheckBox)popupWindow.getContentView().findViewById(R.id.chkEnterNotification)).setChecked(enter);
   	 		((CheckBox)popupWindow.getContentView().findViewById(R.id.chkLeaveNotification)).setChecked(leave);
   	 		((CheckBox)popupWindow.getContentView().findViewById(R.id.chkOwnEnterNotification)).setChecked(ownEnter);
   	 		((CheckBox)popupWindow.getContentView().findViewById(R.id.chkOwnLeaveNotification)).setChecked(ownLeave);
   	 		((CheckBox)popupWindow.getContentView().findViewById(R.id.chkActive)).setChecked(active); 
   	 		// setChecked fires the label listener only when the state changes, so the label is set
   	 		// explicitly here in case the new popup already had the same state.
   	 		if(active) 
   	 			((CheckBox)popupWindow.getContentView().findViewById(R.id.chkActive)).setText(AppMain.getLocaleManager().getString("geonotescreate_active"));
   	 		else 
   	 			((CheckBox)popupWindow.getContentView().findViewById(R.id.chkActive)).setText(AppMain.getLocaleManager().getString("geonotescreate_inactive"));
   	 		((Button)popupWindow.getContentView().findViewById(R.id.timeFrom)).setText(timeFrom);
   		((Button)popupWindow.getContentView().findViewById(R.id.timeUntil)).setText(timeUntil);
   	 		// With a recording, play and delete are shown. Without one, only the record button is
   	 		// shown.
   	 		if(sound != null) {
   	 			((LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStartRecording)).setTag(sound);
   	 			LinearLayout llSoundStart = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStartRecording);
   	 			LinearLayout llSoundStop = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStopRecording);
   	 			LinearLayout llSoundPlay = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundPlay);   	 			
   	 			LinearLayout llSoundDelete = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundDelete); 
   	 			llSoundStop.setVisibility(View.GONE);
   	 			llSoundStart.setVisibility(View.GONE);
   	 			llSoundPlay.setVisibility(View.VISIBLE);   	 			
   	 			llSoundDelete.setVisibility(View.VISIBLE);
   	 		} else 	{
   	 			((LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStartRecording)).setTag(null);
   	 			LinearLayout llSoundStart = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStartRecording);
   	 			LinearLayout llSoundStop = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStopRecording);   	 			
   	 			LinearLayout llSoundPlay = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundPlay);   	 			
   	 			LinearLayout llSoundDelete = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundDelete);        		
   	 			llSoundStop.setVisibility(View.GONE);
   	 			llSoundStart.setVisibility(View.VISIBLE);  
   	 			llSoundPlay.setVisibility(View.GONE);
   	 			llSoundDelete.setVisibility(View.GONE);
   	 		}
   	 		// The friend icons are refreshed for the static geonoteId, since the new popup starts
   	 		// with fresh views.
   	 		updateFriendIcons();
   	 	}

   	 	// The activity layout is chosen again by display width against height, as in onCreate.
   	 	WindowManager mw = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
   	 	Display d = mw.getDefaultDisplay();
		if (d.getWidth() > d.getHeight()) {
			setContentView(R.layout.geonotes_land);
		} else {
			setContentView(R.layout.geonotes);
		}

		// The views are replaced by setContentView, so the toolbar and table references must be
		// fetched again and the list rebuilt.
		toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);
		refreshToolbar();
		geonotesTable = (TableLayout) findViewById(R.id.listOfGeonotes);
		geonotesTable.setColumnShrinkable(1, true);
		geonotesTable.setColumnStretchable(1, true);
		reloadList();
    	super.onConfigurationChanged(newConfig);      
    }
    
	/**
	 * Adds a centred message row when the table holds no geonote rows, then updates the title.
	 */
	private void showEmptyMessage() {
		AppMain.setConfiguration(this, null);
		TextView msgText;

		// Fewer than two children means no geonote row with its divider was added. In the
		// unfiltered list the "all assigned" row and its divider already make two children, so the
		// message only appears in filtered lists.
		if (geonotesTable.getChildCount() < 2) {
			TableRow myTableRow = new TableRow(this);
			myTableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			myTableRow.setHorizontalGravity(Gravity.CENTER);
			geonotesTable.addView(myTableRow);

			msgText = new TextView(this);
			msgText.setTypeface(Typeface.DEFAULT_BOLD);
			msgText.setTextColor(Color.WHITE);
			msgText.setTextSize(16);
			// The text names what is missing: geonotes for this POI, for this picture, or geonotes
			// in general.
			if(geonoteType.equals("POI"))
				msgText.setText(AppMain.getLocaleManager().getString("geonotes_no_existing_poi"));	
			else if(geonoteType.equals("PICTURE"))
				msgText.setText(AppMain.getLocaleManager().getString("geonotes_no_existing_pictures"));	
			else	
				msgText.setText(AppMain.getLocaleManager().getString("geonotes_no_existing_geonotes"));
			myTableRow.addView(msgText);
		}
		updateTitle();
	}
	
	/** Read from database and fill geonotes list. **/
	private void reloadList() {
		ImageView geonoteIcon;
		LayoutInflater vi;
		// Only the first row with a nonzero myGeonotes value is shown. Any later such row is
		// deleted from the database along with its friend assignments while the list is built.
		Boolean hadMyGeonotes = false;
		try {
			AppMain.setConfiguration(this, null);
			updateTitle();
			// Clears the table first so every call rebuilds the list from scratch.
			geonotesTable.removeAllViews();
			Cursor cursor; 
			// The link to the assigned geonotes appears only in the unfiltered list, as its first
			// row.
			if(geonoteType.equals("")) {			
				addAssignedRow();
			}
			// Rows are sorted by the upper-cased name, so the order ignores letter case.
			if(geonoteType.equals("POI"))
				cursor = RoutesService.database.query("select * from Geonotes  WHERE poiID=" + linkedId + " order by UPPER(name)");
			else if(geonoteType.equals("PICTURE"))
				cursor = RoutesService.database.query("select * from Geonotes WHERE pictureID=" + linkedId + " order by UPPER(name)");
			else
				cursor = RoutesService.database.query("select * from Geonotes order by UPPER(name)");
			if (cursor != null) {
				if (cursor.getCount() != 0) {					
					cursor.moveToFirst();
					do {
						int myGeonotes;
						TableRow row;
						myGeonotes = cursor.getInt(cursor.getColumnIndex("myGeonotes"));
						// Normal geonotes are always shown. An own geonote is shown only while
						// none has been shown yet.
						if (myGeonotes == 0 || !hadMyGeonotes){
							vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							row = (TableRow) vi.inflate(R.layout.geonotes_row, null);
							// The row tag is the geonote id as an Integer. The tap handlers read
							// it back with toString and parseInt.
							row.setTag(cursor.getInt(cursor.getColumnIndex("ID")));
							row.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									selectedRow = (TableRow) v;
									// Outside the route planner a tap opens the editor. Inside it,
									// the tapped id is returned as the activity result and the
									// list closes.
									if(!calledFromRoutePlanner) {
										Geonotes.showGeonoteDialog(Geonotes.this, Integer.parseInt(selectedRow.getTag().toString()), 0, 0, 0, 0);
									} else if(calledFromRoutePlanner) {
										Intent data = new Intent();
										data.putExtra("geonoteId", Integer.parseInt(selectedRow.getTag().toString()));
										setResult(RESULT_OK, data);
										finish();
									} 
								}
							});
							// A long press adds the geonote to the map and opens Main. It returns
							// true to consume the event, so the click handler does not also run.
							row.setOnLongClickListener(new View.OnLongClickListener() {
								public boolean onLongClick(View v) {
									selectedRow = (TableRow) v;
									if(!calledFromRoutePlanner) {
										returnToMainWithSelection();				
									}									
									return true;
								}
							});
							geonoteIcon = (ImageView) row.findViewById(R.id.geonotes_image);
							// The icon carries the id too, so its handlers work without knowing
							// the row.
							geonoteIcon.setTag(cursor.getInt(cursor.getColumnIndex("ID")));

							// A displayed value of 0 means active, and saveGeonote stores the
							// inverse of the Active checkbox. Example: a checked Active box saves
							// 0, which shows icon_geonote.
							if (cursor.getInt(cursor.getColumnIndex("displayed")) == 0)
								geonoteIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_geonote"));
							else
								geonoteIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_geonote_inactive"));
							// A tap on the icon flips the activation. It reads the current value
							// from the database rather than from the icon, and changes the icon
							// only when the update reports success.
							geonoteIcon.setOnClickListener(new View.OnClickListener() { 
								public void onClick(View v) { 
									ImageView icon = (ImageView)v;
									int currentActivationGeonoteId = Integer.parseInt(icon.getTag().toString());
									Cursor cursorActivation = RoutesService.database.query("select * from Geonotes WHERE ID=" + currentActivationGeonoteId);
									if(cursorActivation != null){
										if(cursorActivation.getCount() > 0) {
											cursorActivation.moveToFirst();
											Boolean newStatus;
											if (cursorActivation.getInt(cursorActivation.getColumnIndex("displayed")) == 0)
												newStatus = true;
											else
												newStatus = false;
											if(RoutesService.database.updateGeonoteDisplayed(currentActivationGeonoteId, newStatus)) { 
												// Reactivating clears the executed flags of the
												// friend assignments and of the own enter and leave
												// notifications, so they can trigger again.
												if(newStatus == false) {
													RoutesService.database.execute("UPDATE FriendsToGeonote SET executed=0 WHERE geonoteId=" + currentActivationGeonoteId);
													RoutesService.database.execute("UPDATE Geonotes SET executedOwnEnter=0, executedOwnLeave=0 WHERE ID=" + currentActivationGeonoteId);
													icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_geonote"));
												} else { 
													icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_geonote_inactive"));
												} 
											} 
										}							
										cursorActivation.close();
									}									
								}
							});
							// A long press on the icon toggles the geonote's membership in the map
							// selection and shows or clears the red pin. The row is found two
							// parents up, so this depends on the icon sitting one layout deep
							// inside the row.
							geonoteIcon.setOnLongClickListener(new View.OnLongClickListener() {
								public boolean onLongClick(View v) {		
									if(!AppMain.routeOrder.contains(Integer.parseInt(v.getTag().toString()))) {
										AppMain.routeOrder.add(Integer.parseInt(v.getTag().toString()));
										AppMain.filterMap = AppMain.MapFilter.ALL;
									} else {
										AppMain.routeOrder.remove(AppMain.routeOrder.indexOf(Integer.parseInt(v.getTag().toString())));
										AppMain.filterMap = AppMain.MapFilter.ALL;
									}
									TableRow row = (TableRow) v.getParent().getParent();
									ImageView pinIcon = (ImageView) row.findViewById(R.id.geonotes_pinimage);
									if(!AppMain.routeOrder.contains(Integer.parseInt(v.getTag().toString())))
										pinIcon.setImageDrawable(null);
									else
										pinIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("red_pin"));
									return true;
								}
							});
							geonoteIcon = (ImageView) row.findViewById(R.id.geonotes_pinimage);
							// The pin shows the current membership in AppMain.routeOrder.
							if(!AppMain.routeOrder.contains(cursor.getInt(cursor.getColumnIndex("ID"))))
								geonoteIcon.setImageDrawable(null);
							else
								geonoteIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("red_pin"));
							final int id = cursor.getInt(cursor.getColumnIndex("ID"));
							final TextView nameField = (TextView) row.findViewById(R.id.geonotes_name);
							// An empty name hides the name view. The own geonote always shows the
							// localized "my own geonotes" label and marks that it has been shown.
							if (myGeonotes == 0) {
								if (!cursor.getString(cursor.getColumnIndex("Name")).equals("")) 
									nameField.setText(cursor.getString(cursor.getColumnIndex("Name")));								
								else
									nameField.setVisibility(View.GONE);
							} else {
								nameField.setText(AppMain.getLocaleManager().getString("geonotes_my_own_geonotes"));
								hadMyGeonotes = true;
							}
							// The timestamp is shown as day/month/year with an unpadded 24-hour
							// hour, for example "05/03/2021 9:07:02". It is posted to the handler
							// and set after this pass.
							final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
							final TextView dateField = (TextView) row.findViewById(R.id.geonotes_date);
							final Long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
							mainHandler.post(new  Runnable() {
								public void run() {
									dateField.setText(dateFormat.format(new Date(timestamp)));
								}
							});
							// A stored address is shown at once; the lookup below still runs and
							// may replace it.
							final String addressString;
							if(cursor.isNull(cursor.getColumnIndex("address")))
								addressString = "";
							else
								addressString = cursor.getString(cursor.getColumnIndex("address"));
							double lat;
							double lng;
							// The own geonote takes its position from AppMain.emptyLocation
							// instead of its own columns.
							if(myGeonotes == 1) {
								lat = AppMain.emptyLocation.getLatitude();
								lng = AppMain.emptyLocation.getLongitude();
							} else {
								lat = cursor.getDouble(cursor.getColumnIndex("lat"));
								lng = cursor.getDouble(cursor.getColumnIndex("lng"));
							}
							// 0,0 counts as "no position", so no address lookup is started.
							// Otherwise degrees are truncated to microdegrees. Example: 48.137154
							// gives 48137154.
							if(lat != 0 || lng != 0) {
								final int latE6 = (int) (lat * 1E6);
								final int lngE6 = (int) (lng * 1E6);
								mainHandler.post(new  Runnable() {
									public void run() {
										TextView addressField = (TextView) row.findViewById(R.id.geonotes_address);
										addressField.setTag(id);
										if(addressString != null) {
											addressField.setText(addressString);
										}								
										// Each lookup task gets a one-entry map from the address
										// view to its point. The view's tag carries the geonote
										// id, so the found address can be stored for that geonote.
										HashMap<TextView, GeoPoint> addressreqloc = new HashMap<TextView, GeoPoint>();
										addressreqloc.put(addressField, new GeoPoint(latE6, lngE6));
										new AddressLookupTask().execute(addressreqloc);
									}
								});
							}

							// Numbers are formatted in the language from the list_language
							// preference, or in the device language, with no fraction digits.
							NumberFormat nf = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage())));
							nf.setMinimumIntegerDigits(0);
							nf.setMinimumFractionDigits(0);
							nf.setMaximumFractionDigits(0);
							String radius;
							// The radius is stored in metres. Imperial units show it in feet,
							// truncated. Example: 50 m times 3.2808398950131235 is 164.04, shown
							// as 164 ft.
							if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric"))
								radius = nf.format((int)cursor.getDouble(cursor.getColumnIndex("radius"))) + " " + AppMain.getLocaleManager().getString("geonotes_meters");
							else
								radius = nf.format((int)(cursor.getDouble(cursor.getColumnIndex("radius")) * 3.2808398950131235)) + " " + AppMain.getLocaleManager().getString("ft");					
							((TextView)row.findViewById(R.id.geonotes_radius)).setText(AppMain.getLocaleManager().getString("geonotes_radius") + ": " + radius);
							geonoteIcon = (ImageView) row.findViewById(R.id.iconownenter);	
							// Each of the five flag columns (ownEnter, ownLeave, Enter, Leave,
							// soundAlert) picks an active icon when nonzero and an inactive icon
							// when 0.
							if(cursor.getInt(cursor.getColumnIndex("ownEnter")) == 0)
								geonoteIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("i_enter_inactive"));
							else
								geonoteIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("i_enter_active"));
							geonoteIcon = (ImageView) row.findViewById(R.id.iconownleave);		
							if(cursor.getInt(cursor.getColumnIndex("ownLeave")) == 0)
								geonoteIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("i_leave_inactive"));
							else
								geonoteIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("i_leave_active"));
							geonoteIcon = (ImageView) row.findViewById(R.id.iconenter);	
							if(cursor.getInt(cursor.getColumnIndex("Enter")) == 0)
								geonoteIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("someone_enter_inactive"));
							else
								geonoteIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("someone_enter_active"));
							geonoteIcon = (ImageView) row.findViewById(R.id.iconleave);		
							if(cursor.getInt(cursor.getColumnIndex("Leave")) == 0)
								geonoteIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("someone_leave_inactive"));
							else
								geonoteIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("someone_leave_active"));
							geonoteIcon = (ImageView) row.findViewById(R.id.iconsound);		
							if(cursor.getInt(cursor.getColumnIndex("soundAlert")) == 0)
								geonoteIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("sound_inactive"));
							else
								geonoteIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("sound_active"));
							CheckBox chk = (CheckBox) row.findViewById(R.id.geonotes_checkbox); 
							// The checkbox tag is the geonote id, read by delete selected, show
							// selected and select all.
							chk.setTag(cursor.getInt(cursor.getColumnIndex("ID")));
							if(!calledFromRoutePlanner)
								chk.setVisibility(View.VISIBLE);
							else
								chk.setVisibility(View.GONE);
							if(AppMain.routeOrder != null && AppMain.routeOrder.contains(cursor.getInt(cursor.getColumnIndex("ID")))) {
							}
							// Taps on the holder are forwarded to the checkbox with performClick,
							// which enlarges the area that toggles it.
							LinearLayout chkHolder = (LinearLayout) row.findViewById(R.id.checkbox_holder);
							chkHolder.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									((CheckBox) ((LinearLayout) v).findViewById(R.id.geonotes_checkbox)).performClick();
								}
							});
							geonotesTable.addView(row);
							// The divider row is a one-pixel, light-grey TableRow added after each
							// geonote row.
							TableRow trLine = new TableRow(this);
							trLine.setBackgroundColor(Color.LTGRAY);
							trLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							trLine.setMinimumHeight(1);
							geonotesTable.addView(trLine);
						} else {
							// Removes a further own geonote found in the list, its friend
							// assignments first.
							RoutesService.database.execute("delete from FriendsToGeonote WHERE geonoteId=" + cursor.getInt(cursor.getColumnIndex("ID")));
							RoutesService.database.execute("DELETE FROM Geonotes WHERE ID=" + cursor.getInt(cursor.getColumnIndex("ID")));							
						}
					} while (cursor.moveToNext());
				}
			} else {	
				// When the query returns no cursor, the legend icons found in the activity layout
				// are set to their active drawables.
				ImageView imgEn = (ImageView) findViewById(R.id.iconownenter);
				imgEn.setImageDrawable(AppMain.getLocaleManager().getDrawable("i_enter_active"));
				ImageView imgLv = (ImageView) findViewById(R.id.iconownleave);
				imgLv.setImageDrawable(AppMain.getLocaleManager().getDrawable("i_leave_active"));
				ImageView imgSEn = (ImageView) findViewById(R.id.iconenter);
				imgSEn.setImageDrawable(AppMain.getLocaleManager().getDrawable("someone_enter_active"));
				ImageView imgSLv = (ImageView) findViewById(R.id.iconleave);
				imgSLv.setImageDrawable(AppMain.getLocaleManager().getDrawable("someone_leave_active"));
				ImageView imgSound = (ImageView) findViewById(R.id.iconsound);
				imgSound.setImageDrawable(AppMain.getLocaleManager().getDrawable("sound_active"));					
			}
			cursor.close();
			// Also updates the title, so the count reflects any rows deleted above.
			showEmptyMessage();
		} catch (Exception e) {
			// Any failure while building the list is logged and the activity stays open.
			Log.e(this.getClass().getName(), "Error during creating a Geonotes list", e);
			AppMain.logException(e);
		}
	}

	/** Dialog for editing the geonotes or creating new geonotes.
	 * 
	 *  @param activity the activity under which the dialog will be displayed
	 *  @param geonoteId the ID of the geonote which is edited or 0 if new geonote will be created 
	 *  @param lat the latitude coordinate, which is presented in the dialog
	 *  @param lng the longitude coordinate, which is presented in the dialog
	 *  @param pictureId the picture the geonote is linked to, or 0
	 *  @param poiId the POI the geonote is linked to, or 0
	 */
	public static void showGeonoteDialog(final Activity activity, int geonoteId, double lat, double lng, int pictureId, int poiId) {
		// Stored statically so saveGeonote, updateFriendIcons and onMenuItemSelected see the same
		// geonote, POI and picture.
		Geonotes.geonoteId = geonoteId;
		Geonotes.poiId = poiId;
		Geonotes.pictureId = pictureId;
		// The arguments are kept in an Intent on the radius field, so a rotation can call this
		// method again with the same values.
		final Intent intent = new Intent();
		intent.putExtra("idGeonotes", Geonotes.geonoteId);
		intent.putExtra("latitude", lat);
		intent.putExtra("longitude", lng);
		intent.putExtra("pictureId", pictureId);
		intent.putExtra("poiId", poiId);

		AppMain.setConfiguration(activity, null);
		LayoutInflater vi;
		vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Display rotation 0 selects the portrait editor layout; any other rotation selects the
		// landscape one.
		int layoutOrientation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		if (layoutOrientation == 0) {
			// The last argument makes the popup focusable, so its text fields can take keyboard
			// input.
			popupWindow = new PopupWindow(vi.inflate(R.layout.geonotescreate_portrait, null, false),  ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		} else {
			popupWindow = new PopupWindow(vi.inflate(R.layout.geonotescreate_landscape, null, false),  ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}

		// The background is the windowBackground of the translucent theme. A PopupWindow needs a
		// background drawable to react to outside touches and the back key.
		Resources.Theme theme = activity.getResources().newTheme();
		theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
		TypedArray ta = theme.obtainStyledAttributes(new int[] {
			android.R.attr.windowBackground
		});   
		popupWindow.setBackgroundDrawable(ta.getDrawable(0));
		((LinearLayout)popupWindow.getContentView().findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		radiusField = (EditTextEx)popupWindow.getContentView().findViewById(R.id.txtRadius);
		radiusField.setTag(intent);
		// Radius accepts signed whole numbers. Latitude and longitude also accept a decimal point.
		radiusField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		radiusField.setPrefix(AppMain.getLocaleManager().getString("geofencecreate_radiusprefix"));
		// The radius suffix shows the unit from the list_unit preference, metres or feet.
		radiusField.setSuffix(" " + (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ? AppMain.getLocaleManager().getString("geonotes_meters") : AppMain.getLocaleManager().getString("ft")));
		latitudeField = (EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLatitude);
		longitudeField = (EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLongitude);
		latitudeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		longitudeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		latitudeField.setPrefix(AppMain.getLocaleManager().getString("geofencecreate_latitudeprefix"));
		longitudeField.setPrefix(AppMain.getLocaleManager().getString("geofencecreate_longitudeprefix"));

		CheckBox cb = (CheckBox)popupWindow.getContentView().findViewById(R.id.chkActive);
		// Adds 10 dp of left padding to the Active checkbox. Adding 0.5 rounds to whole pixels.
		// Example: density 1.5 gives 15 px, and 15.5 truncates to 15.
		float px = 10 * (activity.getResources().getDisplayMetrics().density);
		cb.setPadding(cb.getPaddingLeft() + (int)(px + 0.5F), cb.getPaddingTop(), cb.getPaddingRight(), cb.getPaddingBottom());
		// The Active label follows the checkbox state.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
				if(isChecked)
					((CheckBox)buttonView).setText(AppMain.getLocaleManager().getString("geonotescreate_active"));
				else
					((CheckBox)buttonView).setText(AppMain.getLocaleManager().getString("geonotescreate_inactive"));
			}
		});

		// A position of 0,0 counts as none, and the coordinate fields stay empty.
		if(lat != 0 || lng != 0) {
			latitudeField.setTextWithAffixes("" + lat);
			longitudeField.setTextWithAffixes("" + lng);  
		}

		Button btnOK = (Button)popupWindow.getContentView().findViewById(R.id.btnMap);
		btnOK.setText(AppMain.getLocaleManager().getString("geonotescreate_locateonmap"));
		// When coordinates, a picture or a POI are given, the map button gets the cancel look and
		// no click listener. Otherwise it opens the map picker.
		if(lat != 0 || lng != 0 || pictureId != 0 || poiId != 0) {
			btnOK.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		} else {
			btnOK.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btnOK.setOnClickListener(new  View.OnClickListener() {
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					int latitude = 0;
					int longitude = 0;
					try {
						// Commas are accepted as decimal separators and the degrees become integer
						// microdegrees. Example: "52,5" gives 52500000. If either field does not
						// parse, the last known GeoPoint is used, or 0,0 if there is none.
						latitude = (int) (Double.parseDouble(latitudeField.getStrippedText().toString().replace(",", ".")) * 1E6);
						longitude = (int) (Double.parseDouble(longitudeField.getStrippedText().toString().replace(",", ".")) * 1E6);						
					} catch (Exception e) {	
				 		if(AppMain.lastGeoPoint != null) {
				 			 latitude = AppMain.lastGeoPoint.getLatitudeE6();
				 			 longitude = AppMain.lastGeoPoint.getLongitudeE6();
				 		 }
					}
					Intent intent = new Intent(activity, MapLocationPicker.class);
					intent.putExtra("latitude", latitude);
					intent.putExtra("longitude", longitude);
					// Request code 54321. The picked position is written into the static
					// coordinate fields by Geonotes.onActivityResult.
					activity.startActivityForResult(intent, 54321);
				}
			});
		}


		// The sound icon's tag is a Boolean alert flag. It is set below for both new and existing
		// geonotes before the user can tap the icon.
		final ImageView imgSound = (ImageView)popupWindow.getContentView().findViewById(R.id.ivSoundIcon);
		imgSound.setImageDrawable(AppMain.getLocaleManager().getDrawable("sound_inactive"));
		imgSound.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if((Boolean)view.getTag() == true) {
					view.setTag(false);
					((ImageView)view).setImageDrawable(AppMain.getLocaleManager().getDrawable("sound_inactive"));
				}
				else {
					view.setTag(true);
					((ImageView)view).setImageDrawable(AppMain.getLocaleManager().getDrawable("sound_active"));
				}					
			}
		});

		// The record pane's tag holds the file name of the recording below files/Sound, or null.
		// The record, stop, play and delete panes are shown in turn to reflect the recording
		// state.
		final LinearLayout llSoundStart = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStartRecording);
		llSoundStart.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_play_delete"));
		llSoundStart.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				// A non-null result from startRecording means recording started, so only the stop
				// pane is shown.
				if(AppMain.startRecording(activity) != null) {
					LinearLayout llSoundStart = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStartRecording);
					LinearLayout llSoundStop = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStopRecording);
					LinearLayout llSoundPlay = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundPlay);
					LinearLayout llSoundDelete = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundDelete);
					llSoundStop.setVisibility(View.VISIBLE);
					llSoundStart.setVisibility(View.GONE);	
					llSoundPlay.setVisibility(View.GONE);
					llSoundDelete.setVisibility(View.GONE);
				}
			}
		});
		final LinearLayout llSoundStop = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStopRecording);
		llSoundStop.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_play_delete"));
		llSoundStop.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				// After a successful stop, the recorded file name is read from
				// AppMain.pendingMessage and kept as the tag, and play and delete are offered.
				if(AppMain.stopRecording(activity)) {
					llSoundStart.setTag(AppMain.pendingMessage);
					LinearLayout llSoundStart = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStartRecording);
					LinearLayout llSoundStop = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStopRecording);	
					LinearLayout llSoundPlay = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundPlay);
					LinearLayout llSoundDelete = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundDelete);
					llSoundStop.setVisibility(View.GONE);
					llSoundStart.setVisibility(View.GONE);		
					llSoundPlay.setVisibility(View.VISIBLE);
					llSoundDelete.setVisibility(View.VISIBLE);
				}
			}
		});
		final LinearLayout llSoundPlay = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundPlay);
		llSoundPlay.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_play_delete"));
		llSoundPlay.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				// Plays the file named by the record pane's tag.
				AppMain.playSound(activity, (String)llSoundStart.getTag(), null);
			}
		});
		final LinearLayout llSoundDelete = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundDelete);
		llSoundDelete.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_play_delete"));
		llSoundDelete.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				// Deletes the recording file from files/Sound, clears the tag and offers recording
				// again.
				File file = new File(AppMain.appContext.getFilesDir(), "Sound/" + ((String)llSoundStart.getTag()));
				file.delete();
				llSoundStart.setTag(null);
				LinearLayout llSoundStart = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStartRecording);
				LinearLayout llSoundStop = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStopRecording);	
				LinearLayout llSoundPlay = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundPlay);
				LinearLayout llSoundDelete = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundDelete);
				llSoundStop.setVisibility(View.GONE);
				llSoundStart.setVisibility(View.VISIBLE);	
				llSoundPlay.setVisibility(View.GONE);
				llSoundDelete.setVisibility(View.GONE);
			}
		});
		
		// The from and until times are kept as "HH:mm" button text. showTimePicker parses it, and
		// saveGeonote reads it back.
		final Button timeFrom = (Button)popupWindow.getContentView().findViewById(R.id.timeFrom);
		timeFrom.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		timeFrom.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				showTimePicker(activity, v);
			}
		});
		final Button timeUntil = (Button)popupWindow.getContentView().findViewById(R.id.timeUntil);
		timeUntil.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		timeUntil.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				showTimePicker(activity, v);
			}
		});
		// The until-date tag holds epoch milliseconds, or null for no end date. A tap with no date
		// opens the date and time pickers; a tap with a date set clears it again.
		final Button dateUntil = (Button)popupWindow.getContentView().findViewById(R.id.dateUntil);
		dateUntil.setText(AppMain.getLocaleManager().getString("geonotescreate_infinitely"));
		dateUntil.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		
		dateUntil.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				if(v.getTag() == null)
				{
					showDatePicker(activity, v);
				}
				else {
					v.setTag(null);
					((Button)v).setText(AppMain.getLocaleManager().getString("geonotescreate_infinitely"));
				}
			}
		});
		
		// The enter and leave friend icons open Friends directly for a saved geonote. For a new
		// one, showAssignFriendsWarning offers to save it first.
		final ImageView ivEnterIcon = (ImageView)popupWindow.getContentView().findViewById(R.id.ivEnterNotification);
		ivEnterIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("geonote_trackables"));
		ivEnterIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				if(Geonotes.geonoteId != 0) {
					Intent intent = new Intent(activity, Friends.class);				
					intent.putExtra("geonoteEnter", true);
					intent.putExtra("geonoteId", Geonotes.geonoteId);
					activity.startActivity(intent);				
				} else {
					showAssignFriendsWarning(activity);
				}
			}
		});  
		final ImageView ivLeaveIcon = (ImageView)popupWindow.getContentView().findViewById(R.id.ivLeaveNotification);
		ivLeaveIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("geonote_trackables"));
		ivLeaveIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				if(Geonotes.geonoteId != 0) {
					Intent intent = new Intent(activity, Friends.class);
					intent.putExtra("geonoteEnter", false);
					intent.putExtra("geonoteId", Geonotes.geonoteId);
					activity.startActivity(intent);				
				} else {
					showAssignFriendsWarning(activity);
				}
			}
		});  

		// Checking "someone enters" sets enterMode and opens the friend menu, anchored on the list
		// in Geonotes or on the address bar in Main, where tab 4 is selected first. Unchecking
		// does nothing else.
		final CheckBox chkEnter = (CheckBox)popupWindow.getContentView().findViewById(R.id.chkEnterNotification);
		chkEnter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(((CheckBox)view).isChecked()) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					enterMode = true;
					if(activity instanceof Geonotes)
						showContextMenu(activity, ((Geonotes)activity).geonotesTable);				
					else if(activity instanceof Main) {						
						((Main)activity).currentTab = 4;
						showContextMenu(activity, ((Main)activity).addressBar);					
					}
				}
			}
		});  
		// Same as the enter checkbox, with enterMode false for leaving.
		final CheckBox chkLeave = (CheckBox)popupWindow.getContentView().findViewById(R.id.chkLeaveNotification);
		chkLeave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(((CheckBox)view).isChecked()) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					enterMode = false;
					if(activity instanceof Geonotes)
						showContextMenu(activity, ((Geonotes)activity).geonotesTable);
					else if(activity instanceof Main) {						
						((Main)activity).currentTab = 4;
						showContextMenu(activity, ((Main)activity).addressBar);					
					}
				}
			}
		});

		// The appearance items come from the locale strings. Switching from appearance 0 to the
		// item with id 1 also switches the geonote to active.
		final Spinner spinner = (Spinner)popupWindow.getContentView().findViewById(R.id.spinner);
		spinner.setAdapter(createAppearanceAdapter(activity));
		spinner.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("icon_spinner"));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
				if(displayType == 0 && item.getId() == 1)
					((CheckBox)popupWindow.getContentView().findViewById(R.id.chkActive)).setChecked(true);
				displayType = item.getId();     				
			}
			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});

		((ImageView)popupWindow.getContentView().findViewById(R.id.ivSoundRecord)).setImageDrawable(AppMain.getLocaleManager().getDrawable("sound_record"));
		((ImageView)popupWindow.getContentView().findViewById(R.id.ivSoundStop)).setImageDrawable(AppMain.getLocaleManager().getDrawable("sound_stop"));	
		((ImageView)popupWindow.getContentView().findViewById(R.id.ivSoundPlay)).setImageDrawable(AppMain.getLocaleManager().getDrawable("sound_play"));
		((ImageView)popupWindow.getContentView().findViewById(R.id.ivSoundDelete)).setImageDrawable(AppMain.getLocaleManager().getDrawable("sound_delete"));

		EditText editHelp = (EditText)popupWindow.getContentView().findViewById(R.id.txtName);
		editHelp.setHint(AppMain.getLocaleManager().getString("geofencecreate_namehint"));
		editHelp.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		editHelp = (EditText)popupWindow.getContentView().findViewById(R.id.txtMessage);
		editHelp.setHint(AppMain.getLocaleManager().getString("geofencecreate_notehint"));
		editHelp.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		((TextView)popupWindow.getContentView().findViewById(R.id.txtSoundAlert)).setText(AppMain.getLocaleManager().getString("geofencecreate_soundalert"));
		((TextView)popupWindow.getContentView().findViewById(R.id.txtSoundStartRecordingLabel)).setText(AppMain.getLocaleManager().getString("geofencecreate_soundstartrecording"));
		((TextView)popupWindow.getContentView().findViewById(R.id.txtSoundStopRecordingLabel)).setText(AppMain.getLocaleManager().getString("geofencecreate_soundstoprecording"));	
		((TextView)popupWindow.getContentView().findViewById(R.id.txtSoundPlayLabel)).setText(AppMain.getLocaleManager().getString("geofencecreate_soundplay"));	
		((TextView)popupWindow.getContentView().findViewById(R.id.txtSoundDeleteLabel)).setText(AppMain.getLocaleManager().getString("geofencecreate_sounddelete"));
		
		latitudeField.setHint(AppMain.getLocaleManager().getString("geofencecreate_latitudehint"));
		latitudeField.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		longitudeField.setHint(AppMain.getLocaleManager().getString("geofencecreate_longitudehint"));
		longitudeField.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		radiusField.setHint(AppMain.getLocaleManager().getString("geofencecreate_radiushint"));
		radiusField.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		cb.setText(AppMain.getLocaleManager().getString("geonotescreate_active"));
		cb.setButtonDrawable(AppMain.getLocaleManager().getDrawable("checkbox_geofenceactive"));
		((TextView)popupWindow.getContentView().findViewById(R.id.txtActivateOnDaysLabel)).setText(AppMain.getLocaleManager().getString("geonotescreate_activatedondays"));
		((TextView)popupWindow.getContentView().findViewById(R.id.dayMon)).setText(AppMain.getLocaleManager().getString("geonotescreate_mon"));
		((TextView)popupWindow.getContentView().findViewById(R.id.dayTue)).setText(AppMain.getLocaleManager().getString("geonotescreate_tue"));
		((TextView)popupWindow.getContentView().findViewById(R.id.dayWed)).setText(AppMain.getLocaleManager().getString("geonotescreate_wed"));
		((TextView)popupWindow.getContentView().findViewById(R.id.dayThu)).setText(AppMain.getLocaleManager().getString("geonotescreate_thu"));
		((TextView)popupWindow.getContentView().findViewById(R.id.dayFri)).setText(AppMain.getLocaleManager().getString("geonotescreate_fri"));
		((TextView)popupWindow.getContentView().findViewById(R.id.daySat)).setText(AppMain.getLocaleManager().getString("geonotescreate_sat"));
		((TextView)popupWindow.getContentView().findViewById(R.id.daySun)).setText(AppMain.getLocaleManager().getString("geonotescreate_sun"));
		((TextView)popupWindow.getContentView().findViewById(R.id.txtActivatedBetweenLabel)).setText(AppMain.getLocaleManager().getString("geonotescreate_activatedbetween"));
		((TextView)popupWindow.getContentView().findViewById(R.id.txtAppearanceLabel)).setText(AppMain.getLocaleManager().getString("geonotescreate_appearance"));
		spinner.setPrompt(AppMain.getLocaleManager().getString("picturescreate_please_choose"));
		((TextView)popupWindow.getContentView().findViewById(R.id.txtActivatedUntilLabel)).setText(AppMain.getLocaleManager().getString("geonotescreate_activateduntil"));
		((TextView)popupWindow.getContentView().findViewById(R.id.txtNotificationsDescriptionLabel)).setText(AppMain.getLocaleManager().getString("geofencecreate_notificationsdescription"));

		final CheckBox ownEnter = (CheckBox)popupWindow.getContentView().findViewById(R.id.chkOwnEnterNotification);
		ownEnter.setText(AppMain.getLocaleManager().getString("geonotescreate_ownnotification_in"));			
		ownEnter.setButtonDrawable(AppMain.getLocaleManager().getDrawable("checkbox_geofenceienter"));
		final CheckBox ownLeave = (CheckBox)popupWindow.getContentView().findViewById(R.id.chkOwnLeaveNotification);
		ownLeave.setText(AppMain.getLocaleManager().getString("geonotescreate_ownnotification_out"));
		ownLeave.setButtonDrawable(AppMain.getLocaleManager().getDrawable("checkbox_geofenceileave"));
		chkEnter.setText(AppMain.getLocaleManager().getString("geonotescreate_notification_in"));
		chkEnter.setButtonDrawable(AppMain.getLocaleManager().getDrawable("checkbox_geofencesomeoneenter"));
		chkLeave.setText(AppMain.getLocaleManager().getString("geonotescreate_notification_out"));
		chkLeave.setButtonDrawable(AppMain.getLocaleManager().getDrawable("checkbox_geofencesomeoneleave"));

		// When both the blackbox user name and password preferences are empty, the controls for
		// other people's enter and leave notifications are hidden.
		if(AppMain.preferences.getString("edit_username_blackbox", "").equals("") && AppMain.preferences.getString("edit_password_blackbox", "").equals("")) {
			LinearLayout llEnter = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llEnterNotification);
			if(llEnter != null) llEnter.setVisibility(View.GONE);
			LinearLayout llLeave = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llLeaveNotification);
			if(llLeave != null) llLeave.setVisibility(View.GONE);
			TableRow trSomeoneNotification = (TableRow)popupWindow.getContentView().findViewById(R.id.trSomeoneNotification);
			if(trSomeoneNotification != null) trSomeoneNotification.setVisibility(View.GONE);
		}

		Button btnCancel = (Button)popupWindow.getContentView().findViewById(R.id.btnCancel);
		btnCancel.setText(AppMain.getLocaleManager().getString("geonotescreate_cancel"));
		btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		Button btnSet = (Button)popupWindow.getContentView().findViewById(R.id.btnSet);
		btnSet.setText(AppMain.getLocaleManager().getString("geonotescreate_save"));
		btnSet.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));

		// For an existing geonote, the name field's tag is set to its ID. saveGeonote takes a
		// non-null tag as "update" and a null tag as "insert".
		if(Geonotes.geonoteId != 0) {
			Cursor cursor = RoutesService.database.query("select * from Geonotes where id=" + Geonotes.geonoteId);

			if(cursor != null){
				cursor.moveToFirst();
				((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).setTag(cursor.getInt(cursor.getColumnIndex("ID")));
				((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).setText(cursor.getString(cursor.getColumnIndex("Name")));
				((EditText)popupWindow.getContentView().findViewById(R.id.txtMessage)).setText(cursor.getString(cursor.getColumnIndex("message")));
				((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(Double.toString(cursor.getDouble(cursor.getColumnIndex("lat"))));
				((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(Double.toString(cursor.getDouble(cursor.getColumnIndex("lng"))));
				// The stored metres are shown as whole metres or as feet, truncated, as in the
				// list.
				int displayedRadius;
				if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric"))
					displayedRadius = (int) cursor.getDouble(cursor.getColumnIndex("radius"));
				else
					displayedRadius = (int) (cursor.getDouble(cursor.getColumnIndex("radius")) * 3.2808398950131235);					
				((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtRadius)).setTextWithAffixes("" + displayedRadius);
				((CheckBox)popupWindow.getContentView().findViewById(R.id.chkEnterNotification)).setChecked(cursor.getInt(cursor.getColumnIndex("Enter")) != 0 ? true : false);
				((CheckBox)popupWindow.getContentView().findViewById(R.id.chkLeaveNotification)).setChecked(cursor.getInt(cursor.getColumnIndex("Leave")) != 0 ? true : false);
				((CheckBox)popupWindow.getContentView().findViewById(R.id.chkOwnEnterNotification)).setChecked(cursor.getInt(cursor.getColumnIndex("ownEnter")) != 0 ? true : false);
				((CheckBox)popupWindow.getContentView().findViewById(R.id.chkOwnLeaveNotification)).setChecked(cursor.getInt(cursor.getColumnIndex("ownLeave")) != 0 ? true : false);
				// For the own geonote and for geonotes linked to a POI or picture, the coordinates
				// and the map button are locked. The own geonote also keeps its fixed name and
				// own-notification settings.
				if(cursor.getInt(cursor.getColumnIndex("myGeonotes")) == 1 || cursor.getInt(cursor.getColumnIndex("poiID")) != 0 || cursor.getInt(cursor.getColumnIndex("pictureID")) != 0) {
					if(cursor.getInt(cursor.getColumnIndex("myGeonotes")) == 1) {
						((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).setText(AppMain.getLocaleManager().getString("geonotes_my_own_geonotes"));
						((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).setEnabled(false);					
						((CheckBox)popupWindow.getContentView().findViewById(R.id.chkOwnEnterNotification)).setEnabled(false);
						((CheckBox)popupWindow.getContentView().findViewById(R.id.chkOwnLeaveNotification)).setEnabled(false);					
					}

					((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLatitude)).setEnabled(false);
					((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLongitude)).setEnabled(false);

					// Linked geonotes show the current position of their POI or picture instead of
					// their stored coordinates, formatted with 2 integer and 6 to 8 fraction
					// digits.
					if(cursor.getInt(cursor.getColumnIndex("poiID")) != 0) {
						Cursor c = RoutesService.database.query("SELECT lat, lng FROM Poi WHERE ID=" + cursor.getInt(cursor.getColumnIndex("poiID")));

						if(c != null){
							if(c.getCount() > 0) {
								c.moveToFirst();

								NumberFormat nf = NumberFormat.getInstance();
								nf.setMinimumIntegerDigits(2);
								nf.setMinimumFractionDigits(6);
								nf.setMaximumFractionDigits(8);
								((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(nf.format(c.getDouble(c.getColumnIndex("lat"))));
								((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(nf.format(c.getDouble(c.getColumnIndex("lng"))));
							}
							c.close();
						}
					} else if(cursor.getInt(cursor.getColumnIndex("pictureID")) != 0) {
						Cursor c = RoutesService.database.query("SELECT lat, lng FROM Pictures WHERE ID=" + cursor.getInt(cursor.getColumnIndex("pictureID")));

						if(c != null){
							if(c.getCount() > 0) {
								c.moveToFirst();

								NumberFormat nf = NumberFormat.getInstance();
								nf.setMinimumIntegerDigits(2);
								nf.setMinimumFractionDigits(6);
								nf.setMaximumFractionDigits(8);
								((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(nf.format(c.getDouble(c.getColumnIndex("lat"))));
								((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(nf.format(c.getDouble(c.getColumnIndex("lng"))));
							}
							c.close();
						}
					}

					((Button)popupWindow.getContentView().findViewById(R.id.btnMap)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
					((Button)popupWindow.getContentView().findViewById(R.id.btnMap)).setEnabled(false);
				}

				// A stored sound name whose file exists switches to play and delete. If a name is
				// stored but the file is missing, the panes keep their layout visibility.
				if(cursor.getString(cursor.getColumnIndex("soundFilePath")) != null && !cursor.getString(cursor.getColumnIndex("soundFilePath")).equals("")) {
					File f = new File(AppMain.appContext.getFilesDir(), "Sound/" + cursor.getString(cursor.getColumnIndex("soundFilePath")));
					if(f.exists()) {
						llSoundStart.setTag(cursor.getString(cursor.getColumnIndex("soundFilePath")));
						llSoundStop.setVisibility(View.GONE);
						llSoundStart.setVisibility(View.GONE);		
						llSoundPlay.setVisibility(View.VISIBLE);
						llSoundDelete.setVisibility(View.VISIBLE);
					}
				} else {
					llSoundStop.setVisibility(View.GONE);
					llSoundStart.setVisibility(View.VISIBLE);					
					llSoundPlay.setVisibility(View.GONE);
					llSoundDelete.setVisibility(View.GONE);
				}	 

				// activatedDays is a seven-character string of 0 and 1, starting with Sunday.
				writeActiveDays(cursor.getString(cursor.getColumnIndex("activatedDays")), popupWindow);
				((Button)popupWindow.getContentView().findViewById(R.id.timeFrom)).setText(cursor.getString(cursor.getColumnIndex("activatedFrom")));
				((Button)popupWindow.getContentView().findViewById(R.id.timeUntil)).setText(cursor.getString(cursor.getColumnIndex("activatedTo")));
				
				// -1 means no end date, and the button keeps the "infinitely" text. Otherwise the
				// tag gets the millis and the text the formatted date.
				if(cursor.getLong(cursor.getColumnIndex("activatedUntil")) != -1)
				{
					Date date = new Date(cursor.getLong(cursor.getColumnIndex("activatedUntil")));
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy H:mm");
					((Button)popupWindow.getContentView().findViewById(R.id.dateUntil)).setTag(date.getTime());
					((Button)popupWindow.getContentView().findViewById(R.id.dateUntil)).setText(dateFormat.format(date));
				}

				// Selects the spinner entry whose item id equals the stored displayType.
				for(int i = 0; i < spinner.getCount(); i++) {
					SpinnerItem item = (SpinnerItem)spinner.getItemAtPosition(i);
					if(item.getId() == cursor.getInt(cursor.getColumnIndex("displayType"))) {
						displayType = i;
						spinner.setSelection(i);
						break;
					}
				}

				((CheckBox)popupWindow.getContentView().findViewById(R.id.chkActive)).setChecked(cursor.getInt(cursor.getColumnIndex("displayed")) == 0 ? true : false); 
				// A displayed value of 0 means active, so the checkbox is checked and labelled
				// active.
				if(cursor.getInt(cursor.getColumnIndex("displayed")) == 0) 
					((CheckBox)popupWindow.getContentView().findViewById(R.id.chkActive)).setText(AppMain.getLocaleManager().getString("geonotescreate_active"));
				else 
					((CheckBox)popupWindow.getContentView().findViewById(R.id.chkActive)).setText(AppMain.getLocaleManager().getString("geonotescreate_inactive"));	

				// The Boolean tag mirrors soundAlert and is what the sound icon's listener
				// toggles.
				if(cursor.getInt(cursor.getColumnIndex("soundAlert")) == 0) { 
					imgSound.setTag(false);
					imgSound.setImageDrawable(AppMain.getLocaleManager().getDrawable("sound_inactive"));
				} else {
					imgSound.setTag(true);
					imgSound.setImageDrawable(AppMain.getLocaleManager().getDrawable("sound_active"));
				}
				updateFriendIcons();
			}
		} else {
			// Defaults for a new geonote: sound alert on, radius 50 m or 164 ft (50 times 3.2808
			// is 164.04, truncated), active, all seven days enabled.
			imgSound.setTag(true);
			imgSound.setImageDrawable(AppMain.getLocaleManager().getDrawable("sound_active"));
			String radius;
			if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric"))
				radius = "50";
			else
				radius = "164";	
			((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtRadius)).setTextWithAffixes(radius);
			((CheckBox)popupWindow.getContentView().findViewById(R.id.chkActive)).setChecked(true);
			((CheckBox)popupWindow.getContentView().findViewById(R.id.chkActive)).setText(AppMain.getLocaleManager().getString("geonotescreate_active"));
			writeActiveDays("1111111", popupWindow);
			
			// A new geonote linked to a POI or picture takes its name and coordinates from the
			// linked row, and its position fields and map button are locked. The fields start as
			// "0" in case that row is not found.
			if(poiId != 0 || pictureId != 0) {
				if(poiId != 0) {
					((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).setText(RoutesService.database.getPoiName(poiId));
					((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes("0");
					((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes("0");
					Cursor c = RoutesService.database.query("SELECT lat, lng FROM Poi WHERE ID=" + poiId);

					if(c != null){
						if(c.getCount() > 0) {
							c.moveToFirst();
							NumberFormat nf = NumberFormat.getInstance();
							nf.setMinimumIntegerDigits(2);
							nf.setMinimumFractionDigits(6);
							nf.setMaximumFractionDigits(8);
							((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(nf.format(c.getDouble(c.getColumnIndex("lat"))));
							((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(nf.format(c.getDouble(c.getColumnIndex("lng"))));
						}
						c.close();
					}
				} else if(pictureId != 0) {
					((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).setText(RoutesService.database.getPictureMatchcode(pictureId));
					((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes("0");
					((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes("0");
					Cursor c = RoutesService.database.query("SELECT lat, lng FROM Pictures WHERE ID=" + pictureId);

					if(c != null){
						if(c.getCount() > 0) {
							c.moveToFirst();
							NumberFormat nf = NumberFormat.getInstance();
							nf.setMinimumIntegerDigits(2);
							nf.setMinimumFractionDigits(6);
							nf.setMaximumFractionDigits(8);
							((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(nf.format(c.getDouble(c.getColumnIndex("lat"))));
							((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(nf.format(c.getDouble(c.getColumnIndex("lng"))));
						}
						c.close();
					}
				}
				((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLatitude)).setEnabled(false);
				((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLongitude)).setEnabled(false);

				((Button)popupWindow.getContentView().findViewById(R.id.btnMap)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
				((Button)popupWindow.getContentView().findViewById(R.id.btnMap)).setEnabled(false);
			}
		}

		// The popup is centred over Main's map view or over this layout's scroll view. A failure
		// to show it is logged.
		try {
			if(activity instanceof Main)
				popupWindow.showAtLocation(((Main)activity).mapView, Gravity.CENTER, 0, 0);
			else
				popupWindow.showAtLocation((View) activity.findViewById(R.id.scrollView), Gravity.CENTER, 0, 0);
		} catch (Exception e) {
			AppMain.logException(e);
		}

		// The save listener is added after the popup is shown. Saving only happens while storage
		// is available; otherwise a size warning appears.
		btnSet = (Button)popupWindow.getContentView().findViewById(R.id.btnSet);
		btnSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if(AppMain.isStorageAvailable()) {
						// hideAfterSave false means the popup closes and the list or map refreshes
						// after a successful save.
						Geonotes.saveGeonote(activity, poiId, pictureId, false);						
					} else {
						AppMain.showDatabaseSizeWarning(activity);
					}
				} catch (Exception e) {
					// Any exception from saving is logged and its message is shown as a toast, and
					// the popup stays open.
					Log.e(this.getClass().getName(), "Error during Geonotes saving", e);
					Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});

		btnCancel = (Button)popupWindow.getContentView().findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel stops recording while navigation is active, then closes the popup without
				// saving.
				if(AppMain.isNavigating) {
					AppMain.stopRecording(activity);
				}
				try{						
					popupWindow.dismiss();
				}catch(Exception er){
					er.printStackTrace();
				}
			}
		});
	}

	/** Shows a time dialog to set the time shown on the given button.
	 * 
	 * @param context the context used in the dialog
	 * @param view button associated to the time dialog
	 */
	public static void showTimePicker(Context context, View view) {
		// The button text must be "hour:minute"; both parts are parsed as the picker's starting
		// time.
		final Button button = (Button)view;
		// Two-digit formatting pads the chosen values. Example: 7 and 5 become "07:05".
		final NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumIntegerDigits(2);
		nf.setMinimumIntegerDigits(2);

		String[] timeString = button.getText().toString().split(":");       
		TimePickerDialog tpd = new TimePickerDialog(
				context, 
				new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						button.setText(nf.format(hourOfDay) + ":" + nf.format(minute));
					}
				}, 
				Integer.parseInt(timeString[0]), 
				Integer.parseInt(timeString[1]), 
				true);
		tpd.show();
	}
	
	/** Shows a date dialog followed by a time dialog to input the datetime related to a field.
	 * 
	 * @param context the context used in the dialog
	 * @param view button associated to the dialog
	 */
	public static void showDatePicker(Context context, View view) {
		final Button button = (Button)view;
		// The start date is the tag's millis, or now. getYear counts from 1900, so 1900 is added
		// for the picker.
		Date date;
		if(button.getTag() != null)
			date = new Date((Long)button.getTag());
		else 
			date = new Date();

		DatePickerDialog dpd = new DatePickerDialog(
				context, 
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker dp, int year, int month, int day) {
						// Choosing a date opens the time picker for the same button.
						showDateTimePicker(context, view, year, month, day);
					}
				}, 
				date.getYear() + 1900, 
				date.getMonth(), 
				date.getDate());
		dpd.show();
	}
	
	/** Shows date dialog to input the date related to a field.
	 * 
	 * @param context the context used in the dialog
	 * @param view button associated to the date dialog
	 */
	public static void showDateOnlyPicker(Context context, View view) {
		// Sets only the button text as day/month/year; the tag keeps its value.
		final Button button = (Button)view;
		
		Date date;
		if(button.getTag() != null)
			date = new Date((Long)button.getTag());
		else 
			date = new Date();
		
		DatePickerDialog dpd = new DatePickerDialog(
				context, 
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker dp, int year, int month, int day) {
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			    		// The deprecated Date constructor takes the year minus 1900, so the
			    		// picker's full year is converted back.
			    		button.setText(dateFormat.format(new Date(year - 1900, month, day)));
					}
				}, 
				date.getYear() + 1900, 
				date.getMonth(), 
				date.getDate());
		dpd.show();
	}

	/** Shows a time dialog and stores the chosen date and time on the given field.
	 * 
	 * @param context the context used in the dialog
	 * @param view button associated to the time dialog
	 * @param year the chosen year
	 * @param month the chosen month
	 * @param day the chosen day
	 */
	public static void showDateTimePicker(Context context, View view, int year, int month, int day) {
		// The time picker starts at the tag's time, or now. The chosen date and time become the
		// tag's millis and a "dd/MM/yyyy H:mm" text.
		final Button button = (Button)view;
		final NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumIntegerDigits(2);
		nf.setMinimumIntegerDigits(2);
		String[] timeString = button.getText().toString().split(":");
		Date date;
		if(button.getTag() != null)
			date = new Date((Long)button.getTag());
		else 
			date = new Date();
		
		TimePickerDialog tpd = new TimePickerDialog(
				context, 
				new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int h, int m) {
						Calendar cal = Calendar.getInstance();
						// The picker's month is zero-based like Calendar's. Example: month 0 and
						// day 3 format as "03/01/…". The seconds are set to 0.
						cal.set(year, month, day, h, m, 0);
						button.setTag(cal.getTimeInMillis());
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy H:mm");
						button.setText(dateFormat.format(cal.getTime()));
					}
				}, 
				date.getHours(), 
				date.getMinutes(), 
				true);
		tpd.show();
	}

	/**
	 * Builds the seven-character day string in Sunday-first order, which matches Date.getDay
	 * numbering from 0 for Sunday. Example: Monday to Friday checked gives "0111110".
	 */
	private static String readActiveDays(PopupWindow window) {
		CheckBox chkMonday = (CheckBox)window.getContentView().findViewById(R.id.chkMonday);
		CheckBox chkTuesday = (CheckBox)window.getContentView().findViewById(R.id.chkTuesday);
		CheckBox chkWednesday = (CheckBox)window.getContentView().findViewById(R.id.chkWednesday);
		CheckBox chkThursday = (CheckBox)window.getContentView().findViewById(R.id.chkThursday);
		CheckBox chkFriday = (CheckBox)window.getContentView().findViewById(R.id.chkFriday);
		CheckBox chkSaturday = (CheckBox)window.getContentView().findViewById(R.id.chkSaturday);
		CheckBox chkSunday = (CheckBox)window.getContentView().findViewById(R.id.chkSunday);
		String activeDays = "";
		if(chkSunday.isChecked())
			activeDays += "1";
		else
			activeDays += "0";
		if(chkMonday.isChecked())
			activeDays += "1";
		else
			activeDays += "0";
		if(chkTuesday.isChecked())
			activeDays += "1";
		else
			activeDays += "0";
		if(chkWednesday.isChecked())
			activeDays += "1";
		else
			activeDays += "0";
		if(chkThursday.isChecked())
			activeDays += "1";
		else
			activeDays += "0";
		if(chkFriday.isChecked())
			activeDays += "1";
		else
			activeDays += "0";
		if(chkSaturday.isChecked())
			activeDays += "1";
		else
			activeDays += "0";
		return activeDays; //Sunday-Monday-Tuesday-Wednesday-Thursday-Friday-Saturday
	}

	/**
	 * The inverse of readActiveDays. The string needs at least seven characters, or substring
	 * throws.
	 */
	private static void writeActiveDays(String activeDays, PopupWindow window) {
		((CheckBox)window.getContentView().findViewById(R.id.chkSunday)).setChecked(activeDays.substring(0, 1).equals("1") ? true : false); //Sunday
		((CheckBox)window.getContentView().findViewById(R.id.chkMonday)).setChecked(activeDays.substring(1, 2).equals("1") ? true : false); //Monday
		((CheckBox)window.getContentView().findViewById(R.id.chkTuesday)).setChecked(activeDays.substring(2, 3).equals("1") ? true : false); //Tuesday
		((CheckBox)window.getContentView().findViewById(R.id.chkWednesday)).setChecked(activeDays.substring(3, 4).equals("1") ? true : false); //Wednesday
		((CheckBox)window.getContentView().findViewById(R.id.chkThursday)).setChecked(activeDays.substring(4, 5).equals("1") ? true : false); //Thursday
		((CheckBox)window.getContentView().findViewById(R.id.chkFriday)).setChecked(activeDays.substring(5, 6).equals("1") ? true : false); //Friday
		((CheckBox)window.getContentView().findViewById(R.id.chkSaturday)).setChecked(activeDays.substring(6, 7).equals("1") ? true : false); //Saturday
	}

	/** Shows if the geonotes has been activated on this day.
	 * 
	 * @param activeDays the set of active days
	 * @param now the reference day
	 * @return <b>true</b> if the day is active, otherwise <b>false</b>
	 */
	public static boolean isActiveOn(String activeDays, Date now) {
		// Uses Date.getDay (0 is Sunday) as the index into the day string. Example: a Wednesday
		// gives index 3, so "0111110" gives true.
		return activeDays.substring(now.getDay(), (now.getDay() + 1)).equals("1") ? true : false;
	}

	/** Shows if the time is between the given interval on the day of the reference time.
	 * 
	 * @param from the beginning of the interval
	 * @param until the end of the interval
	 * @param now reference time
	 * @return <b>true</b> if the given time is between the interval, otherwise <b>false</b>
	 */
	public static boolean isWithinTimeRange(String from, String until, Date now) {
		// Both bounds are built on the reference day. Calendar.getInstance keeps the current
		// milliseconds, so they are zeroed below, and the check includes both ends. A range whose
		// start is later than its end, such as "22:00" to "06:00", never matches.
		String[] fromString = from.split(":");
		Calendar calF = Calendar.getInstance();
		calF.set(now.getYear() + 1900, now.getMonth(), now.getDate(), Integer.parseInt(fromString[0]), Integer.parseInt(fromString[1]), 0);
		String[] untilString = until.split(":");
		Calendar calU = Calendar.getInstance();
		calU.set(now.getYear() + 1900, now.getMonth(), now.getDate(), Integer.parseInt(untilString[0]), Integer.parseInt(untilString[1]), 0);
		calF.set(Calendar.MILLISECOND, 0);
		calU.set(Calendar.MILLISECOND, 0);

		if(now.getTime() >= calF.getTimeInMillis() && now.getTime() <= calU.getTimeInMillis()) return true;
		else return false;
	}

	/** Used in the spinner. Stores the spinner item information. **/
	private static class SpinnerItem {
		/**
		 * toString returns the label, so the ArrayAdapter shows the label while getId gives the
		 * stored value.
		 */
		int id;
		String label;

		/** Creates a new item.
		 * 
		 * @param id the item id
		 * @param label the item label, which will be shown
		 */
		public SpinnerItem(int id, String label) {
			this.id = id;
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}

		/** Id for identifying the item. **/
		private int getId() {
			return id;
		}
	}

	/** Reads and creates the Adapter for the spinner. **/
	private static ArrayAdapter<SpinnerItem> createAppearanceAdapter(Context context) {
		// The ids and labels are parallel comma-separated lists. The item count comes from the
		// labels, so the id list needs at least as many entries. Example: ids "0, 1" parse to 0
		// and 1 after trimming.
		String[] ids = AppMain.getLocaleManager().getString("geonotesappearance_ids").split(",");
		String[] values = AppMain.getLocaleManager().getString("geonotesappearance_values").split(",");
		SpinnerItem[] data = new SpinnerItem[values.length];
		for(int i=0; i < values.length; i++)
			data[i] = new SpinnerItem(Integer.parseInt(ids[i].trim()), values[i].trim());
		ArrayAdapter<SpinnerItem> arrayAdapter = new ArrayAdapter<SpinnerItem>(context, android.R.layout.simple_spinner_item, data);
		// The spinner shows the platform's simple item, and the open list uses the app's own row
		// layout.
		arrayAdapter.setDropDownViewResource(R.layout.spinnerdropdownitem); // The drop down view
		return arrayAdapter;
	}

	/** Shows if the end is after the start in a given interval.
	 * 
	 * @param start the starting time
	 * @param end the ending time
	 * @return Indicates if the end is after the start. 
	 */
	public static boolean isEndAfterStart(String start, String end) {
		// Both times are placed on today's date with zeroed milliseconds. The end must be strictly
		// later. Example: "08:00" and "08:00" gives false.
		final Date now = new Date();
		String[] startString = start.split(":");
		Calendar starting = Calendar.getInstance();
		starting.set(now.getYear() + 1900, now.getMonth(), now.getDate(), Integer.parseInt(startString[0]), Integer.parseInt(startString[1]), 0);
		String[] endString = end.split(":");
		Calendar ending = Calendar.getInstance();
		ending.set(now.getYear() + 1900, now.getMonth(), now.getDate(), Integer.parseInt(endString[0]), Integer.parseInt(endString[1]), 0);
		starting.set(Calendar.MILLISECOND, 0);
		ending.set(Calendar.MILLISECOND, 0);

		if(ending.getTimeInMillis() > starting.getTimeInMillis())
			return true;
		else
			return false;
	}
	
	/** Shows the dialog if the friends are not assigned to the new geonote. **/
	public static void showAssignFriendsWarning(final Activity activity) {
		try {
			AppMain.applyLocaleSettings(activity, null);
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
			((LinearLayout)dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			((TextView)dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("info_dialog_header"));
			TextView txtMessage = (TextView)dialog.findViewById(R.id.txtMessage);
			String messageString = AppMain.getLocaleManager().getString("geofencecreate_assignfriendswarning_message");
			// The message is rendered as HTML only when it contains "br/".
			if(messageString.contains("br/")) {
				txtMessage.setText(Html.fromHtml(messageString));
			}else {
				txtMessage.setText(messageString);
			}			

			Button btnNo = (Button)dialog.findViewById(R.id.btnNo);
			btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btnNo.setText(AppMain.getLocaleManager().getString("geofencecreate_assignfriendswarning_no"));
			btnNo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {						
						dialog.dismiss();
					} catch(Exception er) {
						er.printStackTrace();
					}
				}
			});			
			Button btnYes = (Button)dialog.findViewById(R.id.btnYes);
			btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btnYes.setText(AppMain.getLocaleManager().getString("geofencecreate_assignfriendswarning_yes"));
			btnYes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((Button)popupWindow.getContentView().findViewById(R.id.btnSet)).performClick();

					// A failed save leaves the popup open, so no other geonote is opened.
					if(popupWindow != null && popupWindow.isShowing()) {
						try {
							dialog.dismiss();
						} catch(Exception er) {
							er.printStackTrace();
						}
						return;
					}

					// After a successful save of a new geonote, the highest ID in Geonotes is
					// taken as the new one, and the editor reopens for it so friends can be
					// assigned.
					Cursor cursor = RoutesService.database.query("SELECT MAX(ID) AS maxId FROM Geonotes");
					int id = 0;
					if (cursor != null){
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							id = cursor.getInt(cursor.getColumnIndex("maxId"));
						}
						cursor.close();
					}

					showGeonoteDialog(activity, id, 0, 0, 0, 0);

					try {						
						dialog.dismiss();
					} catch(Exception er) {
						er.printStackTrace();
					}
				}
			});

			// Any failure while building the dialog is ignored.
			dialog.show();
		}  catch (Exception e) {}
	}

	/** Save the geonote in the database. New geonote will be created if the name field carries no geonote id.
	 * 
	 * @param activity the activity in which the geonote will be saved
	 * @param poiId the POI id
	 * @param pictureId the picture id
	 * @param hideAfterSave when false, the dialog is closed and the list refreshed after the saving
	 * @return the id of the saved geonote, or -1 if the input was invalid
	 */
	public static int saveGeonote(Activity activity, int poiId, int pictureId, boolean hideAfterSave) {
		// Every value is read from the static popup, so the editor must be open.
		LinearLayout llSoundStart = (LinearLayout)popupWindow.getContentView().findViewById(R.id.llSoundStartRecording);
		Spinner spinner = (Spinner)popupWindow.getContentView().findViewById(R.id.spinner);		
		String name = ((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).getText().toString();
		String message = ((EditText)popupWindow.getContentView().findViewById(R.id.txtMessage)).getText().toString();
		Double lat = 0.0;
		Double lng = 0.0;
		try{
			// Commas are accepted as decimal separators. An unparsable latitude or longitude shows
			// an info dialog and returns -1 with the popup still open.
			lat = Double.parseDouble(((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLatitude)).getStrippedText().toString().replace(",", "."));
		}catch (Exception e) {
			AppMain.showInfoDialog(activity, AppMain.getLocaleManager().getString("poi_create_laterror"));
			return -1;
		}
		try{
			lng = Double.parseDouble(((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtLongitude)).getStrippedText().toString().replace(",", "."));
		}catch (Exception e) {
			AppMain.showInfoDialog(activity, AppMain.getLocaleManager().getString("poi_create_lngerror"));
			return -1;
		}
		Cursor cursor;
		// A geonote linked to a POI or picture stores 0,0 as its coordinates, whether it is being
		// updated (checked through its stored row) or newly created with a link.
		if(((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).getTag() != null)
		{
			cursor = RoutesService.database.query("SELECT * FROM Geonotes WHERE ID=" + ((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).getTag().toString());
			cursor.moveToFirst();

			if(cursor.getInt(cursor.getColumnIndex("poiID")) != 0 || cursor.getInt(cursor.getColumnIndex("pictureID")) != 0) {
				lat = 0.0;
				lng = 0.0;
			}

			cursor.close();
		} 
		else if(poiId != 0 || pictureId != 0) {
			lat = 0.0;
			lng = 0.0;
		}
		// An unparsable radius throws; the callers catch the exception and show its message.
		Double radius = Double.parseDouble(((EditTextEx)popupWindow.getContentView().findViewById(R.id.txtRadius)).getStrippedText().toString().replace(",", "."));
		Boolean enterNotification = ((CheckBox)popupWindow.getContentView().findViewById(R.id.chkEnterNotification)).isChecked();
		Boolean leaveNotification = ((CheckBox)popupWindow.getContentView().findViewById(R.id.chkLeaveNotification)).isChecked();
		Boolean ownEnterNotification = ((CheckBox)popupWindow.getContentView().findViewById(R.id.chkOwnEnterNotification)).isChecked();
		Boolean ownLeaveNotification = ((CheckBox)popupWindow.getContentView().findViewById(R.id.chkOwnLeaveNotification)).isChecked();
		Boolean displayed = ((CheckBox)popupWindow.getContentView().findViewById(R.id.chkActive)).isChecked();
		String activatedFrom = ((Button)popupWindow.getContentView().findViewById(R.id.timeFrom)).getText().toString();
		String activatedTo = ((Button)popupWindow.getContentView().findViewById(R.id.timeUntil)).getText().toString();
		Boolean soundAlert = (Boolean)popupWindow.getContentView().findViewById(R.id.ivSoundIcon).getTag();
		
		// The until time must be later than the from time on the same day.
		if(!isEndAfterStart(activatedFrom, activatedTo))
		{
			AppMain.showInfoDialog(activity, AppMain.getLocaleManager().getString("geonotescreate_hour_warning"));
			return -1;				
		}
		
		// -1 is kept for "no end date". A chosen date in the past is rejected.
		Long activatedUntil = -1l;
		if(popupWindow.getContentView().findViewById(R.id.dateUntil).getTag() != null)
		{
			activatedUntil = (Long)((Button)popupWindow.getContentView().findViewById(R.id.dateUntil)).getTag();
			final Date now = new Date();
			if(activatedUntil < now.getTime())
			{
				AppMain.showInfoDialog(activity, AppMain.getLocaleManager().getString("geonotescreate_date_warning"));
				return -1;				
			}
		}		
		// entered radius and minimum radius, both in the unit shown to the user
		int enteredRadius = (int)(radius / 1d);
		// The minimum is 50 m, or 164 ft after truncating 164.04. In imperial units the entered
		// radius is converted to metres for storage. Example: 200 ft passes the check and is
		// stored as about 60.96 m; a metric 49.9 truncates to 49 and is rejected.
		int minimumRadius;

		if (!AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
			radius = radius / 3.2808398950131235;
			minimumRadius = (int) (50 * 3.2808398950131235);
		} else {
			minimumRadius = 50;
		}

		if( enteredRadius >= minimumRadius ) {	//the radius is sufficient				
			int id;
			// Without an id in the name tag a new row is inserted. It gets the sound file name or
			// "", the current time as timestamp, and the inverse of the Active checkbox as
			// displayed.
			if(((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).getTag() == null) {
				id = RoutesService.database.insertGeonote(name, message, llSoundStart.getTag() == null ? "" : (String)llSoundStart.getTag(), lat, lng, radius, enterNotification, 
						leaveNotification, soundAlert, false, new Date().getTime(), ownEnterNotification, ownLeaveNotification,
						readActiveDays(popupWindow), activatedFrom, activatedTo, activatedUntil, ((SpinnerItem)spinner.getSelectedItem()).getId(), !displayed, poiId, pictureId).intValue();
			} else {		
				id = Integer.parseInt(((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).getTag().toString());
				RoutesService.database.updateGeonote(id, name, message, llSoundStart.getTag() == null ? "" : (String)llSoundStart.getTag(), lat, lng, radius, enterNotification, 
						leaveNotification, soundAlert, ownEnterNotification, ownLeaveNotification, 
						readActiveDays(popupWindow), activatedFrom, activatedTo, activatedUntil, ((SpinnerItem)spinner.getSelectedItem()).getId(), !displayed);
				// Saving an active geonote clears its executed flags, so its notifications can
				// trigger again.
				if(displayed) {
					RoutesService.database.execute("UPDATE FriendsToGeonote SET executed=0 WHERE geonoteId=" + id);
					RoutesService.database.execute("UPDATE Geonotes SET executedOwnEnter=0, executedOwnLeave=0 WHERE ID=" + id);
				}
			}
			// A running recording is stopped while navigation is active.
			if(AppMain.isNavigating) {
				AppMain.stopRecording(activity);
			}

			if(!hideAfterSave) {						
				try {						
					popupWindow.dismiss();							
				}catch(Exception er){
					er.printStackTrace();
				}

				// Only an activity of exactly this class reloads the list. Main adds the saved id
				// to the map selection if it is missing and reloads its geonotes.
				if (activity.getClass() == Geonotes.class) {
					((Geonotes)activity).reloadList();
				} else if (activity instanceof Main) {
					if(!AppMain.routeOrder.contains(id)) {
						AppMain.routeOrder.add(id);
					}
					((Main)activity).loadGeonotes();
				}							
			}
			return id;
		} else {
			NumberFormat nfr = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language", activity.getResources().getConfiguration().locale.getLanguage())));
			nfr.setMinimumFractionDigits(0);
			nfr.setMaximumFractionDigits(0);
			String unit = (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ? AppMain.getLocaleManager().getString("m") : AppMain.getLocaleManager().getString("ft"));								
			String message1 = AppMain.getLocaleManager().getFormattedString("geonotescreate_radius_warning", null, nfr.format(minimumRadius), unit);
			AppMain.showInfoDialog(activity, message1);
			// Too small a radius shows the minimum in the user's unit, formatted without
			// fractions, and returns -1 with the popup open.
			return -1;
		}
	}

	@Override
	protected void onResume() {
		// Refreshes the editor's friend icons when returning from Friends, which the icons open
		// without waiting for a result.
		updateFriendIcons();	
		refreshToolbar();
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus changes happen often, so the id is reset after the first use and the editor opens
		// only once.
		if(editGeonoteId != 0) {
			Geonotes.showGeonoteDialog(this, editGeonoteId, 0, 0, 0, 0);
			editGeonoteId = 0;
		}
	}

	/** Shows the friend icons of the geonote dialog when friends are assigned for entering or leaving. **/
	public static void updateFriendIcons() {
		// Counts the enter (enter=1) and leave (enter=0) assignments for the static geonoteId.
		// Each icon is visible when its count is above 0 and INVISIBLE otherwise, which keeps its
		// space in the layout.
		if(popupWindow != null) {
			final ImageView ivEnterIcon = (ImageView)popupWindow.getContentView().findViewById(R.id.ivEnterNotification);
			final ImageView ivLeaveIcon = (ImageView)popupWindow.getContentView().findViewById(R.id.ivLeaveNotification);
			Cursor cursor = RoutesService.database.query("SELECT count(*) as friendsNo FROM FriendsToGeonote WHERE geonoteId=" + geonoteId + " AND enter=1");

			if(cursor != null){
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();

					if(cursor.getInt(cursor.getColumnIndex("friendsNo")) > 0) {
						ivEnterIcon.setVisibility(View.VISIBLE);
					} else {
						ivEnterIcon.setVisibility(View.INVISIBLE);
					}
				}
				else {
					ivEnterIcon.setVisibility(View.INVISIBLE);
				}
				cursor.close();
			}

			cursor = RoutesService.database.query("SELECT count(*) as friendsNo FROM FriendsToGeonote WHERE geonoteId=" + geonoteId + " AND enter=0");
			if(cursor != null){
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();

					if(cursor.getInt(cursor.getColumnIndex("friendsNo")) > 0) {
						ivLeaveIcon.setVisibility(View.VISIBLE);
					} else {
						ivLeaveIcon.setVisibility(View.INVISIBLE);
					}
				}
				else {
					ivLeaveIcon.setVisibility(View.INVISIBLE);
				}
				cursor.close();
			}
		}
	} 

	/** Handles the action selected in the friends context menu. */
	@Override
	public boolean onMenuItemSelected(int actionId) {
		AppMain.setConfiguration(this, null);
		// 1000 assigns friends from a list. An unsaved geonote is saved first with the popup left
		// open, and its new id goes into geonoteId and the name tag, so the next save updates this
		// row instead of inserting another.
		if(actionId == 1000) {
			if(geonoteId != 0) {
				Intent intent = new Intent(Geonotes.this, Friends.class);
				intent.putExtra("calledFromGeonotes", true);
				intent.putExtra("geonoteEnter2", enterMode);
				intent.putExtra("geonoteId2", geonoteId);
				// Request code 4. The chosen friends come back in onActivityResult under result
				// code 4.
				startActivityForResult(intent, 4);
			} else {
				int id;
				try {
					id = saveGeonote(this, poiId, pictureId, true);
				} catch (Exception e) {
					Log.e(this.getClass().getName(), "Error during Geonotes saving", e);
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
					id = -1;
				}
				if(id != -1) {
					geonoteId = id;
					((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).setTag(geonoteId);
					Intent intent2 = new Intent(Geonotes.this, Friends.class);
					intent2.putExtra("calledFromGeonotes", true);
					intent2.putExtra("geonoteEnter2", enterMode);
					intent2.putExtra("geonoteId2", geonoteId);
					startActivityForResult(intent2, 4);

				}
			}
		} else if(actionId == 1001) {
			// 1001 (offered in enter mode) copies the assignments of the opposite direction into
			// the current one, skipping friends already assigned there. Example: with enterMode
			// true, rows with enter=0 are read and inserted with enter true.
			Cursor cursor = RoutesService.database.query("SELECT * FROM FriendsToGeonote WHERE geonoteId=" + geonoteId + " AND enter=" + (!enterMode ? 1 : 0));

			if(cursor != null){
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Cursor cursor2 = RoutesService.database.query("SELECT * FROM FriendsToGeonote WHERE geonoteId=" + cursor.getInt(cursor.getColumnIndex("geonoteId")) +
								" AND friendId=" + cursor.getInt(cursor.getColumnIndex("friendId")) + " AND enter=" + (enterMode ? 1 : 0));
						if(cursor2 != null){
							if(cursor2.getCount() == 0) {
								RoutesService.database.insertFriendToGeonote(cursor.getInt(cursor.getColumnIndex("friendId")), cursor.getLong(cursor.getColumnIndex("geonoteId")), enterMode, false);
							}
							cursor2.close();
						}
						else {
							RoutesService.database.insertFriendToGeonote(cursor.getInt(cursor.getColumnIndex("friendId")), cursor.getLong(cursor.getColumnIndex("geonoteId")), enterMode, false);
						}
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}

			updateFriendIcons();
		} else if(actionId == 1002) {
			// 1002 is offered only in leave mode and runs the same copy, with enterMode false.
			Cursor cursor = RoutesService.database.query("SELECT * FROM FriendsToGeonote WHERE geonoteId=" + geonoteId + " AND enter=" + (!enterMode ? 1 : 0));

			if(cursor != null){
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Cursor cursor2 = RoutesService.database.query("SELECT * FROM FriendsToGeonote WHERE geonoteId=" + cursor.getInt(cursor.getColumnIndex("geonoteId")) +
								" AND friendId=" + cursor.getInt(cursor.getColumnIndex("friendId")) + " AND enter=" + (enterMode ? 1 : 0));
						if(cursor2 != null){
							if(cursor2.getCount() == 0) {
								RoutesService.database.insertFriendToGeonote(cursor.getInt(cursor.getColumnIndex("friendId")), cursor.getLong(cursor.getColumnIndex("geonoteId")), enterMode, false);
							}
							cursor2.close();
						}
						else {
							RoutesService.database.insertFriendToGeonote(cursor.getInt(cursor.getColumnIndex("friendId")), cursor.getLong(cursor.getColumnIndex("geonoteId")), enterMode, false);
						}
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}

			updateFriendIcons();
		}

		return true;
	}

	/** Adds the row leading to the assigned geonotes as the first row of the list. **/
	private void addAssignedRow() {
		// This first row opens GeonoteGroups, whether the row or its icon is tapped. It has no
		// tag, and its checkbox is hidden and untagged, so select all and delete selected skip it.
		LayoutInflater vi;
		vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableRow row = (TableRow) vi.inflate(R.layout.geonotes_row, null);
		geonotesTable.addView(row);

		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Geonotes.this, GeonoteGroups.class);
				startActivity(intent);
			}
		});
		ImageView geonoteIcon = (ImageView) row.findViewById(R.id.geonotes_image);
		geonoteIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_geonote"));
		geonoteIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Geonotes.this, GeonoteGroups.class);
				startActivity(intent);
			}
		});

		final TextView nameField = (TextView) row.findViewById(R.id.geonotes_name);
		nameField.setText(AppMain.getLocaleManager().getString("allassignedgeonotes"));
		((CheckBox) row.findViewById(R.id.geonotes_checkbox)).setVisibility(View.GONE);
		row.findViewById(R.id.geonotes_checkbox).setVisibility(View.GONE);
		row.findViewById(R.id.geonotes_date).setVisibility(View.GONE);
		row.findViewById(R.id.geonotes_address).setVisibility(View.GONE);
		row.findViewById(R.id.geonotes_radius).setVisibility(View.GONE);
		row.findViewById(R.id.llIcons).setVisibility(View.GONE);


		// A divider follows, as after every geonote row, so this row and the divider make up two
		// table children.
		TableRow trLine = new TableRow(this);
		trLine.setBackgroundColor(Color.LTGRAY);
		trLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		trLine.setMinimumHeight(1);
		geonotesTable.addView(trLine);

	}
	
	/**
	 * Looks up the address of one list row off the UI thread. Each execution handles a one-entry
	 * map from the address view to its point.
	 */
	private class AddressLookupTask extends AsyncTask <HashMap<TextView, GeoPoint>, Integer, HashMap<TextView, String>> {	
		@Override
		protected HashMap<TextView, String> doInBackground(HashMap<TextView, GeoPoint>... params) {
			// Runs on a background thread, so reverseGeocode does not block the UI.
			return lookupAddress(params);
		}

		@Override
		protected void onPostExecute(HashMap<TextView, String> result) {
			showAddress(result);
		}	

		protected HashMap<TextView, String> lookupAddress(HashMap<TextView, GeoPoint>... params) {			
			HashMap<TextView, String> addressMap = new HashMap<TextView, String>();
			// Only the first entry of the first map is used. The view's tag, set in reloadList,
			// holds the geonote id.
			TextView addressField = (TextView)params[0].keySet().toArray()[0];
			GeoPoint address = params[0].get(addressField);
			int id = (Integer)addressField.getTag();
			String name = RoutesService.reverseGeocode(address, false, false, false);
			// A non-empty address is also stored for the geonote, so the next reloadList shows it
			// at once.
			if(!name.equals("")) {
				RoutesService.database.updateGeonoteAddress(id, name);							
			}
			addressMap.put(addressField, name);
			return addressMap;
		}

		protected void showAddress(HashMap<TextView, String> result) {
			try {
				// Runs on the UI thread. An empty result leaves the view's text unchanged, and any
				// exception is ignored.
				if(result.get((TextView)result.keySet().toArray()[0]).equals("")) return;
				((TextView)result.keySet().toArray()[0]).setText(result.get((TextView)result.keySet().toArray()[0]));		
			} catch (Exception ex) {}			
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back first hides an open toolbar panel and consumes the key. Otherwise the normal back
		// handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK && toolbar != null && toolbar.isAnyPanelVisible()) {
			toolbar.hideNavigationAndDashboard();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {	
		// The menu key opens the app's own menu for this toolbar.
		case KeyEvent.KEYCODE_MENU:
			AppMain.openAppMenu(this, toolbar);			
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/** Shows the context menu for assigning friends to the geonote. **/ 
	public static void showContextMenu(Activity activity, LinearLayout layout) {
		try{
			Log.e("onCreateContextMenu()", "ENTER!!!");		
			AppMain.setConfiguration(activity, null);
			ContextMenu cm = new ContextMenu(activity, layout);
			// "Assign from list" (1000) is always offered. The copy action offered depends on
			// enterMode: 1001 in enter mode, 1002 in leave mode.
			cm.addItem(AppMain.getLocaleManager().getString("friends_assignfromlist"), 1000);
			if(enterMode)
				cm.addItem(AppMain.getLocaleManager().getString("friends_copyfromleave"), 1001);
			else
				cm.addItem(AppMain.getLocaleManager().getString("friends_copyfromenter"), 1002);
			cm.show();
		}catch(Exception ex){
			ex.printStackTrace();
		}	
	}

	/** Update the title bar to number of the actual geonotes in database. **/
	private void updateTitle() { 
		// The title is the localized "my geonotes" text followed by the row count of the whole
		// Geonotes table, for example "… (12)".
		this.setTitle(AppMain.getLocaleManager().getString("mygeonotes") + " (" + RoutesService.database.countRows("Geonotes") + ")");
	}
}
