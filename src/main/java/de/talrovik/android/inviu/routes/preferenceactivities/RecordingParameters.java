/*
 * Builds the recording-parameters settings screen in code, not from XML, and keeps the shared
 * preferences and their editor in static AppMain fields. A checkbox turns the distance entry on or
 * off; that entry opens DistanceOption. Three RangeSeekBarPreference sliders for time, bearing and
 * speed each take a value array plus entry and display-label arrays that line up by index. A
 * change of the time slider can reschedule the RoutesService recording timer. onCreate must set
 * unitLabel before building the screen, because the speed labels use it, and must build the screen
 * before applyTitles and updateSliderOptions, which use the stored fields.
 */
package de.talrovik.android.inviu.routes.preferenceactivities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.customcontrols.CheckBoxPreferenceEx;
import de.talrovik.android.inviu.routes.customcontrols.PreferenceEx;
import de.talrovik.android.inviu.routes.customcontrols.RangeSeekBarPreference;
import de.talrovik.android.inviu.routes.services.RoutesService;

public class RecordingParameters extends PreferenceActivity {

    /**
     * Created in buildPreferenceScreen; each field below holds its preference so applyTitles and
     * updateSliderOptions can reach them later.
     */
    PreferenceCategory recordingCategory;
    CheckBoxPreferenceEx activeDistanceToggle;
    PreferenceEx distancePreference;
    RangeSeekBarPreference timePreference;
    RangeSeekBarPreference bearingPreference;
    RangeSeekBarPreference speedPreference;
    /**
     * Speed unit text chosen in onCreate from the "list_unit" preference; it is joined onto every
     * speed display label except "off".
     */
    String unitLabel;
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared preferences are loaded only if AppMain does not hold them yet, but a new
        // editor is taken on every creation.
        if (AppMain.preferences == null) {
            AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        AppMain.prefsEditor = AppMain.preferences.edit();

        AppMain.setConfiguration(this, getIntent());

        // applyTitles later replaces this title with the "options" string.
        setTitle(AppMain.getLocaleManager().getString("app_name"));

        // A missing "list_unit" counts as "Metric"; any stored value other than exactly "Metric"
        // selects the mph label.
        if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
            unitLabel = AppMain.getLocaleManager().getString("kmh");
        } else {
            unitLabel = AppMain.getLocaleManager().getString("mph");
        }

        // Must come first, since applyTitles and updateSliderOptions work on the fields this call
        // assigns.
        setPreferenceScreen(buildPreferenceScreen());
        applyTitles();
        updateSliderOptions(null);
    }

    private PreferenceScreen buildPreferenceScreen() {
        PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);

        recordingCategory = new PreferenceCategory(this);
        root.addPreference(recordingCategory);

//        PREFERENCE TOGGLE ACTIVE DISTANCE RECORDING
        activeDistanceToggle = new CheckBoxPreferenceEx(this);
        // The key decides where the checkbox state is stored; it defaults to checked.
        activeDistanceToggle.setKey("toggle_activeDistanceRecording");
        activeDistanceToggle.setDefaultValue(true);
        // The listener uses distancePreference, which is only assigned further down, but the
        // listener runs only on later user changes, when the field is set.
        activeDistanceToggle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean) newValue) {
                    distancePreference.setEnabled(true);
                } else {
                    distancePreference.setEnabled(false);
                }
                // Returning true accepts the change so the new checked state is stored.
                return true;
            }
        });
        recordingCategory.addPreference(activeDistanceToggle);

