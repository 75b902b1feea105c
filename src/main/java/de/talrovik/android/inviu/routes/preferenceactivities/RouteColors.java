/*
 * Screen with three linked sliders for the speed limits of colored routes: turquoise, blue and
 * red. onCreate picks a landscape or portrait layout from the display's current width and height,
 * then setUpControls applies the configuration, fills the texts and background from the locale
 * manager and sets up the bars. Each bar gets the same seven speed values, a preference key as its
 * tag, its own colors and one shared listener that keeps the selected index in range. The bars are
 * then linked as a chain, turquoise to blue to red.
 */
package de.talrovik.android.inviu.routes.preferenceactivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.customcontrols.RangeSeekBar;

public class RouteColors extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Only a width strictly greater than the height picks landscape; a square display uses the
        // portrait layout.
        if (display.getWidth() > display.getHeight()) {
            setContentView(R.layout.routecolors_landscape);
        } else {
            setContentView(R.layout.routecolors);
        }
        setUpControls();
    }

    private void setUpControls() {
        // Runs before any locale string or drawable is read, with no intent passed.
        AppMain.setConfiguration((Activity) this, (Intent) null);
        ((LinearLayout) findViewById(R.id.llBackground)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("background"));

        setTitle(AppMain.getLocaleManager().getString("options_coloredroutes_title"));

        ((TextView) findViewById(R.id.txtSpeedTurquoise)).setText(AppMain.getLocaleManager().getString("speedgreen"));
        ((TextView) findViewById(R.id.txtSummaryTurquoise)).setText(AppMain.getLocaleManager().getString("speedgreenlabel"));
        ((TextView) findViewById(R.id.txtSpeedBlue)).setText(AppMain.getLocaleManager().getString("speedyellow"));
        ((TextView) findViewById(R.id.txtSummaryBlue)).setText(AppMain.getLocaleManager().getString("speedyellowlabel"));
        ((TextView) findViewById(R.id.txtSpeedRed)).setText(AppMain.getLocaleManager().getString("speedred"));
        ((TextView) findViewById(R.id.txtSummaryRed)).setText(AppMain.getLocaleManager().getString("speedredlabel"));

        // Clamps the selected value to the bar's range
        RangeSeekBar.OnRangeSeekBarChangeListener  onChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer oldValue, Integer newValue) {
                // Example: if getMaxIndex() returns 6 and index 9 arrives, index 6 is selected; -2
                // becomes 0.
                if (newValue > bar.getMaxIndex()) {
                    newValue = bar.getMaxIndex();
                } else if (newValue < 0) {
                    newValue = 0;
                }
                // The clamped index is written back to the bar that raised the event, so all three
                // bars share this one listener.
                bar.setSelectedIndex(newValue);
                // Setting dragging on and then off again makes the bar refresh. Keep the two calls
                // in this order.
                bar.setDragging(true);
                bar.setDragging(false);
            }
        };

        // Each tag is a preference key; all three bars use the same value and label arrays.
        RangeSeekBar rangeSeekBar1 = (RangeSeekBar) findViewById(R.id.seekBarTurquoise);
        rangeSeekBar1.setTag("list_speedgreen_new");
        rangeSeekBar1.setSelectedIndex(50);
        rangeSeekBar1.setValues(new int[]{5, 10, 30, 50, 100, 150, 200});
        rangeSeekBar1.setLabels(new String[]{"5", "10", "30", "50", "100", "150", "200"});
        // Only the first bar hides its lower thumb; the blue and red bars show both thumbs.
        rangeSeekBar1.setMinThumbVisible(false);
        rangeSeekBar1.setSelectedBarColor(RangeSeekBar.BarColor.TURQUOISE);
        rangeSeekBar1.setOverlayBarColor((RangeSeekBar.BarColor) null);
        rangeSeekBar1.setOnRangeSeekBarChangeListener(onChangeListener);

        RangeSeekBar rangeSeekBar2 = (RangeSeekBar) findViewById(R.id.seekBarBlue);
        rangeSeekBar2.setTag("list_speedyellow_new");
        rangeSeekBar2.setSelectedIndex(100);
        rangeSeekBar2.setValues(new int[]{5, 10, 30, 50, 100, 150, 200});
        rangeSeekBar2.setLabels(new String[]{"5", "10", "30", "50", "100", "150", "200"});
        rangeSeekBar2.setMinThumbVisible(true);
        rangeSeekBar2.setSelectedBarColor(RangeSeekBar.BarColor.BLUE);
        rangeSeekBar2.setOverlayBarColor((RangeSeekBar.BarColor) null);
        rangeSeekBar2.setOnRangeSeekBarChangeListener(onChangeListener);

        RangeSeekBar rangeSeekBar3 = (RangeSeekBar) findViewById(R.id.seekBarRed);
        rangeSeekBar3.setTag("list_speedred_new");
        rangeSeekBar3.setSelectedIndex(150);
        rangeSeekBar3.setValues(new int[]{5, 10, 30, 50, 100, 150, 200});
        rangeSeekBar3.setLabels(new String[]{"5", "10", "30", "50", "100", "150", "200"});
        rangeSeekBar3.setMinThumbVisible(true);
        rangeSeekBar3.setSelectedBarColor(RangeSeekBar.BarColor.RED);
        // Only the red bar gets an overlay color.
        rangeSeekBar3.setOverlayBarColor(RangeSeekBar.BarColor.YELLOW);
        rangeSeekBar3.setOnRangeSeekBarChangeListener(onChangeListener);

        // Link neighbouring bars
        rangeSeekBar1.setLinkedMaxBar(rangeSeekBar2);
        // Each link is set from both ends; turquoise and red are not linked to each other
        // directly, only through blue.
        rangeSeekBar2.setLinkedMinBar(rangeSeekBar1);
        rangeSeekBar2.setLinkedMaxBar(rangeSeekBar3);
        rangeSeekBar3.setLinkedMinBar(rangeSeekBar2);

    }

}
