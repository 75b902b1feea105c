/*
 * Holds the coordinates of one drag event with its DragEvent action code, and renders both as a
 * readable line for logging; the coordinates are fixed at construction, while the action is set
 * afterwards through the package-private setter.
 */
package de.talrovik.widget;

import android.view.DragEvent;

/**
 * Custom drag action point object, used to store necessary data about drag / drop actions.
 */
public class DragActionPoint {


	private float x, y;
	/**
	 * Stays 0 until setAction is called, and toString reports that value as undefined.
	 */
	private int action;

	public DragActionPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	void setAction(int action) {
		this.action = action;
	}

	int getAction() {
		return action;
	}

	float getX() {
		return x;
	}

	float getY() {
		return y;
	}

	@Override
	public String toString() {
		String text = "";
		switch (getAction()) {

		case DragEvent.ACTION_DRAG_STARTED:
			text += "action: started";
			break;
		case DragEvent.ACTION_DRAG_ENTERED:
			text += "action: entered";
			break;
		case DragEvent.ACTION_DRAG_LOCATION:
			text += "action: location";
			break;
		case DragEvent.ACTION_DRAG_EXITED:
			text += "action: exited";
			break;
		case DragEvent.ACTION_DROP:
			text += "action: drop";
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			text += "action: ended";
			break;
		default:
			text += "action: undefined";
			break;
		}
		text += ", x: " + x + ", y: " + y;
		return text;
	}
}
