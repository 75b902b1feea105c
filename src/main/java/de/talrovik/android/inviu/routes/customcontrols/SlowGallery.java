/*
 * This Gallery ignores fling gestures: onFling returns false without calling Gallery's
 * implementation, so a fling never starts a scroll, and other touch handling stays with Gallery.
 */
package de.talrovik.android.inviu.routes.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Special gallery class that won't respond on flings
 */
public class SlowGallery extends Gallery {

	public SlowGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
