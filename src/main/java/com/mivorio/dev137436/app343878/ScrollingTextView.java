/*
 * A TextView that always reports itself as focused and ignores losing focus or window focus, so a
 * marquee set on it keeps scrolling.
 */
package com.mivorio.dev137436.app343878;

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

    @Override
    public boolean isFocused() {
        // TextView runs its marquee only while focused, so reporting focus at all times keeps it
        // moving even when another view holds focus.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focusGained, int direction, Rect previouslyFocusedRect) {
        // Only gains reach TextView; a loss is dropped so scrolling does not stop.
        if (focusGained) {
            super.onFocusChanged(focusGained, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // A window losing focus is swallowed in the same way, so the marquee does not pause.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
