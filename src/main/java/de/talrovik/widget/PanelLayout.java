/*
 * Panel that holds toolbar buttons inside an inner DragAndDropLinearLayout and rearranges itself
 * when its edge gravity changes. A subclass must assign the inner layout and both scroll views
 * before use. Until the inner layout is set, added children land in the panel itself; after that,
 * addView redirects them into the inner layout. setPanelGravity moves the inner layout between the
 * vertical and horizontal scroll view, switches orientation and sizes, and tells each
 * ToolbarButton child where to draw its icon. setDragEnabled toggles the buttons' labels and a
 * flag on the inner layout.
 */
package de.talrovik.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.talrovik.android.inviu.routes.R;

public class PanelLayout extends LinearLayout {

    /**
     * panelGravity tracks the current edge; initialGravity and initialVisibility keep the values
     * read at construction.
     */
    protected int panelGravity, initialVisibility, initialGravity;
    protected String layoutName;
    /**
     * Assigned by subclasses and null until then; setPanelGravity, setDragEnabled and the redirect
     * in addView all rely on it being set.
     */
    DragAndDropLinearLayout dragAndDropLayout;
    protected ScrollView scrollView;
    protected HorizontalScrollView horizontalScrollView;

    public PanelLayout (Context context, AttributeSet attrs) {
        super (context, attrs);

        TypedArray a = context.obtainStyledAttributes (attrs, R.styleable.PanelLayout);
        // Attribute index 1 of the styleable gives the starting edge and defaults to TOP; index 0
        // below is stored as the layout name.
        initialGravity = panelGravity = a.getInt (1, Gravity.TOP);
        initialVisibility = PanelLayout.this.getVisibility ();
        layoutName = a.getString (0);
        a.recycle ();

        // A missing attribute becomes an empty name, so inflateLayout resolves no resource instead
        // of passing null to getIdentifier.
        if (layoutName == null) {
            layoutName = "";
        }
    }

    /**
     * @see LinearLayout#addView(View,int,ViewGroup.LayoutParams)
     */
    @Override
    public void addView (View child, int i, ViewGroup.LayoutParams layoutParams) {
        // While the inner layout is unset, for example during a subclass's own inflation, children
        // are added to the panel normally. Afterwards they are appended to the inner layout, and
        // the index and layout params are ignored.
        if (dragAndDropLayout == null) {
            super.addView (child, i, layoutParams);
        } else {
            dragAndDropLayout.addView (child);
            if (child instanceof ToolbarButton)
                Log.d ("PanelLayout", "addView(child: " + child + ", ...)");
        }
    }

    public void inflateLayout () {
        LayoutInflater layoutInflater = (LayoutInflater)getContext ().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        String packageName = getContext ().getPackageName ();
        // getIdentifier returns 0 for an unknown name, which makes inflate throw
        // NotFoundException; the exception is swallowed and the panel stays as it was.
        int resId = getContext ().getResources ().getIdentifier (layoutName, "layout", packageName);
        try {
            layoutInflater.inflate (resId, dragAndDropLayout);
        } catch (Resources.NotFoundException e) {
        }
    }

    /**
     * @param gravity gravity as defined in Gravity class.
     */
    public void setPanelGravity (int gravity) {
        Log.d ("PanelLayout", "setPanelGravity(gravity: " + gravity + ")");
        panelGravity = gravity;
        // Every gravity value is stored, but only LEFT, RIGHT, TOP and BOTTOM change the layout
        // below; any other value leaves orientation, sizes and button icons untouched.
        dragAndDropLayout.buttonMode = gravity;

        // Change orientation of the layout. Just consider switching from horizontal to vertical orientation
        switch (panelGravity) {
            case Gravity.LEFT:
            case Gravity.RIGHT:
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                final FrameLayout.LayoutParams FrameLayoutParams = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // Reparenting happens only while the inner layout still sits in the other scroll
                // view, so a repeated call on the same axis skips it.
                if ((horizontalScrollView.indexOfChild (dragAndDropLayout) != -1)) {
                    horizontalScrollView.removeView (dragAndDropLayout);
                    horizontalScrollView.setVisibility (View.GONE);
                    scrollView.addView (dragAndDropLayout);
                    scrollView.setVisibility (View.VISIBLE);
                }
                // The panel fills the parent's height and wraps its width. The inner layout gets
                // FrameLayout params because its parent is now a scroll view.
                setLayoutParams (layoutParams);
                dragAndDropLayout.setLayoutParams (FrameLayoutParams);
                setOrientation (LinearLayout.VERTICAL);
                dragAndDropLayout.setOrientation (LinearLayout.VERTICAL);
                break;
            case Gravity.TOP:
            case Gravity.BOTTOM:
                layoutParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                final FrameLayout.LayoutParams FrameLayoutParams2 = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                if ((scrollView.indexOfChild (dragAndDropLayout) != -1)) {
                    scrollView.removeView (dragAndDropLayout);
                    scrollView.setVisibility (View.GONE);
                    horizontalScrollView.addView (dragAndDropLayout);
                    horizontalScrollView.setVisibility (View.VISIBLE);
                }
                setLayoutParams (layoutParams);
                dragAndDropLayout.setLayoutParams (FrameLayoutParams2);
                setOrientation (LinearLayout.HORIZONTAL);
                dragAndDropLayout.setOrientation (LinearLayout.HORIZONTAL);
                break;
        }

        switch (panelGravity) {
            case Gravity.LEFT:
                dragAndDropLayout.setGravity (Gravity.CENTER_HORIZONTAL);
                break;
            case Gravity.RIGHT:
                dragAndDropLayout.setGravity (Gravity.CENTER_HORIZONTAL);
                break;
            case Gravity.TOP:
                dragAndDropLayout.setGravity (Gravity.TOP);
                break;
            case Gravity.BOTTOM:
                dragAndDropLayout.setGravity (Gravity.BOTTOM);
                break;
        }

        // For example, BOTTOM places each button's icon below its label, while LEFT, RIGHT and TOP
        // place it above.
        final int childCount = dragAndDropLayout.getChildCount ();
        for (int i = 0; i < childCount; i += 1) {
            final View child = dragAndDropLayout.getChildAt (i);
            if (!(child instanceof ToolbarButton))
                continue;
            switch (panelGravity) {
                case Gravity.LEFT:
                case Gravity.RIGHT:
                case Gravity.TOP:
                    ((ToolbarButton)child).setBackgroundGravity (Gravity.TOP);
                    break;
                case Gravity.BOTTOM:
                    ((ToolbarButton)child).setBackgroundGravity (Gravity.BOTTOM);
                    break;
            }
        }
    }

    int getPanelGravity () {
        return panelGravity;
    }


    /**
     * Passing true shows each ToolbarButton's label and false hides it, with the button keeping
     * the text for later; the same value is written to buttonSelected on the inner layout.
     */
    void setDragEnabled (boolean value) {
        int childCount = dragAndDropLayout.getChildCount ();
        for (int i = 0; i < childCount; i++) {
            View child = dragAndDropLayout.getChildAt (i);
            if (child instanceof ToolbarButton) {
                ((ToolbarButton)child).setTextVisible (value);
            }
        }
        dragAndDropLayout.buttonSelected = value;
    }
}
