/*
 * Displays a localized promotional HTML text in a WebView that is created in code and placed
 * inside the layout's scroll view, with a button that closes the screen. The app configuration is
 * applied from the launching intent before the title and texts are read from the locale manager. A
 * tapped link is not loaded inside the WebView; its URL is handed to the system as a view intent
 * instead.
 */
package de.talrovik.android.inviu.routes.registrationprocess;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;

public class AboutActivity extends Activity {

    ScrollView scrollView;
    Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_aboutactivity);
        AppMain.setConfiguration(this, this.getIntent());
        this.setTitle(AppMain.getLocaleManager().getString("app_name"));

        setupViews();
    }

    private void setupViews() {
        scrollView = (ScrollView) findViewById(R.id.sView);

        WebView webView = new WebView(this);
        webView.setWebViewClient(new ExternalLinkWebViewClient());
        webView.getSettings().setDefaultFontSize(14);

        // All backslashes are removed from the localized text before it is rendered as HTML in
        // UTF-8.
        webView.loadDataWithBaseURL("", AppMain.getLocaleManager().getString("promotion_text").replace("\\", ""), "text/html", "utf-8", null);


        webView.setBackgroundColor(Color.BLACK);

        // Full width and content height let the surrounding scroll view scroll the page when the
        // text is taller than the screen.
        scrollView.addView(webView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        okButton = (Button) findViewById(R.id.btnOk);
        okButton.setText(AppMain.getLocaleManager().getString("registration_aboutactivity_close"));
        okButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Declared as an inner class so that it can call the activity's startActivity.
     */
    class ExternalLinkWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each backslash-quote pair is removed from the URL before parsing. Returning true
            // tells the WebView not to load the URL itself.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("\\\"","")));
            startActivity(i);
            return true;
        }

    }

}
