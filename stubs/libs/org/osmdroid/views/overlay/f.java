package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.osmdroid.views.MapView;

/**
 * Stand-in for the map library's scale bar overlay under its short name (the library is not served
 * under the names the app calls): draws, at an offset from the view's top-left corner, a bar of a round
 * length (1, 2 or 5 times a power of ten, in metres/kilometres or feet/miles) no longer than a quarter
 * of the view, with its length written above it, for the map's current centre and zoom level.
 */
public class f extends c {

    /** Units of the scale bar. */
    public enum a_2 { metric, imperial }

    private static final double FEET_PER_METER = 3.2808399;
    private static final double FEET_PER_MILE = 5280;

    private a_2 units = a_2.metric;
    private int offsetX;
    private int offsetY;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public f(MapView mapView) {
        super(mapView.getContext());
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(2);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(12 * mapView.getResources().getDisplayMetrics().density);
    }

    /** Sets the units. */
    public void a(a_2 units) {
        this.units = units;
    }

    /** Sets the offset of the bar from the view's top-left corner in pixels. */
    public void a(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /** Sets the bar's line width in pixels. */
    public void a(int lineWidth) {
        linePaint.setStrokeWidth(lineWidth);
    }

    @Override
    public void a(Canvas canvas, MapView mapView, boolean shadow) {
        // ground metres per pixel at the centre's latitude
        double metersPerPixel = Math.cos(Math.toRadians(mapView.n().a() / 1E6)) / mapView.f().a(1f);
        double maxMeters = metersPerPixel * mapView.getWidth() / 4;
        String label;
        double meters;
        if (units == a_2.metric) {
            meters = roundDown(maxMeters);
            label = meters >= 1000 ? (long) (meters / 1000) + " km" : (long) meters + " m";
        } else if (maxMeters * FEET_PER_METER >= FEET_PER_MILE) {
            double miles = roundDown(maxMeters * FEET_PER_METER / FEET_PER_MILE);
            meters = miles * FEET_PER_MILE / FEET_PER_METER;
            label = (long) miles + " mi";
        } else {
            double feet = roundDown(maxMeters * FEET_PER_METER);
            meters = feet / FEET_PER_METER;
            label = (long) feet + " ft";
        }
        float length = (float) (meters / metersPerPixel);
        canvas.drawLine(offsetX, offsetY, offsetX + length, offsetY, linePaint);
        canvas.drawText(label, offsetX, offsetY - linePaint.getStrokeWidth() - 2, textPaint);
    }

    /** The largest 1, 2 or 5 times a power of ten that is not above the value (at least 1). */
    private static double roundDown(double value) {
        if (value < 1) {
            return 1;
        }
        double power = Math.pow(10, Math.floor(Math.log10(value)));
        double first = value / power;
        return (first >= 5 ? 5 : first >= 2 ? 2 : 1) * power;
    }
}
