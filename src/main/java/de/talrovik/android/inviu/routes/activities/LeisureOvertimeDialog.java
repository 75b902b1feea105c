/*
 * Popup activity that lets the user add 15, 30, 60, 90 or 120 minutes of leisure mode overtime.
 * onCreate styles the border, exit icon, a 60 dp square close area, the message and five buttons,
 * each tagged with its minute count as an Integer and sharing durationClickListener. A click adds
 * the tagged minutes to the stored "leisureovertime" preference, commits it, asks
 * AppMain.alarmReceiver to schedule its alarm and finishes the activity. The close area only
 * finishes, leaving the stored value unchanged. onDestroy clears the static activeDialog.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;

public class LeisureOvertimeDialog extends Activity {

	/**
	 * Set back to null in onDestroy, so it does not keep referring to a destroyed activity.
	 */
	public static Activity activeDialog = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LeisureOvertimeDialog.this.setContentView(R.layout.leisureovertime_popup);

        // Density converts the 60 dp close area to pixels, e.g. density 1.5 gives 90 px per side.
        float scale = getResources().getDisplayMetrics().density;

        LinearLayout llBorder = (LinearLayout) findViewById(R.id.llBorder);
        llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("popup_blue"));

        ImageView ivExit = (ImageView) findViewById(R.id.ivExit);
        ivExit.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

        LinearLayout llBtnClose = (LinearLayout) findViewById(R.id.btnClose);
        llBtnClose.getLayoutParams().width = (int) (60 * scale);
        llBtnClose.getLayoutParams().height = (int) (60 * scale);
        llBtnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
    	    	LeisureOvertimeDialog.this.finish();
            }
        });

        TextView tvSetHomeAndWork = (TextView) findViewById(R.id.message);
        tvSetHomeAndWork.setText(AppMain.getLocaleManager().getString("leisuremodeovertime_message"));

        Button btn15min = (Button) findViewById(R.id.btn15min);
        // The tag carries the minutes the listener adds; the label comes separately from the
        // locale strings.
        btn15min.setTag(Integer.valueOf(15));
        btn15min.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        btn15min.setText(AppMain.getLocaleManager().getString("leisuremodeovertime_15min"));
        btn15min.setOnClickListener(durationClickListener);
        Button btn30min = (Button) findViewById(R.id.btn30min);
        btn30min.setTag(Integer.valueOf(30));
        btn30min.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        btn30min.setText(AppMain.getLocaleManager().getString("leisuremodeovertime_30min"));
        btn30min.setOnClickListener(durationClickListener);
        Button btn1hour = (Button) findViewById(R.id.btn1hour);
        btn1hour.setTag(Integer.valueOf(60));
        btn1hour.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        btn1hour.setText(AppMain.getLocaleManager().getString("leisuremodeovertime_1hour"));
        btn1hour.setOnClickListener(durationClickListener);
        Button btn15hour = (Button) findViewById(R.id.btn15hour);
        // 90 minutes, that is one and a half hours.
        btn15hour.setTag(Integer.valueOf(90));
        btn15hour.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        btn15hour.setText(AppMain.getLocaleManager().getString("leisuremodeovertime_15hour"));
        btn15hour.setOnClickListener(durationClickListener);
        Button btn2hour = (Button) findViewById(R.id.btn2hour);
        btn2hour.setTag(Integer.valueOf(120));
        btn2hour.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        btn2hour.setText(AppMain.getLocaleManager().getString("leisuremodeovertime_2hour"));
        btn2hour.setOnClickListener(durationClickListener);
    }

    View.OnClickListener durationClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // A view without a tag stores nothing and does not reschedule, but still closes the
            // dialog.
            if (view.getTag() != null) {
            	// get stored leisuremode overtime
                int leisureovertime = AppMain.preferences.getInt("leisureovertime", 0);
                // add new overtime duration to stored
                SharedPreferences.Editor edit = AppMain.preferences.edit();
                // The value accumulates, e.g. a stored 30 plus a tap on the one-hour button stores
                // 90; the cast requires the tag to be an Integer.
                edit.putInt("leisureovertime", leisureovertime + ((Integer)view.getTag()).intValue());
                // commit writes synchronously, so the new total is stored before scheduleAlarm
                // runs.
                edit.commit();
                AppMain.alarmReceiver.scheduleAlarm(LeisureOvertimeDialog.this);
            }
	    	LeisureOvertimeDialog.this.finish();
        }
    };

    @Override
    protected void onDestroy() {
    	activeDialog = null;
    	super.onDestroy();
    }
}
