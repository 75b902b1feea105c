/*
 * Shows a table of POIs from the route database and lets the user edit, delete, recolor, share or
 * show them on the map. The table holds either all POIs, optionally filtered by a search text or
 * by one picture, or only the POIs linked to one route. loadPoiList reads the rows on a worker
 * thread and posts every view change to the UI handler. A row click either opens the static
 * showPoiEditPopup editor or, in the selection modes set by the calledFrom* extras, returns the
 * POI id to the calling activity through setResult. The popup, the selected row, the picture
 * holder and the route id are static, so this activity, the popup's listeners and other activities
 * that open the editor all share them. Results from child activities arrive in onActivityResult,
 * keyed by result code, and update the open popup or the PoiToRoute table.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenu;
import de.talrovik.android.inviu.routes.customcontrols.EditTextEx;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenuListener;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

/**
 * Implements ContextMenuListener so that onMenuItemSelected receives the choice from the two-item
 * menu built in showContextMenu, which is used when a new POI is requested inside a route.
 */
public class POI extends Activity implements ContextMenuListener
{
	/**
	 * The one POI editor popup. It is static because showPoiEditPopup replaces it on every call
	 * from any activity, and onActivityResult, onResume, onConfigurationChanged and the click
	 * handlers all read it later. It can still refer to a popup that has already been dismissed.
	 */
	public static PopupWindow editPopup;
	/**
	 * Row whose tag holds the POI id read by delete, send, show-on-map, navigate, the popup's
	 * picture button and route assignment. Row clicks and long clicks set it. onWindowFocusChanged
	 * sets it to a detached row that only carries editPoiId, so it must be set before any of those
	 * actions run.
	 */
	static TableRow selectedRow;
	/**
	 * Picture button of the current popup. Its tag holds the id passed to showPoiEditPopup, which
	 * is 0 for a new POI, and onConfigurationChanged reads it back to rebuild the popup.
	 */
	static ImageView pictureButton;
	/**
	 * Holder for the pictures chosen for a new POI. Each child is a RelativeLayout whose first
	 * child is an ImageView tagged with the picture id. A second child, when present, marks that
	 * picture as the default. It is assigned only when the popup opens with id 0.
	 */
	static LinearLayout picturesHolder;
	static CheckBox defaultPictureCheckBox;
	
