/*
 * Shows the message thread of one parent job: the job whose ID is parentId plus every job whose
 * parentId matches, in timestamp order. onStart sets up a text field whose send button passes the
 * text to StatusText.sendMessage with job 0 and closes the screen. It also sets up an icon that
 * opens StatusText with the same parentId, so a stored status text can be sent into the thread.
 * loadConversation queries on a background thread and posts the building of each row to the UI
 * thread through the shared Handler, ending with a placeholder check.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;

public class StatusTextConversation extends Activity{
	TableLayout conversationList;
	Handler handler = new Handler();
	public static int sentCount = 0;
	/**
	 * Parent job whose thread is shown; read from the "parentId" intent extra and left at 0 when
	 * there are no extras.
	 */
	int parentId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences must exist before onStart reads toggle_screenstate.
		if(AppMain.preferences == null){
			AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
			AppMain.prefsEditor = AppMain.preferences.edit();	
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.statustextsconversation);
		
		// All queries go through RoutesService.database, so it is created when unset.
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
		Options.setKeepScreenOn(this, AppMain.preferences.getBoolean("toggle_screenstate", false));
		
		super.onStart();
		
		AppMain.setConfiguration(this,getIntent());
		
		final EditText messageField = (EditText) findViewById(R.id.newMessage);
		messageField.setHint(AppMain.getLocaleManager().getString("statustextconversation_newmessage_hint"));
		messageField.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		
		Button send = (Button) findViewById(R.id.btnSet);
		send.setText(AppMain.getLocaleManager().getString("statustextconversation_dialog_send"));
		send.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		send.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				// Job 0 makes sendMessage number the text with its counter and link it to
				// parentId; an empty field is sent as an empty text.
				StatusText.sendMessage(0, messageField.getText().toString(), parentId);
				StatusTextConversation.this.finish();
			}						
		});

		Button cancelButton = (Button) findViewById(R.id.btnCancel);
		cancelButton.setText(AppMain.getLocaleManager().getString("statustextconversation_dialog_cancel"));
		cancelButton.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		cancelButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				StatusTextConversation.this.finish();
			}						
		});
		
		
		ImageView yesImg = (ImageView) findViewById(R.id.ivStatus);
		yesImg.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_message_new"));
		yesImg.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				// The list is loaded in onStart, so when StatusText finishes after sending,
				// returning here reloads the thread with the new message.
				Intent intent = new Intent(StatusTextConversation.this,StatusText.class);
				intent.putExtra("parentId", parentId);
				
				StatusTextConversation.this.startActivity(intent);
			}
		});
		
		conversationList = (TableLayout) findViewById(R.id.conversationlist);
		
		// The single message column takes all width and wraps long texts.
		conversationList.setColumnShrinkable(0, true);
		conversationList.setColumnStretchable(0, true);
		
		setTitle(AppMain.getLocaleManager().getString("statustextconversation_title"));

		loadConversation();
	}

	
	private void loadConversation(){
		new Thread( new Runnable(){
			public void run(){
				try{
					Cursor datacursor = null;

					AppMain.setConfiguration(StatusTextConversation.this,null);
					
					// Posted before any row, and the Handler keeps post order, so old rows are
					// removed first.
					handler.post(new Runnable(){
						public void run(){
							conversationList.removeAllViews();
						}
					});
					
					// Example: parentId 12 gives "... WHERE ID=12 OR parentId=12 ORDER BY
					// timestamp", the parent job followed by its replies by time.
					datacursor = RoutesService.database.query("Select * FROM Jobs WHERE ID="+parentId+" OR parentId="+parentId+" ORDER BY timestamp");
					
					if(datacursor==null || datacursor.getCount()==0){
					}else{
						
						datacursor.moveToFirst();
						
						do{
							// Values are copied into finals here so the posted runnable never
							// touches the cursor, which this thread moves on and closes.
							final String messageText = datacursor.getString(datacursor.getColumnIndex("messageText"));
							final String type = datacursor.getString(datacursor.getColumnIndex("type"));
							handler.post(new Runnable(){
								public void run(){
									final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									final TableRow statusRow = (TableRow) inflater.inflate(R.layout.statustextconversation_row, null);
									TextView messageView = (TextView) statusRow.findViewById(R.id.statustext_text);
									messageView.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("popup_blue"));
									
									// Own messages (type CM) are aligned right, received ones left
									LinearLayout holder = (LinearLayout) statusRow.findViewById(R.id.llStatusText);
									// The row is inflated and filled inside the post, so all view
									// work for it runs on the UI thread.
									if(type.equals("CM")){
										holder.setGravity(Gravity.RIGHT);
									}else{
										holder.setGravity(Gravity.LEFT);
									}
									if(!messageText.equals("")){
										 messageView.setText(messageText);
									 }else{
										 messageView.setVisibility(TextView.GONE);
									 }
									conversationList.addView(statusRow);
								}
							});
							
						}while(datacursor.moveToNext());					
					}
					
					datacursor.close();
					
					// Posted after every row, so the placeholder check counts the finished list.
					handler.post(new Runnable(){
						public void run(){
							setTitle(AppMain.getLocaleManager().getString("statustextconversation_title"));
							showNoConversation();
						}
					});
					
				}catch(Exception e){
					Log.e(this.getClass().getName(),"Error during creating a StatusText list",e);
					
					AppMain.logException(e);
				}
			}
		}).start();
	}
	
	/**
	 * Each message adds exactly one row, so fewer than two children means at most one message row,
	 * and in that case the placeholder row is added. The empty first TextView fills the first cell
	 * ahead of the bold message.
	 */
	private void showNoConversation(){
		AppMain.setConfiguration(StatusTextConversation.this,null);
		
		if(conversationList.getChildCount()<2){
			final TableRow row = new TableRow(this);
			row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			row.setHorizontalGravity(Gravity.CENTER);
			conversationList.addView(row);
			
			TextView text = new TextView(this);
			row.addView(text);

			text = new TextView(this);
			text.setTypeface(Typeface.DEFAULT_BOLD);
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			text.setTextColor(0xFFFFFFFF);
			text.setTextSize(16);
			text.setText(AppMain.getLocaleManager().getString("statustextconversation_noconversation"));
			row.addView(text);
		}	
	}	
}
