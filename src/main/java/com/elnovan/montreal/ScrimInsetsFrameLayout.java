/*
 * Frame layout that paints a scrim drawable over the four inset strips, on top of its children,
 * once the window hands it system insets. initAttributes reads the drawable and turns drawing off,
 * and fitSystemWindows stores the insets and turns drawing back on only when a drawable exists, so
 * draw paints the scrim only after both are known.
 */
package com.elnovan.montreal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Reused for each strip on every draw, so painting allocates nothing per frame.
     */
    private Rect scratchRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initAttributes(context, attrs, defStyle);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAttributes(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Index 0 of the styleable holds the scrim drawable; the TypedArray is recycled as soon as
        // it has been read.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null) {
            return;
        }

        this.scrimDrawable = attributes.getDrawable(0);
        attributes.recycle();
        // Nothing is drawn until insets arrive in fitSystemWindows.
        this.setWillNotDraw(true);
    }

    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        // Asks for a redraw on the next animation frame so the new insets show.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so the children do not receive them.
        return true;
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        // Paint the scrim over the top, bottom, left and right insets
        if (this.insets != null && this.scrimDrawable != null) {
            int state = canvas.save();
            // Shifting by the scroll offset keeps the scrim fixed to the visible area when the
            // content scrolls.
            canvas.translate(this.getScrollX(), this.getScrollY());
            this.scratchRect.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scratchRect);
            this.scrimDrawable.draw(canvas);
            this.scratchRect.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scratchRect);
            this.scrimDrawable.draw(canvas);
            // The side strips span only the space between the top and bottom strips, so the
            // corners are not painted twice; for example, 1080x1920 with insets top 63, bottom 126
            // and left 0 gives a left strip of (0,63,0,1794), which is empty.
            this.scratchRect.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scratchRect);
            this.scrimDrawable.draw(canvas);
            this.scratchRect.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scratchRect);
            this.scrimDrawable.draw(canvas);
            // Undoes the translation for later drawing.
            canvas.restoreToCount(state);
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // The callback lets the drawable invalidate this view when it changes; it is cleared
            // on detach so the drawable holds no reference to a detached view.
            this.scrimDrawable.setCallback(this);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
