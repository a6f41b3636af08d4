/*
 * Resizes itself so its content keeps a set width-to-height ratio, either fitting inside the space
 * it is offered or zooming to cover it. setAspectRatio and setResizeMode store their values and
 * call requestLayout, and onMeasure applies them on the next layout pass. It measures normally
 * first and then measures again with exact sizes only when the ratios differ by more than the
 * tolerance.
 */
package com.pelrotec.livetv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** FrameLayout that resizes itself to match the video aspect ratio (fit or zoom). */
public class ScaleFrameLayout extends FrameLayout {
    /**
     * Tolerance for relative mismatch: when the ratio of content to view is within 1% of 1, the
     * first measurement stays as it is.
     */
    private static final float MAX_DEFORMATION = 0.01f;

    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FILL = 1;
    public static final int RESIZE_MODE_ZOOM = 4;

    private float videoAspectRatio = 0f;
    private int resizeMode = RESIZE_MODE_FIT;

    public ScaleFrameLayout(Context context) {
        super(context);
    }

    public ScaleFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio) {
        this.videoAspectRatio = aspectRatio;
        requestLayout();
    }

    public void setResizeMode(int resizeMode) {
        // Any value other than ZOOM or FILL is stored as FIT.
        this.resizeMode = resizeMode == RESIZE_MODE_ZOOM ? RESIZE_MODE_ZOOM
                : resizeMode == RESIZE_MODE_FILL ? RESIZE_MODE_FILL : RESIZE_MODE_FIT;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (resizeMode == RESIZE_MODE_FILL) return;
        // A ratio of zero or less means none has been set, so the normal measurement is kept.
        if (videoAspectRatio <= 0f) return;

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (width <= 0 || height <= 0) return;

        float viewAspectRatio = (float) width / height;
        // Example: content ratio 16/9 ≈ 1.778 in a 1000x1000 view gives 1.778/1.0 - 1 = 0.778.
        // That is above zero, so the content is relatively wider than the view.
        float aspectDeformation = videoAspectRatio / viewAspectRatio - 1f;
        if (Math.abs(aspectDeformation) <= MAX_DEFORMATION) return;

        int targetWidth = width;
        int targetHeight = height;
        // ZOOM enlarges one side to cover the view (1000 wide becomes 1777), while FIT shrinks the
        // other side to stay inside (1000 high becomes 562).
        if (resizeMode == RESIZE_MODE_ZOOM) {
            if (aspectDeformation > 0f) {
                targetWidth = (int) (height * videoAspectRatio);
            } else {
                targetHeight = (int) (width / videoAspectRatio);
            }
        } else {
            if (aspectDeformation > 0f) {
                targetHeight = (int) (width / videoAspectRatio);
            } else {
                targetWidth = (int) (height * videoAspectRatio);
            }
        }

        // The int casts can truncate to 0 for tiny sizes; in that case the first measurement is
        // kept.
        if (targetWidth > 0 && targetHeight > 0) {
            // Measuring again with EXACTLY specs sets this view's measured size to the target and
            // lays the children out at that size.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(targetHeight, View.MeasureSpec.EXACTLY));
        }
    }
}
