/*
 * Loads the app's private SharedPreferences once, at construction, into an in-memory string map
 * along with values from DeviceInfo. It builds the credential fields for API requests from that
 * map. getRequestParams and getRequestBuilder produce the same six fields, one as a Map and one as
 * an OkHttp FormBody.Builder, with id and password encrypted by BlowfishCipher under the stored
 * key. saveValues writes returned fields back to the same preference file but does not refresh the
 * loaded map, so reading them requires a new AppPrefs instance.
 */
package com.cytevik.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.FormBody;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared preferences handler
 */
public class AppPrefs {
    private Context context;
    /**
     * Snapshot filled by loadValues; every entry is a String, with a fallback default used when a
     * preference is missing.
     */
    private Map<String, String> values;

    public AppPrefs(Context context) {
        this.context = context;

        loadValues();
    }

    private void loadValues() {
        Map<String, String> values = new HashMap<>();
        SharedPreferences prefs = context.getSharedPreferences("com.cytevik.app", Context.MODE_PRIVATE);

        // The preference key "user_id" is exposed under the map key "id", which is where
        // getRequestParams reads it.
        values.put("id", prefs.getString("user_id", "0"));
        values.put("password", prefs.getString("password", "0000"));
        values.put("key", prefs.getString("key", "0000"));

        // Device fields are recomputed on each construction rather than stored in preferences.
        DeviceInfo deviceInfo = new DeviceInfo(this.context);
        values.put("version_code", String.valueOf(deviceInfo.getAppVersionCode()));
        values.put("android_id", deviceInfo.getAndroidId());
        values.put("device_id", deviceInfo.getDeviceId());
        values.put("carrier", deviceInfo.getCarrierCode());

        // Setting
        values.put("setting_board", prefs.getString("setting_board", "1"));
        values.put("account_takeover", prefs.getString("account_takeover", "0"));

        // Profile
        values.put("profile_name", prefs.getString("profile_name", ""));
        values.put("profile_board", prefs.getString("profile_board", "1"));
        values.put("profile_sex", prefs.getString("profile_sex", "1"));
        values.put("profile_job", prefs.getString("profile_job", "0"));
        values.put("profile_type", prefs.getString("profile_type", "0"));
        values.put("profile_height", prefs.getString("profile_height", "0"));
        values.put("profile_salary", prefs.getString("profile_salary", "0"));

        values.put("profile_birthday", prefs.getString("profile_birthday", "1970-01-01"));
        values.put("profile_ken", prefs.getString("profile_ken", "00"));
        values.put("profile_city", prefs.getString("profile_city", "00000"));
        values.put("profile_avatar", prefs.getString("profile_avatar", "00000"));

        // outside
        values.put("outside", prefs.getString("outside", "0"));

        this.values = values;
    }

    public Map<String, String> getRequestParams() {
        // The same key that encrypts id and password is itself sent as the "key" field.
        String key = values.get("key");
        String id = values.get("id");

        Map<String, String> params = new HashMap<>();

        params.put("id", BlowfishCipher.encrypt(key, id));
        params.put("password", BlowfishCipher.encrypt(key, values.get("password")));
        params.put("key", key);
        params.put("os", "1");
        params.put("site_id", "13");
        params.put("app_id", "27");

        return params;
    }

    public FormBody.Builder getRequestBuilder() {
        String key = values.get("key");
        String id = values.get("id");

        // Mirrors getRequestParams field for field; returning the builder lets callers add more
        // form fields before calling build().
        FormBody.Builder formBuild = new FormBody.Builder();
        // Build parameters
        formBuild.add("id", BlowfishCipher.encrypt(key, id));
        formBuild.add("password", BlowfishCipher.encrypt(key, values.get("password")));
        formBuild.add("key", key);
        formBuild.add("os", "1");
        formBuild.add("site_id", "13");
        formBuild.add("app_id", "27");

        return formBuild;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public boolean saveValues(Map<String, String> params) {
        SharedPreferences prefs = context.getSharedPreferences("com.cytevik.app", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Taken from the incoming map, not from storage, so the ids and password below are
        // decrypted with the key supplied in the same map.
        String key = params.get("key");

        // key
        if (params.containsKey("key"))
            editor.putString("key", key);
        // invitation_code
        if (params.containsKey("invitation_code"))
            editor.putString("invitation_code", params.get("invitation_code"));

        // Setting
        if (params.containsKey("setting_random_denial"))
            editor.putString("setting_random_denial", params.get("setting_random_denial"));

        if (params.containsKey("setting_board"))
            editor.putString("setting_board", params.get("setting_board"));

        // new_id, profile_id and takeover_id all write "user_id"; when several are present the
        // last putString wins, so takeover_id overrides profile_id, which overrides new_id.
        if (params.containsKey("new_id"))
            editor.putString("user_id", BlowfishCipher.decrypt(key, params.get("new_id")));

        if (params.containsKey("profile_id"))
            editor.putString("user_id", BlowfishCipher.decrypt(key, params.get("profile_id")));

        if (params.containsKey("takeover_id"))
            editor.putString("user_id", BlowfishCipher.decrypt(key, params.get("takeover_id")));

        if (params.containsKey("password"))
            editor.putString("password", BlowfishCipher.decrypt(key, params.get("password")));

        if (params.containsKey("account_takeover"))
            editor.putString("account_takeover", params.get("account_takeover"));

        if (params.containsKey("outside"))
            editor.putString("outside", params.get("outside"));

        // Profile
        if (params.containsKey("profile_name"))
            editor.putString("profile_name", params.get("profile_name"));

        if (params.containsKey("profile_board"))
            editor.putString("profile_board", params.get("profile_board"));

        if (params.containsKey("profile_ken"))
            editor.putString("profile_ken", params.get("profile_ken"));

        if (params.containsKey("profile_city"))
            editor.putString("profile_city", params.get("profile_city"));

        if (params.containsKey("profile_height"))
            editor.putString("profile_height", params.get("profile_height"));

        if (params.containsKey("profile_salary"))
            editor.putString("profile_salary", params.get("profile_salary"));

        if (params.containsKey("profile_job"))
            editor.putString("profile_job", params.get("profile_job"));

        if (params.containsKey("profile_type"))
            editor.putString("profile_type", params.get("profile_type"));

        // Incoming names ending in _code are stored under the shorter keys that loadValues reads.
        if (params.containsKey("profile_sex_code"))
            editor.putString("profile_sex", params.get("profile_sex_code"));

        if (params.containsKey("profile_avatar_code"))
            editor.putString("profile_avatar", params.get("profile_avatar_code"));

        // A literal "null" string is skipped, which keeps the previous birthday or the loadValues
        // default.
        if (params.containsKey("profile_birthday")) {
            if (!params.get("profile_birthday").equals("null")) {
                editor.putString("profile_birthday", params.get("profile_birthday"));
            }
        }

        // apply() writes asynchronously, so the method returns true without knowing whether the
        // write succeeded.
        editor.apply();

        return true;
    }
}
