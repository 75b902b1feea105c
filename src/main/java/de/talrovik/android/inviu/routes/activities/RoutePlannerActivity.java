package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.AppMain.ItemType;
import de.talrovik.android.inviu.routes.AppMain.MapFilter;
import de.talrovik.android.inviu.routes.AppMain.MapItem;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarButton;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.osmdroid.util.GeoPoint;

/**
 * The Class RoutePlannerActivity.
 */
public class RoutePlannerActivity extends Activity
{
	/**
	 * The Class SpinnerOption.
	 */
	private class SpinnerOption
	{
		
		/** The id. */
		int id;
		
		/** The label. */
		String label;
		
		/**
		 * Instantiates a new spinner option.
		 *
		 * @param id the id
		 * @param label the label
		 */
		public SpinnerOption(int id, String label){
			this.id = id;
			this.label = label;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return label;
		}
	}
	
	/**
	 * Returns current running Activity instance
	 */
	public static RoutePlannerActivity instance = null;
	
	/**
	 * Current Planner settings
	 */
	public static HashMap<Integer, MapItem> routePoints = new HashMap<Integer, MapItem>();
	
	/** The density. */
	float density;
	
	/** The drag layer. */
	RelativeLayout dragLayer;
	
	/** The border layout. */
	LinearLayout borderLayout;
	
	/** The scroll view. */
	ScrollView scrollView;
	
	/** The drag image. */
	ImageView dragImage;
	
	/** The drag bitmap. */
	Bitmap dragBitmap;
	
	/** The drag source. */
	View dragSource;
	
	/** The handler. */
	Handler handler = new Handler();
	
	/**
	 * Temporarily set Planner settings
	 */
	HashMap<Integer, MapItem> points = new HashMap<Integer, MapItem>();
	
	/**
	 *  The index of current selected spinner 
	 **/
	int currentIndex = 0;
	
	/**
	 * Current via counter value
	 */
	int viaCount = 1;
	
	/**
	 * Set while the rows are being edited; suppresses summary updates.
	 */
	static boolean infoPaused = false;
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Publishes this activity through the static instance before initViews, because every view
		// lookup in this class, and the static updateSummary, go through instance instead of this.
		super.onCreate(savedInstanceState);
		instance = this;
		
		// Screen density scales the via row padding and the drag image offset; it is 1.0 at the
		// baseline density.
		density = getResources().getDisplayMetrics().density;
		
		// clone routePoints data
		points = (HashMap<Integer, MapItem>) routePoints.clone();
		
		// if there is no user set points but user has any items on the map then set first and last to map
		if (points.size() == 0 && AppMain.mapItems.size() > 0)
		{
			// add mapItems to routePoints map [0...n] and override last index with [MAX_INTEGER] value
			for(int i = 0; i < AppMain.mapItems.size(); i++)
			{
				// The last map item becomes To and its own index is left null, so an empty via row
				// still appears. Example with items A, B, C: 0=A, 1=B, 2=null, MAX_VALUE=C.
				if (i == AppMain.mapItems.size() -1)
				{
					points.put(i, null);
					points.put(Integer.MAX_VALUE, AppMain.mapItems.get(i));
				}
				else
				{
					points.put(i, AppMain.mapItems.get(i));
				}
			}
		}
		
		initViews();
		
