/*
 * Shows a settings screen of seven stepped sliders, four for distances (A to D) and three for
 * speeds (A to C), each paired with a text view that shows the chosen step as a label with a unit
 * suffix. onCreate picks a portrait or landscape layout, loads themed drawables, builds the label
 * arrays in metric or imperial units and then calls setupControls. setupControls gives each
 * RangeSeekBar its value table and labels, tags the bar with its preference key, and shows the
 * label for the stored preference value. One shared listener clamps each change to a valid step
 * and routes the new label to the matching text view by the bar's tag.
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

/**
 * The text view fields are assigned in setupControls and read later by the change listener. The
 * label arrays are rebuilt on every onCreate, so they follow the unit preference current at that
 * moment.
 */
public class DistanceOption extends Activity {
    TextView distanceAText;
    TextView speedAText;
    TextView distanceBText;
    TextView speedBText;
    TextView distanceCText;
    TextView speedCText;
    TextView distanceDText;
    /**
     * Localized unit suffixes, chosen in onCreate from the list_unit preference and appended to
     * every label.
     */
    String speedUnit;
    String distanceUnit;
    /**
     * Display labels indexed by slider step. distanceLabels has nine entries and speedLabels ten,
     * one per entry of the value tables passed to the sliders.
     */
    String[] speedLabels;
    String[] distanceLabels;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resources
        AppMain.setConfiguration(this, null);

        setTitle(AppMain.getLocaleManager().getString("app_name"));

        // Orientation is judged from the current display size, and the landscape layout is used
        // only when the display is wider than tall. Both layouts must supply every view id looked
        // up below, or findViewById returns null and the next call on that view throws.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display.getWidth() > display.getHeight())
            setContentView(R.layout.options_distanceoptions_landscape);
        else setContentView(R.layout.options_distanceoptions);