//        PREFERENCE DISTANCE BETWEEN POINTS
        distancePreference = new PreferenceEx(this);
        // Copies the checkbox state as it is while the screen is built; later changes come through
        // the listener above.
        distancePreference.setEnabled(activeDistanceToggle.isChecked());
        distancePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent i = new Intent(RecordingParameters.this, DistanceOption.class);
                    startActivity(i);
                } catch (Exception e) {
                }
                // Returning false reports the click as not handled.
                return false;
            }
        });
        recordingCategory.addPreference(distancePreference);

        timePreference = new RangeSeekBarPreference(this);
        timePreference.setKey("list_time_new");
        // Values are seconds, matched by index to the labels below: index 3 is 60 = 1 min, index 5
        // is 600 = 10 min, index 10 is 86400 = 24 h; 0 means off.
        timePreference.setValues(new int[]{0, 5, 30, 60, 300, 600, 1800, 3600, 14400, 43200, 86400});
        // Short tick texts for the slider, with no space between number and unit.
        timePreference.setEntries(new String[]{
                AppMain.getLocaleManager().getString("off"),
                "5" + AppMain.getLocaleManager().getString("slider_secondshort"),
                "30" + AppMain.getLocaleManager().getString("slider_secondshort"),
                "1" + AppMain.getLocaleManager().getString("slider_minuteshort"),
                "5" + AppMain.getLocaleManager().getString("slider_minuteshort"),
                "10" + AppMain.getLocaleManager().getString("slider_minuteshort"),
                "30" + AppMain.getLocaleManager().getString("slider_minuteshort"),
                "1" + AppMain.getLocaleManager().getString("slider_hourshort"),
                "4" + AppMain.getLocaleManager().getString("slider_hourshort"),
                "12" + AppMain.getLocaleManager().getString("slider_hourshort"),
                "24" + AppMain.getLocaleManager().getString("slider_hourshort")
        });
        // Longer labels with spaces; the 10-minute entry is the one marked as recommended.
        timePreference.setDisplayValues(new String[]{
                AppMain.getLocaleManager().getString("off"),
                "5 " + AppMain.getLocaleManager().getString("options_secondshort"),
                "30 " + AppMain.getLocaleManager().getString("options_secondshort"),
                "1 " + AppMain.getLocaleManager().getString("options_minuteshort"),
                "5 " + AppMain.getLocaleManager().getString("options_minuteshort"),
                "10 " + AppMain.getLocaleManager().getString("options_minuteshort") + " (" + AppMain.getLocaleManager().getString("recommended") + ")",
                "30 " + AppMain.getLocaleManager().getString("options_minuteshort"),
                "1 " + AppMain.getLocaleManager().getString("options_hour"),
                "4 " + AppMain.getLocaleManager().getString("options_hours"),
                "12 " + AppMain.getLocaleManager().getString("options_hours"),
                "24 " + AppMain.getLocaleManager().getString("options_hours")
        });
        // 600 seconds matches the recommended label and the fallback 600 used when the stored
        // value is read in the listener.
        timePreference.setSelection(600);
        timePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // Reschedules only when AppMain.pendingConfirm is set and the new value
                    // differs from the one already stored. Example: stored 600 and new 1800
                    // reschedules; a new value of 600 does nothing.
                    if (AppMain.pendingConfirm && AppMain.preferences.getInt("list_time_new", 600) != (Integer) newValue) {
                        int i = (Integer) newValue;
                        AppMain.logMessage("checkTimeforSavingPoint() TIMER onStart()");

                        // Zero is the "off" position, so instead of 0 the timer gets
                        // Integer.MAX_VALUE (2147483647) passed as a long.
                        if (i != 0) {
                            RoutesService.scheduleRecordingTimer(i);
                        } else {
                            RoutesService.scheduleRecordingTimer(Long.parseLong(Integer.toString(Integer.MAX_VALUE)));
                        }
                    }

                } catch (Exception e) {
                    // A failed cast or scheduling error is logged; the change is still accepted
                    // below and stored.
                    AppMain.logException(e);
                }
                return true;
            }
        });
        recordingCategory.addPreference(timePreference);

        bearingPreference = new RangeSeekBarPreference(this);
        bearingPreference.setKey("list_bearing_new");
        // Thirteen values from 0 to 180 in steps of 15; 0 is off and 15 is marked as recommended.
        bearingPreference.setValues(new int[]{0, 15, 30, 45, 60, 75, 90, 105, 120, 135, 150, 165, 180});
        bearingPreference.setEntries(new String[]{AppMain.getLocaleManager().getString("off"), "15", "30", "45", "60", "75", "90", "105", "120", "135", "150", "165", "180"});
        bearingPreference.setDisplayValues(new String[]{
                AppMain.getLocaleManager().getString("off"),
                "15% (" + AppMain.getLocaleManager().getString("recommended") + ")",
                "30%", "45%", "60%", "75%", "90%", "105%", "120%", "135%", "150%", "165%", "180%"
        });
        // Starts at 15, the recommended position.
        bearingPreference.setSelection(15);
        recordingCategory.addPreference(bearingPreference);

        speedPreference = new RangeSeekBarPreference(this);
        speedPreference.setKey("list_speed_new");
        // The same numbers are used for either unit; only the display labels change with
        // unitLabel.
        speedPreference.setValues(new int[]{0, 1, 5, 10, 30, 50, 100, 150, 200});
        speedPreference.setEntries(new String[]{
                AppMain.getLocaleManager().getString("off"), "1", "5", "10", "30", "50", "100", "150", "200"
        });
        speedPreference.setDisplayValues(new String[]{
                AppMain.getLocaleManager().getString("off") + " (" + AppMain.getLocaleManager().getString("recommended") + ")",
                "1 " + unitLabel,
                "5 " + unitLabel,
                "10 " + unitLabel,
                "30 " + unitLabel,
                "50 " + unitLabel,
                "100 " + unitLabel,
                "150 " + unitLabel,
                "200 " + unitLabel
        });
        // Starts at 0, the "off" position that is marked as recommended.
        speedPreference.setSelection(0);
        recordingCategory.addPreference(speedPreference);
        return root;
    }

    /**
     * Sets every visible title and summary from the locale manager; needs the fields built first.
     */
    private void applyTitles() {
        setTitle(AppMain.getLocaleManager().getString("options"));
        recordingCategory.setTitle(AppMain.getLocaleManager().getString("options_recordingparameters"));
        distancePreference.setTitle(AppMain.getLocaleManager().getString("distancebetweenpoints"));
        distancePreference.setSummary(AppMain.getLocaleManager().getString("distancebetweenpointslabel"));
        timePreference.setTitle(AppMain.getLocaleManager().getString("timebetweenpoints"));
        timePreference.setSummary(AppMain.getLocaleManager().getString("options_timebetweenpoints_summary2"));
        bearingPreference.setTitle(AppMain.getLocaleManager().getString("bearingbetweenpoints"));
        bearingPreference.setSummary(AppMain.getLocaleManager().getString("options_bearingbetweenpoints_summary2"));
        speedPreference.setTitle(AppMain.getLocaleManager().getString("minimumrecordingspeed"));
        speedPreference.setSummary(AppMain.getLocaleManager().getString("options_minimumrecordingspeed_summary2"));
        activeDistanceToggle.setTitle(AppMain.getLocaleManager().getString("options_activedistancerecording"));
        activeDistanceToggle.setSummary(AppMain.getLocaleManager().getString("options_activedistancerecording_message"));
    }

    /**
     * Sets the entry and display arrays of all three sliders again, with fresh locale strings and
     * the current unitLabel; value arrays are left alone. The argument is not read, and onCreate
     * passes null.
     */
    private void updateSliderOptions(Object newValue) {
        timePreference.setEntries(new String[]{
                AppMain.getLocaleManager().getString("off"),
                "5" + AppMain.getLocaleManager().getString("slider_secondshort"),
                "30" + AppMain.getLocaleManager().getString("slider_secondshort"),
                "1" + AppMain.getLocaleManager().getString("slider_minuteshort"),
                "5" + AppMain.getLocaleManager().getString("slider_minuteshort"),
                "10" + AppMain.getLocaleManager().getString("slider_minuteshort"),
                "30" + AppMain.getLocaleManager().getString("slider_minuteshort"),
                "1" + AppMain.getLocaleManager().getString("slider_hourshort"),
                "4" + AppMain.getLocaleManager().getString("slider_hourshort"),
                "12" + AppMain.getLocaleManager().getString("slider_hourshort"),
                "24" + AppMain.getLocaleManager().getString("slider_hourshort")
        });
        timePreference.setDisplayValues(new String[]{
                AppMain.getLocaleManager().getString("off"),
                "5 " + AppMain.getLocaleManager().getString("options_secondshort"),
                "30 " + AppMain.getLocaleManager().getString("options_secondshort"),
                "1 " + AppMain.getLocaleManager().getString("options_minuteshort"),
                "5 " + AppMain.getLocaleManager().getString("options_minuteshort"),
                "10 " + AppMain.getLocaleManager().getString("options_minuteshort") + " (" + AppMain.getLocaleManager().getString("recommended") + ")",
                "30 " + AppMain.getLocaleManager().getString("options_minuteshort"),
                "1 " + AppMain.getLocaleManager().getString("options_hour"),
                "4 " + AppMain.getLocaleManager().getString("options_hours"),
                "12 " + AppMain.getLocaleManager().getString("options_hours"),
                "24 " + AppMain.getLocaleManager().getString("options_hours")
        });
        // Must keep the same length and order as the bearing value array set at build time.
        bearingPreference.setEntries(new String[]{AppMain.getLocaleManager().getString("off"), "15", "30", "45", "60", "75", "90", "105", "120", "135", "150", "165", "180"});
        bearingPreference.setDisplayValues(new String[]{
                AppMain.getLocaleManager().getString("off"),
                "15% (" + AppMain.getLocaleManager().getString("recommended") + ")",
                "30%", "45%", "60%", "75%", "90%", "105%", "120%", "135%", "150%", "165%", "180%"
        });
        // Must keep nine items, in the order of the speed value array.
        speedPreference.setEntries(new String[]{AppMain.getLocaleManager().getString("off"), "1", "5", "10", "30", "50", "100", "150", "200"});
        speedPreference.setDisplayValues(new String[]{
                AppMain.getLocaleManager().getString("off") + " (" + AppMain.getLocaleManager().getString("recommended") + ")",
                "1 " + unitLabel,
                "5 " + unitLabel,
                "10 " + unitLabel,
                "30 " + unitLabel,
                "50 " + unitLabel,
                "100 " + unitLabel,
                "150 " + unitLabel,
                "200 " + unitLabel
        });
    }
}