	/**
	 * Table of POI rows. Each data row is followed by a 1-pixel light gray spacer row, so the
	 * child count is about twice the number of POIs.
	 */
	TableLayout poiList;
	ToolbarLayout toolbar;
	/**
	 * When nonzero, the list shows only POIs linked to this route through PoiToRoute, and the
	 * delete actions only unlink. It is static, and a nested instance started with calledFromPoi
	 * neither reads nor resets it, so the picker keeps the parent's route.
	 */
	static int routeId;
	/**
	 * Id from the editPOIId extra. When it is nonzero, the editor opens once the window has focus,
	 * and the value is then reset to 0 so the editor opens only once.
	 */
	int editPoiId = 0;
	/**
	 * Serializes background loads. Each load queues all its UI posts before the next load can
	 * queue its own, so the handler never mixes the clear-then-add sequences of two reloads.
	 */
	private final Object reloadLock = new Object();
	/**
	 * When nonzero, and no route filter applies, the list is limited to POIs linked to this
	 * picture through PictureToPoi.
	 */
	int poiPicturesId = 0;
	/**
	 * Text from the search dialog. When it is non-empty, the non-route queries add a
	 * case-insensitive substring match on the name, with single quotes doubled before the text
	 * goes into the SQL.
	 */
	private String searchText = "";
	/**
	 * Image for rows whose POI has no default thumbnail. It is shown on top of the POI's color as
	 * the background.
	 */
	Bitmap defaultIcon;
	/**
	 * If any of these five flags is true the list is in selection mode: a row click returns the
	 * POI id to the caller, and the checkboxes and bulk toolbar buttons are hidden.
	 */
	Boolean calledFromPictures = false;
	Boolean calledFromFriends = false;
	Boolean calledFromPictureGroups = false;
	Boolean calledFromPoi = false;
	Boolean calledFromRoutePlanner = false;
	/**
	 * Drives the select-all toolbar button: false means the next click checks every row, true
	 * means the next click clears the map selection and reloads the list.
	 */
	Boolean allSelected = false;
	/**
	 * Created with the activity on the UI thread. The worker thread in loadPoiList posts every
	 * view change through it.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Tries the localized drawable first. On any exception it decodes the bundled resource
		// instead, and when memory runs out it first requests a garbage collection.
		try
		{
			defaultIcon = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_poi2")).getBitmap();
		}
		catch (Exception e)
		{
			defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_poi2);
		}
		catch (OutOfMemoryError me)
		{
			System.gc();
			defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_poi2);
		}
		
		// The preferences may be missing when this activity starts before the rest of the app has
		// set them, and onStart reads AppMain.preferences without a check.
		if (AppMain.preferences == null)
		{
			AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
			AppMain.prefsEditor = AppMain.preferences.edit();
		}
		
		// Extras choose the mode. routeId is read only when this is not a nested picker, so a POI
		// list opened from another POI list keeps the parent's static route id.
		if (getIntent().getExtras() != null)
		{
			calledFromPictures = getIntent().getExtras().getBoolean("calledFromPictures", false);
			calledFromPictureGroups = getIntent().getExtras().getBoolean("calledFromPictureGroups", false);
			calledFromFriends = getIntent().getExtras().getBoolean("calledFromFriends", false);
			editPoiId = getIntent().getExtras().getInt("editPOIId", 0);
			poiPicturesId = getIntent().getExtras().getInt("poiPicturesId", 0);
			calledFromPoi = getIntent().getExtras().getBoolean("calledFromPoi", false);
			if (!calledFromPoi)
				routeId = getIntent().getExtras().getInt("routeId", 0);
			calledFromRoutePlanner = getIntent().getExtras().getBoolean("calledFromRoutePlanner", false);
		}

		super.onCreate(savedInstanceState);
		
		// Chooses the landscape layout when the display is wider than it is tall.
		// onConfigurationChanged repeats the same test.
		Display display = ((WindowManager)getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		if (display.getWidth() > display.getHeight())
			setContentView(R.layout.poi_land);
		else
			setContentView(R.layout.poi);
		
		toolbar = (ToolbarLayout)findViewById(R.id.toolbar_layout);
		if (AppMain.preferences == null)
			AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Creates the database helper if it is absent, because the list loading and every dialog
		// use RoutesService.database directly.
		if (RoutesService.database == null)
			RoutesService.database = new RouteDatabase();
		AppMain.setConfiguration(POI.this, getIntent());
		
		toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);
	}
	
	@Override
	protected void onDestroy()
	{
		// Resets the static route id so that a later plain launch lists all POIs. A nested picker
		// skips the reset so the parent's route filter survives its close.
		if (!calledFromPoi)
			routeId = 0;
		super.onDestroy();
	}
	
	@Override
    public void onStart()
    {
		// Applies the keep-screen-on preference. It relies on onCreate having made sure
		// AppMain.preferences is set.
		Options.setKeepScreenOn(this, AppMain.preferences.getBoolean("toggle_screenstate", false));
    	super.onStart();
		AppMain.setConfiguration(POI.this, getIntent());
		updateToolbars();
		
        // Column 1 may both shrink and stretch, so long names wrap inside it instead of pushing
        // the other columns off screen.
        poiList = (TableLayout) findViewById(R.id.listOfPoi);
        poiList.setColumnShrinkable(1, true);
        poiList.setColumnStretchable(1, true);
        // The list reloads on every start, so edits made in child activities show when the user
        // comes back.
        loadPoiList();
        
        // In selection mode the title asks the user to pick a POI. Otherwise updateTitle shows the
        // POI count.
        if (calledFromFriends || calledFromPictures || calledFromPictureGroups || calledFromPoi || calledFromRoutePlanner)
			setTitle(AppMain.getLocaleManager().getString("pois_click_to_select"));
		else
			updateTitle();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	// A PopupWindow needs an attached window, so a pending edit id is handled on focus rather
    	// than in onCreate. A detached row tagged with the id becomes selectedRow, because the
    	// popup buttons read the id from it. finish is true, so dismissing this popup finishes the
    	// activity.
    	if (editPoiId != 0)
    	{
    		selectedRow = new TableRow(POI.this);
    		selectedRow.setTag(Integer.valueOf(editPoiId));
    		showPoiEditPopup(POI.this, editPoiId, true, null, null, null);
    		editPoiId = 0;
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The toolbar sees every result first, and the result codes below are handled afterwards.
		if (toolbar != null)
			toolbar.onActivityResult(requestCode, resultCode, data);
		AppMain.setConfiguration(POI.this, null);
    	// Result code 1234 brings a pictureId chosen for the new POI being edited. The picture is
    	// added to picturesHolder unless it is already there.
    	if (resultCode == 1234)
    	{
    		int i;
			boolean exists = false;

    		// Duplicate check: each holder child is a RelativeLayout whose first child's tag is
    		// the picture id. A match skips the add and shows a toast.
    		for (i = 0; i < picturesHolder.getChildCount(); i++)
    		{
    			if (((Integer)((RelativeLayout)picturesHolder.getChildAt(i)).getChildAt(0).getTag()) == data.getExtras().getInt("pictureId"))
    			{
    				exists = true;
    				break;
    			}
    		}
    		
    		if (!exists)
    		{
	    		// Commas are replaced with dots so both decimal separators parse. A missing or
	    		// unparsable value leaves 0.
	    		Double dLat = 0D, dLng = 0D;
				try
				{
					dLat = Double.parseDouble(((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLatitude)).getStrippedText().toString().replace(",", "."));
					dLng = Double.parseDouble(((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLongitude)).getStrippedText().toString().replace(",", "."));
				}
				catch (Exception e)
				{
				}
				
				// The picture's stored position fills the fields only when both coordinates are 0.
				// For example, blank fields and a picture at 52.5/13.4 give those two values with
				// their prefixes, while a typed position is kept.
				if (dLat.doubleValue() == 0 && dLng.doubleValue() == 0)
				{
					Cursor uld = RoutesService.database.query("select lat, lng from Pictures WHERE ID=" + data.getExtras().getInt("pictureId"));
					if (uld != null)
					{
						if (uld.getCount() != 0)
						{
							uld.moveToFirst();
							((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLatitude)).setPrefix(AppMain.getLocaleManager().getString("poiedit_latitudeprefix"));
							((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLongitude)).setPrefix(AppMain.getLocaleManager().getString("poiedit_longitudeprefix"));
							((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(Double.toString(uld.getDouble(uld.getColumnIndex("lat"))));
							((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(Double.toString(uld.getDouble(uld.getColumnIndex("lng"))));
						}
						uld.close();
					}
				}
				
				ImageView imgView = new ImageView(this);
				imgView.setImageBitmap(AppMain.loadPictureBitmap(data.getExtras().getInt("pictureId"), 100, true));
				imgView.setTag(data.getExtras().getInt("pictureId"));
				imgView.setPadding(5, 0, 5, 0);
				// Clicking a picture makes it the default. Every marker child (index 1) is
				// removed, an empty ImageView tagged -1 is added to this picture's layout as the
				// marker, and the no-default checkbox is unchecked. Because the marker is already
				// present when the checkbox listener runs, the listener adds no second marker.
				imgView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						for (int i = 0; i < picturesHolder.getChildCount(); i++)
						{
		    				RelativeLayout r = (RelativeLayout)picturesHolder.getChildAt(i);
		    				if (r.getChildCount() > 1)
		    					r.removeViewAt(1);
		    			}
		    			
						RelativeLayout r = (RelativeLayout)v.getParent();						
						ImageView imgView2 = new ImageView(POI.this);
						imgView2.setTag(-1);
						r.addView(imgView2);
						POI.defaultPictureCheckBox.setChecked(false);
					}
				});
				// A long click removes the picture. If it carried the default marker, the
				// no-default box is checked. Once the last picture is gone, the default-picture
				// row is hidden and the box is checked as well.
				imgView.setOnLongClickListener(new View.OnLongClickListener()
				{				
					public boolean onLongClick(View v)
					{
						RelativeLayout m = (RelativeLayout)v.getParent();
						if (m.getChildCount() > 1)
			    			defaultPictureCheckBox.setChecked(true);
						m.removeAllViews();
						picturesHolder.removeView(m);
						if (picturesHolder.getChildCount() == 0)
						{
							((LinearLayout)editPopup.getContentView().findViewById(R.id.llDefaultPicture)).setVisibility(View.GONE);
							defaultPictureCheckBox.setChecked(true);
						}
						return true;
					}
				});
				
				// The wrapper gives each picture a 96x96 cell and holds the marker view. The
				// default-picture row becomes visible once there is at least one picture.
				RelativeLayout rv = new RelativeLayout(this);
				rv.setGravity(Gravity.CENTER);
				rv.addView(imgView, new ViewGroup.LayoutParams(96, 96));
				picturesHolder.addView(rv);
				((LinearLayout)editPopup.getContentView().findViewById(R.id.llDefaultPicture)).setVisibility(View.VISIBLE);
    		}
    		else
    			Toast.makeText(this, AppMain.getLocaleManager().getString("poi_picturealreadyassigned"), Toast.LENGTH_LONG).show();
    	}
    	else if (resultCode == 2002) //assign route to poi
    	{
			//clicked an item from the route list
			int poiId = 0;
			int selectedId = 0;
			
			// The POI comes from selectedRow's tag and the route from the returned extras. An
			// existing PoiToRoute pair only shows a toast, so each pair is inserted at most once
			// by this path.
			poiId = ((Integer)selectedRow.getTag()).intValue();
			selectedId = data.getExtras().getInt("routeId");
			//check if the poi is already assigned to the selected route
			Cursor uld = RoutesService.database.query("SELECT * FROM PoiToRoute WHERE IDPoi=" + poiId + " AND IDRoute=" + selectedId);
			if (uld != null && uld.getCount() > 0)
			{
				Toast.makeText(this, AppMain.getLocaleManager().getString("poi_routealreadyassigned"), Toast.LENGTH_LONG).show();
				uld.close();
			}
			else
			{
				uld.close();
				// After linking, the popup is dismissed. If the popup was opened with finish true,
				// its dismiss listener also finishes the caller.
				RoutesService.database.insertPoiToRoute(poiId, selectedId);
				try
				{
					editPopup.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
    	}
    	else if (resultCode == 54321) //map location picker
    	{
			//clicked Map button from the popup poi dialog
			
			NumberFormat format = NumberFormat.getInstance();
			format.setMinimumIntegerDigits(2);
			format.setMinimumFractionDigits(6);
			format.setMaximumFractionDigits(8);
			((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(format.format((double)data.getExtras().getInt("lat") / 1000000));
			((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(format.format((double)data.getExtras().getInt("lon")  / 1000000));
    	}
    	else if (resultCode == 6666) //assign poi to route
    	{
			// Result 6666 comes from the nested POI list opened by the use-existing-POI menu item.
			// It is handled only while this list is bound to a route.
			if (routeId != 0)
			{
				int poiId = 0;
				int selectedId = 0;
				
				poiId = data.getExtras().getInt("poiId");
				selectedId = routeId;
				//check if the poi is already assigned to this route
				Cursor uld = RoutesService.database.query("SELECT * FROM PoiToRoute WHERE IDPoi=" + poiId + " AND IDRoute=" + selectedId);
				if (uld == null || uld != null && uld.getCount() <= 0)
				{
					uld.close();
					RoutesService.database.insertPoiToRoute(((Integer)selectedRow.getTag()).intValue(), selectedId);
				}
				else
				{
					Toast.makeText(this, AppMain.getLocaleManager().getString("route_poialreadyassigned"), Toast.LENGTH_LONG).show();
					uld.close();
				}
			}
    	}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The locale configuration is applied before any dialog is built, so the localized strings
		// and drawables match the current setting.
		AppMain.setConfiguration(POI.this, null);

	    switch (id)
	    {
			case 3: //delete single poi
			{
		    	// Translucent full-screen dialog using the shared yes/no layout. showDialog builds
		    	// it once per id and reuses it, which works because the listeners read selectedRow
		    	// only when clicked.
		    	final Dialog dlg = new Dialog(POI.this, android.R.style.Theme_Translucent_NoTitleBar);
			    dlg.setContentView(R.layout.dialogex_dialog_yesno_textview);
			    ((LinearLayout)dlg.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			    ((TextView)dlg.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
			    ((TextView)dlg.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("deletepoimessage"));
			    
			    Button btnNo = (Button)dlg.findViewById(R.id.btnNo);
		        btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		        btnNo.setText(AppMain.getLocaleManager().getString("no"));
		        btnNo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try
						{
							dlg.dismiss();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
			    });		

			    Button btn = (Button)dlg.findViewById(R.id.btnYes);
			    btn.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		        btn.setText(AppMain.getLocaleManager().getString("yes"));
			    btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try
						{
							dlg.dismiss();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						// Before the rows are deleted, the POI is dropped from the map selection.
						// If any map item refers to it, the map route and the planner points are
						// cleared, and geonote points are cleared whenever map items existed.
						Cursor uld = RoutesService.database.query("select * from Poi where id=" + selectedRow.getTag());
						if (uld != null)
						{
							if (uld.getCount() == 0)
							{
							}
							else
							{
					    		uld.moveToFirst();
					    		// The position is looked up first because remove is given an int,
					    		// which removes by index and not by value.
					    		if (AppMain.selectedIds.contains(Integer.parseInt(selectedRow.getTag().toString())))
					    		{
							      	AppMain.selectedIds.remove(AppMain.selectedIds.indexOf(Integer.parseInt(selectedRow.getTag().toString())));
							      	AppMain.filterMap = AppMain.MapFilter.ALL;
					    		}
					       		
					    		if (AppMain.mapItems.size() != 0)
					    		{
		        					for (AppMain.MapItem item : AppMain.mapItems)
		        					{
		        						try
		        						{
		        							if (item.poiId == Integer.parseInt(selectedRow.getTag().toString()))
		        							{
		        								AppMain.mapItems.clear(); 
		        								RoutePlannerActivity.routePoints.clear();
		        								break;
		        							}
		        						}
		        						catch (Exception ex)
		        						{
		        							AppMain.logException(ex);
		        						}
		        					}
					    			AppMain.geoNotePoints.clear();
					    		}
							}
				       	}
						uld.close();

						// Deletes the POI and its rows in PictureToPoi, PoiToRoute and Geonotes.
						// The ids come from selectedRow's tag, concatenated into the SQL.
						RoutesService.database.execute("delete from Poi where id=" + selectedRow.getTag());
						RoutesService.database.execute("delete from PictureToPoi where IDPoi=" + selectedRow.getTag());
						RoutesService.database.execute("delete from PoiToRoute where IDPoi=" + selectedRow.getTag());
						RoutesService.database.execute("delete from Geonotes where poiID=" + selectedRow.getTag());
						
						// Removes only the table row. The spacer below it stays, and
						// showEmptyMessage adds the empty notice when fewer than two rows remain.
						if (selectedRow != null && selectedRow.getParent() != null)
						{
					        TableLayout stock = (TableLayout) selectedRow.getParent(); 
							stock.removeView(selectedRow);
						}
						if (editPopup != null)
							try
							{
								editPopup.dismiss();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						
						showEmptyMessage();
					}
			    });		
			    return dlg;        
			}

			case 32: //delete all selected poi
			{
		    	final Dialog dlg = new Dialog(POI.this, android.R.style.Theme_Translucent_NoTitleBar);
			    dlg.setContentView(R.layout.dialogex_dialog_yesno_textview);
			    ((LinearLayout)dlg.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			    ((TextView)dlg.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
			    ((TextView)dlg.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("deleteselectedpoismessage"));
			    
			    Button btnNo = (Button)dlg.findViewById(R.id.btnNo);
		        btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		        btnNo.setText(AppMain.getLocaleManager().getString("no"));
			    btnNo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try
						{
							dlg.dismiss();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
			    });		

			    Button btn = (Button)dlg.findViewById(R.id.btnYes);
			    btn.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		        btn.setText(AppMain.getLocaleManager().getString("yes"));
			    btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try
						{
							dlg.dismiss();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						// Collects the ids of the checked rows from the checkbox tags. For
						// example, checked POIs 4 and 9 give "4,9," and the trailing comma is cut
						// off below. A tag that fails to convert is logged and skipped.
						String identifiers = "";
				    	for (int i = 0; i < poiList.getChildCount(); i++)
				    	{
				    		TableRow row = (TableRow)poiList.getChildAt(i);
				    		if (row != null)
				    		{
					    		CheckBox cb = (CheckBox)row.findViewById(R.id.poi_checkbox);
					    		if (cb != null && cb.isChecked())
					    		{
									try
									{
										identifiers += Integer.toString(((Integer)cb.getTag()).intValue()) + ",";
									}
									catch (Exception ex)
									{
										AppMain.logException(ex);
									}
					    		}
				    		}
				    	}
						if (identifiers.length() > 0)
						{
				    		identifiers = identifiers.substring(0, identifiers.length() - 1);
				    		// Without a route, the checked POIs and every link to them are
				    		// deleted. Inside a route, only the links between that route and the
				    		// checked POIs are removed and the POIs themselves stay.
				    		if (routeId == 0)
				    		{
								RoutesService.database.execute("delete from Poi WHERE Id IN (" + identifiers + ")");
								RoutesService.database.execute("delete from PictureToPoi WHERE IDPoi IN (" + identifiers + ")");
								RoutesService.database.execute("delete from PoiToRoute WHERE IDPoi IN (" + identifiers + ")");
								RoutesService.database.execute("delete from Geonotes where poiID IN (" + identifiers + ")");
				    		}
				    		else
				    		{
								RoutesService.database.execute("delete from PoiToRoute WHERE IDRoute=" + routeId + 
										" AND IDPoi IN (" + identifiers + ")");
				    		}

							// The table is rebuilt from the database, and the map selection is
							// cleared and reset to show everything.
							poiList.removeAllViews();
							AppMain.selectedIds.clear();
							AppMain.filterMap = AppMain.MapFilter.ALL;
							loadPoiList();
				    	}
					}
			    });		
			    return dlg;
			}

			case 30: //delete all poi
			{
		    	final Dialog dlg = new Dialog(POI.this, android.R.style.Theme_Translucent_NoTitleBar);
			    dlg.setContentView(R.layout.dialogex_dialog_yesno_textview);
			    ((LinearLayout)dlg.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			    ((TextView)dlg.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
			    ((TextView)dlg.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("deleteallpoismessage"));
			    
			    Button btnNo = (Button)dlg.findViewById(R.id.btnNo);
		        btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		        btnNo.setText(AppMain.getLocaleManager().getString("no"));
			    btnNo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try
						{
							dlg.dismiss();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
			    });		

			    Button btn = (Button)dlg.findViewById(R.id.btnYes);
			    btn.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		        btn.setText(AppMain.getLocaleManager().getString("yes"));
			    btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try
						{
							dlg.dismiss();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						// Without a route, this wipes all POIs, all picture and route links, and
						// every geonote whose poiID is nonzero. Inside a route it only unlinks all
						// POIs from that route.
						if (routeId == 0)
						{
							RoutesService.database.execute("delete from poi");
							RoutesService.database.execute("delete from PictureToPoi");
							RoutesService.database.execute("delete from PoiToRoute");
							RoutesService.database.execute("delete from Geonotes where poiID<>0");
						}
						else
							RoutesService.database.execute("delete from PoiToRoute WHERE IDRoute=" + routeId);
						// The map state is cleared as well: selection, map items, planner points
						// and geonote points. The message then takes the place of the emptied
						// table.
						poiList.removeAllViews();
						AppMain.selectedIds.clear();
						AppMain.filterMap = AppMain.MapFilter.ALL;
						AppMain.mapItems.clear();
						RoutePlannerActivity.routePoints.clear();
						AppMain.geoNotePoints.clear();
						
						showEmptyMessage();
					}
			    });		
			    return dlg;
			}
	    }
	    // Unknown dialog ids return null, so showDialog shows nothing for them.
	    return null;
	}
	
	private void showOnMapAndFinish()
	{
		// The selected POI is added to the map selection at most once. The activity then finishes
		// and brings Main forward, and CLEAR_TOP closes any activities above Main.
		if (!AppMain.selectedIds.contains(Integer.parseInt(selectedRow.getTag().toString())))
		{
			AppMain.selectedIds.add(Integer.parseInt(selectedRow.getTag().toString()));
			AppMain.filterMap = AppMain.MapFilter.ALL;
		}
    	finish();
    	Intent i = new Intent(POI.this, Main.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	/**
	 * Nothing happens when the POI row no longer exists. Otherwise the map items are replaced with
	 * a two-point route from the user's position to this POI, and the app returns to Main.
	 */
	private void navigateToPoi()
	{
		Cursor uld = RoutesService.database.query("select * from Poi where id=" + selectedRow.getTag());
		if (uld != null)
		{
			if (uld.getCount() != 0)
			{
	    		uld.moveToFirst();
	    		
	    		if (!AppMain.selectedIds.contains(Integer.parseInt(selectedRow.getTag().toString())))
	    		{
			      	AppMain.selectedIds.add(Integer.parseInt(selectedRow.getTag().toString()));
			      	AppMain.filterMap = AppMain.MapFilter.ALL;
	    		}
	    		
				AppMain.mapItems.clear();
				RoutePlannerActivity.routePoints.clear();
    			AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.MYSELF, 0));
    			AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.POI, Integer.parseInt(selectedRow.getTag().toString())));
	        	// The route path is scheduled only when Main exists. Without a last fix a toast
	        	// asks the user to wait for a position. With one, the map is centered there and
	        	// AppMain.ready is set.
	        	if (AppMain.mainActivity != null)
	    		{
	    			MapHelper.routePathHandler.scheduleRoutePath(1L);
	        		if (AppMain.lastGeoPoint == null)
	            		Toast.makeText(AppMain.mainActivity.getApplicationContext(), AppMain.getLocaleManager().getString("checkfixposition"), Toast.LENGTH_LONG).show();
	            	else
	            	{
	            		AppMain.ready = true;
						//position on the fixed location
	            		Main.mapView.getController().setCenter(AppMain.lastGeoPoint);
	            	}
	    		}

				finish();
		    	Intent i = new Intent(POI.this, Main.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
       	}
		uld.close();
	}
	
	private void showAllPoisOnMap()
	{
		// The map selection is replaced with every POI id in the table, whatever routeId is. If
		// the table is empty, the selection is left unchanged and the activity stays open.
		Cursor uld = RoutesService.database.query("select * from Poi");
		if (uld != null)
		{
			if (uld.getCount() != 0)
			{
		    	AppMain.selectedIds.clear();
				AppMain.filterMap = AppMain.MapFilter.ALL;
	    		uld.moveToFirst();
		      	do
		      	{
			     	AppMain.selectedIds.add(Integer.valueOf(uld.getInt(uld.getColumnIndex("ID"))));
			      	AppMain.filterMap = AppMain.MapFilter.ALL;
		        } while(uld.moveToNext());
		     	
				finish();
		    	Intent i = new Intent(POI.this, Main.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}
		uld.close();
	}
	
	/**
	 * The checked ids are queried again so that only ids still in the table are added. The
	 * existing map selection is extended rather than replaced, and the activity finishes even when
	 * nothing is checked.
	 */
	private void showSelectedOnMap()
	{
		String identifiers = "";
    	for (int i = 0; i < poiList.getChildCount(); i++)
    	{
    		TableRow row = (TableRow)poiList.getChildAt(i);
    		if (row != null)
    		{
	    		CheckBox cb = (CheckBox)row.findViewById(R.id.poi_checkbox);
	    		if (cb != null)
	    		{
	    			if (cb.isChecked() == true && cb.getTag() != null)
	    			{
						identifiers += Integer.toString(((Integer)cb.getTag()).intValue()) + ",";
	    			}
	    		}
    		}
    	}
		if (identifiers.length() > 0)
		{
    		identifiers = identifiers.substring(0, identifiers.length() - 1);
        	Cursor uld = RoutesService.database.query("SELECT ID FROM POI WHERE ID IN (" + identifiers + ")");
        	if (uld != null)
        	{
	        	if (uld.getCount() > 0)
	        	{
	        		uld.moveToFirst();
					do
					{
						AppMain.selectedIds.add(Integer.valueOf(uld.getInt(uld.getColumnIndex("ID"))));
					} while (uld.moveToNext());
					AppMain.filterMap = AppMain.MapFilter.ALL;
	        	}
	        	uld.close();
        	}
		}
		
		finish();
    	Intent i = new Intent(POI.this, Main.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	 /**
	  * Each layout can hold any of four toolbar panels, and every panel present is set up.
	  * onCreate, onStart, onConfigurationChanged and onItemClick call this, so labels follow
	  * allSelected and routeId.
	  */
	 public void updateToolbars()
	 {
		AppMain.setConfiguration(POI.this, null);
	    	
		LinearLayout panel = (LinearLayout)findViewById(R.id.main_panel_layout);
		if (panel != null)
			setupToolbarButtons(panel);
		panel = (LinearLayout)findViewById(R.id.secondary_panel);
		if (panel != null)
			setupToolbarButtons(panel);
		panel = (LinearLayout)findViewById(R.id.dashboard_layout);
		if (panel != null)
			setupToolbarButtons(panel);
		panel = (LinearLayout)findViewById(R.id.navigation_layout);
		if (panel != null)
			setupToolbarButtons(panel);
	 }

	/**
	 * Every button is looked up in the given panel and configured only if present. The drawable is
	 * cached under its resource id and also set as the background.
	 */
	private void setupToolbarButtons(LinearLayout panel)
	{
		ToolbarButton btnShowAll = (ToolbarButton)panel.findViewById(R.id.item_showallpoi);
		if (btnShowAll != null)
		{
			btnShowAll.cacheDrawable(R.drawable.icon_mb_show_on_map, AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map"));
			btnShowAll.setBackgroundResource(R.drawable.icon_mb_show_on_map);
		}
		ToolbarButton btnShowSelected = (ToolbarButton)panel.findViewById(R.id.item_poi_showselectedonmap);
		if (btnShowSelected != null)
		{
			btnShowSelected.cacheDrawable(R.drawable.icon_mb_show_on_map_selected, AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map_selected"));
			btnShowSelected.setBackgroundResource(R.drawable.icon_mb_show_on_map_selected);
			btnShowSelected.setSharedText(AppMain.getLocaleManager().getString("poi_displayselectedonmap"));
		}
		ToolbarButton btnSelectAll = (ToolbarButton)panel.findViewById(R.id.item_selectallrows);
		if (btnSelectAll != null)
		{
			btnSelectAll.cacheDrawable(R.drawable.icon_mb_select_all, AppMain.getLocaleManager().getDrawable("icon_mb_select_all"));
			btnSelectAll.setBackgroundResource(R.drawable.icon_mb_select_all);
		}
		ToolbarButton btnDeleteSelected = (ToolbarButton)panel.findViewById(R.id.item_deleteselectedpoi);
		if (btnDeleteSelected != null)
		{
			btnDeleteSelected.cacheDrawable(R.drawable.icon_mb_delete, AppMain.getLocaleManager().getDrawable("icon_mb_delete"));
			btnDeleteSelected.setBackgroundResource(R.drawable.icon_mb_delete);
		}
		ToolbarButton btnDeleteAll = (ToolbarButton)panel.findViewById(R.id.item_deleteallpoi);
		if (btnDeleteAll != null)
		{
			btnDeleteAll.cacheDrawable(R.drawable.icon_mb_delete_all, AppMain.getLocaleManager().getDrawable("icon_mb_delete_all"));
			btnDeleteAll.setBackgroundResource(R.drawable.icon_mb_delete_all);
		}
		ToolbarButton btnNewPoi = (ToolbarButton)panel.findViewById(R.id.item_newpoi);
		if (btnNewPoi != null)
		{
			btnNewPoi.cacheDrawable(R.drawable.icon_mb_add, AppMain.getLocaleManager().getDrawable("icon_mb_add"));
			btnNewPoi.setBackgroundResource(R.drawable.icon_mb_add);
		}
		ToolbarButton btnColorPicker = (ToolbarButton)panel.findViewById(R.id.item_colorpicker);
		if (btnColorPicker != null)
		{
			btnColorPicker.cacheDrawable(R.drawable.icon_mb_add, AppMain.getLocaleManager().getDrawable("icon_mb_color"));
			btnColorPicker.setBackgroundResource(R.drawable.icon_mb_color);
			btnColorPicker.setSharedText(AppMain.getLocaleManager().getString("poi_tb_colorpicker"));
		}
		ToolbarButton btnCamera = (ToolbarButton)panel.findViewById(R.id.item_camera);
		if (btnCamera != null)
		{
			btnCamera.cacheDrawable(R.drawable.icon_mb_camera, AppMain.getLocaleManager().getDrawable("icon_mb_camera"));
			btnCamera.setBackgroundResource(R.drawable.icon_mb_camera);
			btnCamera.setSharedText(AppMain.getLocaleManager().getString("main_button_camera"));
		}
		ToolbarButton btnShare = (ToolbarButton)panel.findViewById(R.id.item_email_conf);
		if (btnShare != null)
		{
			btnShare.cacheDrawable(android.R.drawable.ic_menu_share, AppMain.getLocaleManager().getDrawable("ic_menu_share"));
			btnShare.setBackgroundResource(android.R.drawable.ic_menu_share);
			btnShare.setSharedText(AppMain.getLocaleManager().getString("export_mb_settings"));
			// The share button is hidden once Main.initDone is true.
			if (Main.initDone)
				btnShare.setVisibility(View.GONE);
		}

		// Outside selection mode, the labels depend on the mode: routeId 0 means all POIs and real
		// deletion, otherwise the actions refer to the route's assigned POIs and unlinking. The
		// select-all button shows select or deselect according to allSelected.
		if (!calledFromPictures && !calledFromFriends && !calledFromPictureGroups && !calledFromPoi && !calledFromRoutePlanner)
		{
			if (btnShowAll != null)
			{
				if (routeId == 0)
					btnShowAll.setSharedText(AppMain.getLocaleManager().getString("showallpois"));
				else
					btnShowAll.setSharedText(AppMain.getLocaleManager().getString("showassignedpoi"));
			}
			if (btnSelectAll != null)
			{
				if (!allSelected)
				{
					btnSelectAll.cacheDrawable(R.drawable.icon_mb_select_all, AppMain.getLocaleManager().getDrawable("icon_mb_select_all"));
					btnSelectAll.setBackgroundResource(R.drawable.icon_mb_select_all);
					btnSelectAll.setSharedText(AppMain.getLocaleManager().getString("routes_selectall"));
				}
				else
				{
					btnSelectAll.cacheDrawable(R.drawable.icon_mb_deselect_all, AppMain.getLocaleManager().getDrawable("icon_mb_deselect_all"));
					btnSelectAll.setBackgroundResource(R.drawable.icon_mb_deselect_all);
					btnSelectAll.setSharedText(AppMain.getLocaleManager().getString("routes_deselectall"));
				}
			}
			if (routeId == 0)
			{
				if (btnDeleteSelected != null)
					btnDeleteSelected.setSharedText(AppMain.getLocaleManager().getString("deleteselectedpoi"));
				if (btnDeleteAll != null)
					btnDeleteAll.setSharedText(AppMain.getLocaleManager().getString("deleteallpois"));
			}
			else
			{
				if (btnDeleteSelected != null)
					btnDeleteSelected.setSharedText(AppMain.getLocaleManager().getString("poi_remove_selected"));
				if (btnDeleteAll != null)
					btnDeleteAll.setSharedText(AppMain.getLocaleManager().getString("poi_remove_all"));
			}
			if (routeId == 0)
			{
				if (btnNewPoi != null)
					btnNewPoi.setSharedText(AppMain.getLocaleManager().getString("newpoi"));
			}
			else if (btnNewPoi != null)
				btnNewPoi.setSharedText(AppMain.getLocaleManager().getString("poigroup_createpoi"));
		}
		else
		{
			// In selection mode the bulk actions and new-POI button are hidden, so the only thing
			// left to do is pick a row.
			if (btnShowAll != null)
				btnShowAll.setVisibility(View.GONE);
			if (btnSelectAll != null)
				btnSelectAll.setVisibility(View.GONE);
			if (btnDeleteSelected != null)
				btnDeleteSelected.setVisibility(View.GONE);
			if (btnDeleteAll != null)
				btnDeleteAll.setVisibility(View.GONE);
			if (btnNewPoi != null)
				btnNewPoi.setVisibility(View.GONE);
		}
		// Runs once per panel found by updateToolbars, after the buttons above are configured.
		AppMain.setupToolbar(this, panel);
	}
	
	public void clickDelete(View v)
	{
		// Dialog 3 deletes the POI on selectedRow, so the row must be set before this is called.
		showDialog(3);
	}
	
	public void clickSend(View v)
	{
		// Hides the keyboard, shares the POI on selectedRow and dismisses the popup. Any failure,
		// such as a missing row tag, is logged and the popup stays open.
		try
		{
    		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    		AppMain.setConfiguration(POI.this, null);
			sendPoiLocation(POI.this, Integer.parseInt(selectedRow.getTag().toString()));
			if (editPopup != null)
				try
				{
					editPopup.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
		}
		catch (Exception ex)
		{
			Log.e(getClass().getName(), "Error location sending", ex);
		}
	}
	
	public void clickShowOnMap(View v)
	{
		showOnMapAndFinish();
		if (editPopup != null)
			try
			{
				editPopup.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}
	
	public void clickCreateGeonote(View v)
	{
		try
		{
    		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    	    
			// The id comes from the name field's tag, which is set only when the popup loaded an
			// existing POI. When the tag is absent, the exception's message appears in an info
			// dialog.
			int id = Integer.parseInt(((EditText)editPopup.getContentView().findViewById(R.id.txtName)).getTag().toString());
			Intent i = new Intent(POI.this, Geonotes.class);
			i.putExtra("type", "POI");
			i.putExtra("id", id);
			startActivity(i);
		}
		catch (Exception ex)
		{
			AppMain.showInfoDialog(POI.this, ex.getMessage());
		}
	}
	
	public void clickNavigateToPoi(View v)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    // Geonote points are cleared before navigating, because navigateToPoi replaces the map
	    // route. The popup is dismissed afterwards, even if the activity has already finished.
	    AppMain.geoNotePoints.clear();
		navigateToPoi();

		if (editPopup != null)
			try
			{
				editPopup.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}
	  
	  @Override 
	  public boolean onSearchRequested()
	  {
    	AppMain.setConfiguration(POI.this, null);
    	
    	// The yes/no layout is reused with its edit field shown. OK stores the text and reloads,
    	// and an empty text removes the name filter. The dialog is shown whatever the super call
    	// returns.
    	final Dialog dlg = new Dialog(POI.this, android.R.style.Theme_Translucent_NoTitleBar);
	    dlg.setContentView(R.layout.dialogex_dialog_yesno_textview);
	    ((LinearLayout)dlg.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
	    ((TextView)dlg.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("searchPoi_title"));
	    ((TextView)dlg.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("searchPoi_nameofpoi"));

		final EditText txtEdit = (EditText)dlg.findViewById(R.id.txtEdit);
		txtEdit.setVisibility(View.VISIBLE);
	    
	    Button btnNo = (Button)dlg.findViewById(R.id.btnNo);
        btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
        btnNo.setText(AppMain.getLocaleManager().getString("cancel"));
	    btnNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					dlg.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
	    });		

	    Button btn = (Button)dlg.findViewById(R.id.btnYes);
	    btn.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        btn.setText(AppMain.getLocaleManager().getString("messages_sortdialog_ok"));
	    btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					dlg.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				searchText = txtEdit.getText().toString();
		        loadPoiList();
			}
	    });		
		dlg.show();

	    return super.onSearchRequested();
	  }  

	  @Override
	  protected void onResume()
	  {
			try
			{
				// Refreshes the open popup's picture count, for example after returning from the
				// Pictures screen. Any failure, such as selectedRow being null, is silently
				// ignored.
				if (editPopup != null)
				{
					Cursor numberCur = RoutesService.database.query("SELECT COUNT(*) AS PICSCOUNT FROM Pictures INNER JOIN PictureToPoi ON Pictures.ID=PictureToPoi.IDPicture WHERE IDPoi=" + Integer.parseInt(selectedRow.getTag().toString()));
					TextView txtView = (TextView)editPopup.getContentView().findViewById(R.id.ivPictureNumber);
					
					if (numberCur != null)
			        {
				    	try
				       	{
				        	synchronized(numberCur)
				        	{
				        		if (numberCur.getCount() > 0)
				        		{
				        			numberCur.moveToFirst();
				        			// A positive count is shown as its number. Zero, no rows or a
				        			// failed read all show "0".
				        			if (numberCur.getInt(numberCur.getColumnIndex("PICSCOUNT")) > 0)
				        				txtView.setText("" + numberCur.getInt(numberCur.getColumnIndex("PICSCOUNT")));
				        			else
				        				txtView.setText("0");
				        		}
				        		else
			        				txtView.setText("0");
				        	}
				    	}
				    	catch (Exception e)
				    	{
		    				txtView.setText("0");
				    		AppMain.logException(e);
				    	}
				    	numberCur.close();
			        }
					else
	    				txtView.setText("0");
				}
			}
			catch (Exception e)
			{
			}
		  
		  super.onResume();
	  }
	  
		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			// Saves the popup's name, coordinates, tag and color and dismisses it. The popup is
			// rebuilt for the new orientation with the id kept on pictureButton's tag, and the
			// saved values are written back over whatever was loaded from the database.
			if (editPopup != null && editPopup.isShowing())
			{
				String editTextName = ((TextView)(editPopup.getContentView().findViewById(R.id.txtName))).getText().toString();
				String latitude = ((EditTextEx)(editPopup.getContentView().findViewById(R.id.txtLatitude))).getStrippedText().toString();
				String longitude = ((EditTextEx)(editPopup.getContentView().findViewById(R.id.txtLongitude))).getStrippedText().toString();
				String tag = ((TextView)(editPopup.getContentView().findViewById(R.id.txtTag))).getText().toString();
		    	int curId = 0;
		    	
	        	curId = (Integer)((ImageView)editPopup.getContentView().findViewById(R.id.ivPicture)).getTag();
				int color = (Integer)((ImageView)editPopup.getContentView().findViewById(R.id.color_valueimage)).getTag();

				try
				{
					editPopup.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
	        	editPopup = null;

	        	// The rebuilt popup is created with finish false, so dismissing it afterwards does
	        	// not finish the activity.
	        	showPoiEditPopup(POI.this, curId, false, null, null, null);

	        	((TextView)(editPopup.getContentView().findViewById(R.id.txtName))).setText(editTextName);
	        	((EditTextEx)(editPopup.getContentView().findViewById(R.id.txtLatitude))).setPrefix(AppMain.getLocaleManager().getString("poiedit_latitudeprefix"));
	        	((EditTextEx)(editPopup.getContentView().findViewById(R.id.txtLongitude))).setPrefix(AppMain.getLocaleManager().getString("poiedit_longitudeprefix"));
	        	((EditTextEx)(editPopup.getContentView().findViewById(R.id.txtLatitude))).setTextWithAffixes(latitude);
	        	((EditTextEx)(editPopup.getContentView().findViewById(R.id.txtLongitude))).setTextWithAffixes(longitude);
	        	((TextView)(editPopup.getContentView().findViewById(R.id.txtTag))).setText(tag);
	        	((ImageView)(editPopup.getContentView().findViewById(R.id.color_valueimage))).setTag(color);
	        	((ImageView)(editPopup.getContentView().findViewById(R.id.color_valueimage))).setBackgroundColor(color);
	        	ImageView colorImage2 = (ImageView)(editPopup.getContentView().findViewById(R.id.color_valueimage2));
	        	if (colorImage2 != null)
	        	{
		        	((ImageView)(editPopup.getContentView().findViewById(R.id.color_valueimage2))).setTag(color);
		        	((ImageView)(editPopup.getContentView().findViewById(R.id.color_valueimage2))).setBackgroundColor(color);
	        	}
			}

			// Rebuilds the whole content for the new orientation, so views must be looked up again
			// and the list reloaded. Old view references become detached.
			Display display = ((WindowManager)getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
			if (display.getWidth() > display.getHeight())
				setContentView(R.layout.poi_land);
			else
				setContentView(R.layout.poi);
			
			toolbar = (ToolbarLayout)findViewById(R.id.toolbar_layout);
			updateToolbars();
	        AppMain.setConfiguration(POI.this, getIntent());
	        
	        poiList = (TableLayout) findViewById(R.id.listOfPoi);
	        poiList.setColumnShrinkable(1, true);
	        poiList.setColumnStretchable(1, true);
	        loadPoiList();
			super.onConfigurationChanged(newConfig);
		}
	
	/**
	 * Static so that other activities can open the editor with themselves as caller. showId 0
	 * creates a new POI, pictureIdToAdd or curFriendId prefill a new one, and curRouteId links a
	 * new POI to that route on save. It replaces editPopup, pictureButton, defaultPictureCheckBox
	 * and, for new POIs, picturesHolder.
	 */
	public static void showPoiEditPopup(final Activity caller, int showId, final Boolean finish, Integer pictureIdToAdd, Long curRouteId, Long curFriendId)
	{
    	Cursor uld;
    	final int curId = showId;
    	
    	AppMain.setConfiguration(caller, null);
    	
        LayoutInflater inflater = (LayoutInflater)caller.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
		caller.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Display orientation 0 selects the portrait layout, and any other value selects
		// landscape. The same test later hides the color row in portrait.
		if (caller.getWindowManager().getDefaultDisplay().getOrientation() == 0)
			editPopup = new PopupWindow(inflater.inflate(R.layout.poiedit_portrait, null, false), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		else
			editPopup = new PopupWindow(inflater.inflate(R.layout.poiedit_landscape, null, false), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		// When finish is true, every dismissal finishes the caller: save, cancel, route assignment
		// or rotation.
		editPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			public void onDismiss()
			{
				if (finish)
					caller.finish();
			}
		});
        
        // The popup's background drawable is taken from the window background of a translucent
        // no-title theme.
        Resources.Theme theme = caller.getResources().newTheme();
        theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
        TypedArray ta = theme.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
        editPopup.setBackgroundDrawable(ta.getDrawable(0));
		((LinearLayout)editPopup.getContentView().findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("popup_blue"));
        
		EditText et = (EditText)editPopup.getContentView().findViewById(R.id.txtName);
		et.setHint(AppMain.getLocaleManager().getString("poiedit_namehint"));
		et.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		et = (EditText)editPopup.getContentView().findViewById(R.id.txtTag);
		et.setHint(AppMain.getLocaleManager().getString("poiedit_taghint"));
		et.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		
		final EditTextEx latitudeTextEdit = (EditTextEx)editPopup.getContentView().findViewById(R.id.txtLatitude);
		latitudeTextEdit.setHint(AppMain.getLocaleManager().getString("poiedit_latitudehint"));
		latitudeTextEdit.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		final EditTextEx longitudeTextEdit = (EditTextEx)editPopup.getContentView().findViewById(R.id.txtLongitude);
		longitudeTextEdit.setHint(AppMain.getLocaleManager().getString("poiedit_longitudehint"));
		longitudeTextEdit.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
        
		// The color views' tags hold the chosen color as an Integer, and the save handler reads
		// the tag rather than the drawn background. Both start at AppMain.HIGHLIGHT_COLOR.
		final ImageView colorValue = (ImageView)editPopup.getContentView().findViewById(R.id.color_valueimage);
		colorValue.setTag(Integer.valueOf(AppMain.HIGHLIGHT_COLOR));
		colorValue.setBackgroundColor(AppMain.HIGHLIGHT_COLOR);
		//the second color view is optional; both are given the same color
		final ImageView colorValue2 = (ImageView)editPopup.getContentView().findViewById(R.id.color_valueimage2);
		if (colorValue2 != null)
		{
			colorValue2.setTag(Integer.valueOf(AppMain.HIGHLIGHT_COLOR));
			colorValue2.setBackgroundColor(AppMain.HIGHLIGHT_COLOR);
		}
		
		final ImageView colorImage = (ImageView)editPopup.getContentView().findViewById(R.id.color_image);
		colorImage.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_color_small"));
		colorImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The picker receives both color views so it can update whichever is visible.
				AppMain.showColorPicker(caller, colorValue, colorValue2);
			}
		});
		final ImageView colorImage2 = (ImageView)editPopup.getContentView().findViewById(R.id.color_image2);
		if (colorImage2 != null)
		{
			colorImage2.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_color"));
			colorImage2.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					AppMain.showColorPicker(caller, colorValue, colorValue2);
				}
			});
		}
		
		// assign the button handlers
		final Button btn = (Button)editPopup.getContentView().findViewById(R.id.btnMap);
		btn.setText(AppMain.getLocaleManager().getString("geonotescreate_locateonmap"));
		// The map button is active only when no picture or friend supplies the position. Otherwise
		// it is styled as cancel and has no listener.
		if (pictureIdToAdd == null && curFriendId == null)
		{
			btn.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					InputMethodManager imm = (InputMethodManager)caller.getSystemService(INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			    	Intent gc = new Intent(caller, MapLocationPicker.class);
			    	
					// Converts the entered degrees to micro-degrees, for example "48,137" becomes
					// 48.137 and then 48137000. If parsing fails, the last fix is used, or 0/0
					// when there is none. The result goes to the caller's onActivityResult under
					// code 54321.
					int lat = 0, lon = 0;
					try
					{
						lat = (int)(Double.parseDouble(latitudeTextEdit.getStrippedText().toString().replace(",", ".")) * 1000000);
						lon = (int)(Double.parseDouble(longitudeTextEdit.getStrippedText().toString().replace(",", ".")) * 1000000);
					}
					catch (Exception ex)
					{
						if (AppMain.lastGeoPoint != null)
						{
							lat = AppMain.lastGeoPoint.getLatitudeE6();
							lon = AppMain.lastGeoPoint.getLongitudeE6();
						}
					}
			    	
					gc.putExtra("latitude", lat);
					gc.putExtra("longitude", lon);
			    	caller.startActivityForResult(gc, 54321);
				}
		    });
		}
		else
			btn.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		
		((ImageView)editPopup.getContentView().findViewById(R.id.ivShow)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_show_on_map"));
		((ImageView)editPopup.getContentView().findViewById(R.id.ivSend)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_share_with_friend"));
		((ImageView)editPopup.getContentView().findViewById(R.id.ivDelete)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_delete"));
		((ImageView)editPopup.getContentView().findViewById(R.id.btnNavigateToPoi)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_pois_navigate_to"));
		ImageView btnAssignRoute = (ImageView)editPopup.getContentView().findViewById(R.id.btnAssignRoute);
		btnAssignRoute.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_poi_assign_route"));
		((ImageView)editPopup.getContentView().findViewById(R.id.ivGeofence)).setImageDrawable(AppMain.getLocaleManager().getDrawable("list_geonote"));
		// These statics are overwritten on every call, so handlers that use them act on the most
		// recently opened popup.
		pictureButton = ((ImageView)editPopup.getContentView().findViewById(R.id.ivPicture));
		pictureButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_assigned_to_pic"));
		defaultPictureCheckBox = ((CheckBox)editPopup.getContentView().findViewById(R.id.chkDefaultPicture));
		defaultPictureCheckBox.setText(AppMain.getLocaleManager().getString("createpoi_nodefaultpic"));
		
		Button btnPopup = ((Button)editPopup.getContentView().findViewById(R.id.btnCancel));
		btnPopup.setText(AppMain.getLocaleManager().getString("editroute_cancel"));
		btnPopup.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		btnPopup = ((Button)editPopup.getContentView().findViewById(R.id.btnSet));
		btnPopup.setText(AppMain.getLocaleManager().getString("editroute_ok2"));
		btnPopup.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));

		((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLatitude)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLongitude)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLatitude)).setPrefix(AppMain.getLocaleManager().getString("poiedit_latitudeprefix"));
		((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLongitude)).setPrefix(AppMain.getLocaleManager().getString("poiedit_longitudeprefix"));
		
		// prefill lat & lng only for a POI opened from Main or Messages,
		// not when creating a POI from a picture or for a selected friend
		if (pictureIdToAdd == null && curFriendId == null && (caller instanceof Main || caller instanceof Messages))
		{
			// When both AppMain values are set they fill the fields unchanged. Otherwise the last
			// fix is converted from micro-degrees, for example 52520008 becomes "52.520008".
			if (AppMain.latitudeBase != null && AppMain.cachedDouble != null)
			{
				((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(AppMain.latitudeBase.toString());
				((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(AppMain.cachedDouble.toString());
			}
			else if (AppMain.lastGeoPoint != null)
			{
				((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes("" + ((double)AppMain.lastGeoPoint.getLatitudeE6() / 1000000));
				((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes("" + ((double)AppMain.lastGeoPoint.getLongitudeE6() / 1000000));
			}
		}

		// The tag holds the POI id: 0 opens the picture grid, anything else opens the Pictures
		// screen. onConfigurationChanged also reads it.
		pictureButton.setTag(curId);

	    // count the pictures assigned to the POI
		String s = "SELECT COUNT(*) AS PICSCOUNT FROM Pictures INNER JOIN PictureToPoi ON Pictures.ID=PictureToPoi.IDPicture WHERE IDPoi=" + curId;
    	uld = RoutesService.database.query(s);
        TextView txtView = (TextView)editPopup.getContentView().findViewById(R.id.ivPictureNumber);
    	if (uld != null)
        {
	    	try
	       	{
	        	synchronized(uld)
	        	{
	        		if (uld.getCount() > 0)
	        		{
	        			uld.moveToFirst();
	        			if (uld.getInt(uld.getColumnIndex("PICSCOUNT")) > 0)
	        				txtView.setText("" + uld.getInt(uld.getColumnIndex("PICSCOUNT")));
	        			else
	        				txtView.setText("0");
	        		}
	        		else
        				txtView.setText("0");
	        	}
	    	}
	    	catch (Exception e)
	    	{
        		txtView.setText("0");
	    		AppMain.logException(e);
	    	}
	    	uld.close();
        }
    	else
    	{
    		txtView.setText("0");
    	}

    	pictureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)caller.getSystemService(INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// For an existing POI, the Pictures screen opens for the id on selectedRow. For a
				// new POI, the picture grid is started for a result with request code 1234.
				if ((Integer)v.getTag() != 0)
				{
					Intent i = new Intent(caller, Pictures.class);
					i.putExtra("type", "POI");
					i.putExtra("id", Integer.parseInt(selectedRow.getTag().toString()));
					caller.startActivity(i);
				}
				else
					caller.startActivityForResult(new Intent("de.talrovik.android.inviu.routes.activities.PicturesGrid"), 1234);
		    }
	    });		
    	
    	// The assign-route button is shown only for an existing POI opened without a route id. The
    	// chosen route comes back under result code 2002.
    	if (curId != 0)
    	{
    		if (curRouteId == null && curId != 0)
    			btnAssignRoute.setVisibility(View.VISIBLE);
    		
	    	btnAssignRoute.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager)caller.getSystemService(INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					Intent i = new Intent("de.talrovik.android.inviu.routes.activities.Routes");
					i.putExtra("calledFromPoi", true);
					caller.startActivityForResult(i, 2002);
			    }
		    });		
    	}
    	
    	if (curId != 0)
    	{
    		// Loads the stored POI into the fields. The name field's tag receives the id, which
    		// makes the save handler update instead of insert.
    		uld = RoutesService.database.query("select * from poi where id=" + curId);
	    	if (uld != null)
	    	{
	    		if (uld.getCount() > 0)
	    		{
	    			uld.moveToFirst();

		        	((EditText)editPopup.getContentView().findViewById(R.id.txtName)).setTag(Integer.valueOf(uld.getInt(uld.getColumnIndex("ID"))));
		        	((EditText)editPopup.getContentView().findViewById(R.id.txtName)).setText(uld.getString(uld.getColumnIndex("Name")));
		        	((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(Double.toString(uld.getDouble(uld.getColumnIndex("lat"))));
		        	((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(Double.toString(uld.getDouble(uld.getColumnIndex("lng"))));
		        	((EditText)editPopup.getContentView().findViewById(R.id.txtTag)).setText(uld.getString(uld.getColumnIndex("tag")));
		        	// A null color keeps the highlight default that was set above.
		        	if (uld.isNull(uld.getColumnIndex("color")) == false)
		        	{
			        	((ImageView)(editPopup.getContentView().findViewById(R.id.color_valueimage))).setTag(Integer.valueOf(uld.getInt(uld.getColumnIndex("color"))));
			        	((ImageView)(editPopup.getContentView().findViewById(R.id.color_valueimage))).setBackgroundColor(uld.getInt(uld.getColumnIndex("color")));
			        	
			        	if (colorValue2 != null)
			        	{
				        	((ImageView)(editPopup.getContentView().findViewById(R.id.color_valueimage2))).setTag(Integer.valueOf(uld.getInt(uld.getColumnIndex("color"))));
				        	((ImageView)(editPopup.getContentView().findViewById(R.id.color_valueimage2))).setBackgroundColor(uld.getInt(uld.getColumnIndex("color")));
			        	}
		        	}
		        	
		        	// In portrait the color row is hidden for existing POIs, so the save handler
		        	// then reads the color from color_valueimage2.
		        	if (caller.getWindowManager().getDefaultDisplay().getOrientation() == 0)
		        		((RelativeLayout)editPopup.getContentView().findViewById(R.id.rlColor)).setVisibility(View.GONE);
		       	}
	    		else
	    		{
	    			try
	    			{
	    				editPopup.dismiss();
	    			}
	    			catch (Exception e)
	    			{
	    				e.printStackTrace();
	    			}
	    		}
	    	}
	    	uld.close();
    	}
    	else
    	{
    		((LinearLayout)editPopup.getContentView().findViewById(R.id.iconHolder)).setVisibility(View.GONE);
    		
			picturesHolder = (LinearLayout)editPopup.getContentView().findViewById(R.id.llPictures);
			defaultPictureCheckBox = ((CheckBox)editPopup.getContentView().findViewById(R.id.chkDefaultPicture));
			// Unchecking no-default with no marked picture marks the first picture. Checking it
			// removes every marker, so no picture is saved as the default.
			defaultPictureCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					int i;
					
					if (!isChecked)
					{
						boolean userPictureChecked = false;
						
						for (i = 0; i < picturesHolder.getChildCount(); i++)
						{
		    				RelativeLayout r = (RelativeLayout)picturesHolder.getChildAt(i);
		    				if (r.getChildCount() > 1)
		    				{
		    					userPictureChecked = true;
		    					break;
		    				}
		    			}
						
						if (!userPictureChecked)
						{
		    				RelativeLayout r = (RelativeLayout)picturesHolder.getChildAt(0);
    						ImageView imgView = new ImageView(caller);
    						imgView.setTag(-1);
    						r.addView(imgView);
						}
					}
					else
					{
						for (i = 0; i < picturesHolder.getChildCount(); i++)
						{
		    				RelativeLayout r = (RelativeLayout)picturesHolder.getChildAt(i);
		    				if (r.getChildCount() > 1)
		    					r.removeViewAt(1);
		    			}
					}
				}
			});
			
    		// When created from a picture, the name comes from its Matchcode and the position from
    		// its coordinates. The picture itself is added to the holder as in onActivityResult.
    		if (pictureIdToAdd != null)
    		{
    			Cursor uld2 = RoutesService.database.query("select Matchcode, lat, lng from Pictures WHERE ID=" + pictureIdToAdd);
    			if (uld2 != null)
    			{
    				if (uld2.getCount() != 0)
    				{
    					uld2.moveToFirst();
    					EditText txtName = ((EditText)editPopup.getContentView().findViewById(R.id.txtName));
    					txtName.setText(uld2.getString(uld2.getColumnIndex("Matchcode")));
    					((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(Double.toString(uld2.getDouble(uld2.getColumnIndex("lat"))));
    					((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(Double.toString(uld2.getDouble(uld2.getColumnIndex("lng"))));
    				}
    				uld2.close();
    			}
    			
    			ImageView imgView = new ImageView(caller);
				imgView.setImageBitmap(AppMain.loadPictureBitmap(pictureIdToAdd.intValue(), 100, true));
				imgView.setTag(pictureIdToAdd);
				imgView.setPadding(5, 0, 5, 0);
				imgView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						for (int i = 0; i < picturesHolder.getChildCount(); i++)
						{
		    				RelativeLayout r = (RelativeLayout)picturesHolder.getChildAt(i);
		    				if (r.getChildCount() > 1)
		    					r.removeViewAt(1);
		    			}
		    			
						RelativeLayout r = (RelativeLayout)v.getParent();
						ImageView imgView = new ImageView(caller);
						imgView.setTag(-1);
						r.addView(imgView);
						defaultPictureCheckBox.setChecked(false);
					}
				});
				imgView.setOnLongClickListener(new View.OnLongClickListener()
				{
					public boolean onLongClick(View v)
					{
						RelativeLayout m = (RelativeLayout)v.getParent();
						if (m.getChildCount() > 1)
			    			defaultPictureCheckBox.setChecked(true);
						m.removeAllViews();
						picturesHolder.removeView(m);
						if (picturesHolder.getChildCount() == 0)
						{
							((LinearLayout)editPopup.getContentView().findViewById(R.id.llDefaultPicture)).setVisibility(View.GONE);
							defaultPictureCheckBox.setChecked(true);
						}
						return true;
					}
				});
				
				RelativeLayout rv = new RelativeLayout(caller);
				rv.setGravity(Gravity.CENTER);
				rv.addView(imgView, new ViewGroup.LayoutParams(96, 96));
				picturesHolder.addView(rv);
				((LinearLayout)editPopup.getContentView().findViewById(R.id.llDefaultPicture)).setVisibility(View.VISIBLE);
			}
    		else if (curFriendId != null)
    		{
    			// fill in the POI name
    			uld = RoutesService.database.query("SELECT * FROM Friends WHERE ID=" + curFriendId);
    			if (uld != null)
    			{
    				if (uld.getCount() > 0)
    				{
    					uld.moveToFirst();
    					((EditText)editPopup.getContentView().findViewById(R.id.txtName)).setText(uld.getString(uld.getColumnIndex("fullName")));
    					((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLatitude)).setTextWithAffixes(Double.toString(uld.getDouble(uld.getColumnIndex("lat"))));
    					((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLongitude)).setTextWithAffixes(Double.toString(uld.getDouble(uld.getColumnIndex("lng"))));
    				}
    				uld.close();
    			}
    		}
    	}

		// The popup is anchored to Main's map view or to the caller's scrollView. If showing
		// fails, the failure is logged and the listeners below are still attached.
		try
		{
			if (caller instanceof Main)
				editPopup.showAtLocation(((Main)caller).mapView, Gravity.CENTER, 0, 0);
			else
				editPopup.showAtLocation((View) caller.findViewById(R.id.scrollView), Gravity.CENTER, 0, 0);
		}
		catch (Exception ex)
		{
			AppMain.logException(ex);
		}
		
		Button btnPopupSet = (Button)editPopup.getContentView().findViewById(R.id.btnSet);
		btnPopupSet.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					// Saving requires available storage; without it only a size warning appears.
					// Each coordinate must parse, with a comma allowed, or an info dialog appears
					// and the popup stays open.
					if (AppMain.isStorageAvailable())
					{
						EditText txtName = (EditText)editPopup.getContentView().findViewById(R.id.txtName);
						String name = txtName.getText().toString();
				    	EditText txtTag = (EditText)editPopup.getContentView().findViewById(R.id.txtTag);
				    	String tag = txtTag.getText().toString();
				    	int lastPoiId = 0;
				    	Double latitude = 0D, longitude = 0D;
				    	
				    	try
				    	{
				    		latitude = Double.parseDouble(((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLatitude)).getStrippedText().toString().replace(",", "."));
				    	}
				    	catch (Exception ex)
				    	{
				    		AppMain.showInfoDialog(caller, AppMain.getLocaleManager().getString("poi_create_laterror"));
				    		return;
				    	}
				    	
				    	try
				    	{
				    		longitude = Double.parseDouble(((EditTextEx)editPopup.getContentView().findViewById(R.id.txtLongitude)).getStrippedText().toString().replace(",", "."));
				    	}
				    	catch (Exception ex)
				    	{
				    		AppMain.showInfoDialog(caller, AppMain.getLocaleManager().getString("poi_create_lngerror"));
				    		return;
				    	}
				    	int color = 0;
				    	
				    	// A null name tag means a new POI, which is inserted. A returned id of -1
				    	// skips the route and picture links.
				    	if (txtName.getTag() == null)
				    	{
				    		color = (Integer)((ImageView)(editPopup.getContentView().findViewById(R.id.color_valueimage))).getTag();
				    		lastPoiId = RoutesService.database.insertPoi(name, latitude, longitude, tag, color).intValue();
				        	if (lastPoiId != -1)
				        	{
				        		if (curRouteId != null)
				        			RoutesService.database.insertPoiToRoute(lastPoiId, curRouteId);
				        		// Old links for the id are cleared, then one PictureToPoi row is
				        		// written per holder child. The default flag is 1 where the marker
				        		// exists, so three pictures with the second clicked give the flags
				        		// 0, 1, 0.
				        		RoutesService.database.execute("DELETE FROM PictureToPoi WHERE IDPoi=" + lastPoiId);
				        		for (int i = 0; i < picturesHolder.getChildCount(); i++)
				        		{
				    				RelativeLayout r = (RelativeLayout)picturesHolder.getChildAt(i);
				    				int defaultFlag = r.getChildCount() > 1 ? 1 : 0;
				    				RoutesService.database.insertPictureToPoi(((Integer)r.getChildAt(0).getTag()).intValue(), lastPoiId, defaultFlag);
				    			}
				        	}
				    	}
				    	else
				    	{
				    		// The color is taken from whichever color view is visible. The
				    		// portrait layout hides rlColor for an existing POI, so
				    		// color_valueimage2 is used there.
				    		if (((RelativeLayout)editPopup.getContentView().findViewById(R.id.rlColor)).getVisibility() != View.GONE)
				    			color = ((Integer)(((ImageView)(editPopup.getContentView().findViewById(R.id.color_valueimage))).getTag()));
				    		else
				    			color = ((Integer)(((ImageView)(editPopup.getContentView().findViewById(R.id.color_valueimage2))).getTag()));
			    			lastPoiId = Integer.parseInt(txtName.getTag().toString());
				    		RoutesService.database.updatePoi(lastPoiId, name, latitude, longitude, tag, color);
				    	}
						try
						{
							editPopup.dismiss();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
				    	
				    	// When the popup does not finish the caller, the caller refreshes: a POI
				    	// list reloads, and Main adds the POI to the map selection once and
				    	// reloads its POIs.
				    	if (!finish)
				    	{
					    	if (caller.getClass() == POI.class)
					    		((POI)caller).loadPoiList();
					    	else if (caller instanceof Main)
					    	{
					    		if (!AppMain.selectedIds.contains(lastPoiId))
					    			AppMain.selectedIds.add(lastPoiId);
					    		((Main)caller).loadPoisFromDb();
					    	}
				    	}
					}
			    	else
			    		AppMain.showDatabaseSizeWarning(caller);
				}
				catch (Exception e)
				{
		    		// Errors during saving are logged and shown as a toast, and the popup stays in
		    		// whatever state it reached.
		    		Log.e(this.getClass().getName(), "Error during POI saving", e);
					Toast.makeText(caller, e.getMessage(), Toast.LENGTH_LONG).show();
		        }
			}
    	});
    	
    	btnPopup = (Button)editPopup.getContentView().findViewById(R.id.btnCancel);
		btnPopup.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					editPopup.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
    	});
	}
	
	/**
	 * Shares a POI as plain text through a chooser. The message comes from locale templates filled
	 * with the optional name, the creation time, the address, the app name, a map link and a
	 * download link. Nothing is sent when the id has no row.
	 */
	public static void sendPoiLocation(Context ctx, int id)
	{
		Cursor curs;
		
		curs = RoutesService.database.query("select * from Poi where id=" + id);
        if (curs != null)
        {
        	if (curs.getCount() == 0)
        	{
        	}
        	else
        	{
    			curs.moveToFirst();
        		String myplace = curs.getString(curs.getColumnIndex("Name"));
				double lat = curs.getDouble(curs.getColumnIndex("lat"));
        		double lng = curs.getDouble(curs.getColumnIndex("lng"));
        		String email_subject;
        		
        		SimpleDateFormat sdLocal = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
        		// Coordinates go into the map link with dots as decimal separators.
        		String geolink = AppMain.getLocaleManager().getFormattedString("poi_send_message_withlocation", null, "https://www.maps.example/osm?b=" +
        						Double.toString(curs.getDouble(curs.getColumnIndex("lat"))).replace(",", ".") + "&l=" +
        						Double.toString(curs.getDouble(curs.getColumnIndex("lng"))).replace(",", "."));
        		if (!myplace.equals(""))
        			myplace = AppMain.getLocaleManager().getFormattedString("poi_send_message_withname", null, myplace);
        		else
        			myplace = "";
        		String when = sdLocal.format(new Date(curs.getLong(curs.getColumnIndex("created"))));
        		String appname = AppMain.getLocaleManager().getString("app_name");
        		String applink = AppMain.getLocaleManager().getString("download_link");

        		// A fresh reverse geocode is tried first, and the stored address column is used
        		// when it returns an empty string. A non-empty result is wrapped in its own
        		// template.
        		String address = RoutesService.reverseGeocode(new GeoPoint((int)(lat * 1000000), (int)(lng * 1000000)), false, false, false);
                if (address.equals(""))
                  	if (curs.isNull(curs.getColumnIndex("address")) == false)
                  		address = curs.getString(curs.getColumnIndex("address"));
                  	else
                  		address = "";
				if (!address.equals(""))
					address = AppMain.getLocaleManager().getFormattedString("poi_send_message_withaddress", null, address);

        		String email_text = AppMain.getLocaleManager().getFormattedString("poi_send_message2", null, myplace, when, address, appname, geolink, applink);
        		String poiname = curs.getString(curs.getColumnIndex("Name"));
        		// The subject is the first title text alone, or followed by the second title text
        		// and the name when the name is not empty.
        		if (poiname.equals(""))
        			email_subject = AppMain.getLocaleManager().getString("poi_send_title_1");
        		else
        			email_subject = AppMain.getLocaleManager().getString("poi_send_title_1") +
        				AppMain.getLocaleManager().getString("poi_send_title_2") + poiname;
        		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        		emailIntent.setType("text/plain");
        		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, email_subject);
    			// The body goes through Html.fromHtml, so the templates may contain markup that
    			// becomes styled text.
    			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(email_text));
    			ctx.startActivity(Intent.createChooser(emailIntent, AppMain.getLocaleManager().getString("sendlocation")));
  	        }
        }
        curs.close();
	}

    public void onItemClick(View view)
    {
    	try
    	{
	    	AppMain.setConfiguration(POI.this, null);

			// Dispatches toolbar clicks by view id. Unmatched ids go to AppMain.handleMenuClick,
			// and any exception is logged, not shown.
			int id = view.getId();
			if (id == R.id.item_camera)
			{
				AppMain.startCamera(this);
				finish();
			}
			else if (id == R.id.item_deleteallpoi)
				showDialog(30);
			else if (id == R.id.item_newpoi)
			{
		    	// Without a route the editor opens directly. Inside a route, a context menu asks
		    	// whether to create a new POI or link an existing one.
		    	if (routeId == 0)
		    		showPoiEditPopup(POI.this, 0, false, null, routeId == 0 ? null : Long.valueOf(routeId), null);
		    	else
		    		showContextMenu(poiList);
			}
			else if (id == R.id.item_showallpoi)
				showAllPoisOnMap();
			else if (id == R.id.item_poi_showselectedonmap)
				showSelectedOnMap();
			else if (id == R.id.item_selectallrows)
			{
			    // Select-all checks every row's checkbox. Deselect does not uncheck anything; it
			    // clears the map selection and reloads the list, which rebuilds every checkbox
			    // unchecked.
			    if (allSelected == false)
			    {
			    	for (int i = 0; i < poiList.getChildCount(); i++)
			    	{
			    		CheckBox cb = (CheckBox)poiList.getChildAt(i).findViewById(R.id.poi_checkbox);
			    		if (cb != null)
			    			cb.setChecked(true);
			    	}
			    	allSelected = true;
			    }
			    else
			    {
					AppMain.selectedIds.clear();
					AppMain.filterMap = AppMain.MapFilter.ALL;
					
					loadPoiList();
					allSelected = false;
			    }

				updateToolbars();
			}
			else if (id == R.id.item_deleteselectedpoi)
				showDialog(32);
			else if (id == R.id.item_colorpicker)
				showColorPicker();
			else
				AppMain.handleMenuClick(view, this);
			
			updateToolbars();
    	}
    	catch (Exception ex)
    	{
    		AppMain.logException(ex);
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);
    	return true;
    }

    private void showEmptyMessage()
    {
    	AppMain.setConfiguration(POI.this, null);
		// The threshold is two children because in the all-POIs mode the header row and its spacer
		// already make two. The notice therefore appears only when no POI row follows.
		if (poiList.getChildCount() < 2)
		{
			TableRow tableRow = new TableRow(this);
			tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tableRow.setHorizontalGravity(Gravity.CENTER);
			poiList.addView(tableRow);

    		// An empty TextView fills column 0, so the message lands in column 1, which is the
    		// stretchable one.
    		TextView r = new TextView(this);
    		tableRow.addView(r);

        	r = new TextView(this);
    		r.setTypeface(Typeface.DEFAULT_BOLD);
    		r.setGravity(Gravity.CENTER_HORIZONTAL);
    		r.setTextColor(Color.WHITE);
    		r.setTextSize(16);
			if (routeId != 0)
            	r.setText(AppMain.getLocaleManager().getString("route_no_existing_poi"));
			else
            	r.setText(AppMain.getLocaleManager().getString("norecordedpois"));
    		tableRow.addView(r);
		}
		updateTitle();
    }

    private void loadPoiList()
    {
        // The database query runs on a new thread, and every change to views that are shown is
        // posted to the handler in order: clear, rows, then title and empty notice. Rows are
        // inflated on this thread before they are attached.
        new Thread(new Runnable() {
            public void run() {
		    	synchronized (reloadLock) {
		    	try
		    	{
			    	AppMain.setConfiguration(POI.this, null);
		    		
			    	// The first post clears the table and, in the all-POIs mode, adds the header
			    	// row that leads to the POI groups.
			    	handler.post(new Runnable()
					{
			    		@Override
						public void run()
						{
			    			updateTitle();
			    			poiList.removeAllViews();
			    			//show all POI option is visible when we're showing all POIs
			    			if (routeId == 0)
			    				addAllPoisRow();
						}
	    			});

		      	Cursor uld = null;
		      		
		      	// The route query applies only when a route is set and this is not a nested
		      	// picker. Otherwise poiPicturesId and searchText decide which of the two queries
		      	// runs.
		      	if (routeId != 0 && !calledFromPoi)
		      	{
		      		uld = RoutesService.database.query("select Poi.*, PoiToRoute.IDpoi, " +
		      				"PoiToRoute.IDroute from Poi INNER JOIN PoiToRoute ON Poi.ID=PoiToRoute.IDPoi WHERE IDRoute=" + 
		      				routeId + " ORDER BY Name, created DESC");    		
		      	}
		      	else
		      	{
		      		if (poiPicturesId == 0)
		      		{
						String criteria = "";
						if (!searchText.equals(""))
							criteria = "WHERE UPPER(name) LIKE UPPER('%" + searchText.replace("'", "''") + "%')";
						uld = RoutesService.database.query("select * from poi " + criteria + " order by name");
		      		}
		      		else
		      		{
						String criteria = "";
						if (!searchText.equals(""))
							criteria = " AND UPPER(Poi.name) LIKE UPPER('%" + searchText.replace("'", "''") + "%')";
						uld = RoutesService.database.query("select * from poi INNER JOIN " +
								"PictureToPoi ON poi.ID=PictureToPoi.IDPoi " +
								"WHERE IDPicture=" + poiPicturesId + criteria + " order by name");
		      		}
		      	}
		      	
		      	if (uld != null)
		      	{
		      		if (uld.getCount() != 0)
		      		{
		        		uld.moveToFirst();
						do
						{
							LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
							final TableRow row = (TableRow)inflater.inflate(R.layout.poi_row, null);
							row.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// In selection mode the click returns the POI id with a result
									// code that depends on the caller: 2001 for pictures, 10 with
									// the friend id for friends, 555 for picture groups, 6666 for
									// the POI picker, and RESULT_OK for the route planner.
									selectedRow = (TableRow)v;
									if (calledFromPictures || calledFromFriends || calledFromPictureGroups || calledFromPoi || calledFromRoutePlanner)  //selection mode 
									{
										if (calledFromPictures)
										{
											Intent i = new Intent();
											i.putExtra("poiId", Integer.parseInt(selectedRow.getTag().toString()));
											setResult(2001, i);
											finish();
										}
										else if (calledFromFriends)
										{
											Intent i = new Intent();
											i.putExtra("poiId", Integer.parseInt(selectedRow.getTag().toString()));
											i.putExtra("friendId", getIntent().getExtras().getInt("friendId", 0));
											setResult(10, i);
											finish();
										}
										else if (calledFromPictureGroups)
										{
											Intent i = new Intent();
											i.putExtra("poiId", Integer.parseInt(selectedRow.getTag().toString()));
											setResult(555, i);
											finish();
										}
										else if (calledFromPoi)
										{
											Intent i = new Intent();
											i.putExtra("poiId", Integer.parseInt(selectedRow.getTag().toString()));
											setResult(6666, i);
											finish();
										}
										else if (calledFromRoutePlanner)
										{
											Intent i = new Intent();
											i.putExtra("poiId", Integer.parseInt(selectedRow.getTag().toString()));
											setResult(RESULT_OK, i);
											finish();
										}
									}
									else
										showPoiEditPopup(POI.this, Integer.parseInt(selectedRow.getTag().toString()), false, null, null, null);
								}
						    });		
							// Outside selection mode a long click toggles the row's checkbox. In
							// selection mode it only sets selectedRow.
							row.setOnLongClickListener(new View.OnLongClickListener()
							{
								public boolean onLongClick(View v)
								{
									selectedRow = (TableRow)v;
									if (calledFromPictures || calledFromFriends || calledFromPictureGroups || calledFromPoi || calledFromRoutePlanner)  //selection mode 
										return true;
									
									CheckBox cb = (CheckBox)selectedRow.findViewById(R.id.poi_checkbox);
									if (cb != null)
										cb.performClick();
									
									return true;
								}
							});
						    	
							// The row, the image and the checkbox each carry the POI id as a tag,
							// and clicks, bulk actions and map toggles read it from there.
							row.setTag(Integer.valueOf(uld.getInt(uld.getColumnIndex("ID"))));
							final ImageView imView = (ImageView)row.findViewById(R.id.poi_image);
							imView.setTag(uld.getInt(uld.getColumnIndex("ID")));
							imView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent i = new Intent(POI.this, PictureGallery.class);
							        i.putExtra("type", "POI");
						       		i.putExtra("id", (Integer)v.getTag());
							        startActivity(i);
							    }
						    });		
							// A long press on the image toggles the POI in the map selection and
							// shows or clears the red pin. The row is found two parents up, which
							// assumes the image sits one container below the row.
							imView.setOnLongClickListener(new View.OnLongClickListener()
							{
								public boolean onLongClick(View v)
								{
					        		if (!AppMain.selectedIds.contains(Integer.parseInt(v.getTag().toString())))
					        		{
					        			AppMain.selectedIds.add(Integer.parseInt(v.getTag().toString()));
					        			AppMain.filterMap = AppMain.MapFilter.ALL;
					        		}
					        		else
					        		{
						      			AppMain.selectedIds.remove(AppMain.selectedIds.indexOf(Integer.parseInt(v.getTag().toString())));
						      			AppMain.filterMap = AppMain.MapFilter.ALL;
					        		}
									TableRow row = (TableRow)v.getParent().getParent();
					    			ImageView iv = (ImageView)row.findViewById(R.id.poi_pinimage);
					        		if (!AppMain.selectedIds.contains(Integer.parseInt(v.getTag().toString())))
					        			iv.setImageDrawable(null);
					        		else
					        			iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("red_pin"));

					        		return true;
								}
						    });		
							
							ImageView pinView = (ImageView)row.findViewById(R.id.poi_pinimage);
			        		if (!AppMain.selectedIds.contains(uld.getInt(uld.getColumnIndex("ID"))))
			        			pinView.setImageDrawable(null);
			        		else
			        			pinView.setImageDrawable(AppMain.getLocaleManager().getDrawable("red_pin"));
	
		                	final int poiId = uld.getInt(uld.getColumnIndex("ID"));
			        		int pinColor;
			        		// A null color falls back to the highlight color. It becomes the
			        		// background behind the default icon.
			        		if (uld.isNull(uld.getColumnIndex("color")))
			        			pinColor = AppMain.HIGHLIGHT_COLOR;
			        		else
			        			pinColor = uld.getInt(uld.getColumnIndex("color"));
			        		
			        		final int poiColor = pinColor;
							// Runs on the UI thread through the handler. It queries the POI's
							// default picture and shows its thumbnail scaled to 48. With no
							// default or no thumbnail, the default icon is shown on the POI color.
							handler.post(new Runnable()
							{
								public void run()
								{
						    		String spdq2 = "SELECT Pictures.thumbnail, Pictures.orientation FROM Pictures INNER JOIN PictureToPoi ON " +
						    			"Pictures.ID=PictureToPoi.IDPicture WHERE PictureToPoi.IDPoi=" + poiId +
						    			" AND PictureToPoi.defaultPic IS NOT NULL AND PictureToPoi.defaultPic=1" +
						    			" ORDER BY PictureToPoi.defaultPic DESC";
									
						    		Cursor uld2 = RoutesService.database.query(spdq2);

						    		if (uld2.getCount() == 0)
						    		{
						    			imView.setImageBitmap(defaultIcon);
						    			imView.setBackgroundColor(poiColor);
						    		}
						    		else
						    		{
						    			uld2.moveToFirst();
						    			if (uld2.isNull(uld2.getColumnIndex("thumbnail")))
						    			{
							    			imView.setImageBitmap(defaultIcon);
							    			imView.setBackgroundColor(poiColor);
						    			}
						    			else
						    			{
							    			imView.setImageBitmap(AppMain.scaleBitmap(AppMain.getPicture(uld2.getBlob(uld2.getColumnIndex("thumbnail")), 1,
							    					Integer.valueOf(uld2.getInt(uld2.getColumnIndex("orientation")))), 48.0F));
						    			}
						    		}
						    		uld2.close();
								}
							});
			        		
				        	final TextView nameView = (TextView)row.findViewById(R.id.poi_name);
				        	
				        	final String poiName = uld.getString(uld.getColumnIndex("Name"));
							handler.post(new Runnable()
							{
								public void run()
								{
						        	// An empty name hides the name view rather than showing a
						        	// blank line. Empty tags are treated the same way below.
						        	if (!poiName.equals(""))
						        	{
						        		nameView.setText(poiName);
						        	}
						        	else
						        	{
						        		nameView.setVisibility(TableRow.GONE);
						        	}
								}
							});
				        	
							final SimpleDateFormat sdLocal = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
							final TextView dateView = (TextView)row.findViewById(R.id.poi_date);
					        
							// The created column holds epoch milliseconds, which is formatted as
							// day/month/year and time.
							final Long dateTicks = uld.getLong(uld.getColumnIndex("created"));
							handler.post(new Runnable()
							{
								public void run()
								{
									dateView.setText(sdLocal.format(new Date(dateTicks)));
								}
							});
							
							final String address = uld.getString(uld.getColumnIndex("address"));
							final int latitudeValue = (int)(uld.getDouble(uld.getColumnIndex("lat")) * 1000000);
							final int longitudeValue = (int)(uld.getDouble(uld.getColumnIndex("lng")) * 1000000);
							// The stored address is shown at once. An AddressLookupTask then
							// geocodes the position again and replaces the text if the result is
							// not empty.
							final Runnable runnable = new Runnable() {
								 public void run() 
								 {
									final TextView txt2 = (TextView)row.findViewById(R.id.poi_address);
						        	txt2.setTag(poiId);
						        	
						        	if (address != null)
						        		txt2.setText(address);
						        	
						        	HashMap<TextView, GeoPoint> hm = new HashMap<TextView, GeoPoint>();
						        	hm.put(txt2, new GeoPoint(latitudeValue, longitudeValue));

						        	try
						        	{
							        	new AddressLookupTask().execute(new HashMap[] { hm });
						        	}
						        	catch (Exception e)
						        	{
						        	}
								 }
							};
							handler.post(runnable);
						      
							NumberFormat format = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage())));
							format.setMinimumIntegerDigits(2);
							format.setMinimumFractionDigits(6);
							format.setMaximumFractionDigits(6);
							
							final String tag = uld.isNull(uld.getColumnIndex("tag")) ? "" : uld.getString(uld.getColumnIndex("tag"));
							final TextView tagsView = (TextView)row.findViewById(R.id.poi_tags);
							handler.post(new Runnable()
							{
								public void run()
								{
					        		if (!tag.equals(""))
						        	{
						        		tagsView.setText(tag);
						        	}
						        	else
						        	{
						        		tagsView.setVisibility(TableRow.GONE);
						        	}
								}
							});
							
							final CheckBox cb = (CheckBox)row.findViewById(R.id.poi_checkbox);
							cb.setTag(Integer.valueOf(uld.getInt(uld.getColumnIndex("ID"))));
							if (AppMain.selectedIds != null)
							{
					        	if (AppMain.selectedIds.contains(uld.getInt(uld.getColumnIndex("ID"))))
					        	{
									handler.post(new Runnable()
									{
										public void run()
										{
										}
									});
					        	}
							}
					    	((LinearLayout)row.findViewById(R.id.checkbox_holder)).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									((CheckBox)((LinearLayout)v).findViewById(R.id.poi_checkbox)).performClick();
								}
							});
					    	// Checkboxes appear only outside selection mode, which matches the
					    	// hidden bulk buttons.
					    	handler.post(new Runnable()
					    	{
					    		public void run()
					    		{
							    	if (!calledFromPictures && !calledFromFriends && !calledFromPictureGroups && !calledFromPoi && !calledFromRoutePlanner)
							    		cb.setVisibility(View.VISIBLE);
							    	else
										cb.setVisibility(View.GONE);
					    		}
					    	});
							// Added once this thread has set the row up: a shown row's views are the UI thread's.
							handler.post(new Runnable()
							{
								public void run()
								{
									poiList.addView(row);
								}
							});
							final TableRow trSpacer = new TableRow(POI.this);
							trSpacer.setBackgroundColor(Color.LTGRAY);
							trSpacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							trSpacer.setMinimumHeight(1);
							
							handler.post(new Runnable()
							{
								public void run()
								{
						    		poiList.addView(trSpacer);
								}
							});
					       } while (uld.moveToNext());
		      		}
		      	}
				uld.close();

				// After all rows are queued, the title shows either the count or, during a search,
				// the search-results label, and the empty notice is added if needed.
				handler.post(new Runnable()
				{
					public void run()
					{
			            if (searchText.equals(""))
			            	updateTitle();
			            else
			            	setTitle(AppMain.getLocaleManager().getString("pois_search_results"));
						showEmptyMessage();
					}
				});
		    	}
		    	catch (Exception e)
		    	{
		    		// A failure stops adding rows but keeps the ones already posted, and the error
		    		// is logged.
		    		Log.e(this.getClass().getName(), "Error during creating a POI list", e);
		    		AppMain.logException(e);
		    	}
		    	}
            }
		}).start();
    }

    /**
     * Resolves one address per task. The input map has one entry, the address view and its
     * GeoPoint. doInBackground geocodes off the UI thread and saves a non-empty result into the
     * POI row, and onPostExecute writes it into the view.
     */
    private class AddressLookupTask extends AsyncTask
    {
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params)
		{
			return resolveAddress((HashMap<TextView, GeoPoint>[])params);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result)
		{
			showAddress((HashMap<TextView, String>)result);
		}

		protected HashMap<TextView, String> resolveAddress(HashMap<TextView, GeoPoint>... params)
		{
			TextView view = null;
			try
			{
				// The POI id comes from the view's tag, which was set to poiId before the task
				// started. Any failure is logged and returns null.
				view = (TextView)(params[0].keySet().toArray()[0]);
				GeoPoint geoPoint = params[0].get(view);
				Integer id = (Integer)view.getTag();
				String address = RoutesService.reverseGeocode(geoPoint, false, false, false);
				if (!address.equals(""))
					RoutesService.database.updatePoiAddress(id.intValue(), address);

				HashMap<TextView, String> hm = new HashMap<TextView, String>();
				hm.put(view, address);
				return hm;
			}
			catch (Exception e)
			{
				AppMain.logException(e);
			}
			return null;
		}
		
		protected void showAddress(HashMap<TextView, String> params)
		{
			try
			{
				// A null map or an empty address leaves the view's text unchanged, and exceptions
				// here are ignored.
				TextView view = (TextView)(params.keySet().toArray()[0]);
				if (!params.get(view).equals(""))
					view.setText(params.get(view));
			}
			catch (Exception e)
			{
			}
		}
    }
    
	/**
	 * Header row shown when all POIs are listed. Clicking the row or its icon opens PoiGroups, and
	 * the checkbox, date, address and tag views are hidden.
	 */
	private void addAllPoisRow()
	{
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		TableRow row = (TableRow)inflater.inflate(R.layout.poi_row, null);
		poiList.addView(row);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(POI.this, PoiGroups.class);
				startActivity(intent);
			}
	    });		

		ImageView iv = (ImageView)row.findViewById(R.id.poi_image);
		iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_list_poi"));
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(POI.this, PoiGroups.class);
				startActivity(intent);
		    }
	    });		
		
		TextView txt = (TextView)row.findViewById(R.id.poi_name);
    	txt.setText(AppMain.getLocaleManager().getString("allassignedpoi"));
    	
    	CheckBox cb = (CheckBox)row.findViewById(R.id.poi_checkbox);
    	cb.setVisibility(View.GONE);
    	
    	cb = (CheckBox)row.findViewById(R.id.poi_checkbox);
    	cb.setVisibility(View.GONE);

    	row.findViewById(R.id.poi_date).setVisibility(View.GONE);
    	row.findViewById(R.id.poi_address).setVisibility(View.GONE);
    	row.findViewById(R.id.poi_tags).setVisibility(View.GONE);
		
		TableRow trSpacer = new TableRow(this);
		trSpacer.setBackgroundColor(Color.LTGRAY);
		trSpacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		trSpacer.setMinimumHeight(1);
		
		poiList.addView(trSpacer);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
	    // Back first closes an open toolbar panel and consumes the key. Only when no panel is
	    // visible does the default handling run.
	    if ((keyCode == KeyEvent.KEYCODE_BACK))
	    {
	    	if (toolbar != null)
	    	{
	    		if (toolbar.isAnyPanelVisible())
	    		{
		    		toolbar.hideNavigationAndDashboard();
		    		return true;
	    		}
	    	}
	    }
	    return super.onKeyUp(keyCode, event);
	}

	/**
	 * Item ids 1 and 2 come back through onMenuItemSelected.
	 */
	public void showContextMenu(LinearLayout anchorView)
	{
		Log.e("onCreateContextMenu()", "ENTER!!!");
		
		AppMain.setConfiguration(POI.this, null);
        ContextMenu menu = new ContextMenu(POI.this, anchorView);
        menu.addItem(AppMain.getLocaleManager().getString("poigroup_createpoi"), 1);
        menu.addItem(AppMain.getLocaleManager().getString("poigroup_use_existing_poi"), 2);
        menu.show();
	}
	
    @Override
    public boolean onMenuItemSelected(int i)
    {
    	AppMain.setConfiguration(POI.this, null);
    	// Id 1 opens the editor with the current route, so a saved POI is linked to it. Id 2 opens
    	// a nested POI list in picker mode with request code 6666, and that list returns result
    	// code 6666.
    	if (i == 1) //create new poi
    	{
        	showPoiEditPopup(POI.this, 0, false, null, routeId == 0 ? null : Long.valueOf(routeId), null);
    	}
    	else if (i == 2) //use existing poi
    	{
			Intent intent = new Intent(POI.this, POI.class);
			intent.putExtra("calledFromPoi", true);
			startActivityForResult(intent, 6666);
    	}
		return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// The menu key opens the app menu and then still passes the key to the default handling.
    	if (keyCode == KeyEvent.KEYCODE_MENU)
    	{
    		AppMain.openAppMenu(POI.this, toolbar);
    	}
		return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Opens a color picker that starts at the highlight color. A color change writes that color to
     * all checked POIs, dismisses the picker and reloads the list. With nothing checked, only the
     * reload happens.
     */
    private void showColorPicker()
    {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		final PopupWindow dialog = new PopupWindow(inflater.inflate(R.layout.dialog_color_picker2, null, false), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		Resources.Theme theme = getResources().newTheme();
        theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
        TypedArray ta = theme.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
        dialog.setBackgroundDrawable(ta.getDrawable(0));
		((LinearLayout)dialog.getContentView().findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
        
		ColorPicker colorPicker = (ColorPicker)dialog.getContentView().findViewById(R.id.picker);
		SVBar colorBar = (SVBar)dialog.getContentView().findViewById(R.id.svbar);
		colorPicker.addSVBar(colorBar);
		colorPicker.setColor(AppMain.HIGHLIGHT_COLOR);
		
		try
		{
			dialog.showAtLocation((View) findViewById(R.id.scrollView), Gravity.CENTER, 0, 0);
		}
		catch (Exception ex)
		{
			AppMain.logException(ex);
		}
    	colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener()
		{
			@Override
			public void onColorChanged(int color)
			{
		    	try
		    	{
			    	String identifiers = "";
			    	for (int i = 0; i < poiList.getChildCount(); i++)
			    	{
			    		TableRow row = (TableRow)poiList.getChildAt(i);
			    		if (row != null)
			    		{
				    		CheckBox cb = (CheckBox)row.findViewById(R.id.poi_checkbox);
				    		if (cb != null)
				    		{
				    			if (cb.isChecked() == true && cb.getTag() != null)
				    			{
									identifiers += Integer.toString(((Integer)cb.getTag()).intValue()) + ",";
				    			}
				    		}
			    		}
			    	}
					if (identifiers.length() > 0)
					{
			    		identifiers = identifiers.substring(0, identifiers.length() - 1);
						RoutesService.database.execute("UPDATE POI SET color=" + color + " WHERE ID IN (" + identifiers + ")");
					}
			    	
					try
					{
						dialog.dismiss();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					loadPoiList();
		    	}
		    	catch (Exception e)
		    	{
		    		AppMain.logException(e);
		    	}
			}
       });
    }
    
    private void updateTitle()
    {
        // The count covers the whole Poi table, even when the list shows only one route's POIs. In
        // selection mode the title is left unchanged.
        if (!calledFromFriends && !calledFromPictures && !calledFromPictureGroups && !calledFromPoi && !calledFromRoutePlanner)
        	setTitle(AppMain.getLocaleManager().getString("shortpoi") + " (" + RoutesService.database.countRows("Poi") + ")");
    }
}
