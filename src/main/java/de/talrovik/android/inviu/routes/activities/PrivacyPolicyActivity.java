package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;

/** 
 * Shows the privacy policy
 */
public class PrivacyPolicyActivity extends Activity {
	
	private String logTag = PrivacyPolicyActivity.class.getName();
	
	/**
	 * The "lang" extra is an index into this array and must be 0 to 3. An index outside that range
	 * throws inside the try, before the content view is set.
	 */
	public static final String[] languages = new String[]{"en", "de", "fr", "es"};
	public static volatile int languageIndex;
	
	/** 
	   * Reads the requested language and shows the privacy policy page
	   */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, because window features cannot be requested afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		try{
			languageIndex = 0;
			String lang = languages[languageIndex];
			//get the language index (default 0)
			if(getIntent() != null){
        if (getIntent().hasExtra("lang")){
          languageIndex = getIntent().getIntExtra("lang", languageIndex);
          lang = languages[languageIndex];
        }
			}
			Log.d(logTag, "Language is: " + lang);
			
			//show the page
			setContentView(R.layout.privacypolicy);
		} catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Sets the scrollbar style, loads the policy into the webview
	 * Sets the accept button properties 
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		WebView wv = (WebView)findViewById(R.id.wbvPrivacyPolicy);
		wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// remove the escape signs "\"
		String result = AppMain.getLocaleManager().getString("privacypolicy_html") + "";
		// Strips every backslash from the localized HTML, not only those used as escapes.
		result = result.replace("\\", "");
		// No base URL is given, so the page content comes solely from the localized string.
		wv.loadDataWithBaseURL(null, result, "text/html", "utf8", null);
		
		Button confirmBtn = (Button)findViewById(R.id.btnConfirm);
		confirmBtn.setText(AppMain.getLocaleManager().getString("privacy_policy_confirm"));
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The confirmation is committed to preferences before Main starts, so the flag is
				// saved by the time Main runs.
				new Thread(new Runnable() {

					@Override
					public void run() {
						//save the confirmation to preferences
						SharedPreferences.Editor editor = AppMain.preferences.edit();
						// Records that the policy has been accepted.
						editor.putBoolean("showPrivacyPolicy", false);
						editor.commit();
						
						//start the main activity
						Intent startActivity = new Intent(PrivacyPolicyActivity.this, Main.class);
						startActivity(startActivity);
						PrivacyPolicyActivity.this.finish();    				
					}
				}).start();
			}
		});
	}
	
	@Override
 	public void onBackPressed() {		
			// Leaving with Back finishes without saving the confirmation.
			finish();
	}
}
