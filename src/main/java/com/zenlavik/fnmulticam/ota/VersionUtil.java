package com.zenlavik.fnmulticam.ota;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.device.net.Logger;

import java.util.regex.Pattern;

public class VersionUtil {

    /**
     * True only if checkVersion is numerically newer at the first differing dot-separated part,
     * for example "1.10" against installed "v1.9".
     */
    public static boolean isUpdateAvailable(Activity activity, String checkVersion) {
        String versionName = null;
        PackageManager pm = activity.getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
                versionName = pi.versionName;
            }
            catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        Logger.debug("OtaUtil", "checkNewVersion: checkVersion = " + checkVersion + ", versionName = " + versionName);

        // Lower-cases and removes every "v", not only a leading one.
        String[] versionName_split = (versionName != null && versionName.length() > 0) ? versionName.toLowerCase().replace("v", "").split(Pattern.quote(".")) : null;
        String[] release_split = (checkVersion != null && checkVersion.length() > 0) ? checkVersion.split(Pattern.quote(".")) : null;
        try {
            // A null or empty checkVersion, or a null version name, makes this throw
            // NullPointerException, which is not caught. Missing parts of a shorter installed
            // version count as 0.
            for (int i = 0; i < release_split.length; i++) {
                int release_version_int = Integer.valueOf(release_split[i]);
                int new_version_int = i < versionName_split.length ? Integer.valueOf(versionName_split[i]) : 0;

                // On an equal prefix the result is false, and "1.2.1" against "1.2" reports an
                // update.
                if (release_version_int > new_version_int)
                    return true;
                else if (release_version_int < new_version_int)
                    return false;
            }
        }
        catch (NumberFormatException e) {
        }

        return false;
    }
}
