/*
 * Stand-in for com.google.android.material.floatingactionbutton.FloatingActionButton of the
 * Material Components library, whose resources do not link with the aapt used here. A plain
 * ImageButton: the app only finds it, shows or hides it and listens for clicks.
 */
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
