/*
 * Shows a graph drawn by a DrawView inside a horizontal scroll view, with zoom buttons that step a
 * zoom level between 1 and 5. onCreate picks a landscape or portrait layout by comparing display
 * width and height, then binds the buttons and stores its listeners in fields so
 * onConfigurationChanged can attach the same instances to the new layout's views. Each zoom step
 * first records centerRatio from the current scroll position, then updateDrawView clears the
 * DrawView bitmap and reloads its title, data series and scale from AppMain and zoomLevel. The
 * single options menu item renders the draw view into a media store image and offers it through a
 * share chooser.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.customcontrols.DrawView;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;

import java.util.Date;

public class Graph extends Activity {

    /**
     * The listeners read these fields rather than a captured view, so after onConfigurationChanged
     * reassigns them, the same listeners update the buttons of the new layout.
     */
    ImageView zoomInButton;
    ImageView zoomOutButton;
    /**
     * Kept as fields only so onConfigurationChanged can attach these exact instances to the
     * buttons of the new layout.
     */
    View.OnClickListener zoomInClick, zoomOutClick;
    View.OnTouchListener zoomInTouch, zoomOutTouch;
    /**
     * Kept between 1 and 5 by the click handlers and passed to DrawView.scale; it lives only in
     * this instance, so onCreate always starts at 1.
     */
    int zoomLevel = 1;
    /**
     * Screen center as a fraction of the draw view width, e.g. scrollX 200 on a 480 px display
     * gives center 440, and a draw view 880 px wide gives 0.5.
     */
    public double centerRatio = 0;
    public HorizontalScrollView scrollView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppMain.setConfiguration(Graph.this, this.getIntent());

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Orientation is decided by raw display size, not by Configuration; a square display takes
        // the portrait layout.
        int width = display.getWidth(), height = display.getHeight();
        if (width > height) {
            setContentView(R.layout.graph_landscape);
        } else {
            setContentView(R.layout.graph_portrait);
        }
        zoomInButton = (ImageView) findViewById(R.id.ivZoomIn);
        zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
        zoomOutButton = (ImageView) findViewById(R.id.ivZoomOut);
        zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));

        scrollView = (HorizontalScrollView) findViewById(R.id.graphView);

        // At the initial level 1 this shows the zoom-out button as disabled before any listener
        // exists.
        updateZoomButtons();
        updateDrawView();

        zoomInButton.setOnClickListener(zoomInClick = new View.OnClickListener() {
            public void onClick(View view) {
                DrawView drawView2 = (DrawView) findViewById(R.id.drawview2);
                // Taps are ignored while DrawView has no finished bitmap, so the level cannot
                // change during drawing.
                if (drawView2.bitmapReady) {
                    if (zoomLevel < 5) {
                        zoomLevel++;
                        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        // Computed before updateDrawView changes the scale, so it uses the width
                        // of the old zoom; 2.0 keeps the half-width division in double.
                        centerRatio = (scrollView.getScrollX() + (display.getWidth() / 2.0)) / (double) drawView2.getWidth();
                        updateDrawView();
                    }
                    // Runs even at the limit, replacing the pressed or disabled-focused image that
                    // the touch listener set on ACTION_DOWN.
                    updateZoomButtons();
                }
            }
        });

        zoomInButton.setOnTouchListener(zoomInTouch = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN swaps the image; returning false lets the event go on so the
                // click listener still fires.
                if (event.getAction() == MotionEvent.ACTION_DOWN && zoomLevel == 5) {
                    zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled_focussed"));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN && zoomLevel != 5) {
                    zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_pressed"));
                }
                return false;
            }
        });

        zoomOutButton.setOnClickListener(zoomOutClick = new View.OnClickListener() {
            public void onClick(View view) {
                DrawView drawView2 = (DrawView) findViewById(R.id.drawview2);
                if (drawView2.bitmapReady) {
                    if (zoomLevel > 1) {
                        zoomLevel--;
                        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        centerRatio = (scrollView.getScrollX() + (display.getWidth() / 2.0)) / (double) drawView2.getWidth();
                        updateDrawView();
                    }
                    updateZoomButtons();
                }
            }
        });

        zoomOutButton.setOnTouchListener(zoomOutTouch = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && zoomLevel == 1) {
                    zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_disabled_focussed"));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN && zoomLevel != 1) {
                    zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_pressed"));
                }
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        // The keep-screen-on preference "toggle_screenstate" defaults to false when unset.
        Options.setKeepScreenOn(Graph.this, Boolean.valueOf(AppMain.preferences.getBoolean("toggle_screenstate", false)));
        super.onStart();
        AppMain.setConfiguration(Graph.this, this.getIntent());
    }

    /**
     * Clears the current bitmap, then hands the DrawView the title and the AppMain data arrays and
     * sets its scale to zoomLevel.
     */
    private void updateDrawView() {
        DrawView drawView = (DrawView) findViewById(R.id.drawview2);
        if (drawView != null) {
            drawView.clearBitmap();
        }
        drawView.setTitle(AppMain.currentAddress);
        drawView.setAltitudes(AppMain.bearings);
        drawView.setSpeeds(AppMain.accuracies);
        drawView.setTimestamps(AppMain.timestamps);
        drawView.scale = zoomLevel;
    }

    /**
     * Both buttons are first reset to their normal images, so at levels 2 to 4 both look enabled
     * and only the limit being reached disables one.
     */
    private void updateZoomButtons() {
        zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
        zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));
        if (zoomLevel == 1) {
            zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_disabled"));
        } else if (zoomLevel == 5) {
            zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled"));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        AppMain.setConfiguration(Graph.this, null);
        super.onPrepareOptionsMenu(menu);
        // The menu is rebuilt each time it is shown, so the label follows the current locale
        // strings; item id 1 is what onOptionsItemSelected matches.
        menu.clear();
        menu.add(0, 1, 0, AppMain.getLocaleManager().getString("sharegraph"));
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == 1) {
                // A failure while building or starting the share intent is only logged, and the
                // item still counts as handled.
                try {
                    DrawView drawView = (DrawView) findViewById(R.id.drawview2);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("sms_body", "");
                    intent.putExtra(Intent.EXTRA_SUBJECT, AppMain.getLocaleManager().getString("app_name"));
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    // The string is the content URI returned by the media store insert.
                    String path = viewToImageUri(drawView);
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                    intent.setType("image/jpeg");
                    startActivity(Intent.createChooser(intent, AppMain.getLocaleManager().getString("sendmapimage")));
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Error image sending", e);
                }
                return true;
            }
        } catch (Exception e) {
            // Exceptions outside the inner block go to AppMain.logException and the method returns
            // false.
            AppMain.logException(e);
        }
        return false;
    }

    /**
     * Draws the view at its current size into an RGB_565 bitmap (no alpha), inserts it into the
     * media store titled with a fixed prefix plus the current time in milliseconds, and returns
     * the resulting URI string; any exception, for example a zero-sized view making createBitmap
     * throw, is logged and null is returned.
     */
    public String viewToImageUri(View view) {
        String imageUri = null;
        try {
            Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
            Canvas c = new Canvas(returnedBitmap);
            view.draw(c);
            String imageInternalFullPath = MediaStore.Images.Media.insertImage(getContentResolver(), returnedBitmap, "TalroVik_" + new Date().getTime(), AppMain.getLocaleManager().getString("app_name"));
            imageUri = imageInternalFullPath;
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error conversion view to image", e);
            AppMain.logException(e);
        }
        return imageUri;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The activity handles configuration changes itself, so the layout is chosen again here;
        // the view fields and listeners are then bound to the views of the new layout.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth(), height = display.getHeight();
        if (width > height) {
            setContentView(R.layout.graph_landscape);
        } else {
            setContentView(R.layout.graph_portrait);
        }
        zoomInButton = (ImageView) findViewById(R.id.ivZoomIn);
        zoomInButton.setOnClickListener(zoomInClick);
        zoomInButton.setOnTouchListener(zoomInTouch);
        zoomOutButton = (ImageView) findViewById(R.id.ivZoomOut);
        zoomOutButton.setOnClickListener(zoomOutClick);
        zoomOutButton.setOnTouchListener(zoomOutTouch);
        scrollView = (HorizontalScrollView) findViewById(R.id.graphView);
        // Because the activity is not recreated, zoomLevel and centerRatio keep their values and
        // are reapplied to the new DrawView here.
        updateZoomButtons();
        updateDrawView();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        AppMain.setConfiguration(Graph.this, null);
        // The title is set on every resume from the locale manager, after setConfiguration has
        // run.
        setTitle(AppMain.getLocaleManager().getString("graph"));
        super.onResume();
    }
}
