/*
 * Activity subclass whose onCreate only calls the base implementation.
 */
package de.talrovik.widget;

import android.app.Activity;
import android.os.Bundle;

public class ActivityResultHandler extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
