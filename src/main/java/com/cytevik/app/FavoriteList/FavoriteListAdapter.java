/*
 * Adapter that gives each FavoriteInfo its own freshly inflated FavoriteListRow and lets the row
 * fill itself in.
 */
package com.cytevik.app.FavoriteList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * FavoriteListRow を利用するアダプタ.
 */
public class FavoriteListAdapter extends ArrayAdapter<FavoriteInfo> {

    private final LayoutInflater inflater;
    private final int layoutResId;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param layoutResId 適用レイアウトリソースID
     */
    public FavoriteListAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused. Inflation runs the
        // row's onFinishInflate, so its child views are found before bind is called.
        FavoriteListRow row = (FavoriteListRow) inflater.inflate(layoutResId, null);
        FavoriteInfo info = this.getItem(position);
        row.bind(info);
        return row;
    }

}
