/*
 * Builds chat rows for a list of TalkItem objects. It uses the user layout when an item's log type
 * is "user" and the other layout otherwise. The TalkRow inflated for each position is cached and
 * bound again to its item on every getView call.
 */
package com.cytevik.app.Talk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/** トークアダプタ */
public class TalkAdapter extends ArrayAdapter<TalkItem> {

    private final LayoutInflater inflater;
    private final TalkRow[] rowCache;
    private final int userLayout;
    private final int otherLayout;

    public TalkAdapter(Context context, int userLayout, int otherLayout, List<TalkItem> items) {
        super(context, userLayout, otherLayout, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.userLayout = userLayout;
        this.otherLayout = otherLayout;
        // The cache has one slot per item, sized when the adapter is built. Rows are reused by
        // position from this cache, not from convertView.
        this.rowCache = new TalkRow[items.size()];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TalkRow row = null;
        if (rowCache[position] == null) {
            int layout;
            if (getItem(position).getLogType().equals("user")) {
                layout = userLayout;
            } else {
                layout = otherLayout;
            }
            row = (TalkRow) inflater.inflate(layout, null);
            rowCache[position] = row;
        } else {
            row = rowCache[position];
        }
        row.bind(getItem(position));
        return row;
    }
}
