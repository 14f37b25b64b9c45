/*
 * Renders one chat message row: the date, the body as plain text, and, for a photo or movie
 * attachment, a thumbnail in one shared image view with a click action. Most child views are
 * looked up once after inflation through onFinishInflate. bind then fills them from a TalkItem and
 * routes to bindPartnerMessage or bindUserMessage. A tap either calls back into the bound item,
 * which passes it on to its TalkItemListener, or starts a point activity with the attachment key.
 */
package com.cytevik.app.Talk;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytevik.app.MoviePointActivity;
import com.cytevik.app.PhotoPointActivity;
import com.cytevik.app.R;
import com.cytevik.app.data.ImageLoader;
import com.cytevik.app.data.ProfileUtils;

import java.util.Objects;

/** トークメッセージ行ビュー */
public class TalkRow extends LinearLayout {

    /**
     * The last item passed to bind. movieListener and photoListener act on this item when clicked,
     * not on the key they were created with.
     */
    TalkItem item;
    Context context;
    TextView labelDate;
    TextView labelBody;
    ImageView iconImage;
    ProgressBar iconProgress;
    ImageView photoImage;
    ProgressBar photoProgress;
    RelativeLayout fileLayout;

    public TalkRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Runs from onFinishInflate, so the child views exist; any id absent from the layout leaves
     * its field null. The sender icon views are looked up later, in bindPartnerMessage.
     */
    public void initViews() {
        labelDate = (TextView) this.findViewById(R.id.label_date);
        labelBody = (TextView) this.findViewById(R.id.label_body);
        photoImage = (ImageView) this.findViewById(R.id.image_view_file);
        photoProgress = (ProgressBar) this.findViewById(R.id.progress_icon_file);
        fileLayout = (RelativeLayout) this.findViewById(R.id.layout_file);
    }

