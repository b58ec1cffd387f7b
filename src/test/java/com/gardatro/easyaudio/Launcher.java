package com.gardatro.easyaudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Toast;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The run command: starts the app in its host, Robolectric, then plays the Dart side from a file of
 * calls, one a line: the method name, then the "msg" JSON; for torch_inference also the file whose
 * bytes go as "meldata"; "{works}" stands for the app's external works folder. A method with a dot
 * ("Clipboard.getData") goes to Flutter's platform channel, with its JSON as arguments when it has one;
 * "wait MS" only lets MS of time pass; "wechat_pay CODE" hands WXPayEntryActivity WeChat's pay response;
 * "mail_app" installs a mail app on the phone.
 * It prints each reply ("->", waiting 30 s at most) and each call that native code pushes to Flutter
 * ("<-"), waiting for those until 2 s pass without one (10 s at most), then each activity that the app
 * started and each toast shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMedia.FileExtractor.class)
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("launcher.calls", args[0]);
        System.setProperty("launcher.music", args.length > 1 ? args[1] : ".");
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(new File(System.getProperty("launcher.calls")).toPath(), StandardCharsets.UTF_8);
        DartSide dart = new DartSide(new File(System.getProperty("launcher.music")));
        long[] lastPush = {System.currentTimeMillis()};
        dart.onPush = call -> {
            lastPush[0] = System.currentTimeMillis();
            System.out.println("<- " + call.method + " " + call.arguments);
        };
        System.out.println("started " + dart.activity.getClass().getName());
        for (String line : lines) {
            line = line.trim().replace("{works}", dart.works().getPath());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            String method = parts[0];
            String rest = parts.length > 1 ? parts[1].trim() : "{}";
            if (method.equals("wait")) {
                DartSide.idle(Long.parseLong(rest));
                continue;
            }
            DartSide.Reply reply = new DartSide.Reply();
            if (method.equals("wechat_pay")) {
                reply.value = "finished " + DartSide.weChatPaid(Integer.parseInt(rest)).isFinishing();
                reply.done = true;
            } else if (method.equals("mail_app")) {
                reply.value = "installed " + DartSide.installMailApp().flattenToShortString();
                reply.done = true;
            } else if (method.contains(".")) {
                Object arguments = parts.length > 1 ? new JSONObject(rest) : "text/plain";
                reply = dart.send("flutter/platform", new MethodCall(method, arguments), 10000);
            } else {
                Map<String, Object> args = new HashMap<>();
                int end = rest.lastIndexOf('}') + 1;
                args.put("msg", rest.substring(0, end));
                if (end < rest.length()) {
                    args.put("meldata", Files.readAllBytes(new File(rest.substring(end).trim()).toPath()));
                }
                reply = dart.send(DartSide.CHANNEL, new MethodCall(method, args), 30000);
            }
            System.out.println("-> " + method + " " + (!reply.done ? "(no reply)" : reply.error != null ? "error " + reply.error : reply.value));
            long start = System.currentTimeMillis();
            lastPush[0] = start;
            DartSide.waitFor(() -> System.currentTimeMillis() - lastPush[0] > 2000 || System.currentTimeMillis() - start > 10000, 60000);
            printStarted();
        }
    }

    private int toastsPrinted;

    /** Prints each activity that the app started and each toast shown since the last call. */
    private void printStarted() {
        // the application's and the activities' starts are one record, Robolectric's instrumentation
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedActivity(); intent != null; intent = app.getNextStartedActivity()) {
            System.out.println("   started " + describe(intent));
        }
        List<Toast> toasts = app.getShownToasts();
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            System.out.println("   toast " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsPrinted)), "text"));
        }
    }

    /**
     * The intent's action, data, categories, component and subject; for a chooser its title and the
     * wrapped intent.
     */
    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            s.append(" data=").append(intent.getData());
        }
        if (intent.getCategories() != null) {
            s.append(" categories=").append(String.join(",", intent.getCategories()));
        }
        if (intent.getComponent() != null) {
            s.append(" component=").append(intent.getComponent().flattenToShortString());
        }
        if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
            s.append(" subject=").append(intent.getStringExtra(Intent.EXTRA_SUBJECT));
        }
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent wrapped = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            s.append(" title=").append(intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
                    .append(" [").append(wrapped.getAction()).append(" type=").append(wrapped.getType());
            if (wrapped.hasExtra(Intent.EXTRA_TEXT)) {
                s.append(" text=").append(wrapped.getStringExtra(Intent.EXTRA_TEXT).replace('\n', ' '));
            }
            if (wrapped.hasExtra(Intent.EXTRA_STREAM)) {
                s.append(" stream=").append((Object) wrapped.getParcelableExtra(Intent.EXTRA_STREAM));
            }
            s.append(']');
        }
        return s.toString();
    }
}
