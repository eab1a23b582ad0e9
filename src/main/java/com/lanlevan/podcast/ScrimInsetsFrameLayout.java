/*
 * FrameLayout that paints a scrim drawable over the four inset bands the window reports, such as
 * the area behind a translucent status bar. fitSystemWindows stores the insets, turns drawing on
 * only when a drawable exists, and schedules a redraw; draw then paints the top, bottom, left and
 * right strips over the children. The drawable's callback is bound to this view only while it is
 * attached to a window.
 */
package com.lanlevan.podcast;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Taken from index 0 of the styleable; stays null if no drawable is given.
     */
    private Drawable scrimDrawable;

    /**
     * One Rect reused for all four strips, so draw allocates nothing.
     */
    private Rect scrimBounds;
    /**
     * Null until the first fitSystemWindows call, and draw skips the scrim until then.
     */
    private Rect insetsRect;


    private FrameInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(final Context context,
                                  final AttributeSet attrs) {
        super(context, attrs);

        this.scrimBounds = new Rect();
        this.loadAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs,
                                  final int defStyle) {
        super(context, attrs, defStyle);
        this.scrimBounds = new Rect();
        this.loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // Index 0 below is the first attribute of this styleable array.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);


        if (a == null) {
            return;
        }
        this.scrimDrawable = a.getDrawable(0);
        // The TypedArray is recycled as soon as the drawable is read, and must not be used after
        // this.
        a.recycle();
        // Drawing stays off until insets arrive; fitSystemWindows turns it back on.
        this.setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        // The children are drawn first, so the scrim ends up on top of them.
        super.draw(canvas);
        final int width = this.getWidth();
        final int height = this.getHeight();


        if (insetsRect == null || scrimDrawable == null) {
            return;
        }
        final int sc = canvas.save();
        // Translating by the scroll offset keeps the strips fixed to the visible area while the
        // content scrolls.
        canvas.translate(this.getScrollX(), this.getScrollY());
        //DRAW TOP
        scrimBounds.set(0, 0, width, insetsRect.top);
        // Example: in a 1080x1920 view with insets top 63 and bottom 126, the top strip is
        // (0,0,1080,63) and the bottom strip is (0,1794,1080,1920).
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        //DRAW BOTTOM
        scrimBounds.set(0, height - insetsRect.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        //DRAW LEFT
        scrimBounds.set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        //DRAW RIGHT
        scrimBounds.set(width - insetsRect.right, insetsRect.top,
                width, height - insetsRect.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        canvas.restoreToCount(sc);

    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {

        // Copied, so later changes to the passed Rect do not affect the stored insets.
        this.insetsRect = new Rect(insets);

        this.setWillNotDraw(scrimDrawable == null);
        // Redraws on the next animation frame.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);


        // Returning true marks the insets as consumed, so they are not passed on to the children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets invalidations from the drawable, such as animation frames, redraw this view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            // Cleared on detach so the drawable no longer refers to this view.
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final FrameInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public interface FrameInsetsCallback {
    }
}
