package lib.custom.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class Hardware {
    /**
     * Null when the user denied the phone state permission or the device has no IMEI.
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager == null ? null : manager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
