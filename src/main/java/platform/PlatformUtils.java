/*
 * Tells whether the device maker that Build reports matches the one named in the code, ignoring
 * case.
 */
package platform;

import android.os.Build;

public final class PlatformUtils {

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private PlatformUtils() {
    }
}
