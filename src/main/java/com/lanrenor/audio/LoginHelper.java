/*
 * Connects WeChat and QQ sign-in through the Umeng share SDK to a Flutter MethodChannel, and
 * answers requests with callback.success and a string map whose KEY_LOGIN_RESULT entry says
 * success, error or cancel. A finished platform login is saved in shared preferences as an int
 * type plus Base64-encoded name, profile image url, openid and access token. restoreLogin and
 * loginIfNeeded read those values back and return them only while the SDK still reports the
 * platform as authorized. loginIfNeeded, and deauthorize with relogin set, chain into
 * loginWithPlatform once the old authorization is removed. logout resets the stored type so that
 * later restores report no user.
 */
package com.lanrenor.audio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.gardatro.easyaudio.AppConfig;
import com.gardatro.easyaudio.MyApplication;
import com.gardatro.easyaudio.PrefsUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class LoginHelper {
    /**
     * This is the tag for the logWarn calls below, and LogUtils turns those calls into no-ops.
     */
    private static final String LOG_TAG = "myLogin";

    /**
     * These codes are stored as an int under LOGIN_TYPE_KEY and sent to Flutter as decimal
     * strings. Any other stored value, such as the -1 that logout writes, counts as no login.
     */
    public static int WECHAT_TYPE = 0;
    public static int QQ_TYPE = 1;

    /**
     * Map keys added to replies besides the AppConfig profile keys; KEY_LOGIN_ERR_MSG appears only
     * together with RESULT_ERROR.
     */
    public static String KEY_LOGIN_RESULT = "key_login_result";
    public static String KEY_LOGIN_ERR_MSG = "key_login_err_msg";

    /**
     * Values of KEY_LOGIN_RESULT. Errors and cancels also go through callback.success, so Flutter
     * tells outcomes apart by this value and not by the channel's error path.
     */
    public static String RESULT_SUCCESS = "success";
    public static String RESULT_ERROR = "error";
    public static String RESULT_CANCEL = "cancel";

    /**
     * Never starts a login and always replies success. It adds the stored profile only when the
     * stored type is WeChat or QQ, the decoded name is non-empty and the SDK still reports that
     * platform as authorized. A reply without profile keys therefore means no user. For example,
     * after logout the type is -1, so the else branch replies with just the result key.
     */
    public static void restoreLogin(final Activity activity, final MethodChannel.Result callback) {
        SharedPreferences p = PrefsUtil.getPrefs(MyApplication.getAppContext());

        int type = p.getInt(AppConfig.LOGIN_TYPE_KEY, -1);
        // loginWithPlatform stores these values Base64-encoded, and they are decoded here before
        // they are checked or returned.
        String name = decodeBase64(p.getString(AppConfig.LOGIN_NAME_KEY, ""));
        String url = decodeBase64(p.getString(AppConfig.LOGIN_URL_KEY, ""));
        String openid = decodeBase64(p.getString(AppConfig.LOGIN_OPEN_UID_KEY, ""));
        String accesstoken = decodeBase64(p.getString(AppConfig.LOGIN_ACCESS_TOKEN_KEY, ""));

        if (type == WECHAT_TYPE || type == QQ_TYPE) {
            SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
            if (type == QQ_TYPE) {
                platform = SHARE_MEDIA.QQ;
            }
            if (TextUtils.isEmpty(name) || !UMShareAPI.get(activity).isAuthorize(activity, platform)) {
                Map<String, String> ret = new HashMap<String, String>();
                ret.put(KEY_LOGIN_RESULT, RESULT_SUCCESS);
                callback.success(ret);
            } else {
                Map<String, String> ret = new HashMap<String, String>();
                ret.put(KEY_LOGIN_RESULT, RESULT_SUCCESS);
                // The type is derived again from the platform, and here it equals the stored type.
                ret.put(AppConfig.LOGIN_TYPE_KEY, "" + (platform == SHARE_MEDIA.QQ ? QQ_TYPE : WECHAT_TYPE));
                ret.put(AppConfig.LOGIN_NAME_KEY, name);
                ret.put(AppConfig.LOGIN_URL_KEY, url);
                ret.put(AppConfig.LOGIN_OPEN_UID_KEY, openid);
                ret.put(AppConfig.LOGIN_ACCESS_TOKEN_KEY, accesstoken);
                callback.success(ret);
            }

        } else {
            Map<String, String> ret = new HashMap<String, String>();
            ret.put(KEY_LOGIN_RESULT, RESULT_SUCCESS);
            callback.success(ret);
        }
    }

    /**
     * getBytes uses the platform default charset, and Base64.DEFAULT wraps long output with line
     * breaks. decodeBase64 reads back the same form, so the two must stay paired.
     */
    private static String encodeBase64(String content) {
        String encodeContent = Base64.encodeToString(content.getBytes(), Base64.DEFAULT);
        LogUtils.logWarn(LOG_TAG, "encoode content:" + content + ", encodedContent:" + encodeContent);
        return encodeContent;
    }

    /**
     * Reverses encodeBase64 for values read from preferences; input that is not valid Base64 makes
     * Base64.decode throw.
     */
    private static String decodeBase64(String encodedContent) {
        String content = new String(Base64.decode(encodedContent, Base64.DEFAULT));
        LogUtils.logWarn(LOG_TAG, "decode encodedContent:" + encodedContent + ", content:" + content);
        return content;
    }

    /**
     * Any type other than QQ_TYPE means WeChat. The callback is used only when relogin is true:
     * after the removal completes it gets the login's result, and on error or cancel it gets
     * RESULT_ERROR or RESULT_CANCEL as loginWithPlatform reports them.
     */
    public static void deauthorize(final int type, Activity activity, final boolean relogin, final MethodChannel.Result callback) {
        SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
        if (type == QQ_TYPE) {
            platform = SHARE_MEDIA.QQ;
        }

        // Only the outcome callbacks act, and each acts only when relogin is set, which is why
        // logout can pass a null callback.
        UMShareAPI.get(activity).deleteOauth(activity, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                if (relogin) {
                    // Chaining the login here means it starts only once deleteOauth has reported
                    // the old authorization removed.
                    loginWithPlatform(type, activity, callback);
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                if (relogin) {
                    Map<String, String> ret = new HashMap<String, String>();
                    ret.put(KEY_LOGIN_RESULT, RESULT_ERROR);
                    // getMessage can return null, in which case the reply carries a null error
                    // message.
                    ret.put(KEY_LOGIN_ERR_MSG, throwable.getMessage());
                    callback.success(ret);
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
                if (relogin) {
                    Map<String, String> ret = new HashMap<String, String>();
                    ret.put(KEY_LOGIN_RESULT, RESULT_CANCEL);
                    callback.success(ret);
                }
            }
        });
    }

    /**
     * Answers from stored data only when the stored type matches the requested type, the name is
     * non-empty and the SDK still sees the platform as authorized. Otherwise it removes the
     * authorization and logs in again. For example, a stored QQ login (1) with a WeChat request
     * (0) takes the first branch, even if QQ is still authorized.
     */
    public static void loginIfNeeded(final int type, final Activity activity, final MethodChannel.Result callback) {
        SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
        if (type == QQ_TYPE) {
            platform = SHARE_MEDIA.QQ;
        }
        SharedPreferences p = PrefsUtil.getPrefs(MyApplication.getAppContext());

        int loginType = p.getInt(AppConfig.LOGIN_TYPE_KEY, -1);
        String name = decodeBase64(p.getString(AppConfig.LOGIN_NAME_KEY, ""));
        String url = decodeBase64(p.getString(AppConfig.LOGIN_URL_KEY, ""));
        String openid = decodeBase64(p.getString(AppConfig.LOGIN_OPEN_UID_KEY, ""));
        String accesstoken = decodeBase64(p.getString(AppConfig.LOGIN_ACCESS_TOKEN_KEY, ""));

        // A stored login for another platform is not reused. The requested platform's
        // authorization is cleared and a new login runs, and a successful login overwrites the
        // stored profile.
        if (loginType != type) {
            deauthorize(type, activity, true, callback);
        } else if (TextUtils.isEmpty(name) || !UMShareAPI.get(activity).isAuthorize(activity, platform)) {
            deauthorize(type, activity, true, callback);
        } else {
            Map<String, String> ret = new HashMap<String, String>();
            ret.put(KEY_LOGIN_RESULT, RESULT_SUCCESS);
            ret.put(AppConfig.LOGIN_TYPE_KEY, "" + (platform == SHARE_MEDIA.QQ ? QQ_TYPE : WECHAT_TYPE));
            ret.put(AppConfig.LOGIN_NAME_KEY, name);
            ret.put(AppConfig.LOGIN_URL_KEY, url);
            ret.put(AppConfig.LOGIN_OPEN_UID_KEY, openid);
            ret.put(AppConfig.LOGIN_ACCESS_TOKEN_KEY, accesstoken);
            callback.success(ret);
        }
    }

    /**
     * Starts removing both platforms' authorizations without waiting for them: relogin is false,
     * so their listeners do nothing and the null callback is never touched. It then resets the
     * stored type, name and url and replies success with blank profile fields.
     */
    public static void logout(final Activity activity, final MethodChannel.Result callback) {

        deauthorize(WECHAT_TYPE, activity, false, null);
        deauthorize(QQ_TYPE, activity, false, null);
        SharedPreferences p = PrefsUtil.getPrefs(MyApplication.getAppContext());
        SharedPreferences.Editor editor = p.edit();

        // -1 matches neither WECHAT_TYPE nor QQ_TYPE. After this, restoreLogin replies without a
        // profile, and loginIfNeeded for WeChat or QQ takes the relogin path.
        editor.putInt(AppConfig.LOGIN_TYPE_KEY, -1);
        editor.putString(AppConfig.LOGIN_NAME_KEY, "");
        editor.putString(AppConfig.LOGIN_URL_KEY, "");
        // commit writes synchronously, so the reset values are in place before the reply below is
        // sent.
        editor.commit();

        Map<String, String> ret = new HashMap<String, String>();
        ret.put(KEY_LOGIN_RESULT, RESULT_SUCCESS);
        ret.put(AppConfig.LOGIN_NAME_KEY, "");
        ret.put(AppConfig.LOGIN_URL_KEY, "");
        ret.put(AppConfig.LOGIN_OPEN_UID_KEY, "");
        ret.put(AppConfig.LOGIN_ACCESS_TOKEN_KEY, "");
        callback.success(ret);
    }

    /**
     * Fetches the user profile with getPlatformInfo and replies once from the listener. On
     * completion it also saves the profile, so later restoreLogin and loginIfNeeded calls can
     * answer without asking the SDK.
     */
    public static void loginWithPlatform(final int type, final Activity activity, final MethodChannel.Result callback) {
        LogUtils.logWarn(LOG_TAG, "login plat -> " + type);
        SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
        if (type == QQ_TYPE) {
            platform = SHARE_MEDIA.QQ;
        }
        UMShareAPI.get(activity).getPlatformInfo(activity, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                LogUtils.logWarn(LOG_TAG, "onStart");
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> map) {
                LogUtils.logWarn(LOG_TAG, "onComplete map:" + map.toString());
                Map<String, String> ret = new HashMap<String, String>();
                ret.put(KEY_LOGIN_RESULT, RESULT_SUCCESS);
                String name = "";
                String url = "";
                String openid = "";
                String accesstoken = "";
                // Only WeChat and QQ results are mapped and saved. Any other platform gets a bare
                // success reply and leaves preferences untouched.
                if (platform == SHARE_MEDIA.QQ || platform == SHARE_MEDIA.WEIXIN) {
                    if (platform == SHARE_MEDIA.QQ) {

                        name = map.get("name");
                    } else {
                        // WeChat prefers a non-empty name and falls back to screen_name. For
                        // example, a map with an empty name and screen_name "abc" yields "abc".
                        name = map.get(map.containsKey("name") && !map.get("name").isEmpty() ? "name" : "screen_name");
                    }

                    if (platform == SHARE_MEDIA.QQ) {
                        url = map.get("profile_image_url");
                    } else {
                        // Same fallback for WeChat: iconurl when present and non-empty, else
                        // profile_image_url.
                        url = map.get(map.containsKey("iconurl") && !map.get("iconurl").isEmpty() ? "iconurl" : "profile_image_url");
                    }
                    // openid comes from the openid key on QQ and from uid on WeChat. The token on
                    // both platforms prefers accessToken and falls back to access_token.
                    openid = map.get(platform == SHARE_MEDIA.QQ ? "openid" : "uid");
                    accesstoken = map.get(map.containsKey("accessToken") && !map.get("accessToken").isEmpty() ? "accessToken" : "access_token");
                    ret.put(AppConfig.LOGIN_TYPE_KEY, "" + (platform == SHARE_MEDIA.QQ ? QQ_TYPE : WECHAT_TYPE));
                    ret.put(AppConfig.LOGIN_NAME_KEY, name);
                    ret.put(AppConfig.LOGIN_URL_KEY, url);
                    ret.put(AppConfig.LOGIN_OPEN_UID_KEY, openid);
                    ret.put(AppConfig.LOGIN_ACCESS_TOKEN_KEY, accesstoken);

                    // Values are Base64-encoded before they are stored, to match decodeBase64 in
                    // restoreLogin and loginIfNeeded.
                    SharedPreferences p = PrefsUtil.getPrefs(MyApplication.getAppContext());
                    SharedPreferences.Editor editor = p.edit();
                    editor.putInt(AppConfig.LOGIN_TYPE_KEY, platform == SHARE_MEDIA.QQ ? QQ_TYPE : WECHAT_TYPE);
                    editor.putString(AppConfig.LOGIN_NAME_KEY, encodeBase64(name));
                    editor.putString(AppConfig.LOGIN_URL_KEY, encodeBase64(url));
                    editor.putString(AppConfig.LOGIN_OPEN_UID_KEY, encodeBase64(openid));
                    editor.putString(AppConfig.LOGIN_ACCESS_TOKEN_KEY, encodeBase64(accesstoken));
                    editor.commit();
                }

                // Sent whether or not the platform matched, so each completed login gets exactly
                // one reply.
                callback.success(ret);
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                LogUtils.logWarn(LOG_TAG, "onError");
                Map<String, String> ret = new HashMap<String, String>();
                ret.put(KEY_LOGIN_RESULT, RESULT_ERROR);
                ret.put(KEY_LOGIN_ERR_MSG, throwable.getMessage());
                callback.success(ret);
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
                LogUtils.logWarn(LOG_TAG, "onCancel");
                Map<String, String> ret = new HashMap<String, String>();
                ret.put(KEY_LOGIN_RESULT, RESULT_CANCEL);
                callback.success(ret);

            }
        });
    }
}
