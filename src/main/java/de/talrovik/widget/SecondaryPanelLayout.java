/*
 * Concrete panel whose constructor inflates the secondary_panel layout into itself, then looks up
 * the inner drag-and-drop layout and the two scroll views that PanelLayout needs.
 */
package de.talrovik.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import de.talrovik.android.inviu.routes.R;

public class SecondaryPanelLayout extends PanelLayout {



    public SecondaryPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

        try {
            // dragAndDropLayout is still null here, so PanelLayout.addView attaches the inflated
            // views to this panel directly.
            layoutInflater.inflate (R.layout.secondary_panel, this);
        } catch (Resources.NotFoundException e) {
        }

        // These lookups must come after the inflate; if the layout was not found they stay null
        // and setPanelGravity would fail.
        scrollView = (ScrollView) findViewById (R.id.secondary_panel_scroll_view);
        horizontalScrollView = (HorizontalScrollView) findViewById (R.id.secondary_panel_horizontal_scroll_view);

        // Assigned last, so from here on addView sends new children into this layout.
        dragAndDropLayout = (DragAndDropLinearLayout) findViewById (R.id.secondary_panel_drag_and_drop_linear_layout);
    }

}
