/*
 * Holds one talk-list entry as display-ready strings, with defaults that apply until loadFrom
 * copies values from a parsed response map. TalkListRow.bind reads the public fields directly.
 * layoutType, set through setLayoutType, picks between the menu and message row layouts.
 */
package com.cytevik.app.TalkList;

import java.util.Map;

public class TalkMessage {
    /** 1行表示タイプ。1: メニュー行、それ以外: メッセージ行 */
    public Integer layoutType = 0;
    /** メッセージ本文（HTML をデコードして表示） */
    public String body = "";
    /** 既読フラグ。"1" = 既読、"0" = 未読 */
    public String readFlag = "0";
    /** API キー */
    public String apiKey = "";
    /** アクションタイプ */
    public String actionType = "";
    /** お気に入りフラグ。"0" = 未、"1" = お気に入り */
    public String favorite = "0";
    /** 無料フラグ */
    public String unlimit = "0";
    /** 送信相手の表示名 */
    public String senderName = "ゲスト";
    /** 送信相手の性別 */
    public String senderSex = "";
    /** 送信相手の年齢 */
    public String senderAge = "";
    /** 送信相手のアバター ID。プロフィール画像未設定時のアバター表示に使用 */
    public String senderAvatarId = "";
    /** 送信相手の地域名 */
    public String senderAreaName = "非公開";
    /** プロフィール画像フラグ。"0" = 未設定、それ以外 = 設定済み */
    public String senderPhotoFlag = "0";
    /** メディアフラグ。"1" のとき写真または動画メッセージ */
    public String messageMediaFlag = "0";
    /** プロフィール画像の URL */
    public String profileImageUrl;

    public TalkMessage() {
    }

    /**
     * Only keys present in the map overwrite fields, so a missing key keeps its default, and a
     * null map changes nothing. A key present with a null value copies null into the field. Most
     * values are cast to String, so the map must hold strings, as JsonResponseParser's parse
     * methods produce. For example, {"read_flg":"1","message_movie_flg":"1"} sets readFlag and
     * messageMediaFlag to "1" and leaves senderAreaName at its default.
     */
    public void loadFrom(Map<String, Object> attr) {
        if (attr == null) {
            return;
        }
        if (attr.containsKey("log_type")) {
            String log_type = (String) attr.get("log_type");
        }
        if (attr.containsKey("body")) {
            this.body = (String) attr.get("body");
        }
        if (attr.containsKey("reg_date")) {
            String reg_date = (String) attr.get("reg_date");
        }
        if (attr.containsKey("format_date")) {
            String format_date = (String) attr.get("format_date");
        }
        if (attr.containsKey("read_flg")) {
            this.readFlag = (String) attr.get("read_flg");
        }
        if (attr.containsKey("api_key")) {
            this.apiKey = (String) attr.get("api_key");
        }
        if (attr.containsKey("action_type")) {
            this.actionType = (String) attr.get("action_type");
        }
        if (attr.containsKey("favorite")) {
            this.favorite = (String) attr.get("favorite");
        }
        if (attr.containsKey("like")) {
            String like = (String) attr.get("like");
        }
        if (attr.containsKey("unlimit")) {
            this.unlimit = (String) attr.get("unlimit");
        }
        if (attr.containsKey("sender_name2")) {
            this.senderName = (String) attr.get("sender_name2");
        }
        if (attr.containsKey("sender_sex")) {
            this.senderSex = (String) attr.get("sender_sex");
        }
        if (attr.containsKey("sender_age")) {
            this.senderAge = (String) attr.get("sender_age");
        }
        if (attr.containsKey("sender_height")) {
            String sender_height = (String) attr.get("sender_height");
        }
        if (attr.containsKey("sender_type")) {
            String sender_type = (String) attr.get("sender_type");
        }
        if (attr.containsKey("sender_job")) {
            String sender_job = (String) attr.get("sender_job");
        }
        if (attr.containsKey("sender_avatar_id")) {
            this.senderAvatarId = (String) attr.get("sender_avatar_id");
        }
        if (attr.containsKey("sender_photo_id")) {
            String sender_photo_id = (String) attr.get("sender_photo_id");
        }
        if (attr.containsKey("sender_photo_hash")) {
            String sender_photo_hash = (String) attr.get("sender_photo_hash");
        }
        if (attr.containsKey("sender_area_name")) {
            this.senderAreaName = (String) attr.get("sender_area_name");
        }
        if (attr.containsKey("sender_sex_text")) {
            String sender_sex_text = (String) attr.get("sender_sex_text");
        }
        if (attr.containsKey("sender_photo_flg")) {
            this.senderPhotoFlag = (String) attr.get("sender_photo_flg");
        }
        // profileImageUrl has no default, so it stays null unless this key is present. TalkListRow
        // requests it only when senderPhotoFlag is not "0".
        if (attr.containsKey("sender_profile_image_url2")) {
            this.profileImageUrl = (String) attr.get("sender_profile_image_url2");
        }
        // The photo and movie flags merge into one media flag, which either being "1" turns on.
        // Nothing here resets it to "0", so calling loadFrom again on the same object can only
        // turn it on.
        if (attr.containsKey("message_photo_flg")) {
            if (attr.get("message_photo_flg").equals("1")) {
                this.messageMediaFlag = "1";
            }
        }
        if (attr.containsKey("message_movie_flg")) {
            if (attr.get("message_movie_flg").equals("1")) {
                this.messageMediaFlag = "1";
            }
        }
    }

    /**
     * Callers pass 1 for a menu row; any other value gives a message row.
     */
    public void setLayoutType(Integer layoutType) {
        this.layoutType = layoutType;
    }

    public void setUserId(String id) {
    }

    public void setPosition(Integer position) {
    }

    public void setUserKey(String key) {
    }

    public void setUserPassword(String password) {
    }
}
