// Stand-in for Umeng's share/login SDK (a sign-in service, not served). It signs nobody in: as on a phone
// without WeChat or QQ, getPlatformInfo answers onError, unless a test's own call has handed it a profile
// to complete with. isAuthorize reflects what completed; deleteOauth completes.
package com.umeng.socialize;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class UMShareAPI {
    public static final int ACTION_AUTHORIZE = 0;
    public static final int ACTION_DELETE = 1;
    public static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;

    private final Set<SHARE_MEDIA> authorized = EnumSet.noneOf(SHARE_MEDIA.class);
    private Map<String, String> profile;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** For tests only: the profile that the next getPlatformInfo completes with. */
    public void setTestProfile(Map<String, String> profile) {
        this.profile = profile;
    }

    public boolean isAuthorize(Context context, SHARE_MEDIA platform) {
        return authorized.contains(platform);
    }

    public void deleteOauth(Context context, SHARE_MEDIA platform, UMAuthListener listener) {
        authorized.remove(platform);
        listener.onStart(platform);
        listener.onComplete(platform, ACTION_DELETE, null);
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        Map<String, String> data = profile;
        profile = null;
        if (data == null) {
            listener.onError(platform, ACTION_GET_PROFILE, new IllegalStateException(platform + " is not installed"));
        } else {
            authorized.add(platform);
            listener.onComplete(platform, ACTION_GET_PROFILE, data);
        }
    }
}
