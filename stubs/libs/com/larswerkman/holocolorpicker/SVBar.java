package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for HoloColorPicker's SVBar (the library is not served under the names the app calls).
 * A bar that runs from white over the picker's hue to black: its left half sets the saturation,
 * its right half the value of the linked ColorPicker's colour. A marker shows the position.
 */
public class SVBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorPicker picker;
    /** 0 = white, 0.5 = full colour, 1 = black */
    private float position = 0.5f;

    public SVBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setPicker(ColorPicker picker) {
        this.picker = picker;
    }

    /** Moves the marker to the place of the given saturation and value. */
    void setSaturationValue(float saturation, float value) {
        position = value < 1f ? 1f - value / 2f : saturation / 2f;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (200 * density), widthMeasureSpec),
                resolveSize((int) (32 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float hue = picker != null ? picker.getHue() : 0f;
        int pure = Color.HSVToColor(new float[] { hue, 1f, 1f });
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, new int[] { Color.WHITE, pure, Color.BLACK },
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, getHeight() / 4f, getWidth(), getHeight() * 3 / 4f, paint);
        paint.setShader(null);
        paint.setColor(picker != null ? picker.getColor() : pure);
        canvas.drawCircle(position * getWidth(), getHeight() / 2f, getHeight() / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)
            return action == MotionEvent.ACTION_UP || super.onTouchEvent(event);
        position = Math.min(Math.max(event.getX() / Math.max(getWidth(), 1), 0f), 1f);
        if (picker != null) {
            if (position <= 0.5f)
                picker.setSaturationValue(position * 2f, 1f);
            else
                picker.setSaturationValue(1f, 2f - position * 2f);
        }
        invalidate();
        return true;
    }
}
