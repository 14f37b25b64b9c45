/*
 * Reads identifiers for the given Context: the Android ID, the app's version code, and a carrier
 * code derived from the SIM operator. The constructor stores the Context before looking up the
 * TelephonyManager, because that lookup goes through getContext.
 */
package com.cytevik.app.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo {
    private TelephonyManager telephonyManager;
    private Context context;

    public DeviceInfo(Context context) {
        setContext(context);
        this.telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Androidの識別子を取得します。
     * @return Androidの識別子。
     */
    public String getAndroidId() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * デバイスのIDを取得します。
     * IDは取得しないため null を返却します。
     * @return 常に null
     */
    public String getDeviceId() {
        return null;
    }
    /**
     * Returns 0 when the package can't be found, after printing the stack trace.
     */
    public int getAppVersionCode () {
        PackageManager packageManager = context.getPackageManager();
        int code = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            code = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }
    /**
     * キャリアコードを取得します。
     * @return キャリアコード
     */
    public String getCarrierCode() {
        // The SIM operator string is matched exactly. "44010" gives "1"; "44050" or "44070" give
        // "2"; "44020" gives "3"; any other value, including an empty one, gives "0".
        String simOperator = telephonyManager.getSimOperator();
        String carrierCode = "0";
        switch (simOperator) {
            case "44010":
                carrierCode = "1";
                break;
            case "44050":
            case "44070":
                carrierCode = "2";
                break;
            case "44020":
                carrierCode = "3";
                break;
            default :
                carrierCode = "0";
        }

        return carrierCode;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
