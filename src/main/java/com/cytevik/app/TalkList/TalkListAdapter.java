/*
 * Adapts TalkMessage items for a ListView. Each getView inflates a row, binds the item to it, and
 * routes a tap on the row's block icon back to the ListView as an item click.
 */
package com.cytevik.app.TalkList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cytevik.app.R;

/**
 * トーク一覧の ArrayAdapter。
 * ListView の 1行分のビュー（TalkListRow）を生成・返却する。
 */
public class TalkListAdapter extends ArrayAdapter<TalkMessage> {
    private final LayoutInflater inflater;
    private final int layoutResId;

    public TalkListAdapter(Context context, int resourceId) {
        super(context, resourceId);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = resourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The layout's root must be a TalkListRow or this cast throws. A fresh row is inflated on
        // every call, so nothing bound for an earlier item carries over.
        TalkListRow row = (TalkListRow) inflater.inflate(layoutResId, null);
        TalkMessage item = getItem(position);
        row.bind(item);
        // The id argument is the block icon's view id, so the list's OnItemClickListener can tell
        // a block tap from a plain row tap. parent must be a ListView.
        row.blockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ((ListView) parent).performItemClick(view, position, R.id.image_view_talk_block);
            }
        });
        return row;
    }
}
