/*
 * Adapts Track objects to list rows inflated from the layout id given at construction, reusing any
 * row the list recycles. The icon drawable comes from ResourceLookup.getInstance(), which
 * AppConfig.init sets.
 */
package com.app.data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.util.ResourceLookup;
import com.player.model.Track;
import com.see4soft.soundplayer.R;

import java.util.List;

/**
 * Rows of play lists or tracks: the icon named by the track's url tag, then name, artist, album.
 */
public class PlayListAdapter extends ArrayAdapter<Track> {
    private int layoutId;

    public PlayListAdapter(Context context, int layoutId, List<Track> tracks) {
        super(context, layoutId, tracks);
        this.layoutId = layoutId;
    }

    /**
     * Same result as getItem(position), so a position past the end of the list throws.
     */
    public Track getTrack(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Only inflated when no recycled row is passed in. attachToRoot is false since the
            // list view adds the row itself.
            row = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        Track track = getItem(position);
        // A null track leaves the row unbound and returns it as it came.
        if (track != null) {
            ((ImageView) row.findViewById(R.id.icon)).setImageResource(ResourceLookup.getInstance().getDrawableId(track.getUrl()));
            ((TextView) row.findViewById(R.id.name)).setText(track.getName());
            ((TextView) row.findViewById(R.id.artist)).setText(track.getArtist());
            ((TextView) row.findViewById(R.id.album)).setText(track.getAlbum());
        }
        return row;
    }
}
