/*
 * Drives the image through a single Matrix with ScaleType.MATRIX. fitImage resets it to a centred
 * fit whenever the drawable or the view size changes. A pinch scales it about the pinch focus, and
 * a one-finger drag translates it. After each change keepInView shifts the mapped image so it
 * stays centred or fills the view. mZoom tracks the zoom relative to the fit, so clamping is done
 * on it rather than on matrix values.
 */
package com.brivivex.meotalk.View;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image, zooms it with two fingers up to setMaxZoom and pans it with one.
 */
public class TouchImageView extends ImageView {

    private final Matrix mMatrix = new Matrix();
    private final PointF mLast = new PointF();
    private final ScaleGestureDetector mScaleDetector;
    private float mMaxZoom = 3f;
    private float mZoom = 1f;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: mZoom 2.5, scale factor 1.5, max 3 gives zoom 3 and factor 1.2.
                // Pinching in below the fit gives zoom 1, so the image never shrinks below fitted.
                float zoom = Math.max(1f, Math.min(mZoom * detector.getScaleFactor(), mMaxZoom));
                float factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout the width is 0 and fitImage returns early; this call fits the image once
        // the size is known, and again after a rotation.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on from the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLast.set(event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
                    keepInView();
                }
                // Updated even during a pinch, so the first pan step after the pinch starts from
                // where the finger is now.
                mLast.set(event.getX(), event.getY());
                break;
        }
        return true;
    }

    // Zoom 1 is the whole image fitted and centred in the view.
    private void fitImage() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;

        mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }

    // Centres a side smaller than the view, and keeps a larger side from leaving a gap at an edge.
    private void keepInView() {
        Drawable d = getDrawable();
        if (d == null)
            return;

        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        mMatrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float offset(float start, float end, float viewSize) {
        // Example with a view 1000 wide: an image mapped to 200..800 is smaller, so the shift is
        // (1000-600)/2-200 = 0. An image at 50..1550 is larger and starts inside the view, so the
        // shift is -50 and its left edge meets the view's. An image at -100..1500 covers the view
        // and is not moved.
        if (end - start <= viewSize)
            return (viewSize - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        if (end < viewSize)
            return viewSize - end;
        return 0;
    }
}
