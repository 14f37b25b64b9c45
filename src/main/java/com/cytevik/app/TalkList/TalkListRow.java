/*
 * Renders one talk-list row from a TalkMessage. Inflation triggers onFinishInflate, which looks up
 * the child views once. bind then fills the texts, shows a bundled avatar or starts a background
 * download, sets the marker icons and switches between the menu and message sections by
 * layoutType. Child views absent from the layout stay null; bind's null checks skip them, and the
 * try block absorbs failures in the avatar views.
 */
package com.cytevik.app.TalkList;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytevik.app.R;
import com.cytevik.app.data.AppPrefs;
import com.cytevik.app.data.ImageLoader;
import com.cytevik.app.data.ProfileUtils;

/**
 * トーク一覧の行を描画するカスタムビュー。
 * layoutType が 1 のときメニュー行、それ以外のときメッセージ行（名前・アバター・ステータス等）を表示する。
 */
public class TalkListRow extends LinearLayout {
    /** ブロックアイコン。タップ時に ListView の項目クリックとして通知される */
    ImageView blockIcon;
    /** メニュー行レイアウト（layoutType == 1） */
    LinearLayout menuLayout;
    /** メッセージ行レイアウト（layoutType != 1） */
    LinearLayout messageLayout;

    /** 送信相手のアバター画像。プロフィール画像未設定時は性別・アバター ID に応じた画像を表示 */
    ImageView senderIcon;
    /** ロード中表示。画像の表示後に GONE */
    ProgressBar progressBar;
    /** 送信相手の名前 */
    TextView nameView;
    /** メッセージ本文（HTML をデコードして表示） */
    TextView messageView;
    /** 送信相手の地域名 */
    TextView areaView;
    /** 送信相手の年齢 */
    TextView ageView;

    /** 未読アイコン。readFlag != "1" のとき表示 */
    ImageView newIcon;
    /** 無料アイコン。unlimit == "1" のとき表示 */
    ImageView freeIcon;
    /** 添付ファイルアイコン。messageMediaFlag == "1" のとき表示 */
    ImageView attachmentIcon;

    /** お気に入りマーカーのレイアウト。favorite == "1" のとき VISIBLE */
    LinearLayout favoriteLayout;

    /** 親 Context。ImageLoader 生成時に渡す */
    Context context;

    /**
     * Two-argument constructor used when the row is inflated from XML. The context is kept for the
     * ImageLoader that bind starts.
     */
    public TalkListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        new AppPrefs(context);
    }

    /** レイアウトコンポーネントをレイアウト XML の R.id と紐付ける */
    public void findViews() {
        LinearLayout talk_list_row = findViewById(R.id.layout_message_row);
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
        menuLayout = findViewById(R.id.layout_talk_menu);
        messageLayout = findViewById(R.id.layout_talk_message);
        blockIcon = findViewById(R.id.image_view_talk_block);
    }

    /**
     * Each text view is set only when both the view and its value are non-null. A null value
     * leaves the view's earlier text in place.
     */
    public void bind(TalkMessage item) {
        String name = item.senderName;
        if (name != null) {
            // Html.fromHtml decodes markup and entities before display, e.g. a name of "A&amp;B"
            // is shown as "A&B".
            name = Html.fromHtml(name).toString();
            if (nameView != null) {
                nameView.setText(name);
            }
        }
        String message_body = item.body;
        if (message_body != null) {
            message_body = Html.fromHtml(message_body).toString();
            if (messageView != null) {
                messageView.setText(message_body);
            }
        }
        String sender_area_name = item.senderAreaName;
        if (areaView != null) {
            if (sender_area_name != null) {
                areaView.setText(sender_area_name);
            }
        }
        String sender_age = item.senderAge;
        if (ageView != null) {
            if (sender_age != null) {
                ageView.setText(sender_age);
            }
        }
        try {
            // A photo flag of "0" shows a bundled icon chosen from sex and avatar id and hides the
            // spinner at once. Any other value loads profileImageUrl in the background, and
            // ImageLoader hides the spinner when it finishes. Exceptions here, such as from a null
            // flag, are swallowed so the rest of the row still binds.
            if (item.senderPhotoFlag.equals("0")) {
                senderIcon.setImageResource(ProfileUtils.getGenderIcon(item.senderSex, item.senderAvatarId));
                progressBar.setVisibility(GONE);
            } else {
                new ImageLoader(senderIcon, progressBar, context, item.profileImageUrl).start();
            }
        } catch (Exception e) {
        }
        if (favoriteLayout != null) {
            if (item.favorite.equals("1")) {
                favoriteLayout.setVisibility(VISIBLE);
            } else {
                favoriteLayout.setVisibility(GONE);
            }
        }
        if (newIcon != null) {
            // A read item ("1") hides the new icon with INVISIBLE, which keeps its space so
            // neighbouring views don't shift. The favorite marker uses GONE instead and collapses.
            if (item.readFlag.equals("1")) {
                newIcon.setVisibility(View.INVISIBLE);
            } else {
                newIcon.setVisibility(VISIBLE);
            }
        }
        if (attachmentIcon != null) {
            if (item.messageMediaFlag.equals("1")) {
                attachmentIcon.setVisibility(VISIBLE);
            } else {
                attachmentIcon.setVisibility(View.INVISIBLE);
            }
        }
        if (freeIcon != null) {
            if (item.unlimit.equals("1")) {
                freeIcon.setVisibility(VISIBLE);
            } else {
                freeIcon.setVisibility(View.INVISIBLE);
            }
        }
        // layoutType is an Integer compared with 1 by unboxing. A value of 1 shows only the menu
        // section; any other value shows only the message section.
        if (item.layoutType == 1) {
            if (messageLayout != null) {
                messageLayout.setVisibility(GONE);
            }
            if (menuLayout != null) {
                menuLayout.setVisibility(VISIBLE);
            }
        } else {
            if (menuLayout != null) {
                menuLayout.setVisibility(GONE);
            }
            if (messageLayout != null) {
                messageLayout.setVisibility(VISIBLE);
            }
        }
    }

    /** レイアウト XML 読み込み直後に自動的に呼ばれ、子ビューを初期化する */
    @Override
    protected void onFinishInflate() {
        // Calling findViews here sets the child fields before the adapter calls bind on the
        // freshly inflated row.
        super.onFinishInflate();
        findViews();
    }
}
