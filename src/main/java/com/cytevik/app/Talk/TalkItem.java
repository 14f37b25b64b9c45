/*
 * Holds one chat message and its sender's details as strings. applyMessage and applySender fill it
 * from response maps, and it passes photo and movie opens to a TalkItemListener. The constructor's
 * defaults stay for any key a map lacks, so a bare item reads as a message with no attachment,
 * both locks at "1" and no sender photo. TalkRow reads the fields directly when it binds.
 */
package com.cytevik.app.Talk;

import java.util.Map;

/** トークアイテム */
public class TalkItem {
    public String logType;
    public String date;
    public String time;
    public String body;
    public String photoKey;
    public String photoLock;
    public String photoUrl;
    public String photoDelete;
    public String photoFlg;
    public String movieKey;
    public String movieLock;
    public String movieFlg;
    public String movieDelete;
    public String senderSex;
    public String senderAvatarId;
    public String senderPhotoFlg;
    public String senderProfileUrl;
    /**
     * Receives openPhoto and openMovie calls. It must be set with setListener before either is
     * called, since both dereference it.
     */
    public TalkItemListener listener;

    /**
     * Every field except photoUrl and listener starts non-null, so TalkRow can call equals on the
     * flags without a null check unless a map later stores null.
     */
    public TalkItem() {
        this.senderSex = "";
        this.senderAvatarId = "";
        this.senderPhotoFlg = "0";
        this.senderProfileUrl = "";
        this.logType = "";
        this.body = "";
        this.date = "";
        this.time = "";
        this.photoKey = "";
        this.photoLock = "1";
        this.photoUrl = null;
        this.photoFlg = "0";
        this.photoDelete = "0";
        this.movieKey = "";
        this.movieLock = "1";
        this.movieFlg = "0";
        this.movieDelete = "0";
    }

    public void openMovie() {
        // Passes this item's current movieKey; a tap on a partner movie in TalkRow ends up here.
        this.listener.openMovie(this.movieKey);
    }

    public void openPhoto() {
        this.listener.openPhoto(this.photoKey);
    }

    /** ログタイプ取得 */
    public String getLogType() {
        return this.logType;
    }

    /** リスナー設定 */
    public void setListener(TalkItemListener listener) {
        this.listener = listener;
    }

    /** メッセージデータ反映 */
    public void applyMessage(Map<String, Object> data) {
        // A null map leaves every field unchanged.
        if (data == null) {
            return;
        }
        // Each key that is present overwrites only its own field, and absent keys keep their prior
        // value. A present key mapped to null stores null, and a non-String value throws
        // ClassCastException at the cast.
        if (data.containsKey("log_type")) {
            this.logType = (String) data.get("log_type");
        }
        if (data.containsKey("body")) {
            this.body = (String) data.get("body");
        }
        if (data.containsKey("date")) {
            this.date = (String) data.get("date");
        }
        if (data.containsKey("time")) {
            this.time = (String) data.get("time");
        }
        if (data.containsKey("photo_key")) {
            this.photoKey = (String) data.get("photo_key");
        }
        if (data.containsKey("photo_lock")) {
            this.photoLock = (String) data.get("photo_lock");
        }
        if (data.containsKey("photo_url")) {
            this.photoUrl = (String) data.get("photo_url");
        }
        if (data.containsKey("photo_flg")) {
            this.photoFlg = (String) data.get("photo_flg");
        }
        if (data.containsKey("photo_delete")) {
            this.photoDelete = (String) data.get("photo_delete");
        }
        if (data.containsKey("movie_key")) {
            this.movieKey = (String) data.get("movie_key");
        }
        if (data.containsKey("movie_lock")) {
            this.movieLock = (String) data.get("movie_lock");
        }
        if (data.containsKey("movie_url")) {
            String url = (String) data.get("movie_url");
        }
        if (data.containsKey("movie_flg")) {
            this.movieFlg = (String) data.get("movie_flg");
        }
        if (data.containsKey("movie_delete")) {
            this.movieDelete = (String) data.get("movie_delete");
        }
    }

    /** 送信者情報反映 */
    public void applySender(Map<String, String> data) {
        // Follows the same merge rule as applyMessage, but over a map of strings, so no cast is
        // needed; a null map changes nothing.
        if (data == null) {
            return;
        }
        if (data.containsKey("sender_name")) {
            String name = data.get("sender_name");
        }
        if (data.containsKey("sender_sex")) {
            this.senderSex = data.get("sender_sex");
        }
        if (data.containsKey("sender_avatar_id")) {
            this.senderAvatarId = data.get("sender_avatar_id");
        }
        if (data.containsKey("sender_photo_id")) {
            String photoId = data.get("sender_photo_id");
        }
        if (data.containsKey("sender_photo_hash")) {
            String photoHash = data.get("sender_photo_hash");
        }
        if (data.containsKey("sender_area_name")) {
            String area = data.get("sender_area_name");
        }
        if (data.containsKey("sender_sex_text")) {
            String sexText = data.get("sender_sex_text");
        }
        if (data.containsKey("sender_photo_flg")) {
            // A sender_photo_flg of "0" makes TalkRow show a gender icon; any other value makes it
            // load senderProfileUrl.
            this.senderPhotoFlg = data.get("sender_photo_flg");
        }
        if (data.containsKey("sender_profile_image_url2")) {
            this.senderProfileUrl = data.get("sender_profile_image_url2");
        }
    }
}
