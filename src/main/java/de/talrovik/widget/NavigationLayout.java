/*
 * Inflates the navigation layout, then sets up its DragAndDropGridLayout as a single column that
 * receives children added later. Construction fails with a RuntimeException if the grid cannot be
 * found, so addView can rely on gridLayout once the constructor has returned.
 */
package de.talrovik.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.talrovik.android.inviu.routes.R;

/** Contains the navigation buttons. */
public class NavigationLayout extends LinearLayout {
	
    DragAndDropGridLayout gridLayout;

    public NavigationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        try {
            layoutInflater.inflate(R.layout.navigation, this);
            // Assigned only after inflate returns, so gridLayout stays null while the inflated
            // content is attached.
            gridLayout = (DragAndDropGridLayout)findViewById(
                    R.id.navigation_drag_and_drop_grid_layout);
        } catch (Resources.NotFoundException nfe) {
            // a missing layout resource is reported below
        }
        if (gridLayout != null) {
            gridLayout.setColumns(1);
            gridLayout.setCellGravity(0);
        } else {
            throw new RuntimeException("missing DragAndDropGridLayout");
        }
    }

    /** Adds views to the grid layout once it exists; toolbar buttons are styled first. */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // While gridLayout is null, as during the constructor's inflate call, children go into
        // this layout itself. Once it is set, they go into the grid.
        if (gridLayout == null) {
            super.addView(child, params);
        } else {
            // ToolbarButtons are left-aligned and capped at the navigation item width before they
            // are placed in the grid.
            if (child instanceof ToolbarButton) {
                ToolbarButton node = (ToolbarButton) child;
                node.setBackgroundGravity(Gravity.LEFT);
                node.setMaxWidth((int)this.getResources().getDimension(
                        R.dimen.toolbar_navigation_item_max_width));
                node.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
            gridLayout.addView(child);
        }
    }
}
