/*
 * Shows a picture fitted and centred in the view, lets the user pinch it between 1× and 4× of that
 * fitted size, and, only while zoomed, lets one finger pan it. All geometry lives in one matrix.
 * fitImageToView resets it, and zoomBy and onTouchEvent post scales and translations onto it.
 * keepInView corrects it after every change so the picture stays centred or covers the view's
 * edges, then applies it and tells the listener. getScrollPosition and getZoomedRect read
 * positions back through the matrix's inverse, in picture pixels.
 */
package com.ellatra.free.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that fits its picture inside itself, zooms it with a pinch and drags it with one
 * finger while zoomed. The picture is drawn through the image matrix. Zoom 1 is the fitted size.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final PointF mLast = new PointF();
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Zoom relative to the fitted scale, kept between 1 and MAX_ZOOM by zoomBy. It is never zero,
     * so setZoom can divide by it.
     */
    private float mZoom = 1f;
    private OnTouchImageViewListener mListener;

    /** Hears every change of the picture's zoom or position. */
    public interface OnTouchImageViewListener {
        void onMove();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        mListener = listener;
    }

    /** Scales the picture to fit inside the view, centred, and makes that zoom 1. */
    public void fitImageToView() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Takes the smaller ratio so the whole picture fits. A 200 × 100 picture in a 400 × 400
        // view gets min(2, 4) = 2 and is drawn at 400 × 200; keepInView then moves it 100 px down
        // to centre it. setScale also drops any earlier pan.
        float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        mMatrix.setScale(fit, fit);
        mZoom = 1f;
        keepInView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits on every resize, so any zoom or pan is lost whenever the view changes size.
        fitImageToView();
    }

    public float getCurrentZoom() {
        return mZoom;
    }

    public boolean isZoomed() {
        // The exact comparison works because zoomBy clamps back to exactly 1f when the user zooms
        // out past the fitted size.
        return mZoom != 1f;
    }

    /** Sets the zoom, 1 being the fitted size, about the view's centre. */
    public void setZoom(float zoom) {
        // zoomBy multiplies this factor back by mZoom, so the target is reached unless it is
        // clamped: setZoom(6) ends at 4 and setZoom(0.5) at 1.
        zoomBy(zoom / mZoom, getWidth() / 2f, getHeight() / 2f);
    }

    /** The point of the picture, in its own pixels, that lies at the centre of the view. */
    public PointF getScrollPosition() {
        float[] centre = { getWidth() / 2f, getHeight() / 2f };
        inverse().mapPoints(centre);
        return new PointF(centre[0], centre[1]);
    }

    /** The part of the picture, in its own pixels, that the view shows. */
    public RectF getZoomedRect() {
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        inverse().mapRect(rect);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Intersecting with the picture's own bounds drops the empty bands around a picture
            // that does not fill the view.
            rect.intersect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return rect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below already reflects a pinch that
        // this event started or ended.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            if (isZoomed() && !mScaleDetector.isInProgress()) {
                // Pans by the finger's movement since the previous event. mLast is updated on
                // every event, so consecutive moves add up: moves from 10 to −22 to −54 shift the
                // picture by −32 twice.
                mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
                keepInView();
            }
            mLast.set(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // Goes on from the finger that stays down.
            int stays = event.getActionIndex() == 0 ? 1 : 0;
            mLast.set(event.getX(stays), event.getY(stays));
            break;
        default:
            mLast.set(event.getX(), event.getY());
            break;
        }
        // Always claims the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the resulting zoom, then scales by the ratio actually applied. At zoom 3 a factor
        // of 2 gives 4, so the matrix scales by 4/3 around the focus point.
        float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
        mMatrix.postScale(zoom / mZoom, zoom / mZoom, focusX, focusY);
        mZoom = zoom;
        keepInView();
    }

    /**
     * Centres the picture on each side where it is smaller than the view, keeps the view's edges
     * covered where it is larger, then draws it and tells the listener.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Maps the picture's own bounds through the matrix to find where it currently sits on
            // screen.
            mMatrix.mapRect(bounds);
            mMatrix.postTranslate(shift(bounds.left, bounds.right, getWidth()),
                    shift(bounds.top, bounds.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
        if (mListener != null) {
            mListener.onMove();
        }
    }

    private static float shift(float start, float end, int size) {
        // Returns the translation along one axis. When the picture is no larger than the view it
        // is centred: start 10 and end 210 in a 400 px view give (400 − 10 − 210) / 2 = 90, which
        // puts it at 100–300.
        if (end - start <= size) {
            return (size - start - end) / 2;
        }
        // When the picture is larger and leaves a gap at the start, it is pulled back to 0.
        // Otherwise a gap at the end is closed: start −500 and end 300 in a 400 px view move it by
        // 100. With no gap on either side it is not moved.
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    /**
     * Builds a fresh matrix on every call, so callers can map points without changing mMatrix.
     */
    private Matrix inverse() {
        Matrix inverse = new Matrix();
        mMatrix.invert(inverse);
        return inverse;
    }
}
