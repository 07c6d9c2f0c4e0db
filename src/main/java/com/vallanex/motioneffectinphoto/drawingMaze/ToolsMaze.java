/*
 * Binds the editor's tool bar and owns the freeze mask. The constructor wires seven buttons to
 * modes 1 to 7, plus the brush bar and the loop-frame bar. create also stores the instance
 * statically, so captureBitmap can hand out its mask to code that holds no reference. Clicks and
 * bar moves become MazeToolsListener calls, and several public methods call the listener too, so
 * setListener must come before them or any click. drawBrush and drawEraser paint the mask in image
 * pixels, and updateBitmap composites it onto frames; the frame size it records also sets the size
 * a new mask is created at.
 */
package com.vallanex.motioneffectinphoto.drawingMaze;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.vallanex.motioneffectinphoto.R;
import com.vallanex.motioneffectinphoto.extrasMaze.StrokeMaze;

/**
 * The tool bar (one button per mode 1-7, the brush-size bar and the loop-frame bar) and the freeze
 * mask, kept at image size. Modes: 0 none, 1 motion arrow, 2 anchor, 3 mask brush, 4 selection
 * shape, 5 motion path, 6 mask eraser, 7 zoom.
 */
public class ToolsMaze {
    /**
     * Entry i of BUTTONS and of ICONS belongs to mode i + 1, so the two arrays must keep the same
     * length and order.
     */
    private static final int[] BUTTONS = {R.id.toolMotion, R.id.toolAnchor, R.id.toolMask,
            R.id.toolShape, R.id.toolPath, R.id.toolEraser, R.id.toolZoom};
    private static final int[] ICONS = {R.drawable.tool_motion, R.drawable.tool_anchor, R.drawable.tool_mask,
            R.drawable.tool_shape, R.drawable.tool_path, R.drawable.tool_eraser, R.drawable.tool_zoom};
    /**
     * Each create replaces this, so captureBitmap follows the newest tool bar.
     */
    private static ToolsMaze current;

    private final Activity activity;
    private MazeToolsListener listener;
    private final ImageButton[] buttons = new ImageButton[BUTTONS.length];
    private final SeekBar brushBar, frameBar;
    private final View controls;
    /**
     * Starts on the motion arrow; 0 means no tool is selected.
     */
    private int mode = 1;
    private int brushSize;
    private boolean previewing, shapeVisible, rectEnabled, moveEnabled;
    private Bitmap mask;
    private int frameWidth, frameHeight;
    private final RectF shape = new RectF();
    private float shapeScale = 1f;

    private ToolsMaze(Activity a) {
        activity = a;
        // The first child of the tool bar is the part that setControlsVisible hides and shows.
        controls = ((ViewGroup) a.findViewById(R.id.toolBar)).getChildAt(0);
        for (int i = 0; i < BUTTONS.length; i++) {
            buttons[i] = a.findViewById(BUTTONS[i]);
            buttons[i].setOnClickListener(new ToolClickListener(i + 1));
        }
        brushBar = a.findViewById(R.id.brushBar);
        brushBar.setOnSeekBarChangeListener(new BrushBarListener());
        // Taken as it is; later changes pass through BrushBarListener.
        brushSize = brushBar.getProgress();
        frameBar = a.findViewById(R.id.frameBar);
        // Bar positions 0..LOOP_FRAMES-1 map one to one onto loop frames.
        frameBar.setMax(AnimMaze.LOOP_FRAMES - 1);
        frameBar.setOnSeekBarChangeListener(new FrameBarListener());
        // The frame bar stays disabled until a preview starts.
        setPreviewAvailable(false);
        showMode();
    }

    public static ToolsMaze create(Activity activity) {
        current = new ToolsMaze(activity);
        return current;
    }

    public void setListener(MazeToolsListener l) {
        listener = l;
    }

    public int getMode() {
        return mode;
    }

    public int getBrushSize() {
        return brushSize;
    }

    /**
     * A fixed 128 of 255, about half opacity, for the mask overlay.
     */
    public static int getAlpha() {
        return 128;
    }

    private void showMode() {
        for (int i = 0; i < buttons.length; i++)
            buttons[i].setAlpha(mode == i + 1 ? 1f : 0.5f);
    }

