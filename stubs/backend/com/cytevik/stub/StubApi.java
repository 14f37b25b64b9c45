package com.cytevik.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * State and endpoint logic of the backend stand-in (see {@link BackendStub}). One instance holds
 * the whole in-memory state; {@link BackendStub#reset()} replaces it with a fresh one built from
 * seed.json. Every answer is computed from the request and this state.
 */
final class StubApi {
    static final ZoneId TZ = ZoneId.of("Asia/Tokyo");
    static final String IMG = "https://app-server.example/img/";
    /** Movie URLs name the media server by its IPv4 address over http; the app rewrites them to app-server.example over https. */
    static final String MOVIE = "http://" + address("app-server.example") + "/movie/";
    static final String LOCKED = "_locked";

    static final class Peer {
        String key, name, birthday, board, photo;
        int sex, ken, city, job, type, height, salary;
        boolean info;
    }

    static final class Msg {
        long seq;
        boolean user;
        String body, photo, movie;
        ZonedDateTime at;
    }

    static final class Acct {
        String id, password, key, name, birthday, board, photo, mail, mailPass, bonusDay;
        int sex, ken, city, job, type, height, salary, points;
        boolean outside;
        final Set<String> favorites = new LinkedHashSet<>(), blocks = new LinkedHashSet<>(),
                unlimits = new LinkedHashSet<>(), unlocked = new LinkedHashSet<>(), orders = new HashSet<>();
        final List<String> reports = new ArrayList<>(), contacts = new ArrayList<>();
        final Map<String, List<Msg>> talks = new LinkedHashMap<>();
        final Map<String, Long> read = new HashMap<>();
    }

    final JSONObject seed;
    final Map<String, Acct> accounts = new LinkedHashMap<>();
    final Map<String, Peer> peers = new LinkedHashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Set<String> generated = new HashSet<>();
    final Map<String, Map<String, String>> lastParams = new HashMap<>();
    final Set<String> failNext = new HashSet<>();
    final Set<String> pageNext = new HashSet<>();
    JSONObject popup;
    String noticeType, noticeText;
    int versionCode, nextId;
    long seq;
    Acct current;
    private final SecureRandom random = new SecureRandom();

    StubApi(JSONObject seed) {
        this.seed = seed;
        nextId = seed.optInt("next_id", 200001);
        popup = seed.optJSONObject("popup");
        JSONArray ps = seed.optJSONArray("partners");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject j = ps.optJSONObject(i);
            Peer p = new Peer();
            p.key = j.optString("api_key");
            p.name = j.optString("name");
            p.sex = j.optInt("sex");
            p.birthday = j.optString("birthday");
            p.ken = j.optInt("ken");
            p.city = Integer.parseInt(j.optString("city", "0"));
            p.job = j.optInt("job");
            p.type = j.optInt("type");
            p.height = j.optInt("height");
            p.salary = j.optInt("salary");
            p.board = j.optString("board");
            if (j.optInt("photo") == 1) p.photo = media("pp" + p.key);
            peers.put(p.key, p);
        }
        JSONArray infos = seed.optJSONArray("infos");
        for (int i = 0; i < infos.length(); i++) {
            Peer p = new Peer();
            p.key = infos.optJSONObject(i).optString("api_key");
            p.name = infos.optJSONObject(i).optString("name");
            p.info = true;
            p.board = "";
            peers.put(p.key, p);
        }
        media("avatar1");
        media("avatar2");
        JSONArray as = seed.optJSONArray("accounts");
        for (int i = 0; as != null && i < as.length(); i++) {
            JSONObject j = as.optJSONObject(i);
            Acct a = new Acct();
            a.id = j.optString("id");
            a.password = j.optString("password");
            a.key = j.optString("key");
            a.name = j.optString("name");
            a.sex = j.optInt("sex", 1);
            a.birthday = j.optString("birthday");
            a.ken = j.optInt("ken");
            a.city = Integer.parseInt(j.optString("city", "0"));
            a.board = j.optString("board");
            a.job = j.optInt("job");
            a.type = j.optInt("type");
            a.height = j.optInt("height");
            a.salary = j.optInt("salary");
            a.points = j.optInt("points");
            greet(a);
            accounts.put(a.id, a);
        }
    }

    // ---- request entry ----

    JSONObject handle(String api, Map<String, String> p, byte[] file) {
        lastParams.put(api, Collections.unmodifiableMap(new LinkedHashMap<>(p)));
        if (failNext.remove(api)) return reply("500", "error", new JSONObject());
        if (pageNext.remove(api)) return null;
        switch (api) {
            case "api_login": return login(p);
            case "api_register_photo": return register(p, file);
            case "api_site_setting": return siteSetting(p);
            case "api_takeover": return takeover(p);
        }
        Acct a = who(p);
        if (a == null) return reply("401", "user_none", new JSONObject());
        current = a;
        switch (api) {
            case "api_popup": return popup(a);
            case "api_access_user": return accessUser(a, p);
            case "api_profile": return profile(a, p);
            case "api_profile_check": return ok(o("partner", self(a)));
            case "api_profile_update": return profileUpdate(a, p, file);
            case "api_photo_delete": a.photo = null; return ok(o("sender_photo_flg", "0"));
            case "api_action": return action(a, p);
            case "api_user_block": return block(a, p);
            case "api_history": return history(a, p);
            case "api_top": return top(a, p);
            case "api_timeline": case "api_timeline_info": return timeline(a, p);
            case "api_message_post": return messagePost(a, p, file);
            case "api_random_post": return randomPost(a, p, file);
            case "api_info_message_post": return infoMessagePost(a, p);
            case "api_point_check": return unlock(a, p.get("api_key"), "2".equals(p.get("check_type")) ? "profile_photo" : "photo", false);
            case "api_movie_check": return unlock(a, p.get("api_key"), "movie", true);
            case "api_sales_item": return salesItems(a);
            case "api_settlement": return settlement(a, p);
            case "api_profile_takeover": return profileTakeover(a, p);
        }
        return reply("404", "error", new JSONObject());
    }

    /** The account named by the request's encrypted id and password, or null. */
    Acct who(Map<String, String> p) {
        String key = p.get("key");
        Acct a = accounts.get(dec(key, p.get("id")));
        return a != null && a.password.equals(dec(key, p.get("password"))) ? a : null;
    }

    // ---- login, register, takeover ----

    JSONObject login(Map<String, String> p) {
        JSONObject d = new JSONObject();
        if (noticeType != null) {
            put(d, "force_notifi", "1");
            put(d, "force_type", noticeType);
        }
        put(d, "version_code", String.valueOf(versionCode));
        Acct a = who(p);
        if (a == null) {
            put(d, "user_none", "1");
            return ok(d);
        }
        current = a;
        return ok(values(a, d, "profile_id"));
    }

    JSONObject register(Map<String, String> p, byte[] file) {
        String name = p.getOrDefault("name", ""), err = null;
        int sex = num(p.get("sex"), 0), ken = num(p.get("ken"), 0), city = num(p.get("city"), 0);
        LocalDate birthday = date(p.get("birthday"));
        if (name.isEmpty() || name.length() > 12) err = "ニックネームは1〜12文字で入力してください。";
        else if (ng(name)) err = "ニックネームに使用できない文字が含まれています。";
        else if (sex != 1 && sex != 2) err = "性別を選択してください。";
        else if (cityName(ken, city) == null) err = "都道府県と市区町村を選択してください。";
        else if (birthday == null) err = "生年月日を確認してください。";
        else if (age(birthday) < 18) err = "18歳未満の方はご利用いただけません。";
        if (err != null) {
            JSONObject r = ok(o("regist_error", "1"));
            put(r, "regist_error", "1");
            put(r, "dialog", o("title", "登録できません", "message", err));
            return r;
        }
        Acct a = new Acct();
        a.id = String.valueOf(nextId++);
        a.password = token(8);
        a.key = token(8);
        a.name = name;
        a.sex = sex;
        a.ken = ken;
        a.city = city;
        a.birthday = birthday.toString();
        a.board = p.getOrDefault("profile_board", "");
        a.points = seed.optInt("initial_points");
        if (file != null && file.length > 0) a.photo = upload(file);
        greet(a);
        accounts.put(a.id, a);
        current = a;
        return ok(values(a, new JSONObject(), "new_id"));
    }

    JSONObject profileTakeover(Acct a, Map<String, String> p) {
        String mail = dec(p.get("key"), p.get("account_mailaddress")), pass = dec(p.get("key"), p.get("account_password"));
        String err = null;
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) err = "メールアドレスを確認してください。";
        else if (pass.length() < 4) err = "パスワードは4文字以上で入力してください。";
        else for (Acct b : accounts.values()) if (b != a && mail.equals(b.mail)) err = "このメールアドレスは既に使われています。";
        if (err != null) return dialog(ok(o("takeover_error", "1")), "引き継ぎ設定できません", err);
        a.mail = mail;
        a.mailPass = pass;
        return ok(o("takeover_error", "0", "account_takeover", "1"));
    }

    JSONObject takeover(Map<String, String> p) {
        String mail = dec(p.get("key"), p.get("account_mailaddress")), pass = dec(p.get("key"), p.get("account_password"));
        for (Acct a : accounts.values()) {
            if (!mail.isEmpty() && mail.equals(a.mail) && pass.equals(a.mailPass)) {
                current = a;
                JSONObject d = values(a, o("takeover_error", "0"), "takeover_id");
                return ok(d);
            }
        }
        return dialog(ok(o("takeover_error", "1")), "引き継ぎできません", "メールアドレスまたはパスワードが正しくありません。");
    }

    /** The values AppPrefs.saveValues stores; id and password encrypted with the account's key. */
    JSONObject values(Acct a, JSONObject d, String idField) {
        put(d, "key", a.key);
        put(d, idField, enc(a.key, a.id));
        put(d, "password", enc(a.key, a.password));
        put(d, "profile_name", a.name);
        put(d, "profile_board", a.board);
        put(d, "profile_ken", String.valueOf(a.ken));
        put(d, "profile_city", String.format("%05d", a.city));
        put(d, "profile_height", String.valueOf(a.height));
        put(d, "profile_salary", String.valueOf(a.salary));
        put(d, "profile_job", String.valueOf(a.job));
        put(d, "profile_type", String.valueOf(a.type));
        put(d, "profile_sex_code", String.valueOf(a.sex));
        put(d, "profile_avatar_code", "1");
        put(d, "profile_birthday", a.birthday);
        put(d, "setting_board", "1");
        put(d, "outside", a.outside ? "1" : "0");
        put(d, "account_takeover", a.mail != null ? "1" : "0");
        put(d, "user_point", String.valueOf(a.points));
        return d;
    }

    // ---- site settings ----

    JSONObject siteSetting(Map<String, String> p) {
        String tag = String.valueOf(p.get("tag")), id = p.get("setting_id");
        switch (tag) {
            case "city": {
                JSONArray arr = new JSONArray();
                JSONArray cs = seed.optJSONObject("cities").optJSONArray(String.valueOf(num(id, 0)));
                for (int i = 0; cs != null && i < cs.length(); i++)
                    arr.put(o("id", cs.optJSONArray(i).optString(0), "city_name", cs.optJSONArray(i).optString(1)));
                return ok(arr);
            }
            case "company": {
                JSONObject c = seed.optJSONObject("company").optJSONObject(String.valueOf(id));
                return c == null ? reply("404", "error", new JSONObject()) : ok(o("id", id, "title", c.optString("title"), "detail", c.optString("detail")));
            }
            case "help": {
                JSONArray help = seed.optJSONArray("help"), arr = new JSONArray();
                for (int i = 0; i < help.length(); i++) {
                    JSONObject h = help.optJSONObject(i);
                    if (h.optString("id").equals(id)) return ok(o("id", id, "title", h.optString("title"), "detail", h.optString("detail")));
                    arr.put(o("id", h.optString("id"), "title", h.optString("title")));
                }
                return id == null || id.isEmpty() || id.equals("null") ? ok(arr) : reply("404", "error", new JSONObject());
            }
            case "notifi": {
                String type = p.get("type");
                String text = noticeType != null && noticeType.equals(type) ? noticeText
                        : seed.optJSONObject("notice").optString(String.valueOf(type), "お知らせはありません。");
                return ok(o("type", String.valueOf(type), "detail", text));
            }
        }
        return reply("404", "error", new JSONObject());
    }

    // ---- partners ----

    JSONObject popup(Acct a) {
        JSONObject s = popup;
        if (s == null) return ok(new JSONObject());
        String key = s.optString("api_key");
        return ok(o("id", s.optString("id"), "title", s.optString("title"), "detail", s.optString("detail"),
                "api_key", !s.has("api_key") ? null : peers.containsKey(key) && !a.blocks.contains(key) ? key : ""));
    }

    JSONObject accessUser(Acct a, Map<String, String> p) {
        List<Peer> list = new ArrayList<>();
        int sameDecade = p.containsKey("search_age_same") ? age(date(p.get("search_age_same"))) / 10 : -1;
        for (Peer x : peers.values()) {
            if (x.info || a.blocks.contains(x.key) || !matches(a, x, p)) continue;
            if (sameDecade >= 0 && age(date(x.birthday)) / 10 != sameDecade) continue;
            if (!eq(p, "search_job", x.job) || !eq(p, "search_type", x.type) || !eq(p, "search_salary", x.salary)
                    || !eq(p, "search_height", x.height)) continue;
            if (num(p.get("search_photo"), 0) == 1 && x.photo == null) continue;
            list.add(x);
        }
        JSONArray arr = new JSONArray();
        for (Peer x : window(list, p)) arr.put(row(a, x));
        JSONObject r = ok(arr);
        String today = LocalDate.now(TZ).toString();
        int bonus = 0;
        if (!today.equals(a.bonusDay)) {
            a.bonusDay = today;
            bonus = seed.optInt("login_bonus");
            a.points += bonus;
        }
        put(r, "login_point", String.valueOf(bonus));
        return r;
    }

    /** Sex (0 = the opposite of the account's), prefecture and age-range conditions. */
    boolean matches(Acct a, Peer x, Map<String, String> p) {
        int sex = num(p.get("search_sex"), 0), ken = num(p.get("search_ken"), 0);
        if (x.sex != (sex == 1 || sex == 2 ? sex : (a.sex == 1 ? 2 : 1))) return false;
        if (ken > 0 && x.ken != ken) return false;
        JSONArray ages = seed.optJSONArray("search_age_values");
        int from = ages.optInt(num(p.get("search_age_range_1"), 0)), to = ages.optInt(num(p.get("search_age_range_2"), 0));
        int age = age(date(x.birthday));
        return (from == 0 || age >= from) && (to == 0 || age <= to);
    }

    JSONObject profile(Acct a, Map<String, String> p) {
        Peer x = peers.get(p.get("api_key"));
        if (x == null) return reply("404", "error", new JSONObject());
        return ok(o("partner", row(a, x)));
    }

    JSONObject self(Acct a) {
        String ken = seed.optJSONArray("kens").optString(a.ken - 1, ""), city = cityName(a.ken, a.city);
        return o("sender_name2", html(a.name), "sender_board_text", a.board, "sender_birthday", a.birthday,
                "sender_area_name", city == null ? ken : ken + " " + city, "sender_sex", String.valueOf(a.sex),
                "sender_sex_text", label("sex", a.sex), "sender_age", age(date(a.birthday)) + "歳",
                "sender_photo_flg", a.photo == null ? "0" : "1", "sender_job", label("job", a.job),
                "sender_height", label("height", a.height), "sender_type", label("type", a.type),
                "sender_salary", label("salary", a.salary), "sender_avatar_id", "1",
                "sender_profile_image_url2", IMG + (a.photo != null ? a.photo : "avatar" + a.sex + ".png"));
    }

    JSONObject profileUpdate(Acct a, Map<String, String> p, byte[] file) {
        String name = p.getOrDefault("profile_name", a.name), board = p.getOrDefault("profile_board", a.board);
        if (name.isEmpty() || name.length() > 12 || board.length() > 150)
            return dialog(reply("710", "dialog", new JSONObject()), "保存できません", "入力内容を確認してください。");
        if (ng(name) || ng(board)) return dialog(reply("710", "dialog", new JSONObject()),
                seed.optJSONObject("ng_dialog").optString("title"), seed.optJSONObject("ng_dialog").optString("message"));
        a.name = name;
        a.board = board;
        int ken = num(p.get("profile_ken"), a.ken), city = num(p.get("profile_city"), 0);
        if (ken >= 1 && ken <= 47) a.ken = ken;
        if (cityName(a.ken, city) != null) a.city = city;
        LocalDate b = date(p.get("profile_birthday"));
        if (b != null && age(b) >= 18) a.birthday = b.toString();
        a.job = num(p.get("profile_job"), a.job);
        a.height = num(p.get("profile_height"), a.height);
        a.type = num(p.get("profile_type"), a.type);
        a.salary = num(p.get("profile_salary"), a.salary);
        if (file != null && file.length > 0) a.photo = upload(file);
        return ok(self(a));
    }

    JSONObject action(Acct a, Map<String, String> p) {
        String key = p.get("api_key");
        if (!peers.containsKey(key) || peers.get(key).info) return reply("404", "error", new JSONObject());
        switch (String.valueOf(p.get("action"))) {
            case "favorite":
                if (!a.favorites.remove(key)) a.favorites.add(key);
                return ok(o("action", "favorite", "value", a.favorites.contains(key) ? "1" : "0"));
            case "report":
                a.reports.add(key);
                return ok(o("action", "report", "value", "1"));
            case "unlimit":
                if (!a.unlimits.contains(key)) {
                    int cost = seed.optJSONObject("costs").optInt("unlimit");
                    if (a.points < cost) return shortOf(a, cost);
                    a.points -= cost;
                    a.unlimits.add(key);
                }
                return ok(o("action", "unlimit", "value", "1", "user_point", String.valueOf(a.points)));
        }
        return reply("400", "error", new JSONObject());
    }

    JSONObject block(Acct a, Map<String, String> p) {
        String key = p.get("api_key");
        if (!peers.containsKey(key) || !"block".equals(p.get("action"))) return reply("400", "error", new JSONObject());
        a.blocks.add(key);
        return ok(o("action", "block", "value", "1"));
    }

    /** One partner as the lists, profile and talk headers read it. */
    JSONObject row(Acct a, Peer x) {
        if (x.info) return o("api_key", x.key, "sender_name2", html(x.name), "sender_sex", "0", "sender_sex_text", "",
                "sender_age", "", "sender_avatar_id", "1", "sender_photo_flg", "0", "sender_profile_image_url2", "",
                "sender_area_name", "", "sender_board_text", "", "favorite", "0", "unlimit", "1", "photo_key", "");
        String ken = seed.optJSONArray("kens").optString(x.ken - 1, ""), city = cityName(x.ken, x.city);
        return o("api_key", x.key, "sender_name2", html(x.name), "sender_sex", String.valueOf(x.sex),
                "sender_sex_text", label("sex", x.sex), "sender_age", age(date(x.birthday)) + "歳",
                "sender_avatar_id", "1", "sender_photo_flg", x.photo == null ? "0" : "1",
                "sender_profile_image_url2", IMG + (x.photo != null ? x.photo : "avatar" + x.sex) + ".png",
                "sender_area_name", city == null ? ken : ken + " " + city, "sender_height", label("height", x.height),
                "sender_type", label("type", x.type), "sender_job", label("job", x.job),
                "sender_salary", label("salary", x.salary), "sender_board_text", x.board,
                "favorite", a.favorites.contains(x.key) ? "1" : "0", "unlimit", a.unlimits.contains(x.key) ? "1" : "0",
                "block", a.blocks.contains(x.key) ? "1" : "0", "photo_key", x.photo == null ? "" : x.photo);
    }

    // ---- talks ----

    JSONObject history(Acct a, Map<String, String> p) {
        List<Peer> list = new ArrayList<>();
        if ("2".equals(p.get("search_type"))) {
            List<String> keys = new ArrayList<>(a.favorites);
            Collections.reverse(keys);
            for (String k : keys) if (!a.blocks.contains(k)) list.add(peers.get(k));
        }
        JSONArray arr = new JSONArray();
        for (Peer x : window(list, p)) arr.put(talkRow(a, x));
        return ok(arr);
    }

    JSONObject top(Acct a, Map<String, String> p) {
        List<Peer> list = new ArrayList<>();
        for (Map.Entry<String, List<Msg>> e : a.talks.entrySet())
            if (!e.getValue().isEmpty() && !a.blocks.contains(e.getKey())) list.add(peers.get(e.getKey()));
        list.sort((x, y) -> Long.compare(last(a, y).seq, last(a, x).seq));
        JSONArray arr = new JSONArray();
        for (Peer x : window(list, p)) arr.put(talkRow(a, x));
        return ok(arr);
    }

    JSONObject talkRow(Acct a, Peer x) {
        JSONObject r = row(a, x);
        Msg m = last(a, x);
        put(r, "action_type", x.info ? "3" : "1");
        put(r, "log_type", m == null ? "" : m.user ? "user" : "partner");
        put(r, "body", m == null ? "" : m.body);
        put(r, "read_flg", m == null || m.user || m.seq <= a.read.getOrDefault(x.key, 0L) ? "1" : "0");
        put(r, "reg_date", m == null ? "" : m.at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        put(r, "format_date", m == null ? "" : m.at.format(DateTimeFormatter.ofPattern("MM/dd HH:mm")));
        put(r, "message_photo_flg", m != null && m.photo != null ? "1" : "0");
        put(r, "message_movie_flg", m != null && m.movie != null ? "1" : "0");
        return r;
    }

    JSONObject timeline(Acct a, Map<String, String> p) {
        Peer x = peers.get(p.get("api_key"));
        if (x == null) return reply("404", "error", new JSONObject());
        JSONArray arr = new JSONArray();
        List<Msg> msgs = a.talks.getOrDefault(x.key, Collections.emptyList());
        for (Msg m : msgs) arr.put(msgRow(a, m));
        if (!msgs.isEmpty()) a.read.put(x.key, msgs.get(msgs.size() - 1).seq);
        JSONObject r = ok(o("partner", row(a, x), "message", arr));
        return a.blocks.contains(x.key) ? dialog(r, "ブロック中", "このお相手はブロックしています。") : r;
    }

    JSONObject msgRow(Acct a, Msg m) {
        return o("log_type", m.user ? "user" : "partner", "body", m.body,
                "date", m.at.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), "time", m.at.format(DateTimeFormatter.ofPattern("HH:mm")),
                "photo_flg", m.photo == null ? "0" : "1", "photo_key", m.photo == null ? "" : m.photo,
                "photo_url", m.photo == null ? "" : IMG + m.photo + (locked(a, m.photo) ? LOCKED : ""), "photo_delete", "0",
                "photo_lock", locked(a, m.photo) ? "1" : "0",
                "movie_flg", m.movie == null ? "0" : "1", "movie_key", m.movie == null ? "" : m.movie, "movie_delete", "0",
                "movie_lock", locked(a, m.movie) ? "1" : "0");
    }

    /** A partner's photo or movie this account has not unlocked with points yet. */
    boolean locked(Acct a, String key) {
        return key != null && !key.equals(a.photo) && !owns(a, key) && !a.unlocked.contains(key);
    }

    /** The image for /img/KEY (KEY_locked gives the placeholder shown before unlocking), or null. */
    byte[] image(String key) {
        if (key == null) return null;
        if (key.endsWith(LOCKED)) return image(key.substring(0, key.length() - LOCKED.length())) == null ? null : BackendStub.png(LOCKED);
        if (uploads.containsKey(key)) return uploads.get(key);
        return generated.contains(key) && !key.startsWith("gm") ? BackendStub.png(key) : null;
    }

    /** api_photo: the photo by api_key, for an account that owns or unlocked it. */
    byte[] photo(Map<String, String> p) {
        Acct a = who(p);
        String key = p.get("api_key");
        return a == null || key == null || key.endsWith(LOCKED) || locked(a, key) ? null : image(key);
    }

    JSONObject messagePost(Acct a, Map<String, String> p, byte[] file) {
        Peer x = peers.get(p.get("api_key"));
        String text = p.getOrDefault("message", "");
        if (x == null || x.info) return reply("404", "error", new JSONObject());
        if (a.blocks.contains(x.key)) return dialog(reply("710", "dialog", new JSONObject()), "送信できません", "ブロック中のお相手には送信できません。");
        JSONObject bad = checkText(text, 150);
        if (bad != null) return bad;
        int cost = a.unlimits.contains(x.key) ? 0 : seed.optJSONObject("costs").optInt("message");
        if (a.points < cost) return shortOf(a, cost);
        a.points -= cost;
        Msg m = add(a, x.key, true, text, file != null && file.length > 0 ? upload(file) : null, null);
        JSONObject d = msgRow(a, m);
        put(d, "user_point", String.valueOf(a.points));
        return ok(d);
    }

    JSONObject randomPost(Acct a, Map<String, String> p, byte[] file) {
        String text = p.getOrDefault("message", "");
        JSONObject bad = checkText(text, 150);
        if (bad != null) return bad;
        List<Peer> to = new ArrayList<>();
        for (Peer x : peers.values())
            if (!x.info && !a.blocks.contains(x.key) && matches(a, x, p) && to.size() < seed.optInt("random_post_max", 5)) to.add(x);
        if (to.isEmpty()) return dialog(reply("710", "dialog", new JSONObject()), "送信できません", "条件に合うお相手が見つかりませんでした。");
        int cost = seed.optJSONObject("costs").optInt("random_post");
        if (a.points < cost) return shortOf(a, cost);
        a.points -= cost;
        String photo = file != null && file.length > 0 ? upload(file) : null;
        for (Peer x : to) add(a, x.key, true, text, photo, null);
        JSONObject r = ok(o("count", String.valueOf(to.size()), "user_point", String.valueOf(a.points)));
        put(r, "count", String.valueOf(to.size()));
        return r;
    }

    JSONObject infoMessagePost(Acct a, Map<String, String> p) {
        String text = p.getOrDefault("message", "");
        if (text.isEmpty() || text.length() > 1000) return dialog(reply("710", "dialog", new JSONObject()), "送信できません", "お問い合わせ内容を入力してください。");
        a.contacts.add(text);
        String info = null;
        for (Peer x : peers.values()) if (x.info && info == null) info = x.key;
        Msg m = info == null ? null : add(a, info, true, text, null, null);
        return ok(o("body", text, "date", ZonedDateTime.now(TZ).format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")),
                "api_key", info == null ? "" : info, "seq", String.valueOf(m == null ? 0 : m.seq)));
    }

    /** 710 with the NG dialog, or a length dialog, or null when the text may be sent. */
    JSONObject checkText(String text, int max) {
        if (text.isEmpty() || text.length() > max)
            return dialog(reply("710", "dialog", new JSONObject()), "送信できません", "本文は1〜" + max + "文字で入力してください。");
        JSONObject d = seed.optJSONObject("ng_dialog");
        return ng(text) ? dialog(reply("710", "dialog", new JSONObject()), d.optString("title"), d.optString("message")) : null;
    }

    Msg add(Acct a, String peer, boolean user, String body, String photo, String movie) {
        Msg m = new Msg();
        m.seq = ++seq;
        m.user = user;
        m.body = body;
        m.photo = photo;
        m.movie = movie;
        m.at = ZonedDateTime.now(TZ);
        a.talks.computeIfAbsent(peer, k -> new ArrayList<>()).add(m);
        if (user) a.read.put(peer, m.seq);
        return m;
    }

    Msg last(Acct a, Peer x) {
        List<Msg> l = a.talks.get(x.key);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Messages the seeded partners (of the other sex) and the info channels send every new account. */
    void greet(Acct a) {
        JSONArray ps = seed.optJSONArray("partners");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject j = ps.optJSONObject(i);
            JSONArray g = j.optJSONArray("greetings");
            if (g == null || j.optInt("sex") == a.sex) continue;
            for (int k = 0; k < g.length(); k++) {
                JSONObject m = g.optJSONObject(k);
                String key = j.optString("api_key");
                add(a, key, false, m.optString("body"), m.optInt("photo") == 1 ? media("gp" + key + "_" + k) : null,
                        m.optInt("movie") == 1 ? media("gm" + key + "_" + k) : null);
            }
        }
        JSONArray infos = seed.optJSONArray("infos");
        for (int i = 0; i < infos.length(); i++) {
            JSONArray ms = infos.optJSONObject(i).optJSONArray("messages");
            for (int k = 0; k < ms.length(); k++)
                add(a, infos.optJSONObject(i).optString("api_key"), false, ms.optJSONObject(k).optString("body"), null, null);
        }
    }

    // ---- points ----

    /** Photo (check_type 1 talk photo, 2 profile photo) or movie unlock; charged once per account. */
    JSONObject unlock(Acct a, String key, String costName, boolean movie) {
        boolean known = key != null && (uploads.containsKey(key) || generated.contains(key)) && key.startsWith("gm") == movie;
        if (!known) return reply("404", "error", new JSONObject());
        if (locked(a, key)) {
            int cost = seed.optJSONObject("costs").optInt(costName);
            if (a.points < cost) return shortOf(a, cost);
            a.points -= cost;
            a.unlocked.add(key);
        }
        JSONObject d = o("api_key", key, "user_point", String.valueOf(a.points));
        if (movie) put(d, "movie_url", MOVIE + key + ".mp4");
        return ok(d);
    }

    boolean owns(Acct a, String key) {
        for (List<Msg> l : a.talks.values()) for (Msg m : l) if (m.user && key.equals(m.photo)) return true;
        return false;
    }

    JSONObject shortOf(Acct a, int cost) {
        return reply("700", "point_shortage", o("user_point", String.valueOf(a.points), "need_point", String.valueOf(cost)));
    }

    JSONObject salesItems(Acct a) {
        JSONArray items = seed.optJSONArray("sales_items"), arr = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject s = items.optJSONObject(i);
            arr.put(o("product_id", s.optString("product_id"), "point", s.optString("point"), "price", s.optString("price")));
        }
        JSONObject r = ok(arr);
        put(r, "user_point", String.valueOf(a.points));
        return r;
    }

    JSONObject settlement(Acct a, Map<String, String> p) {
        String product = dec(p.get("key"), p.get("product_id")), order = dec(p.get("key"), p.get("order_id"));
        JSONArray items = seed.optJSONArray("sales_items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject s = items.optJSONObject(i);
            if (!s.optString("product_id").equals(product) || order.isEmpty()) continue;
            if (a.orders.add(order)) a.points += s.optInt("point");
            return ok(o("product_id", product, "point", s.optString("point"), "price", s.optString("price"),
                    "user_point", String.valueOf(a.points)));
        }
        return reply("400", "error", new JSONObject());
    }

    // ---- helpers ----

    /** Window of a result list: ranks max(search_start,1)..search_end, at most search_limit rows. */
    static <T> List<T> window(List<T> all, Map<String, String> p) {
        int start = num(p.get("search_start"), 0), limit = num(p.get("search_limit"), 32);
        int from = Math.max(start - 1, 0), to = Math.min(Math.min(num(p.get("search_end"), from + limit), from + limit), all.size());
        return from >= to ? Collections.emptyList() : all.subList(from, to);
    }

    static boolean eq(Map<String, String> p, String name, int value) {
        int want = num(p.get(name), 0);
        return want == 0 || want == value;
    }

    String cityName(int ken, int city) {
        JSONArray cs = seed.optJSONObject("cities").optJSONArray(String.valueOf(ken));
        for (int i = 0; cs != null && i < cs.length(); i++)
            if (Integer.parseInt(cs.optJSONArray(i).optString(0)) == city) return cs.optJSONArray(i).optString(1);
        return null;
    }

    String label(String list, int index) {
        return seed.optJSONObject("labels").optJSONArray(list).optString(index, "");
    }

    boolean ng(String text) {
        JSONArray ng = seed.optJSONArray("ng_words");
        for (int i = 0; i < ng.length(); i++) if (text.toUpperCase().contains(ng.optString(i).toUpperCase())) return true;
        return false;
    }

    String media(String key) {
        generated.add(key);
        return key;
    }

    String upload(byte[] bytes) {
        String key = "up" + (++seq);
        uploads.put(key, bytes);
        return key;
    }

    String token(int n) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    static String address(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    static int age(LocalDate birthday) {
        return birthday == null ? 0 : Period.between(birthday, LocalDate.now(TZ)).getYears();
    }

    static LocalDate date(String s) {
        try {
            String[] f = s.trim().split("-");
            return LocalDate.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Blowfish (Java's default transformation, key = bytes of key) of Base64 text; "" when it fails. */
    static String dec(String key, String b64) {
        if (key == null || key.isEmpty() || b64 == null || b64.isEmpty()) return "";
        try {
            Cipher c = Cipher.getInstance("Blowfish");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    static String enc(String key, String text) {
        try {
            Cipher c = Cipher.getInstance("Blowfish");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject reply(String code, String message, Object data) {
        return o("responce", code, "message", message, "data", data);
    }

    static JSONObject ok(Object data) {
        return reply("200", "success", data);
    }

    static JSONObject dialog(JSONObject r, String title, String message) {
        put(r, "dialog", o("title", title, "message", message));
        return r;
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    static void put(JSONObject j, String k, Object v) {
        try {
            j.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Snapshot of an account for tests. */
    static Map<String, String> snapshot(Acct a) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("password", a.password);
        m.put("key", a.key);
        m.put("name", a.name);
        m.put("sex", String.valueOf(a.sex));
        m.put("birthday", a.birthday);
        m.put("ken", String.valueOf(a.ken));
        m.put("city", String.valueOf(a.city));
        m.put("board", a.board);
        m.put("job", String.valueOf(a.job));
        m.put("type", String.valueOf(a.type));
        m.put("height", String.valueOf(a.height));
        m.put("salary", String.valueOf(a.salary));
        m.put("photo", a.photo == null ? "" : a.photo);
        m.put("points", String.valueOf(a.points));
        m.put("outside", a.outside ? "1" : "0");
        m.put("mail", a.mail == null ? "" : a.mail);
        m.put("mail_password", a.mailPass == null ? "" : a.mailPass);
        m.put("favorites", String.join(",", a.favorites));
        m.put("blocks", String.join(",", a.blocks));
        m.put("reports", String.join(",", a.reports));
        m.put("unlimits", String.join(",", a.unlimits));
        m.put("unlocked", String.join(",", a.unlocked));
        m.put("contacts", String.join("\n", a.contacts));
        return m;
    }

    static List<Map<String, String>> messages(Acct a, String peer) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Msg m : a == null ? Collections.<Msg>emptyList() : a.talks.getOrDefault(peer, Collections.emptyList())) {
            Map<String, String> r = new LinkedHashMap<>();
            r.put("from", m.user ? "user" : "partner");
            r.put("body", m.body);
            r.put("photo", m.photo == null ? "" : m.photo);
            r.put("movie", m.movie == null ? "" : m.movie);
            out.add(r);
        }
        return out;
    }
}
