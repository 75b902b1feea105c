/*
 * Draws each recorded route from AppMain.itemsByType on an osmdroid map as speed-coloured segments
 * with ignition markers, optional labels and direction arrows, and fades zoom controls in and out
 * when the map is touched. The paints are static and shared by every instance, and each
 * constructor rescales them to its screen density. draw reads six parallel lists per route and
 * walks its points in order. onDown starts a fade-in whose end starts a fade-out, which hides the
 * controls again.
 */
package de.talrovik.android.inviu.routes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.talrovik.android.inviu.routes.activities.SendRouteMap;
import de.talrovik.android.inviu.routes.activities.SpeedLegend;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class RouteOverlay extends Overlay {
	/**
	 * Black outline text that is drawn first, under the white textPaint text, giving labels a dark
	 * border.
	 */
	static Paint strokePaint = new Paint();
	static Paint textPaint = new Paint();
	/**
	 * draw calls setColor for each segment, which replaces this blue and the alpha of 120 with the
	 * speed colour.
	 */
	static Paint linePaint = new Paint();
	float density;
	Context context;
	static {

		strokePaint.setARGB(255, 0, 0, 0);
		strokePaint.setTextAlign(Paint.Align.CENTER);
		strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
		strokePaint.setStyle(Paint.Style.STROKE);

		textPaint.setARGB(255, 255, 255, 255);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);

		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.BLUE);
		linePaint.setAlpha(120);
	}

	public RouteOverlay(Context context) {
		super(context);

		this.density = context.getResources().getDisplayMetrics().density;
		// Because the paints are static, the most recently constructed overlay sets the sizes for
		// all; density 2 gives 24 px text, a 6 px outline and a 5 px line.
		strokePaint.setTextSize((this.density * 12));
		strokePaint.setStrokeWidth((this.density / 2) * 6);
		textPaint.setTextSize((this.density * 12));
		linePaint.setStrokeWidth((this.density / 2) * 5);
		this.context = context;
	}

	/**
	 * The icons are loaded again on every draw. Any exception, including a wrong list type from
	 * the unchecked casts, is logged and stops drawing of the remaining routes for this frame.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		try {


			if (AppMain.itemsByType != null) {
				Bitmap ignitionOn = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_ignition_on")).getBitmap();
				Bitmap ignitionOff = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_ignition_off")).getBitmap();
				Bitmap ignitionMapOn = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_map_ignition_on")).getBitmap();
				Bitmap ignitionMapOff = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_map_ignition_off")).getBitmap();
				Bitmap arrowBmp = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_angle_arrow")).getBitmap();

				for (ArrayList<Object> itemList : AppMain.itemsByType.values()) {
					// Each route value holds six parallel lists that share their indices: times,
					// points, ignition states, courses, speeds and label texts.
					ArrayList<Long> timeList = (ArrayList<Long>) itemList.get(0);
					ArrayList<org.osmdroid.api.IGeoPoint> gpsList = (ArrayList<org.osmdroid.api.IGeoPoint>) itemList.get(1);
					ArrayList<Integer> ignitionList = (ArrayList<Integer>) itemList.get(2);
					ArrayList<Float> courseList = (ArrayList<Float>) itemList.get(3);
					ArrayList<Float> speedList = (ArrayList<Float>) itemList.get(4);
					ArrayList<String> ignPosTiredTimeText = (ArrayList<String>) itemList.get(5);

					// Every step draws the segment from point i to point i + 1; the last point
					// draws no segment, only its marker. A route with fewer than two points draws
					// nothing.
					for (int i = 0; gpsList.size() > 1 && i < gpsList.size(); i++) {
						// Clamping keeps next in range on the last point, where next equals i.
						int next = Math.min(i + 1, gpsList.size() - 1);
						Point currentPoint = new Point();
						Point nextPoint = new Point();

						mapView.getProjection().toPixels(gpsList.get(i), currentPoint);
						mapView.getProjection().toPixels(gpsList.get(next), nextPoint);

						linePaint.setColor(AppMain.getSpeedColor(speedList.get(i)));
						// A point with ignition state 2 starts no segment, so the line breaks
						// after it.
						if (ignitionList.get(i) != 2 && next != i) {
							canvas.drawLine(currentPoint.x, currentPoint.y, nextPoint.x, nextPoint.y, linePaint);
						}

						// ignition states 1 and 2 get map markers, 3 and 4 ignition icons, all other points a direction arrow
						if (ignitionList.get(i) == 1 ||
								ignitionList.get(next) == 1 && (i + 1) == timeList.size()) {
							// Reached for state 1, or on the last point when its own state is 1,
							// since && binds tighter than ||; labels sit 5 px above the marker's
							// top.
							if (RoutesOverlay.showLabels) {
								// Outline first, then fill at the same spot, so the white text
								// lies on its black border.
								canvas.drawText(ignPosTiredTimeText.get(i), currentPoint.x, currentPoint.y - ignitionMapOn.getHeight() - 5, strokePaint);
								canvas.drawText(ignPosTiredTimeText.get(i), currentPoint.x, currentPoint.y - ignitionMapOn.getHeight() - 5, textPaint);
							}
							// Map markers are anchored bottom-centre on the point: x minus half
							// the width, y minus the full height.
							canvas.drawBitmap(ignitionMapOn, currentPoint.x - ignitionMapOn.getWidth() / 2, currentPoint.y - ignitionMapOn.getHeight(), null);

						} else if (ignitionList.get(i) == 2 ||
								ignitionList.get(next) == 2 || (i + 1) == timeList.size()) {
							// Reached for state 2, for a point whose successor has state 2, and
							// for the last point (index + 1 equal to the time list size) unless it
							// has state 1.
							if (RoutesOverlay.showLabels) {
								canvas.drawText(ignPosTiredTimeText.get(i), currentPoint.x, currentPoint.y - ignitionMapOff.getHeight() - 5, strokePaint);
								canvas.drawText(ignPosTiredTimeText.get(i), currentPoint.x, currentPoint.y - ignitionMapOff.getHeight() - 5, textPaint);
							}
							canvas.drawBitmap(ignitionMapOff, currentPoint.x - ignitionMapOff.getWidth() / 2, currentPoint.y - ignitionMapOff.getHeight(), null);

						} else if (ignitionList.get(i) == 3 ||
								ignitionList.get(next) == 3 && (i + 1) == ignitionList.size()) {
							if (RoutesOverlay.showLabels) {
								canvas.drawText(ignPosTiredTimeText.get(i), currentPoint.x, currentPoint.y - ignitionOn.getHeight() - 5, strokePaint);
								canvas.drawText(ignPosTiredTimeText.get(i), currentPoint.x, currentPoint.y - ignitionOn.getHeight() - 5, textPaint);
							}
							// Ignition icons are shifted right and down by density / 2 * 10 px,
							// which is 10 px at density 2 and 15 px at density 3.
							canvas.drawBitmap(ignitionOn, currentPoint.x - ignitionOn.getWidth() / 2 + density / 2 * 10, currentPoint.y - ignitionOn.getHeight() + density / 2 * 10, null);

						} else if (ignitionList.get(i) == 4 ||
								ignitionList.get(next) == 4 && (i + 1) == ignitionList.size()) {
							if (RoutesOverlay.showLabels) {
								canvas.drawText(ignPosTiredTimeText.get(i), currentPoint.x, currentPoint.y - ignitionOff.getHeight() - 5, strokePaint);
								canvas.drawText(ignPosTiredTimeText.get(i), currentPoint.x, currentPoint.y - ignitionOff.getHeight() - 5, textPaint);
							}
							canvas.drawBitmap(ignitionOff, currentPoint.x - ignitionOff.getWidth() / 2 + density / 2 * 10, currentPoint.y - ignitionOff.getHeight() + density / 2 * 10, null);

						} else {

							// direction arrow on every tenth point
							if (i % 10 == 0) {
								// The arrow bitmap is rotated by the course in degrees, and
								// createBitmap returns a new bitmap sized to the rotated bounds,
								// which is then drawn centred.
								Matrix matrix = new Matrix();
								matrix.postRotate(courseList.get(i));

								Bitmap rotatedBMP = Bitmap.createBitmap(arrowBmp, 0, 0, arrowBmp.getWidth(), arrowBmp.getHeight(), matrix, true);
								// The extra shift (density - 2) * 10 is zero at density 2 and
								// moves the arrow 10 px up and left at density 3.
								canvas.drawBitmap(rotatedBMP, currentPoint.x - rotatedBMP.getWidth() / 2 - (density - 2) * 10, currentPoint.y - rotatedBMP.getHeight() / 2 - (density - 2) * 10, null);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e(getClass().getName(), "Error draw on the map", e);
			AppMain.logException(e);
		}
	}

	/**
	 * Starts the fade-in only when no animation is attached, so taps during a running fade chain
	 * are ignored; returning super's result leaves further handling to the base overlay.
	 */
	@Override
	public boolean onDown(MotionEvent event, MapView mapView) {
		if (this.context instanceof SpeedLegend) {
			if (SpeedLegend.zoomHolder.getAnimation() == null) {
				SpeedLegend.zoomHolder.startAnimation(createFadeInAnimation(this.context));
			}
		} else if (this.context instanceof SendRouteMap) {
			if (SendRouteMap.zoomControls.getAnimation() == null) {
				SendRouteMap.zoomControls.startAnimation(createFadeInAnimation(this.context));
			}
		}
		return super.onDown(event, mapView);
	}

	/**
	 * When the fade-in ends, the controls are made visible and the fade-in is cleared before the
	 * fade-out starts, so only the fade-out stays attached.
	 */
	private static Animation createFadeInAnimation(final Context context) {
		Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_animation);
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (context instanceof SpeedLegend) {
					SpeedLegend.zoomHolder.setVisibility(View.VISIBLE);
					SpeedLegend.zoomHolder.clearAnimation();
					SpeedLegend.zoomHolder.startAnimation(createFadeOutAnimation(context));
				} else if (context instanceof SendRouteMap) {
					SendRouteMap.zoomControls.setVisibility(View.VISIBLE);
					SendRouteMap.zoomControls.clearAnimation();
					SendRouteMap.zoomControls.startAnimation(createFadeOutAnimation(context));
				}

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		return fadeInAnimation;
	}

	/**
	 * At the end of the fade-out the controls are set GONE and the animation is cleared, which
	 * lets the next onDown start the chain again.
	 */
	public static Animation createFadeOutAnimation(final Context context) {
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_animation);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (context instanceof SpeedLegend) {
					SpeedLegend.zoomHolder.setVisibility(View.GONE);
					SpeedLegend.zoomHolder.clearAnimation();
				} else if (context instanceof SendRouteMap) {
					SendRouteMap.zoomControls.setVisibility(View.GONE);
					SendRouteMap.zoomControls.clearAnimation();
				}

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		return fadeOutAnimation;
	}
}
