/*
 * Lists the rows of the Friends table, each with an avatar, its group, the distance and direction
 * from the position held in AppMain.emptyLocation, the time of the last fix and an address, and
 * lets the user filter them by search text or by a link to a geonote and sort them by a chosen
 * column. Loading happens off the UI thread. startLoading rebuilds the list after refreshList has
 * cleared it, FriendsRefreshHandler rewrites the rows in place every ten seconds, and
 * AddressHandler fills in missing addresses by reverse geocoding every thirty seconds. New rows
 * are added only on the UI thread, and only while the load that queued them is still the newest
 * one. A popup creates or edits a friend and can be prefilled from a list row, an invitation file
 * or a scanned code. Launch extras switch the screen into a picking mode that, instead of opening
 * the editor, returns one friend ID or the selected IDs to the caller, or links the listed friends
 * to a geonote.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.CrashHandler;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.RouteItem;
import de.talrovik.android.inviu.routes.ServerConfig;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * Serves as its own list click listener. The friendList vector is shared by the UI thread and by
 * several background threads, and code that walks it locks on the vector itself.
 */
public class Friends extends ListActivity implements AdapterView.OnItemClickListener {
	private FriendsAdapter adapter;
	PopupWindow friendPopup;
	PopupWindow sortPopup;
	ToolbarLayout toolbar;
	/**
	 * The adapter is built on this same Vector instance, so adding or removing items here changes
	 * what the list shows once notifyDataSetChanged runs. onDestroy sets it to null, and
	 * background code checks for null before touching it.
	 */
	private Vector<RouteItem> friendList;
	float density;
    /**
     * Raw QR text in the form "serial;name;nick". onActivityResult sets it only around its call to
     * showFriendDialog, which prefills from it when it is not empty, and resets it to empty
     * afterwards.
     */
    String scannedText = "";
	/**
	 * Number of the icon picked in the editor popup, from 1 to 25, or 0 when none is picked. It is
	 * saved as iconId, and the loaders later turn it into the drawable named icon_friends<number>.
	 */
	int selectedIconId = 0;
	/**
	 * Launch flags read from the extras. When any of the four is true the screen runs in picking
	 * mode: the title changes, a tap on a row does not open the editor, and the toolbar shows a
	 * different set of buttons.
	 */
	Boolean fromFriends = false;
	Boolean fromRoutePlanner = false;
	Boolean fromGeonotes = false;
	/**
	 * When geonoteId is not 0, only friends linked to that geonote in FriendsToGeonote are listed,
	 * with the enter column equal to this flag written as 1 or 0.
	 */
	Boolean geonoteEnter = false;
	Boolean fromTrackablePosition = false;
	int geonoteId = 0;
	/**
	 * The geonote and flag that a picking instance links its selection to. onBackPressed hands
	 * them back in its result, and the use-all button uses them directly.
	 */
	Boolean geonoteEnter2 = false;
	int geonoteId2 = 0;
	private Runnable loadRunnable;
	/**
	 * The newest thread started by startLoading. addRowLater compares the queuing thread against
	 * it, so rows from an older load are dropped. The field is volatile because the UI thread
	 * writes it and loader threads read it.
	 */
	private volatile Thread loadThread;
	private FriendsRefreshHandler friendsRefreshHandler = new FriendsRefreshHandler();
	private AddressHandler addressHandler = new AddressHandler();
	/**
	 * Friend ID from the extras. It is opened in the editor once the window has focus, and in that
	 * case closing the popup also finishes the activity.
	 */
	int editFriendId = 0;
	/**
	 * Set when the activity is started with a data URI. The invitation is read once in
	 * onWindowFocusChanged, which then clears the flag.
	 */
	Boolean hasInviteFile = false;
	RouteItem selectedFriend;
    
    Handler handler = new Handler();
    /**
     * Maps a group name to its icon bitmap. loadGroupIcons fills it in onCreate, before any load
     * runs. The loaders look up each row's groupName here and get null for a group that is not in
     * the map.
     */
    HashMap<String, Bitmap> groupIcons = new HashMap<String, Bitmap>();
	String searchText = "";
	ImageView pictureView;
	Button pictureButton;
	/**
	 * Decides which action the select button offers: select all while this is false, deselect all
	 * once it is true.
	 */
	Boolean allSelected = false;
	/**
	 * Static, so the chosen sort survives new instances within the same process. The keys
	 * trackablename, licenseplate, drivername, timestamp and address map to Friends columns in
	 * both loaders. A sortReversed of 0 gives ASC and any other value gives DESC.
	 */
	static String sortColumn = "trackablename";
	static int sortReversed = 0;
	
