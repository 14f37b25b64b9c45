/*
 * List row view for one favorite. onFinishInflate looks up its child views once, and bind then
 * fills them from a FavoriteInfo. Names and board text are decoded from HTML, and the avatar is
 * either a gender icon or a picture fetched by ImageLoader. The favorite, new, attachment and free
 * icons are shown or hidden by flag strings that equal "1" or not.
 */
package com.cytevik.app.FavoriteList;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytevik.app.R;
import com.cytevik.app.data.AppPrefs;
import com.cytevik.app.data.ImageLoader;
import com.cytevik.app.data.ProfileUtils;

/**
 * お気に入り一覧画面の行の Viewクラス.
 */
public class FavoriteListRow extends LinearLayout {

    Context context;
    LinearLayout favoriteLayout;
    TextView nameView;
    TextView messageView;
    TextView areaView;
    TextView ageView;
    ImageView attachmentIcon;
    ImageView newIcon;
    ImageView freeIcon;
    ImageView senderIcon;
    ProgressBar progressBar;

    public FavoriteListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        new AppPrefs(context);

    }

    /**
     * Looks up child views by ID. Any that the layout lacks stay null, which bind checks before
     * touching the text and flag views.
     */
    public void bindViews() {
        LinearLayout messageRowLayout = findViewById(R.id.layout_message_row);
        favoriteLayout = findViewById(R.id.layout_favorite);
        nameView = findViewById(R.id.text_view_name);
        messageView = findViewById(R.id.text_view_message);
        areaView = findViewById(R.id.text_view_area);
        ageView = findViewById(R.id.text_view_age);
        progressBar = findViewById(R.id.progress_icon);
        senderIcon = findViewById(R.id.sender_icon);
        attachmentIcon = findViewById(R.id.image_view_attachment);
        freeIcon = findViewById(R.id.image_view_free);
        newIcon = findViewById(R.id.image_view_new);
        LinearLayout talkMenuLayout = findViewById(R.id.layout_talk_menu);
        LinearLayout talkMessageLayout = findViewById(R.id.layout_talk_message);
        ImageView blockImageView = findViewById(R.id.image_view_talk_block);
    }

    /**
     * Fields that are null leave the matching text as it was.
     */
    public void bind (FavoriteInfo info) {
        String raw;
        String decoded;
        if (info.sender_name != null) {
            raw = info.sender_name;
            // Html.fromHtml turns markup and entities into plain text; for example "&amp;" becomes
            // "&".
            decoded = Html.fromHtml(raw).toString();
            if (nameView != null) {
                nameView.setText(decoded);
            }
        }
        if (info.sender_board_text != null) {
            raw = info.sender_board_text;
            decoded = Html.fromHtml(raw).toString();
            if (messageView != null) {
                messageView.setText(decoded);
            }
        }
        if (areaView != null) {
            if (info.sender_area_name != null) {
                areaView.setText(info.sender_area_name);
            }
        }
        if (ageView != null) {
            if (info.sender_age != null) {
                ageView.setText(info.sender_age);
            }
        }
        // Any exception in this block, such as one from a null photo flag, is dropped, so the flag
        // icons below are still set.
        try {
            // Photo flag "0" means no picture: a built-in icon chosen from sex and avatar ID is
            // shown and the spinner hidden. Otherwise ImageLoader fetches the profile image URL
            // into senderIcon, using progressBar.
            if (info.sender_photo_flg.equals("0")) {
                senderIcon.setImageResource(
                        ProfileUtils.getGenderIcon(
                                info.sender_sex, info.sender_avatar_id));
                progressBar.setVisibility(GONE);
            } else {
                ImageLoader imageLoader = new ImageLoader(
                        senderIcon,
                        progressBar,
                        this.context,
                        info.sender_profile_image_url
                );
                imageLoader.start();
            }
        } catch(Exception e) {

        }

        if(favoriteLayout != null) {
            // The favorite mark uses GONE and takes no space when off. The other icons use
            // INVISIBLE and keep their space, so the row layout does not shift.
            if(info.favorite.equals("1")) {
                favoriteLayout.setVisibility(VISIBLE);
            } else {
                favoriteLayout.setVisibility(GONE);
            }
        }

        if(newIcon != null) {
                // The new icon shows for any read_flg other than "1".
                if(info.read_flg.equals("1")) {
                    newIcon.setVisibility(INVISIBLE);
                } else {
                    newIcon.setVisibility(VISIBLE);
                }
        }

        if(attachmentIcon != null) {
            if(info.has_media.equals("1")) {
                attachmentIcon.setVisibility(VISIBLE);
            } else {
                attachmentIcon.setVisibility(INVISIBLE);
            }
        }

        if(freeIcon != null) {
            if(info.unlimit.equals("1")) {
                freeIcon.setVisibility(VISIBLE);
            } else {
                freeIcon.setVisibility(INVISIBLE);
            }
        }

    }

    /**
     * Runs once the row's XML children exist, the earliest point at which bindViews can find them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }
}
