/*
 * Sends analytics events to Umeng only after the user has agreed to the privacy policy, and logs
 * every call whether it is sent or not.
 */
package com.gardatro.easyaudio.stat;

import android.text.TextUtils;

import com.lanrenor.audio.LogUtils;
import com.gardatro.easyaudio.AppConfig;
import com.gardatro.easyaudio.MyApplication;
import com.gardatro.easyaudio.PrefsUtil;
import com.umeng.analytics.MobclickAgent;

public class EventReporter {

    /**
     * Caches only a true answer; while consent is false, each call reads preferences again, so
     * agreement given later is picked up.
     */
    static boolean agreed;

    public static boolean hasUserAgreed() {
        if (agreed) {
            return true;
        }
        agreed = PrefsUtil.getPrefs(MyApplication.getAppContext()).getBoolean(AppConfig.PRIVACY_AGREED_KEY, false);
        return agreed;
    }

    public static void reportEvent(String event, String value) {
        final boolean hasUserAgreed = hasUserAgreed();
        LogUtils.logWarn("StatManager", "onEvent event:" + event + ", value:" + value
                + ", debug:false, hasUserAgreed:" + hasUserAgreed
        );
        if (!hasUserAgreed) {
            return;
        }
        // An empty or null value sends the event without a value argument.
        if (TextUtils.isEmpty(value)) {
            MobclickAgent.onEvent(MyApplication.getAppContext(), event);
        } else {
            MobclickAgent.onEvent(MyApplication.getAppContext(), event, value);
        }
    }
}
