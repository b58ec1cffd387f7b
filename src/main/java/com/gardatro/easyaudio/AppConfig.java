/*
 * Holds app-wide constants: audio and timing settings, keys for the Umeng, WeChat and QQ SDKs, the
 * package name (also the shared-preferences file name), and the preference keys for privacy
 * consent and login data.
 */
package com.gardatro.easyaudio;

public class AppConfig {
    public static final boolean DEBUG = true;
    public static final int BUFFER_COUNT = 2;
    public static final int CHANNEL_COUNT = 2;
    public static final int SAMPLE_RATE = 44100;
    public static final int TIMEOUT_MS = 1000;
    public static final int PROGRESS_INTERVAL = 100;
    /**
     * 友盟
     */
    public static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
    public static final String BUILD_TYPE = "debug";
    /**
     * 登录/支付
     * 包名
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";
    public static final String PACKAGE_NAME = "com.gardatro.easyaudio";


    /**
     * MyApplication.initSdks and EventReporter read this key; until it holds true,
     * UMConfigure.init and event reporting are skipped.
     */
    public static final String PRIVACY_AGREED_KEY = "key_private_agreed_8";


    public static String LOGIN_TYPE_KEY = "key_login_type";
    public static String LOGIN_NAME_KEY = "key_login_name";
    public static String LOGIN_URL_KEY = "key_login_url";
    public static String LOGIN_OPEN_UID_KEY = "key_login_open_uid";
    public static String LOGIN_ACCESS_TOKEN_KEY = "key_login_access_token";


}
