package com.gardatro.easyaudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.gardatro.easyaudio.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import com.lanrenor.NativeBridge;
import com.lanrenor.audio.WavUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays the Dart side: starts MainActivity in its host, sends calls through the Flutter stand-in as
 * Flutter would, and records each call that native code pushes back, advancing Robolectric's main
 * looper (10 ms of its clock for 10 ms of real time) while it waits.
 */
public class DartSide {
    public static final String CHANNEL = "flutter_native_channel";

    /** A reply: the value, or the error code when it failed. */
    public static class Reply {
        public volatile boolean done;
        public volatile Object value;
        public volatile String error;
    }

    public final MainActivity activity;
    public final BinaryMessenger messenger;
    public final List<MethodCall> pushes = Collections.synchronizedList(new ArrayList<>());
    public Consumer<MethodCall> onPush = call -> { };

    /** Starts the app as a new process would, with a new bridge. */
    public DartSide(File musicFolder) {
        NativeBridge.Companion.setInstance(null);
        // a new process has no FileProvider roots cached from an earlier app's folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HostMedia.install(musicFolder);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartReceiver((channel, call, result) -> {
            pushes.add(call);
            onPush.accept(call);
        });
    }

    public Reply send(String channel, MethodCall call, long timeoutMs) {
        Reply reply = new Reply();
        messenger.send(channel, call, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.value = result;
                reply.done = true;
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.error = code + ": " + message;
                reply.done = true;
            }

            @Override
            public void notImplemented() {
                reply.error = "not implemented";
                reply.done = true;
            }
        });
        waitFor(() -> reply.done, timeoutMs);
        return reply;
    }

    /** A call on the app's channel with its "msg" JSON; the reply's value, or an AssertionError. */
    public Object call(String method, String msg) {
        Reply reply = send(CHANNEL, new MethodCall(method, Collections.singletonMap("msg", msg)), 120000);
        if (!reply.done || reply.error != null) {
            throw new AssertionError(method + " answered " + (reply.done ? reply.error : "nothing"));
        }
        return reply.value;
    }

    /** The app's external works folder. */
    public File works() {
        return activity.getExternalFilesDir("works");
    }

    /** operate_audio_file's "msg". */
    public static String operate(int type, int startTs, int endTs, Object src, Object dst, int aiSoundType, String selfParam) {
        return "{\"type\":" + type + ",\"startTs\":" + startTs + ",\"endTs\":" + endTs + ",\"srcPath\":\"" + src
                + "\",\"dstPath\":\"" + dst + "\",\"aiSoundType\":" + aiSoundType
                + ",\"bgSrcPath\":\"\",\"bgAiSoundType\":0,\"selfParam\":\"" + selfParam + "\"}";
    }

    /** The first push of that name not yet taken, waiting for it; null when none came. */
    public MethodCall takePush(String method, long timeoutMs) {
        MethodCall[] found = new MethodCall[1];
        waitFor(() -> {
            synchronized (pushes) {
                for (MethodCall call : pushes) {
                    if (call.method.equals(method)) {
                        pushes.remove(call);
                        found[0] = call;
                        return true;
                    }
                }
                return false;
            }
        }, timeoutMs);
        return found[0];
    }

    /** Starts WXPayEntryActivity as WeChat does after a payment and hands it the pay response with that errCode. */
    public static WXPayEntryActivity weChatPaid(int errCode) {
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        activity.onResp(resp);
        return activity;
    }

    /** Installs a mail app on the phone: an activity of another package that writes mailto: mails. */
    public static ComponentName installMailApp() {
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName compose = new ComponentName("mail.app", "mail.app.Compose");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(compose);
        packages.addIntentFilterForActivity(compose, mail);
        return compose;
    }

    /** Advances the main looper until the condition holds or timeoutMs has passed; answers the condition. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        for (long waited = 0; waited < timeoutMs; waited += 10) {
            if (condition.getAsBoolean()) {
                return true;
            }
            step();
        }
        return condition.getAsBoolean();
    }

    public static void idle(long ms) {
        waitFor(() -> false, ms);
    }

    /** Writes a WAV of a 441 Hz sine at half scale. */
    public static File tone(File file, int rate, int channels, double seconds) throws IOException {
        int frames = (int) (rate * seconds);
        ByteBuffer data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short s = (short) (16384 * Math.sin(2 * Math.PI * 441 * i / rate));
            for (int c = 0; c < channels; c++) {
                data.putShort(s);
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(WavUtil.createHeader(data.capacity(), rate, channels, 16));
            out.write(data.array());
        }
        return file;
    }

    /** Encodes a file to MP3 with Debian's ffmpeg. */
    public static File mp3(File source, File target) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-y", "-nostdin", "-v", "error", "-f", "wav", "-i", source.getPath(),
                "-c:a", "libmp3lame", "-f", "mp3", target.getPath()).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("ffmpeg failed on " + source);
        }
        return target;
    }

    private static void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
