/*
 * Shows the help text in a WebView that onCreate adds at runtime to the scroll view of the help
 * layout. The text is four localized string parts joined in order, stripped of backslashes and
 * loaded as HTML in UTF-8, with a default font size of 12 and a black background. Any exception in
 * onCreate is caught and only its message is logged, so a failure leaves the screen built as far
 * as it got. onStart applies the keep-screen-on preference.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;

public class Help extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try{
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.help);
	        AppMain.setConfiguration(Help.this, this.getIntent());
	        setTitle(AppMain.getLocaleManager().getString("app_name"));
	        // Generate screen layout.
	        ScrollView sw = (ScrollView) this.findViewById(R.id.linGlavni);
	        /* add webview */
	        WebView wvMessage = new WebView(this);
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	        wvMessage.setLayoutParams(params);
	        sw.addView(wvMessage);
	        wvMessage.getSettings().setDefaultFontSize(12);
	        String part1 = AppMain.getLocaleManager().getString("help_message_390_part1");
	        String part2 = AppMain.getLocaleManager().getString("help_message_390_part2");
	        String part3 = AppMain.getLocaleManager().getString("help_message_390_part3");
	        String part4 = AppMain.getLocaleManager().getString("help_message_390_part4");
	        // The parts are concatenated with no separator, so each part must end where the next
	        // one continues.
	        String sMessage = part1 + part2 + part3 + part4;
	        // Every backslash is removed, e.g. an escaped quote \" in the stored string becomes a
	        // plain ".
	        sMessage = sMessage.replace("\\", "");
	        wvMessage.loadDataWithBaseURL("", sMessage, "text/html", "utf-8", null);
	        wvMessage.setBackgroundColor(0xFF000000);
    	} catch (Exception e) {
    		// Exceptions without a message are swallowed without any log entry.
    		if(e.getMessage() != null) {
    			Log.e(getClass().getSimpleName(), e.getMessage());
    		}
    	}
    }

    @Override
    protected void onStart() {
        Options.setKeepScreenOn(Help.this, Boolean.valueOf(AppMain.preferences.getBoolean("toggle_screenstate", false)));
        super.onStart();
    }
}