    public void setPreviewBitmap(Bitmap b) {
        // Kept as a mutable copy, so brush strokes never write into the caller's bitmap.
        mask = b.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static Bitmap captureBitmap() {
        return current == null ? null : current.mask;
    }

    public MaskFilter createMaskFilter(float zoom) {
        // The blur radius is a quarter of the on-image brush size, at least 1. For example, brush
        // 40 at zoom 2 gives 5.
        return new BlurMaskFilter(Math.max(1f, brushSize / zoom / 4f), BlurMaskFilter.Blur.NORMAL);
    }

    private Paint brushPaint(float zoom) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.RED);
        p.setMaskFilter(createMaskFilter(zoom));
        return p;
    }

    /**
     * x, y and the radius are in image pixels; dividing the screen brush size by zoom keeps the
     * dot the same apparent size at any zoom.
     */
    public void drawBrush(float x, float y, float zoom) {
        if (mask == null)
            mask = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        new Canvas(mask).drawCircle(x, y, brushSize / zoom / 2f, brushPaint(zoom));
    }

    public void drawEraser(float x, float y, float zoom) {
        // With no mask there is nothing to erase.
        if (mask == null)
            return;
        Paint p = brushPaint(zoom);
        // DST_OUT removes mask alpha where the blurred disc lands, leaving soft edges.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        new Canvas(mask).drawCircle(x, y, brushSize / zoom / 2f, p);
    }

    public void setDrawing(boolean b) {
        // Only the end of drawing is reported.
        if (!b)
            listener.onToolStopped();
    }

    /**
     * Draws the tinted mask and the visible selection shape onto the frame.
     */
    public void updateBitmap(Bitmap frame, float zoom) {
        frameWidth = frame.getWidth();
        frameHeight = frame.getHeight();
        Canvas c = new Canvas(frame);
        if (mask != null) {
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setAlpha(getAlpha());
            // The mask is scaled to the frame's bounds, so a mask of another size still covers the
            // whole frame.
            c.drawBitmap(mask, null, new Rect(0, 0, frameWidth, frameHeight), p);
        }
        if (!shapeVisible)
            return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.GREEN);
        p.setStyle(Paint.Style.STROKE);
        // Line width follows the same 1/200-of-the-longer-side rule as strokes, times shapeScale.
        p.setStrokeWidth(Math.max(frameWidth, frameHeight) / 200f * shapeScale);
        if (rectEnabled)
            c.drawRect(shape, p);
        if (moveEnabled)
            c.drawCircle(shape.right, shape.bottom, p.getStrokeWidth() * 3, p);
    }

    public void updateShape(StrokeMaze start, StrokeMaze end, float scale) {
        // The corners are the start points of the two strokes.
        shape.set(start.getStartX(), start.getStartY(), end.getStartX(), end.getStartY());
        shapeScale = scale;
        // Showing a shape turns on both the outline and the handle.
        shapeVisible = true;
        rectEnabled = true;
        moveEnabled = true;
    }

    public void setShapeVisible(boolean b) {
        shapeVisible = b;
    }

    public void setRectEnabled(boolean b) {
        rectEnabled = b;
    }

    public void setMoveEnabled(boolean b) {
        moveEnabled = b;
    }

    public void setPreviewAvailable(boolean b) {
        frameBar.setEnabled(b);
    }

    public void setFrameCount(int i) {
        // Set in code, so FrameBarListener sees fromUser false and sends no onFrameSelected.
        frameBar.setProgress(i);
    }

    public void startPreview() {
        previewing = true;
        setPreviewAvailable(true);
        listener.onPlayStarted();
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void resetTool() {
        // The reset action ends a running preview first; only when none is running does it reset
        // the tool.
        if (previewing) {
            previewing = false;
            setPreviewAvailable(false);
            listener.onPlayStopped();
        } else {
            listener.onToolReset();
        }
    }

    public void finishEdit() {
        listener.onStrokesCommitted();
    }

    public void clearState() {
        // Dropping the mask means the next drawBrush starts a blank one.
        mask = null;
        shapeVisible = false;
        listener.onToolClosed();
    }

    public void setControlsVisible(boolean b) {
        controls.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        if (!b)
            listener.onToolHidden();
    }

    class ToolClickListener implements View.OnClickListener {
        final int buttonMode;

        ToolClickListener(int m) {
            buttonMode = m;
        }

        @Override
        public void onClick(View v) {
            // Tapping the active tool switches to mode 0 instead.
            if (mode == buttonMode) {
                mode = 0;
                showMode();
                listener.onToolCancelled();
                return;
            }
            mode = buttonMode;
            showMode();
            // The zoom tool gets no icon preview. Other tools report the change, then a preview
            // made of the current bar frame and their icon.
            if (mode == 7) {
                listener.onZoomToolSelected();
            } else {
                listener.onToolChanged();
                listener.onIconPreview(frameBar.getProgress(),
                        BitmapFactory.decodeResource(activity.getResources(), ICONS[mode - 1]));
            }
        }
    }

    class BrushBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Brush size has a floor of 2 pixels, also applied to changes made in code, which then
            // return before any preview.
            brushSize = Math.max(2, progress);
            if (!fromUser)
                return;
            // The preview disc shows the blurred brush at zoom 1, brushSize pixels square.
            Bitmap disc = Bitmap.createBitmap(brushSize, brushSize, Bitmap.Config.ARGB_8888);
            new Canvas(disc).drawCircle(brushSize / 2f, brushSize / 2f, brushSize / 2f, brushPaint(1f));
            listener.onBrushPreview(brushSize, disc);
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    }

    class FrameBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Dragging reports each frame live, and releasing reports the final one once through
            // onFrameChanged.
            if (fromUser)
                listener.onFrameSelected(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            listener.onFrameChanged(bar.getProgress());
        }
    }

    public interface MazeToolsListener {
        void onPlayStarted();

        void onFrameSelected(int frame);

        void onIconPreview(int frame, Bitmap bmp);

        void onPlayStopped();

        void onFrameChanged(int frame);

        void onBrushPreview(int size, Bitmap bmp);

        void onToolCancelled();

        void onToolChanged();

        void onZoomToolSelected();

        void onToolReset();

        void onToolStopped();

        void onToolHidden();

        void onToolClosed();

        void onStrokesCommitted();
    }
}
