package de.talrovik.android.inviu.routes.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.DeviceStatusFetcher;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RoutesOverlay;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenuListener;
import de.talrovik.android.inviu.routes.receivers.LeisureAlarmReceiver;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarButton;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;

public class Main extends MapHelper implements ContextMenuListener {

    public static boolean searchActive;
    public static int selectedIndex = -1;

    PopupWindow popupWindow;
    RelativeLayout rootLayout;
    SuggestionHandler delayedHandler;

    public int currentTab = 0;

    public Handler uiHandler2 = new Handler();
    class RefreshHandler extends Handler
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	// handleMessage may already run on the main looper, but posting through runOnUiThread
	    	// keeps the view updates on the UI thread whatever looper this handler was built on.
	    	runOnUiThread(new Runnable() {
				public void run() {
					if (!initDone) updateDebugInfo();
					updateStatusViews();
					AppMain.checkStorageFull(Main.this);
					AppMain.showRecordingLimitWarning(Main.this);
					// The connection and power-saving dialogs are shown on every refresh while
					// deferredInit stays true; clearing that flag elsewhere is what stops them
					// repeating.
					if (deferredInit)
					{
			    		showConnectionDialog();
			    		showPowerSavingDialog();
					}
		    	 }
	    	});
	    }

	    /**
	     * Removing the pending message first means several calls within one delay collapse into a
	     * single refresh at the last requested time, so a burst of calls gives one run, not many.
	     */
	    public void scheduleDelayed(long delay) {
	        removeMessages(0);
	        sendMessageDelayed(obtainMessage(0), delay);
	    }
	}

    class SuggestionHandler extends Handler
    {
    	AutoCompleteTextView searchField;
    	
    	SuggestionHandler(AutoCompleteTextView textField)
    	{
    		searchField = textField;
    	}
    	
        /**
         * Schedule the suggestion lookup to run after the given delay,
         * replacing any pre-existing delayed requests.
         */
        public void scheduleSearch(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        /**
         * Look up address suggestions for the current text and show them in the drop-down.
         */
        public void handleMessage(Message msg)
        {        	
        	// The suggestion lookup runs on its own thread so the network call never blocks the
        	// looper; the adapter is handed back through uiHandler2 because setAdapter and
        	// showDropDown touch views.
        	new Thread(new Runnable() {
				@Override
				public void run() {
					try
					{						
						final ArrayAdapter<String> adapter = 
								new ArrayAdapter<String>(Main.this, 
										R.layout.simple_dropdown_item_1line,
										RoutesService.getAddressSuggestions(searchField.getText().toString()));
							
						uiHandler2.post(new Runnable() {
							public void run() {
								try {
									searchField.setAdapter(adapter);
									searchField.showDropDown();
								} catch (Exception e2) {}
							}
						});
					} catch (Exception e) { }
				}
			}).start();		
        }
    }

    Dialog gpsDialog = null;
    Dialog acceptDialog = null;
    Dialog routeDialog = null;
    Dialog clearMapDialog = null;
    Dialog aboutDialog2 = null;
    Dialog confirmDialog = null;

    boolean popupShown = false;
    boolean menuShown = false;

    @SuppressWarnings("deprecation")
	public void showAcceptJobDialog2(final int id)
	{
		aboutDialog2 = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		aboutDialog2.setContentView(R.layout.accept_job_dialog);
		LinearLayout llBorder = (LinearLayout) aboutDialog2.findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
		TextView txtMessage = (TextView) aboutDialog2.findViewById(R.id.txtMessage);
		txtMessage.setText(AppMain.getLocaleManager().getString("messages_accept_planroutedialog_message"));
		
		Button btnNo = (Button) aboutDialog2.findViewById(R.id.btnNo); 
        btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel")); 
        btnNo.setText(AppMain.getLocaleManager().getString("messages_accept_planroutedialog_no"));
        btnNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					aboutDialog2.dismiss();
				} catch (Exception ie)
				{
					ie.printStackTrace();
				}
			}
		});
        
        Button btnYes = (Button) aboutDialog2.findViewById(R.id.btnYes); 
        btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok")); 
        btnYes.setText(AppMain.getLocaleManager().getString("messages_accept_planroutedialog_yes"));
        btnYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					aboutDialog2.dismiss();
				} catch (Exception ie)
				{
					ie.printStackTrace();
				}
				
				// Uses the Jobs row only if both lat and lng are non-zero; a job with either
				// coordinate at exactly 0 gets the error toast instead of a route.
				Cursor tmp = RoutesService.database.query("Select * FROM Jobs WHERE ID=" + id);
				if (tmp != null)
				{
					if (tmp.getCount() > 0)
					{
						tmp.moveToFirst();
						// Both the row count and moveToFirst must come before getDouble, since a
						// fresh cursor sits before the first row.
						if (tmp.getDouble(tmp.getColumnIndex("lat")) != 0 && tmp.getDouble(tmp.getColumnIndex("lng")) != 0)
						{
							AppMain.geoNotePoints.clear();
							Main.this.routeToJob(id);
							
							if (Main.this.popupWindow != null)
							{
								try
								{
									Main.this.popupWindow.dismiss();
								} catch (Exception ie)
								{
									ie.printStackTrace();
								}
							}
							
						} else
						{
							Toast.makeText(Main.this, AppMain.getLocaleManager().getString("messages_showonmap_error"), Toast.LENGTH_LONG).show();
						}
					}
					// The cursor is closed whether or not a row was found, but only after the row
					// has been read; moving this close above the coordinate check would read from
					// a closed cursor.
					tmp.close();
				}
			}
		});
        
        aboutDialog2.show();
	}
    
    /**
     * Each panel may be missing from the current layout; only those found get their recording
     * button updated.
     */
    public void updateRecordingButtons()
    {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.main_panel_layout); 
    	if (layout != null) {
	        updateRecordingButton(layout);
	    }
    	
    	layout = (LinearLayout) findViewById(R.id.secondary_panel);
    	if (layout != null) {
	        updateRecordingButton(layout);
	    }
    	
    	layout = (LinearLayout) findViewById(R.id.dashboard_layout);
    	if (layout != null) {
	        updateRecordingButton(layout);
	    }
    	
    	layout = (LinearLayout) findViewById(R.id.navigation_layout);
    	if (layout != null) {
	        updateRecordingButton(layout);
	    }
    }
    
    /**
     * The label is always set, while the icon and background follow AppMain.pendingConfirm: the
     * stop icon while it is true, the start icon otherwise.
     */
    private void updateRecordingButton(LinearLayout layout) {
        ToolbarButton recButton = (ToolbarButton) layout.findViewById(R.id.item_recording);

        if (recButton != null) {
            recButton.setLabel(AppMain.getLocaleManager().getString("main_button_record"));

            if (AppMain.pendingConfirm) {
                recButton.setIcon(R.drawable.icon_mb_stop_recording, AppMain.getLocaleManager().getDrawable("icon_mb_stop_recording"));
                recButton.setBackgroundResource(R.drawable.icon_mb_stop_recording);
            } else {
                recButton.setIcon(R.drawable.icon_mb_start_recording, AppMain.getLocaleManager().getDrawable("icon_mb_start_recording"));
                recButton.setBackgroundResource(R.drawable.icon_mb_start_recording);
            }
        }
    }
    
    private void showPictureOnMap(int id)
    {
    	Cursor tmp = RoutesService.database.query("select lat, lng from Pictures where id=" + id);
    	// A missing or empty result returns early, closing the cursor if one was returned.
    	if (tmp == null || tmp.getCount() == 0)
    	{
    		if (tmp != null)
    			tmp.close();
    		return;
    	}
    	tmp.moveToFirst();
    	
		// The picture id is recorded in errorCodes only once, and the filter is switched to ALL
		// only that first time, so later calls keep whatever filter the user picked since.
		if (!AppMain.errorCodes.contains(id))
		{
			AppMain.errorCodes.add(id);
		
			AppMain.visibleFilter = AppMain.MapFilter.ALL;
		}
		
		// The map is rebuilt to hold just the user's own position and this picture, and any
		// planned route points are dropped.
		AppMain.mapItems.clear();
		
		RoutePlannerActivity.routePoints.clear();

		AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.MYSELF, 0));
		AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.PICTURE, id));

		if (AppMain.mainActivity != null)
		{
			// A delay of 1 ms queues the status refresh behind the current work rather than
			// running it inline.
			refreshHandler.scheduleDelayed(1);
					
	        if (AppMain.lastGeoPoint != null)
	        {
		        AppMain.ready = true;
		            	
		        mapView.getController().b(AppMain.lastGeoPoint);
	        } else
	        {
	        	Toast.makeText(AppMain.mainActivity.getApplicationContext(), AppMain.getLocaleManager().getString("checkfixposition"), Toast.LENGTH_LONG).show();	
	        }
		}
    	
    	tmp.close();
    }

    public void showSearchBar()
	{
		searchActive = true;

    	final InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	
    	RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.rlSearch);
		searchLayout.setVisibility(View.VISIBLE);
		LinearLayout llSearch = (LinearLayout) findViewById(R.id.llSearch);
		llSearch.setBackgroundColor(0xFF000000);
    	TextView lblSearch = (TextView) findViewById(R.id.lblSearch);
    	lblSearch.setText(AppMain.getLocaleManager().getString("map_findalocation"));
    	
		final AutoCompleteTextView searchField = (AutoCompleteTextView) findViewById(R.id.txtSearch);

		searchField.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		
        searchField.requestFocus();
        // The keyboard is requested 300 ms later rather than at once, after requestFocus has taken
        // effect.
        uiHandler2.postDelayed(new Runnable() {
			public void run() {
				mgr.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
			}
		}, 300);
		
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					// An empty query is treated as closing the search: the bar hides, the search
					// marker is cleared and the route is requested again.
					if (v.getText().toString().equals(""))
					{
						final RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.rlSearch);
						searchLayout.setVisibility(View.GONE);
				    	
				    	try
				    	{
				    		Main.this.getWindow().setSoftInputMode(
				    				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				    		
				    		mgr.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				    	} catch (Exception e)
				    	{
				    		AppMain.logException(e);
				    	}
						
						searchActive = false;
						
						for (int i=0;i<mapView.getOverlays().size();i++)
						{
							if (mapView.getOverlays().get(i) instanceof RoutesOverlay)
							{
								((RoutesOverlay)mapView.getOverlays().get(i)).setSearchPoint(null);
								break;
							}
						}
						
						requestRoutePath();
						
						return true;
					}
					// A null result means the address could not be geocoded; otherwise index 0 is
					// latitude and index 1 is longitude for the GeoPoint below.
					Double[] tmp = RoutesService.geocode(v.getText().toString(), "", "");
					if (tmp != null)
					{
						final RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.rlSearch);
						searchLayout.setVisibility(View.GONE);
						v.setText("");
				    	
				    	try
				    	{
				    		Main.this.getWindow().setSoftInputMode(
				    				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				    		
				    		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);	
				    		mgr.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				    	} catch (Exception e)
				    	{
				    		AppMain.logException(e);
				    	}
						// ready is cleared before the map moves to the search result and set again
						// only elsewhere, unlike showPictureOnMap, which sets it before centring.
						AppMain.ready = false;
			        	
			        	final GeoPoint pt = new GeoPoint(tmp[0], tmp[1]);
			        	
			        	mapController.b(pt);
			        	
			        	// Only the first RoutesOverlay in the overlay list receives the search
			        	// point; the loop stops once it is set.
			        	for (int i=0;i<mapView.getOverlays().size();i++)
						{
							if (mapView.getOverlays().get(i) instanceof RoutesOverlay)
							{
								((RoutesOverlay)mapView.getOverlays().get(i)).setSearchPoint(pt);
								break;
							}
						}
			        	
			        	searchActive = false;
			        	
			        	requestRoutePath();
						
						return true;
					}
					
					// A failed geocode clears any earlier search marker before the error toast, so
					// the map never keeps a point from a previous query.
					for (int i=0;i<mapView.getOverlays().size();i++)
					{
						if (mapView.getOverlays().get(i) instanceof RoutesOverlay)
						{
							((RoutesOverlay)mapView.getOverlays().get(i)).setSearchPoint(null);
							break;
						}
					}
					
					Toast.makeText(Main.this, AppMain.getLocaleManager().getString("map_findalocation_error"), Toast.LENGTH_SHORT).show();
					// Returning true for every search action consumes the event; other editor
					// actions fall through with false.
					return true;
				}
				return false;
			}
		});
		
		// Pending lookups from an earlier search bar are cancelled before the new handler replaces
		// it, so a stale handler can no longer fire against the old field.
		if (this.delayedHandler != null)
		{
			this.delayedHandler.removeMessages(0);
        	this.delayedHandler = null;
		}
		
		this.delayedHandler = new SuggestionHandler(searchField);
		// One lookup is queued at once so suggestions appear for any text already in the field,
		// even before the user types.
		delayedHandler.scheduleSearch(1000);
		
		// A new TextWatcher is added on every call, so opening the search bar n times leaves n
		// watchers, each rescheduling the same current handler.
		searchField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				// Each edit pushes the lookup back by a full second, so suggestions are fetched
				// only after typing pauses for 1000 ms.
				delayedHandler.scheduleSearch(1000);
			}
		});
	}
    
    public void showTraveledRouteDialog(int id)
	{
		AppMain.applySettings(Main.this, null);
		
		routeDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		routeDialog.setContentView(R.layout.map_traveledroute);
		LinearLayout llBorder = (LinearLayout) routeDialog.findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
		TextView txtTitle = (TextView) routeDialog.findViewById(R.id.txtTitle);
		txtTitle.setText(AppMain.getLocaleManager().getString("map_traveledroute_title"));
		TextView txtFromLabel = (TextView) routeDialog.findViewById(R.id.txtFromLabel);
		txtFromLabel.setText(AppMain.getLocaleManager().getString("map_traveledroute_from"));
		TextView txtToLabel = (TextView) routeDialog.findViewById(R.id.txtToLabel);
		txtToLabel.setText(AppMain.getLocaleManager().getString("map_traveledroute_to"));
		
		// The dialog starts with today from midnight until the current time; f1 and f2 set the
		// text that the OK handler later parses back with the combined pattern.
		final SimpleDateFormat f1 = new SimpleDateFormat("dd/MM/yyyy");
		final SimpleDateFormat f2 = new SimpleDateFormat("HH:mm");
		
		final Button dateFrom = (Button)routeDialog.findViewById(R.id.dateFrom);
		dateFrom.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		dateFrom.setText(f1.format(new Date()));
		
		dateFrom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Geonotes.showDatePicker(Main.this, v);
			}
		});
		
		final Button dateFromTime = (Button)routeDialog.findViewById(R.id.timeFrom);
		dateFromTime.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		dateFromTime.setText("00:00");
		
		dateFromTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Geonotes.showTimePicker(Main.this, v);
			}
		});
		
		final Button dateTo = (Button)routeDialog.findViewById(R.id.dateUntil);
		dateTo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		dateTo.setText(f1.format(new Date()));
		
		dateTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Geonotes.showDatePicker(Main.this, v);
			}
		});
		
		final Button dateToTime = (Button)routeDialog.findViewById(R.id.timeUntil);
		dateToTime.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		dateToTime.setText(f2.format(new Date()));
		
		dateToTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Geonotes.showTimePicker(Main.this, v);
			}
		});
		
		
		Button btnCancel = (Button) routeDialog.findViewById(R.id.btnCancel);
		btnCancel.setText(AppMain.getLocaleManager().getString("map_traveledroute_cancel"));
		btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					routeDialog.dismiss();
				} catch (Exception ie)
				{
					ie.printStackTrace();
				}
			}
		});
		
		Button btnOk = (Button) routeDialog.findViewById(R.id.btnSet);
		btnOk.setTag(id);
		btnOk.setText(AppMain.getLocaleManager().getString("map_traveledroute_ok"));
		btnOk.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				try
				{
					Button dateFrom = (Button)routeDialog.findViewById(R.id.dateFrom);
					Button dateFromTime = (Button)routeDialog.findViewById(R.id.timeFrom);
					Button dateTo = (Button)routeDialog.findViewById(R.id.dateUntil);
					Button dateToTime = (Button)routeDialog.findViewById(R.id.timeUntil);
					
					// Button texts are joined as "dd/MM/yyyy HH:mm", for example "05/03/2020" and
					// "14:30" give "05/03/2020 14:30", parsed in the device time zone.
					final SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					Date dateFromValue = f.parse(dateFrom.getText() + " " + dateFromTime.getText());
					Date dateToValue = f.parse(dateTo.getText() + " " + dateToTime.getText());

					// The parsed times are rewritten as GMT ISO strings; with the device at UTC+1,
					// "05/03/2020 14:30" becomes "2020-03-05T13:30:00Z".
					SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
					f2.setTimeZone(TimeZone.getTimeZone("GMT"));
					
					String fromValue = f2.format(dateFromValue);
					String toValue = f2.format(dateToValue);
					
					// The id was stored as the OK button's tag, so the click reads it back from
					// the view rather than from the method argument.
					AppMain.friendId = (Integer)v.getTag();
					
					AppMain.loadBlackboxRoute(Main.this, uiHandler2, 
							AppMain.preferences.getString("edit_username_blackbox", ""),
							AppMain.preferences.getString("edit_password_blackbox", ""),
							fromValue, toValue);

					try
					{
						routeDialog.dismiss();
					} catch (Exception ie)
					{
						ie.printStackTrace();
					}
					
				} catch (Exception e)
				{
					AppMain.logException(e);
				}
			}
		});
		
		routeDialog.show();
	}
    
    public void onItemClick(View mDockItem)
    { 
    	AppMain.applySettings(Main.this, null);
    	
    	try
    	{
    		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 		
    		
        	Main.this.getWindow().setSoftInputMode(
    				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        	
        	// getCurrentFocus can return null when nothing has focus; the empty catch then just
        	// skips hiding the keyboard.
        	mgr.hideSoftInputFromWindow(Main.this.getCurrentFocus().getWindowToken(), 0);
        	
    	} catch (Exception e)
        {}
    	
    	try
    	{
	    	// Handle click on bottom dock items
	        switch (mDockItem.getId()) {
	            case R.id.item_camera:
	            	// Open the camera
	        		takePicture(mDockItem);
	                break;
	            case R.id.item_clearmap:
	            	// Clear the map
	            	resetMapData();
	                break;
	            case R.id.item_debugmode:
	            {
	            	// Debug mode is a toggle: each click flips the flag and shows or hides
	            	// rootLayout to match.
	            	if (debugModeEnabled)
	            	{
	            		debugModeEnabled = false;
	            		rootLayout.setVisibility(View.GONE);
	            	} else
	            	{
	            		debugModeEnabled = true;
	            		rootLayout.setVisibility(View.VISIBLE);
	            	}
	            	break;
	            }
	            case R.id.item_refreshtrackables:
	            {
	            	final ProgressDialog progressDialog = ProgressDialog.show(Main.this, 
	            			AppMain.getLocaleManager().getString("please_wait"), 
	            			AppMain.getLocaleManager().getString("options_blackbox_progress"), true, true);
	            	
					// Both device status and black boxes are fetched off the UI thread; the
					// finally block dismisses the progress dialog on the UI handler whether the
					// fetch succeeded or failed.
					new Thread(new Runnable() {
						public void run() {
							try {
								DeviceStatusFetcher.fetch(Main.this,
										AppMain.preferences.getString("edit_username_blackbox", ""), 
										AppMain.preferences.getString("edit_password_blackbox", ""), 
										false);
								
								AppMain.loadBlackBoxes(
										Main.this, 
										AppMain.preferences.getString("edit_username_blackbox", ""), 
										AppMain.preferences.getString("edit_password_blackbox", ""),
										true,
										false);
		    		    	} catch (Exception e) { 
		    		    		AppMain.logException(e);
		    		    	} finally {
		    		    		uiHandler2.post(new Runnable() {
		    		    			public void run() {
		    		    				try {
		    		    					progressDialog.dismiss();
		    		    				} catch (Exception ie) {
		    		    					ie.printStackTrace();
		    		    				}
		    		    			}
		    		            });
		    		    	}
						}
					}).start();
	            	break;
	            }
	            case R.id.item_leisuremode_overtime:
	            {
	        		// With leisure mode active the overtime dialog opens; otherwise a status alert
	        		// is shown, after locale settings are applied so its strings match the current
	        		// language.
	        		if (LeisureAlarmReceiver.isLeisureModeActive(this))
	        		{
	        			Intent intent = new Intent(this, LeisureOvertimeDialog.class);
	        			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			startActivity(intent);
	        		} else
	        		{
	        			AppMain.applyLocaleSettings(Main.this, null);
	        			
	        		    Intent intent = new Intent(Main.this, NonUIAlertDialog.class);
	        		    intent.putExtra("type", NonUIAlertDialog.DialogType.STATUSDIALOG);
	        		    intent.putExtra("title", AppMain.getLocaleManager().getString("leisuremodewidget_overtime_dialog_title"));
	        		    intent.putExtra("message", AppMain.getLocaleManager().getString("leisuremodewidget_overtime_dialog_message"));
	        		    
	        		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		    startActivity(intent);
	        		}
	            	break;
	            }
	            default:
	            	AppMain.handleMenuClick(mDockItem, Main.this);
	            	break;
	        }
	        
	        // The route is requested again after every dock action, including the default case
	        // handled by AppMain.
	        requestRoutePath();
         
		} catch (Exception e)
		{
			AppMain.logException(e);
		}
    }

    boolean debugModeEnabled = false;
}
