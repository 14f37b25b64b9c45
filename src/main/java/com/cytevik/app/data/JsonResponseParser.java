/*
 * Turns JSON response strings into nested maps for callers. Each public parse method reads the
 * body under "data", then addResponseFields copies the common status fields onto the result. Any
 * JSONException is caught. The map then returns with connection_result false, R_string
 * "error_default" and error_code "0", still holding whatever was added before the failure.
 * parseObject and parseArray read one level of nesting and coerce every value to a string.
 */
package com.cytevik.app.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser {

    /**
     * リストをパースします。
     * @return インデックスをキーとしたリスト
     */
    private Map<String, Object> parseArray(JSONArray array) throws JSONException {
        // Each element must be a JSON object or getJSONObject throws. Indices become string keys
        // in a TreeMap, which orders them as text, so "10" comes before "2". Values nested deeper
        // are kept as their JSON text.
        Map<String, Object> data = new HashMap<>();
        int len = array.length();
        for (int i = 0; i < len; i++) {
            Map<String, Object> item = new HashMap<>();

            JSONObject object = array.getJSONObject(i);
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = object.getString(key);
                item.put(key, value);
            }
            data.put(String.valueOf(i), item);
        }

        return new TreeMap<String, Object>(data);
    }

    /**
     * レスポンスの共通フィールドを data に追加します。
     * "request_responce"、"request_message"、"error_code"、"R_string"、"connection_result" などを追加。
     * @param jsonObject jsonObjectパーサーで解析されたJSONObject。
     */
    private Map<String, Object> addResponseFields(JSONObject jsonObject, Map<String, Object> data) throws JSONException {
        // responce and message are required. If either is missing, the exception ends the whole
        // parse and the caller gets the failure defaults.
        String responce = jsonObject.getString("responce");
        data.put("request_responce", responce);
        String connection_message = jsonObject.getString("message");
        data.put("request_message", connection_message);

        if (jsonObject.has("error_code")) {
            String errorCode = jsonObject.getString("error_code");
            data.put("error_code", errorCode);
        } else {
            String errorCode = "0";
            data.put("error_code", errorCode);
        }


        String rString = "error_default";
        if (jsonObject.has("R_string")) {
            rString = jsonObject.getString("R_string");
        }
        data.put("R_string", rString);

        String compareMsg = "success";
        // connection_result is true only when message is exactly "success" and responce is "200";
        // e.g. responce "200" with message "ok" gives false.
        boolean result = connection_message.equals(compareMsg) && responce.equals("200");
        data.put("connection_result", result);

        if (jsonObject.has("login_point")) {
            String login_point = jsonObject.getString("login_point");
            data.put("login_point", login_point);
        } else {
            String login_point = "0";
            data.put("login_point", login_point);
        }

        // dialog and count are put into the result even when absent from the JSON, holding null.
        // regist_error and user_point are added only when present.
        if (jsonObject.has("dialog")) {
            JSONObject dialogObject = jsonObject.getJSONObject("dialog");
            Map<String, Object> dialogData = parseObject(dialogObject);
            data.put("dialog", dialogData);
        } else {
            data.put("dialog", null);
        }

        if (jsonObject.has("count")) {
            String count = jsonObject.getString("count");
            data.put("count", count);
        } else {
            data.put("count", null);
        }

        if (jsonObject.has("regist_error")) {
            String registError = jsonObject.getString("regist_error");
            data.put("regist_error", registError);
        }

        if (jsonObject.has("user_point")) {
            String user_point = jsonObject.getString("user_point");
            data.put("user_point", user_point);
        }

        return data;
    }

    /**
     * オブジェクトをパースします。
     * @return オブジェクト
     */
    private Map<String, Object> parseObject(JSONObject jsonObject) throws JSONException {
        Map<String, Object> data = new HashMap<>();

        // Every value goes through getString, so numbers, booleans and nested objects end up as
        // their string forms, e.g. 3 becomes "3".
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = jsonObject.getString(key);
            data.put(key, value);
        }

        return data;
    }
    /**
     * JSONレスポンスを解析して、表現に戻します。
     * @param json JSONレスポンス文字列。
     * @return JSONレスポンスのデータ。
     */
    public Map<String, Object> parseResponse(String json) {
        Map<String, Object> data = new HashMap<>();

        try {
            if (json == null) {
                throw new JSONException("jsonString is null.");
            }

            JSONObject jsonObject = new JSONObject(json);
            // data is tried first as an object and, if that fails, as an array. If it is neither,
            // or missing, the second exception falls through to the outer catch.
            try {
                JSONObject dataObject = jsonObject.getJSONObject("data");
                Map<String, Object> objectData = parseObject(dataObject);
                data.put("data", objectData);
            } catch (JSONException e) {
                JSONArray dataArray = jsonObject.getJSONArray("data");
                Map<String, Object> parseData = parseArray(dataArray);
                data.put("data", parseData);
            }
            return addResponseFields(jsonObject, data);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only after a JSONException, including one for null input. A map that already
        // holds "data" keeps it alongside these defaults.
        data.put("connection_result", false);
        data.put("R_string", "error_default");
        data.put("error_code", "0");
        return data;
    }

    public Map<String, Object> parsePartnerResponse(String json) {
        Map<String, Object> data = new HashMap<>();

        try {
            if (json == null) {
                throw new JSONException("jsonString is null.");
            }

            JSONObject jsonObject = new JSONObject(json);

            JSONObject dataObject = jsonObject.getJSONObject("data");

            // partner is required and board is optional. A missing partner ends in the failure
            // defaults.
            JSONObject partnerObject = dataObject.getJSONObject("partner");
            Map<String, Object> objectData = parseObject(partnerObject);
            data.put("partner", objectData);

            if (dataObject.has("board")) {
                JSONObject boardObject = dataObject.getJSONObject("board");
                Map<String, Object> boardData = parseObject(boardObject);
                data.put("board", boardData);
            }
            return addResponseFields(jsonObject, data);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        data.put("connection_result", false);
        data.put("R_string", "error_default");
        data.put("error_code", "0");
        return data;
    }

    public Map<String, Object> parseMessageResponse(String json) {
        Map<String, Object> data = new HashMap<>();

        try {
            if (json == null) {
                throw new JSONException("jsonString is null.");
            }

            JSONObject jsonObject = new JSONObject(json);
            JSONObject dataObject = jsonObject.getJSONObject("data");
            JSONObject partnerObject = dataObject.getJSONObject("partner");
            Map<String, Object> objectData = parseObject(partnerObject);
            data.put("partner", objectData);

            // message must be an array; parseArray keys its entries "0", "1" and so on.
            JSONArray messageArray = dataObject.getJSONArray("message");
            Map<String, Object> messageData = parseArray(messageArray);
            data.put("message", messageData);

            return addResponseFields(jsonObject, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        data.put("connection_result", false);
        data.put("R_string", "error_default");
        data.put("error_code", "0");

        return data;
    }

}
