/*
 * Loads, shows and edits the signed-in user's profile. onCreate reads the stored values that
 * super.loadParams() puts in params. It starts a city-list request for the stored prefecture and a
 * profile-check request, whose response fills the views through showProfile. Tap handlers open
 * list dialogs or inline overlays that write shared fields: the choice indexes, cityId and the
 * three birthday strings. onClickSave validates those fields, posts them with any picked photo,
 * and on success saves them to paramStore and shows the completion overlay. Closing that overlay
 * restarts the activity so it reloads from the server.
 */
package com.cytevik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytevik.app.Search.SearchActivity;
import com.cytevik.app.TalkList.TalkListActivity;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.ImageLoader;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;
import com.cytevik.app.data.StringLengthValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each int index field holds a list position that onClickSave sends as-is. The birthday strings
 * and city arrays stay unset until the server responses arrive.
 */
public class EditProfileActivity extends AttachmentActivity {

    /**
     * 名前.
     */
    TextView nameView;
    /**
     * PR.
     */
    TextView prView;
    /**
     * 都道府県.
     */
    TextView prefectureView;
    /**
     * 市区町村.
     */
    TextView cityView;
    /**
     * 誕生日.
     */
    TextView birthdayView;
    /**
     * 誕生日年.
     */
    TextView birthYearView;
    /**
     * 誕生日月.
     */
    TextView birthMonthView;
    /**
     * 誕生日日.
     */
    TextView birthDayView;
    /**
     * 職業.
     */
    TextView jobView;
    /**
     * 身長.
     */
    TextView heightView;
    /**
     * 体型.
     */
    TextView bodyTypeView;
    /**
     * 年収.
     */
    TextView salaryView;
    /**
     * 写真.
     */
    ImageView photoView;
    /**
     * 写真読み込み中.
     */
    ProgressBar progressBar;
    /**
     * お名前編集.
     */
    EditText nameInput;
    /**
     * PR編集.
     */
    EditText prInput;
    /**
     * 職業選択インデックス.
     */
    int jobIndex = 0;
    /**
     * 年収選択インデックス.
     */
    int salaryIndex = 0;
    /**
     * 身長選択インデックス.
     */
    int heightIndex = 0;
    /**
     * 体型選択インデックス.
     */
    int bodyTypeIndex = 0;
    /**
     * 誕生年.
     */
    String birthYear;
    /**
     * 誕生月.
     */
    String birthMonth;
    /**
     * 誕生日.
     */
    String birthDay;
    /**
     * 市区町村.
     */
    int cityId = 0;
    /**
     * 都道府県.
     */
    String prefectureId = "";
    /**
     * 市区町村選択肢.
     */
    String[] cityNames;
    /**
     * 市区町村ID.
     */
    String[] cityIds;
    /**
     * Default year, month and day parts, kept only until showProfile replaces them with the
     * server's birthday split on "-".
     */
    String [] birthdayParts = {"1975","1","1"};
    /**
     * 誕生日.
     */
    private String birthdayText;


