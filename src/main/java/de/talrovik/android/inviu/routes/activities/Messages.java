/*
 * Shows the stored jobs and messages as a sortable table and lets the user open, accept, reject,
 * delete, route to or map each entry. reloadMessages queries the Jobs table on a worker thread and
 * builds one row per record. Every view change is posted through handler to the UI thread. Row
 * clicks set the static selectedRow and open showMessagePopup, and the popup's buttons call the
 * click* methods, which re-read the job by the ID in selectedRow's tag. Sort choice, the open
 * popup and the current activity are kept in static fields, so other activities can show the same
 * popup and still refresh this list.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.M2MHelper;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;

public class Messages extends Activity {

	/**
	 * Static so the static showMessagePopup can reach the open list even when another activity
	 * shows the popup; null whenever no Messages activity is alive.
	 */
	private static Messages instance;
	/**
	 * The row the popup's actions work on. Its tag holds the job ID. It is set when a row is
	 * clicked, or by reloadMessages when a row matches pendingJobId, and is read by showOnMap,
	 * clickNavigateToMessage, clickAccept, updateRowIcon and the other click handlers.
	 */
	static TableRow selectedRow;
	ToolbarLayout toolbar;
	TableLayout messageTable;
	PopupWindow sortPopup;
	/**
	 * Holds the tag of the row chosen in the sort dialog. It is static, so the choice survives the
	 * activity being recreated. Any value reloadMessages does not recognise, including the empty
	 * string, gives no ORDER BY clause.
	 */
	static String sortField = "timestamp";
	/**
	 * 0 sorts ascending and any other value descending, so the default lists the largest timestamp
	 * first.
	 */
	static int sortOrder = 1;
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper. Runnables posted from the reload thread run on the UI thread, in the order they were
	 * posted.
	 */
	Handler handler = new Handler();
	/**
	 * Toggled by the select-all button; styleToolbarButtons reads it to pick the select or
	 * deselect icon and text.
	 */
	Boolean allSelected = false;
	Dialog acceptDialog = null;
	Dialog rejectDialog = null;
	Dialog planRouteDialog = null;
	/**
	 * Job ID from the starting intent that should open as soon as the window has focus; 0 means
	 * none. reloadMessages also reads it to set selectedRow.
	 */
	int pendingJobId = 0;
	/**
	 * When true, tapping a row returns its ID to the caller as the activity result instead of
	 * opening the popup.
	 */
	Boolean calledFromRoutePlanner = false;
	/**
	 * Serialises reload threads, so two overlapping reloads cannot interleave their clear and add
	 * steps on the table.
	 */
	private final Object reloadLock = new Object();

	/**
	 * Static so Main and this class share one popup. onConfigurationChanged reopens it using the
	 * job ID kept in its message_text tag.
	 */
	public static PopupWindow messagePopup;

	public Messages() {
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		instance = this;
		// Preferences are set up before super.onCreate and before setConfiguration, which read them.
		if (AppMain.preferences == null) {
			AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
			AppMain.prefsEditor = AppMain.preferences.edit();
		}
		// Must run after the preferences exist; see the comment above.
		super.onCreate(savedInstanceState);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// The layout follows the current display shape: a wider-than-tall display gets
		// messages_land. The same test is repeated on every configuration change.
		if (display.getWidth() > display.getHeight())
			setContentView(R.layout.messages_land);
		else
			setContentView(R.layout.messages);

		toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);

		if (AppMain.preferences == null) {
			AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		if (RoutesService.database == null) {
			RoutesService.database = new RouteDatabase();
		}

		AppMain.setConfiguration(this, getIntent());

		// Extras are optional, so a null bundle leaves both pendingJobId and
		// calledFromRoutePlanner at their defaults.
		Bundle T = getIntent().getExtras();

		// A nonzero jobId takes precedence: when present, calledFromRoutePlanner is not read at
		// all. getInt returns 0 for a missing key.
		if (T != null && T.getInt("jobId") != 0)
			pendingJobId = T.getInt("jobId");
		else if (T != null)
			calledFromRoutePlanner = getIntent().getExtras().getBoolean("calledFromRoutePlanner", false);

		toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);
	}

	@Override
	public void onStart() {

		// Applies the stored screen-on preference each time the activity becomes visible, so a
		// change made in the options takes effect on return.
		Options.setKeepScreenOn(this, AppMain.preferences.getBoolean("toggle_screenstate", false));

		super.onStart();
		AppMain.setConfiguration(this, this.getIntent());
		messageTable = (TableLayout) findViewById(R.id.messagelist);
		// Column 1 both shrinks and stretches, so long text wraps instead of pushing the table
		// wider than the screen. showEmptyPlaceholder also puts its text in this column.
		messageTable.setColumnShrinkable(1, true);
		messageTable.setColumnStretchable(1, true);

		updateTitle();

		// Delete expired messages/jobs.
		deleteExpiredJobs(this);

		setupToolbarButtons();

		// Runs after deleteExpiredJobs, so rows that have just expired are already gone when the
		// list is queried.
		reloadMessages();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The pending job is opened here rather than in onCreate because the popup is anchored
			// to a view that must already be attached to a shown window.
			if (pendingJobId != 0) {
				Cursor cursor = RoutesService.database.query("select * from Jobs where id=" + pendingJobId);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();

						int state = cursor.getInt(cursor.getColumnIndex("state"));
						// State 0 becomes 1 on opening, matching what a row click does, so the
						// row's icon changes from the new-item image.
						if (state == 0)
							RoutesService.database.updateJobStateById(pendingJobId, 1);
					}
					cursor.close();
				}
				showMessagePopup(this, pendingJobId, false);
				// Reset so the popup opens only once, not on every later focus gain.
				pendingJobId = 0;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (toolbar != null) {
			// Lets the toolbar handle results of activities it started itself before the normal
			// handling runs.
			toolbar.onActivityResult(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// The message_text tag holds the open job's ID (set in showMessagePopup). The popup is
		// dismissed and rebuilt so it is sized and anchored for the new orientation.
		if ((messagePopup != null) && (messagePopup.isShowing())) {
			View messageText = messagePopup.getContentView().findViewById(R.id.message_text);

			Object messageId = messageText.getTag();

			messagePopup.dismiss();
			messagePopup = null;

			if (messageId != null)
				showMessagePopup(this, (Integer) messageId, false);
		}
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// Because the activity handles the configuration change itself, the layout is inflated
		// again here, and all view fields and toolbar buttons are looked up again below.
		if (display.getWidth() > display.getHeight())
			setContentView(R.layout.messages_land);
		else
			setContentView(R.layout.messages);

		toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);

		messageTable = (TableLayout) findViewById(R.id.messagelist);
		messageTable.setColumnShrinkable(1, true);
		messageTable.setColumnStretchable(1, true);

		setupToolbarButtons();

		reloadMessages();

		// Called last, after the views have been replaced.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle b = intent.getExtras();

		if (b != null && b.getInt("jobId") != 0) {
			// Only stores the ID. The popup opens on the next focus gain through
			// onWindowFocusChanged, and the reload below uses it to set selectedRow.
			pendingJobId = b.getInt("jobId");
		}

		reloadMessages();

	}

	@Override
	protected void onDestroy() {
		// Cleared so showMessagePopup, when used from another activity, stops reloading a
		// destroyed list.
		instance = null;
		super.onDestroy();
	}

	public void setupToolbarButtons() {
		// Each of the four panels is optional in a given layout, so only those found are styled.
		AppMain.setConfiguration(this, null);

		LinearLayout mainPanel = (LinearLayout) findViewById(R.id.main_panel_layout);
		if (mainPanel != null)
			styleToolbarButtons(mainPanel);

		LinearLayout secondaryPanel = (LinearLayout) findViewById(R.id.secondary_panel);
		if (secondaryPanel != null)
			styleToolbarButtons(secondaryPanel);

		LinearLayout dashboardLayout = (LinearLayout) findViewById(R.id.dashboard_layout);
		if (dashboardLayout != null)
			styleToolbarButtons(dashboardLayout);

		LinearLayout navigationLayout = (LinearLayout) findViewById(R.id.navigation_layout);
		if (navigationLayout != null)
			styleToolbarButtons(navigationLayout);
	}

	/**
	 * Each button is only set up when the panel contains it. The same method serves every panel
	 * and is re-run after each toolbar click to refresh the select-all state.
	 */
	private void styleToolbarButtons(LinearLayout mainPanel) {
		ToolbarButton btnButtonDeleteAll = null;
		ToolbarButton btnButtonSelectAll = null;
		ToolbarButton btnButtonNewMessage = null;
		ToolbarButton btnButtonDeleteSelected = null;
		ToolbarButton btnButtonCamera = null;
		ToolbarButton btnButtonEmail = null;
		ToolbarButton btnButtonSort = null;

		// Button sort
		btnButtonSort = (ToolbarButton) mainPanel.findViewById(R.id.item_messages_sortmessages);
		if (btnButtonSort != null) {
			btnButtonSort.cacheDrawable(R.drawable.icon_mb_sort, AppMain.getLocaleManager().getDrawable("icon_mb_sort"));
			btnButtonSort.setBackgroundResource(R.drawable.icon_mb_sort);
			btnButtonSort.setSharedText(AppMain.getLocaleManager().getString("messages_sort"));
		}
		// Button select all
		btnButtonSelectAll = (ToolbarButton) mainPanel.findViewById(R.id.item_messages_selectall);
		if (btnButtonSelectAll != null) {
			btnButtonSelectAll.cacheDrawable(R.drawable.icon_mb_select_all, AppMain.getLocaleManager().getDrawable("icon_mb_select_all"));
			btnButtonSelectAll.setBackgroundResource(R.drawable.icon_mb_select_all);
		}
		// Button delete selected
		btnButtonDeleteSelected = (ToolbarButton) mainPanel.findViewById(R.id.item_messages_deleteselected);
		if (btnButtonDeleteSelected != null) {
			btnButtonDeleteSelected.cacheDrawable(R.drawable.icon_mb_delete, AppMain.getLocaleManager().getDrawable("icon_mb_delete"));
			btnButtonDeleteSelected.setBackgroundResource(R.drawable.icon_mb_delete);
			btnButtonDeleteSelected.setSharedText(AppMain.getLocaleManager().getString("messages_deleteselected"));
		}
		// Button delete all
		btnButtonDeleteAll = (ToolbarButton) mainPanel.findViewById(R.id.item_messages_deleteall);
		if (btnButtonDeleteAll != null) {
			btnButtonDeleteAll.cacheDrawable(R.drawable.icon_mb_delete_all, AppMain.getLocaleManager().getDrawable("icon_mb_delete_all"));
			btnButtonDeleteAll.setBackgroundResource(R.drawable.icon_mb_delete_all);
			btnButtonDeleteAll.setSharedText(AppMain.getLocaleManager().getString("messages_deleteall"));
		}

		// Button new message
		btnButtonNewMessage = (ToolbarButton) mainPanel.findViewById(R.id.item_messages_newmessage);
		if (btnButtonNewMessage != null) {
			btnButtonNewMessage.cacheDrawable(R.drawable.icon_mb_add, AppMain.getLocaleManager().getDrawable("icon_mb_add"));
			btnButtonNewMessage.setBackgroundResource(R.drawable.icon_mb_add);
			btnButtonNewMessage.setSharedText(AppMain.getLocaleManager().getString("messages_new"));
		}

		// Button camera
		btnButtonCamera = (ToolbarButton) mainPanel.findViewById(R.id.item_camera);
		if (btnButtonCamera != null) {
			btnButtonCamera.cacheDrawable(R.drawable.icon_mb_camera, AppMain.getLocaleManager().getDrawable("icon_mb_camera"));
			btnButtonCamera.setBackgroundResource(R.drawable.icon_mb_camera);
			btnButtonCamera.setSharedText(AppMain.getLocaleManager().getString("main_button_camera"));
		}
		// Button share/export
		btnButtonEmail = (ToolbarButton) mainPanel.findViewById(R.id.item_email_conf);
		if (btnButtonEmail != null) {
			btnButtonEmail.cacheDrawable(android.R.drawable.ic_menu_share, AppMain.getLocaleManager().getDrawable("ic_menu_share"));
			btnButtonEmail.setBackgroundResource(android.R.drawable.ic_menu_share);
			btnButtonEmail.setSharedText(AppMain.getLocaleManager().getString("export_mb_settings"));

			// The share/export button is hidden when Main.initDone is set.
			if (Main.initDone)
				btnButtonEmail.setVisibility(View.GONE);
		}

		// Set select / deselect all icon and text
		if (btnButtonSelectAll != null) {
			// The icon and label show the action the next tap will perform: select all while
			// nothing is all-selected, deselect otherwise.
			if (!allSelected) {
				btnButtonSelectAll.cacheDrawable(R.drawable.icon_mb_select_all, AppMain.getLocaleManager().getDrawable("icon_mb_select_all"));
				btnButtonSelectAll.setBackgroundResource(R.drawable.icon_mb_select_all);
				btnButtonSelectAll.setSharedText(AppMain.getLocaleManager().getString("messages_selectall"));
			} else {
				btnButtonSelectAll.cacheDrawable(R.drawable.icon_mb_deselect_all, AppMain.getLocaleManager().getDrawable("icon_mb_deselect_all"));
				btnButtonSelectAll.setBackgroundResource(R.drawable.icon_mb_deselect_all);
				btnButtonSelectAll.setSharedText(AppMain.getLocaleManager().getString("messages_deselectall"));
			}
		}

		// Runs after the buttons are styled, so the shared toolbar setup sees their final images
		// and texts.
		AppMain.setupToolbar(this, mainPanel);
	}

	public void onItemClick(View v) {
		try {
			AppMain.setConfiguration(this, null);

			// Camera, sort, delete and select actions are handled here; every other id goes to
			// AppMain.handleMenuClick.
			switch (v.getId()) {
			case R.id.item_camera:
				AppMain.startCamera(this);
				// The list closes once the camera has started.
				finish();
				break;
			case R.id.item_messages_sortmessages:
				showSortDialog();
				break;
			case R.id.item_messages_deleteall:
				// Dialog ids 30 and 32 are built by onCreateDialog.
				showDialog(30);
				break;
			case R.id.item_messages_selectall:
				if (!allSelected) {
					// Checks every row's box; separator rows have no checkbox, so cb is null for
					// them and they are skipped.
					for (int i = 0; i < messageTable.getChildCount(); i++) {
						View row = messageTable.getChildAt(i);
						CheckBox cb = (CheckBox) row.findViewById(R.id.message_checkbox);
						if (cb != null)
							cb.setChecked(true);
					}

					allSelected = true;
				} else {
					// Deselecting is done by rebuilding the list, since freshly inflated rows
					// start unchecked.
					reloadMessages();

					allSelected = false;
				}
				setupToolbarButtons();
				break;
			case R.id.item_messages_deleteselected:
				showDialog(32);
				break;
			case R.id.item_messages_newmessage:
				try {
					startActivity(new Intent(this, StatusText.class));
				} catch (Exception e) {
				}
				break;
			default:
				AppMain.handleMenuClick(v, this);
				break;
			}

			// Runs after every click, so a change of allSelected is shown at once.
			setupToolbarButtons();
		} catch (Exception ex) {
			AppMain.logException(ex);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AppMain.setConfiguration(this, null);
		Dialog dialog;
		final Dialog fDialog;

		// Through showDialog the activity builds each id only once and reuses the dialog, so the
		// texts and listeners set here are set once per activity.
		switch (id) {
		case 30:

			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
			final Dialog fDialog1 = dialog;

			LinearLayout llBorder = (LinearLayout) dialog.findViewById(R.id.llBorder);
			llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

			TextView title = (TextView) dialog.findViewById(R.id.txtTitle);
			title.setText(AppMain.getLocaleManager().getString("warning"));

			TextView message = (TextView) dialog.findViewById(R.id.txtMessage);
			message.setText(AppMain.getLocaleManager().getString("deletealljobmessage"));

			Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
			btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btnNo.setText(AppMain.getLocaleManager().getString("no"));
			btnNo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fDialog1.dismiss();
				}
			});

			Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
			btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btnYes.setText(AppMain.getLocaleManager().getString("yes"));
			btnYes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Status texts (type S) and rows in state 0 or 2 are kept; everything else is
					// removed.
					RoutesService.database.execute("delete from Jobs WHERE type<>'S' AND NOT (state=0 OR state=2)");

					deleteExpiredJobs(Messages.this);

					messageTable.removeAllViews();

					// All entries are dropped from the id list and the map filter is reset to show
					// everything, so the map no longer refers to deleted jobs.
					AppMain.integerIds.clear();

					AppMain.filterMap = AppMain.MapFilter.ALL;

					reloadMessages();

					fDialog1.dismiss();

				}
			});

			return dialog;

		case 32:
			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
			fDialog = dialog;

			LinearLayout llBorder3 = (LinearLayout) dialog.findViewById(R.id.llBorder);
			llBorder3.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

			TextView title2 = (TextView) dialog.findViewById(R.id.txtTitle);
			title2.setText(AppMain.getLocaleManager().getString("warning"));

			TextView message2 = (TextView) dialog.findViewById(R.id.txtMessage);
			message2.setText(AppMain.getLocaleManager().getString("deleteselectedjobsmessage"));

			Button btnNo2 = (Button) dialog.findViewById(R.id.btnNo);
			btnNo2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btnNo2.setText(AppMain.getLocaleManager().getString("no"));
			btnNo2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fDialog.dismiss();
				}
			});

			Button btnYes2 = (Button) dialog.findViewById(R.id.btnYes);
			btnYes2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btnYes2.setText(AppMain.getLocaleManager().getString("yes"));
			btnYes2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Builds a comma-separated ID list from the checked rows' checkbox tags. For
					// example, checked IDs 5 and 9 give "5,9,", and the trailing comma is cut
					// below to "5,9".
					String itemsToDelete = "";
					for (int i = 0; i < messageTable.getChildCount(); i++) {
						TableRow row = (TableRow) messageTable.getChildAt(i);
						if (row != null) {
							CheckBox cb = (CheckBox) row.findViewById(R.id.message_checkbox);
							if (cb != null && cb.isChecked()) {

								// integerIds, friendPoints and friendPictures are removed at the
								// same index to keep the three lists aligned entry for entry.
								int pos = AppMain.integerIds.indexOf((Integer) (cb.getTag()));
								if (pos != -1) {
									try {
										AppMain.integerIds.remove(pos);
										AppMain.friendPoints.remove(pos);
										AppMain.friendPictures.remove(pos);
									} catch (Exception exc) {
										AppMain.logException(exc);
									}
								}
								itemsToDelete += Integer.toString((Integer) (cb.getTag())) + ",";
							}
						}
					}
					// When nothing is checked no query runs and the dialog simply closes.
					if (itemsToDelete.length() > 0) {
						itemsToDelete = itemsToDelete.substring(0, itemsToDelete.length() - 1);
						// Rows in state 0 or 2 survive even when checked.
						RoutesService.database.execute("delete from Jobs WHERE NOT (state=0 OR state=2) AND ID IN (" + itemsToDelete + ")");

						messageTable.removeAllViews();
						reloadMessages();
					}

					fDialog.dismiss();
				}
			});
			return dialog;
		}
		return null;
	}

	/**
	 * Runs the query and row building on a new thread. Each call starts its own thread, and
	 * reloadLock makes the calls run one after another.
	 */
	public void reloadMessages() {

		Thread t = new Thread(new Runnable() {
			public void run() {
				synchronized (reloadLock) {
				try {

					// Read once, so a pendingJobId reset during the reload does not change which
					// row is selected.
					final int itemToSelect = pendingJobId;
					String orderBy = "";

					AppMain.setConfiguration(Messages.this, null);

					// Posted first, so the table is cleared before any of this pass's rows are
					// added.
					handler.post(new Runnable() {
						public void run() {
							updateTitle();

							messageTable.removeAllViews();
						}
					});

					if (!sortField.equals("")) {
						String order;

						if (sortOrder == 0)
							order = "ASC";
						else
							order = "DESC";

						// Text fields sort case-insensitively through UPPER; the timestamp sorts
						// numerically.
						if (sortField.equals("description"))
							orderBy = " ORDER BY UPPER(Jobs.description) " + order;
						else if (sortField.equals("address"))
							orderBy = " ORDER BY UPPER(Jobs.address) " + order;
						else if (sortField.equals("jobnumber"))
							orderBy = " ORDER BY UPPER(Jobs.jobNumber) " + order;
						else if (sortField.equals("timestamp"))
							orderBy = " ORDER BY Jobs.timestamp " + order;
						else if (sortField.equals("text"))
							orderBy = " ORDER BY UPPER(Jobs.messageText) " + order;
						else
							orderBy = "";
					}
					// Lists every non-status record that has no parent and is not marked DELETED
					// or REJECTED on the server. Rows with a parentId are never shown here.
					final Cursor cursor = RoutesService.database.query("Select * FROM Jobs WHERE type<>'S' AND parentId IS NULL AND (serverState IS NULL OR (serverState<>'DELETED' AND serverState<>'REJECTED'))" + orderBy);

					if (cursor != null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						int jobId;

						// Shown in the device's time zone.
						final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");

						// Formats a duration rather than a time of day: in GMT, a millisecond
						// count of 5,400,000 formats as 01:30.
						final SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
						tf.setTimeZone(TimeZone.getTimeZone("GMT"));

						do {

							// Rows are inflated on this thread but only attached to the table on
							// the UI thread.
							final TableRow row = (TableRow) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.message_row, null);

							row.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try {
										// Stored before the query, so updateRowIcon and the
										// popup's click handlers act on this row.
										selectedRow = (TableRow) v;
										int jobId = Integer.parseInt(selectedRow.getTag().toString());

										// Sent messages (type CM) open nothing. Other types are
										// marked read on the first open and shown in the popup.
										if (!calledFromRoutePlanner) {
											Cursor cursor = RoutesService.database.query("select * from Jobs where id=" + jobId);
											if (cursor != null) {
												if (cursor.getCount() > 0) {
													cursor.moveToFirst();
													// Own sent messages (CM) are not opened.
													if (!cursor.getString(cursor.getColumnIndex("type")).equals("CM")) {
														String type = cursor.getString(cursor.getColumnIndex("type"));

														int state = cursor.getInt(cursor.getColumnIndex("state"));
														if (state == 0) {
															RoutesService.database.updateJobStateById(jobId, 1);
															updateRowIcon();
														}
														showMessagePopup(Messages.this, jobId, false);
													}
												}
												cursor.close();
											}
										} else if (calledFromRoutePlanner) {
											// In route planner mode the tapped job ID goes back to
											// the caller and the list closes.
											Intent i = new Intent();
											i.putExtra("messageId", jobId);
											setResult(RESULT_OK, i);
											finish();
										}
									} catch (Exception exc) {
										AppMain.logException(exc);
									}
								}
							});
							// Consumes long presses so they do nothing.
							row.setOnLongClickListener(new View.OnLongClickListener() {
								public boolean onLongClick(View v) {
									return true;
								}
							});
							// Rows, icons, checkboxes and the address view each carry the job ID
							// as a tag, which their handlers read back.
							row.setTag(cursor.getInt(cursor.getColumnIndex("ID")));

							// With pendingJobId 42, the row whose ID is 42 becomes selectedRow, so
							// the popup opened for it in onWindowFocusChanged acts on that row.
							if (itemToSelect == cursor.getInt(cursor.getColumnIndex("ID")))
								selectedRow = row;

							final ImageView icon = (ImageView) row.findViewById(R.id.message_image);
							icon.setTag(cursor.getInt(cursor.getColumnIndex("ID")));
							icon.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									Cursor cur = RoutesService.database.query("Select * FROM Jobs WHERE ID=" + v.getTag().toString());
									if (cur != null) {
										if (cur.getCount() > 0) {
											cur.moveToFirst();
											// Needs both coordinates nonzero: a point with
											// latitude or longitude exactly 0 counts as having no
											// location here.
											if (cur.getDouble(cur.getColumnIndex("lat")) != 0 && cur.getDouble(cur.getColumnIndex("lng")) != 0) {

												if (!AppMain.integerIds.contains(Integer.parseInt(v.getTag().toString()))) {
													AppMain.integerIds.add(Integer.parseInt(v.getTag().toString()));
													AppMain.filterMap = AppMain.MapFilter.ALL;
												}

												// The job ID is added to the map's list once, with
												// the filter reset to show all; then this list
												// closes and Main is brought back to the front.
												finish();

												Intent intent = new Intent(Messages.this, Main.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
											} else
												Toast.makeText(Messages.this, AppMain.getLocaleManager().getString("messages_showonmap_error"), Toast.LENGTH_LONG).show();
										}
										cur.close();
									}
								}

							});
							icon.setOnLongClickListener(new View.OnLongClickListener() {
								public boolean onLongClick(View v) {
									return true;
								}
							});

							jobId = cursor.getInt(cursor.getColumnIndex("ID"));

							// Cursor values are copied into final locals because the cursor is
							// moved on, and later closed, before the posted runnables run.
							final int fJobId = jobId;
							final String fData = cursor.getString(cursor.getColumnIndex("type"));
							final int fState = cursor.getInt(cursor.getColumnIndex("state"));
							final String fServerState = cursor.getString(cursor.getColumnIndex("serverState"));

							// Icons go by type and state: jobs (J) also show their timeout and job
							// number, messages (M) have images only for states 0 and 1, and sent
							// messages (CM) differ by whether serverState is SEND.
							handler.post(new Runnable() {
								public void run() {
									if (fData.equals("J")) {
										row.findViewById(R.id.message_timeoutholder).setVisibility(View.VISIBLE);
										row.findViewById(R.id.message_jobnumberholder).setVisibility(View.VISIBLE);

										switch (fState) {
										case 0:
											icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_new"));
											break;
										case 1:
											icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_not_decided"));
											break;
										case 2:
											icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_accepted_glow"));
											break;
										case 3:
											icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_not_decided"));
											break;
										case 4:
											icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job"));
											break;
										default:
											icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job"));
											break;
										}
									} else if (fData.equals("M")) {
										switch (fState) {
										case 0:
											icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_message_new"));
											break;
										case 1:
											icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_message"));
											break;
										}
									} else if (fData.equals("S"))
										icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_status_text"));
									else if (fData.equals("CM")) {
										if (fServerState.equals("SEND"))
											icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_send_message"));
										else
											icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_sent_message"));
									}
								}
							});
							final TextView description = (TextView) row.findViewById(R.id.message_text);
							final String text = cursor.getString(cursor.getColumnIndex("messageText"));
							handler.post(new Runnable() {
								public void run() {
									// An empty text hides the view instead of leaving a blank
									// line.
									if (!text.equals(""))
										description.setText(text);
									else
										description.setVisibility(View.GONE);
								}
							});

							final TextView descriptionL = (TextView) row.findViewById(R.id.message_description);
							final String descr = cursor.getString(cursor.getColumnIndex("description"));
							handler.post(new Runnable() {
								public void run() {
									if (!descr.equals(""))
										descriptionL.setText(descr);
									else
										descriptionL.setVisibility(View.GONE);
								}
							});

							final TextView date = (TextView) row.findViewById(R.id.message_date);
							// Milliseconds since the epoch, also used below as the start of the
							// timeout.
							final Long time = cursor.getLong(cursor.getColumnIndex("timestamp"));
							handler.post(new Runnable() {
								public void run() {
									date.setText(df.format(new Date(time)));
								}
							});

							final String sAddress = cursor.getString(cursor.getColumnIndex("address"));
							// Scaled to microdegrees for GeoPoint's integer constructor: 52.5
							// becomes 52,500,000.
							final int iLat = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1000000);
							final int iLng = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1000000);

							handler.post(new Runnable() {
								public void run() {
									TextView address = (TextView) row.findViewById(R.id.message_address);
									address.setTag(fJobId);

									// Only a record with both coordinates at 0 hides its address.
									// Otherwise any stored address is shown at once, and
									// AddressTask looks it up again.
									if (iLat == 0 && iLng == 0)
										address.setVisibility(View.GONE);
									else {
										if (sAddress != null)
											address.setText(sAddress);
										HashMap<TextView, GeoPoint> data = new HashMap<TextView, GeoPoint>();
										data.put(address, new GeoPoint(iLat, iLng));
										new AddressTask().execute(data);

									}
								}
							});

							final NumberFormat nf = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage())));
							nf.setMinimumIntegerDigits(2);
							nf.setMinimumFractionDigits(6);
							nf.setMaximumFractionDigits(6);

							// A NULL job number becomes "" so the row hides the field.
							String jobNumber = "";
							if (!cursor.isNull(cursor.getColumnIndex("jobNumber")))
								jobNumber = cursor.getString(cursor.getColumnIndex("jobNumber"));

							final TextView jobNumberTitle = (TextView) row.findViewById(R.id.message_jobnumbertext);
							final TextView jobNumberDescription = (TextView) row.findViewById(R.id.message_jobnumber);

							final String fJobNumber = jobNumber;
							handler.post(new Runnable() {
								public void run() {
									if (!fJobNumber.equals(""))
										jobNumberDescription.setText(fJobNumber);
									else
										jobNumberDescription.setVisibility(View.GONE);

									jobNumberTitle.setText(AppMain.getLocaleManager().getString("messages_jobnumber"));
								}
							});

							// Timeout is in seconds; NULL counts as 0.
							long timeout = 0;
							if (!cursor.isNull(cursor.getColumnIndex("timeout")))
								timeout = cursor.getInt(cursor.getColumnIndex("timeout"));

							final TextView timeoutTitle = (TextView) row.findViewById(R.id.message_timeouttext);
							final TextView timeoutDescription = (TextView) row.findViewById(R.id.message_timeout);

							final long ftimeout = timeout;

							handler.post(new Runnable() {
								public void run() {
									timeoutTitle.setText(AppMain.getLocaleManager().getString("messages_timeout"));

									long timestamp = (Long) time;

									// Remaining time = timestamp + timeout×1000 − now. With a
									// timeout of 3600 s and 1800 s already elapsed, 1,800,000 ms
									// remain and tf shows 00:30. Since HH is an hour of the day, a
									// remainder of 25 hours shows as 01:00.
									long currTime = timestamp + (ftimeout * 1000);

									Date currentDate = new Date();

									currTime = currTime - currentDate.getTime();

									// An elapsed timeout shows 00:00.
									if (currTime > 0)
										timeoutDescription.setText(tf.format(currTime));
									else
										timeoutDescription.setText(tf.format((Integer) 0));
								}
							});

							final CheckBox cb = (CheckBox) row.findViewById(R.id.message_checkbox);
							// The delete-selected dialog reads this tag to find the job ID.
							cb.setTag(cursor.getInt(cursor.getColumnIndex("ID")));
							cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

								}
							});
							final LinearLayout cbHolder = ((LinearLayout) row.findViewById(R.id.checkbox_holder));
							// The surrounding holder forwards taps to the checkbox, so tapping
							// near the box toggles it as well.
							cbHolder.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									CheckBox cb = (CheckBox) ((LinearLayout) v).findViewById(R.id.message_checkbox);
									cb.performClick();
								}
							});

							cb.setVisibility(View.VISIBLE);
							// Added once this thread has set the row up: a shown row's views are the UI thread's.
							handler.post(new Runnable() {
								public void run() {
									messageTable.addView(row);
								}
							});
							// Each record adds two table children, the row and a 1-pixel grey
							// separator, so a table with fewer than two children has no records.
							final TableRow separator = new TableRow(Messages.this);
							separator.setBackgroundColor(0xffcccccc);
							separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							separator.setMinimumHeight(1);

							handler.post(new Runnable() {
								public void run() {
									messageTable.addView(separator);
								}
							});
						} while (cursor.moveToNext());
					}
					cursor.close();
					// Posted after every row and separator, so it runs once the table is complete
					// and can count its children.
					handler.post(new Runnable() {
						public void run() {
							showEmptyPlaceholder();
						}
					});

				} catch (Exception exc) {
					// An error stops the pass; rows already posted still appear.
					Log.e(getClass().getName(), "Error during creating a Messages list", exc);
					AppMain.logException(exc);
				}
				}
			}
		});

		t.start();
	}

	private void showEmptyPlaceholder() {
		AppMain.setConfiguration(this, null);
		// With fewer than two children no record row was added, so a centred notice row is
		// appended.
		if (messageTable.getChildCount() < 2) {
			TableRow row = new TableRow(this);
			row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			row.setHorizontalGravity(Gravity.CENTER);
			messageTable.addView(row);
			// An empty TextView fills column 0 so the notice lands in the stretchable column 1.
			row.addView(new TextView(this));
			TextView text = new TextView(this);
			text.setTypeface(Typeface.DEFAULT_BOLD);
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			text.setTextColor(0xffffffff);
			text.setTextSize(16);
			text.setText(AppMain.getLocaleManager().getString("norecordedmessages"));
			row.addView(text);

		}

		updateTitle();
	}

	/**
	 * Builds the sort popup, shows it, and then fills its five rows. Each row's tag names a sort
	 * field. The checkbox marks the chosen row, and the visible arrow gives the direction.
	 */
	private void showSortDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float scale = metrics.density;
		View wrapper = inflater.inflate(R.layout.messagessortdialog, null, false);
		// 309.33 dp converted to pixels; at density 2.0 this is 618 px.
		sortPopup = new PopupWindow(wrapper, (int) (309.33 * scale), ViewGroup.LayoutParams.WRAP_CONTENT, true);

		Resources.Theme theme = this.getResources().newTheme();
		theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
		// The translucent theme's window background is used as the popup background.
		TypedArray ta = theme.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		Drawable drawableFromTheme = ta.getDrawable(0);
		sortPopup.setBackgroundDrawable(drawableFromTheme);

		try {
			sortPopup.showAtLocation((View) findViewById(R.id.messagelist), Gravity.CENTER, 0, 0);
		} catch (Exception e) {
			AppMain.logException(e);
		}

		LinearLayout llBorder = (LinearLayout) sortPopup.getContentView().findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		Button ok = (Button) sortPopup.getContentView().findViewById(R.id.btnSet);
		ok.setText(AppMain.getLocaleManager().getString("messages_sortdialog_ok"));
		ok.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					TableLayout table = (TableLayout) sortPopup.getContentView().findViewById(R.id.sorttable);
					// Every child except the last is a sort row. The first checked row decides the
					// field, and its visible arrow decides the order: ascending sets 0, otherwise
					// 1.
					for (int i = 0; i < table.getChildCount() - 1; i++) {
						TableRow row = (TableRow) table.getChildAt(i);
						CheckBox cb = (CheckBox) row.findViewById(R.id.radio_selection);
						if (!cb.isChecked())
							continue;

						ImageView ascending = (ImageView) row.findViewById(R.id.sortorderascending);
						ImageView descending = (ImageView) row.findViewById(R.id.sortorderdescending);

						sortField = (String) row.getTag();
						if (ascending.getVisibility() == View.VISIBLE)
							sortOrder = 0;
						else
							sortOrder = 1;

						break;
					}

					sortPopup.dismiss();
					// The list is rebuilt with the new order even when no row was checked, leaving
					// the old sort in place.
					reloadMessages();
				} catch (Exception e) {
					Log.e(getClass().getName(), "Error", e);
				}
			}
		});

		Button cancel = (Button) sortPopup.getContentView().findViewById(R.id.btnCancel);
		cancel.setText(AppMain.getLocaleManager().getString("messages_sortdialog_cancel"));
		cancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sortPopup.dismiss();
			}
		});

		TableLayout table = (TableLayout) sortPopup.getContentView().findViewById(R.id.sorttable);

		TextView titleLabel = (TextView) sortPopup.getContentView().findViewById(R.id.titleLabel);
		titleLabel.setText(AppMain.getLocaleManager().getString("messages_sortdialog_title"));

		TableRow row = (TableRow) table.findViewById(R.id.description);
		TextView title = (TextView) row.findViewById(R.id.title);
		title.setText(AppMain.getLocaleManager().getString("messages_sortdialog_description"));

		TextView text = (TextView) row.findViewById(R.id.sortordertext);
		text.setText(AppMain.getLocaleManager().getString("messages_sortdialog_sortorder"));

		ImageView ascending = (ImageView) row.findViewById(R.id.sortorderascending);
		ascending.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_asc_description"));

		ImageView desceding = (ImageView) row.findViewById(R.id.sortorderdescending);
		desceding.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_desc_description"));

		row = (TableRow) table.findViewById(R.id.address);
		title = (TextView) row.findViewById(R.id.title);
		title.setText(AppMain.getLocaleManager().getString("messages_sortdialog_address"));

		text = (TextView) row.findViewById(R.id.sortordertext);
		text.setText(AppMain.getLocaleManager().getString("messages_sortdialog_sortorder"));

		ascending = (ImageView) row.findViewById(R.id.sortorderascending);
		ascending.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_asc_adress"));

		desceding = (ImageView) row.findViewById(R.id.sortorderdescending);
		desceding.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_desc_adress"));

		row = (TableRow) table.findViewById(R.id.jobnumber);
		title = (TextView) row.findViewById(R.id.title);
		title.setText(AppMain.getLocaleManager().getString("messages_sortdialog_jobnumber"));

		text = (TextView) row.findViewById(R.id.sortordertext);
		text.setText(AppMain.getLocaleManager().getString("messages_sortdialog_sortorder"));

		ascending = (ImageView) row.findViewById(R.id.sortorderascending);
		ascending.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_asc_number"));

		desceding = (ImageView) row.findViewById(R.id.sortorderdescending);
		desceding.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_desc_number"));

		row = (TableRow) table.findViewById(R.id.timestamp);
		title = (TextView) row.findViewById(R.id.title);
		title.setText(AppMain.getLocaleManager().getString("messages_sortdialog_timestamp"));

		text = (TextView) row.findViewById(R.id.sortordertext);
		text.setText(AppMain.getLocaleManager().getString("messages_sortdialog_sortorder"));

		ascending = (ImageView) row.findViewById(R.id.sortorderascending);
		ascending.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_asc_timestamp"));

		desceding = (ImageView) row.findViewById(R.id.sortorderdescending);
		desceding.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_desc_timestamp"));

		row = (TableRow) table.findViewById(R.id.text);
		title = (TextView) row.findViewById(R.id.title);
		title.setText(AppMain.getLocaleManager().getString("messages_sortdialog_text"));

		text = (TextView) row.findViewById(R.id.sortordertext);
		text.setText(AppMain.getLocaleManager().getString("messages_sortdialog_sortorder"));

		ascending = (ImageView) row.findViewById(R.id.sortorderascending);
		ascending.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_asc_letters"));

		desceding = (ImageView) row.findViewById(R.id.sortorderdescending);
		desceding.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_desc_letters"));

		// First writes each row's order label from the arrow the layout shows, then overrides the
		// row matching sortField with the current sortOrder and checks its box.
		for (int i = 0; i < table.getChildCount() - 1; i++) {
			row = (TableRow) table.getChildAt(i);

			ascending = (ImageView) row.findViewById(R.id.sortorderascending);
			desceding = (ImageView) row.findViewById(R.id.sortorderdescending);
			text = (TextView) row.findViewById(R.id.sortordertext);

			if (ascending.getVisibility() == View.VISIBLE)
				text.setText(AppMain.getLocaleManager().getFormattedString("messages_sortdialog_sortorder", null, AppMain.getLocaleManager().getString("messages_sortdialog_ascending")));
			else
				text.setText(AppMain.getLocaleManager().getFormattedString("messages_sortdialog_sortorder", null, AppMain.getLocaleManager().getString("messages_sortdialog_descending")));

			if (((String) row.getTag()).equals(sortField)) {
				CheckBox cb = (CheckBox) row.findViewById(R.id.radio_selection);
				cb.setChecked(true);

				if (sortOrder != 0) {
					desceding.setVisibility(View.VISIBLE);
					ascending.setVisibility(View.GONE);
					text.setText(AppMain.getLocaleManager().getFormattedString("messages_sortdialog_sortorder", null, AppMain.getLocaleManager().getString("messages_sortdialog_descending")));
				} else {
					desceding.setVisibility(View.GONE);
					ascending.setVisibility(View.VISIBLE);
					text.setText(AppMain.getLocaleManager().getFormattedString("messages_sortdialog_sortorder", null, AppMain.getLocaleManager().getString("messages_sortdialog_ascending")));
				}
			}
		}
	}

	/**
	 * Flips the arrow of the row holding the tapped view (the view's grandparent) and relabels the
	 * order text. Nothing is saved until the dialog's OK.
	 */
	public void clickSortOrder(View v) {
		TableRow row = (TableRow) (v.getParent().getParent());
		ImageView ascending = (ImageView) row.findViewById(R.id.sortorderascending);
		ImageView descending = (ImageView) row.findViewById(R.id.sortorderdescending);
		TextView text = (TextView) row.findViewById(R.id.sortordertext);

		if (ascending.getVisibility() == View.VISIBLE) {
			descending.setVisibility(View.VISIBLE);
			ascending.setVisibility(View.GONE);
			text.setText(AppMain.getLocaleManager().getFormattedString("trackables_sortdialog_sortorder", null, AppMain.getLocaleManager().getString("trackables_sortdialog_descending")));
		} else {
			descending.setVisibility(View.GONE);
			ascending.setVisibility(View.VISIBLE);
			text.setText(AppMain.getLocaleManager().getFormattedString("trackables_sortdialog_sortorder", null, AppMain.getLocaleManager().getString("trackables_sortdialog_ascending")));
		}
	}

	public void clickRadioSelection(View v) {
		// Makes the sort rows' checkboxes act like radio buttons: every row except the last is
		// unchecked, then the tapped box is checked.
		TableLayout table = (TableLayout) (v.getParent().getParent());
		TableRow row;
		CheckBox cb;
		for (int i = 0; i < table.getChildCount() - 1; i++) {
			row = (TableRow) table.getChildAt(i);
			cb = (CheckBox) row.findViewById(R.id.radio_selection);
			cb.setChecked(false);
		}
		CheckBox cbSelected = (CheckBox) v;
		cbSelected.setChecked(true);
	}

	/**
	 * Builds and shows the popup for one job on any activity. With closeOnDismiss, dismissing the
	 * popup also finishes that activity. The buttons carry jobId as their tag, and which icon
	 * holders appear depends on the job's type, state and coordinates.
	 */
	public static void showMessagePopup(final Activity activity, final int jobId, final Boolean closeOnDismiss) {
		AppMain.setConfiguration(activity, null);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float scale = metrics.density;
		View wrapper = inflater.inflate(R.layout.messageedit_portrait, null, false);
		messagePopup = new PopupWindow(wrapper, (int) (309.33 * scale), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		messagePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Runs on every dismissal, including those made by the popup's own buttons.
				if (closeOnDismiss)
					activity.finish();
			}
		});

		Resources.Theme theme = activity.getResources().newTheme();
		theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
		TypedArray ta = theme.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		Drawable drawableFromTheme = ta.getDrawable(0);
		messagePopup.setBackgroundDrawable(drawableFromTheme);

		LinearLayout llBorder = (LinearLayout) messagePopup.getContentView().findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("popup_blue"));

		final ImageView acceptButton = (ImageView) messagePopup.getContentView().findViewById(R.id.ivAccept);

		final ImageView showButton = (ImageView) messagePopup.getContentView().findViewById(R.id.ivShow);
		showButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_show_on_map"));

		ImageView sendButton = (ImageView) messagePopup.getContentView().findViewById(R.id.ivSend);
		// The tag becomes the parentId passed on by clickSend.
		sendButton.setTag(jobId);
		sendButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_send_message_popup"));

		ImageView navigateToMessage = (ImageView) messagePopup.getContentView().findViewById(R.id.btnNavigateToMessage);
		navigateToMessage.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_message_navigate_to_popup"));

		ImageView navigateToJob = (ImageView) messagePopup.getContentView().findViewById(R.id.btnNavigateToMessage2);
		navigateToJob.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_navigate_to_popup"));

		ImageView createPOIButton = (ImageView) messagePopup.getContentView().findViewById(R.id.btnCreatePOI);
		createPOIButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_assigned_to_poi"));

		ImageView createGeonoteButton = (ImageView) messagePopup.getContentView().findViewById(R.id.btnCreateGeonote);
		createGeonoteButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("list_geonote"));

		ImageView sendButton2 = (ImageView) messagePopup.getContentView().findViewById(R.id.ivSend2);
		sendButton2.setTag(jobId);
		sendButton2.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_send_message_popup"));

		ImageView deleteButton = (ImageView) messagePopup.getContentView().findViewById(R.id.btnDelete);
		deleteButton.setTag(jobId);
		deleteButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_delete"));

		deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View deletePress) {
				try {
					messagePopup.dismiss();

					InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(deletePress.getWindowToken(), 0);

					// A delete leaves rows in state 0 or 2 in place, the same rule as the list's
					// delete dialogs.
					RoutesService.database.execute("delete from Jobs WHERE NOT (state=0 OR state=2) AND ID=" + deletePress.getTag());

					// When the list is open, it is refreshed through the static instance, which is
					// set in onCreate and cleared in onDestroy.
					if (instance != null)
						instance.reloadMessages();

				} catch (Exception ex) {
					AppMain.showInfoDialog(activity, ex.getMessage());
				}
			}
		});

		ImageView startNavigon = (ImageView) messagePopup.getContentView().findViewById(R.id.btnStartNavigon);
		startNavigon.setTag(jobId);
		startNavigon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_navigation"));

		startNavigon.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View startPress) {
				try {
					messagePopup.dismiss();

					InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(startPress.getWindowToken(), 0);

					Cursor cursor = RoutesService.database.query("SELECT * FROM Jobs WHERE ID=" + startPress.getTag());
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();

							// Opens the job's position in the map app handled by
							// AppMain.openMapLocation; values are read as float.
							AppMain.openMapLocation(activity, cursor.getFloat(cursor.getColumnIndex("lat")), cursor.getFloat(cursor.getColumnIndex("lng")));

						}
						cursor.close();
					}

				} catch (Exception ex) {
					AppMain.showInfoDialog(activity, ex.getMessage());
				}
			}
		});

		// With jobId 0 no record is read and the popup keeps its layout defaults.
		if (jobId != 0) {
			final Cursor cursor = RoutesService.database.query("select * from Jobs where id=" + jobId);
			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();
					// Jobs show the timeout and job-number rows, swap the message navigate button
					// for the job one, and show the accept button.
					if (cursor.getString(cursor.getColumnIndex("type")).equals("J")) {
						messagePopup.getContentView().findViewById(R.id.message_timeoutholder).setVisibility(View.VISIBLE);
						messagePopup.getContentView().findViewById(R.id.message_jobnumberholder).setVisibility(View.VISIBLE);
						navigateToMessage.setVisibility(View.GONE);
						acceptButton.setVisibility(View.VISIBLE);
						navigateToJob.setVisibility(View.VISIBLE);

						// Disable job acceptance if job state is accepted.
						if (cursor.getInt(cursor.getColumnIndex("state")) == 2) {
							// For an accepted job with a location, the accept button becomes a
							// non-clickable accepted image. With no location, it is hidden.
							if (cursor.getDouble(cursor.getColumnIndex("lat")) != 0 || cursor.getDouble(cursor.getColumnIndex("lng")) != 0) {
								acceptButton.setOnClickListener(null);
								acceptButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_accepted_glow_editpopup"));
							} else
								acceptButton.setVisibility(View.GONE);
						} else if (cursor.getInt(cursor.getColumnIndex("state")) == 1)
							acceptButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_accept_job_popup"));
					}
					// Without coordinates the map and navigation holders are hidden. If the accept
					// button is then hidden too, the first icon holder goes and the second send
					// button takes its place.
					if (cursor.getDouble(cursor.getColumnIndex("lat")) == 0 && cursor.getDouble(cursor.getColumnIndex("lng")) == 0) {

						((LinearLayout) messagePopup.getContentView().findViewById(R.id.iconHolder2)).setVisibility(View.GONE);
						((LinearLayout) messagePopup.getContentView().findViewById(R.id.iconHolder3)).setVisibility(View.GONE);

						if (cursor.getInt(cursor.getColumnIndex("state")) == 2)
							acceptButton.setVisibility(View.GONE);

						showButton.setVisibility(View.GONE);
						navigateToMessage.setVisibility(View.GONE);

						if (acceptButton.getVisibility() == View.GONE) {
							sendButton2.setVisibility(View.VISIBLE);
							((LinearLayout) messagePopup.getContentView().findViewById(R.id.iconHolder1)).setVisibility(View.GONE);
						}
					}

					TextView message = (TextView) messagePopup.getContentView().findViewById(R.id.message_text);
					// Stores the ID here for onConfigurationChanged to reopen the popup after a
					// rotation.
					message.setTag(cursor.getInt(cursor.getColumnIndex("ID")));
					message.setText(cursor.getString(cursor.getColumnIndex("messageText")));

					TextView description = (TextView) messagePopup.getContentView().findViewById(R.id.message_description);
					description.setText(cursor.getString(cursor.getColumnIndex("description")));

					SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
					TextView date = (TextView) messagePopup.getContentView().findViewById(R.id.message_date);
					long time = cursor.getLong(cursor.getColumnIndex("timestamp"));
					date.setText(df.format(new Date(time)));

					TextView address = (TextView) messagePopup.getContentView().findViewById(R.id.message_address);
					address.setText(cursor.getString(cursor.getColumnIndex("address")));

					String jobNumber = "";
					if (!cursor.isNull(cursor.getColumnIndex("jobNumber")))
						jobNumber = cursor.getString(cursor.getColumnIndex("jobNumber"));

					TextView jobNumberTitle = (TextView) messagePopup.getContentView().findViewById(R.id.message_jobnumbertext);
					TextView jobNumberDescription = (TextView) messagePopup.getContentView().findViewById(R.id.message_jobnumber);

					if (!jobNumber.equals(""))
						jobNumberDescription.setText(jobNumber);
					else
						jobNumberDescription.setVisibility(View.GONE);

					jobNumberTitle.setText(AppMain.getLocaleManager().getString("messages_jobnumber"));

					SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
					tf.setTimeZone(TimeZone.getTimeZone("GMT"));

					long timeout = 0;
					if (!cursor.isNull(cursor.getColumnIndex("timeout")))
						timeout = cursor.getInt(cursor.getColumnIndex("timeout"));

					TextView timeoutTitle = (TextView) messagePopup.getContentView().findViewById(R.id.message_timeouttext);
					TextView timeoutDescription = (TextView) messagePopup.getContentView().findViewById(R.id.message_timeout);

					timeoutTitle.setText(AppMain.getLocaleManager().getString("messages_timeout"));

					Long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

					// Same remaining-time rule as in the list rows.
					long currTime = timestamp + (timeout * 1000);

					Date currentDate = new Date();

					currTime = currTime - currentDate.getTime();

					if (currTime > 0)
						timeoutDescription.setText(tf.format(currTime));
					else
						timeoutDescription.setText(tf.format((Integer) 0));
				} else {
					// An ID with no record closes the popup.
					messagePopup.dismiss();
				}
			}

			cursor.close();
		}

		try {
			// Main anchors the popup to its map view; any other activity must have a view with id
			// scrollView.
			if (activity instanceof Main)
				messagePopup.showAtLocation(Main.mapView, Gravity.CENTER, 0, 0);
			else
				messagePopup.showAtLocation((View) activity.findViewById(R.id.scrollView), Gravity.CENTER, 0, 0);
		} catch (Exception e) {
			AppMain.logException(e);
		}

		// The cancel button is wired up after the popup is shown.
		Button cancel = (Button) messagePopup.getContentView().findViewById(R.id.btnCancel);
		cancel.setText(AppMain.getLocaleManager().getString("editroute_cancel"));
		cancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				messagePopup.dismiss();
			}
		});
	}

	public void clickShowOnMap(View v) {
		showOnMap();
	}

	private void showOnMap() {
		// Depends on selectedRow having been set by a row click or a reload; its tag is the job
		// ID.
		Cursor cur = RoutesService.database.query("Select * FROM Jobs WHERE ID=" + selectedRow.getTag().toString());
		if (cur != null) {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				if (cur.getDouble(cur.getColumnIndex("lat")) != 0 && cur.getDouble(cur.getColumnIndex("lng")) != 0) {

					if (!AppMain.integerIds.contains(Integer.parseInt(selectedRow.getTag().toString()))) {
						AppMain.integerIds.add(Integer.parseInt(selectedRow.getTag().toString()));
						AppMain.filterMap = AppMain.MapFilter.ALL;
					}

					if (messagePopup != null)
						messagePopup.dismiss();

					// Closes this list and brings Main back with CLEAR_TOP, so the map is shown
					// with the job added.
					finish();

					Intent intent = new Intent(this, Main.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else
					Toast.makeText(this, AppMain.getLocaleManager().getString("messages_showonmap_error"), Toast.LENGTH_LONG).show();
			}
			cur.close();
		}
	}

	public void clickNavigateToMessage(View v) {
		// Geonote points are cleared and the route planned only for a job with both coordinates
		// nonzero.
		Cursor cur = RoutesService.database.query("Select * FROM Jobs WHERE ID=" + selectedRow.getTag().toString());
		if (cur != null) {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				if (cur.getDouble(cur.getColumnIndex("lat")) != 0 && cur.getDouble(cur.getColumnIndex("lng")) != 0) {

					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

					AppMain.geoNotePoints.clear();

					routePlanToMessage();

					if (messagePopup != null)
						messagePopup.dismiss();
				} else
					Toast.makeText(this, AppMain.getLocaleManager().getString("messages_showonmap_error"), Toast.LENGTH_LONG).show();
			}
			cur.close();
		}
	}

	/**
	 * Replaces the map items with the own position followed by this job. It clears the planned
	 * route points, then returns to Main, which plans the route.
	 */
	private void routePlanToMessage() {

		Cursor cur = RoutesService.database.query("select * from Jobs where id=" + selectedRow.getTag());
		if (cur != null && cur.getCount() != 0) {
			cur.moveToFirst();

			if (!AppMain.integerIds.contains(Integer.parseInt(selectedRow.getTag().toString()))) {
				AppMain.integerIds.add(Integer.parseInt(selectedRow.getTag().toString()));
				AppMain.filterMap = AppMain.MapFilter.ALL;
			}

			AppMain.mapItems.clear();

			RoutePlannerActivity.routePoints.clear();

			AppMain.MapItem item = new AppMain.MapItem(AppMain.ItemType.MYSELF, 0);
			AppMain.mapItems.add(item);

			item = new AppMain.MapItem(AppMain.ItemType.MESSAGE, Integer.parseInt(selectedRow.getTag().toString()));
			AppMain.mapItems.add(item);

			if (AppMain.mainActivity != null) {
				// The route path is scheduled only while a main activity exists; the map is
				// centred on the last known fix, or a toast asks for a position fix when none
				// exists.
				MapHelper.routePathHandler.scheduleRoutePath(1L);

				if (AppMain.lastGeoPoint == null)
					Toast.makeText(AppMain.mainActivity.getApplicationContext(), AppMain.getLocaleManager().getString("checkfixposition"), Toast.LENGTH_LONG).show();
				else {
					AppMain.ready = true;

					AppMain.mainActivity.mapController.setCenter(AppMain.lastGeoPoint);
				}
			}
			// The list closes in every case where the job was found.
			finish();

			Intent intent = new Intent(this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		cur.close();
	}

	public void clickCreateGeonote(View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

			Cursor cursor = RoutesService.database.query("select * from Jobs where id=" + selectedRow.getTag());
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
					double lng = cursor.getDouble(cursor.getColumnIndex("lng"));

					// Opens a geonote dialog at the job's coordinates.
					Geonotes.showGeonoteDialog(this, 0, lat, lng, 0, 0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			AppMain.showInfoDialog(this, e.getMessage());
		}
	}

	public void clickCreatePOI(View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

			Cursor cursor = RoutesService.database.query("select * from Jobs where id=" + selectedRow.getTag());
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
					double lng = cursor.getDouble(cursor.getColumnIndex("lng"));

					// The job's coordinates are stored in these AppMain static fields before the
					// POI popup opens.
					AppMain.latitudeBase = lat;
					AppMain.cachedDouble = lng;

					POI.showPoiEditPopup(this, 0, true, null, null, null);
				}
				cursor.close();
			}
		} catch (Exception e) {
			AppMain.showInfoDialog(this, e.getMessage());
		}
	}

	public void clickAccept(View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

			Cursor cursor = RoutesService.database.query("select * from Jobs where id=" + selectedRow.getTag());
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// Passes the ID read from the database, which equals the selected row's tag.
					showAcceptDialog(cursor.getInt(cursor.getColumnIndex("ID")));
				}
				cursor.close();
			}
		} catch (Exception e) {
			AppMain.showInfoDialog(this, e.getMessage());
		}
	}

	/**
	 * Re-reads the selected row's job and sets its icon by the same type and state rules as
	 * reloadMessages. Callers run it after changing the state, so the icon follows the new value.
	 */
	private void updateRowIcon() {
		int jobId = Integer.parseInt(selectedRow.getTag().toString());

		Cursor cursor = RoutesService.database.query("select * from Jobs where id=" + jobId);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				ImageView icon = (ImageView) selectedRow.findViewById(R.id.message_image);

				if (cursor.getString(cursor.getColumnIndex("type")).equals("J")) {
					switch (cursor.getInt(cursor.getColumnIndex("state"))) {
					case 0:
						icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_new"));
						break;
					case 1:
						icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_not_decided"));
						break;
					case 2:
						icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_accepted_glow"));
						break;
					case 3:
						icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_not_decided"));
						break;
					case 4:
						icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job"));
						break;
					default:
						icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job"));
						break;
					}
				} else if (cursor.getString(cursor.getColumnIndex("type")).equals("M")) {
					switch (cursor.getInt(cursor.getColumnIndex("state"))) {
					case 0:
						icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_message_new"));
						break;
					case 1:
						icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_message"));
						break;
					}
				} else if (cursor.getString(cursor.getColumnIndex("type")).equals("S")) {
					icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_status_text"));
				} else if (cursor.getString(cursor.getColumnIndex("type")).equals("CM")) {
					if (cursor.getString(cursor.getColumnIndex("serverState")).equals("SEND"))
						icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_send_message"));
					else
						icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_sent_message"));
				}
			}
			cursor.close();
		}
	}

	/**
	 * Asks whether to accept the job. No leads to the reject dialog; Yes sets state 2, closes both
	 * dialogs and the popup, refreshes the row icon and offers route planning.
	 */
	public void showAcceptDialog(final int jobId) {
		acceptDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		acceptDialog.setContentView(R.layout.accept_job_dialog);

		LinearLayout llBorder = (LinearLayout) acceptDialog.findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		TextView message = (TextView) acceptDialog.findViewById(R.id.txtMessage);
		message.setText(AppMain.getLocaleManager().getString("messages_accept_dialogmessage"));

		Button btnNo = (Button) acceptDialog.findViewById(R.id.btnNo);
		btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		btnNo.setText(AppMain.getLocaleManager().getString("messages_accept_dialog_no"));
		btnNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Declining acceptance is not final: the reject dialog asks again before anything
				// changes.
				showRejectDialog(jobId);

				acceptDialog.dismiss();
			}
		});

		Button btnYes = (Button) acceptDialog.findViewById(R.id.btnYes);
		btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnYes.setText(AppMain.getLocaleManager().getString("messages_accept_dialog_yes"));
		btnYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RoutesService.database.updateJobStateById(jobId, 2);

				acceptDialog.dismiss();

				messagePopup.dismiss();

				// Only the row icon is refreshed; the list is not rebuilt after accepting.
				updateRowIcon();
				showPlanRouteDialog(jobId);
			}
		});

		acceptDialog.show();

	}

	/**
	 * Confirming sets state 3 and rebuilds the whole list; No only closes the dialog.
	 */
	public void showRejectDialog(final int jobId) {
		rejectDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		rejectDialog.setContentView(R.layout.accept_job_dialog);

		LinearLayout llBorder = (LinearLayout) rejectDialog.findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		TextView message = (TextView) rejectDialog.findViewById(R.id.txtMessage);
		message.setText(AppMain.getLocaleManager().getString("messages_reject_dialogmessage"));

		Button btnNo = (Button) rejectDialog.findViewById(R.id.btnNo);
		btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		btnNo.setText(AppMain.getLocaleManager().getString("messages_reject_dialog_no"));
		btnNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rejectDialog.dismiss();
			}
		});

		Button btnYes = (Button) rejectDialog.findViewById(R.id.btnYes);
		btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnYes.setText(AppMain.getLocaleManager().getString("messages_reject_dialog_yes"));
		btnYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RoutesService.database.updateJobStateById(jobId, 3);

				messagePopup.dismiss();

				rejectDialog.dismiss();

				reloadMessages();
			}
		});

		rejectDialog.show();

	}

	public void clickSend(View v) {
		try {
			Intent intent = new Intent(this, StatusTextConversation.class);
			// The tag is the job ID that showMessagePopup set on both send buttons.
			intent.putExtra("parentId", (Integer) v.getTag());
			startActivity(intent);

		} catch (Exception ex) {
		}
	}

	/**
	 * Removes finished and timed-out jobs, then cancels notifications whose job is no longer
	 * listable. Any error is logged and the rest skipped.
	 */
	public static void deleteExpiredJobs(Context context) {
		try {
			// The stored value is multiplied by 1000 to give milliseconds; the default 4×60×60 =
			// 14,400 gives 14,400,000 ms, four hours after lastActionTime.
			int minutes = AppMain.preferences.getInt("list_deletejobstime_new", 4 * 60 * 60);
			RoutesService.database.execute("DELETE FROM Jobs WHERE state=4 AND (lastActionTime+" + (minutes * 1000L) + ")<" + new Date().getTime());
			// Rows in states other than 2 and 4 go once timestamp + timeout×1000 has passed. In
			// SQL a NULL timeout makes the sum NULL, so such rows are kept.
			RoutesService.database.execute("DELETE FROM Jobs WHERE state<>4 AND state<>2 AND (timestamp+(timeout*1000))<" + new Date().getTime());

			// The keys are copied to an array first, so entries can be removed from the map while
			// looping.
			for (Long messageId : M2MHelper.notificationIds.keySet().toArray(new Long[0])) {
				Cursor cur = RoutesService.database.query("Select * FROM Jobs WHERE type<>'S' AND (serverState IS NULL OR (serverState<>'DELETED' AND serverState<>'REJECTED')) AND ID=" + messageId);
				if (cur != null) {
					if (cur.getCount() == 0) {
						NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancel(M2MHelper.notificationIds.get(messageId));
						M2MHelper.notificationIds.remove(messageId);
					}
					cur.close();
				}
			}
		} catch (Exception e) {
			AppMain.logException(e);
		}
	}

	/**
	 * Looks up one address off the UI thread. The argument is a single-entry map from the row's
	 * address view, whose tag is the job ID, to its point; the result maps that view to the found
	 * text.
	 */
	private class AddressTask extends AsyncTask<HashMap<TextView, GeoPoint>, Void, HashMap<TextView, String>> {

		@Override
		protected void onPostExecute(HashMap<TextView, String> result) {
			showAddress(result);
		}

		@Override
		protected HashMap<TextView, String> doInBackground(HashMap<TextView, GeoPoint>... params) {
			return loadAddress(params);
		}

		protected HashMap<TextView, String> loadAddress(HashMap<TextView, GeoPoint>... data) {
			try {
				TextView text = (TextView) data[0].keySet().toArray()[0];
				GeoPoint point = data[0].get(text);
				Integer jobId = (Integer) text.getTag();

				String address = RoutesService.reverseGeocode(point, false, false, false);

				// Only a non-empty result is written to the job, so a failed lookup keeps any
				// stored address.
				if (!address.equals(""))
					RoutesService.database.updateJobAddress(jobId, address);

				HashMap<TextView, String> result = new HashMap<TextView, String>();
				result.put(text, address);

				return result;
			} catch (Exception ex) {
				AppMain.logException(ex);
			}
			return null;
		}

		/**
		 * Runs on the UI thread; an empty address leaves the view's text as it was, and any error
		 * is ignored.
		 */
		protected void showAddress(HashMap<TextView, String> data) {
			try {
				TextView text = (TextView) data.keySet().toArray()[0];
				if (!data.get(text).equals(""))
					text.setText(data.get(text));
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Offered after accepting. Yes routes to the job when both coordinates are nonzero; otherwise
	 * it shows a toast.
	 */
	public void showPlanRouteDialog(final int jobId) {
		planRouteDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		planRouteDialog.setContentView(R.layout.accept_job_dialog);

		LinearLayout llBorder = (LinearLayout) planRouteDialog.findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		TextView message = (TextView) planRouteDialog.findViewById(R.id.txtMessage);
		message.setText(AppMain.getLocaleManager().getString("messages_accept_planroutedialog_message"));

		Button btnNo = (Button) planRouteDialog.findViewById(R.id.btnNo);
		btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		btnNo.setText(AppMain.getLocaleManager().getString("messages_accept_planroutedialog_no"));
		btnNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				planRouteDialog.dismiss();
			}
		});

		Button btnYes = (Button) planRouteDialog.findViewById(R.id.btnYes);
		btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnYes.setText(AppMain.getLocaleManager().getString("messages_accept_planroutedialog_yes"));
		btnYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				planRouteDialog.dismiss();

				Cursor cur = RoutesService.database.query("Select * FROM Jobs WHERE ID=" + jobId);
				if (cur != null) {
					if (cur.getCount() > 0) {
						cur.moveToFirst();
						if (cur.getDouble(cur.getColumnIndex("lat")) != 0 && cur.getDouble(cur.getColumnIndex("lng")) != 0) {

							AppMain.geoNotePoints.clear();

							// Uses selectedRow, not jobId, to choose the target.
							routePlanToMessage();

							if (messagePopup != null)
								messagePopup.dismiss();
						} else
							Toast.makeText(Messages.this, AppMain.getLocaleManager().getString("messages_showonmap_error"), Toast.LENGTH_LONG).show();
					}
					cur.close();
				}
			}
		});

		planRouteDialog.show();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back first closes any open toolbar panel; only when none is open does it reach the
		// normal back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (toolbar != null && toolbar.isAnyPanelVisible()) {
				toolbar.hideNavigationAndDashboard();
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the app's own menu.
		if (keyCode != KeyEvent.KEYCODE_MENU)
			return super.onKeyDown(keyCode, event);
		else {
			AppMain.openAppMenu(this, toolbar);
			return true;
		}
	}

	private void updateTitle() {
		// The title shows the count that countRows returns for the Jobs table.
		setTitle(AppMain.getLocaleManager().getString("messages") + " (" + RoutesService.database.countRows("Jobs") + ")");
	}

}
