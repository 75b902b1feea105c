/*
 * Turns plain touch events into drag callbacks on DropTarget views inside this full-size
 * container. beginDrag or beginDragFrom finds each DragAndDropRootLayout ancestor and calls
 * startDrag. startDrag records the dragged view, schedules a delayed run(), and sends
 * ACTION_DRAG_STARTED to every DropTarget in the subtree, keeping those that return true. From
 * then on, dispatchTouchEvent passes every touch to handleTouch, which sends ENTERED, LOCATION,
 * EXITED, DROP and ENDED in target-local coordinates. A popup draws the dragged view under the
 * finger. An ACTION_UP or ACTION_CANCEL ends the drag, resets the shared state and dismisses the
 * popup.
 */
package de.talrovik.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * Implements Runnable so that the delayed callback posted in startDrag is this object itself,
 * which lets removeCallbacks(this) cancel it.
 */
public class DragAndDropRootLayout extends ViewGroup implements Runnable {
    /**
     * The view being dragged. It is null between drags and is also read by the preview when
     * drawing.
     */
    private View draggedView;
    /**
     * Last touch position in this layout's coordinates, updated on every dispatched touch.
     */
    private int touchX;
    private int touchY;
    /**
     * Drag origin used for the 32-pixel slop test.
     */
    private int downX;
    private int downY;
    /**
     * Non-null only while the delayed run() is pending.
     */
    private Handler longPressHandler;
    /**
     * Targets that accepted ACTION_DRAG_STARTED. While the list is empty, handleTouch ignores
     * touches.
     */
    private ArrayList<DropTarget> dropTargets = new ArrayList<DropTarget>();
    private PopupWindow dragPopup;
    private DragPreviewView dragPreview;
    /**
     * The target currently under the finger, or null.
     */
    private DropTarget dropTarget;
    private Context context;

