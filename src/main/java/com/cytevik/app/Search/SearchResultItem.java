/*
 * Holds one search result as strings copied out of a response map by fillFrom, keeping the
 * defaults for any key the map lacks. ThumbnailRow.bind reads these fields to draw a row and
 * writes checkedFlag and clicked back.
 */
package com.cytevik.app.Search;

import java.util.Map;

public class SearchResultItem {

    public String apiKey = "";
    public String favorite = "0";
    public String senderSexText = "";
    public String avatarId = "1";
    public String profileImageUrl = "";
    public String age = "0";

    public Integer checkVisible = 0;

    public Integer clicked;

    public Integer checkedFlag = 1;

    public String photoFlag = "0";

    /**
     * A null map leaves every default in place. A key present with a null value sets its field to
     * null, and a non-String value throws ClassCastException. profileImageUrl comes from
     * sender_profile_image_url2.
     */
    public void fillFrom(final Map<String,Object> map) {

        if (map == null) return;

        if (map.containsKey("sender_sex_text")) {
            senderSexText = (String) map.get("sender_sex_text");
        }

        if (map.containsKey("api_key")) {
            apiKey = (String) map.get("api_key");
        }

        if (map.containsKey("favorite")) {
            favorite = (String) map.get("favorite");
        }

        if (map.containsKey("sender_avatar_id")) {
            avatarId = (String) map.get("sender_avatar_id");
        }

        if (map.containsKey("sender_photo_flg")) {
            photoFlag = (String) map.get("sender_photo_flg");
        }

        if (map.containsKey("sender_age")) {
            age = (String) map.get("sender_age");
        }

        if (map.containsKey("sender_profile_image_url2")) {
            profileImageUrl = (String) map.get("sender_profile_image_url2");
        }

    }

    public void setUserKey(final String key) {

    }

    public void setUserPassword(final String password) {

    }

    public void setUserId(final String id) {

    }

    public void setPosition(final Integer position) {

    }

}