	/**
	 * Builds the screen but does not load any rows. Loading starts when onStart calls refreshList,
	 * which clears the list and starts the first full load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Set up crash handler
		if (AppMain.refreshHandler == null) { 
            // Only the first instance in a process installs the crash handler. Later instances
            // find AppMain.refreshHandler already set and skip this block.
            AppMain.refreshHandler = new CrashHandler(this); 
            // make that handler the default. 
            Thread.setDefaultUncaughtExceptionHandler(AppMain.refreshHandler); 
        } 
		
        super.onCreate(savedInstanceState);
        
        //Load layout
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
		// The landscape layout is chosen whenever the display is wider than it is tall.
		// onConfigurationChanged repeats the same test after a rotation.
		if (display.getWidth() > display.getHeight()) {
			setContentView(R.layout.friendslist_land);
		} else {
			setContentView(R.layout.friendslist);
		}  
		
        toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);
        density = getResources().getDisplayMetrics().density;

        //Load preferences if not loaded already
        if(AppMain.preferences == null) {
	        AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }

		//Read caller flags from intent extras
		if(this.getIntent().getExtras() != null){
			// Each extra falls back to false or 0 when it is absent, so a plain launch runs in the
			// normal management mode with no geonote filter.
			fromFriends = this.getIntent().getExtras().getBoolean("calledFromFriends", false);
			geonoteEnter = this.getIntent().getExtras().getBoolean("geonoteEnter", false);
			geonoteId = this.getIntent().getExtras().getInt("geonoteId", 0);
			editFriendId = this.getIntent().getExtras().getInt("editFriendId", 0);
			fromGeonotes = this.getIntent().getExtras().getBoolean("calledFromGeonotes", false);
			geonoteEnter2 = this.getIntent().getExtras().getBoolean("geonoteEnter2", false);
			geonoteId2 = this.getIntent().getExtras().getInt("geonoteId2", 0);
			fromRoutePlanner = this.getIntent().getExtras().getBoolean("calledFromRoutePlanner", false);
			fromTrackablePosition = this.getIntent().getExtras().getBoolean("calledFromTrackablePositionWidget", false);
		}

	    //apply settings
	    AppMain.setConfiguration(this,this.getIntent());
		
	    // In management mode the title ends with the Friends row count, for example " (12)". It
	    // shows " (0)" when the database object does not exist yet.
	    if(!fromGeonotes && !fromFriends && !fromRoutePlanner && !fromTrackablePosition){
		    if(RoutesService.database != null){
		    	setTitle(AppMain.getLocaleManager().getString("activity_friends") + " (" + RoutesService.database.countRows("Friends") + ")");
		    }else{
		    	setTitle(AppMain.getLocaleManager().getString("activity_friends") + " (0)");
		    }
	    }else{
	    	setTitle(AppMain.getLocaleManager().getString("friends_select_title"));
	    }
	    
	    //Check if passing invite
	    if(getIntent().getData() != null){
	    	// Any data URI is treated as an invitation file. Reading it waits until
	    	// onWindowFocusChanged.
	    	hasInviteFile = true;
	    }
	    
	    //Load Group Icons
	    loadGroupIcons();
	    
		// The list and adapter are created after loadGroupIcons, which has also created
		// RoutesService.database if it was missing, because every loader reads groupIcons and the
		// database.
		friendList = new Vector<RouteItem>();
		adapter = new FriendsAdapter(this, R.layout.row, friendList);
		this.setListAdapter(adapter);
		
		setupListViews();
		
		//Start periodic update of trackable data and addresses
		friendsRefreshHandler.schedule(10 * 1000);
		// The first address scan runs after 1 ms. The periodic in-place refresh scheduled just
		// above fires after 10 s, and each of them reschedules itself afterwards.
		addressHandler.schedule(1);
		
		toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);
	}
    
	/**
	 * Full load that runs on the thread created by startLoading. It builds a filtered, ordered
	 * query and turns each result row into a RouteItem. If the list already holds an item with
	 * that ID, findFriend returns it and it is updated in place; otherwise a new item is queued
	 * for the UI thread. The loader captures its own thread so addRowLater can drop its rows once
	 * a newer load has started.
	 */
	private void loadFriends(){
		final Thread loader = Thread.currentThread();
		try {
			String where = "";
			String orderClause = "";
			
			// where starts as " WHERE " and is replaced outright when geonoteId is set. For
			// geonote 5 linked to friends 3 and 7, with search text "ann", it ends as " WHERE
			// Friends.ID IN (3,7) AND (Friends.myNickName LIKE '%ann%' OR ...)".
			if(!searchText.equals("") || geonoteId != 0 ) {
				where = " WHERE ";
				
				if(geonoteId != 0){
					String friendIds = "";
					Cursor curFriends = RoutesService.database.query("SELECT friendId FROM FriendsToGeonote WHERE geonoteId=" + geonoteId + " AND enter=" + (geonoteEnter ? 1 : 0));
		            if (curFriends != null) {
		            	if (curFriends.getCount() > 0) {
		            		curFriends.moveToFirst();
			        		do{
			        			friendIds += curFriends.getInt(curFriends.getColumnIndex("friendId")) + ",";
			        		}while (curFriends.moveToNext());
						}
		            	curFriends.close();
		            }
		            // Drops the trailing comma, so "3,7," becomes "3,7". When the geonote has no
		            // linked friends the list stays empty, and SQLite treats "IN ()" as matching
		            // no row, so the screen shows its empty text.
		            friendIds = (friendIds.equals("") ? friendIds : friendIds.substring(0,friendIds.length() - 1));
		            where = " WHERE Friends.ID IN (" + friendIds + ")";
				}
				
				if(!searchText.equals("")){
					if(geonoteId != 0){
						where += " AND ";
					}
					
					// Doubling single quotes keeps the text inside the SQL string literal, so
					// O'Neil becomes O''Neil. With % on both sides, LIKE matches the text anywhere
					// in any of the six columns.
					String escapedSearch = searchText.replace("'", "''");
					where += "(Friends.myNickName LIKE '%" +  escapedSearch + "%' OR Friends.nickName LIKE '%" +  escapedSearch + "%' OR Friends.fullName LIKE '%" +  escapedSearch + "%' OR Friends.address LIKE '%" +  escapedSearch + "%' OR Friends.serial LIKE '%" +  escapedSearch + "%' OR Friends.licenseplate LIKE '%" +  escapedSearch + "%')";
				}				
			}
			
			// A key not listed below leaves orderClause empty, and the rows then come back in
			// whatever order the database returns them.
			if(!sortColumn.equals("")){
				String sort = sortReversed == 0 ? "ASC" : "DESC";
				if(sortColumn.equals("trackablename")){
					orderClause = " ORDER BY Friends.fullName " + sort;
				}else if(sortColumn.equals("licenseplate")){
					orderClause = " ORDER BY Friends.licenseplate " + sort;
				}else if(sortColumn.equals("drivername")){
					orderClause = " ORDER BY Friends.mynickName " + sort;
				}else if(sortColumn.equals("timestamp")){
					orderClause = " ORDER BY Friends.timestamp " + sort;
				}else if(sortColumn.equals("address")){
					orderClause = " ORDER BY Friends.address " + sort;
				}
				
			}
			
	        // Friends is joined to its group (name and icon file name), to the group's picture
	        // under the alias P2, and to its own picture. Because the joins are LEFT JOINs,
	        // friends with no group or picture still appear, with null in those columns.
	        Cursor cursor = RoutesService.database.query("select Friends.ID, Friends.myNickName, Friends.nickName, Friends.fullName, Friends.lat, Friends.lng, Friends.timestamp, Friends.contactId, Friends.blocked, Friends.iconId, Friends.address, Friends.licenseplate, Groups.name as groupName, Groups.fileName as fileName, Pictures.thumbnail, Pictures.orientation, P2.thumbnail as groupThumbnail from Friends LEFT JOIN Groups ON Friends.groupId=Groups.ID LEFT JOIN Pictures AS P2 ON Groups.pictureId=P2.ID LEFT JOIN Pictures ON Friends.pictureId=Pictures.ID" + where + orderClause);
	        if (cursor != null) {
	            if (cursor.getCount() > 0) {
	                cursor.moveToFirst();
	                do {                	          
	                		// Is the friend followed?
	                		int resourceId = 0;                		
	                		// resourceId 1 marks a followed friend for createFriendBitmap.
	                		// Otherwise it is 0.
	                		if(AppMain.visibleFriendIds.contains(cursor.getInt(cursor.getColumnIndex("ID")))){
	                			resourceId = 1;
	                		}
	                		
	                		Boolean create = false;
		                	// Reusing an item that already has this ID means a full load that
		                	// overlaps the periodic refresh updates that item instead of queuing a
		                	// second copy of it.
		                	RouteItem route = findFriend(cursor.getInt(cursor.getColumnIndex("ID")));	                	
		                	if(route == null){
		                		route = new RouteItem();
		                		create = true;
		                	}
	                  
		                	// The avatar source below is chosen in this order: the friend's own
		                	// picture thumbnail, then the numbered icon chosen in the editor
		                	// (icon_friends<iconId>), then the group's icon_<fileName>, then the
		                	// generic no-photo drawable. Only the photo case passes true to
		                	// createFriendBitmap.
		                	route.setIndex(cursor.getInt(cursor.getColumnIndex("ID")));
		                		                	 	      	 
		                	//Is thumbnail available?
		                	if(cursor.getBlob(cursor.getColumnIndex("thumbnail")) != null){
		                		Bitmap bitmap = AppMain.getPicture(cursor.getBlob(cursor.getColumnIndex("thumbnail")), 1, cursor.getInt(cursor.getColumnIndex("orientation")));	                		
		                	    route.setImage(AppMain.createFriendBitmap(this, bitmap, resourceId, true));
		                	}else if(!cursor.isNull(cursor.getColumnIndex("iconId")) && cursor.getInt(cursor.getColumnIndex("iconId")) != 0){
		                		int iconId = cursor.getInt(cursor.getColumnIndex("iconId"));
		                		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),this.getResources().getIdentifier("icon_friends" + iconId, "drawable", "de.talrovik.android.inviu.routes"));
								route.setImage(AppMain.createFriendBitmap(this, bitmap, resourceId, false));
		                	//is an icon name available?
		                	}else if(!cursor.isNull(cursor.getColumnIndex("fileName")) && !cursor.getString(cursor.getColumnIndex("fileName")).equals("")){
		                		String icon = "icon_" + cursor.getString(cursor.getColumnIndex("fileName"));
		                		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),this.getResources().getIdentifier(icon, "drawable", "de.talrovik.android.inviu.routes"));
								route.setImage(AppMain.createFriendBitmap(this, bitmap, resourceId, false));	
		                	//Fallback: no photo
		                	}else{
		                		Bitmap bitmap = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_no_photo")).getBitmap();
					        	route.setImage(AppMain.createFriendBitmap(this, bitmap, resourceId, false));	                		
		                	}
			                
			                // The RouteItem fields carry friend data: title is the full name, url
			                // is the own nickname, description is nickName, notes is the address
			                // and subtitle is the group name. FriendsAdapter reads them back under
			                // the same pairing.
			                route.setTitle(cursor.getString(cursor.getColumnIndex("fullName")));	
			                route.setUrl(cursor.getString(cursor.getColumnIndex("myNickName")));
			                route.setDescription(cursor.getString(cursor.getColumnIndex("nickName")));  
			                route.setNotes(cursor.getString(cursor.getColumnIndex("address")));
			                route.setIcon(groupIcons.get(cursor.getString(cursor.getColumnIndex("groupName"))));
			                route.setSubtitle(RouteDatabase.defaultGroupName(this, cursor.getString(cursor.getColumnIndex("groupName"))));
			                
				        	//Distance from current location
				        	Location currentLocation = new Location("");
			            	currentLocation.setLatitude(AppMain.emptyLocation.getLatitude());
				        	currentLocation.setLongitude(AppMain.emptyLocation.getLongitude());
				        	Location friendLocation = new Location("");
			            	friendLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
				        	friendLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));
				        	// Zero latitude and longitude, on either side, count as having no
				        	// position. The distance text is then empty and the arrow is null, and
				        	// the adapter hides the distance, its label and the arrow.
				        	if((AppMain.emptyLocation.getLatitude() == 0 && AppMain.emptyLocation.getLongitude() == 0) || (cursor.getDouble(cursor.getColumnIndex("lat")) == 0 && cursor.getDouble(cursor.getColumnIndex("lng")) == 0)){
						      route.setSummary("");	          
						      route.setThumbnail((Bitmap) null);
				        	}else{
				        		// The marker is rotated by the bearing to the friend minus the
				        		// bearing stored in AppMain.emptyLocation. For example, a target
				        		// at 90° with a stored bearing of 30° rotates it by 60°. The value
				        		// 30 is passed to rotateAndScaleBitmap as its size argument.
				        		Float distance = distanceBetween(currentLocation, friendLocation);
			                	route.setSummary(formatDistance(this,distance));	
				            	Float bearingOffset = bearingOffset(currentLocation, friendLocation);
			                	Bitmap bitmap = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_map_marker")).getBitmap();
			                	bitmap = AppMain.rotateAndScaleBitmap(bitmap, 30, bearingOffset);
				                route.setThumbnail(bitmap); 
				            }
			                
			                //Format the last position timestamp
		                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		                    sdf.setTimeZone(TimeZone.getDefault());
		              		// The timestamp is read as milliseconds since the epoch, as
		              		// java.util.Date expects, and shown in the device time zone as
		              		// dd.MM.yyyy HH:mm:ss. A null or 0 value gives an empty text, which
		              		// the adapter hides.
		              		if(!cursor.isNull(cursor.getColumnIndex("timestamp")) && cursor.getDouble(cursor.getColumnIndex("timestamp")) != 0){
		              			Date date = new Date(cursor.getLong(cursor.getColumnIndex("timestamp")));
		              			route.setAddress(sdf.format(date));
			                }else{
			                	route.setAddress("");
			                }
		              		
		              		// Coordinates use at least two integer digits and exactly six fraction
		              		// digits in the list_language locale, or the system language if that
		              		// preference is unset. The separator is then forced to "." for every
		              		// language except de and to "," for de. For example, lat 8.5 and lng
		              		// 47.25 give 08.500000 and 47.250000 in English and 08,500000 and
		              		// 47,250000 in German.
		              		NumberFormat numberFormat = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language", this.getResources().getConfiguration().locale.getLanguage())));
		              		numberFormat.setMinimumIntegerDigits(2); 
		              		numberFormat.setMinimumFractionDigits(6);
		              		numberFormat.setMaximumFractionDigits(6);
		              		String position = AppMain.getLocaleManager().getString("friends_lat") + ":" + numberFormat.format(cursor.getFloat(cursor.getColumnIndex("lat"))) + " " + AppMain.getLocaleManager().getString("friends_lng") + ":" + numberFormat.format(cursor.getFloat(cursor.getColumnIndex("lng")));
		              		if(!AppMain.preferences.getString("list_language", this.getResources().getConfiguration().locale.getLanguage()).equals("de")){
		              			position = position.replace(",", ".");
		              		}else{
		              			position = position.replace(".", ",");
		              		}
					        // The position text is written only for a row that has a timestamp.
					        // Otherwise the phone field keeps whatever value the item already had.
					        if(cursor.getDouble(cursor.getColumnIndex("timestamp")) != 0){
					        	route.setPhone(position);
					        }
					        
					      // New items go through addRowLater because the vector behind the adapter
					      // is changed only on the UI thread. refreshRunnable is queued after the
					      // add, so the repaint sees the new row.
					      if(create && friendList != null){
                              synchronized (friendList) {
                            	  addRowLater(route, loader);
                           	      this.runOnUiThread(refreshRunnable);
                              }		
					      }                            
	                } while(cursor.moveToNext());
	            }
	            cursor.close();
	        }
	        // Runs on the loader thread, so the empty-view update itself is posted to the UI
	        // handler.
	        updateEmptyView();
		}catch(Exception e){
			Log.e("BACKGROUND_PROC", "", e);
		}
		// The final repaint runs even after an exception, so items already updated in place still
		// show their new values.
		this.runOnUiThread(refreshRunnable);
	}

	/**
	 * Pending work that needs a popup is handled here rather than in onCreate, because
	 * PopupWindow.showAtLocation needs the list view attached to a window.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Reset after use so that later focus changes do not reopen the editor. Passing true makes
		// closing the popup finish the activity.
		if(editFriendId != 0){
			showFriendDialog(editFriendId, true);
			editFriendId = 0;
		}
				
		// Cleared before reading, so the invitation is processed at most once even if reading
		// fails.
		if(hasInviteFile){
			hasInviteFile = false;
			
			//Own name must be set before an invitation is accepted
			if(AppMain.preferences.getString("edit_myownname", "").equals("")){
				AppMain.showInfoDialog(this, AppMain.getLocaleManager().getString("warning_name_dialog_message"));				
			}else{
				
			    //Read invitation file
				try{	  	       
					Uri uri = this.getIntent().getData();   
				    // The invitation file is four text lines: type, serial, name and nickname. Any
				    // exception, such as an unreadable URI or an empty file, ends in the catch and
				    // shows the wrong-file message.
				    FileInputStream fstream = (FileInputStream) getContentResolver().openInputStream(uri);
				    BufferedInputStream b = new BufferedInputStream(fstream);
				    DataInputStream inFile = new DataInputStream(b); 
				    String type = inFile.readLine();
				    String serial = inFile.readLine();
				    String name = inFile.readLine();
				    String nickName = inFile.readLine();
				    inFile.close();
				            
					// Only the type "routes" is accepted. The invitation is stored, then an empty
					// editor opens with the serial and name prefilled. The nickname is kept as the
					// full-name field's tag, which insertFriend receives on save.
					if(type.equals("routes")){
						RoutesService.database.saveInvitation(name,0,serial);
						
						showFriendDialog(0,false);
						
						((EditText)friendPopup.getContentView().findViewById(R.id.txtSerial)).setText(AppMain.getLocaleManager().getFormattedString("trackableedit_serialhint",null,serial));
						((EditText)friendPopup.getContentView().findViewById(R.id.txtFullName)).setText(name);
						((EditText)friendPopup.getContentView().findViewById(R.id.txtFullName)).setTag(nickName);
					}else{
						AppMain.showInfoDialog(this,AppMain.getLocaleManager().getString("friends_wrong_invitation_file"));
					}
				}catch (Exception e){
					AppMain.showInfoDialog(this,AppMain.getLocaleManager().getString("friends_wrong_invitation_file"));
				}
			}
		}
	}
	
	/**
	 * Runs on every start, so each return to this screen clears the list and reloads it from the
	 * database.
	 */
	@Override
	protected void onStart() {
	    //Keep the inviu screen on?
	    Options.setKeepScreenOn(this, AppMain.preferences.getBoolean("toggle_screenstate", false)); 
	    super.onStart();

		updateToolbar();
	    refreshList();		
	}

	/**
	 * Builds the confirmation dialogs for showDialog(30), remove all, and showDialog(32), remove
	 * selected. Both delete only FriendsToGeonote links to the current geonote and never delete
	 * Friends rows. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		//apply settings
	    AppMain.setConfiguration(this,null);
		
	    Dialog dialog;
	    final Dialog d;
		
		switch(id) {
        	case 30:
        	    dialog = new Dialog(this, 
    				android.R.style.Theme_Translucent_NoTitleBar);
    				dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
    				final Dialog d2 = dialog;
    				 
    			    LinearLayout llBorder = (LinearLayout)d2.findViewById(R.id.llBorder);
    			    llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
    				 
    				TextView txtTitle = (TextView)d2.findViewById(R.id.txtTitle);
    				txtTitle.setText(AppMain.getLocaleManager().getString("warning"));
    				 
    				TextView txtMessage = (TextView)d2.findViewById(R.id.txtMessage);
    				txtMessage.setText(AppMain.getLocaleManager().getString("friends_remove_all_friends_message"));
    				 
    				Button btnNo = (Button)d2.findViewById(R.id.btnNo);
    				btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
    				btnNo.setText(AppMain.getLocaleManager().getString("friends_remove_all_friend_message_no"));
    				btnNo.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						d2.dismiss();
    						
    					}
    				});
    				Button btnYes = (Button)d2.findViewById(R.id.btnYes);
    				btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
    				btnYes.setText(AppMain.getLocaleManager().getString("friends_remove_all_friend_message_yes"));
    				btnYes.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {		
    						// Without a geonote filter no statement runs, but the map pins are
    						// still cleared, saved and the list reloaded.
    						if(geonoteId != 0){
    							RoutesService.database.execute("delete from FriendsToGeonote WHERE geonoteId=" + geonoteId + " AND enter=" + (geonoteEnter ? 1 : 0));
    						}
    						AppMain.friendImageResIds.clear();
    						AppMain.saveSelectedFriends();
    						refreshList(); 					
    						d2.dismiss();				                 
    					}
    				});       
        	    return d2;
        	case 32:
        	    dialog = new Dialog(this, 
        				android.R.style.Theme_Translucent_NoTitleBar);
        				dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
        				d = dialog;
        				 
        			    llBorder = (LinearLayout)d.findViewById(R.id.llBorder);
        			    llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
        				 
        				txtTitle = (TextView)d.findViewById(R.id.txtTitle);
        				txtTitle.setText(AppMain.getLocaleManager().getString("warning"));
        				 
        				txtMessage = (TextView)d.findViewById(R.id.txtMessage);
        				txtMessage.setText(AppMain.getLocaleManager().getString("friends_remove_selected_friends_message"));
        				 
        				btnNo = (Button)d.findViewById(R.id.btnNo);
        				btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
        				btnNo.setText(AppMain.getLocaleManager().getString("friends_remove_selected_friend_message_no"));
        				btnNo.setOnClickListener(new View.OnClickListener() {
        					@Override
        					public void onClick(View v) {
        						d.dismiss();
        						
        					}
        				});
        				btnYes = (Button)d.findViewById(R.id.btnYes);
        				btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        				btnYes.setText(AppMain.getLocaleManager().getString("friends_remove_selected_friend_message_yes"));
        				
        				btnYes.setOnClickListener(new View.OnClickListener() {
        					@Override
        					public void onClick(View v) {	
        						// Collects the selected IDs as "3,7" for the IN clause. With
        						// nothing selected, or without a geonote, no delete runs and only
        						// the reload happens.
        						String idList = "";
        						for(Enumeration<RouteItem> e = friendList.elements(); e.hasMoreElements();){
        							RouteItem route = (RouteItem)e.nextElement();
        							if(route.getSelected()){
        								idList += route.getIndex() + ",";
        							}
        						}
        							        						
        						if(idList.length() > 0){
        							idList = idList.substring(0,idList.length() - 1);
        							if(geonoteId != 0){
        								RoutesService.database.execute("delete from FriendsToGeonote WHERE geonoteId=" + geonoteId + " AND enter=" + (geonoteEnter ? 1 : 0) + " AND friendId IN (" + idList + ")");
        							}
        						}
        						
        						refreshList(); 					
        						d.dismiss();				                 
        					}
        				});       
            	    return d;
		}
	    return null;
    }
	   
    /**
     * Shows all invited friends on map
     */
	private void showAllOnMap(){
		// Pins every Friends row that is also present in the current list, so active search or
		// geonote filters narrow the set. Those rows are marked selected, the map filter is set to
		// ALL, and this screen is replaced by Main.
		Cursor cursor = RoutesService.database.query("select * from Friends");
		if(cursor == null){
			return;
		}
		if(cursor.getCount() == 0){
			cursor.close();
			return;
		}
		
		// Pins are rebuilt from scratch. Each friend found in the list gets an entry mapping its
		// ID to itself, and a friend missing from the list gets no pin.
		AppMain.friendImageResIds.clear();
		RouteItem selFriend = null;
		cursor.moveToFirst();
		do{
			//selected friend is in friendList?
			selFriend = findFriend(cursor.getInt(cursor.getColumnIndex("ID")));
			if(selFriend != null){
				AppMain.friendImageResIds.put(cursor.getInt(cursor.getColumnIndex("ID")),cursor.getInt(cursor.getColumnIndex("ID")));
				selFriend.setSelected(true);
			}
			
			// The adapter is notified once per database row. finish and the start of Main follow
			// only after the loop ends.
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}while(cursor.moveToNext());
		
		//close this activity
		finish();
		//Call Main activity
		AppMain.filterMap = AppMain.MapFilter.ALL;
		Intent mainIntent = new Intent(Friends.this, Main.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);	
		AppMain.saveSelectedFriends();
		cursor.close();
	}
	
	   
    /**
     * Shows selected friends on map
     */
	private void showSelectedOnMap(){
		// Adds the selected rows' IDs to the pins without clearing earlier pins, then opens Main
		// with CLEAR_TOP in the same way showAllOnMap does.
		if(friendList != null){
			synchronized (friendList) {   
	           	  for (RouteItem item : friendList) {
	           		  if(item.getSelected()){
	           			  AppMain.friendImageResIds.put(item.getIndex(), item.getIndex());
	           		  }
	           	  }
           	  
	        	  AppMain.filterMap = AppMain.MapFilter.ALL;              
			}
		}
		
		//close this activity
		finish();
		//Call Main activity
		Intent mainIntent = new Intent(Friends.this, Main.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);	
	}
			
	/**
	 * Applies the same button setup to each of the four panels that can appear in the current
	 * layout. A panel that the layout lacks is skipped.
	 */
	public void updateToolbar() {
	    //apply settings
	    AppMain.setConfiguration(this,null);
		
		LinearLayout pl = (LinearLayout)this.findViewById(R.id.main_panel_layout);		
		if(pl != null){
			updateToolbarButtons(pl);
		}
		
		LinearLayout sp = (LinearLayout)this.findViewById(R.id.secondary_panel);		
		if(sp != null){
			updateToolbarButtons(sp);
		}
		
		LinearLayout dl = (LinearLayout)this.findViewById(R.id.dashboard_layout);		
		if(dl != null){			
			updateToolbarButtons(dl);	
		}
		
		LinearLayout nl = (LinearLayout)this.findViewById(R.id.navigation_layout);		
		if(nl != null){
			updateToolbarButtons(nl);
		}
	}
	
	/**
	 * Each button found in the panel gets its resource ID as background and its localized drawable
	 * through cacheDrawable, plus its label. The later blocks then hide buttons depending on the
	 * mode. A button missing from this panel is skipped.
	 */
	private void updateToolbarButtons(LinearLayout l){
		ToolbarButton blackBoxRefresh = (ToolbarButton) l.findViewById(R.id.item_refreshtrackables);
		if( blackBoxRefresh != null) {
			blackBoxRefresh.cacheDrawable(R.drawable.icon_mb_update,AppMain.getLocaleManager().getDrawable("icon_mb_update"));
			blackBoxRefresh.setBackgroundResource(R.drawable.icon_mb_update);
			blackBoxRefresh.setSharedText(AppMain.getLocaleManager().getString("main_button_refreshtrackables"));	
			// The refresh button is visible when either of the two account preferences is
			// non-empty, and hidden when both are empty.
			if(!AppMain.preferences.getString("edit_username_blackbox", "").equals("") || !AppMain.preferences.getString("edit_password_blackbox", "").equals("")){				
				blackBoxRefresh.setVisibility(View.VISIBLE);
			}else{
				blackBoxRefresh.setVisibility(View.GONE);
			}
		}
		
		ToolbarButton addTrackable = (ToolbarButton) l.findViewById(R.id.item_friends_addtrackable);
		if( addTrackable != null) {
			addTrackable.cacheDrawable(R.drawable.icon_mb_add,AppMain.getLocaleManager().getDrawable("icon_mb_add"));
			addTrackable.setBackgroundResource(R.drawable.icon_mb_add);
			addTrackable.setSharedText(AppMain.getLocaleManager().getString("friends_addtrackable"));
		}
		
		ToolbarButton removeTrackables = (ToolbarButton) l.findViewById(R.id.item_friends_removeselected);
		if( removeTrackables != null) {
			removeTrackables.cacheDrawable(R.drawable.icon_mb_delete,AppMain.getLocaleManager().getDrawable("icon_mb_delete"));
			removeTrackables.setBackgroundResource(R.drawable.icon_mb_delete);
			removeTrackables.setSharedText(AppMain.getLocaleManager().getString("friends_remove_selected"));
		}
		
		ToolbarButton removeAllTrackables = (ToolbarButton) l.findViewById(R.id.item_friends_removeall);
		if( removeAllTrackables != null) {
			removeAllTrackables.cacheDrawable(R.drawable.icon_mb_delete_all,AppMain.getLocaleManager().getDrawable("icon_mb_delete_all"));
			removeAllTrackables.setBackgroundResource(R.drawable.icon_mb_delete_all);
			removeAllTrackables.setSharedText(AppMain.getLocaleManager().getString("friends_remove_all"));
		}
			
		ToolbarButton showAllOnMap = (ToolbarButton) l.findViewById(R.id.item_friends_showallonmap);
		if( showAllOnMap != null) {
			showAllOnMap.cacheDrawable(R.drawable.icon_mb_show_on_map,AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map"));
			showAllOnMap.setBackgroundResource(R.drawable.icon_mb_show_on_map);
			showAllOnMap.setSharedText(AppMain.getLocaleManager().getString("friends_show_all_on_map"));
		}
		
		ToolbarButton showSelectedOnMap = (ToolbarButton) l.findViewById(R.id.item_friends_showselectedonmap);
		if( showSelectedOnMap != null) {
			showSelectedOnMap.cacheDrawable(R.drawable.icon_mb_show_on_map_selected,AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map_selected"));
			showSelectedOnMap.setBackgroundResource(R.drawable.icon_mb_show_on_map_selected);
			showSelectedOnMap.setSharedText(AppMain.getLocaleManager().getString("trackables_displayselectedonmap"));
		}
		
		ToolbarButton selectNone = (ToolbarButton) l.findViewById(R.id.item_friends_clearselected);
		if( selectNone != null) {
			// The button shows the action it will perform: select all while allSelected is false,
			// deselect all after it has been set.
			if(!allSelected){
				selectNone.cacheDrawable(R.drawable.icon_mb_select_all,AppMain.getLocaleManager().getDrawable("icon_mb_select_all"));
				selectNone.setBackgroundResource(R.drawable.icon_mb_select_all);
				selectNone.setSharedText(AppMain.getLocaleManager().getString("routes_selectall"));
			}else{
				selectNone.cacheDrawable(R.drawable.icon_mb_deselect_all,AppMain.getLocaleManager().getDrawable("icon_mb_deselect_all"));
				selectNone.setBackgroundResource(R.drawable.icon_mb_deselect_all);
				selectNone.setSharedText(AppMain.getLocaleManager().getString("routes_deselectall"));
			}
		}
		
		ToolbarButton sort = (ToolbarButton) l.findViewById(R.id.item_friends_sorttrackables);
		if( sort != null) {
			sort.cacheDrawable(R.drawable.icon_mb_sort,AppMain.getLocaleManager().getDrawable("icon_mb_sort"));
			sort.setBackgroundResource(R.drawable.icon_mb_sort);
			sort.setSharedText(AppMain.getLocaleManager().getString("trackableslist_sort"));
		}
		
		ToolbarButton useAll = (ToolbarButton) l.findViewById(R.id.item_friends_useall);
		if( useAll != null) {
			useAll.cacheDrawable(R.drawable.icon_mb_share_with_friend,AppMain.getLocaleManager().getDrawable("icon_mb_share_with_friend"));
			useAll.setBackgroundResource(R.drawable.icon_mb_share_with_friend);
			useAll.setSharedText(AppMain.getLocaleManager().getString("trackableslist_useall"));
		}
		
		ToolbarButton search = (ToolbarButton) l.findViewById(R.id.item_friends_searchtrackable);
		if( search != null) {
			search.cacheDrawable(R.drawable.icon_mb_search_active,AppMain.getLocaleManager().getDrawable("icon_mb_search_active"));
			search.setBackgroundResource(R.drawable.icon_mb_search_active);
			search.setSharedText(AppMain.getLocaleManager().getString("trackableslist_searchmenu"));
		}
	  	/** Sharing the APP */
  		ToolbarButton b = (ToolbarButton)l.findViewById(R.id.item_email_conf);
  		if( b != null) {
			b.cacheDrawable(android.R.drawable.ic_menu_share,AppMain.getLocaleManager().getDrawable("ic_menu_share"));
  			b.setBackgroundResource(android.R.drawable.ic_menu_share);
  			b.setSharedText(AppMain.getLocaleManager().getString("export_mb_settings"));
  			// The share button is hidden once Main.initDone is set.
  			if(Main.initDone){
  				b.setVisibility(View.GONE);
  			}
  		}
  		b = (ToolbarButton)l.findViewById(R.id.item_camera);
  		if( b != null) {
			b.cacheDrawable(R.drawable.icon_mb_camera,AppMain.getLocaleManager().getDrawable("icon_mb_camera"));
  			b.setBackgroundResource(R.drawable.icon_mb_camera);
  			b.setSharedText(AppMain.getLocaleManager().getString("main_button_camera"));
  		}
		// Picking mode hides show-all-on-map, select-all and sort. Management mode hides use-all
		// and, when no geonote filter is active, also hides add, remove-selected and remove-all,
		// whose actions work on geonote links.
		if(fromFriends || fromGeonotes || fromRoutePlanner || fromTrackablePosition){
			if( showAllOnMap != null) {
				showAllOnMap.setVisibility(View.GONE);
			}
			if( selectNone != null) {
				selectNone.setVisibility(View.GONE);
			}
			if( sort != null) {
				sort.setVisibility(View.GONE);
			}
		}else{
			if( useAll != null) {
				useAll.setVisibility(View.GONE);
			}
			if(geonoteId == 0){
				if( addTrackable != null) {
					addTrackable.setVisibility(View.GONE);
				}
				if( removeTrackables != null) {
					removeTrackables.setVisibility(View.GONE);
				}
				if( removeAllTrackables != null) {
					removeAllTrackables.setVisibility(View.GONE);
				}
			}
		}	      
	      
		// Both the follow and unfollow drawables are cached here, because the checkbox listener in
		// FriendsAdapter switches the button between them.
		ToolbarButton follow = (ToolbarButton) l.findViewById(R.id.item_friends_follow);
		if (follow != null) {
			follow.cacheDrawable(R.drawable.icon_mb_follow, AppMain.getLocaleManager().getDrawable("icon_mb_follow"));
			follow.cacheDrawable(R.drawable.icon_mb_unfollow, AppMain.getLocaleManager().getDrawable("icon_mb_unfollow"));
 			follow.setBackgroundResource(R.drawable.icon_mb_follow);		
			follow.setSharedText(AppMain.getLocaleManager().getString("trackables_followselected"));
		}
		AppMain.setupToolbar(this, l);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	/**
	 * Menu item 6 follows and item 7 unfollows the friend held in AppMain.activeRouteId. Both
	 * rebuild that friend's avatar and then clear activeRouteId. Any other item returns false so
	 * the framework keeps handling it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    //apply settings
	    AppMain.setConfiguration(this,null);
		if(item.getItemId() == 6){						
			AppMain.visibleFriendIds.add(AppMain.activeRouteId);
			SharedPreferences.Editor spe = AppMain.preferences.edit();
			// The followed IDs are saved as the list's toString with the brackets cut off, so [3,
			// 7] is stored as "3, 7" and an empty list as "".
			spe.putString("idFollowedFriends", AppMain.visibleFriendIds.toString().substring(1,AppMain.visibleFriendIds.toString().length() - 1));
			spe.commit();
			refreshFriendRow(AppMain.activeRouteId);
			AppMain.activeRouteId = null;
		}else if(item.getItemId() == 7){						
			AppMain.visibleFriendIds.remove(AppMain.activeRouteId);
			SharedPreferences.Editor spe = AppMain.preferences.edit();
			spe.putString("idFollowedFriends", AppMain.visibleFriendIds.toString().substring(1,AppMain.visibleFriendIds.toString().length() - 1));
			spe.commit();
			refreshFriendRow(AppMain.activeRouteId);
			AppMain.activeRouteId = null;
		}else{
			return false;
		}

	    return true;
	}
	
    //Event handler buttons
	public void onItemClick(View v){
	    // Dispatches toolbar clicks by view ID. IDs not handled here go to
	    // AppMain.handleMenuClick. Any exception is logged and not shown to the user.
	    try{
		    //apply settings
		    AppMain.setConfiguration(this,null);
		    
		    int id = v.getId();
	    	if(id == R.id.item_refreshtrackables){
		        // The device fetch runs on a plain thread. Its finally block posts back to the UI
		        // handler, so the row refresh is rescheduled to 100 ms and the progress dialog is
		        // dismissed even when the fetch fails.
		        final ProgressDialog progressDialog = ProgressDialog.show(this, AppMain.getLocaleManager().getString("please_wait"), AppMain.getLocaleManager().getString("options_blackbox_progress"), true, true);
	        	final Context context = this;
			    Thread thread = new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								ServerConfig.fetchDevices(context,AppMain.preferences.getString("edit_username_blackbox", ""),AppMain.preferences.getString("edit_password_blackbox", ""),false);
								AppMain.loadBlackBoxes(context,AppMain.preferences.getString("edit_username_blackbox", ""), AppMain.preferences.getString("edit_password_blackbox", ""), true,false);
							} catch (Exception e) {
								AppMain.logException(e);
							}finally{
						        handler.post(new Runnable() {
						            @Override
						            public void run() {
						            	try {
											friendsRefreshHandler.schedule(100);
										} catch (Exception e) {
											AppMain.logException(e);
										}
						                progressDialog.dismiss();
						            }
						        });
							}
						}
			    	});
			    thread.start(); 
	    	}else if(id == R.id.item_camera){
				AppMain.startCamera(Friends.this);
				finish();
		    }else if(id == R.id.item_friends_removeall){
		    	showDialog(30);	    	
		    }else if(id == R.id.item_friends_addtrackable){
		    	// Opens a second instance of this screen in picking mode and passes this screen's
		    	// geonote and flag as geonoteId2 and geonoteEnter2. Its onBackPressed returns
		    	// result code 4 with the picked IDs, and onActivityResult links them.
		    	Intent settingsActivity = new Intent(this, Friends.class);
		    	settingsActivity.putExtra("calledFromFriends", true);
		    	settingsActivity.putExtra("geonoteEnter2", this.getIntent().getExtras().getBoolean("geonoteEnter", false));
		    	settingsActivity.putExtra("geonoteId2", this.getIntent().getExtras().getInt("geonoteId", 0));
		        startActivityForResult(settingsActivity,4);
		    }else if(id == R.id.item_friends_showallonmap){
		    	showAllOnMap();
		    }else if(id == R.id.item_friends_showselectedonmap){
		    	showSelectedOnMap();
		    }else if(id == R.id.item_friends_follow){
		    	toggleFollowSelected();
		    }else if(id == R.id.item_friends_clearselected){
		    // This handler runs on the UI thread, so each runOnUiThread action runs at once, and
		    // every row is selected before updateToolbar and the notify below.
		    if(!allSelected){		    	
			    	synchronized (friendList) {        	
						for (RouteItem item : friendList) {
							final RouteItem routeItem = item;
							runOnUiThread(new Runnable(){
								@Override public void run(){
									routeItem.setSelected(true);
								};
			                });
			                runOnUiThread(refreshRunnable);	
						}	   	
	   	        	}
		    	allSelected = true;
		    }else{
		    	synchronized (friendList) {        	
					for (RouteItem item : friendList) {
						final RouteItem routeItem = item;
						runOnUiThread(new Runnable(){
						   @Override public void run(){
								routeItem.setSelected(false);
							};
			            });
			            runOnUiThread(refreshRunnable);	
					}	
	   	        }
		    	// Deselecting all also clears every map pin and saves the now empty set.
		    	AppMain.friendImageResIds.clear();
		    	AppMain.saveSelectedFriends();
		    	allSelected = false;
		    }
		    
		    updateToolbar();
		    
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}

			}else if(id == R.id.item_friends_removeselected){
		    	showDialog(32);	  
			}else if(id == R.id.item_friends_sorttrackables){
		    	this.showSortDialog();
			}else if(id == R.id.item_friends_searchtrackable){
				this.toggleSearchBox();
		    }else if(id == R.id.item_friends_useall){
				// Links every listed friend, not only the selected ones, to the target geonote,
				// skipping links that already exist, then closes the screen.
				for(Iterator<RouteItem> e = friendList.iterator(); e.hasNext();){
					RouteItem route = e.next();
					if(RoutesService.database.isFriendToGeonoteExists(route.getIndex(), this.getIntent().getExtras().getInt("geonoteId2",0), this.getIntent().getExtras().getBoolean("geonoteEnter2",false)) == false){
						RoutesService.database.insertFriendToGeonote(route.getIndex(), this.getIntent().getExtras().getInt("geonoteId2",0), this.getIntent().getExtras().getBoolean("geonoteEnter2",false),false);
					}
				}
				this.finish();
			}else{
		    	AppMain.handleMenuClick(v, this);    	
		    }
	    	updateToolbar();
	    }catch(Exception e){
	    	AppMain.logException(e);
	    }
	}
	
	/**
	 * Appends the row on the UI thread, unless the screen is gone or a newer load than the given
	 * one has started since.
	 */
	private void addRowLater(final RouteItem route, final Thread loader){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The check runs when the post executes on the UI thread, not when it is queued.
				// onDestroy sets friendList to null, so posts that arrive late do nothing.
				if(friendList != null && loadThread == loader){
					friendList.add(route);
				}
			}
		});
	}
	
	/**
	 * Wires the list and the search box. onConfigurationChanged calls it again because
	 * setContentView creates new views.
	 */
	private void setupListViews(){
		registerForContextMenu(getListView());
		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press only ticks the row and never unticks it. Returning true stops the
				// tap from also counting as a click.
				selectedFriend = (RouteItem) getListView().getItemAtPosition(position);
				selectedFriend.setSelected(true);
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				return true;
			}
		});
		
		EditText searchEdit = (EditText)this.findViewById(R.id.search);
		searchEdit.setHint(AppMain.getLocaleManager().getString("trackableslist_search"));
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Every text change starts a full reload with the new filter.
				searchText = s.toString();
				refreshList();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
	}
	
	/**
	 * Shows the empty-state text when the adapter has no rows, with a message that depends on the
	 * geonote filter. This post runs on the main looper after the addRowLater posts the loader
	 * queued earlier, so the count already includes those rows.
	 */
	private void updateEmptyView(){
		handler.post(new Runnable() {
         @Override
         public void run() {
		    //apply settings
		    AppMain.setConfiguration(Friends.this,null);
		    
	        TextView empty =(TextView)findViewById(R.id.emptylist); 
	        if (adapter == null){
	        	return;
	        }
	        if (adapter.getCount() == 0){
	        	empty.setVisibility(View.VISIBLE);
	        	if(geonoteId != 0){
		        	empty.setText(AppMain.getLocaleManager().getString("friends_no_assigned_friends"));
	        	}else{
		        	empty.setText(AppMain.getLocaleManager().getString("friends_no_existing_friends"));	        		
	        	}
	        }else{
	        	empty.setVisibility(View.GONE);
	        }
       }});
	}
	
	
	/**
	 * Clears the rows and starts a new full load. Callers here are on the UI thread, where
	 * runOnUiThread runs the action at once, so the clear happens before startLoading replaces
	 * loadThread. Rows that the previous load queues later then fail the loadThread check.
	 */
	private void refreshList(){
        try{  
        	this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    //apply settings
				    AppMain.setConfiguration(Friends.this,null);		
				    
			        if (friendList != null) {
	                     synchronized (friendList) {
	                    	 Friends.this.runOnUiThread(new Runnable(){
	              					@Override public void run(){
	              						friendList.clear();
	              					}
	                    	 });
	                    	 Friends.this.runOnUiThread(refreshRunnable);	
	                     }
	                 }
	
			        if (adapter != null){	
			        	adapter.notifyDataSetChanged();
			        }
			        
			        startLoading();
				}
        	});
        }catch (Exception e) {
			 Log.e(getClass().getName(), "Error during creating a Friends list", e);
			 AppMain.logException(e);
		}
	    
	}


	/**
	 * Opens the create or edit popup. An id of 0 means a new friend, optionally prefilled from
	 * scannedText. Otherwise the fields are loaded from that Friends row, and the serial field is
	 * disabled and tagged with the ID, which the Set button uses to choose update over insert.
	 * finishOnDismiss makes closing the popup finish the activity.
	 */
	private void showFriendDialog(final int id, final boolean finishOnDismiss){
	    //apply settings
	    AppMain.setConfiguration(this,null);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		//Rotation 0 uses the portrait layout
		if(getWindowManager().getDefaultDisplay().getOrientation() == 0){
			friendPopup = new PopupWindow(inflater.inflate(R.layout.friendscreate_portrait, null, false),ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}else{
			friendPopup = new PopupWindow(inflater.inflate(R.layout.friendscreate_landscape, null, false),ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}
		

		// The popup background is the window background of Theme_Translucent_NoTitleBar, the same
		// theme the confirmation dialogs use.
		Resources.Theme theme = this.getResources().newTheme();
		theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
		TypedArray ta2 = theme.obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
		Drawable drawable = ta2.getDrawable(0);
		friendPopup.setBackgroundDrawable(drawable);
		
		try{
			// If showing fails, the failure is logged and setup continues on the popup's content
			// view, so the listeners are still attached.
			friendPopup.showAtLocation((View) this.findViewById(android.R.id.list), Gravity.CENTER, 0, 0 );
	    }catch(Exception e){
	    	AppMain.logException(e);
	    }
	    
	    LinearLayout llBorder = (LinearLayout)friendPopup.getContentView().findViewById(R.id.llBorder);
	    llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
	    
	    // Initialize text fields
	    EditText txtTemp = (EditText)friendPopup.getContentView().findViewById(R.id.txtSerial);
	    txtTemp.setHint(AppMain.getLocaleManager().getString("trackableedit_serialhint"));
	    txtTemp = (EditText)friendPopup.getContentView().findViewById(R.id.txtFullName);
	    txtTemp.setHint(AppMain.getLocaleManager().getString("trackableedit_trackablehint"));
	    txtTemp.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
	    txtTemp = (EditText)friendPopup.getContentView().findViewById(R.id.txtMyNickName);
	    txtTemp.setHint(AppMain.getLocaleManager().getString("trackableedit_namehint"));
	    txtTemp.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
	    txtTemp = (EditText)friendPopup.getContentView().findViewById(R.id.txtNickName);
	    txtTemp.setHint(AppMain.getLocaleManager().getString("trackableedit_taghint"));
	    txtTemp.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
	    txtTemp = (EditText)friendPopup.getContentView().findViewById(R.id.txtEmail);
	    txtTemp.setHint(AppMain.getLocaleManager().getString("trackableedit_emailhint"));
	    txtTemp.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
	    
	    TextView txtChooseIcon = (TextView)friendPopup.getContentView().findViewById(R.id.txtChooseIcon);
	    txtChooseIcon.setText(AppMain.getLocaleManager().getString("trackableedit_chooseanicon"));    
	    
	    Spinner spinnerGroup = (Spinner)friendPopup.getContentView().findViewById(R.id.spinnerGroup);
	    spinnerGroup.setPrompt(AppMain.getLocaleManager().getString("friendscreate_please_choose"));
	    spinnerGroup.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("icon_spinner"));			
	   
	    pictureButton = (Button)friendPopup.getContentView().findViewById(R.id.btnPicture);
	    pictureButton.setText(AppMain.getLocaleManager().getString("friendscreate_picture_button_text"));
	    pictureButton.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
	    
	    Button btnCancel = (Button)friendPopup.getContentView().findViewById(R.id.btnCancel);
	    btnCancel.setText(AppMain.getLocaleManager().getString("editroute_cancel"));
	    btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
	    
	    Button btnSet = (Button)friendPopup.getContentView().findViewById(R.id.btnSet);
	    btnSet.setText(AppMain.getLocaleManager().getString("editroute_ok2"));
	    btnSet.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
	    
	    final Spinner spinnerGroup2 = (Spinner)friendPopup.getContentView().findViewById(R.id.spinnerGroup);
        // The group spinner is filled from Groups ordered by name. GroupItem.toString supplies
        // each entry's label.
        ArrayAdapter<GroupItem> adapter = createGroupAdapter();
        spinnerGroup2.setAdapter(adapter);
	    
		final ImageButton icon1 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon1);
		final ImageButton icon2 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon2);
		final ImageButton icon3 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon3);
		final ImageButton icon4 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon4);
		final ImageButton icon5 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon5);
		final ImageButton icon6 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon6);
		final ImageButton icon7 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon7);
		final ImageButton icon8 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon8);
		final ImageButton icon9 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon9);
		final ImageButton icon10 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon10);
		final ImageButton icon11 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon11);
		final ImageButton icon12 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon12);
		final ImageButton icon13 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon13);
		final ImageButton icon14 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon14);
		final ImageButton icon15 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon15);
		final ImageButton icon16 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon16);
		final ImageButton icon17 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon17);
		final ImageButton icon18 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon18);
		final ImageButton icon19 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon19);
		final ImageButton icon20 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon20);
		final ImageButton icon21 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon21);
		final ImageButton icon22 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon22);
		final ImageButton icon23 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon23);
		final ImageButton icon24 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon24);
		final ImageButton icon25 = (ImageButton)friendPopup.getContentView().findViewById(R.id.ivFriendIcon25);
		
		icon1.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends1"));
		icon2.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends2"));
		icon3.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends3"));
		icon4.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends4"));
		icon5.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends5"));
		icon6.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends6"));
		icon7.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends7"));
		icon8.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends8"));
		icon9.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends9"));
		icon10.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends10"));
		icon11.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends11"));
		icon12.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends12"));
		icon13.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends13"));
		icon14.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends14"));
		icon15.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends15"));
		icon16.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends16"));
		icon17.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends17"));
		icon18.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends18"));
		icon19.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends19"));
		icon20.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends20"));
		icon21.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends21"));
		icon22.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends22"));
		icon23.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends23"));
		icon24.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends24"));
		icon25.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_friends25"));

	    //Set on dismiss listener
	    friendPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				icon1.setBackgroundColor(0);
				
				// Of the shown callers, only the editFriendId path in onWindowFocusChanged passes
				// true, so that editor closes the whole screen when it is dismissed.
				if(finishOnDismiss){
					finish();
				}

			}
		});		
		
		// All 25 icon buttons start unselected with a transparent background. The edit branch
		// below highlights the stored one.
		icon1.setSelected(false);
		icon1.setBackgroundColor(0);
		icon2.setSelected(false);
		icon2.setBackgroundColor(0);
		icon3.setSelected(false);
		icon3.setBackgroundColor(0);
		icon4.setSelected(false);
		icon4.setBackgroundColor(0);
		icon5.setSelected(false);
		icon5.setBackgroundColor(0);
		icon6.setSelected(false);
		icon6.setBackgroundColor(0);
		icon7.setSelected(false);
		icon7.setBackgroundColor(0);
		icon8.setSelected(false);
		icon8.setBackgroundColor(0);
		icon9.setSelected(false);
		icon9.setBackgroundColor(0);
		icon10.setSelected(false);
		icon10.setBackgroundColor(0);
		icon11.setSelected(false);
		icon11.setBackgroundColor(0);
		icon12.setSelected(false);
		icon12.setBackgroundColor(0);
		icon13.setSelected(false);
		icon13.setBackgroundColor(0);
		icon14.setSelected(false);
		icon14.setBackgroundColor(0);
		icon15.setSelected(false);
		icon15.setBackgroundColor(0);
		icon16.setSelected(false);
		icon16.setBackgroundColor(0);
		icon17.setSelected(false);
		icon17.setBackgroundColor(0);
		icon18.setSelected(false);
		icon18.setBackgroundColor(0);
		icon19.setSelected(false);
		icon19.setBackgroundColor(0);
		icon20.setSelected(false);
		icon20.setBackgroundColor(0);
		icon21.setSelected(false);
		icon21.setBackgroundColor(0);
		icon22.setSelected(false);
		icon22.setBackgroundColor(0);
		icon23.setSelected(false);
		icon23.setBackgroundColor(0);
		icon24.setSelected(false);
		icon24.setBackgroundColor(0);
		icon25.setSelected(false);
		icon25.setBackgroundColor(0);
		
		// The icon buttons act as a single choice that may be empty. Tapping the selected icon
		// clears the choice to 0. Tapping another icon clears all of them, highlights that one and
		// reads its number from the view tag, so a tag "7" gives 7.
		final View.OnClickListener iconClickListener = new View.OnClickListener() {
		    @Override
		    public void onClick(final View v) {
		    	ImageView imageButton = (ImageButton) v;
		    	if(imageButton.isSelected()){
		    		imageButton.setSelected(false);
		    		imageButton.setBackgroundColor(0);
		    		selectedIconId = 0;
		    	}else{
		    		icon1.setSelected(false);		    		
		    		icon1.setBackgroundColor(0);
		    		icon2.setSelected(false);		    		
		    		icon2.setBackgroundColor(0);
		    		icon3.setSelected(false);
		    		icon3.setBackgroundColor(0);
		    		icon4.setSelected(false);
		    		icon4.setBackgroundColor(0);
		    		icon5.setSelected(false);
		    		icon5.setBackgroundColor(0);
		    		icon6.setSelected(false);
		    		icon6.setBackgroundColor(0);
		    		icon7.setSelected(false);
		    		icon7.setBackgroundColor(0);
		    		icon8.setSelected(false);
		    		icon8.setBackgroundColor(0);
		    		icon9.setSelected(false);
		    		icon9.setBackgroundColor(0);
		    		icon10.setSelected(false);
		    		icon10.setBackgroundColor(0);
		    		icon11.setSelected(false);
		    		icon11.setBackgroundColor(0);
		    		icon12.setSelected(false);
		    		icon12.setBackgroundColor(0);
		    		icon13.setSelected(false);
		    		icon13.setBackgroundColor(0);
		    		icon14.setSelected(false);
		    		icon14.setBackgroundColor(0);
		    		icon15.setSelected(false);
		    		icon15.setBackgroundColor(0);
		    		icon16.setSelected(false);
		    		icon16.setBackgroundColor(0);
		    		icon17.setSelected(false);
		    		icon17.setBackgroundColor(0);
		    		icon18.setSelected(false);
		    		icon18.setBackgroundColor(0);
		    		icon19.setSelected(false);
		    		icon19.setBackgroundColor(0);
		    		icon20.setSelected(false);
		    		icon20.setBackgroundColor(0);
		    		icon21.setSelected(false);
		    		icon21.setBackgroundColor(0);
		    		icon22.setSelected(false);
		    		icon22.setBackgroundColor(0);
		    		icon23.setSelected(false);
		    		icon23.setBackgroundColor(0);
		    		icon24.setSelected(false);
		    		icon24.setBackgroundColor(0);
		    		icon25.setSelected(false);
		    		icon25.setBackgroundColor(0);
		    		
		    		imageButton.setSelected(true);
		    		imageButton.setBackgroundColor(Color.rgb(0,196,255));
		    		selectedIconId = Integer.parseInt((String) v.getTag());
		    	}
		    }
		};
		
		icon1.setOnClickListener(iconClickListener);
		icon2.setOnClickListener(iconClickListener);
		icon3.setOnClickListener(iconClickListener);
		icon4.setOnClickListener(iconClickListener);
		icon5.setOnClickListener(iconClickListener);
		icon6.setOnClickListener(iconClickListener);
		icon7.setOnClickListener(iconClickListener);
		icon8.setOnClickListener(iconClickListener);
		icon9.setOnClickListener(iconClickListener);
		icon10.setOnClickListener(iconClickListener);
		icon11.setOnClickListener(iconClickListener);
		icon12.setOnClickListener(iconClickListener);
		icon13.setOnClickListener(iconClickListener);
		icon14.setOnClickListener(iconClickListener);
		icon15.setOnClickListener(iconClickListener);
		icon16.setOnClickListener(iconClickListener);
		icon17.setOnClickListener(iconClickListener);
		icon18.setOnClickListener(iconClickListener);
		icon19.setOnClickListener(iconClickListener);
		icon20.setOnClickListener(iconClickListener);
		icon21.setOnClickListener(iconClickListener);
		icon22.setOnClickListener(iconClickListener);
		icon23.setOnClickListener(iconClickListener);
		icon24.setOnClickListener(iconClickListener);
		icon25.setOnClickListener(iconClickListener);
		
		// The pictureView tag holds the chosen picture's ID, or null when there is none. Set saves
		// it as pictureId, and the picture button uses it to decide between clearing and picking.
		pictureView = (ImageView)friendPopup.getContentView().findViewById(R.id.ivPicture);
		pictureButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				// With a picture set, the button clears it and resets its label. Otherwise it
				// opens PicturesGrid, whose answer arrives in onActivityResult under the code
				// 1234.
				if(pictureView.getTag() != null){
					pictureView.setTag(null);
					pictureView.setImageBitmap(null);
					pictureButton.setText(AppMain.getLocaleManager().getString("friendscreate_picture_button_text"));
				}else{
					Intent intent = new Intent(Friends.this,PicturesGrid.class);
					startActivityForResult(intent,1234);
				}
			}	
		});
		
		//Set input types
		((EditText)friendPopup.getContentView().findViewById(R.id.txtSerial)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		((EditText)friendPopup.getContentView().findViewById(R.id.txtFullName)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		((EditText)friendPopup.getContentView().findViewById(R.id.txtMyNickName)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		((EditText)friendPopup.getContentView().findViewById(R.id.txtNickName)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		((EditText)friendPopup.getContentView().findViewById(R.id.txtEmail)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		// Edit path: loads the single Friends row with its joined picture thumbnail and
		// orientation.
		if(id != 0){
			//Set field inputs		
			Cursor cursor = RoutesService.database.query("select Friends.*, Pictures.ID as pictureID, Pictures.thumbnail, Pictures.orientation from Friends LEFT JOIN Pictures ON Friends.pictureId=Pictures.ID where Friends.ID=" + id);
			if(cursor != null){
				cursor.moveToFirst();
				
				// The thumbnail bytes are also left in AppMain.pendingPicture, or null when the
				// friend has no picture.
				AppMain.pendingPicture = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
				
				// With a photo, the pictureView tag is set to its ID, so the button offers clear.
				// Otherwise a scaled placeholder is shown with no tag, and the button offers to
				// pick a picture.
				if(AppMain.pendingPicture != null){
					Bitmap bitmap = AppMain.getPicture(AppMain.pendingPicture, 1, cursor.getInt(cursor.getColumnIndex("orientation")));
					bitmap = AppMain.createFriendBitmap(this, bitmap, null, true);	
					pictureView.setImageBitmap(bitmap);	
					pictureView.setTag(cursor.getInt(cursor.getColumnIndex("pictureId")));						
				}else{
					Bitmap bitmap = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_no_photo")).getBitmap();
					bitmap = AppMain.createFriendBitmap(this, bitmap, null, false);	
					pictureView.setImageBitmap(AppMain.scaleBitmap(bitmap, 100));
				}
									
				if(pictureView.getTag() != null){
					pictureButton.setText(AppMain.getLocaleManager().getString("friendscreate_clear"));
				}else{
					pictureButton.setText(AppMain.getLocaleManager().getString("friendscreate_picture_button_text"));
				}
				
				((EditText)friendPopup.getContentView().findViewById(R.id.txtSerial)).setEnabled(false);
				((EditText)friendPopup.getContentView().findViewById(R.id.txtSerial)).setTag(cursor.getInt(cursor.getColumnIndex("ID")));
				((EditText)friendPopup.getContentView().findViewById(R.id.txtSerial)).setText(AppMain.getLocaleManager().getFormattedString("trackableedit_serialhint",null,cursor.getString(cursor.getColumnIndex("serial"))));
				((EditText)friendPopup.getContentView().findViewById(R.id.txtFullName)).setText(cursor.getString(cursor.getColumnIndex("fullName")));
				((EditText)friendPopup.getContentView().findViewById(R.id.txtMyNickName)).setText(cursor.getString(cursor.getColumnIndex("myNickName")));
				((EditText)friendPopup.getContentView().findViewById(R.id.txtNickName)).setText(cursor.getString(cursor.getColumnIndex("nickName")));
				((EditText)friendPopup.getContentView().findViewById(R.id.txtEmail)).setText(cursor.getString(cursor.getColumnIndex("email")));
				
				// Preselects the spinner entry whose group ID matches the friend's groupId. If
				// none matches, the spinner keeps its first entry.
				for (int i = 0; i < spinnerGroup2.getCount(); i++) {
		            GroupItem g = (GroupItem) spinnerGroup2.getItemAtPosition(i);
		            if (g.getId() == cursor.getInt(cursor.getColumnIndex("groupId"))) {
		            	spinnerGroup2.setSelection(i);
		                break;
		            }
		        }				
				// The stored icon number is highlighted. A value of 0, or any value outside 1 to
				// 25, leaves every icon unselected.
				selectedIconId = cursor.getInt(cursor.getColumnIndex("iconId"));
				switch(selectedIconId){
					case 1:{
						icon1.setSelected(true);
						icon1.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 2:{
						icon2.setSelected(true);
						icon2.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 3:{
						icon3.setSelected(true);
						icon3.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 4:{
						icon4.setSelected(true);
						icon4.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 5:{
						icon5.setSelected(true);
						icon5.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 6:{
						icon6.setSelected(true);
						icon6.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 7:{
						icon7.setSelected(true);
						icon7.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 8:{
						icon8.setSelected(true);
						icon8.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 9:{
						icon9.setSelected(true);
						icon9.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 10:{
						icon10.setSelected(true);
						icon10.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 11:{
						icon11.setSelected(true);
						icon11.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 12:{
						icon12.setSelected(true);
						icon12.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 13:{
						icon13.setSelected(true);
						icon13.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 14:{
						icon14.setSelected(true);
						icon14.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 15:{
						icon15.setSelected(true);
						icon15.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 16:{
						icon16.setSelected(true);
						icon16.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 17:{
						icon17.setSelected(true);
						icon17.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 18:{
						icon18.setSelected(true);
						icon18.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 19:{
						icon19.setSelected(true);
						icon19.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 20:{
						icon20.setSelected(true);
						icon20.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 21:{
						icon21.setSelected(true);
						icon21.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 22:{
						icon22.setSelected(true);
						icon22.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 23:{
						icon23.setSelected(true);
						icon23.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 24:{
						icon24.setSelected(true);
						icon24.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
					case 25:{
						icon25.setSelected(true);
						icon25.setBackgroundColor(Color.rgb(0,196,255));
						break;
					}
				}
				
			}
		}else if(!scannedText.equals("")){
			// scannedText "serial;name;nick" puts the serial into the formatted serial field and
			// the name into the full-name field, and keeps the nick as the full-name tag. Fewer
			// than three fields throw ArrayIndexOutOfBoundsException, which the try in
			// onActivityResult catches.
			String[] contents = scannedText.split(";");
			((EditText)friendPopup.getContentView().findViewById(R.id.txtSerial)).setText(AppMain.getLocaleManager().getFormattedString("trackableedit_serialhint",null,contents[0]));
			((EditText)friendPopup.getContentView().findViewById(R.id.txtFullName)).setText(contents[1]);
			((EditText)friendPopup.getContentView().findViewById(R.id.txtFullName)).setTag(contents[2]);
		}
	

		btnSet = (Button)friendPopup.getContentView().findViewById(R.id.btnSet);	    
	    btnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Check storage space available?
				try{				
					// When the storage check fails, nothing is saved and a size warning is shown
					// instead.
					if(AppMain.isStorageAvailable()){
						String fullName = ((EditText)friendPopup.getContentView().findViewById(R.id.txtFullName)).getText().toString();
						EditText txtFullName = ((EditText)friendPopup.getContentView().findViewById(R.id.txtFullName));
						String myNickName = ((EditText)friendPopup.getContentView().findViewById(R.id.txtMyNickName)).getText().toString();
						String nickName = ((EditText)friendPopup.getContentView().findViewById(R.id.txtNickName)).getText().toString();
						Integer contactId = null;
						Integer pictureId = (Integer)((ImageView)friendPopup.getContentView().findViewById(R.id.ivPicture)).getTag();
						String email = ((EditText)friendPopup.getContentView().findViewById(R.id.txtEmail)).getText().toString();
						Integer groupId = ((GroupItem)spinnerGroup2.getSelectedItem()).getId();
						Integer iconId = selectedIconId;
						String serial = ((EditText)friendPopup.getContentView().findViewById(R.id.txtSerial)).getText().toString();
						// The serial field holds formatted text, and everything after the first
						// colon and the character that follows it is kept. For example, "Serial:
						// 12345" gives "12345". A plain number with no colon is used as it is.
						if(serial.contains(":")){
							serial = serial.substring(serial.indexOf(":") + 2 , serial.length());
						}
						// An untagged serial field means a new friend. Its serial must be unused;
						// otherwise an info dialog appears and the popup stays open. A tagged
						// field carries the friend ID for an update, with the serial passed again
						// from the disabled field.
						if(((EditText)friendPopup.getContentView().findViewById(R.id.txtSerial)).getTag() == null){
							if(RoutesService.database.isSerialAvailable(serial)){
								RoutesService.database.insertFriend(fullName, myNickName, nickName, contactId, pictureId, email, groupId, serial, iconId, (String)txtFullName.getTag(), null, null);
								friendPopup.dismiss();
								refreshList();
							}else{
								AppMain.showInfoDialog(Friends.this, AppMain.getLocaleManager().getString("friends_unique_serial_message"));
							}
						}else{
							int friendId = Integer.parseInt(((EditText)friendPopup.getContentView().findViewById(R.id.txtSerial)).getTag().toString());
							RoutesService.database.updateFriend(friendId, fullName, myNickName, nickName, contactId, pictureId, email, groupId, serial, iconId, null);
							friendPopup.dismiss();
							refreshList();
						}
					}else{
						AppMain.showDatabaseSizeWarning(Friends.this);
					}
				}catch(Exception e){
					Log.e(getClass().getName(), "Error during Friends saving", e);
					Toast.makeText(Friends.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
    	});
	    
	    btnCancel = (Button)friendPopup.getContentView().findViewById(R.id.btnCancel);	    
	    btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				friendPopup.dismiss();
			}
    	});
	}
	
	/**
	 * The toolbar sees the result first. Settings are then reapplied before any popup or dialog is
	 * built.
	 */
	@Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
		if(toolbar != null){
			toolbar.onActivityResult(requestCode, resultCode, data);
		}

		//apply settings
	    AppMain.setConfiguration(this,null);		

	    // Branches on the result code the child set, not on the request code.
	    switch(resultCode){
	    	// Code 4 comes from a picking instance: "friendIds" such as "3,7" plus the geonote and
	    	// flag. Each ID is linked unless that link already exists.
	    	case 4:{  
	    		String ids = data.getExtras().getString("friendIds");
	    		String array[] = ids.split(",");
	    		for(String id:array){
	    			if(RoutesService.database.isFriendToGeonoteExists(Integer.parseInt(id), data.getExtras().getInt("geonoteId"), data.getExtras().getBoolean("geonoteEnter")) == false){
	    				RoutesService.database.insertFriendToGeonote(Integer.parseInt(id), data.getExtras().getInt("geonoteId"), data.getExtras().getBoolean("geonoteEnter"),false);
	    			}
	    		}
	    		break;
	    	}
	        // Code 1234 means a picture was picked. It is shown framed, and its ID is stored as
	        // the tag, so Set saves it and the button now offers clear.
	        case 1234:  
	        	try{
		        	pictureView.setImageBitmap(AppMain.createFriendBitmap(this,AppMain.loadPictureBitmap(data.getExtras().getInt("pictureId"), 100, true), null, true));
		        	pictureView.setTag(data.getExtras().getInt("pictureId"));
		        	pictureButton.setText(AppMain.getLocaleManager().getString("friendscreate_clear"));
	        	}catch(Exception e){
	        		AppMain.logException(e);
	        	}
	        	break;   
	        // Code 2000 restores the placeholder only when no picture is chosen.
	        case 2000:
	        	if(pictureView.getTag() == null){
		        	pictureView.setImageBitmap(AppMain.createFriendBitmap(this,((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_no_photo")).getBitmap(), null, true));
				}
	        	break;
	        // Code 200 opens an empty editor.
	        case 200:
				showFriendDialog(0, false);
	        	break;
	        case Activity.RESULT_OK:  
	            // A scan result has the form "serial;name;nick". The invitation is stored with the
	            // name and serial, and the editor is prefilled through scannedText.
	            if(data.getStringExtra("SCAN_RESULT") != null){
	            	try{
		                String contents = data.getStringExtra("SCAN_RESULT");
		                
		                // scannedText is set before showFriendDialog reads it and is cleared after
		                // the try, on both success and error.
		                scannedText = contents;
		                String[] szContents = contents.split(";");
		
		                RoutesService.database.saveInvitation(szContents[1],0,szContents[0]);
		                showFriendDialog(0, false);
	            	}catch(Exception e){
	            		AppMain.showInfoDialog(this, AppMain.getLocaleManager().getString("friends_qrcode_reading_error"));
	            	}
	                scannedText = "";
	            }
	            break;   
	    }
	    
	    super.onActivityResult(requestCode, resultCode, data);    	
	}
	
    /**
     * Builds the group spinner's adapter with one GroupItem per Groups row, in name order. Default
     * group names are passed through RouteDatabase.defaultGroupName.
     */
    private ArrayAdapter<GroupItem> createGroupAdapter(){   
    	Cursor cursor = RoutesService.database.query("select * from Groups order by name");
        GroupItem[] items = new GroupItem[0];
    	
        // When there are no groups, items stays empty. The cursor is also closed without a null
        // check.
        if (cursor != null && cursor.getCount() != 0) {
        	// The array is sized from the cursor count, so every slot is filled by the do-while
        	// loop.
        	items = new GroupItem[cursor.getCount()]; 
            cursor.moveToFirst();              
            int i = 0;
            do {
            	items[i] = new GroupItem(cursor.getInt(cursor.getColumnIndex("ID")),RouteDatabase.defaultGroupName(Friends.this, cursor.getString(cursor.getColumnIndex("name"))));
    	        i += 1;
            } while(cursor.moveToNext());
        }
        
        cursor.close();
        
        ArrayAdapter<GroupItem> adapter = new ArrayAdapter<GroupItem>(this, android.R.layout.simple_spinner_item, items);    
        adapter.setDropDownViewResource(R.layout.spinnerdropdownitem);

        return adapter;
    }
    
	/**
	 * Straight-line distance in metres, taken from Location.distanceTo.
	 */
	private static Float distanceBetween(Location mylocation, Location pointlocation){
		return mylocation.distanceTo(pointlocation);
	}
	
	/**
	 * Formats with no fraction digits in the list_language locale. Under 1000 m it shows metres or
	 * feet, and otherwise kilometres or miles, depending on list_unit, which defaults to Metric.
	 */
	private static String formatDistance(Context context, Float distance){
		NumberFormat numberFormat = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language", context.getResources().getConfiguration().locale.getLanguage())) );
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(0);
		
		// For example, 850 m gives "850 m", or "2,789 ft" in English via ×3.28084. 2600 m gives "3
		// km", or "2 miles" because 2.6 × 0.62137 = 1.62 is rounded to a whole number.
		if (distance < 1000){
			if(AppMain.preferences.getString("list_unit", "Metric").equals("Metric")){
				return numberFormat.format(distance) + " m";
			}else{
				return numberFormat.format(3.2808398950131235d * (distance)) + " ft";	
			}
		}else{
			if(AppMain.preferences.getString("list_unit", "Metric").equals("Metric")){
				return numberFormat.format(distance / 1000) + " " + AppMain.getLocaleManager().getString("km");
			}else{
				return numberFormat.format(0.621371192237334d * (distance / 1000)) + " " + AppMain.getLocaleManager().getString("miles");	
			}
		}	
	}
	
	/**
	 * The bearing to the target minus the bearing stored in AppMain.emptyLocation. The result is
	 * not normalized, so 10 − 300 gives −290, which goes to the rotation as it is.
	 */
	private static Float bearingOffset(Location mylocation, Location pointlocation){		
		Float bearing = mylocation.bearingTo(pointlocation);
		
		return bearing - (AppMain.emptyLocation.getBearing());
	}
	
	/**
	 * Linear search done under the list lock. It returns null when the list is gone or no item
	 * matches, and the first item with the ID wins.
	 */
	private RouteItem findFriend(int id){
		if (friendList != null) {
           synchronized (friendList) {
        	  for (RouteItem item : friendList) {
        		 if(item.getIndex() == id){
        			 return item;
        		 }
        	  }
           }
        }
		
		return null;
	}
	
	/**
	 * In management mode a tap opens the editor. In route-planner picking it returns friendId with
	 * RESULT_OK. In widget picking it saves trackablePositionId, puts the index into
	 * AppMain.batteryLevel, finishes and updates the widget. Friends or geonote picking does
	 * nothing here, because selection is made with the checkboxes and returned by onBackPressed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedFriend = (RouteItem) getListView().getItemAtPosition(position);
		if(!fromFriends && !fromGeonotes && !fromRoutePlanner && !fromTrackablePosition){
			showFriendDialog(selectedFriend.getIndex(), false);
		}else if(fromRoutePlanner){
			Intent result = new Intent();
			result.putExtra("friendId", selectedFriend.getIndex());
			setResult(Activity.RESULT_OK, result);
			finish();
		}else if(fromTrackablePosition){
			SharedPreferences.Editor spe = AppMain.preferences.edit();
			spe.putInt("trackablePositionId", selectedFriend.getIndex());
			spe.commit();
			AppMain.batteryLevel = selectedFriend.getIndex();
			finish();
			AppMain.updateTrackablePositionWidget(this);
		}
	}
	
	/**
	 * Shared repaint action that the loaders, addRowLater callers and selection code post to the
	 * UI thread.
	 */
	private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
	};

    /**
     * Spinner entry. toString is the label shown, and the id is read back on save and when
     * preselecting a group.
     */
    private class GroupItem {
        int id;
        String name;
     
        public GroupItem(int id, String name) { this.id = id; this.name = name; } 
        @Override public String toString() { return name; }
        private int getId() { return id; }
    }
 
    /**
     * Renders rows from the same Vector as friendList. The items field and the ArrayAdapter's own
     * storage are the same object, so items.get lines up with getCount.
     */
    private class FriendsAdapter extends ArrayAdapter<RouteItem> {
        private Vector<RouteItem> items;
 
        public FriendsAdapter(Context context, int textViewResourceId, Vector<RouteItem> objects) {
                super(context, textViewResourceId, objects);
                this.items = objects;
        }

        /**
         * Reapplies the app language before building each row, because labels are fetched from the
         * locale manager for every row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                //Set application language
                AppMain.setConfiguration((Activity)Friends.this,null);
                
                // Reuses convertView when given one. That view may still show another friend, so
                // each visibility below is set in both branches.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row, null);
                }
                try{
                    RouteItem o = items.get(position);
                    if (o != null) {  
                    		// The item's count value is applied directly as the row's visibility.
                    		v.setVisibility(o.getCount());                    		
                    		final ImageView imgThumb = (ImageView) v.findViewById(R.id.photo);  
                    		imgThumb.setTag(o.getIndex());
                    		// The photo area is 60 dp square, so a density of 2.0 gives 120 px.
                    		imgThumb.getLayoutParams().width = (int)(60f * density);
                    		imgThumb.getLayoutParams().height = (int)(60f * density);
                    		
                    		imgThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    		imgThumb.setImageBitmap(o.getImage());
                    		// A tap on the avatar toggles follow for the ID stored in the view
                    		// tag. It saves the list the same way onContextItemSelected does and
                    		// rebuilds the avatar through refreshFriendRow.
                    		imgThumb.setOnClickListener(new View.OnClickListener(){
                            	
        						@Override
        						public void onClick(View v) {
        							//Toggle following
        							if(AppMain.visibleFriendIds.contains(Integer.parseInt(v.getTag().toString()))){
        								AppMain.visibleFriendIds.remove(Integer.parseInt(v.getTag().toString()));
        								SharedPreferences.Editor spe = AppMain.preferences.edit();
        								spe.putString("idFollowedFriends", AppMain.visibleFriendIds.toString().substring(1,AppMain.visibleFriendIds.toString().length() - 1));
        								spe.commit();
        								refreshFriendRow(Integer.parseInt(v.getTag().toString()));
        							}else{
                						AppMain.visibleFriendIds.add(Integer.parseInt(v.getTag().toString()));
        								SharedPreferences.Editor spe = AppMain.preferences.edit();
        								spe.putString("idFollowedFriends", AppMain.visibleFriendIds.toString().substring(1,AppMain.visibleFriendIds.toString().length() - 1));
        								spe.commit();
        								refreshFriendRow(Integer.parseInt(v.getTag().toString()));
        							}
        						}
                    		});
                    		// A long tap toggles the map pin and sets the map filter to ALL. The
                    		// sibling pin image in the same RelativeLayout is updated directly,
                    		// and the pins are not saved here.
                    		imgThumb.setOnLongClickListener(new View.OnLongClickListener(){
                            	
        						@Override
        						public boolean onLongClick(View v) {
        							//Toggle map pin
        							if(!AppMain.friendImageResIds.containsKey(Integer.parseInt(v.getTag().toString()))){
        								AppMain.friendImageResIds.put(Integer.parseInt(v.getTag().toString()), Integer.parseInt(v.getTag().toString()));
        								AppMain.filterMap = AppMain.MapFilter.ALL;
        							}else{
        								AppMain.friendImageResIds.remove(Integer.valueOf(Integer.parseInt(v.getTag().toString())));
        								AppMain.filterMap = AppMain.MapFilter.ALL;
        							}
        							
        					        ImageView ivPin = (ImageView)(((RelativeLayout)v.getParent()).findViewById(R.id.friend_pinimage));
        							if(!AppMain.friendImageResIds.containsKey(Integer.parseInt(v.getTag().toString()))){
        								ivPin.setImageDrawable(null);
        							}else{
        								ivPin.setImageDrawable(AppMain.getLocaleManager().getDrawable("red_pin"));
        							}
        							return true;
        						}
                    		});
                    		
                    		
                    		// The pin image mirrors whether this ID is currently in
                    		// AppMain.friendImageResIds.
                    		final ImageView imgMarker = (ImageView) v.findViewById(R.id.friend_pinimage); 
                    		if(!AppMain.friendImageResIds.containsKey(o.getIndex())){
                    			imgMarker.setImageDrawable(null);
                    		}else{
                    			imgMarker.setImageDrawable(AppMain.getLocaleManager().getDrawable("red_pin"));
                    		}
                    		
                    		final ImageView imgGroup = (ImageView) v.findViewById(R.id.group); 
                    		imgGroup.setImageBitmap(o.getIcon());
                    		final ImageView imgAngle = (ImageView) v.findViewById(R.id.angle);
                    		imgAngle.setImageBitmap(o.getThumbnail()); 
                    		// The arrow is hidden when the loader computed no distance, which
                    		// leaves the thumbnail null.
                    		if(o.getThumbnail() == null){
                    			imgAngle.setVisibility(View.GONE);
                    		}else{
                    			imgAngle.setVisibility(View.VISIBLE);
                    		}
                    		
                            final TextView fullname = (TextView) v.findViewById(R.id.fullname);                        
                            fullname.setText(o.getTitle());
                            // Empty text fields are hidden so the row collapses around them.
                            if(fullname.getText().equals("")){
                            	fullname.setVisibility(View.GONE);
                            }else{
                            	fullname.setVisibility(View.VISIBLE);
                            }

                            final TextView mynickname = (TextView) v.findViewById(R.id.mynickname);                        
                            mynickname.setText(o.getUrl());
                            if(mynickname.getText().equals("")){
                            	mynickname.setVisibility(View.GONE);
                            }else{
                            	mynickname.setVisibility(View.VISIBLE);
                            }
                            
                            final TextView tags = (TextView) v.findViewById(R.id.tags);                        
                            tags.setText(o.getDescription());
                            if(tags.getText().equals("")){
                            	tags.setVisibility(View.GONE);
                            }else{
                            	tags.setVisibility(View.VISIBLE);
                            }
                               
                            final TextView gname = (TextView) v.findViewById(R.id.groupname);                        
                            gname.setText(o.getSubtitle());
                           
                            
                            final TextView txtDistanceLabel = (TextView) v.findViewById(R.id.distanceLabel);                        
                            // The label is formatted with an empty argument and hidden together
                            // with the distance when the summary is empty.
                            txtDistanceLabel.setText(AppMain.getLocaleManager().getFormattedString("trackable_distancedescription",null,""));
                           
                            final TextView txtDistance = (TextView) v.findViewById(R.id.distance);                        
                            txtDistance.setText(o.getSummary());
                            if(o.getSummary().equals("")){
                            	txtDistance.setVisibility(View.GONE);
                            	txtDistanceLabel.setVisibility(View.GONE);
                            }else{
                            	txtDistance.setVisibility(View.VISIBLE);
                            	txtDistanceLabel.setVisibility(View.VISIBLE);
                            }
                            
                            final TextView distan = (TextView) v.findViewById(R.id.date);                        
                            distan.setText(o.getAddress());
                            if(distan.getText().equals("")){
                            	distan.setVisibility(View.GONE);
                            }else{
                            	distan.setVisibility(View.VISIBLE);
                            }
                            
                            final TextView addr = (TextView) v.findViewById(R.id.address);                        
                            addr.setText(o.getNotes());
                          		addr.setVisibility(View.VISIBLE);
                            // The address line is always visible. A blank or whitespace-only
                            // address falls back to the no-address text.
                            if(addr.getText().toString().trim().equals("")){
                                addr.setText(AppMain.getLocaleManager().getString("blackbox_noaddressavailable"));
                            }    
                            

                            try{	                            
	                            final CheckBox checkBox = (CheckBox) v.findViewById(R.id.selection);
	                            checkBox.setVisibility(View.VISIBLE);
	                            // The tag is set before setChecked. On a recycled row the listener
	                            // from the previous use may fire, but it then resolves to this
	                            // row's friend and only reapplies its current state.
	                            checkBox.setTag(o.getIndex());
	                            checkBox.setChecked(o.getSelected());
	                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(final CompoundButton buttonView,
							boolean isChecked) {
							// After each toggle the dashboard's follow button shows follow when
							// any selected friend is unfollowed, and unfollow otherwise. This is
							// the same rule toggleFollowSelected applies.
							findFriend((Integer)buttonView.getTag()).setSelected(isChecked);
							if(adapter != null){
							adapter.notifyDataSetChanged();
							}
							final LinearLayout dl = (LinearLayout)Friends.this.findViewById(R.id.dashboard_layout);		
							if(dl != null){	
								ToolbarButton follow = (ToolbarButton) dl.findViewById(R.id.item_friends_follow);
								if (follow != null) {
									if(hasUnfollowedSelected()){
										follow.setBackgroundResource(R.drawable.icon_mb_follow);		
										follow.setSharedText(AppMain.getLocaleManager().getString("trackables_followselected"));
									}else{
										follow.setBackgroundResource(R.drawable.icon_mb_unfollow);		
										follow.setSharedText(AppMain.getLocaleManager().getString("trackables_unfollowselected"));
									}
								}
							}
						};
	                            });	 
	                            
	                            // The whole holder forwards taps to the checkbox, which enlarges
	                            // the area that can be tapped.
	                            final LinearLayout checkboxHolder = (LinearLayout) v.findViewById(R.id.checkbox_holder);
	                            checkboxHolder.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										((CheckBox)((LinearLayout)v).findViewById(R.id.selection)).performClick();
									}
	                            });
                            }catch(Exception e){
                            	Log.e("ERROR",e.getMessage());
                            }	                            
                    }
                }catch(Exception e){
                    	Log.e("ERROR",e.getMessage());
                }
            return v;
        }
    }
	
	/**
	 * The new loader thread, named getFriendsData, is stored in loadThread before it starts, so
	 * from its first row it sees itself as the newest load.
	 */
	private void startLoading() {
        loadRunnable = new Runnable(){
            @Override
            public void run(){
            	loadFriends();
            }
        };
        Thread thread = new Thread(null, loadRunnable, "getFriendsData");
        loadThread = thread;
        thread.start();
	}
	
	/**
	 * Periodic in-place refresh run by FriendsRefreshHandler. It overwrites items by position
	 * rather than by ID, turns extra query rows into new items, and then drops items whose ID has
	 * left the database. Avatar state comes from getFriendVisibilityState, using the blackbox,
	 * ignition and timeout columns.
	 */
	private void loadFriendsData(){
		// Takes the newest loader at the moment it starts rather than its own thread, so the rows
		// it appends are kept only if no startLoading happened in the meantime.
		final Thread loader = loadThread;
		try{		
			String where = "";
			String orderClause = "";
			
			if(!searchText.equals("") || geonoteId != 0 ) {
				where = " WHERE ";
				
				if(geonoteId != 0){
					String friendIds = "";
					Cursor curFriends = RoutesService.database.query("SELECT friendId FROM FriendsToGeonote WHERE geonoteId=" + geonoteId + " AND enter=" + (geonoteEnter ? 1 : 0));
		            if (curFriends != null) {
		            	if (curFriends.getCount() > 0) {
		            		curFriends.moveToFirst();
			        		do{
			        			friendIds += curFriends.getInt(curFriends.getColumnIndex("friendId")) + ",";
			        		}while (curFriends.moveToNext());
						}
		            	curFriends.close();
		            }
		            friendIds = (friendIds.equals("") ? friendIds : friendIds.substring(0,friendIds.length() - 1));
		            where = " WHERE Friends.ID IN (" + friendIds + ")";
				}
				
				if(!searchText.equals("")){
					if(geonoteId != 0){
						where += " AND ";
					}
					
					String escapedSearch = searchText.replace("'", "''");
					where += "(Friends.myNickName LIKE '%" +  escapedSearch + "%' OR Friends.nickName LIKE '%" +  escapedSearch + "%' OR Friends.fullName LIKE '%" +  escapedSearch + "%' OR Friends.address LIKE '%" +  escapedSearch + "%' OR Friends.serial LIKE '%" +  escapedSearch + "%' OR Friends.licenseplate LIKE '%" +  escapedSearch + "%')";
				}				
			}
			
			if(!sortColumn.equals("")){
				String sort = sortReversed == 0 ? "ASC" : "DESC";
				if(sortColumn.equals("trackablename")){
					orderClause = " ORDER BY Friends.fullName " + sort;
				}else if(sortColumn.equals("licenseplate")){
					orderClause = " ORDER BY Friends.licenseplate " + sort;
				}else if(sortColumn.equals("drivername")){
					orderClause = " ORDER BY Friends.mynickName " + sort;
				}else if(sortColumn.equals("timestamp")){
					orderClause = " ORDER BY Friends.timestamp " + sort;
				}else if(sortColumn.equals("address")){
					orderClause = " ORDER BY Friends.address " + sort;
				}
				
			}
			
	        Cursor cursor = RoutesService.database.query("select Friends.ID, Friends.myNickName, Friends.nickName, Friends.fullName, Friends.lat, Friends.lng, Friends.timestamp, Friends.contactId, Friends.blocked, Friends.iconId, Friends.blackbox, Friends.ignition, Friends.timeout, Friends.address, Friends.licenseplate, Groups.name as groupName, Groups.fileName as fileName, Pictures.thumbnail, Pictures.orientation, P2.thumbnail as groupThumbnail from Friends LEFT JOIN Groups ON Friends.groupId=Groups.ID LEFT JOIN Pictures AS P2 ON Groups.pictureId=P2.ID LEFT JOIN Pictures ON Friends.pictureId=Pictures.ID" + where + orderClause);
	        if (cursor != null) {
	            if (cursor.getCount() > 0) {
	                cursor.moveToFirst();
	                int counter = 0;
	                do {                	          
	                		Boolean create = false;
		                	RouteItem route;		                	
		                	// For example, with 5 list items and 7 query rows, items 0 to 4 are
		                	// rewritten and two are appended. With 3 query rows, only items 0 to 2
		                	// are rewritten, items 3 and 4 keep their earlier content, and
		                	// removeDeletedFriends later drops any whose ID is gone from Friends.
		                	if(counter < friendList.size()){
		                		route = friendList.get(counter);
		                		counter++;
		                	}else{
		                		route = new RouteItem();
		                		create = true;
		                		counter++;
		                	}
	                  
		                	route.setIndex(cursor.getInt(cursor.getColumnIndex("ID")));
		                	
		                	// The timeout defaults to 600 when the column is null.
		                	int timeout = 600;
		            		if(!cursor.isNull(cursor.getColumnIndex("timeout"))){
		            			timeout = cursor.getInt(cursor.getColumnIndex("timeout"));
		            		}
		                	// Unlike loadFriends, the avatar state comes from
		                	// getFriendVisibilityState instead of just the follow flag.
		                	int resourceId = AppMain.getFriendVisibilityState(this, cursor.getInt(cursor.getColumnIndex("ID")), cursor.getLong(cursor.getColumnIndex("timestamp")), cursor.getInt(cursor.getColumnIndex("blackbox")), cursor.getInt(cursor.getColumnIndex("ignition")), timeout);
		                		                	 	      	 
		                	//Is thumbnail available?
		                	if(cursor.getBlob(cursor.getColumnIndex("thumbnail")) != null){
		                		Bitmap bitmap = AppMain.getPicture(cursor.getBlob(cursor.getColumnIndex("thumbnail")), 1, cursor.getInt(cursor.getColumnIndex("orientation")));	                		
		                	    route.setImage(AppMain.createFriendBitmap(this, bitmap, resourceId, true));
		                	}else if(!cursor.isNull(cursor.getColumnIndex("iconId")) && cursor.getInt(cursor.getColumnIndex("iconId")) != 0){
		                		int iconId = cursor.getInt(cursor.getColumnIndex("iconId"));
		                		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),this.getResources().getIdentifier("icon_friends" + iconId, "drawable", "de.talrovik.android.inviu.routes"));
								route.setImage(AppMain.createFriendBitmap(this, bitmap, resourceId, false));
		                	//is an icon name available?
		                	}else if(!cursor.isNull(cursor.getColumnIndex("fileName")) && !cursor.getString(cursor.getColumnIndex("fileName")).equals("")){
		                		String icon = "icon_" + cursor.getString(cursor.getColumnIndex("fileName"));
		                		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),this.getResources().getIdentifier(icon, "drawable", "de.talrovik.android.inviu.routes"));
								route.setImage(AppMain.createFriendBitmap(this, bitmap, resourceId, false));	
		                	//Fallback: no photo
		                	}else{
		                		Bitmap bitmap = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_no_photo")).getBitmap();
					        	route.setImage(AppMain.createFriendBitmap(this, bitmap, resourceId, false));	                		
		                	}
			                
			                route.setTitle(cursor.getString(cursor.getColumnIndex("fullName")));	
			                route.setUrl(cursor.getString(cursor.getColumnIndex("myNickName")));
			                route.setDescription(cursor.getString(cursor.getColumnIndex("nickName")));  
			                route.setNotes(cursor.getString(cursor.getColumnIndex("address")));
			                route.setIcon(groupIcons.get(cursor.getString(cursor.getColumnIndex("groupName"))));
			                route.setSubtitle(RouteDatabase.defaultGroupName(this, cursor.getString(cursor.getColumnIndex("groupName"))));
			                
				        	//Distance from current location
				        	Location currentLocation = new Location("");
			            	currentLocation.setLatitude(AppMain.emptyLocation.getLatitude());
				        	currentLocation.setLongitude(AppMain.emptyLocation.getLongitude());
				        	Location friendLocation = new Location("");
			            	friendLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
				        	friendLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));
				        	if((AppMain.emptyLocation.getLatitude() == 0 && AppMain.emptyLocation.getLongitude() == 0) || (cursor.getDouble(cursor.getColumnIndex("lat")) == 0 && cursor.getDouble(cursor.getColumnIndex("lng")) == 0)){
						      route.setSummary("");	          
						      route.setThumbnail((Bitmap) null);
				        	}else{
				        		Float distance = distanceBetween(currentLocation, friendLocation);
			                	route.setSummary(formatDistance(this,distance));	
				            	Float bearingOffset = bearingOffset(currentLocation, friendLocation);
			                	Bitmap bitmap = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_map_marker")).getBitmap();
			                	bitmap = AppMain.rotateAndScaleBitmap(bitmap, 30, bearingOffset);
				                route.setThumbnail(bitmap); 
				            }
			                
			                //Format the last position timestamp
		                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		                    sdf.setTimeZone(TimeZone.getDefault());
		              		if(!cursor.isNull(cursor.getColumnIndex("timestamp")) && cursor.getDouble(cursor.getColumnIndex("timestamp")) != 0){
		              			Date date = new Date(cursor.getLong(cursor.getColumnIndex("timestamp")));
		              			route.setAddress(sdf.format(date));
			                }else{
			                	route.setAddress("");
			                }
		              		
		              		NumberFormat numberFormat = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language", this.getResources().getConfiguration().locale.getLanguage())));
		              		numberFormat.setMinimumIntegerDigits(2); 
		              		numberFormat.setMinimumFractionDigits(6);
		              		numberFormat.setMaximumFractionDigits(6);
		              		String position = AppMain.getLocaleManager().getString("friends_lat") + ":" + numberFormat.format(cursor.getFloat(cursor.getColumnIndex("lat"))) + " " + AppMain.getLocaleManager().getString("friends_lng") + ":" + numberFormat.format(cursor.getFloat(cursor.getColumnIndex("lng")));
		              		if(!AppMain.preferences.getString("list_language", this.getResources().getConfiguration().locale.getLanguage()).equals("de")){
		              			position = position.replace(",", ".");
		              		}else{
		              			position = position.replace(".", ",");
		              		}
					        if(cursor.getDouble(cursor.getColumnIndex("timestamp")) != 0){
					        	route.setPhone(position);
					        }
					        
					      // New items are appended on the UI thread, under the same loadThread
					      // check as in loadFriends.
					      if(create && friendList != null){
                              synchronized (friendList) {
                            	  // Like loadFriends, new rows are appended on the UI thread.
                            	  addRowLater(route, loader);
                              }		
					      }                            
					      
					      // Repaints after every row so updates appear while the loop is still
					      // running.
					      this.runOnUiThread(refreshRunnable);	
	                } while(cursor.moveToNext());
	            }
	            cursor.close();
	        }
	         
	        // The prune is queued on the UI thread after the appends this pass queued, so it sees
	        // them.
	        removeDeletedFriends();
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
	    			if(adapter != null){
	    				adapter.notifyDataSetChanged();
	    			}
		       }
	        });
		}catch(Exception e){
			AppMain.logException(e);
		}
	}

	/**
	 * Rebuilds the avatar of one listed friend after its follow state changes, using the same
	 * source order as the loaders and the current visibility state. Other fields are left
	 * untouched, and nothing changes when the ID is in neither the database nor the list.
	 */
	private void refreshFriendRow(int id){
	   Cursor cursor = RoutesService.database.query("select Friends.ID, Friends.timestamp, Friends.contactId, Friends.blocked, Friends.iconId, Friends.blackbox, Friends.ignition, Friends.timeout, Groups.fileName as fileName, Pictures.thumbnail, Pictures.orientation from Friends LEFT JOIN Groups ON Friends.groupId=Groups.ID LEFT JOIN Pictures ON Friends.pictureId=Pictures.ID WHERE Friends.ID=" + id);
       if(cursor != null){
    	   if(cursor.getCount() != 0){
    		   cursor.moveToFirst();
    		   
    		   RouteItem route = findFriend(cursor.getInt(cursor.getColumnIndex("ID")));
	           int timeout = 600;
			   if(!cursor.isNull(cursor.getColumnIndex("timeout"))){
				   timeout = cursor.getInt(cursor.getColumnIndex("timeout"));
			   }
			   int resourceId = AppMain.getFriendVisibilityState(this, cursor.getInt(cursor.getColumnIndex("ID")), cursor.getLong(cursor.getColumnIndex("timestamp")), cursor.getInt(cursor.getColumnIndex("blackbox")), cursor.getInt(cursor.getColumnIndex("ignition")), timeout);
	           
			   // A friend that exists in the database but not in the list, for example one hidden
			   // by the search, is skipped.
			   if(route != null){
	        	   //Is thumbnail available?
	        	   if(cursor.getBlob(cursor.getColumnIndex("thumbnail")) != null){
	        		   Bitmap bitmap = AppMain.getPicture(cursor.getBlob(cursor.getColumnIndex("thumbnail")), 1, cursor.getInt(cursor.getColumnIndex("orientation")));	                		
	        		   route.setImage(AppMain.createFriendBitmap(this, bitmap, resourceId, true));
	               }else if(!cursor.isNull(cursor.getColumnIndex("iconId")) && cursor.getInt(cursor.getColumnIndex("iconId")) != 0){
	            	   int iconId = cursor.getInt(cursor.getColumnIndex("iconId"));
	            	   Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), this.getResources().getIdentifier("icon_friends" + iconId, "drawable", "de.talrovik.android.inviu.routes"));
	            	   route.setImage(AppMain.createFriendBitmap(this, bitmap, resourceId, false));
	               //is an icon name available?
	               }else if(!cursor.isNull(cursor.getColumnIndex("fileName")) && !cursor.getString(cursor.getColumnIndex("fileName")).equals("")){
	            	   String icon = "icon_" + cursor.getString(cursor.getColumnIndex("fileName"));
	            	   Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), this.getResources().getIdentifier(icon, "drawable", "de.talrovik.android.inviu.routes"));
	            	   route.setImage(AppMain.createFriendBitmap(this, bitmap, resourceId, false));	
	               //Fallback: no photo
	               }else{
	            	   Bitmap bitmap = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_no_photo")).getBitmap();
	            	   route.setImage(AppMain.createFriendBitmap(this, bitmap, resourceId, false));	                		
	               }
		        }
    	   }
       }

       cursor.close();
	   if(adapter != null){
		   adapter.notifyDataSetChanged();
	   }
	}

    /**
     * Stops both timers and sets their fields to null. The list is cleared and set to null under
     * its lock, so background code that checks for null leaves it alone.
     */
    @Override
    protected void onDestroy() {
    	friendsRefreshHandler.removeMessages(0);
    	friendsRefreshHandler= null;
    	addressHandler.removeMessages(0);
    	addressHandler = null;
    	synchronized (friendList) {
    		friendList.clear();
    		friendList = null;
    	}
    	adapter.clear();
    	adapter = null;
        super.onDestroy();
    
    }
    
    /**
     * Each message starts one load, and the thread schedules the next message when it finishes, so
     * the 10 s interval is counted from the end of a load.
     */
    class FriendsRefreshHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
    		// The field is null only after onDestroy, so a message already queued at that point
    		// ends the cycle.
    		if(friendsRefreshHandler == null){
    			return;
    		}
    		Thread thread = new Thread(new Runnable() {
    			@Override
	        	public void run() {
	    			loadFriendsData();
					schedule(10*1000);
	        	}
	        });
    		// Priority 4 is one step below Thread.NORM_PRIORITY, which is 5.
    		thread.setPriority(4);
    		thread.start();
        }
        /**
         * Removing any pending message 0 first keeps at most one refresh queued. For example, the
         * refresh button's schedule(100) replaces a pending 10 s tick.
         */
        public void schedule(long timeOffset) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), timeOffset);
        }
    }
    
    
    /**
     * Works the same way as FriendsRefreshHandler, except that updateMissingAddresses schedules
     * the next run itself.
     */
    class AddressHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
    		Thread thread = new Thread(new Runnable() {
    			@Override
	         public void run() {
	    			updateMissingAddresses();
	         }
	     });
    		thread.setPriority(4);
    		thread.start();
        }
        public void schedule(long timeOffset) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), timeOffset);
        }
    }
       
	/**
	 * Runs on the UI thread and makes one query per list item. Items whose ID is no longer in
	 * Friends are removed. A removed friend that was pinned is also unpinned and saved, and its
	 * cached name, position, bitmap and count are dropped. If it is AppMain.friendId, that value
	 * and routeItems are reset.
	 */
	private void removeDeletedFriends(){
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {		
		         if (friendList != null) {
                     synchronized (friendList) {
                    	 //Remove deleted friends
                    	 Iterator<RouteItem> iter = friendList.iterator();
                    	 while (iter.hasNext()){
                    		 RouteItem Route = iter.next();
                    			Cursor cursor = RoutesService.database.query("SELECT ID FROM Friends WHERE ID=" + Route.getIndex());
                        		if(cursor.getCount() == 0){
        	                    		// Only pinned friends trigger the map cleanup. Exceptions
        	                    		// from the cache removals are ignored so the item is still
        	                    		// removed.
        	                    		if(AppMain.friendImageResIds.get(Route.getIndex()) != null){
        									AppMain.friendImageResIds.remove(Integer.valueOf(Route.getIndex()));
        									AppMain.saveSelectedFriends();
        									try{
        										AppMain.friendNames.remove(Integer.valueOf(Route.getIndex()));
            	                    			AppMain.friendPositions.remove(Integer.valueOf(Route.getIndex()));
            	                    			AppMain.bitmapById.remove(Integer.valueOf(Route.getIndex()));
            	                    			AppMain.countById.remove(Integer.valueOf(Route.getIndex()));
            	                    			if(AppMain.friendId == Route.getIndex()){
            	                    				AppMain.friendId = 0;
            	                    				AppMain.routeItems.clear();
            	                    			}
        									}catch(Exception e){}
        	                    		}
        	                    		iter.remove();
                        		}	
        	                    cursor.close();
                    	 }
                     }
                 }
		     }
		}); 
	}    
	
	/**
	 * Maps each group name to the drawable icon_<fileName>. When two groups share a name, the
	 * later row wins.
	 */
	private void loadGroupIcons(){
	    if (RoutesService.database == null){
	        RoutesService.database = new RouteDatabase();
	    }
        Cursor cursor = RoutesService.database.query("select Groups.name as groupName, Groups.fileName as fileName from Groups");
        if (cursor != null){
            if (cursor.getCount() > 0){
                cursor.moveToFirst();              
                do{             	
    		        String icon = "icon_" + cursor.getString(cursor.getColumnIndex("fileName"));
               		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),this.getResources().getIdentifier(icon, "drawable", "de.talrovik.android.inviu.routes"));
               		groupIcons.put(cursor.getString(cursor.getColumnIndex("groupName")), bitmap);
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
	}
	
	/**
	 * Reverse geocodes each friend that has non-zero coordinates and no address, saves the result,
	 * and then schedules the next scan in 30 s. A failing scan is logged and does not prevent the
	 * rescheduling.
	 */
	private void updateMissingAddresses(){
		//Search for empty addresses with coordinate
		try{
            Cursor cursor = RoutesService.database.query("SELECT ID, lat, lng FROM Friends WHERE lat<>0 AND lng<>0 AND (address IS NULL OR address='')" );
            if (cursor != null){
                if (cursor.getCount() > 0){
                    cursor.moveToFirst();              
                    do{   
                    	// GeoPoint takes microdegrees, so 52.52 becomes 52520000. Multiplying and
                    	// then casting to int truncates any further digits.
                    	GeoPoint geoPoint = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6),(int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));  
                    	String address = RoutesService.reverseGeocode(geoPoint, false, false, false);
                    	RoutesService.database.updateFriendAddress(cursor.getInt(cursor.getColumnIndex("ID")), address);
                    } while(cursor.moveToNext());
                }
                cursor.close();
            }       
		}catch(Exception e){
			AppMain.logException(e);
		}
		
		// Once onDestroy has set addressHandler to null, this call throws, the catch logs it, and
		// no further scan is scheduled.
		try{
		   //Schedule next address update
		   addressHandler.schedule(30*1000);
		}catch(Exception e){
			AppMain.logException(e);
		}
	}
	
	/**
	 * The search key toggles the box, then default handling continues.
	 */
	@Override
	public boolean onSearchRequested() {
		toggleSearchBox();

		return super.onSearchRequested();
	}
	
	/**
	 * Opens the sort chooser. Each table row is tagged with a sort key. The row matching
	 * sortColumn is checked and its arrow and text follow sortReversed, while the other rows show
	 * the direction given by which image is visible.
	 */
	private void showSortDialog(){
	    DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);		
		float densityDpi = metrics.density;
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The popup width is 309.33 dp converted to pixels, so a density of 2.0 gives 618 px.
		sortPopup = new PopupWindow(inflater.inflate(R.layout.trackablessortdialog, null, false),(int)(densityDpi * 309.33), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		Resources.Theme theme = this.getResources().newTheme();
		theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
		TypedArray ta2 = theme.obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
		Drawable drawable = ta2.getDrawable(0);
		sortPopup.setBackgroundDrawable(drawable);
		
		try{
			sortPopup.showAtLocation((View) this.findViewById(R.id.listView), Gravity.CENTER, 0, 0 );
	    }catch(Exception e){
	    	AppMain.logException(e);
	    }
	    
	    final LinearLayout llBorder = (LinearLayout)sortPopup.getContentView().findViewById(R.id.llBorder);
	    llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
	    
	    Button btnSet = (Button)sortPopup.getContentView().findViewById(R.id.btnSet);
	    btnSet.setText(AppMain.getLocaleManager().getString("trackables_sortdialog_ok"));
	    btnSet.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
	    
	    btnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{	                
	                // Take the checked row as the sort column
	                TableLayout tl = (TableLayout)sortPopup.getContentView().findViewById(R.id.sorttable);
	                // The loop covers every table child except the last one. The first checked row
	                // gives the column, and a visible ascending image gives direction 0. When no
	                // row is checked the sort stays as it was, but the list is still reloaded.
	                for(int i = 0; i < (tl.getChildCount() - 1); i++){
						TableRow row = (TableRow) tl.getChildAt(i);
						CheckBox cb = (CheckBox)row.findViewById(R.id.radio_selection);
						if(cb.isChecked()){
							ImageView asc = (ImageView) row.findViewById(R.id.sortorderascending);
							ImageView desc = (ImageView) row.findViewById(R.id.sortorderdescending);	
							// The row's tag must equal one of the keys the loaders recognise, or
							// the load runs without an ORDER BY.
							sortColumn = (String)row.getTag();
							if(asc.getVisibility() == View.VISIBLE){
								sortReversed = 0;
							}else{
								sortReversed = 1;
							}
							break;
						}
	                }	
	                
					sortPopup.dismiss();

					refreshList();
				}catch(Exception e){
	    		    Log.e(getClass().getName(), "Error during POI saving", e);
				}
			}
    	});
	    
	    Button btnCancel = (Button)sortPopup.getContentView().findViewById(R.id.btnCancel);	    
	    btnCancel.setText(AppMain.getLocaleManager().getString("trackables_sortdialog_cancel"));
	    btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
	    btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortPopup.dismiss();
			}
    	});
	    
	    TableLayout tl = (TableLayout)sortPopup.getContentView().findViewById(R.id.sorttable);
	    TextView titleLabel = (TextView)sortPopup.getContentView().findViewById(R.id.titleLabel);
	    titleLabel.setText(AppMain.getLocaleManager().getString("trackables_sortdialog_title"));
	    
	    TableRow r = (TableRow)tl.findViewById(R.id.trackablename);
	    TextView t = (TextView)r.findViewById(R.id.title);
	    t.setText(AppMain.getLocaleManager().getString("trackables_sortdialog_trackablename"));
        t = (TextView)r.findViewById(R.id.sortordertext);
	    t.setText(AppMain.getLocaleManager().getString("trackables_sortdialog_sortorder"));
        ImageView iv = (ImageView)r.findViewById(R.id.sortorderascending);
        iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("asc_trackable"));
        iv = (ImageView)r.findViewById(R.id.sortorderdescending);
        iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("desc_trackable"));
        
	    r = (TableRow)tl.findViewById(R.id.licenseplate);
	    t = (TextView)r.findViewById(R.id.title);
	    t.setText(AppMain.getLocaleManager().getString("trackables_sortdialog_licenseplate"));
	    t = (TextView)r.findViewById(R.id.sortordertext);
	    t.setText(AppMain.getLocaleManager().getString("trackables_sortdialog_sortorder"));
        iv = (ImageView)r.findViewById(R.id.sortorderascending);
        iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("asc_license"));
        iv = (ImageView)r.findViewById(R.id.sortorderdescending);
        iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("desc_license"));	
        
	    r = (TableRow)tl.findViewById(R.id.drivername);
	    t = (TextView)r.findViewById(R.id.title);
	    t.setText(AppMain.getLocaleManager().getString("trackables_sortdialog_drivername"));
	    t = (TextView)r.findViewById(R.id.sortordertext);
	    t.setText(AppMain.getLocaleManager().getString("trackables_sortdialog_sortorder"));
        iv = (ImageView)r.findViewById(R.id.sortorderascending);
        iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("asc_driver"));
        iv = (ImageView)r.findViewById(R.id.sortorderdescending);
        iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("desc_driver"));	
        
	    r = (TableRow)tl.findViewById(R.id.timestamp);
	    t = (TextView)r.findViewById(R.id.title);
	    t.setText(AppMain.getLocaleManager().getString("trackables_sortdialog_timestamp"));
	    t = (TextView)r.findViewById(R.id.sortordertext);
	    t.setText(AppMain.getLocaleManager().getString("trackables_sortdialog_sortorder"));
        iv = (ImageView)r.findViewById(R.id.sortorderascending);
        iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("asc_timestamp"));
        iv = (ImageView)r.findViewById(R.id.sortorderdescending);
        iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("desc_timestamp"));
        
	    r = (TableRow)tl.findViewById(R.id.address);
	    t = (TextView)r.findViewById(R.id.title);
	    t.setText(AppMain.getLocaleManager().getString("trackables_sortdialog_address"));
	    t = (TextView)r.findViewById(R.id.sortordertext);
	    t.setText(AppMain.getLocaleManager().getString("trackables_sortdialog_sortorder"));
        iv = (ImageView)r.findViewById(R.id.sortorderascending);
        iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("asc_house"));
        iv = (ImageView)r.findViewById(R.id.sortorderdescending);
        iv.setImageDrawable(AppMain.getLocaleManager().getDrawable("desc_house"));
        
	    // Uses the same loop bounds as the Set handler, so both read the same option rows.
	    for(int i = 0; i < (tl.getChildCount() - 1); i++){
			TableRow row = (TableRow) tl.getChildAt(i);
			ImageView asc = (ImageView) row.findViewById(R.id.sortorderascending);
			ImageView desc = (ImageView) row.findViewById(R.id.sortorderdescending);	
			TextView text = (TextView) row.findViewById(R.id.sortordertext);
			if(asc.getVisibility() == View.VISIBLE){
				text.setText(AppMain.getLocaleManager().getFormattedString("trackables_sortdialog_sortorder",null,AppMain.getLocaleManager().getString("trackables_sortdialog_ascending")));
			}else{
				text.setText(AppMain.getLocaleManager().getFormattedString("trackables_sortdialog_sortorder",null,AppMain.getLocaleManager().getString("trackables_sortdialog_descending")));
			}
			// Only the row whose tag equals the current sortColumn is checked, with its direction
			// forced to match sortReversed.
			if(((String)row.getTag()).equals(sortColumn)){
				CheckBox cb = (CheckBox)row.findViewById(R.id.radio_selection);
				cb.setChecked(true);
				if(sortReversed == 0){
					asc.setVisibility(View.VISIBLE);
					desc.setVisibility(View.GONE);	
					text.setText(AppMain.getLocaleManager().getFormattedString("trackables_sortdialog_sortorder",null,AppMain.getLocaleManager().getString("trackables_sortdialog_ascending")));
				}else{
					desc.setVisibility(View.VISIBLE);
					asc.setVisibility(View.GONE);
					text.setText(AppMain.getLocaleManager().getFormattedString("trackables_sortdialog_sortorder",null,AppMain.getLocaleManager().getString("trackables_sortdialog_descending")));
				}
			}
	    }
	}
	
	/**
	 * Flips the direction of the row that contains the clicked view. Exactly one of the ascending
	 * and descending images stays visible, the text is updated to match, and Set reads which image
	 * is visible.
	 */
	public void clickSortOrder(View v){
		// The clicked view sits two levels below its TableRow.
		TableRow tr = (TableRow)v.getParent().getParent();
		ImageView asc = (ImageView)tr.findViewById(R.id.sortorderascending);
		ImageView desc = (ImageView)tr.findViewById(R.id.sortorderdescending);
		TextView text = (TextView)tr.findViewById(R.id.sortordertext);
		if(asc.getVisibility() == View.VISIBLE){
			desc.setVisibility(View.VISIBLE);
			asc.setVisibility(View.GONE);
			text.setText(AppMain.getLocaleManager().getFormattedString("trackables_sortdialog_sortorder",null,AppMain.getLocaleManager().getString("trackables_sortdialog_descending")));
		}else{
			desc.setVisibility(View.GONE);
			asc.setVisibility(View.VISIBLE);
			text.setText(AppMain.getLocaleManager().getFormattedString("trackables_sortdialog_sortorder",null,AppMain.getLocaleManager().getString("trackables_sortdialog_ascending")));
		}
	}

	/**
	 * Unchecks every option row and then checks the clicked box, so the checkboxes act as a radio
	 * group.
	 */
	public void clickRadioSelection(View v){
		TableLayout tl = (TableLayout)v.getParent().getParent();

		for(int i = 0; i < (tl.getChildCount() - 1); i++){
			TableRow row = (TableRow) tl.getChildAt(i);
			CheckBox cb = (CheckBox)row.findViewById(R.id.radio_selection);
			cb.setChecked(false);
		}
		
		((CheckBox)v).setChecked(true);		
	}
	
	/**
	 * While the box is hidden its text still filters the list, because searchText is changed only
	 * by typing.
	 */
	private void toggleSearchBox(){
	    //apply settings
	    AppMain.setConfiguration(this,null);
	    EditText searchBox = ((EditText)this.findViewById(R.id.search));
	    // Hides the box and the keyboard when the box is visible. Otherwise it shows the box,
	    // focuses it and forces the keyboard open.
	    if(searchBox.getVisibility() == View.VISIBLE){
	    	searchBox.setVisibility(View.GONE);
			((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    }else{
	    	searchBox.setVisibility(View.VISIBLE);
	    	searchBox.requestFocus();
			((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchBox, InputMethodManager.SHOW_FORCED);
	    }
	}
	
	/**
	 * On a configuration change the layout is chosen again, the toolbar and list wiring are redone
	 * on the new views, and the rows are reloaded.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		if ( display.getWidth() > display.getHeight()) {
		    setContentView(R.layout.friendslist_land);
		} else {
		    setContentView(R.layout.friendslist);
		}
		
		toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);
        updateToolbar();
        setupListViews();
        
        refreshList();
        
		// The open editor belongs to the replaced views, so it is closed and reopened for the same
		// friend, or as a new blank editor.
		if(friendPopup != null && friendPopup.isShowing()){
			// A new friend has no ID tag yet
			Object serialTag = ((EditText)friendPopup.getContentView().findViewById(R.id.txtSerial)).getTag();
			int id = serialTag != null ? (Integer) serialTag : 0;
			friendPopup.dismiss();
			friendPopup = null;
			showFriendDialog(id, false);
		}
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Before leaving a friends or geonote picking instance, returns the selection to the caller.
	 */
	@Override
	public void onBackPressed(){
		// Result 4 carries "friendIds" such as "3,7" along with the target geonote and flag.
		// Result 99999 with an empty intent means nothing was selected.
		if(fromGeonotes || fromFriends){
    		String idList = "";
			for(Enumeration<RouteItem> e = friendList.elements(); e.hasMoreElements();){
				RouteItem route = (RouteItem)e.nextElement();
				if(route.getSelected()){
					idList += route.getIndex() + ",";
				}
			}
				        						
			if(idList.length() > 0){
				idList = idList.substring(0,idList.length() - 1);
				Intent result = new Intent();
				result.putExtra("friendIds", idList);
				result.putExtra("geonoteId", geonoteId2);
				result.putExtra("geonoteEnter", geonoteEnter2);
				setResult(4, result);
			}else{  			        
		        Intent data = new Intent();
	            setResult(99999, data);
			}
		}

		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {		
		// Back first closes an open toolbar panel. Only when no panel is open does it reach the
		// normal back handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && toolbar != null && toolbar.isAnyPanelVisible()){
			toolbar.hideNavigationAndDashboard();
			return true;
		}else{
		    return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // internal Toolbar
	    if(keyCode == KeyEvent.KEYCODE_MENU){
	    	// The menu key opens the app's own menu through the toolbar instead of the system
	    	// options menu.
	    	AppMain.openAppMenu(this, toolbar);
	    	return true;
	    }else{
		    return super.onKeyDown(keyCode, event);
	    }
	}
	
	/**
	 * True when any selected row is not followed. For example, selected rows 3 (followed) and 7
	 * (not followed) give true.
	 */
	private boolean hasUnfollowedSelected(){
		for (RouteItem item : friendList) {
	       	if(item.getSelected()){
	       		if(AppMain.visibleFriendIds.contains(item.getIndex())){
	       			continue;
	       		}
	       		return true;
	       	}
		}
		return false;
	}
	
	/**
	 * Decides once at the start: if any selected friend is unfollowed, every selected friend is
	 * followed; otherwise every selected friend is unfollowed. Then all rows are deselected, the
	 * pins are cleared and the select button is reset.
	 */
	private void toggleFollowSelected(){
		// Computed before the loop, so changing the follow state inside the loop cannot flip the
		// decision halfway through.
		boolean follow = this.hasUnfollowedSelected();
		for (RouteItem item : this.friendList) {
	       	if(item.getSelected()){
		    	if(follow){			
	    			AppMain.visibleFriendIds.add(item.getIndex());
					SharedPreferences.Editor spe = AppMain.preferences.edit();
					spe.putString("idFollowedFriends", AppMain.visibleFriendIds.toString().substring(1,AppMain.visibleFriendIds.toString().length() - 1));
					spe.commit();
				}else{												
					AppMain.visibleFriendIds.remove(item.getIndex());
					SharedPreferences.Editor spe = AppMain.preferences.edit();
					spe.putString("idFollowedFriends", AppMain.visibleFriendIds.toString().substring(1,AppMain.visibleFriendIds.toString().length() - 1));
					spe.commit();
				}
	           	refreshFriendRow(item.getIndex());	
	       	}
		}
		// Runs on the UI thread, so each deselect action runs at once, before the pins are cleared
		// and the toolbar is updated.
		synchronized (friendList) {        	
			for (RouteItem item : friendList) {
				final RouteItem routeItem = item;
				this.runOnUiThread(new Runnable(){
					@Override public void run(){
						routeItem.setSelected(false);
					};
		        });
		        this.runOnUiThread(refreshRunnable);	
			}	
       }
       // Clearing the selection also removes every map pin and saves the empty set, the same as
       // the deselect-all button.
       AppMain.friendImageResIds.clear();
       AppMain.saveSelectedFriends();
     
       allSelected = false;
       
       updateToolbar();
    
	}
}
