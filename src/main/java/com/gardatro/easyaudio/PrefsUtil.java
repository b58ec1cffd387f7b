/*
 * Returns the app's private SharedPreferences file, named after the package, which holds the
 * consent flag.
 */
package com.gardatro.easyaudio;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(AppConfig.PACKAGE_NAME, Context.MODE_PRIVATE);
    }
}
