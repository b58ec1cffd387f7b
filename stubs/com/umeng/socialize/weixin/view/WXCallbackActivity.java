// Stand-in for Umeng's WeChat callback activity (a sign-in service, not served): WeChat opens it with
// its answer; with no sign-in behind it, it only finishes.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
