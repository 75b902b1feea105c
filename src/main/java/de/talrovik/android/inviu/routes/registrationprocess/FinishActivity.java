/*
 * Closes the registration flow with a localized HTML message built from the device name and
 * username passed as intent extras. Pressing OK records in the shared preferences that the
 * first-run flow is done and then opens Main.
 */
package de.talrovik.android.inviu.routes.registrationprocess;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.activities.Main;

public class FinishActivity extends Activity {

    String username, deviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_finishactivity);
        AppMain.setConfiguration(this, this.getIntent());
        this.setTitle(AppMain.getLocaleManager().getString("app_name"));

        // Without extras, both fields stay null and are passed as null format arguments.
        if (getIntent().getExtras() != null) {
            username = getIntent().getExtras().getString("username");
            deviceName = getIntent().getExtras().getString("deviceName");
        }
        setupViews();
    }

    private void setupViews() {

        LinearLayout holder = (LinearLayout) findViewById(R.id.llholder);
        holder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("splash_background"));

        TextView message = (TextView) findViewById(R.id.message);
        // The link movement method is what makes links in the HTML message respond to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        // The format arguments come in the order deviceName, then username. Backslashes are
        // stripped before the HTML is parsed.
        message.setText(Html.fromHtml(AppMain.getLocaleManager().getFormattedString("registration_finishactivity_message", null, deviceName, username).replace("\\", "")));

        Button okButton = (Button) findViewById(R.id.btnOk);
        okButton.setText(AppMain.getLocaleManager().getString("registration_finishactivity_ok"));
        okButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = AppMain.preferences.edit();
                // Storing false under "firstime" marks the first run as finished. commit writes
                // synchronously, so the value is saved before Main starts.
                editor.putBoolean("firstime", false);
                editor.commit();

                Intent main = new Intent(FinishActivity.this, Main.class);
                // If Main is already in the task, every activity above it, this one included, is
                // closed; otherwise a new Main is started on top.
                main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(main);
            }
        });
    }

}
