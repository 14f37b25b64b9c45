/*
 * Registers a new member. Checkboxes and list dialogs collect sex, prefecture, city and birthday,
 * and the nickname is read from a text field. onClickStart validates all inputs in a fixed order
 * and then shows a confirmation layout whose OK button runs onClickRegist. onClickRegist uploads
 * the values together with the attachment file path. Choosing a prefecture calls loadCities, which
 * asynchronously fills the parallel areaNames and cityIds arrays that the city dialog later reads
 * by position. On success the returned values are saved through paramStore, this activity's
 * preferences are cleared, a registration event is tracked and HomeActivity is started.
 */
package com.cytevik.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.FirebaseApp;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.BlowfishCipher;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;
import com.cytevik.app.data.StringLengthValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RegisterActivity extends AttachmentActivity {

    /**
     * 0 until a checkbox is tapped, then 1 for the male box or 2 for the female box. onClickStart
     * refuses to continue while it is 0.
     */
    int sex = 0;
    /**
     * One-based position in the ken_list array; 0 means no prefecture has been chosen yet.
     */
    int kenIndex = 0;
    /**
     * Holds the city id parsed from cityIds, not a list position. It is reset to 0 whenever the
     * prefecture changes.
     */
    int cityIndex = 0;
    String userName;
    String areaName;
    String birthYear;
    String birthMonth;
    String birthDay;
    /**
     * Zero-padded year-month-day string built by onClickStart and sent as-is by onClickRegist.
     */
    String birthday;
    CheckBox maleCheckBox, femaleCheckBox;
    TextView kenView, areaView, birthdayYearView, birthdayMonthView, birthdayDayView;

    /**
     * areaNames and cityIds are parallel arrays replaced by loadCities. currentAreaNames is the
     * array reference taken when the city dialog opens.
     */
    String[] areaNames, cityIds, currentAreaNames;

    /**
     * Stays null until onClickStart reads the stored "FCMToken" preference, which defaults to an
     * empty string when absent.
     */
    String fcmToken;

    /**
     * アプリ登録処理成功時、Adjustに対しアプリ登録イベントをトラッキング
     */
    public void trackRegistration(){
        // The launch intent's data URI is passed to the Adjust SDK before the event is tracked, so
        // any link that opened the app is reported alongside the registration.
        AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
        Adjust.appWillOpenUrl(getIntent().getData());
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * 選択された市区町村名を取得する
     *
     * @param index インデックス
     * @return String
     */
    public String getAreaName(int index) {
        // The index comes from the dialog built over currentAreaNames, so positions line up with
        // the list the user actually saw.
        return currentAreaNames[index];
    }

    /**
     * 市区町村リストを読み込み
     *
     * @param index インデックス
     */
    public void loadCities(int index) {
        Map<String, String> localParams = newParams();
        // Asks the site-setting endpoint for the city list of the prefecture whose one-based
        // number is passed as setting_id.
        localParams.put("tag", "city");
        localParams.put("setting_id", String.valueOf(index));

        ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
        apiRequestTask.setMethod("POST");
        apiRequestTask.setParams(localParams);

        apiRequestTask.setApiPath("/app/api_site_setting.php");
        apiRequestTask.setListener(new Callback() {
            @Override
            public void onLoadStart() {
                showProgress();
            }

            @Override
            public void onLoadEnd() {
            }

            @Override
            public void onResponse(String response) {
                hideProgress();
                JsonResponseParser parser = new JsonResponseParser();
                Map<String, Object> apiResult = parser.parseResponse(response);

                Object connectionResult = apiResult.get("connection_result");
                if (null != connectionResult && !(Boolean) connectionResult) {
                    showErrorScreen();
                    return;
                }

                // The entries are sorted by integer key, so cities appear in key order. Names and
                // ids are written in the same loop, so position i in both arrays describes the
                // same city.
                Map<Integer, Object> resultsMap = ProfileUtils.getSortedIntSubMap(apiResult, "data");

                int resultLength = resultsMap.size();

                // 市区町村名とIDの配列の長さを定義
                String[] tmpAreaNames = new String[resultLength];
                String[] tmpAreaIds = new String[resultLength];

                int index = 0;
                for (Map.Entry<Integer, Object> entry : resultsMap.entrySet()) {
                    Map<String, Object> areaInfo = ProfileUtils.getSubMapByIntKey(resultsMap, entry.getKey());
                    tmpAreaNames[index] = (String) areaInfo.get("city_name");
                    tmpAreaIds[index] = (String) areaInfo.get("id");
                    index++;
                }
                // The fields are replaced only after a successful parse. A failed connection
                // returns early and leaves the previous prefecture's arrays in place.
                cityIds = tmpAreaIds;
                areaNames = tmpAreaNames;
            }

            @Override
            public void onProgress(Integer... values) {
            }
        });
        apiRequestTask.startRequest();
    }

    /**
     * エリア選択ダイアログの表示
     *
     * @param textView テキストビュー
     */
    public void showAreaDialog(final TextView textView) {
        // The city list depends on the prefecture, so the dialog is refused until kenIndex is set.
        if (kenIndex == 0) {
            showAlert(getResources().getString(R.string.confirm_input), getResources().getString(R.string.profile_choose_ken));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
        builder.setTitle(getResources().getString(R.string.area));
        builder.setItems(currentAreaNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // The clicked position selects both the id, parsed to an int for cityIndex, and
                // the name from areaNames.
                cityIndex = Integer.parseInt(cityIds[index]);
                areaName = areaNames[index];
                textView.setText(getAreaName(index));
            }

        });

        builder.show();
    }

    /**
     * 誕生日選択(日)ボタン押下イベント
     *
     * @param view View
     */
    public void onClickBirthdayD(View view) {
        hideKeyboard();
        final String[] days = getResources().getStringArray(R.array.day_list);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.birthday_day));
        builder.setItems(days, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                birthdayDayView.setText(days[index]);
                birthDay = days[index];
            }
        });
        builder.create().show();

    }

    /**
     * 誕生日選択(月)ボタン押下イベント
     *
     * @param view View
     */
    public void onClickBirthdayM(View view) {
        hideKeyboard();
        final String[] months = getResources().getStringArray(R.array.month_list);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.birthday_month));

        builder.setItems(months, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                birthdayMonthView.setText(months[index]);
                birthMonth = months[index];
            }
        });

        builder.create().show();
    }

    /**
     * 誕生日選択(年)ボタン押下イベント
     *
     * @param view View
     */
    public void onClickBirthdayY(View view) {
        hideKeyboard();
        Calendar calendar = Calendar.getInstance();

        // For a current year Y, the list covers Y-18 down to Y-90, which is 73 entries. After the
        // reverse, the youngest allowed year comes first.
        final int minYear = (calendar.get(Calendar.YEAR) - 90);
        int maxYear = (calendar.get(Calendar.YEAR) - 18);
        int year = minYear;
        List<String> yearsList = new ArrayList<>();
        while (year <= maxYear) {
            yearsList.add(String.valueOf(year));
            year++;
        }

        Collections.reverse(yearsList);
        final String[] years = yearsList.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.birthday_year));

        builder.setItems(years, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                birthdayYearView.setText(years[index]);
                birthYear = years[index];
            }
        });

        builder.create().show();
    }

    /**
     * 都道府県選択ボタン押下イベント
     *
     * @param view View
     */
    public void onClickKen(View view) {
        hideKeyboard();
        final String[] kens = getResources().getStringArray(R.array.ken_list);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.ken));

        builder.setItems(kens, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                kenView.setText(kens[index]);
                // Adding 1 maps the first list entry to 1, keeping 0 free as the "not chosen"
                // marker that onClickStart and showAreaDialog test.
                kenIndex = index + 1;
                // Starts an asynchronous fetch; areaNames and cityIds change only when its
                // response arrives.
                loadCities(kenIndex);
                // Clears the city and resets its label, so a city from the previous prefecture
                // cannot be submitted with the new one.
                cityIndex = 0;
                areaView.setText(getResources().getString(R.string.select));
            }
        });

        builder.create().show();
    }

    /**
     * プライバシーポリシーイベント
     *
     * @param view View
     */
    public void onClickPrivacy(View view) {
        // The privacy, provider and rule handlers all open ConditionsActivity with tag "company"
        // and differ only in the id extra: "3" here, "1" for provider and "2" for rule.
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ConditionsActivity.class);
        intent.putExtra("tag", "company");
        intent.putExtra("id", "3");
        startActivity(intent);
    }

    /**
     * 市区町村選択ボタン押下イベント
     *
     * @param view View
     */
    public void onClickProfileArea(View view) {
        // Takes the current areaNames so the dialog items and getAreaName read the same array.
        currentAreaNames = areaNames;
        showAreaDialog(areaView);
    }

    /**
     * サービス提供者イベント
     *
     * @param view View
     */
    public void onClickProvider(View view) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ConditionsActivity.class);
        intent.putExtra("tag", "company");
        intent.putExtra("id", "1");
        startActivity(intent);
    }

    /**
     * OKボタンが押された場合の動作。
     *
     * @param view View
     */
    public void onClickRegist(View view) {
        // Closes the confirmation layout before sending, so the OK button cannot be tapped again
        // while the upload runs.
        LinearLayout layoutRoot = findViewById(R.id.layout_root_include_regist_start);
        layoutRoot.setVisibility(View.GONE);

        ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
        // FILE_POST sends the parameters together with the file at getFilePath(), supplied by
        // AttachmentActivity.
        apiRequestTask.setMethod("FILE_POST");
        apiRequestTask.setFilePath(getFilePath());

        Map<String, String> localParams = new HashMap<>();

        // The push token and device identifiers are passed through BlowfishCipher.encrypt; every
        // other value is sent as a plain string.
        localParams.put("push", BlowfishCipher.encrypt("0000", fcmToken));
        localParams.put("device_id", BlowfishCipher.encrypt("0000", params.get("device_id")));
        localParams.put("android_id", BlowfishCipher.encrypt("0000", params.get("android_id")));
        localParams.put("os", "1");
        localParams.put("key", "0000");
        localParams.put("site_id", "13");
        localParams.put("app_id", "27");
        localParams.put("version_code", params.get("version_code"));
        localParams.put("carrier", params.get("carrier"));
        localParams.put("name", userName);
        localParams.put("sex", String.valueOf(sex));
        localParams.put("ken", String.valueOf(kenIndex));
        localParams.put("city", String.valueOf(cityIndex));
        localParams.put("invitation", "");
        // This value is built only by onClickStart, and the confirmation layout that triggers this
        // method is shown only after those checks pass.
        localParams.put("birthday", birthday);
        localParams.put("profile_board", "よろしくね");
        apiRequestTask.setParams(localParams);

        apiRequestTask.setApiPath("/app/api_register_photo.php");
        apiRequestTask.setListener(new Callback() {
            @Override
            public void onLoadStart() {
                showProgress();
            }

            @Override
            public void onLoadEnd() {
            }

            @Override
            public void onResponse(String response) {
                hideProgress();
                JsonResponseParser parser = new JsonResponseParser();
                Map<String, Object> apiResult = parser.parseResponse(response);

                Object connectionResult = apiResult.get("connection_result");
                if (null != connectionResult && !(Boolean) connectionResult) {
                    showErrorScreen();
                    return;
                }

                Map<String, String> resultsMap = ProfileUtils.getStringSubMap(apiResult, "data");

                // A regist_error of "1" shows the server's own dialog from the "dialog" sub-map
                // and keeps the activity open, so the user can change their input.
                String error = resultsMap.get("regist_error");
                if (null != error && error.equals("1")) {
                    Map<String, String> alert = ProfileUtils.getStringSubMap(apiResult, "dialog");
                    showServerDialog(alert);
                    return;
                }

                // The result of saving the returned values decides whether the user goes to
                // HomeActivity or sees the error screen.
                boolean status = paramStore.saveValues(resultsMap);

                // 保存データを削除
                SharedPreferences pref = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.clear();
                editor.apply();

                Intent intent;
                if (status) {
                    // 登録処理成功時のAdjust計測を実施
                    trackRegistration();
                    intent = new Intent(RegisterActivity.this, HomeActivity.class);
                    startActivity(intent);
                } else {
                    showErrorScreen();
                }
                // Runs in both branches, so a failed save leaves the error screen without this
                // form underneath.
                finish();
            }

            @Override
            public void onProgress(Integer... values) {
            }
        });
        apiRequestTask.startRequest();
    }

    /**
     * 登録開始ダイアログの背景タップイベント
     *
     * @param view View
     */
    public void onClickRegistStartRoot(View view) {
        LinearLayout layoutRoot = findViewById(R.id.layout_root_include_regist_start);
        if (null == layoutRoot) {
            return;
        }
        layoutRoot.setVisibility(View.GONE);
    }

    /**
     * 利用規約イベント
     *
     * @param view View
     */
    public void onClickRule(View view) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ConditionsActivity.class);
        intent.putExtra("tag", "company");
        intent.putExtra("id", "2");
        startActivity(intent);
    }

    /**
     * 性別ボタン押下イベント
     *
     * @param view View
     */
    public void onClickSex(View view) {
        hideKeyboard();

        // Both boxes are cleared and then only the tapped one is checked, so they act as a radio
        // pair. A view that matches neither id leaves both unchecked and sex unchanged.
        maleCheckBox.setChecked(false);
        femaleCheckBox.setChecked(false);

        if (view.getId() ==  R.id.checkbox_male) {
            maleCheckBox.setChecked(true);
            sex = 1;
        } else if (view.getId() == R.id.checkbox_female) {
            femaleCheckBox.setChecked(true);
            sex = 2;
        }
    }

    /**
     * サービス利用ボタン押下イベント
     *
     * @param view View
     */
    public void onClickStart(View view) {
        // The token is read once, on the first tap, and reused on later taps.
        if (fcmToken == null) {
            SharedPreferences sharedPreferences = getSharedPreferences("com.cytevik.app", MODE_PRIVATE);
            fcmToken = sharedPreferences.getString("FCMToken", "");
        }

        StringLengthValidator validator = new StringLengthValidator(getApplicationContext());
        EditText editTextName = findViewById(R.id.edit_text_name);
        userName = editTextName.getText().toString();
        // The validator checks a length of 1 to 12; a non-empty result is the message to show.
        String validateResult = validator.validate(userName,1, 12, R.string.nick_name);

        // The empty-name check runs before the validator message, so an empty field gets the
        // dedicated prompt. Checks then follow in order: prefecture, city, birthday parts, age,
        // date validity and sex. The first one that fails shows an alert and returns.
        if (userName.equals("")) {
            showAlert(getResources().getString(R.string.confirm_input), getResources().getString(R.string.profile_choose_name));
            return;
        }

        if (validateResult.length() > 0) {
            showAlert(getResources().getString(R.string.confirm_input), validateResult);
            return;
        }

        if (kenIndex == 0) {
            showAlert(getResources().getString(R.string.confirm_input), getResources().getString(R.string.profile_choose_ken));
            return;
        }

        if (cityIndex == 0) {
            showAlert(getResources().getString(R.string.confirm_input), getResources().getString(R.string.profile_choose_city));
            return;
        }

        if (null == birthYear || null == birthMonth || null == birthDay) {
            showAlert(getResources().getString(R.string.confirm_input), getResources().getString(R.string.profile_choose_birthday));
            return;
        }

        if (ProfileUtils.calculateAge(birthYear, birthMonth, birthDay) < 18) {
            showAlert(getResources().getString(R.string.confirm_input), getResources().getString(R.string.profile_18_years_old));
            return;
        }

        // Each part is padded to two digits; for example, month "3" and day "7" become "03" and
        // "07".
        birthday = String.format(Locale.JAPANESE, "%d-%02d-%02d", Integer.parseInt(birthYear), Integer.parseInt(birthMonth), Integer.parseInt(birthDay));

        String format = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.JAPANESE);

        // Strict parsing makes an impossible combination such as day 31 in month 2 throw
        // ParseException, instead of rolling over into the next month.
        simpleDateFormat.setLenient(false);
        try {
            Date date = simpleDateFormat.parse(birthday);
            simpleDateFormat.format(date);
        } catch (ParseException e) {
            showAlert(getResources().getString(R.string.confirm_input), getResources().getString(R.string.profile_check_birthday));
            return;
        }

        if (sex == 0) {
            showAlert(getResources().getString(R.string.confirm_input), getResources().getString(R.string.profile_choose_sex));
            return;
        }

        // Reached only when every check has passed; the OK button in this layout triggers
        // onClickRegist.
        LinearLayout layoutRoot = findViewById(R.id.layout_root_include_regist_start);
        layoutRoot.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the form first opens, even though the name field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.layout_register);

        FirebaseApp.initializeApp(this);

        loadParams();

        // The dialog and checkbox handlers write to these views, so they must be bound here before
        // any click arrives.
        kenView = findViewById(R.id.text_view_ken);
        areaView = findViewById(R.id.text_view_area);
        birthdayYearView = findViewById(R.id.text_view_birthday_year);
        birthdayMonthView = findViewById(R.id.text_view_birthday_month);
        birthdayDayView = findViewById(R.id.text_view_birthday_day);

        maleCheckBox = findViewById(R.id.checkbox_male);
        femaleCheckBox = findViewById(R.id.checkbox_female);
    }
}
