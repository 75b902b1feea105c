package de.talrovik.android.inviu.routes.customcontrols;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import de.talrovik.android.inviu.routes.AppMain;

import java.math.BigDecimal;

/**
 * Widget that lets users select a minimum and maximum value on a given numerical
 * range. The range value type can be one of Long, Double, Integer, Float,
 * Short, Byte or BigDecimal.
 * 
 * @param <T>
 *            The Number type of the range values. One of Long, Double, Integer,
 *            Float, Short, Byte or BigDecimal.
 *            
 */
public class RangeSeekBar<T extends Number> extends ImageView {
	
	/**
	 * Default color of a {@link RangeSeekBar}, #FF33B5E5.
	 */
	public static final int DEFAULT_COLOR = Color.argb(0xFF, 0x33, 0xB5, 0xE5);
	
	final float density = getContext().getResources().getDisplayMetrics().density;

	/**
	 * An invalid pointer id.
	 */
	private static final int INVALID_POINTER_ID = 255;
	
	private final Bitmap pointerBitmap ;
	
	private Bitmap barBitmap ;
	
	private Bitmap overlayBitmap;
	
	private Bitmap seekContainerBitmap;

	private final Bitmap thumbPressedBitmap;

	private final Bitmap thumbBitmap;
	
	private final float thumbWidth;

	private final float thumbInset;
	
	private final float padding;
	
	private final float margin;
	
	private final float labelOffset;

	private final float halfThumbWidth;
	private final float halfThumbHeight;

	private double normalizedMin;
	private double normalizedMax;
	private Thumb pressedThumb;
	private boolean notifyWhileDragging;
	private OnRangeSeekBarChangeListener<T> listener;

	private float lastTouchX;
	private boolean minThumbVisible;
	private boolean showLabels;
	private int activePointerId;
	
	private int selectedIndex;

	private final Paint paint;

	private T minValue;
	private T maxValue;
	
	private double absoluteMin; 
	private double absoluteMax;
	private final NumberType numberType;
	private int touchSlop;
	private boolean dragging;
	private String[] labels;
	private String[] descriptions;
	private Context context;
	
	private int[] values;
	
	private RangeSeekBar<Integer> linkedMinBar;
	private RangeSeekBar<Integer> linkedMaxBar;
	
