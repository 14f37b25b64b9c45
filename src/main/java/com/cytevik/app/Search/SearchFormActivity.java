/*
 * Lets the user pick search criteria from list dialogs and sex check boxes, then opens
 * SearchActivity with the picks as integer extras. Each picker method loads a string array and
 * shows it in an AlertDialog. On a choice, the picker writes the item text into its TextView and
 * the chosen position into an index field, and onClickSearch later copies those fields into the
 * Intent. The TextView fields are looked up in onCreate, so the dialog callbacks depend on
 * onCreate having run. Footer and header handlers switch to other screens: some close this form
 * and some leave it on the back stack.
 */
package com.cytevik.app.Search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.app.BaseActivity;
import com.cytevik.app.HomeActivity;
import com.cytevik.app.PointActivity;
import com.cytevik.app.R;
import com.cytevik.app.TalkList.TalkListActivity;

public class SearchFormActivity extends BaseActivity {

    /**
     * Each index holds the position picked in its dialog's array, not the text. It stays 0 until a
     * pick is made, so an untouched field is sent to SearchActivity as 0, the same value as
     * choosing the first entry.
     */
    int kenIndex = 0;
    /**
     * 0 until a sex check box is tapped, then 1 for checkbox_male or 2 for checkbox_female.
     */
    int sex = 0;
    int ageFromIndex = 0;
    int ageToIndex = 0;
    int heightIndex = 0;
    int jobIndex = 0;
    int bodyTypeIndex = 0;
    int salaryIndex = 0;

    /**
     * Looked up in onCreate and written by the dialog callbacks to show the picked text.
     */
    TextView kenView;
    TextView heightView;
    TextView jobView;
    TextView ageFromView;
    TextView ageToView;
    TextView bodyTypeView;
    TextView salaryView;

