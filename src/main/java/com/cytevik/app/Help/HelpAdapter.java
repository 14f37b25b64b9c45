/*
 * Adapts a HelpItem list to the help ListView, building each row from the given layout and filling
 * in its title.
 */
package com.cytevik.app.Help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class HelpAdapter extends ArrayAdapter<HelpItem> {

    private final LayoutInflater inflater;
    private final int layoutResId;

    public HelpAdapter(Context context, int resId, List<HelpItem> objects) {

        super(context, resId, objects );
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = resId;
    }

    @Override
    public View getView(int position,View convertView, ViewGroup parent) {

        // The cast requires the layout's root element to be a HelpListRow; bind then sets the
        // title of the item at this position.
        HelpListRow view = (HelpListRow)inflater.inflate( layoutResId , null);
        HelpItem item = getItem(position);
        view.bind(item);
        return view;
    }
}
