/*
 * Holds one list entry's sender and message fields as strings, filled from a parsed response map
 * by fromMap. Every field except sender_profile_image_url starts with a default, and fromMap
 * overwrites only the fields whose key is present, so absent keys keep those defaults. has_media
 * is the one derived field: it turns "1" when either the photo flag or the movie flag in the map
 * is "1".
 */
package com.cytevik.app.FavoriteList;

import java.util.Map;

public class FavoriteInfo {
    /**
     * No default, so it stays null unless fromMap finds the key "sender_profile_image_url2".
     */
    public String sender_profile_image_url;
    /**
     * A key that is present overwrites its field even when its value is null, because each branch
     * assigns whatever the map holds without checking it.
     */
    public String read_flg = "0";
    public String api_key = "";
    public String action_type = "";
    public String favorite = "0";
    public String unlimit = "0";
    /**
     * Filled from the key "sender_name2", not "sender_name".
     */
    public String sender_name = "ゲスト";
    public String sender_sex = "";
    public String sender_age = "";
    public String sender_avatar_id = "";
    public String sender_area_name = "非公開";
    public String sender_photo_flg = "0";
    public String sender_board_text = "";
    /**
     * fromMap only ever raises this to "1" and never sets it back to "0", so a second call on the
     * same object cannot clear it.
     */
    public String has_media = "0";

    /**
     * Each value is cast to String, so a present key holding another type throws
     * ClassCastException partway through, with the fields before it already set.
     */
    public void fromMap(Map<String, Object> params) {

        // A null map leaves every field at its current value.
        if( params == null ) return;

        // these values are read but not kept
        if( params.containsKey("log_type") )                     {String log_type = (String)params.get("log_type");}
        if( params.containsKey("body") )                         {String body = (String)params.get("body");}
        if( params.containsKey("reg_date") )                     {String reg_date = (String)params.get("reg_date");}
        if( params.containsKey("format_date") )                  {String format_date = (String)params.get("format_date");}
        if( params.containsKey("read_flg") )                     {this.read_flg = (String)params.get("read_flg");}
        if( params.containsKey("api_key") )                      {this.api_key = (String)params.get("api_key");}
        if( params.containsKey("action_type") )                  {this.action_type = (String)params.get("action_type");}
        if( params.containsKey("favorite") )                     {this.favorite = (String)params.get("favorite");}
        if( params.containsKey("like") )                         {String like = (String)params.get("like");}
        if( params.containsKey("unlimit") )                      {this.unlimit = (String)params.get("unlimit");}
        if( params.containsKey("sender_name2") )                 {this.sender_name = (String)params.get("sender_name2");}
        if( params.containsKey("sender_sex") )                   {this.sender_sex = (String)params.get("sender_sex");}
        if( params.containsKey("sender_age") )                   {this.sender_age = (String)params.get("sender_age");}
        if( params.containsKey("sender_height") )                {String sender_height = (String)params.get("sender_height");}
        if( params.containsKey("sender_type") )                  {String sender_type = (String)params.get("sender_type");}
        if( params.containsKey("sender_job") )                   {String sender_job = (String)params.get("sender_job");}
        if( params.containsKey("sender_avatar_id") )             {this.sender_avatar_id = (String)params.get("sender_avatar_id");}
        if( params.containsKey("sender_photo_id") )              {String sender_photo_id = (String)params.get("sender_photo_id");}
        if( params.containsKey("sender_photo_hash") )            {String sender_photo_hash = (String)params.get("sender_photo_hash");}
        if( params.containsKey("sender_area_name") )             {this.sender_area_name = (String)params.get("sender_area_name");}
        if( params.containsKey("sender_sex_text") )              {String sender_sex_text = (String)params.get("sender_sex_text");}
        if( params.containsKey("sender_photo_flg") )             {this.sender_photo_flg = (String)params.get("sender_photo_flg");}
        if( params.containsKey("sender_board_text") )            {this.sender_board_text = (String)params.get("sender_board_text");}
        if( params.containsKey("sender_profile_image_url2") )    {this.sender_profile_image_url = (String)params.get("sender_profile_image_url2");}
        // A null flag or any value other than "1" leaves has_media as it was.
        if( params.containsKey("message_photo_flg") ){
            String message_photo_flg = (String)params.get("message_photo_flg");
            if( message_photo_flg != null ) {
                if (message_photo_flg.equals("1")) {
                    this.has_media = "1";
                }
            }
        }
        // Checked after the photo flag: photo "0" with movie "1" still gives has_media "1", and
        // photo "1" with movie "0" keeps the "1" set above.
        if( params.containsKey("message_movie_flg") ){
            String message_movie_flg = (String)params.get("message_movie_flg");
            if( message_movie_flg != null ) {
                if (message_movie_flg.equals("1")) {
                    this.has_media = "1";
                }
            }
        }
    }

    public void setPosition(Integer position) {

    }

    public void setUserId(String id) {

    }

    public void setUserPassword(String password) {

    }

    public void setUserKey(String key) {

    }
}
