/*
 * Adapts a list of FileEntry objects to list rows. Rows are inflated from the layout id given at
 * construction, and any row the list recycles is reused. Icons resolve through
 * ResourceLookup.getInstance(), which AppConfig.init sets.
 */
package com.app.base.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.base.common.FileEntry;
import com.app.base.common.Logger;
import com.app.util.ResourceLookup;
import com.see4soft.soundplayer.R;

import java.util.List;

/**
 * Rows of files and folders: the icon named by the entry's icon tag, its title, its item count or
 * size, and its date.
 */
public class FileListAdapter extends ArrayAdapter<FileEntry> {
    public static Logger logger = null;

    /**
     * Used by getView to inflate new rows. The same id also goes to the superclass constructor.
     */
    private int layoutId;

    public FileListAdapter(Context context, int layoutId, List<FileEntry> entries) {
        super(context, layoutId, entries);
        this.layoutId = layoutId;
    }

    /**
     * Same result as getItem(position), so a position outside the list throws as getItem does.
     */
    public FileEntry getEntry(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // A row is only inflated when the list has no recycled row to hand back. attachToRoot
            // is false because the list view attaches the row itself.
            row = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        FileEntry entry = getItem(position);
        // A null item skips all binding, and the row is returned as it came.
        if (entry != null) {
            ((ImageView) row.findViewById(R.id.icon)).setImageResource(ResourceLookup.getInstance().getDrawableId(entry.getIcon()));
            ((TextView) row.findViewById(R.id.title)).setText(entry.getTitle());
            ((TextView) row.findViewById(R.id.subtitle)).setText(entry.getSubtitle());
            ((TextView) row.findViewById(R.id.detail)).setText(entry.getDetail());
        }
        return row;
    }
}
