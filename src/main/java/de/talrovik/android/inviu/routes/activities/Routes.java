/*
 * Lists the stored routes in a table and lets the user search, select, delete, export, chart, map
 * and edit them, and build a custom route out of recorded points in a time range. All route data
 * comes from the shared RoutesService.database, and route points loaded for the map go into
 * AppMain.itemsByType, keyed by route id. loadRouteList builds the rows on a worker thread under
 * reloadLock and posts every visible change through uiHandler. Once the rows are posted, an
 * AddressLookupTask fills in their start and end addresses. When the intent carries any calledFrom
 * flag, clicking a row returns that route's id as the activity result and finishes. Otherwise the
 * click opens the edit popup, whose click* handlers copy currentRouteId into selectedRouteId
 * before acting.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlSerializer;

/**
 * Displays routes recorded so far, allows to create custom routes
 * 
 * @ClassName   Routes
 *
 */

public class Routes extends Activity {

	/**
	 * Taken from the current layout after every setContentView. It receives activity results and
	 * back-key handling.
	 */
	ToolbarLayout toolbar;
	/**
	 * The table of route rows, each followed by a one-pixel divider row. It is looked up again in
	 * onStart and onConfigurationChanged because both can replace the content view.
	 */
	TableLayout routeList;
	/**
	 * Shared by the show-on-map actions and custom route creation. It is dismissed from the worker
	 * thread that finishes the job.
	 */
	ProgressDialog progressDialog=null;
	/**
	 * Holds the most recently created popup, which is either the custom-route, search or
	 * route-edit popup. onResume, onConfigurationChanged and delete dialog 20 act on whichever one
	 * is held.
	 */
	PopupWindow popupWindow;
	ImageView pictureIcon;
	ImageView poiIcon;
	LinearLayout pictureLayout;
	/**
	 * These twelve date and time fields are shared by the custom-route popup and the search popup.
	 * Each popup reassigns them to its own views when it is built, so they always point at the
	 * last popup shown.
	 */
	EditText startDayInput;
	EditText startMonthInput;
	EditText startYearInput;
	EditText startHourInput;
	EditText startMinuteInput;
	EditText startSecondInput;
	EditText endDayInput;
	EditText endMonthInput;
	EditText endYearInput;
	EditText endHourInput;
	EditText endMinuteInput;
	EditText endSecondInput;
	EditText routeNameInput;
	/**
	 * The row last clicked or long-clicked. Delete dialog 20 detaches exactly this row from its
	 * table.
	 */
	TableRow selectedRow;
	/**
	 * The route that exports, the graph, the action chooser and delete dialog 20 operate on.
	 * loadRouteList sets it to null and then to each row's id in turn, so after a load it holds
	 * the last row's id, or null when no route matched.
	 */
	Integer selectedRouteId = null;
	/**
	 * Read from the intent extras in onCreate and false when absent. If any of the six flags is
	 * true, the activity runs in selection mode: the title changes, management buttons are hidden
	 * and a row click returns a result.
	 */
	Boolean calledFromPictures = false;
	Boolean calledFromFriends = false;
	Boolean calledFromPictureGroups = false;
	Boolean calledFromPoi = false;
	Boolean calledFromPoiGroups=false;
	Boolean calledFromMainPoi=false;
	/**
	 * Returned in the result alongside the route id only when calledFromMainPoi is set.
	 */
	Integer poiId=0;
	/**
	 * Read from the extras on each onStart and consumed by onWindowFocusChanged, which resets it
	 * to 0 so the edit popup opens once.
	 */
	int editRouteId=0;
	/**
	 * When not empty, loadRouteList filters by name and ignores the date filters.
	 */
	String searchName="";
	/**
	 * Decides whether the select-all button shows the select or the deselect icon and text, and
	 * which action its click takes.
	 */
	Boolean allSelected=false;
	/**
	 * Serialises loadRouteList threads, so a second reload waits until the first one has finished
	 * clearing addressViews and building its rows.
	 */
	private final Object reloadLock = new Object();
	/**
	 * The route shown in the edit popup. Its click handlers copy it into selectedRouteId, because
	 * the list reload can overwrite selectedRouteId while the popup is open.
	 */
	int currentRouteId=0;
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread in the
	 * order they were posted.
	 */
	Handler uiHandler=new Handler();
	/**
	 * Set by the search popup and null when that field could not be parsed. A null bound adds no
	 * condition to the query.
	 */
	Date filterStartDate;
	Date filterEndDate;
	Bitmap defaultThumbnail;
	/**
	 * One single-entry map per listed route, from route id to its [from, to] address TextViews.
	 * loadRouteList fills it, the lookup task reads it, and it is cleared after the addresses are
	 * shown, on failure and on destroy.
	 */
	private ArrayList<HashMap<Integer,ArrayList<TextView>>> addressViews=new ArrayList<HashMap<Integer,ArrayList<TextView>>>();
	
	/** 
	 * Reads defaultThumbnail from image resources. Checks calledFrom*** from Intent to return reasult of 
	 * route selection to proper activity called.
	 * 
	 * @param savedInstanceState	Bundle object containing the activity's previous state
	 * 
	 * @return      			void
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		//set default thumbnail
		Drawable dr=AppMain.getLocaleManager().getDrawable("icon_route_inactive");
		// The cast requires the resource to be a BitmapDrawable; any other drawable type throws
		// ClassCastException here.
		Bitmap bitmap = ((BitmapDrawable)dr).getBitmap();
		defaultThumbnail=bitmap;
		
		// onStart reads AppMain.preferences without a check, so it is created here in case this
		// activity runs before anything else has set it.
		if(AppMain.preferences==null)
		{
			AppMain.preferences=PreferenceManager.getDefaultSharedPreferences(this);
			AppMain.prefsEditor=AppMain.preferences.edit();
		}
		// Extras are read before super.onCreate. Keys that are missing fall back to false, or to 0
		// for poiId.
		if(this.getIntent().getExtras()!=null)
		{
			calledFromPictures=this.getIntent().getExtras().getBoolean("calledFromPictures",false);
			calledFromPictureGroups=this.getIntent().getExtras().getBoolean("calledFromPictureGroups",false);
			calledFromFriends=this.getIntent().getExtras().getBoolean("calledFromFriends",false);
			calledFromPoi=this.getIntent().getExtras().getBoolean("calledFromPoi",false);
			calledFromPoiGroups=this.getIntent().getExtras().getBoolean("calledFromPoiGroups",false);
			calledFromMainPoi=this.getIntent().getExtras().getBoolean("calledFromMainPoi",false);
			poiId=this.getIntent().getExtras().getInt("poiId",0);
		}
		super.onCreate(savedInstanceState);

		//Choose the layout by the display orientation
		Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Width greater than height selects the landscape layout; a square or taller display gets
		// the portrait layout.
		if(display.getWidth()>display.getHeight())
			setContentView(R.layout.routes_land);
		else
			setContentView(R.layout.routes);	
		toolbar = (ToolbarLayout)this.findViewById(R.id.toolbar_layout);
		
		// Every later database call goes through RoutesService.database unchecked, so an instance
		// is created here if none exists yet.
		if(RoutesService.database==null)
		{
			RoutesService.database=new RouteDatabase();
		}
		
		AppMain.setConfiguration(this, this.getIntent());
	}
	
	@Override
	protected void onDestroy(){
		// Drops the row view references held for the address lookup so they do not outlive the
		// activity.
		addressViews.clear();
		super.onDestroy();
	}
	
	/** 
	 * Applies the screen settings, removes empty routes, reloads the list of routes and sets the title
	 * depending on the activity which called Routes activity (calledFrom*** variables)
	 * 
	 * @return      			void
	 */
	@Override
	public void onStart(){
		// Applies the keep-screen-on preference, which defaults to false when it was never set.
		Options.setKeepScreenOn(this, AppMain.preferences.getBoolean("toggle_screenstate", false));
		AppMain.setConfiguration(this, this.getIntent());
		super.onStart();
		// Runs before loadRouteList so that the rows and the title count are built after empty
		// routes are gone.
		RoutesService.database.deleteEmptyRoutes();

		routeList = (TableLayout) findViewById(R.id.listOfRoutes);
		// Column 1 both shrinks and stretches, so it absorbs the width left over by the other
		// cells of each row.
		routeList.setColumnShrinkable(1, true);
		routeList.setColumnStretchable(1, true);
		// Returns at once; the rows appear later through posts from the worker thread.
		loadRouteList();
		if(getIntent().getExtras()!=null)
		{
			// The extra is removed after reading, so a later onStart, for example after returning
			// from another activity, does not open the edit popup a second time.
			editRouteId=getIntent().getExtras().getInt("editRouteId",0);
			getIntent().removeExtra("editRouteId");
		}
		
		// In selection mode the title asks the user to pick a route. updateTitle does nothing in
		// that mode, so the title is set here directly.
		if (calledFromFriends || calledFromPictures || calledFromPictureGroups || calledFromPoiGroups || calledFromPoi || calledFromMainPoi)
		{
			this.setTitle(AppMain.getLocaleManager().getString("routes_click_to_select"));
		}
		else
		{
			updateTitle();
		}
	}
	
