/*
 * Reorders its own children while another view is dragged over it, driven by DragActionPoint
 * callbacks from DragAndDropRootLayout. A long click on a ToolbarButton child starts a drag
 * through DragAndDropRootLayout.beginDrag. onDrag then takes in the dragged view on entry, shifts
 * it one slot at a time as the pointer crosses the centres of neighbouring children, and removes
 * it on exit. Every move goes through animateMove, which repositions the child and slides the
 * displaced children with a short translate animation. When the layout sits directly inside a
 * ScrollView or HorizontalScrollView, drag locations near the edges start a repeating scrollTimer,
 * which a drop or an exit cancels.
 */
package de.talrovik.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/** DragAndDropLinearLayout is a LinearLayout implementing drop target functionality.
 * an item can be dragged and dropped in a panel. 
 */
public class DragAndDropLinearLayout extends LinearLayout implements View.OnLongClickListener,
        DragAndDropRootLayout.DropTarget {
    
    /**
     * Gravity passed to setBackgroundGravity for each ToolbarButton as it is added. It is read
     * only in addView, so changing it later does not restyle buttons already present.
     */
    int buttonMode;
    /**
     * Text visibility given to each ToolbarButton as it is added. Like buttonMode, it is applied
     * only at add time.
     */
    boolean buttonSelected;
    /**
     * The single auto-scroll timer shared by both scroll directions. Every branch that creates a
     * timer cancels the previous one first, so they never pile up.
     */
    private CountDownTimer scrollTimer;
 //initialization of the variables 
    private final int UNSET_VALUE = -1;
    /**
     * Step of +1 for animateMove when the view moves towards higher indices. UNSET_VALUE (-1)
     * serves as the step for moves towards lower indices, and also as the newPos that means
     * "remove without re-adding".
     */
    private final int POSITIVE_STEP = 1;
    private final int UNSET_POSITION = -1;
    private final int POSITIVE_DIRECTION = 1;
    
    public DragAndDropLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Calls the original LinearLayout.addView() method and sets up the view if it is a toolbar button. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Only ToolbarButtons become draggable; other children are added untouched. The dragged
        // view passes through here again when onDrag or animateMove re-adds it, so it takes on
        // this layout's buttonMode and buttonSelected.
        if (child instanceof ToolbarButton) {
            child.setOnLongClickListener(this);
            ToolbarButton node = (ToolbarButton) child;
            node.setBackgroundGravity(buttonMode);
            node.setTextVisible(buttonSelected);
        }
    }

    /**
     * Handles one drag callback for the dragged view and always returns true.
     * DragAndDropRootLayout keeps a target only if ACTION_DRAG_STARTED returns true, so this
     * layout always joins a drag.
     */
    @Override
    public boolean onDrag(View view, DragActionPoint event) {
        Log.d("DragAndDropLinearLayout", "onDrag(v: " + view + ", event: " + event);

        switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED:
            // Hides the original view while the root layout draws its floating preview. The
            // default branch, reached among others by ACTION_DRAG_ENDED, makes it visible again.
            view.setVisibility(View.INVISIBLE);
            break;
        case DragEvent.ACTION_DRAG_ENTERED:
            if (getOrientation() == HORIZONTAL) {
                int index = 0;
                // Midpoints are taken before the view is adopted. For a view coming from
                // elsewhere, the list therefore holds one entry per existing child, and index - 1
                // below always refers to a child on its left.
                ArrayList<Integer> xMidpoints = new ArrayList<Integer>(getChildCount());

                // collect midpoints of childs
                for (index = 0; index < getChildCount(); index++) {
                    View item = getChildAt(index);
                    xMidpoints.add(item.getLeft() + (item.getRight() - item.getLeft()) / 2);
                }

                // A view from another container is detached first, because a view can have only
                // one parent. It is then appended at the end, so the search below can walk it
                // leftwards.
                if (view.getParent() != this) {
                    if (view.getParent() == null) {
                        addView(view);
                    } else {
                        ((ViewGroup)view.getParent()).removeView(view);
                        addView(view);
                    }
                }
                // get the last midpoint left to the current point
                for (index = indexOfChild(view); index != 0; index--) {
                    if (event.getX() < xMidpoints.get(index - 1)) {
                        continue;
                    } else {
                        break;
                    }
                }

                // Step -1 fits because the search never ends to the right of the current slot. If
                // it ends on the current slot, the view is removed and re-added in place and
                // nothing animates.
                animateMove(indexOfChild(view), index, UNSET_VALUE, HORIZONTAL);
            } else if (getOrientation() == VERTICAL) {
                int index = 0;
                // Vertical counterpart of the branch above. getChildCenters yields top-to-bottom
                // centres, also taken before the view is adopted.
                ArrayList<Integer> yMidpoints = getChildCenters();
                if (view.getParent() != this) {
                    if (view.getParent() == null) {
                        addView(view);
                    } else {
                        ((ViewGroup)view.getParent()).removeView(view);
                        addView(view);
                    }
                }
                // get the last midpoint above the current point
                for (index = indexOfChild(view); index != 0; index--) {
                    if (event.getY() < yMidpoints.get(index - 1)) {
                        continue;
                    } else {
                        break;
                    }
                }

                animateMove(indexOfChild(view), index, UNSET_VALUE, VERTICAL);
            }
            break;
        case DragEvent.ACTION_DRAG_LOCATION:
            // The dragged view moves at most one slot per ACTION_DRAG_LOCATION, so a fast drag
            // catches up over several events.
            ArrayList<Integer> midpoints = getChildCenters();
            if (getOrientation() == HORIZONTAL) {
                // Scrolling is checked before reordering. x is in this layout's coordinates, as
                // built by createDragEvent in the root layout.
                autoScrollHorizontal((int)event.getX(), 0);
                // A middle slot compares against both neighbours: left of the previous centre
                // moves one slot back, and right of the next centre moves one slot forward. The
                // first and last slots each check only their single neighbour.
                if (indexOfChild(view) > 0 && indexOfChild(view) != getChildCount() - 1) {
                    if (event.getX() < midpoints.get(indexOfChild(view) - 1)) {
                        animateMove(indexOfChild(view), indexOfChild(view) - 1, UNSET_VALUE, HORIZONTAL);
                    } else if (event.getX() > midpoints.get(indexOfChild(view) + 1)) {
                        animateMove(indexOfChild(view), indexOfChild(view) + 1, POSITIVE_STEP, HORIZONTAL);
                    }
                } else if (indexOfChild(view) == 0) {
                    // With the dragged view as the only child there is no neighbour to compare
                    // against.
                    if (getChildCount() == 1) {
                        break;
                    }
                    if (event.getX() > midpoints.get(indexOfChild(view) + 1)) {
                        animateMove(indexOfChild(view), indexOfChild(view) + 1, POSITIVE_STEP, HORIZONTAL);
                    }
                } else if (indexOfChild(view) == getChildCount() - 1) {
                    if (event.getX() < midpoints.get(indexOfChild(view) - 1)) {
                        animateMove(indexOfChild(view), indexOfChild(view) - 1, UNSET_VALUE, HORIZONTAL);
                    }
                }
            }
            if (getOrientation() == VERTICAL) {
                autoScrollVertical(0, (int)event.getY());
                for (int i = 0; i < getChildCount(); i++) {
                    View item = getChildAt(i);
                    midpoints.add(item.getTop() + (item.getBottom() - item.getTop()) / 2);
                }
                // Same one-slot rule as the horizontal case, comparing y with the centres above
                // and below.
                if (indexOfChild(view) > 0 & indexOfChild(view) != getChildCount() - 1) {
                    if (event.getY() < midpoints.get(indexOfChild(view) - 1)) {
                        animateMove(indexOfChild(view), indexOfChild(view) - 1, UNSET_VALUE, VERTICAL);
                    } else if (event.getY() > midpoints.get(indexOfChild(view) + 1)) {
                        animateMove(indexOfChild(view), indexOfChild(view) + 1, POSITIVE_STEP, VERTICAL);
                    }
                } else if (indexOfChild(view) == 0) {
                    if (getChildCount() == 1) {
                        break;
                    }
                    if (event.getY() > midpoints.get(indexOfChild(view) + 1)) {
                        animateMove(indexOfChild(view), indexOfChild(view) + 1, POSITIVE_STEP, VERTICAL);
                    }
                } else if (indexOfChild(view) == getChildCount() - 1) {
                    if (event.getY() < midpoints.get(indexOfChild(view) - 1)) {
                        animateMove(indexOfChild(view), indexOfChild(view) - 1, UNSET_VALUE, VERTICAL);
                    }
                }
            }
            break;
        case DragEvent.ACTION_DROP:
            // A running auto-scroll timer restarts itself indefinitely, so it has to be stopped
            // here once location events stop arriving.
            if (scrollTimer != null) {
                scrollTimer.cancel();
            }
            ToolbarLayout.startDrag(this);

            break;
        case DragEvent.ACTION_DRAG_EXITED:
            // newPos UNSET_VALUE removes the view without re-adding it. With step +1, the children
            // that followed it are animated sliding back into the gap.
            animateMove(indexOfChild(view), UNSET_VALUE, POSITIVE_STEP, getOrientation());
            this.removeView(view); // remove the corresponding node
            if (scrollTimer != null) {
                scrollTimer.cancel();
            }
            ToolbarLayout.startDrag(this);
			
            break;
        default:
            // Reached for ACTION_DRAG_ENDED and any other action without its own case. It restores
            // the view hidden at drag start, then walks up the ancestors until it reaches a
            // PanelLayout.
            view.setVisibility(View.VISIBLE);
            ViewGroup viewGroupParent = this;
            do {
                viewGroupParent = (ViewGroup) viewGroupParent.getParent();
            } while (!(viewGroupParent instanceof PanelLayout));
            break;
        }

        return true;
    }
	//initiation of the start of the drag event 
    @Override
    public boolean onLongClick(View view) {
        // Hands the long-clicked button to every enclosing root layout. Returning true consumes
        // the long click.
        DragAndDropRootLayout.beginDrag(view);

        return true;
    }
    
    /**
     * Moves the child at oldPos to newPos, or only removes it when newPos is UNSET_VALUE, then
     * animates the children in between. The loop adds step to oldPos until it equals newPos, so
     * step must point towards newPos. Example: oldPos 3, newPos 1 and step -1 re-add the view at 1
     * and animate the children now at 3 and 2.
     */
    private void animateMove(int oldPos, int newPos, int step, int orient) {
		//with first param being 0-based index of the view to be repositioned
    	Log.i("DragAndDropLinearLayout", "old position"+oldPos);

    	View oldChild = this.getChildAt(oldPos);
		//it has to be removed from the layout first, 
        this.removeView(oldChild);
        //to be then added with the addView(View child, int index)
        if (newPos != UNSET_VALUE) {
            this.addView(oldChild, newPos);
        }

        Animation translateAnim1In = null, translateAnim1Out = null;
        // The offset is one width or height of the moved child times step, so step sets the slide
        // direction. The In animation takes zero time, and the Out animation slides from the
        // offset back to zero in 200 ms.
        if (orient == HORIZONTAL) {
            translateAnim1In = new TranslateAnimation(0, oldChild.getWidth() * step, 0, 0);
            translateAnim1Out = new TranslateAnimation(oldChild.getWidth() * step, 0, 0, 0);
        } else {
            if (orient == VERTICAL) {
                translateAnim1In = new TranslateAnimation(0, 0, 0, oldChild.getHeight() * step);
                translateAnim1Out = new TranslateAnimation(0, 0, oldChild.getHeight() * step, 0);
            }
        }

        translateAnim1In.setDuration(0);
        translateAnim1Out.setDuration(200);

        // After a plain removal, the animated range runs from oldPos to the end, covering every
        // child that shifted into the gap.
        if (newPos == UNSET_VALUE) {
            newPos = this.getChildCount();
        }

        while (oldPos != newPos) {
            // GONE children take no space, so they are not animated.
            if (this.getChildAt(oldPos).getVisibility() != View.GONE) {
                this.getChildAt(oldPos).startAnimation(translateAnim1In);
                this.getChildAt(oldPos).startAnimation(translateAnim1Out);
            }
            oldPos += step;
        }
    }

    /**
     * Returns each child's centre along the layout's orientation, in child order. Example: a
     * horizontal child with left 40 and width 30 gives 55.
     */
    private ArrayList<Integer> getChildCenters() {
        ArrayList<Integer> yMidpoints = new ArrayList<Integer>(getChildCount());

        int i, midpoint;
        View item;
        for (i = 0; i < getChildCount(); i++) {
            item = getChildAt(i);
            midpoint = 0;
            if (getOrientation() == HORIZONTAL) {
                midpoint = item.getLeft() + (item.getWidth() / 2);
            } else if (getOrientation() == VERTICAL) {
                midpoint = item.getTop() + (item.getHeight() / 2);
            }
            yMidpoints.add(midpoint);
        }

        return yMidpoints;
    }

    /**
     * Auto scroll for HorizontalScrollView when dragging near border.
     * @param x Event X coordinate
     * @param y Event Y coordinate
     * @return True if auto scrolling is in effect
     */
    private boolean autoScrollHorizontal(int x, int y) {
        // Scrolls only a direct HorizontalScrollView parent; y plays no part.
        ViewParent parent = getParent();
        if (!(parent instanceof HorizontalScrollView)) {
            return false;
        }

        final HorizontalScrollView scrollView = (HorizontalScrollView)parent;
        // Converts x from content coordinates to a position inside the visible viewport. Speed
        // grows with the distance from the viewport centre. Example: width 800 and scrollX 100
        // give |400 - 100| / 6400 = 0.046875 of getMaxScrollAmount per tick.
        int scrollX = x - scrollView.getScrollX();
        final float speed = (float)(Math.abs((scrollView.getWidth() / 2) - scrollX))
                / (float)(scrollView.getWidth() * 8);

        // The left quarter scrolls left unless the offset is already 0. The right quarter scrolls
        // right unless the offset equals getMaxScrollAmount. Anywhere in between stops the timer.
        if (scrollX < (int) (0.25 * scrollView.getWidth())
                & scrollView.getScrollX() != 0) {
            if (scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer = null;
            }
            
            // Ticks every 15 ms over 1200 ms and restarts itself in onFinish, so scrolling
            // continues until a later location event, a drop or an exit cancels it.
            scrollTimer = new CountDownTimer(1200, 15) {

                @Override
                public void onTick(long millisUntilFinished) {
                    scrollView.smoothScrollTo(
                            (int) (scrollView.getScrollX() - scrollView.getMaxScrollAmount() * speed), 0);
                }

                @Override
                public void onFinish() {
                    // Check if we should still scroll after finished.
                    scrollTimer.start();
                }
            }.start();
        } else if (scrollX > (int) (0.75 * scrollView.getWidth())
                & scrollView.getScrollX() != scrollView.getMaxScrollAmount()) {
            if (scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer = null;
            }
            // The rightward timer ticks every 20 ms over 100 ms and restarts itself in the same
            // way.
            scrollTimer = new CountDownTimer(100, 20) {

                @Override
                public void onTick(long millisUntilFinished) {
                    scrollView.smoothScrollTo(
                            (int) (scrollView.getScrollX() + scrollView.getMaxScrollAmount() * speed), 0);
                }

                @Override
                public void onFinish() {
                    // Check if we should still scroll after finished.
                    scrollTimer.start();
                }
            }.start();
        } else {
            if (scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer = null;
            }
        }

        // Returns true whenever the parent is a HorizontalScrollView, whether or not a timer ends
        // up running.
        return true;
    }

    /**
     * Vertical counterpart of autoScrollHorizontal for a direct ScrollView parent; x plays no
     * part.
     */
    private boolean autoScrollVertical(int x, int y) {
        View view = (View)getParent();
        if (!(view instanceof ScrollView)) {
            return false;
        }

        final ScrollView scrollView = (ScrollView)view;
        int scrollY = y - scrollView.getScrollY();
        // Divides by four times the height. Example: height 1000 and scrollY 900 give |500 - 900|
        // / 4000 = 0.1 of getMaxScrollAmount per tick.
        final float speed = (float)(Math.abs((scrollView.getHeight() / 2) - scrollY))
                / (float)(scrollView.getHeight() * 4);

        // The scroll zones are the top and bottom 35% of the viewport height. Upward scrolling
        // requires a nonzero offset.
        if (scrollY < (int) (0.35 * scrollView.getHeight())
                & scrollView.getScrollY() != 0) {
            if (scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer = null;
            }
            scrollTimer = new CountDownTimer(100, 20) {

                @Override
                public void onTick(long millisUntilFinished) {
                    scrollView.smoothScrollTo(0,
                            (int) (scrollView.getScrollY() - scrollView.getMaxScrollAmount() * speed));
                }

                @Override
                public void onFinish() {
                    // Check if we should still scroll after finished.
                    scrollTimer.start();
                }
            }.start();
        } else if (scrollY > (int) (0.65 * scrollView.getHeight())) {
            if (scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer = null;
            }
            scrollTimer = new CountDownTimer(100, 20) {

                @Override
                public void onTick(long millisUntilFinished) {
                    scrollView.smoothScrollTo(0,
                            (int) (scrollView.getScrollY() + scrollView.getMaxScrollAmount() * speed));
                }

                @Override
                public void onFinish() {
                    // Check if we should still scroll after finished.
                    scrollTimer.start();
                }
            }.start();
        } else {
            if (scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer = null;
            }
        }

        return true;
    }

}
