/*
 * Robolectric tests that drive the app's Flutter method channel through DartSide, which takes a
 * method name and JSON arguments and returns the answer. They cover social login and logout,
 * including the Base64 name kept in preferences, and payment outcomes pushed back as pay_result.
 * They also cover analytics events, which reach MobclickAgent only after set_user_agree, and the
 * intents started for sharing, feedback, rating and launching apps. start runs before each test
 * and gives it a new DartSide and the application.
 */
package com.gardatro.easyaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.gardatro.easyaudio.stat.EventReporter;
import com.gardatro.easyaudio.wxapi.WXEntryActivity;
import com.gardatro.easyaudio.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

/**
 * The FileExtractor shadow from HostMedia applies to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMedia.FileExtractor.class)
public class AccountTest {
    private DartSide dart;
    private Application app;

    @Before
    public void start() {
        dart = new DartSide(null);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Platforms 0 and 1 read different profile keys, as the two login tests below show.
     */
    private Map<?, ?> login(int platform) {
        return (Map<?, ?>) dart.call("login", "{\"platform\":" + platform + "}");
    }

    @Test
    public void loginWithoutAnAppSignsNobodyIn() {
        // With no test profile set, both platforms answer error. check_login still answers
        // success, with no profile keys in the map.
        Map<?, ?> answer = login(0);
        assertEquals("error", answer.get("key_login_result"));
        assertEquals("error", login(1).get("key_login_result"));
        assertEquals(Map.of("key_login_result", "success"), dart.call("check_login", "{}"));
    }

    @Test
    public void loginStoresTheProfileUntilLogout() {
        Map<String, String> profile = new HashMap<>();
        // Because name is empty, the expected key_login_name of "Ann" comes from screen_name.
        profile.put("name", "");
        profile.put("screen_name", "Ann");
        profile.put("iconurl", "https://img.example/a.png");
        profile.put("uid", "wx-uid");
        profile.put("access_token", "tok");
        // The profile set here is what the login answer and the stored values are expected to
        // reflect.
        UMShareAPI.get(app).setTestProfile(profile);
        Map<?, ?> answer = login(0);
        assertEquals("success", answer.get("key_login_result"));
        // key_login_type echoes the requested platform as a string.
        assertEquals("0", answer.get("key_login_type"));
        assertEquals("Ann", answer.get("key_login_name"));
        assertEquals("https://img.example/a.png", answer.get("key_login_url"));
        assertEquals("wx-uid", answer.get("key_login_open_uid"));
        assertEquals("tok", answer.get("key_login_access_token"));
        // The name is kept Base64 encoded in the preferences, so it is decoded before the
        // comparison.
        String stored = PrefsUtil.getPrefs(app).getString("key_login_name", "");
        assertEquals("Ann", new String(Base64.decode(stored, Base64.DEFAULT)));

        // stored and still authorised: answered from the store, nothing asked
        assertEquals(answer, login(0));
        assertEquals(answer, dart.call("check_login", "{}"));

        // Logout answers success with an empty name, and afterwards check_login returns the same
        // bare success map as the signed-out case.
        Map<?, ?> out = (Map<?, ?>) dart.call("logout", "{}");
        assertEquals("success", out.get("key_login_result"));
        assertEquals("", out.get("key_login_name"));
        assertEquals(Map.of("key_login_result", "success"), dart.call("check_login", "{}"));
    }

    @Test
    public void qqLoginReadsItsOwnKeys() {
        // Platform 1 reads name, profile_image_url, openid and accessToken, yet fills the same
        // answer keys as platform 0.
        Map<String, String> profile = new HashMap<>();
        profile.put("name", "Bo");
        profile.put("profile_image_url", "https://img.example/b.png");
        profile.put("openid", "qq-open");
        profile.put("accessToken", "qtok");
        UMShareAPI.get(app).setTestProfile(profile);
        Map<?, ?> answer = login(1);
        assertEquals("1", answer.get("key_login_type"));
        assertEquals("Bo", answer.get("key_login_name"));
        assertEquals("https://img.example/b.png", answer.get("key_login_url"));
        assertEquals("qq-open", answer.get("key_login_open_uid"));
        assertEquals("qtok", answer.get("key_login_access_token"));
        assertEquals(answer, dart.call("check_login", "{}"));
    }

    @Test
    public void payStartsNothingWithoutWeChatAndItsAnswerIsPushed() {
        // pay answers "ok" at once and starts no activity. The outcome arrives separately as a
        // pushed pay_result.
        assertEquals("ok", dart.call("pay", "{\"key_pay_type\":\"0\",\"key\":\"k\",\"mch\":\"m\",\"prepayid\":\"p\"}"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // ERR_OK pairs with the success toast and a true push, and ERR_USER_CANCEL pairs with the
        // retry toast and a false push.
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL};
        String[] toasts = {"支付成功", "支付失败，请重试"};
        for (int i = 0; i < codes.length; i++) {
            // The returned activity has to be finishing once it has handled the response.
            WXPayEntryActivity activity = DartSide.weChatPaid(codes[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // takePush waits, with a limit of 1000, for a pay_result push. A null means no push
            // came in that time.
            MethodCall pushed = dart.takePush("pay_result", 1000);
            assertNotNull(pushed);
            assertEquals(i == 0, pushed.arguments);
            assertTrue(activity.isFinishing());
        }
    }

    /** Records what reaches MobclickAgent.onEvent. */
    @Implements(MobclickAgent.class)
    public static class RecordingMobclickAgent {
        /**
         * The list is static and outlives a single test, so a test that reads it clears it first.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected static void onEvent(Context context, String event, String value) {
            events.add(event + "=" + value);
        }
    }

    @Test
    @Config(shadows = {HostMedia.FileExtractor.class, RecordingMobclickAgent.class},
            instrumentedPackages = "com.umeng.analytics.MobclickAgent")
    public void eventsReachUmengOnlyAfterTheUserAgreed() {
        RecordingMobclickAgent.events.clear();
        // Sets EventReporter's static agreed flag to false, so the test starts from the not-agreed
        // state.
        ReflectionHelpers.setStaticField(EventReporter.class, "agreed", false);
        // report_event answers running even before agreement, yet nothing reaches onEvent. After
        // set_user_agree only the later event is recorded, so the early one is dropped rather than
        // held.
        assertEquals("running", dart.call("report_event", "{\"event\":\"cut\",\"value\":\"early\"}"));
        assertEquals(List.of(), RecordingMobclickAgent.events);
        dart.call("set_user_agree", "{}");
        assertEquals("running", dart.call("report_event", "{\"event\":\"cut\",\"value\":\"later\"}"));
        assertEquals(List.of("cut=later"), RecordingMobclickAgent.events);
    }

    @Test
    public void weChatEntryFinishes() {
        // setup takes the activity through its start-up lifecycle, and it is expected to be
        // finishing by the end.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }

    /**
     * Builds operate_audio_file arguments. Only type and src vary in these tests, and the other
     * fields are zero or empty.
     */
    private static String operate(int type, File src) {
        return DartSide.operate(type, 0, 0, src, "", 0, "");
    }

    @Test
    public void shareFeedbackAndRateStartTheirIntents() throws Exception {
        // Type 2 leads to a chooser wrapping an ACTION_SEND, whose text ends with the package as
        // apkName.
        dart.call("operate_audio_file", operate(2, new File("")));
        Intent chooser = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("apkName=com.gardatro.easyaudio"));

        // The tone file lies in the works directory, and the FileProvider turns it into a content
        // URI under the app's fileprovider authority.
        File audio = DartSide.tone(new File(dart.works(), "s.wav"), 8000, 1, 0.1);
        dart.call("operate_audio_file", operate(3, audio));
        chooser = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(app.getString(com.lanrenor.R.string.audio), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.gardatro.easyaudio.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/s.wav"));

        // Type 11 answers false until a mail app is installed, then answers true and starts an
        // ACTION_SENDTO.
        assertEquals(false, dart.call("operate_audio_file", operate(11, new File(""))));
        DartSide.installMailApp();
        assertEquals(true, dart.call("operate_audio_file", operate(11, new File(""))));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(dart.activity).getNextStartedActivity().getAction());

        // Type 13 starts its intent from the application rather than the activity, which is why
        // the intent carries FLAG_ACTIVITY_NEW_TASK.
        dart.call("operate_audio_file", operate(13, new File("")));
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.gardatro.easyaudio"), rate.getData());
        assertTrue((rate.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void launchAppStartsAnInstalledPackageOnly() {
        // The app's own package resolves to MainActivity, so the answer is true. An unknown
        // package has no launch intent and gives false.
        assertEquals(true, dart.call("lanuch_app", "{\"appname\":\"com.gardatro.easyaudio\"}"));
        Intent started = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(false, dart.call("lanuch_app", "{\"appname\":\"no.such.app\"}"));
    }
}
