/*
 * Builds three 101-step lookup tables of values and labels on a logarithmic scale when the class
 * is first loaded, then shows a settings screen with five sliders for ignition on and off time, on
 * and off speed, and off idle time. The static initializer fills the tables using the unit
 * preference and locale strings. onCreate chooses a portrait or landscape layout, loads themed
 * drawables and calls setupControls. setupControls gives each RangeSeekBar a table and a
 * preference-key tag and shows the label for the stored value. One shared listener clamps each
 * change to a valid step and writes the matching label into the text view chosen by the bar's tag.
 */
package de.talrovik.android.inviu.routes.preferenceactivities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.customcontrols.RangeSeekBar;

public class IgnitionParameters extends Activity {
    /**
     * These tables are static, so every instance shares them for the life of the process. The two
     * time sliders use timeSeconds and timeLabels, and the two speed sliders use speedValues and
     * speedLabels.
     */
    static String[] timeLabels;
    static int[] timeSeconds;
    static String[] speedLabels;
    static int[] speedValues;
    static String[] idleTimeLabels;
    public static int[] idleTimeValues;
    TextView onTimeText;
    TextView onSpeedText;
    TextView offTimeText;
    TextView offSpeedText;
    TextView offIdleTimeText;
    /**
     * Starts empty and is replaced in the static block.
     */
    static String speedUnit = "";

    static {
        // The static block runs once, when the class is first initialized. AppMain.preferences and
        // the locale manager must be ready by then, and a later change of list_unit does not alter
        // these labels while the class stays loaded.
        if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric"))
            speedUnit = AppMain.getLocaleManager().getString("kmh");
        else
            speedUnit = AppMain.getLocaleManager().getString("mph");

        // Every table has 101 entries, steps 0 to 100, and each label array is index-aligned with
        // its value array.
        timeLabels = new String[101];
        timeSeconds = new int[101];
        speedLabels = new String[101];
        speedValues = new int[101];
        idleTimeLabels = new String[101];
        idleTimeValues = new int[101];

        // Step 0 is set separately because the loop's formula would give 1 at i = 0, since any
        // base to the power 0 is 1.
        timeLabels[0] = 0 + " " + AppMain.getLocaleManager().getString("options_secondshort");
        timeSeconds[0] = 0;
        speedLabels[0] = 0 + " " + speedUnit;
        speedValues[0] = 0;
        idleTimeLabels[0] = AppMain.getLocaleManager().getString("options_off");
        // maximum time:
        idleTimeValues[0] = Integer.MAX_VALUE;
        // Step i maps to base^(i/100), truncated to int, with base 86400 (seconds in a day) for
        // times and 200 for speeds. For example, i = 50 gives 293 seconds and speed 14, and i =
        // 100 gives 86400 and 200. Truncation makes early steps repeat: speed steps 1 to 13 all
        // give 1, and time steps 1 to 6 all give 1.
        for (int i = 1; i < 101; i++) {
            // Each label uses the same expression as its value, so the text shows exactly the
            // truncated number stored at that step.
            timeLabels[i] = (int) Math.pow(60 * 60 * 24, i / 100.0) + " " +
                    AppMain.getLocaleManager().getString("options_secondshort");
            timeSeconds[i] = (int) Math.pow(60 * 60 * 24, i / 100.0);
            speedLabels[i] = (int) Math.pow(200, i / 100.0) + " " + speedUnit;
            speedValues[i] = (int) Math.pow(200, i / 100.0);
            idleTimeLabels[i] = (int) Math.pow(60 * 60 * 24, i / 100.0) + " " +
                    AppMain.getLocaleManager().getString("options_secondshort");
            idleTimeValues[i] = (int) Math.pow(60 * 60 * 24, i / 100.0);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resources
        AppMain.setConfiguration(this, null);

        setTitle(AppMain.getLocaleManager().getString("app_name"));

        // When the display is wider than tall, the landscape layout is used. Both layouts must
        // contain every view id looked up below.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display.getWidth() > display.getHeight())
            setContentView(R.layout.options_ignitionparameters_landscape);
        else setContentView(R.layout.options_ignitionparameters);

        LinearLayout llBackground = (LinearLayout) findViewById(R.id.llBackground);
        llBackground.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("background"));

        ImageView ivIgnitionClip = (ImageView) findViewById(R.id.ivIgnitionClip);
        ivIgnitionClip.setImageDrawable(AppMain.getLocaleManager().getDrawable("ignition_clip"));

        ImageView ivIgnitionClip2 = (ImageView) findViewById(R.id.ivIgnitionClip2);
        ivIgnitionClip2.setImageDrawable(AppMain.getLocaleManager().getDrawable("ignition_clip"));

        ImageView ivIgnitionClip3 = (ImageView) findViewById(R.id.ivIgnitionClip3);
        ivIgnitionClip3.setImageDrawable(AppMain.getLocaleManager().getDrawable("ignition_clip"));

        setupControls();
    }

