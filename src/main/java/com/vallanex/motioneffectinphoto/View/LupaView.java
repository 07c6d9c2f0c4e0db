/*
 * Draws a circular magnifier. setSource supplies the bitmap and zoom, and moveTo supplies the
 * centre point in that bitmap's pixels; each call invalidates the view. onDraw maps that point to
 * the view centre, clips to a circle, and adds a white ring and crosshair. Nothing is drawn until
 * a source is set.
 */
package com.vallanex.motioneffectinphoto.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The magnifier: an enlarged round crop of the frame around a point in image pixels.
 */
public class LupaView extends View {
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private Bitmap source;
    private float zoom = 1f, pointX, pointY;

    public LupaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        borderPaint.setColor(Color.WHITE);
    }

    public void setSource(Bitmap frame, float zoom) {
        source = frame;
        this.zoom = zoom;
        invalidate();
    }

    public void moveTo(float x, float y) {
        pointX = x;
        pointY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (source == null)
            return;
        float r = Math.min(getWidth(), getHeight()) / 2f;
        // The crop spans a sixth of the frame's longer side, divided by the zoom.
        float s = 2 * r / (Math.max(source.getWidth(), source.getHeight()) / 6f / zoom);
        clip.reset();
        clip.addCircle(r, r, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        // Black fills the parts of the circle where the crop runs past the frame's edges.
        canvas.drawColor(Color.BLACK);
        // Read the three transforms bottom-up: the point is moved to the origin, enlarged by s,
        // then placed at the circle centre.
        canvas.translate(r, r);
        canvas.scale(s, s);
        canvas.translate(-pointX, -pointY);
        canvas.drawBitmap(source, 0, 0, bitmapPaint);
        // Restoring before the ring and crosshair keeps them unscaled and unclipped.
        canvas.restore();
        // The ring is inset by 2 so the 3-pixel stroke is not cut off at the view edge.
        canvas.drawCircle(r, r, r - 2, borderPaint);
        canvas.drawLine(r - 10, r, r + 10, r, borderPaint);
        canvas.drawLine(r, r - 10, r, r + 10, borderPaint);
    }
}
