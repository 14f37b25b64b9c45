/*
 * Draws one search result as a row. Its child views are looked up once after inflation, through
 * onFinishInflate calling bindViews, and then filled by bind each time ThumbnailAdapter shows the
 * row. bind chooses between a default gender icon and an image load, sets the age and sex text,
 * and toggles the favorite marker and check box. Every child except the thumbnail and progress bar
 * is null-checked, so layouts without them still bind.
 */
package com.cytevik.app.Search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytevik.app.R;
import com.cytevik.app.data.ImageLoader;
import com.cytevik.app.data.ProfileUtils;

public class ThumbnailRow extends LinearLayout {

    CheckBox checkBox;
    ImageView thumbnailView;
    LinearLayout favoriteLayout;
    ProgressBar progressBar;
    TextView ageView;
    TextView sexView;

    Context context;


    public ThumbnailRow (Context context, AttributeSet attrs) {
        super(context, attrs);
	    this.context = context;
    }


    public void bindViews() {

        checkBox = (CheckBox) findViewById(R.id.checkbox_edit);
        thumbnailView = (ImageView) findViewById(R.id.label_thumb);
        favoriteLayout = (LinearLayout) findViewById(R.id.layout_favorite);
        progressBar = (ProgressBar) findViewById(R.id.progress_icon);
        ageView = (TextView) findViewById(R.id.text_view_age);
        sexView = (TextView) findViewById(R.id.text_view_sex);

    }

    public void bind(final SearchResultItem item) {

        try {

            // A photoFlag of "0" means the icon is chosen from the sex text and avatar id and the
            // spinner is hidden. Otherwise ImageLoader is given the views and URL, and the
            // progress bar is not touched here.
            if (item.photoFlag.equals("0")) {

                int imageDefaultResId = ProfileUtils.getGenderIcon(item.senderSexText, item.avatarId);
                thumbnailView.setImageResource(imageDefaultResId);

                progressBar.setVisibility(View.GONE);

            } else {

	            new ImageLoader(thumbnailView, progressBar, context, item.profileImageUrl).start();
            }

        } catch (Exception ex) {
            // Any failure in the image step, including a null photoFlag, is printed, and the text
            // and flags below are still applied.
            ex.printStackTrace();
        }

        if (ageView != null) {

            if (item.age != null) {
                ageView.setText(item.age);
            }

        }

        if (sexView != null) {

            if (item.senderSexText != null) {

                sexView.setText(item.senderSexText);

            }

        }
	
	    if (favoriteLayout != null) {
	
		    if (item.favorite.equals("1")) {
			
			    favoriteLayout.setVisibility(View.VISIBLE);
			
		    }
		
		    else {
			
			    favoriteLayout.setVisibility(View.GONE);
			
		    }
		
	    }
	
	    if (checkBox != null) {
	
		    if (item.checkVisible == 1) {
			
			    checkBox.setVisibility(View.VISIBLE);
			
		    }
		
		    else {
			
			    checkBox.setVisibility(View.GONE);
			
		    }
		
	    }
	
	    // A checkedFlag of 1 unchecks the box once and is then reset to 0. A new item starts at 1,
	    // so its first bind clears the box, and later binds of the same item keep whatever the
	    // user ticked.
	    if (checkBox != null) {
	
		    if (item.checkedFlag == 1) {
			
			    checkBox.setChecked(false);
			
		    }
		    
		    item.checkedFlag = 0;
		
	    }
	
	    if (checkBox != null) {
	
		    checkBox.setOnClickListener(new OnClickListener() {
			
			    @Override
			    public void onClick(View arg0) {
			
				    // Only ever set to 1 here, and nothing in this row clears it.
				    item.clicked = 1;
			
			    }
		
		    });
		
	    }

    }


    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        bindViews();

    }

}
