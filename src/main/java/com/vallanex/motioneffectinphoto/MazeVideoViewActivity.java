/*
 * Plays the video at the path given in the "videourl" extra, with on-screen media controls. On
 * back, it opens one of two screens depending on the "fromactivity" extra and then finishes
 * itself.
 */
package com.vallanex.motioneffectinphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a saved video. Back returns to the video list when opened from it, else to the main
 * screen.
 */
public class MazeVideoViewActivity extends Activity {
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maze_videoview);
        videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("videourl"));
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        // Only the exact string "other" selects the video list. A missing extra is null, which
        // equals on the literal handles without throwing, so it falls to the main screen.
        Class<?> target = "other".equals(getIntent().getStringExtra("fromactivity")) ? MazeMyVideoActivity.class : MazeMainActivity.class;
        // CLEAR_TOP reuses an instance of the target already in the task and closes the screens
        // above it, rather than stacking a new copy; finish then removes this player.
        startActivity(new Intent(getApplicationContext(), target).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
