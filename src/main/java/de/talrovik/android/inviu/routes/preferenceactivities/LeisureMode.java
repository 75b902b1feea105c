/*
 * Shows the stored leisure-mode templates from the LeisureMode table as a list, and lets the user
 * add, edit, toggle, delete, import and export them. loadTemplates rebuilds the list from the
 * database. Clicking a row opens the shared static popupWindow built by showTemplateDialog, and
 * its Save button goes through saveTemplate into the database and back into loadTemplates. Toolbar
 * clicks arrive in onItemClick, which opens numbered managed dialogs, the document picker or the
 * export path. Export writes the checked rows as JSON; import reads the same JSON shape from a
 * picked or incoming URI. Each change made from this screen is followed by scheduling the leisure
 * alarm again.
 */
package de.talrovik.android.inviu.routes.preferenceactivities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.CrashHandler;
import de.talrovik.android.inviu.routes.activities.LeisureOvertimeDialog;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.NonUIAlertDialog;
import de.talrovik.android.inviu.routes.util.StorageHelper;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.receivers.LeisureAlarmReceiver;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeisureMode extends Activity {

	/**
	 * The single template editor popup. It is static so the static helpers and callers in other
	 * activities can reach it. Each showTemplateDialog call replaces it, so only the latest editor
	 * is tracked.
	 */
	static PopupWindow popupWindow;
	/**
	 * Holds one inflated row per template plus a one-pixel separator row after each, so with
	 * templates present its child count is twice their number; otherwise it holds at most the
	 * empty placeholder row.
	 */
	TableLayout templateList;
	/**
	 * Row last clicked or long-clicked; its tag is the template ID that the delete-one dialog
	 * uses.
	 */
	TableRow selectedRow;
	ToolbarLayout toolbar;

	/**
	 * Created in the field initializer on the UI thread, so runnables posted to it run on that
	 * thread.
	 */
	Handler handler = new Handler();

	/**
	 * Select-all toggle state. It decides the icon and label of the clearselected button, and
	 * whether the next click checks every row or reloads the list unchecked.
	 */
	Boolean allSelected = false;

	/**
	 * Set from the "readonly" intent extra. It hides checkboxes and the Save button, and makes
	 * modifying toolbar actions show a message instead of acting.
	 */
	public Boolean readOnly = false;

	/**
	 * Sets up the crash handler, the layout, preferences, the localized title and read-only mode;
	 * the list itself is filled later in onStart.
	 */
	@Override
	public void onCreate(Bundle b) {
		// Installs the crash handler only once per process; later activities find
		// AppMain.refreshHandler already set and skip this.
		if (AppMain.refreshHandler == null) {
			AppMain.refreshHandler = new CrashHandler(this);
			Thread.setDefaultUncaughtExceptionHandler(AppMain.refreshHandler);
		}

		super.onCreate(b);
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The landscape layout is chosen purely by comparing display width and height; e.g. a
		// 1280x720 display gives leisuremode_land. onConfigurationChanged repeats the same choice.
		if (d.getWidth() > d.getHeight()) {
			setContentView(R.layout.leisuremode_land);
		} else {
			setContentView(R.layout.leisuremode);
		}

		toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);

		if (AppMain.preferences == null) {
			AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}

		AppMain.setConfiguration(this, getIntent());

		this.setTitle(AppMain.getLocaleManager().getString("leisuremode_title"));

		// In read-only mode, unlocking is only asked for when a security code is stored; without
		// one the screen simply stays read-only.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getBoolean("readonly", false)) {
				readOnly = true;
				if (!AppMain.preferences.getString("securitycode", "").equals("")) {
					Options.showUnlockDialog(this, true,
							AppMain.getLocaleManager().getString("securitycodeunlock_leisuremode"));
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		AppMain.setConfiguration(this, getIntent());

		// check if we're called with data
		Intent intent = getIntent();
		// An incoming intent with a data URI is imported at once. The info dialog gets
		// finish=true, so dismissing it also closes this activity.
		if (intent != null) {
			Uri data = intent.getData();
			if (data != null) {
				// import data
				if (importTemplates(data)) {
					showInfoDialog(AppMain.getLocaleManager().getString("leisuremode_template_import_success"), true);
				} else {
					showInfoDialog(AppMain.getLocaleManager().getString("leisuremode_template_import_failed"), true);
				}
			}
		}

		// The list is looked up here because loadTemplates needs it. Column 1 may shrink and
		// stretch so wide content wraps instead of widening the row.
		templateList = (TableLayout) findViewById(R.id.listOfTemplates);
		templateList.setColumnShrinkable(1, true);
		templateList.setColumnStretchable(1, true);

		loadTemplates();
	}

	/**
	 * Handles results from both the import picker and the export directory chooser.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 123322 carries the export directory chosen by the user. Any other code,
		// such as 5000 from the import button, is treated as a picked file to import; here
		// finish=false keeps the activity open after the result dialog.
		if (requestCode != 123322) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					try {
						// import data
						if (importTemplates(uri)) {
							showInfoDialog(AppMain.getLocaleManager().getString("leisuremode_template_import_success"), false);
						} else {
							showInfoDialog(AppMain.getLocaleManager().getString("leisuremode_template_import_failed"), false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// The list is reloaded even when nothing was picked, which also leaves every checkbox
			// unchecked.
			loadTemplates();
		} else {
			if (data != null && data.getData() != null) {
				// Storing the URI string makes later export clicks go straight to
				// exportSelectedTemplates without asking again.
				AppMain.preferences.edit().putString("externalDirectory", data.getData().toString()).commit();

				// keep access to the chosen directory for later exports
				AppMain.appContext.getContentResolver().takePersistableUriPermission(data.getData(),
						data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
				// Export runs right away, using the checkboxes of the list as it is now.
				exportSelectedTemplates();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the three confirmation dialogs, ids 30, 32 and 3; any other id returns null. The
	 * legacy managed-dialog API creates each id once and reuses it, so the click handlers read
	 * templateList and selectedRow at click time instead of capturing them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AppMain.setConfiguration(this, null);

		Dialog dialog = null;
		String message = "";
		Context mContext;
		mContext = this;

		switch (id) {
			case 30: // delete all
				message = AppMain.getLocaleManager().getString("leisuremode_delete_all_message");

				final Dialog deleteAllDialog = dialog = new Dialog(mContext,
						android.R.style.Theme_Translucent_NoTitleBar);

				dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);

				LinearLayout llBorder = (LinearLayout) dialog.findViewById(R.id.llBorder);
				llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

				TextView text = (TextView) dialog.findViewById(R.id.txtTitle);
				text.setText(AppMain.getLocaleManager().getString("warning"));

				text = (TextView) dialog.findViewById(R.id.txtMessage);
				text.setText(message);

				Button btnCancel = (Button) dialog.findViewById(R.id.btnNo);
				btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
				btnCancel.setText(AppMain.getLocaleManager().getString("leisuremode_delete_all_message_no"));
				btnCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						deleteAllDialog.dismiss();
					}
				});

				Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
				btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
				btnYes.setText(AppMain.getLocaleManager().getString("leisuremode_delete_all_message_yes"));
				btnYes.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						deleteAllDialog.dismiss();
						// Removes every row whose id is not 0, then reschedules the alarm because
						// active templates may be gone.
						String sqlDelete = "delete from LeisureMode where id<>0";
						RoutesService.database.execute(sqlDelete);

						AppMain.alarmReceiver.scheduleAlarm(LeisureMode.this);

						templateList.removeAllViews();

						loadTemplates();
					}
				});
				break;
			case 32: // delete selected
				final Dialog delSelDialog;
				message = AppMain.getLocaleManager().getString("leisuremode_delete_selected_message");

				delSelDialog = dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);

				dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);

				llBorder = (LinearLayout) dialog.findViewById(R.id.llBorder);
				llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

				text = (TextView) dialog.findViewById(R.id.txtTitle);
				text.setText(AppMain.getLocaleManager().getString("warning"));

				text = (TextView) dialog.findViewById(R.id.txtMessage);
				text.setText(message);

				btnCancel = (Button) dialog.findViewById(R.id.btnNo);
				btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
				btnCancel.setText(AppMain.getLocaleManager().getString("leisuremode_delete_selected_message_no"));
				btnCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						delSelDialog.dismiss();
					}
				});

				btnYes = (Button) dialog.findViewById(R.id.btnYes);
				btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
				btnYes.setText(AppMain.getLocaleManager().getString("leisuremode_delete_selected_message_yes"));
				btnYes.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						delSelDialog.dismiss();

						// Collects the checked IDs from checkbox tags. Separator and placeholder
						// rows have no checkbox, so they are skipped. E.g. checked IDs 4 and 9
						// give "4,9,", which is trimmed to "4,9" for the IN list.
						String ids = "";

						for (int i = 0; i < templateList.getChildCount(); i++) {
							TableRow row = (TableRow) templateList.getChildAt(i);
							if (row != null) {
								CheckBox chk = (CheckBox) row.findViewById(R.id.leisuremode_checkbox);

								if (chk != null) {
									if (chk.isChecked()) {
										ids += Integer.toString(((Integer) chk.getTag()).intValue()) + ",";
									}
								}
							}
						}

						// With nothing checked the dialog just closes and no SQL runs.
						if (ids.length() > 0) {
							String sqlDelete = "delete from LeisureMode WHERE ID IN (" + ids.substring(0, ids.length()
									- 1) + ")";
							RoutesService.database.execute(sqlDelete);

							AppMain.alarmReceiver.scheduleAlarm(LeisureMode.this);

							templateList.removeAllViews();

							loadTemplates();
						}

					}
				});
				break;
			case 3: // delete one
				final Dialog delDialog = dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);

				dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);

				llBorder = (LinearLayout) dialog.findViewById(R.id.llBorder);
				llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

				text = (TextView) dialog.findViewById(R.id.txtTitle);
				text.setText(AppMain.getLocaleManager().getString("warning"));

				text = (TextView) dialog.findViewById(R.id.txtMessage);
				text.setText(AppMain.getLocaleManager().getString("leisuremode_delete_message"));

				btnCancel = (Button) dialog.findViewById(R.id.btnNo);
				btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
				btnCancel.setText(AppMain.getLocaleManager().getString("leisuremode_delete_message_no"));
				btnCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						delDialog.dismiss();
					}
				});

				btnYes = (Button) dialog.findViewById(R.id.btnYes);
				btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
				btnYes.setText(AppMain.getLocaleManager().getString("leisuremode_delete_message_yes"));
				btnYes.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						delDialog.dismiss();

						// selectedRow's tag is the template ID set in loadTemplates, so this
						// becomes e.g. "delete from LeisureMode where id=7".
						String sqlDelete = "delete from LeisureMode where id=" + selectedRow.getTag();

						// The row is looked up first, so the delete, the view removal and the
						// reschedule only happen when the template still exists.
						Cursor c = RoutesService.database.query("select * from LeisureMode where id="
								+ selectedRow.getTag());
						if (c != null) {
							if (c.getCount() != 0) {
								c.moveToFirst();

								// execute delete row in database
								RoutesService.database.execute(sqlDelete);

								// delete row in layout
								((TableLayout) selectedRow.getParent()).removeView(selectedRow);

								AppMain.alarmReceiver.scheduleAlarm(LeisureMode.this);

								// The list is rebuilt anyway, which also drops the orphaned
								// separator row and shows the placeholder when the last template
								// was deleted.
								loadTemplates();
							}
						}

						c.close();
					}
				});
				break;
		}
		return dialog;
	}

	/**
	 * Applies localized icons and texts to each of the four toolbar containers present in the
	 * current layout; a container missing from the layout is skipped. It runs from onResume, after
	 * toolbar clicks and after configuration changes.
	 */
	public void updateToolbars() {
		AppMain.setConfiguration(this, null);

		LinearLayout mainToolbarLayout = (LinearLayout) findViewById(R.id.main_panel_layout);
		if (mainToolbarLayout != null) {
			setupToolbarButtons(mainToolbarLayout);
		}

		LinearLayout secondaryToolbarLayout = (LinearLayout) findViewById(R.id.secondary_panel);
		if (secondaryToolbarLayout != null) {
			setupToolbarButtons(secondaryToolbarLayout);
		}

		LinearLayout toolbarLayoutDashboard = (LinearLayout) findViewById(R.id.dashboard_layout);
		if (toolbarLayoutDashboard != null) {
			setupToolbarButtons(toolbarLayoutDashboard);
		}

		LinearLayout toolbarLayoutNavigation = (LinearLayout) findViewById(R.id.navigation_layout);
		if (toolbarLayoutNavigation != null) {
			setupToolbarButtons(toolbarLayoutNavigation);
		}
	}

	/**
	 * Each button found in the container gets its localized drawable cached under the resource id,
	 * that id as background, and its shared label. Buttons absent from the container are left
	 * alone. AppMain.setupToolbar runs only after all buttons are prepared.
	 */
	private void setupToolbarButtons(LinearLayout toolbarLayout) {
		ToolbarButton btn = (ToolbarButton) toolbarLayout.findViewById(R.id.item_leisuremode_add);
		if (btn != null) {
			btn.cacheDrawable(R.drawable.icon_mb_add, AppMain.getLocaleManager().getDrawable("icon_mb_add"));
			btn.setBackgroundResource(R.drawable.icon_mb_add);
			btn.setSharedText(AppMain.getLocaleManager().getString("leisuremode_add_new_template"));
		}

		btn = (ToolbarButton) toolbarLayout.findViewById(R.id.item_leisuremode_overtime);
		if (btn != null) {
			btn.cacheDrawable(R.drawable.icon_mb_overtime_active,
					AppMain.getLocaleManager().getDrawable("icon_mb_overtime_active"));
			btn.setBackgroundResource(R.drawable.icon_mb_overtime_active);
			btn.setSharedText(AppMain.getLocaleManager().getString("leisuremode_button_overtime"));
		}

		btn = (ToolbarButton) toolbarLayout.findViewById(R.id.item_leisuremode_clearselected);
		if (btn != null) {
			// The button offers the opposite of the current state: "select all" while allSelected
			// is false, and "deselect all" once every row has been checked.
			if (!allSelected) {
				btn.cacheDrawable(R.drawable.icon_mb_select_all, AppMain.getLocaleManager().getDrawable("icon_mb_select_all"));
				btn.setBackgroundResource(R.drawable.icon_mb_select_all);
				btn.setSharedText(AppMain.getLocaleManager().getString("leisuremode_selectall"));
			} else {
				btn.cacheDrawable(R.drawable.icon_mb_deselect_all, AppMain.getLocaleManager().getDrawable("icon_mb_deselect_all"));
				btn.setBackgroundResource(R.drawable.icon_mb_deselect_all);
				btn.setSharedText(AppMain.getLocaleManager().getString("leisuremode_deselectall"));
			}
		}

		btn = (ToolbarButton) toolbarLayout.findViewById(R.id.item_leisuremode_deleteselected);
		if (btn != null) {
			btn.cacheDrawable(R.drawable.icon_mb_delete, AppMain.getLocaleManager().getDrawable("icon_mb_delete"));
			btn.setBackgroundResource(R.drawable.icon_mb_delete);
			btn.setSharedText(AppMain.getLocaleManager().getString("leisuremode_delete_selected"));
		}

		btn = (ToolbarButton) toolbarLayout.findViewById(R.id.item_leisuremode_deleteall);
		if (btn != null) {
			btn.cacheDrawable(R.drawable.icon_mb_delete_all, AppMain.getLocaleManager().getDrawable("icon_mb_delete_all"));
			btn.setBackgroundResource(R.drawable.icon_mb_delete_all);
			btn.setSharedText(AppMain.getLocaleManager().getString("leisuremode_delete_all"));
		}

		btn = (ToolbarButton) toolbarLayout.findViewById(R.id.item_leisuremode_import);
		if (btn != null) {
			btn.cacheDrawable(R.drawable.icon_mb_import, AppMain.getLocaleManager().getDrawable("icon_mb_import"));
			btn.setBackgroundResource(R.drawable.icon_mb_import);
			btn.setSharedText(AppMain.getLocaleManager().getString("leisuremode_template_import"));
		}

		btn = (ToolbarButton) toolbarLayout.findViewById(R.id.item_leisuremode_export);
		if (btn != null) {
			btn.cacheDrawable(R.drawable.icon_mb_export, AppMain.getLocaleManager().getDrawable("icon_mb_export"));
			btn.setBackgroundResource(R.drawable.icon_mb_export);
			btn.setSharedText(AppMain.getLocaleManager().getString("leisuremode_template_export"));
		}

		btn = (ToolbarButton) toolbarLayout.findViewById(R.id.item_camera);
		if (btn != null) {
			btn.cacheDrawable(R.drawable.icon_mb_camera, AppMain.getLocaleManager().getDrawable("icon_mb_camera"));
			btn.setBackgroundResource(R.drawable.icon_mb_camera);
			btn.setSharedText(AppMain.getLocaleManager().getString("main_button_camera"));
		}

		btn = (ToolbarButton) toolbarLayout.findViewById(R.id.item_email_conf);
		if (btn != null) {
			btn.cacheDrawable(android.R.drawable.ic_menu_share,
					AppMain.getLocaleManager().getDrawable("ic_menu_share"));
			btn.setBackgroundResource(android.R.drawable.ic_menu_share);
			btn.setSharedText(AppMain.getLocaleManager().getString("export_mb_settings"));
			// The settings-share button is hidden whenever Main.initDone is true.
			if (Main.initDone) {
				btn.setVisibility(View.GONE);
			}
		}

		AppMain.setupToolbar(this, toolbarLayout);
	}

	/**
	 * Returns true without adding items; the hardware menu key is handled in onKeyDown instead.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Handles every toolbar click by view id. Actions that change templates check readOnly first
	 * and show a message instead. Camera, overtime and all other menu items stay allowed in
	 * read-only mode, and any exception is logged instead of thrown.
	 */
	public void onItemClick(View v) {
		AppMain.setConfiguration(this, null);

		try {
			int itemId = v.getId();

			if (itemId == R.id.item_camera) {
				AppMain.startCamera(this);
				finish();
			} else if (itemId == R.id.item_leisuremode_deleteall) {
				if (readOnly) {
					AppMain.showInfoDialog(this, AppMain.getLocaleManager().getString("leisuremode_readonly_message"));
					return;
				}

				showDialog(30);
			} else if (itemId == R.id.item_leisuremode_add) {
				if (readOnly) {
					AppMain.showInfoDialog(this, AppMain.getLocaleManager().getString("leisuremode_readonly_message"));
					return;
				}

				// Id 0 opens an empty editor for a new template; readOnly is always false at this
				// point because of the check above.
				showTemplateDialog(this, 0, readOnly);
			} else if (itemId == R.id.item_leisuremode_clearselected) {
				if (readOnly) {
					AppMain.showInfoDialog(this, AppMain.getLocaleManager().getString("leisuremode_readonly_message"));
					return;
				}

				// Checks each row's checkbox, skipping separator rows, which have none.
				// Deselecting instead reloads the list, whose freshly inflated rows start
				// unchecked.
				if (!allSelected) {
					for (int i = 0; i < templateList.getChildCount(); i++) {
						View row = templateList.getChildAt(i);
						CheckBox chk = (CheckBox) row.findViewById(R.id.leisuremode_checkbox);

						if (chk != null) {
							chk.setChecked(true);
						}
					}

					allSelected = true;
				} else {
					loadTemplates();
					allSelected = false;
				}

				updateToolbars();
			} else if (itemId == R.id.item_leisuremode_deleteselected) {
				if (readOnly) {
					AppMain.showInfoDialog(this, AppMain.getLocaleManager().getString("leisuremode_readonly_message"));
					return;
				}

				showDialog(32);
			} else if (itemId == R.id.item_leisuremode_import) {
				if (readOnly) {
					AppMain.showInfoDialog(this, AppMain.getLocaleManager().getString("leisuremode_readonly_message"));
					return;
				}

				// The picked file comes back through onActivityResult with code 5000, which takes
				// the import branch.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("text/plain");
				startActivityForResult(Intent.createChooser(intent, "Select Document"), 5000);
			} else if (itemId == R.id.item_leisuremode_export) {
				if (readOnly) {
					AppMain.showInfoDialog(this, AppMain.getLocaleManager().getString("leisuremode_readonly_message"));
					return;
				}

				// With no stored directory the user is asked to choose one first. The 123322
				// branch of onActivityResult then stores the chosen directory and runs the export.
				String externalDirectory = AppMain.preferences.getString("externalDirectory", null);

				if(externalDirectory != null) {
					exportSelectedTemplates();
				} else {
					StorageHelper.openDocumentTree(this);
				}
			} else if (itemId == R.id.item_leisuremode_overtime) {
				// Inside an active leisure period the overtime dialog opens on top, clearing
				// anything above it; otherwise a status alert with the overtime title and message
				// strings is shown.
				if (LeisureAlarmReceiver.isInLeisurePeriod(this)) {
					Intent i = new Intent(this, LeisureOvertimeDialog.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				} else {
					AppMain.applyLocaleSettings(this, null);

					Intent alertIntent = new Intent(this, NonUIAlertDialog.class);
					alertIntent.putExtra("type", NonUIAlertDialog.DialogType.STATUSDIALOG);
					alertIntent.putExtra("title",
							AppMain.getLocaleManager().getString("leisuremodewidget_overtime_dialog_title"));
					alertIntent.putExtra("message",
							AppMain.getLocaleManager().getString("leisuremodewidget_overtime_dialog_message"));
					alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(alertIntent);
				}
			} else {
				// All other ids, such as the shared menu items, are passed on to AppMain.
				AppMain.handleMenuClick(v, this);
			}

			// Refreshes the toolbar after any handled click; the select-all branch therefore
			// updates it twice.
			updateToolbars();
		} catch (Exception e) {
			AppMain.logException(e);
		}
	}

	/**
	 * Handles rotation in place, in this order: the open editor popup is rebuilt, the matching
	 * layout is set, toolbars are restyled and the list is reloaded.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		AppMain.setConfiguration(this, null);

		// The open editor cannot survive a layout swap, so its field texts, tags and days are
		// saved, a fresh popup is opened with id 0, and they are written back.
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				String saveName = ((EditText) popupWindow.getContentView().findViewById(R.id.txtName)).getText()
						.toString();
				Boolean saveActive = ((CheckBox) popupWindow.getContentView().findViewById(R.id.chkActive))
						.isChecked();
				String saveTimeFrom = ((Button) popupWindow.getContentView().findViewById(R.id.timeFrom)).getText()
						.toString();
				String saveTimeUntil = ((Button) popupWindow.getContentView().findViewById(R.id.timeUntil)).getText()
						.toString();
				String saveDateFrom = ((Button) popupWindow.getContentView().findViewById(R.id.dateFrom)).getText()
						.toString();
				String saveDateUntil = ((Button) popupWindow.getContentView().findViewById(R.id.dateUntil)).getText()
						.toString();
				// The name field's tag holds the ID of the template being edited, or null for a
				// new one. Restoring it keeps a later Save an update rather than an insert.
				Object saveId = ((EditText) popupWindow.getContentView().findViewById(R.id.txtName)).getTag();
				Object saveDateFromTag = ((Button) popupWindow.getContentView().findViewById(R.id.dateFrom)).getTag();
				Object saveDateUntilTag = ((Button) popupWindow.getContentView().findViewById(R.id.dateUntil)).getTag();
				// Days are captured as the seven-character, Sunday-first string used by
				// setActivatedDays.
				String saveDays = buildActivatedDays(popupWindow);

				try {
					popupWindow.dismiss();
					popupWindow = null;
				} catch (Exception e) {
					AppMain.logException(e);
				}

				// showTemplateDialog fills in new-template defaults, which the saved values then
				// overwrite. It also reassigns the static popupWindow, so the lines below act on
				// the new popup.
				showTemplateDialog(this, 0, readOnly);

				((EditText) popupWindow.getContentView().findViewById(R.id.txtName)).setText(saveName);
				((CheckBox) popupWindow.getContentView().findViewById(R.id.chkActive)).setChecked(saveActive);
				((Button) popupWindow.getContentView().findViewById(R.id.timeFrom)).setText(saveTimeFrom);
				((Button) popupWindow.getContentView().findViewById(R.id.timeUntil)).setText(saveTimeUntil);
				((Button) popupWindow.getContentView().findViewById(R.id.dateFrom)).setText(saveDateFrom);
				((Button) popupWindow.getContentView().findViewById(R.id.dateUntil)).setText(saveDateUntil);
				((EditText) popupWindow.getContentView().findViewById(R.id.txtName)).setTag(saveId);
				((Button) popupWindow.getContentView().findViewById(R.id.dateFrom)).setTag(saveDateFromTag);
				((Button) popupWindow.getContentView().findViewById(R.id.dateUntil)).setTag(saveDateUntilTag);
				setActivatedDays(saveDays, popupWindow);
			}
		}

		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d.getWidth() > d.getHeight()) {
			setContentView(R.layout.leisuremode_land);
		} else {
			setContentView(R.layout.leisuremode);
		}

		this.toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);

		updateToolbars();

		// The old templateList belonged to the replaced layout, so it must be looked up again
		// before reloading.
		templateList = (TableLayout) findViewById(R.id.listOfTemplates);
		templateList.setColumnShrinkable(1, true);
		templateList.setColumnStretchable(1, true);

		loadTemplates();

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Adds a centred message row when the list holds fewer than two children. Each template adds a
	 * row and a separator, so zero templates give 0 children and the message appears, while one
	 * template gives 2 and it does not.
	 */
	private void showEmptyPlaceholder() {
		AppMain.setConfiguration(this, null);

		if (templateList.getChildCount() < 2) {
			// row
			TableRow row = new TableRow(this);
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(param);
			row.setHorizontalGravity(Gravity.CENTER);

			templateList.addView(row);

			// blank first column
			TextView blank = new TextView(this);
			row.addView(blank);

			// message
			TextView text = new TextView(this);
			text.setTypeface(Typeface.DEFAULT_BOLD);
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			text.setTextColor(Color.WHITE);
			text.setTextSize(16f);
			text.setText(AppMain.getLocaleManager().getString("leisuremode_no_existing_templates"));
			row.addView(text);
		}
	}

	/**
	 * Rebuilds the whole list from the LeisureMode table, sorted by name without regard to case,
	 * so "beta" comes before "Gamma". The template ID goes into the row tag, the image tag and the
	 * checkbox tag; the click, delete and export code rely on these. A failure is logged and
	 * leaves the list as far as it got.
	 */
	private void loadTemplates() {
		try {
			AppMain.setConfiguration(this, null);

			// Clearing first prevents duplicate rows, since this runs after every change.
			templateList.removeAllViews();

			Cursor c = RoutesService.database.query("select * from LeisureMode order by UPPER(name)");

			if (c != null) {
				if (c.getCount() != 0) {
					c.moveToFirst();

					do {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						TableRow row = (TableRow) inflater.inflate(R.layout.leisuremode_row, null);
						row.setTag(c.getInt(c.getColumnIndex("ID")));

						// A click remembers the row and opens the editor for its ID; the readOnly
						// flag passed along hides Save inside the editor.
						row.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// remember selected template
								selectedRow = (TableRow) v;

								showTemplateDialog(LeisureMode.this, Integer.parseInt(selectedRow.getTag().toString()),
										readOnly);
							}
						});

						// A long click only records the row and consumes the event.
						row.setOnLongClickListener(new View.OnLongClickListener() {
							public boolean onLongClick(View v) {
								// remember selected template
								selectedRow = (TableRow) v;

								return true;
							}
						});

						final ImageView img = (ImageView) row.findViewById(R.id.leisuremode_image);
						img.setTag(c.getInt(c.getColumnIndex("ID")));

						if (c.getInt(c.getColumnIndex("active")) == 1)
							img.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_overtime_active"));
						else
							img.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_overtime_inactive"));

						// Toggling reads the current state from the database rather than from the
						// icon, and flips it. The icon changes only when updateLeisureModeActive
						// reports success, but the alarm is rescheduled either way.
						img.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// toggle activation
								if (!readOnly) {
									ImageView img = (ImageView) v;
									int templateId = Integer.parseInt(img.getTag().toString());

									Cursor c = RoutesService.database.query("select * from LeisureMode WHERE ID="
											+ templateId);
									if (c != null) {
										if (c.getCount() > 0) {
											c.moveToFirst();

											Boolean newState = c.getInt(c.getColumnIndex("active")) == 0;

											if (RoutesService.database.updateLeisureModeActive(templateId, newState)) {
												if (newState)
													img.setImageDrawable(AppMain.getLocaleManager().getDrawable(
															"icon_overtime_active"));
												else
													img.setImageDrawable(AppMain.getLocaleManager().getDrawable(
															"icon_overtime_inactive"));
											}

											AppMain.alarmReceiver.scheduleAlarm(LeisureMode.this);
										}

										c.close();
									}
								}
							}
						});
						// Consumes long clicks on the icon.
						img.setOnLongClickListener(new View.OnLongClickListener() {
							public boolean onLongClick(View v) {
								return true;
							}
						});

						c.getInt(c.getColumnIndex("ID"));

						TextView txtName = (TextView) row.findViewById(R.id.leisuremode_name);

						// An empty name hides the name view instead of leaving a blank line.
						if (!c.getString(c.getColumnIndex("Name")).equals("")) {
							txtName.setText(c.getString(c.getColumnIndex("Name")));
						} else {
							txtName.setVisibility(View.GONE);
						}

						// Dates are stored as milliseconds and shown day first as dd/MM/yyyy,
						// separated by " - "; times are stored as text and shown as e.g. "08:00 -
						// 17:00".
						final SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy");

						final TextView txtDate = (TextView) row.findViewById(R.id.leisuremode_date);
						final TextView txtTime = (TextView) row.findViewById(R.id.leisuremode_time);

						final Long dateFrom = c.getLong(c.getColumnIndex("dateFrom"));
						final Long dateUntil = c.getLong(c.getColumnIndex("dateUntil"));
						final String strTime = c.getString(c.getColumnIndex("timeFrom")) + " - "
								+ c.getString(c.getColumnIndex("timeUntil"));

						// The date and time texts are set from a runnable posted to the UI
						// handler, so they are applied on a later pass of the message queue, after
						// the row has been added.
						handler.post(new Runnable() {
							@Override
							public void run() {
								txtDate.setText(sd.format(new Date(dateFrom)) + " - " + sd.format(new Date(dateUntil)));
								txtTime.setText(strTime);
							}
						});

						// activatedDays is a seven-character string starting with Sunday;
						// setDayColors colours the row's short day labels from it.
						String activatedDays = c.getString(c.getColumnIndex("activatedDays"));
						setDayColors(activatedDays, row);

						CheckBox chkExport = (CheckBox) row.findViewById(R.id.leisuremode_checkbox);
						chkExport.setTag(c.getInt(c.getColumnIndex("ID")));
						// INVISIBLE, unlike GONE, keeps the checkbox's space in the row.
						if (readOnly)
							chkExport.setVisibility(View.INVISIBLE);

						((LinearLayout) row.findViewById(R.id.checkbox_holder)).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								((CheckBox) ((LinearLayout) arg0).findViewById(R.id.leisuremode_checkbox))
										.performClick();
							}
						});
						templateList.addView(row);

						// A one-pixel light grey separator follows each template row. It has no
						// checkbox, which is why the loops over the list skip rows that lack one.
						TableRow emptyRow = new TableRow(this);
						emptyRow.setBackgroundColor(Color.LTGRAY);
						emptyRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						emptyRow.setMinimumHeight(1);
						templateList.addView(emptyRow);
					} while (c.moveToNext());
				}
			}

			c.close();

			// Runs after the rows are added so it can count them.
			showEmptyPlaceholder();
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error during creating a LeisureMode list", e);
			AppMain.logException(e);
		}
	}

	/**
	 * Builds the template editor in the shared static popupWindow. Id 0 prepares a new template;
	 * any other id loads that row from the database. The activity must contain R.id.scrollView,
	 * which serves as the anchor. Times live in button texts, while date milliseconds and the
	 * template ID live in tags; saveTemplate reads them back from there.
	 */
	public static void showTemplateDialog(final Activity activity, int id, boolean readOnly) {
		AppMain.setConfiguration(activity, null);

		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		View layout = null;

		int orientation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		if (orientation == 0) {
			layout = layoutInflater.inflate(R.layout.leisuremodecreate_portrait, null, false);
		} else {
			layout = layoutInflater.inflate(R.layout.leisuremodecreate_portrait, null, false);
		}

		// The true flag makes the popup focusable, so the name field can take keyboard input.
		popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		// Prepare a TypedArray so we can apply the correct background for PW
		Resources.Theme theme = activity.getResources().newTheme();
		theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
		TypedArray ta = theme.obtainStyledAttributes(new int[] {android.R.attr.windowBackground});

		popupWindow.setBackgroundDrawable(ta.getDrawable(0));

		LinearLayout llBorder = (LinearLayout) popupWindow.getContentView().findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		final Button btnTimeFrom, btnTimeUntil, btnDateFrom, btnDateUntil;

		btnTimeFrom = (Button) popupWindow.getContentView().findViewById(R.id.timeFrom);
		btnTimeFrom.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		btnTimeFrom.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				showTimePicker(activity, arg0);
			}
		});
		btnTimeUntil = (Button) popupWindow.getContentView().findViewById(R.id.timeUntil);
		btnTimeUntil.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		btnTimeUntil.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				showTimePicker(activity, arg0);
			}
		});
		btnDateFrom = (Button) popupWindow.getContentView().findViewById(R.id.dateFrom);
		// The date buttons first show the "infinitely" text; both branches below normally replace
		// it with a real date.
		btnDateFrom.setText(AppMain.getLocaleManager().getString("leisuremodecreate_infinitely"));
		btnDateFrom.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		btnDateFrom.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				showDatePicker(activity, arg0);
			}
		});
		btnDateUntil = (Button) popupWindow.getContentView().findViewById(R.id.dateUntil);
		btnDateUntil.setText(AppMain.getLocaleManager().getString("leisuremodecreate_infinitely"));
		btnDateUntil.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		btnDateUntil.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				showDatePicker(activity, arg0);
			}
		});

		EditText textName = (EditText) popupWindow.getContentView().findViewById(R.id.txtName);
		textName.setHint(AppMain.getLocaleManager().getString("leisuremode_create_namehint"));
		textName.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));

		CheckBox chkActive = (CheckBox) popupWindow.getContentView().findViewById(R.id.chkActive);
		chkActive.setText(AppMain.getLocaleManager().getString("leisuremode_create_active"));
		chkActive.setButtonDrawable(AppMain.getLocaleManager().getDrawable("checkbox_leisuremodeactive"));

		((TextView) popupWindow.getContentView().findViewById(R.id.txtActivateOnDaysLabel))
				.setText(AppMain.getLocaleManager().getString("leisuremode_create_activatedondays"));

		((TextView) popupWindow.getContentView().findViewById(R.id.dayMon))
				.setText(AppMain.getLocaleManager().getString("leisuremode_mon"));
		((TextView) popupWindow.getContentView().findViewById(R.id.dayTue))
				.setText(AppMain.getLocaleManager().getString("leisuremode_tue"));
		((TextView) popupWindow.getContentView().findViewById(R.id.dayWed))
				.setText(AppMain.getLocaleManager().getString("leisuremode_wed"));
		((TextView) popupWindow.getContentView().findViewById(R.id.dayThu))
				.setText(AppMain.getLocaleManager().getString("leisuremode_thu"));
		((TextView) popupWindow.getContentView().findViewById(R.id.dayFri))
				.setText(AppMain.getLocaleManager().getString("leisuremode_fri"));
		((TextView) popupWindow.getContentView().findViewById(R.id.daySat))
				.setText(AppMain.getLocaleManager().getString("leisuremode_sat"));
		((TextView) popupWindow.getContentView().findViewById(R.id.daySun))
				.setText(AppMain.getLocaleManager().getString("leisuremode_sun"));

		((TextView) popupWindow.getContentView().findViewById(R.id.txtActivatedBetweenLabel))
				.setText(AppMain.getLocaleManager().getString("leisuremode_create_activatedbetween"));
		((TextView) popupWindow.getContentView().findViewById(R.id.txtActivatedFromLabel))
				.setText(AppMain.getLocaleManager().getString("leisuremode_create_activatedfrom"));
		((TextView) popupWindow.getContentView().findViewById(R.id.txtActivatedUntilLabel))
				.setText(AppMain.getLocaleManager().getString("leisuremode_create_activateduntil"));

		Button btnCancel = (Button) popupWindow.getContentView().findViewById(R.id.btnCancel);
		btnCancel.setText(AppMain.getLocaleManager().getString("leisuremode_create_cancel"));
		btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});

		Button btnSave = (Button) popupWindow.getContentView().findViewById(R.id.btnSet);
		// Read-only editors can be viewed but have no Save button.
		if (readOnly)
			btnSave.setVisibility(View.GONE);
		btnSave.setText(AppMain.getLocaleManager().getString("leisuremode_create_save"));
		btnSave.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnSave.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// put in database
				try {
					// Saving only happens when storage is available. Otherwise a database size
					// warning appears and the popup stays open.
					if (AppMain.isStorageAvailable()) {
						saveTemplate(activity);

						// refresh schedules
						AppMain.alarmReceiver.scheduleAlarm(activity);
					} else {
						AppMain.showDatabaseSizeWarning(activity);
					}
				} catch (Exception ex) {
					Log.e(this.getClass().getName(), "Error during LeisureMode saving", ex);
					Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});

		SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy");

		if (id != 0) {
			// we have selected a template
			Cursor c = RoutesService.database.query("select * from LeisureMode where id=" + id);

			if (c != null) {
				// The ID goes into the name field's tag so saveTemplate updates this row instead
				// of inserting a new one.
				c.moveToFirst();

				((EditText) popupWindow.getContentView().findViewById(R.id.txtName))
						.setTag(c.getInt(c.getColumnIndex("ID")));

				((EditText) popupWindow.getContentView().findViewById(R.id.txtName)).setText(c.getString(c
						.getColumnIndex("Name")));

				setActivatedDays(c.getString(c.getColumnIndex("activatedDays")), popupWindow);

				((Button) popupWindow.getContentView().findViewById(R.id.timeFrom)).setText(c.getString(c
						.getColumnIndex("timeFrom")));
				((Button) popupWindow.getContentView().findViewById(R.id.timeUntil)).setText(c.getString(c
						.getColumnIndex("timeUntil")));

				// The date tags keep the raw milliseconds for saving; only the button text is
				// formatted.
				Date d = new Date(c.getLong(c.getColumnIndex("dateFrom")));
				((Button) popupWindow.getContentView().findViewById(R.id.dateFrom)).setTag(d.getTime());
				((Button) popupWindow.getContentView().findViewById(R.id.dateFrom)).setText(sd.format(d));

				d = new Date(c.getLong(c.getColumnIndex("dateUntil")));
				((Button) popupWindow.getContentView().findViewById(R.id.dateUntil)).setTag(d.getTime());
				((Button) popupWindow.getContentView().findViewById(R.id.dateUntil)).setText(sd.format(d));

				Boolean isActive = false;
				if (c.getInt(c.getColumnIndex("active")) != 0)
					isActive = true;
				((CheckBox) popupWindow.getContentView().findViewById(R.id.chkActive)).setChecked(isActive);
			}
		} else {
			// new one!
			Calendar cal = Calendar.getInstance();
			// A new template starts with both dates set to today at 00:00:00 and all seven days on
			// ("1111111"); the time buttons are not set here.
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

			btnDateFrom.setTag(cal.getTimeInMillis());
			btnDateFrom.setText(sd.format(cal.getTimeInMillis()));

			btnDateUntil.setTag(cal.getTimeInMillis());
			btnDateUntil.setText(sd.format(cal.getTimeInMillis()));

			setActivatedDays("1111111", popupWindow);
		}

		// A failure to show the popup is only logged, leaving the popup built but not shown.
		try {
			popupWindow.showAtLocation((View) activity.findViewById(R.id.scrollView), Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL, 0, 0);
		} catch (Exception e) {
			AppMain.logException(e);
		}
	}

	/**
	 * Opens a 24-hour time picker on the button's "HH:mm" text, or on the current time when the
	 * button is empty. The chosen time is written back with two-digit fields, so 9 and 5 become
	 * "09:05". Non-empty text must split on ':' into two integers, or parseInt throws.
	 */
	public static void showTimePicker(final Context context, View ctrl) {
		final NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumIntegerDigits(2);
		nf.setMinimumIntegerDigits(2);

		final Button btn;
		btn = (Button) ctrl;
		String strTime = btn.getText().toString();
		if (strTime.length() == 0)
			strTime = new SimpleDateFormat("HH:mm").format(new Date());
		String arrTime[] = strTime.split(":");

		TimePickerDialog dlgTime = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

			public void onTimeSet(TimePicker arg0, int arg1, int arg2) {
				btn.setText(nf.format(arg1) + ":" + nf.format(arg2));
			}
		}, Integer.parseInt(arrTime[0]), Integer.parseInt(arrTime[1]), true);

		dlgTime.show();
	}

	/**
	 * Starts the picker on the date in the button's tag (milliseconds), or on today when there is
	 * no tag. On selection it stores local midnight of the picked day in the tag and shows the day
	 * as dd/MM/yyyy. Months are zero-based both in DatePickerDialog and in the deprecated Date
	 * getters, so no shift is needed.
	 */
	public static void showDatePicker(final Context context, View ctrl) {
		final Button btn = (Button) ctrl;

		Date d;
		if (btn.getTag() != null) {
			d = new Date((Long) btn.getTag());
		} else {
			d = new Date();
		}

		DatePickerDialog dlgDate = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar cal = Calendar.getInstance();
				cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);

				btn.setTag(cal.getTimeInMillis());

				SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy");
				btn.setText(sd.format(new Date(year - 1900, monthOfYear, dayOfMonth)));
			}
		}, d.getYear() + 1900, d.getMonth(), d.getDate());

		dlgDate.show();
	}

	/**
	 * Encodes the seven day checkboxes Sunday first, '1' for checked and '0' otherwise; e.g.
	 * Monday to Friday checked gives "0111110".
	 */
	private static String buildActivatedDays(PopupWindow popupWindow) {
		CheckBox chkMon, chkTue, chkWed, chkThu, chkFri, chkSat, chkSun;

		chkMon = (CheckBox) popupWindow.getContentView().findViewById(R.id.chkMonday);
		chkTue = (CheckBox) popupWindow.getContentView().findViewById(R.id.chkTuesday);
		chkWed = (CheckBox) popupWindow.getContentView().findViewById(R.id.chkWednesday);
		chkThu = (CheckBox) popupWindow.getContentView().findViewById(R.id.chkThursday);
		chkFri = (CheckBox) popupWindow.getContentView().findViewById(R.id.chkFriday);
		chkSat = (CheckBox) popupWindow.getContentView().findViewById(R.id.chkSaturday);
		chkSun = (CheckBox) popupWindow.getContentView().findViewById(R.id.chkSunday);

		String weekDays = "";

		if (chkSun.isChecked()) {
			weekDays += "1";
		} else {
			weekDays += "0";
		}

		if (chkMon.isChecked()) {
			weekDays += "1";
		} else {
			weekDays += "0";
		}

		if (chkTue.isChecked()) {
			weekDays += "1";
		} else {
			weekDays += "0";
		}

		if (chkWed.isChecked()) {
			weekDays += "1";
		} else {
			weekDays += "0";
		}

		if (chkThu.isChecked()) {
			weekDays += "1";
		} else {
			weekDays += "0";
		}

		if (chkFri.isChecked()) {
			weekDays += "1";
		} else {
			weekDays += "0";
		}

		if (chkSat.isChecked()) {
			weekDays += "1";
		} else {
			weekDays += "0";
		}

		return weekDays;
	}

	/**
	 * Inverse of buildActivatedDays: position 0 is Sunday, and any character other than '1' leaves
	 * that day unchecked. The string must have at least seven characters, or substring throws.
	 */
	private static void setActivatedDays(String activatedDays, PopupWindow pPopupWindow) {
		((CheckBox) pPopupWindow.getContentView().findViewById(R.id.chkSunday))
				.setChecked(activatedDays.substring(0, 1).equals("1"));
		((CheckBox) pPopupWindow.getContentView().findViewById(R.id.chkMonday))
				.setChecked(activatedDays.substring(1, 2).equals("1"));
		((CheckBox) pPopupWindow.getContentView().findViewById(R.id.chkTuesday))
				.setChecked(activatedDays.substring(2, 3).equals("1"));
		((CheckBox) pPopupWindow.getContentView().findViewById(R.id.chkWednesday))
				.setChecked(activatedDays.substring(3, 4).equals("1"));
		((CheckBox) pPopupWindow.getContentView().findViewById(R.id.chkThursday))
				.setChecked(activatedDays.substring(4, 5).equals("1"));
		((CheckBox) pPopupWindow.getContentView().findViewById(R.id.chkFriday))
				.setChecked(activatedDays.substring(5, 6).equals("1"));
		((CheckBox) pPopupWindow.getContentView().findViewById(R.id.chkSaturday))
				.setChecked(activatedDays.substring(6, 7).equals("1"));
	}

	/**
	 * Joins the calendar day of each date with its HH:mm time in the local time zone, and requires
	 * the end to be strictly later than the start. On the same day, 08:00 to 17:00 is valid; 17:00
	 * to 08:00 is not, but becomes valid when the until date is one day later. Equal instants are
	 * rejected.
	 */
	private static boolean isTimeRangeValid(long dateFrom, long dateUntil, String strTimeFrom, String strTimeUntil) {
		Date d = new Date(dateFrom);
		Date d2 = new Date(dateUntil);

		String arrTime[] = strTimeFrom.split(":");
		String arrTime2[] = strTimeUntil.split(":");

		Calendar calFrom = Calendar.getInstance();
		Calendar calUntil = Calendar.getInstance();

		calFrom.set(d.getYear() + 1900, d.getMonth(), d.getDate(), Integer.parseInt(arrTime[0]),
				Integer.parseInt(arrTime[1]), 0);
		calUntil.set(d2.getYear() + 1900, d2.getMonth(), d2.getDate(), Integer.parseInt(arrTime2[0]),
				Integer.parseInt(arrTime2[1]), 0);

		return calUntil.getTimeInMillis() > calFrom.getTimeInMillis();
	}

	/**
	 * Reads the editor popup. An invalid date/time range shows a warning, returns -1 and leaves
	 * the popup open. A null name tag means insert, with the current time as timestamp; otherwise
	 * the ID in the tag is updated. On success it dismisses the popup and returns the ID,
	 * reloading the list only when the activity's class is exactly LeisureMode.
	 */
	public static int saveTemplate(Activity activity) {
		int id = -1;

		String name = ((EditText) popupWindow.getContentView().findViewById(R.id.txtName)).getText().toString();
		Boolean active = ((CheckBox) popupWindow.getContentView().findViewById(R.id.chkActive)).isChecked();

		// The date tags are Long milliseconds set by showTemplateDialog or showDatePicker.
		Long dateFrom = (Long) ((Button) popupWindow.getContentView().findViewById(R.id.dateFrom)).getTag();
		Long dateUntil = (Long) ((Button) popupWindow.getContentView().findViewById(R.id.dateUntil)).getTag();
		String timeFrom = ((Button) popupWindow.getContentView().findViewById(R.id.timeFrom)).getText().toString();
		String timeUntil = ((Button) popupWindow.getContentView().findViewById(R.id.timeUntil)).getText().toString();

		if (!isTimeRangeValid(dateFrom, dateUntil, timeFrom, timeUntil)) {
			AppMain.showInfoDialog(activity, AppMain.getLocaleManager().getString("leisuremode_create_date_warning"));
			return id;
		}

		if (((EditText) popupWindow.getContentView().findViewById(R.id.txtName)).getTag() == null) {
			id = RoutesService.database.insertLeisureMode(name, new java.util.Date().getTime(),
					buildActivatedDays(popupWindow), dateFrom, dateUntil, timeFrom, timeUntil, active).intValue();
		} else {
			id = Integer.parseInt(((EditText) popupWindow.getContentView().findViewById(R.id.txtName)).getTag()
					.toString());
			RoutesService.database.updateLeisureMode(id, name, buildActivatedDays(popupWindow), dateFrom, dateUntil,
					timeFrom, timeUntil, active);
		}

		popupWindow.dismiss();

		if (activity.getClass() == LeisureMode.class)
			((LeisureMode) activity).loadTemplates();

		return id;
	}

	@Override
	protected void onResume() {
		// Reapplies localized toolbar texts and icons each time the screen returns to the
		// foreground.
		updateToolbars();
		super.onResume();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		// Back first closes an open navigation or dashboard panel; only when no panel is visible
		// does it fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && toolbar != null && toolbar.isAnyPanelVisible()) {
			toolbar.hideNavigationAndDashboard();
			return true;
		} else {
			return super.onKeyUp(keyCode, keyEvent);
		}
	}

	/**
	 * Removes the stored "leisureovertime" preference with a synchronous commit.
	 */
	public static void clearOvertimeSetting() {
		SharedPreferences.Editor editor = AppMain.preferences.edit();
		editor.remove("leisureovertime");
		editor.commit();
	}

	/**
	 * Exports the checked rows as JSON of the form {"leisuretemplates":[{name, timestamp,
	 * activatedDays, dateFrom, dateUntil, timeFrom, timeUntil, active}]}, the same keys
	 * importTemplates reads. The ID column is not written, so an import matches rows by their
	 * content. With nothing checked, no query runs and no file is written.
	 */
	private void exportSelectedTemplates() {
		try {
			String ids = "";

			for (int i = 0; i < templateList.getChildCount(); i++) {
				TableRow row = (TableRow) templateList.getChildAt(i);
				if (row != null) {
					CheckBox chk = (CheckBox) row.findViewById(R.id.leisuremode_checkbox);

					if (chk != null) {
						if (chk.isChecked()) {
							ids += Integer.toString(((Integer) chk.getTag()).intValue()) + ",";
						}
					}
				}
			}

			if (ids.length() > 0) {
				// IDs come from the checkbox tags set in loadTemplates, giving e.g. "SELECT * FROM
				// LeisureMode WHERE ID IN (2,5)".
				String sqlFile = "SELECT * FROM LeisureMode WHERE ID IN (" + ids.substring(0, ids.length() - 1) + ")";
				Cursor cursor = RoutesService.database.query(sqlFile);

				if (cursor != null) {
					if (cursor.getCount() > 0) {
						// prepare json data
						JSONObject segments = new JSONObject();
						JSONArray arrSegments = new JSONArray();

						cursor.moveToFirst();
						do {
							JSONObject seg = new JSONObject();

							try {
								seg.put("name", cursor.getString(cursor.getColumnIndex("Name")));
								seg.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
								seg.put("activatedDays", cursor.getString(cursor.getColumnIndex("activatedDays")));
								seg.put("dateFrom", cursor.getLong(cursor.getColumnIndex("dateFrom")));
								seg.put("dateUntil", cursor.getLong(cursor.getColumnIndex("dateUntil")));
								seg.put("timeFrom", cursor.getString(cursor.getColumnIndex("timeFrom")));
								seg.put("timeUntil", cursor.getString(cursor.getColumnIndex("timeUntil")));
								seg.put("active", cursor.getInt(cursor.getColumnIndex("active")));

								arrSegments.put(seg);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} while (cursor.moveToNext());

						segments.put("leisuretemplates", arrSegments);

						writeExportFile(segments.toString());
					}

					cursor.close();
				}
			}
		} catch (Exception e) {
			AppMain.logException(e);
		}
	}

	/**
	 * Writes the JSON to app-private storage, in a file named record_schedule_ plus
	 * day_month_year_hour_minute_second and ".txt". It then copies the file into the stored
	 * external directory and reports the file name. Only IOException is caught here; other
	 * exceptions reach the handler in exportSelectedTemplates.
	 */
	private void writeExportFile(String data) {
		try {
			// prepare filename
			String curFilename = "record_schedule_"
					+ new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss").format(new Date())
					+ ".txt";

			File sourceFile = new File(AppMain.appContext.getFilesDir(), curFilename);
			FileWriter fw = new FileWriter(sourceFile);

			fw.write(data);
			fw.flush();
			fw.close();

			StorageHelper.copyToExternalDirectory(Uri.fromFile(sourceFile), sourceFile.getName());

			AppMain.showInfoDialog(this,
					AppMain.getLocaleManager().getFormattedString("leisuremode_template_export_success", null, curFilename));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a JSON export from the URI and returns whether it was applied without error. Each
	 * template is looked up with findLeisureModeId on every exported field except active. A result
	 * other than -1 is updated, and anything else is inserted with its exported timestamp. A
	 * failure part-way leaves the templates handled before it saved.
	 */
	private boolean importTemplates(Uri inputUri) {
		FileInputStream fin;

		try {
			// The import can run from onStart, so the database is created here when it does not
			// exist yet.
			if (RoutesService.database == null)
				RoutesService.database = new RouteDatabase();

			// The stream is cast to FileInputStream because a file channel is needed below. If the
			// cast or the open throws, the import reports failure.
			fin = (FileInputStream) getContentResolver().openInputStream(inputUri);
		} catch (Exception e) {
			AppMain.logException(e);
			return false;
		}

		// read fin in string
		String response = "";
		try {
			FileChannel fc = fin.getChannel();
			// The whole file is memory-mapped and decoded with the platform default charset.
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			response = Charset.defaultCharset().decode(bb).toString();
		} catch (Exception e) {
			try {
				fin.close();
			} catch (Exception closeException) {
				AppMain.logException(closeException);
				return false;
			}
			AppMain.logException(e);
			return false;
		}

		try {
			fin.close();

			// save content of file in database
			JSONObject arrSegsJson = new JSONObject(response);
			// Invalid JSON text or a missing "leisuretemplates" key throws, which makes the import
			// return false.
			JSONArray arrSegs = arrSegsJson.getJSONArray("leisuretemplates");

			// find entries and change them
			for (int i = 0; i < arrSegs.length(); i++) {
				JSONObject js = arrSegs.getJSONObject(i);

				int templateId = RoutesService.database.findLeisureModeId(js.getString("name"),
						js.getLong("timestamp"), js.getString("activatedDays"), js.getLong("dateFrom"),
						js.getLong("dateUntil"), js.getString("timeFrom"), js.getString("timeUntil"));

				if (templateId != -1) {
					// updating
					RoutesService.database.updateLeisureMode(templateId, js.getString("name"),
							js.getString("activatedDays"), js.getLong("dateFrom"), js.getLong("dateUntil"),
							js.getString("timeFrom"), js.getString("timeUntil"), js.getInt("active") == 0 ? false
									: true);
				} else {
					// inserting
					RoutesService.database.insertLeisureMode(js.getString("name"), js.getLong("timestamp"),
							js.getString("activatedDays"), js.getLong("dateFrom"), js.getLong("dateUntil"),
							js.getString("timeFrom"), js.getString("timeUntil"), js.getInt("active") == 0 ? false
									: true);
				}
			}

			// Starts the leisure alarm if no receiver exists yet; otherwise reschedules it so the
			// imported templates take effect.
			if (AppMain.alarmReceiver == null) {
				AppMain.startLeisureAlarm(this);
			} else {
				AppMain.alarmReceiver.scheduleAlarm(this);
			}

			return true;
		} catch (Exception e) {
			AppMain.logException(e);
			return false;
		}
	}

	/**
	 * Shows a one-button info dialog; messages containing "br/" are rendered as HTML. With finish
	 * true, the dismiss listener finishes the activity however the dialog is closed.
	 */
	private void showInfoDialog(String message, final boolean finish) {
		final Dialog gDialog;
		try {
			AppMain.applyLocaleSettings(this, null);

			gDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			gDialog.setContentView(R.layout.dialogex_dialog);

			LinearLayout llBorder = (LinearLayout) gDialog.findViewById(R.id.llBorder);
			llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			TextView text = (TextView) gDialog.findViewById(R.id.txtTitle);
			text.setText(AppMain.getLocaleManager().getString("info_dialog_header"));

			text = (TextView) gDialog.findViewById(R.id.txtMessage);
			if (message.contains("br/")) {
				text.setText(Html.fromHtml(message));
			} else {
				text.setText(message);
			}

			Button btn = (Button) gDialog.findViewById(R.id.button);
			btn.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btn.setText(AppMain.getLocaleManager().getString("warning_name_dialog_close"));
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					gDialog.dismiss();
				}
			});

			gDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					if (finish)
						finish();
				}
			});

			gDialog.show();
		} catch (Exception e) {
			AppMain.logException(e);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int itemId = keyCode;

		// The hardware menu key opens the app menu tied to the toolbar instead of the options
		// menu.
		if (itemId == KeyEvent.KEYCODE_MENU) {
			AppMain.openAppMenu(this, toolbar);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fills the seven short day labels of a list row and colours each one from activatedDays,
	 * Sunday first: a '1' gets the first colour, any other character the second. Like
	 * setActivatedDays, it needs at least seven characters.
	 */
	private static void setDayColors(String activatedDays, TableRow row) {
		TextView text = (TextView) row.findViewById(R.id.txtSun);
		text.setText(AppMain.getLocaleManager().getString("leisuremode_sun_short"));
		if (activatedDays.substring(0, 1).equals("1"))
			text.setTextColor(Color.parseColor("#46b4e7"));
		else
			text.setTextColor(Color.parseColor("#9a9c9d"));

		text = (TextView) row.findViewById(R.id.txtMon);
		text.setText(AppMain.getLocaleManager().getString("leisuremode_mon_short"));
		if (activatedDays.substring(1, 2).equals("1"))
			text.setTextColor(Color.parseColor("#46b4e7"));
		else
			text.setTextColor(Color.parseColor("#9a9c9d"));

		text = (TextView) row.findViewById(R.id.txtTue);
		text.setText(AppMain.getLocaleManager().getString("leisuremode_tue_short"));
		if (activatedDays.substring(2, 3).equals("1"))
			text.setTextColor(Color.parseColor("#46b4e7"));
		else
			text.setTextColor(Color.parseColor("#9a9c9d"));

		text = (TextView) row.findViewById(R.id.txtWed);
		text.setText(AppMain.getLocaleManager().getString("leisuremode_wed_short"));
		if (activatedDays.substring(3, 4).equals("1"))
			text.setTextColor(Color.parseColor("#46b4e7"));
		else
			text.setTextColor(Color.parseColor("#9a9c9d"));

		text = (TextView) row.findViewById(R.id.txtThu);
		text.setText(AppMain.getLocaleManager().getString("leisuremode_thu_short"));
		if (activatedDays.substring(4, 5).equals("1"))
			text.setTextColor(Color.parseColor("#46b4e7"));
		else
			text.setTextColor(Color.parseColor("#9a9c9d"));

		text = (TextView) row.findViewById(R.id.txtFri);
		text.setText(AppMain.getLocaleManager().getString("leisuremode_fri_short"));
		if (activatedDays.substring(5, 6).equals("1"))
			text.setTextColor(Color.parseColor("#46b4e7"));
		else
			text.setTextColor(Color.parseColor("#9a9c9d"));

		text = (TextView) row.findViewById(R.id.txtSat);
		text.setText(AppMain.getLocaleManager().getString("leisuremode_sat_short"));
		if (activatedDays.substring(6, 7).equals("1"))
			text.setTextColor(Color.parseColor("#46b4e7"));
		else
			text.setTextColor(Color.parseColor("#9a9c9d"));
	}
}
