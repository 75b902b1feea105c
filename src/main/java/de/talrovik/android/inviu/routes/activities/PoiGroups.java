/*
 * Shows the routes that have POIs linked to them, with the POI count and start date of each, and
 * lets the user open a route's POIs, put them on the map, share them, move them to another route
 * or remove the links. loadPoiGroups reads the database on a worker thread and posts every table
 * change to the main-thread handler, so rows appear in the order they were posted. A route row's
 * click and long click store the row in selectedRow, and the edit popup's actions and the result
 * of the route picker read its tag as the route ID. Map actions add POI IDs to
 * AppMain.selectedIds, set AppMain.filterMap and finish this screen.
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
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.AppMain.MapFilter;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PoiGroups extends Activity {
    /**
     * Table of rows. Its first two children are the "all POIs" row and its divider, then one route
     * row and one divider for each route.
     */
    TableLayout poiGroupsTable;
    /**
     * Created with the activity on the main thread, so runnables posted from the loader thread run
     * on the UI thread in the order they were posted.
     */
    Handler handler = new Handler();
    /**
     * The route row last clicked or long-clicked. Its Integer tag is the route ID read by
     * clickDelete, clickSend, clickShowOnMap and the route-picker result, so those need a row to
     * have been touched first.
     */
    TableRow selectedRow;
    /**
     * The popup opened by a long click on a route row. The delete and reassign paths close it
     * after they change the links.
     */
    PopupWindow editPopup;
    ToolbarLayout toolbar;
    /**
     * Bitmap shown on each route row's image, taken once in onCreate from the locale manager's
     * drawable.
     */
    Bitmap inactiveIcon;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Fetched before super.onCreate, so the locale manager must already be usable when this
    	// activity starts.
    	inactiveIcon = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("icon_route_inactive")).getBitmap();
    	// Shared preferences are set up here if no other screen has done it yet, because onStart
    	// reads AppMain.preferences.
    	if(AppMain.preferences == null){
	    	AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    	AppMain.prefsEditor= AppMain.preferences.edit();
	    }
    	super.onCreate(savedInstanceState);
    	    	
    	
    	// A display wider than it is tall gets the landscape layout. onConfigurationChanged
    	// repeats the same test.
    	Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display.getWidth() > display.getHeight()) {
			setContentView(R.layout.poigroups_land);
		} else {
			setContentView(R.layout.poigroups);
		}
		
		toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);
		
        // The shared database object is created if it does not exist yet, because every query in
        // this class goes through it.
        if (RoutesService.database == null)
        	RoutesService.database = new RouteDatabase();
                
        AppMain.setConfiguration(this, getIntent());
        
        setTitle(AppMain.getLocaleManager().getString("poi_groups"));
       
        toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);

    }

	@Override  
	public void onStart()  {
		// The screen stays on when the "toggle_screenstate" preference is set. Without that
		// preference the value is false.
		Options.setKeepScreenOn(this, Boolean.valueOf(AppMain.preferences.getBoolean("toggle_screenstate", false)));
		super.onStart();  
        AppMain.setConfiguration(this, getIntent());
        setTitle(AppMain.getLocaleManager().getString("poi_groups"));
        
        // The table is looked up again on every start. Column 1 holds the route name: shrinkable
        // lets long names wrap, and stretchable gives it the width the other columns leave.
        poiGroupsTable  = (TableLayout)findViewById(R.id.listOfPoiGroups);
        poiGroupsTable.setColumnShrinkable(1, true);
        poiGroupsTable.setColumnStretchable(1, true);
        
        setupToolbars();
        
        // The whole list is rebuilt on every start, so links changed in other screens show up when
        // the user returns.
        loadPoiGroups();
    }

	
	/**
	 * Rebuilds the screen in place: it picks the layout again by orientation, then finds the
	 * toolbar and table again, configures them and reloads the list, because setContentView
	 * replaced every view the old references pointed to.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		AppMain.setConfiguration(this, null);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display.getWidth() > display.getHeight()) {
			setContentView(R.layout.poigroups_land);
		} else {
			setContentView(R.layout.poigroups);
		}
		
		toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);
		
		setupToolbars();
		
		setTitle(AppMain.getLocaleManager().getString("poi_groups"));
		
		poiGroupsTable  = (TableLayout)findViewById(R.id.listOfPoiGroups);
        poiGroupsTable.setColumnShrinkable(1, true);
        poiGroupsTable.setColumnStretchable(1, true);
        
		loadPoiGroups();
		
		super.onConfigurationChanged(newConfig);
	}
	
    /**
     * Queries the database off the UI thread and posts each view change to the handler. The steps
     * are posted in this order: clear the table and add the all-POIs row, then for each route set
     * its icon, name text and date and add the row and its divider, and last the empty-list check.
     * Because the check is posted last, it counts children only after every route row has been
     * added.
     */
    private void loadPoiGroups() {
    	Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					AppMain.setConfiguration(PoiGroups.this, null);
							
		    			
					handler.post(new Runnable() {

						@Override
						public void run() {
							poiGroupsTable.removeAllViews();
					    	addAllPoisRow();
						}});
		    	
					// Each result row is one route that has at least one PoiToRoute link, because
					// the join is an inner join. NoOfPOI counts the links in that route, and the
					// rows are sorted by name.
					Cursor cur = RoutesService.database.query("SELECT Route.ID AS ID, Route.name AS name, Route.startDate AS date, count(PoiToRoute.IDPoi) AS NoOfPOI FROM Route INNER JOIN PoiToRoute ON Route.ID=PoiToRoute.IDRoute GROUP BY Route.ID, name, date ORDER BY name");
					if(cur != null && cur.getCount()!=0)
					{
				
						cur.moveToFirst();
	
							do{
								// Rows are inflated off the UI thread and only attached to the
								// table in a runnable posted once its listeners and tags are set here.
								final TableRow row = (TableRow)((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.poigroup_row, null);
								// A plain click opens the POI screen for this route, passing the
								// row's route ID as the "routeId" extra.
								row.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
					    				selectedRow = (TableRow)arg0;
					    				
					    				Intent intent = new Intent(PoiGroups.this, POI.class);					    				
					    				intent.putExtra("routeId", (Integer)arg0.getTag());
					    				startActivity(intent);				    				
									}
								});
								// A long click opens the edit popup for this route without
								// finishing the activity on dismiss, because close is false.
								row.setOnLongClickListener(new View.OnLongClickListener() {
									
									@Override
									public boolean onLongClick(View arg0) {
										selectedRow = (TableRow)arg0;
										showEditPopup((Integer)arg0.getTag(), false);
										return true;
									}
								});
								
								// The same route ID is stored in the tags of the row, the image
								// and the checkbox. Click handlers and the bulk actions read it
								// back from whichever view they receive.
								row.setTag(cur.getInt(cur.getColumnIndex("ID")));
								final ImageView view = (ImageView)row.findViewById(R.id.poigroup_image);
								view.setTag(cur.getInt(cur.getColumnIndex("ID")));
								// Tapping the image puts this route's POIs on the map. Every POI
								// whose lat and lng are not both 0.0 is added to selectedIds once,
								// so a POI at (0.0, 12.5) is kept and one at (0.0, 0.0) is
								// skipped. The screen finishes only if the route returned at least
								// one POI.
								view.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										int routeId = (Integer)arg0.getTag();
										Cursor cur = RoutesService.database.query("select Poi.ID, Poi.lat, Poi.lng from Poi INNER JOIN PoiToRoute ON Poi.ID=PoiToRoute.IDPoi WHERE PoiToRoute.IDRoute="+routeId);
										if(cur != null && cur.getCount()!=0){
											AppMain.filterMap = MapFilter.ALL;
											cur.moveToFirst();
											do{
												if (cur.getDouble(cur.getColumnIndex("lat")) != 0.0 || cur.getDouble(cur.getColumnIndex("lng")) != 0.0)
													if(!AppMain.selectedIds.contains(cur.getInt(cur.getColumnIndex("ID"))))
														AppMain.selectedIds.add(cur.getInt(cur.getColumnIndex("ID")));													
											}while(cur.moveToNext());
											finish();
										}
										cur.close();
									}
								});
								
								// Returning false leaves the long click unhandled by the image.
								view.setOnLongClickListener(new View.OnLongClickListener() {
									
									@Override
									public boolean onLongClick(View arg0){
										return false;
									}
								});
								
								handler.post(new Runnable() {

									@Override
									public void run() {
										view.setImageBitmap(inactiveIcon);
									}});
								
								String name = cur.getString(cur.getColumnIndex("name"));
								String numberofpois = cur.getString(cur.getColumnIndex("NoOfPOI"));
								TextView routeName = (TextView) row.findViewById(R.id.group_name);
								
								final String fname = name;
								final String fnumberofpois = numberofpois;
								final TextView frouteName = routeName;
								
								handler.post(new Runnable() {

									@Override
									public void run() {
										
										// A route with an empty name is shown with the localized
										// "noname" text, combined with the POI count through the
										// "poi_of2" format.
										if (!fname.equals(""))
											frouteName.setText(AppMain.getLocaleManager().getFormattedString("poi_of2", null, fname, fnumberofpois));
										else
											frouteName.setText(AppMain.getLocaleManager().getFormattedString("poi_of2", null, AppMain.getLocaleManager().getString("noname"), fnumberofpois));
										}});
								
								// Pattern for the date column: day/month/year with 24-hour time.
								SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
								long date = cur.getLong(cur.getColumnIndex("date"));
		
								TextView descrView = (TextView) row.findViewById(R.id.group_date);
			
								final TextView fdescrView = descrView;
			
								final SimpleDateFormat ffmt = fmt;
								final long fdate = date;
								
								handler.post(new Runnable() {

									@Override
									public void run() {
										// The stored start date is multiplied by 1000 before it is
										// formatted: a stored 1000 becomes 1,000,000 ms, which is
										// 00:16:40 on 01/01/1970 in UTC.
										fdescrView.setText(ffmt.format(new Date(fdate * 1000)));																
									}});
								
								// The tagged checkbox is what the delete-selected and
								// show-selected actions look for when they walk the table.
								CheckBox checkbox = (CheckBox)row.findViewById(R.id.group_checkbox);
								checkbox.setTag(cur.getInt(cur.getColumnIndex("ID")));
								
								((LinearLayout)row.findViewById(R.id.checkbox_holder)).setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										CheckBox checkbox = (CheckBox)((LinearLayout)v).findViewById(R.id.group_checkbox);
										checkbox.performClick(); 
									}
								});
								
								
								// The row is attached only after its own text and image runnables,
								// which were posted earlier, have been queued ahead of it.
								handler.post(new Runnable() {

									@Override
									public void run() {
										poiGroupsTable.addView(row);
									}});
								// A 1-pixel light-grey row works as the divider under each route
								// row.
								final TableRow line = new TableRow(PoiGroups.this);
								line.setBackgroundColor(Color.LTGRAY);
								line.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
								line.setMinimumHeight(1);

								handler.post(new Runnable() {

									@Override
									public void run() {
										poiGroupsTable.addView(line);
									}});
								
							} while (cur.moveToNext());					
			
					}
						// The cursor is closed on this worker thread after all rows are queued.
						// The posted runnables use only the values copied out of it.
						cur.close();
					
					// Posted after everything else, so it sees the final child count.
					handler.post(new Runnable() {
						@Override
						public void run() {
							addEmptyMessage();
						}});
										
				} catch (Exception e) {
					// A failure anywhere in the load is only logged. Any views already posted stay
					// in the table.
					Log.e(getClass().getName(), "Error during creating a PoiToRoute list", e);
					AppMain.logException(e);
				}
			}
		});
		
		thread.start();
    	
    	
    	
    }

	/**
	 * Runs on the UI thread through the handler, after the load's other posts.
	 */
	private void addEmptyMessage(){
		AppMain.setConfiguration(this, null);
		// The "all POIs" row and its divider always make two children, so two children or fewer
		// is taken to mean no route rows; the message row is added only in that case.
		if (poiGroupsTable.getChildCount()<=2){
			TableRow row = new TableRow(PoiGroups.this);
			row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			row.setHorizontalGravity(Gravity.CENTER);
			poiGroupsTable.addView(row);
			TextView nopoigroups = new TextView(PoiGroups.this);
			nopoigroups.setTypeface(Typeface.DEFAULT_BOLD);
			nopoigroups.setTextColor(Color.WHITE);
			nopoigroups.setTextSize(16);
			nopoigroups.setText(AppMain.getLocaleManager().getString("nopoigroups"));				
			row.addView(nopoigroups);
		}
	}
	
	/**
	 * Builds the fixed first row. Tapping it or its icon just closes this screen. Its checkbox is
	 * hidden and has no tag, which is why the bulk actions skip it. Unlike the route rows, it runs
	 * its count query on the calling thread, which is the UI thread when it is called from
	 * loadPoiGroups.
	 */
	private void addAllPoisRow(){
		final TableRow row1 = (TableRow)((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.poigroup_row, null);
		poiGroupsTable.addView(row1);
		row1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				PoiGroups.this.finish();
			}
		});
		final ImageView view = (ImageView)row1.findViewById(R.id.poigroup_image);
		view.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_list_poi"));
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				PoiGroups.this.finish();				
			}
		});
		
		int poiCount = 0;
		// The count is taken over all POIs, linked or not. It stays 0 if the query returns no
		// cursor.
		Cursor cur = RoutesService.database.query("SELECT count(*) as PoiCount FROM Poi");
		if(cur != null){
			cur.moveToFirst();
			poiCount = cur.getInt(cur.getColumnIndex("PoiCount"));
			cur.close();
		}
		
		TextView routeName = (TextView) row1.findViewById(R.id.group_name);
		routeName.setText(AppMain.getLocaleManager().getFormattedString("allpoi", null, poiCount));
		
		((CheckBox)row1.findViewById(R.id.group_checkbox)).setVisibility(View.INVISIBLE);
		
		final TableRow line2 = new TableRow(PoiGroups.this);
		line2.setBackgroundColor(Color.LTGRAY);
		line2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		line2.setMinimumHeight(1);
		poiGroupsTable.addView(line2);
		
		
	}
	
	
	/**
	 * Opens the edit popup for a route. When close is true, dismissing the popup also finishes the
	 * activity. When routeID is 0 no query runs and the name field keeps the localized "routename"
	 * text.
	 */
	private void showEditPopup(int routeID, Boolean close){
		AppMain.setConfiguration(PoiGroups.this, null);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float scale = metrics.density;
		View view = inflater.inflate(R.layout.poigroupedit, null, false);
		final Boolean finishOnDismiss = close;
		// Width is 309.33 density-independent pixels turned into pixels and truncated. At density
		// 1.5 that is 463.995, stored as 463, and at density 2.0 it is 618.
		editPopup = new PopupWindow(view, (int)(scale * 309.33), LayoutParams.WRAP_CONTENT, true);
		editPopup.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if(finishOnDismiss)
					PoiGroups.this.finish();				
			}
		});
		// Borrows the window background of the platform dialog theme, so the popup looks like a
		// dialog.
		Resources.Theme th = PoiGroups.this.getResources().newTheme();
		int[] attrs = new int[] { android.R.attr.windowBackground };
		th.applyStyle(android.R.style.Theme_Dialog, true);
		TypedArray a = th.obtainStyledAttributes(attrs);
		editPopup.setBackgroundDrawable(a.getDrawable(0));
		
		((ImageView)editPopup.getContentView().findViewById(R.id.ivShow)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_show_on_map"));
		((ImageView)editPopup.getContentView().findViewById(R.id.ivSend)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_share_with_friend"));
		((ImageView)editPopup.getContentView().findViewById(R.id.ivDelete)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_delete"));
		((EditText)editPopup.getContentView().findViewById(R.id.txtName)).setText(AppMain.getLocaleManager().getString("routename"));
		Button ass = (Button) editPopup.getContentView().findViewById(R.id.btnAssignToRoute);
		ass.setText(AppMain.getLocaleManager().getString("assigntoroute"));
		// Opens the Routes screen to pick a target route. The result comes back to
		// onActivityResult with the "calledFromPoiGroups" extra set to true.
		ass.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PoiGroups.this, Routes.class);
				intent.putExtra("calledFromPoiGroups", true);
				startActivityForResult(intent, 666); 				
			}
		});
		if(routeID != 0){		
			// Fills the name field with the route's stored name and puts the route ID in its tag.
			Cursor cur = RoutesService.database.query("select * from Route where id="+routeID);
			if (cur != null)
			{
				cur.moveToFirst();
				((TextView)editPopup.getContentView().findViewById(R.id.txtName)).setTag(cur.getInt(cur.getColumnIndex("ID")));
				((TextView)editPopup.getContentView().findViewById(R.id.txtName)).setText(cur.getString(cur.getColumnIndex("name")));
			}	
			cur.close();
		}

		try{
			// Centers the popup over the scroll view. If showing it fails, the failure is only
			// logged, and the cancel button is still set up below.
			editPopup.showAtLocation((View) this.findViewById(R.id.scrollView), Gravity.CENTER, 0, 0);
		}
		catch(Exception e){
			AppMain.logException(e);
		}
    
		Button cancel = (Button) editPopup.getContentView().findViewById(R.id.btnCancel);    		
		cancel.setText(AppMain.getLocaleManager().getString("editroute_cancel"));
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				editPopup.dismiss();				
			}
		});
    }
	
	/**
	 * Asks for confirmation, then removes every PoiToRoute link of the selected route. The Route
	 * and Poi rows themselves stay. After that it closes the edit popup and reloads the list, so
	 * the route disappears from the list because it has no links left.
	 */
	public void clickDelete(View v){
		AppMain.setConfiguration(PoiGroups.this, null);
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
		LinearLayout llBorder = (LinearLayout)dialog.findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));    		
		((TextView)dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
		((TextView)dialog.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("deletepoigroupmessage"));
		Button no = (Button)dialog.findViewById(R.id.btnNo);
		no.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		no.setText(AppMain.getLocaleManager().getString("no"));
		no.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();				
			}
		});
		Button yes = (Button)dialog.findViewById(R.id.btnYes);
		yes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		yes.setText(AppMain.getLocaleManager().getString("yes"));
		yes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				int routeId = (Integer) selectedRow.getTag();
				RoutesService.database.execute("DELETE FROM PoiToRoute where IDRoute="+routeId);
				editPopup.dismiss();
				loadPoiGroups();
				
			}
		});
		dialog.show();
    }
	
	/**
	 * Builds an HTML list of the selected route's POIs, each as its name, address and a map link
	 * with lat and lng, with <br> between them. It fills the list into the "poigroup_send_message"
	 * format and hands it to a share chooser. A route with no POIs sends nothing. In both cases
	 * the popup is closed afterwards.
	 */
	public void clickSend(View v){
		try{
			AppMain.setConfiguration(PoiGroups.this, null);
			Cursor cur = RoutesService.database.query("select * from Poi INNER JOIN PoiToRoute ON Poi.ID=PoiToRoute.IDPoi where PoiToRoute.IDRoute="+selectedRow.getTag());
			if (cur != null)
			{
				if(cur.getCount() != 0){
					String poilist = "";
					cur.moveToFirst();
					do{
						poilist += cur.getString(cur.getColumnIndex("Name"))+"<br>";
						poilist += cur.getString(cur.getColumnIndex("address"))+"<br>";
						// Coordinates are written with Double.toString, and any comma in the
						// result is replaced by a period.
						poilist += "https://www.poimap.example/osm?b="+Double.toString(cur.getDouble(cur.getColumnIndex("lat"))).replace(",", ".")+"&l="+Double.toString(cur.getDouble(cur.getColumnIndex("lng"))).replace(",", ".")+"<br><br>";
					}while(cur.moveToNext());
					
					
					String message = AppMain.getLocaleManager().getFormattedString("poigroup_send_message", null, AppMain.getLocaleManager().getString("app_name"), poilist, AppMain.getLocaleManager().getString("download_link")) ;
					
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, AppMain.getLocaleManager().getString("poigroup_send_title"));
					// Html.fromHtml turns the <br> markup into line breaks in the text that is
					// shared.
					i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message));
				    startActivity(Intent.createChooser(i, AppMain.getLocaleManager().getString("sendlocation")));
				    
				    
				}	
			cur.close();
			}
			if(editPopup!=null)editPopup.dismiss();
	
		}catch (Exception e) {
			Log.e(getClass().getName(), "Error location sending", e);
		}
		
	}
	
	/**
	 * Does the same as tapping a route's image, but for selectedRow: POIs whose coordinates are
	 * not both zero go into selectedIds, and the screen finishes only when the route has POIs.
	 */
	public void clickShowOnMap(View v){		
		
		int routeId = (Integer)selectedRow.getTag();
		Cursor cur = RoutesService.database.query("select Poi.ID, Poi.lat, Poi.lng from Poi INNER JOIN PoiToRoute ON Poi.ID=PoiToRoute.IDPoi WHERE PoiToRoute.IDRoute="+routeId);
		if(cur != null && cur.getCount()!=0){
			AppMain.filterMap = MapFilter.ALL;
			cur.moveToFirst();
			do{
				if (cur.getDouble(cur.getColumnIndex("lat")) != 0.0 || cur.getDouble(cur.getColumnIndex("lng")) != 0.0)
					if(!AppMain.selectedIds.contains(cur.getInt(cur.getColumnIndex("ID"))))
						AppMain.selectedIds.add(cur.getInt(cur.getColumnIndex("ID")));													
			}while(cur.moveToNext());
			finish();
		}
		cur.close();
		
		
		
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// The toolbar gets the result first, before this screen handles it.
    	if(toolbar != null){
    		toolbar.onActivityResult(requestCode, resultCode, data);
    	}
    	
    	AppMain.setConfiguration(this, null);
    	
    	// The switch tests the result code, not the request code. A result of 2 closes this screen
    	// as well.
    	switch(resultCode){
    	case 2:
    		PoiGroups.this.finish();
    		break;

    	// Moves every link of the selected route to the route returned in the "routeId" extra,
    	// which merges the two groups, and then closes the edit popup.
    	case 666:
    		int oldRoute = (Integer)selectedRow.getTag();
    		int newRoute = data.getExtras().getInt("routeId");
    		RoutesService.database.execute("UPDATE PoiToRoute SET IDRoute="+newRoute+" WHERE IDRoute="+oldRoute);
    		editPopup.dismiss();
    		break;    		
    	}
      
    	super.onActivityResult(requestCode, resultCode, data);
    } 
    
    /**
     * Up to four toolbar panels can be in the current layout. Each one that exists gets its
     * buttons configured, and a panel the layout lacks is skipped.
     */
    public void setupToolbars(){
	    	
		AppMain.setConfiguration(this, null);
					
		
		
		LinearLayout panel = (LinearLayout) findViewById(R.id.main_panel_layout);
		
		if (panel != null)
			setupToolbarButtons(panel);
		
		panel = (LinearLayout) findViewById(R.id.secondary_panel);
		
		if (panel != null)
			setupToolbarButtons(panel);
		
		panel = (LinearLayout) findViewById(R.id.dashboard_layout);
		
		if (panel != null)
			setupToolbarButtons(panel);
		
		panel = (LinearLayout) findViewById(R.id.navigation_layout);
		if (panel != null)
			setupToolbarButtons(panel);
	    }
	    
	    /**
	     * Each button present in the panel gets its cached icon, background and localized label.
	     * Buttons the panel lacks are skipped.
	     */
	    private void setupToolbarButtons(LinearLayout panel) {
			ToolbarButton button = (ToolbarButton) panel.findViewById(R.id.item_poigroups_showallonmap);
			
	    	if (button != null) {
	    		button.cacheDrawable(R.drawable.icon_mb_show_on_map, AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map"));			
	    		button.setBackgroundResource(R.drawable.icon_mb_show_on_map);    		
	    		button.setSharedText(AppMain.getLocaleManager().getString("poigroup_show_all_on_map"));
	    	}

	    	button = (ToolbarButton) panel.findViewById(R.id.item_poigroups_showselectedonmap);
			
	    	if (button != null) {
	    		button.cacheDrawable(R.drawable.icon_mb_show_on_map_selected, AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map_selected"));			
	    		button.setBackgroundResource(R.drawable.icon_mb_show_on_map_selected);    		
	    		button.setSharedText(AppMain.getLocaleManager().getString("poigroups_displayselectedonmap"));
	    	}

	    	button = (ToolbarButton) panel.findViewById(R.id.item_poigroups_deleteselected);
			
	    	if (button != null) {
	    		button.cacheDrawable(R.drawable.icon_mb_delete, AppMain.getLocaleManager().getDrawable("icon_mb_delete"));			
	    		button.setBackgroundResource(R.drawable.icon_mb_delete);    		
	    		button.setSharedText(AppMain.getLocaleManager().getString("poigroup_delete_selected"));
	    	}

	    	button = (ToolbarButton) panel.findViewById(R.id.item_poigroups_deleteall);
			
	    	if (button != null) {
	    		button.cacheDrawable(R.drawable.icon_mb_delete_all, AppMain.getLocaleManager().getDrawable("icon_mb_delete_all"));			
	    		button.setBackgroundResource(R.drawable.icon_mb_delete_all);    		
	    		button.setSharedText(AppMain.getLocaleManager().getString("poigroup_delete_all"));
	    	}
	    	
			button = (ToolbarButton) panel.findViewById(R.id.item_camera);
			
	    	if (button != null) {
	    		button.cacheDrawable(R.drawable.icon_mb_camera, AppMain.getLocaleManager().getDrawable("icon_mb_camera"));			
	    		button.setBackgroundResource(R.drawable.icon_mb_camera);    		
	    		button.setSharedText(AppMain.getLocaleManager().getString("main_button_camera"));
	    	} 	
	    	
				button = (ToolbarButton) panel.findViewById(R.id.item_email_conf );
					
		    	if (button != null) {
		    		button.cacheDrawable(android.R.drawable.ic_menu_share, AppMain.getLocaleManager().getDrawable("ic_menu_share"));			
		    		button.setBackgroundResource(android.R.drawable.ic_menu_share);    		
		    		button.setSharedText(AppMain.getLocaleManager().getString("export_mb_settings"));
		    		// The settings-export button is hidden once Main.initDone is true.
		    		if (Main.initDone) {
		    			button.setVisibility(View.GONE);
		    		}
		    	}  	
	    			
			// The panel passed last to this method is the one handed to the shared toolbar setup,
			// together with this activity.
			AppMain.setupToolbar(this, panel);
	    	
	    }
	    
	    /**
	     * Sends toolbar clicks to this screen's actions. Any other ID goes to the shared menu
	     * handler. The toolbars are set up again after every click, and exceptions are logged
	     * instead of thrown.
	     */
	    public void onItemClick(View view) {
			try {
				int id = view.getId();

				if (id == R.id.item_camera) {
				AppMain.startCamera(this);
				finish();    	
			    
			    } else if (id == R.id.item_poigroups_deleteall) {
			    	
			    	// Dialog IDs 30 and 32 are the IDs that onCreateDialog builds.
			    	showDialog(30);
			    	
			    } else if (id == R.id.item_poigroups_showallonmap) {
			    	
			    	showAllPoisOnMap();
			    	
			    } else if (id == R.id.item_poigroups_showselectedonmap) {
			    	
			    	showSelectedOnMap();
			    	
			    } else if (id == R.id.item_poigroups_deleteselected) {
			    	
			    	showDialog(32);
			    	
			    }
	    		else {
					
					AppMain.handleMenuClick(view, this);
					
				}
		    	setupToolbars();
		    	
			} catch (Exception e) {
				AppMain.logException(e);
			}
		}
	    
	    /**
	     * Builds the managed confirmation dialogs. The platform creates each ID once and reuses
	     * it. The yes handlers read the poiGroupsTable field when they are clicked, so they act on
	     * whatever table is showing at that time.
	     */
	    @Override
	    protected Dialog onCreateDialog(int dialogid) {
	    	AppMain.setConfiguration(PoiGroups.this, null);
	    	
	    	switch (dialogid) {
	    	case 30:
	    		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
	    		dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
	    		LinearLayout llBorder = (LinearLayout)dialog.findViewById(R.id.llBorder);
	    		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));    		
	    		((TextView)dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
	    		((TextView)dialog.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("poigroup_delete_all_poi_message"));
	    		Button no = (Button)dialog.findViewById(R.id.btnNo);
	    		no.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
	    		no.setText(AppMain.getLocaleManager().getString("poigroup_delete_all_poi_message_no"));
	    		no.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();				
					}
				});
	    		Button yes = (Button)dialog.findViewById(R.id.btnYes);
	    		yes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
	    		yes.setText(AppMain.getLocaleManager().getString("poigroup_delete_all_poi_message_yes"));
	    		yes.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
			    		
			    		// Removes every PoiToRoute link. It also clears the map selection and
			    		// resets the filter, so no POI from a deleted group stays selected.
			    		RoutesService.database.execute("delete from PoiToRoute");
            			AppMain.selectedIds.clear();
						AppMain.filterMap = MapFilter.ALL;	
						
						loadPoiGroups();
			    		
					}
				}); 	
	    		
	    		 return dialog;
	    		 
	    	case 32:
	    		final Dialog dialog2 = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
	    		dialog2.setContentView(R.layout.dialogex_dialog_yesno_textview);
	    		LinearLayout llBorder2 = (LinearLayout)dialog2.findViewById(R.id.llBorder);
	    		llBorder2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));    		
	    		((TextView)dialog2.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("warning"));
	    		((TextView)dialog2.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString("poigroup_delete_selected_poi_message"));
	    		Button no2 = (Button)dialog2.findViewById(R.id.btnNo);
	    		no2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
	    		no2.setText(AppMain.getLocaleManager().getString("poigroup_delete_selected_poi_message_no"));
	    		no2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog2.dismiss();				
					}
				});
	    		Button yes2 = (Button)dialog2.findViewById(R.id.btnYes);
	    		yes2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
	    		yes2.setText(AppMain.getLocaleManager().getString("poigroup_delete_selected_poi_message_yes"));
	    		yes2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog2.dismiss();
			    		String checked = "";
			    		
			    		// Collects the route IDs of checked boxes that have a tag. The untagged
			    		// checkbox of the all-POIs row and the divider rows drop out here.
			    		for(int n = 0; n<poiGroupsTable.getChildCount(); n++){
			    			CheckBox box = (CheckBox)poiGroupsTable.getChildAt(n).findViewById(R.id.group_checkbox);
			    			if(box != null)
			    				if(box.getTag() != null)
			    					if(box.isChecked())
			    						checked += (Integer)box.getTag()+", ";
			    		}
			    		
						if(checked.length()>0){
							// Strips the trailing ", ", so "3, 7, " becomes "3, 7" for the IN
							// clause. If nothing was checked, nothing is deleted, but the list is
							// still reloaded.
							checked = checked.substring(0, checked.length()-2);						
							RoutesService.database.execute("delete from PoiToRoute WHERE IDRoute IN ("+checked+")");
						}
						
						loadPoiGroups();
			    		
					}
				}); 
	    		return dialog2;
	    	}
			return null;
	    }
	    
	    /**
	     * Adds every POI that belongs to at least one route to selectedIds, with no coordinate
	     * test. The filter is switched to ALL only when a new ID is added. The screen finishes in
	     * every case.
	     */
	    private void showAllPoisOnMap(){
	    	Cursor cur = RoutesService.database.query("select Poi.ID, Poi.lat, Poi.lng from Poi INNER JOIN PoiToRoute ON Poi.ID=PoiToRoute.IDPoi GROUP BY Poi.ID, Poi.lat, Poi.lng");
	    	if(cur != null && cur.getCount()!=0){
	    		cur.moveToFirst();
	    		do{
	    			if(!AppMain.selectedIds.contains(cur.getInt(cur.getColumnIndex("ID")))){
	    				AppMain.selectedIds.add(cur.getInt(cur.getColumnIndex("ID")));
	    				AppMain.filterMap = MapFilter.ALL;
	    			}
    			
	    		}while(cur.moveToNext());
	    	}
    	cur.close();
    	finish();
	    }
	    
	    /**
	     * Joins the tags of checked route rows into "3,7" and adds all POIs of those routes to
	     * selectedIds. It then finishes and brings Main to the front, clearing the activities
	     * above it.
	     */
	    private void showSelectedOnMap(){
	    	String ids = "";
	    	// Every child of the table is cast to TableRow, which holds because the loader adds
	    	// only table rows.
	    	for(int i = 0; i<poiGroupsTable.getChildCount();i++){
	    		TableRow row = (TableRow)poiGroupsTable.getChildAt(i);
	    		if(row!=null){
	    		CheckBox c = (CheckBox)row.findViewById(R.id.group_checkbox);
	    		if(c!=null)
	    			if(c.isChecked())
	    				ids+=Integer.toString((Integer) c
	    						.getTag()) + ",";
	    		}
	    	}
	    	if(ids.length() > 0){
		    	ids = ids.substring(0,ids.length()-1);
		    	Cursor cur = RoutesService.database.query("select Poi.ID, Poi.lat, Poi.lng from Poi INNER JOIN PoiToRoute ON Poi.ID=PoiToRoute.IDPoi WHERE PoiToRoute.IDRoute IN ("+ids+")  GROUP BY Poi.ID, Poi.lat, Poi.lng");
		    	if(cur!=null){
		    		if(cur.getCount() >0){
		    			cur.moveToFirst();
		    			do{
		    				AppMain.selectedIds.add(cur.getInt(cur.getColumnIndex("ID")));
		    			}while(cur.moveToNext());
		    		AppMain.filterMap = MapFilter.ALL;
		    		}
		    		cur.close();
		    	}
	    	}
	    	finish();
	    	Intent intent = new Intent(PoiGroups.this, Main.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(intent);
	    	
	    }
	    
	    /**
	     * Back first hides any open toolbar panel and consumes the key. Only when no panel is
	     * visible does the default back handling run.
	     */
	    @Override
	    public boolean onKeyUp (int keyCode, KeyEvent event){
			if (keyCode != KeyEvent.KEYCODE_BACK)
				return super.onKeyUp(keyCode, event);

			if (toolbar == null)
				return super.onKeyUp(keyCode, event);

			if (toolbar.isAnyPanelVisible()) {
				toolbar.hideNavigationAndDashboard();
				return true;
			} else {
				return super.onKeyUp(keyCode, event);
			}
		}
	    
	    @Override
	    public boolean onKeyDown (int keyCode, KeyEvent event){
	    	// The menu key opens the app's own menu for this toolbar instead of the default
	    	// options menu.
	    	if (keyCode == KeyEvent.KEYCODE_MENU) {
				AppMain.openAppMenu(this, toolbar);
				return true;
			} else
				return super.onKeyDown(keyCode, event);
	    }
}
