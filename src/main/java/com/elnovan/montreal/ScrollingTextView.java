/*
 * TextView that always reports focus and ignores focus losses, so its text keeps scrolling.
 */
package com.elnovan.montreal;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Always report focus so the text keeps scrolling
    public boolean isFocused() {
        return true;
    }

    /**
     * Only focus gains reach TextView; a loss is dropped so it cannot stop the scrolling.
     */
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }

    }

    public void onWindowFocusChanged(boolean focused) {
        // Window focus follows the same rule: only gaining it is passed on.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }

    }
}