    public void bind(TalkItem item) {
        this.item = item;

        if (labelDate != null && item.date != null && item.time != null) {
            // Shows the date above the time on two lines; skipped if either value is null.
            labelDate.setText(String.format("%s\n%s", item.date, item.time));
        }

        if (item.body != null) {
            try {
                // Each line separator becomes "<br/>" so Html.fromHtml keeps the breaks, and
                // toString drops any markup while keeping the text. If the separator property is
                // absent, requireNonNull throws and the body label stays as it was.
                String separator = System.getProperty("line.separator");
                Objects.requireNonNull(separator);
                String replaced = item.body.replaceAll(separator, "<br/>");
                Spanned spanned = Html.fromHtml(replaced);
                String bodyText = spanned.toString();
                if (labelBody != null) {
                    labelBody.setText(bodyText);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // Only "partner" gets the sender icon and lock handling. Every other log type, including
        // the empty default, goes to bindUserMessage.
        if (item.logType.equals("partner")) {
            bindPartnerMessage(item);
        } else {
            bindUserMessage(item);
        }
    }

    /** 自分のメッセージの添付ファイル表示 */
    public void bindUserMessage(TalkItem item) {
        // A flag of "0" means no attachment. Here any photoDelete other than "0" counts as
        // deleted, while bindPartnerMessage treats only "1" as deleted.
        if (!item.photoFlg.equals("0")) {
            // Photo and movie share photoImage, so when both flags are set, the movie branch below
            // overwrites the photo thumbnail.
            fileLayout.setVisibility(VISIBLE);
            if (item.photoDelete.equals("0")) {
                // Loads photoUrl into photoImage and passes its progress bar along. This method
                // sets no click listener for a photo.
                ImageLoader loader = new ImageLoader(photoImage, photoProgress, this.context, item.photoUrl);
                loader.setRounded(false);
                loader.start();
            } else {
                photoProgress.setVisibility(View.GONE);
                photoImage.setImageResource(R.drawable.delete_image);
            }
        }

        if (!item.movieFlg.equals("0")) {
            fileLayout.setVisibility(VISIBLE);
            photoProgress.setVisibility(View.GONE);
            if (item.movieDelete.equals("0")) {
                photoImage.setImageResource(R.drawable.talk_movie_img);
                // In the user branch a movie that is not deleted goes to MoviePointActivity with
                // check_type "11"; movieLock is not checked here.
                fileLayout.setOnClickListener(this.movieAppListener(item.movieKey));
            } else {
                photoImage.setImageResource(R.drawable.delete_movie);
            }
        }
    }

    /** 相手のメッセージのアイコン・添付ファイル表示 */
    public void bindPartnerMessage(TalkItem item) {
        // Errors while binding the icon, such as a missing view id, are swallowed so the
        // attachment part still runs.
        try {
            iconImage = (ImageView) this.findViewById(R.id.image_view_icon);
            iconProgress = (ProgressBar) this.findViewById(R.id.progress_icon);
            // A sender photo flag of "0" shows a gender icon from ProfileUtils and hides the
            // spinner; any other value loads the sender's profile image URL.
            if (item.senderPhotoFlg.equals("0")) {
                int resId = ProfileUtils.getGenderIcon(item.senderSex, item.senderAvatarId);
                iconImage.setImageResource(resId);
                iconProgress.setVisibility(View.GONE);
            } else {
                ImageLoader loader = new ImageLoader(iconImage, iconProgress, this.context, item.senderProfileUrl);
                loader.start();
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            if (!item.photoFlg.equals("0")) {
                fileLayout.setVisibility(VISIBLE);
                photoProgress.setVisibility(View.GONE);
                if (item.photoDelete.equals("1")) {
                    photoImage.setImageResource(R.drawable.delete_image);
                }
                if (!item.photoDelete.equals("1")) {
                    ImageLoader loader = new ImageLoader(photoImage, photoProgress, this.context, item.photoUrl);
                    loader.setRounded(false);
                    loader.start();
                    // A photoLock of "1" opens the photo through the item's listener; any other
                    // value sends the tap to PhotoPointActivity with the key and check_type "1".
                    if (item.photoLock.equals("1")) {
                        fileLayout.setOnClickListener(this.photoListener(item.photoKey));
                    } else {
                        fileLayout.setOnClickListener(this.photoLockedListener(item.photoKey));
                    }
                }
            }

            if (!item.movieFlg.equals("0")) {
                fileLayout.setVisibility(VISIBLE);
                photoProgress.setVisibility(View.GONE);
                if (item.movieDelete.equals("1")) {
                    photoImage.setImageResource(R.drawable.delete_movie);
                }
                if (!item.movieDelete.equals("1")) {
                    // Movies split the same way: a movieLock of "1" shows the "on" thumbnail and
                    // opens through the item's listener, while any other value shows the plain
                    // thumbnail and sends the tap to MoviePointActivity with check_type "11".
                    if (item.movieLock.equals("1")) {
                        photoImage.setImageResource(R.drawable.talk_movie_img_on);
                        fileLayout.setOnClickListener(this.movieListener(item.movieKey));
                    } else {
                        photoImage.setImageResource(R.drawable.talk_movie_img);
                        fileLayout.setOnClickListener(this.movieLockedListener(item.movieKey));
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /** ムービーアプリリスナー */
    public OnClickListener movieAppListener(final String apiKey) {
        // Builds a new intent on each tap. FLAG_ACTIVITY_NEW_TASK lets startActivity work even
        // when the context is not an Activity.
        return new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, MoviePointActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("check_type", "11");
                intent.putExtra("api_key", apiKey);
                context.startActivity(intent);
            }
        };
    }

    /** ムービーリスナー */
    public OnClickListener movieListener(final String movieKey) {
        return new OnClickListener() {
            public void onClick(View v) {
                // openMovie sends the bound item's movieKey, which matches the argument as long as
                // the row has not been bound again.
                item.openMovie();
            }
        };
    }

    /** ムービーロックリスナー */
    public OnClickListener movieLockedListener(final String movieKey) {
        // Builds the same intent as movieAppListener with the extras in the other order; used for
        // partner movies whose lock is not "1".
        return new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, MoviePointActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("api_key", movieKey);
                intent.putExtra("check_type", "11");
                context.startActivity(intent);
            }
        };
    }

    /** 写真リスナー */
    public OnClickListener photoListener(final String photoKey) {
        return new OnClickListener() {
            public void onClick(View v) {
                // Like movieListener, this opens through the bound item's listener rather than
                // using the photoKey argument.
                item.openPhoto();
            }
        };
    }

    /** 写真ロックリスナー */
    public OnClickListener photoLockedListener(final String photoKey) {
        return new OnClickListener() {
            public void onClick(View v) {
                // Used for a partner photo whose lock is not "1"; check_type is "1" here, against
                // "11" for movies.
                Intent intent = new Intent(context, PhotoPointActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("api_key", photoKey);
                intent.putExtra("check_type", "1");
                context.startActivity(intent);
            }
        };
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // initViews needs the inflated children, so it runs only after super.onFinishInflate.
        this.initViews();
    }
}
