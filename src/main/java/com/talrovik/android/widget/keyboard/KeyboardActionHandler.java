/*
 * Routes KeyboardView key events to the PinClockWidget and to the activity's focused view. Only
 * onKey acts; the other listener methods are empty.
 */
package com.talrovik.android.widget.keyboard;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.EditText;

import com.talrovik.android.widget.PinClockWidget;

/**
 * Key presses of the PIN keypad (R.xml.keyboard): a digit key puts its digit into the focused PIN
 * box, the cancel key cancels the widget and the login key clocks in.
 */
public class KeyboardActionHandler implements KeyboardView.OnKeyboardActionListener {

    private final Activity activity;
    private final PinClockWidget widget;

    public KeyboardActionHandler(Activity activity, PinClockWidget widget) {
        this.activity = activity;
        this.widget = widget;
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // The special keys are checked first; any other code is treated as a character code.
        if (primaryCode == Keyboard.KEYCODE_CANCEL) {
            widget.onFinish();
        } else if (primaryCode == Keyboard.KEYCODE_DONE) {
            widget.clockIn();
        } else {
            // Focus is read on every press, so the digit goes to whichever box has focus; if the
            // focused view is not an EditText, or nothing has focus, the key is dropped.
            View focused = activity.getCurrentFocus();
            if (focused instanceof EditText) {
                // each box holds one digit; the widget moves the focus on to the next box
                ((EditText) focused).setText(String.valueOf((char) primaryCode));
            }
        }
    }

    // The keypad sends no text and has no swipe or press actions.

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
