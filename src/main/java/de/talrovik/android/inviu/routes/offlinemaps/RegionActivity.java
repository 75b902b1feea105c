package de.talrovik.android.inviu.routes.offlinemaps;

import android.app.Activity;

/**
 * Activity with no behaviour of its own.
 */
public class RegionActivity extends Activity {
}
