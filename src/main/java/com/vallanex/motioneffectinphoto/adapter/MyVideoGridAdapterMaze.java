/*
 * Turns a list of saved-video items into grid cells for the video list screen. Each getView fills
 * a recycled or new cell with a thumbnail, loaded by the image loader from the file path, and the
 * item's name. It binds two click listeners that capture the path and position and call back into
 * the owning activity: one opens the video, the other asks to confirm deletion. remove only drops
 * the item from the list and sends no change notification.
 */
package com.vallanex.motioneffectinphoto.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.vallanex.motioneffectinphoto.MazeMyVideoActivity;
import com.vallanex.motioneffectinphoto.R;

import java.util.List;

/**
 * Grid cells of the saved videos: thumbnail and name. A tap opens the video, the delete button
 * asks the activity to delete it.
 */
public class MyVideoGridAdapterMaze extends BaseAdapter {
    private MazeMyVideoActivity activity;
    /**
     * The list is held, not copied, so changes made by the activity and by remove are seen by
     * both.
     */
    private List<CreatedGridviewItemMaze> items;

    public MyVideoGridAdapterMaze(MazeMyVideoActivity activity, List<CreatedGridviewItemMaze> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift after a removal.
        return position;
    }

    public void remove(int position) {
        items.remove(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused as they come. Every view and listener in the cell is set again
        // below, so nothing from a previous item lingers.
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.maze_video_item, parent, false);
        CreatedGridviewItemMaze item = items.get(position);
        ImageLoader.getInstance().displayImage("file://" + item.getPath(), (ImageView) convertView.findViewById(R.id.videoThumb));
        ((TextView) convertView.findViewById(R.id.videoName)).setText(item.getName());
        // Listeners are rebuilt on each bind so that their captured position matches the item now
        // shown.
        convertView.setOnClickListener(new CellClickListener(item.getPath(), position, false));
        convertView.findViewById(R.id.btnDelete).setOnClickListener(new CellClickListener(item.getPath(), position, true));
        return convertView;
    }

    class CellClickListener implements View.OnClickListener {
        final String path;
        final int position;
        final boolean delete;

        CellClickListener(String path, int position, boolean delete) {
            this.path = path;
            this.position = position;
            this.delete = delete;
        }

        @Override
        public void onClick(View v) {
            // One class serves both the cell and the delete button; the flag picks which activity
            // method receives the path and position.
            if (delete)
                activity.confirmDelete(path, position);
            else
                activity.callIntent(path, position);
        }
    }
}
