/*
 * Lets the user pick a location for offline maps, either by address search or by tapping a label
 * such as "around me". Both paths put one point into the shared AppMain.trackScreenPoints list,
 * with latitude E6 as x and longitude E6 as y, and then open OfflineMapLocationPicker. Address
 * suggestions are debounced through SearchHandler: each text change pushes message 0 one second
 * out. When it fires, a worker thread queries RoutesService.searchAddresses and posts an adapter
 * back through the UI-thread handler. Pressing search instead geocodes the typed text on a worker
 * thread and returns to the UI thread to either open the picker or show an error toast. The
 * toolbar buttons are configured in every panel the layout contains. The select-all button only
 * flips selectAllToggled, which switches its icon and label.
 */
package de.talrovik.android.inviu.routes.offlinemaps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;

import org.osmdroid.util.GeoPoint;

public class FindLocation extends Activity {

	/**
	 * Used by the back and menu key handlers to hide panels or open the app menu.
	 */
	ToolbarLayout toolbar;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	Handler handler = new Handler();
	/**
	 * Debouncer for suggestions; replaced whenever initViews runs.
	 */
	SearchHandler searchHandler;

	/**
	 * Drives only the select-all button's icon and text: false shows "select all", true shows
	 * "deselect all".
	 */
	Boolean selectAllToggled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the layout
		setContentView(R.layout.offlinemaps_findlocation);

		AppMain.setConfiguration(this, getIntent());

		toolbar = (ToolbarLayout) findViewById(R.id.toolbar_layout);

