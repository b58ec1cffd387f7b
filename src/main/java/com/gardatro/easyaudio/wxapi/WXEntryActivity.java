package com.gardatro.easyaudio.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信登录/分享（与微信约定的登录/分享接口在wxapi包下）
 */
public class WXEntryActivity extends WXCallbackActivity {
}
