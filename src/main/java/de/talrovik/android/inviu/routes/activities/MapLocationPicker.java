/*
 * Lets the user pick a point on an osmdroid map and hands it back to the calling activity.
 * onCreate centers the map and a LocationTargetOverlay on the point from the launch intent, or on
 * AppMain.lastMapCenter when that point is 0,0. It also decides from preferences whether map tiles
 * may be loaded over the network. Address search works on the same overlay: typing schedules a
 * delayed suggestion lookup through SearchHandler, and the IME search action geocodes the text off
 * the UI thread, then moves or clears the selected point. The Set button reads that overlay's
 * point back and returns it as microdegree integers, Cancel closes with no result, and the zoom
 * buttons step the level and keep their icons in line with the minimum and maximum.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.LocationTargetOverlay;
import de.talrovik.android.inviu.routes.RoutesOverlay;
import de.talrovik.android.inviu.routes.services.RoutesService;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MapLocationPicker extends Activity {

	MapView mapView;
	IMapController mapController;
	/**
	 * Replaced each time setupSearchBox runs; the text watcher reads this field at each edit, so
	 * it always schedules on the current instance.
	 */
	SearchHandler searchHandler;

	/** Zoom */
	public LinearLayout zoomHolder;
	public ImageView zoomInButton;
	public ImageView zoomOutButton;
	/**
	 * When true, the next zoom-out click changes nothing and only clears the flag.
	 */
	private boolean suppressZoomOut = false;
	private boolean pendingFlag = false;

	/** Handler for various UI tasks */
	Handler uiHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maplocationpicker);

		setTitle(AppMain.getLocaleManager().getString("map_findalocation"));
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setTag("mapView");
		mapView.setBuiltInZoomControls(false);
		mapView.setVisibility(View.VISIBLE);
		mapView.setMultiTouchControls(true);
		// Starts with network tile loading off; the preference checks further down set the final
		// value.
		mapView.setUseDataConnection(false);

		if (Main.initDone) {
			mapView.setTileSource(new XYTileSource("MapTiles", 0, 18, 256, ".png", new String[] { "https://tiles.example/osm/" }));
		} else {
			mapView.setTileSource(new XYTileSource("MapTiles", 0, 18, 256, ".png", new String[] { "https://tiles.example/osm/" }));
		}

		mapController = mapView.getController();
		mapController.setZoom(AppMain.defaultZoomLevel);

		LocationTargetOverlay tOverlay = new LocationTargetOverlay(this);
		// The extras carry latitude and longitude as integer microdegrees, the unit this GeoPoint
		// constructor takes; a missing key reads as 0 from Bundle.getInt.
		GeoPoint pnt = new GeoPoint(getIntent().getExtras().getInt("latitude"), getIntent().getExtras().getInt("longitude"));

		// A point of 0,0 means none was given: the picker falls back to AppMain.lastMapCenter, and
		// if that is null too, no point is set on the overlay here and the map keeps its default
		// center.
		if (pnt.getLatitudeE6() == 0 && pnt.getLongitudeE6() == 0) {
			if (AppMain.lastMapCenter != null) {
				tOverlay.setSelectedPoint(AppMain.lastMapCenter);
				mapController.setCenter(AppMain.lastMapCenter);
			}
		} else {
			tOverlay.setSelectedPoint(pnt);
			mapController.setCenter(pnt);
		}

		if (mapView.getOverlays().size() == 0) {
			mapView.getOverlays().add(tOverlay);
		} else {
			mapView.getOverlays().set(1, tOverlay);
		}

		mapView.invalidate();

		TextView tvOSMLicense = (TextView) findViewById(R.id.tvOSMLicense);
		tvOSMLicense.setText(AppMain.getLocaleManager().getString("osmlicense"));
		tvOSMLicense.setVisibility(View.VISIBLE);

		// Zoom buttons
		zoomHolder = (LinearLayout) findViewById(R.id.zoomHolder);
		zoomInButton = (ImageView) findViewById(R.id.ivZoomIn);
		zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
		zoomOutButton = (ImageView) findViewById(R.id.ivZoomOut);
		zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));

		setupZoomButtons();

		// Tile settings
		if (!AppMain.preferences.getBoolean("toggle_dontusemap", false)) {

			// Network tiles are used unless toggle_dontusemap is set; with toggle_wifiData set
			// they also need isNetworkConnected2 to return true. Both off gives true;
			// toggle_wifiData on with isNetworkConnected2 false gives false.
			if (!AppMain.preferences.getBoolean("toggle_wifiData", false) || AppMain.isNetworkConnected2(this)) {

				if (mapView != null) {
					mapView.setUseDataConnection(true);
				}
			} else {
				if (mapView != null) {
					mapView.setUseDataConnection(false);
				}
			}
		} else {

			if (mapView != null) {
				mapView.setUseDataConnection(false);
			}
		}

		// -- Cancel button
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setText(AppMain.getLocaleManager().getString("editroute_cancel"));
		btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		// finish() without setResult leaves the caller with RESULT_CANCELED.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		// -- Set button
		Button btnSet = (Button) findViewById(R.id.btnSet);
		btnSet.setText(AppMain.getLocaleManager().getString("editroute_ok2"));
		btnSet.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				try {

					GeoPoint pnt = null;
					// Only the first LocationTargetOverlay in the list is read; if there is none
					// or its point is null, the click does nothing and the picker stays open.
					for (int i = 0; i < mapView.getOverlays().size(); i++) {
						if (mapView.getOverlays().get(i) instanceof LocationTargetOverlay) {
							pnt = ((LocationTargetOverlay) mapView.getOverlays().get(i))
									.getSelectedPoint();
							break;
						}
					}

					if (pnt != null) {
						Intent intent = new Intent();
						// Coordinates go back as microdegree ints under lat and lon, so 52.52
						// degrees becomes 52520000. The result code is 54321, which the caller has
						// to test for instead of RESULT_OK.
						intent.putExtra("lat", pnt.getLatitudeE6());
						intent.putExtra("lon", pnt.getLongitudeE6());
						setResult(54321, intent);
						finish();
					}
				} catch (Exception ex) {
					// Any failure is logged and the picker stays open.
					AppMain.logException(ex);
				}
			}
		});

		// -- Search box
		setupSearchBox();
	}

	/**
	 * Adds onClick and onTouch listeners to the zoom buttons
	 */
	public void setupZoomButtons() {

		// -- Zoom in
		zoomInButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// At the maximum level the click leaves the zoom unchanged but still refreshes the
				// icons.
				if (mapView.getZoomLevel() < mapView.getMaxZoomLevel()) {
					mapController.setZoom(mapView.getZoomLevel() + 1);
				}

				// Set the correct icon for the selected zoom level
				updateZoomIcons(mapView);
			}
		});

		zoomInButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				Context ctx;
				ctx = MapLocationPicker.this;
				// Runs for every touch event, not only ACTION_DOWN, and restarts the fade-out
				// animation built by RoutesOverlay each time.
				zoomHolder.startAnimation(RoutesOverlay.createFadeOutAnimation(ctx));

				if (event.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() == mapView.getMaxZoomLevel()) {
					zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled_focussed"));
				} else if (event.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() != mapView.getMaxZoomLevel()) {
					zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_pressed"));
				}

				// Returning false leaves the touch unconsumed, so the click listener above still
				// runs and applies the zoom.
				return false;
			}
		});

		// -- Zoom out
		zoomOutButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// A set flag swallows exactly one click and is cleared here.
				if (!suppressZoomOut) {

					if (mapView.getZoomLevel() > mapView.getMinZoomLevel()) {
						mapController.setZoom(mapView.getZoomLevel() - 1);
						// Any step down first sets this icon, and updateZoomIcons just below then
						// sets it again from the new value of getZoomLevel().
						zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled"));
					}

					// Set the correct icon for the selected zoom level
					updateZoomIcons(mapView);
				} else {
					suppressZoomOut = false;
				}
			}
		});

		zoomOutButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				Context ctx;
				ctx = MapLocationPicker.this;
				zoomHolder.startAnimation(RoutesOverlay.createFadeOutAnimation(ctx));

				// Mirrors the zoom-in touch handling, with the minimum level choosing the disabled
				// pressed icon.
				if (event.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() == mapView.getMinZoomLevel()) {
					zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_disabled_focussed"));
				} else if (event.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() != mapView.getMinZoomLevel()) {
					zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_pressed"));
				}

				return false;
			}
		});
	}

	/**
	 * Both icons are first reset to normal, so at most one side ends up disabled, when
	 * getZoomLevel() equals getMinZoomLevel() or getMaxZoomLevel(); any other value leaves both
	 * enabled.
	 */
	public void updateZoomIcons(MapView mapView) {
		zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
		zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));

		// The minimum is tested first, so with a single allowed level (minimum equal to maximum)
		// only zoom out shows as disabled.
		if (mapView.getZoomLevel() == mapView.getMinZoomLevel()) {
			zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
			zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_disabled"));
		} else if (mapView.getZoomLevel() == mapView.getMaxZoomLevel()) {
			zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled"));
			zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));
		}
	}

	/**
	 * Create a fadeIn animation for the view
	 * 
	 * @param context
	 *            The view's context
	 * 
	 * @return An Animation object
	 */
	public Animation createFadeInAnimation(final Context context) {
		Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_animation);

		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the fade-in ends, the holder is made visible and fades out at once, so a
				// fade-in always ends with the holder hidden by the fade-out listener below.
				zoomHolder.setVisibility(View.VISIBLE);
				zoomHolder.clearAnimation();
				zoomHolder.startAnimation(createFadeOutAnimation(context));
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		return fadeIn;
	}

	/**
	 * Create a fadeOut animation for the view
	 * 
	 * @param context
	 *            The view's context
	 * 
	 * @return An Animation object
	 */
	public Animation createFadeOutAnimation(Context context) {
		Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_animation);

		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE takes the zoom controls out of the layout; clearAnimation detaches the
				// finished animation from the view.
				zoomHolder.setVisibility(View.GONE);
				zoomHolder.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		return fadeOut;
	}

	/**
	 * Sets up event listeners of the search box
	 */
	void setupSearchBox() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Setup and apply localiations
		((RelativeLayout) findViewById(R.id.rlSearch)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.llSearch)).setBackgroundColor(Color.BLACK);
		((TextView) findViewById(R.id.lblSearch)).setText(AppMain.getLocaleManager().getString("map_findalocation"));

		// Setup the textBox
		AutoCompleteTextView textBox = (AutoCompleteTextView) findViewById(R.id.txtSearch);
		textBox.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));


		// Action for searching addresses
		textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the search action is handled; returning false for other actions leaves them
				// to the text view's default behavior.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					handled = true;
					// The search runs the geocoder on a worker thread and handles the result on
					// the UI thread through uiHandler; the two empty strings are passed as the
					// extra arguments.
					final String query = v.getText().toString();
					new Thread(new Runnable() {
						public void run() {
					final Double[] crd = RoutesService.geocodeAddress(query, "", "");
					uiHandler.post(new Runnable() {
						public void run() {
					// A null result from the geocoder counts as "not found".
					if (crd != null) {

						// Hide the virtual keyboard
						try {
							// A failure while hiding the keyboard is logged and does not stop the
							// map from moving.
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						} catch (Exception ex) {
							AppMain.logException(ex);
						}

						// crd holds latitude at index 0 and longitude at index 1, in degrees, for
						// the double constructor.
						GeoPoint pnt = new GeoPoint(crd[0], crd[1]);
						mapController.setCenter(pnt);

						// Sets the point on the first LocationTargetOverlay, so a later Set click
						// returns this geocoded point.
						for (int i = 0; i < mapView.getOverlays().size(); i++) {
							if (mapView.getOverlays().get(i) instanceof LocationTargetOverlay) {
								((LocationTargetOverlay) mapView.getOverlays().get(i)).setSelectedPoint(pnt);
								break;
							}
						}
					} else {

						// Clearing the selection means Set does nothing until a new point is
						// chosen.
						for (int i = 0; i < mapView.getOverlays().size(); i++) {
							if (mapView.getOverlays().get(i) instanceof LocationTargetOverlay) {
								((LocationTargetOverlay) mapView.getOverlays().get(i)).setSelectedPoint(null);
								break;
							}
						}

						mapView.invalidate();

						Toast.makeText(MapLocationPicker.this, AppMain.getLocaleManager().getString("map_findalocation_error"),
								Toast.LENGTH_SHORT).show();
					}
						}
					});
						}
					}).start();
				}
				return handled;
			}
		});

		// Setup the search handler
		if (searchHandler != null) {
			// Drops a search still pending from an earlier setup, so only one handler posts
			// suggestions.
			searchHandler.removeMessages(0);
			searchHandler = null;
		}
			// Built on the UI thread, so handleMessage runs there and passes the lookup to a
			// worker thread. The first search fires 1000 ms after setup with whatever text the box
			// holds.
			searchHandler = new SearchHandler(textBox);
		searchHandler.scheduleSearch(1000);

		textBox.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Each edit restarts the 1000 ms wait: typing at 0, 400 and 900 ms leads to a
				// single search at about 1900 ms.
				searchHandler.scheduleSearch(1000);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
	}

	/**
	 * Custom handler for delayed search calls
	 */
	class SearchHandler extends Handler {

		AutoCompleteTextView searchView;

		/**
		 * Constructor
		 */
		SearchHandler(AutoCompleteTextView searchView) {
			this.searchView = searchView;
		}

		@Override
		public void handleMessage(Message msg) {

			// The address lookup runs on a new thread for each message, and the adapter is
			// attached back on the UI thread through uiHandler.
			Thread t = new Thread(new Runnable() {

				public void run() {

					try {
						final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MapLocationPicker.this,
								R.layout.simple_dropdown_item_1line, RoutesService.searchAddresses(searchView.getText()
										.toString()));

						uiHandler.post(new Runnable() {
							public void run() {

								try {
									// Exceptions here and around the lookup are swallowed, so a
									// failed search shows no dropdown and writes no log.
									searchView.setAdapter(adapter);
									searchView.showDropDown();
								} catch (Exception ex) {
								}
							}
						});

					} catch (Exception ex) {
					}
				}
			});

			t.start();
		}

		/**
		 * Schedules an address search
		 * 
		 * @param delayInMs
		 *            The delay, in miliseconds, before the search should start
		 */
		public void scheduleSearch(long delayInMs) {
			// Only message 0 is used, and removing it before sending keeps at most one search
			// pending.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayInMs);
		}
	}
}
