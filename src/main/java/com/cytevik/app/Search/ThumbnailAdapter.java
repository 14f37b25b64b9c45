package com.cytevik.app.Search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Keeps one row per position in rows and ignores convertView. Each position keeps its own view,
 * which is rebound on every call.
 */
public class ThumbnailAdapter extends ArrayAdapter<SearchResultItem> {

    private final LayoutInflater inflater;
    private final int layoutResource;
    private final ArrayList<ThumbnailRow> rows;


    public ThumbnailAdapter(Context context, int rowId) {
        super(context, rowId);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResource = rowId;
        rows = new ArrayList<ThumbnailRow>();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ThumbnailRow row;

        // The first request for a position inflates a row and stores it at that index; later
        // requests reuse that row. A position past the end first fills the gap with empty slots.
        if (rows.size() <= position || rows.get(position) == null) {

            row = (ThumbnailRow) inflater.inflate(layoutResource, null);

            while (rows.size() <= position) rows.add(null);
            rows.set(position, row);

        } else {

            row = rows.get(position);
        }

        SearchResultItem item = getItem(position);

        row.bind(item);

        return row;
    }



}
