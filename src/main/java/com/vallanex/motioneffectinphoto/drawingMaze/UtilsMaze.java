/*
 * Static helpers for the editor: color and tinted-drawable lookup, a folder under external
 * storage, the power-of-two sample size for decoding large images, the EXIF rotation of an image
 * read through the content resolver, fixed-size thumbnails, a short toast, a store link and a
 * permission request flow. Only the permission flow spans more than one call. requestPermissions
 * either runs the callback at once or ends in ActivityCompat.requestPermissions, called directly
 * or from a dialog's OK button, and the activity then receives the outcome.
 */
package com.vallanex.motioneffectinphoto.drawingMaze;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.widget.Toast;

import com.vallanex.motioneffectinphoto.MazeEditActivity;
import com.vallanex.motioneffectinphoto.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UtilsMaze {
    /**
     * Both sides of the thumbnail in pixels; extractThumbnail scales and center-crops the bitmap
     * to a 200x200 square.
     */
    private static final int THUMBNAIL_SIZE = 200;

    public static int getColor(Context context, int res) {
        return ContextCompat.getColor(context, res);
    }

    public static Drawable getTintedDrawable(Context context, int res, int color) {
        // mutate() gives this drawable its own state, so the color filter does not tint other
        // drawables loaded from the same resource.
        Drawable d = AppCompatResources.getDrawable(context, res).mutate();
        // SRC_IN keeps the drawable's alpha and replaces the color of every visible pixel, so the
        // shape stays and only the color changes.
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return d;
    }

    /**
     * The folder name under external storage, created when missing.
     */
    public static File getFolder(String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        // The File is returned whether or not mkdirs created anything; mkdirs also returns false
        // when the folder already exists.
        folder.mkdirs();
        return folder;
    }

    /**
     * The largest power of two that keeps both decoded sides at least reqWidth x reqHeight.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // Images already within the requested size keep sample size 1, that is, full resolution.
        if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
            // Doubling stops before either decoded side would drop below the request. Example:
            // 4000x3000 with 1000x1000 requested: 2000x1500 passes, so 2; 1000x750 fails on
            // height, so the result stays 2.
            while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
                sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * The EXIF orientation of the image in degrees: 0, 90, 180 or 270.
     */
    public static int getRotation(Uri uri, Context context) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            // Any tag value other than the three plain rotations yields 0, including the mirrored
            // ones and a missing tag, which reads as ORIENTATION_NORMAL.
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } finally {
            // The stream is closed here even when ExifInterface throws while reading it.
            in.close();
        }
    }

    public static Bitmap createThumbnail(Context context, Bitmap bmp, String name) {
        return ThumbnailUtils.extractThumbnail(bmp, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    public static void showMinimumDurationWarning(Activity activity) {
        Toast.makeText(activity, "Minimum: 6 " + activity.getString(R.string.seconds), Toast.LENGTH_SHORT).show();
    }

    public static void openProfessionalVersion(Activity activity) {
        try {
            // Opens the store's details page for the package name with .pro appended; when no
            // activity handles the market scheme, the exception is caught and nothing opens.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName() + ".pro")));
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Calls the callback at once when every permission is granted. Otherwise asks for them, after
     * a dialog with title and message where Android says a rationale should be shown; the
     * activity's onRequestPermissionsResult then calls the callback.
     */
    public static void requestPermissions(Activity activity, String[] permissions, String title, String message, int requestCode, MazeEditActivity.PermissionCallback callback) {
        // granted holds only if every permission is granted; rationale becomes true if any one of
        // them needs a rationale.
        boolean granted = true, rationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                granted = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                rationale = true;
        }
        // Granted is checked first, so a fully granted set never shows the dialog. Example: two
        // permissions, one granted and one denied with a rationale due: granted is false and
        // rationale true, so the dialog shows and the request waits for OK. The dialog has only an
        // OK button, so closing it any other way requests nothing.
        if (granted)
            callback.onPermissionGranted();
        else if (rationale)
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new RequestClickListener(activity, permissions, requestCode))
                    .create().show();
        else
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Keeps the arguments of the first request so the dialog's OK button can repeat exactly that
     * request; which button was pressed is not checked.
     */
    static class RequestClickListener implements DialogInterface.OnClickListener {
        final Activity activity;
        final String[] permissions;
        final int requestCode;

        RequestClickListener(Activity activity, String[] permissions, int requestCode) {
            this.activity = activity;
            this.permissions = permissions;
            this.requestCode = requestCode;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
