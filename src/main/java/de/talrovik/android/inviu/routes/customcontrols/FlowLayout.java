/*
 * A ViewGroup that flows children into lines along a main axis, horizontal for orientation 0 and
 * vertical otherwise, starting a new line when a child would overflow the available length or is
 * flagged newLine. onMeasure does all the work: it measures each visible child, computes its
 * absolute position and stores it in the child's LayoutParams. onLayout only applies those stored
 * positions, so it relies on a prior measure pass for the current children. Spacing after each
 * child comes from its own LayoutParams when set, else from container defaults read from
 * attributes. A debug flag draws spacing arrows and line-break ticks after each child.
 */
package de.talrovik.android.inviu.routes.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.talrovik.android.inviu.routes.R;

public class FlowLayout extends ViewGroup {

	// Positioning
	private int horizontalSpacing = 0;
	private int verticalSpacing = 0;
	/**
	 * 0 lays lines out horizontally; any other value makes columns that grow downward.
	 */
	private int orientation = 0;

	// Debug
	private boolean debugDraw = false;

	/**
	 * These overrides route all creation through the create methods, so children always carry
	 * FlowLayout.LayoutParams, which onMeasure and onLayout cast to.
	 */
	@Override
	protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return createDefaultLayoutParams();
	}

	@Override
	public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return createLayoutParams(attrs);
	}

	@Override
	protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return createLayoutParams(p);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Available size inside padding; for example, a width of 300 with 10 padding on each side
		// leaves 280.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec)  - getPaddingRight() - getPaddingLeft();
		int heightSize = MeasureSpec.getSize(heightMeasureSpec)  - getPaddingTop() - getPaddingBottom();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// The main axis is the one lines grow along: width for horizontal
		// orientation, height for vertical orientation
		int containerMainSpec = orientation == 0 ? widthSize : heightSize;
		int mainSpecMode = orientation == 0 ? widthMode : heightMode;

		// Measurement result variables
		int controlMaxLength = 0;
		int controlMaxThickness = 0;
		int lineLengthWithSpacing = 0;
		int lineThicknessWithSpacing = 0;
		int lineThickness = 0;
		int prevLinePosition = 0;

		int childCount = getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View child = getChildAt(i);

			// GONE children take no room and leave the line state untouched.
			if (child.getVisibility() == GONE)
				continue;

			// Exact container sizes are passed to children as upper bounds
			int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : widthMode);
			int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : heightMode);

			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

			// A spacing set on the child wins; otherwise the container default applies.
			int childHorizontalSpacing = getHorizontalSpacing(layoutParams);
			int childVerticalSpacing = getVerticalSpacing(layoutParams);

			// We can now read measured dimensions
			int childMeasuredWidth = child.getMeasuredWidth();
			int childMeasuredHeight = child.getMeasuredHeight();

			int childMainMeasuredSize;
			int childCrossMeasuredSize;
			int childMainSpacing; // Spacing following the view in the main
									// axis
			int childCrossSpacing; // Spacing following the view in the cross
									// axis

			if (orientation == 0) {
				// Horizontal orientation
				childMainMeasuredSize = childMeasuredWidth;
				childCrossMeasuredSize = childMeasuredHeight;
				childMainSpacing = childHorizontalSpacing;
				childCrossSpacing = childVerticalSpacing;
			} else {
				// Vertical orientation - swap dimensions of the child view and
				// the spacing between children
				childMainMeasuredSize = childMeasuredHeight;
				childCrossMeasuredSize = childMeasuredWidth;
				childMainSpacing = childVerticalSpacing;
				childCrossSpacing = childHorizontalSpacing;
			}

			// Length of the current line including this child (main axis)
			int lineLength = lineLengthWithSpacing + childMainMeasuredSize;
			// The spacing after a child counts toward the next child's start but not toward the
			// overflow test, so trailing spacing never forces a break.
			lineLengthWithSpacing = lineLength + childMainSpacing;

			boolean childOnNewLine;

			if (layoutParams.newLine) {
				// If layout parameters declare the view to be the first in the
				// line, then break line before it
				childOnNewLine = true;
			} else if (mainSpecMode == MeasureSpec.UNSPECIFIED) {
				// There is no need to break lines when the main axis is
				// unbounded
				childOnNewLine = false;
			} else {
				// If size of current line exceeds max available size, break
				// line
				childOnNewLine = lineLength > containerMainSpec;
			}

			// For a first child that is too long on its own, lineThicknessWithSpacing is still 0,
			// so no empty line is inserted before it.
			if (childOnNewLine) {
				// Move below the previous line and start a new one with this
				// child
				prevLinePosition += lineThicknessWithSpacing;
				lineThicknessWithSpacing = childCrossMeasuredSize + childCrossSpacing;
				lineLengthWithSpacing = childMainMeasuredSize + childMainSpacing;
				lineLength = childMainMeasuredSize;
				lineThickness = childCrossMeasuredSize;
			}

			// A line is as thick as its thickest child; the spaced value, which sets where the
			// next line starts, also adds that child's cross spacing.
			lineThicknessWithSpacing = Math.max(lineThicknessWithSpacing, childCrossSpacing + childCrossMeasuredSize);
			lineThickness = Math.max(lineThickness, childCrossMeasuredSize);

			// Translate child position to the orientation specified

			int childPositionX;
			int childPositionY;

			if (orientation == 0) {
				// The child starts where the line ended before it; in the example, the second
				// child gets x = 10 + 210 - 100 = 120.
				childPositionX = getPaddingLeft() + lineLength - childMainMeasuredSize;
				childPositionY = getPaddingTop() + prevLinePosition;
			} else {
				childPositionX = getPaddingLeft() + prevLinePosition;
				// childMeasuredHeight equals the main size here, since the vertical branch set the
				// main size from the height.
				childPositionY = getPaddingTop() + lineLength - childMeasuredHeight;
			}

			// Stored for onLayout, which reads no other positioning data.
			layoutParams.setPosition(childPositionX, childPositionY);

			controlMaxLength = Math.max(controlMaxLength, lineLength);
			// Overwritten each child, so it ends as the last line's start plus that line's
			// thickness without trailing spacing.
			controlMaxThickness = prevLinePosition + lineThickness;
		}

		// Calculate the container sizes

		int containerMainSize;
		int containerCrossSize;
		if (orientation == 0) {
			// The padding removed from the available size is added back for the container's own
			// size.
			containerMainSize = controlMaxLength + (getPaddingLeft() + getPaddingRight());
			containerCrossSize = controlMaxThickness + (getPaddingBottom() + getPaddingTop());
		} else {
			containerMainSize = controlMaxLength + (getPaddingBottom() + getPaddingTop());
			containerCrossSize = controlMaxThickness + (getPaddingLeft() + getPaddingRight());
		}

		// Resolve and set the container size
		if (orientation == 0)
			setMeasuredDimension(resolveSize(containerMainSize, widthMeasureSpec), resolveSize(containerCrossSize, heightMeasureSpec));
		else
			setMeasuredDimension(resolveSize(containerCrossSize, widthMeasureSpec), resolveSize(containerMainSize, heightMeasureSpec));
	}

	private int getVerticalSpacing(LayoutParams layoutParams) {
		// NO_SPACING marks unset, so an explicit 0 on the child overrides a nonzero container
		// default.
		return layoutParams.hasVerticalSpacing() ? layoutParams.verticalSpacing : verticalSpacing;
	}

	private int getHorizontalSpacing(LayoutParams layoutParams) {
		return layoutParams.hasHorizontalSpacing() ? layoutParams.horizontalSpacing : horizontalSpacing;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Just position the already measured children at the pre-calculated
		// positions
		for (int i = 0, childCount = getChildCount(); i < childCount; ++i) {
			View child = getChildAt(i);
			LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

			// Positions already include padding and are in this view's coordinates, so the l, t, r
			// and b arguments are not needed.
			child.layout(layoutParams.x, layoutParams.y, layoutParams.x + child.getMeasuredWidth(), layoutParams.y + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Debug lines are drawn after the child so they appear over it.
		boolean more = super.drawChild(canvas, child, drawingTime);
		drawDebugLines(canvas, child);

		return more;
	}

	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		// Returning false makes ViewGroup convert foreign params through generateLayoutParams(p).
		return p instanceof FlowLayout.LayoutParams;
	}

	protected FlowLayout.LayoutParams createDefaultLayoutParams() {
		return new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	public FlowLayout.LayoutParams createLayoutParams(AttributeSet attrs) {
		return new FlowLayout.LayoutParams(getContext(), attrs);
	}

	protected FlowLayout.LayoutParams createLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return new FlowLayout.LayoutParams(p);
	}

	// Reads style options from attribute set
	private void readAttributes(Context context, AttributeSet attrs) {
		// Missing attributes give zero spacing, orientation 0 and no debug drawing; recycle in
		// finally returns the TypedArray even if a read throws.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		try {
			horizontalSpacing = a.getDimensionPixelSize(1, 0);
			verticalSpacing = a.getDimensionPixelSize(3, 0);
			orientation = a.getInteger(2, 0);
			debugDraw = a.getBoolean(0, false);
		} finally {
			a.recycle();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////// DEBUGGING ///////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	private void drawDebugLines(Canvas canvas, View child) {
		if (!debugDraw)
			return;

		// One paint marks spacing set on the child, one marks the container default, and one marks
		// line-start ticks.
		Paint paint = createPaint(0xFFFFFF00);
		Paint innerPaint = createPaint(0xFF00FF00);
		Paint debugPaint = createPaint(0xFFFF0000);

		LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

		// Child margin info
		if (layoutParams.horizontalSpacing > 0) {
			float childPaddingRight = child.getRight();
			float centerY = child.getTop() + ((float) child.getHeight() / 2f);
			// A line spans the spacing from the child's right edge at its vertical centre, and two
			// 4-pixel strokes form an arrowhead at its far end.
			canvas.drawLine(childPaddingRight, centerY, childPaddingRight + layoutParams.horizontalSpacing, centerY, paint);
			canvas.drawLine(childPaddingRight + layoutParams.horizontalSpacing - 4, centerY - 4, childPaddingRight + layoutParams.horizontalSpacing, centerY, paint);
			canvas.drawLine(childPaddingRight + layoutParams.horizontalSpacing - 4, centerY + 4, childPaddingRight + layoutParams.horizontalSpacing, centerY, paint);
		} else if (horizontalSpacing > 0) {
			float childPaddingRight = child.getRight();
			float centerY = child.getTop() + ((float) child.getHeight() / 2f);
			canvas.drawLine(childPaddingRight, centerY, childPaddingRight + horizontalSpacing, centerY, innerPaint);
			canvas.drawLine(childPaddingRight + horizontalSpacing - 4, centerY - 4, childPaddingRight + horizontalSpacing, centerY, innerPaint);
			canvas.drawLine(childPaddingRight + horizontalSpacing - 4, centerY + 4, childPaddingRight + horizontalSpacing, centerY, innerPaint);
		}

		if (layoutParams.verticalSpacing > 0) {
			// The vertical arrow starts at the child's bottom edge, at its horizontal centre.
			float childPaddingBottom = child.getLeft() + ((float) child.getWidth() / 2f);
			float paddingLeft = child.getBottom();
			canvas.drawLine(childPaddingBottom, paddingLeft, childPaddingBottom, paddingLeft + layoutParams.verticalSpacing, paint);
			canvas.drawLine(childPaddingBottom - 4, paddingLeft + layoutParams.verticalSpacing - 4, childPaddingBottom, paddingLeft + layoutParams.verticalSpacing, paint);
			canvas.drawLine(childPaddingBottom + 4, paddingLeft + layoutParams.verticalSpacing - 4, childPaddingBottom, paddingLeft + layoutParams.verticalSpacing, paint);
		} else if (verticalSpacing > 0) {
			float childPaddingBottom = child.getLeft() + ((float) child.getWidth() / 2f);
			float paddingLeft = child.getBottom();
			canvas.drawLine(childPaddingBottom, paddingLeft, childPaddingBottom, paddingLeft + verticalSpacing, innerPaint);
			canvas.drawLine(childPaddingBottom - 4, paddingLeft + verticalSpacing - 4, childPaddingBottom, paddingLeft + verticalSpacing, innerPaint);
			canvas.drawLine(childPaddingBottom + 4, paddingLeft + verticalSpacing - 4, childPaddingBottom, paddingLeft + verticalSpacing,
					innerPaint);
		}

		// Is this view the first in the line?
		if (layoutParams.newLine) {
			if (orientation == 0) {
				float childPaddingLeft = child.getLeft();
				float centerY = child.getTop() + ((float) child.getHeight() / 2f);
				canvas.drawLine(childPaddingLeft, centerY - 6f, childPaddingLeft, centerY + 6f, debugPaint);
			} else {
				float centerX = child.getLeft() + ((float) child.getWidth() / 2f);
				float childPaddingTop = child.getTop();

				canvas.drawLine(centerX - 6f, childPaddingTop, centerX + 6f, childPaddingTop, debugPaint);
			}
		}
	}

	private Paint createPaint(int color) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(2f);
		return paint;
	}

	/**
	 * Per-child options read from XML, plus the absolute x and y that onMeasure computes for
	 * onLayout.
	 */
	public static class LayoutParams extends android.view.ViewGroup.LayoutParams {
		// Defines the absolute position of the child in parent's coordinates
		private int x;
		private int y;

		// Spacing to the right and below the child
		private int horizontalSpacing;
		private int verticalSpacing;

		/**
		 * Sentinel for unset spacing; it is negative, so no real pixel size can collide with it.
		 */
		private static int NO_SPACING = -1;

		// Break the line before this view?
		private boolean newLine = false;

		public boolean hasHorizontalSpacing() {
			return horizontalSpacing != NO_SPACING;
		}

		public boolean hasVerticalSpacing() {
			return verticalSpacing != NO_SPACING;
		}

		public LayoutParams(int width, int height) {
			super(width, height);
			horizontalSpacing = NO_SPACING;
			verticalSpacing = NO_SPACING;
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			horizontalSpacing = NO_SPACING;
			verticalSpacing = NO_SPACING;
			readAttributes(context, attrs);
		}

		/**
		 * Only the width and height come from p; spacing and newLine start unset even when p is a
		 * FlowLayout.LayoutParams.
		 */
		public LayoutParams(android.view.ViewGroup.LayoutParams p) {
			super(p);
			horizontalSpacing = NO_SPACING;
			verticalSpacing = NO_SPACING;
		}

		public void setPosition(int x, int y) {
			this.x = x;
			this.y = y;
		}

		private void readAttributes(Context context, AttributeSet attrs) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
			try {
				// Absent attributes leave the spacing at NO_SPACING so the container default
				// applies.
				horizontalSpacing = a.getDimensionPixelSize(0, NO_SPACING);
				verticalSpacing = a.getDimensionPixelSize(2, NO_SPACING);
				newLine = a.getBoolean(1, false);
			} finally {
				a.recycle();
			}
		}
	}
}
