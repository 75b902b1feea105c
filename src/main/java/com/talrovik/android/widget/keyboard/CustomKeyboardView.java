/*
 * A KeyboardView whose show() and hide() switch its visibility; GONE also frees the space it takes
 * in the layout.
 */
package com.talrovik.android.widget.keyboard;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * The PIN clock's on-screen keypad, placed in the login layouts, which can be shown and hidden.
 */
public class CustomKeyboardView extends KeyboardView {

    /**
     * The two-argument constructor is the one that layout inflation calls.
     */
    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