	/** 
	 * Passes the result to the toolbar and, when a picture was taken, adds its thumbnail to the
	 * picture layout (clicking the thumbnail removes it again)
	 * 
	 * @param requestCode   	Code of request to process
     * @param resultCode 		Code of result which was returned
     * @param data 				Additional parameter to be transferred with result
	 * 
	 * @return      			void
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// The toolbar sees every result before this activity handles its own result code.
		if(toolbar!=null) toolbar.onActivityResult(requestCode, resultCode, data);
		AppMain.setConfiguration(this,null);
		// Result code 1234 carries a pictureId extra. Its bitmap is loaded at size 100 and tagged
		// with the id, and a click on the thumbnail removes it from pictureLayout again.
		if (resultCode==1234)
		{
			ImageView picture=new ImageView(this);
			picture.setImageBitmap(AppMain.loadPictureBitmap(data.getExtras().getInt("pictureId"),100,true));
			picture.setTag(data.getExtras().getInt("pictureId"));
			picture.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					pictureLayout.removeView(v);
				}
			});
			pictureLayout.addView(picture, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 
	 * Opens the edit popup of the route passed as "editRouteId" once the window has the focus
	 * 
	 * @param hasFocus   	True - received the focus, false - lost the focus
	 * 
	 * @return      		void
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Focus changes happen often, so editRouteId is reset to 0 after use. Passing true makes
		// dismissing the popup finish the activity.
		if(editRouteId!=0)
		{
			selectedRouteId=editRouteId;
			showRouteEditPopup(true, selectedRouteId);
			editRouteId=0;
		}
	} 
	
	
	/** 
	 * Prepares dialogs to be shown
	 * 
	 * @param id   	Id of a dialog to be shown
	 * 
	 * @return      Dialog to be shown
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// showDialog caches the dialog it gets back for each id, so listeners must read
		// selectedRouteId at click time, as these do, rather than capture it. Id 31 returns null,
		// so it is not cached and its popup is rebuilt every time.
		AppMain.setConfiguration(this,null);
		final Dialog dialog;
		// Dialog ids: 1 picks the export format, 3 offers graph, map or export, 20 deletes one
		// route, 30 deletes all routes, 31 opens the custom-route popup and 32 deletes the checked
		// routes.
		switch(id) {
		case 1:
			return new AlertDialog.Builder(this).setTitle(AppMain.getLocaleManager().getString("exportas")).setItems(
					 new String[] {AppMain.getLocaleManager().getString("kml"), AppMain.getLocaleManager().getString("gpx")}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
				      
				      // Index 0 exports KML and index 1 exports GPX, both with an info message and
				      // the default file name.
				      if (which==0) {exportKml(false,null);}else if (which==1) {exportGpx(false,null);}	    	  
				    }
				    }).create();
		case 3:
			return new AlertDialog.Builder(this).setTitle(AppMain.getLocaleManager().getString("choose")).setItems(
					 new String[] {AppMain.getLocaleManager().getString("showgraph"), AppMain.getLocaleManager().getString("showrouteonmap"), AppMain.getLocaleManager().getString("exporttosdcard")}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
				      
				      // The option indices follow the order of the item strings: 0 graph, 1 map,
				      // which finishes and opens Main, and 2 the export-format dialog 1.
				      switch(which) {
				      case 0:
				    	  openRouteGraph();
				    	  break;
				      case 1:
				    	  loadRouteOnMap(selectedRouteId,true);
				    	  break;
				      case 2:
				    	  showDialog(1);
				    	  break;
				      } 
				    }
				    }).create();
		case 20:
			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
		 
			((LinearLayout)dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			((TextView)dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
			((TextView)dialog.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("deleteroutemessage"));
		 
			Button btnNo = (Button)dialog.findViewById(R.id.btnNo);
			btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btnNo.setText(AppMain.getLocaleManager().getString("no"));		
			btnNo.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		 
			Button btnYes = (Button)dialog.findViewById(R.id.btnYes);
			btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btnYes.setText(AppMain.getLocaleManager().getString("yes"));					
			btnYes.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Deletion goes ahead when pendingConfirm is non-null and false, or when
					// lastPollMillis differs from the selected id. Otherwise the
					// activeroutedeletion toast is shown and the route is kept.
					if((AppMain.pendingConfirm!=null && !AppMain.pendingConfirm)||AppMain.lastPollMillis.longValue()!=selectedRouteId.intValue())
					{
						// The route's points, the route row and its picture links are deleted, all
						// matched by the same id.
						RoutesService.database.execute("delete from RouteData where routeId="+Integer.toString(selectedRouteId));
						RoutesService.database.execute("delete from Route where id="+Integer.toString(selectedRouteId));
						RoutesService.database.execute("delete from PictureToRoute where IDRoute="+Integer.toString(selectedRouteId));
						// selectedRow may be null or may have no parent table, for example after a
						// list reload. The exception is only logged and the database deletion
						// stands.
						try
						{
							((TableLayout)selectedRow.getParent()).removeView(selectedRow);
						}
						catch(Exception e)
						{
							AppMain.logException(e);
						}
						if(AppMain.itemsByType!=null)
						{
							// The loop breaks right after removing the key, so the keySet iterator
							// is never advanced after the map has been changed.
							for(int j: AppMain.itemsByType.keySet()) {
								if(j==selectedRouteId.intValue()){
									AppMain.itemsByType.remove(j);
									AppMain.filterMap=AppMain.MapFilter.ALL;
									break;
								}
							}
						}
						// Closes the edit popup the delete was started from, since it would show a
						// route that no longer exists.
						if(popupWindow!=null)
							popupWindow.dismiss();
						// Shows the "no recorded routes" row if the table is now empty. It also
						// refreshes the count in the title.
						addEmptyRowIfNeeded();
					}
					else
					{
						Toast.makeText(Routes.this, AppMain.getLocaleManager().getString("activeroutedeletion"), Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
					}
			});		 
			return dialog;
		case 30:
			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
		 
			((LinearLayout)dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			((TextView)dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
			((TextView)dialog.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("deleteallroutesmessage"));
		 
			Button btnNo1 = (Button)dialog.findViewById(R.id.btnNo);
			btnNo1.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btnNo1.setText(AppMain.getLocaleManager().getString("no"));		
			btnNo1.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		 
			Button btnYes1 = (Button)dialog.findViewById(R.id.btnYes);
			btnYes1.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btnYes1.setText(AppMain.getLocaleManager().getString("yes"));					
			btnYes1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With pendingConfirm null or false, every route, point and picture link is
					// deleted. Otherwise all rows except the one whose id equals lastPollMillis
					// are deleted, and a toast follows when that value is not 0.
					if(AppMain.pendingConfirm==null || !AppMain.pendingConfirm)
					{
						RoutesService.database.execute("delete from RouteData");
						RoutesService.database.execute("delete from Route");
						RoutesService.database.execute("delete from PictureToRoute");
					}
					else
					{
						RoutesService.database.execute("delete from RouteData WHERE routeId<>"+AppMain.lastPollMillis);
						RoutesService.database.execute("delete from Route WHERE ID<>"+AppMain.lastPollMillis);
						RoutesService.database.execute("delete from PictureToRoute where IDRoute<>"+AppMain.lastPollMillis);
						if(AppMain.lastPollMillis!=0)
							Toast.makeText(Routes.this, AppMain.getLocaleManager().getString("activeroutedeletion"), Toast.LENGTH_SHORT).show();
					}					
					// The table is rebuilt from the database, and all map data is dropped,
					// including the data of any route that was kept.
					routeList.removeAllViews();
					AppMain.itemsByType.clear();
					AppMain.filterMap=AppMain.MapFilter.ALL;
					dialog.dismiss();
					loadRouteList();
				}
			});		 
			return dialog;			
		case 31:
			showCustomRouteDialog();
			break;
		case 32:
			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
		 
			((LinearLayout)dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			((TextView)dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
			((TextView)dialog.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("deleteselectedroutesmessage"));
		 
			Button btnNo2 = (Button)dialog.findViewById(R.id.btnNo);
			btnNo2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btnNo2.setText(AppMain.getLocaleManager().getString("no"));		
			btnNo2.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		 
			Button btnYes2 = (Button)dialog.findViewById(R.id.btnYes);
			btnYes2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btnYes2.setText(AppMain.getLocaleManager().getString("yes"));					
			btnYes2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Collects the ids of the checked rows as a comma-separated list. Divider rows
					// and the empty-message row have no checkbox and are skipped.
					String ids="";
					
					for(int i=0;i<routeList.getChildCount();i++){
						TableRow row=(TableRow)routeList.getChildAt(i);
						if(row!=null){						
							CheckBox cb=(CheckBox)row.findViewById(R.id.route_checkbox);
							if(cb!=null)
							{
								if(cb.isChecked())
								{
									// The same keep-or-delete rule as dialog 20, applied to each
									// checked row. Each kept row shows its own toast.
									if((AppMain.pendingConfirm!=null && !AppMain.pendingConfirm) || AppMain.lastPollMillis.longValue()!=((Integer)cb.getTag()).intValue())
									{
										ids+=Integer.toString(((Integer)cb.getTag()).intValue())+",";
									}
									else
									{
										Toast.makeText(Routes.this, AppMain.getLocaleManager().getString("activeroutedeletion"), Toast.LENGTH_SHORT).show();
									}
								}
							}
						}				
					}
					if(ids.length()>0)
					{
						// Drops the trailing comma, so "4,7," becomes "4,7" for the IN clause.
						ids=ids.substring(0, ids.length()-1);
						RoutesService.database.execute("delete from RouteData WHERE routeId IN ("+ids+")");
						RoutesService.database.execute("delete from Route WHERE ID IN ("+ids+")");
						RoutesService.database.execute("delete from PictureToRoute where IDRoute IN ("+ids+")");
					}					
					// The list is reloaded even when nothing was deleted, which also clears every
					// checkbox.
					routeList.removeAllViews();
					AppMain.itemsByType.clear();
					AppMain.filterMap=AppMain.MapFilter.ALL;
					dialog.dismiss();
					loadRouteList();
				}
			});		 
			return dialog;			
		}
		// Reached for id 31 and for unknown ids. Returning null means showDialog creates nothing
		// and keeps nothing cached.
		return null;
	}
	
	/** 
	 * Loads the points of a route into the data to be shown on map
	 * 
	 * @param routeId   	Route id to be loaded
	 * @param showOnMap   	Defines if Main activity is started
	 * 
	 * @return      		void
	 */
	private void loadRouteOnMap(int routeId, Boolean showOnMap){
		// A route that already has an itemsByType entry is not read again; only the map filter is
		// reset.
		Boolean found=false;
		if (AppMain.itemsByType!=null)
		{
			for(int j: AppMain.itemsByType.keySet()) {
				if(j==routeId){
					found=true;
					AppMain.filterMap=AppMain.MapFilter.ALL;
					break;
				}
			}
		}
		if(!found)
		{
			// The entry holds six lists in a fixed order: points, a second point list built the
			// same way, statuses, angles, speeds and formatted times. Readers of itemsByType
			// depend on the index of each list.
			ArrayList<Object> vis=new ArrayList<Object>();
			Cursor crs = RoutesService.database.query("select * from RouteData where routeId="+Integer.toString(routeId)+" order by sat_time");
			if(crs!=null && crs.getCount()!=0)
			{
				crs.moveToFirst();
				ArrayList<GeoPoint> pts = new ArrayList<GeoPoint>();
				ArrayList<GeoPoint> pts2 = new ArrayList<GeoPoint>();
				ArrayList<Integer> statuses=new ArrayList<Integer>();
				ArrayList<Float> anglesVals=new ArrayList<Float>();
				ArrayList<Float> speedVals=new ArrayList<Float>();
				ArrayList<String> timestamps=new ArrayList<String>();
				do
				{
					// Degrees become integer micro-degrees for GeoPoint, so 52.520008 becomes
					// 52520008. The int cast truncates toward zero.
					pts.add(new GeoPoint((int)(crs.getDouble(crs.getColumnIndex("lat"))*1000000),(int)(crs.getDouble(crs.getColumnIndex("lng"))*1000000)));
					pts2.add(new GeoPoint((int)(crs.getDouble(crs.getColumnIndex("lat"))*1000000),(int)(crs.getDouble(crs.getColumnIndex("lng"))*1000000)));
					statuses.add(Integer.valueOf(crs.getInt(crs.getColumnIndex("status"))));
					anglesVals.add(Float.valueOf(crs.getFloat(crs.getColumnIndex("angle"))));
					speedVals.add(Float.valueOf(crs.getFloat(crs.getColumnIndex("speed"))));
					// sat_time is stored in seconds, so it is multiplied by 1000 for Date and
					// formatted in the default time zone.
					timestamps.add(new SimpleDateFormat("dd.MM.yyyy H:mm:ss").format(new Date(crs.getLong(crs.getColumnIndex("sat_time"))*1000)));
				}while(crs.moveToNext());
				vis.add(pts);
				vis.add(pts2);
				vis.add(statuses);
				vis.add(anglesVals);
				vis.add(speedVals);
				vis.add(timestamps);
			}
			crs.close();
			// The entry is stored even when the route has no points. The route then counts as
			// loaded with an empty list and is not queried again.
			AppMain.itemsByType.put(routeId,vis);
			AppMain.filterMap=AppMain.MapFilter.ALL;
		}
		// Finishes first and then starts Main with CLEAR_TOP, so Main comes to the front with the
		// loaded routes.
		if(showOnMap)
		{
			this.finish();
			Intent i=new Intent(this,Main.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
	
	/** 
	 * Writes the selected route into a KML file in the Export folder
	 * 
	 * @param silent   	If true, no message about the export is shown
	 * @param name   	Name of file to be exported, or null to use the route name
	 * 
	 * @return      	Path of the exported file, or null
	 */
	private String exportKml(Boolean silent,String name){
		AppMain.setConfiguration(this,null);
		// When name is null the file takes the route's name plus .kml, or Route.kml if the route
		// has no name.
		String fName="Route.kml";
		if (name!=null)
		{
			fName=name;
		}
		Date first=new Date();
		Date last=new Date();
        Cursor crs = RoutesService.database.query("SELECT * FROM RouteData WHERE routeId="+Integer.toString(selectedRouteId)+" ORDER BY sat_time");
        
        // A route without points writes no file and returns null.
        if (crs != null && crs.getCount()==0) { crs.close(); return null; }
		crs.moveToFirst();
		
		Cursor crsRoute = RoutesService.database.query("SELECT * FROM Route WHERE ID="+Integer.toString(selectedRouteId));
		crsRoute.moveToFirst();
		
        // The route name replaces the default only when the caller gave no name and the stored
        // name is neither null nor empty.
        if(crsRoute.getString(crsRoute.getColumnIndex("name"))!=null && !crsRoute.getString(crsRoute.getColumnIndex("name")).equals("") && name==null)
        {
        	fName=crsRoute.getString(crsRoute.getColumnIndex("name"))+".kml";
        }
        // Strips characters that cannot appear in file names and turns a colon into a dot. For
        // example, "Trip 12:30/Home.kml" becomes "Trip 12.30Home.kml".
        fName=fName.replace("|", "");
        fName=fName.replace("\\", "");
        fName=fName.replace("?", "");
        fName=fName.replace("*", "");
        fName=fName.replace("<", "");
        fName=fName.replace("\"", "");
        fName=fName.replace(":", ".");
        fName=fName.replace(">", "");
        fName=fName.replace("+", "");
        fName=fName.replace("[", "");
        fName=fName.replace("]", "");
        fName=fName.replace("/", "");
        fName=fName.replace("'", "");
        
		crsRoute.close();
		
		// KML coordinates list longitude before latitude, so both points are written as "lng,lat".
		String firstPoint= Double.toString(crs.getDouble(crs.getColumnIndex("lng"))) + "," + Double.toString(crs.getDouble(crs.getColumnIndex("lat")));
		first=new Date(crs.getLong(crs.getColumnIndex("sat_time"))*1000);
		
		String lineString ="";
		String lastPoint = "";
		// Appends one "lng,lat,alt" line per point. lastPoint and last are overwritten on every
		// step, so they end on the final point in time order.
		do {
			lineString = lineString + Double.toString(crs.getDouble(crs.getColumnIndex("lng"))) + "," + Double.toString(crs.getDouble(crs.getColumnIndex("lat"))) + "," + crs.getString(crs.getColumnIndex("alt")) + "\n";
			lastPoint = Double.toString(crs.getDouble(crs.getColumnIndex("lng"))) + "," + Double.toString(crs.getDouble(crs.getColumnIndex("lat")));
			last=new Date(crs.getLong(crs.getColumnIndex("sat_time"))*1000);
		}while(crs.moveToNext());
		
		// Exports go into an Export folder under the app's internal files directory. The returned
		// path is relative to that directory.
		File dir=new File(AppMain.appContext.getFilesDir(), "/Export/");
		dir.mkdirs();
		File file=null;

			file =new File(AppMain.appContext.getFilesDir(), "/Export/" + fName);
		// createNewFile returns false when the file already exists. FileOutputStream then
		// truncates it, so a second export overwrites the first.
		try {file.createNewFile();}
		catch (IOException e) {Log.e ("IOException", "exception in createNewFile() method");}
		FileOutputStream fout = null;
		try {fout = new FileOutputStream(file);}
		catch (FileNotFoundException e) {Log.e ("FileNotFoundException", "can't create FileOutputStream");}

		// The document holds a name spanning the first to last point time, a line style and two
		// icon styles, and then three Placemarks in order: Start, the Route line and End.
		XmlSerializer serializer = Xml.newSerializer();

		try {

			serializer.setOutput(fout, "UTF-8");
			serializer.startDocument(null, true);
		    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);


			serializer.startTag(null, "kml");
			serializer.attribute(null, "xmlns", "http://www.opengis.net/kml/2.2");

			serializer.startTag(null, "Document");

			serializer.startTag(null, "name");
			// toLocaleString formats with the device's default locale and time zone.
			serializer.text(first.toLocaleString() +" - " + last.toLocaleString());
			serializer.endTag(null, "name");

			serializer.startTag(null, "Style");
			serializer.attribute(null, "id", "sty001");
			serializer.startTag(null, "LineStyle");
			serializer.startTag(null, "color");
			serializer.text("FFFF0000");
			serializer.endTag(null, "color");	
			serializer.startTag(null, "width");
			serializer.text("2");
			serializer.endTag(null, "width");
			serializer.endTag(null, "LineStyle");
			serializer.endTag(null, "Style");

			serializer.startTag(null, "Style");
			serializer.attribute(null, "id", "sh_green-circle");
			serializer.startTag(null, "IconStyle");
			serializer.startTag(null, "scale");
			serializer.text("1.3");
			serializer.endTag(null, "scale");
			serializer.startTag(null, "Icon");
			serializer.startTag(null, "href");
			serializer.text("http://maps.google.com/mapfiles/kml/paddle/grn-circle.png");
			serializer.endTag(null, "href");
			serializer.endTag(null, "Icon");
			serializer.startTag(null, "hotSpot");
			serializer.attribute(null, "x", "32");
			serializer.attribute(null, "y", "1");
			serializer.attribute(null, "xunits", "pixels");
			serializer.attribute(null, "yunits", "pixels");
			serializer.endTag(null, "hotSpot");
			serializer.endTag(null, "IconStyle");
			serializer.endTag(null, "Style");

			serializer.startTag(null, "Style");
			serializer.attribute(null, "id", "sh_red-circle");
			serializer.startTag(null, "IconStyle");
			serializer.startTag(null, "scale");
			serializer.text("1.3");
			serializer.endTag(null, "scale");
			serializer.startTag(null, "Icon");
			serializer.startTag(null, "href");
			serializer.text("http://maps.google.com/mapfiles/kml/paddle/red-circle.png");
			serializer.endTag(null, "href");
			serializer.endTag(null, "Icon");
			serializer.startTag(null, "hotSpot");
			serializer.attribute(null, "x", "32");
			serializer.attribute(null, "y", "1");
			serializer.attribute(null, "xunits", "pixels");
			serializer.attribute(null, "yunits", "pixels");
			serializer.endTag(null, "hotSpot");
			serializer.endTag(null, "IconStyle");
			serializer.endTag(null, "Style");
			serializer.startTag(null, "visibility");
			serializer.text("1");
			serializer.endTag(null, "visibility");

			serializer.startTag(null, "Placemark");
			serializer.startTag(null, "name");
			// The Placemark names are written as CDATA sections.
			serializer.cdsect("Start");
			serializer.endTag(null, "name");
			serializer.startTag(null, "styleUrl");
			serializer.text("#sh_green-circle");
			serializer.endTag(null, "styleUrl");
			serializer.startTag(null, "Point");
			serializer.startTag(null, "coordinates");
			serializer.text(firstPoint);
			serializer.endTag(null, "coordinates");
			serializer.endTag(null, "Point");
			serializer.endTag(null, "Placemark");

			serializer.startTag(null, "Placemark");
			serializer.startTag(null, "name");
			serializer.cdsect("Route");
			serializer.endTag(null, "name");
			serializer.startTag(null, "styleUrl");
			serializer.text("#sty001");
			serializer.endTag(null, "styleUrl");
			serializer.startTag(null, "LineString");
			serializer.startTag(null, "coordinates");
			serializer.text(lineString);
			serializer.endTag(null, "coordinates");
			serializer.endTag(null, "LineString");
			serializer.endTag(null, "Placemark");

			serializer.startTag(null, "Placemark");
			serializer.startTag(null, "name");
			serializer.cdsect("End");
			serializer.endTag(null, "name");
			serializer.startTag(null, "styleUrl");
			serializer.text("#sh_red-circle");
			serializer.endTag(null, "styleUrl");
			serializer.startTag(null, "Point");
			serializer.startTag(null, "coordinates");
			serializer.text(lastPoint);
			serializer.endTag(null, "coordinates");
			serializer.endTag(null, "Point");
			serializer.endTag(null, "Placemark");

	        
	        serializer.endTag(null, "Document");
	        
	        serializer.endTag(null, "kml");
	        
	        serializer.endDocument();
	        serializer.flush();
	        
	        fout.close();
	        // silent suppresses only the info dialog; the file and the returned path are the same
	        // either way.
	        if (!silent) AppMain.showInfoDialog(this, AppMain.getLocaleManager().getString("routeisexportedto") + " /Export/" + fName);
	        return "/Export/" + fName;
		} catch (Exception e) {
			// Any failure while writing is logged and reported, and the method then returns null.
			Log.e(getClass().getName(), "Error creating a KML file", e);
			AppMain.logException(e);
		}
		crs.close();
		return null;
	}
	
	/** 
	 * Writes the selected route into a GPX file in the Export folder
	 * 
	 * @param silent   	If true, no message about the export is shown
	 * @param name   	Name of file to be exported, or null to use the route name
	 * 
	 * @return      	Path of the exported file, or null
	 */
	private String exportGpx(Boolean silent,String name){
		AppMain.setConfiguration(this,null);
		// The literal Z marks UTC, so the times are formatted in UTC.
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The default name follows the same rule as the KML export, with .gpx instead.
		String fName="Route.gpx";
		if (name!=null)
		fName=name;
		
		File dir=new File(AppMain.appContext.getFilesDir(), "/Export/");
		dir.mkdirs();
		
		// Unlike the KML export, a route without points still produces a file, with an empty
		// trkseg.
		Cursor crs = RoutesService.database.query("SELECT * FROM RouteData WHERE routeId="+Integer.toString(selectedRouteId)+" ORDER BY sat_time");
		crs.moveToFirst();
		
		Cursor crsRoute = RoutesService.database.query("SELECT * FROM Route WHERE ID="+Integer.toString(selectedRouteId));
		crsRoute.moveToFirst();
		
        // The stored route name replaces the default only when no name was given, and the same
        // characters are stripped as in the KML export.
        if(crsRoute.getString(crsRoute.getColumnIndex("name"))!=null && !crsRoute.getString(crsRoute.getColumnIndex("name")).equals("") && name==null)
        {
        	fName=crsRoute.getString(crsRoute.getColumnIndex("name"))+".gpx";
        }
        fName=fName.replace("|", "");
        fName=fName.replace("\\", "");
        fName=fName.replace("?", "");
        fName=fName.replace("*", "");
        fName=fName.replace("<", "");
        fName=fName.replace("\"", "");
        fName=fName.replace(":", ".");
        fName=fName.replace(">", "");
        fName=fName.replace("+", "");
        fName=fName.replace("[", "");
        fName=fName.replace("]", "");
        fName=fName.replace("/", "");
        fName=fName.replace("'", "");
        
		crsRoute.close();
		
		File file =new File(AppMain.appContext.getFilesDir(), "/Export/" + fName);
		try {
			file.createNewFile();
		} catch (IOException e) {
			Log.e ("IOException", "exception in createNewFile() method");
		}
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Log.e ("FileNotFoundException", "can't create FileOutputStream");
		}

		XmlSerializer serializer = Xml.newSerializer();

		try {
			serializer.setOutput(fout, "UTF-8");
			serializer.startDocument(null, true);
		    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			// The root element carries the GPX 1.1 namespace and the schema location.
			serializer.startTag(null, "gpx");
			serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");
			serializer.attribute(null, "version", "1.1");
			serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			serializer.attribute(null, "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
			serializer.startTag(null, "trk");
			serializer.startTag(null, "name");
			serializer.cdsect("Route");
			serializer.endTag(null, "name");
			serializer.startTag(null, "trkseg");
        // Each point becomes a trkpt whose lat and lon attributes come straight from the column
        // text, with ele from alt and time from sat_time in UTC.
        if(crs!=null && crs.getCount()!=0)
		{
			crs.moveToFirst();
			do {
				serializer.startTag(null, "trkpt");
					serializer.attribute(null, "lat", crs.getString(crs.getColumnIndex("lat")));
					serializer.attribute(null, "lon", crs.getString(crs.getColumnIndex("lng")));
					serializer.startTag(null, "ele");
					serializer.text(crs.getString(crs.getColumnIndex("alt")));
					serializer.endTag(null, "ele");
					serializer.startTag(null, "time");
					serializer.text(simpleDateFormat.format(new Date(crs.getLong(crs.getColumnIndex("sat_time"))*1000)));
					serializer.endTag(null, "time");
				serializer.endTag(null, "trkpt");
			}while(crs.moveToNext());
		}
			// The cursor is closed inside the try, before the closing tags are written.
			crs.close();
			serializer.endTag(null, "trkseg");
			serializer.endTag(null, "trk");
			serializer.endTag(null, "gpx");
			serializer.endDocument();
			serializer.flush();
			fout.close();

	        if (!silent) AppMain.showInfoDialog(this, AppMain.getLocaleManager().getString("routeisexportedto") + " /Export/" + fName);
	        return "/Export/" + fName;
			
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error creating a GPX file", e);
			AppMain.logException(e);
			// Failures are logged and give null, so callers must treat null as "no file".
			return null;
		}
	}
	
	/**
	 * 
	 *  Sets up the buttons of every toolbar panel present in the layout.
	 */
	public void refreshToolbar()
	{
		// Each of the four panels is set up only if the current layout contains it.
		AppMain.setConfiguration(this,null);
		LinearLayout leftTb=(LinearLayout)findViewById(R.id.main_panel_layout);
		if(leftTb!=null)
			setupToolbarButtons(leftTb);
		leftTb=(LinearLayout)findViewById(R.id.secondary_panel);
		if(leftTb!=null)
			setupToolbarButtons(leftTb);
		leftTb=(LinearLayout)findViewById(R.id.dashboard_layout);
		if(leftTb!=null)
			setupToolbarButtons(leftTb);		
		leftTb=(LinearLayout)findViewById(R.id.navigation_layout);
		if(leftTb!=null)
			setupToolbarButtons(leftTb);		
	}
	
	/**
	 * 
	 *  Sets icons and texts of the toolbar items and hides the items not used while a route is selected
	 *  for another activity.
	 *  
	 *  @param tb		Toolbar layout to process, containing toolbar items.
	 */
	private void setupToolbarButtons(LinearLayout tb) {
		
    	// Every button found gets its drawable cached and set as background, plus its shared label
    	// text. Buttons missing from this panel are skipped.
    	ToolbarButton showAllButton=(ToolbarButton)tb.findViewById(R.id.item_routes_showallonmap);
    	if(showAllButton!=null)
    	{
    		showAllButton.cacheDrawable(R.drawable.icon_mb_show_on_map,AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map"));
    		showAllButton.setBackgroundResource(R.drawable.icon_mb_show_on_map);
    		showAllButton.setSharedText(AppMain.getLocaleManager().getString("routes_showallonmap"));
    	}
    	ToolbarButton item=(ToolbarButton)tb.findViewById(R.id.item_routes_showselectedonmap);
    	if(item!=null)
    	{
    		item.cacheDrawable(R.drawable.icon_mb_show_on_map_selected,AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map_selected"));
    		item.setBackgroundResource(R.drawable.icon_mb_show_on_map_selected);
    		item.setSharedText(AppMain.getLocaleManager().getString("routes_displayselectedonmap"));
    	}
    	ToolbarButton selectAllButton=(ToolbarButton)tb.findViewById(R.id.item_routes_selectall);
    	if(selectAllButton!=null)
    	{
    		selectAllButton.cacheDrawable(R.drawable.icon_mb_select_all,AppMain.getLocaleManager().getDrawable("icon_mb_select_all"));
    		selectAllButton.setBackgroundResource(R.drawable.icon_mb_select_all);
    	}
    	ToolbarButton deleteButton=(ToolbarButton)tb.findViewById(R.id.item_routes_deleteselected);
    	if(deleteButton!=null)
    	{
    		deleteButton.cacheDrawable(R.drawable.icon_mb_delete,AppMain.getLocaleManager().getDrawable("icon_mb_delete"));
    		deleteButton.setBackgroundResource(R.drawable.icon_mb_delete);
    		deleteButton.setSharedText(AppMain.getLocaleManager().getString("deleteselectedroutes"));
    	}
    	ToolbarButton deleteAllButton=(ToolbarButton)tb.findViewById(R.id.item_routes_deleteall);
    	if(deleteAllButton!=null)
    	{
    		deleteAllButton.cacheDrawable(R.drawable.icon_mb_delete_all,AppMain.getLocaleManager().getDrawable("icon_mb_delete_all"));
    		deleteAllButton.setBackgroundResource(R.drawable.icon_mb_delete_all);
    		deleteAllButton.setSharedText(AppMain.getLocaleManager().getString("deleteallroutes"));
    	}
    	ToolbarButton createRouteButton=(ToolbarButton)tb.findViewById(R.id.item_routes_createcustomroute);
    	if(createRouteButton!=null)
    	{
    		createRouteButton.cacheDrawable(R.drawable.icon_mb_custom_route,AppMain.getLocaleManager().getDrawable("icon_mb_custom_route"));
    		createRouteButton.setBackgroundResource(R.drawable.icon_mb_custom_route);
    		createRouteButton.setSharedText(AppMain.getLocaleManager().getString("createcustomroute"));
    	}
    	item=(ToolbarButton)tb.findViewById(R.id.item_camera);
    	if(item!=null)
    	{
    		item.cacheDrawable(R.drawable.icon_mb_camera,AppMain.getLocaleManager().getDrawable("icon_mb_camera"));
    		item.setBackgroundResource(R.drawable.icon_mb_camera);
    		item.setSharedText(AppMain.getLocaleManager().getString("main_button_camera"));
    	}
    	item=(ToolbarButton)tb.findViewById(R.id.item_email_conf);
    	if(item!=null)
    	{
    		item.cacheDrawable(android.R.drawable.ic_menu_share,AppMain.getLocaleManager().getDrawable("ic_menu_share"));
    		item.setBackgroundResource(android.R.drawable.ic_menu_share);
    		item.setSharedText(AppMain.getLocaleManager().getString("export_mb_settings"));
    		// The share-settings button is hidden once Main.initDone is true.
    		if(Main.initDone) item.setVisibility(View.GONE);
    	}

		// In selection mode the show-all, select, delete and create buttons are hidden, leaving
		// only buttons that do not change or display the list.
		if(calledFromFriends || calledFromPictureGroups || calledFromPictures || calledFromPoiGroups || calledFromPoi || calledFromMainPoi)
    	{
			if(showAllButton!=null) showAllButton.setVisibility(View.GONE);
			if(selectAllButton!=null) selectAllButton.setVisibility(View.GONE);
			if(deleteButton!=null) deleteButton.setVisibility(View.GONE);
			if(deleteAllButton!=null) deleteAllButton.setVisibility(View.GONE);
			if(createRouteButton!=null) createRouteButton.setVisibility(View.GONE);
    	}
    	else
    	{
    		// The icon and text reflect allSelected: while false the button offers select all,
    		// while true it offers deselect all.
    		if(selectAllButton!=null){
    			if(!allSelected)
    			{
    				selectAllButton.cacheDrawable(R.drawable.icon_mb_select_all,AppMain.getLocaleManager().getDrawable("icon_mb_select_all"));
    				selectAllButton.setBackgroundResource(R.drawable.icon_mb_select_all);
    				selectAllButton.setSharedText(AppMain.getLocaleManager().getString("routes_selectall"));
    			}
    			else
    			{
    				selectAllButton.cacheDrawable(R.drawable.icon_mb_deselect_all,AppMain.getLocaleManager().getDrawable("icon_mb_deselect_all"));
    				selectAllButton.setBackgroundResource(R.drawable.icon_mb_deselect_all);
    				selectAllButton.setSharedText(AppMain.getLocaleManager().getString("routes_deselectall"));
    			}
    		}
    	}
		// The shared toolbar setup runs last, after every button in this panel is configured.
		AppMain.setupToolbar(this, tb);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Returns true without adding items; the menu key is handled in onKeyDown instead.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/** 
	 * Handles clicks on the toolbar items. Shows progressDialog while preparing map with route(s)
	 * 
	 * @param v		Clicked view
	 * 
	 * @return      void
	 */
	public void onItemClick(View v){
		try
		{
			AppMain.setConfiguration(this, null);
			switch(v.getId())
		    {
		    // Starts the camera and finishes this activity.
		    case R.id.item_camera:
				AppMain.startCamera(this);
				finish();
		    	break;
		    case R.id.item_routes_deleteall:
				showDialog(30);
				break;
		    case R.id.item_routes_createcustomroute:
		    	showDialog(31);
		    	break;
		    case R.id.item_routes_selectall:
		    	// Select all checks every row's checkbox; rows without one are skipped. Deselect
		    	// reloads the whole list rather than unchecking, which also applies any pending
		    	// filter.
		    	if(!allSelected)
				{
					for(int i=0;i<routeList.getChildCount();i++){
						CheckBox cb=(CheckBox)routeList.getChildAt(i).findViewById(R.id.route_checkbox);
						if(cb!=null)
							cb.setChecked(true);
					}
					allSelected=true;
				}
				else
				{
					loadRouteList();
					allSelected=false;
				}
				refreshToolbar();
		    	break;
		    case R.id.item_routes_deleteselected:
				showDialog(32);
		    	break;
		    case R.id.item_routes_showallonmap:
	      		// Shows a progress dialog that cannot be cancelled, loads the points of every
	      		// route on a worker thread, then dismisses it, finishes and brings Main to the
	      		// front.
	      		progressDialog=ProgressDialog.show(this, AppMain.getLocaleManager().getString("routes_showonmap"), AppMain.getLocaleManager().getString("routes_showonmapmessage"), true , false);
	      		new Thread(new Runnable(){

					@Override
					public void run() {
				    	Cursor c=RoutesService.database.query("SELECT ID FROM Route");
				    	if (c != null)
				    	{
				    		if(c.getCount() > 0)
				        	{
				      			c.moveToFirst();
				      			do
				      			{
					      			// Called with false, so the navigation to Main happens once,
					      			// after all routes are loaded.
					      			loadRouteOnMap(c.getInt(c.getColumnIndex("ID")),false);
				      			}while(c.moveToNext());
				        	}
				    		c.close();
				    	}
	  					if(progressDialog!=null)	progressDialog.dismiss();
	  					finish();
	  					Intent i=new Intent(Routes.this,Main.class);
	  					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  					startActivity(i);
	  				}
	      		}).start();	    			
	    		break;
		    case R.id.item_routes_showselectedonmap:
	    		progressDialog=ProgressDialog.show(this, AppMain.getLocaleManager().getString("routes_showonmap"), AppMain.getLocaleManager().getString("routes_showonmapmessage"), true , false);
	    		new Thread(new Runnable(){

					@Override
					public void run() {
						String ids="";

			    		// Builds the same comma-separated id list as delete dialog 32 from the
			    		// checked rows.
			    		for(int i=0;i<routeList.getChildCount();i++){
			    			TableRow row=(TableRow)routeList.getChildAt(i);
			    			if(row!=null){
			                	CheckBox cb=(CheckBox)row.findViewById(R.id.route_checkbox);
			                	if(cb!=null)
			                	{
			                		if(cb.isChecked())
			                		{
			                			ids+=Integer.toString(((Integer)cb.getTag()).intValue())+",";
			                		}
			                	}	                				    				
			    			}			                			    				    		
			    		}
				    	// When no row is checked, nothing is loaded, but Main is still opened.
				    	if(ids.length()>0)
				    	{
				    		ids=ids.substring(0,ids.length()-1);
					    	Cursor c=RoutesService.database.query("SELECT ID FROM Route WHERE ID IN ("+ids+")");
					    	if (c != null)
					    	{
					    		if(c.getCount() > 0)
					        	{
					      			c.moveToFirst();
					      			do
					      			{
						      			loadRouteOnMap(c.getInt(c.getColumnIndex("ID")),false); 				
					      			}while(c.moveToNext());
					        	}
					    		c.close();
					    	}	    			
				    	}
	  					if(progressDialog!=null)	progressDialog.dismiss();
	  					finish();
	  					Intent i=new Intent(Routes.this,Main.class);
	  					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  					startActivity(i);
	  				}
	      		}).start();		    			
	    		break;
		    default:
		    	// Ids not handled here go to the shared menu click handling.
		    	AppMain.handleMenuClick(v,this);
		    }
			// Runs after every branch, so the select-all label matches allSelected. The
			// surrounding catch only logs failures.
			refreshToolbar();
		} catch(Exception e) {AppMain.logException(e);}
	}
	
	/**
	 * 
	 * Show popupWindow to set start and end date/time for a custom route
	 * After all mandatory parameters are got calls createCustomRoute metod
	 * 
	 * @return void 
	 */
	private void showCustomRouteDialog(){
		AppMain.setConfiguration(this,null);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The popup is 309.33 density-independent pixels wide. With density 2.0 that gives 618
		// pixels after the int cast truncates 618.66.
		float dpi = metrics.density;

		popupWindow = new PopupWindow(layoutInflater.inflate(R.layout.route_custom, null,false),(int) (dpi*309.33),LayoutParams.WRAP_CONTENT,true);
        
		// Uses the Theme_Dialog window background, so the popup looks like a dialog.
		Theme theme = getResources().newTheme();
        theme.applyStyle(android.R.style.Theme_Dialog, true);
        TypedArray ta = theme.obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        Drawable drawableFromTheme = ta.getDrawable(0);
        
        popupWindow.setBackgroundDrawable(drawableFromTheme);
        
		((TextView)popupWindow.getContentView().findViewById(R.id.dateStart)).setText(AppMain.getLocaleManager().getString("customroute_datestart"));
		((TextView)popupWindow.getContentView().findViewById(R.id.dateStartTitle)).setText(AppMain.getLocaleManager().getString("customroute_datestarttitle"));
		((TextView)popupWindow.getContentView().findViewById(R.id.timeStartTitle)).setText(AppMain.getLocaleManager().getString("customroute_timestarttitle"));
		((TextView)popupWindow.getContentView().findViewById(R.id.dateEnd)).setText(AppMain.getLocaleManager().getString("customroute_dateend"));
		((TextView)popupWindow.getContentView().findViewById(R.id.dateEndTitle)).setText(AppMain.getLocaleManager().getString("customroute_dateendtitle"));
		((TextView)popupWindow.getContentView().findViewById(R.id.timeEndTitle)).setText(AppMain.getLocaleManager().getString("customroute_timeendtitle"));
		
		LinearLayout dateStartLayout=(LinearLayout)popupWindow.getContentView().findViewById(R.id.datestart);
		startDayInput=(EditText)dateStartLayout.findViewById(R.id.datestart_day);
		startDayInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		// Typing a full field moves focus on. Day, month, hour, minute and second advance at 2
		// characters and the year at 4. The chain runs from the start fields to the end fields,
		// and end seconds jumps back to start month.
		startDayInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					startMonthInput.requestFocus();
				}
			}
		});
		startMonthInput=(EditText)dateStartLayout.findViewById(R.id.datestart_month);
		startMonthInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		startMonthInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					startYearInput.requestFocus();
				}
			}
		});
		startYearInput=(EditText)dateStartLayout.findViewById(R.id.datestart_year);
		startYearInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		startYearInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==4)
				{
					startHourInput.requestFocus();
				}
			}
		});
		
		LinearLayout timeStartLayout=(LinearLayout)popupWindow.getContentView().findViewById(R.id.timestart);
		startHourInput=(EditText)timeStartLayout.findViewById(R.id.datestart_hour);
		startHourInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		startHourInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					startMinuteInput.requestFocus();
				}
			}
		});
		startMinuteInput=(EditText)timeStartLayout.findViewById(R.id.datestart_minute);
		startMinuteInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		startMinuteInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					startSecondInput.requestFocus();
				}
			}
		});
		startSecondInput=(EditText)timeStartLayout.findViewById(R.id.datestart_second);
		startSecondInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		startSecondInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					endDayInput.requestFocus();
				}
			}
		});
		

		LinearLayout dateEndLayout=(LinearLayout)popupWindow.getContentView().findViewById(R.id.dateend);
		endDayInput=(EditText)dateEndLayout.findViewById(R.id.dateend_day);
		endDayInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		endDayInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					endMonthInput.requestFocus();
				}
			}
		});
		endMonthInput=(EditText)dateEndLayout.findViewById(R.id.dateend_month);
		endMonthInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		endMonthInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					endYearInput.requestFocus();
				}
			}
		});
		endYearInput=(EditText)dateEndLayout.findViewById(R.id.dateend_year);
		endYearInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		endYearInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==4)
				{
					endHourInput.requestFocus();
				}
			}
		});
		LinearLayout timeEndLayout=(LinearLayout)popupWindow.getContentView().findViewById(R.id.timeend);
		endHourInput=(EditText)timeEndLayout.findViewById(R.id.dateend_hour);
		endHourInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		endHourInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					endMinuteInput.requestFocus();
				}
			}
		});
		endMinuteInput=(EditText)timeEndLayout.findViewById(R.id.dateend_minute);
		endMinuteInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		endMinuteInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					endSecondInput.requestFocus();
				}
			}
		});
		endSecondInput=(EditText)timeEndLayout.findViewById(R.id.dateend_second);
		endSecondInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		endSecondInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					startMonthInput.requestFocus();
				}
			}
		});
        
        // Set date formats
        String userLang =AppMain.preferences.getString("list_language",this.getResources().getConfiguration().locale.getLanguage());
        // Formatted in the preferred language, with at least two digits and no grouping, so 5
        // prints as "05". The minimum is set to four digits only while the year is written.
        NumberFormat nf=NumberFormat.getInstance(new Locale(userLang));
        nf.setMinimumIntegerDigits(2);
        nf.setGroupingUsed(false);
        // syncStartDate and lastSync hold the last chosen start and end, and prefill the fields.
        if(AppMain.syncStartDate!=null)
        {
    		// Date.getMonth is zero-based and getYear counts from 1900, hence the +1 and +1900
    		// adjustments.
    		startDayInput.setText(nf.format(AppMain.syncStartDate.getDate()));
    		startMonthInput.setText(nf.format(AppMain.syncStartDate.getMonth()+1));
    		nf.setMinimumIntegerDigits(4);            
    		startYearInput.setText(nf.format(AppMain.syncStartDate.getYear()+1900));
    		nf.setMinimumIntegerDigits(2);
    		startHourInput.setText(nf.format(AppMain.syncStartDate.getHours()));        		
    		startMinuteInput.setText(nf.format(AppMain.syncStartDate.getMinutes()));        		
    		startSecondInput.setText(nf.format(AppMain.syncStartDate.getSeconds())); 
        }
        else
        {
    		// With no stored start, only the current year is filled in and the other start fields
    		// stay empty.
    		nf.setMinimumIntegerDigits(4);            
    		startYearInput.setText(nf.format(new Date().getYear()+1900));
    		nf.setMinimumIntegerDigits(2);
        }
        
        if(AppMain.lastSync!=null)
        {
    		endDayInput.setText(nf.format(AppMain.lastSync.getDate()));
    		endMonthInput.setText(nf.format(AppMain.lastSync.getMonth()+1));
    		nf.setMinimumIntegerDigits(4);            
    		endYearInput.setText(nf.format(AppMain.lastSync.getYear()+1900));
    		nf.setMinimumIntegerDigits(2);
    		endHourInput.setText(nf.format(AppMain.lastSync.getHours()));        		
    		endMinuteInput.setText(nf.format(AppMain.lastSync.getMinutes()));        		
    		endSecondInput.setText(nf.format(AppMain.lastSync.getSeconds()));
        }
        else
        {
    		nf.setMinimumIntegerDigits(4);            
    		endYearInput.setText(nf.format(new Date().getYear()+1900));
    		nf.setMinimumIntegerDigits(2);
        }
        
        try
        {
            // The popup is centred over the scroll view. A failure to show it is logged, and the
            // fields are still wired up.
            popupWindow.showAtLocation((View) findViewById(R.id.scrollView), Gravity.CENTER, 0, 0);
        }
        catch(Exception e)
        {
        	AppMain.logException(e);
        }
        startDayInput.requestFocus();

        Button btnOk=(Button)popupWindow.getContentView().findViewById(R.id.btnOk);
        btnOk.setText(AppMain.getLocaleManager().getString("customroute_ok"));
        btnOk.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					// Day, month and year must parse, otherwise the toast appears and nothing is
					// created. An empty hour, minute or second counts as 0. The Date constructor
					// rolls values over, so day 32 of month 1 becomes day 1 of month 2.
					Date sd=new Date(Integer.parseInt(startYearInput.getText().toString())-1900,Integer.parseInt(startMonthInput.getText().toString())-1,Integer.parseInt(startDayInput.getText().toString()),
							Integer.parseInt(!(startHourInput.getText().toString().equals(""))?startHourInput.getText().toString():"0"),
							Integer.parseInt(!(startMinuteInput.getText().toString().equals(""))?startMinuteInput.getText().toString():"0"),
							Integer.parseInt(!(startSecondInput.getText().toString().equals(""))?startSecondInput.getText().toString():"0"));
					// The start is stored before the end is parsed, so a bad end date leaves the
					// new start in place and prefilled next time.
					AppMain.syncStartDate=sd;
					sd=new Date(Integer.parseInt(endYearInput.getText().toString())-1900,Integer.parseInt(endMonthInput.getText().toString())-1,Integer.parseInt(endDayInput.getText().toString()),
							Integer.parseInt(!(endHourInput.getText().toString().equals(""))?endHourInput.getText().toString():"0"),
							Integer.parseInt(!(endMinuteInput.getText().toString().equals(""))?endMinuteInput.getText().toString():"0"),
							Integer.parseInt(!(endSecondInput.getText().toString().equals(""))?endSecondInput.getText().toString():"0"));
					AppMain.lastSync=sd;
					// Creation runs on a worker thread, so the popup closes at once while the
					// progress dialog stays.
					createCustomRoute();
					popupWindow.dismiss();
					}
		    		catch(Exception e)
		    		{
		    			Toast.makeText(Routes.this,AppMain.getLocaleManager().getString("wrongdatetimeformat"), Toast.LENGTH_LONG).show();
		    		}
			}        	
        });
        
        Button btnCancel=(Button)popupWindow.getContentView().findViewById(R.id.btnCancel);
        btnCancel.setText(AppMain.getLocaleManager().getString("customroute_cancel"));
        btnCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}        	
        });
	}
	
	/**
	 * 
	 * Prepare one "Empty" single-celled row not to leave table of routes empty.
	 * 
	 * @return void
	 */
	private void addEmptyRowIfNeeded(){
		AppMain.setConfiguration(this,null);
		// Only an empty table gets the message row, which is also why both delete paths call this
		// after removing rows.
		if(routeList.getChildCount()==0)
		{
			TableRow row=new TableRow(this);
			row.setHorizontalGravity(Gravity.CENTER);
			routeList.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			// An empty first cell pushes the message into column 1, the column set to stretch.
			row.addView(new TextView(this));
			TextView tv=new TextView(this);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextColor(0xFFFFFFFF);
			tv.setText(AppMain.getLocaleManager().getString("norecordedroutes"));
			row.addView(tv);					
		}
		// The title count is refreshed whether or not a row was added.
		updateTitle();		
	}
	
	/** 
	 * Loads the routes from db in a background thread, adds a row for each of them to routeList
	 * and then starts the lookup of their start and end addresses
	 * 
	 * @return void
	 */ 
	private void loadRouteList(){
		// Runs the query and builds the rows on a new thread. Every change to visible views is
		// posted to uiHandler.
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Only one load runs at a time. A second call waits here, then clears addressViews
				// and rebuilds from scratch.
				synchronized (reloadLock) {
				try
				{
					AppMain.setConfiguration(Routes.this, null);
					
			    	String query="";
			    	addressViews.clear();
			        
			        final SimpleDateFormat itemDateFormat=new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
					SimpleDateFormat durationDateFormat=new SimpleDateFormat("H:mm:ss");
					durationDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						    	
					// A non-empty name search wins over the date filters. Quotes are doubled for
					// the SQL literal, so "Joe's" matches as 'Joe''s'.
					if(!searchName.equals(""))
					{
						query=" WHERE name LIKE '%"+searchName.replace("'", "''")+"%'";
					}
					else if(filterStartDate!=null || filterEndDate!=null)
			    	{
			    		if(filterStartDate!=null && filterEndDate!=null)
			    		{                		
			    			// Filter dates are compared in seconds. With both bounds, a route must
			    			// start at or after the start and end at or before the end to be
			    			// listed.
			    			query=" WHERE startDate>="+(filterStartDate.getTime()/1000)+" AND endDate<="+(filterEndDate.getTime()/1000);
			    		}
			    		else if(filterStartDate!=null && filterEndDate==null)
			    		{
			    			query=" WHERE startDate>="+(filterStartDate.getTime()/1000);
			    		}
			    		else if(filterStartDate==null && filterEndDate!=null)
			    		{
			    			query=" WHERE endDate<="+(filterEndDate.getTime()/1000);
			    		}
			    	}    	

					selectedRouteId=null;
					// Posted before any row, and the handler runs posts in order, so the old rows
					// are gone before new ones are added.
					uiHandler.post(new Runnable(){

						@Override
						public void run() {
							updateTitle();
							routeList.removeAllViews();
						}
					});

					// Routes are ordered by name, and routes with the same name by the latest end
					// first.
					Cursor fps = RoutesService.database.query("SELECT * FROM Route"+query+" order by name ASC, endDate DESC");
					if(fps != null && fps.getCount() != 0){
						fps.moveToFirst();
					
							do{
								final Date startDate = new Date(fps.getLong(fps.getColumnIndex("startDate")) * 1000);
								final Date endDate=new Date(fps.getLong(fps.getColumnIndex("endDate")) * 1000);
														
								// The row is inflated and filled on this worker thread. It is
								// attached only later by a posted runnable.
								final TableRow row = (TableRow) ((LayoutInflater) Routes.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.route_row, null);
								// The click takes the route id from the row's tag. In selection
								// mode it sets a result and finishes: result 20 for friends, 2002
								// for pictures, POI and main POI, and 666 for picture and POI
								// groups. Otherwise it opens the edit popup.
								row.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {				
										selectedRouteId=(Integer)v.getTag();
										selectedRow=(TableRow)v;
											if (calledFromFriends || calledFromPictures || calledFromPictureGroups || calledFromPoiGroups || calledFromPoi || calledFromMainPoi){
												// The friends result carries the route id under
												// "route" and passes the caller's friendId extra
												// back, defaulting to 0.
												if (calledFromFriends) {Intent i = new Intent();i.putExtra("route", selectedRouteId); i.putExtra("friendId", Routes.this.getIntent().getExtras().getInt("friendId", 0));Routes.this.setResult(20, i);Routes.this.finish();}
												else if (calledFromPictures) {selectedRouteId=(Integer)v.getTag();Intent i = new Intent(); i.putExtra("routeId", selectedRouteId); Routes.this.setResult(2002, i);Routes.this.finish();}
												else if (calledFromPictureGroups) {selectedRouteId=(Integer)v.getTag();Intent i = new Intent(); i.putExtra("routeId", selectedRouteId); Routes.this.setResult(666, i);Routes.this.finish();}
												else if(calledFromPoi)
												{
													try
													{
														// For the POI caller, a failure while building the
														// result is ignored, and the activity finishes
														// either way.
														selectedRouteId=(Integer)v.getTag();
														Intent i = new Intent(); i.putExtra("routeId", selectedRouteId); Routes.this.setResult(2002, i);
													}
													catch(Exception e){};
													Routes.this.finish();
												}
												else if (calledFromMainPoi)
												{
													selectedRouteId=(Integer)v.getTag();
													Intent i = new Intent(); 
													i.putExtra("routeId", selectedRouteId);
													i.putExtra("poiId", poiId); 
													Routes.this.setResult(2002, i);
													Routes.this.finish();
												}
												else if (calledFromPoiGroups) {selectedRouteId=(Integer)v.getTag();Intent i = new Intent(); i.putExtra("routeId", selectedRouteId); Routes.this.setResult(666, i);Routes.this.finish();}										
											}
											else{
												selectedRow=(TableRow)v;
												showRouteEditPopup(false,selectedRouteId);										
											}
										}
								});
								// Outside selection mode a long click toggles the row's checkbox.
								// The click is always consumed, so no ordinary click follows.
								row.setOnLongClickListener(new OnLongClickListener(){
									@Override
									public boolean onLongClick(View v) {
										if (!(calledFromFriends || calledFromPictures || calledFromPictureGroups || calledFromPoiGroups || calledFromPoi))
										{
											selectedRow=(TableRow)v;
											CheckBox cb=(CheckBox)selectedRow.findViewById(R.id.route_checkbox);
											if(cb!=null)
											{
												cb.performClick();
											}
										}
										return true;
									}    							
								});
								
															
								// selectedRouteId is reused as the id of the row being built. It
								// tags the row, the checkbox and the address views, and keys the
								// address lookup.
								selectedRouteId=fps.getInt(fps.getColumnIndex("ID")); 
								
								row.setTag(selectedRouteId);
								((TextView)row.findViewById(R.id.lengthLabel)).setText(AppMain.getLocaleManager().getString("routes_lengthlabel"));
								((TextView)row.findViewById(R.id.distanceLabel)).setText(AppMain.getLocaleManager().getString("routes_distancelabel"));

			    				// A click on the route image opens the picture gallery for the
			    				// route. A long click adds the route to the map data or removes
			    				// it.
			    				final ImageView routeImage = ((ImageView)row.findViewById(R.id.route_image));
			    				routeImage.setTag(fps.getInt(fps.getColumnIndex("ID")));
			    				routeImage.setOnClickListener(new OnClickListener(){
			    					@Override
			    					public void onClick(View v) {
				    					Intent i=new Intent(Routes.this,PictureGallery.class);
				    					i.putExtra("type", "ROUTE");
			      						i.putExtra("id", (Integer)v.getTag());
			      		    	        startActivity(i);
			    					}
			      				});
			    				routeImage.setOnLongClickListener(new OnLongClickListener(){

									@Override
									public boolean onLongClick(final View v) { 
						    			// A route already in itemsByType is removed and its pin
						    			// cleared. The pin view is found two parents up from the
						    			// image, so this relies on that nesting in route_row.
						    			if(AppMain.itemsByType.containsKey((Integer)v.getTag()))
						    			{
						    				AppMain.itemsByType.remove((Integer)v.getTag());
						    				AppMain.filterMap=AppMain.MapFilter.ALL;
						    				ImageView iv=(ImageView)((TableRow)v.getParent().getParent()).findViewById(R.id.route_pinimage);
						    				if(!AppMain.itemsByType.containsKey((Integer)v.getTag()))
						    				{
						    					iv.setImageDrawable(null);
						    				}
						    				else
						    				{
						    					iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("red_pin"));
						    				}
						    			}
						    			else
						    			{
											// Loading points can be slow, so it runs on its own
											// thread. The pin is then updated on the main thread
											// from the new itemsByType state.
											new Thread(new Runnable(){

												@Override
												public void run() {
							    					loadRouteOnMap((Integer)v.getTag(),false);
							    					final ImageView iv=(ImageView)((TableRow)v.getParent().getParent()).findViewById(R.id.route_pinimage);
							    					uiHandler.post(new Runnable(){
							
														@Override
														public void run() {
											    			if(!AppMain.itemsByType.containsKey((Integer)v.getTag()))
											    			{
											    				iv.setImageDrawable(null);
											    			}	
											    			else
											    			{
											    				iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("red_pin"));							    				
											    				}
							    						}			    						
							    					});
												}			    				
											}).start();
						    			}
						    			return true;
									}
			    					
			    				});
			    				// The red pin marks routes that currently have map data in
			    				// itemsByType.
			    				ImageView iv=(ImageView)row.findViewById(R.id.route_pinimage);
		    					if(!AppMain.itemsByType.containsKey((Integer)fps.getInt(fps.getColumnIndex("ID"))))
		    					{
		    						iv.setImageDrawable(null);
		    					}
		    					else
		    					{
		    						iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("red_pin"));					    				
		    					}
		    					// A final copy of the id for the posted thumbnail query, since the
		    					// cursor moves on before the post runs.
		    					final int routeId=fps.getInt(fps.getColumnIndex("ID"));
			    				uiHandler.post(new Runnable(){

									@Override
									public void run() {
										// Runs on the main thread. Only a picture linked with
										// defaultPic=1 counts. Without one, or when its thumbnail
										// is null, the default route icon is shown; otherwise the
										// thumbnail is scaled to 48.
										Cursor crs = RoutesService.database.query("SELECT Pictures.thumbnail, Pictures.orientation FROM Pictures INNER JOIN PictureToRoute ON Pictures.ID=PictureToRoute.IDPicture WHERE PictureToRoute.IDRoute=? AND PictureToRoute.defaultPic IS NOT NULL AND PictureToRoute.defaultPic=1 ORDER BY PictureToRoute.defaultPic DESC",new String[]{Integer.toString(routeId)});
										if(crs.getCount()==0){
										    routeImage.setImageBitmap(defaultThumbnail);
										}else{
											crs.moveToFirst();
											Bitmap thumbnail;
											if(!(crs.isNull(crs.getColumnIndex("thumbnail"))))
											{
												thumbnail=AppMain.getPicture(crs.getBlob(crs.getColumnIndex("thumbnail")), 1,crs.getInt(crs.getColumnIndex("orientation")));
												routeImage.setImageBitmap(AppMain.scaleBitmap(thumbnail,48));
											}
											else
											{
												routeImage.setImageBitmap(defaultThumbnail);
											}
										}
										crs.close();
									}				        	
				        		});	
								final TextView routeName=(TextView)row.findViewById(R.id.route_name);
								final String name=fps.getString(fps.getColumnIndex("name"));
								uiHandler.post(new Runnable(){

									@Override
									public void run() {
										// A null or empty name hides the name view, so the row
										// shows only dates and figures.
										if(name!=null)
										{
											routeName.setText(name);
											if(name.equals(""))
												routeName.setVisibility(View.GONE);
										}
										else
										{
											routeName.setText("");
											routeName.setVisibility(View.GONE);			    				
										}
									}				        	
				        		});										
								// Start and end dates use the day/month/year pattern with 24-hour
								// time.
								final TextView now=(TextView) row.findViewById(R.id.route_datestart);
								uiHandler.post(new Runnable(){

									@Override
									public void run() {
										now.setText(itemDateFormat.format(startDate));										
									}				        	
				        		});
								final TextView fin=(TextView) row.findViewById(R.id.route_dateend);
								uiHandler.post(new Runnable(){

									@Override
									public void run() {
										fin.setText(itemDateFormat.format(endDate));										
									}				        	
				        		});		
								final TextView from=(TextView) row.findViewById(R.id.from_address1);
								// Tags "f" and "t" plus the route id mark the from and to address
								// views of each route.
								from.setTag("f"+selectedRouteId);
								// Any stored address is shown at once. The lookup later overwrites
								// it with a freshly resolved one.
								String p=fps.getString(fps.getColumnIndex("fromAddress"));
								final String fromAddress=p;
								uiHandler.post(new Runnable(){

									@Override
									public void run() {
										if(fromAddress!=null)
											from.setText(fromAddress);										
									}				        	
								});
								final TextView to=(TextView) row.findViewById(R.id.to_address1);
								to.setTag("t"+selectedRouteId);
								p=fps.getString(fps.getColumnIndex("toAddress"));
								final String toAddress=p;
								uiHandler.post(new Runnable(){

									@Override
									public void run() {
										if(toAddress!=null)
											to.setText(toAddress);										
									}				        	
								});
								// Registers this row's from and to views, in that order, for the
								// address lookup, which uses index 0 for the start and index 1 for
								// the end.
								HashMap<Integer,ArrayList<TextView>> addrviews=new HashMap<Integer,ArrayList<TextView>>();
								ArrayList<TextView> list=new ArrayList<TextView>();
								list.add(from);
								list.add(to);
								addrviews.put(selectedRouteId, list);
								addressViews.add(addrviews);

								// The distance column is divided by 1000 and shown with exactly
								// one decimal. For example, 12345 gives "12.3 km", or about "7.7
								// miles" after the kilometre-to-mile factor.
								NumberFormat nf=NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language",Routes.this.getResources().getConfiguration().locale.getLanguage())));
								nf.setMinimumFractionDigits(1);
								nf.setMaximumFractionDigits(1);
								final String dist;
								if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) 
				            	{dist=nf.format((fps.getDouble(fps.getColumnIndex("distance")))/1000)+" "+AppMain.getLocaleManager().getString("km");}
				            	else
				            	{dist=nf.format(((fps.getDouble(fps.getColumnIndex("distance")))/1000)*0.621371192237334)+" "+AppMain.getLocaleManager().getString("miles");}
					            final TextView distance=(TextView) row.findViewById(R.id.route_distance);
					            uiHandler.post(new Runnable(){
									@Override
									public void run() {
					            		distance.setText(dist);
									}
					            });
								final TextView routeLength=(TextView) row.findViewById(R.id.route_length);
								
								uiHandler.post(new Runnable(){
									@Override
									public void run() {
						        		// Each part is printed with at least two integer digits
						        		// and no grouping, so 5 becomes "05", and hours can run to
						        		// five digits.
						        		NumberFormat nf=NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language",Routes.this.getResources().getConfiguration().locale.getLanguage())));
						        		nf.setMinimumIntegerDigits(2);
						        		nf.setMaximumIntegerDigits(5);
						        		nf.setMinimumFractionDigits(0);
						        		nf.setMaximumFractionDigits(0);
						        		nf.setGroupingUsed(false);
										// The difference in seconds is split into hours, minutes
										// and seconds, e.g. 26 h 5 min gives "26:05:00".
										long seconds=(endDate.getTime()-startDate.getTime())/1000;
						        		routeLength.setText(nf.format(seconds/3600)+":"+nf.format(seconds/60%60)+":"+nf.format(seconds%60));
									}
								});	
																						
								// The checkbox is tagged with the route id, which the delete and
								// show-selected actions read.
								final CheckBox cb=(CheckBox)row.findViewById(R.id.route_checkbox);
								cb.setTag(selectedRouteId);

								if(AppMain.itemsByType!=null && AppMain.itemsByType.containsKey(fps.getInt(fps.getColumnIndex("ID"))))
								{
									uiHandler.post(new Runnable(){
										@Override
										public void run() {
										}
									});
								}
								// Checkboxes are hidden when called from pictures, friends,
								// picture groups, POI groups or POI.
								if (calledFromPictures || calledFromFriends || calledFromPictureGroups || calledFromPoiGroups || calledFromPoi){
				            		uiHandler.post(new Runnable(){
										@Override
										public void run() {
											cb.setVisibility(View.GONE);
										}
				            		});
					    		}
								else{
				            		uiHandler.post(new Runnable(){
										@Override
										public void run() {
											cb.setVisibility(View.VISIBLE);
										}
				            		});
					    		}
	
								((LinearLayout)row.findViewById(R.id.checkbox_holder)).setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										// A click on the holder is forwarded to the checkbox
										// through performClick.
										CheckBox checkBox=(CheckBox)((LinearLayout)v).findViewById(R.id.route_checkbox);
										checkBox.performClick();
									}
								});
								// Added once this thread has set the row up: a shown row's views are the UI thread's.
								uiHandler.post(new Runnable(){

									@Override
									public void run() {
										routeList.addView(row);										
									}
								});
								// A grey divider row at least 1 pixel high, posted after each
								// route row.
								final TableRow tr=new TableRow(Routes.this);
								tr.setBackgroundColor(0xFFCCCCCC);
								tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
								tr.setMinimumHeight(1);
								uiHandler.post(new Runnable(){

									@Override
									public void run() {
										routeList.addView(tr);		
									}									
								});
							}while(fps.moveToNext());
							// Posted after all rows, so the lookup starts only once every address
							// view is attached.
							uiHandler.post(new Runnable(){

								@Override
								public void run() {
									startAddressLookup(addressViews);
								}
								
							});
					}
					fps.close();
					final String query1 = query;
					// Runs for empty results too. It adds the empty-message row when needed and
					// shows the search-results title whenever a filter was applied.
					uiHandler.post(new Runnable(){
						@Override
						public void run() {
							addEmptyRowIfNeeded();
							if(query1.equals(""))
							{
								updateTitle();
							}
							else
							{
								setTitle(AppMain.getLocaleManager().getString("routes_search_results"));
							}
						}
					});
				} catch (Exception e) {Log.e(getClass().getName(), "Error creating a routes list", e); AppMain.logException(e);}
				}
			}			
		}).start();
	}

	/** 
	 * Creates a new route out of all recorded points between the chosen start and end date
	 * and adds the route into the database
	 * 
	 * @return void
	 */ 
	private void createCustomRoute(){
		AppMain.setConfiguration(this,null);
		// The progress dialog cannot be cancelled and is dismissed in the finally block of the
		// worker thread.
		progressDialog=ProgressDialog.show(this, AppMain.getLocaleManager().getString("routes_customroutecreation"), AppMain.getLocaleManager().getString("routes_customroutecreationmessage"), true , false);
		new Thread(new Runnable(){

			@Override
			public void run() {
				try{
				// Without both dates nothing is created, but the list is still reloaded and the
				// popup opened for selectedRouteId.
				if(AppMain.syncStartDate!=null && AppMain.lastSync!=null)
				{
					Integer currentCounter=0;
					Double prevCounter=null;
					// Creates an empty route spanning the chosen seconds with distance 0, and uses
					// the returned value as the new route's id.
					long routeId=RoutesService.database.saveRoute(null, "", (Long)(AppMain.syncStartDate.getTime()/1000), (Long)(AppMain.lastSync.getTime()/1000), 0d, null,null,null);
					selectedRouteId=(int)routeId;
					// Takes every recorded point in the inclusive range, whichever route it
					// belongs to, in time order.
					Cursor crs = RoutesService.database.query("select * FROM RouteData where (sat_time>="+(AppMain.syncStartDate.getTime()/1000)+" AND sat_time<="+(AppMain.lastSync.getTime()/1000)+") order by sat_time");
					if(crs!=null && crs.getCount()!=0)
					{
						crs.moveToFirst();
						do
						{
							// Distance sums only the increases of distancecounter between
							// consecutive points whose status is not 1. For counters 1000, 1250,
							// 1250 and 1600 the total is 250 + 350 = 600.
							Double counter=crs.getDouble(crs.getColumnIndex("distancecounter"));
							if(crs.getInt(crs.getColumnIndex("status"))!=1)
							{
								// Before the first point there is no previous counter; it is taken
								// from the current point, so the first point adds nothing.
								if(prevCounter==null)
								{
									prevCounter=crs.getDouble(crs.getColumnIndex("distancecounter"));
								}
								// A counter that stays the same or drops adds nothing. The int
								// cast drops the fraction of each step.
								if(counter>prevCounter)
									currentCounter+=(int)(counter-prevCounter);
							}

							// Each point is copied into the new route with its original values.
							RoutesService.database.recordPoint((Long)routeId, (Long)crs.getLong(crs.getColumnIndex("sat_time")), (Double)crs.getDouble(crs.getColumnIndex("lat")), (Double)crs.getDouble(crs.getColumnIndex("lng")), (Long)crs.getLong(crs.getColumnIndex("alt")), (Float)crs.getFloat(crs.getColumnIndex("angle")), (Float)crs.getFloat(crs.getColumnIndex("speed")), crs.getInt(crs.getColumnIndex("status")), crs.getInt(crs.getColumnIndex("fix")), crs.getInt(crs.getColumnIndex("satNumber")), crs.getInt(crs.getColumnIndex("accuracy")), crs.getString(crs.getColumnIndex("location")), crs.getInt(crs.getColumnIndex("ignition")), 1, crs.getInt(crs.getColumnIndex("distancecounter")),crs.getInt(crs.getColumnIndex("cellid")),crs.getInt(crs.getColumnIndex("mnc")),crs.getInt(crs.getColumnIndex("mcc")),crs.getInt(crs.getColumnIndex("lac")),crs.getInt(crs.getColumnIndex("celltransmitted")),crs.getInt(crs.getColumnIndex("gpsStatus")),crs.getInt(crs.getColumnIndex("powerStatus")),crs.getInt(crs.getColumnIndex("mobileStatus")),crs.getInt(crs.getColumnIndex("wifiStatus")),crs.getInt(crs.getColumnIndex("batteryPercentage")),crs.getInt(crs.getColumnIndex("reusedGps")));
							
							// prevCounter moves on for every point, including those with status 1,
							// so a skipped point's increase is never counted later.
							prevCounter=counter;
						}
						while(crs.moveToNext());										
						// The summed distance is written only when points were found; otherwise
						// the route keeps distance 0.
						RoutesService.database.execute("UPDATE Route SET distance="+currentCounter+" WHERE ID="+routeId);
					}
					crs.close();
					// Both dates are cleared after use, so the next custom-route popup prefills
					// only the year.
					AppMain.syncStartDate=null;
					AppMain.lastSync=null;					
				}
	    		uiHandler.post(new Runnable(){
					@Override
					public void run() {
						// loadRouteList sets selectedRouteId to null and to each row's id on its own
						// thread, so the id is saved before the call and the popup gets the copy.
						int routeId=selectedRouteId;
			    		loadRouteList();
			    		Toast.makeText(Routes.this,AppMain.getLocaleManager().getString("routes_customroutecreated"), Toast.LENGTH_SHORT).show();
			    		selectedRouteId=routeId;
			    		showRouteEditPopup(false,routeId);
					}			        	
	    		});            		
			}
    		catch(Exception e)
    		{
    			// Any failure, including a database error, is reported with the date-format
    			// message.
    			uiHandler.post(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(Routes.this,AppMain.getLocaleManager().getString("wrongdatetimeformat"), Toast.LENGTH_LONG).show();
					}
    			});
    		}
			finally
			{
            	if(progressDialog!=null)	progressDialog.dismiss();
			}
			}			
		}).start();
	}
	
	/**
	 * 
	 * Shows the popup to view and edit a route.
	 * 
	 * @param finish				indicates if the activity finishes when the popup is dismissed
	 * @param routeId				route id selected to be displayed
	 * 
	 * @return void
	 */
	private void showRouteEditPopup(final Boolean finish,Integer routeId){
		AppMain.setConfiguration(this,null);
		// Stored for the popup's click handlers, which act on this route rather than on
		// selectedRouteId.
		currentRouteId=routeId;
        LayoutInflater layoutInflater 
        = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The portrait layout is used only at ROTATION_0; any other rotation uses the landscape
        // layout.
        if(getWindowManager().getDefaultDisplay().getOrientation()==Surface.ROTATION_0)
        	popupWindow = new PopupWindow(
    	        layoutInflater.inflate(R.layout.routeedit_portrait, null,false),
    	        LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);
        else
        	popupWindow = new PopupWindow(
    	        layoutInflater.inflate(R.layout.routeedit_landscape, null,false),
    	        LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);
        
        // With finish true, closing the popup in any way, whether saved, cancelled or deleted,
        // also finishes the activity.
        popupWindow.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss() {
				if(finish)
					finish();
			}        	
        });
        
		// Uses the translucent theme's window background as the popup background.
		Theme theme = getResources().newTheme();
        theme.applyStyle(android.R.style.Theme_Translucent, true);
        TypedArray ta = theme.obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        Drawable drawableFromTheme = ta.getDrawable(0);
        
        popupWindow.setBackgroundDrawable(drawableFromTheme);

        ((LinearLayout)popupWindow.getContentView().findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
        ((ImageView)popupWindow.getContentView().findViewById(R.id.ivShow)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_show_on_map"));
        ((ImageView)popupWindow.getContentView().findViewById(R.id.ivSend)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_share_with_friend"));
        ((ImageView)popupWindow.getContentView().findViewById(R.id.ivDelete)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_delete"));
        ((ImageView)popupWindow.getContentView().findViewById(R.id.ivGraph)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_diagram"));
        ((ImageView)popupWindow.getContentView().findViewById(R.id.ivRouteDetails)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_details"));
        ((ImageView)popupWindow.getContentView().findViewById(R.id.ivLegendSpeed)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_legend"));
        ((ImageView)popupWindow.getContentView().findViewById(R.id.ivPicture)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_assigned_to_pic"));
        ((ImageView)popupWindow.getContentView().findViewById(R.id.ivPoi)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_assigned_to_poi"));
        ((ImageView)popupWindow.getContentView().findViewById(R.id.ivExport)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_export"));
        
        ((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).setHint(AppMain.getLocaleManager().getString("routeedit_namehint"));
        ((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
        ((TextView)popupWindow.getContentView().findViewById(R.id.startRoute)).setText(AppMain.getLocaleManager().getString("routeedit_startroute"));
        ((TextView)popupWindow.getContentView().findViewById(R.id.stopRoute)).setText(AppMain.getLocaleManager().getString("routeedit_stoproute"));
        ((TextView)popupWindow.getContentView().findViewById(R.id.duration)).setText(AppMain.getLocaleManager().getString("routeedit_duration"));
        ((TextView)popupWindow.getContentView().findViewById(R.id.length)).setText(AppMain.getLocaleManager().getString("routeedit_length"));
        
        Button btnSet=(Button)popupWindow.getContentView().findViewById(R.id.btnSet);
        btnSet.setText(AppMain.getLocaleManager().getString("editroute_ok2"));
        btnSet.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        
        Button btnCancel=(Button)popupWindow.getContentView().findViewById(R.id.btnCancel);
        btnCancel.setText(AppMain.getLocaleManager().getString("editroute_cancel"));
        btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
        
        // The picture icon opens the Pictures activity for this route, hiding the keyboard first.
        pictureIcon=(ImageView)popupWindow.getContentView().findViewById(R.id.ivPicture);
	        pictureIcon.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					try{
						((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);
						Intent i = new Intent(Routes.this,
						Pictures.class); 
						i.putExtra("type","ROUTE");
						i.putExtra("id",currentRouteId);
						startActivity(i);
					}
					catch(Exception e)
					{
						AppMain.logException(e);
					}
				}
	        });
			TextView iv=(TextView)popupWindow.getContentView().findViewById(R.id.ivPictureNumber);
			Cursor crs;
			// Shows the number of pictures linked to the route, or "0" when the query is empty or
			// fails. onResume repeats this count after returning from Pictures.
			if ((crs = RoutesService.database.query("SELECT COUNT(*) AS PICSCOUNT FROM Pictures INNER JOIN PictureToRoute ON Pictures.ID=PictureToRoute.IDPicture WHERE IDRoute="+currentRouteId))!=null){
	        	try{
			        synchronized(crs)
			        {
			        	if (crs.getCount()>0){ 
				        	crs.moveToFirst();		
				              if (crs.getInt(crs.getColumnIndex("PICSCOUNT"))>0){
				            	  iv.setText("" + crs.getInt(crs.getColumnIndex("PICSCOUNT")));
				              }else{
				            	  iv.setText("0");      
				              }
			        	}else{
			            	  iv.setText("0");
			              }
			        }
		        }catch (Exception e){
	      		  iv.setText("0"); 
	      	      AppMain.logException(e);
	      	    }
				crs.close();
		    }else{
		    	  iv.setText("0");
		    }
			// The POI icon opens the POI activity for this route. The count below uses the same
			// rules as the picture count.
			poiIcon=(ImageView)popupWindow.getContentView().findViewById(R.id.ivPoi);
			poiIcon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);
					Intent i = new Intent(Routes.this, POI.class); 
					i.putExtra("routeId", currentRouteId);
					startActivity(i);
				}
	        });
			TextView pv=(TextView)popupWindow.getContentView().findViewById(R.id.ivPoiNumber);
			if ((crs = RoutesService.database.query("SELECT COUNT(*) AS POICOUNT FROM Poi INNER JOIN PoiToRoute ON Poi.ID=PoiToRoute.IDPoi WHERE IDRoute="+currentRouteId))!=null){
	        	try{
			        synchronized(crs)
			        {
			        	if (crs.getCount()>0){ 
				        	crs.moveToFirst();		
				              if (crs.getInt(crs.getColumnIndex("POICOUNT"))>0){
				            	  pv.setText("" + crs.getInt(crs.getColumnIndex("POICOUNT")));
				              }else{
				            	  pv.setText("0");      
				              }
			        	}else{
			            	  pv.setText("0");
			              }
			        }
		        }catch (Exception e){
			    	  pv.setText("0");
			          AppMain.logException(e);
			    }
				crs.close();
		    }else{
		    	  pv.setText("0");
		    }
		    crs = RoutesService.database.query("SELECT * FROM Route WHERE ID="+routeId);
		    if(crs != null && crs.getCount() != 0){
			    // The route id is kept as the name field's tag, and the save handler reads it from
			    // there.
			    crs.moveToFirst();
		        ((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).setTag(routeId);
		        ((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).setText(crs.getString(crs.getColumnIndex("name")));
		        SimpleDateFormat itemDateFormat=new SimpleDateFormat("dd/MM/yyyy - H:mm:ss");		        
				((TextView)popupWindow.getContentView().findViewById(R.id.txtStartRoute)).setText(itemDateFormat.format(new Date((crs.getLong(crs.getColumnIndex("startDate")))*1000)));
				((TextView)popupWindow.getContentView().findViewById(R.id.txtStopRoute)).setText(itemDateFormat.format(new Date((crs.getLong(crs.getColumnIndex("endDate")))*1000)));
				SimpleDateFormat durationDateFormat=new SimpleDateFormat("H:mm:ss");
				// The duration is formatted as a date in GMT. H is hour of day and runs from 0 to
				// 23, so 1 h 5 min 3 s shows as "1:05:03" and a 26 h route as "2:00:00".
				durationDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				((TextView)popupWindow.getContentView().findViewById(R.id.txtDuration)).setText(durationDateFormat.format(new Date((crs.getLong(crs.getColumnIndex("endDate")))*1000).getTime()-new Date((crs.getLong(crs.getColumnIndex("startDate")))*1000).getTime()));
				NumberFormat nf = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language",
						getResources().getConfiguration().locale.getLanguage())));
				// The popup shows whole kilometres or miles: 12345 gives "12 km".
				nf.setMinimumFractionDigits(0);
				nf.setMaximumFractionDigits(0);
				String distance;
				if (AppMain.preferences.getString("list_unit","Metric").equals("Metric")) {
					distance = nf.format((crs.getDouble(crs.getColumnIndex("distance")))/ 1000)+ " " + AppMain.getLocaleManager().getString("km");
				} else {
					distance = nf.format(((crs.getDouble(crs.getColumnIndex("distance")))/ 1000)* 0.621371192237334)+ " " + AppMain.getLocaleManager().getString("miles");
				}
				((TextView)popupWindow.getContentView().findViewById(R.id.txtDistance)).setText(distance);

				try
				{
		            // The popup is shown only when the route row exists; otherwise nothing appears
		            // and the buttons get no listeners.
		            popupWindow.showAtLocation((View) findViewById(R.id.scrollView), Gravity.CENTER, 0, 0);
				}
				catch(Exception e)
				{
		        	AppMain.logException(e);
				}
		        btnSet.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						try { 
					        if(AppMain.isStorageAvailable()) {
						    	// Saving needs available storage; otherwise the size warning is
						    	// shown. The name is trimmed and its quotes doubled for the SQL
						    	// literal.
						    	int id=(Integer)((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).getTag();
						    	String name=((EditText)popupWindow.getContentView().findViewById(R.id.txtName)).getText().toString();
						        if (name != null) { name = name.replace("'", "''").trim(); }
			                    // The popup closes only when the update reports success. The list
			                    // is reloaded unless dismissing will finish the activity anyway.
			                    if(RoutesService.database.execute("UPDATE Route SET name='" + name + "' WHERE ID=" + id)) 
			                    {
			    					popupWindow.dismiss();
			    		        	if(!finish) loadRouteList();
			                    }
					        } else AppMain.showDatabaseSizeWarning(Routes.this);
			            } 
						catch(Exception e) 
						{
			            	Log.e(getClass().getName(), "Error during the Route name changing", e);
			            	Toast.makeText(Routes.this, e.getMessage(), Toast.LENGTH_LONG).show();
			            }
					}
		        });
		        btnCancel.setOnClickListener(new OnClickListener()
		        {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
		        });
		    }
		 }

	/** 
	 * Loads speeds, altitudes and times of the selected route and opens the Graph activity
	 * 
	 * @return void
	 */ 
	private void openRouteGraph(){
		Cursor crs;		
		// Fills the shared lists that Graph reads: speeds go into AppMain.accuracies, altitudes
		// into AppMain.bearings, and times in milliseconds into AppMain.timestamps. The route name
		// goes into AppMain.currentAddress.
		AppMain.accuracies.clear();
		AppMain.bearings.clear();
		AppMain.timestamps.clear();
		AppMain.currentAddress="";
        crs = RoutesService.database.query("select * from Route where id="+Integer.toString(selectedRouteId));
        if (crs!=null && crs.getCount()!=0)
		{	    		
    		crs.moveToFirst();
			if (crs.getString(crs.getColumnIndex("name"))!=null){
				AppMain.currentAddress=crs.getString(crs.getColumnIndex("name"));
			}
	        Cursor rdps = RoutesService.database.query("select * from RouteData where routeId="+Integer.toString(selectedRouteId)+" ORDER BY sat_time");
	        if (rdps.getCount()>0)
	        {
	        	rdps.moveToFirst();
	    		do
	    		{
		    		// For non-metric units, speed is multiplied by the kilometre-to-mile factor
		    		// and altitude by the metre-to-foot factor.
		    		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) 
		        	{
		    			AppMain.accuracies.add(rdps.getFloat(rdps.getColumnIndex("speed")));
		    			AppMain.bearings.add(rdps.getFloat(rdps.getColumnIndex("alt")));
		        	}
		    		else
		        	{
		    			AppMain.accuracies.add((float)(rdps.getFloat(rdps.getColumnIndex("speed"))*0.621371192237334));
		    			AppMain.bearings.add((float)(rdps.getFloat(rdps.getColumnIndex("alt"))*3.2808398950131235));
		        	}
		    		AppMain.timestamps.add(rdps.getLong(rdps.getColumnIndex("sat_time"))*1000);    				
	    		}while(rdps.moveToNext());
	        }
	        rdps.close();

	        // Graph is started only when the route row exists, even if it has no points.
	        Intent i = new Intent(Routes.this,	Graph.class); 
			startActivity(i);
        }
    	crs.close();        	
	}
	  
	/** 
	 * Function is called by button to delete current route
	 * 
	 * @param v		Clicked view
	 * 
	 * @return void
	 */ 
	public void clickDelete(View v){
      	// Points dialog 20 at the route shown in the popup.
      	selectedRouteId=currentRouteId;
      	showDialog(20);
	}
	  
	/** 
	 * Opens SendRouteMap for the route shown in the edit popup
	 * 
	 * @param v		Clicked view
	 * 
	 * @return void
	 */ 
	public void clickSend(View v){ 
	  	((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);
		try { 
			AppMain.setConfiguration(this,null);
			selectedRouteId=currentRouteId;
			// Passes the route id to SendRouteMap as routeId.
			Intent i = new Intent(Routes.this, SendRouteMap.class);
			i.putExtra("routeId", selectedRouteId);
			startActivity(i); 
        } catch(Exception e) { Log.e(getClass().getName(), "Error location sending", e);}
	}

	/** 
	 * Shows map with route which is currently active or selected
	 * 
	 * @param v		Clicked view
	 * 
	 * @return void
	 */ 
	public void clickShowOnMap(View v){
	   	// Loads the route on a worker thread. loadRouteOnMap with true finishes and starts Main
	   	// from there, and then the popup and progress dialog are dismissed on the main thread.
	   	// Failures of that cleanup are ignored.
	   	progressDialog=ProgressDialog.show(this, AppMain.getLocaleManager().getString("routes_showonmap"), AppMain.getLocaleManager().getString("routes_showonmapmessage"), true , false);
  		new Thread(new Runnable(){
			@Override
			public void run() {
				selectedRouteId=currentRouteId;
			    loadRouteOnMap(selectedRouteId,true);
			    uiHandler.post(new Runnable(){
					@Override
					public void run() {
						try
						{
							if(popupWindow!=null) popupWindow.dismiss();
			                if(progressDialog!=null)	progressDialog.dismiss();
						}
						catch(Exception e){}
					}			        	
		    	});
			}
		}).start();
	}
	
	/** 
	 * Starts RouteDetails activity for the route shown in the edit popup
	 * 
	 * @param v		Clicked view
	 * 
	 * @return void
	 */ 
	public void clickRouteDetails(View v){
	    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);   
		// Passes the route id to RouteDetails as routeId.
		selectedRouteId=currentRouteId;
        Intent i = new Intent(this, RouteDetails.class); 
		i.putExtra("routeId", selectedRouteId);
    	startActivity(i);
	}
	  
	/** 
	 * Shows graph view with route data
	 * 
	 * @param v		Clicked view
	 * 
	 * @return void
	 */ 	
	public void clickRouteGraph(View v){
    	((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);
		// Copies the popup's route into selectedRouteId, which openRouteGraph reads.
		selectedRouteId=currentRouteId;
        openRouteGraph();
    }
		  
	/** 
	 * Exports the current route
	 * 
	 * @param v		Clicked view
	 * 
	 * @return void
	 */ 	
	public void clickRouteExport(View v){
    	((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);
		// Dialog 1 exports selectedRouteId, so it is set before the dialog is shown.
		selectedRouteId=currentRouteId;
        showDialog(1);
    }
		  
	/** 
	 * Shows legend of speed
	 * 
	 * @param v		Clicked view
	 * 
	 * @return void
	 */ 	
	public void clickLegendSpeed(View v){
    	((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);
		// Passes the route id to SpeedLegend as routeId.
		selectedRouteId=currentRouteId;
        Intent i = new Intent(this, SpeedLegend.class); 
		i.putExtra("routeId", selectedRouteId);
    	startActivity(i);
	}
	
	/** 
	 * Shows popup where search params might be set to search routes
	 * 
	 * @return      	true/false
	 */	
	@Override
	public boolean onSearchRequested(){
		// Shows the route search popup, then returns whatever the default search handling returns.
		this.showSearchPopup();

		return super.onSearchRequested();
	}
	
	/** 
	 * Prepares popup to get search params from the User and searches the list for appropriate routes
	 * 
	 * @return      	void
	 */ 	
	private void showSearchPopup(){
		AppMain.setConfiguration(this,null);
		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float dpi = metrics.density;

		// Uses the same width and dialog background as the custom-route popup.
		popupWindow = new PopupWindow(layoutInflater.inflate(R.layout.route_search, null,false),(int) (dpi*309.33),LayoutParams.WRAP_CONTENT,true);
        
		Theme theme = getResources().newTheme();
        theme.applyStyle(android.R.style.Theme_Dialog, true);
        TypedArray ta = theme.obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        Drawable drawableFromTheme = ta.getDrawable(0);
        
        popupWindow.setBackgroundDrawable(drawableFromTheme);

		routeNameInput=(EditText)popupWindow.getContentView().findViewById(R.id.route_name);
		((TextView)popupWindow.getContentView().findViewById(R.id.routeSearchOr)).setText(AppMain.getLocaleManager().getString("routes_search_or"));
		((RadioButton)popupWindow.getContentView().findViewById(R.id.btnRouteDate)).setText(AppMain.getLocaleManager().getString("routes_search_routedate"));
		((TextView)popupWindow.getContentView().findViewById(R.id.dateStart)).setText(AppMain.getLocaleManager().getString("customroute_datestart"));
		((TextView)popupWindow.getContentView().findViewById(R.id.dateStartTitle)).setText(AppMain.getLocaleManager().getString("customroute_datestarttitle"));
		((TextView)popupWindow.getContentView().findViewById(R.id.timeStartTitle)).setText(AppMain.getLocaleManager().getString("customroute_timestarttitle"));
		((TextView)popupWindow.getContentView().findViewById(R.id.dateEnd)).setText(AppMain.getLocaleManager().getString("customroute_dateend"));
		((TextView)popupWindow.getContentView().findViewById(R.id.dateEndTitle)).setText(AppMain.getLocaleManager().getString("customroute_dateendtitle"));
		((TextView)popupWindow.getContentView().findViewById(R.id.timeEndTitle)).setText(AppMain.getLocaleManager().getString("customroute_timeendtitle"));
		
		LinearLayout dateStartLayout=(LinearLayout)popupWindow.getContentView().findViewById(R.id.datestart);
		startDayInput=(EditText)dateStartLayout.findViewById(R.id.datestart_day);
		startDayInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		// Focus goes to start day before the auto-advance watchers are attached, with the same
		// chain as the custom-route popup.
		startDayInput.requestFocus();
		startDayInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					startMonthInput.requestFocus();
				}
			}
		});
		startMonthInput=(EditText)dateStartLayout.findViewById(R.id.datestart_month);
		startMonthInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		startMonthInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					startYearInput.requestFocus();
				}
			}
		});
		startYearInput=(EditText)dateStartLayout.findViewById(R.id.datestart_year);
		startYearInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		startYearInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==4)
				{
					startHourInput.requestFocus();
				}
			}
		});
		
		LinearLayout timeStartLayout=(LinearLayout)popupWindow.getContentView().findViewById(R.id.timestart);
		startHourInput=(EditText)timeStartLayout.findViewById(R.id.datestart_hour);
		startHourInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		startHourInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					startMinuteInput.requestFocus();
				}
			}
		});
		startMinuteInput=(EditText)timeStartLayout.findViewById(R.id.datestart_minute);
		startMinuteInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		startMinuteInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					startSecondInput.requestFocus();
				}
			}
		});
		startSecondInput=(EditText)timeStartLayout.findViewById(R.id.datestart_second);
		startSecondInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		startSecondInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					endDayInput.requestFocus();
				}
			}
		});
		

		LinearLayout dateEndLayout=(LinearLayout)popupWindow.getContentView().findViewById(R.id.dateend);
		endDayInput=(EditText)dateEndLayout.findViewById(R.id.dateend_day);
		endDayInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		endDayInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					endMonthInput.requestFocus();
				}
			}
		});
		endMonthInput=(EditText)dateEndLayout.findViewById(R.id.dateend_month);
		endMonthInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		endMonthInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					endYearInput.requestFocus();
				}
			}
		});
		endYearInput=(EditText)dateEndLayout.findViewById(R.id.dateend_year);
		endYearInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		endYearInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==4)
				{
					endHourInput.requestFocus();
				}
			}
		});
		LinearLayout timeEndLayout=(LinearLayout)popupWindow.getContentView().findViewById(R.id.timeend);
		endHourInput=(EditText)timeEndLayout.findViewById(R.id.dateend_hour);
		endHourInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		endHourInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					endMinuteInput.requestFocus();
				}
			}
		});
		endMinuteInput=(EditText)timeEndLayout.findViewById(R.id.dateend_minute);
		endMinuteInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		endMinuteInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					endSecondInput.requestFocus();
				}
			}
		});
		endSecondInput=(EditText)timeEndLayout.findViewById(R.id.dateend_second);
		endSecondInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		endSecondInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s.length()==2)
				{
					startMonthInput.requestFocus();
				}
			}
		});
		
        ((RadioButton)popupWindow.getContentView().findViewById(R.id.btnRouteName)).setText(AppMain.getLocaleManager().getString("routes_search_routename"));
        ((RadioButton)popupWindow.getContentView().findViewById(R.id.btnRouteName)).setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// Name mode enables the name field and clears and disables all date fields; date
				// mode does the reverse. The button is checked after this listener is attached, so
				// a change to checked runs it and the popup opens in name mode.
				if(isChecked){
					routeNameInput.setEnabled(true);

		    		startDayInput.setEnabled(false);
		    		startDayInput.setText("");
		    		startMonthInput.setEnabled(false);
		    		startMonthInput.setText("");
		    		startYearInput.setEnabled(false);
		    		startYearInput.setText("");
		    		startHourInput.setEnabled(false);
		    		startHourInput.setText("");
		    		startMinuteInput.setEnabled(false);
		    		startMinuteInput.setText("");
		    		startSecondInput.setEnabled(false);
		    		startSecondInput.setText("");
		    		endDayInput.setEnabled(false);
		    		endDayInput.setText("");
		    		endMonthInput.setEnabled(false);
		    		endMonthInput.setText("");
		    		endYearInput.setEnabled(false);
		    		endYearInput.setText("");
		    		endHourInput.setEnabled(false);
		    		endHourInput.setText("");
		    		endMinuteInput.setEnabled(false);
		    		endMinuteInput.setText("");
		    		endSecondInput.setEnabled(false);
		    		endSecondInput.setText("");
				}
				else{
					routeNameInput.setEnabled(false);
					routeNameInput.setText("");

		    		startDayInput.setEnabled(true);
		    		startMonthInput.setEnabled(true);
		    		startYearInput.setEnabled(true);
		    		startHourInput.setEnabled(true);
		    		startMinuteInput.setEnabled(true);
		    		startSecondInput.setEnabled(true);
		    		endDayInput.setEnabled(true);
		    		endMonthInput.setEnabled(true);
		    		endYearInput.setEnabled(true);
		    		endHourInput.setEnabled(true);
		    		endMinuteInput.setEnabled(true);
		    		endSecondInput.setEnabled(true);
				}
			}    	
        });
        ((RadioButton)popupWindow.getContentView().findViewById(R.id.btnRouteName)).setChecked(true);
        
        try
        {
            popupWindow.showAtLocation((View) findViewById(R.id.scrollView), Gravity.CENTER, 0, 0);
        }
        catch(Exception e)
        {
        	AppMain.logException(e);
        }

        Button btnOk=(Button)popupWindow.getContentView().findViewById(R.id.btnOk);
        btnOk.setText(AppMain.getLocaleManager().getString("routes_search"));
        btnOk.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
		        	// Each bound needs all six of its fields to parse; otherwise that bound
		        	// becomes null. A non-empty name overrides both dates in loadRouteList.
		        	searchName=routeNameInput.getText().toString();
		        	try{
		        		filterStartDate=new Date(Integer.parseInt(startYearInput.getText().toString())-1900,Integer.parseInt(startMonthInput.getText().toString())-1,Integer.parseInt(startDayInput.getText().toString()),
								Integer.parseInt(startHourInput.getText().toString()),
								Integer.parseInt(startMinuteInput.getText().toString()),
								Integer.parseInt(startSecondInput.getText().toString()));
		        	}
					catch(Exception e){filterStartDate=null;}
					try{
						filterEndDate=new Date(Integer.parseInt(endYearInput.getText().toString())-1900,Integer.parseInt(endMonthInput.getText().toString())-1,Integer.parseInt(endDayInput.getText().toString()),
								Integer.parseInt(endHourInput.getText().toString()),
								Integer.parseInt(endMinuteInput.getText().toString()),
								Integer.parseInt(endSecondInput.getText().toString()));
					}
					catch(Exception e){filterEndDate=null;}
		        	
				   	// The list reload starts before the popup closes, and its results then set the
				   	// title to the search-results text.
				   	loadRouteList();
					popupWindow.dismiss();
					}
		    		catch(Exception e)
		    		{
		    			Toast.makeText(Routes.this,AppMain.getLocaleManager().getString("wrongdatetimeformat"), Toast.LENGTH_LONG).show();
		    		}
			}        	
        });
        Button btnCancel=(Button)popupWindow.getContentView().findViewById(R.id.btnCancel);
        btnCancel.setText(AppMain.getLocaleManager().getString("cancel"));
        btnCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}        	
        });
		 
	}
	
	/**
	 * 
	 * Finds the first geofence (ordered by radius) whose doubled radius contains the given point.
	 * 
	 * @param gp			latitude and longitude of the point
	 * 
	 * @return name of the geofence, or null
	 */
	private String findGeofenceName(double[] gp){
		Cursor crs=null;
		String gname=null;
		try
		{
			// Returns null when the Geonotes table does not exist.
			if(!RoutesService.database.tableExists("Geonotes"))
			{
				return null;
			}
			// Geofences (the geonotes) with myGeonotes=0 and a positive radius are checked from the
			// smallest radius up.
			crs = RoutesService.database.query("select * from Geonotes WHERE myGeonotes=0 AND radius>0 ORDER BY radius");
	        if(crs != null && crs.getCount()!=0)
	        {
	        	crs.moveToFirst();
	        	do
	        	{
	        		String geofenceName=crs.getString(crs.getColumnIndex("Name"));
	        		Double lat=crs.getDouble(crs.getColumnIndex("lat"));
	        		Double lng=crs.getDouble(crs.getColumnIndex("lng"));
	        		double rad=crs.getDouble(crs.getColumnIndex("radius"));
	        		// The radius is doubled before the test, so a geofence of radius 100 matches
	        		// points closer than 200 metres.
	        		rad*=2;
	        		
	        		float[] dist={0f};
	        		// distanceBetween writes the distance in metres into dist[0].
	        		Location.distanceBetween(lat, lng, gp[0], gp[1], dist);
	        		SimpleDateFormat formatter=new SimpleDateFormat("HH:mm");
	        		// Strictly inside the doubled radius counts. Because of the ORDER BY, the
	        		// first hit is the smallest matching geofence.
	        		if(rad>dist[0])
	        		{
	        			gname= geofenceName;
	        			break;
	        		}
	        	}
	        	while(crs.moveToNext());
	        	
	        }
		}
		catch(Exception e){}
		finally{
			try
			{
				// Wrapped because crs is still null when the query itself failed; any exception
				// before this gives the result found so far.
				crs.close();
			}
			catch(Exception e){}
		}
		return gname;		
	}
	
    /**
     * doInBackground runs resolveAddresses on a worker thread, and onPostExecute passes its result
     * to showAddresses on the main thread.
     */
    private class AddressLookupTask extends AsyncTask{
      
        @Override
        protected Object doInBackground(Object... query){
          // The single argument is the array wrapping the list built by loadRouteList.
          return resolveAddresses((ArrayList<HashMap<Integer,ArrayList<TextView>>>[])query);
        }
      
        @Override
        protected void onPostExecute(Object addresses){
          showAddresses((ArrayList<HashMap<TextView,String>>)addresses);
        }
      
        protected ArrayList<HashMap<TextView,String>> resolveAddresses(ArrayList<HashMap<Integer,ArrayList<TextView>>>... views) {
            try {
            	ArrayList<HashMap<TextView,String>> addresses=new ArrayList<HashMap<TextView,String>>();
            	for(HashMap<Integer,ArrayList<TextView>> addrviews: views[0]){
	            	// Each map holds exactly one key, the route id.
	            	int routeId=(Integer)addrviews.keySet().toArray()[0];
	            	// Points are ordered by ID, so the first and last rows give the start and end
	            	// points.
	            	Cursor crs = RoutesService.database.query("SELECT * FROM RouteData WHERE routeId=? ORDER BY ID ASC", new String[]{Integer.toString(routeId)});
	            	if(crs!=null)
	            	{
	            		if(crs.getCount()>0)
	            		{
		            		GeoPoint gp;
		            		String addr;
		            		
		            		crs.moveToFirst();
							gp=new GeoPoint((int)(crs.getDouble(crs.getColumnIndex("lat"))*1E6), (int)(crs.getDouble(crs.getColumnIndex("lng"))*1E6));
		            		// A geofence name takes priority; reverse geocoding is used only when
		            		// no geofence matches.
		            		addr=findGeofenceName(new double[]{gp.getLatitudeE6()/1e6,gp.getLongitudeE6()/1e6});
							if(addr==null)
								addr = RoutesService.reverseGeocode(gp,false,false,false);
							// A non-empty address is queued for the from view and saved to the
							// route in saveRoute's seventh argument. An empty one leaves the row
							// as it is.
							if(!addr.equals(""))
							{
								HashMap<TextView,String> endpoints=new HashMap<TextView,String>();
								endpoints.put(addrviews.get(routeId).get(0), addr);
								addresses.add(endpoints);
								
								Cursor routeCursor = RoutesService.database.query("SELECT * FROM Route WHERE ID=?", new String[]{Integer.toString(routeId)});
								if(routeCursor!=null)
								{
									if(routeCursor.getCount()>0)
				            		{
				            			routeCursor.moveToFirst();
				            			RoutesService.database.saveRoute(Long.valueOf(routeId), null, null, null, null, null, addr, null);
				            		}
									routeCursor.close();		            			
								}            			
							}
							
		            		// For a route with a single point, start and end resolve the same
		            		// place. The end address goes to the to view and into saveRoute's
		            		// eighth argument.
		            		crs.moveToLast();
							gp=new GeoPoint((int)(crs.getDouble(crs.getColumnIndex("lat"))*1E6), (int)(crs.getDouble(crs.getColumnIndex("lng"))*1E6));
		            		addr=findGeofenceName(new double[]{gp.getLatitudeE6()/1e6,gp.getLongitudeE6()/1e6});
							if(addr==null)
								addr = RoutesService.reverseGeocode(gp,false,false,false);
							if(!addr.equals(""))
							{
								HashMap<TextView,String> endpoints=new HashMap<TextView,String>();
								endpoints.put(addrviews.get(routeId).get(1), addr);
								addresses.add(endpoints);
								
								Cursor routeCursor = RoutesService.database.query("SELECT * FROM Route WHERE ID=?", new String[]{Integer.toString(routeId)});
								if(routeCursor!=null)
								{
									if(routeCursor.getCount()>0)
				            		{
				            			routeCursor.moveToFirst();
				            			RoutesService.database.saveRoute(Long.valueOf(routeId), null, null, null, null, null, null, addr);
				            		}
									routeCursor.close();		            			
								}            			
							}
	            		}		            				
	            		crs.close();
	            	}
            	}
            	return addresses;
            }
            catch (Exception e) {
            	addressViews.clear();
            	AppMain.logException(e);
            	return null;
            }
          }
      
          /**
           * Runs on the main thread, writing each non-empty address into its view and then
           * clearing the view list.
           */
          protected void showAddresses(ArrayList<HashMap<TextView,String>> addresses) {
            try {
  			  for(HashMap<TextView,String> ad: addresses){
					TextView tv=(TextView)ad.keySet().toArray()[0];
					String address=ad.get(tv);
					if(!address.equals(""))
			    		tv.setText(ad.get(tv));
			    }
			    addressViews.clear();
            }
            catch (Exception e) {}
          }
    }
	/**
	 * The list is passed as-is, wrapped in a one-element array, to match the varargs of
	 * doInBackground.
	 */
	private void startAddressLookup(ArrayList<HashMap<Integer,ArrayList<TextView>>> addressViews){
        new AddressLookupTask().execute(new ArrayList[]{addressViews});
	}
	
	/**
	 * 
	 * Refreshes numbers of assigned pictures and pois.
	 * 
	 * @return void
	 */
	@Override
	protected void onResume(){
		try
		{
			// Recounts pictures and POIs for currentRouteId after returning from the Pictures or
			// POI screens opened from the edit popup.
			if(popupWindow!=null)
			{		
			TextView iv=(TextView)popupWindow.getContentView().findViewById(R.id.ivPictureNumber);
			Cursor crs;
			if ((crs = RoutesService.database.query("SELECT COUNT(*) AS PICSCOUNT FROM Pictures INNER JOIN PictureToRoute ON Pictures.ID=PictureToRoute.IDPicture WHERE IDRoute="+currentRouteId))!=null){
	        	try{
			        synchronized(crs)
			        {
			        	if (crs.getCount()>0){ 
				        	crs.moveToFirst();		
				              if (crs.getInt(crs.getColumnIndex("PICSCOUNT"))>0){
				            	  iv.setText("" + crs.getInt(crs.getColumnIndex("PICSCOUNT")));
				              }else{
				            	  iv.setText("0");      
				              }
			        	}else{
			            	  iv.setText("0");
			              }
			        }
		        }catch (Exception e){
	      		  iv.setText("0"); 
	      	      AppMain.logException(e);
	      	    }
				crs.close();
		    }else{
		    	  iv.setText("0");
		    }
			TextView pv=(TextView)popupWindow.getContentView().findViewById(R.id.ivPoiNumber);
			if ((crs = RoutesService.database.query("SELECT COUNT(*) AS POICOUNT FROM Poi INNER JOIN PoiToRoute ON Poi.ID=PoiToRoute.IDPoi WHERE IDRoute="+currentRouteId))!=null){
	        	try{
			        synchronized(crs)
			        {
			        	if (crs.getCount()>0){ 
				        	crs.moveToFirst();		
				              if (crs.getInt(crs.getColumnIndex("POICOUNT"))>0){
				            	  pv.setText("" + crs.getInt(crs.getColumnIndex("POICOUNT")));
				              }else{
				            	  pv.setText("0");      
				              }
			        	}else{
			            	  pv.setText("0");
			              }
			        }
		        }catch (Exception e){
			    	  pv.setText("0");
			          AppMain.logException(e);
			    }
				crs.close();
		    }else{
		    	  pv.setText("0");
		    }
			}
			// Refreshes the toolbar. Any exception in this method is ignored, and super.onResume
			// runs regardless.
			refreshToolbar();
		}catch(Exception e){}
		super.onResume();
	}
	@Override
	public void onConfigurationChanged(final Configuration newConfig){
		try
		{
	    	// Rebuilds the layout by the same width-over-height rule as onCreate, then the toolbar
	    	// and the list.
	    	AppMain.setConfiguration(this, this.getIntent());
	    	
			//Choose the layout by the display orientation
			Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if(display.getWidth()>display.getHeight())
				setContentView(R.layout.routes_land);
			else
				setContentView(R.layout.routes);
			toolbar = (ToolbarLayout)this.findViewById(R.id.toolbar_layout);
			refreshToolbar();
			
			routeList = (TableLayout) findViewById(R.id.listOfRoutes);
			routeList.setColumnShrinkable(1, true);
			routeList.setColumnStretchable(1, true);
			loadRouteList();
			
			if(popupWindow!=null && popupWindow.isShowing())
			{
				// The typed but unsaved name is kept, the popup is rebuilt for the new layout, and
				// the name is put back.
				String routeName=((TextView)popupWindow.getContentView().findViewById(R.id.txtName)).getText().toString();
				popupWindow.dismiss();
				popupWindow=null;
				
				showRouteEditPopup(false, currentRouteId);
				((TextView)popupWindow.getContentView().findViewById(R.id.txtName)).setText(routeName);
			}
		}
		catch(Exception e)
		{
			AppMain.logException(e);
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 *
	 *  Catches KEYUP Keycodes given to the activity and processes them if applicable.
	 *  
	 *  @param keyCode		Keycode value.
	 *  @param event		Keyevent providing keycode.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
        // Back first hides any open toolbar panel and consumes the key. Only when no panel is
        // visible does default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if(toolbar!=null)
        	{
        		if(toolbar.isAnyPanelVisible())
        		{
            		toolbar.hideNavigationAndDashboard();
            		return true;
        		}
        	}
        }
		// Exceptions from the default handling give false.
		try{
		  return super.onKeyUp(keyCode, event);
		}catch(Exception e){
		  return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
		// The menu key opens the app menu instead of an options menu.
		case KeyEvent.KEYCODE_MENU:
			AppMain.openAppMenu(this, toolbar);return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void updateTitle(){
		// In selection mode the title is left alone; otherwise it shows the number of rows in
		// Route.
		if (calledFromFriends || calledFromPictures || calledFromPictureGroups || calledFromPoiGroups || calledFromPoi || calledFromMainPoi){}
		else
		{
			this.setTitle(AppMain.getLocaleManager().getString("routes") + " (" + RoutesService.database.countRows("Route") + ")");
		}
	}
}
