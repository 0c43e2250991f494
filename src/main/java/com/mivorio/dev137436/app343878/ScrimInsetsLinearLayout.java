/*
 * A linear layout that paints a drawable over the strips covered by system-window insets. It takes
 * the drawable from the insetForeground attribute of the styleable it shares with
 * ScrimInsetsFrameLayout. fitSystemWindows records the insets, enables drawing only when a
 * drawable exists and posts a redraw; draw then fills the top, bottom, left and right strips after
 * the children. The drawable's callback points at this view only between attach and detach.
 */
package com.mivorio.dev137436.app343878;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    /**
     * One Rect reused for all four strips, so drawing does not allocate.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Stays null until fitSystemWindows runs, and until then draw adds nothing.
     */
    private Rect insetsRect;
    private LinearInsetsCallback insetsCallback;

    public interface LinearInsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs, defStyle);
    }

    /**
     * Loads the scrim drawable and keeps drawing off until insets arrive; a null TypedArray leaves
     * the drawable unset.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null) {
            return;
        }

        // The drawable must be read before recycle.
        scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        attributes.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if ((insetsRect != null) && (scrimDrawable != null)) {
            // Example: with a width of 720, a height of 1280, a left inset of 0 and a right inset
            // of 48, the right strip spans x 672 to 720 between the top and bottom insets, and the
            // left strip has zero width.
            int saveCount = canvas.save();
            // The canvas is moved by the scroll offset so the strips stay on the visible edges of
            // scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insetsRect.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insetsRect.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insetsRect.right, insetsRect.top, width, height - insetsRect.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy of the argument is kept so later edits to that Rect leave the strips alone;
        // returning true consumes the insets.
        insetsRect = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Setting the callback lets a changing drawable redraw this view; detach clears it so
            // a detached view is not held.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(LinearInsetsCallback callback) {
        insetsCallback = callback;
    }
}
