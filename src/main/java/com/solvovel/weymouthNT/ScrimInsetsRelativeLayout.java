/*
 * Lays out children as a RelativeLayout does, then paints one scrim drawable over the
 * system-window insets on all four edges, over the children. At inflation the drawable is read
 * from the styleable set named for ScrimInsetsFrameLayout. Each call to fitSystemWindows copies
 * the new insets and posts a redraw, and draw uses that copy to paint the top, bottom, left and
 * right bands. Drawing is enabled only once insets exist and a scrim was found. The scrim's
 * callback is set to this view only while the view is attached.
 */
package com.solvovel.weymouthNT;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}.
 */

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Rect insets;
    private Drawable scrim;
    private Rect tempRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {

        // The scrim drawable sits at index 0; the TypedArray is recycled immediately after it is
        // read.
        final TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }

        scrim = array.getDrawable(0);
        array.recycle();

        // Drawing stays disabled until insets arrive through fitSystemWindows.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // The scroll translation keeps the bands pinned to the visible edges; restoreToCount
            // removes it after painting.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            // Example: width 1440, height 2560, inset top 96 and bottom 192 give a top band (0, 0,
            // 1440, 96) and a bottom band (0, 2368, 1440, 2560).
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            // Side bands cover only y 96 to 2368 in that example, the space between the top and
            // bottom bands, so no corner is painted twice.
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Copying means later edits to the passed rectangle leave the stored insets unchanged; the
        // true result reports the insets as handled.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding the callback lets the drawable's invalidations redraw this view until it is
        // cleared on detach.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final InsetsCallback callback) {
        this.insetsCallback = callback;
    }


    public interface InsetsCallback {
    }
}
