/*
 * A grid whose children start a drag on long press. Each added child gets this grid as its
 * long-click listener; onLongClick builds a fresh copy of the pressed view from the layout
 * resource named like its id and hands it to DragAndDropRootLayout.beginDragFrom.
 */
package de.talrovik.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class DragAndDropGridLayout extends CustomGridLayout implements View.OnLongClickListener {
	
	Context context;
	
	public DragAndDropGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
		// ViewGroup's other addView overloads call this one, so every child gets the listener.
		super.addView(child, index, params);
		child.setOnLongClickListener(this);
	};

	@Override
	public boolean onLongClick(View v) {
		LinearLayout masterView = new LinearLayout(this.getContext());
    	Context context = this.getContext();
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String packageName = context.getPackageName();
        int viewId = v.getId();
        // the drag copy is inflated from the layout named like the view's id
        String resourceEntryName = context.getResources().getResourceEntryName(viewId);
        // getIdentifier returns 0 when no such layout exists, and inflating 0 lands in the catch
        // below with the name added.
        int res = context.getResources().getIdentifier(resourceEntryName, "layout", packageName);
        
        try {
        	li.inflate(res, masterView);
        } catch(Resources.NotFoundException e) {
        	throw new Resources.NotFoundException("error in inflating. no such resourse with '" + resourceEntryName + "' name");
        }
        
        View child = masterView.getChildAt(0);
		
		if (child instanceof ToolbarButton) {
			((ToolbarButton)child).setBackgroundGravity(Gravity.TOP);
		}
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Laid out at the pressed view's measured size so the copy matches it on screen.
		child.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		// Detached so the copy has no parent and can be added to another view group.
		masterView.removeViewAt(0);
		
		DragAndDropRootLayout.beginDragFrom(this, child);
		// Returning true consumes the long press.
		return true;
	}
}
