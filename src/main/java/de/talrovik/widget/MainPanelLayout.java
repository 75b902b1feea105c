/*
 * Inflates the main panel layout into itself, then stores the scroll views and drag-and-drop list
 * it contains in the fields inherited from PanelLayout.
 */
package de.talrovik.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import de.talrovik.android.inviu.routes.R;

/** Contains the items in the main panel. */
public class MainPanelLayout extends PanelLayout {

    public MainPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.d("MainPanelLayout", "MainPanelLayout(...) {");
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        try {
            // A missing layout resource is swallowed. The lookups below then find nothing, and the
            // three fields end up null.
            layoutInflater.inflate(R.layout.main_panel, this);
        } catch (Resources.NotFoundException nfe) {
            // a missing layout resource is ignored
        }
        scrollView = (ScrollView) findViewById(R.id.main_panel_scroll_view);
        horizontalScrollView = (HorizontalScrollView) findViewById(
                R.id.main_panel_horizontal_scroll_view);
        dragAndDropLayout = (DragAndDropLinearLayout) findViewById(
                R.id.main_panel_drag_and_drop_linear_layout);
        Log.d("MainPanelLayout", "} //MainPanelLayout(...)");
    }
}
