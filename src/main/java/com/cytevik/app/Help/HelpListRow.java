/*
 * Row view for the help list. onFinishInflate looks up the title label once the row's children
 * exist, and bind writes an item's title into it, so bind works only on an inflated row.
 */
package com.cytevik.app.Help;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevik.app.R;

public class HelpListRow extends LinearLayout {

    TextView titleView;

    public HelpListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindViews() {

        titleView = (TextView)findViewById(R.id.label_title);

    }

    public void bind(HelpItem item)
    {
        titleView.setText(item.title);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        bindViews();
    }
}