		initViews();
	}

	@Override
	protected void onStart() {
		// The keep-screen-on preference is applied before super.onStart, each time the activity
		// becomes visible.
		Options.setKeepScreenOn(this, AppMain.preferences.getBoolean(
				"toggle_screenstate", false));

		super.onStart();

		AppMain.setConfiguration(this, getIntent());

		setTitle(AppMain.getLocaleManager().getString("offlinemaps_findlocation_title"));
		updateToolbar();
	}

	private void initViews() {
		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// set find a location label
		TextView findalocationlabel = (TextView) findViewById(R.id.findalocationlabel);
		findalocationlabel.setText(AppMain.getLocaleManager().getString(
				"offlinemaps_findlocation_findalocationlabel"));

		// find a location field
		final AutoCompleteTextView areabyaddress = (AutoCompleteTextView) findViewById(R.id.areabyaddress);
		areabyaddress.setHint(AppMain.getLocaleManager().getString(
				"offlinemaps_findlocation_areabyaddress_tag"));
		areabyaddress.setBackgroundDrawable(AppMain.getLocaleManager()
				.getDrawable("edittext_background"));

		// focus the field and show the keyboard shortly afterwards
		areabyaddress.requestFocus();
		// The keyboard is shown 300 ms after focus is requested, not at once.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				inputMethodManager
						.showSoftInput(areabyaddress, InputMethodManager.SHOW_FORCED);
			}
		}, 300);

		areabyaddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the IME search action is consumed; other actions return false so the
				// default handling applies.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// An empty field just hides the keyboard; no geocoding runs.
					if (v.getText().toString().equals("")) {
						try {
							FindLocation.this
									.getWindow()
									.setSoftInputMode(
											WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							inputMethodManager.hideSoftInputFromWindow(
									v.getWindowToken(), 0);
						} catch (Exception e) {
							AppMain.logException(e);
						}
						return true;
					}

					// search on a worker thread; the result is handled on the UI thread
					final String query = v.getText().toString();
					new Thread(new Runnable() {
						public void run() {
					final Double[] geocodeToCoordinates = RoutesService
							.geocodeAddress(query, "",
									"");
					runOnUiThread(new Runnable() {
						public void run() {
					// A null result means no match and shows the error toast. Otherwise index 0 is
					// the latitude and index 1 the longitude.
					if (geocodeToCoordinates != null) {
						v.setText("");
						try {
							FindLocation.this
									.getWindow()
									.setSoftInputMode(
											WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						} catch (Exception e) {
							AppMain.logException(e);
						}
						// E6 values are degrees times a million, e.g. 48.137 becomes 48137000.
						// They are stored as Point(latE6, lonE6).
						GeoPoint geopoint = new GeoPoint(geocodeToCoordinates[0],
								geocodeToCoordinates[1]);
						// The list is cleared first, so the picker receives exactly this one
						// point.
						AppMain.trackScreenPoints.clear();
						AppMain.trackScreenPoints.add(new Point(geopoint.getLatitudeE6(),
								geopoint.getLongitudeE6()));
						startActivity(new Intent(FindLocation.this,
								OfflineMapLocationPicker.class));

					} else {
						Toast.makeText(
								FindLocation.this,
								AppMain.getLocaleManager().getString(
										"map_findalocation_error"),
								Toast.LENGTH_SHORT).show();
					}
						}
					});
						}
					}).start();
					return true;
				} else {
					return false;
				}
			}
		});
		// Cancels the pending message of any earlier handler before a new one takes over.
		if (searchHandler != null) {
			searchHandler.removeMessages(0);
			searchHandler = null;
		}
		searchHandler = new SearchHandler(areabyaddress);
		// Scheduled even before typing, so a search with the initial text runs after one second.
		searchHandler.scheduleSearch(1000); // schedule a search after 1000 ms
		areabyaddress.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each keystroke pushes the search back. For example, keys 400 ms apart trigger a
				// single search one second after the last key.
				searchHandler.scheduleSearch(1000); // reset the timeout
			}
		});

		// set default on click listener
		TextView aroundmelabel = (TextView) findViewById(R.id.aroundmelabel);
		aroundmelabel.setText(AppMain.getLocaleManager().getString(
				"offlinemaps_findlocation_aroundmelabel"));
		aroundmelabel.setOnClickListener(labelClickListener);

		TextView aroundroutelabel = (TextView) findViewById(R.id.aroundroutelabel);
		aroundroutelabel.setText(AppMain.getLocaleManager().getString(
				"offlinemaps_findlocation_aroundroutelabel"));
		aroundroutelabel.setOnClickListener(labelClickListener);

		TextView aroundpoilabel = (TextView) findViewById(R.id.aroundpoilabel);
		aroundpoilabel.setText(AppMain.getLocaleManager().getString(
				"offlinemaps_findlocation_aroundpoilabel"));
		aroundpoilabel.setOnClickListener(labelClickListener);

		TextView aroundpiclabel = (TextView) findViewById(R.id.aroundpiclabel);
		aroundpiclabel.setText(AppMain.getLocaleManager().getString(
				"offlinemaps_findlocation_aroundpiclabel"));
		aroundpiclabel.setOnClickListener(labelClickListener);

		TextView aroundgeonotelabel = (TextView) findViewById(R.id.aroundgeonotelabel);
		aroundgeonotelabel.setText(AppMain.getLocaleManager().getString(
				"offlinemaps_findlocation_aroundgeonotelabel"));
		aroundgeonotelabel.setOnClickListener(labelClickListener);

		TextView aroundtrackablelabel = (TextView) findViewById(R.id.aroundtrackablelabel);
		aroundtrackablelabel.setText(AppMain.getLocaleManager().getString(
				"offlinemaps_findlocation_aroundtrackablelabel"));
		aroundtrackablelabel.setOnClickListener(labelClickListener);

		TextView bylatlonlabel = (TextView) findViewById(R.id.bylatlonlabel);
		bylatlonlabel.setText(AppMain.getLocaleManager().getString("offlinemaps_findlocation_bylatlonlabel"));
		bylatlonlabel.setOnClickListener(labelClickListener);

		TextView predefinedarealabel = (TextView) findViewById(R.id.predefinedarealabel);
		predefinedarealabel.setText(AppMain.getLocaleManager().getString("offlinemaps_findlocation_predefinedarealabel"));
		predefinedarealabel.setOnClickListener(labelClickListener);

	}

	View.OnClickListener labelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// Every label click empties the shared list before adding anything.
			AppMain.trackScreenPoints.clear();

			if (view.getId() == R.id.aroundmelabel) {
				// Without a known last location, the picker opens with an empty point list.
				if (AppMain.lastGeoPoint != null) {
					AppMain.trackScreenPoints.add(new Point(AppMain.lastGeoPoint.getLatitudeE6(),
							AppMain.lastGeoPoint.getLongitudeE6()));
				}
				startActivity(new Intent(FindLocation.this,
						OfflineMapLocationPicker.class));
			}
		}
	};

	/**
	 * Only the panels present in the current layout are configured; a missing panel is skipped.
	 */
	public void updateToolbar() {
		// update toolbar
		AppMain.setConfiguration(this, null);

		LinearLayout main_panel_layout = (LinearLayout) findViewById(R.id.main_panel_layout);
		if (main_panel_layout != null) {
			setupToolbarButtons(main_panel_layout);
		}
		LinearLayout secondary_panel = (LinearLayout) findViewById(R.id.secondary_panel);
		if (secondary_panel != null) {
			setupToolbarButtons(secondary_panel);
		}
		LinearLayout dashboard_layout = (LinearLayout) findViewById(R.id.dashboard_layout);
		if (dashboard_layout != null) {
			setupToolbarButtons(dashboard_layout);
		}
		LinearLayout navigation_layout = (LinearLayout) findViewById(R.id.navigation_layout);
		if (navigation_layout != null) {
			setupToolbarButtons(navigation_layout);
		}
	}

	/**
	 * Each button is looked up inside the given panel, and any button the panel lacks is skipped.
	 */
	private void setupToolbarButtons(LinearLayout layout) {
		final ToolbarButton item_showselectedonmap = (ToolbarButton) layout
				.findViewById(R.id.item_showselectedonmap);
		if (item_showselectedonmap != null) {
			item_showselectedonmap.cacheDrawable(
					R.drawable.icon_mb_show_on_map_selected, AppMain
							.getLocaleManager().getDrawable(
									"icon_mb_show_on_map_selected"));
			item_showselectedonmap
					.setBackgroundResource(R.drawable.icon_mb_show_on_map_selected);
			item_showselectedonmap.setSharedText(AppMain.getLocaleManager().getString(
					"offlinemaps_show_selected_on_map"));
		}

		final ToolbarButton item_download = (ToolbarButton) layout
				.findViewById(R.id.item_download);
		if (item_download != null) {
			item_download.cacheDrawable(R.drawable.icon_download, AppMain
					.getLocaleManager().getDrawable("icon_download"));
			item_download.setBackgroundResource(R.drawable.icon_download);
			item_download.setSharedText(AppMain.getLocaleManager().getString(
					"offlinemaps_download"));
		}

		final ToolbarButton item_select_all = (ToolbarButton) layout
				.findViewById(R.id.item_select_all);
		if (item_select_all != null) {
			item_select_all.cacheDrawable(R.drawable.icon_mb_select_all,
					AppMain.getLocaleManager().getDrawable("icon_mb_select_all"));
			item_select_all
					.setBackgroundResource(R.drawable.icon_mb_select_all);
		}

		final ToolbarButton item_deleteselected = (ToolbarButton) layout
				.findViewById(R.id.item_deleteselected);
		if (item_deleteselected != null) {
			item_deleteselected.cacheDrawable(R.drawable.icon_mb_delete,
					AppMain.getLocaleManager().getDrawable("icon_mb_delete"));
			item_deleteselected.setBackgroundResource(R.drawable.icon_mb_delete);
			item_deleteselected.setSharedText(AppMain.getLocaleManager().getString(
					"offlinemaps_delete_selected"));
		}

		final ToolbarButton item_email_conf = (ToolbarButton) layout
				.findViewById(R.id.item_email_conf);
		if (item_email_conf != null) {
			item_email_conf.cacheDrawable(android.R.drawable.ic_menu_share,
					AppMain.getLocaleManager().getDrawable("ic_menu_share"));
			item_email_conf
					.setBackgroundResource(android.R.drawable.ic_menu_share);
			item_email_conf.setSharedText(AppMain.getLocaleManager().getString(
					"export_mb_settings"));
			// Once Main has finished initialising, the share-settings button is hidden.
			if (Main.initDone) {
				item_email_conf.setVisibility(View.GONE);
			}
		}

		// This second pass sets the select-all icon and text from the toggle state, replacing the
		// defaults set above.
		if (item_select_all != null) {
			// item_select_all
			if (!selectAllToggled) {
				item_select_all.cacheDrawable(R.drawable.icon_mb_select_all,
						AppMain.getLocaleManager().getDrawable("icon_mb_select_all"));
				item_select_all
						.setBackgroundResource(R.drawable.icon_mb_select_all);
				item_select_all.setSharedText(AppMain.getLocaleManager().getString(
						"offlinemaps_selectall"));
			} else {
				item_select_all.cacheDrawable(R.drawable.icon_mb_deselect_all,
						AppMain.getLocaleManager().getDrawable("icon_mb_deselect_all"));
				item_select_all
						.setBackgroundResource(R.drawable.icon_mb_deselect_all);
				item_select_all.setSharedText(AppMain.getLocaleManager().getString(
						"offlinemaps_deselectall"));
			}
		}

		// Runs after the buttons are configured, so it sees their final drawables and texts.
		AppMain.setupToolbar(this, layout);
	}

	/**
	 * Select-all only flips the flag. Every other button goes to AppMain.handleMenuClick. The
	 * toolbar is refreshed afterwards, and any exception is only logged.
	 */
	public void onItemClick(View v) {
		try {
			if (v.getId() == R.id.item_select_all) {
				if (!selectAllToggled) {
					selectAllToggled = true;
				} else {
					selectAllToggled = false;
				}
				updateToolbar();
			} else {
				AppMain.handleMenuClick(v, this);
			}

			// update the toolbar
			updateToolbar();
		} catch (Exception e) {
			AppMain.logException(e);
		}
	}

	/**
	 * Hides an open toolbar panel on back, otherwise uses the default handling
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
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
		// The menu key opens the app menu and is consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			AppMain.openAppMenu(this, toolbar);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created on the main thread, so handleMessage runs there. The actual lookup moves to a new
	 * thread.
	 */
	class SearchHandler extends Handler {
		AutoCompleteTextView textView;

		SearchHandler(AutoCompleteTextView t) {
			textView = t;
		}

		@Override
		public void handleMessage(Message msg) {

			// Each fired message starts its own thread. Exceptions are swallowed, so a failed
			// search leaves the previous suggestions in place.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								FindLocation.this, R.layout.simple_dropdown_item_1line,
								RoutesService.searchAddresses(textView.getText()
										.toString()));

						// The adapter is built on the worker thread, but attaching it and showing
						// the drop-down happen on the UI thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									textView.setAdapter(adapter);
									textView.showDropDown();
								} catch (Exception e) {
								}
							}
						});

					} catch (Exception e) {
					}
				}
			});

			thread.start();

		}

		/**
		 * Indicate to the handler that it must search after the specified
		 * period
		 * 
		 * @param millis
		 *            wait number of millis before searching (Is reseted so only
		 *            a search after that much time will occur)
		 */
		public void scheduleSearch(long millis) {
			// Removing every pending message 0 means only the most recent schedule fires.
			removeMessages(0); // remove previous searches
			sendMessageDelayed(obtainMessage(0), millis); // schedule new one
		}
	}

}
