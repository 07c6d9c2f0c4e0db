/*
 * Exports the project's loop as an MP4 from an AsyncTask. The constructor builds its own AnimMaze
 * and takes the project's resolution; setters may override duration, resolution, watermark and
 * callback before execute. onPreExecute shows a progress dialog, and doInBackground renders and
 * encodes each frame while publishing percent progress. onPostExecute dismisses the dialog,
 * registers the file with the media scanner, and reports either the file or the error text to the
 * callback. attach swaps the activity used by a later showProgress, and detach dismisses the
 * dialog and drops the activity.
 */
package com.vallanex.motioneffectinphoto.drawingMaze;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import com.vallanex.motioneffectinphoto.R;
import com.vallanex.motioneffectinphoto.extrasMaze.ProjectMaze;

import org.jcodec.api.android.AndroidSequenceEncoder;

import java.io.File;

/**
 * Renders the project's loop at the chosen size for the chosen duration and encodes it as an MP4.
 * Started with execute(path, watermarkBitmap).
 */
public class SaveMaze extends AsyncTask<Object, Integer, File> {
    public static final int FPS = 24;

    public interface SaveCallback {
        void onStart(int progress);

        void onProgress(int progress);

        void onSaved(File result);

        void onError(String result);
    }

    private Activity activity;
    private Context context;
    private AnimMaze anim;
    private ProjectMaze project;
    /**
     * Milliseconds of video; for example, 6000 at FPS 24 gives 144 frames.
     */
    private int frameDuration = 6000;
    private int resolution;
    private boolean watermark;
    private SaveCallback callback;
    private ProgressDialog progressDialog;
    private int progress;
    private String error;

    public SaveMaze(Activity activity, ProjectMaze project) {
        this.activity = activity;
        // The application context, unlike activity, is kept through detach and is used for the
        // media scan.
        this.context = activity.getApplicationContext();
        this.project = project;
        this.resolution = project.getResolution();
        this.anim = AnimMaze.create(project);
    }

    public void setFrameDuration(int frameDuration) {
        this.frameDuration = frameDuration;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public void setWatermark(boolean watermark) {
        this.watermark = watermark;
    }

    public void setCallback(SaveCallback callback) {
        this.callback = callback;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void detach() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
        // After this, showProgress needs attach first, since it builds the dialog from activity.
        activity = null;
    }

    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }

    public void showProgress() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(activity.getString(R.string.saving_video));
        progressDialog.setMax(100);
        // The dialog starts at the last published progress, so one shown again after attach
        // resumes where the task is.
        progressDialog.setProgress(progress);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPreExecute() {
        showProgress();
        if (callback != null)
            callback.onStart(0);
    }

    @Override
    protected File doInBackground(Object... params) {
        File file = new File((String) params[0]);
        // The bitmap is only dereferenced when watermark is set, so it may be null otherwise.
        Bitmap mark = (Bitmap) params[1];
        // The longer side gets the resolution; the other keeps the ratio, rounded to even.
        int w = project.getWidth(), h = project.getHeight();
        // For example, a 3000x2000 project at resolution 720 gives 720x480, and a 1000x1500 one
        // gives 2 * round(240) = 480 by 720.
        int width = w >= h ? resolution : 2 * Math.round(resolution * w / (2f * h));
        int height = w >= h ? 2 * Math.round(resolution * h / (2f * w)) : resolution;
        // Integer division drops a partial frame; for example, 2510 ms gives 60 frames.
        int frames = frameDuration * FPS / 1000;
        try {
            AndroidSequenceEncoder encoder = AndroidSequenceEncoder.createSequenceEncoder(file, FPS);
            // Frame numbers run on past the loop and renderFrame wraps them, so for example 144
            // frames play the 30-frame loop 4.8 times.
            for (int i = 0; i < frames; i++) {
                Bitmap frame = anim.renderFrame(i, width, height);
                if (watermark) {
                    // A bitmap created from a pixel array is immutable, and Canvas rejects that,
                    // so it is copied first.
                    if (!frame.isMutable())
                        frame = frame.copy(Bitmap.Config.ARGB_8888, true);
                    // The mark is a quarter of the frame's width, its height keeps the mark's own
                    // ratio, and it sits 8 pixels in from the bottom-right corner.
                    int markW = width / 4, markH = markW * mark.getHeight() / mark.getWidth();
                    new Canvas(frame).drawBitmap(mark, null, new Rect(width - markW - 8, height - markH - 8, width - 8, height - 8), null);
                }
                encoder.encodeImage(frame);
                // Percent done after this frame, reaching 100 on the last one. When frames is 0
                // the loop never runs and nothing is published.
                publishProgress((i + 1) * 100 / frames);
            }
            encoder.finish();
            return file;
        } catch (Exception e) {
            // Any failure, in encoding or rendering, ends the task with a null result and keeps
            // the message for onError.
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progress = values[0];
        if (progressDialog != null)
            progressDialog.setProgress(progress);
        if (callback != null)
            callback.onProgress(progress);
    }

    @Override
    protected void onPostExecute(File result) {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
        if (result == null) {
            if (callback != null)
                callback.onError(error);
            return;
        }
        // Scanning makes the new file visible to media store queries.
        MediaScannerConnection.scanFile(context, new String[]{result.getAbsolutePath()}, null, null);
        if (callback != null)
            callback.onSaved(result);
    }
}