        // Background and clip images are fetched by name from the locale manager and replace
        // whatever the layout declares.
        LinearLayout llBackground = (LinearLayout) findViewById(R.id.llBackground);
        llBackground.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("background"));

        ImageView ivIgnitionClip = (ImageView) findViewById(R.id.ivIgnitionClip);
        ivIgnitionClip.setImageDrawable(AppMain.getLocaleManager().getDrawable("ignition_clip"));
        ImageView ivIgnitionClip2 = (ImageView) findViewById(R.id.ivIgnitionClip2);
        ivIgnitionClip2.setImageDrawable(AppMain.getLocaleManager().getDrawable("ignition_clip"));
        ImageView ivIgnitionClip3 = (ImageView) findViewById(R.id.ivIgnitionClip3);
        ivIgnitionClip3.setImageDrawable(AppMain.getLocaleManager().getDrawable("ignition_clip"));
        ImageView ivIgnitionClip4 = (ImageView) findViewById(R.id.ivIgnitionClip4);
        ivIgnitionClip4.setImageDrawable(AppMain.getLocaleManager().getDrawable("ignition_clip"));

        // A missing list_unit preference falls back to Metric. Any stored value other than exactly
        // "Metric" selects the mph and ft strings.
        if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
            speedUnit = AppMain.getLocaleManager().getString("kmh");
            distanceUnit = AppMain.getLocaleManager().getString("m");
        } else {
            speedUnit = AppMain.getLocaleManager().getString("mph");
            distanceUnit = AppMain.getLocaleManager().getString("ft");
        }

        // Built from the same numbers as the distance value table in setupControls, so index 3
        // reads "50 " plus the unit, matching value 50 at index 3.
        distanceLabels = new String[]{"0 " + distanceUnit, "5 " + distanceUnit, "10 " + distanceUnit, "50 " + distanceUnit, "100 " + distanceUnit, "200 " + distanceUnit, "500 " + distanceUnit, "1000 " + distanceUnit, "5000 " + distanceUnit};
        // Ten speed steps from 0 to 200, index-aligned with the speed value table. For example,
        // index 5 is "30 " plus the unit.
        speedLabels = new String[]{"0 " + speedUnit, "1 " + speedUnit, "5 " + speedUnit, "10 " + speedUnit, "20 " + speedUnit, "30 " + speedUnit, "50 " + speedUnit, "100 " + speedUnit, "150 " + speedUnit, "200 " + speedUnit};
        // Must run after both label arrays are assigned, because setupControls passes them to the
        // sliders and indexes them for the initial texts.
        setupControls();
    }

    private void setupControls() {

        // Applies the configuration again before the label strings are read from the locale
        // manager.
        AppMain.setConfiguration(this, null);

        TextView label = (TextView) findViewById(R.id.txtDistanceALabel);
        label.setText(AppMain.getLocaleManager().getString("options_distanceoptions_distanceA"));

        label = (TextView) findViewById(R.id.txtSpeedALabel);
        label.setText(AppMain.getLocaleManager().getString("options_distanceoptions_speedA"));

        label = (TextView) findViewById(R.id.txtDistanceBLabel);
        label.setText(AppMain.getLocaleManager().getString("options_distanceoptions_distanceB"));

        label = (TextView) findViewById(R.id.txtSpeedBLabel);
        label.setText(AppMain.getLocaleManager().getString("options_distanceoptions_speedB"));

        label = (TextView) findViewById(R.id.txtDistanceCLabel);
        label.setText(AppMain.getLocaleManager().getString("options_distanceoptions_distanceC"));

        label = (TextView) findViewById(R.id.txtSpeedCLabel);
        label.setText(AppMain.getLocaleManager().getString("options_distanceoptions_speedC"));

        label = (TextView) findViewById(R.id.txtDistanceDLabel);
        label.setText(AppMain.getLocaleManager().getString("options_distanceoptions_distanceD"));

        // One listener serves all seven sliders and tells them apart by the tag each slider is
        // given below. The strings compared here and the ones passed to setTag must match exactly.
        RangeSeekBar.OnRangeSeekBarChangeListener changeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> valueChanging, Integer oldValue, Integer newValue) {

                // The incoming value is treated as a step index and clamped to 0..getMaxIndex()
                // before it indexes a label array. For example, on a bar whose max index is 8, a
                // value of 12 becomes 8 and -1 becomes 0.
                if (newValue > valueChanging.getMaxIndex()) {
                    newValue = valueChanging.getMaxIndex();
                } else if (newValue < 0) {
                    newValue = 0;
                }
                // The clamped index is written back to the bar, and then the dragging flag is set
                // and cleared in turn.
                valueChanging.setSelectedIndex(newValue);
                valueChanging.setDragging(true);
                valueChanging.setDragging(false);

                // getTag() is cast to String, so every bar using this listener needs a String tag.
                // A bar whose tag matches none of these cases still gets its selected index set,
                // but no text changes.
                if (((String) valueChanging.getTag()).equals("list_DistanceA")) {
                    // The text field is read when the callback runs, so distanceAText must be
                    // assigned before events arrive. setupControls assigns every such field before
                    // it returns.
                    DistanceOption.this.distanceAText.setText(
                            DistanceOption.this.distanceLabels[newValue.intValue()]
                                    + "");
                } else if (((String) valueChanging.getTag()).equals("list_SpeedA")) {
                    DistanceOption.this.speedAText.setText(
                            DistanceOption.this.speedLabels[newValue.intValue()]
                                    + "");
                } else if (((String) valueChanging.getTag()).equals("list_DistanceB")) {
                    DistanceOption.this.distanceBText.setText(
                            DistanceOption.this.distanceLabels[newValue.intValue()]
                                    + "");
                } else if (((String) valueChanging.getTag()).equals("list_SpeedB")) {
                    DistanceOption.this.speedBText.setText(
                            DistanceOption.this.speedLabels[newValue.intValue()]
                                    + "");
                } else if (((String) valueChanging.getTag()).equals("list_DistanceC")) {
                    DistanceOption.this.distanceCText.setText(
                            DistanceOption.this.distanceLabels[newValue.intValue()]
                                    + "");
                } else if (((String) valueChanging.getTag()).equals("list_SpeedC")) {
                    DistanceOption.this.speedCText.setText(
                            DistanceOption.this.speedLabels[newValue.intValue()]
                                    + "");
                } else if (((String) valueChanging.getTag()).equals("list_DistanceD")) {
                    DistanceOption.this.distanceDText.setText(
                            DistanceOption.this.distanceLabels[newValue.intValue()]
                                    + "");
                }
            }
        };

        // Each slider block follows the same order: tag, selected index, value table, labels,
        // appearance, listener, then the initial text. The tag also serves as the preference key
        // read right after. Distance bars are yellow and speed bars turquoise.
        RangeSeekBar slider = (RangeSeekBar) findViewById(R.id.seekBarDistanceA);
        slider.setTag("list_DistanceA");
        // The number passed here is the same as the preference default read below. For Distance A
        // that default, 200, sits at position 5 of the value table.
        slider.setSelectedIndex(200);
        // Nine distance values whose order must match distanceLabels, since both the listener and
        // the initial text index distanceLabels by step position.
        slider.setValues(new int[]{0, 5, 10, 50, 100, 200, 500, 1000, 5000});
        slider.setLabels(distanceLabels);
        slider.setShowLabels(false);
        slider.setSelectedBarColor(RangeSeekBar.BarColor.YELLOW);
        slider.setOverlayBarColor((RangeSeekBar.BarColor) null);
        slider.setShowLabels(false);
        slider.setOnRangeSeekBarChangeListener(changeListener);

        distanceAText = (TextView) findViewById(R.id.txtDistanceA);
        int[] values = slider.getValues();
        // The stored preference holds the value itself, for example 200, and indexOf maps it
        // back to a position in values. That position indexes distanceLabels, so values and labels
        // must stay index-aligned.
        int place = AppMain.preferences.getInt("list_DistanceA", 200);
        distanceAText.setText(distanceLabels[RangeSeekBar.indexOf(values, place)]);

        slider = (RangeSeekBar) findViewById(R.id.seekBarSpeedA);
        slider.setTag("list_SpeedA");
        slider.setSelectedIndex(30);
        // Ten speed values aligned with speedLabels. The default 30 is at position 5, so without a
        // stored value the text becomes speedLabels[5].
        slider.setValues(new int[]{0, 1, 5, 10, 20, 30, 50, 100, 150, 200});
        slider.setLabels(speedLabels);
        slider.setShowLabels(false);
        slider.setSelectedBarColor(RangeSeekBar.BarColor.TURQUOISE);
        slider.setOverlayBarColor((RangeSeekBar.BarColor) null);
        slider.setShowLabels(false);
        slider.setOnRangeSeekBarChangeListener(changeListener);

        speedAText = (TextView) findViewById(R.id.txtSpeedA);
        values = slider.getValues();
        place = AppMain.preferences.getInt("list_SpeedA", 30);
        speedAText.setText(speedLabels[RangeSeekBar.indexOf(values, place)]);

        slider = (RangeSeekBar) findViewById(R.id.seekBarDistanceB);
        slider.setTag("list_DistanceB");
        // Distance B defaults to 500, position 6 of the distance table.
        slider.setSelectedIndex(500);
        slider.setValues(new int[]{0, 5, 10, 50, 100, 200, 500, 1000, 5000});
        slider.setLabels(distanceLabels);
        slider.setShowLabels(false);
        slider.setSelectedBarColor(RangeSeekBar.BarColor.YELLOW);
        slider.setOverlayBarColor((RangeSeekBar.BarColor) null);
        slider.setShowLabels(false);
        slider.setOnRangeSeekBarChangeListener(changeListener);

        distanceBText = (TextView) findViewById(R.id.txtDistanceB);
        values = slider.getValues();
        place = AppMain.preferences.getInt("list_DistanceB", 500);
        distanceBText.setText(distanceLabels[RangeSeekBar.indexOf(values, place)]);

        slider = (RangeSeekBar) findViewById(R.id.seekBarSpeedB);
        slider.setTag("list_SpeedB");
        // Speed B defaults to 50, position 6 of the speed table.
        slider.setSelectedIndex(50);
        slider.setValues(new int[]{0, 1, 5, 10, 20, 30, 50, 100, 150, 200});
        slider.setLabels(speedLabels);
        slider.setShowLabels(false);
        slider.setSelectedBarColor(RangeSeekBar.BarColor.TURQUOISE);
        slider.setOverlayBarColor((RangeSeekBar.BarColor) null);
        slider.setShowLabels(false);
        slider.setOnRangeSeekBarChangeListener(changeListener);

        speedBText = (TextView) findViewById(R.id.txtSpeedB);
        values = slider.getValues();
        place = AppMain.preferences.getInt("list_SpeedB", 50);
        speedBText.setText(speedLabels[RangeSeekBar.indexOf(values, place)]);

        slider = (RangeSeekBar) findViewById(R.id.seekBarDistanceC);
        slider.setTag("list_DistanceC");
        // Distance C defaults to 1000, position 7 of the distance table.
        slider.setSelectedIndex(1000);
        slider.setValues(new int[]{0, 5, 10, 50, 100, 200, 500, 1000, 5000});
        slider.setLabels(distanceLabels);
        slider.setShowLabels(false);
        slider.setSelectedBarColor(RangeSeekBar.BarColor.YELLOW);
        slider.setOverlayBarColor((RangeSeekBar.BarColor) null);
        slider.setShowLabels(false);
        slider.setOnRangeSeekBarChangeListener(changeListener);

        distanceCText = (TextView) findViewById(R.id.txtDistanceC);
        values = slider.getValues();
        place = AppMain.preferences.getInt("list_DistanceC", 1000);
        distanceCText.setText(distanceLabels[RangeSeekBar.indexOf(values, place)]);

        slider = (RangeSeekBar) findViewById(R.id.seekBarSpeedC);
        slider.setTag("list_SpeedC");
        // Speed C defaults to 100, position 7 of the speed table.
        slider.setSelectedIndex(100);
        slider.setValues(new int[]{0, 1, 5, 10, 20, 30, 50, 100, 150, 200});
        slider.setLabels(speedLabels);
        slider.setShowLabels(false);
        slider.setSelectedBarColor(RangeSeekBar.BarColor.TURQUOISE);
        slider.setOverlayBarColor((RangeSeekBar.BarColor) null);
        slider.setShowLabels(false);
        slider.setOnRangeSeekBarChangeListener(changeListener);

        speedCText = (TextView) findViewById(R.id.txtSpeedC);
        values = slider.getValues();
        place = AppMain.preferences.getInt("list_SpeedC", 100);
        speedCText.setText(speedLabels[RangeSeekBar.indexOf(values, place)]);

        slider = (RangeSeekBar) findViewById(R.id.seekBarDistanceD);
        slider.setTag("list_DistanceD");
        // Distance D defaults to 5000, the last of the nine distance positions (index 8).
        slider.setSelectedIndex(5000);
        slider.setValues(new int[]{0, 5, 10, 50, 100, 200, 500, 1000, 5000});
        slider.setLabels(distanceLabels);
        slider.setShowLabels(false);
        slider.setSelectedBarColor(RangeSeekBar.BarColor.YELLOW);
        slider.setOverlayBarColor((RangeSeekBar.BarColor) null);
        slider.setShowLabels(false);
        slider.setOnRangeSeekBarChangeListener(changeListener);

        distanceDText = (TextView) findViewById(R.id.txtDistanceD);
        values = slider.getValues();
        place = AppMain.preferences.getInt("list_DistanceD", 5000);
        // This is the last initial text. From here on every text field the listener writes to has
        // been assigned.
        distanceDText.setText(distanceLabels[RangeSeekBar.indexOf(values, place)]);

    }
}
