/*
 * Shows a drawable fitted and centred in the view, with a pinch zoom layered on top. updateMatrix
 * recomputes the base fit from the view and drawable sizes whenever either changes, then composes
 * it with zoomMatrix, which only the scale listener and resetZoom alter. Touches reach the gesture
 * detector only while zoom is enabled, and they still go on to normal dispatch. An outside scale
 * listener, if set, is told of each pinch after the zoom has been applied.
 */
package com.vallanex.motioneffectinphoto.View;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose matrix fits the bitmap in the view, then scales it by the zoom. While zoom is
 * enabled, pinches change the zoom around their focus.
 */
public class ZoomView extends ImageView {
    private static final float MAX_ZOOM = 8f;
    private final ScaleGestureDetector detector;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    private boolean zoomAtivado;
    private float zoom = 1f;
    private Matrix zoomMatrix = new Matrix();

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        detector = new ScaleGestureDetector(context, new ZoomScaleListener());
    }

    public void setZoomAtivado(boolean b) {
        zoomAtivado = b;
    }

    public void setScaleListener(ScaleGestureDetector.OnScaleGestureListener l) {
        scaleListener = l;
    }

    public float getZoomScale() {
        return zoom;
    }

    /**
     * Clearing the accumulated pinch matrix returns the image to the plain fit.
     */
    public void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        updateMatrix();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is passed on either way, so click and other handlers keep working during
        // pinches.
        if (zoomAtivado)
            detector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable d = getDrawable();
        // zoomMatrix is null while ImageView's constructor sets a drawable.
        if (d == null || zoomMatrix == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0)
            return;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // The smaller ratio fits the whole image. For example, a 1000x500 drawable in a 500x500
        // view gets s = 0.5, so it is 250 pixels tall and offset 125 pixels down.
        float s = Math.min(getWidth() / dw, getHeight() / dh);
        Matrix m = new Matrix();
        m.setScale(s, s);
        m.postTranslate((getWidth() - dw * s) / 2f, (getHeight() - dh * s) / 2f);
        // postConcat applies the pinch after the fit, so the pinch focus is in view coordinates.
        m.postConcat(zoomMatrix);
        setImageMatrix(m);
    }

    class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector d) {
            // The zoom is clamped to 1..MAX_ZOOM, and the matrix is scaled only by the ratio of
            // new to old zoom. At a limit that ratio is 1, so further pinching leaves the image
            // where it is.
            float z = Math.max(1f, Math.min(MAX_ZOOM, zoom * d.getScaleFactor()));
            zoomMatrix.postScale(z / zoom, z / zoom, d.getFocusX(), d.getFocusY());
            zoom = z;
            updateMatrix();
            if (scaleListener != null)
                scaleListener.onScale(d);
            return true;
        }
    }
}
