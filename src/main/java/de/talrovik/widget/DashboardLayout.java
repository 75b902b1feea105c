/*
 * Hosts a DragAndDropGridLayout inflated from the dashboard layout and routes children added after
 * construction into it, so views declared inside this layout become grid cells. The column count
 * comes from styled attribute index 0, defaulting to 5.
 */
package de.talrovik.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.talrovik.android.inviu.routes.R;

public class DashboardLayout extends LinearLayout {

	private int columns;
	
	DragAndDropGridLayout grid;
	
	public DashboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DashboardLayout);

		columns = a.getInt(0, 5);

		a.recycle();
		
	    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    try {
	    	
	    	li.inflate(R.layout.dashboard, this);
	    	grid = (DragAndDropGridLayout)findViewById(R.id.dashboard_drag_and_drop_grid_layout);
	    	
	    	
	    } catch(Resources.NotFoundException e) {
	    }
	    
	    // A failed inflation is swallowed above, so a missing resource or grid ends here as a
	    // RuntimeException.
	    if (grid == null) {
	    	throw new RuntimeException("missing DragAndDropGridLayout");
	    }
	    
	    grid.setColumns(columns);
		
		
	}
	
	@Override
	public void addView(View child, android.view.ViewGroup.LayoutParams params) {
		
		// grid is still null while the constructor inflates the dashboard layout, so those views
		// attach to this layout itself.
		if (grid == null) {
			
			super.addView(child,  params);
			
		} else {
			
			if (child instanceof ToolbarButton) {
				((ToolbarButton)child).setBackgroundGravity(Gravity.TOP);
			}
			// Going through the grid's addView also registers the grid as the child's long-click
			// listener.
			grid.addView(child);
			
		}
		
	}
	
	int getColumns(){
		return columns;
	}
	
	public void setColumns(int columns){
		 grid.setColumns(columns);
	}
	
	void setEditMode(boolean mode) {
		int childCount = grid.getChildCount();
		
		for (int i=0; i<childCount;i++) {
			
			View child = grid.getChildAt(i);
			
			// True shows each button's text; false hides it.
			if (child instanceof ToolbarButton) {
				((ToolbarButton)child).setTextVisible(mode);
			}
			
		}
	}

}
