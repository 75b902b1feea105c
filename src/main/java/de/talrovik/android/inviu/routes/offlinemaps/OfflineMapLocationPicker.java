/*
 * Shows an osmdroid map on which the user finds a place by typing an address, and provides zoom
 * buttons whose icons track the current zoom level. Text edits reschedule a one-second delayed
 * address lookup in SearchHandler, whose results fill the autocomplete dropdown; the keyboard
 * search action geocodes the text on a worker thread and recenters the map on the UI thread.
 * PickerOverlay shares mapView and zoomHolder with this activity: it starts fadeInZoomControls on
 * touch down, and calls updateZoomButtons on touch up. Whether tiles may be fetched over the
 * network is decided from preferences at the end of the map setup in onCreate.
 */
package de.talrovik.android.inviu.routes.offlinemaps;

import android.app.Activity;
import android.content.Context;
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
import de.talrovik.android.inviu.routes.RoutesOverlay;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.services.RoutesService;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class OfflineMapLocationPicker extends Activity {
    /**
     * Shared with PickerOverlay, which passes it back into updateZoomButtons.
     */
    MapView mapView;
    IMapController mapController;
    SearchHandler searchHandler;
    /**
     * Read directly by PickerOverlay, which only starts the fade-in when this view has no
     * animation attached.
     */
    protected LinearLayout zoomHolder;
    protected ImageView zoomInButton, zoomOutButton;

    /**
     * While true, the next zoom-out click only resets the flag and leaves the zoom unchanged.
     */
    private boolean skipNextZoomOut = false;
    private boolean ready = false;

    /**
     * Created with the activity, so it is bound to the main looper; search worker threads post
     * their UI updates through it.
     */
    Handler uiHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maplocationpicker);
        setTitle(AppMain.getLocaleManager().getString("map_findalocation"));
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.setTag("mapView");
        mapView.setBuiltInZoomControls(false);
        mapView.setVisibility(View.VISIBLE);
        mapView.setMultiTouchControls(true);
        // Only a starting value: the preference check further down sets the final data-connection
        // mode.
        mapView.setUseDataConnection(false);

        if (Main.initDone) {
            // Tiles span zoom levels 0 to 18 at 256 pixels in PNG format; that range gives the min
            // and max levels the zoom buttons compare against.
            mapView.setTileSource(new XYTileSource("TileProvider", 0, 18, 256, ".png", new String[]{"https://tile.maps.example/osm/"}));
        } else {
            mapView.setTileSource(new XYTileSource("TileProvider", 0, 18, 256, ".png", new String[]{"https://tile.maps.example/osm/"}));

        }

        mapController = mapView.getController();

        PickerOverlay ro = new PickerOverlay(this);

        // An empty overlay list gets the picker overlay appended; a non-empty list has its second
        // entry replaced instead.
        if (mapView.getOverlays().size() == 0)
            mapView.getOverlays().add(ro);
        else
            mapView.getOverlays().set(1, ro);
        mapView.invalidate();

        TextView tv = (TextView) findViewById(R.id.tvOSMLicense);
        tv.setText(AppMain.getLocaleManager().getString("osmlicense"));
        tv.setVisibility(View.VISIBLE);

        zoomHolder = (LinearLayout) findViewById(R.id.zoomHolder);
        zoomInButton = (ImageView) findViewById(R.id.ivZoomIn);
        zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
        zoomOutButton = (ImageView) findViewById(R.id.ivZoomOut);
        zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));
        // Must run after the three zoom views are looked up, because the listeners it installs
        // dereference them.
        setupZoomButtons();

        // With "don't use map" on, or with the Wi-Fi-only preference on while the network check
        // fails, the map view is switched with setUseDataConnection(false), otherwise setUseDataConnection(true).
        if (AppMain.preferences.getBoolean("toggle_dontusemap", false)
                || (AppMain.preferences.getBoolean("toggle_wifiData", false) && !AppMain.isNetworkConnected2(this))) {
            if (mapView != null)
                mapView.setUseDataConnection(false);
        } else {
            if (mapView != null)
                mapView.setUseDataConnection(true);
        }

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setText(AppMain.getLocaleManager().getString("editroute_cancel"));
        btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the picker without setting a result.
                finish();
            }
        });
        Button btnSet = (Button) findViewById(R.id.btnSet);
        btnSet.setText(AppMain.getLocaleManager().getString("editroute_ok2"));
        btnSet.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        btnSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An exception while walking the overlay list is passed to AppMain.logException
                // instead of propagating out of the click.
                try {
                    for (int i = 0; i < mapView.getOverlays().size(); i++) {
                        Object elem = mapView.getOverlays().get(i);
                        if (elem instanceof PickerOverlay) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    AppMain.logException(e);
                }
            }
        });

        // Runs last, once the map and controller exist, because the geocoding callback recenters
        // through mapController.
        setupSearchBar();

    }

    /**
     * Each button gets a touch listener that returns false, so the same press still reaches its
     * click listener; the touch listener shows the pressed or disabled-focussed icon on
     * ACTION_DOWN, and the click changes the zoom by one level.
     */
    protected void setupZoomButtons() {
        zoomInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The map zooms in only while below getMaxZoomLevel(), so a click at that level just refreshes
                // the icons.
                if (mapView.getZoomLevel() < mapView.getMaxZoomLevel())
                    mapController.setZoom(mapView.getZoomLevel() + 1);
                updateZoomButtons(mapView);
            }
        });
        zoomInButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs for every touch event on the button, not only ACTION_DOWN, so each down,
                // move and up starts the animation again.
                zoomHolder.startAnimation(RoutesOverlay.createFadeOutAnimation(OfflineMapLocationPicker.this));
                if (event.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() == mapView.getMaxZoomLevel()) {
                    zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled_focussed"));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() != mapView.getMaxZoomLevel()) {
                    zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_pressed"));
                }
                return false;
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!skipNextZoomOut) {
                    if (mapView.getZoomLevel() > mapView.getMinZoomLevel()) {
                        mapController.setZoom(mapView.getZoomLevel() - 1);
                        // This icon lasts only until updateZoomButtons runs on the next line.
                        // Example: leaving level 18 for 17 matches neither limit there, so both
                        // icons end up normal.
                        zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled"));
                    }
                    updateZoomButtons(mapView);
                } else {
                    skipNextZoomOut = false;
                }
            }
        });
        // Mirrors the zoom-in touch listener, but compares against getMinZoomLevel().
        zoomOutButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                zoomHolder.startAnimation(RoutesOverlay.createFadeOutAnimation(OfflineMapLocationPicker.this));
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
     * Resets both icons to normal, then disables the one at the limit: zoom-out at getMinZoomLevel(), zoom-in at
     * getMaxZoomLevel(). The getMinZoomLevel() check runs first, so if both limits are equal only zoom-out shows disabled.
     */
    public void updateZoomButtons(MapView mapView) {
        // An icon left disabled from an earlier limit would stay wrong without this reset.
        // Example: after zooming from 0 to 1, neither branch below matches, so this reset is what
        // restores the normal zoom-out icon.
        zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
        zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));
        if (mapView.getZoomLevel() == mapView.getMinZoomLevel()) {
            zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
            zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_disabled"));
        } else if (mapView.getZoomLevel() == mapView.getMaxZoomLevel()) {
            zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled"));
            zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));
        }
    }

    /**
     * One call yields a complete show-then-hide cycle: when the fade-in ends, the holder is made
     * visible and the fade-out is started, which finally sets it to GONE.
     */
    public Animation fadeInZoomControls(final Context context) {
        Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_animation);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                zoomHolder.setVisibility(View.VISIBLE);
                // Clears the finished fade-in before attaching the fade-out, so PickerOverlay's
                // null-animation check sees the new one.
                zoomHolder.clearAnimation();
                zoomHolder.startAnimation(fadeOutZoomControls(context));
            }
        });
        return fadeIn;
    }

    public Animation fadeOutZoomControls(final Context context) {
        Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_animation);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // GONE removes the controls from layout and touch handling until the next fade-in;
                // clearing the animation lets PickerOverlay start a new fade-in on the next touch
                // down.
                zoomHolder.setVisibility(View.GONE);
                zoomHolder.clearAnimation();
            }
        });
        return fadeOut;
    }

    void setupSearchBar() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        ((RelativeLayout) findViewById(R.id.rlSearch)).setVisibility(View.VISIBLE);
        LinearLayout ll = (LinearLayout) findViewById(R.id.llSearch);
        ll.setBackgroundColor(0xff000000);
        TextView tv = (TextView) findViewById(R.id.lblSearch);
        tv.setText(AppMain.getLocaleManager().getString("map_findalocation"));
        final AutoCompleteTextView txt = (AutoCompleteTextView) findViewById(R.id.txtSearch);
        txt.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
        txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed; any other action returns false and falls
                // through to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Geocoding runs on a worker thread and its result is handled on the UI
                    // thread, so a slow lookup does not block input.
                    final String query = v.getText().toString();
                    new Thread(new Runnable() {
                        public void run() {
                    // A null result counts as "not found". Otherwise index 0 is used as latitude
                    // and index 1 as longitude when the GeoPoint is built.
                    final Double[] l = RoutesService.geocodeAddress(query, "", "");
                    runOnUiThread(new Runnable() {
                        public void run() {
                    if (l != null) {
                        try {
                            // The keyboard is hidden only after a successful lookup; on failure it
                            // stays open so the user can correct the text.
                            getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            );
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        } catch (Exception e) {
                            AppMain.logException(e);
                        }
                        GeoPoint gp = new GeoPoint(l[0], l[1]);
                        // Moves the center only; the zoom level stays as it was.
                        mapController.setCenter(gp);
                        for (int i = 0; i < mapView.getOverlays().size(); i++) {
                            Object elem = mapView.getOverlays().get(i);
                            if (elem instanceof PickerOverlay) {
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < mapView.getOverlays().size(); i++) {
                            Object elem = mapView.getOverlays().get(i);
                            if (elem instanceof PickerOverlay) {
                                break;
                            }
                        }
                        mapView.invalidate();
                        // A failed lookup leaves the map position unchanged and only shows the
                        // localized error message.
                        Toast.makeText(OfflineMapLocationPicker.this, AppMain.getLocaleManager().getString("map_findalocation_error"), Toast.LENGTH_SHORT).show();
                    }
                        }
                    });
                        }
                    }).start();
                    // The action is reported as handled at once, before the worker thread has
                    // finished the lookup.
                    handled = true;
                }
                return handled;
            }
        });

        // Removing the old handler's pending message keeps a search queued by an earlier setup
        // from firing against a stale field.
        if (searchHandler != null) {
            searchHandler.removeMessages(0);
            searchHandler = null;
        }

        searchHandler = new SearchHandler(txt);
        // Queues one search one second after setup, even before anything is typed.
        searchHandler.scheduleSearch(1000);

        txt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending search and queues a new one. Example: keystrokes
                // at 0 ms and 600 ms produce a single search at 1600 ms.
                searchHandler.scheduleSearch(1000);
            }
        });
    }


    /**
     * Runs on the main looper; message 0 starts a background address search for the field's
     * current text.
     */
    class SearchHandler extends Handler {
        AutoCompleteTextView searchField;

        SearchHandler(AutoCompleteTextView acTextView) {
            searchField = acTextView;
        }

        @Override
        public void handleMessage(final Message msg) {
            // The lookup runs off the UI thread; only setAdapter and showDropDown go back through
            // uiHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //search addresses in background
                    try {
                        // The query is read when the worker starts. An exception here skips the
                        // post, so the previous suggestions stay in place.
                        final ArrayAdapter<String> adp = new ArrayAdapter<String>(OfflineMapLocationPicker.this, R.layout.simple_dropdown_item_1line, RoutesService.searchAddresses(searchField.getText().toString()));
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Replaces the previous suggestion list and opens the dropdown
                                    // at once, without waiting for further typing.
                                    searchField.setAdapter(adp);
                                    searchField.showDropDown();
                                } catch (Exception e) {
                                    //do nothing
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }).start();
        }

        public void scheduleSearch(long delay) {
            // Removing any queued message 0 first means that of several calls inside the delay,
            // only the last one fires.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

    }


}
