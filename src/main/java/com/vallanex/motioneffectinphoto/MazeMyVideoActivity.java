/*
 * Shows the app's saved videos in a grid and lets the user open or delete them. Display_Grid
 * queries MediaStore for videos whose stored path contains the images_folder string, newest _id
 * first. It builds a content URI and file path for each row and keeps only rows whose file still
 * exists. The result goes into the static mItems list, which MyVideoGridAdapterMaze displays.
 * confirmDelete removes a file after a yes/no dialog and drops its item from the adapter on
 * success. callIntent opens MazeVideoViewActivity for one video. A banner is shown only when
 * Utility.isOnline reports a connection.
 */
package com.vallanex.motioneffectinphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.vallanex.motioneffectinphoto.Utility.Utility;
import com.vallanex.motioneffectinphoto.adapter.CreatedGridviewItemMaze;
import com.vallanex.motioneffectinphoto.adapter.MyVideoGridAdapterMaze;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MazeMyVideoActivity extends Activity {
    /**
     * Static list rebuilt empty on each onCreate and filled by Display_Grid; the adapter is built
     * over it.
     */
    public static List<CreatedGridviewItemMaze> mItems;
    MyVideoGridAdapterMaze adapter;
    ImageView btnback;
    /**
     * Cursor from managedQuery, so the activity manages its lifecycle rather than this code
     * closing it.
     */
    Cursor ecursor;
    ImageLoader imageLoader;
    GridView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maze_myvideo);
        mItems = new ArrayList<>();
        this.list = findViewById(R.id.list);
        this.btnback = findViewById(R.id.btnbackpress1);
        this.btnback.setOnClickListener(new BackButtonListener());
        initImageLoader();
        Display_Grid();
        initBanner();
    }

    private void initBanner() {
        LinearLayout ln_adView = findViewById(R.id.banner_container);
        // The banner is skipped entirely when offline.
        if (Utility.isOnline(getApplicationContext())) {
            Utility.bannerAd(getApplicationContext(), ln_adView);
        }
    }

    class BackButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            MazeMyVideoActivity.this.onBackPressed();
        }
    }

    private void initImageLoader() {
        // Weak memory cache plus memory and disk caching, RGB_565 bitmaps using 2 bytes per pixel
        // instead of 4, and a 400 ms fade-in.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCache(new WeakMemoryCache()).defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(400)).build()).build();
        this.imageLoader = ImageLoader.getInstance();
        // Configures the process-wide ImageLoader singleton.
        this.imageLoader.init(config);
    }

    public void Display_Grid() {
        String[] projection = {"_id", "_data", "_display_name", "_size", "duration", "date_added"};
        // The % wrappers match the folder name anywhere in the path: folder "X" matches
        // /storage/emulated/0/X/a.mp4 and any other path containing X. _id DESC lists the newest
        // rows first.
        this.ecursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "_data like ? ", new String[]{"%" + getResources().getString(R.string.images_folder) + "%"}, "_id DESC");
        this.ecursor.moveToFirst();
        // An empty result skips the loop, so the grid gets an empty list.
        if (this.ecursor.moveToFirst()) {
            do {
                // Appends the row id, e.g. id 57 gives the video content URI ending in /57.
                Uri videoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, getLong(this.ecursor));
                String imageName = this.ecursor.getString(this.ecursor.getColumnIndexOrThrow("_display_name"));
                // Resolves the file path through a second query per row.
                File file = new File(getRealPathFromURI(getApplicationContext(), videoUri));
                // Skips MediaStore rows whose file has been removed from disk.
                if (file.exists()) {
                    mItems.add(new CreatedGridviewItemMaze(imageName, videoUri.toString(), getRealPathFromURI(getApplicationContext(), videoUri)));
                }
            } while (this.ecursor.moveToNext());
        }
        this.adapter = new MyVideoGridAdapterMaze(this, mItems);
        this.list.setAdapter(this.adapter);
    }

    private String getLong(Cursor ecursor) {
        // Concatenation turns the long id into its decimal string, e.g. 57 becomes "57".
        return "" + ecursor.getLong(ecursor.getColumnIndexOrThrow("_id"));
    }

    /**
     * Reads the _data column of the first row; getColumnIndexOrThrow throws
     * IllegalArgumentException if the column is absent, and finally closes the cursor on every
     * exit.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {"_data"};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * pos must be the item's index in the adapter's list, since it is used to remove the item
     * after deletion.
     */
    public void confirmDelete(final String videopath, final int pos) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Confirm !!!");
        alertDialog.setMessage("Are you sure to delete this video?");
        alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    File video = new File(videopath);
                    // The item is removed from the grid only when the file existed and delete
                    // returned true.
                    if (video.exists() && video.delete()) {
                        MazeMyVideoActivity.this.adapter.remove(pos);
                        MazeMyVideoActivity.this.adapter.notifyDataSetChanged();
                    }
                    // The path is scanned even if deletion failed, so MediaStore is refreshed for
                    // it in either case.
                    MediaScannerConnection.scanFile(MazeMyVideoActivity.this.getApplicationContext(), new String[]{video.getAbsolutePath()}, null, null);
                    MazeMyVideoActivity.this.getApplicationContext().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(video)));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MazeMyVideoActivity.this.getApplicationContext(), "Unable To delete video", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // NO just cancels the dialog; nothing is deleted.
        alertDialog.setNegativeButton("NO", new CancelDialogListener());
        alertDialog.show();
    }

    class CancelDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    }

    /**
     * Passes the video URL, an origin tag of "other", and the grid position to the viewer.
     */
    public void callIntent(String url, int pos) {
        Intent mintent = new Intent(this, MazeVideoViewActivity.class);
        mintent.putExtra("videourl", url);
        mintent.putExtra("fromactivity", "other");
        mintent.putExtra("pos", pos);
        startActivity(mintent);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling the superclass back handling.
        finish();
    }

    @Override
    public void onDestroy() {
        Log.e("Banner", "Destroy");
        super.onDestroy();
    }
}
