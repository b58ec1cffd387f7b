/*
 * Sets up the analytics and social SDKs at process start. onCreate stores the application context
 * for static access and calls initSdks. initSdks pre-initialises Umeng once per process, then
 * after two seconds fully initialises Umeng and registers WeChat and QQ credentials, but only if
 * the stored consent flag is true. The WeChat API object is created lazily and shared through
 * getWxApi.
 */
package com.gardatro.easyaudio;

import android.app.Application;
import android.content.Context;

import androidx.annotation.CallSuper;

import com.lanrenor.audio.LogUtils;
import com.lanrenor.audio.ThreadUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

public class MyApplication extends Application {

    private static final String TAG = "MyApplication";

    /**
     * Set before preInit runs, so repeated initSdks calls in one process pre-initialise only once.
     */
    static boolean umengPreInited;
    private static IWXAPI wxApi;

    private static Context appContext;


    static String getAppChannel() {
        String channel = "qq";
        LogUtils.logError(TAG, "getAppChannel channel = " + channel);
        return channel;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void initSdks(final Context context) {
        if (!umengPreInited) {
            umengPreInited = true;

            UMConfigure.preInit(context, AppConfig.UMENG_APP_KEY, getAppChannel());

        }
        // The consent check runs when the delayed task fires, not at call time, so agreement
        // stored within those 2000 ms still counts. If it is false then, this call does not check
        // again.
        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                //只有用户明确同意隐私政策后才初始化友盟
                if (PrefsUtil.getPrefs(context.getApplicationContext()).getBoolean(AppConfig.PRIVACY_AGREED_KEY, false)) {
                    LogUtils.logWarn(TAG, "initUMengSdk");
                    UMConfigure.init(context.getApplicationContext(), AppConfig.UMENG_APP_KEY, MyApplication.getAppChannel(), UMConfigure.DEVICE_TYPE_PHONE, "");
                    PlatformConfig.setWeixin(AppConfig.WX_APP_ID, AppConfig.WX_APP_SECRET);
                    PlatformConfig.setWXFileProvider(AppConfig.PACKAGE_NAME + ".fileprovider");
                    PlatformConfig.setQQZone(AppConfig.QQ_APP_ID, AppConfig.QQ_APP_KEY);
                    PlatformConfig.setQQFileProvider(AppConfig.PACKAGE_NAME + ".fileprovider");
                    getWxApi(context);
                }
            }
        }, 2000L);

    }

    public static IWXAPI getWxApi(Context context) {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), AppConfig.WX_APP_ID);
        }
        return wxApi;
    }


    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before initSdks so that getAppContext, which EventReporter uses, returns non-null
        // from here on.
        appContext = this;
        MyApplication.initSdks(this);

    }

}
