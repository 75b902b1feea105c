/*
 * Copies settings sent in a broadcast's extras into the app's shared preferences. Each value is
 * written only when its extra is present, so a sender can change a single setting and leave the
 * rest alone. Preferences and the editor are created lazily in AppMain's shared statics, and every
 * change is written by one commit at the end.
 */
package de.talrovik.android.inviu.routes.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import de.talrovik.android.inviu.routes.AppMain;

public class GlobalSettingsReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(AppMain.preferences == null) {
			AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if(AppMain.prefsEditor == null) {
			AppMain.prefsEditor = AppMain.preferences.edit();
		}
		// String extras that are missing come back as null and are skipped.
		if(intent.getExtras().getString("edit_maxdatabasesize") != null)
			AppMain.prefsEditor.putString("edit_maxdatabasesize", intent.getExtras().getString("edit_maxdatabasesize"));
		// Note the key change: the "language" extra is saved as "list_language".
		if(intent.getExtras().getString("language") != null)
			AppMain.prefsEditor.putString("list_language", intent.getExtras().getString("language"));
		// -1 marks an absent fontscale, so a real scale of -1 can never be saved.
		if(intent.getExtras().getFloat("fontscale",-1) != -1f) {
			AppMain.prefsEditor.putFloat("settingkey_general_fontscale", intent.getExtras().getFloat("fontscale"));
		}
		if(intent.getExtras().getString("list_unit") != null)
			AppMain.prefsEditor.putString("list_unit", intent.getExtras().getString("list_unit"));
		if(intent.getExtras().getString("list_errorreporting") != null)
			AppMain.prefsEditor.putString("list_errorreporting", intent.getExtras().getString("list_errorreporting"));
		if(intent.getExtras().getString("edit_maxlogsize") != null)
			AppMain.prefsEditor.putString("edit_maxlogsize", intent.getExtras().getString("edit_maxlogsize"));
		// A missing boolean would read as false, so presence is tested with containsKey.
		if(intent.getExtras().containsKey("toggle_screenstate"))
			AppMain.prefsEditor.putBoolean("toggle_screenstate", intent.getExtras().getBoolean("toggle_screenstate"));
		// commit writes synchronously, so the values are stored once onReceive returns.
		AppMain.prefsEditor.commit();
	}
}
