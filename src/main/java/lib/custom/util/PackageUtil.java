/*
 * Splits the app's package name at its dots and returns either all the parts or only the last one,
 * or an empty string if there are none.
 */
package lib.custom.util;

import android.content.Context;

public class PackageUtil {
    public static String[] getPackageName(Context context) {
        return context.getPackageName().split("\\.");
    }

    public static String getPackageLastName(Context context) {
        String[] packages = getPackageName(context);
        return packages.length <= 0 ? "" : packages[packages.length - 1];
    }
}
