package de.talrovik.android.inviu.routes.offlinemaps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The offline maps' entry (toolbar "My offline maps"): it has no screen of its own and opens the
 * screen that finds the location of an area.
 */
public class RegionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, FindLocation.class));
		finish();
	}
}