	/**
	 * Constructor used when inflating from XML. The range is 0 to 100.
	 * 
	 * @param context
	 *            The activity context.
	 * @param attrs
	 *            The XML attributes.
	 */
	@SuppressWarnings("unchecked")
	public RangeSeekBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		pointerBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seekbar_container_pointer")).getBitmap();
		barBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seekbar_turquoise")).getBitmap();
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		seekContainerBitmap = AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("seek_container"));
		thumbBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seek_thumb")).getBitmap();
		thumbPressedBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seek_thumb")).getBitmap();
		
		thumbWidth = thumbBitmap.getWidth();
		halfThumbWidth = 0.5f * thumbWidth;
		
		halfThumbHeight = 0.5f * thumbBitmap.getHeight();
		thumbInset = 0.3f * halfThumbHeight;
		
		// The padding is 0.75 of a thumb width on each side, so a thumb centered at either end
		// stays inside the view.
		padding = (float) (1.5 * halfThumbWidth);
		margin = dpToPx(3);
		labelOffset = dpToPx(20);
		normalizedMin = 0d;
		normalizedMax = 1d;
		pressedThumb = null;
		notifyWhileDragging = true;
		minThumbVisible = false;
		showLabels = true;
		activePointerId = INVALID_POINTER_ID;
		selectedIndex = 0;
		
		if (isInEditMode()) {
			seekContainerBitmap = AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("seek_container"));
		}
		this.context = context;
		
		// initialize the min and max values
		this.minValue = (T) new Integer(0);
		// Views inflated from XML always have an Integer range from 0 to 100, which matches the
		// 101 default values.
		this.maxValue = (T) new Integer(100);
		this.absoluteMin = minValue.doubleValue();
		this.absoluteMax = maxValue.doubleValue();
		numberType = NumberType.of(minValue);
		
		// make RangeSeekBar focusable
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		init();
	}
	
	/**
	 * Constructor
	 * 
     * @param min
	 *            The minimum value of the selectable range.
	 * @param max
	 *            The maximum value of the selectable range.
	 * @param context
	 *            The activity context.
	 * @throws IllegalArgumentException
	 *             Will be thrown if min/max value types are not one of Long,
	 *             Double, Integer, Float, Short, Byte or BigDecimal.
	 */
	public RangeSeekBar(final T min, final T max, final Context context) {
		super(context);
		this.context = context;
		pointerBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seekbar_container_pointer")).getBitmap();
		barBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seekbar_turquoise")).getBitmap();
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		seekContainerBitmap = AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("seek_container"));
		thumbBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seek_thumb")).getBitmap();
		thumbPressedBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seek_thumb")).getBitmap();
		
		thumbWidth = thumbBitmap.getWidth();
		halfThumbWidth = 0.5f * thumbWidth;
		
		halfThumbHeight = 0.5f * thumbBitmap.getHeight();
		thumbInset = 0.3f * halfThumbHeight;
		
		padding = (float) (1.5 * halfThumbWidth);
		margin = dpToPx(3);
		labelOffset = dpToPx(20);
		normalizedMin = 0d;
		normalizedMax = 1d;
		pressedThumb = null;
		notifyWhileDragging = true;
		minThumbVisible = false;
		showLabels = true;
		activePointerId = INVALID_POINTER_ID;
		selectedIndex = 0;
		
		// make RangeSeekBar focusable
		setFocusable(true);
		setFocusableInTouchMode(true);

		// initialize the min and max values
		this.minValue = min;
		this.maxValue = max;
		this.absoluteMin = minValue.doubleValue();
		this.absoluteMax = maxValue.doubleValue();
		numberType = NumberType.of(minValue);
		
		init();
	}
	
	private final void init(){
		initDefaultValues();
		// Read once at construction, so the slop follows the density at that time.
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	
	/**
	 * @return The currently selected min value.
	 */
	public T getSelectedMinValue() {
		return normalizedToValue(normalizedMin);
	}

	/**
	 * Sets the currently selected minimum value. The widget will be invalidated and redrawn.
	 * 
	 * @param value
	 *            The Number value to set the minimum value to. Will be clamped
	 *            to given absolute minimum/maximum range.
	 */
	public void setSelectedMinValue(final T value) {
		// in case absoluteMinValue == absoluteMaxValue, avoid division by zero
		// when
		// normalizing.
		if (0 == (absoluteMax - absoluteMin)) {
			// With an empty range every value maps to the left end.
			setNormalizedMin(0d);
		}
		else {
			setNormalizedMin(valueToNormalized(value));
		}
	}

	/**
	 * @return The currently selected max value.
	 */
	public T getSelectedMaxValue() {
		return normalizedToValue(normalizedMax);
	}

	/**
	 * Sets the currently selected maximum value. The widget will be invalidated
	 * and redrawn.
	 * 
	 * @param value
	 *            The Number value to set the maximum value to. Will be clamped
	 *            to given absolute minimum/maximum range.
	 */
	public void setSelectedMaxValue(final T value) {
		// in case absoluteMinValue == absoluteMaxValue, avoid division by zero
		// when
		// normalizing.
		if (0 == (absoluteMax - absoluteMin)) {
			// With an empty range every value maps to the right end.
			setNormalizedMax(1d);
		}
		else {
			setNormalizedMax(valueToNormalized(value));
		}
	}

	/**
	 * Registers given listener callback to notify about changed selected
	 * values.
	 * 
	 * @param listener
	 *            The listener to notify about changed selected values.
	 */
	public void setOnRangeSeekBarChangeListener(final OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * Handles thumb selection and movement. Notifies listener callback on
	 * certain events.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		final int pointerIndex;

		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Remember where the motion event started
				activePointerId = event.getPointerId(event.getPointerCount() - 1);
				pointerIndex = event.findPointerIndex(activePointerId);
				lastTouchX = event.getX(pointerIndex);
				pressedThumb = getClosestThumb(lastTouchX);

				// no thumb touched: leave the event to the default handling
				if (pressedThumb == null) {
					return super.onTouchEvent(event);
				}

				setPressed(true);
				invalidate();
				startDrag();
				trackTouch(event);
				// Stops a scrolling parent from taking over the gesture while a thumb is held.
				disallowParentIntercept();
				break;
			case MotionEvent.ACTION_MOVE:
				if (pressedThumb != null) {
					if(dragging){
						trackTouch(event);
					}
					else{
						pointerIndex = event.findPointerIndex(activePointerId);
						final float x = event.getX(pointerIndex);
						// Dragging starts only after the finger has moved more than the system
						// touch slop from the last x.
						if (Math.abs(x - lastTouchX) > touchSlop) {
							setPressed(true);
							invalidate();
							startDrag();
							trackTouch(event);
							disallowParentIntercept();
						}
					}
					if (notifyWhileDragging && listener != null) {
						listener.onRangeSeekBarValuesChanged(RangeSeekBar.this, getSelectedMinValue(), getSelectedMaxValue());
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if(dragging){
					trackTouch(event);
					stopDrag();
					setPressed(false);
				}
				else{
					startDrag();
					trackTouch(event);
					stopDrag();
				}
				pressedThumb = null;
                invalidate();

                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(RangeSeekBar.this, getSelectedMinValue(), getSelectedMaxValue());
                }

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                final int index = event.getPointerCount() - 1;
                lastTouchX = event.getX(index);
                activePointerId = event.getPointerId(index);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if(dragging){
                    stopDrag();
                    setPressed(false);
                }
                invalidate();
                break;
        }
        return true;
    }

    private final void onSecondaryPointerUp(final MotionEvent event) {
        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new active pointer and adjust
            int newPointerIndex;
            // The new active pointer is whichever of the first two pointers did not go up.
            if (pointerIndex == 0) {
                newPointerIndex = 1;
            } else {
                newPointerIndex = 0;
            }
            lastTouchX = event.getX(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
        }
    }

    private final void trackTouch(final MotionEvent event) {
        final int pointerIndex = event.findPointerIndex(activePointerId);
        final float x = event.getX(pointerIndex);

        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMin(screenToNormalized(x));
        }
        else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMax(screenToNormalized(x));
        }
	}
	
	private void disallowParentIntercept(){
	    if(getParent()!=null){
	        getParent().requestDisallowInterceptTouchEvent(true);
	    }
	}
	
	void startDrag(){
	   dragging = true;
	}
	
	void stopDrag(){
	   dragging = false;
	}

	/**
	 * Marks the thumb as held (true) or let go (false) from a change listener. Letting go stores
	 * the value at the selected index under the view's tag, pushes it to the linked bars and
	 * redraws.
	 */
	public void setDragging(boolean dragging){
		setPressed(dragging);
		if(!dragging){
			persistIndex(selectedIndex);
			applyLinkedBars();
			invalidate();
		}
	}

	/**
	 * Whether the listener is also called while a thumb moves, not only when it is let go.
	 */
	public void setNotifyWhileDragging(boolean notifyWhileDragging){
		this.notifyWhileDragging = notifyWhileDragging;
	}
	   
	@Override
	protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Try for a width based on our minimum
		int minw = 200;
		int w;
		// With no width constraint, the view asks for 200 pixels.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			w = minw;
		}
		else {
			w = MeasureSpec.getSize(widthMeasureSpec);
		}
		
		// The height leaves room for the thumb plus the label row. A given height spec can only
		// shrink it.
		int h = (int) (thumbBitmap.getHeight()+  labelOffset);
		if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
		}
		
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected synchronized void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		Rect imageSrcRect = new Rect(0,0,seekContainerBitmap.getWidth(), seekContainerBitmap.getHeight());
		RectF imageDestRect = new RectF(padding, margin, getWidth() - padding, thumbBitmap.getHeight() - margin);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		canvas.drawBitmap(seekContainerBitmap, imageSrcRect , imageDestRect, paint);
		
		imageDestRect.left = normalizedToScreen(normalizedMin);
		imageDestRect.right = normalizedToScreen(normalizedMax);
		imageSrcRect = new Rect(0,0,barBitmap.getWidth(), barBitmap.getHeight());
		
		// The bar is drawn between the two thumb centers, inset by the margin plus 1dp so it sits
		// inside the container image.
		imageDestRect.left += margin + dpToPx(1);
		imageDestRect.top += margin;
		imageDestRect.bottom -= margin + dpToPx(1);
		canvas.drawBitmap(barBitmap, imageSrcRect , imageDestRect, paint);

		// The overlay runs from the max thumb to the right end, stopping 3dp short of the padding.
		if (overlayBitmap != null) {
			imageDestRect.left = normalizedToScreen(normalizedMax);
			imageDestRect.right = (getWidth() - (padding + dpToPx(3)));
			imageDestRect.left += margin;
			imageDestRect.top += margin;
			imageDestRect.bottom -= margin;

			canvas.drawBitmap(overlayBitmap, imageSrcRect , imageDestRect, paint);
		}

		if (minThumbVisible) {
			// At exactly 0 or 1 a thumb is moved 5dp inward. This matches the inward shift of the
			// first and last labels in drawLabels.
			drawThumb(normalizedToScreen(normalizedMin) + ((normalizedMin == 0) ? dpToPx(5) : 0) - ((normalizedMin == 1) ? dpToPx(5) : 0), Thumb.MIN.equals(pressedThumb), canvas);
		}
		drawThumb(normalizedToScreen(normalizedMax) + ((normalizedMax == 0) ? dpToPx(5) : 0) - ((normalizedMax == 1) ? dpToPx(5) : 0), Thumb.MAX.equals(pressedThumb), canvas);
		
		if (showLabels)
			drawLabels(canvas);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		// Only the normalized thumb positions are saved. Values, labels and links must be set
		// again by the owner.
		bundle.putParcelable("SUPER", super.onSaveInstanceState());
		bundle.putDouble("MIN", normalizedMin);
		bundle.putDouble("MAX", normalizedMax);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable parcel) {
		// This assumes the parcel is the Bundle built in onSaveInstanceState.
		final Bundle bundle = (Bundle) parcel;
		super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
		normalizedMin = bundle.getDouble("MIN");
		normalizedMax = bundle.getDouble("MAX");
	}

	/**
	 * Draws the "normal" resp. "pressed" thumb image on specified x-coordinate.
	 * 
	 * @param screenCoord
	 *            The x-coordinate in screen space where to draw the image.
	 * @param pressed
	 *            Is the thumb currently in "pressed" state?
	 * @param canvas
	 *            The canvas to draw upon.
	 */
	private void drawThumb(final float screenCoord, final boolean pressed, final Canvas canvas) {
		canvas.drawBitmap(pressed ? thumbPressedBitmap : thumbBitmap, screenCoord - halfThumbWidth, 0, paint);
	}

	/**
	 * Decides which (if any) thumb is touched by the given x-coordinate.
	 * 
	 * @param touchX
	 *            The x-coordinate of a touch event in screen space.
	 * @return The pressed thumb or null if none has been touched.
	 */
	private Thumb getClosestThumb(final float touchX) {
		final boolean minThumbPressed = isThumbNear(touchX, normalizedMin);
		final boolean maxThumbPressed = isThumbNear(touchX, normalizedMax);

		if (minThumbPressed && maxThumbPressed) {

			// if both thumbs are pressed (they lie on top of each other), choose the one with more room to drag. this avoids "stalling" the thumbs in a corner, not being able to drag them apart anymore.
			return (touchX / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
		}
		return minThumbPressed ? Thumb.MIN : maxThumbPressed ? Thumb.MAX : null;
	}

	/**
	 * Decides if given x-coordinate in screen space needs to be interpreted as
	 * "within" the normalized thumb x-coordinate.
	 * 
	 * @param touchX
	 *            The x-coordinate in screen space to check.
	 * @param normalizedThumbValue
	 *            The normalized x-coordinate of the thumb to check.
	 * @return true if x-coordinate is in thumb range, false otherwise.
	 */
	private boolean isThumbNear(final float touchX, final double normalizedThumbValue) {
		// A touch counts as near when it is within 2.5 thumb widths of the thumb's center.
		return Math.abs(touchX - normalizedToScreen(normalizedThumbValue)) <= halfThumbWidth * 5;
	}

	/**
	 * Sets normalized min value to value so that 0 <= value <= normalized max
	 * value <= 1. The View will get invalidated when calling this method.
	 * 
	 * @param value
	 *            The new normalized min value to set.
	 */
	public void setNormalizedMin(final double value) {
		if (minThumbVisible) {
			normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
			// Snaps the clamped position to a value the number type can hold, by normalizing the
			// selected min against the range. With range 0 to 100 and Integer, 0.374 gives 37 and then
			// 0.37. While the min thumb is hidden, normalizedMin is always 0.
			normalizedMin = valueToNormalized(getSelectedMinValue());
		} else {
			normalizedMin = 0;
		}
		invalidate();
	}

	/**
	 * Sets normalized max value to value so that 0 <= normalized min value <=
	 * value <= 1. The View will get invalidated when calling this method.
	 * 
	 * @param value
	 *            The new normalized max value to set.
	 */
	public void setNormalizedMax(final double value) {
		normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
		// Same snapping as for the min: the clamped position becomes getSelectedMaxValue()
		// normalized against the range. With range 0 to 100 and Integer, 0.626 gives 63 and then 0.63. The first line
		// keeps normalizedMax between normalizedMin and 1. An empty range keeps the clamped position.
		if (absoluteMax != absoluteMin) {
			normalizedMax = valueToNormalized(getSelectedMaxValue());
		}
		invalidate();
	}

	/**
	 * Converts a normalized value to a Number object in the value space between
	 * absolute minimum and maximum.
	 * 
	 * @param normalized
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private T normalizedToValue(final double normalized) {
		return (T) numberType.toNumber(absoluteMin + normalized * (absoluteMax - absoluteMin));
	}

	/**
	 * Converts the given Number value to a normalized double.
	 * 
	 * @param value
	 *            The Number value to normalize.
	 * @return The normalized double.
	 */
	private double valueToNormalized(final T value) {
		if (0 == absoluteMax - absoluteMin) {
			// prevent division by zero, simply return 0.
			return 0d;
		}
		// No clamping is done here. Values outside the range give results below 0 or above 1, and
		// setNormalizedMin/Max clamp them. Example: 25 in 0 to 100 gives 0.25.
		return (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
	}

	/**
	 * Converts a normalized value into screen space.
	 * 
	 * @param normalizedCoord
	 *            The normalized value to convert.
	 * @return The converted value in screen space.
	 */
	private float normalizedToScreen(final double normalizedCoord) {
		// Example: a width of 400 and a padding of 30 map 0.5 to 30 + 0.5 * 340 = 200.
		return (float) (padding + normalizedCoord * (getWidth() - 2 * padding));
	}

	/**
	 * Converts screen space x-coordinates into normalized values.
	 * 
	 * @param screenCoord
	 *            The x-coordinate in screen space to convert.
	 * @return The normalized value.
	 */
	private double screenToNormalized(final float screenCoord) {
		final float width = getWidth();
		// Before layout the width is 0. Any width that leaves no track maps to 0 instead of
		// dividing by zero or by a negative number.
		if (width <= 2 * padding) {
			// prevent division by zero, simply return 0.
			return 0d;
		}
		else {
			final double result = (screenCoord - padding) / (width - 2 * padding);
			// Touches outside the track are clamped to the ends.
			return Math.min(1d, Math.max(0d, result));
		}
	}

	public static enum BarColor {
		TURQUOISE,
		BLUE,
		RED,
		YELLOW
	}
	
	public void setSelectedBarColor(BarColor color){
		if(color != null){
			switch (color) {
				case TURQUOISE:
					barBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seekbar_turquoise")).getBitmap();
					break;
				case BLUE:
					barBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seekbar_blue")).getBitmap();
					break;
				case RED:
					barBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seekbar_red")).getBitmap();
					break;
				case YELLOW:
					barBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seekbar_yellow")).getBitmap();
					break;
		
				default:
					break;
			}
			invalidate();
		}
	}
	
	public void setOverlayBarColor(BarColor color){
		if(color != null){
			switch (color) {
				case TURQUOISE:
					overlayBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seekbar_turquoise")).getBitmap();
					break;
				case BLUE:
					overlayBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seekbar_blue")).getBitmap();
					break;
				case RED:
					overlayBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seekbar_red")).getBitmap();
					break;
				case YELLOW:
					overlayBitmap = ((BitmapDrawable)AppMain.getLocaleManager().getDrawable("seekbar_yellow")).getBitmap();
					break;
		
				default:
					break;
			}
			invalidate();
		}
	}

	/**
	 * Callback listener interface to notify about changed range values.
	 * 
	 * @param <T>
	 *            The Number type the RangeSeekBar has been declared with.
	 */
	public interface OnRangeSeekBarChangeListener<T> {

	    /**
	     * Value changed callback
	     * @param bar
	     * @param minValue
	     * @param maxValue
	     */
	    void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	public void setMinThumbVisible(boolean minThumbVisible) {
		this.minThumbVisible = minThumbVisible;
	}
	
	private void drawLabels(Canvas canvas){
		Rect imageSrcRect = new Rect(0, 0, pointerBitmap.getWidth(), pointerBitmap.getHeight());

		if (labels != null) {
			float y = thumbBitmap.getHeight() + labelOffset;
			Paint labelsPaint = new Paint();
			labelsPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
			labelsPaint.setTextAlign(Paint.Align.CENTER);
			labelsPaint.setTextSize(dpToPx(14));
			labelsPaint.setAntiAlias(true);
			labelsPaint.setTextAlign(Paint.Align.CENTER);

			for (int i = 0; i < labels.length; i++) {
				// Label i sits at the position i / absoluteMax, so each label lines up with the
				// value equal to its index. The first and last labels move 5dp inward.
				float x = (i + 1 == labels.length) ? normalizedToScreen((float) (1 / absoluteMax * i)) - dpToPx(5) : i == 0 ? normalizedToScreen((float) (1 / absoluteMax * i)) + dpToPx(5) : normalizedToScreen((float) (1 / absoluteMax * i));
				// The pointer image is centered on the label's x and hangs half its height below
				// the thumb row.
				RectF imageDestRect = new RectF(x - pointerBitmap.getWidth() / 2, thumbBitmap.getHeight() - margin, x + pointerBitmap.getWidth() / 2, thumbBitmap.getHeight() - margin + pointerBitmap.getHeight() / 2);
				canvas.drawBitmap(pointerBitmap, imageSrcRect, imageDestRect, paint);

				canvas.drawText(labels[i], x, y, labelsPaint);
			}
		}
	}
	
	public int[] getValues() {
	    return values;
	}

    @SuppressWarnings("unchecked")
    public void setValues(int[] values) {
	    this.values = values;
	    // The selectable range becomes the positions 0 to values.length - 1. absoluteMin and the
	    // number type stay as they were. An empty array gives a max of -1.
	    absoluteMax = (maxValue = (T) new Integer(values.length - 1)).doubleValue();
	    
	}

    public String[] getLabels() {
        return labels;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

	public String[] getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(String[] descriptions) {
		this.descriptions = descriptions;
	}

	public void setLinkedMinBar(RangeSeekBar<Integer> minBar){
		this.linkedMinBar=  minBar;
	}

	public void setLinkedMaxBar(RangeSeekBar<Integer> maxBar){
		this.linkedMaxBar=  maxBar;
	}

	/**
	 * When fm is true, the max is pushed down the chain of linked max bars: each one's max is
	 * raised to this max if it is lower, and its min is set to this max. When fm is false, the min
	 * is pushed down the linked min bars: each one's min is lowered to this min if it is higher,
	 * and its max is set to this min. Each step recurses in the same direction, so links in one
	 * direction must not form a cycle. The casts require Integer bars.
	 */
	public void syncLinkedBars(boolean fm){
		if(!fm && linkedMinBar != null){
			if(linkedMinBar.getSelectedMinValue().intValue() > ((Integer) getSelectedMinValue()).intValue()){
				linkedMinBar.setSelectedMinValue((Integer) getSelectedMinValue());
			}
			linkedMinBar.setSelectedMaxValue((Integer) getSelectedMinValue());
			linkedMinBar.persistIndex((Integer) getSelectedMinValue());
			linkedMinBar.invalidate();
			linkedMinBar.syncLinkedBars(fm);
		}

		if(fm && linkedMaxBar != null){
			if(linkedMaxBar.getSelectedMaxValue().intValue() < ((Integer) getSelectedMaxValue()).intValue()){
				linkedMaxBar.setSelectedMaxValue((Integer) getSelectedMaxValue());
				linkedMaxBar.persistIndex((Integer) getSelectedMaxValue());
			}
			linkedMaxBar.setSelectedMinValue((Integer) getSelectedMaxValue());
			linkedMaxBar.invalidate();
			linkedMaxBar.syncLinkedBars(fm);
		}
	}

	public void persistIndex(Integer  idx){
		SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// The view's tag is the preference key and must be a String. idx must be a valid position
		// in values, and the stored number is values[idx].
		preferences.putInt((String)this.getTag(), values[idx]);
		preferences.commit();
	}

	public int loadSavedIndex(int defaultIdx) {
		int idx = 0;
		for (int i = 0; i < values.length; i++) {
			if(defaultIdx != values[i]){
				continue;
			}
			idx = i;
			break;
		}
		// Returns the stored entry of values for this bar's tag, not a position. If nothing is
		// stored, it returns the entry equal to defaultIdx, or the first entry when there is none.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt((String)this.getTag(), values[idx]);
	}
	
	public int getMaxIndex(){
		return values.length - 1;
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		// A failure while loading the saved selection is ignored, so the linked bars are still
		// synced.
		try {
			applySelection(true, selectedIndex);
		}
		catch (Exception e) {
		}
		applyLinkedBars();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex= selectedIndex;
	}

	protected void applySelection(boolean loadSaved, Object value){
		int idx= 0;
		if(loadSaved){
			idx = loadSavedIndex(selectedIndex);
		}
		else{
			try {
				idx = (Integer)value;
			}
			catch (Exception e) {
			}
			persistIndex(indexOf(values, idx));
		}

		// position of the value in the values array, 0 if not present
		int index = 0;
		for (int i = 0; i < values.length; i++) {
			if(idx != values[i]){
				continue;
			}
			index = i;
			break;
		}

		// Puts the max thumb at the found position's share of the last index. With 101 values,
		// position 37 gives 1/100 * 37 = 0.37.
		setNormalizedMax((1d/getMaxIndex() * index));
		invalidate();
	}

	protected void applyLinkedBars(){
		try {
			// The max chain is synced before the min chain. Any failure in either one is ignored.
			syncLinkedBars(true);
			syncLinkedBars(false);
		}
		catch (Exception e) {
		}

	}

	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}

	public static int indexOf(int[] arr, int value) {
	    for (int i = 0; i < (arr.length); i++) {
	        if (arr[i] == value) {
	            return i;
	        }
	    }
	    // A value that is not found also returns 0, the same as a match at position 0.
	    return 0;
	}
	
	private void initDefaultValues(){
        // The values 0 to 100 give an identity mapping between positions and values for the
        // default range.
        values = new int[101];
        for (int i = 0; i < values.length; i++) {
            values[i] = i;
        }
	}
	
	 private float dpToPx(float dps){
	        // One unit equals one pixel at density 1.5. Example: 20 at density 3 gives 40 pixels.
	        return (float)((dps/1.5)*density);
	  }

	/**
	 * Utility enumeration used to convert between Numbers and doubles.
	 */
	private static enum NumberType {
		LONG,
		DOUBLE,
		INTEGER,
		FLOAT,
		SHORT,
		BYTE,
		BIG_DECIMAL;

		public static <E extends Number> NumberType of(E value) throws IllegalArgumentException {
			if (value instanceof Long) {
				return LONG;
			}
			if (value instanceof Double) {
				return DOUBLE;
			}
			if (value instanceof Integer) {
				return INTEGER;
			}
			if (value instanceof Float) {
				return FLOAT;
			}
			if (value instanceof Short) {
				return SHORT;
			}
			if (value instanceof Byte) {
				return BYTE;
			}
			// A null value falls through to here, and building the message then throws a
			// NullPointerException.
			if (!(value instanceof BigDecimal)) {
				throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
			}
			return BIG_DECIMAL;
		}

		public Number toNumber(double value) {
			switch (this) {
				case LONG:
					return new Long((long) value);
				case DOUBLE:
					return value;
				case INTEGER:
					// Only INTEGER rounds. LONG, SHORT and BYTE truncate toward zero, so 37.6
					// gives 38 as an Integer but 37 as a Long. SHORT and BYTE wrap when the value
					// does not fit.
					return (int) Math.round(value);
				case FLOAT:
					return new Float(value);
				case SHORT:
					return new Short((short) (int) value);
				case BYTE:
					return new Byte((byte) (int) value);
				case BIG_DECIMAL:
					return new BigDecimal(value);
				default:
					throw new InstantiationError("can't convert " + this + " to a Number object");
			}
		}
	}

	/**
	 * Thumb constants (min and max).
	 */
	private static enum Thumb {
		MIN,
		MAX
	}
}
