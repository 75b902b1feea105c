/*
 * Lists the stored status texts (Jobs rows of type 'S') as table rows and lets the user send one
 * as a message linked to the parentId passed in the starting intent. onStart wires the new-message
 * field and runs loadStatusTexts, which queries the database on a background thread and hands view
 * changes to the UI thread through the shared Handler. The static sortField and sortOrder, chosen
 * in the sort popup, feed the ORDER BY clause of that query and keep their values across instances
 * of the activity. Tapping a row or its icon opens an edit dialog whose send button calls
 * sendMessage and finishes; a long press on the icon sends the stored text unchanged.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;

public class StatusText extends Activity{
	TableLayout statusList;
	PopupWindow sortPopup;
	Handler handler = new Handler();
	/**
	 * Sort column key: only "text" adds an ORDER BY, so any other value, including "", leaves the
	 * query unsorted. Being static, the choice outlives this activity instance.
	 */
	static String sortField = "text";
	/**
	 * 0 sorts ascending and any other value descending; it starts at 1, so the first load sorts by
	 * upper-cased text in descending order.
	 */
	static int sortOrder = 1;
	/**
	 * Incremented before each send that carries a given text. Its string form becomes insertJob's
	 * second argument for a stored job, or its third when there is no job. Static and only held in
	 * memory, so it starts again at 0 in a new process.
	 */
	public static int messageCounter = 0;
	Boolean loaded = false; 
	Dialog pendingDialog = null;
	Dialog activeDialog = null;
	/**
	 * Set to the row last tapped; static, so all instances share it.
	 */
	static TableRow selectedRow;
	/**
	 * Job ID each sent message is linked to; read from the "parentId" intent extra and left at 0
	 * when there are no extras.
	 */
	int parentId = 0;  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences must exist before onStart reads toggle_screenstate; when another screen has
		// already set them, they are reused.
		if(AppMain.preferences == null){
			AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
			AppMain.prefsEditor = AppMain.preferences.edit();	
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.statustexts);
		
		if(AppMain.preferences == null){
			AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
        
		// Every query here goes through RoutesService.database, so it is created when no service
		// has set it yet.
		if(RoutesService.database == null){
			RoutesService.database = new RouteDatabase();
		}
		
		AppMain.setConfiguration(this,getIntent());
		if(getIntent().getExtras()!=null){
			parentId = getIntent().getExtras().getInt("parentId",0);
		}
		
		
	}
	
	@Override
	public void onStart() {
		
		// The keep-screen-on preference is applied on every start, so a change made in the options
		// takes effect on return.
		Options.setKeepScreenOn(this, AppMain.preferences.getBoolean("toggle_screenstate", false));
		
		super.onStart();
		
		AppMain.setConfiguration(this,getIntent());
		
		EditText message = (EditText) findViewById(R.id.newMessage);
		message.setHint(AppMain.getLocaleManager().getString("statustext_newmessage_hint"));
		message.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		// Tapping the field opens the edit dialog with job 0, so the text is sent as a new message
		// numbered by messageCounter instead of reusing a stored job.
		message.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog(0);
			}
		});
		statusList = (TableLayout) findViewById(R.id.statuslist);
		
		// Column 1 may both shrink and stretch, so it takes the spare width and wraps when the row
		// is too wide.
		statusList.setColumnShrinkable(1,true);
		
		statusList.setColumnStretchable(1, true);
		
		setTitle(AppMain.getLocaleManager().getString("statustext_title"));
		
		// Runs on every start, so coming back to this screen rebuilds the list from the database.
		loadStatusTexts();
	}
		


	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		
		AppMain.setConfiguration(StatusText.this,null);
		
		// Clearing first keeps the sort item from being added again each time the menu is
		// prepared.
		menu.clear();
		
		// Item id 100 is the value onOptionsItemSelected matches to open the sort popup.
		menu.add(0,100,0, AppMain.getLocaleManager().getString("statustext_sort")).setIcon(android.R.drawable.ic_menu_sort_by_size);
		return(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try{
			AppMain.setConfiguration(StatusText.this,null);
			
			if(item.getItemId() == 100){
				showSortDialog();
				return(true);
			}
		}catch(Exception e){
			AppMain.logException(e);
		}
		
		return(false);
	}
	
	/**
	 * Rebuilds the whole list from the database; it is called from onStart and again after a new
	 * sort is set.
	 */
	private void loadStatusTexts(){
		
		new Thread( new Runnable(){
			public void run(){
				try{
					Cursor datacursor = null; 
					

					AppMain.setConfiguration(StatusText.this,null);
					
					// The Handler runs posts in the order they are made, so this clear runs before
					// any row posted below, and old rows go before new ones arrive.
					handler.post(new Runnable(){
						public void run(){
							statusList.removeAllViews();
						}
					});
					
					String query = "";
					// Example: sortField "text" with sortOrder 0 gives " ORDER BY
					// UPPER(Jobs.messageText) ASC"; with sortOrder 1 it ends in DESC. UPPER makes
					// the order ignore case.
					if(!sortField.equals("")){
						String sortOrderText = "DESC";
						if(sortOrder == 0){
							sortOrderText = "ASC";
						}
						if(sortField.equals("text")){
							query = " ORDER BY UPPER(Jobs.messageText) "+sortOrderText;
						}
					}
					
					datacursor = RoutesService.database.query("Select * FROM Jobs WHERE type='S'"+query); 
					
					// With no rows nothing is added here; showNoStatusTexts, posted below, then
					// finds the empty table and shows the placeholder.
					if(datacursor==null || datacursor.getCount()==0){
					}else{
						
						datacursor.moveToFirst();	
						
						do{
							final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// Rows are inflated and configured on this thread and only attached on
							// the UI thread, by a post made once the row is set up (the handler may
							// run at once).
							final TableRow statusRow = (TableRow) inflater.inflate(R.layout.statustext_row, null);
							statusRow.setOnClickListener(new OnClickListener(){
								public void onClick(View view){
									try{
									    selectedRow = (TableRow) view;
										// The tag holds the job ID set below as an Integer, so it
										// is read back through toString.
										int jobId = Integer.parseInt(selectedRow.getTag().toString());
										showEditDialog(jobId);
									}catch(Exception e){
										AppMain.logException(e);
									}
								}
							});		
							// The row, its image and its checkbox each carry the job ID as tag, so
							// every listener reads the ID from the view it receives.
							statusRow.setTag(datacursor.getInt(datacursor.getColumnIndex("ID")));
							
							final ImageView img = (ImageView) statusRow.findViewById(R.id.statustext_image); 
							img.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_status_text"));
							img.setTag(datacursor.getInt(datacursor.getColumnIndex("ID")));
							img.setOnClickListener(new OnClickListener(){
								public void onClick(View view){
									try{
									int jobId = Integer.parseInt(view.getTag().toString());
									showEditDialog(jobId);
									}catch(Exception e){
										AppMain.logException(e);
									}
								}
							});
							// Sends the stored text unchanged (message null) and closes the
							// screen; returning true consumes the press so no click follows it.
							img.setOnLongClickListener(new OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									int jobId = Integer.parseInt(((ImageView) v).getTag().toString());
									sendMessage(jobId, null, parentId);
									
									StatusText.this.finish();
									return true;
								}
							});
							
							final TextView messageView = (TextView) statusRow.findViewById(R.id.statustext_text);
							final String messageText = datacursor.getString(datacursor.getColumnIndex("messageText"));
							handler.post(new Runnable(){
								public void run(){
									 // A text that is empty hides its view, so the row shows only
									 // the icon and checkbox.
									 if(!messageText.equals("")){
										 messageView.setText(messageText);
									 }else{
										 messageView.setVisibility(TextView.GONE);
									 }
								}
							});

							
							final CheckBox checkbox = (CheckBox) statusRow.findViewById(R.id.statustext_checkbox);
							checkbox.setTag(datacursor.getInt(datacursor.getColumnIndex("ID")));
							checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton arg0, boolean checked) {
									
								}
							});

							final LinearLayout checkboxHolder = (LinearLayout) statusRow.findViewById(R.id.checkbox_holder);
							// Tapping the holder clicks the checkbox inside it, so the whole
							// holder area acts as the touch target.
							checkboxHolder.setOnClickListener(new OnClickListener(){
								public void onClick(View view){
									((CheckBox) ((LinearLayout) view).findViewById(R.id.statustext_checkbox)).performClick();
								}
							});
							
							checkbox.setVisibility(CheckBox.VISIBLE);
							
							handler.post(new Runnable(){
								public void run(){
									statusList.addView(statusRow);
								}
							});
							// A 1-pixel grey separator row follows each status row, so every text
							// adds two children to the table; for example, 3 texts give 6
							// children.
							final TableRow row = new TableRow(StatusText.this);
							row.setBackgroundColor(0xFFCCCCCC);
							row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							row.setMinimumHeight(1);
							handler.post(new Runnable(){
								public void run(){
									statusList.addView(row);
								}
							});

						}while(datacursor.moveToNext());					
					}
					
					datacursor.close();
					
					// Posted after every row post, so the title and the placeholder check run only
					// once the whole list is on screen.
					handler.post(new Runnable(){
						public void run(){
							setTitle(AppMain.getLocaleManager().getString("statustext"));
							showNoStatusTexts();
						}
					});
					
				}catch(Exception e){
					// An error is logged and the list stays as far as it was built.
					Log.e(this.getClass().getName(),"Error during creating a StatusText list",e);
					AppMain.logException(e);
				}
			}
		}).start();
	}
	
	/**
	 * Runs on the UI thread after all row posts. Each text adds a row and a separator, so fewer
	 * than two children means no text was listed. The empty first TextView takes column 0, which
	 * places the bold message in the stretchable column 1.
	 */
	private void showNoStatusTexts(){
		AppMain.setConfiguration(StatusText.this,null);
		
		if(statusList.getChildCount()<2){
			final TableRow row = new TableRow(this);
			row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			row.setHorizontalGravity(Gravity.CENTER);
			statusList.addView(row);
			
			TextView text = new TextView(this);
			row.addView(text);

			text = new TextView(this);
			text.setTypeface(Typeface.DEFAULT_BOLD);
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			text.setTextColor(0xFFFFFFFF);
			text.setTextSize(16);
			text.setText(AppMain.getLocaleManager().getString("nostatustexts"));
			row.addView(text);
		}	
	}	
	
	/**
	 * Builds the sort popup, checks the option row that matches sortField and shows its arrow from
	 * sortOrder. The set button writes the choice back into the statics and reloads.
	 */
	private void showSortDialog(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float menuScaleFactor = metrics.density;
		View view = inflater.inflate(R.layout.statustextsortdialog, null, false);
		
		// Width is 309.33 density-independent pixels scaled to the screen; at density 1.5 this is
		// 463.995, which intValue truncates to 463 pixels.
		sortPopup = new PopupWindow(view,Double.valueOf(menuScaleFactor*309.33).intValue(),LayoutParams.WRAP_CONTENT, true);
		Resources.Theme theme = getResources().newTheme();
		// Uses the window background of the translucent no-title theme as the popup's background
		// drawable.
		theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
		TypedArray a = theme.obtainStyledAttributes(
		        new int[] {
		                android.R.attr.windowBackground});
		sortPopup.setBackgroundDrawable(a.getDrawable(0));
		
		try{
			// A failure to show is only logged; the setup below still runs on the popup.
			sortPopup.showAtLocation((View) findViewById(R.id.statuslist), Gravity.CENTER, 0, 0);
		}catch(Exception e){
			AppMain.logException(e);
		}
		
		LinearLayout llBorder = (LinearLayout) sortPopup.getContentView().findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
		
		Button setButton = (Button) sortPopup.getContentView().findViewById(R.id.btnSet);
		setButton.setText(AppMain.getLocaleManager().getString("statustext_sortdialog_ok"));
		setButton.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		setButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				try{
					TableRow row = null;

					TableLayout sortTable = (TableLayout) sortPopup.getContentView().findViewById(R.id.sorttable);
					// The loop stops before the table's last child, so that child is never read as
					// an option row. The first checked row gives sortField from its tag, and a
					// visible ascending icon gives order 0, otherwise 1.
					for(int i = 0; i < sortTable.getChildCount()-1; i++){
						row = (TableRow) sortTable.getChildAt(i);
						CheckBox checkbox = (CheckBox) row.findViewById(R.id.radio_selection);
						if(checkbox.isChecked()){
							ImageView ascending = (ImageView) row.findViewById(R.id.sortorderascending);
							ImageView descending = (ImageView) row.findViewById(R.id.sortorderdescending);
							sortField = (String)row.getTag();
							if(ascending.getVisibility() == ImageView.VISIBLE){
								sortOrder = 0;
							}else{
								sortOrder = 1;
							}	
							break;
						}
					}	
					
					// Dismissed before the reload, which reads the new static values when it
					// builds its query.
					sortPopup.dismiss();
					loadStatusTexts();
					
				}catch(Exception ex){
					Log.e(this.getClass().getName(),"Error",ex);
				}
			}
		});

		Button cancelButton = (Button) sortPopup.getContentView().findViewById(R.id.btnCancel);
		cancelButton.setText(AppMain.getLocaleManager().getString("statustext_sortdialog_cancel"));
		cancelButton.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		cancelButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				sortPopup.dismiss();
			}						
		});

		
			
			TableLayout sortTable = (TableLayout) sortPopup.getContentView().findViewById(R.id.sorttable);
			
			TextView titleLabel = (TextView) sortPopup.getContentView().findViewById(R.id.titleLabel);
			titleLabel.setText(AppMain.getLocaleManager().getString("statustext_sortdialog_title"));
			
			// Labels the "text" option row and gives it letter icons for the two sort directions.
			TableRow row = (TableRow) sortTable.findViewById(R.id.text);
			TextView rowText = (TextView) row.findViewById(R.id.title);
			rowText.setText(AppMain.getLocaleManager().getString("statustext_sortdialog_text"));
			
			TextView sortOrderText = (TextView) row.findViewById(R.id.sortordertext);
			sortOrderText.setText(AppMain.getLocaleManager().getString("statustext_sortdialog_sortorder"));
			ImageView im = (ImageView) row.findViewById(R.id.sortorderascending);
			im.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_asc_letters"));
			im = (ImageView) row.findViewById(R.id.sortorderdescending);
			im.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_desc_letters"));
			
				

		// Each option row first gets the label of its visible arrow. The row whose tag equals
		// sortField is then checked, and its arrows follow sortOrder; for example, sortOrder 1
		// shows only the descending icon and label.
		for(int i = 0; i < sortTable.getChildCount()-1; i++){
			row = (TableRow) sortTable.getChildAt(i);
			ImageView ascending = (ImageView) row.findViewById(R.id.sortorderascending);
			ImageView descending = (ImageView) row.findViewById(R.id.sortorderdescending);
			TextView sortOrderString = (TextView) row.findViewById(R.id.sortordertext);
			if(ascending.getVisibility() == ImageView.VISIBLE){
				sortOrderString.setText(AppMain.getLocaleManager().getFormattedString("statustext_sortdialog_sortorder",null,AppMain.getLocaleManager().getString("statustext_sortdialog_ascending")));
			}else{
				sortOrderString.setText(AppMain.getLocaleManager().getFormattedString("statustext_sortdialog_sortorder",null,AppMain.getLocaleManager().getString("statustext_sortdialog_descending")));
			}
			
			if(((String) row.getTag()).equals(sortField)){
				CheckBox checkbox = (CheckBox) row.findViewById(R.id.radio_selection);
				checkbox.setChecked(true);
				if(sortOrder == 0){
					ascending.setVisibility(ImageView.VISIBLE);
					descending.setVisibility(ImageView.GONE);
					sortOrderString.setText(AppMain.getLocaleManager().getFormattedString("statustext_sortdialog_sortorder",null,AppMain.getLocaleManager().getString("statustext_sortdialog_ascending")));
				}else{
					ascending.setVisibility(ImageView.GONE);
					descending.setVisibility(ImageView.VISIBLE);
					sortOrderString.setText(AppMain.getLocaleManager().getFormattedString("statustext_sortdialog_sortorder",null,AppMain.getLocaleManager().getString("statustext_sortdialog_descending")));
				}
			}
		}
	}
	/**
	 * Walks two parents up from the tapped view to its option row and swaps which arrow is
	 * visible. The set button reads that visibility as the order.
	 */
	public void clickSortOrder(View view){
		TableRow row = (TableRow) view.getParent().getParent();
		ImageView ascending = (ImageView) row.findViewById(R.id.sortorderascending);
		ImageView descending = (ImageView) row.findViewById(R.id.sortorderdescending);
		TextView sortOrderString = (TextView) row.findViewById(R.id.sortordertext);
		if(ascending.getVisibility() == ImageView.VISIBLE){
			descending.setVisibility(ImageView.VISIBLE);
			ascending.setVisibility(ImageView.GONE);
			sortOrderString.setText(AppMain.getLocaleManager().getFormattedString("trackables_sortdialog_sortorder",null,AppMain.getLocaleManager().getString("trackables_sortdialog_descending")));
		}else{
			descending.setVisibility(ImageView.GONE);
			ascending.setVisibility(ImageView.VISIBLE);
			sortOrderString.setText(AppMain.getLocaleManager().getFormattedString("trackables_sortdialog_sortorder",null,AppMain.getLocaleManager().getString("trackables_sortdialog_ascending")));
		}
	}
	
	/**
	 * Makes the option checkboxes behave like radio buttons: it unchecks each option row (all
	 * children but the last) and then checks the tapped one. The view must sit two levels below
	 * the sort table.
	 */
	public void clickRadioSelection(View view){
		TableLayout sortTable = (TableLayout) view.getParent().getParent();
		
		TableRow row = null;
		
		for(int i = 0; i < sortTable.getChildCount()-1; i++){
			row = (TableRow) sortTable.getChildAt(i);
			CheckBox checkbox = (CheckBox) row.findViewById(R.id.radio_selection);
			checkbox.setChecked(false);
		}
		CheckBox radio = (CheckBox) view;
		radio.setChecked(true);	
	}
	
	/**
	 * Job 0 opens an empty field; any other ID fills the field with that job's messageText. Send
	 * always passes the field text, so sendMessage stores it as a new message even when it is
	 * unchanged.
	 */
	private void showEditDialog(int jobId){
		final Dialog dialog = new Dialog(StatusText.this,android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dialogex_dialog_yesno_edittext);
		
		LinearLayout llBorder = (LinearLayout) dialog.findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
		
		TextView title = (TextView)dialog.findViewById(R.id.txtTitle);
		title.setVisibility(View.GONE);
		
		final EditText messageT = (EditText) dialog.findViewById(R.id.txtMessage);
		messageT.setHint(AppMain.getLocaleManager().getString("statustext_editmessage_hint"));
		messageT.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		if(jobId!=0){
			Cursor jobCursor = RoutesService.database.query("SELECT messageText FROM Jobs WHERE ID="+jobId);
			// The cursor is read only when the query returned one.
			if(jobCursor!=null){
				jobCursor.moveToFirst();
				String message = jobCursor.getString(jobCursor.getColumnIndex("messageText"));
				messageT.setText(message);
				jobCursor.close();
			}
		}
		
		// Copied into a final so the send listener can capture it.
		final int job = jobId;
		
		Button cancelB = (Button) dialog.findViewById(R.id.btnNo);
		cancelB.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		cancelB.setText(AppMain.getLocaleManager().getString("statustext_editmessage_cancel"));
		cancelB.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				dialog.dismiss();
			}
		});
		
		Button sendB = (Button) dialog.findViewById(R.id.btnYes);
		sendB.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		sendB.setText(AppMain.getLocaleManager().getString("statustext_editmessage_send"));
		sendB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
						// Sends first, then closes both the dialog and the activity, returning to
						// the screen that opened this one.
						sendMessage(job, messageT.getText().toString(), parentId);

						dialog.dismiss();
						StatusText.this.finish();
			}
		});
		
		dialog.show();
	}

	// With a null message the stored text of the given job is sent again, otherwise the given text is sent.
	public static void sendMessage(int jobId, String message, int parentId) {
		// With a job ID, the new job reuses that job's tno. A null message resends the stored text
		// with an empty second argument and false. A given text bumps the counter, passes it as
		// the second argument, and passes true. Example: counter 4 and text "ok" for job 7 give
		// counter 5 and insertJob("CM", "5", tno of job 7, ..., "ok", ..., true, parentId).
		if(jobId!=0){
			Cursor jobCursor = RoutesService.database.query("SELECT * FROM Jobs WHERE ID="+jobId);
			if(jobCursor!=null){
				// An ID with no matching row inserts nothing.
				if(jobCursor.getCount()>0){
					jobCursor.moveToFirst();
					
					if(message==null){
						RoutesService.database.insertJob("CM", "", jobCursor.getString(jobCursor.getColumnIndex("tno")), "", jobCursor.getString(jobCursor.getColumnIndex("messageText")), 0, 0, Integer.MAX_VALUE, 1, "", "SEND", false, parentId);
					}else{
						messageCounter++;
						RoutesService.database.insertJob("CM", Integer.toString(messageCounter), jobCursor.getString(jobCursor.getColumnIndex("tno")), "", message, 0, 0, Integer.MAX_VALUE, 1, "", "SEND", true, parentId);
					}
				}
				jobCursor.close();
			}
		}else{
			// Without a job, the counter string takes the third argument where a job's tno would
			// go, and the second argument stays empty; counter 2 becomes "3".
			messageCounter++;
			RoutesService.database.insertJob("CM", "", Integer.toString(messageCounter), "", message, 0, 0, Integer.MAX_VALUE, 1, "", "SEND", true, parentId);
		}
	}
}
