package com.cytevik.app.data;

import android.content.Context;
import android.content.res.Resources;

import com.cytevik.app.R;

/**
 * This is the validator that deals with String length.
 */
public class StringLengthValidator {
    private Context context;

    public StringLengthValidator(Context context) {
        this.context = context;
    }

    /**
     * Return difference between string length and the min/max specified.
     *
     * @return negative value if string length is less than minimum; positive value if string length is greater than maximum; 0 no error
     */
    public static int lengthDifference(String str, int min, int max) {
        int length = str.length();

        if (length < min) {
            return length - min;
        } else if (length > max) {
            return length - max;
        }

        return 0;
    }

    /**
     * @return blank string if no error, otherwise return a string message
     */
    public String validate(String value, int minLength, int maxLength, int columnName) {
        String tpl = "";
        String errorMessage = "";

        // get strings
        Resources resources = context.getResources();

        int lengthDiff = lengthDifference(value, minLength, maxLength);

        if (lengthDiff < 0) {
            tpl = resources.getString(R.string.error_str_empty);
            errorMessage = String.format(tpl, resources.getString(columnName));
        } else if (lengthDiff > 0) {
            tpl = resources.getString(R.string.error_str_length);
            errorMessage = String.format(tpl, resources.getString(columnName), maxLength);
        } else if (value.equals("\n")) {
            tpl = resources.getString(R.string.error_str_empty);
            errorMessage = String.format(tpl, resources.getString(columnName));
        }

        return errorMessage;
    }
}
