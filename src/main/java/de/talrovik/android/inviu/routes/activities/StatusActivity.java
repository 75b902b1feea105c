/*
 * Returns RESULT_OK with a "plugin" extra naming this app's package to the caller that started it
 * for a result, then finishes without showing any layout.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StatusActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent data = new Intent();
		data.putExtra("plugin", "de.talrovik.android.inviu.routes");
		setResult(RESULT_OK, data);

		super.finish();
	}
}
