package de.talrovik.android.inviu.routes.customcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Draws a rounded, semi-opaque gray panel with a white outline behind its children.
 */
public class TransparentPanel extends LinearLayout {

	// Paint for fill
	Paint fillPaint = new Paint();

	// Paint for stroke
	Paint strkPaint = new Paint();

	public TransparentPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {

		// Rectangle with our view dimensions
		RectF rectRoundF = new RectF();
		// Uses the measured size, so the frame always covers the whole panel.
		rectRoundF.set(0, 0, getMeasuredWidth(), getMeasuredHeight());

		// Draw filled background
		canvas.drawRoundRect(rectRoundF, 5, 5, fillPaint);

		// Draw stroke around it
		canvas.drawRoundRect(rectRoundF, 5, 5, strkPaint);

		// Children are drawn last so they sit on top of the background.
		super.dispatchDraw(canvas);
	}

	private void initPaints() {
		// Setup fill paint
		fillPaint.setARGB(200, 75, 75, 75);

		// Setup stroke paint
		strkPaint.setARGB(255, 255, 255, 255);
		strkPaint.setAntiAlias(true);
		strkPaint.setStyle(Paint.Style.STROKE);
		// Part of a 2px stroke falls outside the rectangle edge, so the outline may look thinner
		// at the border.
		strkPaint.setStrokeWidth(2);
	}

}
