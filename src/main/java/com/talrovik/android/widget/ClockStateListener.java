/*
 * Receives three lifecycle callbacks: start, stop, and finish events.
 */
package com.talrovik.android.widget;

public interface ClockStateListener {

	void onStart();

	void onStop();

	void onFinish();
}
