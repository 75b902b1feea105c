/*
 * Builds a centered popup menu in which each addItem call adds one tappable TextView to the
 * llBorder container, and reports the tapped item's integer ID back to the owning activity. The
 * constructor creates the popup and container, items are then added with addItem, and show()
 * displays the popup over the anchor view's window.
 */
package de.talrovik.android.inviu.routes.customcontrols;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;

public class ContextMenu {
    Activity activity;

    PopupWindow popupWindow;
    LinearLayout menuLayout;
    View anchorView;

    /**
     * One listener is shared by all items. It reads the ID from the view tag, which addItem stores
     * as a boxed Integer. The activity must implement ContextMenuListener, or the cast throws on
     * the first tap.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            popupWindow.dismiss();
            // Send the selected item ID to the activity
            ((ContextMenuListener) activity).onMenuItemSelected((Integer) v.getTag());
        }
    };

    public ContextMenu(Activity activity, View anchorView) {
        this.activity = activity;
        this.anchorView = anchorView;

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float density = displaymetrics.density;

        View popupview = inflater.inflate(R.layout.custom_context_menu, null, false);
        // The width is 309.33 density-independent units converted to pixels, so density 2.0 gives
        // 618 px after truncation. A height of -2 is ViewGroup.LayoutParams.WRAP_CONTENT, and true
        // makes the popup focusable.
        popupWindow = new PopupWindow(popupview, (int) (density * 309.33), -2, true);

        // A separate theme built on the platform's translucent no-title style supplies the
        // windowBackground drawable that becomes the popup's background.
        Resources.Theme theme = activity.getResources().newTheme();
        theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);

        TypedArray a = theme.obtainStyledAttributes(new int[]{
                android.R.attr.windowBackground,
        });
        Drawable background = a.getDrawable(0);

        popupWindow.setBackgroundDrawable(background);

        menuLayout = (LinearLayout) popupWindow.getContentView().findViewById(R.id.llBorder);
        menuLayout.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
    }

    public void show() {
        try {
            // Any exception raised while showing is logged and not rethrown, so the menu simply
            // does not appear.
            popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        } catch (Exception ex) {
            AppMain.logException(ex);
        }
    }

    public void addItem(String itemText, int itemID) {
        TextView nw = new TextView(activity);
        nw.setTag(itemID);
        nw.setText(itemText);
        nw.setPadding(20, 15, 20, 15);
        nw.setGravity(Gravity.CENTER);
        nw.setTextSize(18);
        nw.setTextColor(Color.parseColor("#46b4e7"));
        nw.setOnClickListener(itemClickListener);
        menuLayout.addView(nw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
