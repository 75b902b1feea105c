/*
 * Draws a bitmap through imageMatrix and lets the user pan with one finger, pinch-zoom with two
 * and double-tap to toggle between minScale and maxScale. The fields scale, offsetX and offsetY
 * mirror the matrix and are re-read from it after each change. onTouchEvent edits the matrix
 * directly, and on release clampToBounds posts panRunnable to slide the image back inside the
 * view. Double taps post zoomRunnable, and both runnables re-post themselves on the Handler until
 * they finish, while the animating flag makes touch input be ignored.
 */
package de.talrovik.android.inviu.routes.customcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * View that draws a bitmap and allows the user to zoom and pan by using pinch,
 * drag and doubletap gestures.
 */
public class ZoomableImageView extends View {


	// (x,y) offset (distance to left upper corner of the screen)
	float offsetX;
	float offsetY;
	float scale;
	// (x,y) last touch location
	PointF lastTouch = new PointF();
	// View size
	private int viewWidth;
	private int viewHeight;
	/**
	 * This is the fit-to-view scale set in onSizeChanged. Pinch zoom and clampToBounds both keep
	 * the image from ending up smaller than it.
	 */
	private float minScale;
	private float maxScale = 2.0f;

	// Current view mode
	private int scaleMode;

	// Currently loaded image bitmap
	private Bitmap bitmap = null;
	Paint paint;

