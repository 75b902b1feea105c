/*
 * Activity base that forwards activity results to its ToolbarLayout and uses the back key to close
 * open toolbar panels; subclasses assign toolbarLayout, and while it is null both hooks fall back
 * or do nothing.
 */
package de.talrovik.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

/**
 * An Activity using a ToolbarLayout
 */
public class ToolbarActivity extends Activity {

    protected ToolbarLayout toolbarLayout;

    public void onItemClick(View view) {

	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d ("ToolbarActivity", "onKeyUp(keyCode: " + keyCode + ", event: " + event + ")");
        // Back is consumed only when a panel is visible; otherwise, and for any other key, the
        // default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (toolbarLayout != null) {
                if (toolbarLayout.isAnyPanelVisible ()) {
                    toolbarLayout.hideNavigationAndDashboard ();
                    return true;
                }
            }
        }
        return super.onKeyUp (keyCode, event);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (toolbarLayout != null) {
            toolbarLayout.onActivityResult (requestCode, resultCode, data);
        }
    }
}