    /**
     * Picking the third age entry, for example, shows that entry's text and sets ageFromIndex to
     * 2. Both age pickers read the same age_range_list and store from and to separately, without
     * comparing them.
     */
    public void onClickAgeFrom(View view) {
        final String[] items = getResources().getStringArray(R.array.age_range_list);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.age));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ageFromView.setText(items[which]);
                ageFromIndex = which;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    public void onClickAgeTo(View v) {
        final String[] items = getResources().getStringArray(R.array.age_range_list);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.age));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ageToView.setText(items[which]);
                ageToIndex = which;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onClickBodyType(View v) {
        final String[] items = getResources().getStringArray(R.array.body_type_list);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.body_type));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                bodyTypeView.setText(items[which]);
                bodyTypeIndex = which;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Footer handlers start their screen with NEW_TASK and CLEAR_TOP and then finish this form, so
     * any picks made here are dropped.
     */
    public void onClickFooterCoin(View v) {
        Intent intent = new Intent(getApplicationContext(), PointActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void onClickFooterHome(View v) {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Starts a fresh form and finishes this one, so every index and sex are back to 0.
     */
    public void onClickFooterSearch(View v) {
        Intent intent = new Intent(getApplicationContext(), SearchFormActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void onClickFooterTalk(View v) {
        Intent intent = new Intent(getApplicationContext(), TalkListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Opens SearchActivity with no extras and closes the form.
     */
    public void onClickHeadAll(View v) {
        Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void onClickHeadDetail(View v) {
    }

    public void onClickHeadNear(View v) {

        // params comes from the base class, and onCreate calls loadParams before any click can
        // reach here.
        String kenStr = params.get("profile_ken");

        // Falls back to 0 when profile_ken is absent. A value that is not an integer makes
        // Integer.parseInt throw NumberFormatException.
        int kenInt = 0;

        if (kenStr != null) {
            kenInt = Integer.parseInt(kenStr);
        }

        // Unlike the footer handlers, the near and same-age searches set no flags and do not
        // finish, so Back returns to this form with its picks intact.
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("search_ken", kenInt);
        intent.putExtra("search_near", 1);
        startActivity(intent);

    }

    public void onClickHeadSame(View v) {

        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("search_age_same", 1);
        startActivity(intent);

    }

    public void onClickHeight(View v) {
        final String[] items = getResources().getStringArray(R.array.height_list);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.height));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                heightView.setText(items[which]);
                heightIndex = which;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onClickJob(View v) {
        final String[] items = getResources().getStringArray(R.array.job_list);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.job));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                jobView.setText(items[which]);
                jobIndex = which;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Uses ken_list2, and the picked position, not the text, becomes search_ken.
     */
    public void onClickKen(View v) {

        final String[] items = getResources().getStringArray(R.array.ken_list2);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.area));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                kenView.setText(items[which]);
                kenIndex = which;
            }
        });
        AlertDialog alert = builder.create();

        alert.show();

    }


    public void onClickSalary(View v) {
        final String[] items = getResources().getStringArray(R.array.salary_list);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.salary));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                salaryView.setText(items[which]);
                salaryIndex = which;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends every index as chosen, plus search_form set to 1. Finishing here means Back from the
     * results does not return to this form.
     */
    public void onClickSearch(View v) {

        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("search_sex", sex);
        intent.putExtra("search_ken", kenIndex);
        intent.putExtra("search_age_range1", ageFromIndex);
        intent.putExtra("search_age_range2", ageToIndex);
        intent.putExtra("search_job", jobIndex);
        intent.putExtra("search_height", heightIndex);
        intent.putExtra("search_salary", salaryIndex);
        intent.putExtra("search_body_type", bodyTypeIndex);
        intent.putExtra("search_form", 1);
        startActivity(intent);
        finish();

    }

    /**
     * Both sex handlers clear both boxes and then tick only the tapped one, so the pair acts like
     * a radio group. Tapping checkbox_female after checkbox_male unchecks male and sets sex to 2.
     * A view with another id leaves both unchecked and sex unchanged.
     */
    public void onClickSearchSex(View v) {

        CheckBox checkBoxMan = (CheckBox) findViewById(R.id.checkbox_male);
        CheckBox checkBoxWoman = (CheckBox) findViewById(R.id.checkbox_female);

        checkBoxMan.setChecked(false);
        checkBoxWoman.setChecked(false);

        if (v.getId() == R.id.checkbox_male) {
            checkBoxMan.setChecked(true);
            sex = 1;
        } else if (v.getId() == R.id.checkbox_female) {
            checkBoxWoman.setChecked(true);
            sex = 2;
        }


    }

    /**
     * Repeats onClickSearchSex's logic under another handler name.
     */
    public void onClickSex(View v) {
        CheckBox checkBoxMan = (CheckBox) findViewById(R.id.checkbox_male);
        CheckBox checkBoxWoman = (CheckBox) findViewById(R.id.checkbox_female);

        checkBoxMan.setChecked(false);
        checkBoxWoman.setChecked(false);

        if (v.getId() == R.id.checkbox_male) {
            checkBoxMan.setChecked(true);
            sex = 1;
        } else if (v.getId() == R.id.checkbox_female) {

            checkBoxWoman.setChecked(true);
            sex = 2;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which otherwise find
        // nothing.
        setContentView(R.layout.layout_search_form);

        super.loadParams();
        super.updateTalkIcon();

        // The picker callbacks write into these fields, so they must be assigned here before any
        // dialog can be opened.
        kenView = (TextView) findViewById(R.id.text_view_ken);
        heightView = (TextView) findViewById(R.id.text_view_height);
        jobView = (TextView) findViewById(R.id.text_view_job);
        ageFromView = (TextView) findViewById(R.id.text_view_age1);
        ageToView = (TextView) findViewById(R.id.text_view_age2);
        bodyTypeView = (TextView) findViewById(R.id.text_view_body_type);
        salaryView = (TextView) findViewById(R.id.text_view_salary);

        // Only the search footer icon gets a different image here, which sets it apart from the
        // other footer icons on this screen.
        ImageView imageView = (ImageView) findViewById(R.id.image_view_footer_search);
        imageView.setImageResource(R.drawable.bottommenu_kensaku_on);

    }
}
