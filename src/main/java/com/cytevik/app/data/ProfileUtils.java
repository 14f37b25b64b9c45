/*
 * Static helpers for profile display and for reshaping nested maps. The map helpers copy the inner
 * Map stored under one key of a parent map into a new map, converting the keys and optionally
 * sorting them.
 */
package com.cytevik.app.data;

import com.cytevik.app.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ProfileUtils {
    /**
     * Age is the year difference, minus one if this year's birthday has not come yet; for example
     * a year difference of 30 with birth month 8 and current month 5 gives 29. Any empty part
     * returns 0, and non-numeric parts make parseInt throw.
     */
    public static int calculateAge(String year, String month, String day) {
        if(year.length() == 0 || month.length() == 0 || day.length() == 0) return 0;
        final Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the + 1 to compare it with a 1 to 12 month string.
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        int age = currentYear - Integer.parseInt(year);

        return (Integer.parseInt(month) > currentMonth
                || (Integer.parseInt(month) == currentMonth && Integer.parseInt(day) > currentDay))
                ? --age : age;
    }

    /**
     * avatarId must parse as an integer or parseInt throws; only "F" or "女性" select the female
     * icon, and any other sex string gets the male one.
     */
    public static int getGenderIcon(String sex, String avatarId) {
        int irow = Integer.parseInt(avatarId);

        int maleId = R.drawable.male_icon1;
        int femaleId = R.drawable.female_icon1;

        if (sex.equals("F") || sex.equals("女性")) {
            return femaleId;
        } else {
            return maleId;
        }
    }

    /**
     * ネストしているレイヤーのマップを取得
     */
    public static Map<String, Object> getSubMap(Map<String, Object> source, String oyaKey) {
        Map<String, Object> map = new HashMap<>();
        if (source == null) {
            return map;
        }

        // A null source yields an empty map; otherwise source must hold a Map under oyaKey, and
        // each key is converted with toString.
        Set set = ((Map) source.get(oyaKey)).entrySet();

        Object map_key;
        Object map_val;

        for (Iterator iter = set.iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();

            map_key = entry.getKey();
            map_val = entry.getValue();

            map.put(map_key.toString(), map_val);
        }

        return map;
    }

    /**
     * ネストしているレイヤーのマップを取得
     */
    public static Map<String, Object> getSubMapByIntKey(Map<Integer, Object> source, Integer oyaKey) {
        Map<String, Object> map = new HashMap<>();
        if (source == null) {
            return map;
        }

        Set set = ((Map) source.get(oyaKey)).entrySet();

        Object map_key;
        Object map_val;

        for (Iterator iter = set.iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();

            map_key = entry.getKey();
            map_val = entry.getValue();

            map.put(map_key.toString(), map_val);
        }

        // Returning a TreeMap sorts the keys in string order, so "10" comes before "2".
        return new TreeMap<String, Object>(map);
    }

    /**
     * ソートされたint キーのマップを取得
     * oyaキーは文字列型。
     */
    public static Map<Integer, Object> getSortedIntSubMap(Map<String, Object> source, String oyaKey) {
        Map<Integer, Object> map = new HashMap<>();
        if (source == null) {
            return map;
        }

        Set set = ((Map) source.get(oyaKey)).entrySet();

        Integer map_key;
        Object map_val;

        for (Iterator iter = set.iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();

            // Keys are parsed as integers so the TreeMap orders 2 before 10; a non-numeric key
            // throws NumberFormatException.
            map_key = Integer.parseInt(entry.getKey().toString());
            map_val = entry.getValue();

            map.put(map_key, map_val);
        }

        return new TreeMap<Integer, Object>(map); // ソートカマス
    }

    /**
     * ネストしているレイヤーのマップを文字列型で取得
     */
    public static Map<String, String> getStringSubMap(Map<String, Object> source, String oyaKey) {
        Map<String, String> map = new HashMap<>();

        // source must be non-null here, and each value is cast to String, so a non-String value
        // throws ClassCastException.
        Set set = ((Map) source.get(oyaKey)).entrySet();

        Object map_key;
        String map_val;

        for (Iterator iter = set.iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();

            map_key = entry.getKey();
            map_val = (String) entry.getValue();

            map.put(map_key.toString(), map_val);
        }

        return map;
    }
}