    /**
     * Activity初期化処理.
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class is set up before the window and layout are touched.
        super.onCreate(savedInstanceState);

        /* キーボード自動表示無効 */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.layout_edit_profile);

        // Fills the inherited params map with stored profile values, so it has to run before the
        // params.get calls further down.
        super.loadParams();

        /** 名前 */
        nameView = (TextView) findViewById(R.id.text_view_name);
        /** PR */
        prView = (TextView) findViewById(R.id.text_view_pr);
        /** 都道府県 */
        prefectureView = (TextView) findViewById(R.id.text_view_ken);
        /** 市区町村 */
        cityView = (TextView) findViewById(R.id.text_view_city);
        birthdayView = (TextView) findViewById(R.id.text_view_birthday);
        /** 誕生日年. */
        birthYearView = (TextView) findViewById(R.id.text_view_birthday_year);
        /** 誕生日月. */
        birthMonthView = (TextView) findViewById(R.id.text_view_birthday_month);
        /** 誕生日日. */
        birthDayView = (TextView) findViewById(R.id.text_view_birthday_day);
        /** 職業 */
        jobView = (TextView) findViewById(R.id.text_view_job);
        /** 身長 */
        heightView = (TextView) findViewById(R.id.text_view_height);
        /** 体型 */
        bodyTypeView = (TextView) findViewById(R.id.text_view_body_type);
        /** 年収 */
        salaryView = (TextView) findViewById(R.id.text_view_salary);
        /** 写真 */
        photoView = (ImageView) findViewById(R.id.image_view_photo);
        /** 写真読み込み中.*/
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        /** お名前編集 */
        nameInput = (EditText) findViewById(R.id.edit_text_name);
        /** PR編集 */
        prInput = (EditText) findViewById(R.id.edit_text_pr);

        /** 都道府県ID取得 */
        prefectureId = params.get("profile_ken");
        // The prefecture is kept as a string for the save request but parsed here to ask for its
        // cities. parseInt throws NumberFormatException if the stored value is missing or not
        // numeric.
        loadCities(Integer.parseInt(params.get("profile_ken")));
        /** 職業選択インデックス */
        jobIndex = Integer.parseInt(params.get("profile_job"));
        /** 身長選択インデックス */
        heightIndex = Integer.parseInt(params.get("profile_height"));
        /** 体型選択インデックス */
        bodyTypeIndex = Integer.parseInt(params.get("profile_type"));
        /** 年収選択インデックス */
        salaryIndex = Integer.parseInt(params.get("profile_salary"));
        /** 市区町村 */
        cityId = Integer.parseInt(params.get("profile_city"));

        // This local map shadows the inherited params field, so from here on params is the fresh
        // request map from newParams(), not the stored values read above.
        Map<String, String> params = newParams();

        ApiRequestTask request = new ApiRequestTask(getApplicationContext());

        request.setMethod("POST");
        request.setParams(params);
        request.setApiPath("/app/api_profile_check.php");
        // showProgress and hideProgress bracket the request. hideProgress runs first in onResponse
        // so the spinner goes away on both failure and success.
        request.setListener(new Callback() {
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
                /* JSONパース処理 */
                JsonResponseParser parser = new JsonResponseParser();
                // The profile check response is nested, so it uses parsePartnerResponse. Only an
                // explicit connection_result of false counts as failure. A missing key goes on to
                // showProfile.
                Map<String, Object> data = parser.parsePartnerResponse(response);
                /* 通信結果チェック */
                if (data.get("connection_result") != null && (boolean) data.get("connection_result") == false) {
                    // Leaves the views empty and shows the error screen instead of a half-filled
                    // profile.
                    showErrorScreen();

                    return;
                }

                // Only the entries under "partner" are passed on, as strings, to showProfile.
                Map<String, String> profileParam = ProfileUtils.getStringSubMap(data, "partner");

                showProfile(profileParam);
            }

            @Override
            public void onProgress(Integer... progress) {
            }
        });
        request.startRequest();
    }

    /**
     * ファイル選択結果.
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * ActivityResultを処理.
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Only request codes 1 and 5 are handled here. Other codes get only the superclass
        // handling done on the line above.
        if (requestCode == 1 || requestCode == 5) {
            if (Activity.RESULT_OK == resultCode) {
                // A successful result with no stored file path leaves the current photo preview
                // unchanged.
                if (getFilePath() == null) {
                    return;
                }
                // Images are decoded from filePath and previewed in place. Any other media type
                // has its stored path cleared, so onClickSave does not get it from getFilePath,
                // and an unsupported-file alert is shown.
                if (getMediaType().equals("image")) {
                    ImageView imageView = (ImageView) findViewById(R.id.image_view_photo);
                    imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
                } else {
                    clearFilePath();
                    showAlertAndFinish(getResources().getString(R.string.prof_photo_title), getResources().getString(R.string.error_file_support));
                }
            }
        }
    }

    /**
     * 市区町村取得.
     *
     * @param settingId 都道府県ID
     */
    public void loadCities(int settingId) {
        // The request asks the site-setting API for the "city" list under the given prefecture ID.
        Map<String, String> params = newParams();
        params.put("tag", "city");
        params.put("setting_id", String.valueOf(settingId));

        ApiRequestTask request = new ApiRequestTask(getApplicationContext());

        request.setMethod("POST");
        request.setParams(params);
        request.setApiPath("/app/api_site_setting.php");
        request.setListener(new Callback() {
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
                /* JSONパース処理 */
                JsonResponseParser parser = new JsonResponseParser();
                Map<String, Object> data = parser.parseResponse(response);
                /* 通信結果チェック */
                if (data.get("connection_result") != null && (boolean) data.get("connection_result") == false) {
                    showErrorScreen();

                    return;
                }
                // Cities come back keyed by integer and sorted by key. Names and IDs are written
                // in that same order, so cityNames[i] and cityIds[i] always describe the same
                // city, which onClickArea relies on.
                Map<Integer, Object> cities = ProfileUtils.getSortedIntSubMap(data, "data");

                String[] names = new String[cities.size()];
                String[] ids = new String[cities.size()];
                int index = 0;
                for (Map.Entry<Integer, Object> city : cities.entrySet()) {
                    /* 表示用ハッシュマップ */
                    Map<String, Object> cityMap = ProfileUtils.getSubMapByIntKey(cities, city.getKey());
                    /* 市区町村名 */
                    names[index] = (String) cityMap.get("city_name");
                    /* 市区町村ID */
                    ids[index] = (String) cityMap.get("id");

                    index++;
                }

                // The fields are assigned only after both arrays are complete, so the area dialog
                // never sees a half-filled list. They stay null until this response arrives.
                cityIds = ids;
                cityNames = names;
            }

            @Override
            public void onProgress(Integer... progress) {
            }
        });
        request.startRequest();
    }

    /**
     * Activity再起動.
     */
    public void restartActivity() {
        Intent intent = new Intent(this, EditProfileActivity.class);

        // CLEAR_TOP with NEW_TASK, followed by finish(), replaces this screen with a fresh
        // instance that runs onCreate again and reloads the profile from the server.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * 設定完了を表示.
     */
    public void showSettingComplete() {
        /* 設定完了表示 */
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_setting_comp);

        // The null check keeps the call harmless if the layout has no completion overlay.
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * プロフィール表示.
     *
     * @param profileParams 表示データ
     */
    public void showProfile(Map<String, String> profileParams) {

        /* 名前*/
        if (profileParams.containsKey("sender_name2")) {
            // Html.fromHtml turns HTML entities from the server into plain text. The same nickname
            // goes to both the display label and the edit box.
            String nick = Html.fromHtml(profileParams.get("sender_name2")).toString();

            if (nameView != null) {
                nameView.setText(String.format("%s", nick));
            }
            if (nameInput != null) {
                nameInput.setText(String.format("%s", nick));
            }
        }
        if (profileParams.containsKey("sender_board_text")) {
            try {
                String tempBio = profileParams.get("sender_board_text");
                if (tempBio != null) {
                    // Raw line breaks are turned into <br/> before fromHtml, because fromHtml
                    // collapses plain newlines. The <br/> tags come back as newlines, so
                    // multi-line PR text keeps its lines.
                    tempBio = tempBio.replaceAll(System.getProperty("line.separator"), "<br/>");
                    String bio = Html.fromHtml(tempBio).toString();

                    if (prView != null) {
                        prView.setText(String.format("%s", bio));
                    }
                    if (prInput != null) {
                        prInput.setText(String.format("%s", bio));
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        /** 誕生日*/
        birthdayParts = profileParams.get("sender_birthday").split("-");
        birthdayView.setText(profileParams.get("sender_birthday"));

        if (birthYearView != null) {
            birthYearView.setText(birthdayParts[0]);
        }
        /* 誕生日月 */
        if (birthMonthView != null) {
            birthMonthView.setText(birthdayParts[1]);
        }
        /* 誕生日日 */
        if (birthDayView != null) {
            birthDayView.setText(birthdayParts[2]);
        }


        /** 誕生日 */
        this.birthdayText = profileParams.get("sender_birthday");

        /** 誕生日 */
        String[] birthday = profileParams.get("sender_birthday").split("-");
        // birthYear, birthMonth and birthDay seed the three birthday dialogs and onClickSave.
        // birthdayText keeps the server's string unchanged.
        this.birthdayParts = birthday;
        this.birthYear = birthday[0];
        this.birthMonth = birthday[1];
        this.birthDay = birthday[2];

        /** 都道府県 */
        String[] cityName = profileParams.get("sender_area_name").split(" ");
        if (cityName.length == 2) {
            prefectureView.setText(cityName[0]);
        }
        /** 市区町村 */
        if (cityName.length == 2) {
            cityView.setText(cityName[1]);
        }
        /** 写真 */
        if (profileParams.get("sender_photo_flg").equals("1")) {
            ImageView imageViewDelete = (ImageView) findViewById(R.id.image_view_photo_delete);
            imageViewDelete.setVisibility(View.VISIBLE);
        }

        /** 職業 */
        if (profileParams.containsKey("sender_job")) {
            if (jobView != null) {
                jobView.setText(profileParams.get("sender_job"));
            }
        }

        /** 身長 */
        if (profileParams.containsKey("sender_height")) {
            if (heightView != null) {
                heightView.setText(profileParams.get("sender_height"));
            }
        }
        /** 体型 */
        if (profileParams.containsKey("sender_type")) {
            if (bodyTypeView != null) {
                bodyTypeView.setText(profileParams.get("sender_type"));
            }
        }
        /** 年収 */
        if (profileParams.containsKey("sender_salary")) {
            if (salaryView != null) {
                salaryView.setText(profileParams.get("sender_salary"));
            }
        }
        /** 写真 */
        ImageLoader imageLoader = new ImageLoader(photoView, progressBar, getApplicationContext(), profileParams.get("sender_profile_image_url2"));
        imageLoader.start();
    }

    /**
     * 戻るボタン押下時.
     *
     * @param view 対象View
     */
    @Override
    public void onClickHeadBack(View view) {
        // Leaves without saving, so unsaved edits are dropped.
        finish();
    }

    /**
     * 地域ボタン押下.
     *
     * @param view 対象View
     */
    public void onClickArea(View view) {

        hideKeyboard();

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getResources().getString(R.string.city));

        // The items are the cityNames array built by loadCities for the stored prefecture.
        // Choosing a city changes only the label and cityId. Nothing is sent until onClickSave.
        dlg.setItems(cityNames, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is the same position in the parallel cityIds array. For example, picking
                // the third name stores Integer.parseInt(cityIds[2]).
                cityId = Integer.parseInt(cityIds[which]);
                cityView.setText(cityNames[which]);

            }
        });
        dlg.show();
    }

    /**
     * プロフィール写真ボタン押下時.
     *
     * @param view 対象View
     */
    @Override
    public void onClickPhoto(View view) {
        /* ファイル選択ビュー表示 */
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_attachment_file);

        // This only opens the album/camera chooser overlay. Its buttons are handled by
        // onClickAlbumExe, onClickCameraExe and onClickAttachmentFileRoot.
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * プロフィール写真削除ボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickPhotoDelete(View view) {
        /* ファイル選択ビュー非表示 */
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_attachment_file);

        // The chooser is hidden before the delete request is sent. A successful delete shows the
        // completion overlay, and closing that overlay restarts the screen so the photo reloads.
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }

        // The delete request carries only the base parameters from newParams().
        Map<String, String> params = newParams();

        ApiRequestTask request = new ApiRequestTask(getApplicationContext());

        request.setMethod("POST");
        request.setParams(params);
        request.setApiPath("/app/api_photo_delete.php");
        request.setListener(new Callback() {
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
                /* JSONパース処理 */
                JsonResponseParser parser = new JsonResponseParser();
                Map<String, Object> data = parser.parseResponse(response);
                /* 通信結果チェック */
                if (data.get("connection_result") != null && (boolean) data.get("connection_result") == false) {
                    showErrorScreen();

                    return;
                }

                showSettingComplete();
            }

            @Override
            public void onProgress(Integer... progress) {
            }
        });
        request.startRequest();
    }

    /**
     * 名前ボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickName(View view) {
        /* 名前入力ビュー表示 */
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_edit_text_name);

        // Opens the name-edit overlay. onClickEditTextNameOk or onClickEditTextNameRoot closes it.
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * PRボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickPr(View view) {
        /* PR入力ビュー表示 */
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_edit_text_pr);

        // Opens the PR-edit overlay. onClickEditTextPrOk or onClickEditTextPrRoot closes it.
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 誕生日ボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickBirthday(View view) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_date_picker);

        // Opens the birthday overlay, whose year, month and day buttons lead to the three dialogs
        // below.
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 誕生日(年)押下時.
     *
     * @param view 対象View
     */
    public void onClickBirthdayY(View view) {


        hideKeyboard();

        Calendar now = Calendar.getInstance();
        // The year list runs from 90 to 18 years before the current year, both ends included. For
        // current year Y that is Y-90 to Y-18, 73 entries.
        int start = now.get(Calendar.YEAR) - 90;
        int end = now.get(Calendar.YEAR) - 18;

        List<String> list = new ArrayList<String>();
        for (int i = start; i <= end; i++) {
            list.add(String.valueOf(i));
        }
        final String[] years = list.toArray(new String[list.size()]);


        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setTitle(getResources().getString(R.string.birthday_year));

        dlg.setItems(years, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                birthYearView.setText(years[which]);
                birthYear = years[which];

                // The combined label is rebuilt from all three stored parts with zero-padded month
                // and day. Year "1990", month "4" and day "7" give "1990-04-07". The month and day
                // strings must parse as integers.
                birthdayView.setText(
                        String.format(Locale.JAPAN, "%s-%02d-%02d", birthYear, Integer.parseInt(birthMonth), Integer.parseInt(birthDay))
                );
            }
        });
        dlg.create().show();
    }


    /**
     * 誕生日(月)押下時.
     *
     * @param view 対象View
     */
    public void onClickBirthdayM(View view) {

        hideKeyboard();

        // Month entries come from the month_list resource. The chosen text is stored as birthMonth
        // and later parsed with Integer.parseInt.
        final String[] months = getResources().getStringArray(R.array.month_list);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setTitle(getResources().getString(R.string.birthday_month));

        dlg.setItems(months, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                birthMonthView.setText(months[which]);
                // Changing one part keeps the other two as last set by showProfile or by the other
                // dialogs.
                birthMonth = months[which];

                birthdayView.setText(
                        String.format(Locale.JAPAN, "%s-%02d-%02d", birthYear, Integer.parseInt(birthMonth), Integer.parseInt(birthDay))
                );
            }
        });
        dlg.create().show();
    }

    /**
     * 誕生日(日)押下時.
     *
     * @param view 対象View
     */
    public void onClickBirthdayD(View view) {
        hideKeyboard();

        // Day entries come from day_list for every month. Impossible dates such as day 31 in a
        // 30-day month are caught only when onClickSave parses the date strictly.
        final String[] days = getResources().getStringArray(R.array.day_list);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setTitle(getResources().getString(R.string.birthday_day));

        dlg.setItems(days, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                birthDayView.setText(days[which]);
                // Stores the chosen day and rebuilds the combined label the same way as the year
                // and month dialogs.
                birthDay = days[which];

                birthdayView.setText(
                        String.format(Locale.JAPAN, "%s-%02d-%02d", birthYear, Integer.parseInt(birthMonth), Integer.parseInt(birthDay))
                );
            }
        });
        dlg.create().show();
    }

    /**
     * 職業ボタン.
     *
     * @param view 対象View
     */
    public void onClickJob(View view) {

        hideKeyboard();

        // The position chosen in job_list2 is the value sent as profile_job. showProfile fills
        // only the label, not jobIndex.
        final String[] job = getResources().getStringArray(R.array.job_list2);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setTitle(getResources().getString(R.string.job));

        dlg.setItems(job, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                jobView.setText(job[which]);
                // jobIndex keeps the value loaded from stored params until a choice is made here.
                jobIndex = which;
            }
        });
        dlg.create().show();
    }

    /**
     * 身長ボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickHeight(View view) {

        hideKeyboard();

        // The keyboard is hidden a second time using the tapped view's window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // The chosen position in height_list2 is sent as profile_height.
        final String[] height = getResources().getStringArray(R.array.height_list2);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setTitle(getResources().getString(R.string.height));

        dlg.setItems(height, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                heightView.setText(height[which]);
                // heightIndex keeps the value loaded from stored params until a choice is made
                // here.
                heightIndex = which;
            }
        });
        dlg.create().show();
    }

    /**
     * 体型ボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickBodyType(View view) {

        hideKeyboard();

        // The chosen position in body_type_list2 is sent as profile_type.
        final String[] bodyType = getResources().getStringArray(R.array.body_type_list2);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setTitle(getResources().getString(R.string.body_type));

        dlg.setItems(bodyType, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                bodyTypeView.setText(bodyType[which]);
                // bodyTypeIndex keeps the value loaded from stored params until a choice is made
                // here.
                bodyTypeIndex = which;
            }
        });
        dlg.create().show();
    }

    /**
     * 年収ボタン.
     *
     * @param view 対象View
     */
    public void onClickSalary(View view) {

        hideKeyboard();

        // The chosen position in salary_list2 is sent as profile_salary.
        final String[] salary = getResources().getStringArray(R.array.salary_list2);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setTitle(getResources().getString(R.string.salary));

        dlg.setItems(salary, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                salaryView.setText(salary[which]);
                // salaryIndex keeps the value loaded from stored params until a choice is made
                // here.
                salaryIndex = which;
            }
        });
        dlg.create().show();
    }

    /**
     * 画像アップロードボタン押下時.
     *
     * @param view 対象View
     */
    @Override
    public void onClickAlbumExe(View view) {
        /* ファイル選択ビュー非表示 */
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_attachment_file);

        if (layout != null) {
            layout.setVisibility(View.GONE);
        }

        // The chooser is hidden before the picker starts. The picked file comes back through
        // handleActivityResult.
        pickImage();
    }

    /**
     * 写真を取るボタン押下時.
     *
     * @param view 対象View
     */
    @Override
    public void onClickCameraExe(View view) {
        /* ファイル選択ビュー非表示 */
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_attachment_file);

        if (layout != null) {
            layout.setVisibility(View.GONE);
        }

        // The chooser is hidden before the camera starts. The captured file comes back through
        // handleActivityResult.
        capturePhoto();
    }

    /**
     * キャンセルボタン押下時.
     *
     * @param view 対象View
     */
    @Override
    public void onClickAttachmentFileRoot(View view) {
        /* ファイル選択ビュー非表示 */
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_attachment_file);

        if (layout != null) {
            // Closing the chooser leaves any file path chosen earlier in place.
            layout.setVisibility(View.GONE);
        }
    }
    /**
     * OKボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickEditTextNameOk(View view) {
        /* 名前入力ビュー非表示 */
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_edit_text_name);

        if (layout != null) {
            layout.setVisibility(View.GONE);
        }


        /** 名前 */
        nameView.setText(nameInput.getText().toString());

        hideKeyboard();
    }
    /**
     * キャンセルボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickEditTextNameRoot(View view) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_edit_text_name);

        if (layout != null) {
            // Closing without OK keeps the label unchanged, but nameInput keeps the typed text,
            // and that text is what onClickSave sends.
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * OKボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickEditTextPrOk(View view) {
        /* PR入力ビュー非表示 */
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_edit_text_pr);

        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
        /** PR */
        prView.setText(prInput.getText().toString());

        hideKeyboard();
    }
    /**
     * キャンセルボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickEditTextPrRoot(View view) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_edit_text_pr);

        if (layout != null) {
            // As with the name overlay, prInput keeps the typed text, and onClickSave sends it.
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * 決定ボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickDatePickerOk(View view) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_date_picker);

        if (layout != null) {
            // The birthday parts are already stored by the three dialogs, so OK only closes the
            // overlay.
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * キャンセルボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickDatePickerRoot(View view) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_date_picker);

        if (layout != null) {
            // Closing this way does not undo birthday parts already chosen in the dialogs.
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * コインボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickFooterCoin(View view) {
        Intent intent = new Intent(getApplicationContext(), PointActivity.class);

        // Each footer button clears the stack above its target and finishes this screen, dropping
        // unsaved edits.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * ホームボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickFooterHome(View view) {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);

        // Same navigation pattern as the coin button, to the home screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * トークボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickFooterTalk(View view) {
        Intent intent = new Intent(getApplicationContext(), TalkListActivity.class);

        // Same navigation pattern, to the talk list.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * 検索ボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickFooterSearch(View view) {
        Intent intent = new Intent(getApplicationContext(), SearchActivity.class);

        // Same navigation pattern, to search.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * 保存ボタン.
     *
     * @param view 対象View
     */
    public void onClickSave(View view) {

        hideKeyboard();

        /* 入力チェック処理 */
        StringLengthValidator validator = new StringLengthValidator(getApplicationContext());

        /** お名前*/
        String name = nameInput.getText().toString();

        /* 入力チェック */
        String warnMsg = validator.validate(name, 1, 12, R.string.nick_name);

        if (warnMsg.length() > 0) {
            // Each failed check shows its warning and returns before any request is built.
            showAlertAndFinish("入力の確認", warnMsg);

            return;
        }

        /** 誕生日 */
        if (ProfileUtils.calculateAge(birthYear, birthMonth, birthDay) < 18) {
            showAlertAndFinish("入力の確認", getString(R.string.profile_18_years_old));

            return;
        }

        // Builds "yyyy-MM-dd" from the three parts. For example "1990", "4", "7" give
        // "1990-04-07".
        String birthday = String.format(
                Locale.JAPAN
                , "%d-%02d-%02d"
                , Integer.parseInt(birthYear), Integer.parseInt(birthMonth), Integer.parseInt(birthDay)
        );


        /** 生年月日文字列妥当性チェック */
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPANESE);
            // Non-lenient parsing rejects impossible dates such as 1990-02-30, which lenient mode
            // would roll into March. The formatted result is discarded, because only the
            // ParseException matters.
            formatter.setLenient(false);
            formatter.format(formatter.parse(birthday));

        } catch (ParseException e){
            showAlertAndFinish("入力の確認", getResources().getString(R.string.profile_check_birthday));
            return;
        }

        /** PR */
        String board = prInput.getText().toString();
        /* 入力チェック */
        warnMsg = validator.validate(board, 1, 150, R.string.pr);
        // The PR text must be 1 to 150 characters.
        if (warnMsg.length() > 0) {
            showAlertAndFinish("入力の確認", warnMsg);

            return;
        }
        /* 通信処理 */
        ApiRequestTask request = new ApiRequestTask(getApplicationContext());

        // FILE_POST sends the profile fields together with the file path from the photo picker, as
        // kept by the attachment base class.
        request.setMethod("FILE_POST");
        request.setFilePath(getFilePath());

        Map<String, String> params = newParams();

        /* プロフィール情報セット */
        params.put("profile_name", name);
        params.put("profile_board", board);
        params.put("profile_city", String.valueOf(cityId));
        params.put("profile_birthday", birthday);

        // The prefecture is the string read in onCreate. The area dialog changes only cityId, so
        // this value stays as loaded.
        params.put("profile_ken", String.valueOf(prefectureId));
        params.put("profile_salary", String.valueOf(salaryIndex));
        params.put("profile_job", String.valueOf(jobIndex));
        params.put("profile_height", String.valueOf(heightIndex));
        params.put("profile_type", String.valueOf(bodyTypeIndex));

        request.setParams(params);
        request.setApiPath("/app/api_profile_update.php");
        request.setListener(new Callback() {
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
                /* JSONパース処理 */
                JsonResponseParser parser = new JsonResponseParser();
                Map<String, Object> data = parser.parseResponse(response);
                /* 通信結果チェック */
                if (data.get("connection_result") != null && (boolean) data.get("connection_result") == false) {
                    showErrorScreen();

                    return;
                }
                /* 設定情報を保存 */
                Map<String, String> profileValues = new HashMap<String, String>();
                // The callback reuses board and birthday from the enclosing method. profile_name
                // and profile_ken are not written to the store here.
                profileValues.put("profile_board", board);
                profileValues.put("profile_city", String.valueOf(cityId));
                profileValues.put("profile_birthday", birthday);
                profileValues.put("profile_salary", String.valueOf(salaryIndex));
                profileValues.put("profile_job", String.valueOf(jobIndex));
                profileValues.put("profile_height", String.valueOf(heightIndex));
                profileValues.put("profile_type", String.valueOf(bodyTypeIndex));
                // Stored so that the next loadParams call, after the restart, starts from the
                // saved values.
                paramStore.saveValues(profileValues);

                // The completion overlay stays until onClickSettingClose restarts the activity.
                showSettingComplete();
            }

            @Override
            public void onProgress(Integer... progress) {
            }
        });
        request.startRequest();
    }

    /**
     * 設定完了画面OKボタン押下時.
     *
     * @param view 対象View
     */
    public void onClickSettingClose(View view) {
        // Restarts the screen so the server's saved profile is fetched and shown again.
        restartActivity();
    }
}
