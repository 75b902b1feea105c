package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for HoloColorPicker's ColorPicker (the library is not served under the names the app
 * calls). A ring of hues around a centre circle that shows the current colour. Touching the ring
 * picks its hue (with the saturation and value of the linked SVBar); lifting the finger from the
 * ring, or tapping the centre, reports the colour to the listener.
 */
public class ColorPicker extends View {

    /** Listener that receives the picked colour. */
    public interface a_2 {
        void a(int color);
    }

    private static final int SEGMENTS = 36;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private final float[] hsv = new float[] { 0f, 1f, 1f };
    private a_2 listener;
    private SVBar svBar;
    private boolean touchOnRing;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Links the bar that sets saturation and value of the colour. */
    public void addSVBar(SVBar bar) {
        svBar = bar;
        bar.setPicker(this);
    }

    /** Sets the current colour. */
    public void a(int color) {
        Color.colorToHSV(color, hsv);
        if (svBar != null)
            svBar.setSaturationValue(hsv[1], hsv[2]);
        invalidate();
    }

    /** Registers the listener that receives the picked colour. */
    public void a(a_2 listener) {
        this.listener = listener;
    }

    int getColor() {
        return Color.HSVToColor(hsv);
    }

    float getHue() {
        return hsv[0];
    }

    void setSaturationValue(float saturation, float value) {
        hsv[1] = saturation;
        hsv[2] = value;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (200 * getResources().getDisplayMetrics().density);
        int size = Math.min(resolveSize(wanted, widthMeasureSpec), resolveSize(wanted, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    private float ringWidth() {
        return getWidth() / 8f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = ringWidth();
        ring.set(w / 2, w / 2, getWidth() - w / 2, getHeight() - w / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(w);
        float step = 360f / SEGMENTS;
        for (int i = 0; i < SEGMENTS; i++) {
            paint.setColor(Color.HSVToColor(new float[] { i * step, 1f, 1f }));
            // the angle on screen grows clockwise, the hue counter-clockwise, as atan2 gives it
            canvas.drawArc(ring, -(i + 1) * step, step + 1f, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getColor());
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f - 2 * w, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        double distance = Math.hypot(dx, dy);
        boolean onRing = distance >= getWidth() / 2f - 2 * ringWidth() && distance <= getWidth() / 2f;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchOnRing = onRing;
            // falls through: a touch on the ring picks its hue at once
        case MotionEvent.ACTION_MOVE:
            if (touchOnRing) {
                float hue = (float) Math.toDegrees(Math.atan2(-dy, dx));
                hsv[0] = hue < 0 ? hue + 360f : hue;
                if (svBar != null)
                    svBar.invalidate();
                invalidate();
            }
            return true;
        case MotionEvent.ACTION_UP:
            if ((touchOnRing || distance < getWidth() / 2f - 2 * ringWidth()) && listener != null)
                listener.a(getColor());
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }
}
