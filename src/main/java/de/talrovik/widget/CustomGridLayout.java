/*
 * Arranges the visible children in a grid with a fixed number of columns. Children marked GONE
 * take no cell, so the n-th visible child sits at column n%columns and row n/columns.
 * getColumnWidth and getRowHeight give each column the width of its widest child and each row the
 * height of its tallest; onMeasure sums them into its own size, and onLayout places each child in
 * its cell. columns must be at least 1, since both passes divide by it.
 */
package de.talrovik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import de.talrovik.android.inviu.routes.R;

public class CustomGridLayout extends LinearLayout {

	public final String tag = "CustomGridLayout";

	private int columns;
	
    /**
     * Only Gravity.CENTER shifts children; any other value leaves each child at its cell's left
     * edge.
     */
    private int gravity = Gravity.CENTER;
	
	public CustomGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attribute index 0 of the styleable gives the column count; without it the grid has one
		// column.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CastomGridLayout);

		try {

			columns = a.getInt(0, 1);

		} finally {
		    a.recycle();
		}
	}
	
    public void setColumns(int columns) {
        this.columns = columns;
        requestLayout();
    }
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	int visibleChildCount = countVisibleChildren();
    	// Caps the width cache at the visible count: with 3 columns and 2 visible children only
    	// columns 0 and 1 are ever reached, so 2 slots suffice.
    	int editedColumns = columns > visibleChildCount ? visibleChildCount : columns;
		int[] columnWidthCache = new int[editedColumns];
		
		int x = 0;
		int y = 0;
		int currentCellWidth = 0;
		int currentMaxRowHeight = 0;
		
		for(int k=0, p=0; k<getChildCount(); k++) {
			View v = getChildAt(k);
        	if (v.getVisibility() == View.GONE) {
        		continue;
        	}
			
	    	// A slot of 0 means not yet computed, so each column width is normally found once per
	    	// layout pass.
	    	if (columnWidthCache[p%columns] == 0) {
	    		columnWidthCache[p%columns] = currentCellWidth = getColumnWidth(p%columns);
	    	} else {
	    		currentCellWidth = columnWidthCache[p%columns];
	    	}
	    	
	    	if (p%columns == 0) {
	    		currentMaxRowHeight = getRowHeight(p/columns);
	    	}
	    	
			LayoutParams vl = (LayoutParams) v.getLayoutParams();
			int w = vl.width;
			if (w == LayoutParams.WRAP_CONTENT) {
				// A spec of 0 equals UNSPECIFIED with size 0, so only the width is bounded here,
				// by this layout's measured width.
				v.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST), 0);
				w = v.getMeasuredWidth();
			}
			int h = vl.height;
			if (h == LayoutParams.WRAP_CONTENT) {
				v.measure(0, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
				h = v.getMeasuredHeight();
			}
			
			//handle gravity: only centered cells are shifted
			int shiftX = 0;
			if (this.gravity == Gravity.CENTER) {
				// Example: a cell 100 wide and a child 60 wide give shiftX 20, centring the child.
				shiftX = (currentCellWidth - w)/2;
			}
			
			v.layout(x+shiftX, y, x+w+shiftX, y+h);
			
	    	// After the last column, x returns to 0 and y moves down by the row's tallest child.
	    	if (p%columns == columns-1) {
	    		x = 0;
	    	} else {
	    		x += currentCellWidth;
	    	}
	    	
	    	if (p%columns == columns-1) {
	    		y += currentMaxRowHeight;
	    	}
			p++;
		}

	}
	
	private int getColumnWidth(int column) {
		int skippedItems = 0;
		int maxColumnWidht = 0;
		for(int i=0; i<getChildCount(); i++) {
			View v = getChildAt(i);
        	if (v.getVisibility() == View.GONE) {
        		skippedItems++;
        		continue;
        	}
			// i-skippedItems is the child's index among visible children, the same numbering
			// onLayout uses.
			if ((i-skippedItems)%columns != column) {
				continue;
			}
			LayoutParams vl = (LayoutParams) v.getLayoutParams();
			int w = vl.width == LayoutParams.WRAP_CONTENT ? 
				v.getMeasuredWidth() : vl.width;
			
	    	if (vl.width == LayoutParams.WRAP_CONTENT) {
	    		v.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
	    				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
	    		w = v.getMeasuredWidth();
	    	}

	    	maxColumnWidht = Math.max(w, maxColumnWidht);
		}
		return maxColumnWidht;
	}
	
	private int getRowHeight(int row) {
		int skippedItems = 0;
		int maxRowHeight = 0;
		for(int i=0; i<getChildCount(); i++) {
			View v = getChildAt(i);
        	if (v.getVisibility() == View.GONE) {
        		skippedItems++;
        		continue;
        	}
			if ((i-skippedItems)/columns != row) {
				continue;
			}
			
	    	v.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
	    			MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED));
	    	
			int h = v.getMeasuredHeight();
			maxRowHeight = Math.max(h, maxRowHeight);
		}
		return maxRowHeight;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure runs first so the helpers, which read getMeasuredWidth and
		// getMeasuredHeight, get a size before it is replaced.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int width = 0;
		for(int i=0; i<columns; i++) {
			if (i < getChildCount()) {
				width += getColumnWidth(i);
			}
		}
		
    	int visibleChildCount = countVisibleChildren();
    	// Rounds up: 5 visible children in 2 columns give 2 full rows plus 1, so 3 rows.
    	int numberOfRows = visibleChildCount / columns;
		if (visibleChildCount % columns != 0) {
			numberOfRows++;
		}
		int height = 0;
		for(int i=0; i<numberOfRows; i++) {
			height += getRowHeight(i);
		}
		setMeasuredDimension(width, height);
		
	}
	
    private int countVisibleChildren() {
        int visibleChildCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
        	if (getChildAt(i).getVisibility() != View.GONE) {
        		visibleChildCount++;
        	}
        }
        return visibleChildCount;
    }

    public void setCellGravity(int gravity) {
    	this.gravity = gravity;
    }

}