		// while mapItems.size>=2 start async method to update information footer
		if (AppMain.mapItems.size() >= 2)
		{
			// After one second this clears the pause set by refreshRows during initViews and shows
			// the summary. It only runs when there is a route of at least two items.
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					infoPaused = false;
					updateSummary();
				}
			}, 1000);
		}
		
		// update toolbar icons in main activity (dettach selection from all and set this one only)	
		if(AppMain.mainActivity != null)
		{
			// get dashboard item layout icons
			LinearLayout toolbarLayout = (LinearLayout) AppMain.mainActivity.findViewById(R.id.dashboard_layout);
			// Marks the route planner as selected in both toolbars of the main activity and resets
			// the other buttons to their normal icons. onDestroy reverts only the route planner
			// button.
			ToolbarButton allButton = (ToolbarButton) toolbarLayout.findViewById(R.id.item_routeplanner);
			if (allButton != null) allButton.setBackgroundResource(R.drawable.icon_mb_route_planner_glow);
			ToolbarButton myroutesButton = (ToolbarButton) toolbarLayout.findViewById(R.id.item_myroutes);
			if (myroutesButton != null) myroutesButton.setBackgroundResource(R.drawable.icon_mb_route_inactive);
			ToolbarButton poiButton = (ToolbarButton) toolbarLayout.findViewById(R.id.item_mypoi);
			if (poiButton != null) poiButton.setBackgroundResource(R.drawable.icon_mb_list_poi);
			ToolbarButton messagesButton = (ToolbarButton) toolbarLayout.findViewById(R.id.item_mymessages);
			if (messagesButton != null) messagesButton.setBackgroundResource(R.drawable.icon_mb_routes_message);
			ToolbarButton geonoteButton = (ToolbarButton) toolbarLayout.findViewById(R.id.item_mygeonotes);
			if (geonoteButton != null) geonoteButton.setBackgroundResource(R.drawable.icon_mb_geonote);
			ToolbarButton blackboxesButton = (ToolbarButton) toolbarLayout.findViewById(R.id.item_myblackboxes);
			if (blackboxesButton != null) blackboxesButton.setBackgroundResource(R.drawable.icon_mb_list_trackable);
			ToolbarButton picturesButton = (ToolbarButton) toolbarLayout.findViewById(R.id.item_mypictures);
			if (picturesButton != null) picturesButton.setBackgroundResource(R.drawable.icon_mb_list_pics);

			
			// get navigation item layout icons
			LinearLayout navigationLayout = (LinearLayout) AppMain.mainActivity.findViewById(R.id.navigation_layout);
			ToolbarButton allButton_n = (ToolbarButton) navigationLayout.findViewById(R.id.item_routeplanner);
			if (allButton_n != null) allButton_n.setBackgroundResource(R.drawable.icon_mb_route_planner_glow);
			ToolbarButton myroutesButton_n = (ToolbarButton) navigationLayout.findViewById(R.id.item_myroutes);
			if (myroutesButton_n != null) myroutesButton_n.setBackgroundResource(R.drawable.icon_mb_route_inactive);
			ToolbarButton poiButton_n = (ToolbarButton) navigationLayout.findViewById(R.id.item_mypoi);
			if (poiButton_n != null) poiButton_n.setBackgroundResource(R.drawable.icon_mb_list_poi);
			ToolbarButton messagesButton_n = (ToolbarButton) navigationLayout.findViewById(R.id.item_mymessages);
			if (messagesButton_n != null) messagesButton_n.setBackgroundResource(R.drawable.icon_mb_routes_message);
			ToolbarButton geonoteButton_n = (ToolbarButton) navigationLayout.findViewById(R.id.item_mygeonotes);
			if (geonoteButton_n != null) geonoteButton_n.setBackgroundResource(R.drawable.icon_mb_geonote);
			ToolbarButton blackboxesButton_n = (ToolbarButton) navigationLayout.findViewById(R.id.item_myblackboxes);
			if (blackboxesButton_n != null) blackboxesButton_n.setBackgroundResource(R.drawable.icon_mb_list_trackable);
			ToolbarButton picturesButton_n = (ToolbarButton) navigationLayout.findViewById(R.id.item_mypictures);
			if (picturesButton_n != null) picturesButton_n.setBackgroundResource(R.drawable.icon_mb_list_pics);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		// on activity destroy update toolbar icons in main activity (dettach selection from all)	
		if(AppMain.mainActivity != null)
		{
			// get dashboard and navigation item layout
			LinearLayout toolbarLayout = (LinearLayout) AppMain.mainActivity.findViewById(R.id.dashboard_layout);
			LinearLayout navigationLayout = (LinearLayout) AppMain.mainActivity.findViewById(R.id.navigation_layout);

			// detach routeplanner selection
			ToolbarButton allButton = (ToolbarButton) toolbarLayout.findViewById(R.id.item_routeplanner);
			if (allButton != null) allButton.setBackgroundResource(R.drawable.icon_mb_route_planner);
			
			ToolbarButton allButton_n = (ToolbarButton) navigationLayout.findViewById(R.id.item_routeplanner);
			if (allButton_n != null) allButton_n.setBackgroundResource(R.drawable.icon_mb_route_planner);
		}
		
		
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes are the spinner positions passed to startActivityForResult in
		// onSourceSelected, so each case number matches a spinner option. The result is stored
		// under currentIndex, the row that opened the picker.
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode)
			{
			case 2:// friend selected
			    	points.put(currentIndex, new MapItem(ItemType.TRACKABLE,data.getExtras().getInt("friendId")));
				break;
			case 3:// messages selected
			    	points.put(currentIndex, new MapItem(ItemType.MESSAGE,data.getExtras().getInt("messageId")));
				break;
			case 4: // POI selected
			    	points.put(currentIndex, new MapItem(ItemType.POI,data.getExtras().getInt("poiId")));
				break;
			case 5: // Pictures selected
			    	points.put(currentIndex, new MapItem(ItemType.PICTURE,data.getExtras().getInt("pictureId")));
				break;
			case 6: // Geonote selected
			    	points.put(currentIndex, new MapItem(ItemType.GEONOTE,data.getExtras().getInt("geonoteId")));
				break;
			case 7: // map location selected
			    	// Latitude and longitude arrive as integer microdegrees (E6).
			    	points.put(currentIndex, new MapItem(new GeoPoint(data.getExtras().getInt("lat"), data.getExtras().getInt("lon"))));
			    	break;
			case 8: // Address selected
				try
				{
					// A non-null result is read as [latitude, longitude]. A geocoding exception is
					// only logged and leaves the row unchanged.
					Double[] result = RoutesService.geocodeAddress(data.getExtras().getString("address"),"", "");
					if (result != null)
					{
						points.put(currentIndex, new MapItem(new GeoPoint(result[0].doubleValue(), result[1].doubleValue())));
					}
					else
					{
						// notify user that address cannot be found
						Toast.makeText(RoutePlannerActivity.this, AppMain.getLocaleManager().getString("routeplanner_geocoding_error"), Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception ex)
				{
					AppMain.logException(ex);
				}
				break;
			}
		}
		else if (resultCode == 54321)
		{
			switch(requestCode)
			{
			case 7: // map cancel fix
			    	points.put(currentIndex, new MapItem(new GeoPoint(data.getExtras().getInt("lat"), data.getExtras().getInt("lon"))));
			    	break;
			}
		}
		
		// Runs for every result, including a cancelled pick, so the row goes back from label to
		// spinner when nothing was stored.
		refreshRows();
	}
	
	/**
	 * Inits the views.
	 */
	private void initViews()
	{
		AppMain.setConfiguration(this, null);
		setContentView(R.layout.route_planner);
		
		// From and To spinners and holders get the fixed keys 0 and Integer.MAX_VALUE, so they
		// line up with the keys in points. They start at options 1 and 0.
		scrollView = (ScrollView)instance.findViewById(R.id.scrollView);
		dragLayer = (RelativeLayout)instance.findViewById(R.id.rlHolder);
		
		borderLayout = (LinearLayout)instance.findViewById(R.id.llBorder);
		borderLayout.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
		
		((TextView)instance.findViewById(R.id.titleLabel)).setText(AppMain.getLocaleManager().getString("routeplanner_title"));
		((TextView)instance.findViewById(R.id.fromLabel)).setText(AppMain.getLocaleManager().getString("routeplanner_fromLabel"));
		((TextView)instance.findViewById(R.id.toLabel)).setText(AppMain.getLocaleManager().getString("routeplanner_toLabel"));
		
		LinearLayout spinnerHolder = (LinearLayout)instance.findViewById(R.id.llFromSpinnerHolder);
		spinnerHolder.setTag(Integer.valueOf(0));
		Spinner spinner = (Spinner)instance.findViewById(R.id.spinnerFrom);
		if (Build.VERSION.SDK_INT >= 16)
		{
			spinner.setPopupBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border")); // API 16
		}
		bindSpinner(spinner, (TextView)instance.findViewById(R.id.spinnerFromText), 0, 1);
		
		ImageView move = (ImageView)instance.findViewById(R.id.fromMove);
		// Move handle tags only need to be non-null for a drag to start. The swap uses the tags of
		// the rows instead.
		move.setTag(Integer.valueOf(0));
		
		spinnerHolder = (LinearLayout)instance.findViewById(R.id.llToSpinnerHolder);
		spinnerHolder.setTag(Integer.valueOf(Integer.MAX_VALUE));
		spinner = (Spinner)instance.findViewById(R.id.spinnerTo);
		if (Build.VERSION.SDK_INT >= 16)
		{
			spinner.setPopupBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border")); // API 16
		}
		bindSpinner(spinner, (TextView)instance.findViewById(R.id.spinnerToText), Integer.MAX_VALUE, 0);
		move = (ImageView)instance.findViewById(R.id.toMove);
		move.setTag(Integer.valueOf(1));
		
		Button cancel = (Button)instance.findViewById(R.id.btnCancel);
		cancel.setText(AppMain.getLocaleManager().getString("routeplanner_cancel"));
		cancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Cancel finishes without copying points, so routePoints stays as it was.
				infoPaused = false;
				// finish activity
    			finish();
			}
		});
		
		Button btnStop = (Button)instance.findViewById(R.id.btnStop);
		btnStop.setText(AppMain.getLocaleManager().getString("routeplanner_stop"));
		btnStop.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		btnStop.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// clear all user defined items to follow
				routePoints.clear();
				AppMain.geoNotePoints.clear();
				AppMain.mapItems.clear();
				
	    		MapHelper.routeLoaded = true;
	    		if (AppMain.mainActivity != null) Main.mapView.invalidate();
	    		
	    		AppMain.updateAllWidgets(RoutePlannerActivity.this);
	    		
				// finish activity
    			finish();
			}
		});
		
		Button ok = (Button)instance.findViewById(R.id.btnOk);
		ok.setText(AppMain.getLocaleManager().getString("routeplanner_ok"));
		ok.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		
		ok.setOnClickListener(new View.OnClickListener()
		{
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			public void onClick(View v)
			{
				// if the route summary is not displayed
				if (((TableLayout)RoutePlannerActivity.instance.findViewById(R.id.tlInfoHolder)).getVisibility() ==  View.GONE)
				{
					// clone points into routePoints map (stored for the future usage)
					routePoints = (HashMap<Integer, MapItem>) points.clone();
					
					// check points from routePoints (if there is selected valid map points)
					try
					{
						if (routePoints.get(0) == null)
						{
							// from is undefined
							AppMain.showInfoDialog(RoutePlannerActivity.this, AppMain.getLocaleManager().getString("routeplanner_error_1"));
							return;
						}
						if (routePoints.get(Integer.MAX_VALUE) == null)
						{
							// to is undefined
							AppMain.showInfoDialog(RoutePlannerActivity.this, AppMain.getLocaleManager().getString("routeplanner_error_2"));
							return;
						}
						// if FROM points to MySelf but TO point to mySelf too
						if (routePoints.get(0).isMyself && routePoints.get(Integer.MAX_VALUE).isMyself)
						{
							//  from === me and to === me
							AppMain.showInfoDialog(RoutePlannerActivity.this, AppMain.getLocaleManager().getString("routeplanner_error_3"));
							return;
						}
					}
					catch(Exception e)
					{
						AppMain.logException(e);
					}
					
					// create temp sorted map of route points
					SortedMap<Integer, MapItem> tmpMap = new TreeMap<Integer, MapItem>(routePoints);
					
					// add sorted map to mapItems
					AppMain.mapItems.clear();
					for (Integer index : tmpMap.keySet())
					{
						if (tmpMap.get(index) != null) AppMain.mapItems.add(tmpMap.get(index));
					}
					
					// Lets the summary show once the route has been computed.
					infoPaused = false;
					
					// update route for map
					if (AppMain.mainActivity != null)
					{
						AppMain.geoNotePoints.clear();
						AppMain.mainActivity.loadRoutePath(AppMain.mapItems, true, Main.mapView.getZoomLevel());
					}
				}
				else
				{
					AppMain.filterMap = MapFilter.ALL; // set all visible
					// finish activity
	    			finish();
				}
			}
		});

		// Points left from an earlier plan rebuild their via rows. Otherwise one empty via row is
		// created with key 1.
		if(points.size() > 0)
		{
			ensureViaRows();
		}
		else
		{
			addViaRow(viaCount);
		}
	}
	
	/**
	 * Creates the spinner adapter.
	 *
	 * @return the array adapter
	 */
	private ArrayAdapter<SpinnerOption> createSpinnerAdapter()
	{
		// get string format IDs
		String[] sIDs = AppMain.getLocaleManager().getString("routeplanner_spinnerids").split(",");
		// get string format Values
		String[] sItems = AppMain.getLocaleManager().getString("routeplanner_spinnervalues").split(",");
		// create options array
		SpinnerOption[] optionsArray = new SpinnerOption[sItems.length];

		// for each Value assign ID
		for(int i = 0; i < sItems.length; i++)
		{
			optionsArray[i] = new SpinnerOption(Integer.parseInt(sIDs[i].trim()), sItems[i].trim());
		}

		// create item adapter with Spinner item layout + options array
		ArrayAdapter<SpinnerOption> adapter = new ArrayAdapter<SpinnerOption>(this, android.R.layout.simple_spinner_item, optionsArray);
		  
		if (Build.VERSION.SDK_INT >= 16)
		{
			adapter.setDropDownViewResource(R.layout.spinnerdropdownitem_blue); // API 16
		}
		else
		{
			adapter.setDropDownViewResource(R.layout.spinnerdropdownitem);
		}
		return adapter;
	}
	
	/**
	 * On selection of an item in Via selection, set new selected item in point map data 
	 * and refresh all views.
	 *
	 * @param index the index
	 * @param selectedIndex the selected index
	 */
	private void onSourceSelected(int index, int selectedIndex)
	{
		// Remembered so onActivityResult knows which row a picker result belongs to.
		currentIndex = index;
		// 0-undefined
		// 1-mySelf
		// 2-trackable
		// 3-messages
		// 4-POI
		// 5-Pictures
		// 6-Geonotes
		// 7-Map
		switch(selectedIndex)
		{
			case 0:
				// A null value keeps the key, so the row stays in the layout but counts as
				// undefined.
				points.put(index, null); // null = undefined
				break;
			case 1:
				points.put(index, new MapItem(ItemType.MYSELF, 0));
				break;
				
			case 2://=trackables/
				Intent intent = new Intent(this, Friends.class);
				intent.putExtra("calledFromRoutePlanner",true);
				// The spinner position doubles as the request code; see onActivityResult.
				startActivityForResult(intent, selectedIndex);
				break;
				
			case 3://=Jobs/
				Intent intent_ = new Intent(this, Messages.class);
				intent_.putExtra("calledFromRoutePlanner",true);
				startActivityForResult(intent_, selectedIndex);
				break;
				
			case 4://=POIs/
				Intent intent_2 = new Intent(this, POI.class);
				intent_2.putExtra("calledFromRoutePlanner",true);
				startActivityForResult(intent_2, selectedIndex);
				break;
				
			case 5://=Pictures/
				Intent intent_3 = new Intent(this, Pictures.class);
				intent_3.putExtra("calledFromRoutePlanner",true);
				startActivityForResult(intent_3, selectedIndex);
				break;
				
			case 6://=Geonotes/
				Intent intent_4 = new Intent(this, Geonotes.class);
				intent_4.putExtra("calledFromRoutePlanner",true);
				startActivityForResult(intent_4, selectedIndex);
				break;
				
			case 7://=Pick location on map/
				// Without a last known location the map picker opens at 0,0 (E6 values).
				int lat = 0;
				int lng = 0;
				if (AppMain.lastGeoPoint != null)
				{
					lat = AppMain.lastGeoPoint.getLatitudeE6();
					lng = AppMain.lastGeoPoint.getLongitudeE6();
				}
				Intent intent_5 = new Intent(this, MapLocationPicker.class);
				intent_5.putExtra("latitude", lat);
				intent_5.putExtra("longitude", lng);
				startActivityForResult(intent_5, selectedIndex);
				break;
		}
		refreshRows();
	}
	
	/**
	 * Adds the new via row (shows VIA selection spinner).
	 *
	 * @param index the index
	 */
	private void addViaRow(int index)
	{
		// viaCount is raised even when a specific index is passed in, so it stays ahead of every
		// key created so far.
		viaCount++;
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout viaHolder = (LinearLayout)instance.findViewById(R.id.llViaHolder);
		LinearLayout newRow = (LinearLayout)inflater.inflate(R.layout.route_planner_viaelement, null);
		// Vertical padding of 20 * density / 1.5 px. For example, density 1.5 gives 20 px and
		// density 3 gives 40 px.
		newRow.setPadding(0, (int)((20.0f * density) / 1.5), 0, (int)((20.0f * density) / 1.5));
		viaHolder.addView(newRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		//bind VIA selection spinner
		LinearLayout spinnerHolder = (LinearLayout)newRow.findViewById(R.id.llViaSpinnerHolder);
		// The holder tag makes this row a drop target for key index. The spinner, label and handle
		// share the same tag.
		spinnerHolder.setTag(Integer.valueOf(index));
		Spinner spinner = (Spinner)newRow.findViewById(R.id.spinnerVia);
		if (Build.VERSION.SDK_INT >= 16)
		{
			spinner.setPopupBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border")); // API 16
		}
		bindSpinner(spinner, (TextView)newRow.findViewById(R.id.spinnerViaText), index, 0);
		
		// bind add new via row clickListener
		ImageView add = (ImageView)newRow.findViewById(R.id.viaAdd);
		add.setTag(Integer.valueOf(index));
		add.setOnClickListener(new View.OnClickListener()
		{
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			public void onClick(View v)
			{
				// hide old add button
				v.setVisibility(View.INVISIBLE);
				// add new via row
				addViaRow(viaCount);
			}
		});
		ImageView move = (ImageView)newRow.findViewById(R.id.viaMove);
		move.setTag(Integer.valueOf(index));
		
		// bind
		((TextView)newRow.findViewById(R.id.viaDestinationLabel)).setText(AppMain.getLocaleManager().getString("routeplanner_viadestination"));
	}

	/**
	 * Bind spinner with default selection and element index.
	 *
	 * @param spinner the spinner
	 * @param label TextView label to display
	 * @param index the index of element
	 * @param defaultSelection the default selection
	 */
	private void bindSpinner(final Spinner spinner, final TextView label, int index, int defaultSelection)
	{
		// The listener reads the tag when an item is selected, so changing the tag points later
		// selections at a different key.
		spinner.setTag(Integer.valueOf(index));
		spinner.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("icon_spinner"));
		spinner.setAdapter(createSpinnerAdapter());
		spinner.setSelection(defaultSelection);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			/** Set until the first selection callback, which reports the default position from layout. */
			boolean first = true;
			
			/* (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
			 */
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				int index = ((Integer)spinner.getTag()).intValue();
				if (first)
				{
					first = false;
					// keep a point that was restored for this row
					if (points.get(index) != null) return;
				}
				onSourceSelected(index, position);
			}

			/* (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
			 */
			public void onNothingSelected(AdapterView<?> arg0){}
		});
		
		// bind label text
		label.setTag(Integer.valueOf(index));
		// The pleasewait text tells resolveAddresses that the label may still be replaced by plain
		// coordinates.
		label.setText(AppMain.getLocaleManager().getString("routeplanner_textview_pleasewait"));
		label.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		
		// clicked on spinner text label, show spinner and do click so the spinner is opened
		label.setOnClickListener(new View.OnClickListener()
		{
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View clickedView)
			{
				// hide label and display spinner
				label.setVisibility(View.GONE);
				// The label and its spinner are paired only through their shared index tag.
				Spinner spinner1 = findSpinner(((Integer)clickedView.getTag()).intValue());
				spinner1.setVisibility(View.VISIBLE);
				
				// perform click to show the list of values in spinner
				spinner1.performClick();
			}
		});
	}
	
	/**
	 * Return View Spinner by specified index.
	 *
	 * @param index the id
	 * @return the spinner
	 */
	private Spinner findSpinner(int index)
	{
		return findSpinnerIn((LinearLayout)instance.findViewById(R.id.llHolder), index);
	}
	
	/**
	 * Returns the Spinner.
	 *
	 * @param root the root
	 * @param index the index
	 * @return the spinner
	 */
	private Spinner findSpinnerIn(LinearLayout root, int index)
	{
		// Recurses only into LinearLayouts. Every Spinner below llHolder must carry an Integer
		// tag, or the cast fails.
		for(int i = 0; i < root.getChildCount(); i++)
		{
			View child = root.getChildAt(i);
			if (child instanceof Spinner)
			{
				Spinner spinner = (Spinner)child;
				if (((Integer)spinner.getTag()).intValue() == index)
				{
					return spinner;
				}
			}
			else if (child instanceof LinearLayout)
			{
				Spinner spinner = findSpinnerIn((LinearLayout)child, index);
				if (spinner != null)
				{
					return spinner;
				}
			}
		}
		return null;
	}
	
	/**
	 * Ensure via rows.
	 */
	private void ensureViaRows()
	{
		// From and To already have spinners from initViews. Any other key without one gets a new
		// via row.
		if(points.size() > 0)
		{
			Iterator<Integer> indexes = points.keySet().iterator();
			while (indexes.hasNext())
			{
				int index = indexes.next().intValue();
				Spinner s = findSpinner(index);
				if (s == null)
				{
					addViaRow(index);
				}
			}
			refreshRows();
		}
	}
	
	/**
	 * Refresh rows.
	 */
	private void refreshRows()
	{
		// Hides the summary and pauses it while rows change. Only the delayed runnable in
		// onCreate, Cancel and OK clear the pause.
		infoPaused = true;
		((TableLayout)instance.findViewById(R.id.tlInfoHolder)).setVisibility(View.GONE);
		
		if(points.size() > 0)
		{
			// update views
			Iterator<Integer> indexes = points.keySet().iterator();
			while (indexes.hasNext())
			{
				int index = indexes.next().intValue();
				
				// handle Via "add +" button
				ImageView add = findAddButton(R.id.viaAdd, index);
				// The add button appears only on the via row with the highest key, and only once
				// that row has a point.
				if(add != null && maxIndex() == ((Integer)add.getTag()).intValue() && points.get(index) != null)
				{
					// only last index button has displayed (if the last item has defined position !=null)
					add.setVisibility(View.VISIBLE);
				}
				else if(add != null)
				{
					add.setVisibility(View.INVISIBLE);
				}
				
				// handle selected item (setSelection(position, false) tells the listener of a changed
				// selection only, so this refresh does not call onSourceSelected again)
				Spinner spinner = findSpinner(index);
				TextView label = findLabel(index);
				
				if(spinner != null)
				{
					MapItem item = points.get(index);
					if(item != null)
					{
						switch(item.type)
						{
							// Items picked from a list show their resolved label. MYSELF and
							// unknown types show the spinner.
							case NONE:
								spinner.setVisibility(View.GONE);
								label.setVisibility(View.VISIBLE);
								break;
								
							case MYSELF:
								spinner.setSelection(1, false); 
								spinner.setVisibility(View.VISIBLE);
								label.setVisibility(View.GONE);
								break;
							
							case TRACKABLE:
								spinner.setVisibility(View.GONE);
								label.setVisibility(View.VISIBLE);
								break;
								
							case MESSAGE:
								spinner.setVisibility(View.GONE);
								label.setVisibility(View.VISIBLE);
								break;
								
							case POI:
								spinner.setVisibility(View.GONE);
								label.setVisibility(View.VISIBLE);
								break;
								
							case PICTURE:
								spinner.setVisibility(View.GONE);
								label.setVisibility(View.VISIBLE);
								break;
								
							case GEONOTE:
								spinner.setVisibility(View.GONE);
								label.setVisibility(View.VISIBLE);
								break;
								
							default:
								spinner.setSelection(0, false); 
								spinner.setVisibility(View.VISIBLE);
								label.setVisibility(View.GONE);
						}
					}
					else
					{
						spinner.setSelection(0, false); 
						spinner.setVisibility(View.VISIBLE);
						label.setVisibility(View.GONE);
					}
				}
			}
			
			// Resolve addresses for Points != null
			new Thread(new Runnable()
			{
				public void run()
				{
					resolveAddresses();
				}
			}).start();
		}
	}
	
	/**
	 * Return the label TextView by specified index.
	 *
	 * @param index the index
	 * @return the text view
	 */
	private TextView findLabel(int index)
	{
		return findLabelIn((LinearLayout)instance.findViewById(R.id.llHolder), index);
	}
	
	/**
	 * Find label in.
	 *
	 * @param root the root
	 * @param id the id
	 * @return the text view
	 */
	private TextView findLabelIn(LinearLayout root, int id)
	{
		for(int i = 0; i < root.getChildCount(); i++)
		{
			View child = root.getChildAt(i);
			if (child instanceof TextView)
			{
				TextView label = (TextView)child;
				// TextViews with any non-null tag under llHolder must be tagged with an Integer,
				// or the cast fails.
				if(label.getTag() != null && ((Integer)label.getTag()).intValue() == id)
				{
					return label;
				}
			}
			else if (child instanceof LinearLayout)
			{
				TextView label = findLabelIn((LinearLayout)child, id);
				if(label != null)
					return label;
			}
		}
		return null;
	}
	
	/**
	 * Resolve GeoPoint addresses into text format. 
	 */
	private void resolveAddresses()
	{
		// clone points, retrying until the copy succeeds
		HashMap<Integer, MapItem> tmpPoints = null;
		// If copying the map throws while it is being changed, the copy is retried until it
		// succeeds. The loop below then works on a snapshot.
		while (tmpPoints == null)
		{
			try
			{
				tmpPoints = (HashMap<Integer, MapItem>) points.clone();
			}
			catch(Exception ex)
			{
			}
		}
		
		// for each point in cloned points resolve GeoPoint into text format and display as text label instead of spinner
		Iterator<Integer> indexes = tmpPoints.keySet().iterator();
		while (indexes.hasNext())
		{
			// for each point in points display textview label
			final int index = indexes.next().intValue();
			MapItem item = tmpPoints.get(index);
			if(item != null)
			{
				GeoPoint point = null;
				// A stored point wins. Otherwise the location is looked up in the table for the
				// item type.
				if(item.point != null)
				{
					point = item.point;
				}
				else
				{
					switch(item.type)
					{
						case TRACKABLE:
							Cursor cursor = RoutesService.database.query("select * from Friends where id=" + item.trackableId);
							if(cursor != null && cursor.getCount() != 0)
							{
								cursor.moveToFirst();
								// Stored degrees are converted to E6 integers. For example, 52.52
								// becomes 52520000.
								point = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1000000.0), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1000000.0));
							}
							cursor.close();
							break;
							
						case MESSAGE:
							cursor = RoutesService.database.query("select * from Jobs where ID=" + item.messageId);
							if(cursor != null && cursor.getCount() != 0)
							{
								cursor.moveToFirst();
								point = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1000000.0), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1000000.0));
							}
							cursor.close();
							break;
							
						case POI:
							cursor = RoutesService.database.query("select * from Poi where id=" + item.poiId);
							if(cursor != null && cursor.getCount() != 0)
							{
								cursor.moveToFirst();
								point = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1000000.0), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1000000.0));
							}
							cursor.close();
							break;
						case PICTURE:
							cursor = RoutesService.database.query("select lat, lng from Pictures where id=" + item.pictureId);
							if(cursor != null && cursor.getCount() != 0)
							{
								cursor.moveToFirst();
								point = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1000000.0), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1000000.0));
							}
							cursor.close();
							break;
						case GEONOTE:
							cursor = RoutesService.database.query("select * from Geonotes where id=" + item.geonoteId);
							if(cursor != null && cursor.getCount() != 0)
							{
								cursor.moveToFirst();
								point = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1000000.0), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1000000.0));
							}
							cursor.close();
							break;
					}
				}
				
				// if GeoPoint != null then resolve into text format
				if(point != null)
				{
					// get TextView row
					final TextView label = findLabel(index);
					
					// resolve point to text format (Address)
					final String address = RoutesService.reverseGeocode(point, Boolean.valueOf(false), false, false);
					
					// no address found and the label has no value yet
					if(address.equals("") && (label.getText().toString().equals("") || label.getText().toString().equals(AppMain.getLocaleManager().getString("routeplanner_textview_pleasewait"))))
					{
						// display GeoPoint instead of Address (needed if GeoPoint is outside coverage - no address can be displayed)
						String lat = String.valueOf(point.getLatitudeE6() / 1000000.0);
						String lng = String.valueOf(point.getLongitudeE6() / 1000000.0);
						final String geoPoint = lat + ", " + lng;
						
						// write resolved address or error message into textview (all access to views must be in main thread via).
						if(!geoPoint.equals(""))
						{
							handler.post(new Runnable()
							{
								public void run()
								{
									label.setText(geoPoint);
								}
							});
						}
					}
					else
					{
						// write resolved address or error message into textview (all access to views must be in main thread via).
						if(!address.equals(""))
						{
							handler.post(new Runnable()
							{
								public void run()
								{
									label.setText(address);
								}
							});
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns max via item index (counted as t0-t1-t2). The max index can be used for display + button.
	 * 
	 * @return the int
	 */
	private int maxIndex()
	{
		// clone points, retrying until the copy succeeds
		HashMap<Integer, MapItem> tmpPoints = null;
		while (tmpPoints == null)
		{
			try
			{
				tmpPoints = (HashMap<Integer, MapItem>) points.clone();
			}
			catch(Exception ex)
			{
			}
		}
		
		// Starts at 1 and ignores To, so with only From and To (or a single via) it returns 1.
		// Example: keys {0, 1, 2, MAX_VALUE} return 2.
		int max = 1;
		Iterator<Integer> indexes = tmpPoints.keySet().iterator();
		while (indexes.hasNext())
		{
			int index = indexes.next().intValue();
			
			if(index > max && index != Integer.MAX_VALUE)
			{
				max = index;
			}
		}
		return max;
	}
	
	/**
	 * Find add button.
	 *
	 * @param type the type
	 * @param id the id
	 * @return the image view
	 */
	private ImageView findAddButton(int type, int id)
	{
		return findAddButtonIn((LinearLayout)instance.findViewById(R.id.llHolder), type, id);
	}
	
	/**
	 * Find add button in.
	 *
	 * @param root the root
	 * @param type the type
	 * @param id the id
	 * @return the image view
	 */
	private ImageView findAddButtonIn(LinearLayout root, int type, int id)
	{
		for(int i = 0; i < root.getChildCount(); i++)
		{
			View child = root.getChildAt(i);
			if (child instanceof ImageView)
			{
				ImageView img = (ImageView)child;
				// Matches both the view id (which kind of control it is) and the index tag,
				// because the move handles carry the same tags.
				if(img.getTag() != null && Integer.valueOf(img.getId()).intValue() == type && ((Integer)img.getTag()).intValue() == id)
				{
					return img;
				}
			}
			else if(child instanceof LinearLayout)
			{
				ImageView img = findAddButtonIn((LinearLayout)child, type, id);
				if(img != null)
					return img;
			}
		}
		return null;
	}
	
	/**
	 * Update summary information, that is displayed in Dialog footer Text labels
	 */
	public static void updateSummary()
	{
		try
		{
			// update information only if the rows are not being edited
			if (infoPaused) return;
			
			// show the summary table
			((TableLayout)RoutePlannerActivity.instance.findViewById(R.id.tlInfoHolder)).setVisibility(View.VISIBLE);
			TextView distanceLabel   = (TextView) RoutePlannerActivity.instance.findViewById(R.id.distanceLabel);
		    TextView travelTimeLabel = (TextView) RoutePlannerActivity.instance.findViewById(R.id.travelTimeLabel);
		    TextView arrivalLabel    = (TextView) RoutePlannerActivity.instance.findViewById(R.id.arrivalLabel);
		    distanceLabel.setText(AppMain.getLocaleManager().getString("routeplanner_distance"));
		    travelTimeLabel.setText(AppMain.getLocaleManager().getString("routeplanner_traveltime"));
		    arrivalLabel.setText(AppMain.getLocaleManager().getString("routeplanner_arrival"));
			
			// set text Number
			NumberFormat n = NumberFormat.getInstance();
			n.setMaximumFractionDigits(1);
			n.setGroupingUsed(false);

			// write distance label: total metters under 1000m or total kilometers
			String distance = "";
			if (AppMain.preferences != null)
			{
		    	// AppMain.totalBytes is treated here as a distance in metres. Below 1000 it is
		    	// shown in m or ft, otherwise in km or miles. Example: 1500 gives "1.5 km" or "0.9
		    	// miles".
		    	if(AppMain.totalBytes < 1000)
		    	{
			    	if(AppMain.preferences.getString("list_unit", "Metric").equals("Metric"))
			    	{
			    		// write distance label: total metters
			    		distance = n.format((double) AppMain.totalBytes) + " " +  AppMain.getLocaleManager().getString("m");
			    	}
			    	else
			    	{
			    		// write distance label: total feet
			    		distance = new StringBuilder().append(n.format(AppMain.totalBytes * 3.2808398950131235D)).append(" ").append(AppMain.getLocaleManager().getString("ft")).toString();
			    	}
		    	}
		    	else
		    	{
			    	if(AppMain.preferences.getString("list_unit", "Metric").equals("Metric"))
			    	{
			    		// write distance label: total kilometers
			    		distance = new StringBuilder().append(n.format(AppMain.totalBytes / 1000.0D)).append(" ").append(AppMain.getLocaleManager().getString("km")).toString();
			    	}
			    	else
			    	{
			    		// write distance label: total miles
			    		distance = new StringBuilder().append(n.format(AppMain.totalBytes / 1000.0D * 0.621371192237334D)).append(" ").append(AppMain.getLocaleManager().getString("miles")).toString();
			    	}
		    	}
			}

			// write distance value
			TextView distanceText = (TextView) RoutePlannerActivity.instance.findViewById(R.id.distance);
			distanceText.setText(distance);
			
			// write "travel Time" label
			NumberFormat time = NumberFormat.getInstance();
			// Two digits, so 5 minutes shows as "05".
			time.setMinimumIntegerDigits(2);
			
			String travelTime = "";
			Calendar cal = Calendar.getInstance();
			// Adds AppMain.freeBytes, taken as seconds, to midnight on the first of a month. Days
			// that roll over show up as the day of month and are added back as hours. Example:
			// 90000 s reads Jan 2 01:00, shown as "25:00".
			cal.set(Calendar.YEAR, 1900);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.add(Calendar.SECOND, (int)AppMain.freeBytes);
			int day = 0;
			if(cal.get(Calendar.DAY_OF_MONTH) > 1)
			{
				day = cal.get(Calendar.DAY_OF_MONTH) - 1;
			}
			
			travelTime = new StringBuilder().append(time.format(cal.get(Calendar.HOUR_OF_DAY) + day * 24)).append(":").append(time.format(cal.get(Calendar.MINUTE))).toString();
			TextView travelTimeView = (TextView) RoutePlannerActivity.instance.findViewById(R.id.travelTime);
			travelTimeView.setText(travelTime + "");
			
			// write "arrival" label
			String arrival = "";
			Calendar checkin = Calendar.getInstance();
			// Arrival is now plus the same seconds, shown as hour:minute only.
			checkin.add(Calendar.SECOND, (int)AppMain.freeBytes);
			arrival = new StringBuilder().append(time.format(checkin.get(Calendar.HOUR_OF_DAY))).append(":").append(time.format(checkin.get(Calendar.MINUTE))).toString();
			TextView arrivalView = (TextView) RoutePlannerActivity.instance.findViewById(R.id.arrival);
			arrivalView.setText(arrival);
		}
		catch(Exception e)
		{
			AppMain.logException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		Log.e("EV", "" + event.getAction());
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// A drag starts only from a move handle. The tagged row under the finger is what
				// moves and is later swapped.
				View source = findDragSource(borderLayout, (int)event.getRawX(), (int)event.getRawY());
				if(source != null && source.getTag() != null)
				{
					View target = findDropTarget(borderLayout, (int)event.getRawX(), (int)event.getRawY());
					
					dragSource = target;
					
					int x = (int)event.getRawX();
					int y = (int)event.getRawY();
					int[] coordinates = new int[2];
					borderLayout.getLocationOnScreen(coordinates);
					
					// A bitmap of the row follows the finger while the row itself is hidden.
					dragBitmap = captureView(target);
					
					dragImage = new ImageView(this);
					dragImage.setImageBitmap(dragBitmap);
					// Places the image relative to the border layout and lifts it by 50 * density
					// / 1.5 px. For example, density 1.5 gives 50 px.
					y = y - (coordinates[1] + (int)(density / 1.5 * 50.0));
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dragBitmap.getWidth(), dragBitmap.getHeight());
					params.setMargins(20, y, dragBitmap.getWidth() + 20, y + dragBitmap.getHeight());
					dragImage.setLayoutParams(params);
					dragLayer.addView(dragImage);
					
					target.setVisibility(View.INVISIBLE);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(dragImage != null)
				{
					int x = (int)event.getRawX();
					int y = (int)event.getRawY();
					int[] coordinates = new int[2];
					borderLayout.getLocationOnScreen(coordinates);
					y = y - (coordinates[1] + (int)(density / 1.5 * 50.0));
					
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dragBitmap.getWidth(), dragBitmap.getHeight());
					params.setMargins(20, y, dragBitmap.getWidth() + 20, y + dragBitmap.getHeight());
					dragImage.setLayoutParams(params);
				}
				break;
			case MotionEvent.ACTION_UP:
				if(dragImage != null)
				{
					dragLayer.removeView(dragImage);
					dragImage = null;
					// Restores the hidden row before the drop target is looked up, so the source
					// row can also be hit.
					dragSource.setVisibility(View.VISIBLE);
					
					View dragTarget = findDropTarget(borderLayout, (int)event.getRawX(), (int)event.getRawY());
					if(dragTarget != null && dragTarget.getTag() != null)
					{
						int sourceIndex = ((Integer)dragSource.getTag()).intValue();
						int targetIndex = ((Integer)dragTarget.getTag()).intValue();
						
						MapItem sourceLocation = points.get(sourceIndex);
						MapItem targetLocation = points.get(targetIndex);
						// Swaps the items under the two row keys. A null (undefined) row can be
						// swapped too, and dropping a row on itself changes nothing.
						points.put(sourceIndex, targetLocation);
						points.put(targetIndex, sourceLocation);
						
						TextView sourceLabel = findLabel(sourceIndex);
						TextView targetLabel = findLabel(targetIndex);
						if(sourceLabel != null && targetLabel != null)
						{
							// Label texts are swapped at once, because refreshRows resolves
							// addresses again only in the background.
							String temp = sourceLabel.getText().toString();
							
							sourceLabel.setText(targetLabel.getText().toString());
							targetLabel.setText(temp);
						}
						
						refreshRows();
					}
				}
				
				if(dragSource != null)
				{
					dragSource = null;
				}
				if(dragBitmap != null)
				{
					dragBitmap = null;
				}
				break;
		}
		
		// Events always continue to the child views, so spinners and buttons still get touches
		// while dragging.
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Find drop target.
	 *
	 * @param root the root
	 * @param x the x
	 * @param y the y
	 * @return the view
	 */
	private View findDropTarget(LinearLayout root, int x, int y)
	{
		for(int i = 0; i < root.getChildCount(); i++)
		{
			View child = root.getChildAt(i);
			// Only tagged LinearLayouts (the row holders keyed by index) count as drop targets.
			// Untagged layouts are searched further down.
			if (child instanceof LinearLayout && child.getTag() != null)
			{
				int[] coordinates = new int[2];
				child.getLocationOnScreen(coordinates);
				Rect rect = new Rect(coordinates[0], coordinates[1], coordinates[0] + child.getWidth(), coordinates[1] + child.getHeight());
				if(rect.contains(x, y))
				{
					return child;
				}
			}
			else if(child instanceof LinearLayout)
			{
				View select = findDropTarget((LinearLayout)child, x, y);
				if(select != null)
					return select;
			}
		}
		return null;
	}
	
	/**
	 * Find drag source.
	 *
	 * @param root the root
	 * @param x the x
	 * @param y the y
	 * @return the view
	 */
	private View findDragSource(LinearLayout root, int x, int y)
	{
		for(int i = 0; i < root.getChildCount(); i++)
		{
			View child = root.getChildAt(i);
			if (child.getId() == R.id.fromMove || child.getId() == R.id.toMove || child.getId() == R.id.viaMove)
			{
				int[] coordinates = new int[2];
				child.getLocationOnScreen(coordinates);
				Rect rect = new Rect(coordinates[0], coordinates[1], coordinates[0] + child.getWidth(), coordinates[1] + child.getHeight());
				if(rect.contains(x, y))
				{
					return child;
				}
			}
			else if (child instanceof LinearLayout)
			{
				View select = findDragSource((LinearLayout)child, x, y);
				if(select != null)
					return select;
			}
		}
		return null;
	}
	
	/**
	 * Capture view.
	 *
	 * @param v the v
	 * @return the bitmap
	 */
	protected Bitmap captureView(View v)
	{
		// Turning the cache off and on again drops any old cache, so the capture shows the row as
		// it looks now.
		v.setDrawingCacheEnabled(false);
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();
		return v.getDrawingCache();
	}
}
