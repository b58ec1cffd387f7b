// Stand-in for Umeng's share/login SDK (a sign-in service, not served): the platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    QQ
}