    public DragAndDropRootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Create a borderless popup window that is used to render the dragged view preview
        dragPreview = new DragPreviewView(context);
        // The popup is non-focusable and fills its parent. It appears during target collection and
        // is dismissed when the drag ends.
        dragPopup = new PopupWindow(dragPreview, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every child is measured exactly to this layout's size and placed at the origin, so
        // children overlap.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // Measure each child to fill the whole layout
            int widthSpec = MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY);
            child.measure(widthSpec, heightSpec);
            child.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public void run() {
        Log.d("DragAndDropRootLayout", "run()");
        longPressHandler = null;
        if (draggedView != null) {
            // The permission check result is only logged.
            Log.d("DragAndDropRootLayout", "vibrator permission: "
                    + context.checkCallingPermission("vibrator"));
        	Vibrator vibrator = (Vibrator) context.getSystemService(
                    Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(50);
            }
            if (this instanceof OnDragStartListener) {
                ((OnDragStartListener)this).onDragStart(draggedView);
            }
        }
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, touchX, touchY, 0));
    }

    /**
     * Starts a drag on every DragAndDropRootLayout ancestor, not just the nearest one.
     */
    public static void beginDrag(View view) {
        ViewParent rootView = view.getParent();
        while (rootView != null) {
            if (rootView instanceof DragAndDropRootLayout) {
                ((DragAndDropRootLayout)rootView).startDrag(view);
            }
            rootView = rootView.getParent();
        }
    }

    /**
     * Same search as beginDrag, but starting from source's ancestors while dragged becomes the
     * dragged view.
     */
    public static void beginDragFrom(View source, View dragged) {
        ViewParent rootView = source.getParent();
        while (rootView != null) {
            if (rootView instanceof DragAndDropRootLayout) {
                ((DragAndDropRootLayout)rootView).startDrag(dragged);
            }
            rootView = rootView.getParent();
        }
    }

    private void startDrag(final View v) {
        draggedView = v;
        // initiate the drag start callback after maximum length
        longPressHandler = new Handler();
        longPressHandler.postDelayed(this, ViewConfiguration.getLongPressTimeout() * 2);

        // The last recorded touch becomes the drag origin for the slop test.
        downX = touchX;
        downY = touchY;

        // Drag-started event sent to every drop target
        DragActionPoint point = new DragActionPoint(0, 0);
        point.setAction(DragEvent.ACTION_DRAG_STARTED);

        // Collect drop targets
        ArrayList<DropTarget> searchNodes = collectDropTargets(this);

        // Clearing before the synthetic ACTION_CANCEL makes handleTouch return early for it. The
        // cancel therefore releases the long-clicked button without ending the drag being set up,
        // and the list is refilled afterwards.
        dropTargets.clear();

        // Simulate ACTION_CANCEL event to release the button just long-clicked
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, touchX, touchY, 0));

        // Trigger ACTION_DRAG_STARTED on each hot search area
        for (int i = 0, iEnd = searchNodes.size(); i < iEnd; i++) {
            // A target joins dropTargets only by returning true here.
            if (searchNodes.get(i).onDrag(draggedView, point))
            {
                dropTargets.add(searchNodes.get(i));
            }
        }
    }

    /**
     * Searches depth first from the last child to the first, adding a group's nested targets
     * before the group itself. handleTouch picks the first hit in list order, so later siblings
     * and nested targets win over enclosing ones.
     */
    private ArrayList<DropTarget> collectDropTargets(ViewGroup parent) {
        ArrayList<DropTarget> searchNodes = new ArrayList<DropTarget>();
        View child;
        int i = 0;

        i = parent.getChildCount();
        while (i > 0) {
            child = parent.getChildAt(i - 1);
            if (child instanceof ViewGroup) {
                searchNodes.addAll(collectDropTargets((ViewGroup)child));
            }
            if (child instanceof DropTarget) {
                searchNodes.add((DropTarget)child);
            }
            i--;
        }

        // Show the PopupWindow which will cover the whole screen
        dragPopup.showAtLocation(this, Gravity.TOP | Gravity.LEFT, 0, 0);

        return searchNodes;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // handleTouch sees every event before the children do, including synthetic cancels.
        touchX = (int)ev.getX();
        touchY = (int)ev.getY();

        // Forward touch event to convert into DragEvents
        handleTouch(ev);

        if (longPressHandler != null) {
            // Stop long click if finger slipped away
            if (Math.abs(downX - ev.getX()) >= 32
                    || Math.abs(downY - ev.getY()) >= 32) {
                Log.d("DragAndDropRootLayout", "remove callbacks by touch slop");
                longPressHandler.removeCallbacks(this);
                longPressHandler = null;
            }
        }

        // The preview follows every touch, whether or not a drag is active.
        dragPreview.moveTo((int)ev.getX(), (int)ev.getY() );

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Compares the raw screen position with the target's on-screen bounds; targets that are not
     * Views never match. Example: a 50x40 target at screen (100, 200) contains raw (120, 210).
     */
    private boolean hitsTarget(DropTarget target, MotionEvent event)
    {
        if (!(target instanceof View)) {
            return false;
        }

        View targetView = (View)target;

        // Check if the current touch position is within the view
        int[] targetViewPosition = new int[2];
        targetView.getLocationOnScreen(targetViewPosition);
        RectF targetViewRect = new RectF(targetViewPosition[0],
                                         targetViewPosition[1],
                                         targetViewPosition[0] + targetView.getWidth(),
                                         targetViewPosition[1] + targetView.getHeight());

        return targetViewRect.contains(event.getRawX(), event.getRawY());
    }

    /**
     * Example: raw (150, 300) on a view at screen (100, 250) gives (50, 50).
     */
    private DragActionPoint createDragEvent(View view, MotionEvent event, int action) {
        // Returns a drag event converted to the current view's coordsystem
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        DragActionPoint point = new DragActionPoint(event.getRawX() - pos[0], event.getRawY() - pos[1]);
        point.setAction(action);
        return point;
    }

    private boolean handleTouch(MotionEvent ev) {
        if (dropTargets.isEmpty()) {
            // No drop targets available for current node
            return false;
        }

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Clear to be re-filled by ACTION_DRAG_STARTED
            dropTargets.clear();
            break;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            // Track the drop target under the touch position
            if (dropTarget != null) {
                if (hitsTarget(dropTarget, ev)) {
                    // dragging the view over the same drop target again
                    dropTarget.onDrag(draggedView,
                            createDragEvent((View)dropTarget, ev, DragEvent.ACTION_DRAG_LOCATION));
                } else // no longer dragging over the previous drop target
                {
                    // Signals leaving the drop target.
                    dropTarget.onDrag(draggedView,
                            createDragEvent((View)dropTarget, ev, DragEvent.ACTION_DRAG_EXITED));
                    dropTarget = null;
                }
            }

            if (dropTarget == null) {
                // Check for drop targets that now contain the dragging view
                for (DropTarget target : dropTargets) {
                    if (hitsTarget(target, ev)) {
                        // Indicate that the dragging view is entered the drop target
                        dropTarget = target;
                        target.onDrag(draggedView,
                                createDragEvent((View)target, ev, DragEvent.ACTION_DRAG_ENTERED));
                        target.onDrag(draggedView,
                                createDragEvent((View)target, ev, DragEvent.ACTION_DRAG_LOCATION));
                        break;
                    }
                }
            }
            break;
        }

        // End the drag
        switch (ev.getAction()) {
        // Sends ACTION_DROP to the target under the finger, if there is one, then falls through to
        // the shared cleanup.
        case MotionEvent.ACTION_UP:
            if (dropTarget != null)
            {
                dropTarget.onDrag(draggedView,
                        createDragEvent((View)dropTarget, ev, DragEvent.ACTION_DROP));
                dropTarget = null;
            }
            // fall through
        case MotionEvent.ACTION_CANCEL:
            // Signals draging has ended.
            for (DropTarget target : dropTargets) {
                if (target instanceof View)
                {
                    target.onDrag(draggedView,
                            createDragEvent((View)target, ev,
                            DragEvent.ACTION_DRAG_ENDED));
                }
            }

            draggedView = null;
            if (longPressHandler != null) {
                longPressHandler.removeCallbacks(this);
                longPressHandler = null;
            }
            dropTarget = null;
            dropTargets.clear();
            // Remove PopupWindow from screen
            dragPopup.dismiss();
        }
        return true;
    }

    /**
     * Full-screen content of the popup. It draws a bitmap of draggedView centred on the last
     * touch.
     */
    private class DragPreviewView extends View {
        DragPreviewView(Context context) {
            super(context);
        }

        private int previewX;
        private int previewY;

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Draw the preview view in the dropping indicator if available.

            int[] pos = new int[2];
            DragAndDropRootLayout.this.getLocationOnScreen(pos);

            if (draggedView != null) {
                draggedView.buildDrawingCache();

                Bitmap bmp = draggedView.getDrawingCache();
                if (bmp != null) {
                    // x is used as given, while y is shifted by the root layout's on-screen top.
                    // Example: touch (200, 300), root top 50 and an 80x60 view put the bitmap at
                    // (160, 320).
                    canvas.drawBitmap(bmp,
                            previewX - draggedView.getWidth() / 2,
                            previewY + pos[1] - draggedView.getHeight() / 2,
                            null);
                }
            }
        }

        /** Move the drag preview to the current touch location
            @param x Touch X coordinate
        @param y Touch Y coordinate */
        void moveTo(int x, int y) {
            previewX = x;
            previewY = y;

            // Requests a redraw so that onDraw uses the new position.
            dragPreview.invalidate();
        }
    }

    /**
     * Called from run() only when this layout itself implements the interface; its return value is
     * ignored.
     */
    public interface OnDragStartListener {
        boolean onDragStart(View v);
    }

    /**
     * Receives the dragged view and a point in the target's own coordinates. Returning true to
     * ACTION_DRAG_STARTED registers the target for that drag; other return values are ignored.
     */
    public interface DropTarget {
        boolean onDrag(View v, DragActionPoint event);
    }
}
