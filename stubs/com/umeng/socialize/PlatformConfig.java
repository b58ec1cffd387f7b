// Stand-in for Umeng's share/login SDK (a sign-in service, not served): takes the platform keys; with no
// sign-in behind it, nothing reads them.
package com.umeng.socialize;

public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setWXFileProvider(String authority) {
    }

    public static void setQQZone(String appId, String appKey) {
    }

    public static void setQQFileProvider(String authority) {
    }
}