    private void setupControls() {
        // Applies the configuration again before the label strings are read from the locale
        // manager.
        AppMain.setConfiguration(this, null);

        TextView label = (TextView) findViewById(R.id.txtIgnitionOnTimeLabel);
        label.setText(AppMain.getLocaleManager().getString("options_ignitionontime"));

        label = (TextView) findViewById(R.id.txtIgnitionOnSpeedLabel);
        label.setText(AppMain.getLocaleManager().getString("options_ignitiononspeed"));

        label = (TextView) findViewById(R.id.txtIgnitionOffTimeLabel);
        label.setText(AppMain.getLocaleManager().getString("options_ignitionofftime"));

        label = (TextView) findViewById(R.id.txtIgnitionOffSpeedLabel);
        label.setText(AppMain.getLocaleManager().getString("options_ignitionoffspeed"));

        label = (TextView) findViewById(R.id.txtIgnitionOffIdleTimeLabel);
        label.setText(AppMain.getLocaleManager().getString("options_ignitionoffidletime"));

        // One listener serves all five sliders and picks the text view by tag. The tag strings
        // compared here must equal those passed to setTag.
        RangeSeekBar.OnRangeSeekBarChangeListener changeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> valueChanging, Integer oldValue, Integer newValue) {

                // The value is clamped to 0..getMaxIndex() before it indexes a label array. For
                // example, on a bar whose max index is 100, a value of 150 becomes 100.
                if (newValue > valueChanging.getMaxIndex()) {
                    newValue = valueChanging.getMaxIndex();
                } else if (newValue < 0) {
                    newValue = 0;
                }
                valueChanging.setSelectedIndex(newValue);
                valueChanging.setDragging(true);
                valueChanging.setDragging(false);

                // getTag() is cast to String, so every bar needs a String tag. An unmatched tag
                // still sets the index but changes no text.
                if (((String) valueChanging.getTag()).equals("list_ignitionontime")) {
                    onTimeText.setText(timeLabels[newValue.intValue()] + "");
                } else if (((String) valueChanging.getTag()).equals("list_ignitiononspeed")) {
                    onSpeedText.setText(speedLabels[newValue.intValue()] + "");
                } else if (((String) valueChanging.getTag()).equals("list_ignitionofftime")) {
                    offTimeText.setText(timeLabels[newValue.intValue()] + "");
                } else if (((String) valueChanging.getTag()).equals("list_ignitionoffspeed")) {
                    offSpeedText.setText(speedLabels[newValue.intValue()] + "");
                } else if (((String) valueChanging.getTag()).equals("list_ignitionoffidletime")) {
                    offIdleTimeText.setText(idleTimeLabels[newValue.intValue()] + "");
                }
            }
        };

        // Each block sets the tag (also the preference key), selected index, value table, labels,
        // colour and listener, then the initial text. Time bars are blue and speed bars yellow.
        RangeSeekBar slider = (RangeSeekBar) findViewById(R.id.seekBarIgnitionOnTime);
        slider.setTag("list_ignitionontime");
        // The default of 30 seconds and the fallback below are values, not indices. Exact matches
        // are not guaranteed with the log table, so finding the slider position for a stored value
        // depends on indexOf.
        slider.setSelectedIndex(30);
        slider.setValues(timeSeconds);
        slider.setLabels(timeLabels);
        slider.setShowLabels(false);
        slider.setSelectedBarColor(RangeSeekBar.BarColor.BLUE);
        slider.setOverlayBarColor((RangeSeekBar.BarColor) null);
        slider.setShowLabels(false);
        slider.setOnRangeSeekBarChangeListener(changeListener);

        onTimeText = (TextView) findViewById(R.id.txtIgnitionOnTime);
        int[] values = slider.getValues();
        // The default 30 is held exactly at step 30, since 86400^0.3 is about 30.3 and truncates
        // to 30.
        int place = AppMain.preferences.getInt("list_ignitionontime", 30);
        // indexOf turns the stored value, in seconds or speed units, into a step index. Its
        // result must stay within 0..100 for the label lookup to succeed.
        onTimeText.setText(timeLabels[RangeSeekBar.indexOf(values, place)]);

        slider = (RangeSeekBar) findViewById(R.id.seekBarIgnitionOnSpeed);
        slider.setTag("list_ignitiononspeed");
        // Default speed 10. The speed table holds 10 at both step 44 and step 45, so the step
        // shown depends on how indexOf resolves repeated values.
        slider.setSelectedIndex(10);
        slider.setValues(speedValues);
        slider.setLabels(speedLabels);
        slider.setShowLabels(false);
        slider.setSelectedBarColor(RangeSeekBar.BarColor.YELLOW);
        slider.setOverlayBarColor((RangeSeekBar.BarColor) null);
        slider.setShowLabels(false);
        slider.setOnRangeSeekBarChangeListener(changeListener);

        onSpeedText = (TextView) findViewById(R.id.txtIgnitionOnSpeed);
        values = slider.getValues();
        place = AppMain.preferences.getInt("list_ignitiononspeed", 10);
        onSpeedText.setText(speedLabels[RangeSeekBar.indexOf(values, place)]);

        slider = (RangeSeekBar) findViewById(R.id.seekBarIgnitionOffTime);
        slider.setTag("list_ignitionofftime");
        // Off time defaults to 60 seconds. No step holds exactly 60: step 36 gives 59 and step 37
        // gives 67.
        slider.setSelectedIndex(60);
        slider.setValues(timeSeconds);
        slider.setLabels(timeLabels);
        slider.setShowLabels(false);
        slider.setSelectedBarColor(RangeSeekBar.BarColor.BLUE);
        slider.setOverlayBarColor((RangeSeekBar.BarColor) null);
        slider.setShowLabels(false);
        slider.setOnRangeSeekBarChangeListener(changeListener);

        offTimeText = (TextView) findViewById(R.id.txtIgnitionOffTime);
        values = slider.getValues();
        place = AppMain.preferences.getInt("list_ignitionofftime", 60);
        offTimeText.setText(timeLabels[RangeSeekBar.indexOf(values, place)]);

        slider = (RangeSeekBar) findViewById(R.id.seekBarIgnitionOffSpeed);
        slider.setTag("list_ignitionoffspeed");
        // Default 5 appears at steps 31, 32 and 33 of the speed table, because of truncation.
        slider.setSelectedIndex(5);
        slider.setValues(speedValues);
        slider.setLabels(speedLabels);
        slider.setShowLabels(false);
        slider.setSelectedBarColor(RangeSeekBar.BarColor.YELLOW);
        slider.setOverlayBarColor((RangeSeekBar.BarColor) null);
        slider.setShowLabels(false);
        slider.setOnRangeSeekBarChangeListener(changeListener);

        offSpeedText = (TextView) findViewById(R.id.txtIgnitionOffSpeed);
        values = slider.getValues();
        place = AppMain.preferences.getInt("list_ignitionoffspeed", 5);
        offSpeedText.setText(speedLabels[RangeSeekBar.indexOf(values, place)]);

        slider = (RangeSeekBar) findViewById(R.id.seekBarIgnitionOffIdleTime);
        slider.setTag("list_ignitionoffidletime");
        // Idle time uses its own table, where step 0 is labelled with the locale's off string. The
        // default 60 falls between step 36 (59) and step 37 (67).
        slider.setSelectedIndex(60);
        slider.setValues(idleTimeValues);
        slider.setLabels(idleTimeLabels);
        slider.setShowLabels(false);
        slider.setSelectedBarColor(RangeSeekBar.BarColor.BLUE);
        slider.setOverlayBarColor((RangeSeekBar.BarColor) null);
        slider.setShowLabels(false);
        slider.setOnRangeSeekBarChangeListener(changeListener);

        offIdleTimeText = (TextView) findViewById(R.id.txtIgnitionOffIdleTime);
        values = slider.getValues();
        place = AppMain.preferences.getInt("list_ignitionoffidletime", 60);
        // This is the last initial text. From here on every text field the listener writes to has
        // been assigned.
        offIdleTimeText.setText(idleTimeLabels[RangeSeekBar.indexOf(values, place)]);
    }
}