	// Matrix for image manipulation (scale, translate)
	Matrix imageMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	int touchMode = 0; // 0 - no touch, 1 - single touch, 2 - double touch
	float zoomSpeed = 0.2f;
	float maxPanSpeed = 25f;
	float minPanSpeed = 20f;
	// The gesture listener used to detect doubletaps (also used for other
	// simpler gestures)
	private GestureDetector gestureDetector;
	// Animation states
	boolean animating = false;
	float zoomThreshold = 0.5f;
	float pivotX;
	float pivotY;
	float startDistance = 1f;
	PointF midPoint = new PointF();
	float zoomRatio;
	float targetScale;
	// Used when animation is needed
	float stepScale;
	float targetX;
	float targetY;
	private Handler handler;
	/**
	 * Every 25 ms this moves the matrix 30% of the remaining distance to (targetX, targetY), so
	 * going from 0 toward 100 it passes 30, 51 and 65.7. Once both axes are within 5 px, it
	 * translates the exact remainder and stops rescheduling.
	 */
	private Runnable panRunnable = new Runnable() {
		@Override
		public void run() {
			if (Math.abs(targetX - offsetX) < 5
					&& Math.abs(targetY - offsetY) < 5) {
				animating = false;
				handler.removeCallbacks(panRunnable);
				float array[] = new float[9];
				imageMatrix.getValues(array);
				scale = array[Matrix.MSCALE_X];
				offsetX = array[Matrix.MTRANS_X];
				offsetY = array[Matrix.MTRANS_Y];
				float offsetStepX = (targetX - offsetX);
				float offsetStepY = (targetY - offsetY);
				imageMatrix.postTranslate(offsetStepX, offsetStepY);
			} else {
				animating = true;
				float array[] = new float[9];
				imageMatrix.getValues(array);
				scale = array[Matrix.MSCALE_X];
				offsetX = array[Matrix.MTRANS_X];
				offsetY = array[Matrix.MTRANS_Y];
				float offsetStepX = (targetX - offsetX) * 0.3f;
				float offsetStepY = (targetY - offsetY) * 0.3f;
				imageMatrix.postTranslate(offsetStepX, offsetStepY);
				handler.postDelayed(this, 25);
			}
			invalidate();
		}
	};
	/**
	 * Eases scale toward targetScale every 15 ms about (pivotX, pivotY). Zooming in multiplies by
	 * 1 + 0.2 × (ratio − 1), so going from 1 toward 2 the first steps are 1.2 and then about
	 * 1.133. Zooming out multiplies by 1 − 0.5 × (1 − ratio), so going from 2 toward 1 the first
	 * step is 0.75, giving 1.5. Within 5% of the target, or when a step would pass it, the exact
	 * remainder is applied and clampToBounds runs.
	 */
	private Runnable zoomRunnable = new Runnable() {
		@Override
		public void run() {
			float currZoomRatio = targetScale / scale;
			float delta = currZoomRatio - 1f;
			if (Math.abs(delta) > 0.05) {
				animating = true;
				if (targetScale > scale)// zoom in
				{
					stepScale = (delta * 0.2f) + 1;
					scale *= stepScale;
					if (scale > targetScale) {
						scale /= stepScale;
						stepScale = 1;
					}
				} else// zoom out
				{

					stepScale = 1 - (1 - currZoomRatio) * 0.5f;
					scale *= stepScale;
					if (scale < targetScale) {
						scale /= stepScale;
						stepScale = 1;
					}
				}
				if (stepScale != 1) {
					imageMatrix.postScale(stepScale, stepScale, pivotX, pivotY);
					handler.postDelayed(zoomRunnable, 15);
					invalidate();
				} else {
					animating = false;
					stepScale = 1;
					imageMatrix.postScale(targetScale / scale, targetScale / scale, pivotX,
							pivotY);
					scale = targetScale;
					handler.removeCallbacks(zoomRunnable);
					invalidate();
					clampToBounds();
				}
			} else {
				animating = false;
				stepScale = 1;
				imageMatrix.postScale(targetScale / scale, targetScale / scale, pivotX, pivotY);
				scale = targetScale;
				handler.removeCallbacks(zoomRunnable);
				invalidate();
				clampToBounds();
			}
		}

	};
	float density;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new Handler();
		density = this.getContext().getResources().getDisplayMetrics().density;
		initPaint();
		gestureDetector = new GestureDetector(new ZoomGestureListener());
		scaleMode = 0;
	}

	private void initPaint()
	{
		paint = new Paint();
	}

	/**
	 * Re-places the image when the view size changes and a bitmap is present. Mode 0 compares
	 * aspect ratios by cross-multiplying in long so large sizes cannot overflow int, then fits the
	 * limiting side and centers the other. For example, a 2000×1000 bitmap in a 1000×1000 view
	 * scales by 0.5 to 500 px tall and sits 250 px down. That fit scale also becomes minScale.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;

		// Image is already loaded, this function has only been called because
		// the view size has changed (rotation)
		if (bitmap != null) {
			float newScale;
			int bitmapHeight = bitmap.getHeight();
			int bitmapWidth = bitmap.getWidth();
			int x = 0, y = 0;
			if (scaleMode == 0) {
				if ((long) bitmapWidth * viewHeight > (long) viewWidth * bitmapHeight) {
					// Scale image from width
					newScale = (float) viewWidth / (float) bitmapWidth;
					int scaledImageHeight = (int) (bitmapHeight * newScale);
					int offsetImageHeight = (viewHeight - scaledImageHeight) / 2;
					imageMatrix.setScale(newScale, newScale);
					imageMatrix.postTranslate(0, offsetImageHeight);
					offsetX = 0;
					offsetY = offsetImageHeight;
					scale = newScale;
					minScale = newScale;
				} else {
					// Scale image from height
					newScale = (float) viewHeight / (float) bitmapHeight;
					int scaledImageWidth = (int) (bitmapWidth * newScale);
					int offsetImageWidth = (viewWidth - scaledImageWidth) / 2;
					imageMatrix.setScale(newScale, newScale);
					imageMatrix.postTranslate(offsetImageWidth, 0);
					offsetX = offsetImageWidth;
					offsetY = 0;
					scale = newScale;
					minScale = newScale;
				}
			} else {
				// Other modes keep the bitmap at 1:1 and center it along one axis only, chosen by
				// whether it is wider than the view.
				if (bitmapWidth > viewWidth) {
					y = (viewHeight - bitmapHeight) / 2;
					imageMatrix.postTranslate(0, y);
				} else {
					x = (viewWidth - bitmapWidth) / 2;
					imageMatrix.postTranslate(x, 0);
				}
				offsetX = x;
				offsetY = y;
				scale = 1;
				minScale = 1;
			}
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null && canvas != null) {
			canvas.drawBitmap(bitmap, imageMatrix, paint);
		}
	}

	/**
	 * Check if image is in correct bounds
	 */
	private void clampToBounds() {
		if (bitmap == null)
			return;
		float array[] = new float[9];
		imageMatrix.getValues(array);
		scale = array[Matrix.MSCALE_X];
		// Below minScale, the image is scaled back up about the view center, so scale 0.4 with
		// minScale 0.5 applies a factor of 1.25.
		if (scale < minScale) {
			// Zooming out under base size, correct it
			float newScale = minScale / scale;
			float fX = viewWidth / 2;
			float fY = viewHeight / 2;
			imageMatrix.postScale(newScale, newScale, fX, fY);
			invalidate();
		}
		imageMatrix.getValues(array);
		scale = array[Matrix.MSCALE_X];
		offsetX = array[Matrix.MTRANS_X];
		offsetY = array[Matrix.MTRANS_Y];
		boolean shouldAnimateX = false;
		boolean shouldAnimateY = false;

		// A negative value means the scaled image is larger than the view on that axis, so its
		// offset must lie between this value and 0; otherwise the image is centered at half the
		// value. With a 1000 px view and a 1500 px image, an offsetX of 40 targets 0 and −600
		// targets −500, while a 600 px image targets 200.
		int horizontalOffset = viewWidth - (int) (bitmap.getWidth() * scale);
		int verticalOffset = viewHeight - (int) (bitmap.getHeight() * scale);

		if (horizontalOffset < 0) {
			if (offsetX > 0) {
				targetX = 0;
				shouldAnimateX = true;
			} else if (offsetX < horizontalOffset) {
				targetX = horizontalOffset;
				shouldAnimateX = true;
			}
		} else {
			targetX = horizontalOffset / 2;
			shouldAnimateX = true;
		}

		if (verticalOffset < 0) {
			if (offsetY > 0) {
				targetY = 0;
				shouldAnimateY = true;
			} else if (offsetY < verticalOffset) {
				targetY = verticalOffset;
				shouldAnimateY = true;
			}
		} else {
			targetY = verticalOffset / 2;
			shouldAnimateY = true;
		}

		// An axis that is already in range keeps its current offset as its target. Any pending pan
		// is cancelled before a new one is posted, so only one pan runs at a time.
		if (shouldAnimateX || shouldAnimateY) {
			if (!shouldAnimateY)
				targetY = offsetY;
			if (!shouldAnimateX)
				targetX = offsetX;

			animating = true;
			handler.removeCallbacks(panRunnable);
			handler.postDelayed(panRunnable, 100);
		}
	}

	/**
	 * The gesture detector sees every event first and consumes double taps, while onDown returning
	 * false lets ordinary touches fall through. While an animation runs, events are swallowed
	 * without moving the image.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Leave touch handling to gesture detector if possible
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}

		if (animating)
			return true;
		float array[] = new float[9];
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (!animating) {
					// Drags are applied as the total displacement from lastTouch onto this
					// snapshot, so each move replaces the previous one instead of adding to it.
					savedMatrix.set(imageMatrix);
					lastTouch.set(event.getX(), event.getY());
					touchMode = 1;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				touchMode = 0;
				imageMatrix.getValues(array);
				offsetX = array[Matrix.MTRANS_X];
				offsetY = array[Matrix.MTRANS_Y];
				scale = array[Matrix.MSCALE_X];
				if (!animating)
					clampToBounds();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A pinch starts only when the fingers are more than 10 px apart, which keeps the
				// later division by startDistance away from tiny values.
				startDistance = pointerDistance(event);
				if (startDistance > 10f) {
					savedMatrix.set(imageMatrix);
					pointerMidpoint(midPoint, event);
					touchMode = 2;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchMode == 1 && !animating) // Single pointer pressed, do
				// translate
				{
					if (bitmap == null) {
						return false;
					}
					// Dragging is applied only while the scaled image is wider than the view and
					// offsetX lies between horizontalOffset and 0; otherwise the move is left
					// unconsumed.
					int horizontalOffset = viewWidth - (int) (bitmap.getWidth() * scale);
					if (horizontalOffset < 0) {
						if (offsetX > 0) {
							return false;
						}else if (offsetX < horizontalOffset) {
							return false;
						}
					} else {
						return false;
					}

					imageMatrix.set(savedMatrix);
					float distanceX = event.getX() - lastTouch.x;
					float distanceY = event.getY() - lastTouch.y;
					imageMatrix.postTranslate(distanceX, distanceY);
					imageMatrix.getValues(array);
					offsetX = array[Matrix.MTRANS_X];
					offsetY = array[Matrix.MTRANS_Y];
					scale = array[Matrix.MSCALE_X];
					invalidate();
					break;
				}else if (touchMode == 2 && !animating) // Double pointer
				// pressed, do
				// zoom
				{

					float newDist = pointerDistance(event);
					if (newDist > 10) {
						// Scale is read back from the restored snapshot, so scale × newScale is
						// the absolute scale the pinch asks for, and it is clamped by scaling
						// exactly to minScale or maxScale. For example, at scale 1 with maxScale
						// 2, fingers going from 100 px to 300 px apart ask for 3 and get 2, scaled
						// about midPoint.
						imageMatrix.set(savedMatrix);
						float newScale = newDist / startDistance;
						imageMatrix.getValues(array);
						scale = array[Matrix.MSCALE_X];
						if (scale * newScale <= minScale) {
							// Don't zoom out under minimum
							imageMatrix.postScale(minScale / scale, minScale / scale, midPoint.x,
									midPoint.y);
						} else if (scale * newScale >= maxScale) {
							// Don't zoom in over maximum
							imageMatrix.postScale(maxScale / scale, maxScale / scale, midPoint.x,
									midPoint.y);
						} else {
							// Do the zoom as usual
							imageMatrix.postScale(newScale, newScale, midPoint.x, midPoint.y);
						}
						imageMatrix.getValues(array);
						offsetX = array[Matrix.MTRANS_X];
						offsetY = array[Matrix.MTRANS_Y];
						scale = array[Matrix.MSCALE_X];
						break;
					}
				}
				invalidate();
				break;
		}
		invalidate();
		return true;
	}

	/**
	 * Get distance between two fingers
	 */
	private float pointerDistance(MotionEvent event) {
		// Uses pointer indices 0 and 1, so the event must carry at least two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Get mid point (x,y) between two finger touches
	 */
	private void pointerMidpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Gesture listener that takes care of other touch gestures such as
	 * doubletaps
	 */
	class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {


		/**
		 * Toggles zoom about the tap point. Unless scale is already within 0.1 of maxScale it
		 * targets maxScale, otherwise minScale, so scale 0.5 targets 2.0 and scale 1.95 targets
		 * minScale. Any pending zoom step is cancelled before zoomRunnable starts.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (animating)
				return true;
			stepScale = 1;
			animating = true;

			pivotX = e.getX();
			pivotY = e.getY();

			if (Math.abs(scale - maxScale) > 0.1)
				targetScale = maxScale;
			else
				targetScale = minScale;

			zoomRatio = targetScale / scale;

			handler.removeCallbacks(zoomRunnable);
			handler.post(zoomRunnable);
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}

	}
}
