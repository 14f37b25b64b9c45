/*
 * Robolectric tests of the data helpers: the map JsonResponseParser builds from good and malformed
 * replies, and the way AppPrefs stores values decrypted with the key sent beside them. They also
 * cover the request parameters AppPrefs builds, StringLengthValidator's messages, and
 * ProfileUtils.calculateAge around a birthday. serverEncrypt produces test input in the form the
 * stored values arrive in, so BlowfishCipher and AppPrefs can be checked against it.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import com.cytevik.app.data.AppPrefs;
import com.cytevik.app.data.BlowfishCipher;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;
import com.cytevik.app.data.StringLengthValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The rules jobs 2 and 3 rest on: reply parsing, stored values, name length, age. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /** Blowfish then Base64, as the server sends secrets. */
    private static String serverEncrypt(String key, String text) throws Exception {
        // A bare "Blowfish" takes the provider's default mode and padding; the assertions pass
        // only if AppPrefs and BlowfishCipher decrypt with the same transformation.
        Cipher cipher = Cipher.getInstance("Blowfish");
        // The key is the UTF-8 bytes of the key string, with no derivation step.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void jsonResponseParserReadsDataAndResponseFieldsAndRejectsMalformedReplies() {
        JsonResponseParser parser = new JsonResponseParser();
        // A reply with every optional field set, so each one can be checked as it comes through
        // the parser.
        Map<String, Object> object = parser.parseResponse("{\"responce\":\"200\",\"message\":\"success\","
                + "\"data\":{\"detail\":\"本文\",\"count\":7},\"login_point\":\"10\",\"count\":\"3\","
                + "\"dialog\":{\"title\":\"題\",\"message\":\"文\"},\"regist_error\":\"1\",\"user_point\":\"40\",\"error_code\":\"E1\"}");
        // connection_result is true for "responce" "200" with an object as data.
        assertEquals(true, object.get("connection_result"));
        // The reply's status and message come back under the request_ names.
        assertEquals("200", object.get("request_responce"));
        assertEquals("success", object.get("request_message"));
        assertEquals("本文", ProfileUtils.getStringSubMap(object, "data").get("detail"));
        // A JSON number inside data comes back as the string "7".
        assertEquals("7", ProfileUtils.getStringSubMap(object, "data").get("count"));
        assertEquals("10", object.get("login_point"));
        assertEquals("3", object.get("count"));
        assertEquals("文", ProfileUtils.getStringSubMap(object, "dialog").get("message"));
        assertEquals("1", object.get("regist_error"));
        assertEquals("40", object.get("user_point"));
        assertEquals("E1", object.get("error_code"));
        // R_string defaults to error_default even on success.
        assertEquals("error_default", object.get("R_string"));

        StringBuilder rows = new StringBuilder();
        // Twelve rows give ids 0 to 11. The two-digit ids test numeric order, since a string sort
        // would put 10 and 11 right after 1.
        for (int i = 0; i < 12; i++) rows.append(i == 0 ? "" : ",").append("{\"id\":\"").append(i).append("\"}");
        Map<String, Object> array = parser.parseResponse("{\"responce\":\"700\",\"message\":\"point\",\"data\":[" + rows + "]}");
        // Any status other than 200, here "700", gives connection_result false even when data is
        // well formed.
        assertEquals(false, array.get("connection_result"));
        // login_point defaults to "0" when absent.
        assertEquals("0", array.get("login_point"));
        assertNull(array.get("dialog"));
        assertNull(array.get("count"));
        // user_point is left out entirely, not set to null, unlike dialog and count.
        assertFalse(array.containsKey("user_point"));
        ArrayList<String> ids = new ArrayList<>();
        // getSortedIntSubMap returns the array rows keyed by position in numeric order.
        for (Object row : ProfileUtils.getSortedIntSubMap(array, "data").values()) ids.add(((Map<String, String>) row).get("id"));
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11]", ids.toString());

        // ApiRequestTask's own reply for a failed connection, and replies that are not a whole reply.
        Map<String, Object> notFound = parser.parseResponse(
                "{'responce':'404','message':'error','data':{},'error_code':'','R_string':'error_api_404'}");
        // Single-quoted JSON is still read, and the reply's own R_string overrides the default.
        assertEquals(false, notFound.get("connection_result"));
        assertEquals("error_api_404", notFound.get("R_string"));
        // Covered inputs: null, an empty string, HTML, a reply without data, one without message,
        // and one whose data is a string.
        for (String bad : new String[] {null, "", "<html>", "{\"responce\":\"200\",\"message\":\"success\"}",
                "{\"responce\":\"200\",\"data\":{}}", "{\"responce\":\"200\",\"message\":\"success\",\"data\":\"x\"}"}) {
            Map<String, Object> failed = parser.parseResponse(bad);
            assertEquals(bad, false, failed.get("connection_result"));
            assertEquals("error_default", failed.get("R_string"));
        }
    }

    @Test
    public void saveValuesStoresIdsAndPasswordDecryptedWithTheSentKey() throws Exception {
        SharedPreferences prefs = LoginActivityTest.prefs(context);
        // A stored birthday, so a "null" birthday in the reply can be checked not to overwrite it.
        prefs.edit().putString("profile_birthday", "1990-01-02").commit();
        Map<String, String> reply = new HashMap<>();
        reply.put("key", "n3wKey99");
        // Only the key is sent in the clear; the id and password are encrypted under it.
        reply.put("new_id", serverEncrypt("n3wKey99", "200001"));
        reply.put("password", serverEncrypt("n3wKey99", "secretPw"));
        reply.put("profile_sex_code", "2");
        reply.put("profile_avatar_code", "3");
        reply.put("profile_ken", "13");
        reply.put("profile_birthday", "null");
        // saveValues returns true for this reply.
        assertTrue(new AppPrefs(context).saveValues(reply));
        assertEquals("n3wKey99", prefs.getString("key", ""));
        // new_id is stored under user_id.
        assertEquals("200001", prefs.getString("user_id", ""));
        assertEquals("secretPw", prefs.getString("password", ""));
        // The _code fields are stored without that suffix, as profile_sex and profile_avatar.
        assertEquals("2", prefs.getString("profile_sex", ""));
        assertEquals("3", prefs.getString("profile_avatar", ""));
        assertEquals("13", prefs.getString("profile_ken", ""));
        // The literal string "null" for the birthday left the stored value as it was.
        assertEquals("1990-01-02", prefs.getString("profile_birthday", ""));

        // The next request identifies itself with the stored values under the stored key.
        Map<String, String> request = new AppPrefs(context).getRequestParams();
        assertEquals("n3wKey99", request.get("key"));
        assertEquals("200001", BlowfishCipher.decrypt("n3wKey99", request.get("id")));
        assertEquals("secretPw", BlowfishCipher.decrypt("n3wKey99", request.get("password")));

        Map<String, String> takeover = new HashMap<>();
        takeover.put("key", "t4keKey0");
        // A takeover reply gives takeover_id, which replaces the stored user id.
        takeover.put("takeover_id", serverEncrypt("t4keKey0", "100001"));
        takeover.put("profile_birthday", "1985-05-05");
        new AppPrefs(context).saveValues(takeover);
        assertEquals("100001", prefs.getString("user_id", ""));
        assertEquals("t4keKey0", prefs.getString("key", ""));
        // The password is absent from this reply, so the stored one remains.
        assertEquals("secretPw", prefs.getString("password", ""));
        assertEquals("1985-05-05", prefs.getString("profile_birthday", ""));
    }

    @Test
    public void stringLengthValidatorMessages() {
        StringLengthValidator validator = new StringLengthValidator(context);
        // validate takes the text, a minimum, a maximum and a label resource, and returns "" when
        // the text is valid.
        assertEquals("ニックネームを入力してください。", validator.validate("", 1, 12, R.string.nick_name));
        // A lone newline counts as empty.
        assertEquals("ニックネームを入力してください。", validator.validate("\n", 1, 12, R.string.nick_name));
        assertEquals("", validator.validate("あいうえおかきくけこさし", 1, 12, R.string.nick_name));
        // Twelve kana pass and thirteen fail, so the length is counted in characters, not bytes.
        assertEquals("ニックネームは12文字以内で入力してください。",
                validator.validate("あいうえおかきくけこさしす", 1, 12, R.string.nick_name));
        assertEquals("", validator.validate("a", 1, 12, R.string.nick_name));
    }

    @Test
    public void calculateAgeTurnsOnTheBirthday() {
        LocalDate today = LocalDate.now();
        // The dates are relative to today so the test holds on any day. Exactly 18 years ago gives
        // 18; one day later gives 17 because that birthday is still to come; one day earlier gives
        // 18. January 1st thirty years back gives 30.
        LocalDate[] days = {today.minusYears(18), today.minusYears(18).plusDays(1), today.minusYears(18).minusDays(1),
                today.minusYears(30).withDayOfYear(1)};
        int[] ages = {18, 17, 18, 30};
        for (int i = 0; i < days.length; i++) {
            assertEquals(days[i].toString(), ages[i], ProfileUtils.calculateAge(String.valueOf(days[i].getYear()),
                    String.valueOf(days[i].getMonthValue()), String.valueOf(days[i].getDayOfMonth())));
        }
        // An empty year gives 0 rather than an exception.
        assertEquals(0, ProfileUtils.calculateAge("", "4", "1"));
    }
}
